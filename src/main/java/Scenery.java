import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the moving background of Walkies!: clouds high in the sky and a tree line above the grass
public final class Scenery {

	// the heights of the two grass layers drawn over the bottom of the screen
	private static final int GRASS_HEIGHT = 30;

	private int width;
	private GameContext engine;
	private Image treesImage;
	private Image cloudImages[] = new Image[6];
	private int cloudX[] = new int[6], cloudY[] = new int[6];
	private int treesX = 0, tick = 0;

	public Scenery(int width, GameContext engine) {
		this.width = width;
		this.engine = engine;
	}

	public void load() {
		// Must run before update or draw, which use the images without a null check.
		treesImage = GameContext.loadImage("/games/play/trees.png");
		for (int i = 0; i < cloudImages.length; i++) {
			cloudImages[i] = GameContext.loadImage("/games/play/cloud" + i + ".png");
			cloudX[i] = engine.random(width);
			// Clouds start at a random x on screen, with y in [30, 70).
			cloudY[i] = 30 + engine.random(40);
		}
	}

	public void purge() {
		treesImage = null;
		for (int i = 0; i < cloudImages.length; i++) {
			cloudImages[i] = null;
		}
	}

	// trees move a pixel every frame, clouds every fourth frame
	public void update() {
		tick++;
		// treesX runs from -1 down to -width + 1, then jumps back by width. The copy drawn at
		// treesX + width follows on, so the tree line repeats seamlessly.
		if (--treesX <= -width) {
			treesX += width;
		}
		// (tick & 3) == 0 holds on ticks 4, 8, 12, and so on.
		if ((tick & 3) == 0) {
			for (int i = 0; i < cloudX.length; i++) {
				// A cloud re-enters at the right edge only once it is wholly off the left edge, at
				// a new height in [30, 70).
				if (--cloudX[i] < -cloudImages[i].getWidth()) {
					cloudX[i] = width;
					cloudY[i] = 30 + engine.random(40);
				}
			}
		}
	}

	public void draw(Graphics g) {
		for (int i = 0; i < cloudImages.length; i++) {
			g.drawImage(cloudImages[i], cloudX[i], cloudY[i], Graphics.LEFT | Graphics.TOP);
		}
		// The trees stand with their bottom GRASS_HEIGHT above the bottom of the clip area.
		int y = g.getClipY() + g.getClipHeight() - GRASS_HEIGHT;
		g.drawImage(treesImage, treesX, y, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(treesImage, treesX + width, y, Graphics.LEFT | Graphics.BOTTOM);
	}
}
