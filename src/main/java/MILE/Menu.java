/*
 * Runs the magnifier matching round as a series of per-frame methods: a title step, a staged
 * loader, an intro wait, timed play, a between-round summary and a result screen. Each method
 * draws, reads the Canvas key bits and moves on through GameController.showScreen. All state is
 * static and shared: the 10x10 board of packed shorts (low four bits a tile kind, bits from 5 up
 * an object type), the cursor, the scroll step, the timer and the scores. advanceLoading must load
 * the sprites before any draw call uses them, and setupLevel must fill the floor cells before
 * play.
 */
package MILE;

final class Menu {
	/**
	 * Board size in cells; the movement checks in updateBoard compare against these.
	 */
	private static final int COLUMNS = 10;
	private static final int ROWS = 10;

	private static final int TOP_BAR_HEIGHT = 27;

	/**
	 * Pixel size of one tile, both on screen and in the tile sheet. A scroll ends once scrollStep
	 * * scrollPixelsPerStep reaches it, so with 8 px per step it ends at step 9.
	 */
	private static final int DEFAULT_SCALE = 72;

	/**
	 * Pixel distance between the current and the incoming magnifier grid in drawBoard. The grid
	 * slides by BOARD_SIZE / (DEFAULT_SCALE / scrollPixelsPerStep) = 192 / 9 = 21 px per scroll
	 * step.
	 */
	private static final int BOARD_SIZE = 192;

	/**
	 * Starting remainingTime, set at the end of loading. beginRound replaces it with a limit based
	 * on difficulty while the intro is waiting.
	 */
	private static final int TIMER_BASE_STANDARD = 30;
	private static final int TIMER_BONUS = 50;

	/**
	 * Low-nibble tile codes in board cells: 1 is free floor and 2 to 4 mark a cell holding an
	 * object. 0 and 5 to 12 are only drawn, by drawTiles.
	 */
	private static final int BRICK_PLACEHOLDER = 1;
	private static final int BRICK_FRAME_0 = 2;
	private static final int BRICK_FRAME_1 = 3;
	private static final int BRICK_FRAME_2 = 4;
	private static final int BRICK_FRAME_3 = 5;
	private static final int BRICK_EMPTY = 0;

	/**
	 * Indices passed to the dialog and option drawing calls; LEVEL_COMPLETE_1 is also an index
	 * into GameController.levelCompleted.
	 */
	private static final int LEVEL_COMPLETE_1 = 2;
	private static final int LEVEL_COMPLETE_NEXT = 4;
	private static final int LEVEL_COMPLETE_FINAL = 9;

	private static final int DIFFICULTY_LEVEL_MEDIUM = 2;
	private static final int DIFFICULTY_LEVEL_HARD = 3;

	private static final int LEVEL_COUNT = 6;

	/**
	 * Values of GameController.progress at which advanceLoading loads one sprite each.
	 */
	private static final int STATE_LOAD_BOARD = 7;
	private static final int STATE_LOAD_TABLE = 8;
	private static final int STATE_LOAD_MASK = 9;
	private static final int STATE_LOAD_OBJECTS = 10;
	private static final int STATE_LOAD_OBJECT_LIST = 11;

	private static final int LOADING_BAR_STEPS = 20;

	private static final int BTN_RETRY = 29;

	/**
	 * Milliseconds that updateHint shows its first message before its result view and key handling
	 * start.
	 */
	private static final int HINT_DELAY_MS = 5000;

	private static final int SCREEN_LOADING = 2;
	private static final int SCREEN_RULES = 10;
	private static final int SCREEN_LEVELCOMPLETE = 11;
	private static final int SCREEN_ROUND_CLEARED = 12;
	private static final int SCREEN_GAMEOVER = 15;
	private static final int SCREEN_NEXT_LEVEL = 16;
	private static final int SCREEN_HINT_TIMEOUT = 23;
	private static final int SCREEN_HINT = 28;
	private static final int SCREEN_TIME_WARNING = 36;
	private static final int SCREEN_EXIT_CONFIRM = 41;
	private static final int SCREEN_ALERT_QUIT = 71;
	private static final int SCREEN_QUESTION = 74;

	private static final int DIALOG_BONUS_HINT = 19;
	private static final int DIALOG_BONUS_VALUE = 26;
	private static final int DIALOG_BONUS_SCORE = 27;
	private static final int DIALOG_BONUS_X_MANY = 103;
	private static final int DIALOG_BONUS_X_ONE = 102;
	private static final int DIALOG_BONUS_Y_MANY = 105;
	private static final int DIALOG_BONUS_Y_ONE = 104;
	private static final int DIALOG_BONUS_TIME_MANY = 107;
	private static final int DIALOG_BONUS_TIME_ONE = 106;
	private static final int DIALOG_PROMPT = 111;

	private static final int LANG_QUEDAN = 4;

	private static final int ALIGN_TOP_HCENTER = 1;

	/**
	 * Object types chosen for the current setup, four slots. randomValue rejects any value already
	 * stored here, and setupLevel refills the array slot by slot.
	 */
	static int[] EXCLUDED = {1, 2, 3, 4};
	/**
	 * Per-slot values for the current setup: taken from GameTables.levelValues on normal levels,
	 * or 1 + min(level / 3, 5) + randomInt(2) on bonus levels.
	 */
	static int[] LEVEL_TABLE_ARRAY = {3, 4, 5, 4};

	/**
	 * Each sprite loads once, at its own loading step, and stays cached across rounds because
	 * every load is skipped while the field is non-null.
	 */
	static Sprite gamePartsImage;
	static Sprite tableImage;
	static Sprite titleImage;
	static Sprite magnifyMaskImage;
	static Sprite objectsImage;
	static Sprite objectListImage;

	/**
	 * Object type (cell value >> 5) chosen by the first press, or -1 when nothing is held;
	 * drawStatusBar shows its icon while it is set.
	 */
	static int selectedType = 3;

	/**
	 * Cell of the first pick. That cell is turned to floor while the object is held, and
	 * selectedBrick keeps its full packed value so a mismatch can put it back.
	 */
	static int selectedX = -1;

	static int selectedY = -1;

	static short selectedBrick = -1;

	/**
	 * Pairs still on the board. setupLevel sets it to the pair count and each match lowers it;
	 * awardBonus clears the round once it is zero or less.
	 */
	static int selectedCount = 0;

	/**
	 * Gates drawTiles: tiles are drawn only on frames where this is true, and drawTiles clears it.
	 * Every state change that moves or alters a tile sets it again.
	 */
	static boolean redraw = true;

	/**
	 * Board cell under the magnifier, as column and row. The movement checks keep both within 3 to
	 * 6, which is the floor area.
	 */
	static int cursorX = 4;

	static int cursorY = 4;

	/**
	 * Top-left corner of the magnifier frame sprite. beginRound sets x so the sprite is centred on
	 * x = 120 and sets y to 94; the grid lines, mask and warning text are placed from this point.
	 */
	static int boardX = 0;

	static int boardY = 0;

	/**
	 * Seconds left, shown by drawTimer. During play updateBoard recomputes it every frame as
	 * baseTimeLimit - timeAdjustment - elapsed seconds.
	 */
	static int remainingTime = -1;

	/**
	 * Last value of remainingTime seen by updateBoard; when the value changes, redraw is set.
	 */
	static int prevRemainingTime = 0;

	/**
	 * Pixels a scroll advances per step; with 8, it takes 72 / 8 = 9 steps to cover one tile.
	 */
	static short scrollPixelsPerStep = 8;

	/**
	 * While scrolling is set, scrollStep counts frames and exactly one of scrollDirX and
	 * scrollDirY is -1 or 1. drawTiles and drawBoard offset their drawing by these values.
	 */
	static boolean scrolling = false;

	static short scrollStep = 0;

	static short scrollDirX = 0;

	static short scrollDirY = 0;

	/**
	 * Millisecond timestamps where -1 means unset. The first method that needs startTime sets it,
	 * which is how a round's clock restarts.
	 */
	static long lastFrameTime = -1L;
	static long startTime = -1L;
	static long roundTimestamp = -1L;
	/**
	 * Cursor object animation: while anim_bRepeat is set, current_frame steps by anim_dir every 50
	 * ms and swings between 0 and 3. A value of -1 means no frame has been drawn yet.
	 */
	static long anim_cur_time = -1L;
	static long anim_last_time = -1L;
	static boolean anim_bRepeat = false;
	static int current_frame = 0;
	static int anim_dir = 1;

	/**
	 * Ranges 0 to 3; beginRound maps it to a base limit of 21, 18, 15 or 12 seconds.
	 */
	static int difficulty;

	static int baseTimeLimit = 0;

	/**
	 * currentScore includes the last cleared round. baseScore is the score carried in from earlier
	 * rounds, and the time-out and status bar totals are built on top of it.
	 */
	static int currentScore = 0;

	static int baseScore = 0;

	/**
	 * Points given for the round just cleared; awardBonus sets it.
	 */
	static int pointsToAdd = 0;

	// seconds taken off (negative) or added to (positive) the time limit
	static int timeAdjustment = 0;

	/**
	 * Raised by 1000 for each bonus token collected.
	 */
	static int bonusPoints = 0;

	/**
	 * Matches made this round; each one is worth scale(500) in the totals.
	 */
	static byte brickFormationsCompleted = 0;

	/**
	 * Bonus tokens collected this round; each one is worth scale(1000).
	 */
	static byte tokensCollected = 0;

	/**
	 * Level number, starting at 1. Normal levels index the GameTables level arrays with level - 1,
	 * so on those levels it must stay within 1 to LEVEL_COUNT.
	 */
	static int level = 1;
	static boolean bonusLevel = false;

	/**
	 * True from the end of loading until the player confirms the intro. While it is set the clock
	 * is held and updateBoard only draws the intro dialog.
	 */
	static boolean bIsWaiting = false;
	/**
	 * Flash state read by drawFlash and always set together through setFlashState. A flash lasts
	 * about one 500 ms blink and then clears itself.
	 */
	static boolean bShowingMessage = false;

	static boolean bShowingTimeLost = false;

	static boolean bShowingTimeWon = false;

	static long message_actual_time = -1L;

	static int blink_count = 0;

	/**
	 * If this is set when the flash ends, drawFlash ends the round with the level-complete screen.
	 */
	static boolean bOfferHonor = false;

	/**
	 * Index into GameTables.bonusPairCounts and GameTables.bonusExtraCounts for the current bonus
	 * round.
	 */
	static int bonusRound = 0;

	// bonus round index to continue with once all bonus rounds were played
	static int bonusRoundRestart = 3;

	/**
	 * Cell values: 0 outside, 1 for the 4x4 floor at rows and columns 3 to 6, and 5 to 12 for the
	 * ring around it (11, 10 and 12 along the top, 5 and 8 down the sides, 6, 7 and 9 along the
	 * bottom). setupLevel places objects only on floor cells.
	 */
	static short[][] board = {
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 11, 10, 10, 10, 10, 12, 0, 0},
			{0, 0, 5, 1, 1, 1, 1, 8, 0, 0},
			{0, 0, 5, 1, 1, 1, 1, 8, 0, 0},
			{0, 0, 5, 1, 1, 1, 1, 8, 0, 0},
			{0, 0, 5, 1, 1, 1, 1, 8, 0, 0},
			{0, 0, 6, 7, 7, 7, 7, 9, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
	};

	/**
	 * Rank returned by findScoreRank for the bonus result, or -1 while no name entry is under way.
	 */
	static int scoreRank = -1;

	/**
	 * Output of drawClippedLine: the part of the last segment that lies inside the circle. All
	 * four stay at 0 when nothing is drawn.
	 */
	static int clipX1 = 0;
	static int clipY1 = 0;
	static int clipX2 = 0;
	static int clipY2 = 0;

	/**
	 * Cells of margin beside the cursor used by the move checks; computeLayout sets both to 2 the
	 * first time it runs.
	 */
	static int onScreenTilesX = 0;
	static int onScreenTilesY = 0;

	/**
	 * Screen position of the cursor tile, (84, 124); drawAnimation draws the object frames at this
	 * point.
	 */
	static int drawingStartX = 0;
	static int drawingStartY = 0;

	/**
	 * Whole tiles between the screen edge and drawingStart: 84 / 72 = 1 and 124 / 72 = 1.
	 */
	static int scrollTilesY = 0;
	static int scrollTilesX = 0;

	/**
	 * Pixel position of the first drawn column and row: 84 - 72 - 144 = -132 and 124 - 72 - 144 =
	 * -92. With these values the tile at xs = 3 lands on x = 84.
	 */
	static int offsetX = 0;
	static int offsetY = 0;

	/**
	 * Source offsets in the tile sheet, written by setTileFrame for the next drawRegion call.
	 */
	static int tx;
	static int ty;

	/**
	 * Title screen frame: restarts the music, shows the splash and waits for a key. The 0x40 bit
	 * opens the quit alert. The 0x10010 or 0x20 bits clear progress and key state, switch to the
	 * loading screen and set up a new game using the current bonusLevel flag.
	 */
	static final void enter() {
		Canvas.playMusic(GameController.soundTracks[0]);

		GameController.introPlayed = false;
		selectedType = -1;
		resetAnimation();

		// Loaded on the first visit and kept for later ones.
		if (titleImage == null) {
			titleImage = Canvas.loadSprite("/g3_insplash_big");
		}
		if (GameController.needsRedraw) {
			GameController.drawButtonLayout(2, titleImage);
		}

		// Clears any flash left over from a finished round.
		setFlash(false, false);

		baseScore = 0;
		scoreRank = -1;

		if ((Canvas.keysPressed & 0x40) != 0) {
			GameController.showScreen(SCREEN_ALERT_QUIT);
		}

		if ((Canvas.keysPressed & 0x10010) != 0 || (Canvas.keysPressed & 0x20) != 0) {
			GameController.progress = 0;
			GameController.pulseValue = 0;
			GameController.resetTextState();
			Canvas.keysPressed = 0;
			GameController.showScreen(SCREEN_LOADING);
			setupRound(bonusLevel);
		}
	}

	/**
	 * Resets score, level, cursor and round counters for a new game. A bonus game starts at bonus
	 * round 0 with difficulty 1; a normal game takes its difficulty from GameController.scaleMode.
	 */
	static final void setupRound(boolean bonus) {
		if (bonus) {
			bonusLevel = true;
			bonusRound = 0;

			difficulty = 1;
		} else {
			bonusLevel = false;
			difficulty = GameController.scaleMode;
		}
		bonusPoints = 0;

		currentScore = 0;
		level = 1;
		cursorX = 4;
		cursorY = 4;
		brickFormationsCompleted = 0;
		tokensCollected = 0;
	}

	/**
	 * Returns the game to level 1 outside bonus mode, then chooses the next screen from
	 * GameController.frameSkip.
	 */
	static final void restart() {
		currentScore = 0;
		bonusLevel = false;
		level = 1;
		showNextScreen();
	}

	static final void reset() {
		currentScore = 0;
		bonusLevel = false;
		level = 1;
		showNextScreen();
	}

	/**
	 * A value of 0 goes to the next-level screen and 2 goes to game over; any other value leaves
	 * the current screen in place.
	 */
	static final void showNextScreen() {
		switch (GameController.frameSkip) {
		case 0:
			GameController.showScreen(SCREEN_NEXT_LEVEL);
			return;
		case 2:
			GameController.showScreen(SCREEN_GAMEOVER);
			return;
		}
	}

	/**
	 * Performs one loading step per call: raises GameController.progress, draws the bar and loads
	 * the sprite due at this step. At step 25 it resets the scroll and timer state, fills the
	 * board through setupLevel and moves to the rules screen, so calls must continue until
	 * progress reaches 25.
	 */
	static final void advanceLoading() {
		redraw = true;
		GameController.progress++;

		GameController.needsRedraw = true;
		GameController.drawLoadingBar(LOADING_BAR_STEPS);

		// Set on every step so the round always begins in the intro wait; beginRound and
		// updateBoard hold the clock until it is cleared.
		bIsWaiting = true;

		if (gamePartsImage == null && GameController.progress == STATE_LOAD_BOARD) {
			gamePartsImage = Canvas.loadSprite("/magnifygameparts_big");
		}
		if (tableImage == null && GameController.progress == STATE_LOAD_TABLE) {
			tableImage = Canvas.loadSprite("/table_big");
		}
		if (magnifyMaskImage == null && GameController.progress == STATE_LOAD_MASK) {
			magnifyMaskImage = Canvas.loadSprite("/magnifymask_big");
		}
		if (objectsImage == null && GameController.progress == STATE_LOAD_OBJECTS) {
			objectsImage = Canvas.loadSprite("/objects_big");
		}
		if (objectListImage == null && GameController.progress == STATE_LOAD_OBJECT_LIST) {
			objectListImage = Canvas.loadSprite("/objectlist_big");
		}

		// Runs once per round, after all five sprites are in place.
		if (GameController.progress == 25) {

			scrolling = false;
			scrollDirY = 0;
			scrollDirX = 0;
			startTime = -1;
			scrollStep = 0;
			if (bonusLevel) {
				remainingTime = TIMER_BONUS;
				prevRemainingTime = remainingTime;
			} else {
				remainingTime = TIMER_BASE_STANDARD;
			}
			timeAdjustment = 0;

			brickFormationsCompleted = 0;
			tokensCollected = 0;
			setupLevel();
			startAnimation();
			GameController.resetTextState();
			GameController.showScreen(SCREEN_RULES);
		}
	}

	/**
	 * Frame for both the intro wait and play. It picks the base limit from difficulty, draws the
	 * tiles, frame, animation and flash, and adds a low-time warning. Input and timing are then
	 * handed to updateBoard. While waiting, the bar hides the clock.
	 */
	static final void beginRound() {

		roundTimestamp = -1;
		lastFrameTime = System.currentTimeMillis();
		if (difficulty == 0) {
			baseTimeLimit = 21;
		}
		if (difficulty == 1) {
			baseTimeLimit = 18;
		}
		if (difficulty == DIFFICULTY_LEVEL_MEDIUM) {
			baseTimeLimit = 15;
		}
		if (difficulty == DIFFICULTY_LEVEL_HARD) {
			baseTimeLimit = 12;
		}

		// While waiting, the display shows the full limit; once play starts, updateBoard
		// recomputes the value every frame.
		if (bIsWaiting) {
			GameController.needsRedraw = true;
			remainingTime = baseTimeLimit;
		}

		GameController.currentFont = GameController.fontSmall;

		drawBoardAt(tableImage, cursorX, cursorY);

		// Centres the frame sprite on x = 120; a sprite 200 px wide gives boardX = 20.
		boardX = 120 - gamePartsImage.width / 2;
		boardY = 94;

		if (bIsWaiting) {
			drawScene(false);
		} else {
			drawScene(true);
		}

		drawBoard();
		drawAnimation();
		drawMessage();

		Anchor.mode = ALIGN_TOP_HCENTER;

		GameController.currentFont = GameController.fontLarge;

		Canvas.textBuffer.setLength(0);

		// The warning stays up for three whole seconds: at 10, 9 and 8 seconds left on normal
		// levels, and at 5, 4 and 3 on bonus levels.
		if (!bonusLevel) {

			if (remainingTime == 10 || remainingTime == 9 || remainingTime == 8) {

				// LANG_QUEDAN gets a fixed string; every other language puts the number in front
				// of text entry 37.
				if (GameController.languageIndex != LANG_QUEDAN) {

					Canvas.textBuffer.append("10 " + GameController.textTable[37][0]);

				} else {
					Canvas.textBuffer.append("QUEDAN 10 SEG.");
				}

				Canvas.drawText(GameController.currentFont, 120, boardY - GameController.currentFont.lineHeight - 2);
			}
		} else {

			if (remainingTime == 5 || remainingTime == 4 || remainingTime == 3) {

				if (GameController.languageIndex != LANG_QUEDAN) {
					Canvas.textBuffer.append("5 " + GameController.textTable[37][0]);

				} else {
					Canvas.textBuffer.append("QUEDAN 5 SEG.");
				}

				Canvas.drawText(GameController.currentFont, 120, boardY - GameController.currentFont.lineHeight - 2);
			}
		}

		GameController.currentFont = GameController.fontSmall;

		// Play shows one option menu and the intro wait shows another.
		if (!bIsWaiting) {
			GameController.drawOptionMenu(-1, BTN_RETRY);
		} else {
			GameController.drawOptionMenu(46, -1);
		}

		updateBoard();
	}

	/**
	 * Between-round screen after a round is cleared. It draws the board behind a summary. On the
	 * 0x20 or 0x10010 bits it carries the score forward, advances the level or bonus round and
	 * refills the board. Any exception inside is caught and dropped, so that frame just ends.
	 */
	static final void playRound() {
		try {

			selectedType = -1;
			bShowingMessage = false;

			drawBoardAt(tableImage, cursorX, cursorY);

			drawScene(false);
			drawBoard();
			GameController.needsRedraw = true;
			GameController.drawOptionTitle(3, false, true);

			if (startTime < 0) {
				startTime = System.currentTimeMillis();
			}

			lastFrameTime = System.currentTimeMillis();

			int title1_draw_y = 0;

			Anchor.mode = ALIGN_TOP_HCENTER;

			// After the last normal level, the dialog chosen depends on whether levelCompleted[2]
			// is already set.
			if (level == LEVEL_COUNT && !bonusLevel) {

				GameController.needsRedraw = true;

				if (GameController.levelCompleted[LEVEL_COMPLETE_1]) {
					GameController.drawDialogWrap(GameController.dialogText, LEVEL_COMPLETE_FINAL,
							16 + GameController.currentFont.lineHeight, 220, 320 - 2 * (14 + GameController.currentFont.lineHeight), true);

					GameController.drawOption(LEVEL_COMPLETE_FINAL, true);
				} else {
					GameController.drawDialogWrap(GameController.dialogText, LEVEL_COMPLETE_NEXT,
							16 + GameController.currentFont.lineHeight, 220, 320 - 2 * (14 + GameController.currentFont.lineHeight), true);

					GameController.drawOption(LEVEL_COMPLETE_NEXT, true);
				}

			}

			if (bonusLevel) {

				int next_y = GameController.getRowHeight() + (GameController.currentFont.lineHeight + 2);

				Canvas.textBuffer.setLength(0);

				Canvas.textBuffer.append(GameController.textTable[55][0]);
				Canvas.drawText(GameController.currentFont, 120, next_y);

				next_y = next_y + (GameController.currentFont.lineHeight + 2);
				next_y = next_y + (GameController.currentFont.lineHeight + 2);

				drawSummary(next_y);

			} else {

				if (level < LEVEL_COUNT) {

					GameController.drawOptionTitle(8, true, true);
					title1_draw_y = GameController.textBottom;
					Anchor.mode = ALIGN_TOP_HCENTER;

					Canvas.textBuffer.setLength(0);
					Canvas.textBuffer.append(GameController.textTable[DIALOG_PROMPT][0]);
					Canvas.textBuffer.append(" " + (level + 1));

					Canvas.drawText(GameController.currentFont, 120, title1_draw_y);

				}

			}

			GameController.drawOptionMenu(46, -1);

			if ((Canvas.keysPressed & 0x20) != 0 || (Canvas.keysPressed & 0x10010) != 0) {
				redraw = true;
				cursorX = 4;
				cursorY = 4;

				brickFormationsCompleted = 0;
				tokensCollected = 0;
				// Stores the total so far; the next round's time-out and bonus totals are added on
				// top of it.
				baseScore = currentScore;

				if (bonusLevel) {

					level++;

					// Once the table runs out, the bonus round wraps to bonusRoundRestart, and
					// each wrap raises difficulty up to a cap of 3. With six table entries the
					// rounds run 0 to 5, then 3, 4, 5, 3 and so on.
					if (++bonusRound >= GameTables.bonusPairCounts.length) {

						bonusRound = bonusRoundRestart;

						if (difficulty < 3) {
							difficulty++;
						}
					}

					startTime = -1;
					resetAnimation();
					setupLevel();
					timeAdjustment = 0;

					GameController.showScreen(SCREEN_RULES);

				} else {

					// Finishing the last normal level unlocks content, saves, and resets to level
					// 1 before leaving.
					if (level >= LEVEL_COUNT) {

						GameController.unlockedLevels[3] = true;

						GameController.levelCompleted[LEVEL_COMPLETE_1] = true;

						Canvas.saveData(GameController.unlockCode);

						startTime = -1;

						resetAnimation();

						level = 1;

						GameController.showScreen(SCREEN_TIME_WARNING);

					} else {

						if (level < LEVEL_COUNT) {
							level++;
						}

						startTime = -1;

						resetAnimation();

						setupLevel();

						timeAdjustment = 0;

						GameController.showScreen(SCREEN_RULES);

					}

				}

			}

		} catch (Exception e) {
		}
	}

	/**
	 * High-score view drawn over the board: the panel and table for list 2 are drawn every frame,
	 * and the 0x10010 or 0x20 bits go back.
	 */
	static final void drawFrame() {

		if (GameController.needsRedraw) {

			drawBoardAt(tableImage, cursorX, cursorY);

			drawScene(false);
			drawBoard();
			GameController.needsRedraw = true;

			GameController.drawOptionMenu(46, -1);
		}

		int nexty = 0;
		nexty = GameController.getRowHeight();

		GameController.drawPanelSimple(GameController.getMenuMargin(), nexty);
		GameController.drawHighScoreTable(120, nexty, 2);

		if ((Canvas.keysPressed & 0x10010) != 0 || (Canvas.keysPressed & 0x20) != 0) {
			GameController.goBack();
		}

	}

	/**
	 * Round-end screen. For the first HINT_DELAY_MS after startTime it shows text entry 38 and
	 * returns. After that, normal levels show a title and go to SCREEN_HINT_TIMEOUT on confirm.
	 * Bonus levels show the summary and look up a high-score rank on confirm; they then run name
	 * entry while scoreRank holds a rank, or go to game over.
	 */
	static final void updateHint() {

		// The paths that end a round set startTime to -1, so this call marks the start of the 5 s
		// delay.
		if (startTime == -1) {
			startTime = System.currentTimeMillis();
		}

		lastFrameTime = System.currentTimeMillis();

		drawBoardAt(tableImage, cursorX, cursorY);

		drawScene(false);
		drawBoard();

		GameController.needsRedraw = true;

		if (lastFrameTime - startTime < HINT_DELAY_MS) {

			Anchor.mode = ALIGN_TOP_HCENTER;

			GameController.currentFont = GameController.fontLarge;

			Canvas.textBuffer.setLength(0);
			Canvas.textBuffer.append(GameController.textTable[38][0]);
			Canvas.drawText(GameController.currentFont, 120, boardY - GameController.currentFont.lineHeight - 2);

			GameController.currentFont = GameController.fontSmall;

			return;
		}

		if (bonusLevel) {

			int x = (14 + GameController.currentFont.lineHeight);
			int y = 0;

			y = x;
			// Bonus levels draw a bordered panel inset 10 px from each side; its top and bottom
			// margins are both 14 plus the line height.
			Canvas.fillRect(10, x, 220, 320 - 2 * y, -3072);

			y = x;
			Canvas.drawRect(10, x, 220, 320 - 2 * y, -3179776);

		}

		if (!bonusLevel) {

			GameController.drawOptionTitle(5, true, true);

			if ((Canvas.keysPressed & 0x20) != 0 || (Canvas.keysPressed & 0x10010) != 0) {
				remainingTime = 0;
				startTime = -1;
				resetAnimation();
				cursorX = 4;
				cursorY = 4;
				GameController.resetTextState();
				GameController.showScreen(SCREEN_HINT_TIMEOUT);
			}

		} else {

			int next_y;

			if (scoreRank == -1) {

				Anchor.mode = ALIGN_TOP_HCENTER;

				next_y = GameController.getRowHeight();

				next_y = next_y + (GameController.currentFont.lineHeight + 2);

				Canvas.textBuffer.setLength(0);
				Canvas.textBuffer.append(GameController.textTable[DIALOG_BONUS_HINT][0]);
				Canvas.drawText(GameController.currentFont, 120, next_y);

				next_y = next_y + (GameController.currentFont.lineHeight + 2);
				next_y = next_y + (GameController.currentFont.lineHeight + 2);

				drawSummary(next_y);

			} else {

				GameController.needsRedraw = true;
				GameController.drawOptionTitle(DIALOG_BONUS_HINT, true, true);

				// A true result means name entry is finished: the screen moves on and scoreRank
				// goes back to -1.
				if (GameController.drawNameEntry(GameController.textBottom, 2, scoreRank, currentScore)) {

					remainingTime = 0;
					GameController.setScreen(SCREEN_HINT);
					GameController.setScreen(SCREEN_EXIT_CONFIRM);
					scoreRank = -1;

					GameController.resetTextState();
				}

			}

		}

		GameController.drawOptionMenu(46, -1);

		if (bonusLevel && scoreRank == -1)

			if ((Canvas.keysPressed & 0x20) != 0 || (Canvas.keysPressed & 0x10010) != 0) {
				// On a bonus level, a rank of -1 means the score does not place, so the game ends
				// now; otherwise the following frames show name entry for that rank.
				scoreRank = GameController.findScoreRank(2, currentScore);

				remainingTime = 0;

				if (scoreRank == -1) {

					startTime = -1;

					resetAnimation();
					cursorX = 4;
					cursorY = 4;
					GameController.resetTextState();

					if (bonusLevel) {
						GameController.showScreen(SCREEN_GAMEOVER);

					} else {
						GameController.showScreen(SCREEN_GAMEOVER);
					}

				}

				GameController.needsRedraw = true;

			}

	}

	/**
	 * Per-frame play logic. While waiting, it shows the intro dialog and keeps startTime current.
	 * Otherwise it recomputes the clock and ends the round on time-out. A press on an object cell
	 * is handled as a first pick, a token, a match or a mismatch. It also runs a scroll in
	 * progress or starts a new one.
	 */
	static final void updateBoard() {

		if (!bIsWaiting && (Canvas.keysPressed & 0x40) != 0) {

			if (bIsWaiting) {
				startTime = System.currentTimeMillis();
			}
			GameController.setScreen(SCREEN_QUESTION);
		}

		if (!bIsWaiting) {
			if (startTime < 0) {
				startTime = System.currentTimeMillis();
			}

			lastFrameTime = System.currentTimeMillis();
			// The cast applies to the millisecond difference before the division. Example: limit
			// 15, one match (timeAdjustment -5) and 7300 ms elapsed give 15 + 5 - 7 = 13.
			remainingTime = baseTimeLimit - timeAdjustment
					- (int) (lastFrameTime - startTime) / 1000;

			if (remainingTime != prevRemainingTime) {
				prevRemainingTime = remainingTime;
				redraw = true;
			}

			// Time-out: remainingTime is zeroed before the total is formed, so the time term adds
			// nothing.
			if (remainingTime < 0) {
				GameController.showScreen(SCREEN_LEVELCOMPLETE);
				remainingTime = 0;
				startTime = -1;
				currentScore = baseScore + tokensCollected * GameController.scale(1000)
						+ brickFormationsCompleted * GameController.scale(500) + remainingTime * 100;

			}

			// Only cells whose low nibble is 2, 3 or 4, meaning cells that hold an object, react
			// to the press.
			if ((Canvas.keysPressed & 0x10010) != 0
					&& ((board[cursorY][cursorX] & 0xF) == BRICK_FRAME_0
							|| (board[cursorY][cursorX] & 0xF) == BRICK_FRAME_1
							|| (board[cursorY][cursorX] & 0xF) == BRICK_FRAME_2)) {

				redraw = true;

				if (selectedType == -1) {

					if (bonusLevel) {
						// Type 1 is a bonus token. Collecting it clears the cell, adds 1000 bonus
						// points and one token, and shows a flash without +5 text. The cell is
						// floor afterwards, so the check below skips selection.
						if (board[cursorY][cursorX] >> 5 == 1) {

							bonusPoints = bonusPoints + 1000;

							board[cursorY][cursorX] = BRICK_PLACEHOLDER;

							startAnimation();

							setFlash(true, false, true);
							tokensCollected = (byte) (tokensCollected + 1);
							Canvas.playSound(GameController.soundTracks[4], 1);
						}
					}

					// First pick: the cell is blanked to floor while the object is held. Its
					// packed value is kept in selectedBrick so a mismatch can restore it.
					if (board[cursorY][cursorX] != BRICK_PLACEHOLDER) {
						selectedType = board[cursorY][cursorX] >> 5;
						selectedX = cursorX;
						selectedY = cursorY;
						selectedBrick = board[cursorY][cursorX];
						board[cursorY][cursorX] = BRICK_PLACEHOLDER;

						startAnimation();

					}

				} else {

					if (selectedX == cursorX && selectedY == cursorY) {

						selectedType = -1;
					} else {

						// The second cell still holds its object, so its type can be compared
						// directly.
						if (selectedType == board[cursorY][cursorX] >> 5) {

							Canvas.playSound(GameController.soundTracks[2], 1);

							board[cursorY][cursorX] = BRICK_PLACEHOLDER;

							board[selectedY][selectedX] = BRICK_PLACEHOLDER;

							selectedType = -1;

							anim_bRepeat = false;

							// Lowering timeAdjustment by 5 adds 5 s, because the adjustment is
							// subtracted from the limit; the flash shows +5.
							timeAdjustment -= 5;
							setFlash(true, false);

							selectedCount--;

							brickFormationsCompleted++;

							awardBonus();

						} else {

							Canvas.playSound(GameController.soundTracks[3], 1);
							selectedType = -1;
							// A mismatch costs 5 s, shown as a -5 flash, and the first object is
							// put back.
							timeAdjustment += 5;

							board[selectedY][selectedX] = selectedBrick;

							setFlash(true, true);

						}
					}
				}
			}

			// Scroll in progress: each frame adds a step. At 9 steps of 8 px (72 px, one tile),
			// the cursor moves one cell in the scroll direction, the scroll ends and the cursor
			// object's animation restarts.
			if (scrolling) {
				redraw = true;
				scrollStep++;
				if (scrollDirX != 0) {

					if (scrollStep * scrollPixelsPerStep >= DEFAULT_SCALE) {
						cursorX += scrollDirX;
						scrollDirX = 0;

						scrolling = false;
						scrollStep = 0;

						startAnimation();
						return;
					}
				} else {

					if (scrollStep * scrollPixelsPerStep >= DEFAULT_SCALE) {
						cursorY += scrollDirY;
						scrollDirY = 0;

						scrolling = false;
						scrollStep = 0;

						startAnimation();
						return;
					}
				}
			} else {

				// No new move starts while a flash is showing.
				if (bShowingMessage) {
					return;
				}

				// A move is allowed only while a margin of two cells beyond onScreenTiles stays on
				// the board. With onScreenTilesX = 2, moving left needs cursorX >= 4 and moving
				// right needs cursorX <= 5, so the cursor stays on columns and rows 3 to 6.
				if ((Canvas.keysHeld & 0x8004) != 0) {

					if (cursorX - onScreenTilesX - 2 >= 0) {
						startMove(-1, 0, 1);
						return;
					}
				} else if ((Canvas.keysHeld & 0x20008) != 0) {

					if (COLUMNS > cursorX + onScreenTilesX + 2) {
						startMove(1, 0, 1);
						return;
					}
				} else if ((Canvas.keysHeld & 0x2001) != 0) {

					if (cursorY - onScreenTilesY - 2 >= 0) {
						startMove(0, -1, 1);
						return;
					}
				} else if ((Canvas.keysHeld & 0x80002) != 0) {

					if (ROWS > cursorY + onScreenTilesY + 2) {
						startMove(0, 1, 1);
						return;
					}
				}
			}
		} else {

			int title1_draw_y = 0;
			title1_draw_y = 16 + GameController.currentFont.lineHeight;

			GameController.drawDialogWrap(GameController.dialogText, 14, title1_draw_y, 220, 320 - 2 * (14 + GameController.currentFont.lineHeight), true);

			GameController.drawOption(14, true);
			// Refreshed on every waiting frame, so the clock counts from the frame in which the
			// intro is confirmed.
			startTime = System.currentTimeMillis();
			if (!GameController.skipDrawing) {
				if ((Canvas.keysPressed & 0x20) != 0 || (Canvas.keysPressed & 0x10010) != 0) {
					bIsWaiting = false;
					redraw = true;
				}
			}
		}
	}

	/**
	 * Starts a one-tile scroll. scrollStep begins at 1 and updateBoard advances it; the cursor
	 * animation stays off until the scroll ends.
	 */
	static final void startMove(int dx, int dy, int step) {
		scrollDirX = (short) dx;
		scrollDirY = (short) dy;
		scrollStep = (short) step;
		scrolling = true;

		anim_bRepeat = false;

		redraw = true;
	}

	/**
	 * Draws randomInt(7) until the value is neither BRICK_PLACEHOLDER nor any value held in
	 * EXCLUDED. At least one such value must exist, or the loop never ends.
	 */
	static final int randomValue() {
		boolean unique;
		int value;
		unique = false;
		value = 0;
		while (!unique) {
			while ((value = GameController.randomInt(7)) == BRICK_PLACEHOLDER) {
			}
			unique = true;
			for (int idx = 0; idx < EXCLUDED.length; idx++)
				if (EXCLUDED[idx] == value) {
					unique = false;
					break;
				}
		}
		return value;
	}

	/**
	 * Turns every object back into floor and fills the four EXCLUDED and LEVEL_TABLE_ARRAY slots
	 * for this level or bonus round. It then places object pairs on the floor and, in bonus
	 * rounds, extra tokens. selectedCount becomes the pair count.
	 */
	static final void setupLevel() {
		for (int x = 0; x < COLUMNS; x++) {
			for (int y = 0; y < ROWS; y++) {
				short value;
				if ((value = (short) (board[y][x] & 0xF)) == BRICK_FRAME_0
						|| value == BRICK_FRAME_1
						|| value == BRICK_FRAME_2) {
					board[y][x] = BRICK_PLACEHOLDER;
				}
			}
		}

		// Each slot is cleared just before it is refilled. randomValue therefore compares against
		// this setup's earlier slots and against the later slots, which still hold the previous
		// setup's picks.
		for (int idx = 0; idx < EXCLUDED.length; idx++) {
			EXCLUDED[idx] = -1;
			LEVEL_TABLE_ARRAY[idx] = 0;

			if (bonusLevel) {
				int pad;
				// Capped at 5: level 7 gives pad 2 and a value of 3 plus randomInt(2), while level
				// 20 gives 6 plus randomInt(2).
				if ((pad = level / 3) > 5) {
					pad = 5;
				}

				LEVEL_TABLE_ARRAY[idx] = 1 + pad + GameController.randomInt(2);

				EXCLUDED[idx] = randomValue();
			} else {

				LEVEL_TABLE_ARRAY[idx] = GameTables.levelValues[level - 1][idx];
				EXCLUDED[idx] = GameTables.levelTypes[level - 1][idx];
			}
		}

		// Pairs take their types in order from GameTables.pairTypes. The floor has 16 cells and
		// the cursor cell is never used, so twice the pair count plus the extras must stay at 15
		// or below for placeTile to finish.
		if (bonusLevel) {
			byte count;
			count = GameTables.bonusPairCounts[bonusRound];

			for (int idx = 0; idx < count; idx++) {
				int type;

				type = GameTables.pairTypes[idx];

				placeTilePair(type);
			}
			selectedCount = count;

			byte extra;
			extra = GameTables.bonusExtraCounts[bonusRound];

			for (int idx = 0; idx < extra; idx++) {

				// Extras use type BRICK_PLACEHOLDER (1), which is the token type that updateBoard
				// collects.
				placeTile(BRICK_PLACEHOLDER);
			}
		} else {

			byte count;
			count = GameTables.levelPairCounts[level - 1];

			for (int idx = 0; idx < count; idx++) {
				int type;

				type = GameTables.pairTypes[idx];
				placeTilePair(type);
			}
			selectedCount = count;
		}

	}

	/**
	 * Stops both the cursor animation and any scroll, leaving the frame at 0.
	 */
	static final void resetAnimation() {
		current_frame = 0;
		anim_dir = 1;
		scrollStep = 0;
		scrollDirX = 0;
		scrollDirY = 0;
		scrolling = false;
		anim_bRepeat = false;
	}

	/**
	 * Called after each match. Once no pairs remain, it adds formations * scale(500) + tokens *
	 * scale(1000) + remainingTime * 100 to the score, shows the round-cleared screen and stops the
	 * clock. Example: 4 matches, no tokens and 9 s left give 4 * scale(500) + 900.
	 */
	static final void awardBonus() {
		boolean cleared = true;
		if (selectedCount > 0) {
			cleared = false;
		}

		if (cleared) {
			pointsToAdd = brickFormationsCompleted * GameController.scale(500)
					+ tokensCollected * GameController.scale(1000) + remainingTime * 100;

			currentScore = currentScore + pointsToAdd;

			GameController.resetTextState();

			GameController.showScreen(SCREEN_ROUND_CLEARED);

			startTime = -1;
			resetAnimation();
		}
	}

	static final void placeTilePair(int type) {
		placeTile(type);
		placeTile(type);
	}

	// puts an object of the given type on a free floor cell of the inner 4x4 area
	static final void placeTile(int type) {
		// Packs the type into bits 5 and up and BRICK_FRAME_0 + randomInt(2) into the low nibble;
		// + binds before |. Type 3 with a random 0 gives 96 | 2 = 98, and 98 & 0xF = 2 while 98 >>
		// 5 = 3.
		short k = (short) (type << 5);
		short value = (short) (k | BRICK_FRAME_0 + GameController.randomInt(2));
		int randomCol;
		int randomRow;
		short cell;

		// Retries random cells until one is free floor and is not the cursor cell.
		do {
			randomCol = GameController.randomInt(4);
			randomRow = GameController.randomInt(4);
		} while ((cell = board[3 + randomRow][3 + randomCol]) != BRICK_PLACEHOLDER
				|| (3 + randomRow == cursorY && 3 + randomCol == cursorX));

		board[3 + randomRow][3 + randomCol] = value;

	}

	/**
	 * Turns the swinging animation on only when the cursor cell holds an object, and off
	 * otherwise. Setting current_frame to -1 makes the first drawAnimation call draw nothing.
	 */
	static final void startAnimation() {
		if ((board[cursorY][cursorX] & 0xF) != BRICK_FRAME_0
				&& (board[cursorY][cursorX] & 0xF) != BRICK_FRAME_1
				&& (board[cursorY][cursorX] & 0xF) != BRICK_FRAME_2) {

			anim_bRepeat = false;
		} else {
			anim_bRepeat = true;
			anim_cur_time = -1;
			anim_last_time = -1;
			current_frame = -1;
			anim_dir = 1;
		}
	}

	/**
	 * Draws the cursor object's current frame at drawingStart and advances it every 50 ms. The
	 * sheet holds two objects per row: type >> 1 picks a 60 px row and type & 1 picks a 288 px
	 * half made of four 72 px frames. Type 5, for example, reads row 2 at x = 288 + 72 * frame.
	 */
	static final void drawAnimation() {
		if (!anim_bRepeat) {
			return;
		}

		int type = board[cursorY][cursorX] >> 5;
		int baseRow = type >> 1;
		int baseCol = type & 0x1;

		int srcX = baseCol * 288;
		int srcY = baseRow * 60;
		final int anim_frame_interval_millis = 50;
		if (anim_last_time == -1) {
			anim_last_time = System.currentTimeMillis();
		}
		anim_cur_time = System.currentTimeMillis();

		if (current_frame > -1) {

			Canvas.drawRegion(objectsImage, drawingStartX + 0, drawingStartY + 6, 72, 60, srcX + 72 * current_frame, srcY, 0);
		}

		if (anim_cur_time - anim_last_time > anim_frame_interval_millis) {
			anim_last_time = anim_cur_time;

			current_frame += anim_dir;

		}

		// The frame turns around at 0 and 3, and each end is held one extra step: 0, 1, 2, 3, 3,
		// 2, 1, 0, 0, 1.
		if (current_frame > 3) {
			current_frame = 3;

			anim_dir *= -1;
			return;
		}

		if (current_frame < 0) {
			current_frame = 0;

			anim_dir *= -1;
		}
	}

	// draws the magnifier grid lines (current and incoming board) and the magnifier frame
	static final void drawBoard() {
		// Draws twelve segments from GameTables.magnifierLines, each twice. The first copy is for
		// the current board and slides 21 px per step against the scroll. The second copy sits
		// BOARD_SIZE further along the scroll direction, for the board coming in. Both are clipped
		// to the circle at (120, 160) whose radius is half the mask width.
		for (int i = 0; i < 12; i++) {
			int slideY;
			int slideX;
			slideX = BOARD_SIZE / (DEFAULT_SCALE / scrollPixelsPerStep) * -scrollStep * scrollDirX;
			slideY = BOARD_SIZE / (DEFAULT_SCALE / scrollPixelsPerStep) * -scrollStep * scrollDirY;
			drawClippedLine(
					slideX + boardX + GameTables.magnifierLines[i][0],
					slideY + boardY + GameTables.magnifierLines[i][1],

					slideX + boardX + GameTables.magnifierLines[i][2],
					slideY + boardY + GameTables.magnifierLines[i][3], 120, 160, magnifyMaskImage.width >> 1, i);

			drawClippedLine(
					slideX + BOARD_SIZE * scrollDirX + boardX + GameTables.magnifierLines[i][0],
					slideY + BOARD_SIZE * scrollDirY + boardY + GameTables.magnifierLines[i][1],
					slideX + BOARD_SIZE * scrollDirX + boardX + GameTables.magnifierLines[i][2],
					slideY + BOARD_SIZE * scrollDirY + boardY + GameTables.magnifierLines[i][3], 120, 160,
					magnifyMaskImage.width >> 1, i);
		}

		// The frame sprite is drawn last, on top of the lines.
		Canvas.drawRegion(gamePartsImage, boardX, boardY, gamePartsImage.width, gamePartsImage.height, 0, 0, 0);

	}

	/**
	 * Draws the clock at the bottom left: the first third of thumbsSprite, a colon in the large
	 * font, then remainingTime in the timer font. Each piece starts after the previous one's width
	 * plus 2 px. The small font is restored at the end.
	 */
	static final void drawTimer() {

		int x = 0;
		x = 2 + 2;

		Canvas.drawRegion(GameController.thumbsSprite, x, 306 - (GameController.thumbsSprite.height >> 2) - 2,
				GameController.thumbsSprite.width / 3, GameController.thumbsSprite.height, 0, 0, 0);
		x = x + (GameController.thumbsSprite.width / 3 + 2);

		GameController.currentFont = GameController.fontLarge;

		Anchor.mode = 0;
		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append(":");
		Canvas.drawText(GameController.currentFont, x, 306 - (GameController.currentFont.lineHeight >> 1));
		x = x + (Canvas.textWidth(GameController.currentFont) + 2);

		GameController.currentFont = GameController.fontTimer;

		Anchor.mode = 0;

		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append(remainingTime + "");

		Canvas.drawText(GameController.currentFont, x, 306 - (GameController.currentFont.lineHeight >> 1));

		GameController.currentFont = GameController.fontSmall;

	}

	/**
	 * Draws right-aligned text in the top bar, with the held object's icon at the left. Normal
	 * levels show the pairs left and bonus levels show the running total. On the round-cleared
	 * screen the total also adds remainingTime * 100, the same term awardBonus uses.
	 */
	static final void drawStatusBar() {

		GameController.currentFont = GameController.fontLarge;

		Anchor.mode = 0;

		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append("0");

		Canvas.textWidth(GameController.currentFont);

		int x = 0;

		if (selectedType != -1) {
			// Icons are 26 px wide; type t sits at x = (1 + t) * 26.
			Canvas.drawRegion(objectListImage, 2, 1, 26, 26, (1 + selectedType) * 26, 0, 0);
		}

		Canvas.textBuffer.setLength(0);

		if (!bonusLevel) {
			Canvas.textBuffer.append(GameController.textTable[45][0]);
			Canvas.textBuffer.append(": " + selectedCount);
		} else {

			int allscore = baseScore + tokensCollected * GameController.scale(1000)
					+ brickFormationsCompleted * GameController.scale(500);

			if (GameController.currentScreen == SCREEN_ROUND_CLEARED) {
				allscore = allscore + remainingTime * 100;
			}
			Canvas.textBuffer.append(" " + allscore);
		}

		Canvas.drawText(GameController.currentFont, 240 - Canvas.textWidth(GameController.currentFont) - 2, 2);

		GameController.currentFont = GameController.fontSmall;

	}

	/**
	 * Draws the top bar and its two border lines, then the mask centred under the frame sprite.
	 * The clock follows when showTimer is true, and the status bar comes last.
	 */
	static final void drawScene(boolean showTimer) {

		Canvas.fillRect(0, 0, 240, TOP_BAR_HEIGHT, -3072);
		Canvas.drawLine(0, TOP_BAR_HEIGHT, 240, TOP_BAR_HEIGHT, -3179776);

		Canvas.drawLine(0, TOP_BAR_HEIGHT + 1, 240, TOP_BAR_HEIGHT + 1, -3179776);

		// The shift applies after the subtraction, which centres the mask within the width of
		// gamePartsImage.
		Canvas.drawRegion(magnifyMaskImage, boardX + (gamePartsImage.width - magnifyMaskImage.width >> 1) + 0,
				boardY + 8, magnifyMaskImage.width, magnifyMaskImage.height, 0, 0, 0);

		if (showTimer) {
			drawTimer();
		}

		drawStatusBar();

	}

	static final void drawMessage() {

		drawFlash(false);

	}

	/**
	 * Draws the flash set by setFlashState. The first call records the time; after 500 ms
	 * blink_count becomes 1 and the next call clears the flash, so it shows for about half a
	 * second. A time loss shows the thumb and -5. Otherwise it shows a transformed thumb and,
	 * unless bShowingTimeWon is set, +5.
	 */
	static final void drawFlash(boolean e) {
		if(bShowingMessage == true){

			if (message_actual_time == -1) {
				message_actual_time = System.currentTimeMillis();
				blink_count = 0;
			}

			if (blink_count > 0) {
				bShowingMessage = false;
				blink_count = 0;
				message_actual_time = -1;

				if (bOfferHonor) {
					GameController.showScreen(SCREEN_LEVELCOMPLETE);
					remainingTime = 0;
					startTime = -1;
				}

				return;
			}

			if (System.currentTimeMillis() - message_actual_time > 500) {

				message_actual_time = System.currentTimeMillis();
				blink_count++;
			}

			if ((blink_count & 0x1) == 0) {
				if (bShowingTimeLost) {

					Canvas.drawRegion(GameController.thumbsSprite, 240 - GameController.thumbsSprite.width / 3 >> 1,
							160 - GameController.thumbsSprite.height, GameController.thumbsSprite.width / 3, GameController.thumbsSprite.height, GameController.thumbsSprite.width / 3, 0, 0);

					if (!bOfferHonor) {
						Canvas.drawRegion(GameController.thumbsSprite, 120 - GameController.thumbsSprite.width / 3,
								160, GameController.thumbsSprite.width / 3, GameController.thumbsSprite.height, 0, 0, 0);

						GameController.currentFont = GameController.fontLarge;
						Anchor.mode = 0;
						Canvas.textBuffer.setLength(0);
						Canvas.textBuffer.append("-5");
						Canvas.drawText(
								GameController.currentFont,
								120 + 2,
								160 + ((GameController.thumbsSprite.height >> 1) - GameController.currentFont.lineHeight + 4 >> 1));
						GameController.currentFont = GameController.fontSmall;
					}

				} else {

					Canvas.drawRegion(GameController.thumbsSprite, 240 - GameController.thumbsSprite.width / 3 >> 1,
							160 - GameController.thumbsSprite.height, GameController.thumbsSprite.width / 3, GameController.thumbsSprite.height, GameController.thumbsSprite.width / 3, 0, 3);

					if (!bShowingTimeWon) {
						Canvas.drawRegion(GameController.thumbsSprite, 120 - GameController.thumbsSprite.width / 3,
								160, GameController.thumbsSprite.width / 3, GameController.thumbsSprite.height, 0, 0, 0);

						GameController.currentFont = GameController.fontLarge;
						Anchor.mode = 0;
						Canvas.textBuffer.setLength(0);
						Canvas.textBuffer.append("+5");
						Canvas.drawText(
								GameController.currentFont,
								122,
								160 + ((GameController.thumbsSprite.height >> 1) - GameController.currentFont.lineHeight + 4 >> 1));
						GameController.currentFont = GameController.fontSmall;
					}
				}
			}
		}
	}

	/**
	 * The overloads pass false for every flag they leave out; setFlashState also restarts the
	 * blink timer.
	 */
	static final void setFlash(boolean showing, boolean timeLost, boolean timeWon) {
		setFlashState(showing, timeLost, timeWon, false);
	}

	static final void setFlash(boolean showing, boolean timeLost) {
		setFlashState(showing, timeLost, false, false);
	}

	static final void setFlashState(boolean showing, boolean timeLost, boolean timeWon, boolean offerHonor) {
		bShowingMessage = showing;
		bShowingTimeLost = timeLost;
		bShowingTimeWon = timeWon;
		message_actual_time = -1;
		blink_count = 0;
		bOfferHonor = offerHonor;
	}

	// clips the segment to the circle (8.8 fixed point parameters) and draws the visible part
	static final void drawClippedLine(int start_x, int start_y, int end_x, int end_y, int center_x, int center_y,
									  int radius, int line_idx) {

		clipX1 = 0;
		clipY1 = 0;
		clipX2 = 0;
		clipY2 = 0;

		int x0, y0;
		int x1, y1;

		// Solves |start + t * (end - start) - center|^2 = radius^2 for t, with a = |d|^2, b = 2
		// p0·d and c = |p0|^2 - r^2. The roots are scaled by 256, so t = 0 is the start and 256 is
		// the end. Only a positive discriminant draws anything.
		x0 = start_x - center_x;
		y0 = start_y - center_y;

		int r2 = radius * radius;

		int dx01 = end_x - start_x;

		int dy01 = end_y - start_y;

		int a, b, d;

		x1 = x0 * x0;
		y1 = y0 * y0;

		a = dx01 * dx01 + dy01 * dy01;

		b = 2 * (x0 * dx01 + y0 * dy01);
		d = b * b - 4 * a * (x1 + y1 - r2);

		int t0 = 0, t1 = 0;

		if (d > 0) {

			if (2 * a == 0) {

				return;
			}

			t0 = -(b - GameController.sqrtApprox(d) << 8) / (2 * a);
			t1 = -(b + GameController.sqrtApprox(d) << 8) / (2 * a);

			if (t1 < t0) {
				int aux = t0;
				t0 = t1;
				t1 = aux;
			}

			// Cases by where the roots fall. Both outside the segment on either side means the
			// segment is fully inside and drawn whole; one root inside trims one end; both inside
			// draw the chord between them. Example: (-100, 0) to (100, 0) relative to the centre
			// with radius 50 gives roots 64 and 192, so the line runs from x = -50 to 50.
			if (t0 < 0 && t1 > 256) {

				clipX1 = start_x;
				clipY1 = start_y;
				clipX2 = end_x;
				clipY2 = end_y;
			} else if (t0 < 0 && t1 <= 256 && t1 > 0) {

				clipX1 = start_x;
				clipY1 = start_y;
				clipX2 = start_x + (t1 * dx01 >> 8);
				clipY2 = start_y + (t1 * dy01 >> 8);
			} else if (t1 > 256 && t0 < 256 && t0 >= 0) {

				clipX1 = start_x + (t0 * dx01 >> 8);
				clipY1 = start_y + (t0 * dy01 >> 8);
				clipX2 = end_x;
				clipY2 = end_y;
			} else if (t0 > 256 && t1 > 256)

				return;
			else if (t0 < 0 && t1 < 0)

				return;
			else if (t1 == 0 && t0 < 0)

				return;
			else if (t0 == 256 && t1 > 256)

				return;
			else {

				clipX1 = start_x + (t0 * dx01 >> 8);
				clipY1 = start_y + (t0 * dy01 >> 8);
				clipX2 = start_x + (t1 * dx01 >> 8);
				clipY2 = start_y + (t1 * dy01 >> 8);
			}

			// The colour alternates with the index, and each segment is drawn twice, the second
			// copy one pixel higher.
			int color = (line_idx & 0x1) == 0 ? -7516647 : -16777216;

			Canvas.drawLine(clipX1, clipY1 - 1, clipX2, clipY2 - 1, color);

			Canvas.drawLine(clipX1, clipY1, clipX2, clipY2, color);

		}
	}

	/**
	 * Draws the bonus breakdown centred at x = 120 from draw_y: base score, matches, tokens and
	 * seconds with their point values, then the total. Singular text is used when a count is 1.
	 * Lines are lineHeight + 2 apart, with a blank line after the base and the seconds rows;
	 * returns the y below the last line.
	 */
	static final int drawSummary(int draw_y) {

		Canvas.textBuffer.setLength(0);

		Canvas.textBuffer.append("" + GameController.textTable[DIALOG_BONUS_VALUE][0] + baseScore);

		Canvas.drawText(GameController.currentFont, 120, draw_y);
		draw_y = draw_y + (GameController.currentFont.lineHeight + 2);

		draw_y = draw_y + (GameController.currentFont.lineHeight + 2);

		Canvas.textBuffer.setLength(0);

		Canvas.textBuffer.append("" + (brickFormationsCompleted) + " X ");
		if (brickFormationsCompleted != 1) {
			Canvas.textBuffer.append(GameController.textTable[DIALOG_BONUS_X_MANY][0]);
		} else {
			Canvas.textBuffer.append(GameController.textTable[DIALOG_BONUS_X_ONE][0]);
		}

		Canvas.textBuffer.append(": " + GameController.scale(brickFormationsCompleted * 500));

		Canvas.drawText(GameController.currentFont, 120, draw_y);
		draw_y = draw_y + (GameController.currentFont.lineHeight + 2);

		Canvas.textBuffer.setLength(0);

		Canvas.textBuffer.append("" + (tokensCollected) + " X ");

		if (tokensCollected != 1) {
			Canvas.textBuffer.append(GameController.textTable[DIALOG_BONUS_Y_MANY][0]);
		} else {
			Canvas.textBuffer.append(GameController.textTable[DIALOG_BONUS_Y_ONE][0]);
		}

		Canvas.textBuffer.append(": " + GameController.scale(tokensCollected * 1000));

		Canvas.drawText(GameController.currentFont, 120, draw_y);
		draw_y = draw_y + (GameController.currentFont.lineHeight + 2);

		Canvas.textBuffer.setLength(0);

		Canvas.textBuffer.append("" + (remainingTime) + " ");
		if (remainingTime != 1) {
			Canvas.textBuffer.append(GameController.textTable[DIALOG_BONUS_TIME_MANY][0]);
		} else {
			Canvas.textBuffer.append(GameController.textTable[DIALOG_BONUS_TIME_ONE][0]);
		}

		Canvas.textBuffer.append(": " + (remainingTime * 100));

		Canvas.drawText(GameController.currentFont, 120, draw_y);
		draw_y = draw_y + (GameController.currentFont.lineHeight + 2);

		draw_y = draw_y + (GameController.currentFont.lineHeight + 2);

		Canvas.textBuffer.setLength(0);

		Canvas.textBuffer.append(GameController.textTable[DIALOG_BONUS_SCORE][0]);

		Canvas.drawText(GameController.currentFont, 120, draw_y);
		draw_y = draw_y + (GameController.currentFont.lineHeight + 2);

		Canvas.textBuffer.setLength(0);

		Canvas.textBuffer.append("" + currentScore);

		Canvas.drawText(GameController.currentFont, 120, draw_y);
		draw_y = draw_y + (GameController.currentFont.lineHeight + 2);

		return draw_y;
	}

	/**
	 * Uses a fixed layout with the cursor tile at (84, 124). onScreenTiles are set only while
	 * still 0, so the first call decides them.
	 */
	static final void computeLayout() {

		drawingStartX = 84;
		drawingStartY = 124;

		scrollTilesY = drawingStartY / DEFAULT_SCALE;
		scrollTilesX = drawingStartX / DEFAULT_SCALE;

		if (onScreenTilesX == 0) {
			onScreenTilesX = scrollTilesX + 1;
		}
		if (onScreenTilesY == 0) {
			onScreenTilesY = scrollTilesY + 1;
		}

		offsetX = drawingStartX - scrollTilesX * DEFAULT_SCALE - (2 * DEFAULT_SCALE);
		offsetY = drawingStartY - scrollTilesY * DEFAULT_SCALE - (2 * DEFAULT_SCALE);
	}

	/**
	 * Draws the 7x7 tile window whose fourth row and column are (centerX, centerY); the window
	 * starts 3 cells up and to the left of it.
	 */
	static final void drawBoardAt(Sprite spr, int centerX, int centerY) {

		computeLayout();
		drawTiles(spr, centerX - scrollTilesX - 2, centerY - scrollTilesY - 2);

	}

	/**
	 * Skips cells that fall off the board and draws the rest shifted against the scroll. During a
	 * scroll the window therefore slides up to one tile before updateBoard moves the cursor. Kinds
	 * 8 to 12 reuse sheet frames 5 to 7 with a drawRegion transform argument.
	 */
	static final void drawTiles(Sprite spr, int mapX, int mapY) {
		int drawX, drawY;
		byte refX, refY;
		drawX = 0;
		drawY = 0;
		refX = 0;
		refY = 0;

		int dx, dy;
		dx = -1 * scrollStep * scrollPixelsPerStep * scrollDirX;
		dy = -1 * scrollStep * scrollPixelsPerStep * scrollDirY;

		if (redraw) {
			redraw = false;

			int xs, ys;

			for (ys = 0; ys < 2 * scrollTilesY + 1 + 4; ys++) {
				for (xs = 0; xs < 2 * scrollTilesX + 1 + 4; xs++) {
					if (mapY + ys < 0 || mapY + ys >= board.length) {

					} else if (mapX + xs < 0 || mapX + xs >= board[0].length) {

					} else {

						short tile;

						switch (tile = (short) (board[mapY + ys][mapX + xs] & 0xF)) {
						case BRICK_EMPTY:
						case BRICK_PLACEHOLDER:
						case BRICK_FRAME_0:
						case BRICK_FRAME_1:
						case BRICK_FRAME_2:
						case BRICK_FRAME_3:
						case 6:
						case 7:
							setTileFrame(tile);

							Canvas.drawRegion(spr, dx + offsetX + xs * DEFAULT_SCALE, dy + offsetY
									+ ys * DEFAULT_SCALE, DEFAULT_SCALE, DEFAULT_SCALE, tx, ty, 0);
							break;
						case 8:
							setTileFrame(5);

							Canvas.drawRegion(spr, dx + offsetX + xs * DEFAULT_SCALE, dy + offsetY
									+ ys * DEFAULT_SCALE, DEFAULT_SCALE, DEFAULT_SCALE, tx, ty, 1);
							break;
						case 9:
							setTileFrame(6);

							Canvas.drawRegion(spr, dx + offsetX + xs * DEFAULT_SCALE, dy + offsetY
									+ ys * DEFAULT_SCALE, DEFAULT_SCALE, DEFAULT_SCALE, tx, ty, 1);
							break;
						case 10:
							setTileFrame(7);

							Canvas.drawRegion(spr, dx + offsetX + xs * DEFAULT_SCALE, dy + offsetY
									+ ys * DEFAULT_SCALE, DEFAULT_SCALE, DEFAULT_SCALE, tx, ty, 2);
							break;
						case 11:
							setTileFrame(6);

							Canvas.drawRegion(spr, dx + offsetX + xs * DEFAULT_SCALE, dy + offsetY
									+ ys * DEFAULT_SCALE, DEFAULT_SCALE, DEFAULT_SCALE, tx, ty, 2);
							break;
						case 12:
							setTileFrame(6);

							Canvas.drawRegion(spr, dx + offsetX + xs * DEFAULT_SCALE, dy + offsetY
									+ ys * DEFAULT_SCALE, DEFAULT_SCALE, DEFAULT_SCALE, tx, ty, 3);
							break;
						}
					}

				}
			}
		}
	}

	/**
	 * The sheet holds eight 72 px frames per row: frame f sits at column f & 7 and row f / 8, so
	 * frames 0 to 7 all lie on row 0.
	 */
	static final void setTileFrame(int f) {

		tx = (f & 0x7) * DEFAULT_SCALE;
		ty = f / 8;
		ty *= DEFAULT_SCALE;
	}

}
