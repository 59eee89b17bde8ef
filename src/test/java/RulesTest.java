/*
 * Checks the rules for rewards and item bonuses, and the text helpers, by driving the MIDlet
 * through Phone and setting private fields directly. Tests that change shared state, the items
 * table or softKeyMode, restore it in a finally block, so later tests in the same emulator start
 * unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

// the rules the games rest on
public class RulesTest {

	@Test
	public void leavingBeforeTheResultsForfeitsTheRewards() {
		Inventory inventory = Phone.inventory();
		int happiness = inventory.happiness, money = inventory.money, training = inventory.training;
		Canvas feed = Phone.open(0);
		Phone.press(feed, 53);
		// Earnings set by hand during play must not reach the inventory when the game is left
		// before its results.
		Phone.set(feed, "moneyEarned", new Integer(10));
		Phone.set(feed, "happinessEarned", new Integer(20));
		Phone.leave(feed);
		Canvas walk = Phone.open(1);
		Phone.press(walk, 53);
		Phone.set(walk, "distance", new Integer(3000));
		Phone.leave(walk);
		Phone.leave(Phone.open(2));
		assertEquals(happiness, inventory.happiness);
		assertEquals(money, inventory.money);
		assertEquals(training, inventory.training);
	}

	@Test
	public void itemsGiveTheirBonuses() {
		Inventory inventory = Phone.inventory();
		String[] items = { "sports lead", "stopwatch", "power collar", "extra ball" };
		for (int i = 0; i < items.length; i++)
			inventory.addItem(items[i]);
		try {
			Canvas feed = Phone.open(0);
			// With the items held, timeLimit is expected to be 35 plus a third of it, 35 + 11 =
			// 46, and previewSeconds is expected to be 5.
			assertEquals(35 + 35 / 3, Phone.num(feed, "timeLimit"));
			assertEquals(4 + 1, Phone.num(feed, "previewSeconds"));
			Phone.press(feed, 53);
			Phone.skipPreview(feed, new int[0][]);
			Phone.move(feed, Phone.UP, 2, 0);
			assertEquals(0, Phone.num(feed, "animOffset") % 5);
			Phone.press(feed, Phone.FIRE);
			assertTrue(Phone.num(feed, "barkCooldown") <= 20);
			Phone.leave(feed);

			Canvas walk = Phone.open(1);
			Phone.press(walk, 53);
			Phone.clearTheWay(walk);
			Phone.passed(Phone.obstacle(walk, 0, 0));
			// A barrel hit now costs 13, against 26 without items.
			assertEquals(150 - 13, Phone.num(walk, "powerWidth"));
			Phone.leave(walk);

			Canvas throwing = Phone.open(2);
			// The extra ball allows a fourth attempt: a press on the bark screen after attempt 3
			// does not reach the results, but after attempt 4 it does.
			Phone.set(throwing, "attemptIndex", new Integer(3));
			Phone.set(throwing, "state", Phone.get(throwing, "STATE_BARK"));
			Phone.press(throwing, 53);
			assertFalse(Phone.in(throwing, "STATE_RESULTS"));
			Phone.set(throwing, "attemptIndex", new Integer(4));
			Phone.set(throwing, "totalError", new Integer(400));
			Phone.set(throwing, "state", Phone.get(throwing, "STATE_BARK"));
			Phone.press(throwing, 53);
			assertTrue(Phone.in(throwing, "STATE_RESULTS"));
			int training = inventory.training;
			Phone.leave(throwing);
			// Accuracy now averages over four throws: 400 / 4 = 100, then 100 * 100 / 1000 = 10,
			// so training rises by 90.
			assertEquals(training + 100 - 400 / 4 * 100 / 1000, inventory.training);
		} finally {
			((Hashtable) Phone.get(inventory, "items")).clear();
		}
	}

	@Test
	public void losingTheThirdLifeEndsTheFeeding() {
		Canvas feed = Phone.open(0);
		Phone.press(feed, 53);
		Phone.skipPreview(feed, new int[0][]);
		// No bones are hidden, so with one life left a single bark ends the game.
		Phone.set(feed, "livesLeft", new Integer(1));
		Phone.bark(feed, Phone.FIRE);
		Phone.waitFor(() -> Phone.in(feed, "STATE_OVER"));
		Phone.leave(feed);
	}

	@Test
	public void softKeyModeLeavesWithMinus21() {
		// In soft-key mode each game is expected to return to the menu on key code -21.
		Phone.services().softKeyMode = true;
		try {
			for (int i = 0; i < 3; i++) {
				Canvas game = Phone.open(i);
				Phone.press(game, -21);
				Phone.waitFor(() -> Phone.shown() instanceof List);
			}
		} finally {
			Phone.services().softKeyMode = false;
		}
	}

	@Test
	public void wrapKeepsLinesWithinTheWidthAndTheGivenBreaks() {
		GameFont font = Phone.services().font;
		String text = "Make your puppy grow big and strong, help him run home.\n\nPress Any Key";
		String[] lines = StringUtil.split("\n", font.wrap(text, 60));
		assertTrue(lines.length > 3);
		String joined = "";
		for (int i = 0; i < lines.length; i++) {
			assertTrue(font.textWidth(lines[i]) <= 60);
			joined += (i > 0 ? "|" : "") + lines[i];
		}
		// The blank line between the paragraphs must survive as two breaks in a row, shown as ||.
		assertTrue(joined, joined.contains("home.||Press"));
		// Removing every space and break on both sides shows that wrapping only turned spaces into
		// breaks and lost no characters.
		assertEquals(text.replace('\n', ' ').replace(" ", ""), joined.replace("|", "").replace(" ", ""));
	}

	@Test
	public void splitKeepsEmptyPieces() {
		// Leading, doubled and trailing delimiters each give an empty piece, so four delimiters
		// give five pieces.
		String[] pieces = StringUtil.split("\n", "\nA\n\nB\n");
		assertEquals(5, pieces.length);
		assertEquals("", pieces[0]);
		assertEquals("A", pieces[1]);
		assertEquals("", pieces[2]);
		assertEquals("B", pieces[3]);
		assertEquals("", pieces[4]);
	}
}
