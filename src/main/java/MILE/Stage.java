/*
 * Runs a side-scrolling stage in which a car hangs from three balloons, rises while a key is held
 * and sinks otherwise, while birds and a helicopter fly in from the right and pop balloons on
 * contact. All state is static and shared by the methods: update is called once per frame and,
 * after an intro dialog, dispatches on gameState to draw the sky, clouds, ground, thief, car and
 * flyers and then move them. updateLevel spawns flyers into the fixed items table until the
 * level's quota is used, then places the thief on the ground, and the car must come down onto it
 * to trigger the star animation and leave the stage. Losing every balloon switches to the falling
 * state, and the car drops off the screen. loadStage must have loaded the sprites and reset or
 * startLevel must have run before play, since the drawing code uses both without checks.
 */
package MILE;

final class Stage {
    /**
     * Flyers removed from the items table; destroyed >> 3 raises spawn speed and shortens the
     * spawn interval, and a campaign level starts it at the previous level's target.
     */
    static int destroyed;
    /**
     * Counts removals plus helicopter spawns; when it is a non-zero multiple of 16 at spawn time,
     * a helicopter is spawned.
     */
    static int waveCount;
    /**
     * While true, update shows only dialog 18 over the scene.
     */
    static boolean introActive = true;
    static boolean practiceMode;
    /**
     * Reference y of the rig: balloons sit 18 above it and the car image 21 below it, and during
     * play it is held within 17..167.
     */
    static short carY = 50;
    /**
     * Slides right toward 20 in drawCar, starting off screen after loading.
     */
    static short carX = 20;
    /**
     * -1 means not yet stamped; the three timers below are used by updateSprites for its frame
     * clocks.
     */
    static long startTime = -1L;
    static long lastFrameTime = -1L;
    static long lastBlinkTime = -1L;
    static long now = -1L;
    static long lastAnimTime = -1L;
    /**
     * carY moves by velocity >> speedShift >> 5, so 6 divides velocity by 2048.
     */
    static byte speedShift = 6;
    /**
     * Index into levelDelays and levelTargets, so it must be 0..3.
     */
    static int levelIndex;
    /**
     * Magnitude per call of the change in velocity; only its sign is flipped, and a negative value
     * makes carY decrease, so the car rises.
     */
    static int acceleration = 314;
    /**
     * Fixed-point vertical speed, kept within -8000..8000 except while falling.
     */
    static int velocity = 0;
    static boolean finalBirdSent = false;
    static byte scrollOffset = 0;
    static short tileIndex = 0;
    static int score = 0;

    /**
     * Loaded by showSplash; the stage sprites below are loaded by loadStage, and both are kept for
     * later visits.
     */
    static Sprite splashImage;
    static Sprite skyImage, starsImage, tilesImage, balloonImage, carImage,
            birdsImage, heliImage, thiefImage, chsImage;

    /**
     * Flipped every update call and passed to drawClouds.
     */
    static boolean toggle = false;
    /**
     * 0 waits while the thief walks off, 1 is play, 2 is falling, 3 is the landing with no
     * balloons left, 4 is the thief approach, 5 is after falling off screen.
     */
    static int gameState;

    /**
     * True once a balloon is detached; index 0 is the middle balloon, 1 the left and 2 the right.
     */
    static boolean[] balloonLost = new boolean[]{false, false, false};
    /**
     * Top-left corners of each balloon's 32x36 cell.
     */
    static short[] balloonX = new short[]{0, 0, 0};
    static short[] balloonY = new short[]{0, 0, 0};
    static short[] stringDx = new short[]{0, 0, 0};
    static short[] stringDy = new short[]{0, 0, 0};
    /**
     * -1 means not popped, 0..2 are pop animation frames, and 3 means fully popped and no longer
     * drawn.
     */
    static byte[] popFrame = new byte[]{-1, -1, -1};
    // per item: type, direction, frame, speed, y, x, hit flag, frame step / drift
    static short[][] items = new short[][]{
            {-1, 0, 0, 0, 0, 0, 0, 0},
            {-1, 0, 0, 0, 0, 0, 0, 0},
            {-1, 0, 0, 0, 0, 0, 0, 0},
            {-1, 0, 0, 0, 0, 0, 0, 0},
            {-1, 0, 0, 0, 0, 0, 0, 0},
            {-1, 0, 0, 0, 0, 0, 0, 0},
            {-1, 0, 0, 0, 0, 0, 0, 0},
            {-1, 0, 0, 0, 0, 0, 0, 0},
            {-1, 0, 0, 0, 0, 0, 0, 0},
            {-1, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * High-score slot found for score, or -1 when none has been found.
     */
    static int rankSlot = -1;
    /**
     * Thief frames are 0..2 for walking and 3 for the approach pose; frameStep is +1 or -1 for the
     * walking ping-pong.
     */
    static byte thiefFrame = 0;
    static byte frameStep = 1;
    /**
     * animStart -1 makes the next updateThief call restart the frame timer.
     */
    static long animStart = -1L;
    static long animNow = -1L;
    /**
     * 0 waiting, 1 walking right, 2 hidden, 3 approaching from the right while blinking, 4
     * replaced by stars.
     */
    static byte phase = 0;
    /**
     * Frames drawn in the star animation of phase 4.
     */
    static short starTicks = 0;
    /**
     * Counts 0..20 to time the thief's mirror blink.
     */
    static short blinkTicks = 0;
    /**
     * Milliseconds between thief frame steps; -1 stops frame stepping.
     */
    static long phaseDuration = 0L;
    /**
     * Top-left corner of the 31x35 thief sprite.
     */
    static int thiefX, thiefY;
    static boolean blinkOn = true;
    /**
     * sway is the sideways spread of the side balloons and swayOffset their drop below the middle
     * one.
     */
    static byte sway = 0;
    static byte swayOffset = 0;
    /**
     * Play calls since the last spawn.
     */
    static int spawnTimer = 0;

    /**
     * Per level, how much the spawn interval shrinks per 8 destroyed flyers.
     */
    static short[] levelDelays = {25, 25, 25, 25};
    /**
     * Per level, the number of spawns before the thief appears; the next level also starts
     * destroyed at this value.
     */
    static int[] levelTargets = {16, 32, 48, 80};
    /**
     * The y rows on which flyers spawn.
     */
    static final int[] spawnPattern = {25, 103, 165};
    /**
     * Spawns left in the level; -1 means unlimited, as in practice.
     */
    static int spawnsLeft = 10;
    /**
     * y of the previous spawn row, so that consecutive random rows differ.
     */
    static int lastPattern = 0;

    /**
     * Campaign levels start at GameFlow.scaleMode, which startLevel then uses to index
     * levelTargets. Practice always plays level 1 with spawnsLeft -1, so there is no quota: the
     * thief never appears and flyers keep coming. scrollOffset and tileIndex are cleared after
     * startLevel so the ground restarts at its first tile.
     */
    static final void reset(boolean practice) {
        practiceMode = practice;
        score = 0;
        if (practiceMode) {
            levelIndex = 1;
            spawnsLeft = -1;
        } else {
            levelIndex = GameFlow.scaleMode;
        }
        startLevel();
        scrollOffset = 0;
        tileIndex = 0;
    }

    /**
     * Called once per frame during loading. Each call bumps loadProgress, redraws the bar and
     * loads at most the one sprite matching the new count, which spreads the work over frames. The
     * null checks skip sprites still in memory from an earlier visit.
     */
    static final void loadStage() {
        GameFlow.needsRedraw = true;
        GameFlow.loadProgress++;
        GameFlow.drawLoadingBar(20);

        if (birdsImage == null && GameFlow.loadProgress == 6) {
            birdsImage = Graphics.loadSprite("/g2_birds");
        }
        if (heliImage == null && GameFlow.loadProgress == 7) {
            heliImage = Graphics.loadSprite("/g2_heli");
        }
        if (tilesImage == null && GameFlow.loadProgress == 8) {
            tilesImage = Graphics.loadSprite("/g2_tiles");
        }
        if (balloonImage == null && GameFlow.loadProgress == 9) {
            balloonImage = Graphics.loadSprite("/g2_bal");
        }
        if (carImage == null && GameFlow.loadProgress == 10) {
            carImage = Graphics.loadSprite("/g2_car");
        }
        if (thiefImage == null && GameFlow.loadProgress == 11) {
            thiefImage = Graphics.loadSprite("/g2_thief");
        }
        if (starsImage == null && GameFlow.loadProgress == 12) {
            starsImage = Graphics.loadSprite("/g2_stars");
        }
        if (chsImage == null && GameFlow.loadProgress == 13) {
            chsImage = Graphics.loadSprite("/g2_chs");
        }
        if (skyImage == null && GameFlow.loadProgress == 15) {
            skyImage = Graphics.loadSprite("/sky");
        }

        // At count 25 the car is placed to the left of the screen, e.g. -90 for a 40-pixel-wide
        // image, so drawCar slides it in 4 pixels per frame.
        if (GameFlow.loadProgress == 25) {
            carX = (short) (-2 * carImage.width - 10);
            carY = 50;
            GameFlow.changeStateAndPop(32);
            GameFlow.needsRedraw = true;
            GameFlow.resetTextLayout();
        }
    }

    /**
     * Resets the stage on every frame it is shown, so the splash always leads into a fresh level.
     */
    static final void showSplash() {
        Graphics.stopSound(GameFlow.soundTracks[0]);
        GameFlow.musicStarted = false;
        reset(practiceMode);
        if (splashImage == null) {
            splashImage = Graphics.loadSprite("/g2_insplash");
        }
        if (GameFlow.needsRedraw) {
            GameFlow.drawGameSplash(1, splashImage);
        }
        GameFlow.stateChanging = false;
        gameState = 0;

        // Key bit 0x40 leaves for state 71.
        if ((Graphics.keys & 0x40) != 0) {
            GameFlow.changeStateAndPop(71);
        }

        // Either confirm mask clears the keys and zeroes loadProgress, which loadStage counts up
        // from, before moving to state 33.
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            GameFlow.resetTextLayout();
            GameFlow.needsRedraw = true;
            Graphics.keys = 0;
            GameFlow.loadProgress = 0;
            GameFlow.pulseValue = 0;
            GameFlow.changeStateAndPop(33);
        }
    }

    /**
     * Freezes the scene behind a dialog. In the campaign it shows text 17 the first time
     * (levelCompleted[1] false) and text 40 afterwards, then goes to state 15; practice shows no
     * dialog and goes to state 71.
     */
    static final void drawIntro() {
        if (GameFlow.needsRedraw) {
            drawSky();
            drawTiles();
            updateThief(false);
            drawCar(true);
            GameFlow.drawSoftKeys(46, -1);
        }

        int nextState = 71;
        if (!practiceMode) {
            if (!GameFlow.levelCompleted[1]) {
                GameFlow.drawDialogAnimated(GameFlow.dialogText, 17, 16 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (14 + GameFlow.currentFont.lineHeight), true);
                GameFlow.drawTextPanel(17, true);
            } else {
                GameFlow.drawDialogAnimated(GameFlow.dialogText, 40, 16 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (14 + GameFlow.currentFont.lineHeight), true);
                GameFlow.drawTextPanel(40, true);
            }
            nextState = 15;
        }

        // Confirming marks level 1 completed and level 2 unlocked; only the campaign writes them
        // to the record store.
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            GameFlow.levelUnlocked[2] = true;
            GameFlow.levelCompleted[1] = true;
            GameFlow.resetTextLayout();
            Hud.resetRound(false);
            GameFlow.changeStateAndPop(nextState);
            GameFlow.needsRedraw = true;
            if (!practiceMode) {
                Graphics.saveData(GameFlow.recordStoreName);
            }
        }
    }

    /**
     * Draws the final scene with the score and high-score table 1 over it until a confirm key
     * returns to the previous state.
     */
    static final void drawEnding() {
        if (GameFlow.needsRedraw) {
            drawSky();
            drawTiles();
            updateThief(false);
            drawCar(true);
            LevelController.drawValue(score, practiceMode);
            GameFlow.drawSoftKeys(46, -1);
        }

        int textTop = GameFlow.getTextTop();
        GameFlow.drawPanel(GameFlow.getMargin(), textTop);
        GameFlow.drawHighScores(88, textTop, 1);
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            GameFlow.goBack();
        }
    }

    static final void updateSelect() {
        // needsRedraw is forced, so the scene is drawn on every call.
        GameFlow.needsRedraw = true;
        if (GameFlow.needsRedraw) {
            drawSky();
            drawTiles();
            updateThief(false);
            drawCar(true);
            GameFlow.drawSoftKeys(46, -1);
        }

        // In practice a qualifying score leaves rankSlot set, so later calls show name entry;
        // finishing it passes through states 31 and 40 and clears rankSlot.
        if (rankSlot != -1 && practiceMode) {
            GameFlow.needsRedraw = true;
            GameFlow.drawTextPanel(19, true, true);
            if (GameFlow.drawNameEntry(GameFlow.textBottom, 1, rankSlot, score)) {
                GameFlow.resetTextLayout();
                GameFlow.setState(31);
                GameFlow.setState(40);
                rankSlot = -1;
            }
        } else {
            GameFlow.drawDialogAnimated(GameFlow.dialogText, 16, 16 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (14 + GameFlow.currentFont.lineHeight), true);
            GameFlow.drawTextPanel(16, true);

            // The slot is looked up on confirm. A campaign run, or a score with no slot, goes
            // straight to state 31; otherwise the next call shows name entry.
            if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
                rankSlot = GameFlow.findScoreSlot(1, score);
                if (rankSlot == -1 || !practiceMode) {
                    GameFlow.changeStateAndPop(31);
                    GameFlow.resetTextLayout();
                }
                GameFlow.needsRedraw = true;
            }
        }
    }

    static final void update() {
        toggle = !toggle;

        // Until dialog 18 is confirmed, after its text layout has finished, nothing moves.
        if (introActive) {
            if (GameFlow.needsRedraw) {
                drawSky();
                LevelController.drawClouds(false);
                drawTiles();
            }

            GameFlow.drawDialogAnimated(GameFlow.dialogText, 18, 16 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (14 + GameFlow.currentFont.lineHeight), true);
            GameFlow.drawTextPanel(18, true);
            GameFlow.drawSoftKeys(46, -1);

            if (!GameFlow.layoutActive && ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0)) {
                introActive = false;
                GameFlow.needsRedraw = true;
            }
            return;
        }

        boolean steer = true;
        switch (gameState) {
            // Draw only, while the thief walks off screen; updateThief switches to state 1 when it
            // is gone.
            case 0:
                drawSky();
                LevelController.drawClouds(toggle);
                drawTiles();
                updateThief(false);
                drawCar(true);
                return;
            case 2:
                // Falling always pulls downward, so acceleration is forced positive and steering
                // is turned off.
                if (acceleration < 0) {
                    acceleration = -acceleration;
                }
                steer = false;
                // fall through
            case 1:
                drawSky();
                LevelController.drawClouds(toggle);
                drawTiles();
                drawCar(false);
                updatePlay(steer);
                advanceBackground();
                updateThief(false);
                LevelController.drawValue(score, practiceMode);
                GameFlow.drawSoftKeys(-1, 29);
                break;
            case 4:
                // Once the thief is within 48 pixels of the car, a single type-0 bird at speed 6
                // is sent along row 25; finalBirdSent blocks repeats until updateThief(true).
                if (thiefX - carX < 48 && !finalBirdSent) {
                    finalBirdSent = true;
                    spawnItem((short) 0, (short) 6, (short) 25, (short) 0);
                }
                // fall through
            case 3:
                drawSky();
                LevelController.drawClouds(toggle);
                drawTiles();
                updateThief(false);
                drawCar(false);
                updateSprites();

                // Phase 4 draws the lower half of the star sheet for 74 frames, mirrored on
                // alternate frames, then moves to state 35.
                if (phase == 4) {
                    if (++starTicks < 75) {
                        int flip = 0;
                        if (starTicks % 2 == 0) {
                            flip = 1;
                        }
                        Graphics.drawImage(starsImage, thiefX + (starsImage.width >> 1) - 7,
                                thiefY + 35 - (starsImage.height >> 1) - (starsImage.height >> 2) + 3,
                                starsImage.width, starsImage.height >> 1, 0, starsImage.height >> 1, flip);
                    } else {
                        GameFlow.resetTextLayout();
                        GameFlow.needsRedraw = true;
                        GameFlow.changeStateAndPop(35);
                    }
                }

                // While the thief is still right of the car in state 4, the car is pushed upward
                // and the ground scrolls as the thief steps left in updateThief.
                if (thiefX > carX && gameState != 3) {
                    if (acceleration > 0) {
                        acceleration = -acceleration;
                    }
                    updatePhysics();
                    advanceBackground();
                    return;
                }

                // In state 3 the ground keeps scrolling until the thief is under the car or the
                // landing starts.
                if (thiefX > carX && phase != 4) {
                    advanceBackground();
                }

                // From here the car descends.
                if (acceleration < 0) {
                    acceleration = -acceleration;
                }

                updatePhysics();

                // The landing starts once the car is within 10 pixels above the thief's top, e.g.
                // thiefY 146 needs carY above 101. The thief point moves 11 left and 2 down, and
                // phase 4 replaces the thief with the stars.
                if (carY > thiefY - 35 - 10 && phase != 4) {
                    thiefX -= 11;
                    thiefY += 2;
                    phase = 4;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves, animates and draws the thief by phase. restart puts it at (114, 177) walking right
     * and clears the landing flags. Phase 2 neither moves nor draws it.
     */
    static final void updateThief(boolean restart) {
        if (restart) {
            phase = 1;
            phaseDuration = 100L;
            thiefX = 114;
            thiefY = 177;
            thiefFrame = 1;
            frameStep = 1;
            starTicks = 0;
            finalBirdSent = false;
            return;
        }

        if (phase == 2) {
            return;
        }

        // Frame stepping is timed from animStart and runs only while phaseDuration is not -1.
        if (phaseDuration != -1L) {
            if (animStart == -1L) {
                animStart = System.currentTimeMillis();
            }
            animNow = System.currentTimeMillis();
            if (animNow - animStart > phaseDuration) {
                animStart = System.currentTimeMillis();
                switch (phase) {
                    case 0:
                        animStart = -1L;
                        phaseDuration = 100L;
                        phase = 1;
                        break;
                    // Frames ping-pong over 0..2: a step past either end is undone, one step is
                    // taken the other way and the step reverses, e.g. frame 2 with step 1 gives 3,
                    // then 1 with step -1.
                    case 1:
                        thiefFrame += frameStep;
                        if (thiefFrame <= 2 && thiefFrame >= 0) {
                            break;
                        }
                        thiefFrame -= frameStep;
                        thiefFrame -= frameStep;
                        frameStep = (byte) -frameStep;
                        break;
                    default:
                        break;
                }
            }
        }

        // Walks 2 pixels per call; from 114 it passes 207 after 47 calls, is then hidden, and play
        // starts in state 1.
        if (phase == 1) {
            thiefX += 2;
            if (thiefX > 207) {
                animStart = -1L;
                phaseDuration = -1L;
                phase = 2;
                gameState = 1;
            }
        } else if (phase == 3 && GameFlow.currentState != 34 && thiefX > carX && gameState != 5) {
            thiefX--;
        }

        if (phase != 4) {
            int flip = 0;
            if (phase == 3) {
                // blinkTicks runs 1..20 and then wraps to 0, so the mirror flag flips every 21
                // calls.
                blinkTicks = ++blinkTicks > 20 ? (short) 0 : blinkTicks;
                if (blinkTicks == 0) {
                    blinkOn = !blinkOn;
                }
                flip = !blinkOn ? 0 : 1;
            }
            // Frames are 31x35 cells stacked vertically in thiefImage.
            Graphics.drawImage(thiefImage, thiefX, thiefY, 31, 35, 0, thiefFrame * 35, flip);
            return;
        }
        // Phase 4 draws the upper half of the star sheet in place of the thief, its bottom edge 3
        // pixels below the thief's feet.
        Graphics.drawImage(starsImage, thiefX, thiefY + 35 - (starsImage.height >> 1) + 3,
                starsImage.width, starsImage.height >> 1, 0, 0, 0);
    }

    static final void advanceBackground() {
        // Tiles are 48 pixels wide. The offset wraps after exceeding 48 and moves to the next
        // groundTiles entry, looping at the end.
        if (++scrollOffset > 48) {
            scrollOffset = 0;
            tileIndex = ++tileIndex >= Level.groundTiles.length ? (short) 0 : tileIndex;
        }
    }

    /**
     * Campaign-only bar. progress is the number of levelTargets spawns used, shown as a marker
     * moved along the track from x 6 to 162 in 8-bit fixed point: target 16 with 8 left gives 6 +
     * (156*8*256/16 >> 8) = 84. In phases 3 and 4 the marker sits at the end.
     */
    static final void drawProgress() {
        if (!practiceMode) {
            int progress = levelTargets[levelIndex] - spawnsLeft;
            if (phase == 3 || phase == 4) {
                progress = levelTargets[levelIndex];
            }

            int barX = 6 + ((156 * progress << 8) / levelTargets[levelIndex] >> 8);
            Graphics.fillRect(10, 4, 156, 4, -4144960);
            Graphics.fillRect(162, 2, 8, 8, -13421773);
            Graphics.fillRect(barX, 2, 8, 8, -65536);
        }
    }

    /**
     * Tiles the sky image across the width, starting at x 0.
     */
    static final void drawSky() {
        for (int xOffset = 0; xOffset < Graphics.WIDTH; xOffset += skyImage.width) {
            Graphics.drawImage(skyImage, xOffset, 0, skyImage.width, skyImage.height, 0, 0, 0);
        }

        // If the sky is shorter than the screen, a flat colour fills the rest below it.
        if (skyImage.height < Graphics.HEIGHT) {
            Graphics.fillRect(0, skyImage.height, Graphics.WIDTH, Graphics.HEIGHT - skyImage.height, -2228225);
        }
    }

    /**
     * Draws five 48-pixel ground columns (240 pixels) at y 172, starting at
     * groundTiles[tileIndex], shifted left by scrollOffset and wrapping round the tile list.
     */
    static final void drawTiles() {
        for (int column = 0; column < 5; column++) {
            int idx = (column + tileIndex) % Level.groundTiles.length;
            byte tileType = Level.groundTiles[idx];
            int flip = 0;
            // Types 20, 21 and 22 reuse tiles 0, 1 and 2 mirrored; any other value picks the cell
            // at x tileType*48.
            switch (tileType) {
                case 20:
                    tileType = 0;
                    flip = 1;
                    break;
                case 21:
                    tileType = 1;
                    flip = 1;
                    break;
                case 22:
                    tileType = 2;
                    flip = 1;
                    break;
                default:
                    break;
            }

            Graphics.drawImage(tilesImage, column * 48 - scrollOffset, 172, 48,
                    48, tileType * 48, 0, flip);
        }
    }

    /**
     * Places the balloons for this frame and derives gameState from how many are left.
     */
    static final void updateBalloons() {
        // Once the middle balloon is gone, each side balloon that is also gone pulls sway in by 1
        // per call, down to 0.
        if (balloonLost[0] || popFrame[0] != -1) {
            if ((balloonLost[1] || popFrame[1] != -1) && sway > 0) {
                sway--;
            }
            if ((balloonLost[2] || popFrame[2] != -1) && sway > 0) {
                sway--;
            }
        }

        // The string anchor is the car's top centre. stringDx/Dy are the string offsets from each
        // balloon's position, drawn by drawBalloon.
        short anchorX = carX;
        short anchorY = (short) (carY + 18 + 3);
        for (int i = 0; i < balloonLost.length; i++) {
            // Attached balloons follow the car: index 0 sits 16 left of carX and 18 above carY,
            // while 1 and 2 sit sway pixels to either side and swayOffset lower.
            if (!balloonLost[i]) {
                switch (i) {
                    case 0:
                        balloonX[i] = (short) (carX - 16 + 0);
                        balloonY[i] = (short) (carY - 18);
                        break;
                    case 1:
                        balloonX[i] = (short) (carX - 16 + 0 - sway);
                        balloonY[i] = (short) (carY - 18 + swayOffset);
                        break;
                    case 2:
                        balloonX[i] = (short) (carX - 16 + 0 + sway);
                        balloonY[i] = (short) (carY - 18 + swayOffset);
                        break;
                    default:
                        break;
                }

                stringDx[i] = (short) (anchorX - balloonX[i]);
                stringDy[i] = (short) (anchorY - balloonY[i]);
            } else {
                // A detached balloon rises 3 pixels per call until it is above y -36, with a short
                // string hanging straight down.
                balloonY[i] = balloonY[i] < -36 ? balloonY[i] : (short) (balloonY[i] - 3);
                stringDy[i] = 35;
                stringDx[i] = 16;
            }
        }

        // When no balloon is both unpopped and attached, play switches to falling (2), or to the
        // balloonless landing (3) if the thief is already approaching; one intact balloon keeps
        // the current state.
        int nextState = 2;
        if (gameState == 4 || gameState == 3) {
            nextState = 3;
        }

        for (int i = 0; i < balloonLost.length; i++) {
            if (popFrame[i] == -1 && !balloonLost[i]) {
                nextState = gameState;
            }
        }

        gameState = nextState;
    }

    /**
     * Slides the car 2 pixels right before drawing and again after, until carX reaches 20, so the
     * entry runs at 4 pixels per frame. Balloons are updated first, so gameState may change here.
     */
    static final void drawCar(boolean clearQueue) {
        if (carX < 20) {
            carX += 2;
        } else {
            carX = 20;
        }

        updateBalloons();

        byte firstFrame = popFrame[0] < 0 ? (byte) 0 : popFrame[0];
        byte secondFrame = popFrame[1] < 0 ? (byte) 0 : popFrame[1];
        byte thirdFrame = popFrame[2] < 0 ? (byte) 0 : popFrame[2];

        // Order 1, 2, 0 puts the middle balloon on top; a popFrame of -1 is drawn as frame 0.
        drawBalloon(secondFrame, (byte) 1);
        drawBalloon(thirdFrame, (byte) 2);
        drawBalloon(firstFrame, (byte) 0);

        Graphics.drawImage(carImage, carX - (carImage.width >> 1) + 8,
                carY + 21, carImage.width, carImage.height, 0, 0, 0);

        // The face is the left half of chsImage, or the right half during name entry.
        int faceXOffset = 0;
        if (GameFlow.nameEntryActive) {
            faceXOffset = chsImage.width >> 1;
        }
        Graphics.drawImage(chsImage, carX - (carImage.width >> 1) + 8 + 14,
                carY + 21 + 11, chsImage.width >> 1, chsImage.height, faceXOffset, 0, 0);

        if (carX < 20) {
            carX += 2;
        } else {
            carX = 20;
        }

        drawProgress();
    }

    /**
     * Draws a 32x36 cell, with frames stacked vertically, and a string from the knot at (16, 30)
     * to the offset in stringDx/Dy. Frame 3, the end of a pop, draws nothing.
     */
    static final void drawBalloon(byte frame, byte idx) {
        if (frame <= 2) {
            Graphics.drawImage(balloonImage, balloonX[idx], balloonY[idx], 32,
                    36, 0, frame * 36, 0);
            Graphics.drawLine(balloonX[idx] + 16, balloonY[idx] + 30, balloonX[idx] + stringDx[idx], balloonY[idx] + stringDy[idx], -16777216);
        }
    }

    /**
     * Holding a key in mask 0x10010 makes acceleration negative so the car rises, and releasing it
     * makes it positive so the car sinks. With steer false, input is ignored. Physics runs before
     * spawning and sprite updates, so collisions use this frame's car position.
     */
    static final void updatePlay(boolean steer) {
        if (steer) {
            if ((Graphics.keys & 0x40) != 0) {
                // Key bit 0x40 sets state 74.
                GameFlow.setState(74);
            }

            if ((Graphics.keysHeld & 0x10010) != 0) {
                if (acceleration > 0) {
                    acceleration = -acceleration;
                }
            } else if (acceleration < 0) {
                acceleration = -acceleration;
            }
        }

        updatePhysics();

        if (startTime == -1L) {
            startTime = System.currentTimeMillis();
        }
        lastFrameTime = System.currentTimeMillis();
        updateLevel();
        updateSprites();
        if (!practiceMode) {
            drawProgress();
        }
    }

    /**
     * carY moves by velocity >> 11, so the 8000 clamp limits speed to 3 pixels per call. The
     * arithmetic shift rounds negative values down, e.g. -2198 gives -2. Falling (state 2) doubles
     * the acceleration and skips the clamp.
     */
    static final void updatePhysics() {
        if (gameState == 2) {
            velocity += 2 * acceleration;
        } else if (velocity + acceleration < 8000 && velocity + acceleration > -8000) {
            velocity += acceleration;
        }
        carY += velocity >> speedShift >> 5;

        if (gameState != 2) {
            if (gameState == 3) {
                // In state 3 the car settles onto the thief: its top is held 2 pixels below the
                // thief's top (thiefY - 35 + 2).
                if (carY > thiefY - 35 + 2) {
                    carY = (short) (thiefY - 35 + 2);
                    return;
                }
            } else {
                // The top of the play area is y 17, and reaching it stops the car dead.
                if (carY < 17) {
                    carY = 17;
                    velocity = 0;
                    return;
                }
                // Reaching the ground at y 167 in states 1 and 4 bounces the car: velocity becomes
                // 7 times the negative acceleration, -2198 at magnitude 314, so it first rises 2
                // pixels per call.
                if (carY > 167 && (gameState == 1 || gameState == 4)) {
                    carY = 167;
                    // the first balloon still attached is lost
                    for (int i = 0; i < balloonLost.length; i++) {
                        if (balloonLost[i]) {
                            continue;
                        }

                        if (acceleration > 0) {
                            acceleration = -acceleration;
                        }

                        velocity = 7 * acceleration;
                        balloonLost[i] = true;
                        break;
                    }
                    return;
                }
            }
        } else if (carY > Graphics.HEIGHT + carImage.height) {
            GameFlow.resetTextLayout();
            gameState = 5;
            GameFlow.changeStateAndPop(34);
            GameFlow.needsRedraw = true;
        }
    }

    /**
     * Draws and moves every active flyer, tests unhit ones against the balloons and car, removes
     * those that have left the screen, and advances pop animations. slowTick fires at most once
     * per 200 ms and drives bird flapping and pops.
     */
    static final void updateSprites() {
        if (lastAnimTime == -1L) {
            lastAnimTime = System.currentTimeMillis();
        }
        if (lastBlinkTime == -1L) {
            lastBlinkTime = System.currentTimeMillis();
        }

        now = System.currentTimeMillis();
        boolean slowTick = false;
        if (now - lastAnimTime > 75L) {
            lastAnimTime = System.currentTimeMillis();
        }

        if (now - lastBlinkTime > 200L) {
            lastBlinkTime = System.currentTimeMillis();
            slowTick = true;
        }

        for (byte idx = 0; idx < items.length; idx++) {
            if (items[idx][0] != -1) {
                short itemX = items[idx][5];
                short itemY = items[idx][4];
                short itemFrame = items[idx][2];
                short itemType = items[idx][0];
                short itemDir = items[idx][1];

                // Birds use a 40-pixel-wide column per type (x 0, 40, 80), drawn 20 left and 9
                // above the item point. Hit frames 5..7 all show the taller 40x32 cell at y 54.
                if (itemType != 3) {
                    int flip = itemDir == 0 ? 0 : 1;
                    int frameOffset = 0;
                    if (itemType == 1) {
                        frameOffset = 40;
                    }
                    if (itemType == 2) {
                        frameOffset = 80;
                    }
                    if (itemFrame >= 5) {
                        Graphics.drawImage(birdsImage, itemX - 20, itemY - 9, 40, 32, frameOffset, 54, flip);
                    } else {
                        Graphics.drawImage(birdsImage, itemX - 20, itemY - 9, 40, 18, frameOffset, itemFrame * 18, flip);
                    }
                } else {
                    // the helicopter drifts vertically as it crosses the screen
                    int travelled = 240 - items[idx][5];
                    // Example: spawned at y 103 with drift 93, at x 120 it has travelled 120
                    // pixels and sits at 103 + 93*120/240 = 149.
                    int drift = travelled * items[idx][7];
                    itemY = (short) (items[idx][4] + drift / 240);
                    if (itemY < 26) {
                        itemY = 26;
                    } else if (itemY > 186) {
                        itemY = 186;
                    }

                    // The 64x48 body is overlaid with a 44x14 rotor strip (frames side by side
                    // along the bottom row) and a 24x24 tail piece (frames stacked in the right
                    // column), both chosen by the current frame.
                    int left = itemX - 32;
                    int top = itemY - 24;
                    Graphics.drawImage(heliImage, left, top, 64, 48, 0, 0, 0);
                    Graphics.drawImage(heliImage, left + 2, top + 2, 44, 14, itemFrame * 44,
                            heliImage.height - 14, 0);
                    Graphics.drawImage(heliImage, left + 60 - 12, top + 14 - 12, 24, 24,
                            heliImage.width - 24, itemFrame * 24, 0);
                }

                // The helicopter alternates frames 0 and 1 on every call.
                if (itemType == 3) {
                    short nextFrame = (short) (itemFrame + 1);
                    itemFrame = nextFrame > 1 ? (short) 0 : nextFrame;
                }
                items[idx][2] = itemFrame;

                if (slowTick && itemType != 3) {
                    short frame;
                    // Bird frames 0..2 flap back and forth using the step in slot 7, reversing at
                    // either end. Frames 5..7 are the hit/falling frames set by onHit.
                    if (items[idx][2] < 5) {
                        frame = (short) (itemFrame + items[idx][7]);
                        if (frame > 2 || frame < 0) {
                            frame -= items[idx][7];
                            items[idx][7] *= -1;
                        }
                    } else {
                        short nextFrame = (short) (itemFrame + 1);
                        frame = nextFrame > 7 ? (short) 0 : nextFrame;
                        if (frame == 0) {
                            items[idx][1] = 1;
                        }
                    }
                    items[idx][2] = frame;
                }

                // Only frames below 5 move. A hit bird hangs in place through frames 5..7, then
                // flies off to the right with direction 1.
                if (items[idx][2] < 5) {
                    items[idx][5] = items[idx][1] == 0 ? (short) (items[idx][5] - items[idx][3])
                            : (short) (items[idx][5] + items[idx][3]);
                }

                // Flagged items are no longer tested for hits.
                if (items[idx][6] == 0) {
                    checkItemHits(idx, itemX, itemY);
                }

                // Items are removed past x -40 on the left, or past 216 when flying right. Only
                // unhit items score, 5000 for the helicopter and 1000 for a bird, both scaled by
                // GameFlow.scaleByMode; every removal still counts toward destroyed and waveCount.
                if (items[idx][5] < -40 || items[idx][1] == 1 && items[idx][5] > 216) {
                    if (items[idx][6] == 0) {
                        if (items[idx][0] == 3) {
                            score += GameFlow.scaleByMode(5000);
                        } else {
                            score += GameFlow.scaleByMode(1000);
                        }
                    }
                    items[idx][0] = -1;
                    destroyed++;
                    waveCount++;
                }
            }
        }

        // Each 200 ms, balloons that are popping (popFrame 0..2) advance one frame and stop at
        // 3. A value of -1 means intact and is left untouched.
        if (slowTick) {
            byte state;
            if (popFrame[0] < 0) {
                state = popFrame[0];
            } else {
                state = ++popFrame[0] <= 2 ? popFrame[0] : (byte) 3;
            }
            popFrame[0] = state;
            if (popFrame[1] < 0) {
                state = popFrame[1];
            } else {
                state = ++popFrame[1] <= 2 ? popFrame[1] : (byte) 3;
            }
            popFrame[1] = state;
            if (popFrame[2] < 0) {
                state = popFrame[2];
            } else {
                state = ++popFrame[2] <= 2 ? popFrame[2] : (byte) 3;
            }
            popFrame[2] = state;
        }
    }

    /**
     * Builds the flyer's hitbox: a 5x3 patch inside the bird sprite, offset by type, or nearly the
     * whole 64x48 helicopter. It tests that box against three 15x25 balloon boxes and three car
     * boxes (body, cabin, head), each time passing the left-most rectangle first.
     */
    static final void checkItemHits(byte idx, short x, short y) {
        int left;
        int top;
        if (items[idx][0] == 3) {
            left = x - 32;
            top = y - 24;
        } else {
            left = x - 20;
            top = y - 9;
        }

        int right;
        int bottom;
        switch (items[idx][0]) {
            case 0:
                left += 3;
                top += 8;
                right = left + 5;
                bottom = top + 3;
                break;
            case 1:
                left += 11;
                top += 7;
                right = left + 5;
                bottom = top + 3;
                break;
            case 2:
                left += 11;
                top += 7;
                right = left + 5;
                bottom = top + 3;
                break;
            case 3:
                left += 2;
                top += 0;
                right = left + 62;
                bottom = top + 48;
                break;
            // Unknown types get a 1x1 box at the origin.
            default:
                left = 0;
                top = 0;
                right = 1;
                bottom = 1;
                break;
        }

        int balloonX1 = balloonX[0] + 8;
        int balloonY1 = balloonY[0] + 4;
        int balloonX2 = balloonX1 + 15;
        int balloonY2 = balloonY1 + 25;
        if (left < balloonX1) {
            checkCollision(idx, (byte) 0, false, left, top, right, bottom, balloonX1, balloonY1, balloonX2, balloonY2);
        } else {
            checkCollision(idx, (byte) 0, false, balloonX1, balloonY1, balloonX2, balloonY2, left, top, right, bottom);
        }

        int secondX1 = balloonX[1] + 8;
        int secondY1 = balloonY[1] + 4;
        int secondX2 = secondX1 + 15;
        int secondY2 = secondY1 + 25;
        if (left < secondX1) {
            checkCollision(idx, (byte) 1, false, left, top, right, bottom, secondX1, secondY1, secondX2, secondY2);
        } else {
            checkCollision(idx, (byte) 1, false, secondX1, secondY1, secondX2, secondY2, left, top, right, bottom);
        }

        int thirdX1 = balloonX[2] + 8;
        int thirdY1 = balloonY[2] + 4;
        int thirdX2 = thirdX1 + 15;
        int thirdY2 = thirdY1 + 25;
        if (left < thirdX1) {
            checkCollision(idx, (byte) 2, false, left, top, right, bottom, thirdX1, thirdY1, thirdX2, thirdY2);
        } else {
            checkCollision(idx, (byte) 2, false, thirdX1, thirdY1, thirdX2, thirdY2, left, top, right, bottom);
        }

        // Car boxes are measured from the car image's left edge (carX - width/2 + 8) and its top
        // (carY + 21). They pass slot 2, which onHit reads only in its helicopter state-4 check.
        int bodyX1 = carX - (carImage.width >> 1) + 8 + 2;
        int bodyY1 = carY + 18 + 3 + 25;
        int bodyX2 = bodyX1 + 38;
        int bodyY2 = bodyY1 + 15;
        if (left < bodyX1) {
            checkCollision(idx, (byte) 2, true, left, top, right, bottom, bodyX1, bodyY1, bodyX2, bodyY2);
        } else {
            checkCollision(idx, (byte) 2, true, bodyX1, bodyY1, bodyX2, bodyY2, left, top, right, bottom);
        }

        int cabinX1 = carX - (carImage.width >> 1) + 8 + 4;
        int cabinY1 = carY + 18 + 3 - 2;
        int cabinX2 = cabinX1 + 22;
        int cabinY2 = cabinY1 + 28;
        if (left < cabinX1) {
            checkCollision(idx, (byte) 2, true, left, top, right, bottom, cabinX1, cabinY1, cabinX2, cabinY2);
        } else {
            checkCollision(idx, (byte) 2, true, cabinX1, cabinY1, cabinX2, cabinY2, left, top, right, bottom);
        }

        int headX1 = carX - (carImage.width >> 1) + 8 + 11;
        int headY1 = carY + 18 + 3 - 8;
        int headX2 = headX1 + 8;
        int headY2 = headY1 + 8;
        if (left < headX1) {
            checkCollision(idx, (byte) 2, true, left, top, right, bottom, headX1, headY1, headX2, headY2);
            return;
        }
        checkCollision(idx, (byte) 2, true, headX1, headY1, headX2, headY2, left, top, right, bottom);
    }

    // the first rectangle is the one further left
    static final void checkCollision(byte idx, byte slot, boolean hitsCar, int left1, int top1, int right1, int bottom1,
                                     int left2, int top2, int right2, int bottom2) {
        // Balloons whose popFrame is no longer -1 are skipped, while car boxes are always tested.
        // All comparisons are strict, so touching edges do not count. The branches cover rectangle
        // 1 inside rectangle 2's vertical span, rectangle 1 starting higher and reaching into
        // rectangle 2, and rectangle 1 starting lower but above bottom2. Example: (0,0,5,3)
        // against (4,1,19,26) gives 0 < 1 < 3 and 5 > 4, a hit.
        if (popFrame[slot] == -1 || hitsCar) {
            if (top2 < top1 && bottom1 < bottom2) {
                if (right1 > left2 && left1 < right2) {
                    onHit(idx, slot, hitsCar);
                    return;
                }
            } else if (top1 < top2) {
                if (top2 < bottom1 && right1 > left2) {
                    onHit(idx, slot, hitsCar);
                    return;
                }
            } else if (bottom2 < bottom1 && top1 < bottom2 && right1 > left2) {
                onHit(idx, slot, hitsCar);
            }
        }
    }

    /**
     * In the thief-approach state a bird pops the balloon but is not marked as hit, so it keeps
     * flying; a bird hitting the car is handled as in the other states.
     */
    static final void onHit(byte idx, byte slot, boolean hitsCar) {
        // A bird striking the car detaches the first attached balloon without popping it, so it
        // floats away; striking a balloon pops it with sound 6. Either way the bird is flagged and
        // set to hit frame 5.
        if (items[idx][0] != 3) {
            if (gameState == 4 && !hitsCar) {
                popFrame[slot] = 0;
                balloonLost[slot] = true;
                return;
            }

            items[idx][6] = 1;
            if (hitsCar) {
                for (int i = 0; i < balloonLost.length; i++) {
                    if (!balloonLost[i]) {
                        balloonLost[i] = true;
                        break;
                    }
                }
            } else {
                popFrame[slot] = 0;
                balloonLost[slot] = true;
                Graphics.playSound(GameFlow.soundTracks[6], 1);
            }
            items[idx][2] = 5;
            return;
        }

        // A helicopter touching a still-attached balloon during the thief approach drops the car
        // into the fall (state 2) and hides the thief (phase 2).
        if (gameState == 4 && !balloonLost[slot]) {
            gameState = 2;
            phase = 2;
        }

        items[idx][6] = 1;
        // A helicopter on an attached balloon starts all three popping at once; on a detached one
        // it pops only that balloon. Unlike a bird, it keeps flying with its frame unchanged.
        if (!hitsCar) {
            if (!balloonLost[slot]) {
                for (int i = 0; i < balloonLost.length; i++) {
                    popFrame[i] = 0;
                }
                return;
            }
            popFrame[slot] = 0;
            return;
        }

        // A helicopter on the car detaches the first attached balloon, as a bird does.
        for (int i = 0; i < balloonLost.length; i++) {
            if (!balloonLost[i]) {
                balloonLost[i] = true;
                return;
            }
        }
    }

    /**
     * Called once per play frame. interval is the number of calls between spawns: with delay 25 it
     * is 80 for destroyed 0..7, 55 for 8..15, and the floor of 40 from 16 on.
     */
    static final void updateLevel() {
        short delay = levelDelays[levelIndex];
        int interval = 80 - (destroyed >> 3) * delay;
        if (interval < 40) {
            interval = 40;
        }

        // spawnsLeft -1 never runs out. At 0, the thief is placed once every flyer has left.
        if (spawnsLeft <= 0 && spawnsLeft != -1) {
            if (spawnsLeft == 0 && countActive() == 0) {
                // This works out to column 5, the first column past the five that are drawn.
                int tileIdx = (5 + tileIndex - 1 + 1) % Level.groundTiles.length;
                byte tileType = Level.groundTiles[tileIdx];
                int heightOffset = 0;
                int extraOffset = 0;
                // heightOffset sets how far above the screen bottom the thief stands for that tile
                // type; type 20 also moves the thief 16 pixels right.
                switch (tileType) {
                    case 20:
                        extraOffset = 16;
                        // fall through
                    case 0:
                        heightOffset = 39;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 21:
                        heightOffset = 8;
                        break;
                    case 22:
                        heightOffset = 25;
                        break;
                    default:
                        break;
                }

                // Column 5 is drawn at 5*48 - scrollOffset = 240 - scrollOffset. thiefY puts the
                // 35-pixel-tall thief sprite on that tile's ground, e.g. type 0: 220 - 39 - 35 =
                // 146.
                thiefX = 240 - scrollOffset + extraOffset;
                thiefY = Graphics.HEIGHT - heightOffset - 35;
                phaseDuration = -1L;
                thiefFrame = 3;
                // If the car is already falling, the thief stays hidden and gameState stays at 2.
                if (gameState != 2) {
                    gameState = 4;
                    phase = 3;
                    return;
                }
                phase = 2;
            }
        } else if (++spawnTimer > interval) {
            spawnTimer = 0;
            int variant = 0;
            // kind and the row index both use randomInt(29) / 10, which must stay within
            // spawnPattern's three rows.
            int kind = GameFlow.randomInt(29) / 10;
            int speed = 2 + (destroyed >> 3);
            int spawnY;
            // Re-rolls until the row differs from the last one; the override below, taken when
            // randomInt(9) is under 3, can still repeat row 25.
            while ((spawnY = spawnPattern[GameFlow.randomInt(29) / 10]) == lastPattern) {
            }

            if (GameFlow.randomInt(9) < 3) {
                spawnY = spawnPattern[0];
            }

            lastPattern = spawnY;
            // A count that is a multiple of 16 turns this spawn into a helicopter, variant 2 when
            // randomInt(10) is under 3 and variant 1 otherwise. Bumping waveCount stops the same
            // count from triggering again before the next removal.
            if (waveCount % 16 == 0 && waveCount != 0) {
                kind = 3;
                variant = 1;
                if (GameFlow.randomInt(10) < 3) {
                    variant = 2;
                }
                waveCount++;
                Graphics.playSound(GameFlow.soundTracks[7], 1);
            } else {
                Graphics.playSound(GameFlow.soundTracks[5], 1);
            }

            // Speed grows by 1 per 8 destroyed, from 2 up to 6 pixels per call.
            if (speed > 6) {
                speed = 6;
            }

            // Only a positive quota counts down, so -1 stays unlimited.
            if (spawnsLeft > 0) {
                spawnsLeft--;
            }

            spawnItem((short) kind, (short) speed, (short) spawnY, (short) variant);
        }
    }

    /**
     * Counts the occupied slots, those whose type is not -1.
     */
    static final int countActive() {
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fills the first free slot; when all ten slots are taken, the spawn is dropped. Type 10 is
     * ignored.
     */
    static final void spawnItem(short itemType, short speed, short y, short variant) {
        if (itemType == 10) {
            return;
        }

        // The left edge starts 20 (bird) or 32 (helicopter) pixels past the right of the screen,
        // since items are drawn centred on x.
        int startX = itemType == 3 ? 64 : 40;
        startX += Graphics.WIDTH;
        // Slot 7 starts at 1 for birds as the flap step. For the helicopter it holds the total
        // drift toward y 196 (variant 1) or y 24 (other variants), e.g. y 25 with variant 1 gives
        // 171.
        int drift = itemType == 3 ? variant == 1 ? 196 - y : 24 - y : 1;

        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == -1) {
                items[i][0] = itemType;
                items[i][1] = 0;
                items[i][2] = 0;
                items[i][3] = speed;
                items[i][4] = y;
                items[i][5] = (short) startX;
                items[i][6] = 0;
                items[i][7] = (short) drift;
                return;
            }
        }
    }

    /**
     * Clears every flyer, reattaches all balloons, resets the counters, thief and velocity, and
     * turns the intro dialog back on.
     */
    static final void startLevel() {
        for (int i = 0; i < items.length; i++) {
            items[i][0] = -1;
        }

        short anchorX = carX;
        short anchorY = (short) (carY + 18 + 3);
        for (int i = 0; i < balloonLost.length; i++) {
            balloonLost[i] = false;
            popFrame[i] = -1;
        }

        // String offsets use the balloon positions from the previous frame; updateBalloons
        // recomputes both on the next draw.
        for (int i = 0; i < balloonLost.length; i++) {
            stringDx[i] = (short) (anchorX - balloonX[i]);
            stringDy[i] = (short) (anchorY - balloonY[i]);
        }

        // sway 6 spreads the side balloons 6 pixels to either side of the middle one, and
        // swayOffset sets them 3 pixels lower.
        sway = 6;
        swayOffset = 3;
        destroyed = 0;
        waveCount = 0;
        updateThief(true);
        velocity = 0;
        introActive = true;
        score = 0;
        rankSlot = -1;
        if (practiceMode) {
            spawnsLeft = -1;
            return;
        }

        // In a campaign the level runs for levelTargets items, and destroyed starts at the previous
        // level's total, so spawn speed and rate carry on from there.
        spawnsLeft = levelTargets[levelIndex];
        if (levelIndex > 0) {
            destroyed = levelTargets[levelIndex - 1];
        }
    }
}
