/*
 * Runs one stage in which a car hanging from three balloons is steered up and down while birds and
 * helicopters fly in from the right, ending with a thief the car must land on. All state lives in
 * static fields shared by every method: resetLevel and resetState set up a run, loadStageAssets is
 * called once per frame to load images one step at a time, and updateState is the per-frame entry
 * that dispatches on gameState. During play updateFrame drives updatePhysics, spawnObjects and
 * updateObjects, and updateObjects tests each object not yet hit against the balloon and car boxes
 * through checkObjectSlots, tryCollideSlot and hitSlot. drawCar calls updateSlots, which moves
 * gameState to falling once every balloon is gone, or to landing once the thief phase has cleared
 * them.
 */
package MILE;

/**
 * Every field and method is static, so only one level runs at a time and each method reads and
 * writes these fields directly.
 */
final class GameLevel {
   /**
    * Incremented whenever an object leaves the screen; spawnObjects divides it by 8 to speed up
    * spawning and object speed, and resetState seeds it from the previous level's target.
    */
   static int killCount;
   /**
    * Also counts removed objects; each time it reaches a nonzero multiple of 16, spawnObjects
    * launches a helicopter.
    */
   static int bonusCounter;
   /**
    * While true, updateState shows only the intro dialog until a confirm key is pressed.
    */
   static boolean inIntro = true;
   static boolean isReplay;
   /**
    * Screen y of the car's reference point; larger values are lower on screen.
    */
   static short playerY = 50;
   /**
    * Starts off screen to the left (set in loadStageAssets) and is moved right by drawCar until it
    * reaches 60.
    */
   static short playerX = 20;
   static long startMillis = -1L;
   static long lastDrawMillis = -1L;
   static long lastSlowTickMillis = -1L;
   static long nowMillis = -1L;
   static long lastFastTickMillis = -1L;
   /**
    * velocityY is shifted right by this and then by 5 more, so 2048 velocity units make one pixel
    * per call.
    */
   static byte velocityShift = 6;
   static int level;
   /**
    * Added to velocityY on each physics step; its sign is flipped to steer: positive pulls the car
    * down, negative (while a confirm key is held) lifts it.
    */
   static int thrust = 314;
   /**
    * Fixed-point vertical speed; with thrust 314 the cap below stops at 314 * 25 = 7850, which
    * moves 7850 >> 11 = 3 pixels per call.
    */
   static int velocityY = 0;
   /**
    * Ensures the single bird launched when the thief comes within 96 pixels in state 4 is spawned
    * once.
    */
   static boolean fired = false;
   /**
    * Pixel offset into the leftmost 96-pixel ground tile.
    */
   static byte scrollOffset = 0;
   /**
    * Index into TileMap.pattern of the leftmost drawn tile.
    */
   static short scrollTileIndex = 0;
   static int score = 0;
   static SpriteSheet starsImage;
   static SpriteSheet tilesImage;
   static SpriteSheet ballImage;
   static SpriteSheet carImage;
   static SpriteSheet birdsImage;
   static SpriteSheet heliImage;
   static SpriteSheet thiefImage;
   static SpriteSheet helperImage;
   static boolean blinkFlag = false;
   /**
    * Stage phase: 0 thief walks off before play, 1 flying, 2 falling after the balloons are gone,
    * 4 thief approaching, 3 descending onto the thief, 5 fallen off screen.
    */
   static int gameState;
   /**
    * True once a balloon has been lost; lost balloons float upward in updateSlots and no longer
    * count as intact.
    */
   static boolean[] collected = {false, false, false};
   /**
    * Balloon positions, and in slotWidth/slotHeight the vector from each balloon to the car, used
    * to draw its string.
    */
   static short[] slotX = {0, 0, 0};
   static short[] slotY = {0, 0, 0};
   static short[] slotWidth = {0, 0, 0};
   static short[] slotHeight = {0, 0, 0};
   /**
    * Pop animation per balloon: -1 intact, 0 to 2 the frame shown, 3 finished and no longer drawn.
    */
   static byte[] slotTimer = {-1, -1, -1};
   // Per object: type, direction, frame, speed, y, x, already hit, helicopter angle.
   static short[][] objects = {{-1, 0, 0, 0, 0, 0, 0, 0}, {-1, 0, 0, 0, 0, 0, 0, 0}, {-1, 0, 0, 0, 0, 0, 0, 0},
         {-1, 0, 0, 0, 0, 0, 0, 0}, {-1, 0, 0, 0, 0, 0, 0, 0}, {-1, 0, 0, 0, 0, 0, 0, 0},
         {-1, 0, 0, 0, 0, 0, 0, 0}, {-1, 0, 0, 0, 0, 0, 0, 0}, {-1, 0, 0, 0, 0, 0, 0, 0},
         {-1, 0, 0, 0, 0, 0, 0, 0}};
   /**
    * Score table slot returned by MainController.findScoreSlot, or -1 when none is pending.
    */
   static int pendingChoice = -1;
   /**
    * Thief sprite row; cycles 0..2 while walking, and is set to 3 for the waiting pose.
    */
   static byte frame = 0;
   /**
    * Direction of the thief's frame cycle, +1 or -1.
    */
   static byte frameStep = 1;
   /**
    * Start time of the current thief animation interval; -1 means it will be taken on the next
    * call.
    */
   static long phaseStartMillis = -1L;
   static long phaseNowMillis = -1L;
   /**
    * Thief phase: 1 walking right before play, 2 hidden and not drawn, 3 waiting and walking left,
    * 4 caught with stars drawn.
    */
   static byte subState = 0;
   static short animTicks = 0;
   static short blinkCounter = 0;
   /**
    * Interval between thief frame changes; -1 stops the timed animation.
    */
   static long phaseDurationMillis = 0L;
   static int thiefX;
   static int thiefY;
   static boolean blinkOn = true;
   /**
    * Horizontal gap between the middle balloon and the two side balloons, shrunk toward 0 as
    * balloons are lost.
    */
   static byte slotSpread = 0;
   static byte slotOffsetY = 0;
   /**
    * Calls since the last spawn, compared against the countdown in spawnObjects.
    */
   static int spawnTimer = 0;
   /**
    * Per-level spawn acceleration: each 8 removed objects cut the spawn countdown by this many
    * calls.
    */
   static short[] diff = {25, 25, 25, 25};
   /**
    * Number of objects to spawn per level before the thief appears; also the progress bar's full
    * length.
    */
   static int[] levelTargets = {16, 32, 48, 80};
   /**
    * The three launch heights an object may start at.
    */
   static final int[] spawnPy = {14, 172, 290};
   /**
    * Objects still to spawn this level; -1 in replay means spawning never ends.
    */
   static int remaining = 10;
   /**
    * Launch height of the previous spawn, so the same lane is not picked twice in a row except by
    * the top-lane override.
    */
   static int lastSpawnPy = 0;

   /**
    * Level must be set before resetState, which reads it to set remaining and killCount; replay
    * always plays level 1 without a spawn limit.
    */
   static final void resetLevel(boolean isReplay) {
      GameLevel.isReplay = isReplay;
      score = 0;
      if (GameLevel.isReplay) {
         level = 1;
         remaining = -1;
      } else
         level = MainController.selectedLevel;
      resetState();
      // Reset after resetState so the ground starts at the first pattern tile.
      scrollOffset = (byte) (scrollTileIndex = 0);
   }

   /**
    * Called once per frame while loading; each call advances loadStep by one, so each image is
    * loaded on its own step (6 to 13) and only if not already loaded, and step 25 ends loading.
    */
   static final void loadStageAssets() {
      MainController.needsRedraw = true;
      MainController.loadStep++;
      MainController.drawLoadingBar(20);
      // Shared resources are loaded at step 2.
      if (MainController.loadStep == 2)
         MainController.loadResources();
      if (MainController.loadStep == 2)
         MainController.loadResources();
      if (birdsImage == null && MainController.loadStep == 6)
         birdsImage = Renderer.loadImage("/g2_birds_very_big");
      if (heliImage == null && MainController.loadStep == 7)
         heliImage = Renderer.loadImage("/g2_heli_very_big");
      if (tilesImage == null && MainController.loadStep == 8)
         tilesImage = Renderer.loadImage("/g2_tiles_very_big");
      if (ballImage == null && MainController.loadStep == 9)
         ballImage = Renderer.loadImage("/g2_bal_very_big");
      if (carImage == null && MainController.loadStep == 10)
         carImage = Renderer.loadImage("/g2_car_very_big");
      if (thiefImage == null && MainController.loadStep == 11)
         thiefImage = Renderer.loadImage("/g2_thief_very_big");
      if (starsImage == null && MainController.loadStep == 12)
         starsImage = Renderer.loadImage("/g2_stars_very_big");
      if (helperImage == null && MainController.loadStep == 13)
         helperImage = Renderer.loadImage("/g2_chs_very_big");

      if (MainController.loadStep == 25) {
         // Places the car two car widths plus 10 pixels left of the screen, so drawCar drives it
         // in toward x 60.
         playerX = (short) ((-2 * carImage.width) - 10);
         playerY = 75;
         // Loading is done; moves on to screen 32 with a fresh redraw and text state.
         MainController.pushScreen(32);
         MainController.needsRedraw = true;
         MainController.resetTextState();
      }
   }

   /**
    * Restarts the same mode (replay or not) from a clean level, releases images and sends control
    * back to loading at step 0 on screen 33.
    */
   static final void restartLevel() {
      Renderer.playMusic(MainController.soundTracks[0]);
      MainController.startSoundPlayed = false;
      resetLevel(isReplay);
      MainController.stateChanged = false;
      gameState = 0;
      MainController.releaseImages();
      MainController.resetTextState();
      MainController.needsRedraw = true;
      Renderer.keysPressed = 0;
      MainController.loadStep = 0;
      MainController.animFrame = 0;
      MainController.pushScreen(33);
   }

   /**
    * Draws the paused scene behind a dialog; the text shown depends on whether levelCleared[1] is
    * already set.
    */
   static final void updateStartMenu() {
      if (MainController.needsRedraw) {
         drawBackground();
         drawTiles();
         updateThief(false);
         drawCar(true);
         MainController.drawSoftKeys(46, -1);
      }
      // Replay continues to screen 71; a normal game continues to screen 15.
      int nextLevel = 71;
      if (!isReplay) {
         if (!MainController.levelCleared[1]) {
            MainController.drawBlockCentered(MainController.dialogText, 17, 16 + MainController.font.lineHeight, 332, 416 - 2 * (14 + MainController.font.lineHeight), true);
            MainController.drawMenuItemPlain(17, true);
         } else {
            MainController.drawBlockCentered(MainController.dialogText, 40, 16 + MainController.font.lineHeight, 332, 416 - 2 * (14 + MainController.font.lineHeight), true);
            MainController.drawMenuItemPlain(40, true);
         }
         nextLevel = 15;
      }
      // Mask 0x10010 or 0x20 is the confirm test used by every screen in this class.
      if ((Renderer.keysPressed & 0x10010) != 0 || (Renderer.keysPressed & 0x20) != 0) {
         MainController.introShown[2] = true;
         MainController.levelCleared[1] = true;
         MainController.resetTextState();
         PlayScreen.setActive(false);
         MainController.pushScreen(nextLevel);
         MainController.needsRedraw = true;
         // Progress is saved only for a normal game, after the cleared flags were set above.
         if (!isReplay)
            Renderer.save(MainController.saveData);
      }
   }

   /**
    * Shows the scene with the score overlay and the score table until a confirm key returns to the
    * previous screen.
    */
   static final void updateScoreScreen() {
      if (MainController.needsRedraw) {
         drawBackground();
         drawTiles();
         updateThief(false);
         drawCar(true);
         GameScreen.drawScore(score, isReplay);
         MainController.drawSoftKeys(46, -1);
      }
      int emptyPanelY = MainController.getMenuTop();
      MainController.drawEmptyPanel(MainController.marginWidth(), emptyPanelY);
      MainController.drawScores(176, emptyPanelY, 1);
      if ((Renderer.keysPressed & 0x10010) != 0 || (Renderer.keysPressed & 0x20) != 0)
         MainController.popScreen();
   }

   /**
    * Asks the player to confirm, then either continues to screen 31 or, in replay with a free
    * score slot, runs code entry for that slot.
    */
   static final void updateChoiceScreen() {
      // Forced true so the scene is redrawn on every call.
      MainController.needsRedraw = true;
      if (MainController.needsRedraw) {
         drawBackground();
         drawTiles();
         updateThief(false);
         drawCar(true);
         MainController.drawSoftKeys(46, -1);
      }
      // Stays on the dialog while no slot is pending or in a normal game; a slot only leads to
      // code entry in replay.
      if (pendingChoice == -1 || !isReplay) {
         MainController.drawBlockCentered(MainController.dialogText, 16, 16 + MainController.font.lineHeight, 332, 416 - 2 * (14 + MainController.font.lineHeight), true);
         MainController.drawMenuItemPlain(16, true);
         if ((Renderer.keysPressed & 0x10010) != 0 || (Renderer.keysPressed & 0x20) != 0) {
            // Looks up where the score would rank; -1 means it does not enter the table.
            pendingChoice = MainController.findScoreSlot(1, score);
            if (pendingChoice == -1 || !isReplay) {
               MainController.pushScreen(31);
               MainController.resetTextState();
            }
            MainController.needsRedraw = true;
         }
      } else {
         MainController.needsRedraw = true;
         MainController.drawMenuItem(19, true, true);
         // When code entry reports completion, screens 31 and 40 are switched in order and the
         // pending slot is cleared.
         if (MainController.drawCodeEntry(MainController.textBottomY, 1, pendingChoice, score)) {
            MainController.resetTextState();
            MainController.changeScreen(31);
            MainController.changeScreen(40);
            pendingChoice = -1;
         }
      }
   }

   /**
    * Per-frame update for the stage; every branch draws the full scene itself, starting with the
    * background.
    */
   static final void updateState() {
      boolean onGround = true;
      // Toggled on each call.
      blinkFlag = !blinkFlag;
      if (inIntro) {
         if (MainController.needsRedraw) {
            drawBackground();
            drawTiles();
         }
         MainController.drawBlockCentered(MainController.dialogText, 18, 16 + MainController.font.lineHeight, 332, 416 - 2 * (14 + MainController.font.lineHeight), true);
         MainController.drawMenuItemPlain(18, true);
         MainController.drawSoftKeys(46, -1);
         // Leaves the intro only on a confirm key when MainController.firstShot is false.
         if (!MainController.firstShot && ((Renderer.keysPressed & 0x10010) != 0 || (Renderer.keysPressed & 0x20) != 0)) {
            inIntro = false;
            MainController.needsRedraw = true;
         }
      } else {
         switch (gameState) {
            // Pre-play: drawCar(true) moves the car in while updateThief walks the thief off
            // screen, which switches gameState to 1.
            case 0:
               drawBackground();
               drawTiles();
               updateThief(false);
               drawCar(true);
               return;
            // Falling: thrust is forced positive and the false passed to updateFrame skips input,
            // so the car drops until updatePhysics ends the stage.
            case 2:
               if (thrust < 0)
                  thrust *= -1;
               onGround = false;
            case 1:
               drawBackground();
               drawTiles();
               drawCar(false);
               updateFrame(onGround);
               scrollBackground();
               updateThief(false);
               GameScreen.drawScore(score, isReplay);
               MainController.drawSoftKeys(-1, 29);
               break;
            // Thief approaching: when it comes within 96 pixels of the car, one bird (type 0,
            // speed 6, height 14) is launched once, then this falls through.
            case 4:
               if ((thiefX - playerX) < 96 && !fired) {
                  fired = true;
                  spawnObject((short) 0, (short) 6, (short) 14, (short) 0);
               }
            case 3:
               drawBackground();
               drawTiles();
               updateThief(false);
               drawCar(false);
               updateObjects();
               // Caught: stars flicker for 75 calls, then screen 35 is shown.
               if (subState == 4) {
                  if (++animTicks < 75) {
                     // Flicker the stars by mirroring them every other tick.
                     int mirror = 0;
                     if (animTicks % 2 == 0)
                        mirror = 1;
                     Renderer.drawRegion(starsImage, thiefX + (starsImage.width >> 1) - 7, thiefY + 70 - (starsImage.height >> 1) - (starsImage.height >> 2) + 3, starsImage.width, starsImage.height >> 1, 0, starsImage.height >> 1, mirror);
                  } else {
                     MainController.resetTextState();
                     MainController.needsRedraw = true;
                     MainController.pushScreen(35);
                  }
               }
               // While the thief is still ahead in state 4, thrust is made negative so the car
               // climbs and the ground keeps scrolling.
               if (thiefX > playerX && gameState != 3) {
                  if (thrust > 0)
                     thrust *= -1;
                  updatePhysics();
                  scrollBackground();
                  return;
               }
               // In state 3 the ground scrolls until the thief is reached; thrust turns positive
               // so the car descends.
               if (thiefX > playerX && subState != 4)
                  scrollBackground();
               if (thrust < 0)
                  thrust *= -1;
               updatePhysics();
               // The car has come down to the thief's height: the thief is shifted to the stars
               // position and marked caught.
               if (playerY > thiefY - 70 - 16 && subState != 4) {
                  thiefX -= 11;
                  thiefY += 6;
                  subState = 4;
                  return;
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * With true, resets the thief to walk in from x 228; otherwise advances its timed animation and
    * movement for the current subState and draws it.
    */
   static final void updateThief(boolean resetThief) {
      if (resetThief) {
         subState = 1;
         phaseDurationMillis = 100L;
         thiefX = 114 * 2;
         thiefY = 169 * 2;
         frame = 1;
         frameStep = 1;
         animTicks = 0;
         fired = false;
         return;
      }
      // Hidden: nothing moves and nothing is drawn.
      if (subState == 2)
         return;
      if (phaseDurationMillis != -1L) {
         if (phaseStartMillis == -1L) phaseStartMillis = System.currentTimeMillis();
         phaseNowMillis = System.currentTimeMillis();
         // Acts once per elapsed interval (100 ms in subState 1), restarting the interval from
         // now.
         if (phaseNowMillis - phaseStartMillis > phaseDurationMillis) {
            phaseStartMillis = System.currentTimeMillis();
            switch (subState) {
               case 0:
                  phaseStartMillis = -1L;
                  phaseDurationMillis = 100L;
                  subState = 1;
                  break;
               case 1:
                  // Ping-pongs 0..2: from 2 with step +1 it reaches 3, is pulled back by two to 1
                  // and the step turns -1; from 0 with step -1 it goes to -1 and back to 1.
                  frame += frameStep;
                  if (frame <= 2 && frame >= 0)
                     break;
                  frame -= frameStep;
                  frame -= frameStep;
                  frameStep *= -1;
                  break;
               default:
                  break;
            }
         }
      }
      if (subState == 1) {
         thiefY = 167 * 2;
         thiefX += 1 * 2;
         // Walks 2 pixels per call from 228; once past 414 the thief is hidden and play begins in
         // state 1.
         if (thiefX > 207 * 2) {
            phaseStartMillis = -1L;
            phaseDurationMillis = -1L;
            subState = 2;
            gameState = 1;
         }
      } else if (subState == 3 && MainController.currentScreen != 34 && thiefX > playerX && gameState != 5)
         thiefX--;
      if (subState != 4) {
         int mirror = 0;
         if (subState == 3) {
            // Counts 0..20 and wraps, so the sprite's mirror flips every 21 calls.
            blinkCounter = (++blinkCounter > 20) ? 0 : blinkCounter;
            if (blinkCounter == 0)
               blinkOn = !blinkOn;
            mirror = (!blinkOn) ? 0 : 1;
         }
         // Each thief frame is a 62x70 cell in one column, row chosen by frame.
         Renderer.drawRegion(thiefImage, thiefX, thiefY, 62, 70, 0, frame * 70, mirror);
      } else {
         // Caught: the top half of the stars sheet is drawn where the thief stood.
         Renderer.drawRegion(starsImage, thiefX, thiefY + 70 - (starsImage.height >> 1) + 3, starsImage.width, starsImage.height >> 1, 0, 0, 0);
      }
   }

   /**
    * Advances the ground by one pixel per call; when the offset passes 96 (one tile) it resets to
    * 0 and the tile index steps forward, wrapping at the end of TileMap.pattern.
    */
   static final void scrollBackground() {
      if (++scrollOffset > 48 * 2) {
         scrollOffset = 0;
         scrollTileIndex = (++scrollTileIndex >= TileMap.pattern.length) ? 0 : scrollTileIndex;
      }
   }

   /**
    * Progress bar for normal games: the red marker sits at 6 plus 332 * spawned / target pixels,
    * in 8.8 fixed point; e.g. target 16 with 12 remaining gives 4 spawned, (332 * 4 << 8) / 16 >>
    * 8 = 83, so x 89.
    */
   static final void drawHud() {
      if (!isReplay) {
         int inUse = levelTargets[level] - remaining;
         // The marker is shown full once the thief is waiting or caught.
         if (subState == 3 || subState == 4)
            inUse = levelTargets[level];
         int currentProgress = 6 + (((166 * 2 * inUse) << 8) / levelTargets[level] >> 8);
         Renderer.fillRect(5 * 2, 2 * 2, 166 * 2, 2 * 2, 0xffc0c0c0);
         Renderer.fillRect(169 * 2, 1 * 2, 4 * 2, 4 * 2, 0xff333333);
         Renderer.fillRect(currentProgress, 1 * 2, 4 * 2, 4 * 2, 0xffff0000);
      }
   }

   /**
    * Clears the whole 352x416 screen with the sky colour.
    */
   static final void drawBackground() {
      Renderer.fillRect(0, 0, 352, 416, 0xffbde6ff);
   }

   /**
    * Five 96-pixel tiles span 480 pixels, enough to cover the 352-pixel width when shifted left by
    * up to 96.
    */
   static final void drawTiles() {
      for (int i = 0; i < 5; i++) {
         int idx = (i + scrollTileIndex) % TileMap.pattern.length;
         byte srcY = TileMap.pattern[idx];
         int mirror = 0;
         // Tiles 20..22 are mirrored versions of tiles 0..2.
         switch (srcY) {
            case 20:
               srcY = 0;
               mirror = 1;
               break;
            case 21:
               srcY = 1;
               mirror = 1;
               break;
            case 22:
               srcY = 2;
               mirror = 1;
               break;
            default:
               break;
         }
         // The tile number picks a 96-pixel column of tilesImage as the source x.
         Renderer.drawRegion(tilesImage, i * 96 - scrollOffset, 320, 96, 96, srcY * 96, 0, mirror);
      }
   }

   /**
    * Positions each balloon against the car, drifts lost ones upward, and derives gameState from
    * how many balloons are still intact.
    */
   static final void updateSlots() {
      // Once the middle balloon is gone, each lost side balloon pulls the side balloons one pixel
      // closer per call until the spread reaches 0.
      if (collected[0] || slotTimer[0] != -1) {
         if (collected[1] || slotTimer[1] != -1) if (slotSpread > 0)
            slotSpread--;
         if (collected[2] || slotTimer[2] != -1) if (slotSpread > 0)
            slotSpread--;
      }
      short anchorX = playerX;
      // Balloon strings end at this point on the car, 39 pixels below playerY.
      short anchorY = (short) (playerY + 36 + 3);
      for (int i = 0; i < collected.length; i++) {
         if (!collected[i]) {
            switch (i) {
               case 0:
                  slotX[i] = (short) (playerX - 32 - 7);
                  slotY[i] = (short) (playerY - 36);
                  break;
               case 1:
                  slotX[i] = (short) (playerX - 32 - 7 - slotSpread);
                  slotY[i] = (short) (playerY - 36 + slotOffsetY);
                  break;
               case 2:
                  slotX[i] = (short) (playerX - 32 - 7 + slotSpread);
                  slotY[i] = (short) (playerY - 36 + slotOffsetY);
                  break;
               default:
                  break;
            }
            // Stores the string as a vector from the balloon to the car anchor for drawSlot.
            slotWidth[i] = (short) (anchorX - slotX[i]);
            slotHeight[i] = (short) (anchorY - slotY[i]);
         } else {
            // Lost balloons rise 3 pixels per call and stop once above y -72; their string is
            // drawn as a short fixed hang.
            slotY[i] = (slotY[i] < -72) ? slotY[i] : (short) (slotY[i] - 3);
            slotHeight[i] = 63;
            slotWidth[i] = 30;
         }
      }
      // With no balloon left intact and idle, flight turns into falling (2), and the thief phase 3
      // or 4 turns into descending (3); otherwise the state is kept.
      int nextState = 2;
      if (gameState == 4 || gameState == 3)
         nextState = 3;
      for (int i = 0; i < collected.length; i++)
         if (slotTimer[i] == -1 && !collected[i])
            nextState = gameState;
      gameState = nextState;
   }

   /**
    * Moves the car 2 pixels toward x 60 before and again after drawing, so it drives in at up to 4
    * pixels per call and is clamped at 60.
    */
   static final void drawCar(boolean updateState) {
      if (playerX < 60)
         playerX += 2;
      else
         playerX = 60;
      updateSlots();
      // An intact balloon (timer -1) is drawn with frame 0; a finished pop (3) is skipped by
      // drawSlot.
      byte frame0 = slotTimer[0] < 0 ? (byte) 0 : slotTimer[0];
      byte frame1 = slotTimer[1] < 0 ? (byte) 0 : slotTimer[1];
      byte frame2 = slotTimer[2] < 0 ? (byte) 0 : slotTimer[2];
      // Side balloons are drawn first so the middle one overlaps them.
      GameLevel.drawSlot(frame1, (byte) 1);
      GameLevel.drawSlot(frame2, (byte) 2);
      GameLevel.drawSlot(frame0, (byte) 0);
      Renderer.drawRegion(carImage, playerX - (carImage.width >> 1) + 8, playerY + 39, carImage.width, carImage.height, 0, 0, 0);
      int helperSrcX = 0;
      // The helper sprite uses the right half of its sheet once a code has been entered, otherwise
      // the left half.
      if (MainController.codeEntered)
         helperSrcX = helperImage.width >> 1;
      Renderer.drawRegion(helperImage, playerX - (carImage.width >> 1) + 8 + 31,
         playerY + 39 + 24, helperImage.width >> 1,
         helperImage.height, helperSrcX, 0, 0);
      if (playerX < 60)
         playerX += 2;
      else
         playerX = 60;
      drawHud();
   }

   /**
    * Draws a balloon frame from a column of 72-pixel rows, plus its string from near its bottom to
    * the stored end point; frames above 2 are not drawn.
    */
   static final void drawSlot(byte imageID, byte slotIdx) {
      if (imageID <= 2) {
         Renderer.drawRegion(ballImage, slotX[slotIdx], slotY[slotIdx], 64, 72, 0, imageID * 72, 0);
         // An intact balloon's string ends 9 pixels short of the car anchor; a lost one uses its
         // fixed hang.
         int offset = collected[slotIdx] ? 0 : 9;
         Renderer.drawLine(
                  slotX[slotIdx] + 30,
                  slotY[slotIdx] + 58,
                  slotX[slotIdx] + slotWidth[slotIdx] - offset,
                  slotY[slotIdx] + slotHeight[slotIdx], 0xff000000);
      }
   }

   /**
    * One flying step: with input enabled, key 0x40 switches to screen 74 and holding confirm lifts
    * the car; then physics, spawning and object updates run.
    */
   static final void updateFrame(boolean keysProcessing) {
      if (keysProcessing) {
         if ((Renderer.keysPressed & 0x40) != 0) {
            MainController.changeScreen(74);
         }
         // Holding a confirm key makes thrust negative (lift), releasing it makes it positive
         // (fall).
         if ((Renderer.keysHeld & 0x10010) != 0) {
            if (thrust > 0)
               thrust *= -1;
         } else {
            if (thrust < 0)
               thrust *= -1;
         }
      }
      updatePhysics();
      if (startMillis == -1L) {
         startMillis = System.currentTimeMillis();
      }
      lastDrawMillis = System.currentTimeMillis();
      spawnObjects();
      updateObjects();
      if (!isReplay) {
         drawHud();
      }
   }

   /**
    * Applies thrust to velocityY and moves the car; the bounds depend on gameState.
    */
   static final void updatePhysics() {
      // Falling doubles the thrust and has no speed cap.
      if (gameState == 2)
         velocityY += 2 * thrust;
      else if (velocityY + thrust < 8000 && velocityY + thrust > -8000)
         velocityY += thrust;
      // Velocity is divided by 2048; with thrust 314 the first 6 calls reach 1884, still under one
      // pixel, and the seventh reaches 2198, one pixel per call.
      playerY += velocityY >> velocityShift >> 5;
      if (gameState != 2) {
         // Descending onto the thief: the car cannot go below 61 pixels above the thief's y.
         if (gameState == 3) {
            if (playerY > thiefY - 70 + 9) {
               playerY = (short) (thiefY - 70 + 9);
               return;
            }
         } else if (playerY < 35) {
            playerY = 35;
            velocityY = 0;
            return;
         } else if (playerY > 302 && (gameState == 1 || gameState == 4)) {
            playerY = 302;
            // Bouncing off the ground costs the first remaining balloon.
            for (int kicked = 0; kicked < collected.length; kicked++) {
               if (!collected[kicked]) {
                  if (thrust > 0)
                     thrust *= -1;
                  // The bounce sets velocity to 7 times the now negative thrust, e.g. -2198,
                  // throwing the car upward.
                  velocityY = 7 * thrust;
                  collected[kicked] = true;
                  break;
               }
            }
            return;
         }
      } else if (playerY > 416 + carImage.height) {
         MainController.resetTextState();
         gameState = 5;
         MainController.pushScreen(34);
         MainController.needsRedraw = true;
      }
   }

   /**
    * Draws, animates and moves every live object, runs collision for unhit ones, removes and
    * scores those that leave the screen, and on a 200 ms tick advances bird frames and balloon pop
    * timers.
    */
   static final void updateObjects() {
      if (lastFastTickMillis == -1L) lastFastTickMillis = System.currentTimeMillis();
      if (lastSlowTickMillis == -1L) lastSlowTickMillis = System.currentTimeMillis();
      nowMillis = System.currentTimeMillis();
      boolean signalSlowAnimation = false;
      if (nowMillis - lastFastTickMillis > 75L) {
         lastFastTickMillis = System.currentTimeMillis();
      }
      // The slow tick fires at most once per 200 ms and drives every frame change below except the
      // helicopter's.
      if (nowMillis - lastSlowTickMillis > 200L) {
         lastSlowTickMillis = System.currentTimeMillis();
         signalSlowAnimation = true;
      }
      for (byte i = 0; i < objects.length; i++) {
         if (objects[i][0] == -1)
            continue;
         short objectX = objects[i][5];
         short objectY = objects[i][4];
         short objectHFrame = objects[i][2];
         short objectType = objects[i][0];
         short objectDir = objects[i][1];
         if (objectType != 3) {
            // Birds face left while moving left and are mirrored when flying away right.
            int mirror = (objectDir == 0) ? 0 : 1;
            int srcX = 0;
            // Bird type 0, 1 or 2 picks an 80-pixel column of the sheet.
            if (objectType == 1) srcX = 80;
            if (objectType == 2) srcX = 160;
            // Frames 0..2 are 35-pixel flying rows; frames 5 and up use the 70-pixel falling image
            // at row 105.
            if (objectHFrame >= 5)
               Renderer.drawRegion(birdsImage, objectX - 40, objectY - 17, 80, 70, srcX, 105, mirror);
            else
               Renderer.drawRegion(birdsImage, objectX - 40, objectY - 17, 80, 35, srcX, objectHFrame * 35, mirror);
         } else {
            // The helicopter drifts vertically in proportion to the distance it has flown.
            int currentLowering = (480 - objects[i][5]) * objects[i][7];
            objectY = (short) (objects[i][4] + currentLowering / 480);
            if (objectY < 50) objectY = 50;
            else if (objectY > 358) objectY = 358;
            int fullStepX = objectX - 64;
            int fullStepY = objectY - 48;
            Renderer.drawRegion(heliImage, fullStepX, fullStepY, 128, 96, 0, 0, 0);
            // The rotor strip along the sheet's bottom and the tail rotor in its right column are
            // overlaid using the alternating frame 0/1.
            Renderer.drawRegion(heliImage, fullStepX + 3, fullStepY + 3, 88, 28, objectHFrame * 88, heliImage.height - 28, 0);
            Renderer.drawRegion(heliImage, fullStepX + 128 - 24, fullStepY + 28 - 24, 48, 48, heliImage.width - 48, objectHFrame * 48, 0);
         }
         if (objectType == 3) {
            // Helicopter animation alternates 0 and 1 on every call, not on the slow tick.
            short nextFrame = (short) (objectHFrame + 1);
            objectHFrame = (nextFrame > 1) ? 0 : nextFrame;
         }
         objects[i][2] = objectHFrame;
         if (signalSlowAnimation && objectType != 3) {
            short nextFrame;
            // Flying birds ping-pong frames 0..2 using field 7 as the step, reversing it at either
            // end.
            if (objects[i][2] < 5) {
               nextFrame = (short) (objectHFrame + objects[i][7]);
               if (nextFrame > 2 || nextFrame < 0) {
                  nextFrame -= objects[i][7];
                  objects[i][7] *= -1;
               }
            } else {
               // A hit bird falls through frames 5..7; after 7 it returns to frame 0 and turns to
               // fly off to the right.
               short fallFrame = (short) (objectHFrame + 1);
               nextFrame = (fallFrame > 7) ? 0 : fallFrame;
               if (nextFrame == 0) objects[i][1] = 1;
            }
            objects[i][2] = nextFrame;
         }
         // Falling birds (frame 5 and up) hold their x; all others move by their speed in their
         // direction.
         if (objects[i][2] < 5) {
            objects[i][5] = (objects[i][1] == 0) ?
                  (short) (objects[i][5] - objects[i][3]) :
                  (short) (objects[i][5] + objects[i][3]);
         }
         // Only objects not yet hit can collide; positions from before this call's move are used.
         if (objects[i][6] == 0) {
            checkObjectSlots(i, objectX, objectY);
         }
         // An object leaves once past x -80 going left or past 432 going right; it scores only if
         // never hit, 5000 for a helicopter and 1000 for a bird before scaling.
         if (objects[i][5] < -80 || (objects[i][1] == 1 && objects[i][5] > 432)) {
            if (objects[i][6] == 0) {
               if (objects[i][0] == 3) score += MainController.scaleScore(5000);
               else
                  score += MainController.scaleScore(1000);
            }
            objects[i][0] = (short) -1;
            killCount++;
            bonusCounter++;
         }
      }
      if (signalSlowAnimation) {
         // Started pop timers advance one frame per slow tick and stop at 3, e.g. 0, 1, 2, 3 over
         // about 600 ms; -1 stays -1.
         slotTimer[0] = (slotTimer[0] < 0) ? slotTimer[0] : ((++slotTimer[0] <= 2) ? slotTimer[0] : 3);
         slotTimer[1] = (slotTimer[1] < 0) ? slotTimer[1] : ((++slotTimer[1] <= 2) ? slotTimer[1] : 3);
         slotTimer[2] = (slotTimer[2] < 0) ? slotTimer[2] : ((++slotTimer[2] <= 2) ? slotTimer[2] : 3);
      }
   }

   /**
    * Builds the object's hit box from its sprite origin, then tests it against the three balloon
    * boxes and three boxes covering the car.
    */
   static final void checkObjectSlots(byte objID, short objOffsetX, short objOffsetY) {
      int minX, minY;
      if (objects[objID][0] == 3) {
         minX = objOffsetX - 64;
         minY = objOffsetY - 48;
      } else {
         minX = objOffsetX - 40;
         minY = objOffsetY - 17;
      }
      int maxX, maxY;
      switch (objects[objID][0]) {
         // Birds use a small 8x5 box placed per type inside the sprite; a helicopter uses a 93x64
         // box.
         case 0:
            minX += 4;
            minY += 12;
            maxX = minX + 8;
            maxY = minY + 5;
            break;
         case 1:
            minX += 12;
            minY += 10;
            maxX = minX + 8;
            maxY = minY + 5;
            break;
         case 2:
            minX += 15;
            minY += 10;
            maxX = minX + 8;
            maxY = minY + 5;
            break;
         case 3:
            minX += 3;
            minY += 0;
            maxX = minX + 93;
            maxY = minY + 64;
            break;
         default:
            minX = 0;
            minY = 0;
            maxX = 1;
            maxY = 1;
            break;
      }
      // Each balloon's box is 33x56, starting 13 pixels right and 6 down from its sprite.
      int leftBX = slotX[0] + 13,
          topBY = slotY[0] + 6,
          rightBX = leftBX + 33,
          bottomBY = topBY + 56;
      // tryCollideSlot expects the box with the smaller left edge first, so the arguments are
      // swapped as needed.
      if (minX < leftBX)
         tryCollideSlot(objID, (byte) 0, false, minX, minY, maxX, maxY,
             leftBX, topBY, rightBX, bottomBY);
      else
         tryCollideSlot(objID, (byte) 0, false, leftBX, topBY, rightBX, bottomBY,
             minX, minY, maxX, maxY);
      leftBX = slotX[1] + 13;
      topBY = slotY[1] + 6;
      rightBX = leftBX + 33;
      bottomBY = topBY + 56;
      if (minX < leftBX)
         tryCollideSlot(objID, (byte) 1, false, minX, minY, maxX, maxY,
             leftBX, topBY, rightBX, bottomBY);
      else
         tryCollideSlot(objID, (byte) 1, false, leftBX, topBY, rightBX, bottomBY,
             minX, minY, maxX, maxY);
      leftBX = slotX[2] + 13;
      topBY = slotY[2] + 6;
      rightBX = leftBX + 33;
      bottomBY = topBY + 56;
      if (minX < leftBX)
         tryCollideSlot(objID, (byte) 2, false, minX, minY, maxX, maxY,
             leftBX, topBY, rightBX, bottomBY);
      else
         tryCollideSlot(objID, (byte) 2, false, leftBX, topBY, rightBX, bottomBY,
             minX, minY, maxX, maxY);
      // Three boxes covering the car itself.
      leftBX = playerX - (carImage.width >> 1) + 8 + 2;
      topBY = playerY + 36 + 3 + 49;
      rightBX = leftBX + 84;
      bottomBY = topBY + 37;
      if (minX < leftBX)
         tryCollideSlot(objID, (byte) 2, true, minX, minY, maxX, maxY,
             leftBX, topBY, rightBX, bottomBY);
      else
         tryCollideSlot(objID, (byte) 2, true, leftBX, topBY, rightBX, bottomBY,
             minX, minY, maxX, maxY);
      leftBX = playerX - (carImage.width >> 1) + 8 + 7;
      topBY = playerY + 36 + 3 - 5;
      rightBX = leftBX + 45;
      bottomBY = topBY + 42;
      if (minX < leftBX)
         tryCollideSlot(objID, (byte) 2, true, minX, minY, maxX, maxY,
             leftBX, topBY, rightBX, bottomBY);
      else
         tryCollideSlot(objID, (byte) 2, true, leftBX, topBY, rightBX, bottomBY,
             minX, minY, maxX, maxY);
      leftBX = playerX - (carImage.width >> 1) + 8 + 22;
      topBY = playerY + 36 + 3 - 18;
      rightBX = leftBX + 18;
      bottomBY = topBY + 18;
      if (minX < leftBX)
         tryCollideSlot(objID, (byte) 2, true, minX, minY, maxX, maxY,
             leftBX, topBY, rightBX, bottomBY);
      else
         tryCollideSlot(objID, (byte) 2, true, leftBX, topBY, rightBX, bottomBY,
             minX, minY, maxX, maxY);
   }

   /**
    * Tests two boxes for overlap and calls hitSlot on a hit; balloon tests only run while that
    * balloon is intact and idle, car tests always run.
    */
   static final void tryCollideSlot(byte objID, byte slotID,
         boolean carHit,
         int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      boolean boxesCollide = false;
      if (slotTimer[slotID] == -1 || carHit) {
         // The caller guarantees x1 <= x3; the three branches cover the first box lying vertically
         // inside the second, the second's top inside the first, and the second's bottom inside
         // the first. For example object (100,50)-(108,55) against balloon (105,40)-(138,96) takes
         // the first branch and collides.
         if (y3 < y1 && y2 < y4) {
            if (x2 > x3 && x1 < x4)
               boxesCollide = true;
         } else if (y1 < y3) {
            if (y3 < y2 && x2 > x3)
               boxesCollide = true;
         } else if (y4 < y2 && y1 < y4 && x2 > x3)
            boxesCollide = true;
         if (boxesCollide)
            hitSlot(objID, slotID, carHit);
      }
   }

   /**
    * Applies a collision: birds and helicopters are handled separately, and carHit says whether
    * the car or the given balloon was struck.
    */
   static final void hitSlot(byte objID, byte slotID, boolean carHit) {
      if (objects[objID][0] != 3) {
         // While the thief approaches, a bird pops the balloon it touched without being marked
         // hit, so it can still pop others.
         if (gameState == 4) {
            slotTimer[slotID] = 0;
            collected[slotID] = true;
            return;
         }
         objects[objID][6] = (short) 1;
         // A bird striking the car costs the first intact balloon silently; striking a balloon
         // starts its pop animation and plays a sound.
         if (carHit) {
            for (int i = 0; i < collected.length; i++) {
               if (!collected[i]) {
                  collected[i] = true;
                  break;
               }
            }
         } else {
            slotTimer[slotID] = 0;
            collected[slotID] = true;
            Renderer.playSound(MainController.soundTracks[6], 1);
         }
         // Frame 5 starts the bird's fall in updateObjects.
         objects[objID][2] = (short) 5;
         return;
      }
      // A helicopter touching an intact balloon during the thief approach switches to falling and
      // hides the thief.
      if (gameState == 4 && !collected[slotID]) {
         gameState = 2;
         subState = 2;
      }
      objects[objID][6] = (short) 1;
      if (!carHit) {
         // A helicopter hitting an intact balloon starts the pop timer of all three balloons,
         // which updateSlots counts as all lost.
         if (!collected[slotID]) {
            for (int i = 0; i < collected.length; i++) {
               slotTimer[i] = 0;
            }
            return;
         }
         slotTimer[slotID] = 0;
         return;
      }
      for (int i = 0; i < collected.length; i++)
         if (!collected[i]) {
            collected[i] = true;
            return;
         }
   }

   /**
    * Either spawns the next bird or helicopter when the countdown expires, or, once the level's
    * quota is spent and the screen is clear, brings in the thief.
    */
   static final void spawnObjects() {
      short rate = diff[level];
      // Countdown in calls: 80 minus the rate per 8 removed objects, never under 40; at rate 25,
      // killCount 8 gives 55 and killCount 16 gives 30, raised to 40.
      int localCountdown = 80 - (killCount >> 3) * rate;
      if (localCountdown < 40)
         localCountdown = 40;
      // Replay (-1) never reaches this branch, so it spawns without end.
      if (remaining <= 0 && remaining != -1) {
         if (remaining == 0 && countActiveObjects() == 0) {
            // All objects are gone: place the thief on the tile just entering the screen.
            int startIndex = (5 + scrollTileIndex - 1 + 1) % TileMap.pattern.length;
            byte startCorner = TileMap.pattern[startIndex];
            int baseIncDrop = 0;
            int baseInc = 0;
            // Per tile type, how high and how far in the thief stands on that tile.
            switch (startCorner) {
               case 0:
               case 20:
                  baseIncDrop = 58;
                  baseInc = 78;
                  break;
               case 1:
               case 2:
               case 3:
               case 21:
                  baseIncDrop = 16;
                  break;
               case 22:
                  baseIncDrop = 50;
                  break;
               default:
                  break;
            }
            thiefX = 480 - scrollOffset + baseInc;
            thiefY = 416 - baseIncDrop - 70;
            phaseDurationMillis = -1L;
            frame = 3;
            // If the car is already falling the thief stays hidden; otherwise the thief approach
            // begins.
            if (gameState != 2) {
               gameState = 4;
               subState = 3;
               return;
            }
            subState = 2;
         }
      } else if (++spawnTimer > localCountdown) {
         spawnTimer = 0;
         int launchDirection = 0;
         int objectType = MainController.randomInt(29) / 10;
         // Object speed is 2 plus one per 8 removals, capped at 6 below.
         int minPpx = 2 + (killCount >> 3);
         int mppx;
         // Redraws until the launch height differs from the previous one; the override on the next
         // line may still repeat the top lane.
         while ((mppx = spawnPy[MainController.randomInt(29) / 10]) == lastSpawnPy) {}
         if (MainController.randomInt(9) < 3) mppx = spawnPy[0];
         lastSpawnPy = mppx;
         // On every nonzero multiple of 16 removals a helicopter is launched instead, with
         // direction 1 or 2; the counter is bumped so it does not repeat before 16 more.
         if (bonusCounter % 16 == 0 && bonusCounter != 0) {
            objectType = 3;
            launchDirection = 1;
            if (MainController.randomInt(10) < 3) launchDirection = 2;
            bonusCounter++;
            Renderer.playSound(MainController.soundTracks[7], 1);
         } else Renderer.playSound(MainController.soundTracks[5], 1);
         if (minPpx > 6)
            minPpx = 6;
         // The quota drops even when spawnObject finds no free entry.
         if (remaining > 0) remaining--;
         spawnObject((short) objectType, (short) minPpx, (short) mppx,
               (short) launchDirection);
      }
   }

   static final int countActiveObjects() {
      int countActive = 0;
      for (int i = 0; i < objects.length; i++)
         if (objects[i][0] != -1) countActive++;
      return countActive;
   }

   /**
    * Puts a new object in the first free entry of objects, just right of the screen; if all ten
    * are in use the request is dropped.
    */
   static final void spawnObject(short addedType, short sppx,
         short launchY, short launchDirection) {
      if (addedType == 10) return;
      // Birds start at x 432 and helicopters at 480, each with its sprite fully off the 352-pixel
      // screen.
      int launchX = (addedType == 3) ? 128 : 80;
      launchX += 352;
      // For helicopters field 7 is the total vertical drift used by updateObjects, aiming at y 368
      // (direction 1) or 48; for birds it is the frame step, starting at +1.
      int angle = (addedType == 3) ? (launchDirection == 1 ? 368 - launchY : 48 - launchY) : 1;
      for (int i = 0; i < objects.length; i++) {
         if (objects[i][0] == -1) {
            objects[i][0] = addedType;
            objects[i][1] = 0;
            objects[i][2] = 0;
            objects[i][3] = sppx;
            objects[i][4] = launchY;
            objects[i][5] = (short) launchX;
            objects[i][6] = 0;
            objects[i][7] = (short) angle;
            return;
         }
      }
   }

   /**
    * Clears objects, restores all balloons, resets counters and the thief walk-in, and sets the
    * spawn quota for the current level.
    */
   static final void resetState() {
      for (int i = 0; i < objects.length; i++) {
         objects[i][0] = (short) -1;
      }
      short offsetX = playerX;
      short offsetY = (short) (playerY + 36 + 3);
      for (int i = 0; i < collected.length; i++) {
         collected[i] = false;
         slotTimer[i] = (byte) -1;
      }
      for (int i = 0; i < collected.length; i++) {
         // String vectors are rebuilt from the balloons' last positions; updateSlots recomputes
         // them on the next draw.
         slotWidth[i] = (short) (offsetX - slotX[i]);
         slotHeight[i] = (short) (offsetY - slotY[i]);
      }
      slotSpread = 3 * 2;
      slotOffsetY = 3;
      killCount = 0;
      bonusCounter = 0;
      updateThief(true);
      velocityY = 0;
      inIntro = true;
      score = 0;
      pendingChoice = -1;
      if (isReplay) {
         remaining = -1;
      } else {
         remaining = levelTargets[level];
         if (level > 0)
            killCount = levelTargets[level - 1];
      }
   }
}
