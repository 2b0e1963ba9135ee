/*
 * A side-scrolling mini-game in which a car hangs from three balloons and must dodge birds and
 * helicopters, plus the splash, loading, help, pause and game-over screens around it, all kept in
 * static fields. init/reset prepare a run, load fetches one sprite per call as
 * GameController.loadStep rises, and update runs one frame according to phase: 0 while the thief
 * walks across, 1 for steering play, 2 for a free fall once every balloon is gone, 4 for the
 * approach to the thief and 3 for the drop onto him. During play, updatePlay moves the car, spawns
 * into the fixed ten-row obstacles table and moves and draws it. Collisions run through
 * checkCollisions, checkOverlap and onHit, which pop balloons; drawCar calls updateBalloons, which
 * turns the lost balloons into a change of phase.
 */
package MILE;

final class IntroScreen
{
	/**
	 * Obstacles that have left the screen, hit or not; divided by 8 it raises both spawn speed and
	 * spawn frequency.
	 */
	static int passedCount;
	/**
	 * Counts passed obstacles like passedCount; a helicopter spawns when it is a nonzero multiple
	 * of 16.
	 */
	static int heliCounter;

	/**
	 * While true, update shows only the intro text page; reset sets it back to true.
	 */
	static boolean showIntro = true;

	/**
	 * Endless runs have no level length (remainingSpawns is -1), no progress bar and a highscore
	 * entry.
	 */
	static boolean endlessMode;

	/**
	 * Top of the balloon group; the car is drawn 30 pixels lower.
	 */
	static short playerY = 50;

	static short playerX = 20;

	static long startTime = -1L;

	static long currentTime = -1L;

	/**
	 * Start of the 200 ms window after which updateObstacles advances bird and pop-animation
	 * frames.
	 */
	static long slowTick = -1L;
	static long tickNow = -1L;
	static long fastTick = -1L;
	/**
	 * Velocity is shifted right by this plus 5, so 11 bits in all: a velocity of 2198 moves the
	 * car 1 pixel per frame.
	 */
	static byte speedShift = 6;
	static int level;
	/**
	 * Per-frame change in velocity; its sign is the direction, negative pulls up and positive lets
	 * the car sink.
	 */
	static int lift = 314;
	/**
	 * Kept within ±8000 outside phase 2, so at most about 3 to 4 pixels per frame.
	 */
	static int velocity = 0;
	/**
	 * Ensures the last bird of the approach in phase 4 is added once per run.
	 */
	static boolean finalBirdSent = false;
	/**
	 * Pixel shift of the ground tiles, 0 to 72; tileIndex picks the first tile drawn.
	 */
	static byte scrollOffset = 0;
	static short tileIndex = 0;
	static int score = 0;

	static SpriteSheet splashSprite;

	static SpriteSheet skySprite;
	static SpriteSheet starsSprite;
	static SpriteSheet tilesSprite;
	static SpriteSheet balloonSprite;
	static SpriteSheet carSprite;
	static SpriteSheet birdsSprite;
	static SpriteSheet heliSprite;
	static SpriteSheet thiefSprite;
	static SpriteSheet chsSprite;

	/**
	 * Flipped every frame and passed to Hud.drawBackground to alternate its cloud drawing.
	 */
	static boolean cloudToggle = false;

	/**
	 * 0 intro walk, 1 steering, 2 falling after all balloons are lost, 3 dropping onto the thief,
	 * 4 approaching the thief, 5 fallen off screen.
	 */
	static int phase;

	/**
	 * Set when a balloon is lost; a popped balloon floats upward instead of following the car.
	 */
	static boolean[] balloonPopped = {
		false,
		false,
		false };

	static short[] balloonX = {
		0,
		0,
		0 };

	static short[] balloonY = {
		0,
		0,
		0 };

	/**
	 * Offset from a balloon's corner to where its string ends, so drawBalloon can draw the string.
	 */
	static short[] stringDx = {
		0,
		0,
		0 };

	static short[] stringDy = {
		0,
		0,
		0 };

	/**
	 * -1 means the balloon is intact, 0 to 2 are its pop animation frames and 3 means it is no
	 * longer drawn.
	 */
	static byte[] popFrame = {
		-1,
		-1,
		-1 };

	// one row per obstacle: type, direction, frame, speed, y, x, hit, drift
	static short[][] obstacles = {
		{
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0 },
		{
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0 },
		{
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0 },
		{
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0 },
		{
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0 },
		{
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0 },
		{
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0 },
		{
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0 },
		{
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0 },
		{
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0 } };

	/**
	 * Index where the endless score would go in the highscore table, or -1 while no entry is
	 * pending.
	 */
	static int highscoreSlot = -1;

	static byte thiefFrame = 0;

	static byte thiefFrameStep = 1;

	static long thiefTimer = -1L;

	static long thiefNow = -1L;

	/**
	 * 0 waiting, 1 walking across the intro, 2 hidden, 3 blinking ahead at the end of a level, 4
	 * caught and drawn as stars.
	 */
	static byte thiefState = 0;

	static short starsTicks = 0;

	static short blinkTicks = 0;

	static long thiefDelay = 0L;

	static int thiefX;

	static int thiefY;

	static boolean blinkOn = true;

	/**
	 * Horizontal gap between the side balloons and the middle one; it shrinks once balloon 0 and a
	 * side balloon are gone.
	 */
	static byte balloonSpread = 0;

	static byte balloonDrop = 0;

	static int spawnTicks = 0;

	/**
	 * Per-level step by which spawning speeds up; indexed by level like levelLengths.
	 */
	static short[] spawnRate = {
		25,
		25,
		25,
		25 };

	/**
	 * Number of obstacles a story level spawns before the thief shows up; a later level also
	 * starts with passedCount set to the previous level's length.
	 */
	static int[] levelLengths = {
		16,
		32,
		48,
		80 };

	/**
	 * The three heights at which obstacles enter.
	 */
	static final int[] spawnHeights = {
		14,
		137,
		245 };

	/**
	 * Obstacles still to spawn this level; -1 in endless mode, which never ends a level.
	 */
	static int remainingSpawns = 10;

	/**
	 * Keeps two obstacles in a row from taking the same random height, unless the forced top
	 * height repeats.
	 */
	static int lastSpawnHeight = 0;

	/**
	 * Picks the level, 1 in endless mode or GameController.difficulty otherwise, before reset,
	 * because reset reads level and endlessMode to set remainingSpawns and passedCount.
	 */
	static final void init(boolean endless)
	{
		endlessMode = endless;
		score = 0;

		if (endlessMode)
		{
			level = 1;

			remainingSpawns = -1;
		}
		else
			level = GameController.difficulty;

		reset();
		scrollOffset = 0;
		tileIndex = 0;
	}

	/**
	 * Called once per tick while loading; each call advances loadStep and loads at most one
	 * sprite, so steps 6 to 15 spread the loading over frames and step 25 finishes.
	 */
	static final void load()
	{
		GameController.fullRedraw = true;
		GameController.loadStep++;

		GameController.drawLoading(20);
		if ((birdsSprite == null) &&
				(GameController.loadStep == 6))
			birdsSprite = MainCanvas.loadSprite("/g2_birds_big");
		if ((heliSprite == null) &&
				(GameController.loadStep == 7))
			heliSprite = MainCanvas.loadSprite("/g2_heli_big");
		if ((tilesSprite == null) &&
				(GameController.loadStep == 8))
			tilesSprite = MainCanvas.loadSprite("/g2_tiles_big");
		if ((balloonSprite == null) &&
				(GameController.loadStep == 9))
			balloonSprite = MainCanvas.loadSprite("/g2_bal_big");
		if ((carSprite == null) &&
				(GameController.loadStep == 10))
			carSprite = MainCanvas.loadSprite("/g2_car_big");
		if ((thiefSprite == null) &&
				(GameController.loadStep == 11))
			thiefSprite = MainCanvas.loadSprite("/g2_thief_big");
		if ((starsSprite == null) &&
				(GameController.loadStep == 12))
			starsSprite = MainCanvas.loadSprite("/g2_stars_big");
		if ((chsSprite == null) &&
				(GameController.loadStep == 13))
			chsSprite = MainCanvas.loadSprite("/g2_chs_big");
		if ((skySprite == null) &&
				(GameController.loadStep == 15))
			skySprite = MainCanvas.loadSprite("/sky");
		// carSprite was loaded at step 10, so its width is known here; the car starts two widths
		// left of the screen and drawCar slides it in.
		if (GameController.loadStep == 25)
		{
			playerX =
				(short)(-2 * carSprite.width - 10);

			playerY = 50;

			GameController.setState(32);

			GameController.fullRedraw = true;

			GameController.prepareStateChange();
		}
	}

	/**
	 * Runs each frame on the splash screen, so init resets the run on every frame until a key
	 * leaves the screen.
	 */
	static final void updateSplash()
	{
		MainCanvas.playMusic(GameController.sounds[0]);

		GameController.paused = false;

		init(endlessMode);
		if (splashSprite == null)
			splashSprite = MainCanvas.loadSprite("/g2_insplash_big");

		if (GameController.fullRedraw)
			GameController.drawSplash(1, splashSprite);

		GameController.busy = false;

		phase = 0;

		// The 0x40 key jumps to state 71, and a confirm key starts loading in state 33 with
		// loadStep and loadTicks cleared, so load runs its steps from the start.
		if ((MainCanvas.keysPressed & 0x40) != 0)
			GameController.setState(71);

		if (((MainCanvas.keysPressed & 0x10010) != 0) ||
				(
				(MainCanvas.keysPressed & 0x20) != 0))
		{
			GameController.prepareStateChange();

			GameController.fullRedraw = true;

			MainCanvas.keysPressed = 0;

			GameController.loadStep = 0;

			GameController.loadTicks = 0;

			GameController.setState(33);
		}
	}

	/**
	 * Draws the frozen scene behind a help page; in story mode the page is 17 the first time and
	 * 40 after hint 1 has been seen.
	 */
	static final void updateHelp()
	{
		if (GameController.fullRedraw)
		{
			drawSky();
			drawGround();

			updateThief(false);
			drawCar(true);

			GameController.drawSoftKeys(46, -1);
		}

		// Endless mode shows no page and returns to state 71, while story mode goes on to state 15
		// and saves settings so the seen hint is kept.
		int nextState = 71;

		if (!endlessMode)
		{
			if (!GameController.hintsSeen[1])
			{
				GameController.drawTextBox(GameController.mainFont, 17, 16 + GameController.titleFont.height,

					220, 320 - 2 * (14 + GameController.titleFont.height), true);

				GameController.drawTextPage(17, true);
			}
			else
			{
				GameController.drawTextBox(GameController.mainFont, 40, 16 + GameController.titleFont.height,

					220, 320 - 2 * (14 + GameController.titleFont.height), true);

				GameController.drawTextPage(40, true);
			}
			nextState = 15;
		}
		if (((MainCanvas.keysPressed & 0x10010) != 0) ||
				(
				(MainCanvas.keysPressed & 0x20) != 0))
		{
			GameController.flags[2] = true;

			GameController.hintsSeen[1] = true;

			GameController.prepareStateChange();

			MenuScreen.show(false);

			GameController.setState(nextState);

			GameController.fullRedraw = true;
			if (!endlessMode)
				MainCanvas.saveSettings(GameController.settings);
		}
	}

	/**
	 * Redraws the scene and score behind the pause menu and passes confirm keys to
	 * GameController.handleMenuSelect.
	 */
	static final void updatePause()
	{
		if (GameController.fullRedraw)
		{
			drawSky();
			drawGround();

			updateThief(false);
			drawCar(true);

			Hud.drawScore(score, endlessMode);

			GameController.drawSoftKeys(46, -1);
		}

		int top = GameController.menuTop();
		GameController.drawMenu(GameController.menuItems(), top);
		GameController.drawMenuCursor(120, top, 1);

		if (((MainCanvas.keysPressed & 0x10010) != 0) ||
				(
				(MainCanvas.keysPressed & 0x20) != 0))
			GameController.handleMenuSelect();
	}

	static final void updateGameOver()
	{
		// Forcing fullRedraw redraws the whole scene each frame, under the name entry as well as
		// the text page.
		GameController.fullRedraw = true;
		if (GameController.fullRedraw)
		{
			drawSky();
			drawGround();

			updateThief(false);
			drawCar(true);

			GameController.drawSoftKeys(46, -1);
		}
		// A pending slot exists only after the text branch below found one for an endless score;
		// name entry then repeats each frame until enterName reports it is done.
		if ((highscoreSlot != -1) &&
				(endlessMode))
		{
			GameController.fullRedraw = true;

			GameController.drawTitle(19, true, true);

			if (GameController.enterName(GameController.highscores, 1, highscoreSlot, score))
			{
				GameController.prepareStateChange();

				GameController.queueState(31);
				GameController.queueState(40);

				highscoreSlot = -1;
			}
		}
		else
		{
			GameController.drawTextBox(GameController.mainFont, 16, 16 + GameController.titleFont.height,

				220, 320 - 2 * (14 + GameController.titleFont.height), true);

			GameController.drawTextPage(16, true);
			if (((MainCanvas.keysPressed & 0x10010) != 0) ||
					(
					(MainCanvas.keysPressed & 0x20) != 0))
			{
				// Looks the score up on confirm; if there is no slot, or the run is not endless,
				// the game goes to state 31, otherwise the next frame takes the name entry branch.
				highscoreSlot = GameController.findHighscoreSlot(1, score);
				if ((highscoreSlot == -1) ||
						(!endlessMode))
				{
					GameController.setState(31);

					GameController.prepareStateChange();
				}
				GameController.fullRedraw = true;
			}
		}
	}

	/**
	 * Runs one frame of play; the intro page blocks everything else until confirmed, then phase
	 * picks which drawing and movement steps run.
	 */
	static final void update()
	{
		cloudToggle = !cloudToggle;
		if (showIntro)
		{
			if (GameController.fullRedraw)
			{
				drawSky();

				Hud.drawBackground(false);

				drawGround();
			}

			GameController.drawTextBox(GameController.mainFont, 18, 16 + GameController.titleFont.height,

				220, 320 - 2 * (14 + GameController.titleFont.height), true);

			GameController.drawTextPage(18, true);

			GameController.drawSoftKeys(46, -1);
			// Confirm is ignored while GameController.inputBlocked is set, so a key still held
			// from the screen before does not skip the page.
			if (!GameController.inputBlocked &&
					(
					((MainCanvas.keysPressed & 0x10010) != 0) ||
					(
					(MainCanvas.keysPressed & 0x20) != 0)))
			{
				showIntro = false;
				GameController.fullRedraw = true;
			}
			return;
		}
		// Cleared by phase 2 so that updatePlay ignores keys while the car falls.
		boolean steer = true;
		switch (phase)
		{
		case 0:
			drawSky();
			Hud.drawBackground(cloudToggle);
			drawGround();
			updateThief(false);
			drawCar(true);
			return;
		// Phase 2 forces lift positive so the car only falls; movePlayer ends the run once it is
		// below the screen.
		case 2:
			if (lift < 0) lift = (-lift);
			steer = false;
			// fall through
		case 1:
			drawSky();
			Hud.drawBackground(cloudToggle);
			drawGround();
			drawCar(false);
			updatePlay(steer);
			scroll();
			updateThief(false);

			Hud.drawScore(score, endlessMode);

			GameController.drawSoftKeys(-1, 29);
			break;
		// Once the thief has come within 72 pixels, one fast bird enters at the top height to pop
		// the remaining balloons.
		case 4:
			if ((thiefX - playerX < 72) && (!finalBirdSent))
			{
				finalBirdSent = true;

				addObstacle((short) 0, (short) 6, (short) 14, (short) 0);
			}
			// fall through
		case 3:
			drawSky();
			Hud.drawBackground(cloudToggle);
			drawGround();
			updateThief(false);
			drawCar(false);
			updateObstacles();
			// Caught thief: the stars flicker for 75 frames, then the state changes to 35.
			if (thiefState == 4)
			{
				starsTicks += 1;
				if (starsTicks < 75)
				{
					int flip = 0;
					if (starsTicks % 2 == 0)
						flip = 1;
					MainCanvas.drawRegion(starsSprite, thiefX + (starsSprite.width >> 1) - 7, thiefY + 56 - (starsSprite.height >> 1) - (starsSprite.height >> 2) + 3, starsSprite.width, starsSprite.height >> 1, 0, starsSprite.height >> 1, flip);
				}
				else
				{
					GameController.prepareStateChange();
					GameController.fullRedraw = true;

					GameController.setState(35);
				}
			}
			// In phase 4, while the thief is still right of the car, the car rises and the ground
			// scrolls; the rest of this case runs only once he has reached it or in phase 3.
			if ((thiefX > playerX) && (phase != 3))
			{
				if (lift > 0) lift = (-lift);
				movePlayer();
				scroll();
				return;
			}
			if ((thiefX > playerX) && (thiefState != 4))
				scroll();
			if (lift < 0) lift = (-lift);
			movePlayer();
			// The catch happens when the car's top is within 72 pixels above the thief's top; he
			// is shifted 11 left and 6 down to line up with the stars.
			if ((playerY > (thiefY - 56 - 16)) && (thiefState != 4))
			{
				thiefX -= 11;

				thiefY += 6;

				thiefState = 4;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves, animates and draws the thief; restart puts him in state 1 walking at x 128 and clears
	 * the stars counter and the last-bird flag.
	 */
	static final void updateThief(boolean restart)
	{
		if (restart)
		{
			thiefState = 1;
			thiefDelay = 100L;
			thiefX = 128;
			thiefY = 256;
			thiefFrame = 1;
			thiefFrameStep = 1;
			starsTicks = 0;
			finalBirdSent = false;
			return;
		}
		// A hidden thief is neither moved nor drawn.
		if (thiefState == 2)
			return;
		// A delay of -1 stops the timer; otherwise every time more than thiefDelay ms have passed,
		// the frame steps back and forth over 0..2, e.g. frame 2 with step +1 gives 3, so it goes
		// back to 1 and the step becomes -1.
		if (thiefDelay != -1L)
		{
			if (thiefTimer == -1L)
				thiefTimer = System.currentTimeMillis();
			thiefNow = System.currentTimeMillis();
			if (thiefNow - thiefTimer > thiefDelay)
			{
				thiefTimer = System.currentTimeMillis();
				switch (thiefState)
				{
				case 0:
					thiefTimer = -1L;

					thiefDelay = 100L;

					thiefState = 1;
					break;
				case 1:
					thiefFrame = (byte)(thiefFrame + thiefFrameStep);
					if ((thiefFrame > 2) || (thiefFrame < 0))
					{
						thiefFrame = (byte)(thiefFrame - thiefFrameStep);

						thiefFrame = (byte)(thiefFrame - thiefFrameStep);

						thiefFrameStep = (byte)-thiefFrameStep;
					}
					break;
				default:
					break;
				}
			}
		}
		// The walking thief moves 2 pixels per call; past x 296 he is hidden and the player gets
		// control in phase 1.
		if (thiefState == 1)
		{
			thiefY = 252;
			thiefX += 2;
			if (thiefX > 296)
			{
				thiefTimer = -1L;

				thiefDelay = -1L;

				thiefState = 2;

				phase = 1;
			}
		}
		else if ((thiefState == 3) && (GameController.currentState != 34) && (thiefX > playerX) && (phase != 5))
		{
			// The waiting thief creeps 1 pixel per frame toward the car, but not once the car has
			// fallen off screen (state 34 or phase 5).
			thiefX--;
		}
		if (thiefState != 4)
		{
			int flip = 0;
			// The waiting thief toggles between plain and mirrored drawing every 21 frames.
			if (thiefState == 3)
			{
				blinkTicks += 1;
				if (blinkTicks > 20)
					blinkTicks = 0;

				if (blinkTicks == 0)
					blinkOn = !blinkOn;
				flip = blinkOn ? 1 : 0;
			}
			MainCanvas.drawRegion(thiefSprite, thiefX, thiefY, 56, 56, 0, thiefFrame * 56, flip);
			return;
		}
		// A caught thief is shown as the top half of the stars sprite at his feet.
		MainCanvas.drawRegion(starsSprite, thiefX, thiefY + 56 - (starsSprite.height >> 1) + 3, starsSprite.width, starsSprite.height >> 1, 0, 0, 0);
	}

	/**
	 * Advances the ground by one pixel; after 73 steps (0 to 72) the next tile becomes first,
	 * wrapping at the end of GameTables.groundTiles.
	 */
	static final void scroll()
	{
		scrollOffset += 1;
		if (scrollOffset > 72)
		{
			scrollOffset = 0;
			tileIndex = ((short)(tileIndex + 1));
			if (tileIndex >= GameTables.groundTiles.length)
				tileIndex = 0;
		}
	}

	/**
	 * For story levels, places a marker along a 220-pixel track; e.g. length 16 with 8 spawns left
	 * gives 6 + 220·8/16 = 116. A waiting or caught thief puts the marker at the end.
	 */
	static final void drawProgress()
	{
		if (!endlessMode)
		{
			int progress = levelLengths[level] - remainingSpawns;
			if ((thiefState == 3) || (thiefState == 4))
				progress = levelLengths[level];
			int markerX = 6 + ((220 * progress << 8) / levelLengths[level] >> 8);

			MainCanvas.fillRect(10, 4, 220, 4, -4144960);
			MainCanvas.fillRect(226, 2, 8, 8, -13421773);
			MainCanvas.fillRect(markerX, 2, 8, 8, -65536);
		}
	}

	/**
	 * Repeats the sky sprite across the 240-pixel width and fills any part of the 320-pixel height
	 * it leaves uncovered.
	 */
	static final void drawSky()
	{
		for (int x = 0; x < 240; x += skySprite.width)
			MainCanvas.drawRegion(skySprite, x, 0, skySprite.width, skySprite.height, 0, 0, 0);
		if (skySprite.height < 320)
			MainCanvas.fillRect(0, skySprite.height, 240, 320 - skySprite.height, -2228225);
	}

	/**
	 * Draws five 72-pixel tiles (360 pixels) so the 240-pixel screen stays covered when shifted by
	 * up to 72.
	 */
	static final void drawGround()
	{
		for (int column = 0; column < 5; column++)
		{
			int index = (column + tileIndex) % GameTables.groundTiles.length;
			byte tile = GameTables.groundTiles[index];
			int flip = 0;
			// tiles 20..22 are mirrored versions of tiles 0..2
			switch (tile)
			{
			case 20:
				tile = 0;

				flip = 1;
				break;
			case 21:
				tile = 1;

				flip = 1;
				break;
			case 22:
				tile = 2;

				flip = 1;
				break;
			default:
				break;
			}

			MainCanvas.drawRegion(tilesSprite, column * 72 - scrollOffset, 248, 72, 72, tile * 72, 0, flip);
		}
	}

	/**
	 * Places intact balloons around the car, lets popped ones rise, and switches phase once no
	 * balloon is left intact.
	 */
	static final void updateBalloons()
	{
		// Once balloon 0 is gone, each side balloon also gone pulls the side gap in by one per
		// frame, down to 0.
		if (balloonPopped[0] || (popFrame[0] != -1))
		{
			if ((balloonPopped[1] || (popFrame[1] != -1)) && (balloonSpread > 0))
				balloonSpread--;
			if ((balloonPopped[2] || (popFrame[2] != -1)) && (balloonSpread > 0))
				balloonSpread--;
		}
		// Point below the car where the intact strings meet, 30 pixels under playerY.
		short anchorX = playerX;
		short anchorY = (short)(playerY + 27 + 3);
		for (int i = 0; i < balloonPopped.length; i++)
		{
			if (!balloonPopped[i])
			{
				switch (i)
				{
				case 0:
					balloonX[i] = ((short)(playerX - 24 - 5));

					balloonY[i] = ((short)(playerY - 27));

					break;
				case 1:
					balloonX[i] = ((short)(playerX - 24 - 5 - balloonSpread));

					balloonY[i] = ((short)(playerY - 27 + balloonDrop));

					break;
				case 2:
					balloonX[i] = ((short)(playerX - 24 - 5 + balloonSpread));

					balloonY[i] = ((short)(playerY - 27 + balloonDrop));

					break;
				default:
					break;
				}
				stringDx[i] = (short)(anchorX - balloonX[i]);
				stringDy[i] = (short)(anchorY - balloonY[i]);
			}
			else
			{
				// A popped balloon rises 3 pixels per frame until it is above -54, and its string
				// hangs straight down from the knot.
				balloonY[i] = balloonY[i] < -54 ? balloonY[i] : (short)(balloonY[i] - 3);
				stringDy[i] = 47;
				stringDx[i] = 23;
			}
		}

		// Phase becomes 2 (or 3 while approaching the thief) only when every balloon is popped or
		// popping; a single intact balloon keeps the current phase.
		int nextPhase = 2;
		if ((phase == 4) || (phase == 3))
			nextPhase = 3;
		for (int i = 0; i < balloonPopped.length; i++)
		{
			if ((popFrame[i] == -1) && (!balloonPopped[i]))
				nextPhase = phase;
		}
		phase = nextPhase;
	}

	/**
	 * Moves the car 2 pixels right on each of its two steps until x 40, so it slides in 4 pixels
	 * per frame, then draws balloons, car and passenger.
	 */
	static final void drawCar(boolean firstFrame)
	{
		if (playerX < 40)
			playerX += 2;
		else
			playerX = 40;
		updateBalloons();
		// A negative pop frame means intact, drawn as frame 0; the side balloons are drawn first
		// so balloon 0 covers them.
		byte frame0 = popFrame[0] < 0 ? (byte) 0 : popFrame[0];
		byte frame1 = popFrame[1] < 0 ? (byte) 0 : popFrame[1];
		byte frame2 = popFrame[2] < 0 ? (byte) 0 : popFrame[2];
		drawBalloon(frame1, (byte) 1);
		drawBalloon(frame2, (byte) 2);
		drawBalloon(frame0, (byte) 0);
		MainCanvas.drawRegion(carSprite, playerX - (carSprite.width >> 1) + 8, playerY + 30, carSprite.width, carSprite.height, 0, 0, 0);
		int frameX = 0;
		if (GameController.altFrame)
			frameX = chsSprite.width >> 1;
		MainCanvas.drawRegion(chsSprite, playerX - (carSprite.width >> 1) + 8 + 21, playerY + 30 + 16, chsSprite.width >> 1, chsSprite.height, frameX, 0, 0);
		if (playerX < 40)
			playerX += 2;
		else
			playerX = 40;
		drawProgress();
	}

	/**
	 * Frame 3 is past the pop animation, so nothing is drawn.
	 */
	static final void drawBalloon(byte frame, byte index)
	{
		if (frame <= 2)
		{
			MainCanvas.drawRegion(balloonSprite, balloonX[index], balloonY[index], 48, 54, 0, frame * 54, 0);
			// The string of an intact balloon ends 6 pixels short of the anchor.
			int shorten = balloonPopped[index] ? 0 : 6;
			MainCanvas.drawLine(balloonX[index] + 23, balloonY[index] + 42, balloonX[index] + stringDx[index] - shorten, balloonY[index] + stringDy[index], -16777216);
		}
	}

	/**
	 * Applies keys to lift, moves the car, then spawns, moves and collides obstacles; only phases
	 * 1 and 2 call it.
	 */
	static final void updatePlay(boolean steer)
	{
		if (steer)
		{
			if ((MainCanvas.keysPressed & 0x40) != 0)
				GameController.queueState(74);

			// Holding the key reverses lift to climb, and letting go restores it to sink; only the
			// sign changes, never the size.
			if ((MainCanvas.keysHeld & 0x10010) != 0)
			{
				if (lift > 0)
					lift = (-lift);
			}
			else if (lift < 0)
				lift = (-lift);
		}
		movePlayer();

		if (startTime == -1L)
			startTime = System.currentTimeMillis();
		currentTime = System.currentTimeMillis();
		spawnObstacles();
		updateObstacles();
		if (!endlessMode)
			drawProgress();
	}

	/**
	 * Integrates lift into velocity and velocity into playerY, then applies the limits of the
	 * current phase.
	 */
	static final void movePlayer()
	{
		// In a fall the velocity doubles its pull and has no limit; otherwise a step that would
		// reach ±8000 is skipped.
		if (phase == 2) {
			velocity += 2 * lift;
		} else if ((velocity + lift < 8000) && (velocity + lift > -8000))
			velocity += lift;

		playerY += velocity >> speedShift >> 5;
		if (phase != 2)
		{
			// During the drop onto the thief the car stops 47 pixels above his top.
			if (phase == 3)
			{
				if (playerY > thiefY - 56 + 9)
				{
					playerY = (short)(thiefY - 56 + 9);
					return;
				}
			}
			else
			{
				// The ceiling at 26 also clears velocity so the car does not stick there.
				if (playerY < 26)
				{
					playerY = 26;

					velocity = 0;
					return;
				}
				// The ground bump at 258 applies only while steering or approaching; e.g. lift 314
				// gives velocity -2198, about one pixel up per frame at first.
				if ((playerY > 258) && ((phase == 1) || (phase == 4)))
				{
					playerY = 258;
					// hitting the ground pops the next intact balloon and bounces up
					for (int i = 0; i < balloonPopped.length; i++)
					{
						if (!balloonPopped[i]) {
							if (lift > 0) lift = (-lift);

							velocity = 7 * lift;
							balloonPopped[i] = true;

							break;
						}
					}
					return;
				}
			}
		} else if (playerY > 320 + carSprite.height) {
			// After falling one car height below the screen the run is lost: phase 5 and state 34.
			GameController.prepareStateChange();

			phase = 5;

			GameController.setState(34);

			GameController.fullRedraw = true;
		}
	}

	/**
	 * Draws each active obstacle, advances its animation, moves it, tests it against the balloons
	 * and car, and removes and scores it once it is off screen.
	 */
	static final void updateObstacles()
	{
		if (fastTick == -1L)
			fastTick = System.currentTimeMillis();
		if (slowTick == -1L)
			slowTick = System.currentTimeMillis();
		tickNow = System.currentTimeMillis();

		boolean animate = false;
		if (tickNow - fastTick > 75L)
		{
			fastTick = System.currentTimeMillis();
		}
		// Bird wing frames and balloon pop frames advance only once per 200 ms window, independent
		// of the frame rate.
		if (tickNow - slowTick > 200L)
		{
			slowTick = System.currentTimeMillis();

			animate = true;
		}
		for (byte index = (byte)0; index < obstacles.length; index = (byte)(index + 1))
		{
			if (obstacles[index][0] != -1)
			{
				short x = obstacles[index][5];

				short y = obstacles[index][4];

				short frame = obstacles[index][2];

				short type = obstacles[index][0];

				short direction = obstacles[index][1];
				// Birds use columns 0, 60 and 120 of the birds sheet by type; frames 0 to 4 are
				// 27-pixel wing rows and 5 or more is the 48-pixel falling sprite at row 81.
				if (type != 3)
				{
					int flip = direction == 0 ? 0 : 1;
					int srcX = 0;
					if (type == 1)
						srcX = 60;
					if (type == 2)
						srcX = 120;
					if (frame >= 5)
					{
						MainCanvas.drawRegion(birdsSprite, x - 30, y - 13, 60, 48, srcX, 81, flip);
					}
					else
					{
						MainCanvas.drawRegion(birdsSprite, x - 30, y - 13, 60, 27, srcX, frame * 27, flip);
					}
				} else {
					// the helicopter drifts toward its target height while crossing the screen
					int distance = 336 - obstacles[index][5];

					int offset = distance * obstacles[index][7];

					// e.g. base 14 with drift 270 at x 168 has covered 168 of 336 pixels, so y =
					// 14 + 135 = 149.
					y = ((short)(obstacles[index][4] + offset / 336));
					if (y < 38) {
						y = 38;
					} else if (y > 274) {
						y = 274;
					}
					int left = x - 48;

					int top = y - 36;

					MainCanvas.drawRegion(heliSprite, left, top, 96, 72, 0, 0, 0);

					MainCanvas.drawRegion(heliSprite, left + 3, top + 3, 66, 21, frame * 66, heliSprite.height - 21, 0);

					MainCanvas.drawRegion(heliSprite, left + 90 - 18, top + 21 - 18, 36, 36, heliSprite.width - 36, frame * 36, 0);
				}

				// The helicopter's rotor frames alternate 0 and 1 on every frame, not on the 200
				// ms window.
				if (type == 3)
				{
					frame = ((short)(frame + 1));
					if (frame > 1)
						frame = 0;
				}

				obstacles[index][2] = frame;
				if (animate && (type != 3))
				{
					short next;
					// For birds, slot 7 holds the wing step of ±1, so frames go back and forth
					// over 0..2.
					if (obstacles[index][2] < 5)
					{
						next = ((short)(frame + obstacles[index][7]));
						if ((next > 2) || (next < 0))
						{
							next = ((short)(next - obstacles[index][7]));

							obstacles[index][7] = ((short)(obstacles[index][7] * -1));
						}
					}
					else
					{
						// A hit bird plays frames 5 to 7, then returns to frame 0 with direction
						// 1, so it flies back off to the right.
						next = ((short)(frame + 1));
						if (next > 7)
							next = 0;
						if (next == 0)
							obstacles[index][1] = 1;
					}
					obstacles[index][2] = next;
				}

				// Hit birds stay in place while falling; all others move by their speed in their
				// direction.
				if (obstacles[index][2] < 5)
				{
					obstacles[index][5] = (obstacles[index][1] == 0 ? (short)(obstacles[index][5] - obstacles[index][3]) : (short)(obstacles[index][5] + obstacles[index][3]));
				}
				// Only obstacles not yet hit are tested, using this frame's position before the
				// move.
				if (obstacles[index][6] == 0)
					checkCollisions(index, x, y);
				// Leaving on the left, or on the right after turning, frees the slot; only
				// obstacles never hit add to the score.
				if ((obstacles[index][5] < -60) ||
						(
						(obstacles[index][1] == 1) && (obstacles[index][5] > 300)))
				{
					if (obstacles[index][6] == 0)
					{
						if (obstacles[index][0] == 3) {
							score += GameController.scaleScore(5000);
						}
						else
							score += GameController.scaleScore(1000);
					}
					obstacles[index][0] = -1;

					passedCount++;

					heliCounter++;
				}
			}
		}
		if (animate)
		{
			popFrame[0] = (popFrame[0] < 0 ? popFrame[0] : ++popFrame[0] <= 2 ? popFrame[0] : 3);

			popFrame[1] = (popFrame[1] < 0 ? popFrame[1] : ++popFrame[1] <= 2 ? popFrame[1] : 3);

			popFrame[2] = (popFrame[2] < 0 ? popFrame[2] : ++popFrame[2] <= 2 ? popFrame[2] : 3);
		}
	}

	/**
	 * Builds the obstacle's hit box from its drawing position and tests it against three balloon
	 * boxes and three car boxes.
	 */
	static final void checkCollisions(byte index, short x, short y)
	{
		int left;
		int top;
		if (obstacles[index][0] == 3) {
			left = x - 48;

			top = y - 36;
		}
		else
		{
			left = x - 30;

			top = y - 13;
		}
		int right;
		int bottom;
		// Birds get a small 8×5 box placed per type, and a helicopter gets almost its whole 93×64
		// sprite.
		switch (obstacles[index][0])
		{
		case 0:
			left += 4;

			top += 12;

			right = left + 8;

			bottom = top + 5;
			break;
		case 1:
			left += 12;

			top += 10;

			right = left + 8;

			bottom = top + 5;
			break;
		case 2:
			left += 15;

			top += 10;

			right = left + 8;

			bottom = top + 5;
			break;
		case 3:
			left += 3;

			top += 0;

			right = left + 93;

			bottom = top + 64;
			break;
		default:
			left = 0;

			top = 0;

			right = 1;

			bottom = 1;
			break;
		}

		// Balloon boxes are 27×32, inset 10 and 6 from the balloon sprite; each pair is passed
		// with the box that starts further left first, as checkOverlap expects.
		int firstX = balloonX[0] + 10;

		int firstY = balloonY[0] + 6;

		int firstRight = firstX + 27;

		int firstBottom = firstY + 32;
		if (left < firstX) {
			checkOverlap(index, (byte) 0, false, left, top, right, bottom, firstX, firstY, firstRight, firstBottom);
		} else {
			checkOverlap(index, (byte) 0, false, firstX, firstY, firstRight, firstBottom, left, top, right, bottom);
		}
		int secondX = balloonX[1] + 10;

		int secondY = balloonY[1] + 6;

		int secondRight = secondX + 27;

		int secondBottom = secondY + 32;
		if (left < secondX) {
			checkOverlap(index, (byte) 1, false, left, top, right, bottom, secondX, secondY, secondRight, secondBottom);
		} else {
			checkOverlap(index, (byte) 1, false, secondX, secondY, secondRight, secondBottom, left, top, right, bottom);
		}
		int thirdX = balloonX[2] + 10;

		int thirdY = balloonY[2] + 6;

		int thirdRight = thirdX + 27;

		int thirdBottom = thirdY + 32;
		if (left < thirdX) {
			checkOverlap(index, (byte) 2, false, left, top, right, bottom, thirdX, thirdY, thirdRight, thirdBottom);
		} else {
			checkOverlap(index, (byte) 2, false, thirdX, thirdY, thirdRight, thirdBottom, left, top, right, bottom);
		}
		// The three car boxes are body, cabin and hook; they pass true for body, so the balloon
		// index 2 is not used as a balloon.
		int carX = playerX - (carSprite.width >> 1) + 8 + 3;

		int carY = playerY + 27 + 3 + 37;

		int carRight = carX + 57;

		int carBottom = carY + 22;
		if (left < carX) {
			checkOverlap(index, (byte) 2, true, left, top, right, bottom, carX, carY, carRight, carBottom);
		} else {
			checkOverlap(index, (byte) 2, true, carX, carY, carRight, carBottom, left, top, right, bottom);
		}
		int cabinX = playerX - (carSprite.width >> 1) + 8 + 6;

		int cabinY = playerY + 27 + 3 - 3;

		int cabinRight = cabinX + 33;

		int cabinBottom = cabinY + 42;
		if (left < cabinX) {
			checkOverlap(index, (byte) 2, true, left, top, right, bottom, cabinX, cabinY, cabinRight, cabinBottom);
		} else {
			checkOverlap(index, (byte) 2, true, cabinX, cabinY, cabinRight, cabinBottom, left, top, right, bottom);
		}
		int hookX = playerX - (carSprite.width >> 1) + 8 + 16;

		int hookY = playerY + 27 + 3 - 12;

		int hookRight = hookX + 12;

		int hookBottom = hookY + 12;
		if (left < hookX) {
			checkOverlap(index, (byte) 2, true, left, top, right, bottom, hookX, hookY, hookRight, hookBottom);
			return;
		}
		checkOverlap(index, (byte) 2, true, hookX, hookY, hookRight, hookBottom, left, top, right, bottom);
	}

	// the first box is expected to start left of the second one
	static final void checkOverlap(byte obstacle, byte balloon, boolean body, int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2)
	{
		// A balloon already popping cannot be hit again, while car boxes are always tested.
		if ((popFrame[balloon] == -1) || body)
		{
			// Case by case: box 1 lies vertically inside box 2, box 2's top is below box 1's top,
			// or box 2 ends inside box 1; each then needs box 1's right edge past box 2's left.
			if ((top2 < top1) && (bottom1 < bottom2))
			{
				if ((right1 > left2) && (left1 < right2))
				{
					onHit(obstacle, balloon, body);
					return;
				}
			}
			else if (top1 < top2)
			{
				if ((top2 < bottom1) && (right1 > left2))
				{
					onHit(obstacle, balloon, body);
					return;
				}
			}
			else if ((bottom2 < bottom1) && (top1 < bottom2) && (right1 > left2))
			{
				onHit(obstacle, balloon, body);
			}
		}
	}

	/**
	 * Applies a collision: birds pop one balloon or lose one to a body hit and then fall, while a
	 * helicopter can end the run.
	 */
	static final void onHit(byte obstacle, byte balloon, boolean body) {
		if (obstacles[obstacle][0] != 3) {
			// In phase 4 a bird pops the balloon but is not marked hit, so it keeps colliding and
			// does not fall; a bird hitting the body is handled as in the other phases.
			if (phase == 4 && !body) {
				popFrame[balloon] = 0;

				balloonPopped[balloon] = true;

				return;
			}
			// Marking the obstacle hit stops further collision tests; a body hit removes the first
			// intact balloon without a pop animation.
			obstacles[obstacle][6] = 1;
			if (body) {
				for (int i = 0; i < balloonPopped.length; i++) {
					if (!balloonPopped[i]) {
						balloonPopped[i] = true;

						break;
					}
				}
			}
			else {
				popFrame[balloon] = 0;

				balloonPopped[balloon] = true;

				MainCanvas.playSound(GameController.sounds[6], 1);
			}
			// Frame 5 switches the bird to its falling animation and halts its movement.
			obstacles[obstacle][2] = 5;
			return;
		}
		// A helicopter reaching an intact balloon during the approach turns it into a fall with
		// the thief hidden.
		if ((phase == 4) && (!balloonPopped[balloon])) {
			phase = 2;
			thiefState = 2;
		}
		obstacles[obstacle][6] = 1;
		// A helicopter hitting an intact balloon starts the pop of all three, so updateBalloons
		// then switches to phase 2.
		if (!body) {
			if (!balloonPopped[balloon]) {
				for (int i = 0; i < balloonPopped.length; i++)
				{
					popFrame[i] = 0;
				}
				return;
			}
			popFrame[balloon] = 0;
			return;
		}
		for (int i = 0; i < balloonPopped.length; i++) {
			if (!balloonPopped[i]) {
				balloonPopped[i] = true;

				return;
			}
		}
	}

	/**
	 * Spawns the next obstacle when the counter passes the interval, or, once a story level has
	 * spawned all of its obstacles, places the thief.
	 */
	static final void spawnObstacles() {
		short rate = spawnRate[level];
		int interval;
		// e.g. rate 25: passedCount 0 gives 80 ticks, 8 gives 55, and 16 or more stays at 40.
		if ((interval = 80 - (passedCount >> 3) * rate) < 40) interval = 40;
		if ((remainingSpawns <= 0) && (remainingSpawns != -1))
		{
			// all obstacles of the level are gone: the thief shows up ahead
			if ((remainingSpawns == 0) && (countObstacles() == 0))
			{
				// Picks the tile about to scroll in on the right and its ground height, so the
				// thief stands on it at x 360 - scrollOffset.
				int index = (5 + tileIndex - 1 + 1) % GameTables.groundTiles.length;
				byte tile = GameTables.groundTiles[index];
				int groundHeight = 0;
				int offsetX = 0;
				switch (tile)
				{
				case 20:
					offsetX = 16;
				case 0:
					groundHeight = 58;
					break;
				case 1:
				case 2:
				case 3:
				case 21:
					groundHeight = 12;
					break;
				case 22:
					groundHeight = 37;
					break;
				default:
					break;
				}

				thiefX = 360 - scrollOffset + offsetX;

				thiefY = 320 - groundHeight - 56;
				thiefDelay = -1L;
				thiefFrame = 3;
				// Only after the last obstacle has left does the approach start; if the car is
				// already falling, the thief stays hidden.
				if (phase != 2)
				{
					phase = 4;
					thiefState = 3;
					return;
				}
				thiefState = 2;
			}
		} else {
			if (++spawnTicks > interval)
			{
				spawnTicks = 0;

				int mode = 0;
				// Bird type and height come from GameController.random(29) / 10; the height draw
				// repeats until it differs from the last one.
				int type = GameController.random(29) / 10;

				int speed = 2 + (passedCount >> 3);
				int height;
				while ((height = spawnHeights[GameController.random(29) / 10]) == lastSpawnHeight) {
				}

				// Roughly three in ten spawns are forced to the top height, even if it repeats.
				if (GameController.random(9) < 3) {
					height = spawnHeights[0];
				}
				lastSpawnHeight = height;

				// Every 16th passed obstacle brings a helicopter that drifts down (mode 1) or,
				// with the second random draw, up (mode 2).
				if ((heliCounter % 16 == 0) && (heliCounter != 0))
				{
					type = 3;
					mode = 1;
					if (GameController.random(10) < 3) {
						mode = 2;
					}
					// Bumping the counter keeps the next spawns from also being helicopters before
					// another obstacle passes.
					heliCounter++;

					MainCanvas.playSound(GameController.sounds[7], 1);
				}
				else
				{
					MainCanvas.playSound(GameController.sounds[5], 1);
				}
				if (speed > 6)
					speed = 6;
				// Endless mode keeps -1 here, so it never reaches the thief branch.
				if (remainingSpawns > 0) {
					remainingSpawns--;
				}
				addObstacle((short)type, (short)speed, (short)height, (short)mode);
				return;
			}
		}
	}

	/**
	 * Used to wait until the screen is empty before the thief appears.
	 */
	static final int countObstacles() {
		int count = 0;
		for (int i = 0; i < obstacles.length; i++)
			if (obstacles[i][0] != -1) {
				count++;
			}
		return count;
	}

	/**
	 * Fills the first free row of obstacles; if all ten are in use, nothing is added.
	 */
	static final void addObstacle(short type, short speed, short y, short mode)
	{
		if (type == 10) return;
		int startX = type == 3 ? 96 : 60;
		startX += 240;
		// A helicopter starts at x 336 with slot 7 set to its total height change, e.g. 284 - 14 =
		// 270; birds start at 300 with slot 7 as a wing step of 1.
		int drift = (type == 3 ? mode == 1 ? 284 - y : 36 - y : 1);

		for (int i = 0; i < obstacles.length; i++)
			if (obstacles[i][0] == -1)
			{
				obstacles[i][0] = type;

				obstacles[i][1] = 0;

				obstacles[i][2] = 0;

				obstacles[i][3] = speed;

				obstacles[i][4] = y;

				obstacles[i][5] = ((short)startX);

				obstacles[i][6] = 0;

				obstacles[i][7] = ((short)drift);

				return;
			}
	}

	/**
	 * Clears obstacles and balloons and resets counters and thief for a new run; called by init.
	 */
	static final void reset()
	{
		for (int i = 0; i < obstacles.length; i++)
			obstacles[i][0] = -1;
		short anchorX = playerX;
		short anchorY = (short)(playerY + 27 + 3);
		for (int i = 0; i < balloonPopped.length; i++)
		{
			balloonPopped[i] = false;
			popFrame[i] = -1;
		}
		// String offsets use the current balloon positions; updateBalloons overwrites them when
		// drawCar next runs.
		for (int i = 0; i < balloonPopped.length; i++)
		{
			stringDx[i] = (short)(anchorX - balloonX[i]);
			stringDy[i] = (short)(anchorY - balloonY[i]);
		}
		balloonSpread = 6;
		balloonDrop = 3;
		passedCount = 0;
		heliCounter = 0;
		updateThief(true);
		velocity = 0;
		showIntro = true;
		score = 0;
		highscoreSlot = -1;
		if (endlessMode)
		{
			remainingSpawns = -1;
			return;
		}
		// A story level starts passedCount at the previous level's length, e.g. level 2 begins at
		// 32, so spawns start faster.
		remainingSpawns = levelLengths[level];
		if (level > 0)
			passedCount = levelLengths[level - 1];
	}
}
