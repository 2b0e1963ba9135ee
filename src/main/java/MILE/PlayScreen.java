/*
 * Runs a timed pair-matching round on a 10x10 cell grid, seen through a circular magnifier that
 * shows only the cells around the cursor. loadAssetsStep is called once per loading frame until it
 * builds the level with setupLevel. After that, updateFrame draws each play frame and calls
 * updateGame, which reads keys, runs the countdown, slides the cursor and handles picking up and
 * matching pieces. When every pair is matched, checkBonus scores the level and drawLevelComplete
 * moves on to the next one; when time runs out, drawFrame2 shows the results. All state sits in
 * static fields shared by these methods, so a new level relies on setupLevel, resetAnimations and
 * the timer fields being reset together.
 */
package MILE;

final class PlayScreen
{
	/**
	 * Refilled by setupLevel for each level. Normal play copies the values from LevelData; bonus
	 * play fills it with values from pickUniqueDigit, which treats every entry here as already
	 * taken.
	 */
	static int excludedDigits[] = { 1, 2, 3, 4 };
	/**
	 * Refilled together with excludedDigits. In bonus play each entry is 1 + min(levelNum / 3, 5)
	 * + randomInt(2).
	 */
	static int goalCounts[] = { 3, 4, 5, 4 };
	static Image gameParts;
	static Image boardFrame;
	static Image magnifyMask;
	static Image piecesSheet;
	static Image pieceIcons;
	/**
	 * Shape of the piece picked up, or -1 when nothing is held. heldRow, heldCol and heldCell
	 * record where it came from and its full cell value, so a failed match can put it back.
	 */
	static int heldShape = 3;
	static int heldRow = -1;
	static int heldCol = -1;
	static short heldCell = -1;
	/**
	 * Pairs still to be matched. It is set to the number of pairs placed and counted down once per
	 * match; checkBonus ends the level when it reaches zero.
	 */
	static int matchesLeft = 0;
	/**
	 * drawBoardTiles repaints the tiles only while this is set, and clears it afterwards, so any
	 * change to the grid, cursor, slide or clock must set it again.
	 */
	static boolean needBoardRedraw = true;
	/**
	 * cursorRow is the second index into levelGrid and moves horizontally; cursorCol is the first
	 * index and moves vertically. Both start at 4, and the movement checks keep them between 3 and
	 * 6.
	 */
	static int cursorRow = 4;
	static int cursorCol = 4;
	static int boardOffsetX = 0;
	static int boardOffsetY = 0;
	/**
	 * Countdown shown in the HUD. Each play frame recomputes it from timeLimit, timePenalty and
	 * the time since startMillis.
	 */
	static int secondsLeft = -1;
	static int lastDrawnTimeLeft = 0;
	/**
	 * Pixels scrolled per slide step. A slide ends once slideStep * slideSpeed reaches one
	 * 72-pixel cell. drawBoard divides by 72 / slideSpeed, so the value must stay between 1 and
	 * 72.
	 */
	static short slideSpeed = 8;
	static boolean slideActive = false;
	static short slideStep = 0;
	static short slideDx = 0;
	static short slideDy = 0;
	static long nowMillis = -1L;
	/**
	 * Start of the current countdown or result display. A value of -1 means the next frame takes
	 * it from the clock.
	 */
	static long startMillis = -1L;
	static long lastTimerStamp = -1L;
	static long animNowMillis = -1L;
	static long animTickMillis = -1L;
	static boolean squirrelAnimating = false;
	static int squirrelAnimFrame = 0;
	static int squirrelAnimDir = 1;
	static int difficultyLevel;
	static int timeLimit = 0;
	static int scoreTotal = 0;
	/**
	 * Score from the levels before the current one. scoreTotal is copied here when the player
	 * continues to the next level.
	 */
	static int scoreCarry = 0;
	static int levelScore = 0;
	/**
	 * Seconds added to or taken from the countdown. A match subtracts 5, giving the player five
	 * more seconds, and a mismatch adds 5.
	 */
	static int timePenalty = 0;
	static int bonusPoints = 0;
	static byte pairMatchCount = 0;
	static byte bonusCatchCount = 0;
	static int levelNum = 1;
	/**
	 * Set for bonus play, which takes piece counts from the LevelData bonus tables, keeps
	 * advancing levels and has catchable shape-1 pieces.
	 */
	static boolean bonusPlay = false;
	/**
	 * While set, the countdown is held at timeLimit and the intro dialog replaces input handling.
	 */
	static boolean introPending = false;
	static boolean flashActive = false;
	static boolean flashMismatch = false;
	static long flashStartMillis = -1L;
	static int flashColorCode = 0;
	static boolean flashPending = false;
	static boolean flashEndsGame = false;
	/**
	 * Index into LevelData.bonusPieceCounts and bonusDoubleCounts for bonus play. After the last
	 * entry it wraps to bonusLoopStart.
	 */
	static int bonusRound = 0;
	static int bonusLoopStart = 3;
	// Each cell keeps its tile type in the low four bits and a piece shape from bit 5 up.
	static short[][] levelGrid =
	{
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
	{ 0, 0, 11, 10, 10, 10, 10, 12, 0, 0 },
	{ 0, 0, 5, 1, 1, 1, 1, 8, 0, 0 },
	{ 0, 0, 5, 1, 1, 1, 1, 8, 0, 0 },
	{ 0, 0, 5, 1, 1, 1, 1, 8, 0, 0 },
	{ 0, 0, 5, 1, 1, 1, 1, 8, 0, 0 },
	{ 0, 0, 6, 7, 7, 7, 7, 9, 0, 0 },
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
	/**
	 * Slot returned by MainController.findScoreSlot for a bonus score, or -1 while no code entry
	 * is shown.
	 */
	static int scoreSlot = -1;
	static int lineStartX = 0;
	static int lineStartY = 0;
	static int lineEndX = 0;
	static int lineEndY = 0;
	/**
	 * Set once by computeLayout to imgcol + 1 and imgrow + 1. updateGame uses them as the margin
	 * the cursor must keep from the grid edge.
	 */
	static int imgsrcx = 0;
	static int imgsrcy = 0;
	/**
	 * Fixed view layout from computeLayout: the magnifier center, how many whole 72-pixel cells
	 * fit on each side of it, and the pixel offset of the first tile drawn.
	 */
	static int imgcenter0_x = 0;
	static int imgcenter0_y = 0;
	static int imgrow = 0;
	static int imgcol = 0;
	static int imgoffx = 0;
	static int imgoffy = 0;
	static int tileSrcX;
	static int tileSrcY;

	/**
	 * Starts a game. It starts the music and clears the held piece, animations and flash. It then
	 * resets loading progress so loadAssetsStep runs from the beginning on screen 2, and calls
	 * resetGame with the current bonusPlay so the mode chosen earlier is kept.
	 */
	static final void initGame()
	{
		Canvas.playMusic(MainController.soundTracks[0]);
		MainController.startSoundPlayed = false;
		heldShape = -1;
		resetAnimations();
		setFlashMode(false, false);
		scoreCarry = 0;
		scoreSlot = -1;
		if ((Canvas.pressedKeys & 64) != 0)
			MainController.pushScreen(71);
		MainController.releaseImages();
		MainController.progressStep = 0;
		MainController.animFrame = 0;
		MainController.resetTextState();
		// Clears the keys so the press that started the game is not read again by the loading or
		// play screens.
		Canvas.pressedKeys = 0;
		MainController.pushScreen(2);
		resetGame(bonusPlay);
	}

	/**
	 * Resets score, level and cursor for a new game. Bonus play always begins at difficulty 1 and
	 * the first bonus table entry; normal play takes MainController.difficulty.
	 */
	static final void resetGame(boolean bonusMode)
	{
		if (bonusMode)
		{
			bonusPlay = true;
			bonusRound = 0;
			difficultyLevel = 1;
		}
		else
		{
			bonusPlay = false;
			difficultyLevel = MainController.difficulty;
		}
		bonusPoints = 0;
		scoreTotal = 0;
		levelNum = 1;
		cursorRow = 4;
		cursorCol = 4;
		pairMatchCount = 0;
		bonusCatchCount = 0;
	}

	/**
	 * Clears score and mode, then lets notifyPhase choose the next screen.
	 */
	static final void quitGame()
	{
		scoreTotal = 0;
		bonusPlay = false;
		levelNum = 1;
		notifyPhase();
	}

	/**
	 * Performs the same reset as quitGame.
	 */
	static final void leaveGame()
	{
		scoreTotal = 0;
		bonusPlay = false;
		levelNum = 1;
		notifyPhase();
	}

	/**
	 * Chooses the screen after leaving: MainController.scrollOffset 0 pushes screen 16, 2 pushes
	 * screen 15, and any other value pushes nothing.
	 */
	static final void notifyPhase()
	{
		switch (MainController.scrollOffset)
		{
		case 0:
			MainController.pushScreen(16);
			return;
		case 2:
			MainController.pushScreen(15);
			break;
		default:
			break;
		}
	}

	/**
	 * Called once per loading frame. Each call advances progressStep by one, so at most one image
	 * is loaded per frame, and images already loaded are kept. At step 25 the timer, slide and
	 * counters are cleared, the level is built and screen 10 is pushed.
	 */
	static final void loadAssetsStep()
	{
		needBoardRedraw = true;
		MainController.progressStep++;
		MainController.needsRedraw = true;
		MainController.drawLoadingBar(20);
		if (MainController.progressStep == 2)
			MainController.releaseAllImages();
		if (MainController.progressStep == 4)
			MainController.releaseAllImages();
		// Set on every step so the round always opens with the intro dialog.
		introPending = true;
		if (MainController.splashImage == null && MainController.progressStep == 6)
			MainController.splashImage = Canvas.loadImage("/thumbs_big");
		if (gameParts == null && MainController.progressStep == 7)
			gameParts = Canvas.loadImage("/magnifygameparts_big");
		if (boardFrame == null && MainController.progressStep == 8)
			boardFrame = Canvas.loadImage("/table_big");
		if (magnifyMask == null && MainController.progressStep == 9)
			magnifyMask = Canvas.loadImage("/magnifymask_big");
		if (piecesSheet == null && MainController.progressStep == 10)
			piecesSheet = Canvas.loadImage("/objects_big");
		if (pieceIcons == null && MainController.progressStep == 11)
			pieceIcons = Canvas.loadImage("/objectlist_big");
		if (MainController.progressStep == 25)
		{
			slideActive = false;
			slideDy = 0;
			slideDx = 0;
			startMillis = -1L;
			slideStep = 0;
			if (bonusPlay)
			{
				// This is only an initial value: updateFrame overwrites secondsLeft with timeLimit
				// while the intro is pending.
				secondsLeft = 50;
				lastDrawnTimeLeft = secondsLeft;
			}
			else
			{
				secondsLeft = 30;
			}
			timePenalty = 0;
			pairMatchCount = 0;
			bonusCatchCount = 0;
			// setupLevel must run before updateAnimState, which reads the newly placed cell under
			// the cursor.
			setupLevel();
			updateAnimState();
			MainController.resetTextState();
			MainController.pushScreen(10);
		}
	}

	/**
	 * Draws one play frame in a fixed order: tiles under the magnifier, HUD, shadow lines with the
	 * board frame, the animated piece under the cursor, then the flash. Last, it runs updateGame
	 * for input and timing.
	 */
	static final void updateFrame()
	{
		lastTimerStamp = -1L;
		nowMillis = System.currentTimeMillis();
		// The limit depends on difficulty, plus 24 seconds. Difficulty 2 gives 15 + 10 + 14 = 39
		// seconds, and difficulty 0 gives 45.
		if (difficultyLevel == 0)
			timeLimit = 21;
		if (difficultyLevel == 1)
			timeLimit = 18;
		if (difficultyLevel == 2)
			timeLimit = 15;
		if (difficultyLevel == 3)
			timeLimit = 12;
		timeLimit += 10;
		timeLimit += 14;
		// While the intro dialog shows, the clock is held full.
		if (introPending)
		{
			MainController.needsRedraw = true;
			secondsLeft = timeLimit;
		}
		MainController.currentFont = MainController.fontNormal;
		drawMagnifier(boardFrame, cursorRow, cursorCol);
		// Centers the board image on x = 176, with its top at y = 142.
		boardOffsetX = 176 - gameParts.width / 2;
		boardOffsetY = 142;
		if (!introPending)
			drawHud(true);
		drawBoard();
		drawPieceAnimation();
		drawFlashStep();
		Counter.value = 1;
		MainController.currentFont = MainController.fontSelected;
		Canvas.textBuffer.setLength(0);
		// Shows warning text above the board for three seconds: at 10 to 8 seconds left in normal
		// play and at 5 to 3 in bonus play. Language index 4 uses a fixed sentence instead of the
		// table text.
		if (!bonusPlay)
		{
			if (secondsLeft == 10 || secondsLeft == 9 || secondsLeft == 8)
			{
				if (MainController.languageIndex != 4)
				{
					Canvas.textBuffer.append((new StringBuffer()).append("10 ").append(MainController.textTable[37][0]).toString());
				}
				else
				{
					Canvas.textBuffer.append("QUEDAN 10 SEG.");
				}
				Canvas.drawText(MainController.currentFont, 176, boardOffsetY - MainController.currentFont.height - 2);
			}
		}
		else if (secondsLeft == 5 || secondsLeft == 4 || secondsLeft == 3)
		{
			if (MainController.languageIndex != 4)
			{
				Canvas.textBuffer.append((new StringBuffer()).append("5 ").append(MainController.textTable[37][0]).toString());
			}
			else
			{
				Canvas.textBuffer.append("QUEDAN 5 SEG.");
			}
			Canvas.drawText(MainController.currentFont, 176, boardOffsetY - MainController.currentFont.height - 2);
		}
		MainController.currentFont = MainController.fontNormal;
		if (!introPending)
			MainController.drawSoftKeys(-1, 29);
		else
			MainController.drawSoftKeys(46, -1);
		updateGame();
	}

	/**
	 * Draws the level-end screen and, on a confirm key, sets up the next level. scoreTotal is
	 * copied to scoreCarry first, so the next level's running score starts from it. Any exception
	 * while drawing or advancing is swallowed and the frame simply ends.
	 */
	static final void drawLevelComplete()
	{
		try
		{
			heldShape = -1;
			flashActive = false;
			drawMagnifier(boardFrame, cursorRow, cursorCol);
			drawHud(false);
			drawBoard();
			MainController.needsRedraw = true;
			MainController.drawMenuItem(3, false, true);
			if (startMillis < 0L)
				startMillis = System.currentTimeMillis();
			nowMillis = System.currentTimeMillis();
			Counter.value = 1;
			// After the sixth normal level, a closing text is shown; which one depends on whether
			// MainController.levelCleared[2] was already set.
			if (levelNum == 6 && !bonusPlay)
			{
				MainController.needsRedraw = true;
				if (MainController.levelCleared[2])
				{
					MainController.drawBlockCentered(MainController.dialogText, 9,
							16 + MainController.currentFont.height, 332, 416 - 2
									* (14 + MainController.currentFont.height), true);
					MainController.drawMenuItemPlain(9, true);
				}
				else
				{
					MainController.drawBlockCentered(MainController.dialogText, 4,
							16 + MainController.currentFont.height, 332, 416 - 2
									* (14 + MainController.currentFont.height), true);
					MainController.drawMenuItemPlain(4, true);
				}
			}
			if (bonusPlay)
			{
				int lineY = MainController.getMenuTop() + (MainController.currentFont.height + 2);
				Canvas.textBuffer.setLength(0);
				Canvas.textBuffer.append(MainController.textTable[55][0]);
				Canvas.drawText(MainController.currentFont, 176, lineY);
				lineY += 2 + MainController.currentFont.height;
				lineY += 2 + MainController.currentFont.height;
				drawSummary(lineY);
			}
			else if (levelNum < 6)
			{
				MainController.drawMenuItem(8, true, true);
				int lineY = MainController.textBottomY;
				Counter.value = 1;
				Canvas.textBuffer.setLength(0);
				Canvas.textBuffer.append(MainController.textTable[111][0]);
				Canvas.textBuffer.append((new StringBuffer()).append(" ").append(levelNum + 1).toString());
				Canvas.drawText(MainController.currentFont, 176, lineY);
			}
			MainController.drawSoftKeys(46, -1);
			if ((Canvas.pressedKeys & 32) != 0 || (Canvas.pressedKeys & 65552) != 0)
			{
				needBoardRedraw = true;
				cursorRow = 4;
				cursorCol = 4;
				pairMatchCount = 0;
				bonusCatchCount = 0;
				scoreCarry = scoreTotal;
				if (bonusPlay)
				{
					levelNum++;
					// Bonus levels cycle through the bonus tables. After the last entry the index
					// restarts at bonusLoopStart (3) and difficulty rises by one, capped at 3.
					// If the table had six entries, indexes would run 0 to 5, then 3, 4, 5, 3
					// again.
					if (++bonusRound >= LevelData.bonusPieceCounts.length)
					{
						bonusRound = bonusLoopStart;
						if (difficultyLevel < 3)
							difficultyLevel++;
					}
					startMillis = -1L;
					resetAnimations();
					setupLevel();
					timePenalty = 0;
					MainController.pushScreen(10);
				}
				else if (levelNum >= 6)
				{
					// Finishing level 6 in normal play unlocks mode 3, marks levelCleared[2],
					// stores progress through Canvas.storeData and goes back to level 1.
					MainController.unlockedModes[3] = true;
					MainController.levelCleared[2] = true;
					Canvas.storeData(MainController.recordStoreName);
					startMillis = -1L;
					resetAnimations();
					levelNum = 1;
					MainController.pushScreen(36);
				}
				else
				{
					if (levelNum < 6)
						levelNum++;
					startMillis = -1L;
					resetAnimations();
					setupLevel();
					timePenalty = 0;
					MainController.pushScreen(10);
				}
			}
			return;
		}
		catch (Exception _ex)
		{
			return;
		}
	}

	/**
	 * Shows the mode-2 score table over the board and returns to the previous screen on a confirm
	 * key. The board is repainted only when MainController.needsRedraw is set, and the flag stays
	 * set afterwards.
	 */
	static final void drawFrame()
	{
		if (MainController.needsRedraw)
		{
			drawMagnifier(boardFrame, cursorRow, cursorCol);
			drawHud(false);
			drawBoard();
			MainController.needsRedraw = true;
			MainController.drawSoftKeys(46, -1);
		}
		int menuTop = MainController.getMenuTop();
		MainController.drawEmptyPanel(MainController.marginWidth(), menuTop);
		MainController.drawScores(176, menuTop, 2);
		if ((Canvas.pressedKeys & 65552) != 0 || (Canvas.pressedKeys & 32) != 0)
			MainController.popScreen();
	}

	/**
	 * Time-up screen. For the first 5 seconds after startMillis it shows only text 38 above the
	 * board. After that, normal play offers a menu item leading to screen 23, while bonus play
	 * shows the score breakdown and, if findScoreSlot finds a place, a code entry for it.
	 */
	static final void drawFrame2()
	{
		if (startMillis == -1L)
			startMillis = System.currentTimeMillis();
		nowMillis = System.currentTimeMillis();
		drawMagnifier(boardFrame, cursorRow, cursorCol);
		drawHud(false);
		drawBoard();
		MainController.needsRedraw = true;
		if (nowMillis - startMillis < 5000L)
		{
			Counter.value = 1;
			MainController.currentFont = MainController.fontSelected;
			Canvas.textBuffer.setLength(0);
			Canvas.textBuffer.append(MainController.textTable[38][0]);
			Canvas.drawText(MainController.currentFont, 176, boardOffsetY - MainController.currentFont.height - 2);
			MainController.currentFont = MainController.fontNormal;
			return;
		}
		if (bonusPlay)
		{
			int menuTop = 14 + MainController.currentFont.height;
			Canvas.fillRect(10, menuTop, 332, 416 - 2 * menuTop, -3072);
			Canvas.drawRect(10, menuTop, 332, 416 - 2 * menuTop, -3179776);
		}
		if (!bonusPlay)
		{
			MainController.drawMenuItem(5, true, true);
			if ((Canvas.pressedKeys & 32) != 0 || (Canvas.pressedKeys & 65552) != 0)
			{
				secondsLeft = 0;
				startMillis = -1L;
				resetAnimations();
				cursorRow = 4;
				cursorCol = 4;
				MainController.resetTextState();
				MainController.pushScreen(23);
			}
		}
		else if (scoreSlot == -1)
		{
			Counter.value = 1;
			int lineY = MainController.getMenuTop() + (MainController.currentFont.height + 2);
			Canvas.textBuffer.setLength(0);
			Canvas.textBuffer.append(MainController.textTable[19][0]);
			Canvas.drawText(MainController.currentFont, 176, lineY);
			lineY += 2 + MainController.currentFont.height;
			lineY += 2 + MainController.currentFont.height;
			drawSummary(lineY);
		}
		else
		{
			MainController.needsRedraw = true;
			MainController.drawMenuItem(19, true, true);
			// drawCodeEntry returns true when entry is finished. The screen is then changed twice
			// and scoreSlot cleared, so a later visit starts from the summary again.
			if (MainController.drawCodeEntry(MainController.textBottomY, 2, scoreSlot, scoreTotal))
			{
				secondsLeft = 0;
				MainController.changeScreen(28);
				MainController.changeScreen(41);
				scoreSlot = -1;
				MainController.resetTextState();
			}
		}
		MainController.drawSoftKeys(46, -1);
		// In bonus play the first confirm press looks up a score slot. With none (-1), play state
		// is reset and screen 15 is pushed; otherwise later frames show the code entry above.
		if (bonusPlay && scoreSlot == -1
				&& ((Canvas.pressedKeys & 32) != 0 || (Canvas.pressedKeys & 65552) != 0))
		{
			scoreSlot = MainController.findScoreSlot(2, scoreTotal);
			secondsLeft = 0;
			if (scoreSlot == -1)
			{
				startMillis = -1L;
				resetAnimations();
				cursorRow = 4;
				cursorCol = 4;
				MainController.resetTextState();
				if (bonusPlay)
					MainController.pushScreen(15);
				else
					MainController.pushScreen(15);
			}
			MainController.needsRedraw = true;
		}
	}

	/**
	 * Handles one frame of play input and timing. Until the intro is dismissed, only the dialog is
	 * drawn. After that it recomputes secondsLeft, ends the round on time-out, handles the select
	 * key on the cell under the cursor, and either advances a running slide or starts one from the
	 * held direction keys.
	 */
	static final void updateGame()
	{
		if (!introPending && (Canvas.pressedKeys & 64) != 0)
		{
			if (introPending)
				startMillis = System.currentTimeMillis();
			MainController.changeScreen(74);
		}
		if (!introPending)
		{
			if (startMillis < 0L)
				startMillis = System.currentTimeMillis();
			nowMillis = System.currentTimeMillis();
			// Worked example: timeLimit 39, two mismatches (timePenalty = 10) and 12.7 s elapsed
			// give 39 - 10 - 12 = 17 seconds, since the elapsed milliseconds are divided by 1000
			// as an int.
			secondsLeft = timeLimit - timePenalty - (int) (nowMillis - startMillis)
					/ 1000;
			if (secondsLeft != lastDrawnTimeLeft)
			{
				lastDrawnTimeLeft = secondsLeft;
				needBoardRedraw = true;
			}
			// secondsLeft is cleared before the total is computed, so the time term adds nothing
			// on a time-out. For example, 2 catches and 3 pairs give scoreCarry + 2 *
			// scaleValue(1000) + 3 * scaleValue(500).
			if (secondsLeft < 0)
			{
				MainController.pushScreen(11);
				secondsLeft = 0;
				startMillis = -1L;
				scoreTotal = scoreCarry + bonusCatchCount
						* MainController.scaleValue(1000) + pairMatchCount
						* MainController.scaleValue(500) + secondsLeft
						* 100;
			}
			// The select key acts only on cells of tile type 2, 3 or 4, the types placeRandomPiece
			// gives to pieces.
			if ((Canvas.pressedKeys & 65552) != 0
					&& ((levelGrid[cursorCol][cursorRow] & 15) == 2
					|| (levelGrid[cursorCol][cursorRow] & 15) == 3
					|| (levelGrid[cursorCol][cursorRow] & 15) == 4))
			{
				needBoardRedraw = true;
				if (heldShape == -1)
				{
					// In bonus play a shape-1 piece is caught at once instead of being picked up.
					// The catch gives 1000 bonus points and a flash without the +5 text. The cell
					// becomes 1, so the pick-up test below then does nothing.
					if (bonusPlay
							&& levelGrid[cursorCol][cursorRow] >> 5 == 1)
					{
						bonusPoints += 1000;
						levelGrid[cursorCol][cursorRow] = 1;
						updateAnimState();
						setFlashModeWithHide(true, false, true);
						bonusCatchCount++;
						Canvas.playSound(MainController.soundTracks[4], 1);
					}
					// Picking up empties the cell but keeps its full value in heldCell, so a
					// mismatch restores the tile type as well as the shape.
					if (levelGrid[cursorCol][cursorRow] != 1)
					{
						heldShape = levelGrid[cursorCol][cursorRow] >> 5;
						heldRow = cursorRow;
						heldCol = cursorCol;
						heldCell = levelGrid[cursorCol][cursorRow];
						levelGrid[cursorCol][cursorRow] = 1;
						updateAnimState();
					}
				}
				else if (heldRow == cursorRow && heldCol == cursorCol)
					heldShape = -1;
				else if (heldShape == levelGrid[cursorCol][cursorRow] >> 5)
				{
					// A matching shape clears both cells and gives 5 seconds back through
					// timePenalty. checkBonus ends the level when matchesLeft reaches zero.
					Canvas.playSound(MainController.soundTracks[2], 1);
					levelGrid[cursorCol][cursorRow] = 1;
					levelGrid[heldCol][heldRow] = 1;
					heldShape = -1;
					squirrelAnimating = false;
					timePenalty -= 5;
					setFlashMode(true, false);
					matchesLeft--;
					pairMatchCount++;
					checkBonus();
				}
				else
				{
					// A different shape costs 5 seconds and puts the held piece back with its
					// original cell value.
					Canvas.playSound(MainController.soundTracks[3], 1);
					heldShape = -1;
					timePenalty += 5;
					levelGrid[heldCol][heldRow] = heldCell;
					setFlashMode(true, true);
				}
			}
			// A slide advances one step per frame. With slideSpeed 8 it starts at step 1 and
			// finishes when slideStep reaches 9; only then does the cursor move one cell and the
			// piece animation restart for the new cell.
			if (slideActive)
			{
				needBoardRedraw = true;
				slideStep++;
				if (slideDx != 0)
				{
					// slideDx moves cursorRow, the second grid index; slideDy moves cursorCol.
					if (slideStep * slideSpeed >= 72)
					{
						cursorRow += slideDx;
						slideDx = 0;
						slideActive = false;
						slideStep = 0;
						updateAnimState();
					}
				}
				else if (slideStep * slideSpeed >= 72)
				{
					cursorCol += slideDy;
					slideDy = 0;
					slideActive = false;
					slideStep = 0;
					updateAnimState();
				}
			}
			else if (!flashActive)
			{
				if ((Canvas.heldKeys & 32772) != 0)
				{
					if (cursorRow - imgsrcx - 2 >= 0)
						startSlide(-1, 0, 1);
				}
				else if ((Canvas.heldKeys & 131080) != 0)
				{
					if (10 > cursorRow + imgsrcx + 2)
						startSlide(1, 0, 1);
				}
				else if ((Canvas.heldKeys & 8193) != 0)
				{
					if (cursorCol - imgsrcy - 1 >= 0)
						startSlide(0, -1, 1);
				}
				else if ((Canvas.heldKeys & 524290) != 0
						&& 10 > cursorCol + imgsrcy + 1)
					startSlide(0, 1, 1);
			}
		}
		else
		{
			// The intro dialog resets startMillis every frame, so none of the time spent on the
			// intro counts against the countdown.
			MainController
					.drawBlockCentered(MainController.dialogText, 14,
							16 + MainController.currentFont.height,
							332,
							416 - 2
									* (14 + MainController.currentFont.height),
							true);
			MainController.drawMenuItemPlain(14, true);
			startMillis = System.currentTimeMillis();
			// The dialog closes on a confirm key only while MainController.textDone is false.
			if (!MainController.textDone
					&& ((Canvas.pressedKeys & 32) != 0 || (Canvas.pressedKeys & 65552) != 0))
			{
				introPending = false;
				needBoardRedraw = true;
			}
		}
	}

	/**
	 * Begins a one-cell slide from step 1. It stops the piece animation until the slide ends and
	 * forces a tile repaint.
	 */
	static final void startSlide(int dx, int dy, int step)
	{
		slideDx = (short) dx;
		slideDy = (short) dy;
		slideStep = (short) step;
		slideActive = true;
		squirrelAnimating = false;
		needBoardRedraw = true;
	}

	/**
	 * Draws randomInt(7) values, rejecting 1 and any value found in excludedDigits, and returns
	 * the first value left. It loops until such a value comes up, so excludedDigits must not cover
	 * every candidate.
	 */
	static final int pickUniqueDigit()
	{
		boolean flag = false;
		int i = 0;
		do
		{
			if (flag)
				break;
			while ((i = MainController.randomInt(7)) == 1)
				;
			flag = true;
			for (int j = 0; j < excludedDigits.length; j++)
			{
				if (excludedDigits[j] != i)
					continue;
				flag = false;
				break;
			}

		}
		while (true);
		return i;
	}

	/**
	 * Clears all pieces from the grid, fills excludedDigits and goalCounts for the level, then
	 * places pairs from LevelData.placementCodes in order. Bonus play also adds single shape-1
	 * pieces, which are caught rather than matched and are not counted in matchesLeft. Normal play
	 * reads levelNum - 1 as a table row, so levelNum must be at least 1.
	 */
	static final void setupLevel()
	{
		for (int i = 0; i < 10; i++)
		{
			for (int j = 0; j < 10; j++)
			{
				short tile;
				// Piece cells become 1; cells of every other tile type are kept as they are.
				if ((tile = (short) (levelGrid[j][i] & 15)) == 2 || tile == 3
						|| tile == 4)
					levelGrid[j][i] = 1;
			}

		}

		for (int i = 0; i < excludedDigits.length; i++)
		{
			excludedDigits[i] = -1;
			goalCounts[i] = 0;
			if (bonusPlay)
			{
				int extra;
				// For example, levelNum 7 gives extra = 2 and a goal of 3 + randomInt(2).
				if ((extra = levelNum / 3) > 5)
					extra = 5;
				goalCounts[i] = 1 + extra + MainController.randomInt(2);
				excludedDigits[i] = pickUniqueDigit();
			}
			else
			{
				goalCounts[i] = LevelData.levelTargets[levelNum - 1][i];
				excludedDigits[i] = LevelData.pieceKinds[levelNum - 1][i];
			}
		}

		if (bonusPlay)
		{
			// The i-th pair always uses placementCodes[i], so that table needs at least as many
			// entries as the largest pair count.
			byte pairs = LevelData.bonusPieceCounts[bonusRound];
			for (int i = 0; i < pairs; i++)
				placeDouble(LevelData.placementCodes[i]);

			matchesLeft = pairs;
			byte extras = LevelData.bonusDoubleCounts[bonusRound];
			for (int i = 0; i < extras; i++)
				placeRandomPiece(1);

			return;
		}
		byte pairs = LevelData.levelPieceCounts[levelNum - 1];
		for (int i = 0; i < pairs; i++)
			placeDouble(LevelData.placementCodes[i]);

		matchesLeft = pairs;
	}

	/**
	 * Stops any slide and the piece animation without moving the cursor, so no half-finished slide
	 * offset carries into the next draw.
	 */
	static final void resetAnimations()
	{
		squirrelAnimFrame = 0;
		squirrelAnimDir = 1;
		slideStep = 0;
		slideDx = 0;
		slideDy = 0;
		slideActive = false;
		squirrelAnimating = false;
	}

	/**
	 * Scores the level once matchesLeft is 0 and pushes screen 12. For example, 4 pairs, 1 catch
	 * and 17 seconds left add 4 * scaleValue(500) + scaleValue(1000) + 1700 to scoreTotal.
	 */
	static final void checkBonus()
	{
		boolean flag = true;
		if (matchesLeft > 0)
			flag = false;
		if (flag)
		{
			levelScore = pairMatchCount * MainController.scaleValue(500)
					+ bonusCatchCount * MainController.scaleValue(1000)
					+ secondsLeft * 100;
			scoreTotal += levelScore;
			MainController.resetTextState();
			MainController.pushScreen(12);
			startMillis = -1L;
			resetAnimations();
		}
	}

	/**
	 * A pair is two cells with the same shape code, each placed independently.
	 */
	static final void placeDouble(int kind)
	{
		placeRandomPiece(kind);
		placeRandomPiece(kind);
	}

	/**
	 * The shape goes into bits 5 and up, and the tile type is 2 + randomInt(2). For example, kind
	 * 3 with randomInt returning 1 gives 96 | 3 = 99, which reads back as shape 99 >> 5 = 3 and
	 * type 99 & 15 = 3.
	 */
	static final void placeRandomPiece(int kind)
	{
		short cell = (short) ((short) (kind << 5) | 2 + MainController.randomInt(2));
		int col;
		int row;
		// Pick a free inner cell that is not under the cursor
		do
		{
			col = MainController.randomInt(4);
			row = MainController.randomInt(4);
		}
		// Only cells exactly equal to 1 count as free, and the loop ends only when it finds one.
		// The inner area (indexes 3 to 6) must therefore still have a free cell besides the cursor
		// cell. The cursor test compares the first index with cursorCol and the second with
		// cursorRow, matching how levelGrid is read elsewhere.
		while (levelGrid[3 + row][3 + col] != 1
				|| 3 + row == cursorCol && 3 + col == cursorRow);
		levelGrid[3 + row][3 + col] = cell;
	}

	/**
	 * Restarts the piece animation when the cursor cell holds a piece, and stops it otherwise.
	 * Frame -1 makes drawPieceAnimation skip drawing until its first 50 ms tick.
	 */
	static final void updateAnimState()
	{
		if ((levelGrid[cursorCol][cursorRow] & 15) != 2
				&& (levelGrid[cursorCol][cursorRow] & 15) != 3
				&& (levelGrid[cursorCol][cursorRow] & 15) != 4)
		{
			squirrelAnimating = false;
			return;
		}
		squirrelAnimating = true;
		animNowMillis = -1L;
		animTickMillis = -1L;
		squirrelAnimFrame = -1;
		squirrelAnimDir = 1;
	}

	/**
	 * Animates the piece under the cursor. shape >> 1 picks a 60-pixel row of piecesSheet and
	 * shape & 1 picks its left or right half, each holding four 72-pixel frames. The frame moves
	 * every 50 ms and bounces between 0 and 3, holding each end for two ticks. For example, shape
	 * 5 reads row 2 (y 120) of the right half (x 288), so frame 2 comes from x 432.
	 */
	static final void drawPieceAnimation()
	{
		if (squirrelAnimating)
		{
			int shape;
			int row = (shape = levelGrid[cursorCol][cursorRow] >> 5) >> 1;
			int srcX = (shape & 1) * 288;
			int srcY = row * 60;
			if (animTickMillis == -1L)
				animTickMillis = System.currentTimeMillis();
			animNowMillis = System.currentTimeMillis();
			if (squirrelAnimFrame > -1)
				Canvas.drawRegion(piecesSheet, imgcenter0_x + 0, imgcenter0_y + 6, 72, 60,
						srcX + 72 * squirrelAnimFrame, srcY, 0);
			if (animNowMillis - animTickMillis > 50L)
			{
				animTickMillis = animNowMillis;
				squirrelAnimFrame += squirrelAnimDir;
			}
			if (squirrelAnimFrame > 3)
			{
				squirrelAnimFrame = 3;
				squirrelAnimDir *= -1;
			}
			else if (squirrelAnimFrame < 0)
			{
				squirrelAnimFrame = 0;
				squirrelAnimDir *= -1;
			}
		}
	}

	/**
	 * Draws the seven shadow lines from LevelData.slotOffsets, each clipped to the magnifier
	 * circle, then the board image over them. During a slide, each line moves 192 / (72 / 8) = 21
	 * pixels per step against the slide direction. A second copy, 192 pixels ahead in the slide
	 * direction, comes into view as the first one leaves.
	 */
	static final void drawBoard()
	{
		for (int i = 0; i < 7; i++)
		{
			int k = 192 / (72 / slideSpeed) * -slideStep * slideDx;
			int l = 192 / (72 / slideSpeed) * -slideStep * slideDy;
			drawShadowLine(k + boardOffsetX + LevelData.slotOffsets[i][0],
					l + boardOffsetY + LevelData.slotOffsets[i][1],
					k + boardOffsetX + LevelData.slotOffsets[i][2],
					l + boardOffsetY + LevelData.slotOffsets[i][3], 176, 208,
					magnifyMask.width >> 1, i);
			drawShadowLine(192 * slideDx + k + boardOffsetX + LevelData.slotOffsets[i][0],
					192 * slideDy + l + boardOffsetY + LevelData.slotOffsets[i][1],
					192 * slideDx + k + boardOffsetX + LevelData.slotOffsets[i][2],
					192 * slideDy + l + boardOffsetY + LevelData.slotOffsets[i][3], 176, 208,
					magnifyMask.width >> 1, i);
		}

		Canvas.drawRegion(gameParts, boardOffsetX, boardOffsetY, gameParts.width,
				gameParts.height, 0, 0, 0);
	}

	/**
	 * Draws the first third of splashImage as an icon at the lower left, then ':' and secondsLeft.
	 * Each text is vertically centered on y = 402 and placed after the measured width of the one
	 * before.
	 */
	static final void drawTimer()
	{
		Canvas.drawRegion(MainController.splashImage, 4, 402 - (MainController.splashImage.height >> 2) - 2,
				MainController.splashImage.width / 3, MainController.splashImage.height, 0, 0, 0);
		int i = 4 + (2 + MainController.splashImage.width / 3);
		MainController.currentFont = MainController.fontSelected;
		Counter.value = 0;
		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append(":");
		Canvas.drawText(MainController.currentFont, i, 402 - (MainController.currentFont.height >> 1));
		i += 2 + Canvas.textWidth(MainController.currentFont);
		MainController.currentFont = MainController.fontTimer;
		Counter.value = 0;
		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append((new StringBuffer()).append("").append(secondsLeft).toString());
		Canvas.drawText(MainController.currentFont, i, 402 - (MainController.currentFont.height >> 1));
		MainController.currentFont = MainController.fontNormal;
	}

	/**
	 * Top-right HUD text. Normal play shows matchesLeft; bonus play shows a running score from
	 * scoreCarry, catches and pairs, adding the time bonus only while MainController.screenState
	 * is 12. The held piece's icon is drawn at x 32 from pieceIcons column 1 + heldShape.
	 */
	static final void drawScore()
	{
		MainController.currentFont = MainController.fontSelected;
		Counter.value = 0;
		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append("0");
		Canvas.textWidth(MainController.currentFont);
		if (heldShape != -1)
			Canvas.drawRegion(pieceIcons, 32, 1, 26, 26, (1 + heldShape) * 26, 0, 0);
		Canvas.textBuffer.setLength(0);
		if (!bonusPlay)
		{
			Canvas.textBuffer.append(MainController.textTable[45][0]);
			Canvas.textBuffer.append((new StringBuffer()).append(": ").append(matchesLeft).toString());
		}
		else
		{
			int k = scoreCarry + bonusCatchCount
					* MainController.scaleValue(1000) + pairMatchCount
					* MainController.scaleValue(500);
			if (MainController.screenState == 12)
				k += secondsLeft * 100;
			Canvas.textBuffer.append((new StringBuffer()).append(" ").append(k).toString());
		}
		// Right-aligned: x is 352 minus the text width minus 2.
		Canvas.drawText(MainController.currentFont, 352 - Canvas.textWidth(MainController.currentFont) - 2, 2);
		MainController.currentFont = MainController.fontNormal;
	}

	/**
	 * Paints the top bar, the magnifier mask over the board, the timer when the flag is true, and
	 * the score.
	 */
	static final void drawHud(boolean flag)
	{
		Canvas.fillRect(0, 0, 352, 27, -3072);
		Canvas.drawLine(0, 27, 352, 27, -3179776);
		Canvas.drawLine(0, 28, 352, 28, -3179776);
		Canvas.drawRegion(magnifyMask,
				boardOffsetX + (gameParts.width - magnifyMask.width >> 1) + 0,
				boardOffsetY + 8, magnifyMask.width,
				magnifyMask.height, 0, 0, 0);
		if (flag)
			drawTimer();
		drawScore();
	}

	/**
	 * Advances and draws the match or mismatch flash for this frame.
	 */
	static final void drawFlashStep()
	{
		updateFlash(false);
	}

	/**
	 * Shows the feedback flash until the phase counter first rises above 0, about 500 ms after
	 * setFlashFlags; the next call ends it. With flashMismatch set, it draws the middle third of
	 * splashImage and, unless flashEndsGame, the first third with -5. Otherwise it draws the
	 * middle third with transform 3 and, unless flashPending, +5. With flashEndsGame set, the end
	 * of the flash ends the round like a time-out.
	 */
	static final void updateFlash(boolean flag)
	{
		if (flashActive)
		{
			if (flashStartMillis == -1L)
			{
				flashStartMillis = System.currentTimeMillis();
				flashColorCode = 0;
			}
			if (flashColorCode > 0)
			{
				flashColorCode = 0;
				flashStartMillis = -1L;
				flashActive = false;
				if (flashEndsGame)
				{
					MainController.pushScreen(11);
					secondsLeft = 0;
					startMillis = -1L;
					return;
				}
			}
			else
			{
				if (System.currentTimeMillis() - flashStartMillis > 500L)
				{
					flashStartMillis = System.currentTimeMillis();
					flashColorCode++;
				}
				if ((flashColorCode & 1) == 0)
				{
					if (flashMismatch)
					{
						Canvas.drawRegion(MainController.splashImage,
								352 - MainController.splashImage.width / 3 >> 1,
								208 - MainController.splashImage.height,
								MainController.splashImage.width / 3, MainController.splashImage.height,
								MainController.splashImage.width / 3, 0, 0);
						if (!flashEndsGame)
						{
							Canvas.drawRegion(MainController.splashImage,
									176 - MainController.splashImage.width / 3, 208,
									MainController.splashImage.width / 3, MainController.splashImage.height,
									0, 0, 0);
							MainController.currentFont = MainController.fontSelected;
							Counter.value = 0;
							Canvas.textBuffer.setLength(0);
							Canvas.textBuffer.append("-5");
							Canvas.drawText(MainController.currentFont, 178,
									208 + ((MainController.splashImage.height >> 1) - MainController.currentFont.height + 4 >> 1));
							MainController.currentFont = MainController.fontNormal;
							return;
						}
					}
					else
					{
						Canvas.drawRegion(MainController.splashImage,
								352 - MainController.splashImage.width / 3 >> 1,
								208 - MainController.splashImage.height,
								MainController.splashImage.width / 3, MainController.splashImage.height,
								MainController.splashImage.width / 3, 0, 3);
						if (!flashPending)
						{
							Canvas.drawRegion(MainController.splashImage,
									176 - MainController.splashImage.width / 3, 208,
									MainController.splashImage.width / 3, MainController.splashImage.height,
									0, 0, 0);
							MainController.currentFont = MainController.fontSelected;
							Counter.value = 0;
							Canvas.textBuffer.setLength(0);
							Canvas.textBuffer.append("+5");
							Canvas.drawText(MainController.currentFont, 178,
									208 + ((MainController.splashImage.height >> 1) - MainController.currentFont.height + 4 >> 1));
							MainController.currentFont = MainController.fontNormal;
						}
					}
				}
			}
		}
	}

	/**
	 * Used for bonus catches: the third flag hides the +5 text.
	 */
	static final void setFlashModeWithHide(boolean flag, boolean flag1, boolean flag2)
	{
		setFlashFlags(flag, flag1, flag2, false);
	}

	/**
	 * Plain match or mismatch flash; the second flag selects the mismatch look.
	 */
	static final void setFlashMode(boolean flag, boolean flag1)
	{
		setFlashFlags(flag, flag1, false, false);
	}

	/**
	 * Stores the flash flags and clears its timer, so the next updateFlash call starts timing from
	 * that frame.
	 */
	static final void setFlashFlags(boolean flag, boolean flag1, boolean flag2, boolean flag3)
	{
		flashActive = flag;
		flashMismatch = flag1;
		flashPending = flag2;
		flashStartMillis = -1L;
		flashColorCode = 0;
		flashEndsGame = flag3;
	}

	// Clips the segment to the circle around (centerX, centerY) in 8-bit fixed point and draws it twice
	static final void drawShadowLine(int startX, int startY, int endX, int endY, int centerX, int centerY, int radius, int index)
	{
		lineStartX = 0;
		lineStartY = 0;
		lineEndX = 0;
		lineEndY = 0;
		// Solves |start + t * dir - center|^2 = radius^2 for t, giving quadA * t^2 + quadB * t +
		// (relXSq + relYSq - radiusSq) = 0.
		int relX = startX - centerX;
		int relY = startY - centerY;
		int radiusSq = radius * radius;
		int dirX = endX - startX;
		int dirY = endY - startY;
		int relXSq = relX * relX;
		int relYSq = relY * relY;
		int quadA = dirX * dirX + dirY * dirY;
		int quadB = 2 * (relX * dirX + relY * dirY);
		int discriminant = quadB * quadB - 4 * quadA * (relXSq + relYSq - radiusSq);
		// Nothing is drawn when the line misses the circle or only touches it.
		if (discriminant > 0 && 2 * quadA != 0)
		{
			int shift = 256;
			// Roots are scaled by 256, so t = 0 is the start of the segment and t = 256 its end.
			int near = -(quadB - MainController.isqrt(discriminant) << 8) / (2 * quadA);
			int far;
			if ((far = -(quadB + MainController.isqrt(discriminant) << 8) / (2 * quadA)) < near)
			{
				int swap = near;
				near = far;
				far = swap;
			}
			// The cases compare both roots with 0 and 256: whole segment inside, start inside, end
			// inside, entirely outside, or both crossings on the segment. For example, center
			// (176, 208), radius 50 and segment (100, 208) to (252, 208) give roots 43 and 212, so
			// the last branch draws from x 125 to x 225.
			if (near < 0 && far > shift)
			{
				lineStartX = startX;
				lineStartY = startY;
				lineEndX = endX;
				lineEndY = endY;
			}
			else if (near < 0 && far <= shift && far > 0)
			{
				lineStartX = startX;
				lineStartY = startY;
				lineEndX = startX + (far * dirX >> 8);
				lineEndY = startY + (far * dirY >> 8);
			}
			else if (far > shift && near < shift && near >= 0)
			{
				lineStartX = startX + (near * dirX >> 8);
				lineStartY = startY + (near * dirY >> 8);
				lineEndX = endX;
				lineEndY = endY;
			}
			else if (near > shift && far > shift)
			{
				return;
			}
			else if (near < 0 && far < 0)
			{
				return;
			}
			else if (far == 0 && near < 0)
			{
				return;
			}
			else if (near == shift && far > shift)
			{
				return;
			}
			else
			{
				lineStartX = startX + (near * dirX >> 8);
				lineStartY = startY + (near * dirY >> 8);
				lineEndX = startX + (far * dirX >> 8);
				lineEndY = startY + (far * dirY >> 8);
			}
			// Lines alternate between two colors by index and are drawn twice, one pixel apart, to
			// make them two pixels thick.
			int color = (index & 1) == 0 ? -7516647 : -16777216;
			Canvas.drawLine(lineStartX, lineStartY - 1, lineEndX, lineEndY - 1, color);
			Canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, color);
		}
	}

	/**
	 * Writes the bonus-play score breakdown centered on x 176, starting at y i: carried score,
	 * pairs, catches, seconds and total. A count of exactly 1 uses the singular text. Blank lines
	 * are two line heights. Returns the y below the last line.
	 */
	static final int drawSummary(int i)
	{
		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append((new StringBuffer()).append(MainController.textTable[26][0]).append(scoreCarry).toString());
		Canvas.drawText(MainController.currentFont, 176, i);
		i += 2 + MainController.currentFont.height;
		i += 2 + MainController.currentFont.height;
		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append((new StringBuffer()).append("").append(pairMatchCount).append(" X ").toString());
		if (pairMatchCount != 1)
			Canvas.textBuffer.append(MainController.textTable[103][0]);
		else
			Canvas.textBuffer.append(MainController.textTable[102][0]);
		Canvas.textBuffer.append((new StringBuffer()).append(": ").append(MainController.scaleValue(pairMatchCount * 500)).toString());
		Canvas.drawText(MainController.currentFont, 176, i);
		i += 2 + MainController.currentFont.height;
		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append((new StringBuffer()).append("").append(bonusCatchCount).append(" X ").toString());
		if (bonusCatchCount != 1)
			Canvas.textBuffer.append(MainController.textTable[105][0]);
		else
			Canvas.textBuffer.append(MainController.textTable[104][0]);
		Canvas.textBuffer.append((new StringBuffer()).append(": ").append(MainController.scaleValue(bonusCatchCount * 1000)).toString());
		Canvas.drawText(MainController.currentFont, 176, i);
		i += 2 + MainController.currentFont.height;
		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append((new StringBuffer()).append("").append(secondsLeft).append(" ").toString());
		if (secondsLeft != 1)
			Canvas.textBuffer.append(MainController.textTable[107][0]);
		else
			Canvas.textBuffer.append(MainController.textTable[106][0]);
		Canvas.textBuffer.append((new StringBuffer()).append(": ").append(secondsLeft * 100).toString());
		Canvas.drawText(MainController.currentFont, 176, i);
		i += 2 + MainController.currentFont.height;
		i += 2 + MainController.currentFont.height;
		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append(MainController.textTable[27][0]);
		Canvas.drawText(MainController.currentFont, 176, i);
		i += 2 + MainController.currentFont.height;
		Canvas.textBuffer.setLength(0);
		Canvas.textBuffer.append((new StringBuffer()).append("").append(scoreTotal).toString());
		Canvas.drawText(MainController.currentFont, 176, i);
		i += 2 + MainController.currentFont.height;
		return i;
	}

	/**
	 * Fixes the magnifier center at (140, 172). For example, imgrow = 172 / 72 = 2 and imgcol =
	 * 140 / 72 = 1, so the first call sets imgsrcx to 2 and imgsrcy to 3. The first tile is then
	 * offset by 140 - 72 - 144 = -76 horizontally and 172 - 144 - 144 = -116 vertically.
	 */
	static final void computeLayout()
	{
		imgcenter0_x = 140;
		imgcenter0_y = 172;
		imgrow = imgcenter0_y / 72;
		imgcol = imgcenter0_x / 72;
		if (imgsrcx == 0)
			imgsrcx = imgcol + 1;
		if (imgsrcy == 0)
			imgsrcy = imgrow + 1;
		imgoffx = imgcenter0_x - imgcol * 72 - 144;
		imgoffy = imgcenter0_y - imgrow * 72 - 144;
	}

	/**
	 * Callers pass cursorRow as x and cursorCol as y. With the cursor at (4, 4), drawing starts at
	 * grid cell [0][1].
	 */
	static final void drawMagnifier(Image image, int x, int y)
	{
		computeLayout();
		drawBoardTiles(image, x - imgcol - 2,
				y - imgrow - 2);
	}

	/**
	 * Draws a block of (2 * imgrow + 5) rows by (2 * imgcol + 5) columns, 9 by 7 with the fixed
	 * layout, skipping cells outside the grid. The whole block is shifted by slideStep *
	 * slideSpeed against the slide direction, up to one 72-pixel cell.
	 */
	static final void drawBoardTiles(Image image, int left, int top)
	{
		int shiftX = -1 * slideStep * slideSpeed * slideDx;
		int shiftY = -1 * slideStep * slideSpeed * slideDy;
		if (needBoardRedraw)
		{
			needBoardRedraw = false;
			for (int row = 0; row < 2 * imgrow + 1 + 4; row++)
			{
				for (int col = 0; col < 2 * imgcol + 1 + 4; col++)
				{
					if (top + row < 0
							|| top + row >= levelGrid.length
							|| left + col < 0
							|| left + col >= levelGrid[0].length)
						continue;
					int drawX = shiftX + imgoffx + col * 72;
					int drawY = shiftY + imgoffy + row * 72;
					int tile;
					// Tile types 8 to 12 reuse border tiles with a transform
					switch (tile = levelGrid[top + row][left + col] & 15)
					{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						setTileSource(tile);
						Canvas.drawRegion(image, drawX, drawY, 72, 72, tileSrcX, tileSrcY, 0);
						break;
					case 8:
						setTileSource(5);
						Canvas.drawRegion(image, drawX, drawY, 72, 72, tileSrcX, tileSrcY, 1);
						break;
					case 9:
						setTileSource(6);
						Canvas.drawRegion(image, drawX, drawY, 72, 72, tileSrcX, tileSrcY, 1);
						break;
					case 10:
						setTileSource(7);
						Canvas.drawRegion(image, drawX, drawY, 72, 72, tileSrcX, tileSrcY, 2);
						break;
					case 11:
						setTileSource(6);
						Canvas.drawRegion(image, drawX, drawY, 72, 72, tileSrcX, tileSrcY, 2);
						break;
					case 12:
						setTileSource(6);
						Canvas.drawRegion(image, drawX, drawY, 72, 72, tileSrcX, tileSrcY, 3);
						break;
					// Tile types 13 to 15 draw nothing.
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The tile sheet holds eight 72-pixel tiles per row, so tile 7 comes from (504, 0).
	 */
	static final void setTileSource(int tile)
	{
		tileSrcX = (tile & 7) * 72;
		tileSrcY = tile / 8;
		tileSrcY *= 72;
	}
}
