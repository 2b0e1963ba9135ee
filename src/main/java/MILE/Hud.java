/*
 * Runs a timed pair-matching minigame on a 10x10 board of tile codes. In each code the low four
 * bits give the tile kind and the bits from 5 up give the piece type. GameFlow states call the
 * entry points: enter on the title screen, loadAssets once per frame until loading finishes,
 * render each frame of play (which calls updateLogic), updateGame between stages, tickWait after
 * time runs out, and drawPaused. All of them share the static fields below. Drawing happens in
 * layers: floor tiles around the cursor cell, the panel and mask, frame lines clipped to a circle,
 * the animated piece under the cursor, then the banner.
 */
package MILE;

final class Hud
{
	/**
	 * fillRound fills one value per slot from the Level tables, or from pickUnusedValue in random
	 * mode; pickUnusedValue rejects any value already held here.
	 */
	static int[] excludedValues = {1, 2, 3, 4};
	/**
	 * Per-slot counts written by fillRound beside excludedValues, either 1 + min(stage / 3, 5) +
	 * randomInt(2) or taken from Level.stagePieceCounts.
	 */
	static int[] pieceCounts = {3, 4, 5, 4};

	static Sprite boardImage;
	static Sprite tableImage;
	static Sprite splashImage;
	static Sprite maskImage; // magnifymask
	static Sprite objectsImage; // objects
	static Sprite objectListImage; // objectlist

	/**
	 * Holds -1 when no piece is picked up, otherwise the piece type (tile >> 5) of the first pick;
	 * drawStatus shows its icon while it is not -1.
	 */
	static int selectedPiece = 3;
	/**
	 * selectedCol, selectedRow and selectedValue record where the first pick came from and its
	 * full tile code, so a mismatch can put the tile back exactly.
	 */
	static int selectedCol = -1;
	static int selectedRow = -1;
	static short selectedValue = -1;
	/**
	 * Pairs left in the round; fillRound sets it to the pair count, each match lowers it, and
	 * endRound closes the round when it reaches 0.
	 */
	static int pairsLeft = 0;

	/**
	 * drawTiles repaints the floor tiles only while this is true and clears it afterwards, so
	 * anything that changes the board or the view must set it.
	 */
	static boolean redrawNeeded = true;

	/**
	 * Cursor cell in board coordinates; 4,4 lies inside the playable interior of rows and columns
	 * 3 to 6.
	 */
	static int cursorCol = 4;
	static int cursorRow = 4;

	static int boardX = 0;
	static int boardY = 0;

	static int remainingSeconds = -1;
	static int lastSeconds = 0;

	/**
	 * Used as the slide speed in pixels per step: a slide snaps once slideStep * 8 reaches 48, one
	 * tile width.
	 */
	static short slideSpeed = 8;

	/**
	 * Slide state: slideDx and slideDy hold a unit direction and slideStep counts frames; setSlide
	 * starts a slide and resetSlide clears it.
	 */
	static boolean slideActive = false;
	static short slideStep = 0;
	static short slideDx = 0;
	static short slideDy = 0;

	static long nowMillis = -1;
	static long startMillis = -1;
	static long pausedElapsed = -1;
	static long animMillis = -1;
	static long animStartMillis = -1;

	/**
	 * animFrame bounces between 0 and 3 in animDir steps while animating; -1 means no frame has
	 * been drawn yet.
	 */
	static boolean animating = false;
	static int animFrame = 0;
	static int animDir = 1;

	/**
	 * Chooses timeLimit in render: 0 gives 21 s, 1 gives 18, 2 gives 15, 3 gives 12.
	 */
	static int level;
	static int timeLimit = 0;
	static int score = 0;
	static int scoreBase = 0;
	static int bonus = 0;
	/**
	 * Added to the clock: each mismatch adds 5 and each match subtracts 5, so a match gives back 5
	 * seconds.
	 */
	static int timePenalty = 0;
	static int bonusPoints = 0;

	/**
	 * matchCount counts matched pairs and comboCount counts bonus tiles collected in random mode;
	 * both go into the score at 500 and 1000 points, passed through scaleByMode.
	 */
	static byte matchCount = 0;
	static byte comboCount = 0;
	/**
	 * One-based stage; fillRound and Level lookups index with stage - 1.
	 */
	static int stage = 1;
	static boolean randomMode = false;

	/**
	 * True from loading until the intro dialog is dismissed; while it is set the clock is held and
	 * picks and moves are ignored.
	 */
	static boolean introActive = false;
	/**
	 * True while the +5/-5 banner flashes; updateLogic blocks cursor moves until updateBanner
	 * clears it.
	 */
	static boolean bannerActive = false;
	static boolean bannerMinus = false;
	static long bannerStartMillis = -1;
	static int bannerFrame = 0;
	static boolean bannerHalt = false;
	static boolean bannerQuit = false;

	/**
	 * Index into the Level.roundSizes tables in random mode; after the last entry it wraps back to
	 * minRound instead of 0.
	 */
	static int roundIndex = 0;
	static int minRound = 3;

	/**
	 * Border kinds 5 to 12 frame a 4x4 interior of empty floor (kind 1) at rows and columns 3 to
	 * 6; placePiece only ever writes pieces there, and kind 0 fills the outer ring.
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
	 * Slot from findScoreSlot for the final score, or -1; tickWait shows name entry while it
	 * is set.
	 */
	static int rankSlot = -1;

	/**
	 * Endpoints of the last segment clipped by drawClippedLine; they are reset to 0 on every call.
	 */
	static int clipX1 = 0;
	static int clipY1 = 0;
	static int clipX2 = 0;
	static int clipY2 = 0;
	/**
	 * Set once by computeLayout to tileCols + 1 and tileRows + 1; updateLogic uses them to keep
	 * the cursor inside the interior.
	 */
	static int marginCols = 0;
	static int marginRows = 0;
	static int viewX = 0;
	static int viewY = 0;
	static int tileRows = 0;
	static int tileCols = 0;
	static int offsetX = 0;
	static int offsetY = 0;
	/**
	 * Source offsets in the tile sheet, written by setSpriteFrame right before each drawSprite in
	 * drawTiles.
	 */
	static int spriteX;
	static int spriteY;

	static final void enter()
	{
		// Title screen: plays the first track, drops any held piece and slide, draws the splash
		// preview, and waits for a key.
		Graphics.stopSound(GameFlow.soundTracks[0]);

		GameFlow.musicStarted = false;
		selectedPiece = -1;
		resetSlide();

		// The splash stays cached once loaded, so later visits skip the load.
		if (splashImage == null)
			splashImage = Graphics.loadSprite("/g3_insplash");

		if (GameFlow.needsRedraw) {
			GameFlow.drawGameSplash(2, splashImage);
		}

		setBanner(false, false);

		scoreBase = 0;
		rankSlot = -1;

		if ((Graphics.keys & 0x40) != 0)
			GameFlow.changeStateAndPop(71);

		// Key bits 0x10010 or 0x20 begin loading. resetRound gets the current randomMode, so the
		// mode chosen before is kept for the new game.
		if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
			GameFlow.loadProgress = 0;
			GameFlow.pulseValue = 0;
			GameFlow.resetTextLayout();
			Graphics.keys = 0;
			GameFlow.changeStateAndPop(2);
			resetRound(randomMode);
		}
	}

	static final void resetRound(boolean random)
	{
		// Random mode always starts at round 0 and level 1; story mode takes its level from
		// GameFlow.scaleMode.
		if (random) {
			randomMode = true;
			roundIndex = 0;
			level = 1;
		} else {
			randomMode = false;
			level = GameFlow.scaleMode;
		}

		bonusPoints = 0;
		score = 0;
		stage = 1;
		cursorCol = 4;
		cursorRow = 4;
		matchCount = 0;
		comboCount = 0;
	}

	static final void quitGame()
	{
		// quitGame and leaveGame do the same thing: drop random mode, reset score and stage,
		// then let notifyState choose the next state.
		score = 0;
		randomMode = false;
		stage = 1;
		notifyState();
	}

	static final void leaveGame()
	{
		score = 0;
		randomMode = false;
		stage = 1;
		notifyState();
	}

	static final void notifyState()
	{
		// Only frameCount values 0 and 2 cause a state change (16 and 15); any other value leaves
		// the state as it is.
		switch (GameFlow.frameCount) {
		case 0:
			GameFlow.changeStateAndPop(16);
			break;
		case 2:
			GameFlow.changeStateAndPop(15);
		default:
			break;
		}
	}

	static final void loadAssets()
	{
		// Called once per frame while loading; each call moves loadProgress forward by one, so the
		// five sprites load on separate frames, at progress 7 to 11.
		redrawNeeded = true;
		GameFlow.loadProgress++;

		GameFlow.needsRedraw = true;
		GameFlow.drawLoadingBar(0x14);

		// Setting introActive here makes the first frames of play show the intro dialog.
		introActive = true;

		if (boardImage == null && GameFlow.loadProgress == 7)
			boardImage = Graphics.loadSprite("/magnifygameparts");

		if (tableImage == null && GameFlow.loadProgress == 8)
			tableImage = Graphics.loadSprite("/table");

		if (maskImage == null && GameFlow.loadProgress == 9)
			maskImage = Graphics.loadSprite("/magnifymask");

		if (objectsImage == null && GameFlow.loadProgress == 10)
			objectsImage = Graphics.loadSprite("/objects");

		if (objectListImage == null && GameFlow.loadProgress == 11)
			objectListImage = Graphics.loadSprite("/objectlist");

		// At progress 25 the round is set up and play state 10 is entered. remainingSeconds set
		// here is overwritten by render with timeLimit for as long as introActive stays true.
		if (GameFlow.loadProgress == 25) {
			slideActive = false;
			slideDy = 0;
			slideDx = 0;
			startMillis = -1;
			slideStep = 0;

			if (randomMode) {
				remainingSeconds = 50;
				lastSeconds = remainingSeconds;
			} else {
				remainingSeconds = 30;
			}

			timePenalty = 0;
			matchCount = 0;
			comboCount = 0;
			fillRound();
			startAnimation();
			GameFlow.resetTextLayout();
			GameFlow.changeStateAndPop(10);
		}
	}

	static final void render()
	{
		pausedElapsed = -1;
		nowMillis = System.currentTimeMillis();

		// A level outside 0 to 3 leaves timeLimit as it was.
		if (level == 0) timeLimit = 21;
		if (level == 1) timeLimit = 18;
		if (level == 2) timeLimit = 15;
		if (level == 3) timeLimit = 12;

		// While the intro dialog is up, the clock is pinned to the full limit.
		if (introActive) {
			GameFlow.needsRedraw = true;
			remainingSeconds = timeLimit;
		}

		GameFlow.currentFont = GameFlow.smallFont;

		drawBoardAt(tableImage, cursorCol, cursorRow);

		// Centres the board on x = 88 (0x58) and places its top at y = 66.
		boardX = 0x58 - boardImage.width / 2;
		boardY = 0x42;

		// The time readout (drawHud) is shown only once the intro is dismissed.
		if (introActive) {
			drawPanel(false);
		} else {
			drawPanel(true);
		}

		drawBoard();
		animateSelection();
		drawBanner();

		TextFont.alignment = 1;
		GameFlow.currentFont = GameFlow.largeFont;
		Graphics.textBuffer.setLength(0);

		// The warning shows during a three-second window: 10 to 8 s in story mode, 5 to 3 s in
		// random mode. Language index 4 uses a fixed literal instead of textTable entry 0x25.
		if (!randomMode) {
			if (remainingSeconds == 10 || remainingSeconds == 9 || remainingSeconds == 8) {
				if (GameFlow.languageIndex != 4)
					Graphics.textBuffer.append(new StringBuffer().append("10 ").append(GameFlow.textTable[0x25][0]).toString());
				else
					Graphics.textBuffer.append("QUEDAN 10 SEG.");
				Graphics.drawText(GameFlow.currentFont, 0x58, boardY - GameFlow.currentFont.lineHeight - 2);
			}
		} else if (remainingSeconds == 5 || remainingSeconds == 4 || remainingSeconds == 3) {
			if (GameFlow.languageIndex != 4)
				Graphics.textBuffer.append(new StringBuffer().append("5 ").append(GameFlow.textTable[0x25][0]).toString());
			else
				Graphics.textBuffer.append("QUEDAN 5 SEG.");
			Graphics.drawText(GameFlow.currentFont, 0x58, boardY - GameFlow.currentFont.lineHeight - 2);
		}

		GameFlow.currentFont = GameFlow.smallFont;

		if (!introActive)
			GameFlow.drawSoftKeys(-1, 0x1d);
		else
			GameFlow.drawSoftKeys(0x2e, -1);

		updateLogic();
	}

	static final void updateGame()
	{
		try {
			// Between-stage screen: redraws the board without the held piece, then shows a final
			// dialog, random-mode results, or the next stage number.
			selectedPiece = -1;
			bannerActive = false;

			drawBoardAt(tableImage, cursorCol, cursorRow);
			drawPanel(false);
			drawBoard();

			GameFlow.needsRedraw = true;
			GameFlow.drawTextPanel(0x3, false, true);

			if (startMillis < 0)
				startMillis = System.currentTimeMillis();

			nowMillis = System.currentTimeMillis();

			int textY = 0;

			TextFont.alignment = 1;

			// After stage 6 in story mode the dialog text depends on whether levelCompleted[2] was
			// already set.
			if (stage == 6 && !randomMode) {
				GameFlow.needsRedraw = true;
				if (GameFlow.levelCompleted[2]) {
					GameFlow.drawDialogAnimated(GameFlow.dialogText, 9, 0x10 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (0xe + GameFlow.currentFont.lineHeight), true);
					GameFlow.drawTextPanel(9, true);
				} else {
					GameFlow.drawDialogAnimated(GameFlow.dialogText, 4, 0x10 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (0xe + GameFlow.currentFont.lineHeight), true);
					GameFlow.drawTextPanel(4, true);
				}
			}

			if (randomMode) {
				int top;
				int mid;

				// Each line steps down by the font height + 2; drawResults begins two steps below
				// the heading.
				mid = top = GameFlow.getTextTop();
				top = mid + (GameFlow.currentFont.lineHeight + 2);

				Graphics.textBuffer.setLength(0);
				Graphics.textBuffer.append(GameFlow.textTable[0x37][0]);
				Graphics.drawText(GameFlow.currentFont, 0x58, top);

				top = top + (GameFlow.currentFont.lineHeight + 2);
				drawResults(top + (GameFlow.currentFont.lineHeight + 2));
			} else if (stage < 6) {
				GameFlow.drawTextPanel(8, true, true);

				textY = GameFlow.textBottom;
				TextFont.alignment = 1;

				Graphics.textBuffer.setLength(0);
				Graphics.textBuffer.append(GameFlow.textTable[0x6f][0]);
				Graphics.textBuffer.append(new StringBuffer().append(" ").append(stage + 1).toString());
				Graphics.drawText(GameFlow.currentFont, 0x58, textY);
			}

			GameFlow.drawSoftKeys(0x2e, -1);

			if ((Graphics.keys & 0x20) != 0 || (Graphics.keys & 0x10010) != 0) {
				redrawNeeded = true;
				cursorCol = 4;
				cursorRow = 4;

				matchCount = 0;
				comboCount = 0;
				// Carries the running total forward, so the next round adds its points on top of
				// this score.
				scoreBase = score;

				if (randomMode) {
					stage++;
					roundIndex++;

					// Past the last round size, play loops from round minRound (3) and the level
					// rises to at most 3, which shortens timeLimit to 12 s.
					if (roundIndex >= Level.roundSizes.length) {
						roundIndex = minRound;
						if (level < 3)
							level++;
					}

					startMillis = -1;
					resetSlide();
					fillRound();
					timePenalty = 0;
					GameFlow.changeStateAndPop(10);
				} else if (stage >= 6) {
					GameFlow.levelUnlocked[3] = true;
					GameFlow.levelCompleted[2] = true;
					Graphics.saveData(GameFlow.recordStoreName);
					startMillis = -1;
					resetSlide();
					stage = 1;
					GameFlow.changeStateAndPop(36);
				} else {
					if (stage < 6)
						stage++;

					startMillis = -1;
					resetSlide();
					fillRound();
					timePenalty = 0;
					GameFlow.changeStateAndPop(10);
				}
			}
		} catch (Exception ex) {
			return;
		}
	}

	static final void drawPaused()
	{
		// The board is repainted only when GameFlow asks for a redraw; the score rows are drawn
		// every frame.
		if (GameFlow.needsRedraw) {
			drawBoardAt(tableImage, cursorCol, cursorRow);
			drawPanel(false);
			drawBoard();
			GameFlow.needsRedraw = true;
			GameFlow.drawSoftKeys(0x2e, -1);
		}

		int top = 0;

		top = GameFlow.getTextTop();
		GameFlow.drawPanel(GameFlow.getMargin(), top);
		GameFlow.drawHighScores(0x58, top, 2);

		if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0)
			GameFlow.goBack();
	}

	/**
	 * Time-up screen: for the first 5000 ms it shows the board with message 0x26 above it, then a
	 * story-mode header or random-mode results and name entry.
	 */
	static final void tickWait()
	{
		if (startMillis == -1)
			startMillis = System.currentTimeMillis();

		nowMillis = System.currentTimeMillis();

		drawBoardAt(tableImage, cursorCol, cursorRow);
		drawPanel(false);
		drawBoard();

		GameFlow.needsRedraw = true;

		if (nowMillis - startMillis < 5000) {
			TextFont.alignment = 1;
			GameFlow.currentFont = GameFlow.largeFont;
			Graphics.textBuffer.setLength(0);
			Graphics.textBuffer.append(GameFlow.textTable[0x26][0]);
			Graphics.drawText(GameFlow.currentFont, 0x58, boardY - GameFlow.currentFont.lineHeight - 2);
			GameFlow.currentFont = GameFlow.smallFont;
			return;
		}

		if (randomMode) {
			// The box height 220 - 2 * pos keeps equal margins above and below, matching the
			// dialogs elsewhere that use the same 220-pixel span.
			int pos = 0xe + GameFlow.currentFont.lineHeight;

			Graphics.fillRect(0xa, pos, 156, Graphics.HEIGHT - 2 * pos, -3072);
			Graphics.outlineRect(0xa, pos, 156, Graphics.HEIGHT - 2 * pos, -3179776);
		}

		if (!randomMode) {
			GameFlow.drawTextPanel(0x5, true, true);
			if ((Graphics.keys & 0x20) != 0 || (Graphics.keys & 0x10010) != 0) {
				remainingSeconds = 0;
				startMillis = -1;
				resetSlide();
				cursorCol = 4;
				cursorRow = 4;
				GameFlow.resetTextLayout();
				GameFlow.changeStateAndPop(15);
			}
		} else {
			if (rankSlot == -1) {
				TextFont.alignment = 1;

				int top;
				int mid;

				mid = top = GameFlow.getTextTop();
				top = mid + (GameFlow.currentFont.lineHeight + 2);

				Graphics.textBuffer.setLength(0);
				Graphics.textBuffer.append(GameFlow.textTable[0x13][0]);
				Graphics.drawText(GameFlow.currentFont, 0x58, top);

				top = top + (GameFlow.currentFont.lineHeight + 2);
				drawResults(top + (GameFlow.currentFont.lineHeight + 2));
			} else {
				GameFlow.needsRedraw = true;
				GameFlow.drawTextPanel(0x13, true, true);

				// When drawNameEntry reports it is done, the score table 41 is shown over the title
				// 15, and rankSlot is cleared.
				if (GameFlow.drawNameEntry(GameFlow.textBottom, 2, rankSlot, score)) {
					remainingSeconds = 0;
					GameFlow.setState(15);
					GameFlow.setState(41);
					rankSlot = -1;
					GameFlow.resetTextLayout();
				}
			}
		}

		GameFlow.drawSoftKeys(0x2e, -1);

		// In random mode a confirm press looks up the score's tier. With no tier the game goes to
		// state 15; with a tier, later frames show name entry.
		if (randomMode && rankSlot == -1) {
			if ((Graphics.keys & 0x20) != 0 || (Graphics.keys & 0x10010) != 0) {
				rankSlot = GameFlow.findScoreSlot(2, score);
				remainingSeconds = 0;

				if (rankSlot == -1) {
					startMillis = -1;
					resetSlide();
					cursorCol = 4;
					cursorRow = 4;
					GameFlow.resetTextLayout();

					if (randomMode)
						GameFlow.changeStateAndPop(15);
					else
						GameFlow.changeStateAndPop(15);
				}

				GameFlow.needsRedraw = true;
			}
		}
	}

	// Central update method to handle game logic and rendering.
	static final void updateLogic()
	{
		// Key bit 0x40 during play sets state 74.
		if (!introActive && (Graphics.keys & 0x40) != 0) {
			if (introActive)
				startMillis = System.currentTimeMillis();

			GameFlow.setState(74);
		}

		if (!introActive) {
			if (startMillis < 0)
				startMillis = System.currentTimeMillis();

			nowMillis = System.currentTimeMillis();
			// The cast binds before the division, so whole seconds are subtracted. Example: limit
			// 18, one match (timePenalty -5), 7000 ms elapsed gives 18 + 5 - 7 = 16.
			remainingSeconds = timeLimit - timePenalty - (int)(nowMillis - startMillis) / 1000;

			if (remainingSeconds != lastSeconds) {
				lastSeconds = remainingSeconds;
				redrawNeeded = true;
			}

			// On timeout the clock is zeroed before the score is computed, so the time bonus adds
			// nothing.
			if (remainingSeconds < 0) {
				GameFlow.changeStateAndPop(11);
				remainingSeconds = 0;
				startMillis = -1;
				score = scoreBase + comboCount * GameFlow.scaleByMode(1000) + matchCount * GameFlow.scaleByMode(500) + remainingSeconds * 100;
			}

			// A confirm press acts only when the cursor cell holds a piece tile (kind 2, 3 or 4).
			if ((Graphics.keys & 0x10010) != 0 &&
				((board[cursorRow][cursorCol] & 0xf) == 2 || (board[cursorRow][cursorCol] & 0xf) == 3 || (board[cursorRow][cursorCol] & 0xf) == 4)
			) {
				redrawNeeded = true;
				if (selectedPiece == -1) {
					// In random mode a type-1 piece is a bonus tile: picking it earns 1000
					// bonusPoints, empties the cell and counts a combo instead of selecting it.
					// The check below then sees an empty cell and skips selection.
					if (randomMode && board[cursorRow][cursorCol] >> 5 == 1) {
						bonusPoints += 1000;
						board[cursorRow][cursorCol] = 1;
						startAnimation();
						setBanner(true, false, true);
						comboCount++;
						Graphics.playSound(GameFlow.soundTracks[4], 1);
					}

					// A first pick lifts the tile off the board (the cell becomes 1) and remembers
					// its code so it can be restored.
					if (board[cursorRow][cursorCol] != 1) {
						selectedPiece = board[cursorRow][cursorCol] >> 5;
						selectedCol = cursorCol;
						selectedRow = cursorRow;
						selectedValue = board[cursorRow][cursorCol];
						board[cursorRow][cursorCol] = 1;
						startAnimation();
					}
				} else {
					if (selectedCol == cursorCol && selectedRow == cursorRow) {
						selectedPiece = -1;
					} else {
						// Pieces match on type (tile >> 5) alone; the kind bits, 2 or 3 from
						// placePiece, may differ between the two tiles of a pair.
						if (selectedPiece == board[cursorRow][cursorCol] >> 5) {
							Graphics.playSound(GameFlow.soundTracks[2], 1);
							board[cursorRow][cursorCol] = 1;
							board[selectedRow][selectedCol] = 1;
							selectedPiece = -1;
							animating = false;
							timePenalty -= 5;
							setBanner(true, false);
							pairsLeft--;
							matchCount++;
							endRound();
						} else {
							// A mismatch puts the first tile back in its cell and costs 5 seconds.
							Graphics.playSound(GameFlow.soundTracks[3], 1);
							selectedPiece = -1;
							timePenalty += 5;
							board[selectedRow][selectedCol] = selectedValue;
							setBanner(true, true);
						}
					}
				}
			}

			// A slide starts at step 1 and snaps after the step reaches 6 (6 * 8 = 48). The cursor
			// cell changes only then, and the animation restarts for the new cell.
			if (slideActive) {
				redrawNeeded = true;
				slideStep++;

				if (slideDx != 0) {
					if (slideStep * slideSpeed >= 48) {
						cursorCol += slideDx;
						slideDx = 0;
						slideActive = false;
						slideStep = 0;
						startAnimation();
					}
				} else if (slideStep * slideSpeed >= 48) {
					cursorRow += slideDy;
					slideDy = 0;
					slideActive = false;
					slideStep = 0;
					startAnimation();
				}
			} else {
				// Cursor moves are ignored while the banner flashes.
				if (bannerActive) return;

				// With marginCols = 2 the left test needs cursorCol >= 4 and the right test needs
				// cursorCol <= 5. This keeps the cursor in columns 3 to 6, and rows are kept the
				// same way.
				if ((Graphics.keysHeld & 0x8004) != 0) {
					if (cursorCol - marginCols - 2 >= 0)
						setSlide(-1, 0, 1);
				} else if ((Graphics.keysHeld & 0x20008) != 0) {
					if (10 > cursorCol + marginCols + 2)
						setSlide(1, 0, 1);
				} else if ((Graphics.keysHeld & 0x2001) != 0) {
					if (cursorRow - marginRows - 2 >= 0)
						setSlide(0, -1, 1);
				} else if ((Graphics.keysHeld & 0x80002) != 0) {
					if (10 > cursorRow + marginRows + 2)
						setSlide(0, 1, 1);
				}
			}
		} else {
			// Intro branch: startMillis is reset every frame, so play begins with zero elapsed
			// time once the dialog is dismissed.
			GameFlow.drawDialogAnimated(GameFlow.dialogText, 14, 0x10 + GameFlow.currentFont.lineHeight, 156, Graphics.HEIGHT - 2 * (0xe + GameFlow.currentFont.lineHeight), true);
			GameFlow.drawTextPanel(14, true);
			startMillis = System.currentTimeMillis();

			if (
				!GameFlow.layoutActive &&
				((Graphics.keys & 0x20) != 0 || (Graphics.keys & 0x10010) != 0)
			) {
				introActive = false;
				redrawNeeded = true;
			}
		}
	}

	static final void setSlide(int dx, int dy, int step)
	{
		slideDx = (short)dx;
		slideDy = (short)dy;
		slideStep = (short)step;

		slideActive = true;

		// Turning off the piece animation during the slide keeps it from drawing at a cell that is
		// about to change.
		animating = false;
		redrawNeeded = true;
	}

	static final int pickUnusedValue()
	{
		boolean found = false;
		int value = 0;

		while (!found) {
			// Value 1 is never returned. Any value found in excludedValues is rejected too,
			// including slots fillRound has not refilled yet, which still hold the previous
			// round's values.
			while ((value = GameFlow.randomInt(7)) == 1) {}

			found = true;

			for (int i = 0; i < excludedValues.length; i++) {
				if (excludedValues[i] == value) {
					found = false;
					break;
				}
			}
		}

		return value;
	}

	static final void fillRound()
	{
		// Every piece tile, including any left from the last round, goes back to empty floor
		// before new pairs are placed.
		for (int col = 0; col < 10; col++) {
			for (int row = 0; row < 10; row++) {
				short tile = board[row][col];
				tile = (short)(tile & 0xf);

				if (tile == 2 || tile == 3 || tile == 4)
					board[row][col] = 1;
			}
		}

		for (int i = 0; i < excludedValues.length; i++) {
			excludedValues[i] = -1;
			pieceCounts[i] = 0;

			if (randomMode) {
				int baseCount = stage / 3;
				if (baseCount > 5)
					baseCount = 5;

				pieceCounts[i] = 1 + baseCount + GameFlow.randomInt(2);
				excludedValues[i] = pickUnusedValue();
			} else {
				pieceCounts[i] = Level.stagePieceCounts[stage - 1][i];
				excludedValues[i] = Level.stageExcludedValues[stage - 1][i];
			}
		}

		// Each pair type is placed twice, so pairsLeft counts pairs. Random mode then adds
		// single bonus tiles of type 1.
		if (randomMode) {
			byte pieceCount = Level.roundSizes[roundIndex];

			for (int i = 0; i < pieceCount; i++)
				placePieces(Level.pieceTypes[i]);

			pairsLeft = pieceCount;

			byte bonusCount = Level.roundBonusSizes[roundIndex];

			for (int i = 0; i < bonusCount; i++)
				placePiece(1);
		} else {
			byte pieceCount = Level.stageSizes[stage - 1];

			for (int i = 0; i < pieceCount; i++)
				placePieces(Level.pieceTypes[i]);

			pairsLeft = pieceCount;
		}
	}

	static final void resetSlide()
	{
		animFrame = 0;
		animDir = 1;
		slideStep = 0;
		slideDx = 0;
		slideDy = 0;
		slideActive = false;
		animating = false;
	}

	static final void endRound()
	{
		// Scores the round only when no pairs are left. Example: 4 matches, 0 combos, 10 s left
		// gives 4 * scaleByMode(500) + 1000 added to score.
		boolean done = true;

		if (pairsLeft > 0)
			done = false;

		if (done) {
			bonus = matchCount * GameFlow.scaleByMode(500) + comboCount * GameFlow.scaleByMode(1000) + remainingSeconds * 100;

			score += bonus;

			GameFlow.resetTextLayout();
			GameFlow.changeStateAndPop(12);

			startMillis = -1;
			resetSlide();
		}
	}

	static final void placePieces(int piece)
	{
		placePiece(piece);
		placePiece(piece);
	}

	static final void placePiece(int piece)
	{
		short tile;
		boolean found = true;

		// The tile code is the piece type shifted left by 5, ORed with kind 2 plus randomInt(2).
		tile = (short)((short)(piece << 5) | (2 + GameFlow.randomInt(2)));

		// Retries random interior cells until one is exactly 1 and is not under the cursor. It
		// needs at least one free interior cell besides the cursor's, or the loop never ends.
		do {
			found = true;

			int col = GameFlow.randomInt(4);
			int row = GameFlow.randomInt(4);

			if (board[3 + row][3 + col] != 1)
				found = false;

			if (3 + row == cursorRow && 3 + col == cursorCol)
				found = false;

			if (found) {
				board[3 + row][3 + col] = tile;
				return;
			}
		} while (true);
	}

	static final void startAnimation()
	{
		// Animation runs only when the cursor cell holds a piece; startAnimation runs after every
		// change to that cell.
		if ((board[cursorRow][cursorCol] & 0xf) != 2 &&
			(board[cursorRow][cursorCol] & 0xf) != 3 &&
			(board[cursorRow][cursorCol] & 0xf) != 4) {
			animating = false;
			return;
		}

		animating = true;
		animMillis = -1;
		animStartMillis = -1;
		// Starting at -1 means nothing is drawn until the first 50 ms tick moves the frame to 0.
		animFrame = -1;
		animDir = 1;
	}

	static final void animateSelection()
	{
		if (!animating)
			return;

		// In the objects sheet each piece type has a 192x40 strip of four 48-pixel frames, two
		// strips per row. Example: type 3 gives strip column 1, row 1, so the source is (192 + 48
		// * frame, 40).
		int pieceType = board[cursorRow][cursorCol] >> 5;
		int baseRow = pieceType >> 1;
		int baseCol = pieceType & 1;
		int srcX = baseCol * 192;
		int srcY = baseRow * 40;

		if (animStartMillis == -1)
			animStartMillis = System.currentTimeMillis();

		animMillis = System.currentTimeMillis();

		if (animFrame > -1)
			Graphics.drawImage(objectsImage, 0 + viewX, 4 + viewY, 48, 40, srcX + 48 * animFrame, srcY, 0);

		if (animMillis - animStartMillis > 50) {
			animStartMillis = animMillis;
			animFrame += animDir;
		}

		// Frames go 0, 1, 2, 3, then reverse at either end (clamped to 3 or 0), so the animation
		// ping-pongs.
		if (animFrame > 3) {
			animFrame = 3;
			animDir *= -1;
			return;
		}

		if (animFrame < 0) {
			animFrame = 0;
			animDir *= -1;
		}
	}

	static final void drawBoard()
	{
		for (int i = 0; i < 12; i++) {
			// The lines move 32 pixels per slide step against 8 for the tiles, because their
			// 192-pixel spacing is four tile widths.
			int animX = (192 / (48 / slideSpeed)) * -slideStep * slideDx;
			int animY = (192 / (48 / slideSpeed)) * -slideStep * slideDy;

			drawClippedLine(
				animX + boardX + Level.magnifierLines[i][0],
				animY + boardY + Level.magnifierLines[i][1],
				animX + boardX + Level.magnifierLines[i][2],
				animY + boardY + Level.magnifierLines[i][3],
				0x58,
				0x6e,
				maskImage.width >> 1,
				i
			);

			// A second copy shifted one 192-pixel span along the slide direction brings the next
			// set of lines into view as the first slides out.
			drawClippedLine(
				192 * slideDx + animX + boardX + Level.magnifierLines[i][0],
				192 * slideDy + animY + boardY + Level.magnifierLines[i][1],
				192 * slideDx + animX + boardX + Level.magnifierLines[i][2],
				192 * slideDy + animY + boardY + Level.magnifierLines[i][3],
				0x58,
				0x6e,
				maskImage.width >> 1,
				i
			);
		}

		Graphics.drawImage(boardImage, boardX, boardY, boardImage.width, boardImage.height, 0, 0, 0);
	}

	static final void drawHud()
	{
		// Draws the first of three frames in the thumbs sprite, then ":" and the seconds left,
		// each centred on y = 0xce.
		Graphics.drawImage(
			GameFlow.thumbsSprite,
			4,
			0xce - (GameFlow.thumbsSprite.height >> 2) - 2,
			GameFlow.thumbsSprite.width / 3,
			GameFlow.thumbsSprite.height,
			0,
			0,
			0
		);

		int x = 4 + (2 + GameFlow.thumbsSprite.width / 3);
		GameFlow.currentFont = GameFlow.largeFont;
		TextFont.alignment = 0;
		Graphics.textBuffer.setLength(0);
		Graphics.textBuffer.append(":");
		Graphics.drawText(GameFlow.currentFont, x, 0xce - (GameFlow.currentFont.lineHeight >> 1));

		x += 2 + Graphics.textWidth(GameFlow.currentFont);
		GameFlow.currentFont = GameFlow.timeFont;
		TextFont.alignment = 0;
		Graphics.textBuffer.setLength(0);
		Graphics.textBuffer.append(new StringBuffer().append("").append(remainingSeconds).toString());
		Graphics.drawText(GameFlow.currentFont, x, 0xce - (GameFlow.currentFont.lineHeight >> 1));
		GameFlow.currentFont = GameFlow.smallFont;
	}

	static final void drawStatus()
	{
		int textWidth = 0;

		GameFlow.currentFont = GameFlow.largeFont;
		TextFont.alignment = 0;
		Graphics.textBuffer.setLength(0);
		Graphics.textBuffer.append("0");
		textWidth = Graphics.textWidth(GameFlow.currentFont);

		// Icon cells in objectListImage are 17 pixels wide; cell 0 is skipped, so piece type p
		// uses column p + 1.
		if (selectedPiece != -1)
			Graphics.drawImage(objectListImage, 2, 1, 17, 17, (1 + selectedPiece) * 17, 0, 0);

		Graphics.textBuffer.setLength(0);

		if (!randomMode) {
			Graphics.textBuffer.append(GameFlow.textTable[0x2d][0]);
			Graphics.textBuffer.append(new StringBuffer().append(": ").append(pairsLeft).toString());
		} else {
			// Running random-mode total; during state 12 it also includes the time bonus that
			// endRound has just added.
			int totalScore = scoreBase + comboCount * GameFlow.scaleByMode(1000) + matchCount * GameFlow.scaleByMode(500);

			if (GameFlow.currentState == 12)
				totalScore += remainingSeconds * 100;

			Graphics.textBuffer.append(new StringBuffer().append(" ").append(totalScore).toString());
		}

		// Right-aligns the text 2 pixels from the 176-pixel panel edge.
		Graphics.drawText(GameFlow.currentFont, Graphics.WIDTH - Graphics.textWidth(GameFlow.currentFont) - 2, 2);
		GameFlow.currentFont = GameFlow.smallFont;
	}

	static final void drawPanel(boolean showClock)
	{
		Graphics.fillRect(0, 0, Graphics.WIDTH, 18, -3072);
		Graphics.drawLine(0, 18, Graphics.WIDTH, 18, -3179776);
		Graphics.drawLine(0, 19, Graphics.WIDTH, 19, -3179776);
		Graphics.drawImage(
			maskImage,
			boardX + (boardImage.width - maskImage.width >> 1) + 0,
			boardY + 5,
			maskImage.width,
			maskImage.height,
			0,
			0,
			0
		);

		if (showClock)
			drawHud();

		drawStatus();
	}

	static final void updateBanner(boolean immediate)
	{
		// The banner shows while bannerFrame is 0. After 500 ms the frame moves to 1 (not drawn),
		// and on the next call the banner ends and bannerActive clears, so it flashes once.
		if (bannerActive) {
			if (bannerStartMillis == -1) {
				bannerStartMillis = System.currentTimeMillis();
				bannerFrame = 0;
			}

			if (bannerFrame > 0) {
				bannerFrame = 0;
				bannerStartMillis = -1;
				bannerActive = false;

				if (bannerQuit) {
					GameFlow.changeStateAndPop(11);
					remainingSeconds = 0;
					startMillis = -1;
				}

				return;
			}

			if (System.currentTimeMillis() - bannerStartMillis > 500) {
				bannerStartMillis = System.currentTimeMillis();
				bannerFrame++;
			}

			if ((bannerFrame & 1) == 0) {
				if (bannerMinus) {
					Graphics.drawImage(
						GameFlow.thumbsSprite,
						(0xb0 - GameFlow.thumbsSprite.width / 3) >> 1,
						0x6e - GameFlow.thumbsSprite.height,
						GameFlow.thumbsSprite.width / 3,
						GameFlow.thumbsSprite.height,
						GameFlow.thumbsSprite.width / 3,
						0,
						0
					);

					// The -5 readout and its icon are skipped when bannerQuit is set.
					if (!bannerQuit) {
						Graphics.drawImage(
							GameFlow.thumbsSprite,
							0x58 - GameFlow.thumbsSprite.width / 3,
							0x6e,
							GameFlow.thumbsSprite.width / 3,
							GameFlow.thumbsSprite.height,
							0,
							0,
							0
						);

						GameFlow.currentFont = GameFlow.largeFont;
						TextFont.alignment = 0;
						Graphics.textBuffer.setLength(0);
						Graphics.textBuffer.append("-5");
						Graphics.drawText(
							GameFlow.currentFont,
							90,
							0x6e + (((GameFlow.thumbsSprite.height >> 1) - GameFlow.currentFont.lineHeight + 4) >> 1)
						);
						GameFlow.currentFont = GameFlow.smallFont;
					}
				}
				else {
					Graphics.drawImage(
						GameFlow.thumbsSprite,
						(0xb0 - GameFlow.thumbsSprite.width / 3) >> 1,
						0x6e - GameFlow.thumbsSprite.height,
						GameFlow.thumbsSprite.width / 3,
						GameFlow.thumbsSprite.height,
						GameFlow.thumbsSprite.width / 3,
						0,
						3
					);

					// A bonus pickup sets bannerHalt, which shows the icon without the +5 readout,
					// since it does not change the clock.
					if (!bannerHalt) {
						Graphics.drawImage(
							GameFlow.thumbsSprite,
							0x58 - GameFlow.thumbsSprite.width / 3,
							0x6e,
							GameFlow.thumbsSprite.width / 3,
							GameFlow.thumbsSprite.height,
							0,
							0,
							0
						);

						GameFlow.currentFont = GameFlow.largeFont;
						TextFont.alignment = 0;
						Graphics.textBuffer.setLength(0);
						Graphics.textBuffer.append("+5");
						Graphics.drawText(
							GameFlow.currentFont,
							90,
							0x6e + (((GameFlow.thumbsSprite.height >> 1) - GameFlow.currentFont.lineHeight + 4) >> 1)
						);

						GameFlow.currentFont = GameFlow.smallFont;
					}
				}
			}
		}
	}

	static final void drawBanner()
	{
		updateBanner(false);
	}

	static final void setBanner(boolean startAnim, boolean showMinus, boolean quip)
	{
		setBannerState(startAnim, showMinus, quip, false);
	}

	static final void setBanner(boolean startAnim, boolean showMinus)
	{
		setBannerState(startAnim, showMinus, false, false);
	}

	static final void setBannerState(boolean startAnim, boolean showMinus, boolean halt, boolean quit)
	{
		// Resets the timing and frame so every new banner flashes from the start.
		bannerActive = startAnim;
		bannerMinus = showMinus;
		bannerHalt = halt;
		bannerStartMillis = -1;
		bannerFrame = 0;
		bannerQuit = quit;
	}

	static final void drawClippedLine(int x1, int y1, int x2, int y2, int cx, int cy, int radius, int lineIndex)
	{
		clipX1 = 0;
		clipY1 = 0;
		clipX2 = 0;
		clipY2 = 0;

		// Solves |P1 + t(P2 - P1) - C|^2 = r^2 for t, where C is (cx, cy) and r is radius. The
		// roots are in 8.8 fixed point, so 0 is the start point and 256 is the end point.
		int dx0 = x1 - cx;
		int dy0 = y1 - cy;
		int radiusSq = radius * radius;

		int dx = x2 - x1;
		int dy = y2 - y1;

		int dx0Sq = dx0 * dx0;
		int dy0Sq = dy0 * dy0;

		int aTerm = dx * dx + dy * dy;
		int bTerm = 2 * (dx0 * dx + dy0 * dy);
		int discriminant = bTerm * bTerm - 4 * aTerm * (dx0Sq + dy0Sq - radiusSq);

		int t1 = 0;
		int t2 = 0;

		// A discriminant of zero or less means the line misses or only touches the circle, and a
		// zero-length segment has no direction, so nothing is drawn.
		if (discriminant <= 0 || 2 * aTerm == 0)
			return;

		// The shift binds after the subtraction, so the root is (-b ± sqrt(D)) * 256 / 2a.
		t1 = -(bTerm - GameFlow.isqrt(discriminant) << 8) / (2 * aTerm);
		t2 = -(bTerm + GameFlow.isqrt(discriminant) << 8) / (2 * aTerm);

		if (t2 < t1) {
			int swap = t1;
			t1 = t2;
			t2 = swap;
		}

		// Cases, in order: both roots outside [0, 256] on opposite sides means the whole segment
		// lies inside; start inside and end outside; start outside and end inside; both crossings
		// on the segment.
		if (t1 < 0 && t2 > 256) {
			clipX1 = x1;
			clipY1 = y1;
			clipX2 = x2;
			clipY2 = y2;
		} else if (t1 < 0 && t2 <= 256 && t2 > 0) {
			clipX1 = x1;
			clipY1 = y1;
			clipX2 = x1 + (t2 * dx >> 8);
			clipY2 = y1 + (t2 * dy >> 8);
		} else if (t2 > 256 && t1 < 256 && t1 >= 0) {
			clipX1 = x1 + (t1 * dx >> 8);
			clipY1 = y1 + (t1 * dy >> 8);
			clipX2 = x2;
			clipY2 = y2;
		} else if (t1 <= 256 || t2 <= 256) {
			if (t1 < 0 && t2 < 0)
				return;

			if (t2 == 0 && t1 < 0)
				return;

			if (t1 == 256 && t2 > 256)
				return;

			clipX1 = x1 + (t1 * dx >> 8);
			clipY1 = y1 + (t1 * dy >> 8);
			clipX2 = x1 + (t2 * dx >> 8);
			clipY2 = y1 + (t2 * dy >> 8);
		} else {
			return;
		}

		int color;

		// Even and odd line indices alternate between the two colours; each line is drawn twice,
		// one pixel apart, for 2-pixel thickness.
		if ((lineIndex & 1) == 0)
			color = -7516647;
		else
			color = -16777216;

		Graphics.drawLine(clipX1, clipY1 - 1, clipX2, clipY2 - 1, color);
		Graphics.drawLine(clipX1, clipY1, clipX2, clipY2, color);
	}

	static final int drawResults(int y)
	{
		Graphics.textBuffer.setLength(0);
		// Lists the carried score, the match and combo points, the time bonus at 100 per second,
		// and the total score, each line one font height + 2 apart; it returns the y below the
		// last line.
		Graphics.textBuffer.append(new StringBuffer().append(GameFlow.textTable[0x1a][0]).append(scoreBase).toString());
		Graphics.drawText(GameFlow.currentFont, 0x58, y);
		y = y + (GameFlow.currentFont.lineHeight + 2);
		y += GameFlow.currentFont.lineHeight + 2;

		Graphics.textBuffer.setLength(0);
		Graphics.textBuffer.append(new StringBuffer().append("").append(matchCount).append(" X ").toString());
		if (matchCount != 1)
			Graphics.textBuffer.append(GameFlow.textTable[0x67][0]);
		else
			Graphics.textBuffer.append(GameFlow.textTable[0x66][0]);

		Graphics.textBuffer.append(new StringBuffer().append(": ").append(GameFlow.scaleByMode(matchCount * 500)).toString());
		Graphics.drawText(GameFlow.currentFont, 0x58, y);

		y = y + (GameFlow.currentFont.lineHeight + 2);

		Graphics.textBuffer.setLength(0);
		Graphics.textBuffer.append(new StringBuffer().append("").append(comboCount).append(" X ").toString());
		if (comboCount != 1)
			Graphics.textBuffer.append(GameFlow.textTable[0x69][0]);
		else
			Graphics.textBuffer.append(GameFlow.textTable[0x68][0]);

		Graphics.textBuffer.append(new StringBuffer().append(": ").append(GameFlow.scaleByMode(comboCount * 1000)).toString());
		Graphics.drawText(GameFlow.currentFont, 0x58, y);

		y = y + (GameFlow.currentFont.lineHeight + 2);

		Graphics.textBuffer.setLength(0);
		Graphics.textBuffer.append(new StringBuffer().append("").append(remainingSeconds).append(" ").toString());
		if (remainingSeconds != 1)
			Graphics.textBuffer.append(GameFlow.textTable[0x6b][0]);
		else
			Graphics.textBuffer.append(GameFlow.textTable[0x6a][0]);

		Graphics.textBuffer.append(new StringBuffer().append(": ").append(remainingSeconds * 100).toString());
		Graphics.drawText(GameFlow.currentFont, 0x58, y);

		y = y + (GameFlow.currentFont.lineHeight + 2);
		y += GameFlow.currentFont.lineHeight + 2;

		Graphics.textBuffer.setLength(0);
		Graphics.textBuffer.append(GameFlow.textTable[0x1b][0]);
		Graphics.drawText(GameFlow.currentFont, 0x58, y);
		y = y + (GameFlow.currentFont.lineHeight + 2);
		Graphics.textBuffer.setLength(0);
		Graphics.textBuffer.append(new StringBuffer().append("").append(score).toString());
		Graphics.drawText(GameFlow.currentFont, 0x58, y);
		y = y + (GameFlow.currentFont.lineHeight + 2);
		return y;
	}

	static final void computeLayout()
	{
		// Fixed view: 64/48 and 86/48 give 1 tile each way, so the margins become 2. The offsets
		// are 64 - 48 - 96 = -80 and 86 - 48 - 96 = -58.
		viewX = 64;
		viewY = 86;

		tileRows = viewY / 48;
		tileCols = viewX / 48;

		if (marginCols == 0)
			marginCols = tileCols + 1;

		if (marginRows == 0)
			marginRows = tileRows + 1;

		offsetX = viewX - tileCols * 48 - 96;
		offsetY = viewY - tileRows * 48 - 96;
	}

	static final void drawBoardAt(Sprite tileSheet, int centerCol, int centerRow)
	{
		computeLayout();
		// Begins three cells left of and above the cursor. Example: cursor (4, 4) starts at (1,
		// 1), and with the -80 and -58 offsets the cursor cell lands at (64, 86), which is viewX
		// and viewY.
		drawTiles(tileSheet, centerCol - tileCols - 2, centerRow - tileRows - 2);
	}

	static final void drawTiles(Sprite tileSheet, int startCol, int startRow)
	{
		int tile = 0;
		int dr = 0;
		int dc = 0;
		int drawX = 0;
		int drawY = 0;
		// While sliding, tiles shift 8 pixels per step against the slide direction until the
		// cursor snaps.
		int animOffsetX = -1 * slideStep * slideSpeed * slideDx;
		int animOffsetY = -1 * slideStep * slideSpeed * slideDy;

		if (redrawNeeded) {
			redrawNeeded = false;

			// Draws a 7x7 block (2 * 1 + 1 + 4) and skips cells off the board.
			for (dr = 0; dr < 2 * tileRows + 1 + 4; dr++) {
				for (dc = 0; dc < 2 * tileCols + 1 + 4; dc++) {
					if (startRow + dr < 0 || startRow + dr >= board.length || startCol + dc < 0 || startCol + dc >= board[0].length)
						continue;

					switch (tile = board[startRow + dr][startCol + dc] & 0xf) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						setSpriteFrame(tile);
						Graphics.drawImage(
							tileSheet,
							animOffsetX + offsetX + dc * 48,
							animOffsetY + offsetY + dr * 48,
							48,
							48,
							spriteX,
							spriteY,
							0
						);
						break;

					// Kinds 8 to 12 reuse frames 5, 6 and 7 with sprite transforms 1 to 3; kinds
					// above 12 are not drawn.
					case 8:
						setSpriteFrame(5);
						Graphics.drawImage(
							tileSheet,
							animOffsetX + offsetX + dc * 48,
							animOffsetY + offsetY + dr * 48,
							48,
							48,
							spriteX,
							spriteY,
							1
						);
						break;

					case 9:
						setSpriteFrame(6);
						Graphics.drawImage(
							tileSheet,
							animOffsetX + offsetX + dc * 48,
							animOffsetY + offsetY + dr * 48,
							48,
							48,
							spriteX,
							spriteY,
							1
						);
						break;

					case 10:
						setSpriteFrame(7);
						Graphics.drawImage(
							tileSheet,
							animOffsetX + offsetX + dc * 48,
							animOffsetY + offsetY + dr * 48,
							48,
							48,
							spriteX,
							spriteY,
							2
						);
						break;

					case 11:
						setSpriteFrame(6);
						Graphics.drawImage(
							tileSheet,
							animOffsetX + offsetX + dc * 48,
							animOffsetY + offsetY + dr * 48,
							48,
							48,
							spriteX,
							spriteY,
							2
						);
						break;

					case 12:
						setSpriteFrame(6);
						Graphics.drawImage(
							tileSheet,
							animOffsetX + offsetX + dc * 48,
							animOffsetY + offsetY + dr * 48,
							48,
							48,
							spriteX,
							spriteY,
							3
						);
						break;
					}
				}
			}
		}
	}

	static final void setSpriteFrame(int frame)
	{
		// The sheet has eight 48-pixel frames per row. Example: frame 6 gives (288, 0).
		spriteX = (frame & 7) * 48;
		spriteY = frame / 8;
		spriteY *= 48;
	}
}
