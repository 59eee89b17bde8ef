/*
 * Runs a fetch minigame on a full-screen canvas: the player sets a throw power, then an angle, and
 * a ball flies, bounces and rolls toward a randomly placed puppy. A game thread in run() advances
 * the shared state machine, physics, cloud and grass scrolling at about 20 frames a second, then
 * asks paint() to draw the frame. keyPressed() moves between states and sets keyAction, which the
 * thread reads to turn the aim. loadResources() must be called before the first paint, since
 * drawing reads the images, and start() resets all game state before it launches a thread. Miss
 * distances add up across attempts into an accuracy score that pays training and money to the
 * Inventory when the player leaves from the results screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StrengthGameCanvas extends Canvas implements Runnable {

	private MobilePet midlet = null;
	private GameContext services = null;
	private Inventory profile = null;
	
	// sine of 0..359 degrees, scaled by 1000
	private int[] sinTable = new int[] { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276,
			292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616,
			629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866,
			875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990,
			993, 995, 996, 998, 999, 999, 1000, 1000, 1000, 999, 999, 998, 996, 995, 993, 990, 988, 985, 982, 978, 974,
			970, 966, 961, 956, 951, 946, 940, 934, 927, 921, 914, 906, 899, 891, 883, 875, 866, 857, 848, 839, 829,
			819, 809, 799, 788, 777, 766, 755, 743, 731, 719, 707, 695, 682, 669, 656, 643, 629, 616, 602, 588, 574,
			559, 545, 530, 515, 500, 485, 469, 454, 438, 423, 407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242,
			225, 208, 191, 174, 156, 139, 122, 105, 87, 70, 52, 35, 17, 0, -17, -35, -52, -70, -87, -105, -122, -139,
			-156, -174, -191, -208, -225, -242, -259, -276, -292, -309, -326, -342, -358, -375, -391, -407, -423, -438,
			-454, -469, -485, -500, -515, -530, -545, -559, -574, -588, -602, -616, -629, -643, -656, -669, -682, -695,
			-707, -719, -731, -743, -755, -766, -777, -788, -799, -809, -819, -829, -839, -848, -857, -866, -875, -883,
			-891, -899, -906, -914, -921, -927, -934, -940, -946, -951, -956, -961, -966, -970, -974, -978, -982, -985,
			-988, -990, -993, -995, -996, -998, -999, -999, -1000, -1000, -1000, -999, -999, -998, -996, -995, -993,
			-990, -988, -985, -982, -978, -974, -970, -966, -961, -956, -951, -946, -940, -934, -927, -921, -914, -906,
			-899, -891, -883, -875, -866, -857, -848, -839, -829, -819, -809, -799, -788, -777, -766, -755, -743, -731,
			-719, -707, -695, -682, -669, -656, -643, -629, -616, -602, -588, -574, -559, -545, -530, -515, -500, -485,
			-469, -454, -438, -423, -407, -391, -375, -358, -342, -326, -309, -292, -276, -259, -242, -225, -208, -191,
			-174, -156, -139, -122, -105, -87, -70, -52, -35, -17 };

	// cosine of 0..359 degrees, scaled by 1000
	private int[] cosTable = new int[] { 1000, 1000, 999, 999, 998, 996, 995, 993, 990, 988, 985, 982, 978, 974,
			970, 966, 961, 956, 951, 946, 940, 934, 927, 921, 914, 906, 899, 891, 883, 875, 866, 857, 848, 839, 829,
			819, 809, 799, 788, 777, 766, 755, 743, 731, 719, 707, 695, 682, 669, 656, 643, 629, 616, 602, 588, 574,
			559, 545, 530, 515, 500, 485, 469, 454, 438, 423, 407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242,
			225, 208, 191, 174, 156, 139, 122, 105, 87, 70, 52, 35, 17, 0, -17, -35, -52, -70, -87, -105, -122, -139,
			-156, -174, -191, -208, -225, -242, -259, -276, -292, -309, -326, -342, -358, -375, -391, -407, -423, -438,
			-454, -469, -485, -500, -515, -530, -545, -559, -574, -588, -602, -616, -629, -643, -656, -669, -682, -695,
			-707, -719, -731, -743, -755, -766, -777, -788, -799, -809, -819, -829, -839, -848, -857, -866, -875, -883,
			-891, -899, -906, -914, -921, -927, -934, -940, -946, -951, -956, -961, -966, -970, -974, -978, -982, -985,
			-988, -990, -993, -995, -996, -998, -999, -999, -1000, -1000, -1000, -999, -999, -998, -996, -995, -993,
			-990, -988, -985, -982, -978, -974, -970, -966, -961, -956, -951, -946, -940, -934, -927, -921, -914, -906,
			-899, -891, -883, -875, -866, -857, -848, -839, -829, -819, -809, -799, -788, -777, -766, -755, -743, -731,
			-719, -707, -695, -682, -669, -656, -643, -629, -616, -602, -588, -574, -559, -545, -530, -515, -500, -485,
			-469, -454, -438, -423, -407, -391, -375, -358, -342, -326, -309, -292, -276, -259, -242, -225, -208, -191,
			-174, -156, -139, -122, -105, -87, -70, -52, -35, -17, 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191,
			208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530,
			545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799,
			809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961,
			966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000 };

	/**
	 * Shown on the title screen after wrapping to 130 pixels and splitting on newlines.
	 */
	private String instructionsText = "Help your puppy exercise by playing fetch. "
			+ "The aim is to throw a ball as near to your puppy as you can. The more "
			+ "accurate you are, the more exercise your puppy will get.\n\nPress Any Key to Start";

	private Image panelImage;
	private Image greenUpImage;
	private Image redUpImage;
	private Image moneyImage;
	private Image grassImage0, grassImage1;
	private Image treesImage;
	private Image ballImage;
	private Image angleImage;
	private Image dogSideImage;
	private Image messageImage;

	/**
	 * Read in the constructor and again on every paint, so layout follows the canvas size.
	 */
	private int screenWidth, screenHeight;

	/**
	 * The running thread compares itself to this field each frame and exits once it no longer
	 * matches, so nulling it stops the loop.
	 */
	private Thread gameThread = null;
	/**
	 * Frame counter advanced by 2 per frame and used as flight time; it is zeroed when a throw is
	 * fired and again at each bounce.
	 */
	private int tick = 0;
	private int grassSpeed0 = 3, grassSpeed1 = 5;
	private int grassOffset0 = 0, grassOffset1 = 0;
	/**
	 * While aiming, angleIndex is in half degrees, 0..180, and the elevation shown is 90 -
	 * angleIndex/2; firing halves it into whole degrees for the sine and cosine tables.
	 */
	private int angleIndex = 90, throwPower = 100;
	/**
	 * Oscillates between 0 and 150 in steps of 5 while the power bar runs.
	 */
	private int powerOffset = 0;
	/**
	 * Value 1 means the bar is rising; any other value makes it fall.
	 */
	private int powerDirection = 1;
	/**
	 * keyAction 1 raises angleIndex and 6 lowers it each frame; 8 means no key held.
	 */
	private int gravity = 1500, keyAction = 8;
	private Image powerBarImage;
	private Image powerPointerImage;

	/**
	 * travelX and arcHeight are the current flight's horizontal and vertical travel; ballX and
	 * ballY are screen positions after the camera pins the ball.
	 */
	private int travelX = 0, lastTravelX = 0, arcHeight = 0, ballX = 0, ballY = 0;
	/**
	 * Both are in tenths of a metre, as formatMetres expects.
	 */
	private int throwDistance = 0, targetDistance = 0;
	private int maxError = 1000;
	/**
	 * Sum of the absolute misses over all attempts, read by the results screen and by the score
	 * award.
	 */
	private int totalError = 0;

	private Image dogRunImage;
	/**
	 * dogFrame selects one of three 44-pixel rows in the vertical run strip.
	 */
	private int dogFrame = 0, dogWidth = 60, dogHeight = 44;

	/**
	 * Counts throws begun; it is raised when a throw's POWER screen starts, so it equals
	 * attemptLimit after the final throw.
	 */
	private int attemptIndex = 0;
	private int attemptLimit = 3;

	private Image[] cloudImages = new Image[6];
	// clouds[i][0]: cloud image number, clouds[i][1]: x position, clouds[i][2]: y position
	private int[][] clouds = new int[50][3];
	/**
	 * Pixels per frame that clouds scroll while the ball is pinned; recomputed from throwPower.
	 */
	private int cloudSpeed = 4;
	/**
	 * How far the ball has risen above mid-screen; scenery and the dog are pushed down by it so
	 * the ball looks followed upward.
	 */
	private int cameraOffset = 0;
	private int bounceCount = 0;
	/**
	 * Set once the ball passes mid-screen; the ball then stays pinned and the world scrolls
	 * instead.
	 */
	private boolean isRolling = false;
	/**
	 * Horizontal distance already covered by earlier flights, added to travelX while the ball is
	 * not yet pinned.
	 */
	private int rollDistance = 0;
	/**
	 * Frames left on the PREPARE screen before the next POWER screen starts.
	 */
	private int waitFrames = 0, dogX = 0;
	private int STATE_POWER = 0, STATE_ANGLE = 1, STATE_FLYING = 2, STATE_DOG_RUN = 3, STATE_PREPARE = 4, STATE_RESULTS = 5;
	private int STATE_TITLE = 6, STATE_INTRO = 7, STATE_BARK = 8;
	/**
	 * The title screen is shown first; reset() returns here.
	 */
	private int state = STATE_TITLE;

	public StrengthGameCanvas(MobilePet midlet, Inventory profile, GameContext services) {
		// Requested before the size is read so the stored width and height can reflect the
		// full-screen canvas.
		this.setFullScreenMode(true);

		this.midlet = midlet;
		this.services = services;
		this.profile = profile;
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Loads every image and sound the canvas draws or plays; paint and the physics read these
	 * images, so it must run before the game is shown.
	 */
	public final void loadResources() {
		if (services.debug)
			services.log("StrengthGameCanvas.loadResources()", true);

		grassImage0 = GameContext.loadImage("/games/play/grass0.png");
		grassImage1 = GameContext.loadImage("/games/play/grass1.png");
		GameContext.loadImage("/games/play/sky.png"); // not used
		treesImage = GameContext.loadImage("/games/play/trees.png");

		panelImage = GameContext.loadImage("/game_panel.png");
		greenUpImage = GameContext.loadImage("/games/green_up.png");
		GameContext.loadImage("/games/green_down.png"); // not used
		redUpImage = GameContext.loadImage("/games/red_up.png");
		GameContext.loadImage("/games/red_down.png"); // not used
		moneyImage = GameContext.loadImage("/money.png");

		powerBarImage = GameContext.loadImage("/games/train/power.png");
		powerPointerImage = GameContext.loadImage("/games/train/power_pointer.png");
		ballImage = GameContext.loadImage("/games/train/ball.png");
		angleImage = GameContext.loadImage("/games/train/angle.png");
		dogSideImage = GameContext.loadImage("/games/train/dogside.png");

		dogRunImage = GameContext.loadImage("/games/play/dogrun.png");
		messageImage = GameContext.loadImage("/games/train/msgs.png");

		// One image for each value clouds[c][0] can take, since reset picks indexes with
		// services.random(6).
		for (int i = 0; i < cloudImages.length; i++)
			cloudImages[i] = GameContext.loadImage("/games/play/cloud" + i + ".png");

		services.prepareSound("boing");
		if (services.debug)
			services.log("StrengthGameCanvas.loadResources(): Resources loaded.", true);
	}

	/**
	 * Drops image references so they can be collected and nulls gameThread, which also ends the
	 * game loop.
	 */
	public final void purgeResources() {
		if (services.debug)
			services.log("StrengthGameCanvas.purgeResources()", true);

		gameThread = null;
		treesImage = null;
		ballImage = grassImage1 = grassImage0 = angleImage = null;
		dogSideImage = panelImage = greenUpImage = redUpImage = moneyImage = messageImage = null;

		for (int i = 0; i < cloudImages.length; i++)
			cloudImages[i] = null;

		if (services.gcOnPurge)
			System.gc();

		if (services.debug)
			services.log("StrengthGameCanvas.purgeResources(): Resources purged.", true);
	}

	/**
	 * grassImage0 serves as the marker: loadResources sets it and purgeResources clears it.
	 */
	public final boolean isPurged() {
		return grassImage0 == null;
	}
	
	/**
	 * Advances one frame of flight using integer projectile formulas with the tables scaled by
	 * 1000 and a final divide by 10000. Example: throwPower 100 at 45 degrees (sine and cosine
	 * 707), tick 10 gives travelX 707000/10000 = 70 and arcHeight (707000 - 75000)/10000 = 63.
	 */
	private void updatePhysics() {
		travelX = throwPower * sinTable[angleIndex] * tick;
		travelX /= 10000;
		// After a bounce lastTravelX is -1, so the first frame of a new flight adds nothing;
		// without this guard the step from the previous flight's end back to zero would be
		// subtracted from throwDistance.
		if (lastTravelX >= 0)
			throwDistance += travelX - lastTravelX;
		lastTravelX = travelX;
		// With throwPower 100 at 45 degrees this goes negative first at tick 96 (height -12),
		// ending the flight.
		arcHeight = throwPower * cosTable[angleIndex] * tick - (gravity * (tick * tick) >> 1);
		arcHeight /= 10000;
		ballX = travelX + rollDistance;
		ballY = getHeight() - arcHeight;
		cameraOffset = 0;
		// Once past mid-screen, or once rolling after a bounce, the ball stays at screen centre
		// and the grass and clouds scroll left instead.
		if (ballX > screenWidth >> 1 || (isRolling && bounceCount > 0)) {
			ballX = (screenWidth >> 1);
			isRolling = true;
			rollDistance = 0;
			grassOffset0 -= grassSpeed0;
			grassOffset1 -= grassSpeed1;
			// Wraps each offset into (-width, 0], the range drawScenery needs to tile two copies
			// across the screen.
			if (grassOffset0 <= -grassImage0.getWidth())
				grassOffset0 += grassImage0.getWidth();
			if (grassOffset1 <= -grassImage1.getWidth())
				grassOffset1 += grassImage1.getWidth();
			// Clouds leaving the left edge past -100 reappear four screen widths to the right.
			for (int c = 0; c < clouds.length; c++) {
				clouds[c][1] -= cloudSpeed;
				if (clouds[c][1] <= -100)
					clouds[c][1] = screenWidth << 2;
			}
		}
		// A ball above mid-screen is held at the middle and the excess becomes cameraOffset.
		if (ballY < getHeight() / 2) {
			cameraOffset = (getHeight() / 2) - ballY;
			ballY = (getHeight() / 2);
		}
		// A negative height means the ball reached the ground on this frame.
		if (arcHeight < 0) {
			// Four earlier bounces mean this is the fifth landing, which ends the throw and sends
			// the dog running from just off the left edge.
			if (bounceCount >= 4) {
				state = STATE_DOG_RUN;
				services.playSound("boing");
				dogX = -dogWidth;
				// Adds the absolute miss in tenths of a metre.
				if (throwDistance > targetDistance)
					totalError += throwDistance - targetDistance;
				else
					totalError += targetDistance - throwDistance;
				// throwPower takes the power bar's last value; the POWER screen sets it again as
				// 50 + powerOffset when fire is pressed.
				throwPower = powerOffset;
				// Turns degrees back into half degrees for the ANGLE screen; an odd index loses
				// its half, so 91 halves to 45 and comes back as 90.
				angleIndex *= 2;
			} else {
				services.playSound("boing");
				// Before the camera pins the ball, the finished flight's distance is banked so the
				// next flight starts where the ball landed.
				if (!isRolling)
					rollDistance += travelX;
				tick = 0;
				bounceCount++;
				lastTravelX = -1;
				// Each bounce keeps three quarters of the speed after truncating: 100 becomes 75,
				// then 54, 39 and 27.
				throwPower = (throwPower >> 2) * 3;
				grassSpeed0 = throwPower / 15;
				grassSpeed1 = throwPower / 10;
				cloudSpeed = throwPower / 20;
			}
		}
	}

	/**
	 * Game loop: updates the current state, animates the power bar and aim, then repaints and
	 * waits so each frame lasts about 50 ms. The outer catch means any exception ends the loop and
	 * the thread quietly.
	 */
	public final void run() {
		try {
			Thread currentThread = Thread.currentThread();
			while (gameThread == currentThread) {
				if (state == STATE_FLYING) {
					updatePhysics();
				} else if (state == STATE_PREPARE) {
					// When the countdown reaches zero the next attempt begins on the POWER screen
					// with throwDistance cleared.
					if (waitFrames > 0) {
						waitFrames--;
						if (waitFrames <= 0) {
							throwDistance = 0;
							attemptIndex++;
							state = STATE_POWER;
						}
					}
					// During the countdown the scenery scrolls right, the reverse of a throw, and
					// the dog image moves right with the near grass.
					if (waitFrames <= 50) {
						for (int c = 0; c < clouds.length; c++) {
							clouds[c][1] += 18;
							if (clouds[c][1] >= screenWidth << 2)
								clouds[c][1] = -screenWidth >> 1;
						}
						grassSpeed0 = 25;
						grassSpeed1 = 30;
						grassOffset0 += grassSpeed0;
						grassOffset1 += grassSpeed1;
						dogX += grassSpeed1;
						// Keeps the offsets in (-width, 0] while scrolling right.
						if (grassOffset0 >= 0)
							grassOffset0 = -grassImage0.getWidth() + grassOffset0;
						if (grassOffset1 >= 0)
							grassOffset1 = -grassImage1.getWidth() + grassOffset1;
					}
				} else {
					// The dog trots 5 pixels a frame until its centre reaches the ball, drawn at
					// ballX + 10, and then barks.
					if (state == STATE_DOG_RUN) {
						dogX += 5;
						if (dogX >= ballX + 10 - (dogWidth / 2)) {
							state = STATE_BARK;
							services.playSound("bark");
						}
					}
					// In every other state clouds drift left by one pixel a frame.
					for (int c = 0; c < clouds.length; c++) {
						clouds[c][1]--;
						if (clouds[c][1] <= -100)
							clouds[c][1] = screenWidth << 2;
					}
				}
				if (state == STATE_POWER) {
					if (powerDirection == 1) {
						powerOffset += 5;
						// Steps of 5 from 0 hit 150 and 0 exactly, so these equality checks flip
						// the direction.
						if (powerOffset == 150)
							powerDirection = 6;
					} else {
						powerOffset -= 5;
						if (powerOffset == 0)
							powerDirection = 1;
					}
				}
				// Runs in every state, but keyAction is only set from the ANGLE screen and
				// keyReleased clears it, so the aim turns only while a key is held there.
				if (keyAction == 1) {
					if (angleIndex < 180)
						angleIndex++;
				} else if (keyAction == 6) {
					if (angleIndex > 0)
						angleIndex--;
				}
				tick += 2;
				long start = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				long end = System.currentTimeMillis();
				// Sleeps only the rest of the 50 ms budget; a slower frame goes straight to the
				// next.
				if (end - start < 50) {
					try {
						Thread.sleep(50 - (end - start));
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Because reset() nulls gameThread, a new thread is always created here and any earlier loop
	 * sees the change and exits.
	 */
	public final void start() {
		reset();
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}
	
	private void stopThread() {
		gameThread = null;
	}
	
	/**
	 * Restores the title state and all throw values, scatters clouds and sets the number of
	 * attempts.
	 */
	public final void reset() {
		gameThread = null;
		state = STATE_TITLE;
		for (int c = 0; c < clouds.length; c++) {
			// Cloud y runs from the bottom of the screen up to four screen heights above it, so
			// high clouds only come into view when cameraOffset grows.
			clouds[c][0] = services.random(6);
			clouds[c][1] = services.random(screenWidth * 4);
			clouds[c][2] = getHeight() - services.random((5 * screenHeight));
		}
		attemptIndex = 0;
		attemptLimit = 3;
		// An "extra ball" item in the profile grants a fourth attempt.
		if (profile.countItem("extra ball") > 0) {
			attemptLimit = 4;
			System.out.println("Another ball!");
		}
		grassOffset0 = 0;
		grassOffset1 = 0;
		angleIndex = 90;
		throwPower = 100;
		powerOffset = 0;
		powerDirection = 1;
		gravity = 1500;
		cameraOffset = 0;
		bounceCount = 0;
		isRolling = false;
		rollDistance = 0;
		waitFrames = 0;
		dogX = 0;
		totalError = 0;
	}
	
	/**
	 * Draws the scenery, then the aim widgets when aiming, then the text and sprites for the
	 * current state.
	 */
	public final void paint(Graphics g) {
		screenWidth = getWidth();
		screenHeight = getHeight();
		drawScenery(g);
		if (state == STATE_POWER || state == STATE_ANGLE) {
			int ballTop = screenHeight - 25 - ballImage.getHeight();
			// The shift applies to the sum, so this is (10 + ball width) / 2.
			int ix = 10 + ballImage.getWidth() >> 1;
			int iy = ballTop + (ballImage.getHeight() >> 1) - angleImage.getHeight();
			g.drawImage(angleImage, ix, iy, Graphics.TOP | Graphics.LEFT);
			g.drawImage(powerBarImage, ix + 35, iy, Graphics.TOP | Graphics.LEFT);
			// The pointer sits level with the bar's top at powerOffset 150 and 30 pixels lower at
			// 0.
			g.drawImage(powerPointerImage, ix + 35 + powerBarImage.getWidth(), iy
					- (powerPointerImage.getHeight() >> 1) + ((150 - powerOffset) / 5), Graphics.TOP | Graphics.LEFT);
			int angleBaseX = 10 + (ballImage.getWidth() >> 1);
			int angleBaseY = ballTop + (ballImage.getHeight() >> 1);

			// The index is 359 minus the elevation, a direction just below the horizontal whose
			// sine is negative, so the 30-pixel line rises from the ball. Example: elevation 45
			// gives index 314, cosine 695 and sine -719, so the line ends 20 right and 21 up.
			int angleEndX = angleBaseX + (30 * cosTable[359 - (90 - (angleIndex / 2))] / 1000);
			int angleEndY = angleBaseY + (30 * sinTable[359 - (90 - (angleIndex / 2))] / 1000);

			g.setColor(255, 0, 0);
			g.drawLine(angleBaseX, angleBaseY, angleEndX, angleEndY);
			g.drawImage(ballImage, 10, ballTop, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int spacing = 2;
		// Left edge that centres the banner; the panel is drawn at the same x.
		int sx = (screenWidth - services.bannerImage.getWidth()) >> 1;
		if (state == STATE_TITLE) {
			g.drawImage(services.bannerImage, sx, spacing, Graphics.TOP | Graphics.LEFT);
			String gameTitle = "Exercise Time";
			services.font.drawText(g, gameTitle, (screenWidth - services.font.textWidth(gameTitle)) >> 1, 13);
			spacing += services.bannerImage.getHeight() + 3;
			g.drawImage(panelImage, sx, spacing, Graphics.TOP | Graphics.LEFT);
			spacing += 15;
			String[] lines = StringUtil.split("\n", services.font.wrap(instructionsText, 130));
			for (int i = 0; i < lines.length; i++) {
				services.font.drawText(g, lines[i], (screenWidth - services.font.textWidth(lines[i])) >> 1, spacing);
				spacing += services.font.lineHeight + 2;
			}
			services.drawLeftSoftKey(g, this, "Menu");
		} else if (state == STATE_INTRO) {
			// targetDistance is in tenths of a metre; formatMetres turns it into whole metres.
			String txt = "Your puppy is " + formatMetres(targetDistance) + "m away\n\nYou have " + attemptLimit
					+ " attempts to throw your ball as near to your puppy as possible.\n\nPress Any Key to Begin";
			g.drawImage(panelImage, sx, spacing, Graphics.TOP | Graphics.LEFT);
			spacing += 15;
			String[] lines = StringUtil.split("\n", services.font.wrap(txt, 140));
			for (int i = 0; i < lines.length; i++) {
				services.font.drawText(g, lines[i], (screenWidth - services.font.textWidth(lines[i])) >> 1, spacing);
				spacing += services.font.lineHeight + 2;
			}
			// The dog is centred using dogWidth rather than the side image's own width.
			g.drawImage(dogSideImage, (screenWidth / 2) - (dogWidth / 2), screenHeight - 20 - dogSideImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			services.drawLeftSoftKey(g, this, "Menu");
			services.drawRightSoftKey(g, this, "Continue");
		} else if (state == STATE_RESULTS) {
			g.drawImage(services.bannerImage, sx, spacing, Graphics.TOP | Graphics.LEFT);
			String txt = "Training Over!";
			services.font.drawText(g, txt, (screenWidth - services.font.textWidth(txt)) >> 1, 13);
			spacing += services.bannerImage.getHeight() + 3;
			g.drawImage(panelImage, sx, spacing, Graphics.TOP | Graphics.LEFT);
			services.drawLeftSoftKey(g, this, "Continue");
			spacing += 15;
			// Indents the result labels; their values sit 60 pixels further right.
			sx += 15;
			services.font.drawText(g, "RESULTS", (getWidth() - services.font.textWidth("RESULTS")) / 2, spacing);
			spacing += services.font.lineHeight + 10;
			// The summed miss is divided by the number of attempts and scaled against maxError 1000.
			// Example: totalError 300 over 3 attempts gives 100*100/1000 = 10, so accuracy is 90% and
			// money is 180. The result is clamped to 0.
			int accuracy = 100 - ((totalError / attemptLimit) * 100 / maxError);
			if (accuracy < 0)
				accuracy = 0;
			services.font.drawText(g, "Accuracy", sx, spacing);
			services.font.drawText(g, accuracy + "%", sx + 60, spacing);
			spacing += services.font.lineHeight + 5;
			txt = Integer.toString(accuracy * 2);
			services.font.drawText(g, "Money", sx, spacing);
			g.drawImage(moneyImage, sx + 60, spacing, Graphics.TOP | Graphics.LEFT);
			services.font.drawText(g, txt, sx + 60 + moneyImage.getWidth() + 3, spacing);
			spacing += services.font.lineHeight + 5;
			services.font.drawText(g, "Training", sx, spacing);
			g.drawImage(greenUpImage, sx + 60, spacing, Graphics.TOP | Graphics.LEFT);
			spacing += services.font.lineHeight + 5;
			services.font.drawText(g, "Happiness", sx, spacing);
			g.drawImage(greenUpImage, sx + 60, spacing, Graphics.TOP | Graphics.LEFT);
			spacing += services.font.lineHeight + 5;
			services.font.drawText(g, "Hunger", sx, spacing);
			g.drawImage(redUpImage, sx + 60, spacing, Graphics.TOP | Graphics.LEFT);
		} else {
			services.drawLeftSoftKey(g, this, "Menu");
			if (state == STATE_POWER) {
				g.drawImage(panelImage, sx, spacing, Graphics.TOP | Graphics.LEFT);
				String txt = "Your puppy is " + formatMetres(targetDistance) + "m away";
				services.font.drawText(g, txt, (screenWidth - services.font.textWidth(txt)) >> 1, 13);
				spacing += services.font.lineHeight + 23;
				String[] lines = StringUtil.split("\n",
						services.font.wrap("First set the throw power. "
								+ "Press the fire button on the direction pad (or the 5 key) to stop the power bar and set the speed of the throw.", 130));
				for (int i = 0; i < lines.length; i++) {
					services.font.drawText(g, lines[i], (screenWidth - services.font.textWidth(lines[i])) >> 1, spacing);
					spacing += services.font.lineHeight + 2;
				}
			} else if (state == STATE_ANGLE) {
				g.drawImage(panelImage, sx, spacing, Graphics.TOP | Graphics.LEFT);
				String txt = "Your puppy is " + formatMetres(targetDistance) + "m away";
				services.font.drawText(g, txt, (screenWidth - services.font.textWidth(txt)) >> 1, 13);
				spacing += services.font.lineHeight + 23;
				// Shows elevation in degrees from the half-degree angleIndex; at the default 90
				// this reads 45.
				String angleText = "Angle " + (90 - (angleIndex / 2)) + "~\nEst. Throw Distance ";
				int distanceEst = 0;
				int speedEst = throwPower;
				// Estimates the distance over five flights, each at three quarters of the previous
				// speed, to match the bounce rule in updatePhysics.
				for (int i = 0; i < 5; i++) {
					// Each term is speed times flight time times the sine, in the same units
					// travelX uses before its divide. Example at power 100 and 45 degrees: flight
					// time 141400/1500 = 94, term 100*94*707 = 6645800.
					distanceEst += (speedEst * (speedEst * 2 * cosTable[angleIndex / 2] / gravity) * sinTable[angleIndex / 2]);
					speedEst = (speedEst >> 2) * 3;
				}
				// Tenths of a metre are reduced to whole metres rounded down to tens. Example: the
				// five terms for power 100 at 45 degrees sum to 13736303, giving 1373, then 13,
				// 1300 and finally 130.
				angleText += distanceEst / 10000 / 100 * 100 / 10 + "m\n\n";
				angleText += "Press Up & Down to set the throw angle. When ready, press the fire button (or 5 key) to throw your ball.";
				String[] angleLines = StringUtil.split("\n", services.font.wrap(angleText, 130));
				for (int i = 0; i < angleLines.length; i++) {
					services.font.drawText(g, angleLines[i], (screenWidth - services.font.textWidth(angleLines[i])) >> 1, spacing);
					spacing += services.font.lineHeight + 2;
				}
			} else if (state == STATE_FLYING) {
				// Live distance flown beside the target distance.
				String txt = "Distance: " + formatMetres(throwDistance) + "m  (" + formatMetres(targetDistance) + "m)";
				g.drawImage(services.bannerImage, sx, spacing, Graphics.TOP | Graphics.LEFT);
				services.font.drawText(g, txt, (screenWidth - services.font.textWidth(txt)) >> 1, 13);
				// Ball sprite sits 10 pixels right of ballX and 25 pixels above ballY, matching
				// the aim screen layout.
				g.drawImage(ballImage, ballX + 10, ballY - 25 - ballImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} else if (state == STATE_BARK || state == STATE_DOG_RUN) {
				g.drawImage(panelImage, sx, spacing, Graphics.TOP | Graphics.LEFT);
				// Miss in whole metres after the divide by 10 below.
				int seperation = throwDistance - targetDistance;
				if (seperation < 0)
					seperation *= -1;
				seperation /= 10;
				int messageRow = 0;
				// Picks one of four 18-pixel message rows by the miss. Example: a miss of 300
				// tenths is 30 metres, so row 2.
				if (seperation > 50)
					messageRow = 3;
				else if (seperation > 25)
					messageRow = 2;
				else if (seperation > 5)
					messageRow = 1;
				// Clips to one 18-pixel band and shifts the strip up so only the chosen row shows.
				g.setClip((screenWidth - messageImage.getWidth()) >> 1, 13, messageImage.getWidth(), 18);
				g.drawImage(messageImage, (screenWidth - messageImage.getWidth()) >> 1, 13 - (messageRow * 18), Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
				spacing += 43;
				String txt = "Your throw went " + formatMetres(throwDistance) + "m\n";
				// A miss under one metre, below 10 tenths, counts as perfect.
				if (seperation == 0)
					txt += "A Perfect Throw, Well Done!\n\n";
				else if (throwDistance > targetDistance) {
					if (messageRow == 0)
						txt += "only ";
					txt += formatMetres(throwDistance - targetDistance) + "m too far\n\n";
				} else if (throwDistance < targetDistance) {
					if (messageRow == 0)
						txt += "only ";
					txt += formatMetres(targetDistance - throwDistance) + "m too short\n\n";
				}
				// After the last attempt a key press leads to the results screen.
				if (attemptIndex == attemptLimit)
					txt += "Press any key to continue";
				else
					txt += "Press any key to\nbegin your next attempt";
				String[] lines = StringUtil.split("\n", services.font.wrap(txt, 130));
				for (int i = 0; i < lines.length; i++) {
					services.font.drawText(g, lines[i], (screenWidth - services.font.textWidth(lines[i])) >> 1, spacing);
					spacing += services.font.lineHeight + 2;
				}
				if (state == STATE_DOG_RUN) {
					// Clips to one dogWidth by dogHeight cell and shifts the vertical strip so
					// only frame dogFrame shows, lowered by cameraOffset.
					g.setClip(dogX, screenHeight - 20 - dogHeight + cameraOffset, dogWidth, dogHeight);
					g.drawImage(dogRunImage, dogX, screenHeight - 20 - dogHeight - (dogFrame * dogHeight) + cameraOffset, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);

					// tick rises by 2 per frame, so this bit is set on every other frame and the
					// run cycle advances at half the frame rate.
					if ((tick & 2) != 0) {
						dogFrame++;
						if (dogFrame == 3)
							dogFrame = 0;
					}
				} else if (state == STATE_BARK) {
					// Side image stands centred on the ball where the run ended.
					g.drawImage(dogSideImage, ballX + 10 - (dogWidth / 2), screenHeight - 20 - dogSideImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(ballImage, ballX + 10, ballY - 25 - ballImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} else if (state == STATE_PREPARE) {
				String txt = "Preparing for ";
				// attemptIndex is still the count of finished throws here, so 0 announces the 1st
				// attempt; values past 3 leave just "Preparing for ".
				switch (attemptIndex) {
				case 0:
					txt += "1st attempt";
					break;
				case 1:
					txt += "2nd attempt";
					break;
				case 2:
					txt += "3rd attempt";
					break;
				case 3:
					txt += "4th attempt";
					break;
				default:
					break;
				}
				g.drawImage(services.bannerImage, sx, spacing, Graphics.TOP | Graphics.LEFT);
				services.font.drawText(g, txt, (screenWidth - services.font.textWidth(txt)) >> 1, 13);
				// dogX grows by 30 each frame during the countdown, carrying the dog off to the
				// right.
				g.drawImage(dogSideImage, (screenWidth / 2) - (dogWidth / 2) + dogX, screenHeight - 20 - dogSideImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Fills the sky, draws visible clouds, then two grass layers and trees, each tiled twice so
	 * the scrolling offset never leaves a gap.
	 */
	private void drawScenery(Graphics g) {
		g.setColor(0x99CCFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		for (int c = 0; c < clouds.length; c++) {
			int cx = clouds[c][1];
			int cy = clouds[c][2] + cameraOffset;
			// Skips clouds right of the screen or outside a band from 50 pixels above the top to
			// the bottom.
			if (cx > screenWidth || cy <= -50 || cy >= screenHeight)
				continue;
			g.drawImage(cloudImages[clouds[c][0]], cx, cy, Graphics.TOP | Graphics.LEFT);
		}
		// grassImage1 is the bottom layer; cameraOffset moves all scenery down as the ball rises.
		int bx = grassOffset1;
		int by = screenHeight - grassImage1.getHeight() + cameraOffset;
		g.drawImage(grassImage1, bx, by, Graphics.TOP | Graphics.LEFT);
		g.drawImage(grassImage1, bx + grassImage1.getWidth(), by, Graphics.TOP | Graphics.LEFT);
		bx = grassOffset0;
		by -= grassImage0.getHeight();
		// grassImage0 sits on top of grassImage1 and scrolls by its own offset.
		g.drawImage(grassImage0, bx, by, Graphics.TOP | Graphics.LEFT);
		g.drawImage(grassImage0, bx + grassImage0.getWidth(), by, Graphics.TOP | Graphics.LEFT);
		by -= grassImage1.getHeight();
		// Trees scroll with grassOffset0 and sit above the grass rows.
		g.drawImage(treesImage, bx, by, Graphics.TOP | Graphics.LEFT);
		g.drawImage(treesImage, bx + treesImage.getWidth(), by, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Any key except the left soft key advances the title, intro and bark screens; other screens
	 * only react to UP, DOWN and FIRE game actions.
	 */
	public final void keyPressed(int keyCode) {
		// The left soft key leaves the game. The key code depends on services.softKeyMode.
		if ((!services.softKeyMode && keyCode == -6) || (services.softKeyMode && (keyCode == -21 || keyCode == 21))) {
			// Only leaving from the results screen pays out: the accuracy percentage as training
			// and twice it as money.
			if (state == STATE_RESULTS) {
				int accur = 100 - ((totalError / attemptLimit) * 100 / maxError);
				if (accur < 0)
					accur = 0;
				profile.addTraining(accur);
				profile.addMoney(accur * 2);
			}
			stopThread();
			midlet.showMenu();
		} else if (state == STATE_TITLE) {
			state = STATE_INTRO;
			// Picks the puppy's distance in tenths of a metre, 500 plus services.random(3500).
			targetDistance = 500 + services.random(3500);
		} else if (state == STATE_INTRO) {
			state = STATE_PREPARE;
			waitFrames = 50;
		} else if (state == STATE_BARK) {
			if (attemptIndex == attemptLimit) {
				state = STATE_RESULTS;
				services.playSound("fanfare");
			} else if (isRolling) {
				state = STATE_PREPARE;
				waitFrames = 50;
			} else {
				throwDistance = 0;
				attemptIndex++;
				state = STATE_POWER;
			}
		} else {
			int gameAction = getGameAction(keyCode);
			// UP lowers angleIndex, which raises the shown elevation; the run loop applies it each
			// frame until the key is released.
			if (gameAction == Canvas.UP) {
				if (state == STATE_ANGLE) {
					if (angleIndex > 0)
						keyAction = 6;
				}
			} else if (gameAction == Canvas.DOWN) {
				if (state == STATE_ANGLE) {
					if (angleIndex < 180)
						keyAction = 1;
				}
			} else if (gameAction == Canvas.FIRE) {
				if (state == STATE_ANGLE) {
					// Converts half degrees to whole degrees, the units updatePhysics indexes the
					// tables with.
					angleIndex = angleIndex / 2;
					tick = 0;
					bounceCount = 0;
					travelX = 0;
					lastTravelX = 0;
					throwDistance = 0;
					arcHeight = 0;
					ballX = 0;
					isRolling = false;
					rollDistance = 0;
					// Scroll speeds follow the throw power. Example: power 150 gives grass speeds
					// 10 and 15 and cloud speed 7.
					grassSpeed0 = throwPower / 15;
					grassSpeed1 = throwPower / 10;
					cloudSpeed = throwPower / 20;
					ballY = screenHeight - ballImage.getHeight();
					state = STATE_FLYING;
				} else if (state == STATE_POWER) {
					if (powerOffset < 0)
						powerOffset *= -1;
					// Power runs from 50 at an empty bar to 200 at a full one.
					throwPower = 50 + powerOffset;
					state = STATE_ANGLE;
					services.prepareSound("boing");
				}
			}
		}
	}

	/**
	 * Releasing any key stops the aim from turning.
	 */
	public final void keyReleased(int keyCode) {
		keyAction = 8;
	}

	// formats a distance given in tenths of a metre
	private static String formatMetres(int n) {
		// The last digit is dropped, so the result is whole metres truncated: 1234 becomes "123"
		// and 12 becomes "1".
		String s = Integer.toString(n);
		// A single digit is under one metre and is shown as a decimal: 5 becomes "0.5".
		if (s.length() == 1)
			return "0." + s;
		return s.substring(0, s.length() - 1);
	}

}
