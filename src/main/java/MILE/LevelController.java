/*
 * Runs a level in which enemies advance along six fixed paths toward a player sprite drawn at (56,
 * 93), and the player holds a key to strike along one of those paths. showSplash resets the run
 * and loads the splash sprite once. showMenu then loads the other sprites one per frame and calls
 * initLayout to build the path geometry. runMenu shows an intro dialog and afterwards calls
 * tickPhase every frame, which spawns, moves, draws and resolves enemies against the current phase
 * (the player's pose). All state sits in static fields shared by these calls, so initLayout and
 * resetState must run before play, and the result screens read the same score, lives and endless
 * flag.
 */
package MILE;

final class LevelController {

    /**
     * Indexes spawnIntervals and enemyLimits, so it must stay within 0..3. initLevel sets it to 1
     * in endless mode and otherwise copies GameFlow.scaleMode.
     */
    static int stageIndex;

    // Sprite images loaded for this level
    static Sprite splashImage;
    static Sprite backgroundImage;
    static Sprite skyImage;
    static Sprite animsImage;
    static Sprite objectsImage;

    /**
     * Added to only by onEnemyKilled and set back to zero by resetState.
     */
    static int score = 0;
    /**
     * tickPhase takes one away each time a hurt phase (7) runs out and ends the game at zero.
     * onEnemyKilled adds one in endless mode.
     */
    static byte lives = 3;

    // Number of enemies killed; speeds up spawning and enemy movement
    static int spawnProgress = 0;

    /**
     * When set, spawning never runs out, extra lives are granted, a rare fast enemy can appear,
     * and game over offers name entry.
     */
    static boolean endless = false;

    // Current player action; 0 = idle
    static int phase = 0;

    // Timer marking when the current phase began
    static long phaseStartTime = -1L;

    // Current time updated per tick
    static long nowTime = -1L;

    // Time of the first game tick
    static long firstTick = -1L;

    // Time of the current game tick
    static long frameTime = -1L;

    // Time of previous enemy-movement tick
    static long lastTick = -1L;

    // Current time in the enemy-movement update
    static long currentTime = -1L;

    /**
     * Score at which endless mode next grants a life. It starts at 100000 and rises by 100000 each
     * time it is passed.
     */
    static int bonusThreshold;

    /**
     * While true, runMenu shows the intro dialog and does not tick the game.
     */
    static boolean introActive = true;
    /**
     * Flipped on every gameplay redraw and passed to drawBackground as its scroll flag, so the
     * clouds move on every other redraw.
     */
    static boolean blinkToggle = false;

    // Progress ranges in which enemies can be hit; the first two are set by initLayout()
    static int leftLimit = 15;          // paths 0 and 1
    /**
     * Paths 2 and 3 can be hit at progress 40 up to 40 + rightLimit - 1.
     */
    static int rightLimit = 5;          // paths 2 and 3
    /**
     * initLayout never writes this, so paths 4 and 5 can be hit at progress 40..44 and hurt the
     * player from 45 on.
     */
    static int spawnLimit = 5;          // paths 4 and 5

    // Enemy path geometry per path, set by initLayout():
    // 0-1 = start X/Y, 2-3 = end X/Y, 4-5 = step X/Y in 8.8 fixed point
    static int[][] layout = new int[6][6];

    // Active enemies: [path][slot][field]
    // field 0 = type (-1 = free slot), 1 = progress along the path,
    // 2 = 0 while moving, else hit-animation frame, 3 = progress per step
    static int[][][] enemies = new int[6][5][4];

    // Cloud layers drawn over the sky
    // [j][0-1]: start X / Y
    // [j][2]: scroll speed
    // [j][3]: scroll counter
    // [j][4]: frame in the clouds sprite
    static int[][] layers = {
        {176, 10, 1, 88, 0}, {176, 40, 2, 0, 2}, {201, 60, 1, 0, 1}
    };

    /**
     * High-score slot returned by GameFlow.findScoreSlot. It is -1 when no slot is pending. Once
     * it is set in endless mode, drawGameOver switches to name entry.
     */
    static int pendingChoice = -1;
    /**
     * Frames counted since the last spawn. spawnEnemies compares it with the current delay.
     */
    static int spawnTick = 0;

    // Per-stage spawn tuning indexed by stageIndex
    //   spawnIntervals[stage]: how fast the spawn delay shrinks as spawnProgress grows
    //   enemyLimits[stage]: number of enemies spawned in the stage

    static short[] spawnIntervals = {
        5, 8, 8, 10
    };
    /**
     * resetState also uses the entry for the previous stage as the starting spawnProgress, so
     * difficulty carries on from where that stage ended.
     */
    static int[] enemyLimits = {
        16, 48, 64, 96
    };

    // Remaining enemies to spawn this round; -1 = unlimited (endless mode)
    static int enemiesRemaining;

    // Last spawn pick; the next spawn must pick a different one
    static int lastSpawnPath = 0;

    /**
     * Frames left for the "+1" life animation. onEnemyKilled sets it to 10 and drawBonus counts it
     * down.
     */
    static byte bonusTimer = 0;

    /**
     * Resets per-run values before a new run. In finite mode enemiesRemaining is left for
     * resetState to fill in from enemyLimits.
     */
    static final void initLevel(boolean endlessMode) {
        endless = endlessMode;
        bonusThreshold = 100000;
        bonusTimer = 0;
        lives = 3;
        spawnProgress = 0;
        if (endless) {
            stageIndex = 1;
            enemiesRemaining = -1;
        } else {
            stageIndex = GameFlow.scaleMode;
        }
        // Sets every field of every slot to -1, including the hit-animation field. clearEnemies in
        // resetState later sets that field back to 0.
        for (int i = 0; i < enemies.length; i++) {
            for (int j = 0; j < enemies[i].length; j++) {
                for (int s = 0; s < enemies[i][j].length; s++) {
                    enemies[i][j][s] = -1;
                }
            }
        }
    }

    /**
     * Frame handler for the splash screen. It stops music track 0, re-initialises the level with
     * the current endless flag and loads the splash sprite only while it is still null. Key 0x40
     * leaves for state 71. A confirm key (0x10010 or 0x20) resets the run and moves to state 17,
     * where showMenu does the loading.
     */
    static final void showSplash() {
        Graphics.stopSound(GameFlow.soundTracks[0]);
        GameFlow.musicStarted = false;
        initLevel(endless);
        if (splashImage == null) {
            splashImage = Graphics.loadSprite("/g1_insplash");
        }
        if (GameFlow.needsRedraw) {
            GameFlow.drawGameSplash(0, splashImage);
        }
        introActive = true;
        GameFlow.stateChanging = false;
        if ((Graphics.keys & 0x40) != 0) {
            GameFlow.changeStateAndPop(71);
        }
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            resetState();
            GameFlow.resetTextLayout();
            // Clears the keys so the same press is not seen again by the next state's handler.
            Graphics.keys = 0;

            GameFlow.changeStateAndPop(17);
            // showMenu counts loadProgress up from here, so setting it to zero restarts the
            // stepwise loading at frame 13.
            GameFlow.loadProgress = 0;
            GameFlow.pulseValue = 0;
        }
    }

    /**
     * Handles the game-over screen in two modes. With a pending score slot in endless mode it runs
     * name entry each frame. Otherwise it shows dialog text 12. On confirm it looks for a
     * high-score slot and goes to state 16 unless endless mode found one, in which case the next
     * frames show name entry.
     */
    static final void drawGameOver() {
        if (GameFlow.needsRedraw) {
            drawBackground(false);
            drawPlayer();
            drawLives(lives, false);
            GameFlow.drawSoftKeys(46, -1);
        }
        if (pendingChoice != -1 && endless) {
            // Forces a redraw on every frame while the name is being entered.
            GameFlow.needsRedraw = true;
            GameFlow.drawTextPanel(19, true, true);
            if (GameFlow.drawNameEntry(GameFlow.textBottom, 0, pendingChoice, score)) {
                GameFlow.resetTextLayout();
                // Runs only once drawNameEntry reports that entry is finished. The slot is then
                // cleared so the dialog branch is used again.
                GameFlow.setState(16);
                GameFlow.setState(39);
                pendingChoice = -1;
                GameFlow.needsRedraw = true;
            }
        } else {
            GameFlow.drawDialogAnimated(GameFlow.dialogText, 12, GameFlow.currentFont.lineHeight + 16, 156, Graphics.HEIGHT - (2 * (GameFlow.currentFont.lineHeight + 14)), true);
            GameFlow.drawTextPanel(12, true);
            if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
                pendingChoice = GameFlow.findScoreSlot(0, score);
                if (pendingChoice == -1 || !endless) {
                    GameFlow.resetTextLayout();
                    GameFlow.changeStateAndPop(16);
                }
                GameFlow.needsRedraw = true;
                return;
            }
        }
    }

    /**
     * Draws the high-score panel over the frozen game scene. The panel top sits one line below the
     * top margin (getTextOffset). Any confirm key returns through GameFlow.goBack.
     */
    static final void drawHighScores() {
        if (GameFlow.needsRedraw) {
            drawBackground(false);
            drawPlayer();
            drawLives(lives, false);
            GameFlow.drawSoftKeys(46, -1);
        }
        int topY = getTextOffset();
        GameFlow.drawPanel(getStepSize(), topY);
        GameFlow.drawHighScores(88, topY, 0);
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            GameFlow.goBack();
        }
    }

    /**
     * Shows the result dialog. It uses text 11 if levelCompleted[0] was false and text 39 if it
     * was already true. Because the flags are only set on confirm, a first completion always shows
     * text 11. Confirming unlocks level 1, saves to the record store and moves to state 36.
     */
    static final void drawLevelComplete() {
        if (GameFlow.needsRedraw) {
            drawBackground(false);
            drawPlayer();
            drawValue(score, endless);
            drawLives(lives, false);
            GameFlow.drawSoftKeys(46, -1);
        }
        //draw Result Window
        if (!GameFlow.levelCompleted[0]) {
            GameFlow.drawDialogAnimated(GameFlow.dialogText, 11, GameFlow.currentFont.lineHeight + 16, 156, Graphics.HEIGHT - (2 * (GameFlow.currentFont.lineHeight + 14)), true);
            GameFlow.drawTextPanel(11, true);
        } else {
            GameFlow.drawDialogAnimated(GameFlow.dialogText, 39, GameFlow.currentFont.lineHeight + 16, 156, Graphics.HEIGHT - (2 * (GameFlow.currentFont.lineHeight + 14)), true);
            GameFlow.drawTextPanel(39, true);
        }
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            GameFlow.levelUnlocked[1] = true;
            GameFlow.levelCompleted[0] = true;
            Graphics.saveData(GameFlow.recordStoreName);
            GameFlow.changeStateAndPop(36);
            GameFlow.resetTextLayout();
            GameFlow.needsRedraw = true;
        }
    }

    /**
     * Frame handler for loading. Each call advances loadProgress by one and redraws the bar, and
     * each sprite is loaded on its own frame (13 to 16), so the bar is redrawn between loads.
     * Sprites that are already loaded are skipped, so those frames only move the bar forward. At
     * frame 25 it moves on to state 18.
     */
    static final void showMenu() {
        GameFlow.needsRedraw = true;
        GameFlow.loadProgress++;
        GameFlow.drawLoadingBar(20);
        if (backgroundImage == null) {
            if (GameFlow.loadProgress == 13) {
                backgroundImage = Graphics.loadSprite("/g1_background");
            }
        }
        if (skyImage == null) {
            if (GameFlow.loadProgress == 14) {
                skyImage = Graphics.loadSprite("/sky");
            }
        }
        if (animsImage == null) {
            if (GameFlow.loadProgress == 15) {
                animsImage = Graphics.loadSprite("/g1_anims");
            }
        }
        if (objectsImage == null) {
            if (GameFlow.loadProgress == 16) {
                objectsImage = Graphics.loadSprite("/g1_objects");
            }
        }
        if (GameFlow.loadProgress == 18) {
            // Must run before play, because updateEnemies reads layout and the hit limits. It runs
            // on every pass through loading and recomputes the same values.
            initLayout();
        }
        if (GameFlow.loadProgress == 25) {
            GameFlow.changeStateAndPop(18);
        }
    }

    /**
     * Frame handler for play. During the intro it shows dialog text 15, or text 10 in endless
     * mode, until a confirm key is pressed. After that it draws the background and player first,
     * then calls tickPhase, which draws enemies on top, then draws score and lives last.
     */
    static final void runMenu() {
        if (GameFlow.needsRedraw) {
            if (introActive) {
                drawBackground(false);
            } else {
                drawBackground(blinkToggle);
                blinkToggle = !blinkToggle;
            }
            drawPlayer();
        }
        if (!introActive) {
            tickPhase();
            drawValue(score, endless);
            drawLives(lives, false);
            GameFlow.drawSoftKeys(-1, 29);
            return;
        }
        int textIndex = 15;
        if (endless) {
            textIndex = 10;
        }
        GameFlow.drawDialogAnimated(GameFlow.dialogText, textIndex, GameFlow.currentFont.lineHeight + 16, 156, Graphics.HEIGHT - (2 * (GameFlow.currentFont.lineHeight + 14)), true);
        GameFlow.drawTextPanel(textIndex, true);
        GameFlow.drawSoftKeys(46, -1);
        // Confirm is ignored while GameFlow.layoutActive is set.
        if (!GameFlow.layoutActive && ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0)) {
            introActive = false;
            GameFlow.needsRedraw = true;
        }
    }

    /**
     * Runs one gameplay frame. Key 0x40 moves to state 74 but the frame still finishes. Enemies
     * spawn and move before the phase is updated. In idle, held keys pick a phase, checked in the
     * order 5, 8, 2, 3, 9. Once the key is released, phase 2 ends 600 ms after it began and the
     * other phases end after 420 ms. The hurt phase 1 turns into 7 after 210 ms, and 7 running out
     * costs a life. Example: setPhase(1) at t=0, then phase 7 from about 211 ms, then a life lost
     * and phase 0 after 420 ms.
     */
    static final void tickPhase() {
        if ((Graphics.keys & 0x40) != 0) {
            GameFlow.setState(74);
        }
        if (firstTick == -1L) {
            firstTick = System.currentTimeMillis();
        }
        frameTime = System.currentTimeMillis();
        spawnEnemies();
        updateEnemies();
        if (phase != 0) {
            nowTime = System.currentTimeMillis();
            // The phase is kept while its key is still held
            if (!checkPhaseInput()) {
                if (phase == 2) {
                    // The time is measured from when the phase began, not from release. A phase
                    // held past its limit therefore ends on the frame the key is let go.
                    if ((nowTime - phaseStartTime) > 600L) {
                        phase = 0;
                    }
                } else if ((nowTime - phaseStartTime) > 420L) {
                    // Phase 1 never matches a key in checkPhaseInput, so it always runs on its
                    // timers. Only the phase 7 stage of a hurt costs a life.
                    if (phase == 7 && --lives <= 0) {
                        lives = 0;
                        GameFlow.resetTextLayout();
                        GameFlow.needsRedraw = true;
                        GameFlow.changeStateAndPop(20); // no lives left
                    }
                    phase = 0;
                } else if ((phase == 1) && ((nowTime - phaseStartTime) > 210L)) {
                    phase = 7;
                }
            }
        } else {
            if ((Graphics.keysHeld & 0x4000) != 0) {
                phase = 5;
                phaseStartTime = System.currentTimeMillis();
            } else if ((Graphics.keysHeld & 0x1000) != 0) {
                phase = 8;
                phaseStartTime = System.currentTimeMillis();
            } else if ((Graphics.keysHeld & 0x2001) != 0) {
                phase = 2;
                phaseStartTime = System.currentTimeMillis();
            } else if ((Graphics.keysHeld & 0x100000) != 0) {
                phase = 3;
                phaseStartTime = System.currentTimeMillis();
            } else if ((Graphics.keysHeld & 0x40000) != 0) {
                phase = 9;
                phaseStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Spawns one enemy when spawnTick exceeds a delay that shrinks as kills rise, with a minimum
     * of 10. Example: in stage 1 (interval 8) with spawnProgress 32, delay = 30 - 2*8 = 14. With
     * spawnProgress 48 it would be 6, so it is raised to 10. The step is 2 + spawnProgress/16,
     * capped at 5. In endless mode, past 50 kills, a roll of 16 spawns type 3 at step 5.
     */
    static final void spawnEnemies() {
        short interval = spawnIntervals[stageIndex];
        int delay = 30 - ((spawnProgress >> 4) * interval);
        if (delay < 10) {
            delay = 10;
        }
        if (enemiesRemaining > 0 || enemiesRemaining == -1) {
            spawnTick++;
            if (spawnTick > delay) {
                spawnTick = 0;
                if (enemiesRemaining > 0) {
                    enemiesRemaining--;
                }
                int path;
                do {
                    // Draws again until the path differs from the previous spawn, so no two spawns
                    // in a row share a path.
                    path = GameFlow.randomInt(49) / 10;
                } while (path == lastSpawnPath);
                lastSpawnPath = path;
                int type = GameFlow.randomInt(29) / 10;
                int segment = 2 + (spawnProgress >> 4);
                if (segment > 5) {
                    segment = 5;
                }
                if (((GameFlow.randomInt(30) == 16) && endless) && (spawnProgress > 50)) {
                    segment = 5;
                    type = 3;
                }
                addEnemy(path, type, segment);
            }
        } else if (enemiesRemaining == 0 && allCleared()) {
            GameFlow.resetTextLayout();
            GameFlow.needsRedraw = true;
            GameFlow.changeStateAndPop(19); // all enemies defeated
        }
    }

    /**
     * Draws every active enemy on every call but moves them only when more than 70 ms have passed
     * since lastTick. Position is start + step * progress in 8.8 fixed point. Example: a step of
     * -640 at progress 10 gives x = ((x0 << 8) - 6400) >> 8 = x0 - 25. A negative progress, used
     * as spawn delay, is drawn at the start point.
     */
    static final void updateEnemies() {
        if (lastTick == -1L) {
            lastTick = System.currentTimeMillis();
        }
        currentTime = System.currentTimeMillis();
        boolean tickTriggered = false;
        if ((currentTime - lastTick) > 70L) {
            lastTick = System.currentTimeMillis();
            tickTriggered = true;
        }

        for (int i = 0; i < enemies.length; i++) {
            for (int j = 0; j < enemies[i].length; j++) {
                if (enemies[i][j][0] != -1) {
                    int x = layout[i][0];
                    int y = layout[i][1];

                    int localX = 0;
                    int localY = 0;
                    int idx = enemies[i][j][1];
                    if (idx < 0) {
                        idx = 0;
                    }
                    localX = (((x << 8) + (layout[i][4] * idx)) >> 8);
                    localY = (((y << 8) + (layout[i][5] * idx)) >> 8);
                    // The sprite column is the type and the row is the hit frame / 2. Moving
                    // enemies (0) use row 0, and hit frames 1..4 map to rows 0, 1, 1, 2.
                    int row = enemies[i][j][2] >> 1;
                    int kind = enemies[i][j][0];
                    Graphics.drawImage(objectsImage, localX - 24, localY - 24, 48, 48, kind * 48, row * 48, 0);
                    if (tickTriggered) {
                        // Adds the step to progress. Progress 40 is the path's end point. From 40
                        // up to 40 + limit - 1 the enemy can be killed by the matching phase. At
                        // or past 40 + limit it is removed and the player is hurt. Example: with
                        // leftLimit 12, path 0 is hittable at 40..51 and hurts at 52.
                        if (enemies[i][j][2] == 0) {

                            idx = enemies[i][j][1];
                            idx += enemies[i][j][3];

                            // Inside the hit range the enemy can be shot; past it the player is hit
                            if (i == 0 || i == 1) {
                                if (idx >= 40 && idx < (40 + leftLimit)) {
                                    onPhaseHit(i, j, idx, kind);
                                } else if (idx >= (40 + leftLimit)) {
                                    markDefeated(i, j);
                                    setPhase(1);
                                }
                            } else if (i == 2 || i == 3) {
                                if (idx >= 40 && idx < (40 + rightLimit)) {
                                    onPhaseHit(i, j, idx, kind);
                                } else if (idx >= (40 + rightLimit)) {
                                    markDefeated(i, j);
                                    setPhase(1);
                                }
                            } else if ((i == 4 || i == 5)) {
                                if (idx >= (40 + spawnLimit)) {
                                    markDefeated(i, j);
                                    setPhase(1);
                                } else if (idx >= 40) {
                                    onPhaseHit(i, j, idx, kind);
                                }
                            }
                            // Progress is stored even when the enemy was just marked. The nonzero
                            // hit field stops any further movement.
                            enemies[i][j][1] = idx;
                        } else {
                            // Steps the hit animation once per movement tick. After frame 4 the
                            // slot is freed (type, progress and hit field all -1), and addEnemy
                            // resets the hit field when the slot is reused.
                            row = enemies[i][j][2];
                            row = row + 1;
                            if (row > 4) {
                                enemies[i][j][0] = -1;
                                enemies[i][j][1] = -1;
                                row = -1;
                            }
                            enemies[i][j][2] = row;
                        }
                    }
                }
            }
        }
    }

    /**
     * A hurt request (1) is ignored while the player is already in phase 1 or 7. Enemies passing
     * during one hurt therefore neither restart its timer nor cost a second life. Any other value
     * replaces the phase and restarts its timer.
     */
    static final void setPhase(int value) {
        if ((phase == 7 || phase == 1) && value == 1) {
            return;
        } else {
            phase = value;
        }
        phaseStartTime = System.currentTimeMillis();
    }

    /**
     * Places the enemy in the first free slot of the path. If all five are taken, nothing is
     * added. The start progress is negative early in a run, which holds the enemy at the start
     * point. Example: spawnProgress 40 gives -(20 - 5) = -15. From 160 kills up, enemies start at
     * 0.
     */
    static final void addEnemy(int path, int type, int step) {
        int startProgress = 0;
        startProgress = -(20 - (spawnProgress >> 3));
        if (startProgress > 0) {
            startProgress = 0;
        }
        for (int i = 0; i < enemies[path].length; i++) {
            if (enemies[path][i][0] == -1) {
                enemies[path][i][0] = type;
                enemies[path][i][1] = startProgress;
                enemies[path][i][2] = 0;
                enemies[path][i][3] = step;
                break;
            }
        }
    }

    /**
     * Kills the enemy only if the current phase is the one that matches its path: 0 needs 5, 1
     * needs 8, 2 needs 3, 3 needs 9, and 4 and 5 need 2. Phases 8 and 9 are drawn as mirrored 5
     * and 3, which fits the mirrored paths 1 and 3. Scoring runs before the hit animation starts.
     */
    static final void onPhaseHit(int i, int j, int curr, int kind) {
        switch (i) {
            case 0:
                if (phase == 5) {
                    onEnemyKilled(i, j);
                    markDefeated(i, j);
                }
                break;
            case 1:
                if (phase == 8) {
                    onEnemyKilled(i, j);
                    markDefeated(i, j);
                }
                break;
            case 2:
                if (phase == 3) {
                    onEnemyKilled(i, j);
                    markDefeated(i, j);
                }
                break;
            case 3:
                if (phase == 9) {
                    onEnemyKilled(i, j);
                    markDefeated(i, j);
                }
                break;
            case 4:
            case 5:
                if (phase == 2) {
                    onEnemyKilled(i, j);
                    markDefeated(i, j);
                }
        }
    }

    /**
     * Setting the hit field to 1 stops movement and starts the hit animation in updateEnemies. It
     * is used both for kills and for enemies that got past the player.
     */
    static final void markDefeated(int k, int j) {
        enemies[k][j][2] = 1;
        Graphics.playSound(GameFlow.soundTracks[1], 1);
    }

    /**
     * Type 3 scores 10000 and other types 1000, both passed through GameFlow.scaleByMode. One kill
     * passes at most one bonus threshold. Each kill raises spawnProgress, which speeds spawning,
     * shortens start delay and raises step size.
     */
    static final void onEnemyKilled(int k, int j) {
        if (enemies[k][j][0] == 3) {
            score += GameFlow.scaleByMode(10000);
        } else {
            score += GameFlow.scaleByMode(1000);
        }
        if (endless && (score >= bonusThreshold)) {
            bonusThreshold += 100000;
            lives++;
            bonusTimer = 10;
        }
        spawnProgress++;
    }

    /**
     * Draws the value only when drawTotal is true; callers pass the endless flag. The text is
     * vertically centred on y = 206 at x = 5, and the font is restored to smallFont afterwards.
     */
    static final void drawValue(int value, boolean drawTotal) {
        if (drawTotal) {
            GameFlow.currentFont = GameFlow.timeFont;
            TextFont.alignment = 0;
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(new StringBuffer().append("").append(value).toString());
            Graphics.drawText(GameFlow.currentFont, 5, 206 - (GameFlow.currentFont.lineHeight >> 1));
            GameFlow.currentFont = GameFlow.smallFont;
        }
    }

    /**
     * Draws the life icon at (2, 2), then "X", then the count. The count's x is 2 + icon width + 2
     * + width of "X" + 2. drawBonus runs even when bonusState hides the counter.
     */
    static final void drawLives(int lives, boolean bonusState) {
        if (!bonusState) {
            int x = 0;
            Graphics.drawImage(GameFlow.lifeSprite, 2, 2, GameFlow.lifeSprite.width, GameFlow.lifeSprite.height, x, 0, 0);
            x = 2 + (GameFlow.lifeSprite.width + 2);
            GameFlow.currentFont = GameFlow.largeFont;
            TextFont.alignment = 0;
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append("X");
            x += Graphics.textWidth(GameFlow.currentFont) + 2;
            Graphics.drawText(GameFlow.currentFont, 4 + GameFlow.lifeSprite.width, 2 + ((GameFlow.lifeSprite.height - GameFlow.currentFont.lineHeight) >> 1));
            GameFlow.currentFont = GameFlow.timeFont;
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(new StringBuffer().append("").append(lives).toString());
            Graphics.drawText(GameFlow.currentFont, x, 2 + ((GameFlow.lifeSprite.height - GameFlow.currentFont.lineHeight) >> 1));
            GameFlow.currentFont = GameFlow.smallFont;
        }
        drawBonus();
    }

    /**
     * Counts down before drawing, so y = 93 - (icon width + 10 - timer) rises one pixel per frame.
     * With timer 9 it is 1 pixel above 93 - icon width, and at 0 it is 10 above. The icon and "
     * +1" are centred horizontally as one group.
     */
    static final void drawBonus() {
        if (bonusTimer > 0) {
            bonusTimer--;
            GameFlow.currentFont = GameFlow.largeFont;
            TextFont.alignment = 0;
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(" +1");
            int x = (Graphics.WIDTH - (GameFlow.lifeSprite.width + 2 + Graphics.textWidth(GameFlow.currentFont))) >> 1;
            int y = 0;
            y = 93 - (GameFlow.lifeSprite.width + 10 - bonusTimer);
            Graphics.drawImage(GameFlow.lifeSprite, x, y, GameFlow.lifeSprite.width, GameFlow.lifeSprite.height, 0, 0, 0);
            Graphics.drawText(GameFlow.currentFont, x + 2 + GameFlow.lifeSprite.width, y + ((GameFlow.lifeSprite.height - GameFlow.currentFont.lineHeight) >> 1));
            GameFlow.currentFont = GameFlow.smallFont;
        }
    }

    /**
     * Builds the path geometry from the player's frame offsets (frames 5, 3 and 0), using the
     * sprite position (56, 93) and its 64-pixel width. Paths 1 and 3 mirror paths 0 and 2 across
     * the sprite. Each path starts at the screen edge, with a vertical offset of dx * 591 / 1024,
     * about 0.58 * dx, above the end for paths 0/1 and below it for paths 2/3. Steps are (end -
     * start) * 256 / 40, so progress 40 lands on the end point.
     */
    static final void initLayout() {
        int dx = 0;
        int dy = 0;
        int offset = 0;
        int dx2 = 0;
        int dy2 = 0;

        // Paths 0 and 1, mirrored around the player
        int srcX = Level.frameOffsets[5][0];
        int srcY = Level.frameOffsets[5][1];

        layout[0][2] = 56 + srcX + 56;
        layout[0][3] = 93 + srcY + 18;
        layout[1][2] = 56 - srcX + 64 - 56;
        layout[1][3] = 93 + srcY + 18;

        dx = Graphics.WIDTH - layout[0][2];
        dy = (dx * 591) >> 10;
        layout[0][0] = layout[0][2] + dx;
        layout[0][1] = layout[0][3] - dy;
        layout[1][0] = layout[1][2] - dx;
        layout[1][1] = layout[1][3] - dy;

        layout[0][4] = (((layout[0][2] - layout[0][0]) << 8) / 40); //step-length
        layout[0][5] = (((layout[0][3] - layout[0][1]) << 8) / 40); //step-length
        layout[1][4] = (((layout[1][2] - layout[1][0]) << 8) / 40); //step-length
        layout[1][5] = (((layout[1][3] - layout[1][1]) << 8) / 40); //step-length

        // Paths 2 and 3, mirrored around the player
        int srcX_2 = Level.frameOffsets[3][0];
        int srcY_2 = Level.frameOffsets[3][1];

        layout[2][2] = 56 + srcX_2 + 53;
        layout[2][3] = 93 + srcY_2 + 49;
        layout[3][2] = 56 - srcX_2 + 64 - 53;
        layout[3][3] = 93 + srcY_2 + 49;

        dx2 = Graphics.WIDTH - layout[2][2];
        dy2 = (dx2 * 591) >> 10;
        layout[2][0] = layout[2][2] + dx2;
        layout[2][1] = layout[2][3] + dy2;
        layout[3][0] = layout[3][2] - dx2;
        layout[3][1] = layout[3][3] + dy2;

        layout[2][4] = (((layout[2][2] - layout[2][0]) << 8) / 40);
        layout[2][5] = (((layout[2][3] - layout[2][1]) << 8) / 40);
        layout[3][4] = (((layout[3][2] - layout[3][0]) << 8) / 40);
        layout[3][5] = (((layout[3][3] - layout[3][1]) << 8) / 40);

        // Paths 4 and 5 come straight down from the top
        int srcY_3 = Level.frameOffsets[0][1];

        // Paths 4 and 5 share one geometry: from y = 0 straight down at x = 88, the centre of the
        // player sprite, with zero x step.
        layout[5][2] = 88;
        layout[5][3] = 93 + srcY_3 + 9;
        layout[4][2] = 88;
        layout[4][3] = 93 + srcY_3 + 9;

        layout[5][0] = layout[5][2] - 0;
        layout[5][1] = 0;
        layout[4][0] = layout[4][2] + 0;
        layout[4][1] = 0;

        layout[5][4] = (((layout[5][2] - layout[5][0]) << 8) / 40);
        layout[5][5] = (((layout[5][3] - layout[5][1]) << 8) / 40);
        layout[4][4] = (((layout[4][2] - layout[4][0]) << 8) / 40);
        layout[4][5] = (((layout[4][3] - layout[4][1]) << 8) / 40);

        // The hit window is the number of whole-pixel steps from the path end to the player
        // centre, minus one. Example: offset 40 with a step of -768 (-3 px) gives -(40 / -3) - 1 =
        // 13 - 1 = 12.
        offset = (layout[0][2] - 88);
        leftLimit = (- (offset / (layout[0][4] >> 8))) - 1;

        offset = (layout[2][2] - 88);
        rightLimit = (- (offset / (layout[2][4] >> 8))) - 1;
    }

    /**
     * Draws each layer at start - speed * counter. A layer that has gone fully off the left edge
     * is reset to counter 0 and skipped for that frame. The sprite holds three frames stacked
     * vertically, and field 4 chooses among them. Example: the first layer starts at 176 - 1 * 88
     * = 88.
     */
    static final void drawClouds(boolean scroll) {
        for (int i = 0; i < layers.length; i++) {
            int x = (layers[i][0] - (layers[i][2] * layers[i][3]));
            int y = layers[i][1];
            if (x < -GameFlow.cloudsSprite.width) {
                layers[i][3] = 0;
            } else {
                Graphics.drawImage(GameFlow.cloudsSprite, x, y, GameFlow.cloudsSprite.width, GameFlow.cloudsSprite.height / 3, 0, (layers[i][4] * GameFlow.cloudsSprite.height) / 3, 0);
                if (scroll) {
                    layers[i][3]++;
                }
            }
        }
    }

    /**
     * Tiles the sky across the width to the depth of the background plus 66 and adds the clouds.
     * It then draws a horizontally centred crop of the background at y = 66 and fills the rest
     * down to y = 220 with a solid colour.
     */
    static final void drawBackground(boolean scroll) {
        for (int x = 0; x < Graphics.WIDTH; x += skyImage.width) {
            Graphics.drawImage(skyImage, x, 0, skyImage.width, backgroundImage.height + 66, 0, 0, 0);
        }
        drawClouds(scroll);

        Graphics.drawImage(backgroundImage, 0, 66, Graphics.WIDTH, backgroundImage.height, (backgroundImage.width - Graphics.WIDTH) >> 1, 0, 0);
        Graphics.fillRect(0, 66 + backgroundImage.height, Graphics.WIDTH, 154 - backgroundImage.height, -3288648);
    }

    /**
     * Uses the phase as the animation frame. Phases 7, 8 and 9 reuse frames 1, 5 and 3, drawn
     * mirrored (transform 1) with the x offset negated. The sheet has two 64x64 columns, so phase
     * 8 uses frame 5: column 1, row 2, mirrored.
     */
    static final void drawPlayer() {

        int transform = 0;
        int mirrorFrame = 0;
        int yadj = 0;
        int xadj = 0;
        int frame = phase; // Animationframe
        switch (frame) {
            case 7:
                frame = 1;
                mirrorFrame = 1;
                transform = 1;
                break;
            case 8:
                frame = 5;
                mirrorFrame = 1;
                transform = 1;
                break;
            case 9:
                frame = 3;
                mirrorFrame = 1;
                transform = 1;
                break;
            default:
                break;
        }

        xadj = Level.frameOffsets[frame][0];
        if (mirrorFrame != 0) {
            xadj = (- xadj);
        }
        yadj = Level.frameOffsets[frame][1];
        Graphics.drawImage(animsImage, 56 + xadj, 93 + yadj, 64, 64, (frame & 1) * 64, (frame >> 1) * 64, transform);
    }

    static final int getStepSize() {
        return 10;
    }

    /**
     * Places text one font line plus 14 pixels below the top.
     */
    static final int getTextOffset() {
        return 14 + GameFlow.currentFont.lineHeight;
    }

    /**
     * Slots still in their hit animation keep their type, so the level is not won until every
     * animation has finished.
     */
    static final boolean allCleared() {
        boolean any = false;
        for (int i = 0; i < enemies.length; i++) {
            for (int j = 0; j < enemies[i].length; j++) {
                if (enemies[i][j][0] != -1) {
                    any = true;
                }
            }
        }
        if (!any) {
            return true;
        }
        return false;
    }

    /**
     * Prepares a new round. It does not touch lives or the stage, which initLevel sets. In finite
     * mode, stages after the first start spawnProgress at the previous stage's limit. Example:
     * stage 2 starts at 48, so the spawn delay is at its minimum of 10 and the step is 2 + 3 = 5.
     */
    static final void resetState() {
        clearEnemies();
        score = 0;
        phaseStartTime = -1L;
        firstTick = -1L;
        lastTick = -1L;
        phase = 0;
        pendingChoice = -1;
        if (endless) {
            enemiesRemaining = -1;
            spawnProgress = 0;
        } else {
            enemiesRemaining = enemyLimits[stageIndex];
            if (stageIndex > 0) {
                spawnProgress = enemyLimits[stageIndex - 1];
            }
        }
    }

    /**
     * The step field is left as it is, because addEnemy writes it whenever a slot is filled.
     */
    static final void clearEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            for (int j = 0; j < enemies[i].length; j++) {
                enemies[i][j][0] = -1;
                enemies[i][j][1] = -1;
                enemies[i][j][2] = 0;
            }
        }
    }

    /**
     * Uses the same key masks that tickPhase uses to enter each phase. Phases 1 and 7 never match,
     * so the hurt sequence always runs out on its timers.
     */
    static final boolean checkPhaseInput() {
        if (phase == 3 && (Graphics.keysHeld & 0x100000) != 0) {
            return true;
        }
        if (phase == 9 && (Graphics.keysHeld & 0x40000) != 0) {
            return true;
        }
        if (phase == 5 && (Graphics.keysHeld & 0x4000) != 0) {
            return true;
        }
        if (phase == 8 && (Graphics.keysHeld & 0x1000) != 0) {
            return true;
        }
        if (phase == 2 && (Graphics.keysHeld & 0x2001) != 0) {
            return true;
        }
        return false;
    }
}
