/*
 * Runs one 3x3 grid game in which setupRound gives the eight outer cells random types, the board
 * shows them, a mask wipe hides them, and the player then taps cells from the keypad while only
 * placeholders are drawn. A round is won only if exactly the target number of type-0 and type-3
 * cells are tapped and no type-1 cell is. All state lives in static fields that the methods share.
 * updateFrame is the per-frame entry point: it first plays the intro dialog while active is set,
 * then steps through states 1, 2, 3, 9, 4, 6, 5, 8 and 7, using setStateAfterDelay for timed waits
 * and scrollTransition for the wipes. tapCell and updateCells turn presses into results in
 * cellHits and cellDone, and buildMessages scores those results into dialogText[34], which state 7
 * shows before the next round starts or the game ends. loadImages, startLevel, showPrompt,
 * handleSelection and drawScorePanel are the separate screens around a game: loading, start, a
 * confirm prompt, high-score name entry and the score table.
 */
package MILE;

final class PuzzleScreen {
    /**
     * Selects the second mode: start level and end margin always come from index 1, the show delay
     * shrinks with stepCount, reaching the last level steps back five levels, and only this mode
     * offers high-score name entry.
     */
    static boolean altMode;
    /**
     * While true, updateFrame shows the intro dialog instead of the round; startLevel sets it, and
     * a confirm press after the dialog layout has finished clears it.
     */
    static boolean active;
    static int score;
    /**
     * When false, drawGrid only blacks the screen, and drawBoard and drawLamp skip their sprites.
     */
    static boolean visible;
    static int lives;
    /**
     * A 1-based row of Level.roundCells read by setupRound; buildMessages advances it after a won
     * round, and state 7 rewinds or resets it at the last level.
     */
    static int levelIndex;
    /**
     * Score before the latest buildMessages call, printed in the alt-mode score breakdown.
     */
    static int lastScore;
    /**
     * Number of rows at the end of Level.roundCells that normal mode does not play; state 7 stops
     * at length - endMargin - 1.
     */
    static int endMargin;
    /**
     * Number of type-0 cells the player must tap exactly (the next field does the same for type
     * 3); fixed for the round and shown by drawHints and by the failure text.
     */
    static int zeroTarget;
    static int threeTarget;
    static int zeroQuota;
    static int threeQuota;
    /**
     * Starts at 1 in startLevel and counts up on each won round; it shortens the alt-mode show
     * delay and, plus one, is printed as the next round number.
     */
    static int stepCount;
    /**
     * Round phase used by updateFrame: 1 blank, 2 show types, 3 wipe to black, 9 hints, 4 input, 6
     * wipe back showing taps, 5 hold, 8 wipe to results, 7 results.
     */
    static int state;

    static Sprite splashImage;
    static Sprite tilesImage;
    static Sprite lampImage;
    static Sprite lamp2Image;
    static Sprite animsImage;
    static Sprite phooeyImage;
    static Sprite hitImage;
    static Sprite maskImage;
    static Sprite starsImage;

    /**
     * Type per cell in row-major 3x3 order, with -1 meaning empty; setupRound only places types 0,
     * 3 and 1 and never into centre cell 4. The type times 64 is the source column in animsImage.
     */
    static short[] cellTypes;
    /**
     * Hit animation countdown per cell: tapCell sets 5, updateCells draws frame value - 1 and
     * lowers it every second call, and 0 means idle.
     */
    static short[] cellStates;
    /**
     * Position offsets added to the hit sprite in updateCells, indexed by animation frame 0 to 4.
     */
    static short[] offsetX;
    static short[] offsetY;
    /**
     * Taps per cell this round; countCells only checks for non-zero, and drawBoard shows frame row
     * 3 plus stars for any tapped cell.
     */
    static short[] cellHits;
    /**
     * Zero while a cell can still be tapped, otherwise the result set by updateCells (1 or 2),
     * which drawCells also uses as the thumbs frame.
     */
    static short[] cellDone;
    static final boolean[] gridMask;
    /**
     * Set on a tap when GameFlow.randomInt(10) < 5; it picks the 41-pixel or the 31-pixel hit
     * sprite in updateCells and stays set until resetCells.
     */
    static boolean[] cellFlags;
    /**
     * -1 when no name entry is pending; otherwise the slot returned by GameFlow.findScoreSlot that
     * handleSelection fills.
     */
    static int highScoreRank;
    static short animTimer;
    static int slideTimer;
    static int frameTimer;
    static int slideLimit;
    /**
     * Chooses the star frame in drawBoard; it is toggled by blinkTimer.
     */
    static boolean blinkOn;
    static short blinkTimer;

    /**
     * Screen bounds; scrollTransition starts its mask centre at (minX, maxY), the bottom-left
     * corner, and steps it toward the top right.
     */
    static int minX;
    static int maxY;
    static int maxX;
    static int minY;
    /**
     * Wipe step, ranging from -1 to 5; the mask centre is (minX + n * stepDeltaX, maxY + n *
     * stepDeltaY).
     */
    static int transitionCounter;

    static final int stepDeltaX;
    static final int stepDeltaY;

    static short pulseA;
    static short pulseB;

    /**
     * Calls left in the running setStateAfterDelay wait; 0 means no wait is running, and
     * updateCells may cut the wait to 5.
     */
    static int waitTimer;
    static int zeroLabelLine;
    static int threeLabelLine;
    /**
     * Label pixel widths and thumbs frames used to place the icons on either side of the failure
     * labels in state 7.
     */
    static int zeroLabelWidth;
    static int threeLabelWidth;
    static int zeroIconFrame;
    static int threeIconFrame;

    /**
     * Filled by countCells: totalCells counts type-0 and type-3 cells whether tapped or not, and
     * the other three count tapped cells of each type.
     */
    static int totalCells;
    static int oneHitCount;
    static int threeHitCount;
    static int zeroHitCount;

    /**
     * Indexed by the 1-based cellNumber in drawCells: levelRows picks the 5-pixel column and
     * frameOffsets the 6-pixel row of the small marker taken from tilesImage.
     */
    static final byte[] levelRows;
    static final byte[] frameOffsets;

    static {
        // Initial values; startLevel and setupRound overwrite the round fields before play, so the
        // cellTypes contents here are replaced by resetCells(false).
        altMode = false;
        active = false;
        score = 0;
        visible = true;
        lives = 3;
        levelIndex = 1;
        lastScore = 0;
        zeroTarget = 0;
        threeTarget = 0;
        zeroQuota = 0;
        threeQuota = 0;
        state = 1;
        cellTypes = new short[] { 2, 0, -1, -1, 1, 2, 0, 1, 1 };
        cellStates = new short[9];
        offsetX = new short[8];
        offsetY = new short[8];
        cellHits = new short[9];
        cellDone = new short[9];
        // Row-major per grid square: true draws the tile from source y 0, false from source y 48,
        // both in source column 32.
        gridMask = new boolean[] { true, true, false, false, true, true, true, true, false };
        cellFlags = new boolean[9];
        highScoreRank = -1;
        animTimer = 10;
        slideTimer = 8;
        frameTimer = 10;
        slideLimit = 5;
        blinkOn = true;
        blinkTimer = 0;
        minX = 0;
        maxY = Graphics.HEIGHT;
        maxX = Graphics.WIDTH;
        minY = 0;
        transitionCounter = 0;
        // The steps of scrollTransition's mask: 176 / 4 = 44 right and -220 / 4 = -55 (up).
        stepDeltaX = (maxX - minX) / 4;
        stepDeltaY = (minY - maxY) / 4;
        pulseA = 1;
        pulseB = 1;
        waitTimer = 0;
        levelRows = new byte[] { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1 };
        frameOffsets = new byte[] { 0, 3, 2, 1, 0, 0, 3, 2, 1, 0 };
    }

    /**
     * Sets the mode and restores the display timers; startLevel calls it with the current mode
     * only to reset visible and the timers.
     */
    static final void setAltMode(boolean b) {
        altMode = b;
        visible = true;
        frameTimer = 4;
        slideTimer = 8;
    }

    // Loads one group of images per loading step
    static final void loadImages() {
        GameFlow.needsRedraw = true;
        GameFlow.loadProgress++;
        GameFlow.drawLoadingBar(20);
        // Each group loads only on the call where loadProgress reaches its step, and the null
        // check skips an image already loaded; for example, entering at 4 makes it 5 and loads the
        // tiles, thumbs and lamp images together.
        if (tilesImage == null && GameFlow.loadProgress == 5)
            tilesImage = Graphics.loadSprite("/g4_tiles");
        if (GameFlow.thumbsSprite == null && GameFlow.loadProgress == 5)
            GameFlow.thumbsSprite = Graphics.loadSprite("/thumbs");
        if (lampImage == null && GameFlow.loadProgress == 5)
            lampImage = Graphics.loadSprite("/g4_lamp");
        if (lamp2Image == null && GameFlow.loadProgress == 6)
            lamp2Image = Graphics.loadSprite("/g4_lamp2");
        if (animsImage == null && GameFlow.loadProgress == 7)
            animsImage = Graphics.loadSprite("/g4_anims");
        if (phooeyImage == null && GameFlow.loadProgress == 8)
            phooeyImage = Graphics.loadSprite("/g4_phooey");
        if (hitImage == null && GameFlow.loadProgress == 9)
            hitImage = Graphics.loadSprite("/g4_hit");
        if (maskImage == null && GameFlow.loadProgress == 10)
            maskImage = Graphics.loadSprite("/g4_mask");
        if (starsImage == null && GameFlow.loadProgress == 11)
            starsImage = Graphics.loadSprite("/g4_stars");
        // Steps 12 to 24 load nothing and only advance the bar; step 25 ends loading by moving to
        // state 47.
        if (GameFlow.loadProgress == 25) {
            GameFlow.needsRedraw = true;
            GameFlow.resetTextLayout();
            GameFlow.changeStateAndPop(47);
        }
    }

    static final void startLevel() {
        // Stops the first sound track and clears GameFlow.musicStarted before the splash is shown.
        Graphics.stopSound(GameFlow.soundTracks[0]);
        GameFlow.musicStarted = false;
        setAltMode(altMode);
        if (splashImage == null)
            splashImage = Graphics.loadSprite("/g4_insplash");
        if (GameFlow.needsRedraw)
            GameFlow.drawGameSplash(3, splashImage);
        // Setting active makes updateFrame show the intro dialog before the first round.
        active = true;
        lives = 3;
        // Alt mode always reads index 1 of Level.startLevels and Level.endMargins, while normal
        // mode reads index GameFlow.scaleMode; the +1 turns the start entry into the 1-based
        // levelIndex.
        if (altMode) {
            levelIndex = 1 + Level.startLevels[1];
            endMargin = Level.endMargins[1];
        } else {
            levelIndex = 1 + Level.startLevels[GameFlow.scaleMode];
            endMargin = Level.endMargins[GameFlow.scaleMode];
        }
        stepCount = 1;
        state = 1;
        GameFlow.stateChanging = false;
        // setupRound reads levelIndex, so it must come after the mode branch above; score and
        // lastScore are cleared after it.
        setupRound();
        lastScore = 0;
        score = 0;
        highScoreRank = -1;
        // Key 0x40 leaves to state 71; a confirm press clears loadProgress, pulseValue and the key
        // bits before moving to 48, so no check later in this call sees the press.
        if ((Graphics.keys & 0x40) != 0)
            GameFlow.changeStateAndPop(71);
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            GameFlow.loadProgress = 0;
            GameFlow.pulseValue = 0;
            Graphics.keys = 0;
            GameFlow.changeStateAndPop(48);
            GameFlow.resetTextLayout();
        }
    }

    static final void showPrompt() {
        if (GameFlow.needsRedraw) {
            Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, 0);
            GameFlow.drawSoftKeys(46, -1);
        }
        // Alt mode draws no text and confirms to 71; normal mode shows panel 41 once level 3 is
        // marked complete (otherwise panel 25) and confirms to 36.
        int nextState = 71;
        if (!altMode) {
            if (!GameFlow.levelCompleted[3])
                GameFlow.drawTextPanel(25, true, true);
            else
                GameFlow.drawTextPanel(41, true, true);
            nextState = 36;
        }
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            GameFlow.changeStateAndPop(nextState);
            GameFlow.needsRedraw = true;
            // Normal mode unlocks level 4 and marks level 3 done when the prompt is confirmed,
            // then saves.
            if (!altMode) {
                GameFlow.levelUnlocked[4] = true;
                GameFlow.levelCompleted[3] = true;
                Graphics.saveData(GameFlow.recordStoreName);
            }
        }
    }

    static final void handleSelection() {
        if (GameFlow.needsRedraw) {
            Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, 0);
            GameFlow.drawSoftKeys(46, -1);
        }
        // Name entry runs only in alt mode after a confirm found a slot; when drawNameEntry
        // returns true, the rank is reset to -1, so a later visit shows panel 35 again.
        if (highScoreRank != -1 && altMode) {
            GameFlow.needsRedraw = true;
            GameFlow.drawTextPanel(19, true, true);
            if (GameFlow.drawNameEntry(GameFlow.textBottom, 3, highScoreRank, score)) {
                GameFlow.resetTextLayout();
                GameFlow.setState(46);
                GameFlow.setState(42);
                highScoreRank = -1;
                GameFlow.needsRedraw = true;
            }
        } else {
            GameFlow.drawTextPanel(35, true, true);
            if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
                // A rank of -1, or normal mode, leaves at once to 46; otherwise the rank is kept,
                // and the next call enters name entry.
                highScoreRank = GameFlow.findScoreSlot(3, score);
                if (highScoreRank == -1 || !altMode) {
                    GameFlow.resetTextLayout();
                    GameFlow.changeStateAndPop(46);
                }
                GameFlow.needsRedraw = true;
            }
        }
    }

    static final void updateFrame() {
        if (active) {
            if (GameFlow.needsRedraw)
                Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, 0);
            // The dialog box starts 24 pixels in and 16 plus a line height down, is 156 wide, and
            // is inset by 14 plus a line height at top and bottom; the panel and soft keys follow,
            // and confirm is accepted, only once GameFlow.layoutActive is false.
            GameFlow.drawDialogAnimated(GameFlow.dialogText, 24, 16 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (14 + GameFlow.currentFont.lineHeight), true);
            if (!GameFlow.layoutActive) {
                GameFlow.drawTextPanel(24, true);
                GameFlow.drawSoftKeys(46, -1);
            }
            if (!GameFlow.layoutActive && ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0)) {
                active = false;
                GameFlow.needsRedraw = true;
            }
        } else {
            switch (state) {
                case 1:
                    // A blank screen for a wait of 10, then state 2.
                    Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, 0);
                    setStateAfterDelay(2, 10);
                    LevelController.drawLives(lives, false);
                    LevelController.drawValue(score, altMode);
                    break;
                case 2:
                    // Show time before the wipe: 40, or in alt mode 40 - stepCount / 5 with a
                    // floor of 20; for example, stepCount 52 gives 40 - 10 = 30, and from
                    // stepCount 100 on it stays 20.
                    int delay = 40;
                    if (altMode) {
                        delay = 40 - stepCount / 5;
                    }
                    if (delay < 20) {
                        delay = 20;
                    }
                    drawGrid();
                    drawBoard(false, false);
                    setStateAfterDelay(3, delay);
                    LevelController.drawLives(lives, false);
                    LevelController.drawValue(score, altMode);
                    break;
                case 3:
                    drawGrid();
                    drawBoard(false, false);
                    // The board stays visible under the mask while the wipe runs forward to full
                    // black; then the hint screen, state 9, follows.
                    scrollTransition(true, 9);
                    LevelController.drawLives(lives, false);
                    LevelController.drawValue(score, altMode);
                    break;
                case 4:
                    Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, 0);
                    // Input phase: only placeholders are drawn, handleInput turns presses into
                    // taps, and updateCells animates and scores them; the wait of 120 ends in
                    // state 6 unless updateCells shortens it.
                    drawCells();
                    setStateAfterDelay(6, 120);
                    updateCells();
                    LevelController.drawLives(lives, false);
                    LevelController.drawValue(score, altMode);
                    endFrame();
                    break;
                case 5:
                    // transitionCounter is already -1 here, so the mask sits off screen and
                    // scrollTransition only keeps state 5; setStateAfterDelay must run after it,
                    // or its move to 8 would be overwritten with 5.
                    visible = true;
                    drawGrid();
                    drawBoard(false, true);
                    scrollTransition(false, 5);
                    setStateAfterDelay(8, 60);
                    LevelController.drawLives(lives, false);
                    LevelController.drawValue(score, altMode);
                    // A key skips the rest of the wait; the count is cleared and messages are
                    // built here because the delayed path that would do both is bypassed.
                    if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
                        state = 8;
                        waitTimer = 0;
                        buildMessages();
                    }
                    endFrame();
                    break;
                case 6:
                    // Wipes back over the board, now showing tapped cells, and counts
                    // transitionCounter down from 5 to -1 before state 5.
                    drawGrid();
                    drawBoard(false, true);
                    scrollTransition(false, 5);
                    LevelController.drawLives(lives, false);
                    LevelController.drawValue(score, altMode);
                    endFrame();
                    break;
                case 7:
                    if (GameFlow.needsRedraw)
                        Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, 0);
                    // In alt mode the last playable row is the final one of Level.roundCells;
                    // normal mode stops endMargin rows earlier.
                    int lastLevel;
                    if (altMode)
                        lastLevel = Level.roundCells.length - 1;
                    else
                        lastLevel = Level.roundCells.length - endMargin - 1;
                    int thumbWidth;
                    // levelIndex was already advanced by a win in buildMessages. Alt mode steps
                    // back five levels, and the results show once levelIndex is below lastLevel;
                    // normal mode resets the level, leaves to state 50 and sets stepCount to 0.
                    if (levelIndex >= lastLevel) {
                        if (altMode)
                            levelIndex -= 5;
                        else {
                            levelIndex = 1 + Level.startLevels[GameFlow.scaleMode];
                            GameFlow.changeStateAndPop(50);
                            stepCount = 0;
                        }
                    } else {
                        GameFlow.drawTextPanel(34, true, true);
                        // Thumbs holds three frames side by side, so one frame is a third of its
                        // width.
                        thumbWidth = GameFlow.thumbsSprite.width / 3;
                        if (zeroLabelLine != 0) {
                            // The icon's y centres on the label's dialog line: half a line height
                            // plus the text top plus line * lineHeight, minus half the icon height
                            // (10 of 21). Its x places it left of the label, which is centred at
                            // 88, with a line height of gap.
                            Graphics.drawImage(tilesImage, 88 - (zeroLabelWidth >> 1) - 26 - GameFlow.currentFont.lineHeight, (GameFlow.currentFont.lineHeight >> 1) + GameFlow.getTextTop() + zeroLabelLine * GameFlow.currentFont.lineHeight - 10, 26, 21, 54, 96, 0);
                            Graphics.drawImage(GameFlow.thumbsSprite, 88 + (zeroLabelWidth >> 1) + GameFlow.currentFont.lineHeight, (GameFlow.currentFont.lineHeight >> 1) + GameFlow.getTextTop() + zeroLabelLine * GameFlow.currentFont.lineHeight - (GameFlow.thumbsSprite.height >> 1), thumbWidth, GameFlow.thumbsSprite.height, zeroIconFrame * thumbWidth, 0, 0);
                        }
                        if (threeLabelLine != 0) {
                            Graphics.drawImage(tilesImage, 88 - (threeLabelWidth >> 1) - 22 - GameFlow.currentFont.lineHeight, (GameFlow.currentFont.lineHeight >> 1) + GameFlow.getTextTop() + threeLabelLine * GameFlow.currentFont.lineHeight - 16, 22, 32, 32, 96, 0);
                            Graphics.drawImage(GameFlow.thumbsSprite, 88 + (threeLabelWidth >> 1) + GameFlow.currentFont.lineHeight, (GameFlow.currentFont.lineHeight >> 1) + GameFlow.getTextTop() + threeLabelLine * GameFlow.currentFont.lineHeight - (GameFlow.thumbsSprite.height >> 1), thumbWidth, GameFlow.thumbsSprite.height, threeIconFrame * thumbWidth, 0, 0);
                        }
                        GameFlow.drawSoftKeys(46, -1);
                        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
                            // While lives remain, confirm starts a new round from state 1 (a
                            // failed round already lost its life in buildMessages); otherwise it
                            // goes to 49.
                            if (lives > 0) {
                                state = 1;
                                setupRound();
                            } else {
                                GameFlow.changeStateAndPop(49);
                            }
                        }
                    }
                    break;
                case 8:
                    // Wipes forward again from -1: six increments bring the counter to 5, and the
                    // seventh call moves to results state 7.
                    drawGrid();
                    drawBoard(false, true);
                    scrollTransition(true, 7);
                    endFrame();
                    break;
                case 9:
                    // The black fill, placeholders and hints are drawn only while
                    // GameFlow.needsRedraw is set; confirm moves to input state 4.
                    if (GameFlow.needsRedraw) {
                        Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -16777216);
                        drawCells();
                        drawHints();
                    }
                    GameFlow.drawSoftKeys(46, -1);
                    if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0)
                        state = 4;
            }
            // Runs on every board-state call but acts only in state 4.
            handleInput(true);
        }
    }

    static final void endFrame() {
        // Shared tail of the board states: draws soft key label 29 with -1 as the first argument,
        // and sends key 0x40 to state 74.
        GameFlow.drawSoftKeys(-1, 29);
        if ((Graphics.keys & 0x40) != 0)
            GameFlow.setState(74);
    }

    // Maps the pressed key to one of the eight outer cells
    static final void handleInput(boolean enabled) {
        // The else-if chain handles at most one cell per call, with the first matching mask
        // winning; no mask maps to cell 4, so the centre is never tapped.
        if (state == 4)
            if ((Graphics.keys & 0x1000) != 0)
                tapCell(0);
            else if ((Graphics.keys & 0x2001) != 0)
                tapCell(1);
            else if ((Graphics.keys & 0x4000) != 0)
                tapCell(2);
            else if ((Graphics.keys & 0x8004) != 0)
                tapCell(3);
            else if ((Graphics.keys & 0x20008) != 0)
                tapCell(5);
            else if ((Graphics.keys & 0x40000) != 0)
                tapCell(6);
            else if ((Graphics.keys & 0x80002) != 0)
                tapCell(7);
            else if ((Graphics.keys & 0x100000) != 0)
                tapCell(8);
    }

    static final void tapCell(int cell) {
        // Empty cells and cells that already have a result ignore taps; a tap on a cell that is
        // still animating restarts its countdown at 5 and adds another hit.
        if (cellTypes[cell] != -1 && cellDone[cell] == 0) {
            cellStates[cell] = 5;
            cellHits[cell]++;
            Graphics.playSound(GameFlow.soundTracks[1], 1);
            if (GameFlow.randomInt(10) < 5)
                cellFlags[cell] = true;
        }
    }

    static final void drawScorePanel() {
        if (GameFlow.needsRedraw) {
            Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, 0);
            GameFlow.drawSoftKeys(46, -1);
        }
        // Shows the high-score table for the same 3 that handleSelection passes; confirm returns
        // through GameFlow.goBack.
        int top = GameFlow.getTextTop();
        GameFlow.drawPanel(GameFlow.getMargin(), top);
        GameFlow.drawHighScores(88, top, 3);
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0)
            GameFlow.goBack();
    }

    static final void drawGrid() {
        // Tiles are 48 pixels and are placed at x 16, 64, 112 and y 38, 86, 134, so the grid spans
        // 16 to 160 by 38 to 182.
        if (!visible) {
            Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, 0);
        } else {
            for (int row = -1; row < 2; row++) {
                for (int column = -1; column < 2; column++) {
                    if (gridMask[(row + 1) * 3 + column + 1])
                        Graphics.drawImage(tilesImage, 64 + column * 48, 86 + row * 48, 48, 48, 32, 0, 0);
                    else
                        Graphics.drawImage(tilesImage, 64 + column * 48, 86 + row * 48, 48, 48, 32, 48, 0);
                }
            }
            // The frame strips then cover y 6 to 38 and 182 to 214, plus the 16-pixel sides at x 0
            // and 160, with the right side drawn with transform 1.
            Graphics.drawImage(tilesImage, 0, 6, 88, 32, 80, 0, 0);
            Graphics.drawImage(tilesImage, 88, 6, 88, 32, 80, 32, 0);
            Graphics.drawImage(tilesImage, 0, 182, 88, 32, 80, 64, 0);
            Graphics.drawImage(tilesImage, 88, 182, 88, 32, 80, 96, 0);
            Graphics.drawImage(tilesImage, 0, 6, 16, 104, 0, 0, 0);
            Graphics.drawImage(tilesImage, 0, 110, 16, 104, 16, 0, 0);
            Graphics.drawImage(tilesImage, 160, 6, 16, 104, 0, 0, 1);
            Graphics.drawImage(tilesImage, 160, 110, 16, 104, 16, 0, 1);
        }
    }

    static final void drawLamp() {
        // Hidden during input (state 4); lamp2Image is drawn at x 146, and the second half of
        // lampImage just left of it.
        if (state != 4 && visible) {
            Graphics.drawImage(lamp2Image, 146, 0, lamp2Image.width, lamp2Image.height, 0, 0, 0);
            int lampFrame = visible ? 1 : 0;
            Graphics.drawImage(lampImage, 146 - lampImage.width, 0, lampImage.width, lampImage.height >> 1, 0, lampFrame * (lampImage.height >> 1), 0);
        }
    }

    static final void updateCells() {
        // Hit sprites centre on x 44 * (column + 1) and y 55 * (row + 1); for example, cell 5 (row
        // 1, column 2) is at (132, 110), with the 41-wide sprite drawn from x 112.
        for (int cell = 0; cell < cellStates.length; cell++) {
            int frame;
            if ((frame = cellStates[cell]) != 0) {
                frame--;
                int column = cell % 3;
                int row = cell / 3;
                int centerX = 44 * (column + 1);
                int centerY = 55 * (row + 1);
                int height;
                int sourceY;
                if (cellFlags[cell]) {
                    height = 41;
                    sourceY = 0;
                } else {
                    height = 31;
                    sourceY = 41;
                }
                Graphics.drawImage(hitImage, centerX - 20 + offsetX[frame], centerY - (height >> 1) + offsetY[frame], 41, height, 0, sourceY, 0);
                // A frame advances only when animTimer is 1, which after the first countdown from
                // 10 happens every second call; a tap at 5 shows frames 4 down to 0 and gets its
                // result on the fifth advance.
                if (animTimer == 1) {
                    cellStates[cell] = (short) frame;
                    if (frame == 0) {
                        // A finished cell gets 2 while the quota for its type (zeroQuota for type
                        // 0, threeQuota for type 3) still has room, and 1 otherwise; any other type
                        // always gets 1. The value is later used as the thumbs frame in drawCells.
                        int result = 1;
                        if (cellTypes[cell] == 0)
                            if (zeroQuota > 0) {
                                zeroQuota--;
                                result = 2;
                            } else {
                                result = 1;
                            }
                        if (cellTypes[cell] == 3)
                            if (threeQuota > 0) {
                                threeQuota--;
                                result = 2;
                            } else {
                                result = 1;
                            }
                        cellDone[cell] = (short) result;
                        // A result of 1, or both quotas used up, cuts a longer input wait to 5, so
                        // state 6 follows on the fourth call of setStateAfterDelay after that.
                        if ((result == 1 || threeQuota == 0 && zeroQuota == 0) && waitTimer > 5)
                            waitTimer = 5;
                    }
                }
            }
        }
        // From 10 the sequence is 9 down to 1, then 0 wraps to 2, and it then alternates 1, 2, 1.
        animTimer = --animTimer <= 0 ? (short) 2 : animTimer;
    }

    static final void drawBoard(boolean animate, boolean showHits) {
        if (animate && frameTimer == 1) {
            slideTimer--;
            if (slideTimer < -slideLimit) {
                slideTimer = 8;
                state = 2;
            }
            frameTimer = 4;
        }
        frameTimer = frameTimer == 0 ? 0 : --frameTimer;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int flip = 0;
                int frameRow = 0;
                // Cell centres are x 40, 88, 136 and y 52, 100, 148; each 64x64 frame comes from
                // column type * 64 and row frameRow * 64 of animsImage.
                int x = 88 + (column - 1) * 48;
                int y = 110 + (row - 1) * 48 - 10;
                int shiftX = 0;
                int shiftY = 0;
                int cell = 3 * row + column;
                short type = cellTypes[cell];
                // Frame row 0 is for the top row, 1 for the side cells (cell 3 mirrored with
                // transform 1) and 2 for the bottom row; row 3 replaces them for tapped cells when
                // showHits is set.
                switch (cell) {
                    case 0:
                        frameRow = 0;
                        break;
                    case 1:
                        frameRow = 0;
                        break;
                    case 2:
                        frameRow = 0;
                        break;
                    case 3:
                        frameRow = 1;
                        flip = 1;
                        break;
                    case 5:
                        frameRow = 1;
                        break;
                    case 6:
                        frameRow = 2;
                        break;
                    case 7:
                        frameRow = 2;
                        break;
                    case 8:
                        frameRow = 2;
                }
                if (cell != 4 && visible && type != -1) {
                    if (showHits && cellHits[cell] != 0)
                        frameRow = 3;
                    Graphics.drawImage(animsImage, x - 32 + shiftX, y - 32 + shiftY, 64, 64, type * 64, frameRow * 64, flip);
                    if (showHits && cellHits[cell] != 0) {
                        int starFrame = 0;
                        if (!blinkOn)
                            starFrame = 1;
                        Graphics.drawImage(starsImage, x - (starsImage.width >> 1) + shiftX, y - (starsImage.height >> 0) + shiftY, starsImage.width, starsImage.height >> 1, 0, starFrame * (starsImage.height >> 1), 0);
                    }
                }
                if (cell == 4 && visible)
                    Graphics.drawImage(phooeyImage, x - 32, y - 32, 64, 64, 0, 0, 0);
                // The lamp is drawn right after cell 6, so it lies over cells 0 to 6 and under
                // cells 7 and 8 where they overlap.
                if (column == 0 && row == 2)
                    drawLamp();
            }
        }
        // blinkTimer counts 5 down to 0 and wraps from -1 back to 5, so blinkOn flips once every
        // six calls, when the timer reads 1.
        blinkTimer--;
        if (blinkTimer < 0)
            blinkTimer = 5;
        if (blinkTimer == 1)
            blinkOn = !blinkOn;
    }

    /**
     * Wipes with the mask centred at (minX, maxY) plus transitionCounter steps, blacking out the
     * screen below and left of it. Forward runs the counter up to 5 (centre 220,-55, all black)
     * before switching; backward runs it down to -1 (centre -44,275, off screen).
     */
    static final void scrollTransition(boolean forward, int nextState) {
        // For example, counter 2 puts the centre at (0 + 88, 220 - 110) = (88, 110). Forward from
        // 0 takes five increments and switches on the sixth call; backward from 5 takes six
        // decrements to -1 and switches on the seventh.
        int cx = minX + transitionCounter * stepDeltaX;
        int cy = maxY + transitionCounter * stepDeltaY;
        int left = cx - (maskImage.width >> 1);
        int bottom = cy + (maskImage.height >> 1);
        Graphics.drawImage(maskImage, left, cy - (maskImage.height >> 1), maskImage.width, maskImage.height, 0, 0, 0);
        if (bottom < Graphics.HEIGHT)
            Graphics.fillRect(0, bottom, Graphics.WIDTH, Graphics.HEIGHT, -16777216);
        if (left > 0)
            Graphics.fillRect(0, 0, left, Graphics.HEIGHT, -16777216);
        if (forward) {
            if (transitionCounter <= 4)
                transitionCounter++;
            else
                state = nextState;
        } else if (transitionCounter >= 0)
            transitionCounter--;
        else
            state = nextState;
    }

    static final void setStateAfterDelay(int nextState, int delay) {
        // A wait starts only when none is running, so the delay passed on later calls is ignored
        // until it ends; the switch happens on the call that brings waitTimer to 1, so delay 10
        // switches on the ninth call.
        if (waitTimer <= 0)
            waitTimer = delay;
        waitTimer--;
        if (waitTimer <= 1) {
            GameFlow.needsRedraw = true;
            state = nextState;
            waitTimer = 0;
            // Entering 3 clears the round's taps and results but keeps cellTypes and restarts the
            // wipe at 0; entering 7 or 8 builds the result text once.
            switch (nextState) {
                case 1:
                    visible = true;
                    frameTimer = 4;
                    break;
                case 3:
                    resetCells(true);
                    transitionCounter = 0;
                    break;
                case 7:
                case 8:
                    buildMessages();
                    break;
                default:
                    break;
            }
        }
    }

    static final void setupRound() {
        // Each roundCells row holds, in order, the count of type 1, type 0 and type 3 cells;
        // levelIndex is 1-based.
        short oneTotal = Level.roundCells[levelIndex - 1][0];
        short zeroTotal = Level.roundCells[levelIndex - 1][1];
        short threeTotal = Level.roundCells[levelIndex - 1][2];
        resetCells(false);
        // Placement order is type 0, then 3, then 1; the three counts together must fit in the
        // eight outer cells, because placeCell keeps drawing until it finds a free one.
        for (int i = 0; i < zeroTotal; i++)
            placeCell((short) 0);
        for (int i = 0; i < threeTotal; i++)
            placeCell((short) 3);
        for (int i = 0; i < oneTotal; i++)
            placeCell((short) 1);
        GameFlow.randomInt(4);
        // Each target is its total minus GameFlow.randomInt(2), floored at zero. If both end at
        // zero, one target of 1 is forced: on type 0 when any type-0 cell exists, otherwise on
        // type 3. For example, totals 1 and 0 with both draws returning 1 give 0 and 0, so
        // zeroTarget becomes 1.
        zeroTarget = zeroTotal - GameFlow.randomInt(2);
        threeTarget = threeTotal - GameFlow.randomInt(2);
        if (zeroTarget < 0)
            zeroTarget = 0;
        if (threeTarget < 0)
            threeTarget = 0;
        if (zeroTarget <= 0 && threeTarget <= 0)
            if (zeroTotal != 0) {
                zeroTarget = 1;
                threeTarget = 0;
            } else {
                threeTarget = 1;
                zeroTarget = 0;
            }
        // zeroQuota and threeQuota are the quotas that updateCells consumes as cells finish;
        // zeroTarget and threeTarget stay fixed for scoring.
        zeroQuota = zeroTarget;
        threeQuota = threeTarget;
    }

    // Puts the type into a random free cell other than the center
    static final void placeCell(short type) {
        int placed = 0;
        int attempts = 0;
        while (placed == 0) {
            attempts++;
            int cell;
            // The index comes from GameFlow.randomInt(cellTypes.length); a taken cell or the
            // centre simply costs another draw.
            if ((cell = GameFlow.randomInt(cellTypes.length)) != 4 && cellTypes[cell] == -1) {
                cellTypes[cell] = type;
                placed = 1;
            }
            if (attempts % 1000 == 0)
                ;
        }
    }

    /**
     * With keepTypes true (entering state 3), the shown layout is kept for input; with false
     * (setupRound), every cell, including the centre, is set to -1.
     */
    static final void resetCells(boolean keepTypes) {
        for (int i = 0; i < cellStates.length; i++) {
            cellStates[i] = 0;
            cellHits[i] = 0;
            cellDone[i] = 0;
            cellFlags[i] = false;
            if (!keepTypes)
                cellTypes[i] = -1;
        }
    }

    static final void buildMessages() {
        // dialogText[34] is the text that state 7 shows; it is blanked first so no lines from the
        // previous round remain.
        for (int i = 0; i < GameFlow.dialogText[34].length; i++)
            GameFlow.dialogText[34][i] = "";
        countCells();
        int found = threeHitCount + zeroHitCount;
        lastScore = score;
        int line = 0;
        zeroLabelLine = 0;
        threeLabelLine = 0;
        // Success needs the exact target counts: tapping an extra type-0 cell fails just as
        // missing one does, and any tapped type-1 cell fails.
        if (zeroTarget == zeroHitCount && threeTarget == threeHitCount && oneHitCount == 0) {
            // For example, targets 2 and 1 all tapped give found 3, which adds 3 *
            // GameFlow.scaleByMode(1000).
            score += found * GameFlow.scaleByMode(1000);
            GameFlow.dialogText[34][line++] = "";
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(GameFlow.textTable[99][0]);
            GameFlow.dialogText[34][line++] = Graphics.textBuffer.toString();
            GameFlow.dialogText[34][line++] = "";
            if (altMode) {
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(GameFlow.textTable[26][0]);
                Graphics.textBuffer.append(new StringBuffer().append(" ").append(lastScore).toString());
                GameFlow.dialogText[34][line++] = Graphics.textBuffer.toString();
                GameFlow.dialogText[34][line++] = "";
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(GameFlow.textTable[96][0]);
                Graphics.textBuffer.append(new StringBuffer().append(" ").append(found).append(" X ").append(GameFlow.scaleByMode(1000)).toString());
                GameFlow.dialogText[34][line++] = Graphics.textBuffer.toString();
                GameFlow.dialogText[34][line++] = "";
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(GameFlow.textTable[27][0]);
                Graphics.textBuffer.append(new StringBuffer().append(" ").append(score).toString());
                GameFlow.dialogText[34][line++] = Graphics.textBuffer.toString();
                GameFlow.dialogText[34][line++] = "";
                Graphics.textBuffer.setLength(0);
            }
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(GameFlow.textTable[108][0]);
            GameFlow.dialogText[34][line++] = Graphics.textBuffer.toString();
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(GameFlow.textTable[21][0]);
            // stepCount + 1 is printed before the increment below, so the text carries the number
            // of the coming round.
            Graphics.textBuffer.append(new StringBuffer().append(" ").append(stepCount + 1).toString());
            GameFlow.dialogText[34][line++] = Graphics.textBuffer.toString();
            GameFlow.dialogText[34][line++] = "";
            levelIndex++;
            stepCount++;
        } else {
            // A failed round loses a life here, before state 7 checks lives.
            lives--;
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(GameFlow.textTable[101][0]);
            GameFlow.dialogText[34][line++] = "";
            GameFlow.dialogText[34][line++] = Graphics.textBuffer.toString();
            GameFlow.dialogText[34][line++] = "";
            if (zeroTarget != zeroHitCount && zeroTarget != 0) {
                GameFlow.dialogText[34][line++] = "";
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(new StringBuffer().append("X ").append(zeroTarget).toString());
                // zeroLabelLine is the dialog line where the type-0 icon and thumb are drawn
                // in state 7; zero means no icon.
                zeroLabelLine = 4;
                zeroLabelWidth = Graphics.textWidth(GameFlow.smallFont);
                zeroIconFrame = 1;
                GameFlow.dialogText[34][line++] = Graphics.textBuffer.toString();
                GameFlow.dialogText[34][line++] = "";
            }
            if (threeTarget != threeHitCount && threeTarget != 0) {
                GameFlow.dialogText[34][line++] = "";
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(new StringBuffer().append("X ").append(threeTarget).toString());
                // This line depends on whether the type-0 block came first: 7 after it, 4 without
                // it.
                threeLabelLine = line;
                threeLabelWidth = Graphics.textWidth(GameFlow.smallFont);
                threeIconFrame = 1;
                GameFlow.dialogText[34][line++] = Graphics.textBuffer.toString();
                GameFlow.dialogText[34][line++] = "";
            }
            if (oneHitCount != 0) {
                GameFlow.dialogText[34][line++] = "";
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(GameFlow.textTable[97][0]);
                GameFlow.dialogText[34][line++] = Graphics.textBuffer.toString();
            }
            if (lives > 0) {
                GameFlow.dialogText[34][line++] = "";
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(GameFlow.textTable[98][0]);
                Graphics.textBuffer.append(lives);
                GameFlow.dialogText[34][line++] = Graphics.textBuffer.toString();
            }
        }
        if (line < 15)
            for (int i = 0; i < 15 - line - 1; i++)
                GameFlow.dialogText[34][line + i] = "";
        GameFlow.resetTextLayout();
    }

    static final void drawCells() {
        // cellNumber is 1-based (1 to 9), so the nine-entry arrays use cellNumber - 1 while
        // levelRows and frameOffsets take it directly; square 5, the centre, gets no fill or
        // marker.
        int thumbWidth = GameFlow.thumbsSprite.width / 3;
        for (int row = -1; row < 2; row++) {
            for (int column = -1; column < 2; column++) {
                int offsetRow = row * 48;
                int offsetColumn = column * 48;
                int cellNumber;
                if ((cellNumber = (row + 1) * 3 + (column + 1) + 1) != 5) {
                    // The grey 46-pixel fill sits one pixel inside each 48-pixel square, and the
                    // marker is centred near its middle.
                    Graphics.fillRect(65 + offsetColumn, 87 + offsetRow, 46, 46, 3355443);
                    if (cellDone[cellNumber - 1] == 0)
                        Graphics.drawImage(tilesImage, 88 + offsetColumn - 2, 110 + offsetRow - 3, 5, 6, 0 + levelRows[cellNumber] * 5, 104 + frameOffsets[cellNumber] * 6, 0);
                }
                // A finished cell shows thumbs frame cellDone centred in its square, (48 -
                // thumbWidth) >> 1 pixels in from the left.
                if (cellDone[cellNumber - 1] != 0)
                    Graphics.drawImage(GameFlow.thumbsSprite, (48 - thumbWidth >> 1) + 64 + offsetColumn, (48 - GameFlow.thumbsSprite.height >> 1) + 86 + offsetRow, thumbWidth, GameFlow.thumbsSprite.height, cellDone[cellNumber - 1] * thumbWidth, 0, 0);
            }
        }
    }

    static final void countCells() {
        totalCells = 0;
        oneHitCount = 0;
        threeHitCount = 0;
        zeroHitCount = 0;
        for (int i = 0; i < cellTypes.length; i++) {
            short type = cellTypes[i];
            short hits = cellHits[i];
            // Type-0 and type-3 cells add to totalCells whether tapped or not; type-1 cells count
            // only when tapped, and empty cells are skipped.
            if (type == 0) {
                if (hits != 0)
                    zeroHitCount++;
                totalCells++;
            } else if (type == 3) {
                if (hits != 0)
                    threeHitCount++;
                totalCells++;
            } else if (type == 1 && hits != 0)
                oneHitCount++;
        }
    }

    static final void drawHints() {
        // Under panel 36, draws one "X n" line for each non-zero target, with its type icon to the
        // left using the same tilesImage regions as state 7; the second line moves 29 pixels lower
        // only when the first was drawn.
        GameFlow.drawTextPanel(36, true, true);
        int y = GameFlow.textBottom;
        if (zeroTarget != 0) {
            TextFont.alignment = 0;
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(new StringBuffer().append("X ").append(zeroTarget).toString());
            Graphics.drawText(GameFlow.currentFont, 88, y);
            Graphics.drawImage(tilesImage, 62 - GameFlow.currentFont.lineHeight, y - 10, 26, 21, 54, 96, 0);
            y += 29;
        }
        if (threeTarget != 0) {
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(new StringBuffer().append("X ").append(threeTarget).toString());
            Graphics.drawText(GameFlow.currentFont, 88, y);
            Graphics.drawImage(tilesImage, 66 - GameFlow.currentFont.lineHeight, y - 16, 22, 32, 32, 96, 0);
        }
    }
}
