/*
 * Runs the feeding mini-game on a full-screen canvas: bones are hidden on a 4×4 grid and shown for
 * a few seconds, then the player walks the puppy cell by cell and barks to dig, losing one of
 * three lives for each empty cell barked at. A worker thread started from showNotify paces frames
 * to at least 50 ms each; every frame it runs the timers, resolves barks, decides win or loss and
 * repaints. paint draws the lawn, the HUD, the dog and the feedback bubble, and the walk animation
 * also advances inside paint. keyPressed moves the game through the menu, preview, playing, won
 * and over states, and leaving from the results screen credits the earned money and happiness to
 * the inventory. A sports lead or stopwatch in the inventory speeds the dog or lengthens the time
 * limits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FeedGameCanvas extends Canvas implements Runnable {
    private MobilePet midlet = null;
    private Inventory inventory = null;
    private GameContext services = null;
    /**
     * Wrapped to 130 px in drawScreen; the embedded newlines become separate lines after the
     * split.
     */
    private String introText = "It's feeding time, bones are hidden in the garden. You will be shown where they are then you must help your puppy find them.\n\nPress Any Key To Start";
    private String winText = "Well Done!\n\nYou've found all the hidden bones, select 'Continue' to start the next level.";
    /**
     * Incremented once per loop pass and zeroed per level; its odd/even parity gates the time-out
     * check, sway, walk frames and move completion, so those steps run every other frame.
     */
    private int frameCount = 0;
    /**
     * The run loop continues only while this holds the running thread, so nulling or replacing it
     * ends that loop.
     */
    private Thread gameThread = null;
    private Image panelImage;
    private Image greenUpImage;
    private Image greenDownImage;
    private Image moneyImage;
    /**
     * Seconds allowed in the playing state, taken from column 2 of levels and lengthened by the
     * stopwatch.
     */
    private long timeLimit = 30;
    private Image grassImage;
    private Image tileBorderImage;
    private Image boneImage;
    private Image noBoneImage;
    private Image bonesUiImage;
    /**
     * Cell origin is origin plus index times (cellSize + gap), e.g. column 3 starts at x = 12 + 3
     * × 38 = 126.
     */
    private int gridOriginX = 12;
    private int gridOriginY = 39;
    private int gapX = 1;
    private int gapY = 1;
    private int gridSize = 4;
    /**
     * Cell codes: 0 hidden bone, 1 bone found, 2 empty and not yet barked at, 3 empty and already
     * barked at.
     */
    private int[][] grid = new int[gridSize][gridSize];
    private int cellSize = 37;
    private Image runVertImage;
    private Image runHorzImage;
    /**
     * animFrame selects sprite column 0 to 2; animOffset is how many pixels the dog has moved
     * toward the next cell.
     */
    private int animFrame = 0;
    private int animOffset = 0;
    private int dogDirection = Canvas.UP;
    private boolean dogMoving = false;
    /**
     * The dog starts each level in the bottom-left cell.
     */
    private int dogRow = 3;
    private int dogCol = 0;
    /**
     * Vertical sprites are 20 × 35; the horizontal sheet uses the same pair swapped.
     */
    private int dogSpriteH = 35;
    private int dogSpriteW = 20;
    /**
     * Lives carry over between levels; only reset() restores them.
     */
    private int livesLeft = 3;
    private boolean barking = false;
    private int swayFrame = 0;
    /**
     * Frames left before a bark is resolved.
     */
    private int barkCooldown = 0;
    /**
     * State codes compared with == throughout; only their distinctness matters.
     */
    private int STATE_MENU = 0;
    private int STATE_PREVIEW = 1;
    private int STATE_PLAYING = 2;
    private int STATE_WON = 3;
    private int STATE_OVER = 4;
    private int state = STATE_MENU;
    /**
     * Milliseconds at which preview or playing began; both countdowns measure from it.
     */
    private long stateStartTime = 0;
    private int previewSeconds = 5;
    private int levelIndex = 0;
    private int bonesTarget = 3;
    private int bonesFound = 0;
    /**
     * Counts across all levels and feeds the results percentage, unlike bonesFound, which is per
     * level.
     */
    private int totalBonesFound = 0;
    private Image positiveMsgImage;
    private Image negativeMsgImage;
    /**
     * The bubble lasts bubbleDuration frames; its row and column are copied at bark time so it
     * stays on that cell when the dog walks away.
     */
    private int bubbleTimer = 0;
    private int bubbleFrame = 0;
    private int bubbleRow = 0;
    private int bubbleCol = 0;
    private boolean bubbleBark = false;
    private boolean bubbleWhine = false;
    private int bubbleDuration = 15;
    /**
     * Columns: bones to find, preview seconds, time limit seconds, happiness reward, money reward.
     * There are eight levels, and their bone counts sum to 56, the value of totalBones.
     */
    private int[][] levels = {
        { 4, 4, 35, 20, 10 },
        { 5, 4, 35, 18, 20 },
        { 6, 4, 40, 16, 30 },
        { 7, 4, 40, 14, 40 },
        { 7, 3, 45, 12, 50 },
        { 8, 3, 50, 10, 60 },
        { 9, 2, 50, 8, 70 },
        { 10, 2, 50, 6, 80 },
    };
    private int moneyEarned = 0;
    private int happinessEarned = 0;
    private int totalBones = 56;
    private boolean hasSportsLead = false;
    private boolean hasStopwatch = false;
    
    public FeedGameCanvas(MobilePet midlet, Inventory inventory, GameContext services) {
        super();
        setFullScreenMode(true);
        this.midlet = midlet;
        this.services = services;
        this.inventory = inventory;
        // reset() queries the inventory, so it must follow the assignments above; it also hides
        // the first level's bones.
        reset();
    }
    
    /**
     * Must run before the canvas is painted, since every draw method dereferences these images
     * without checks.
     */
    public final void loadResources() {
        if(services.debug) services.log("FeedGameCanvas.loadResources()", true);
        grassImage = GameContext.loadImage("/games/feed/grass.png");
        tileBorderImage = GameContext.loadImage("/games/feed/tile_border.png");
        boneImage = GameContext.loadImage("/games/feed/bone.png");
        noBoneImage = GameContext.loadImage("/games/feed/no_bone.png");
        bonesUiImage = GameContext.loadImage("/games/feed/ui_bones.png");
        runHorzImage = GameContext.loadImage("/games/feed/run_horz.png");
        runVertImage = GameContext.loadImage("/games/feed/run_vert.png");
        positiveMsgImage = GameContext.loadImage("/games/feed/positive_msgs.png");
        negativeMsgImage = GameContext.loadImage("/games/feed/negative_msgs.png");
        panelImage = GameContext.loadImage("/game_panel.png");
        greenUpImage = GameContext.loadImage("/games/green_up.png");
        greenDownImage = GameContext.loadImage("/games/green_down.png");
        GameContext.loadImage("/games/red_up.png");
        GameContext.loadImage("/games/red_down.png");
        moneyImage = GameContext.loadImage("/money.png");
        if(services.debug) services.log("FeedGameCanvas.loadResources(): Resources loaded.", true);
    }
    
    public final void purgeResources() {
        if(services.debug) services.log("FeedGameCanvas.purgeResources()", true);
        // Clearing the thread field first ends the game loop before the images go away.
        gameThread = null;
        bonesUiImage = null;
        noBoneImage = null;
        boneImage = null;
        tileBorderImage = null;
        grassImage = null;
        negativeMsgImage = null;
        positiveMsgImage = null;
        runVertImage = null;
        runHorzImage = null;
        moneyImage = null;
        panelImage = null;
        greenDownImage = null;
        greenUpImage = null;
        if(services.gcOnPurge) System.gc();
        if(services.debug) services.log("FeedGameCanvas.purgeResources(): Resources purged.", true);
    }
    
    /**
     * panelImage serves as the marker, so it has to stay among the images purgeResources clears.
     */
    public final boolean isResourcesPurged() {
        return panelImage == null;
    }
    
    /**
     * Game loop: time-out check, preview-to-play switch, bark resolution, bubble countdown, then a
     * synchronous repaint and sleep.
     */
    public final void run() {
        try {
            Thread thisThread = Thread.currentThread();
            while(gameThread == thisThread) {
                try {
                    long currentFrameStartTime = 0;
                    long currentFrameEndTime = 0;
                    // Count down
                    if(state == STATE_PLAYING && (frameCount & 1) != 0) {
                        if(System.currentTimeMillis()-stateStartTime-(timeLimit * 1000) > 0) {
                            if(bonesFound < levels[levelIndex][0]) {
                                gameThread = null;
                                state = STATE_OVER;
                                services.playSound("fanfare");
                            }
                        }
                    }
                    frameCount++;
                    if(state == STATE_PREVIEW) {
                        // Whole seconds are compared, so with previewSeconds 4 play begins once 5
                        // full seconds have passed; stateStartTime is reset so the play timer
                        // starts from zero.
                        if( (System.currentTimeMillis()-stateStartTime)/1000 > previewSeconds) {
                            state = STATE_PLAYING;
                            stateStartTime = System.currentTimeMillis();
                        }
                    }
                    // The bark is resolved before the bubble countdown, so a new bubble starts its
                    // full duration this frame.
                    updateDog();
                    checkOutcome();
                    currentFrameStartTime = System.currentTimeMillis();
                    repaint();
                    // serviceRepaints blocks until paint has run, so the measured time includes
                    // drawing.
                    serviceRepaints();
                    currentFrameEndTime = System.currentTimeMillis();
                    // Pads the frame to 50 ms, e.g. a 12 ms paint sleeps 38 ms; slower frames get
                    // no sleep.
                    if((currentFrameEndTime-currentFrameStartTime-50) < 0) {
                        Thread.sleep(50-(currentFrameEndTime-currentFrameStartTime));
                    }
                } catch(Exception e) { }
            }
        } catch(Exception e) { }
    }

    public final void start() {
        reset();
        if(gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
    
    /**
     * The loop exits on its next condition check; the thread is not interrupted.
     */
    private void stopThread() { gameThread = null; }
    
    /**
     * Whole-game reset to the menu at level 0, reading the owned items again each time.
     */
    public final void reset() {
        state = STATE_MENU;
        gameThread = null;
        livesLeft = 3;
        levelIndex = 0;
        moneyEarned = 0;
        happinessEarned = 0;
        totalBonesFound = 0;
        hasSportsLead = false;
        // Check if player has purchased a lead
        if(inventory.countItem("sports lead") > 0) {
            hasSportsLead = true;
            System.out.println("Nice lead!");
        }
        // Check if player has purchased a stopwatch
        hasStopwatch = false;
        if(inventory.countItem("stopwatch") > 0) {
            hasStopwatch = true;
            System.out.println("Fancy stopwatch!");
        }
        resetLevel();
    }
    
    /**
     * Per-level reset; lives, earnings and totalBonesFound are kept.
     */
    private void resetLevel() {
        frameCount = 0;
        animFrame = 0;
        animOffset = 0;
        dogDirection = Canvas.UP;
        dogMoving = false;
        dogRow = 3;
        dogCol = 0;
        bubbleTimer = 0;
        bonesFound = 0;
        bonesTarget = levels[levelIndex][0];
        previewSeconds = levels[levelIndex][1];
        timeLimit = levels[levelIndex][2];
        if(hasStopwatch) {
            // For example, 35 seconds becomes 35 + 11 = 46, with integer division, and the preview
            // gets one extra second.
            timeLimit = timeLimit + timeLimit/3;
            previewSeconds = previewSeconds + 1;
        }
        placeBones(levelIndex);
    }
    
    /**
     * The do-while retries until it finds an unused cell, so the bone count must stay below the 16
     * cells; the largest level count is 10.
     */
    private void placeBones(int level) {
        int col;
        int row;
        // Mark every cell empty (2), then hide bones (0) on random empty cells
        for(col = 0; col < gridSize; col++) {
            for(row = 0; row < gridSize; row++) {
                grid[row][col] = 2;
            }
        }
        for(int bone = 0; bone < levels[level][0]; bone++) {
            do {
                col = services.random(gridSize);
                row = services.random(gridSize);
            } while (grid[row][col] != 2);
            grid[row][col] = 0;
        }
    }
    
    /**
     * Turns a pending bark into its outcome once the cooldown expires and animates the sway while
     * waiting.
     */
    private void updateDog() {
        // The zero test comes before the decrement, so a cooldown of 30 resolves on the 31st frame
        // after the key press, or the 21st with the lead.
        if(barking && barkCooldown == 0) {
            switch(grid[dogRow][dogCol]) {
                case 0:
                    services.playSound("bark");
                    grid[dogRow][dogCol] = 1;
                    bubbleWhine = false;
                    bubbleBark = true;
                    bubbleTimer = bubbleDuration;
                    bubbleFrame = services.random(4);
                    bubbleRow = dogRow;
                    bubbleCol = dogCol;
                    bonesFound++;
                    totalBonesFound++;
                    break;
                // keyPressed allows barking only on codes 0 and 2, so found or already-tried cells
                // change nothing.
                case 1:
                default:
                    break;
                case 2:
                    services.playSound("whine");
                    grid[dogRow][dogCol] = 3;
                    bubbleWhine = true;
                    bubbleBark = false;
                    bubbleTimer = bubbleDuration;
                    bubbleFrame = services.random(4);
                    bubbleRow = dogRow;
                    bubbleCol = dogCol;
                    // Running out of lives is not acted on here; checkOutcome decides once the
                    // whine bubble has finished.
                    livesLeft--;
                    break;
            }
            barking = false;
        }
        if(barking) {
            if(barkCooldown > 0) barkCooldown--;
            // The sway advances every other frame and cycles 0, 1, 2.
            if((frameCount&1) != 0) {
                swayFrame++;
                if(swayFrame == 3) swayFrame = 0;
            }
        }
    }
    
    /**
     * A result is decided only when a bubble expires, so the player sees the feedback first; the
     * win test runs last and overrides zero lives if both hold.
     */
    private void checkOutcome() {
        if(bubbleTimer > 0) {
            bubbleTimer--;
            if(bubbleTimer == 0) {
                if(livesLeft == 0) {
                    state = STATE_OVER;
                }
                if(bonesFound == bonesTarget) {
                    state = STATE_WON;
                }
            }
        }
    }
    
    /**
     * Later draws overlay earlier ones: lawn and tiles, banner and HUD, then dog, then bubble.
     */
    public final void paint(Graphics graphics) {
        drawGrid(graphics);
        drawScreen(graphics);
        if(state == STATE_PLAYING) drawDog(graphics);
        if(bubbleTimer > 0) drawBubble(graphics);
    }
    
    /**
     * Each time the canvas is shown, the game restarts from the menu with a fresh thread.
     */
    public final void showNotify() { start(); }
    
    public final void hideNotify() { stopThread(); }
    
    private void drawGrid(Graphics graphics) {
        int grassX = 0;
        // Tiles the grass image over the whole canvas as the background.
        while(grassX < getWidth()) {
            for(int grassY = 0; grassY < getHeight(); grassY += grassImage.getHeight()) {
                graphics.drawImage(grassImage, grassX, grassY, Graphics.TOP|Graphics.LEFT);
            }
            grassX += grassImage.getWidth();
        }
        for(int row = 0; row < gridSize; row++) {
            for(int col = 0; col < gridSize; col++) {
                int x = gridOriginX+(col*(cellSize+gapX));
                int y = gridOriginY+(row*(cellSize+gapY));
                // Only bones still hidden (code 0) are shown here, so on the results screen found
                // bones appear as plain tiles.
                if(state == STATE_PREVIEW || state == STATE_OVER) {
                    graphics.drawImage(tileBorderImage, x, y, Graphics.TOP|Graphics.LEFT);
                    if(grid[row][col] == 0) {
                        graphics.drawImage(boneImage, x, y, Graphics.TOP|Graphics.LEFT);
                    }
                } else {
                    graphics.drawImage(tileBorderImage, x, y, Graphics.TOP|Graphics.LEFT);
                    if(grid[row][col] == 1) {
                        graphics.drawImage(noBoneImage, x, y, Graphics.TOP|Graphics.LEFT);
                        graphics.drawImage(boneImage, x, y, Graphics.TOP|Graphics.LEFT);
                    } else if ( ( (barking && col == dogCol) && row == dogRow)|| grid[row][col] == 3) {
                        graphics.drawImage(noBoneImage, x, y, Graphics.TOP|Graphics.LEFT);
                    }
                }
            }
        }
    }
    
    /**
     * Each sprite sheet is clipped to one frame: the image is shifted left by frame × width and up
     * by a row offset. Vertical rows are down, up and bark sway; horizontal rows are right and
     * left.
     */
    private void drawDog(Graphics graphics) {
        int x = gridOriginX+(dogCol*(cellSize+gapX));
        int y = gridOriginY+(dogRow*(cellSize+gapY));
        if(dogMoving) {
            if(dogDirection == Canvas.UP) {
                // Centres the sprite in the cell: (37 − 20) >> 1 = 8 px across and (37 − 35) >> 1
                // = 1 px down.
                int clipX = x+((cellSize-dogSpriteW)>>1);
                int clipY = y+((cellSize-dogSpriteH)>>1)-animOffset;
                graphics.setClip(clipX, clipY, dogSpriteW, dogSpriteH);
                graphics.drawImage(runVertImage, clipX-(dogSpriteW*animFrame), clipY-dogSpriteH, Graphics.TOP|Graphics.LEFT);
            } else if(dogDirection == Canvas.DOWN) {
                int clipX = x+((cellSize-dogSpriteW)>>1);
                int clipY = y+((cellSize-dogSpriteH)>>1)+animOffset;
                graphics.setClip(clipX, clipY, dogSpriteW, dogSpriteH);
                graphics.drawImage(runVertImage, clipX-(dogSpriteW*animFrame), clipY, Graphics.TOP|Graphics.LEFT);
            } else if(dogDirection == Canvas.LEFT) {
                // Horizontal frames are 35 wide and 20 tall, so the sprite dimensions are swapped
                // here.
                int clipX = x+((cellSize-dogSpriteH)>>1)-animOffset;
                int clipY = y+((cellSize-dogSpriteW)>>1);
                graphics.setClip(clipX, clipY, dogSpriteH, dogSpriteW);
                graphics.drawImage(runHorzImage, clipX-(dogSpriteH*animFrame), clipY-dogSpriteW, Graphics.TOP|Graphics.LEFT);
            } else if(dogDirection == Canvas.RIGHT) {
                int clipX = x+((cellSize-dogSpriteH)>>1)+animOffset;
                int clipY = y+((cellSize-dogSpriteW)>>1);
                graphics.setClip(clipX, clipY, dogSpriteH, dogSpriteW);
                graphics.drawImage(runHorzImage, clipX-(dogSpriteH*animFrame), clipY, Graphics.TOP|Graphics.LEFT);
            }
            // The walk advances 3 px per paint, or 5 with the lead, so walk speed follows the
            // paint rate.
            animOffset = animOffset+3;
            if(hasSportsLead) animOffset = animOffset+2;
            if((frameCount&1) != 0) {
                animFrame++;
                if(animFrame == 3) animFrame = 0;
                // Tested only on odd frames, so a step takes about 13 paints (39 ≥ 38) without the
                // lead and 8 (40 ≥ 38) with it, give or take one frame. Row and column change only
                // here, which is why keyPressed checks the bounds.
                if(animOffset >= cellSize+gapX) {
                    dogMoving = false;
                    switch(dogDirection) {
                        case Canvas.UP: dogRow--; break;
                        case Canvas.LEFT: dogCol--; break;
                        case Canvas.RIGHT: dogCol++; break;
                        case Canvas.DOWN: dogRow++; break;
                    }
                }
            }
        } else {
            if(barking) {
                int clipX = x+((cellSize-dogSpriteW)>>1);
                int clipY = y+((cellSize-dogSpriteH)>>1);
                graphics.setClip(clipX, clipY, dogSpriteW, dogSpriteH);
                // Bark sway frames sit on the third row, 2 × 35 = 70 px down the vertical sheet.
                graphics.drawImage(runVertImage, clipX-(dogSpriteW*swayFrame), clipY-(dogSpriteH<<1), Graphics.TOP|Graphics.LEFT);
            } else if(dogDirection == Canvas.UP) {
                int clipX = x+((cellSize-dogSpriteW)>>1);
                int clipY = y+((cellSize-dogSpriteH)>>1);
                graphics.setClip(clipX, clipY, dogSpriteW, dogSpriteH);
                graphics.drawImage(runVertImage, clipX-(dogSpriteW*animFrame), clipY-dogSpriteH, Graphics.TOP|Graphics.LEFT);
            } else if(dogDirection == Canvas.DOWN) {
                int clipX = x+((cellSize-dogSpriteW)>>1);
                int clipY = y+((cellSize-dogSpriteH)>>1);
                graphics.setClip(clipX, clipY, dogSpriteW, dogSpriteH);
                graphics.drawImage(runVertImage, clipX-(dogSpriteW*animFrame), clipY, Graphics.TOP|Graphics.LEFT);
            } else if(dogDirection == Canvas.LEFT) {
                int clipX = x+((cellSize-dogSpriteH)>>1);
                int clipY = y+((cellSize-dogSpriteW)>>1);
                graphics.setClip(clipX, clipY, dogSpriteH, dogSpriteW);
                graphics.drawImage(runHorzImage, clipX-(dogSpriteH*animFrame), clipY-dogSpriteW, Graphics.TOP|Graphics.LEFT);
            } else if(dogDirection == Canvas.RIGHT) {
                int clipX = x+((cellSize-dogSpriteH)>>1);
                int clipY = y+((cellSize-dogSpriteW)>>1);
                graphics.setClip(clipX, clipY, dogSpriteH, dogSpriteW);
                graphics.drawImage(runHorzImage, clipX-(dogSpriteH*animFrame), clipY, Graphics.TOP|Graphics.LEFT);
            }
        }
        // Restores the full clip so later drawing, including the next frame's background, is not
        // cut to the sprite box.
        graphics.setClip(0, 0, getWidth(), getHeight());
    }
    
    private void drawBubble(Graphics graphics) {
        int x = gridOriginX+(bubbleCol*(cellSize+gapX));
        int y = gridOriginY+(bubbleRow*(cellSize+gapY));
        // The bubble rises as its timer falls: 5 px above the cell top at 15, and 19 px above at
        // 1.
        int bubbleY = y-(20-bubbleTimer);
        if(bubbleWhine) {
            // The whine strip stacks 11 px tall frames and the bark strip 9 px frames; bubbleFrame
            // picks one of them.
            int clipX = x+((cellSize-negativeMsgImage.getWidth())>>1);
            graphics.setClip(clipX, bubbleY, negativeMsgImage.getWidth(), 11);
            graphics.drawImage(negativeMsgImage, clipX, bubbleY-(bubbleFrame*11), Graphics.TOP|Graphics.LEFT);
        } else if (bubbleBark) {
            int clipX = x+((cellSize-positiveMsgImage.getWidth())>>1);
            graphics.setClip(clipX, bubbleY, positiveMsgImage.getWidth(), 9);
            graphics.drawImage(positiveMsgImage, clipX, bubbleY-(bubbleFrame*9), Graphics.TOP|Graphics.LEFT);
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }
    
    private void drawScreen(Graphics graphics) {
        // Centres the banner; x is reused as the left edge of the panel and the HUD.
        int x = (getWidth() - services.bannerImage.getWidth())>>1;
        int y = 0;
        graphics.drawImage(services.bannerImage, x, y+2, Graphics.TOP|Graphics.LEFT);
        if(state == STATE_MENU) {
            y = 2 + (services.bannerImage.getHeight() + 3);
            graphics.drawImage(panelImage, x, y, Graphics.TOP|Graphics.LEFT);
            y += 15;
            String desc[] = StringUtil.split("\n", services.font.wrap(introText, 130));
            for(int i=0; i < desc.length; i++) {
                services.font.drawText(graphics, desc[i], (getWidth() - services.font.textWidth(desc[i]))>>1, y);
                y += services.font.lineHeight + 2;
            }
            services.font.drawText(graphics, "Feeding Time", (getWidth() - services.font.textWidth("Feeding Time"))>>1, 13);
            // Soft keys
            services.drawLeftSoftKey(graphics, this, "Menu");
        } else if(state == STATE_PREVIEW || state == STATE_PLAYING) {
            long timeElapsed = (System.currentTimeMillis()-stateStartTime)/1000;
            String timer = null;
            if(state == STATE_PREVIEW) {
                // Counts down from previewSeconds + 1: with 4 it shows 5 at the start and 1 in the
                // last second; at 5 seconds run has already switched to playing.
                timer = "Remember ... "+((previewSeconds-timeElapsed)+1);
                services.font.drawText(graphics, timer, (getWidth() - services.font.textWidth(timer))>>1, 13);
            } else if(state == STATE_PLAYING) {
                timer = "Time: "+(timeLimit-timeElapsed);
                int lifeX = x+10;
                // The icon image holds two halves, the left for a remaining life and the right for
                // a lost one. Each slot is clipped to half the width, and lost lives are drawn
                // shifted left by that half; slots step by half minus 2, so the icons overlap.
                for(int i=0; i < 3; i++) {
                    graphics.setClip(lifeX + (((bonesUiImage.getWidth()>>1)-2)*i), 9, bonesUiImage.getWidth()>>1, bonesUiImage.getHeight());
                    if(livesLeft > i) {
                        graphics.drawImage(bonesUiImage, lifeX + (((bonesUiImage.getWidth()>>1)-2)*i), 9, Graphics.TOP|Graphics.LEFT);
                    } else {
                        graphics.drawImage(bonesUiImage, (lifeX + (((bonesUiImage.getWidth()>>1)-2)*i)) - (bonesUiImage.getWidth()>>1), 9, Graphics.TOP|Graphics.LEFT);
                    }
                }
                graphics.setClip(0, 0, getWidth(), getHeight());
                // The timer text sits 55 px inside the right edge of the panel's footprint,
                // although the panel is not drawn in this state.
                services.font.drawText(graphics, timer, (x+panelImage.getWidth())-55, 13);
            }
            services.drawLeftSoftKey(graphics, this, "Menu");
        } else if(state == STATE_WON) {
            y = 2 + (services.bannerImage.getHeight() + 3);
            graphics.drawImage(panelImage, x, y, Graphics.TOP|Graphics.LEFT);
            y += 15;
            String desc[] = StringUtil.split("\n", services.font.wrap(winText, 130));
            for(int i=0; i < desc.length; i++) {
                services.font.drawText(graphics, desc[i], (getWidth() - services.font.textWidth(desc[i]))>>1, y);
                y += services.font.lineHeight + 2;
            }
            services.font.drawText(graphics, "Well Done!", (getWidth() - services.font.textWidth("Well Done!"))>>1, 13);
            // Soft keys
            services.drawLeftSoftKey(graphics, this, "Menu");
            services.drawRightSoftKey(graphics, this, "Continue");
        } else if(state == STATE_OVER) {
            y = 2 + (services.bannerImage.getHeight() + 3);
            graphics.drawImage(panelImage, x, y, Graphics.TOP|Graphics.LEFT);
            services.font.drawText(graphics, "Feeding Over!", (getWidth() - services.font.textWidth("Feeding Over!"))>>1, 13);
            // Soft keys
            services.drawLeftSoftKey(graphics, this, "Continue");
            y += 15;
            x += 15;
            services.font.drawText(graphics, "RESULTS", (getWidth() - services.font.textWidth("RESULTS"))>>1, y);
            y += services.font.lineHeight + 10;
            services.font.drawText(graphics, "Bones Found", x, y);
            // Integer percentage of all 56 bones, e.g. 28 found gives 2800 / 56 = 50%.
            services.font.drawText(graphics, ((totalBonesFound*100)/totalBones)+"%", x+60, y);
            y += services.font.lineHeight + 5;
            services.font.drawText(graphics, "Money", x, y);
            graphics.drawImage(moneyImage, x+60, y, Graphics.TOP|Graphics.LEFT);
            services.font.drawText(graphics, Integer.toString(moneyEarned), (x+60)+moneyImage.getWidth()+3, y);
            y += services.font.lineHeight + 5;
            services.font.drawText(graphics, "Hunger", x, y);
            graphics.drawImage(greenDownImage, x+60, y, Graphics.TOP|Graphics.LEFT);
            y += services.font.lineHeight + 5;
            services.font.drawText(graphics, "Happiness", x, y);
            graphics.drawImage(greenUpImage, x+60, y, Graphics.TOP|Graphics.LEFT);
        }
    }
    
    public final void keyPressed(int keyCode) {
        int keyAction;
        // The left soft key code depends on services.softKeyMode: −6, or ±21.
        if( (services.softKeyMode == false && keyCode == -6) || (services.softKeyMode == true && (keyCode == -21 || keyCode == 21) ) ) {
            // Earnings reach the inventory only when leaving from the results screen; otherwise
            // the next reset() zeroes them.
            if(state == STATE_OVER) {
                inventory.addHappiness(happinessEarned);
                inventory.addMoney(moneyEarned);
            }
            stopThread();
            midlet.showMenu();
        } else if ( (services.softKeyMode == false && keyCode == -7) || (services.softKeyMode == true && (keyCode == -22 || keyCode == 22) ) ) {
            if(state == STATE_WON) {
                // Clearing level 0, for example, adds 10 money and 20 happiness.
                moneyEarned = moneyEarned + levels[levelIndex][4];
                happinessEarned = happinessEarned + levels[levelIndex][3];
                levelIndex++;
                // After the eighth level the results screen follows instead of another level.
                if(levelIndex == levels.length) {
                    state = STATE_OVER;
                } else {
                    resetLevel();
                    state = STATE_PREVIEW;
                    stateStartTime = System.currentTimeMillis();
                }
            }
        } else if(state == STATE_MENU) {
            state = STATE_PREVIEW;
            stateStartTime = System.currentTimeMillis();
        } else if(state == STATE_PREVIEW || state == STATE_WON || state == STATE_OVER || barking || dogMoving) {
            // Cannot do anything in these states
        } else if ( (keyAction = getGameAction(keyCode)) == Canvas.UP || keyCode == KEY_NUM2) {
            // The bounds 0 and 3 match the 4 × 4 grid and keep the step inside it.
            if(!dogMoving && dogRow > 0) {
                dogDirection = Canvas.UP;
                animFrame = 0;
                animOffset = 0;
                dogMoving = true;
            }
        } else if (keyAction == Canvas.DOWN || keyCode == KEY_NUM8) {
            if(!dogMoving && dogRow < 3) {
                dogDirection = Canvas.DOWN;
                animFrame = 0;
                animOffset = 0;
                dogMoving = true;
            }
        } else if (keyAction == Canvas.LEFT || keyCode == KEY_NUM4) {
            if(!dogMoving && dogCol > 0) {
                dogDirection = Canvas.LEFT;
                animFrame = 0;
                animOffset = 0;
                dogMoving = true;
            }
        } else if (keyAction == Canvas.RIGHT || keyCode == KEY_NUM6) {
            if(!dogMoving && dogCol < 3) {
                dogDirection = Canvas.RIGHT;
                animFrame = 0;
                animOffset = 0;
                dogMoving = true;
            }
        } else if (keyAction == Canvas.FIRE || keyCode == KEY_NUM5) {
            // Only untried cells (0 or 2) can be barked at; the voice plays at once, while the
            // outcome sound comes when updateDog resolves the bark.
            if(!dogMoving && !barking && (grid[dogRow][dogCol] == 0 || grid[dogRow][dogCol] == 2) ) {
                if(grid[dogRow][dogCol] == 0) {
                    services.playVoice("bark");
                } else {
                    services.playVoice("whine");
                }
                barking = true;
                barkCooldown = 30;
                if(hasSportsLead) {
                    barkCooldown = barkCooldown - 10;
                }
                // Facing up means the idle sprite points up once the bark ends.
                dogDirection = Canvas.UP;
            }
        }
    }
    
    /**
     * Nothing happens on key release, so a walk started on press always runs to the next cell.
     */
    public final void keyReleased(int keyCode) { }
}
