import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// using a canvas lets us draw directly to the screen, a form doesn't
public final class PlayGameCanvas extends Canvas implements Runnable {

	// the midlet object
	private MobilePet midlet = null;

	// the game engine
	private GameContext engine = null;

	// the inventory
	private Inventory inventory = null;

	// instruction text
	private String instructionText = "Make your puppy grow big and strong, help him run home while avoiding the obstacles. Press 'Up' to jump and 'Down' to duck.\n\nPress Any Key To Start";

	// image that will hold the instruction panel
	private Image gamePanelImage;

	// positive & negative icons
	private Image greenUpImage, redUpImage;

	// money images
	private Image moneyImage;

	// background traits
	private Image grass0Image, grass1Image;
	private Image dogRunImage, dogCrawlImage;
	private int runFrame = 0, dogWidth = 60, dogHeight = 44, crawlHeight = 33,
		crawlWidth = 75, jumpTimer = -1, jumpDuration = 10;
	private boolean ducking = false;
	private int crawlFrame = 0;

	// dog position
	private int dogX = 15;

	// images necessary for the power bar, place it in center
	private Image barImage, powerBarImage;
	private int powerWidth = 150;

	// screen dimension (via paint())
	private int screenWidth, screenHeight;

	// the thread that does all the processing/drawing
	private Thread gameThread = null;

	// game vitals
	private int tickCount = 0, distance = 0;

	// states
	private int STATE_MENU = 0, STATE_PLAYING = 1, STATE_OVER = 2, state = STATE_MENU;

	// speeds of layers
	private int grass0Speed = -3;
	private int grass1Speed = -5;
	private int grass0Tick = 0, grass1Tick = 0;
	private int grass0Offset = 0, grass1Offset = 0;
	private int bgOffset = 0;

	// obstacle data
	private int obstacleCount = 5;
	private int obstacles[][];
	private Image obstacleImages[] = new Image[4];
	// barrel, log, tunnel, mushroom
	private int obstacleWidths[] = {25, 47, 142, 34};

	// message /////////////////////
	private Image positiveMsgImage, negativeMsgImage;
	private int messageTimer = 0;
	private int messageOffset = 0;
	private boolean showPositive = false;
	private boolean showingMessage = false;
	private int messageDuration = 15;

	// powers
	private boolean hasPowerCollar = false;

	// moving background
	private Scenery scenery = null;

	// constructor
	public PlayGameCanvas(MobilePet midlet, Inventory inv, GameContext engine) {
		// every must be full screen
		this.setFullScreenMode(true);

		// save the midlet reference and engine reference
		this.midlet = midlet;
		this.engine = engine;
		this.inventory = inv;

		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	// load resources
	public final void loadResources() {
		if (engine.debug) {
			engine.log("PlayGameCanvas.loadResources()", true);
		}

		// backgrounds
		grass0Image = GameContext.loadImage("/games/play/grass0.png");
		grass1Image = GameContext.loadImage("/games/play/grass1.png");

		// dog
		dogRunImage = GameContext.loadImage("/games/play/dogrun.png");
		dogCrawlImage = GameContext.loadImage("/games/play/dogcrawl.png");

		// obstacles
		obstacleImages[0] = GameContext.loadImage("/games/play/barrel.png"); // barrel
		obstacleImages[1] = GameContext.loadImage("/games/play/log.png"); // log
		obstacleImages[2] = GameContext.loadImage("/games/play/tunnel.png"); // tunnel
		obstacleImages[3] = GameContext.loadImage("/games/play/mushroom.png"); // mushrom

		// load panel for instructions
		gamePanelImage = GameContext.loadImage("/game_panel.png");

		// power bar
		powerBarImage = GameContext.loadImage("/games/play/powerbar.png");

		// bar used to represnet the dog's current power level [clipped to show the current portion]
		barImage = GameContext.loadImage("/games/play/bar.png");

		// positive / negative images
		greenUpImage = GameContext.loadImage("/games/green_up.png");
		GameContext.loadImage("/games/green_down.png");
		redUpImage = GameContext.loadImage("/games/red_up.png");
		GameContext.loadImage("/games/red_down.png");

		// money 
		moneyImage = GameContext.loadImage("/money.png");

		// positive/negative message images
		positiveMsgImage = GameContext.loadImage("/games/feed/positive_msgs.png");
		negativeMsgImage = GameContext.loadImage("/games/feed/negative_msgs.png");

		// scenery
		scenery = new Scenery(176, engine);
		scenery.load();

		if (engine.debug) {
			engine.log("PlayGameCanvas.loadResources(): Resources loaded.", true);
		}
	}

	// purge resources
	public final void purgeResources() {
		if (engine.debug) {
			engine.log("PlayGameCanvas.purgeResources()", true);
		}

		// stop the thread
		gameThread = null;

		grass1Image = null;
		grass0Image = null;
		dogCrawlImage = null;
		dogRunImage = null;
		obstacleImages[3] = obstacleImages[2] = obstacleImages[1] = obstacleImages[0] = null;
		barImage = null;
		powerBarImage = null;
		negativeMsgImage = null;
		positiveMsgImage = null;
		gamePanelImage = null;
		greenUpImage = redUpImage = null;
		moneyImage = null;

		if (scenery != null) {
			scenery.purge();
			scenery = null;
		}

		if (engine.gcOnPurge) {
			// The explicit collection runs only when gcOnPurge is set, after the
			// image references have been dropped.
			System.gc();
		}

		if (engine.debug) {
			engine.log("PlayGameCanvas.purgeResources(): Resources purged.", true);
		}
	}

	public final boolean isPurged() {
		// the grass image stands for all resources
		return grass0Image == null;
	}

	public final void run() {
		try {
			// retrieve the current thread so we can compare it to what's running
			final Thread thisThread = Thread.currentThread();

			long frameStart, frameEnd, frameTime;

			// The loop ends once gameThread is set to null or replaced, so purgeResources, reset,
			// stopThread and game over all stop it by clearing that field rather than interrupting
			// the thread.
			while (gameThread == thisThread) {

				if (state == STATE_PLAYING) {
					// 50ms per tick
					tickCount++;
					// grass1Speed is negative while playing, so distance grows by its magnitude
					// each tick. At the starting speed of -5, 100 ticks add 500 units, which shows
					// as 5m because paint divides by 100.
					distance = distance - grass1Speed;
					// Every 400 ticks both grass layers get one pixel per tick faster and jumps
					// get one step shorter, down to a floor of 4. tickCount going back to 0 also
					// resets the odd/even phase used for frame and jump timing.
					if (tickCount == 400) {
						// every 20 seconds, speed up!
						grass0Speed--;
						grass1Speed--;
						if (jumpDuration > 4) {
							jumpDuration--;
						}
						tickCount = 0;
					}

					// advance run / crawl frames every other tick
					if ((tickCount & 1) == 1) {
						runFrame++;
						crawlFrame++;
						if (runFrame >= 3) {
							runFrame = 0;
						}
						if (crawlFrame >= 2) {
							crawlFrame = 0;
						}

						// update scenery
						bgOffset--;
						// bgOffset wraps after one full screen width of scrolling, moving one
						// pixel every other tick.
						if (bgOffset == -screenWidth) {
							bgOffset = 0;
						}
					}

					// increase ticks of each layer
					grass0Tick++;
					grass1Tick++;

					// subtract from jump timer every other tick
					if (jumpTimer >= 0 && (tickCount & 1) != 0) {
						jumpTimer--;
					}

					// check to see when each layer will move
					if (grass0Speed < 0) {
						// every tick
						grass0Offset -= grass0Speed;
						// Subtracting the tile width instead of zeroing keeps any overshoot when
						// the speed does not divide the width evenly, so the two tiles drawn side
						// by side in drawBackground stay continuous.
						if (grass0Offset >= grass0Image.getWidth()) {
							grass0Offset -= grass0Image.getWidth();
						}
					} else {
						// every X ticks
						if (grass0Tick >= grass0Speed) {
							// advance layer 0 tiles
							grass0Offset++;
							// reset tick count
							grass0Tick = 0;
							// check for reset tile
							if (grass0Offset == grass0Image.getWidth()) {
								grass0Offset = 0;
							}
						}
					}

					if (grass1Speed < 0) {
						// every tick
						grass1Offset -= grass1Speed;
						if (grass1Offset >= grass1Image.getWidth()) {
							grass1Offset -= grass1Image.getWidth();
						}
					} else {
						// every X ticks
						if (grass1Tick >= grass1Speed) {
							// advance layer 1 tiles
							grass1Offset++;
							// reset tick count
							grass1Tick = 0;
							// check for reset tile
							if (grass1Offset == grass1Image.getWidth()) {
								grass1Offset = 0;
							}
						}
					}

					// check obstacles for movement & need to be reset
					for (int i = 0; i < this.obstacles.length; i++) {
						// move obstacle
						obstacles[i][0] += grass1Speed;
						// check if it need to be reset
						if (obstacles[i][0] < -obstacleWidths[obstacles[i][1]]) {
							// place 2/3 of the screen width plus rand max of 1/2 farther out
							// loop over obstacles and get the farthest x
							int farthestObstacle = -1;
							int farthestX = -1;
							for (int j = 0; j < this.obstacles.length; j++) {
								// skip current
								if (j == i) {
									continue;
								}

								// The farthestObstacle < 0 test makes sure the first other
								// obstacle is always taken, even when every x is negative. This
								// needs at least two obstacles, otherwise farthestObstacle stays
								// -1 and the index below fails.
								if (farthestObstacle < 0
									|| obstacles[j][0] > farthestX) {
									farthestObstacle = j;
									farthestX = obstacles[j][0];
								}
							}

							// get a random obstacle index
							obstacles[i][1] = engine.random(obstacleImages.length);

							// calculate an appropriate distance down stream based off the farthest obstacle's width
							obstacles[i][0] = farthestX
								+ obstacleWidths[obstacles[farthestObstacle][1]]
								+ (2 * (getWidth() / 3))
								+ engine.random(getWidth() / 2);
						}
					} /// end recycling obstacles

					// check for collision
					checkCollisions();

					// tick messages
					tickMessage();
				}

				// update scenery
				scenery.update();

				// mark the start of the drawing
				frameStart = System.currentTimeMillis();

				// queue a paint() event
				repaint();

				// causes immeadiate rendering of the current repaint() event
				serviceRepaints();

				// mark the end of drawing
				frameEnd = System.currentTimeMillis();

				// figure out how long we have left on the tick delay (goal: 50ms)
				frameTime = frameEnd - frameStart;

				// if time left, sleep until time is up
				if (frameTime < 50) {
					try {
						Thread.sleep(50 - frameTime);
					} catch (final Exception e) {
					}
				}
			}
		} catch (final Exception e) {
			// ignore the exception, the thread is done anyways
		}
	}

	// start the thread
	public final void start() {
		// reset the important attributes
		reset();

		// reset() has already cleared gameThread, so this condition always holds and a new thread
		// is started. Any old loop sees the field change and exits.
		if (gameThread == null) {
			// create the thread and start it
			gameThread = new Thread(this);
			// start the thread
			gameThread.start();
		}
	}

	// stop the thread
	private void stopThread() {
		// kill the thread reference, the run() loop
		// will terminate most likely inside the try-catch block
		gameThread = null;
	}

	// reset
	public final void reset() {
		// kill thread
		gameThread = null;

		// reset most attributes
		state = STATE_MENU;
		powerWidth = 150;
		grass0Speed = -3;
		grass1Speed = -5;
		jumpDuration = 10;
		tickCount = distance = runFrame = 0;
		jumpTimer = -1;
		ducking = false;
		messageTimer = 0;
		messageOffset = 0;
		showPositive = false;
		showingMessage = false;
		hasPowerCollar = false;

		// look for wicked collar
		if (this.inventory.countItem("power collar") > 0) {
			hasPowerCollar = true;
			System.out.println("Wicked collar!");
		}

		// create the obstacles
		createObstacles();
	}

	// create obstacles
	private void createObstacles() {
		// obstacles[i][0] is the x position and obstacles[i][1] is the type index into
		// obstacleImages and obstacleWidths. The array is rebuilt on each reset.
		obstacles = new int[obstacleCount][2];
		for (int i = 0; i < obstacleCount; i++) {
			if (i == 0) {
				// The first obstacle starts just off the right edge. Each later one goes after the
				// previous one's image width plus a two-thirds-screen gap plus a random extra of
				// up to half the screen.
				obstacles[i][0] = getWidth();
			} else {
				obstacles[i][0] = obstacles[i - 1][0]
				+ obstacleImages[obstacles[i - 1][1]].getWidth()
					+ (2 * (getWidth() / 3))
					+ engine.random(getWidth() / 2);
			}
			// 2 = duck (tunnel), others = jump
			obstacles[i][1] = engine.random(obstacleImages.length);
		}
	}

	// check collisions
	private void checkCollisions() {
		// loop over obstacles
		Image obstacle;
		// A hit is tested on every tick the dog overlaps the obstacle, so power drains by 2 per
		// tick (1 with the power collar) for as long as the overlap lasts, not once per obstacle.
		// The 10-pixel inset on each side makes the hitbox narrower than the sprite.
		for (int i = 0; i < obstacleCount; i++) {
			// all obstacles
			obstacle = obstacleImages[obstacles[i][1]];

			// check general collision
			if (obstacles[i][0] + obstacle.getWidth() > dogX + 10
				&& obstacles[i][0] < dogX + dogWidth - 10) {

				// unique checks for each obstacle
				if (obstacles[i][1] != 2) {
					// obstacles that must be jumped
					if (jumpTimer == -1) {
						// subtract power from dog
						powerWidth -= hasPowerCollar ? 1 : 2;

						// A running message is not restarted, so repeated hits during its 15 ticks
						// keep the same text and timer.
						if (!showingMessage) {
							showingMessage = true;
							messageTimer = messageDuration;
							messageOffset = engine.random(4);
						}
					}
				} // tunnel, must be ducked
				else if (!ducking) {
					// subtract power from dog
					powerWidth -= hasPowerCollar ? 1 : 2;

					if (!showingMessage) {
						showingMessage = true;
						messageTimer = messageDuration;
						messageOffset = engine.random(4);
					}
				}

				// check for power
				if (powerWidth <= 0) {
					// game over
					state = STATE_OVER;
					// must reset
					powerWidth = 0;
					// play fanfare
					engine.playSound("fanfare");

					// stop repaints
					gameThread = null;
				}
			} // end general collision check
		}
	}

	// paint screen
	public final void paint(Graphics g) {
		// // EVERY paint() event MUST update the screen width & height
		screenWidth = getWidth();
		screenHeight = getHeight();

		// background
		drawBackground(g);

		// draw obsticles
		drawObstacles(g);

		// dog
		drawDog(g);

		// tunnels
		drawTunnels(g);

		// message
		if (messageTimer != 0) {
			drawMessage(g);
		}

		// reset clip
		g.setClip(0, 0, screenWidth, screenHeight);

		// position of the top left of the logo & health bar to draw
		// [center horizontal, 2 pixels down]
		int xOffset = 0, yOffset = 2;

		// draw the logo at 2 pixels from top
		xOffset = (screenWidth - engine.bannerImage.getWidth()) >> 1;
		g.drawImage(engine.bannerImage,
			xOffset, yOffset, Graphics.LEFT | Graphics.TOP);

		if (state == STATE_MENU) {

			// update y offset
			yOffset += engine.bannerImage.getHeight() + 3;
			// draw instruction panel
			g.drawImage(gamePanelImage, xOffset, yOffset, Graphics.LEFT | Graphics.TOP);

			// update y offset
 			yOffset += 15;
			// draw info panel, top-heavy
			final String lines[] = StringUtil.split("\n",
				engine.font.wrap(instructionText, 130));

			// loop over lines
			for (int i = 0; i < lines.length; i++) {
				// draw it
				engine.font.drawText(g, lines[i],
					(screenWidth - engine.font.textWidth(lines[i])) >> 1, yOffset);
				// update offset
				yOffset += engine.font.lineHeight + 2;
			}

			// draw title via font
            final String title = "Walkies!";
            // draw the text centered, 13 from the top
			engine.font.drawText(g, title, (screenWidth - engine.font.textWidth(title)) >> 1, 13);

			// draw soft key
			engine.drawLeftSoftKey(g, this, "Menu");
		} else {
			if (state == STATE_PLAYING) {
				String desc = "Distance: " + distance / 100 + "m";
				// draw the text centered, 13 from the top
				engine.font.drawText(g, desc, (screenWidth - engine.font.textWidth(desc)) >> 1, 13);

				// draw soft key
				engine.drawLeftSoftKey(g, this, "Menu");

				// update y offset
				yOffset += engine.bannerImage.getHeight() + 5;
				// draw the health bar
				xOffset = (screenWidth - powerBarImage.getWidth()) >> 1;

				g.drawImage(powerBarImage, xOffset, yOffset, Graphics.LEFT | Graphics.TOP);

				// draw the filled bar image, clip should adjust one pixel on the top and left for the border
				g.setClip(xOffset + 1, yOffset + 1, powerWidth, barImage.getHeight());
				g.drawImage(barImage, xOffset + 1, yOffset + 1, Graphics.LEFT | Graphics.TOP);
			} else if (state == STATE_OVER) {

				// update y offset
				yOffset += engine.bannerImage.getHeight() + 3;
				// draw results panel
				g.drawImage(gamePanelImage, xOffset, yOffset, Graphics.LEFT | Graphics.TOP);

				// draw the game title
				String desc = "Walkies Over!";

				// draw the text centered, 13 from the top
				engine.font.drawText(g, desc, (screenWidth - engine.font.textWidth(desc)) >> 1, 13);

				// draw soft key
				engine.drawLeftSoftKey(g, this, "Continue");

				// update y offset
 				yOffset += 15;

				// update x offset
 				xOffset += 15;

				desc = "RESULTS";
					engine.font.drawText(
						g,
						desc,
						(screenWidth - engine.font.textWidth(desc)) >> 1,
						yOffset);

				// cumulate a left offset for the images
				int iconOffset = 60;

				// move down to the top of the results region & draw text results
				yOffset += engine.font.lineHeight + 10;
				desc = "Distance";
				engine.font.drawText(
					g,
					desc,
					xOffset,
					yOffset);
				desc = distance / 100
					+ "m";
				engine.font.drawText(
					g,
					desc,
					xOffset + iconOffset,
					yOffset);

				// move down half a line for the money space
				yOffset += engine.font.lineHeight + 5;
				desc = "Money";
				engine.font.drawText(
					g,
					desc,
					xOffset,
					yOffset);
				g.drawImage(moneyImage, xOffset + iconOffset, yOffset, Graphics.LEFT | Graphics.TOP);
				engine.font.drawText(
					g,
					distance / 100 + "",
					xOffset + iconOffset + moneyImage.getWidth() + 3,
					yOffset);

				// move down half a line for the training space
				yOffset += engine.font.lineHeight + 5;
				desc = "Training";
				engine.font.drawText(
					g,
					desc,
					xOffset,
					yOffset);
				g.drawImage(greenUpImage, xOffset + iconOffset, yOffset, Graphics.LEFT | Graphics.TOP);

				// move down half a line for the happiness space
				yOffset += engine.font.lineHeight + 5;
				desc = "Happiness";
				engine.font.drawText(
					g,
					desc,
					xOffset,
					yOffset);
				g.drawImage(greenUpImage, xOffset + iconOffset, yOffset, Graphics.LEFT | Graphics.TOP);

				// move down half a line for the hunger space
				yOffset += engine.font.lineHeight + 5;
				desc = "Hunger";
				engine.font.drawText(
					g,
					desc,
					xOffset,
					yOffset);
				g.drawImage(redUpImage, xOffset + iconOffset, yOffset, Graphics.LEFT | Graphics.TOP);

			}
		}
	}

	private void drawMessage(final Graphics g) {

		// figure out where the dog is
		int xOffset = dogX;
		int yOffset = (screenHeight - dogHeight - 25);

		// modify Y offset to reflect tick
		yOffset -= 20 - messageTimer;

		if (showingMessage) {
			// subclip image
			g.setClip(xOffset, yOffset, negativeMsgImage.getWidth(), 11);
			// draw image
			g.drawImage(negativeMsgImage, xOffset, yOffset - 11 * messageOffset,
				Graphics.LEFT | Graphics.TOP);
		} else if (showPositive) {
			// subclip image
			g.setClip(xOffset, yOffset, positiveMsgImage.getWidth(), 9);
			// draw image
			g.drawImage(positiveMsgImage, xOffset, yOffset - 9 * messageOffset,
				Graphics.LEFT | Graphics.TOP);
		}
		// reset clip space
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// tick message
	private void tickMessage() {
		if (messageTimer > 0) {
			messageTimer--;
			if (messageTimer == 0) {
				showingMessage = showPositive = false;
			}
		}
	}

	// draw background
	private void drawBackground(final Graphics g) {
		// fill the sky first
		g.setColor(0x9AD6FF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// scenery
		if(scenery != null) scenery.draw(g);

		// draw layer 1, always at the bottom
		g.drawImage(grass1Image, -grass1Offset,
			screenHeight - grass1Image.getHeight(),
			Graphics.LEFT | Graphics.TOP);
		g.drawImage(grass1Image, -grass1Offset
			+ grass1Image.getWidth(), screenHeight
			- grass1Image.getHeight(), Graphics.LEFT
			| Graphics.TOP);

		// draw layer 0 above layer 1
		g.drawImage(grass0Image, -grass0Offset, screenHeight
			- grass1Image.getHeight() - grass0Image.getHeight(),
			Graphics.LEFT | Graphics.TOP);
		g.drawImage(grass0Image, -grass0Offset
			+ grass0Image.getWidth(), screenHeight
			- grass1Image.getHeight() - grass0Image.getHeight(),
			Graphics.LEFT | Graphics.TOP);
	}

	// draw obstacles
	private void drawObstacles(final Graphics g) {

		// loop over obstacles
		Image obstacle;
		for (int i = 0; i < obstacles.length; i++) {

			// skip tunnels
			if (obstacles[i][1] == 2) {
				continue;
			}

			int x = obstacles[i][0];
			obstacle = obstacleImages[obstacles[i][1]];

			// check if it should be drawn
			if (x < screenWidth && // check for edge
				x >= -obstacle.getWidth()) {

				g.drawImage(obstacle, x, screenHeight - obstacle.getHeight() - 18,
					Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	// draw tunnels
	private void drawTunnels(final Graphics g) {

		// loop over obstacles
		Image obstacle;
		for (int i = 0; i < obstacles.length; i++) {

			// skip content that isn't tunnel
			if (obstacles[i][1] != 2) {
				continue;
			}

			int x = obstacles[i][0];
			obstacle = obstacleImages[obstacles[i][1]];

			// check if it should be drawn
			if (x < screenWidth && // check for edge
				x >= -obstacle.getWidth()) {

				g.drawImage(obstacle, x, screenHeight - obstacle.getHeight() - 18,
					Graphics.LEFT | Graphics.TOP);
			}
		}
	}


	// draw dog
	private void drawDog(final Graphics g) {

		// figure out where the dog is
		int x = dogX;
		int y = (screenHeight - dogHeight - 25);

		if (jumpTimer > 0) {

			// The first and last jump frames are drawn lower (+10, then +5) so the jump rises and
			// lands in steps. The middle frames sit 35 pixels above the running height.
			if (jumpTimer == 1 || jumpTimer == jumpDuration) {
				// subclip image
				g.setClip(x, y - 35 + 10, dogWidth, dogHeight);
				// draw image
				g.drawImage(dogRunImage, x, y - 35 + 10,
					Graphics.LEFT | Graphics.TOP);
			} else {
				if (jumpTimer == 2 || jumpTimer == jumpDuration - 1) {
					// subclip image
					g.setClip(x, y - 35 + 5, dogWidth, dogHeight);
					// draw image
					g.drawImage(dogRunImage, x, y - 35 + 5,
						Graphics.LEFT | Graphics.TOP);
				} else {
					// subclip image
					g.setClip(x, y - 35, dogWidth, dogHeight);
					// draw image
					g.drawImage(dogRunImage, x, y - 35,
						Graphics.LEFT | Graphics.TOP);
				}
			}
		} else if (ducking) {
			// subclip image - it's upside down
			// [use screenHeight, not drawY]
			g.setClip(x, screenHeight - crawlHeight
				- 20, crawlWidth, crawlHeight);
			// draw image - it's upside down
			g.drawImage(dogCrawlImage, x, screenHeight
				- crawlHeight - 20
				- (crawlHeight * crawlFrame),
				Graphics.LEFT | Graphics.TOP);
		} else {
			// get the current offset in the sprite
			g.setClip(x, y, dogWidth, dogHeight);
			// draw image
			g.drawImage(dogRunImage, x, y - (dogHeight * runFrame),
				Graphics.LEFT | Graphics.TOP);
		}

		// reset clip space
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// key pressed
	public final void keyPressed(final int keyCode) {
		int gameKey;

		// check for left soft key press
		if ((!engine.softKeyMode && keyCode == -6)
			|| (engine.softKeyMode && (keyCode == -21 || keyCode == 21))) {

			// award training?
			if (state == STATE_OVER) {
				// The training reward and the money are worked out from distance when leaving the
				// game-over screen, so pressing the key again after returning to the menu would
				// not award them twice unless state is still STATE_OVER.
				int training = distance / 300;
				inventory.addTraining(training);
				// increment money
				inventory.addMoney(distance / 100);
			}

			// kill thread
			stopThread();

			midlet.showMenu();
			return;
		} else {
			// check for right soft key press
			if ((!engine.softKeyMode && keyCode == -7)
				|| (engine.softKeyMode && (keyCode == -22 || keyCode == 22))) {
				// the right soft key does nothing here
				return;
			}
		}

		// start playing
		if (state == STATE_MENU) {
			state = STATE_PLAYING;
		} else {
			if (state == STATE_PLAYING) {
				// get the game key
				gameKey = getGameAction(keyCode);

				// check for jump
				if (gameKey == Canvas.UP) {
					// Jump and duck are ignored while airborne. Starting a jump cancels ducking,
					// and keyReleased clears ducking when DOWN is let go.
					if (jumpTimer == -1) {
						ducking = false;
						jumpTimer = jumpDuration;
					}
				} // check for ducking
				else if (gameKey == Canvas.DOWN) {
					if (jumpTimer == -1) {
						ducking = true;
					}
				}
			} else {
				// do nothing
			}
		}
	}

	// key released
	public final void keyReleased(final int keyCode) {
		int gameKey;
		// get the game key
		gameKey = getGameAction(keyCode);

		if (gameKey == Canvas.DOWN) {
			ducking = false;
		}

	}
}
