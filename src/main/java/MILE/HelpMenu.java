/*
 * Runs a lane-crossing game in which the player steps a character up a stack of 32-pixel lanes
 * past moving objects. The character rides type 0 objects across lane types 7 and 8, collects type
 * 4 items, and loses a life when hit or when it lands in lanes 7 or 8 with nothing to ride. All
 * state is in static fields shared with GameFlow, Graphics, Level and LevelController. start,
 * loadResources, the dialog screens and update each do one frame of work and move on by passing a
 * state number to GameFlow. In play, update runs drawTiles, updatePlayer, drawThief, updateObjects
 * and readInput in that order. Object records from loadObjects are indexed by level - 1 and move
 * in place each frame, while laneMap is indexed by level.
 */
package MILE;

import java.io.DataInputStream;
import java.io.InputStream;

final class HelpMenu {
    /**
     * Selects the lane map, the data offset in loadObjects and the difficulty. It also decides
     * whether finishing the last level loops back to level 1 or ends the game.
     */
    static boolean bonusMode = false;
    static boolean showingIntro = false;
    static int score = 0;
    static int level = 1;
    static int difficulty;
    static int lives;
    /**
     * Vertical pixel shift added to every sprite drawn here; checkLevelEnd resets it to 0 when it
     * advances to a level that is not the final one.
     */
    static int yOffset = 0;
    /**
     * Centre of the player's cell. Its lane row is (playerY + 21) / 32, so 168 gives row 5 and 8
     * gives row 0.
     */
    static int playerX = 88;
    static int playerY = 176;
    static Sprite splashSprite;
    static Sprite tilesSprite;
    static Sprite animsSprite;
    static Sprite objectsSprite;
    static Sprite thiefSprite;
    // Per level: {type, speed, x, row, direction} for every object
    static short[][][] objects;
    /**
     * One row per level, holding lane types from top to bottom. drawTiles rewrites entries 7 and 8
     * in place and borrows level - 1's row to fill short screens.
     */
    static short[][] laneMap;
    /**
     * Slot returned by GameFlow.findScoreSlot, or -1 when no entry is pending.
     */
    static int highScoreRank = -1;
    /**
     * Counts 7 down to 0 and wraps, so blinkFrame toggles once every 8 updateObjects calls.
     */
    static int blinkTimer = 0;
    static int blinkFrame = 0;
    /**
     * Set by updateObjects when an object overlaps the 32-pixel probe box above or below the
     * player; readInput reads them later in the same frame.
     */
    static boolean blockedUp;
    static boolean blockedDown;
    /**
     * Shared across every row and every call, so the swap fires on every seventh animateTile call,
     * not once per row.
     */
    static int tileSwapCounter = 0;
    static int mapX = 0;
    /**
     * 0 idle, 1 and 2 step up or down, 3 and 4 step left or right, 5 and 6 step up or down into or
     * out of lanes 7 or 8, 7 the failure animation that costs a life, 8 riding, 9 and 10 hit.
     */
    static int playerState = 0;
    /**
     * Copy of playerState taken at the start of each game frame so updateObjects can tell a
     * sideways step that just ran into an object.
     */
    static int previousState;
    static int animFrame = 0;
    static int animDelay = 0;
    /**
     * Pixel offsets of the character from playerX and playerY while a step animation runs;
     * updatePlayer scales them by 8 each frame.
     */
    static int offsetX = 0;
    static int offsetY = 0;
    /**
     * Cell in the anims sheet, which has three 42-pixel columns, so frame 4 is taken from (42,
     * 42).
     */
    static int playerFrame = 3;
    static int playerFlip = 0;
    /**
     * Index into objects[level - 1] of the object being ridden in state 8.
     */
    static int riddenObject = 0;
    static boolean stunned = false;
    static int thiefX;
    static int thiefY;
    static short thiefDelay = 0;
    static short thiefFrame = 0;
    // Each popup: {remaining frames, x, y}
    static short[][] popups = new short[3][3];

    /**
     * Reads numbers.dat as 10 levels, each a short count followed by count records of five shorts.
     * Field 2 is scaled by a factor chosen by the record's field 0, which has already been read.
     * If reading fails, the remaining levels stay null.
     */
    static final short[][][] loadObjects(boolean bonus) {
        int skip = 0;
        if (bonus) {
            // Bonus data sits after the normal data, so its start is reached by skipping a fixed
            // byte count.
            skip = 580;
        }
        short[][][] levels = new short[10][][];
        InputStream numbers = null;
        try {
            numbers = Graphics.openStream("/numbers.dat");
            DataInputStream dis = new DataInputStream(numbers);
            dis.skipBytes(skip);
            for (int i = 0; i < 10; i++) {
                short count = dis.readShort();
                short[][] records = new short[count][5];
                for (int record = 0; record < count; record++) {
                    for (int field = 0; field < 5; field++) {
                        short value = dis.readShort();
                        // Scales the stored x by a per-type factor; for example, type 1 stored as
                        // 2 becomes 194.
                        if (field == 2) {
                            switch (records[record][0]) {
                                case 0:
                                    value *= 64;
                                    break;
                                case 1:
                                    value *= 97;
                                    break;
                                case 2:
                                    value *= 77;
                                    break;
                                case 3:
                                    value *= 117;
                                    break;
                                case 4:
                                    value *= 62;
                                    break;
                                default:
                                    break;
                            }
                        }
                        records[record][field] = value;
                        System.out.print(" " + value);
                    }
                }
                levels[i] = records;
            }
        } catch (Exception exception) {}
        try {
            // Closed in its own try, so a failed open that left numbers null is also absorbed
            // here.
            numbers.close();
        } catch (Exception exception) {}
        return levels;
    }

    /**
     * Switches laneMap between the two stage maps. Bonus mode always plays at difficulty 1, while
     * the normal mode takes GameFlow.scaleMode.
     */
    static final void setupMode(boolean bonus) {
        bonusMode = bonus;
        if (bonusMode) {
            laneMap = Level.bonusStageMap;
            difficulty = 1;
        } else {
            laneMap = Level.normalStageMap;
            difficulty = GameFlow.scaleMode;
        }
        // Starts the player at the bottom-centre cell with the tile grid shifted 24 pixels left,
        // so the seven 32-pixel columns span -24 to 200.
        playerX = 88;
        playerY = 168;
        mapX = -24;
        resetThief();
    }

    /**
     * Performs one loading step per call. Each asset loads only at its own progress count, which
     * spreads the work across calls, and an asset kept from an earlier game is skipped because of
     * its null check.
     */
    static final void loadResources() {
        GameFlow.needsRedraw = true;
        GameFlow.loadProgress++;
        GameFlow.drawLoadingBar(20);
        if (tilesSprite == null && GameFlow.loadProgress == 5) {
            tilesSprite = Graphics.loadSprite("/g5_tiles");
        }
        if (animsSprite == null && GameFlow.loadProgress == 6) {
            animsSprite = Graphics.loadSprite("/g5_anims");
        }
        if (objectsSprite == null && GameFlow.loadProgress == 7) {
            objectsSprite = Graphics.loadSprite("/g5_obj");
        }
        if (thiefSprite == null && GameFlow.loadProgress == 8) {
            thiefSprite = Graphics.loadSprite("/g5_thief");
        }
        if (Stage.starsImage == null && GameFlow.loadProgress == 9) {
            Stage.starsImage = Graphics.loadSprite("/g2_stars");
        }
        if (GameFlow.soundTracks[1] == null && GameFlow.loadProgress == 12) {
            GameFlow.soundTracks[1] = Graphics.loadSound(Level.trackNames[1]);
        }
        // Objects are reloaded on every entry, unlike the sprites, so positions and collected
        // items start fresh for the current mode.
        if (GameFlow.loadProgress == 12) {
            objects = loadObjects(bonusMode);
        }
        // At count 25 loading is finished and control passes to state 52.
        if (GameFlow.loadProgress == 25) {
            GameFlow.resetTextLayout();
            GameFlow.changeStateAndPop(52);
        }
    }

    /**
     * Prepares a new run: it stops track 0, reapplies the current mode and resets level, lives,
     * score and player animation. It then waits for a key, either leaving through state 71 or
     * resetting the load counter and going to state 53.
     */
    static final void start() {
        Graphics.stopSound(GameFlow.soundTracks[0]);
        GameFlow.musicStarted = false;
        setupMode(bonusMode);
        if (splashSprite == null) {
            splashSprite = Graphics.loadSprite("/g5_insplash");
        }
        if (GameFlow.needsRedraw) {
            GameFlow.drawGameSplash(4, splashSprite);
        }
        showingIntro = true;
        level = 1;
        lives = 3;
        score = 0;
        highScoreRank = -1;
        playerState = 0;
        playerFrame = 3;
        animFrame = 0;
        GameFlow.stateChanging = false;
        if ((Graphics.keys & 0x40) != 0) {
            GameFlow.changeStateAndPop(71);
        }
        // Load progress is zeroed here because loadResources tests exact counts, so it must count
        // up from 0 again.
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            GameFlow.loadProgress = 0;
            GameFlow.pulseValue = 0;
            resetPlayer();
            Graphics.keys = 0;
            GameFlow.resetTextLayout();
            GameFlow.changeStateAndPop(53);
            yOffset = 0;
        }
    }

    /**
     * Shows dialog 23 on the first normal-mode visit and 42 afterwards. Confirming records the
     * visit in levelCompleted[4] and saves it, outside bonus mode.
     */
    static final void showInstructions() {
        if (GameFlow.needsRedraw) {
            drawTiles();
            drawThief();
            drawPlayer();
            GameFlow.drawSoftKeys(46, -1);
        }
        if (!bonusMode) {
            if (!GameFlow.levelCompleted[4]) {
                GameFlow.drawDialogAnimated(GameFlow.dialogText, 23, 16 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (14 + GameFlow.currentFont.lineHeight), true);
                GameFlow.drawTextPanel(23, true);
            } else {
                GameFlow.drawDialogAnimated(GameFlow.dialogText, 42, 16 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (14 + GameFlow.currentFont.lineHeight), true);
                GameFlow.drawTextPanel(42, true);
            }
        }
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            GameFlow.levelCompleted[4] = true;
            // Chooses the state set before 44 by scale mode, so the order of the two setState
            // calls matters.
            if (GameFlow.scaleMode == 3) {
                GameFlow.setState(71);
            } else {
                GameFlow.setState(59);
            }
            GameFlow.setState(44);
            GameFlow.needsRedraw = true;
            if (!bonusMode) {
                Graphics.saveData(GameFlow.recordStoreName);
            }
        }
    }

    /**
     * Shows the result dialog until confirmed, then looks for a score slot. Only in bonus mode
     * with a slot does the next call switch to name entry; otherwise it goes straight to state 51.
     */
    static final void showHighScore() {
        if (GameFlow.needsRedraw) {
            drawTiles();
            GameFlow.drawSoftKeys(46, -1);
        }
        if (highScoreRank != -1 && bonusMode) {
            GameFlow.needsRedraw = true;
            GameFlow.drawTextPanel(19, true, true);
            if (GameFlow.drawNameEntry(GameFlow.textBottom, 4, highScoreRank, score)) {
                GameFlow.resetTextLayout();
                GameFlow.setState(51);
                GameFlow.setState(43);
                highScoreRank = -1;
                GameFlow.needsRedraw = true;
            }
        } else {
            GameFlow.drawDialogAnimated(GameFlow.dialogText, 37, 16 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (14 + GameFlow.currentFont.lineHeight), true);
            GameFlow.drawTextPanel(37, true);
            if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
                // Table 4 is the one drawn by showScores and used for name entry, so all three use
                // the same index.
                highScoreRank = GameFlow.findScoreSlot(4, score);
                if (highScoreRank == -1 || !bonusMode) {
                    GameFlow.resetTextLayout();
                    GameFlow.changeStateAndPop(51);
                }
                GameFlow.needsRedraw = true;
                return;
            }
        }
    }

    /**
     * Until the intro dialog is dismissed it draws only the scene and text. After that each call
     * runs one game frame, and updateObjects must come before readInput so the blocked flags and
     * collisions from this frame are in place.
     */
    static final void update() {
        if (showingIntro) {
            if (GameFlow.needsRedraw) {
                drawTiles();
                drawPlayer();
            }
            GameFlow.drawDialogAnimated(GameFlow.dialogText, 22, 16 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (14 + GameFlow.currentFont.lineHeight), true);
            GameFlow.drawTextPanel(22, true);
            GameFlow.drawSoftKeys(46, -1);
            // The text layout must be done, so a held confirm key cannot skip the dialog while it
            // is still animating.
            if (!GameFlow.layoutActive && ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0)) {
                showingIntro = false;
                GameFlow.needsRedraw = true;
            }
            return;
        }
        previousState = playerState;
        drawTiles();
        updatePlayer();
        drawThief();
        updateObjects();
        readInput(true);
        drawPopups();
        LevelController.drawLives(lives, false);
        LevelController.drawValue(score, bonusMode);
        GameFlow.drawSoftKeys(-1, 29);
    }

    /**
     * Starts moves only from idle or riding. An up or down move becomes the variant 5 or 6 when
     * either the lane left or the lane entered is type 7 or 8; sideways moves are allowed only on
     * other lanes.
     */
    static final void readInput(boolean active) {
        if ((Graphics.keys & 0x40) != 0) {
            GameFlow.setState(74);
        }
        if (playerState == 0 || playerState == 8) {
            int current = laneAt(50);
            if ((Graphics.keysHeld & 0x2001) != 0) {
                // laneAt(0) is -1 in the top row, and blockedUp comes from updateObjects' probe,
                // so both stop the move.
                if (laneAt(0) != -1 && !blockedUp) {
                    int next;
                    if ((next = laneAt(0)) != 7 && next != 8 && current != 7 && current != 8) {
                        playerState = 1;
                    } else {
                        playerState = 5;
                    }
                }
            } else if ((Graphics.keysHeld & 0x80002) != 0 && laneAt(1) != -1 && !blockedDown) {
                int next;
                if ((next = laneAt(1)) != 7 && next != 8 && current != 7 && current != 8) {
                    playerState = 2;
                } else {
                    playerState = 6;
                }
            }
            // Riding and failure states skip this block, so a rider can move up or down but never
            // sideways.
            if (playerState != 8 && playerState != 7) {
                // Standing idle on lane 7 or 8 without having just stepped there means nothing
                // holds the player, so the failure state starts.
                if ((laneAt(50) == 7 || laneAt(50) == 8) && playerState != 6 && playerState != 5) {
                    playerState = 7;
                }
                if ((Graphics.keysHeld & 0x8004) != 0) {
                    if (laneAt(2) != -1) {
                        playerState = 3;
                        return;
                    }
                } else if ((Graphics.keysHeld & 0x20008) != 0 && laneAt(3) != -1) {
                    playerState = 4;
                }
            }
        }
    }

    /**
     * Draws high-score table 4 over the lanes until a confirm key returns to the previous state.
     */
    static final void showScores() {
        if (GameFlow.needsRedraw) {
            drawTiles();
            GameFlow.drawSoftKeys(46, -1);
        }
        int line = GameFlow.getTextTop();
        GameFlow.drawPanel(GameFlow.getMargin(), line);
        GameFlow.drawHighScores(88, line, 4);
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            GameFlow.goBack();
        }
    }

    // Returns the index of a type 0 object under the player, or -1
    static final int findLog() {
        // Player box: 14 by 14 pixels whose left edge is 7 left of the drawn centre and whose top
        // is 2 above playerY, with step offsets included.
        int left = offsetX + playerX - 21 + 14;
        int top = offsetY + playerY - 21 + 19;
        int right = left + 14;
        int bottom = top + 14;
        int index = level - 1;
        for (int n = 0; n < objects[index].length; n++) {
            int width = 28;
            if (objects[index][n][0] == 0) {
                short x = objects[index][n][2];
                short direction = objects[index][n][4];
                int y = objects[index][n][3] * 16;
                if (direction == -1) {
                    width = 1;
                }
                // Hit box 28 pixels wide and 26 tall starting 4 above the row's y. Its left edge
                // is x for direction 0 or 1, or x - 27 when direction is -1.
                int objLeft = x - 28 + width;
                int objTop = y + 16 - 22 - 12 + 14;
                int objRight = objLeft + 28;
                int objBottom = objTop + 26;
                boolean hit;
                // overlaps tests only right1 > left2 in most cases, so the box with the smaller
                // left edge is always passed first.
                if (objLeft < left) {
                    hit = overlaps(0, (byte) 2, true, objLeft, objTop, objRight, objBottom, left, top, right, bottom);
                } else {
                    hit = overlaps(0, (byte) 2, true, left, top, right, bottom, objLeft, objTop, objRight, objBottom);
                }
                if (hit) {
                    return n;
                }
            }
        }
        return -1;
    }

    /**
     * Applies the difficulty to a record speed and clamps the result to 1..4. Speed 3 becomes 2 at
     * difficulty 0 and 5, clamped to 4, at difficulty 3; 65 always gives 1.
     */
    static final int adjustSpeed(int speed) {
        if (speed == 65) {
            return 1;
        }
        if (difficulty == 0) {
            speed--;
        }
        if (difficulty == 2) {
            speed++;
        }
        if (difficulty == 3) {
            speed += 2;
        }
        if (speed > 4) {
            speed = 4;
        }
        if (speed < 1) {
            speed = 1;
        }
        return speed;
    }

    /**
     * For each object of the level it draws, tests the hit against the player and the probe boxes,
     * then moves it. It also draws the player once among them so the player overlaps objects in
     * the right order.
     */
    static final void updateObjects() {
        boolean playerDrawn = false;
        int left = offsetX + playerX - 21 + 14;
        int top = offsetY + playerY - 21 + 19;
        int right = left + 14;
        int bottom = top + 14;
        blockedUp = false;
        blockedDown = false;
        int index = level - 1;
        // Ticks once per call, so blinkFrame flips every 8 frames and type 4 sprites alternate
        // between two rows.
        if (--blinkTimer < 0) {
            blinkTimer = 7;
        }
        if (blinkTimer == 0) {
            if (blinkFrame == 0) {
                blinkFrame = 1;
            } else {
                blinkFrame = 0;
            }
        }
        for (int n = 0; n < objects[index].length; n++) {
            int flip = 0;
            short type = objects[index][n][0];
            short speedValue = objects[index][n][1];
            short x = objects[index][n][2];
            short direction = objects[index][n][4];
            int y = objects[index][n][3] * 16;
            int speed;
            if (speedValue != 65) {
                speed = adjustSpeed(speedValue);
            } else {
                speed = 1;
            }
            // Draw the player between the objects behind and in front of it
            if (playerState != 6 && y >= playerY && !playerDrawn) {
                drawPlayer();
                playerDrawn = true;
            }
            int srcX = 80;
            int srcY = 45;
            int width = 22;
            int height = 22;
            int drawOffsetY = -5;
            int hitX = 5;
            int hitY = 5;
            int hitWidth = 17;
            int hitHeight = 17;
            // Types 4 and 3, and any other value, keep these defaults except where changed, so
            // only the listed types have their own sheet rectangle and hit box.
            if (type != 0 && type != 1 && type != 2) {
                if (type == 4) {
                    srcY = 45 + blinkFrame * 22;
                    if (direction == -1) {
                        // Type 4 items sit at a fixed x taken from their direction (12, 164 or 88)
                        // and are never moved below.
                        x = 12;
                    } else if (direction == 1) {
                        x = 164;
                    } else if (direction == 0) {
                        x = 88;
                    }
                } else if (type == 3) {
                    srcX = 45;
                    srcY = 45;
                    width = 29;
                    height = 26;
                    drawOffsetY = -6;
                    hitX = 1;
                    hitY = 6;
                    hitWidth = 27;
                    hitHeight = 18;
                }
            } else if (type == 0) {
                srcX = 45;
                srcY = 0;
                width = 57;
                height = 45;
                drawOffsetY = -12;
                hitX = -10;
                hitY = 14;
                hitWidth = 30;
                hitHeight = 31;
            } else if (type == 1) {
                srcX = 0;
                srcY = 0;
                width = 44;
                height = 42;
                drawOffsetY = -10;
                hitX = 2;
                hitY = 8;
                hitWidth = 41;
                hitHeight = 32;
            } else if (type == 2) {
                srcX = 0;
                srcY = 42;
                width = 45;
                height = 42;
                drawOffsetY = -10;
                hitX = 1;
                hitY = 11;
                hitWidth = 43;
                hitHeight = 29;
            }
            // Flipping mirrors the hit box inside the sprite: type 0 with hitX -10 becomes 57 -
            // (-10) - 30 = 37.
            if (direction == -1 && type != 5 && type != 4) {
                flip = 1;
                hitX = width - hitX - hitWidth;
            }
            int objLeft = x - (width >> 1) + hitX;
            int objTop = y + 16 - (height >> 1) + drawOffsetY + hitY;
            int objRight = objLeft + hitWidth;
            int objBottom = objTop + hitHeight;
            // Type 5 marks a collected item; it is neither drawn nor tested until restoreCoins
            // sets it back to 4.
            if (type != -1 && type != 5) {
                Graphics.drawImage(objectsSprite, x - (width >> 1), yOffset + y + 16 - (height >> 1) + drawOffsetY, width, height, srcX, srcY, flip);
                boolean hit;
                if (objLeft < left) {
                    hit = overlaps(0, (byte) 2, true, objLeft, objTop, objRight, objBottom, left, top, right, bottom);
                } else {
                    hit = overlaps(0, (byte) 2, true, left, top, right, bottom, objLeft, objTop, objRight, objBottom);
                }
                if (hit) {
                    if (type != 4 && type != 5) {
                        // Walking right into a left-facing object stops the step and places the
                        // player 10 pixels left of the object's box (half of 14 plus 3), so no
                        // damage is taken.
                        if (direction == -1 && previousState == 4 && left <= x) {
                            playerState = 0;
                            animFrame = 0;
                            playerFrame = 3;
                            playerX = objLeft - (right - left >> 1) - 3;
                            offsetX = 0;
                        } else if (direction == 1 && previousState == 3 && left >= x) {
                            playerState = 0;
                            animFrame = 0;
                            playerFrame = 3;
                            playerX = objRight + (right - left >> 1) + 3;
                            offsetX = 0;
                        } else if (playerState != 9 && type != 0) {
                            Graphics.playSound(GameFlow.soundTracks[1], 1);
                            playerState = 9;
                            animFrame = 0;
                            playerX += offsetX;
                            playerY += offsetY;
                            offsetX = 0;
                            offsetY = 0;
                            playerFrame = 8;
                        }
                    } else if (type == 4) {
                        // Marked as type 5 so it is skipped from now on and counted only once.
                        objects[index][n][0] = 5;
                        score += GameFlow.scaleByMode(1000);
                        addPopup(x, y);
                        Graphics.playSound(GameFlow.soundTracks[4], 1);
                    }
                }
                if (type != 4 && type != 5) {
                    // Probe boxes 32 pixels tall directly above (top - 32 to top) and below
                    // (bottom to bottom + 32) the player.
                    int aboveTop = top - 32;
                    int aboveBottom = bottom - 14;
                    int aboveLeft = left;
                    int aboveRight = right;
                    if (objLeft < aboveLeft) {
                        if (overlaps(0, (byte) 2, true, objLeft, objTop, objRight, objBottom, aboveLeft, aboveTop, aboveRight, aboveBottom)) {
                            blockedUp = true;
                        }
                    } else {
                        if (overlaps(0, (byte) 2, true, aboveLeft, aboveTop, aboveRight, aboveBottom, objLeft, objTop, objRight, objBottom)) {
                            blockedUp = true;
                        }
                    }
                    int belowTop = top + 14;
                    int belowBottom = bottom + 32;
                    int belowLeft = left;
                    int belowRight = right;
                    if (objLeft < belowLeft) {
                        if (overlaps(0, (byte) 2, true, objLeft, objTop, objRight, objBottom, belowLeft, belowTop, belowRight, belowBottom)) {
                            blockedDown = true;
                        }
                    } else {
                        if (overlaps(0, (byte) 2, true, belowLeft, belowTop, belowRight, belowBottom, objLeft, objTop, objRight, objBottom)) {
                            blockedDown = true;
                        }
                    }
                }
                // All traffic freezes while the player is in hit state 9.
                if (type != 4 && type != 5 && playerState != 9) {
                    int newX;
                    if (direction == 1) {
                        // Direction 1 moves left and any other direction moves right. Both wrap
                        // across a 352-pixel span, for example -129 becomes 223 and 289 becomes
                        // -63.
                        if ((newX = x - speed) < -128) {
                            newX += 352;
                        }
                    } else if ((newX = x + speed) > 288) {
                        newX -= 352;
                    }
                    objects[index][n][2] = (short) newX;
                }
            }
        }
        if (!playerDrawn) {
            drawPlayer();
        }
    }

    /**
     * Runs during upward steps. When the row reaches 0 it awards scaled 3000 points and moves to
     * the next level, except on the final normal level, where drawPlayer's goal test ends the game
     * instead.
     */
    static final void checkLevelEnd() {
        if ((playerY + 21) / 32 == 0) {
            if (level < laneMap.length - 1) {
                yOffset = 0;
            }
            if (level >= laneMap.length - 1 && !bonusMode) {
                return;
            }
            Graphics.keysHeld = 0;
            score += GameFlow.scaleByMode(3000);
            // laneMap row 0 is not a playable level, so levels run 1 to laneMap.length - 1.
            if (++level >= laneMap.length) {
                if (!bonusMode) {
                    GameFlow.resetTextLayout();
                    GameFlow.needsRedraw = true;
                    GameFlow.changeStateAndPop(55);
                    level--;
                    return;
                }
                // Bonus mode loops to level 1 with items restored and the difficulty raised by
                // one, up to 3.
                level = 1;
                resetThief();
                restoreCoins();
                playerY = 168;
                if (difficulty < 3) {
                    difficulty++;
                    return;
                }
            } else {
                resetThief();
                playerY = 168;
            }
        }
    }

    // 0: lane above, 1: lane below, 2/3: current lane unless water, 50: current lane
    static final int laneAt(int which) {
        // Row from the player's centre: playerY 168 gives (168 + 21) / 32 = 5.
        int row = (playerY + 21) / 32;
        switch (which) {
            case 0:
                if (row == 0) {
                    return -1;
                }
                return laneMap[level][row - 1];
            case 1:
                if (row == laneMap[level].length - 1) {
                    return -1;
                }
                return laneMap[level][row + 1];
            case 2:
                if (laneMap[level][row] != 7 && laneMap[level][row] != 8) {
                    return laneMap[level][row];
                }
                return -1;
            case 3:
                if (laneMap[level][row] != 7 && laneMap[level][row] != 8) {
                    return laneMap[level][row];
                }
                return -1;
            case 50:
                return laneMap[level][row];
            default:
                return -1;
        }
    }

    /**
     * Draws every lane row of the level and writes each animated tile back into laneMap, so
     * swapped 7 and 8 values persist between frames. If fewer than 7 rows exist, the screen is
     * filled from level - 1's row.
     */
    static final void drawTiles() {
        int row;
        for (row = 0; row < laneMap[level].length; row++) {
            int tile = animateTile(laneMap[level][row]);
            laneMap[level][row] = (short) tile;
            drawTileRow(tile, row);
        }
        if (laneMap[level].length < 7) {
            for (int extra = 0; extra < 7 - laneMap[level].length; extra++) {
                drawTileRow(laneMap[level - 1][extra], row + extra);
            }
        }
    }

    /**
     * Swaps 7 and 8 on the call that pushes the shared counter past 6; other tile values pass
     * through unchanged.
     */
    static final int animateTile(int tile) {
        if (++tileSwapCounter > 6) {
            tileSwapCounter = 0;
            switch (tile) {
                case 7:
                    tile = 8;
                    break;
                case 8:
                    tile = 7;
                    break;
                default:
                    break;
            }
        }
        return tile;
    }

    /**
     * Draws 7 columns of 32-pixel tiles. The sheet has 4 tiles per row, so tile 7 is read from
     * (96, 32). Pairs 7/8 and 1/2 alternate from column to column, giving the row a two-tile
     * pattern.
     */
    static final void drawTileRow(int tile, int row) {
        for (int column = 0; column <= 6; column++) {
            int srcColumn = tile % 4;
            int srcRow = tile / 4;
            if (tile == 7) {
                tile = 8;
            } else if (tile == 8) {
                tile = 7;
            } else if (tile == 1) {
                tile = 2;
            } else if (tile == 2) {
                tile = 1;
            }
            Graphics.drawImage(tilesSprite, mapX + column * 32, yOffset + row * 32, 32, 32, srcColumn * 32, srcRow * 32, 0);
        }
    }

    /**
     * Advances the current state's animation and commits a full step when it ends: 32 pixels for
     * vertical moves and 16 for sideways ones. It then converts frame numbers to mirrored cells
     * and clamps x to 7..169.
     */
    static final void updatePlayer() {
        stunned = false;
        offsetX = 0;
        offsetY = 0;
        playerFlip = 0;
        switch (playerState) {
            case 0:
                playerFrame = 3;
                animFrame = 0;
                break;
            case 1:
                if (animDelay == 0) {
                    if (++animFrame >= Level.playerAnimations[0].length) {
                        playerState = 0;
                        playerY -= 32;
                        animFrame = 0;
                        playerFrame = 3;
                    }
                    // drawPlayer counts animDelay down each frame, so the frame advances here only
                    // every few frames.
                    animDelay = 2;
                }
                playerFrame = Level.playerAnimations[0][animFrame];
                // Scaled by 8 below, so animFrame 3 moves the character 24 pixels up before the
                // step is committed.
                offsetY = -animFrame;
                checkLevelEnd();
                break;
            case 2:
                if (animDelay == 0) {
                    if (++animFrame >= Level.playerAnimations[1].length) {
                        playerState = 0;
                        playerY += 32;
                        animFrame = 0;
                        offsetY = 0;
                        playerFrame = 3;
                    }
                    animDelay = 2;
                }
                playerFrame = Level.playerAnimations[1][animFrame];
                offsetY = animFrame;
                break;
            case 3:
                if (animDelay == 0) {
                    if (++animFrame >= Level.playerAnimations[2].length) {
                        playerState = 0;
                        playerX -= 16;
                        animFrame = 0;
                        offsetX = 0;
                        playerFrame = 3;
                    }
                    animDelay = 2;
                }
                playerFrame = Level.playerAnimations[2][animFrame];
                // Halved before scaling, so a sideways animation shows half the pixels of a
                // vertical one; animFrame 3 gives -8.
                offsetX = -(animFrame >> 1);
                break;
            case 4:
                if (animDelay == 0) {
                    if (++animFrame >= Level.playerAnimations[3].length) {
                        playerState = 0;
                        playerX += 16;
                        animFrame = 0;
                        offsetX = 0;
                        playerFrame = 3;
                    }
                    animDelay = 2;
                }
                playerFrame = Level.playerAnimations[3][animFrame];
                offsetX = animFrame >> 1;
                break;
            case 5:
                if (animDelay == 0) {
                    if (++animFrame >= Level.playerAnimations[4].length) {
                        playerState = 0;
                        playerY -= 32;
                        animFrame = 0;
                        playerFrame = 3;
                        int lane;
                        // After landing on lane 7 or 8 the player rides an overlapping type 0
                        // object if there is one, and fails otherwise.
                        if ((lane = laneAt(50)) == 7 || lane == 8) {
                            int log;
                            if ((log = findLog()) != -1) {
                                playerState = 8;
                                riddenObject = log;
                                // Moves the player off the x limits, because riding only moves
                                // while x is between 8 and 168.
                                if (playerX == 7) {
                                    playerX += 2;
                                } else if (playerX == 169) {
                                    playerX -= 2;
                                }
                            } else {
                                playerState = 7;
                            }
                        }
                    }
                    animDelay = 2;
                }
                playerFrame = Level.playerAnimations[4][animFrame];
                offsetY = -animFrame;
                checkLevelEnd();
                break;
            case 6:
                if (animDelay == 0) {
                    if (++animFrame >= Level.playerAnimations[5].length) {
                        playerState = 0;
                        playerY += 32;
                        animFrame = 0;
                        offsetY = 0;
                        playerFrame = 3;
                        int lane;
                        if ((lane = laneAt(50)) == 7 || lane == 8) {
                            int log;
                            if ((log = findLog()) != -1) {
                                playerState = 8;
                                riddenObject = log;
                                if (playerX == 7) {
                                    playerX += 2;
                                } else if (playerX == 169) {
                                    playerX -= 2;
                                }
                            } else {
                                playerState = 7;
                            }
                        }
                    }
                    animDelay = 2;
                }
                playerFrame = Level.playerAnimations[5][animFrame];
                offsetY = animFrame;
                break;
            case 7:
                if (animDelay == 0) {
                    if (++animFrame >= Level.playerAnimations[6].length) {
                        playerState = 0;
                        animFrame = 0;
                        playerFrame = 8;
                        resetPlayer();
                        countDown();
                    }
                    animDelay = 2;
                }
                playerFrame = Level.playerAnimations[6][animFrame];
                offsetY = 0;
                break;
            case 8:
                {
                    playerFrame = 3;
                    animFrame = 0;
                    int index = level - 1;
                    // A direction of 1 moves the object left, so the rider steps by minus its
                    // adjusted speed, and by plus it otherwise.
                    int direction = objects[index][riddenObject][4] == 1 ? -1 : 1;
                    int step = direction * adjustSpeed(objects[index][riddenObject][1]);
                    int log;
                    if ((log = findLog()) == -1) {
                        playerState = 7;
                    }
                    // At the side edges the player stops moving with the object but stays in state
                    // 8 while findLog still finds it.
                    if (step < 0 && playerX > 8 || step > 0 && playerX < 168) {
                        playerX += step;
                        break;
                    }
                    if (log == -1) {
                        playerState = 7;
                    }
                    break;
                }
            case 9:
            case 10:
                if (animDelay == 0) {
                    if (++animFrame >= Level.playerAnimations[7].length) {
                        playerState = 0;
                        animFrame = 0;
                        playerFrame = 8;
                        stunned = false;
                        resetPlayer();
                        countDown();
                    }
                    // The hit animation advances at half the rate of the other animations.
                    animDelay = 4;
                }
                playerFrame = Level.playerAnimations[7][animFrame];
                offsetY = 0;
                stunned = true;
                break;
            default:
                break;
        }
        // Frames 11 to 13 reuse cells 4 and 10 with a flip, so the sheet holds only one direction
        // of them.
        switch (playerFrame) {
            case 11:
                playerFlip = 1;
                playerFrame = 4;
                break;
            case 12:
                playerFlip = 1;
                playerFrame = 10;
                break;
            case 13:
                playerFlip = 2;
                playerFrame = 4;
                break;
            default:
                break;
        }
        offsetX *= 8;
        offsetY *= 8;
        // Clamping returns a sideways step to idle, so the player cannot leave the 7..169 range,
        // though the failure state is kept.
        if (playerX + offsetX < 7) {
            playerX = 7;
            offsetX = 0;
            if (playerState != 7) {
                playerState = 0;
            }
        }
        if (playerX + offsetX > 169) {
            playerX = 169;
            offsetX = 0;
            if (playerState != 7) {
                playerState = 0;
            }
        }
    }

    /**
     * Draws the thief sprite. On the final normal level it shows a fixed frame 2; otherwise it
     * cycles Level.thiefRunFrames and moves up 7 pixels on each nonzero frame.
     */
    static final void drawThief() {
        int flip = 0;
        short frame;
        if (level >= laneMap.length - 1 && !bonusMode) {
            frame = 2;
        } else {
            if (thiefX < -32) {
                return;
            }
            // thiefDelay counts down once per draw and is reset to 3 after each advance, so a
            // frame advances every third draw.
            if (thiefDelay == 1) {
                if (++thiefFrame >= Level.thiefRunFrames.length) {
                    thiefFrame = 0;
                }
                if (Level.thiefRunFrames[thiefFrame] != 0) {
                    thiefY -= 7;
                }
                thiefDelay = 3;
            }
            frame = Level.thiefRunFrames[thiefFrame];
        }
        // Frames 5 and 6 are stored as copies of cells 1 and 0, with 5 drawn mirrored.
        if (frame == 5) {
            frame = 1;
            flip = 1;
        } else if (frame == 6) {
            frame = 0;
        }
        Graphics.drawImage(thiefSprite, thiefX - 16, yOffset + thiefY - 16, 32, 32, 0, frame * 32, flip);
        thiefDelay = thiefDelay > 0 ? --thiefDelay : (short) 0;
    }

    /**
     * Draws the character with its step offsets, adds stars while stunned, and counts animDelay
     * down for updatePlayer.
     */
    static final void drawPlayer() {
        int srcColumn = playerFrame % 3;
        int srcRow = playerFrame / 3;
        Graphics.drawImage(animsSprite, offsetX + playerX - 21, yOffset + offsetY + playerY - 21, 42, 42, srcColumn * 42, srcRow * 42, playerFlip);
        int starsX = 0;
        int starsY = 0;
        if (stunned && playerState == 9) {
            if (playerFrame == 4) {
                if (playerFlip == 0) {
                    starsX = 14;
                    starsY = 5;
                } else {
                    starsX = -6;
                    starsY = 5;
                }
            }
            if (Stage.starsImage != null) {
                // Only the lower half of the stars image is drawn.
                Graphics.drawImage(Stage.starsImage, offsetX + playerX - 21 + starsX, yOffset + offsetY + playerY - 21 + starsY, Stage.starsImage.width, Stage.starsImage.height >> 1, 0, Stage.starsImage.height >> 1, 0);
            }
        }
        if (animDelay > 0) {
            animDelay--;
        }
        int row;
        // Goal test for the final normal level: standing in row 0 within 10 pixels of x 88 moves
        // to state 55. Layout is reset only on entering that state, not on every frame spent
        // there.
        if (level >= laneMap.length - 1 && !bonusMode && (row = (playerY + 21) / 32) == 0) {
            int distance;
            if ((distance = 88 - playerX - offsetX) < 0) {
                distance = -distance;
            }
            if (row == 0 && distance <= 10) {
                if (GameFlow.currentState != 55) {
                    GameFlow.resetTextLayout();
                    GameFlow.needsRedraw = true;
                }
                GameFlow.changeStateAndPop(55);
            }
        }
    }

    /**
     * Vertical overlap is judged by which box starts higher, while horizontal overlap assumes the
     * first box's left edge is the smaller. Callers therefore order the boxes by left edge; mode
     * and strict are not read here.
     */
    static final boolean overlaps(int unused, byte mode, boolean strict, int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if (top2 < top1 && bottom1 < bottom2) {
            if (right1 > left2 && left1 < right2) {
                return true;
            }
        } else if (top1 < top2) {
            if (top2 < bottom1 && right1 > left2) {
                return true;
            }
        } else if (bottom2 < bottom1 && top1 < bottom2 && right1 > left2) {
            return true;
        }
        return false;
    }

    /**
     * Same start cell that setupMode uses, bottom-centre.
     */
    static final void resetPlayer() {
        playerX = 88;
        playerY = 168;
    }

    /**
     * Losing the last life goes to state 54.
     */
    static final void countDown() {
        if (--lives <= 0) {
            GameFlow.resetTextLayout();
            GameFlow.needsRedraw = true;
            GameFlow.changeStateAndPop(54);
        }
    }

    /**
     * Puts the thief back at the top centre with its run frames restarted.
     */
    static final void resetThief() {
        thiefDelay = 6;
        thiefFrame = 0;
        thiefX = 88;
        thiefY = 16;
    }

    // Brings collected items (type 5) back as collectable (type 4)
    static final void restoreCoins() {
        for (int i = 0; i < objects.length; i++) {
            for (int j = 0; j < objects[i].length; j++) {
                if (objects[i][j][0] == 5) {
                    objects[i][j][0] = 4;
                }
            }
        }
    }

    /**
     * Uses the first free slot of three for 10 frames; when all are busy the popup is dropped.
     */
    static final void addPopup(int x, int y) {
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][0] == 0) {
                popups[i][0] = 10;
                popups[i][1] = (short) x;
                popups[i][2] = (short) y;
                break;
            }
        }
    }

    static final void drawPopups() {
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][0] != 0) {
                GameFlow.currentFont = GameFlow.largeFont;
                TextFont.alignment = 1;
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append("+" + GameFlow.scaleByMode(1000));
                int width = Graphics.textWidth(GameFlow.currentFont);
                int x;
                // Clamps the label inside the screen width. Its y rises 2 pixels per frame, from y
                // when 10 frames remain to y - 18 when 1 remains.
                if ((x = popups[i][1]) - (width >> 1) < 0) {
                    x = width >> 1;
                }
                if (x + (width >> 1) > Graphics.WIDTH) {
                    x = Graphics.WIDTH - (width >> 1);
                }
                Graphics.drawText(GameFlow.currentFont, x, yOffset + popups[i][2] - 20 + popups[i][0] * 2);
                // Restores the small font so other text drawn after this is not left in the large
                // font.
                GameFlow.currentFont = GameFlow.smallFont;
                popups[i][0]--;
            }
        }
    }
}
