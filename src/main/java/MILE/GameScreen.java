/*
 * Runs a lane-based reaction game in which sprites spawn in six lanes and slide along precomputed
 * straight paths toward the player figure. The player must hold the matching key pose while a
 * sprite is inside its hit window; a sprite that passes the window costs a life. Each frame,
 * updateMenu calls updateState, which spawns via spawnEnemies, moves and draws sprites in
 * updateSprites, then advances the pose state machine from held keys and timers. All data is
 * static and shared with MainController and Canvas, so loadAssets must reach initLayout, and
 * resetLevel and resetState must run, before play starts. Other handlers draw the intro text, a
 * dialog that can lead to high-score code entry, the score table and the level-cleared message.
 */
package MILE;

final class GameScreen
{
  /**
   * Index into speedTable and spawnCountTable, so it must stay within 0..3; resetLevel forces 1 in
   * endless mode and otherwise copies MainController.scaleMode.
   */
  static int difficulty;

  static Image backgroundImage;
  static Image animsImage;
  static Image objectsImage;

  static int score = 0;
  /**
   * Lowered by a timed-out miss and raised by endless bonus lives; reaching 0 clamps it and pushes
   * screen 20.
   */
  static byte lives = 3;
  /**
   * Drives the ramp: spawn interval and sprite speed change per 16 kills, and the start delay per
   * 8 kills.
   */
  static int killCount = 0;

  /**
   * Endless mode has unlimited spawns (spawnsLeft -1), draws the score and awards a life every
   * 100000 points.
   */
  static boolean endless = false;

  /**
   * Pose state: 0 idle; 2, 3, 5, 8 and 9 are set from held keys; 1 and 7 follow a miss, and 7
   * costs a life when it times out.
   */
  static int state = 0;
  /**
   * Time the current state was entered; every state timeout is measured from it.
   */
  static long stateStartTime = -1L;
  static long now = -1L;
  static long startTime = -1L;
  static long frameTime = -1L;
  /**
   * Time of the last 70 ms movement tick in updateSprites; -1 means the next call starts the
   * clock.
   */
  static long lastTick = -1L;
  static long currentTime = -1L;
  static int nextBonusScore;
  /**
   * True while the intro text is shown instead of gameplay.
   */
  static boolean showingMenu = true;
  /**
   * Hit-window widths in progress units past 40, for lanes 0–1, 2–3 and 4–5; initLayout recomputes
   * the first two.
   */
  static int leftBound = 15;
  static int rightBound = 5;
  static int thirdBound = 5;
  /**
   * Per lane: [0],[1] start x,y; [2],[3] end x,y; [4],[5] per-step x,y delta in 8.8 fixed point,
   * so progress 40 lands on the end point.
   */
  static int[][] spritePositions = new int[6][6];

  /**
   * Per lane, five slots of [type, progress, explosion frame, speed]; type -1 marks a free slot
   * and frame 0 a moving sprite.
   */
  static int[][][] spriteStates = new int[6][5][4];
  /**
   * Score-table slot from findScoreSlot awaiting code entry; -1 when none.
   */
  static int pendingIndex = -1;

  static int frameCounter = 0;
  /**
   * Indexed by difficulty: the spawn-interval cut per 16 kills, and the finite spawn count, whose
   * previous entry also seeds killCount in resetState.
   */
  static short[] speedTable = { 5, 8, 8, 10 };
  static int[] spawnCountTable = { 16, 48, 64, 96 };
  static int spawnsLeft;
  /**
   * Lane of the previous spawn, so that the next spawn picks a different lane.
   */
  static int lastRoll = 0;
  /**
   * Frames left for the rising "+1" bonus text.
   */
  static byte bonusFlash = 0;

  /**
   * Whole-game reset of mode, lives, bonus threshold, kills and difficulty, then every sprite
   * field is set to -1; the finite spawnsLeft is set later by resetState.
   */
  static final void resetLevel(boolean isEndless)
  {
    endless = isEndless;

    nextBonusScore = 100000;
    bonusFlash = 0;
    lives = 3;
    killCount = 0;
    if (endless) {
      difficulty = 1;
      spawnsLeft = -1;
    } else {
      difficulty = MainController.scaleMode;
    }

    for (int i = 0; i < spriteStates.length; i++) {
      for (int j = 0; j < spriteStates[i].length; j++)
        for (int k = 0; k < spriteStates[i][j].length; k++)
          spriteStates[i][j][k] = -1;
    }
  }

  /**
   * Starts a new round in the current mode: resets level and round state, shows the intro text
   * again and frees images.
   */
  static final void restart()
  {
    Canvas.playSound(MainController.soundTracks[0]);
    MainController.startSoundPlayed = false;
    resetLevel(endless);
    showingMenu = true;
    MainController.stateChanged = false;
    if ((Canvas.keysPressed & 0x40) != 0)
      MainController.pushScreen(71);
    MainController.releaseImages();
    resetState();
    MainController.resetTextState();
    Canvas.keysPressed = 0;
    MainController.pushScreen(17);
    // progressStep is zeroed so that the stepwise loader counts from its first step again.
    MainController.progressStep = 0;
    MainController.animFrame = 0;
  }

  /**
   * Shows dialog 12 until a key in 0x10010 or 0x20 is pressed, then looks up a score slot. In
   * finite mode, or when no slot is found, it goes straight to screen 16. In endless mode with a
   * slot, later calls run code entry until drawCodeEntry returns true, then switch to screens 16
   * and 39.
   */
  static final void handleInput()
  {
    if (MainController.needsRedraw) {
      drawBackground(false);
      drawPlayer();
      drawScoreBox(lives, false);
      MainController.drawSoftKeys(46, -1);
    }
    if ((pendingIndex != -1) && (endless)) {
      MainController.needsRedraw = true;

      MainController.drawMenuItem(19, true, true);

      if (MainController.drawCodeEntry(MainController.textBottomY, 0, pendingIndex, score))
      {
        MainController.resetTextState();
        MainController.changeScreen(16);
        MainController.changeScreen(39);
        pendingIndex = -1;
        MainController.needsRedraw = true;
      }
    }
    else {
      MainController.drawBlockCentered(MainController.dialogText, 12, 16 + MainController.currentFont.lineHeight, 332, 416 - 2 * (14 + MainController.currentFont.lineHeight), true);

      MainController.drawMenuItemPlain(12, true);

      if (((Canvas.keysPressed & 0x10010) != 0) || ((Canvas.keysPressed & 0x20) != 0))
      {
        pendingIndex = MainController.findScoreSlot(0, score);
        if ((pendingIndex == -1) || (!endless)) {
          MainController.resetTextState();
          MainController.pushScreen(16);
        }
        MainController.needsRedraw = true;
      }
    }
  }

  /**
   * Draws the score table over the scene and pops back to the previous screen on any key in
   * 0x10010 or 0x20.
   */
  static final void drawGame()
  {
    if (MainController.needsRedraw) {
      drawBackground(false);
      drawPlayer();
      drawScoreBox(lives, false);
      MainController.drawSoftKeys(46, -1);
    }
    int i = 0;

    int j = getTextY();
    MainController.drawEmptyPanel(getBaseY(), j);
    MainController.drawScores(176, j, 0);
    if (((Canvas.keysPressed & 0x10010) != 0) || ((Canvas.keysPressed & 0x20) != 0))
      MainController.popScreen();
  }

  /**
   * Shows text 11 until levelCleared[0] is set and text 39 after that. Confirming unlocks level 1,
   * marks it cleared, saves progress under recordStoreName and pushes screen 36.
   */
  static final void handleMenu() {
    if (MainController.needsRedraw) {
      drawBackground(false);
      drawPlayer();
      drawNumber(score, endless);
      drawScoreBox(lives, false);
      MainController.drawSoftKeys(46, -1);
    }
    int i = 0;
    if (!MainController.levelCleared[0]) {
      MainController.drawBlockCentered(MainController.dialogText, 11, 16 + MainController.currentFont.lineHeight, 332, 416 - 2 * (14 + MainController.currentFont.lineHeight), true);

      MainController.drawMenuItemPlain(11, true);
    } else {
      MainController.drawBlockCentered(MainController.dialogText, 39, 16 + MainController.currentFont.lineHeight, 332, 416 - 2 * (14 + MainController.currentFont.lineHeight), true);

      MainController.drawMenuItemPlain(39, true);
    }
    if (((Canvas.keysPressed & 0x10010) != 0) || ((Canvas.keysPressed & 0x20) != 0))
    {
      MainController.unlockedLevels[1] = true;
      MainController.levelCleared[0] = true;
      Canvas.saveProgress(MainController.recordStoreName);
      MainController.pushScreen(36);
      MainController.resetTextState();
      MainController.needsRedraw = true;
    }
  }

  /**
   * Called once per frame, so the loading work is spread over frames: each call advances
   * progressStep and redraws the bar. Images are freed at step 4, the three sheets are loaded at
   * steps 13, 15 and 16 (only if still null), the layout is computed at step 18 and screen 18 is
   * pushed at step 25.
   */
  static final void loadAssets()
  {
    MainController.needsRedraw = true;

    MainController.progressStep += 1;
    MainController.drawLoadingBar(20);

    if (MainController.progressStep == 4) {
      MainController.releaseAllImages();
    }

    if (MainController.progressStep == 4) {
      MainController.releaseAllImages();
    }

    if ((backgroundImage == null) && (MainController.progressStep == 13)) {
      backgroundImage = Canvas.loadImage("/g1_background_very_big");
    }

    if ((animsImage == null) && (MainController.progressStep == 15)) {
      animsImage = Canvas.loadImage("/g1_anims_very_big");
    }

    if ((objectsImage == null) && (MainController.progressStep == 16)) {
      objectsImage = Canvas.loadImage("/g1_objects_very_big");
    }

    if (MainController.progressStep == 18) {
      initLayout();
    }

    if (MainController.progressStep == 25)
      MainController.pushScreen(18);
  }

  static final void updateMenu()
  {
    if (MainController.needsRedraw) {
      drawBackground(false);
      drawPlayer();
    }
    // Gameplay branch; the other branch shows text 15 (10 in endless mode) until confirmed.
    if (!showingMenu)
    {
      updateState();
      drawNumber(score, endless);
      drawScoreBox(lives, false);
      MainController.drawSoftKeys(-1, 29);
    } else {
      int i = 15;

      if (endless) {
        i = 10;
      }
      MainController.drawBlockCentered(MainController.dialogText, i, 16 + MainController.currentFont.lineHeight, 332, 416 - 2 * (14 + MainController.currentFont.lineHeight), true);

      MainController.drawMenuItemPlain(i, true);
      MainController.drawSoftKeys(46, -1);
      // The confirm key is ignored while MainController.textDone is set.
      if ((!MainController.textDone) && (
        ((Canvas.keysPressed & 0x10010) != 0) || ((Canvas.keysPressed & 0x20) != 0)))
      {
        showingMenu = false;
        MainController.needsRedraw = true;
      }
    }
  }

  /**
   * Order matters: spawning and sprite movement run before the pose machine, so hits on this tick
   * use the pose from the previous call.
   */
  static final void updateState() {
    if ((Canvas.keysPressed & 0x40) != 0) {
      MainController.changeScreen(74);
    }
    // startTime is taken on the first call after resetState cleared it.
    if (startTime == -1L) {
      startTime = System.currentTimeMillis();
    }
    frameTime = System.currentTimeMillis();

    spawnEnemies();

    updateSprites();

    if (state != 0) {
      now = System.currentTimeMillis();
      // isStateComplete is true while the key for the current pose is still held; the pose then
      // persists and no timeout runs. Because the timer still counts from stateStartTime, a long
      // hold times out on the first call after release.
      if (!isStateComplete())
      {
        if (state == 2)
        {
          // Pose 2 lasts 600 ms; the other poses last 420 ms.
          if (now - stateStartTime > 600L) {
            state = 0;
            return;
          }
        }
        else
        {
          // After a miss at t=0, state 1 becomes 7 on a call after 210 ms, and 7 costs a life
          // after 420 ms. Both are measured from the miss because stateStartTime is not reset when
          // state 7 is entered.
          if (now - stateStartTime > 420L) {
            if (state == 7) {
              lives = (byte)(lives - 1);
              if (lives <= 0) {
                lives = 0;
                MainController.resetTextState();
                MainController.needsRedraw = true;
                MainController.pushScreen(20);
              }
            }
            state = 0;
            return;
          }
          if ((state == 1) && 
            (now - stateStartTime > 210L)) {
            state = 7;
            return;
          }
        }
      }

    }
    else
    {
      // When idle, the first matching mask in this order picks the pose, so if several keys are
      // held the earlier test wins.
      if ((Canvas.keysHeld & 0x4000) != 0) {
        state = 5;
        stateStartTime = System.currentTimeMillis();
        return;
      }if ((Canvas.keysHeld & 0x1000) != 0) {
        state = 8;
        stateStartTime = System.currentTimeMillis();
        return;
      }if ((Canvas.keysHeld & 0x2001) != 0) {
        state = 2;
        stateStartTime = System.currentTimeMillis();
        return;
      }if ((Canvas.keysHeld & 0x100000) != 0) {
        state = 3;
        stateStartTime = System.currentTimeMillis();
        return;
      }if ((Canvas.keysHeld & 0x40000) != 0) {
        state = 9;
        stateStartTime = System.currentTimeMillis();
        return;
      }
    }
  }

  /**
   * The spawn interval in frames is 30 minus speedTable[difficulty] per 16 kills, with a floor of
   * 10. For example, speed 8 with 32 kills gives 14; with 48 kills it gives 6, which is raised to
   * 10.
   */
  static final void spawnEnemies() {
    short i = speedTable[difficulty];
    int j;
    if ((j = 30 - (killCount >> 4) * i) < 10) {
      j = 10;
    }
    // spawnsLeft -1 means unlimited. At 0 the round ends (screen 19) only once every slot is free,
    // and frameCounter stops advancing.
    if ((spawnsLeft <= 0) && (spawnsLeft != -1)) {
      if ((spawnsLeft == 0) && (noSpritesActive())) {
        MainController.resetTextState();
        MainController.needsRedraw = true;
        MainController.pushScreen(19);
      }
    }
    else if (++frameCounter > j) {
      frameCounter = 0;

      if (spawnsLeft > 0) {
        spawnsLeft -= 1;
      }
      int k = 0;
      // Rerolls until the lane differs from lastRoll, so the same lane never gets two spawns in a
      // row.
      while ((k = MainController.randomInt(49) / 10) == lastRoll)
      {
      }
      lastRoll = k;

      int m = MainController.randomInt(29) / 10;

      // Speed is 2 plus one per 16 kills, capped at 5; for example, 40 kills gives 4.
      int n = 2 + (killCount >> 4);
      if (n > 5) {
        n = 5;
      }

      // A rare endless-only spawn after 50 kills uses type 3 at top speed; scoreHit pays ten times
      // as much for type 3.
      if ((MainController.randomInt(30) == 16) && 
        (endless) && (killCount > 50))
      {
        n = 5;
        m = 3;
      }

      addSprite(k, m, n);
    }
  }

  /**
   * Every active sprite is drawn on each call, but progress and explosion frames advance only on a
   * tick more than 70 ms after the last one.
   */
  static final void updateSprites() {
    if (lastTick == -1L) {
      lastTick = System.currentTimeMillis();
    }
    currentTime = System.currentTimeMillis();
    int i = 0;
    if (currentTime - lastTick > 70L) {
      lastTick = System.currentTimeMillis();
      i = 1;
    }

    for (int j = 0; j < spriteStates.length; j++) {
      for (int k = 0; k < spriteStates[j].length; k++) {
        if (spriteStates[j][k][0] != -1)
        {
          int n = spritePositions[j][0];
          int i1 = spritePositions[j][1];

          int i2 = 0;
          int i3 = 0;

          int i4 = 0;
          int i5 = 0;

          // Negative progress (the start delay from addSprite) is drawn at the start point.
          if ((i4 = spriteStates[j][k][1]) < 0) {
            i4 = 0;
          }
          // Interpolation is done in 8.8 fixed point. For example, start 352, step -832 and
          // progress 40 give (90112 - 33280) >> 8 = 222, the end x.
          int i6 = (n << 8) + spritePositions[j][4] * i4 >> 8;
          int i7 = (i1 << 8) + spritePositions[j][5] * i4 >> 8;

          // Explosion frames 0..4 select sheet rows 0, 0, 1, 1, 2; the sheet column is the sprite
          // type.
          i5 = spriteStates[j][k][2] >> 1;
          int type = spriteStates[j][k][0];

          Canvas.drawRegion(objectsImage, i6 - 48, i7 - 48, 96, 96, type * 96, i5 * 96, 0);

          if (i != 0) {
            if (spriteStates[j][k][2] == 0)
            {
              // The new progress is old plus speed. For example, with window width 5 and speed 2,
              // progress 38 becomes 40, 42 and 44 (hittable), then 46 counts as a miss.
              int i8 = spriteStates[j][k][1];
              i8 += spriteStates[j][k][3];

              // inside the hit window the player may strike; past it the sprite reaches the player
              if (((j == 0) || (j == 1)) && (i8 >= 40) && (i8 < 40 + leftBound)) {
                checkHit(j, k, i8, type);
              }
              else if (((j == 2) || (j == 3)) && (i8 >= 40) && (i8 < 40 + rightBound)) {
                checkHit(j, k, i8, type);
              }
              else if (((j == 0) || (j == 1)) && (i8 >= 40 + leftBound)) {
                explodeSprite(j, k);
                setState(1);
              }
              else if (((j == 2) || (j == 3)) && (i8 >= 40 + rightBound)) {
                explodeSprite(j, k);
                setState(1);
              }
              else if ((j == 4) || (j == 5)) {
                if (i8 >= 40 + thirdBound) {
                  explodeSprite(j, k);
                  setState(1);
                }
                else if (i8 >= 40) {
                  checkHit(j, k, i8, type);
                }
              }
              // Progress is stored even when checkHit has just started an explosion; the explosion
              // branch ignores it.
              spriteStates[j][k][1] = i8;
            }
            else {
              // One explosion frame per tick; after frame 4 the slot is freed with type and
              // progress -1 for addSprite.
              int i9 = spriteStates[j][k][2];

              i9++; if (i9 > 4) {
                spriteStates[j][k][0] = -1;
                spriteStates[j][k][1] = -1;
                i9 = -1;
              }
              spriteStates[j][k][2] = i9;
            }
          }
        }
      }
    }
  }

  /**
   * While in miss state 1 or 7, a further miss is ignored. Several sprites passing together
   * therefore cost one life, and the original timer is kept.
   */
  static final void setState(int newState) {
    if ((state != 7) && (state != 1))
    {
      state = newState;
      stateStartTime = System.currentTimeMillis();
    }
    else if (newState != 1) {
      state = newState;
      stateStartTime = System.currentTimeMillis();
    }
  }

  /**
   * The start progress is -(20 - kills/8), capped at 0, which acts as a delay: 0 kills gives -20,
   * 80 kills gives -10, and 160 or more gives 0. The sprite takes the first free slot; if all five
   * are busy, nothing is added.
   */
  static final void addSprite(int lane, int type, int speed) {
    int i = 0;
    int j;
    if ((j = -(20 - (killCount >> 3))) > 0) {
      j = 0;
    }

    for (int k = 0; k < spriteStates[lane].length; k++) {
      if (spriteStates[lane][k][0] == -1) {
        spriteStates[lane][k][0] = type;
        spriteStates[lane][k][1] = j;
        spriteStates[lane][k][2] = 0;
        spriteStates[lane][k][3] = speed;

        return;
      }
    }
  }

  /**
   * The lane needs its matching pose: lane 0 needs 5, lane 1 needs 8, lane 2 needs 3, lane 3 needs
   * 9, and lanes 4 and 5 need 2. Otherwise the sprite keeps moving through the window.
   */
  static final void checkHit(int lane, int slot, int progress, int type) {
    switch (lane) {
    case 0:
      if (state == 5) {
        scoreHit(lane, slot);
        explodeSprite(lane, slot);
      }
      break;
    case 1:
      if (state == 8)
      {
        scoreHit(lane, slot);
        explodeSprite(lane, slot);
      }
      break;
    case 2:
      if (state == 3)
      {
        scoreHit(lane, slot);
        explodeSprite(lane, slot);
      }
      break;
    case 3:
      if (state == 9)
      {
        scoreHit(lane, slot);
        explodeSprite(lane, slot);
      }
      break;
    case 4:
    case 5:
      if (state == 2)
      {
        scoreHit(lane, slot);
        explodeSprite(lane, slot);
      }
      break;
    }
  }

  /**
   * Frame 1 takes the sprite out of movement; updateSprites runs the remaining frames and frees
   * the slot.
   */
  static final void explodeSprite(int lane, int slot)
  {
    spriteStates[lane][slot][2] = 1;
    Canvas.playSound(MainController.soundTracks[1], 1);
  }

  /**
   * Type 3 scores scaleValue(10000) and other types scaleValue(1000). In endless mode, each hit
   * that reaches nextBonusScore grants one life and raises the threshold by 100000.
   */
  static final void scoreHit(int lane, int slot) {
    int i = 0;
    if (spriteStates[lane][slot][0] == 3)
      score += MainController.scaleValue(10000);
    else {
      score += MainController.scaleValue(1000);
    }

    if ((endless) && (score >= nextBonusScore)) {
      nextBonusScore += 100000;
      lives = (byte)(lives + 1);
      bonusFlash = 10;
    }

    killCount += 1;
  }

  /**
   * Draws the score in the timer font at x=5, centred vertically on y=402, then restores
   * fontNormal.
   */
  static final void drawNumber(int points, boolean visible) {
    if (visible) {
      int i = 0;
      MainController.currentFont = MainController.fontTimer;
      TextFont.cursorX = 0;
      Canvas.textBuffer.setLength(0);
      Canvas.textBuffer.append(new StringBuffer().append("").append(points).toString());
      Canvas.drawText(MainController.currentFont, 5, 402 - (MainController.currentFont.lineHeight >> 1));
      MainController.currentFont = MainController.fontNormal;
    }
  }

  /**
   * Draws the life icon at (2,2), an "X" after it, and the count at j, which sums the icon width
   * and the "X" width with 2-pixel gaps. drawBonusText runs even when hidden is true.
   */
  static final void drawScoreBox(int count, boolean hidden) {
    if (!hidden) {
      int i = 0;
      Canvas.drawRegion(MainController.lifeImage, 2, 2, MainController.lifeImage.width, MainController.lifeImage.height, 0, 0, 0);

      int j = 2 + (MainController.lifeImage.width + 2);

      MainController.currentFont = MainController.fontSelected;
      TextFont.cursorX = 0;
      Canvas.textBuffer.setLength(0);
      Canvas.textBuffer.append("X");
      j += Canvas.textWidth(MainController.currentFont) + 2;
      Canvas.drawText(MainController.currentFont, 4 + MainController.lifeImage.width, 2 + (MainController.lifeImage.height - MainController.currentFont.lineHeight >> 1));

      MainController.currentFont = MainController.fontTimer;
      Canvas.textBuffer.setLength(0);
      Canvas.textBuffer.append(new StringBuffer().append("").append(count).toString());
      Canvas.drawText(MainController.currentFont, j, 2 + (MainController.lifeImage.height - MainController.currentFont.lineHeight >> 1));

      MainController.currentFont = MainController.fontNormal;
    }
    drawBonusText();
  }

  /**
   * Each call uses up one frame; y = 159 - (10 - bonusFlash) moves the centred " +1" up one pixel
   * per frame, from 158 to 149, then subtracts the line height.
   */
  static final void drawBonusText() {
    if (bonusFlash > 0) {
      bonusFlash = (byte)(bonusFlash - 1);
      MainController.currentFont = MainController.fontNormal;
      TextFont.cursorX = 0;
      Canvas.textBuffer.setLength(0);
      Canvas.textBuffer.append(" +1");
      int i = 352 - Canvas.textWidth(MainController.currentFont) >> 1;
      int j = 0;
      int k = 159 - (10 - bonusFlash);
      Canvas.drawText(MainController.currentFont, i, k - MainController.currentFont.lineHeight);
    }
  }

  /**
   * Builds the lane paths from the player frame offsets in LevelData. The end x values of lanes 0
   * and 1, and of lanes 2 and 3, sum to 352, which mirrors them about x=176.
   */
  static final void initLayout() {
    int m = 0; int n = 0; int i1 = 0; int i2 = 0; int i3 = 0; int i4 = 0;

    int i5 = 0; int i6 = 0; int i7 = 0; int i8 = 0;

    int i9 = LevelData.offsets[5][0];
    int i10 = LevelData.offsets[5][1];
    spritePositions[0][2] = (112 + i9 + 110); spritePositions[0][3] = (159 + i10 + 30);
    spritePositions[1][2] = (112 - i9 + 128 - 110); spritePositions[1][3] = (159 + i10 + 30);

    int i12;
    // i12 is the run to x=352, so lane 0 starts at the right edge and lane 1 at x=0; the vertical
    // run is i12*591 >> 10.
    int i13 = (i12 = 352 - spritePositions[0][2]) * 591 >> 10;

    spritePositions[0][0] = (spritePositions[0][2] + i12); spritePositions[0][1] = (spritePositions[0][3] - i13);
    spritePositions[1][0] = (spritePositions[1][2] - i12); spritePositions[1][1] = (spritePositions[1][3] - i13);

    // per-step movement in 8.8 fixed point over 40 steps
    spritePositions[0][4] = ((spritePositions[0][2] - spritePositions[0][0] << 8) / 40);
    spritePositions[0][5] = ((spritePositions[0][3] - spritePositions[0][1] << 8) / 40);

    spritePositions[1][4] = ((spritePositions[1][2] - spritePositions[1][0] << 8) / 40);
    spritePositions[1][5] = ((spritePositions[1][3] - spritePositions[1][1] << 8) / 40);

    int i14 = LevelData.offsets[3][0];
    int i15 = LevelData.offsets[3][1];
    // Lanes 2 and 3 start below their end point (+i17) rather than above it.
    spritePositions[2][2] = (112 + i14 + 100); spritePositions[2][3] = (159 + i15 + 100);
    spritePositions[3][2] = (112 - i14 + 128 - 100); spritePositions[3][3] = (159 + i15 + 100);
    int i16; int i17 = (i16 = 352 - spritePositions[2][2]) * 591 >> 10;

    spritePositions[2][0] = (spritePositions[2][2] + i16); spritePositions[2][1] = (spritePositions[2][3] + i17);
    spritePositions[3][0] = (spritePositions[3][2] - i16); spritePositions[3][1] = (spritePositions[3][3] + i17);

    spritePositions[2][4] = ((spritePositions[2][2] - spritePositions[2][0] << 8) / 40);
    spritePositions[2][5] = ((spritePositions[2][3] - spritePositions[2][1] << 8) / 40);

    spritePositions[3][4] = ((spritePositions[3][2] - spritePositions[3][0] << 8) / 40);
    spritePositions[3][5] = ((spritePositions[3][3] - spritePositions[3][1] << 8) / 40);

    int i18 = LevelData.offsets[0][1];

    // Lanes 4 and 5 fall straight down from y=0 at x=176; with i19 at 0 their x step is zero.
    spritePositions[5][2] = 176; spritePositions[5][3] = (159 + i18 + 9);
    spritePositions[4][2] = 176; spritePositions[4][3] = (159 + i18 + 9);

    int i19 = 0;
    spritePositions[5][0] = (spritePositions[5][2] - i19); spritePositions[5][1] = 0;
    spritePositions[4][0] = (spritePositions[4][2] + i19); spritePositions[4][1] = 0;

    spritePositions[5][4] = ((spritePositions[5][2] - spritePositions[5][0] << 8) / 40);
    spritePositions[5][5] = ((spritePositions[5][3] - spritePositions[5][1] << 8) / 40);

    spritePositions[4][4] = ((spritePositions[4][2] - spritePositions[4][0] << 8) / 40);
    spritePositions[4][5] = ((spritePositions[4][3] - spritePositions[4][1] << 8) / 40);

    // Each bound is the number of whole steps past the end point until x reaches 176, minus one.
    // For example, with a zero x offset: end 222, step -832, -832>>8 = -4, 46 / -4 = -11, bound
    // 10.
    int i21 = spritePositions[0][2] - 176;
    leftBound = (-(i21 / (spritePositions[0][4] >> 8)) - 1);

    int i22 = spritePositions[2][2] - 176;
    rightBound = (-(i22 / (spritePositions[2][4] >> 8)) - 1);
  }

  static final void drawBackground(boolean paramBoolean) {
    Canvas.fillRect(0, 0, 352, 416, -4331777);
    // The source x centres a 352-wide slice of a wider background image.
    Canvas.drawRegion(backgroundImage, 0, 136, 352, backgroundImage.height, backgroundImage.width - 352 >> 1, 0, 0);

    Canvas.fillRect(0, 136 + backgroundImage.height, 352, 280 - backgroundImage.height, -3288648);
  }

  /**
   * States 7, 8 and 9 reuse frames 1, 5 and 3 mirrored: the x offset is negated and 1 is passed as
   * the transform. Other states use their own number as the frame. Frame f sits at column f&1, row
   * f>>1 of the 128-pixel sheet.
   */
  static final void drawPlayer() {
    int i = 0;
    int j = 0;

    int k = 0;
    int m = 0;

    int n = 0;
    int i1 = state;

    switch (state) {
    case 7:
      i1 = 1;
      m = 1;
      k = 1;
      break;
    case 8:
      i1 = 5;
      m = 1;
      k = 1;
      break;
    case 9:
      i1 = 3;
      m = 1;
      k = 1;
      break;
    default:
      break;
    }
    int i2 = m != 0 ? -LevelData.offsets[i1][0] : LevelData.offsets[i1][0];
    int i3 = LevelData.offsets[i1][1];

    Canvas.drawRegion(animsImage, 112 + i2, 159 + i3, 128, 128, (i1 & 0x1) * 128, (i1 >> 1) * 128, k);
  }

  static final int getBaseY()
  {
    return 10;
  }

  static final int getTextY() {
    return 14 + MainController.currentFont.lineHeight;
  }

  /**
   * True only when every slot in every lane has type -1.
   */
  static final boolean noSpritesActive()
  {
    boolean anyActive = false;
    for (int i = 0; i < spriteStates.length; i++) {
      for (int j = 0; j < spriteStates[i].length; j++) {
        if (spriteStates[i][j][0] != -1) {
          anyActive = true;
        }
      }
    }
    if (!anyActive) {
      return true;
    }
    return false;
  }

  /**
   * Per-round reset. Finite modes take spawnsLeft from spawnCountTable and start killCount at the
   * previous entry: difficulty 2 gives 64 spawns with 48 kills, so the interval is already at its
   * floor of 10 and speed starts at 5.
   */
  static final void resetState()
  {
    clearSprites();
    score = 0;
    stateStartTime = -1L;
    startTime = -1L;
    lastTick = -1L;
    state = 0;
    pendingIndex = -1;
    if (endless) {
      spawnsLeft = -1;
      killCount = 0;
    } else {
      spawnsLeft = spawnCountTable[difficulty];
      if (difficulty > 0)
        killCount = spawnCountTable[(difficulty - 1)];
    }
  }

  /**
   * Speed in [3] is left as is; addSprite overwrites it.
   */
  static final void clearSprites() {
    for (int i = 0; i < spriteStates.length; i++) {
      for (int j = 0; j < spriteStates[i].length; j++) {
        spriteStates[i][j][0] = -1;
        spriteStates[i][j][1] = -1;
        spriteStates[i][j][2] = 0;
      }
    }
  }

  /**
   * True while the current pose's key mask, the same one updateState used to enter it, is still
   * held; states 0, 1 and 7 always give false.
   */
  static final boolean isStateComplete() {
    if ((state == 3) && ((Canvas.keysHeld & 0x100000) != 0))
      return true;
    if ((state == 9) && ((Canvas.keysHeld & 0x40000) != 0))
      return true;
    if ((state == 5) && ((Canvas.keysHeld & 0x4000) != 0))
      return true;
    if ((state == 8) && ((Canvas.keysHeld & 0x1000) != 0))
      return true;
    if ((state == 2) && ((Canvas.keysHeld & 0x2001) != 0)) {
      return true;
    }
    return false;
  }
}
