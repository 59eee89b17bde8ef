/*
 * Drives the running MobilePet through Phone, which presses keys and reads or overwrites the
 * games' private fields by reflection, to check the menu and a full round of each game. The MIDlet
 * and its Inventory stay alive across tests, so each test reads the totals first and checks the
 * differences. Every test ends by leaving its game, so the next one starts from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

// one test for each job, played through the MIDlet as the emulator runs it
public class GamesTest {

	@Test
	public void menuOpensEachGameAndTheLeftSoftKeyComesBack() {
		Phone.waitFor(() -> Phone.shown() instanceof List);
		List menu = (List) Phone.shown();
		String[] titles = { "Feeding Time", "Walkies!", "Exercise Time" };
		String[] games = { "FeedGameCanvas", "PlayGameCanvas", "StrengthGameCanvas" };
		// Each class declares its purge-state getter under its own name, so the name is passed per
		// game.
		String[] purged = { "isResourcesPurged", "isPurged", "isPurged" };
		assertEquals(3, menu.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], menu.getString(i));
			Canvas game = Phone.open(i);
			assertEquals(games[i], game.getClass().getName());
			assertEquals(false, purged(game, purged[i]));
			Phone.leave(game);
			assertSame(menu, Phone.shown());
			assertEquals(true, purged(game, purged[i]));
			// Reopening must give back the same canvas with its resources loaded again, since
			// MobilePet builds each game only once.
			assertSame(game, Phone.open(i));
			assertEquals(false, purged(game, purged[i]));
			Phone.leave(game);
		}
	}

	/**
	 * Calls the named no-argument getter by reflection, because the three classes share no type
	 * that declares it.
	 */
	private static Object purged(Canvas game, String method) {
		try {
			return game.getClass().getMethod(method).invoke(game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void feedingTimeFindsTheBonesAndCreditsTheResults() {
		Inventory inventory = Phone.inventory();
		int happiness = inventory.happiness, money = inventory.money;
		Canvas feed = Phone.open(0);
		Phone.press(feed, 53);
		assertTrue(Phone.in(feed, "STATE_PREVIEW"));
		// Hides bones only at (2,0), (2,1), (3,2) and (3,0), so each move and bark below lands on
		// a known cell.
		Phone.skipPreview(feed, new int[][] { { 2, 0 }, { 2, 1 }, { 3, 2 }, { 3, 0 } });
		// This is the game's own array, so later asserts see the cells change.
		int[][] grid = (int[][]) Phone.get(feed, "grid");
		Phone.move(feed, Phone.UP, 2, 0);
		Phone.bark(feed, Phone.FIRE);
		Phone.move(feed, Canvas.KEY_NUM6, 2, 1);
		Phone.bark(feed, Canvas.KEY_NUM5);
		assertEquals(2, Phone.num(feed, "bonesFound"));
		Phone.move(feed, Phone.DOWN, 3, 1);
		Phone.bark(feed, Phone.FIRE);
		assertEquals(2, Phone.num(feed, "livesLeft"));
		// (3,1) holds no bone, so the test expects a lost life (livesLeft 2) and the cell marked
		// 3.
		assertEquals(3, grid[3][1]);
		Phone.move(feed, Phone.RIGHT, 3, 2);
		Phone.bark(feed, Phone.FIRE);
		// Reaches (3,0) by way of (2,2) and (2,1) with keys 2, 4 and 8, so that both number keys
		// and arrows move the dog.
		Phone.move(feed, Canvas.KEY_NUM2, 2, 2);
		Phone.move(feed, Canvas.KEY_NUM4, 2, 1);
		Phone.move(feed, Canvas.KEY_NUM8, 3, 1);
		Phone.move(feed, Phone.LEFT, 3, 0);
		Phone.bark(feed, Phone.FIRE);
		// A found bone is marked 1, where the empty cell at (3,1) became 3.
		assertEquals(1, grid[3][0]);
		// walks on to an unsearched cell while the last bubble shows, then barks on the won screen
		Phone.set(feed, "bubbleTimer", new Integer(100));
		Phone.move(feed, Phone.UP, 2, 0);
		Phone.move(feed, Phone.UP, 1, 0);
		Phone.waitFor(() -> Phone.in(feed, "STATE_WON"));
		Phone.press(feed, Phone.FIRE);
		// Fire pressed on the won screen must not start a bark.
		assertEquals(false, Phone.get(feed, "barking"));

		// The right soft key on the won screen goes on to level 1's preview.
		Phone.press(feed, Phone.RIGHT_SOFT);
		assertTrue(Phone.in(feed, "STATE_PREVIEW"));
		assertEquals(1, Phone.num(feed, "levelIndex"));
		Phone.skipPreview(feed, new int[][] { { 0, 0 } });
		// Zeroing stateStartTime a second time and waiting for STATE_OVER ends this level without
		// playing it.
		Phone.set(feed, "stateStartTime", new Long(0));
		Phone.waitFor(() -> Phone.in(feed, "STATE_OVER"));
		Phone.leave(feed);
		// Both levels together are expected to add 20 happiness and 10 money once the game is
		// left.
		assertEquals(happiness + 20, inventory.happiness);
		assertEquals(money + 10, inventory.money);
	}

	@Test
	public void walkiesRunsJumpsDucksAndCreditsTheDistance() {
		Inventory inventory = Phone.inventory();
		int training = inventory.training, money = inventory.money;
		Canvas walk = Phone.open(1);
		Phone.press(walk, 53);
		assertTrue(Phone.in(walk, "STATE_PLAYING"));
		// Pushes every obstacle far ahead, so only the ones placed below reach the dog.
		Phone.clearTheWay(walk);
		Phone.waitFor(() -> Phone.num(walk, "distance") > 0);

		Phone.press(walk, Phone.UP);
		Phone.passed(Phone.obstacle(walk, 0, 0));
		// The jump over the barrel must finish, with jumpTimer back at -1, before the duck under
		// the type 2 obstacle.
		Phone.waitFor(() -> Phone.num(walk, "jumpTimer") == -1);
		Phone.press(walk, Phone.DOWN);
		Phone.passed(Phone.obstacle(walk, 1, 2));
		Phone.release(walk, Phone.DOWN);
		assertEquals(false, Phone.get(walk, "ducking"));
		// Both obstacles were cleared, so powerWidth is still 150.
		assertEquals(150, Phone.num(walk, "powerWidth"));

		Phone.passed(Phone.obstacle(walk, 2, 0));
		// A barrel the dog runs into takes 26 off powerWidth.
		assertEquals(150 - 26, Phone.num(walk, "powerWidth"));
		// With powerWidth at 2, the next barrel hit is expected to end the run.
		Phone.set(walk, "powerWidth", new Integer(2));
		Phone.obstacle(walk, 3, 0);
		Phone.waitFor(() -> Phone.in(walk, "STATE_OVER"));
		int distance = Phone.num(walk, "distance");
		assertTrue(distance >= 300);
		Phone.leave(walk);
		// Both credits use integer division: a distance of 750 gives 2 training and 7 money.
		assertEquals(training + distance / 300, inventory.training);
		assertEquals(money + distance / 100, inventory.money);
	}

	@Test
	public void exerciseTimeThrowsThreeBallsAndCreditsTheAccuracy() {
		Inventory inventory = Phone.inventory();
		int training = inventory.training, money = inventory.money;
		Canvas throwing = Phone.open(2);
		assertTrue(Phone.in(throwing, "STATE_TITLE"));
		Phone.press(throwing, 53);
		assertTrue(Phone.in(throwing, "STATE_INTRO"));
		int target = Phone.num(throwing, "targetDistance");
		// targetDistance is expected in [500, 4000).
		assertTrue(target >= 500 && target < 4000);
		Phone.press(throwing, Phone.RIGHT_SOFT);
		for (int attempt = 1; attempt <= 3; attempt++) {
			assertTrue(Phone.in(throwing, "STATE_PREPARE") || Phone.in(throwing, "STATE_POWER"));
			Phone.waitFor(() -> Phone.in(throwing, "STATE_POWER"));
			assertEquals(attempt, Phone.num(throwing, "attemptIndex"));
			Phone.press(throwing, Phone.FIRE);
			assertTrue(Phone.in(throwing, "STATE_ANGLE"));
			// the power bar may take one more step of 5 after the key
			assertTrue(Math.abs(50 + Phone.num(throwing, "powerOffset") - Phone.num(throwing, "throwPower")) <= 5);
			// Only the first attempt changes the angle, holding UP until angleIndex drops below 85
			// and then DOWN until it passes 90.
			if (attempt == 1) {
				Phone.press(throwing, Phone.UP);
				Phone.waitFor(() -> Phone.num(throwing, "angleIndex") < 85);
				Phone.release(throwing, Phone.UP);
				Phone.press(throwing, Phone.DOWN);
				Phone.waitFor(() -> Phone.num(throwing, "angleIndex") > 90);
				Phone.release(throwing, Phone.DOWN);
			}
			Phone.press(throwing, Phone.FIRE);
			assertTrue(Phone.in(throwing, "STATE_FLYING"));
			Phone.waitFor(() -> Phone.in(throwing, "STATE_BARK"));
			// Every throw is expected to bounce exactly four times.
			assertEquals(4, Phone.num(throwing, "bounceCount"));
			Phone.press(throwing, 53);
		}
		assertTrue(Phone.in(throwing, "STATE_RESULTS"));
		// Accuracy uses the mean error of three throws, floored at 0; for example, a totalError of
		// 600 gives 600 / 3 = 200, then 200 * 100 / 1000 = 20, so accuracy is 80.
		int accuracy = Math.max(0, 100 - Phone.num(throwing, "totalError") / 3 * 100 / 1000);
		Phone.leave(throwing);
		// Training rises by the accuracy and money by twice it, so an accuracy of 80 adds 80 and
		// 160.
		assertEquals(training + accuracy, inventory.training);
		assertEquals(money + 2 * accuracy, inventory.money);
	}
}
