import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// starts MobilePet once in MicroEmulator's headless mode and plays it as a player does
final class Phone {

	/**
	 * The key codes this test sends for the directions, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Started once per test run, so all tests share one MIDlet and its inventory.
	 */
	static final MobilePet midlet = start();

	private static MobilePet start() {
		// The system class loader lets the MIDlet's classes be the same ones the tests cast to.
		Headless.main(new String[] { "--usesystemclassloader", "MobilePet" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof List);
		return (MobilePet) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable shown() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static Inventory inventory() {
		return (Inventory) get(midlet, "inventory");
	}

	static GameContext services() {
		return (GameContext) get(midlet, "services");
	}

	static void waitFor(BooleanSupplier condition) {
		// Each wait gives up after 60 seconds, polling every 5 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// picks a menu entry and waits until its game shows
	static Canvas open(int entry) {
		waitFor(() -> shown() instanceof List);
		List menu = (List) shown();
		menu.setSelectedIndex(entry, true);
		// Acts as the list's select would, by calling the listener directly.
		midlet.commandAction(List.SELECT_COMMAND, menu);
		waitFor(() -> shown() instanceof Canvas);
		return (Canvas) shown();
	}

	// leaves a game with the left soft key and waits for the menu
	static void leave(Canvas game) {
		press(game, LEFT_SOFT);
		waitFor(() -> shown() instanceof List);
	}

	static void press(Canvas game, int keyCode) {
		key(game, "keyPressed", keyCode);
	}

	static void release(Canvas game, int keyCode) {
		key(game, "keyReleased", keyCode);
	}

	private static void key(Canvas game, String method, int keyCode) {
		try {
			// getMethod finds only public methods, so the games must declare keyPressed and
			// keyReleased public.
			game.getClass().getMethod(method, int.class).invoke(game, keyCode);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException {
		// Only fields declared by the object's own class are found, not inherited ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(Object owner, String name) {
		try {
			return field(owner, name).get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int num(Object owner, String name) {
		// Works for any numeric field, long stateStartTime included.
		return ((Number) get(owner, name)).intValue();
	}

	static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean in(Object game, String state) {
		// Compares state with the constant field of the given name.
		return num(game, "state") == num(game, state);
	}

	// ends the feeding preview and hides bones only at the given {row, col} cells
	static void skipPreview(Canvas feed, int[][] bones) {
		set(feed, "stateStartTime", new Long(0));
		waitFor(() -> in(feed, "STATE_PLAYING"));
		int[][] grid = (int[][]) get(feed, "grid");
		// A 4 × 4 grid: 2 marks an empty cell, 0 a hidden bone.
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				grid[row][col] = 2;
		for (int i = 0; i < bones.length; i++)
			grid[bones[i][0]][bones[i][1]] = 0;
	}

	static void move(Canvas feed, int keyCode, int row, int col) {
		press(feed, keyCode);
		// Waits until the dog has stopped at the expected cell.
		waitFor(() -> !(Boolean) get(feed, "dogMoving") && num(feed, "dogRow") == row && num(feed, "dogCol") == col);
	}

	static void bark(Canvas feed, int keyCode) {
		press(feed, keyCode);
		// The bark must begin on the key press itself. The wait then lets it finish.
		assertTrue((Boolean) get(feed, "barking"));
		waitFor(() -> !(Boolean) get(feed, "barking"));
	}

	// sends obstacle i of the given type at the dog, 13 ticks of overlap for a barrel (type 0)
	static int[] obstacle(Canvas walk, int i, int type) {
		int[] obstacle = ((int[][]) get(walk, "obstacles"))[i];
		// Element 0 is the x position and element 1 the type. An x of 67 puts the obstacle at the
		// dog.
		obstacle[1] = type;
		// A loop rather than a single check, so a value written by the game thread in between is
		// clamped again.
		while (obstacle[0] > 67)
			obstacle[0] = 67;
		return obstacle;
	}

	// waits until the obstacle has gone past the dog and come round again
	static void passed(int[] obstacle) {
		// An x above 1000 means the obstacle went past and was placed far to the right again.
		waitFor(() -> obstacle[0] > 1000);
	}

	// moves every obstacle out of reach
	static void clearTheWay(Canvas walk) {
		int[][] obstacles = (int[][]) get(walk, "obstacles");
		for (int i = 0; i < obstacles.length; i++)
			while (obstacles[i][0] < 50000)
				obstacles[i][0] = 100000;
	}
}
