import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// the services the games share: settings, images, font, random numbers and sound
public final class GameContext {

	public boolean debug = false, gcOnPurge = true, softKeyMode = false;

	// the title banner every game draws at the top
	public Image bannerImage = loadImage("/banner.png");

	public GameFont font = new GameFont();

	private Random randomizer = new Random();

	// prepared players by clip name
	private Hashtable players = new Hashtable();

	/**
	 * newLine picks println over print, so a caller can build one line from several calls.
	 */
	public static void log(String message, boolean newLine) {
		if (newLine)
			System.out.println(message);
		else
			System.out.print(message);
	}

	/**
	 * Logs the path and returns null when the image can't be created, so callers must allow a null
	 * image.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			log("Image not found: " + path, true);
			return null;
		}
	}

	// a value in [0, n)
	public int random(int n) {
		// n must be positive; Random.nextInt throws for zero or less.
		return randomizer.nextInt(n);
	}

	// gets the clip's player ready so that its next playSound starts at once
	public void prepareSound(String name) {
		try {
			// A clip is created and prefetched once per name. A failed attempt stores nothing, so
			// the next call tries again.
			if (players.get(name) == null) {
				Player player = Manager.createPlayer(getClass().getResourceAsStream("/sounds/" + name + ".wav"), "audio/x-wav");
				player.realize();
				player.prefetch();
				players.put(name, player);
			}
		} catch (Exception e) {
			log("Sound " + name + " can't play: " + e, true);
		}
	}

	public void playSound(String name) {
		// Prepares first, so a clip nobody prepared still plays, only after the delay of creating
		// it.
		prepareSound(name);
		try {
			Player player = (Player) players.get(name);
			// Null when preparing failed; the sound is then skipped.
			if (player != null)
				player.start();
		} catch (Exception e) {
			log("Sound " + name + " can't play: " + e, true);
		}
	}

	// the dog's voice
	public void playVoice(String name) {
		playSound(name);
	}

	public void drawLeftSoftKey(Graphics g, Canvas canvas, String label) {
		font.drawText(g, label, 2, canvas.getHeight() - font.lineHeight - 2);
	}

	public void drawRightSoftKey(Graphics g, Canvas canvas, String label) {
		// Right-aligned by the label's measured width, with the same 2-pixel margin as the left
		// key.
		font.drawText(g, label, canvas.getWidth() - font.textWidth(label) - 2, canvas.getHeight() - font.lineHeight - 2);
	}
}
