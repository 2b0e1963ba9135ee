/*
 * Runs a 3x3 slot mini-game as a per-frame state machine. updateScreen is called each frame: it
 * draws the current state and moves `state` forward through timed delays, mask slides and confirm
 * presses, then checkInput turns key bits into slot presses during play. loadLevelLayout fills
 * slotTypes from LevelData and picks how many type-0 ("left") and type-3 ("right") slots must be
 * hit. pressSlot and drawSlots record hits and open covers, and buildStatusText scores the turn
 * into Game.labels[34]. All state is static and shared, startLevel resets it for a new game, and
 * waitTicks and stepIndex carry over from one state to the next.
 */
package MILE;

final class MileGame
{

	static boolean hardMode = false;

	/**
	 * While true, updateScreen shows the Game.labels text panel instead of the state machine,
	 * until confirm is pressed while Game.busy is false.
	 */
	static boolean active = false;

	// state constants
	static final int STATE_INIT = 1;
	static final int STATE_INTRO = 2;
	static final int STATE_ZOOM = 3;
	static final int STATE_PLAY = 4;
	static final int STATE_REVEAL = 5;
	static final int STATE_REVEAL_STOP = 6;
	static final int STATE_STATUS = 7;
	static final int STATE_SHIFT = 8;
	static final int STATE_COUNT = 9;

	static int score = 0;
	static boolean needsRedraw = true;
	/**
	 * Lives left; buildStatusText takes one per failed turn, and STATE_STATUS only starts a new
	 * turn while this is above zero.
	 */
	static int attempts = 3;
	/**
	 * 1-based: loadLevelLayout reads LevelData.levels[levelIndex - 1].
	 */
	static int levelIndex = 1;
	/**
	 * Score as it stood before the latest award, shown in the hard-mode breakdown.
	 */
	static int savedScore = 0;
	/**
	 * Count of entries at the end of LevelData.levels that normal mode stops before; see the limit
	 * in STATE_STATUS.
	 */
	static int pendingTiles;
	/**
	 * Targets for the turn: how many type-0 (left) and type-3 (right) slots should be hit. The
	 * *Remaining pair counts down in drawSlots as such slots open.
	 */
	static int leftTotal = 0;
	static int rightTotal = 0;
	static int leftRemaining = 0;
	static int rightRemaining = 0;
	/**
	 * Turn number within a run; it shortens the hard-mode intro delay and is shown as the next
	 * turn in the status text.
	 */
	static int turnCount;

	static int state = STATE_INIT;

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
	 * Per-slot kind, row-major over the 3x3 grid: -1 empty, 0 left target, 3 right target, 1 a
	 * slot whose hit fails the turn. The values here only matter until loadLevelLayout first runs.
	 */
	static short[] slotTypes = new short[] {2, 0, -1, -1, 1, 2, 0, 1, 1};
	/**
	 * Frames of hit animation left per slot: 5 on a press, counting down every second drawSlots
	 * call.
	 */
	static short[] slotTimers = new short[9];
	/**
	 * Hit-sprite jitter, indexed by timer - 1 (0 to 4). As allocated the entries are zero.
	 */
	static short[] slotOffsetX = new short[8];
	static short[] slotOffsetY = new short[8];
	static short[] slotHits = new short[9];
	/**
	 * 0 while a slot is covered; after its hit animation it holds the thumbsImage frame (1 or 2)
	 * drawn over it.
	 */
	static short[] slotOpened = new short[9];

	/**
	 * Chooses, per background cell, which of two tile sources drawBackground uses.
	 */
	static final boolean[] tileMask = new boolean[] {true, true, false, false, true, true, true, true, false};
	static boolean[] slotFlipped = new boolean[9];
	static int pendingSlot = -1;
	/**
	 * Starts at 10, so the first slot timer step waits longer. After that it alternates 2 and 1,
	 * and timers step only on the calls where it reads 1.
	 */
	static short animCounter = 10;
	/**
	 * slideCounter, delayCounter and slideLimit are only used by updateSlots when called with
	 * advance true.
	 */
	static int slideCounter = 8;
	static int delayCounter = 10;
	static int slideLimit = 5;
	static boolean blinkOn = true;
	static short blinkTimer = 0;

	/**
	 * The mask centre moves from (originX, originY) in steps of (stepDeltaX, stepDeltaY) = (44,
	 * -52). Step 0 is (0, 208), step 4 is (176, 0), step 5 is (220, -52) and step -1 is (-44,
	 * 260).
	 */
	static int originX = 0;
	static int originY = 208;
	static int targetX = 176;
	static int targetY = 0;
	static int stepIndex = 0;
	static final int stepDeltaX = (targetX - originX) / 4;
	static final int stepDeltaY = (targetY - originY) / 4;
	static short tickSpeedA = 1;
	static short tickSpeedB = 1;
	/**
	 * Shared countdown for setStateAfterDelay. drawSlots may cut it to 5, which shortens the play
	 * phase.
	 */
	static int waitTicks = 0;

	/**
	 * Set by buildStatusText on a failed turn. They give the label line offset, the text width and
	 * the thumbs frame STATE_STATUS uses to place icons; an offset of 0 means no icon.
	 */
	static int leftLabelOffset;
	static int rightLabelOffset;
	static int leftLabelWidth;
	static int rightLabelWidth;
	static int leftFrame;
	static int rightFrame;

	/**
	 * Source cell of the small cover glyph in tilesImage for tile numbers 1 to 9 (drawSlotCovers
	 * adds 1 to the slot index).
	 */
	static final byte[] slotColumn = new byte[] {0, 0, 0, 0, 0, 0, 1, 1, 1, 1};
	static final byte[] slotRow = new byte[] {0, 3, 2, 1, 0, 0, 3, 2, 1, 0};

	MileGame()
	{
	}

	/**
	 * Also resets the advance counters that updateSlots uses.
	 */
	static final void setHardMode(boolean hard)
	{
		hardMode = hard;
		needsRedraw = true;
		delayCounter = 4;
		slideCounter = 8;
	}

	/**
	 * Spreads sprite loading across frames 5 to 11 of Game.frame, so no one frame loads
	 * everything. The null checks stop a reload if the same frame number comes round again. At
	 * frame 25 the screen is flushed and event 47 is played.
	 */
	static final void loadAssets()
	{
		Game.redraw = true;
		Game.frame++;
		Game.advance(20);
		if (tilesImage == null && Game.frame == 5)
		{
			tilesImage = Renderer.loadSprite("/g4_tiles");
		}
		if (Game.thumbsImage == null && Game.frame == 5)
		{
			Game.thumbsImage = Renderer.loadSprite("/thumbs");
		}
		if (lampImage == null && Game.frame == 5)
		{
			lampImage = Renderer.loadSprite("/g4_lamp");
		}
		if (lamp2Image == null && Game.frame == 6)
		{
			lamp2Image = Renderer.loadSprite("/g4_lamp2");
		}
		if (animsImage == null && Game.frame == 7)
		{
			animsImage = Renderer.loadSprite("/g4_anims");
		}
		if (phooeyImage == null && Game.frame == 8)
		{
			phooeyImage = Renderer.loadSprite("/g4_phooey");
		}
		if (hitImage == null && Game.frame == 9)
		{
			hitImage = Renderer.loadSprite("/g4_hit");
		}
		if (maskImage == null && Game.frame == 10)
		{
			maskImage = Renderer.loadSprite("/g4_mask");
		}
		if (starsImage == null && Game.frame == 11)
		{
			starsImage = Renderer.loadSprite("/g4_stars");
		}
		if (Game.frame == 25)
		{
			Game.redraw = true;
			Game.flush();
			Game.playEvent(47);
		}
	}

	/**
	 * Resets run state for a new game. Hard mode always uses row 1 of levelStarts/levelBonus,
	 * while normal mode uses Game.difficulty. loadLevelLayout must come after levelIndex is set,
	 * because it reads the level row.
	 */
	static final void startLevel()
	{
		Renderer.playSound(Game.sounds[0]);
		Game.menuOpen = false;
		setHardMode(hardMode);
		if (splashImage == null)
		{
			splashImage = Renderer.loadSprite("/g4_insplash");
		}
		if (Game.redraw)
		{
			Game.showScreen(3, splashImage);
		}
		active = true;
		attempts = 3;
		if (hardMode)
		{
			levelIndex = 1 + LevelData.levelStarts[1];
			pendingTiles = LevelData.levelBonus[1];
		} else
		{
			levelIndex = 1 + LevelData.levelStarts[Game.difficulty];
			pendingTiles = LevelData.levelBonus[Game.difficulty];
		}
		turnCount = 1;
		state = STATE_INIT;
		Game.roundOver = false;
		loadLevelLayout();
		savedScore = 0;
		score = 0;
		pendingSlot = -1;
		// The confirm test used throughout the file is bits 0x10010 or 0x20 of Renderer.keys. Here
		// a confirm also rewinds Game.frame and progress and clears the keys, so that press is not
		// seen again next frame.
		if ((Renderer.keys & 0x40) != 0)
		{
			Game.playEvent(71);
		}
		if ((Renderer.keys & 0x10010) != 0 || (Renderer.keys & 0x20) != 0)
		{
			Game.frame = 0;
			Game.progress = 0;
			Renderer.keys = 0;
			Game.playEvent(48);
			Game.flush();
		}
	}

	/**
	 * End-of-round screen. In normal mode menu 25 is shown the first time and menu 41 once
	 * roundFlags[3] is set; confirm plays event 36. Hard mode shows no menu and confirm plays
	 * event 71.
	 */
	static final void showRoundEnd()
	{
		if (Game.redraw)
		{
			Renderer.fillRect(0, 0, 176, 208, 0);
			Game.setOverlay(46, -1);
		}
		int messageId = 71;
		if (!hardMode)
		{
			if (!Game.roundFlags[3])
			{
				Game.setMenu(25, true, true);
			} else
			{
				Game.setMenu(41, true, true);
			}
			messageId = 36;
			Game.levelFlags[4] = true;
			Game.roundFlags[3] = true;
		}
		if ((Renderer.keys & 0x10010) != 0 || (Renderer.keys & 0x20) != 0)
		{
			Game.playEvent(messageId);
			Game.redraw = true;
			if (!hardMode)
			{
				Renderer.setSprite(Game.busyImage);
			}
		}
	}

	/**
	 * Works in two phases. A confirm calls Game.pickSlot and keeps the result in pendingSlot. In
	 * hard mode with a pending slot, each later frame shows menu 19 until Game.checkChoice
	 * accepts, which queues events 46 and 42 and clears pendingSlot. With no result, or in normal
	 * mode, event 46 plays straight away.
	 */
	static final void handleSlotPick()
	{
		if (Game.redraw)
		{
			Renderer.fillRect(0, 0, 176, 208, 0);
			Game.setOverlay(46, -1);
		}
		if (pendingSlot != -1 && hardMode)
		{
			Game.redraw = true;
			Game.setMenu(19, true, true);
			if (Game.checkChoice(Game.menuIndex, 3, pendingSlot, score))
			{
				Game.flush();
				Game.queueEvent(46);
				Game.queueEvent(42);
				pendingSlot = -1;
				Game.redraw = true;
			}
		} else
		{
			Game.setMenu(35, true, true);
			if ((Renderer.keys & 0x10010) != 0 || (Renderer.keys & 0x20) != 0)
			{
				pendingSlot = Game.pickSlot(3, score);
				if (pendingSlot == -1 || !hardMode)
				{
					Game.flush();
					Game.playEvent(46);
				}
				Game.redraw = true;
				return;
			}
		}
	}

	/**
	 * Frame driver. The usual path is INIT, INTRO, ZOOM (mask slides out), COUNT (wait for
	 * confirm), PLAY (120 ticks), REVEAL_STOP (mask slides back), REVEAL (60 ticks or confirm),
	 * SHIFT (mask slides out) and STATUS, then back to INIT for the next turn.
	 */
	static final void updateScreen()
	{
		if (active)
		{
			if (Game.redraw)
			{
				Renderer.fillRect(0, 0, 176, 208, 0);
			}
			Game.drawTextBox(Game.labels, 24, 16 + Game.fontSprite.padding, 156, 208 - ((2 * (14 + Game.fontSprite.padding))), true);
			if (!Game.busy)
			{
				Game.showPanel(24, true);
				Game.setOverlay(46, -1);
			}
			if (!Game.busy && ((Renderer.keys & 0x10010) != 0 || (Renderer.keys & 0x20) != 0))
			{
				active = false;
				Game.redraw = true;
			}
			return;
		}
		// checkInput runs after every state below, but only acts in STATE_PLAY.
		switch (state)
		{
			case STATE_INIT:
				Renderer.fillRect(0, 0, 176, 208, 0);
				setStateAfterDelay(STATE_INTRO, 10);
				TextPanel.drawAttempts(attempts, false);
				TextPanel.drawScore(score, hardMode);
				break;

			case STATE_INTRO:
				// Hard mode shortens the intro as turns go by, with a floor of 20. For example
				// turnCount 30 gives 40 - 6 = 34, and turnCount 100 gives 20.
				int delay = 40;
				if (hardMode)
				{
					delay = 40 - turnCount / 5;
				}
				if (delay < 20)
				{
					delay = 20;
				}
				drawBackground();
				updateSlots(false, false);
				setStateAfterDelay(STATE_ZOOM, delay);
				TextPanel.drawAttempts(attempts, false);
				TextPanel.drawScore(score, hardMode);
				break;

			case STATE_ZOOM:
				drawBackground();
				updateSlots(false, false);
				// stepIndex starts at 0 (reset when INTRO hands over) and reaches 5 before moving
				// on to STATE_COUNT.
				slideMask(true, STATE_COUNT);
				TextPanel.drawAttempts(attempts, false);
				TextPanel.drawScore(score, hardMode);
				break;

			case STATE_PLAY:
				Renderer.fillRect(0, 0, 176, 208, 0);
				drawSlotCovers();
				// drawSlots may lower waitTicks to 5 once a slot opens on a miss or the last
				// target opens, which ends play early.
				setStateAfterDelay(STATE_REVEAL_STOP, 120);
				drawSlots();
				TextPanel.drawAttempts(attempts, false);
				TextPanel.drawScore(score, hardMode);
				showMenuHint();
				break;

			case STATE_REVEAL:
				needsRedraw = true;
				drawBackground();
				updateSlots(false, true);
				// By now stepIndex is -1, so the mask stays parked and state stays at REVEAL; the
				// timer or a confirm moves on.
				slideMask(false, STATE_REVEAL);
				setStateAfterDelay(STATE_SHIFT, 60);
				TextPanel.drawAttempts(attempts, false);
				TextPanel.drawScore(score, hardMode);
				if ((Renderer.keys & 0x10010) != 0 || (Renderer.keys & 0x20) != 0)
				{
					state = STATE_SHIFT;
					waitTicks = 0;
					// The confirm skips the timer, which is why it must build the status text
					// itself as setStateAfterDelay would.
					buildStatusText();
				}
				showMenuHint();
				break;

			case STATE_REVEAL_STOP:
				drawBackground();
				updateSlots(false, true);
				// Steps stepIndex back from 5 down to -1, then switches to STATE_REVEAL.
				slideMask(false, STATE_REVEAL);
				TextPanel.drawAttempts(attempts, false);
				TextPanel.drawScore(score, hardMode);
				showMenuHint();
				break;

			case STATE_STATUS:
				if (Game.redraw)
				{
					Renderer.fillRect(0, 0, 176, 208, 0);
				}
				int limit;
				if (hardMode)
				{
					// Normal mode stops pendingTiles entries short of the end. For example, with
					// 30 levels and pendingTiles 5, the limit is 24.
					limit = LevelData.levels.length - 1;
				} else
				{
					limit = LevelData.levels.length - pendingTiles - 1;
				}
				if (levelIndex >= limit)
				{
					if (hardMode)
					{
						// Hard mode keeps cycling through the last levels by stepping back 5.
						// Normal mode restarts at its difficulty's first level and plays event 50.
						levelIndex -= 5;
					} else
					{
						levelIndex = 1 + LevelData.levelStarts[Game.difficulty];
						Game.playEvent(50);
						turnCount = 0;
					}
				} else
				{
					Game.setMenu(34, true, true);
					// thumbsImage holds three equal-width frames side by side.
					int frameWidth = Game.thumbsImage.width / 3;
					if (leftLabelOffset != 0)
					{
						// The tile icon sits left of the centred label at x 88 and the thumb sits
						// right of it. Both are lined up on the label's line, found from the
						// offset times the font padding.
						Renderer.drawRegion(tilesImage, (88 - (leftLabelWidth >> 1)) - 26 - Game.fontSprite.padding, (Game.fontSprite.padding >> 1) + Game.baseY() + leftLabelOffset * Game.fontSprite.padding - 10, 26, 21, 54, 96, 0);
						Renderer.drawRegion(Game.thumbsImage, 88 + (leftLabelWidth >> 1) + Game.fontSprite.padding, (Game.fontSprite.padding >> 1) + Game.baseY() + leftLabelOffset * Game.fontSprite.padding - (Game.thumbsImage.height >> 1), frameWidth, Game.thumbsImage.height, leftFrame * frameWidth, 0, 0);
					}
					if (rightLabelOffset != 0)
					{
						Renderer.drawRegion(tilesImage, (88 - (rightLabelWidth >> 1)) - 22 - Game.fontSprite.padding, (Game.fontSprite.padding >> 1) + Game.baseY() + rightLabelOffset * Game.fontSprite.padding - 16, 22, 32, 32, 96, 0);
						Renderer.drawRegion(Game.thumbsImage, 88 + (rightLabelWidth >> 1) + Game.fontSprite.padding, (Game.fontSprite.padding >> 1) + Game.baseY() + rightLabelOffset * Game.fontSprite.padding - (Game.thumbsImage.height >> 1), frameWidth, Game.thumbsImage.height, rightFrame * frameWidth, 0, 0);
					}
					Game.setOverlay(46, -1);
					if ((Renderer.keys & 0x10010) != 0 || (Renderer.keys & 0x20) != 0)
					{
						if (attempts > 0)
						{
							state = STATE_INIT;
							loadLevelLayout();
						} else
						{
							Game.playEvent(49);
						}
					}
				}
				break;

			case STATE_SHIFT:
				drawBackground();
				updateSlots(false, true);
				slideMask(true, STATE_STATUS);
				showMenuHint();
				break;

			case STATE_COUNT:
				if (Game.redraw)
				{
					// Only drawn when Game.redraw is set, so the target counts stay on screen
					// until the confirm moves to STATE_PLAY.
					Renderer.fillRect(0, 0, 176, 208, -16777216);
					drawSlotCovers();
					drawCountLabels();
				}
				Game.setOverlay(46, -1);
				if ((Renderer.keys & 0x10010) != 0 || (Renderer.keys & 0x20) != 0)
				{
					state = STATE_PLAY;
				}
				break;
		}
		checkInput(true);
	}

	static final void showMenuHint()
	{
		Game.setOverlay(-1, 29);
		if ((Renderer.keys & 0x40) != 0)
		{
			Game.queueEvent(74);
		}
	}

	/**
	 * Only the first matching key mask per frame presses a slot. Slot 4, the centre, has no key;
	 * `wait` is not read.
	 */
	static final void checkInput(boolean wait)
	{
		if (state == STATE_PLAY)
		{
			if ((Renderer.keys & 0x1000) != 0)
			{
				pressSlot(0);
				return;
			}
			if ((Renderer.keys & 0x2001) != 0)
			{
				pressSlot(1);
				return;
			}
			if ((Renderer.keys & 0x4000) != 0)
			{
				pressSlot(2);
				return;
			}
			if ((Renderer.keys & 0x8004) != 0)
			{
				pressSlot(3);
				return;
			}
			if ((Renderer.keys & 0x20008) != 0)
			{
				pressSlot(5);
				return;
			}
			if ((Renderer.keys & 0x40000) != 0)
			{
				pressSlot(6);
				return;
			}
			if ((Renderer.keys & 0x80002) != 0)
			{
				pressSlot(7);
				return;
			}
			if ((Renderer.keys & 0x100000) != 0)
			{
				pressSlot(8);
			}
		}
	}

	static final void pressSlot(int slot)
	{
		// Empty slots and slots whose cover has already opened ignore presses. A press while the
		// hit timer still runs restarts it and counts another hit.
		if (slotTypes[slot] == -1 || slotOpened[slot] != 0)
		{
			return;
		}
		slotTimers[slot] = 5;
		slotHits[slot]++;
		Renderer.playSound(Game.sounds[1], 1);
		// When Game.randomInt(10) is below 5 the taller hit frame is used; the flag is never
		// cleared here, only by resetSlots.
		if (Game.randomInt(10) < 5)
		{
			slotFlipped[slot] = true;
		}
	}

	static final void drawHud()
	{
		if (Game.redraw)
		{
			Renderer.fillRect(0, 0, 176, 208, 0);
			Game.setOverlay(46, -1);
		}
		int y = Game.baseY();
		Game.drawPanel(Game.levelCount(), y);
		Game.drawLabel(88, y, 3);
		if ((Renderer.keys & 0x10010) != 0 || (Renderer.keys & 0x20) != 0)
		{
			Game.renderLabels();
		}
	}

	/**
	 * When needsRedraw is false it only clears the screen. Otherwise it draws the 3x3 cells of 48
	 * px from (16, 32), the top and bottom bars, and the side strips. The right strips reuse the
	 * left sources with transform 1.
	 */
	static final void drawBackground()
	{
		if (!needsRedraw)
		{
			Renderer.fillRect(0, 0, 176, 208, 0);
			return;
		}
		for (int dy = -1; dy < 2; dy++)
		{
			for (int dx = -1; dx < 2; dx++)
			{
				if (tileMask[(dy + 1) * 3 + (dx + 1)])
				{
					Renderer.drawRegion(tilesImage, 64 + dx * 48, 80 + dy * 48, 48, 48, 32, 0, 0);
				} else
				{
					Renderer.drawRegion(tilesImage, 64 + dx * 48, 80 + dy * 48, 48, 48, 32, 48, 0);
				}
			}
		}
		Renderer.drawRegion(tilesImage, 0, 0, 88, 32, 80, 0, 0);
		Renderer.drawRegion(tilesImage, 88, 0, 88, 32, 80, 32, 0);
		Renderer.drawRegion(tilesImage, 0, 176, 88, 32, 80, 64, 0);
		Renderer.drawRegion(tilesImage, 88, 176, 88, 32, 80, 96, 0);
		Renderer.drawRegion(tilesImage, 0, 0, 16, 104, 0, 0, 0);
		Renderer.drawRegion(tilesImage, 0, 104, 16, 104, 16, 0, 0);
		Renderer.drawRegion(tilesImage, 160, 0, 16, 104, 0, 0, 1);
		Renderer.drawRegion(tilesImage, 160, 104, 16, 104, 16, 0, 1);
	}

	/**
	 * Draws lamp2 at x 146 and the lower half of lampImage to its left, except during play.
	 */
	static final void drawLamps()
	{
		if (state == STATE_PLAY)
		{
			return;
		}
		if (needsRedraw)
		{
			Renderer.drawRegion(lamp2Image, 146, 0, lamp2Image.width, lamp2Image.height, 0, 0, 0);
			int lampFrame = needsRedraw ? 1 : 0;
			Renderer.drawRegion(lampImage, 146 - lampImage.width, 0, lampImage.width, lampImage.height >> 1, 0, lampFrame * (lampImage.height >> 1), 0);
		}
	}

	/**
	 * Draws the hit sprite over each slot whose timer runs, centred on (44 * (col + 1), 52 * (row
	 * + 1)). When a timer reaches 0 the cover opens. A target slot gets frame 2 while its side
	 * still has targets left, and frame 1 otherwise; other kinds get frame 1.
	 */
	static final void drawSlots()
	{
		for (int slot = 0; slot < slotTimers.length; slot++)
		{
			int timer;
			if ((timer = slotTimers[slot]) == 0)
			{
				continue;
			}
			timer--;
			int col = slot % 3;
			int row = slot / 3;
			int x = 44 * (col + 1);
			int y = 52 * (row + 1);
			int h;
			int srcY;
			if (slotFlipped[slot])
			{
				h = 41;
				srcY = 0;
			} else
			{
				h = 31;
				srcY = 41;
			}
			Renderer.drawRegion(hitImage, x - 20 + slotOffsetX[timer], y - (h >> 1) + slotOffsetY[timer], 41, h, 0, srcY, 0);
			if (animCounter == 1)
			{
				slotTimers[slot] = (short) timer;
				if (timer == 0)
				{
					int frame = 1;
					if (slotTypes[slot] == 0)
					{
						if (leftRemaining > 0)
						{
							leftRemaining--;
							frame = 2;
						} else
						{
							frame = 1;
						}
					}
					if (slotTypes[slot] == 3)
					{
						if (rightRemaining > 0)
						{
							rightRemaining--;
							frame = 2;
						} else
						{
							frame = 1;
						}
					}
					slotOpened[slot] = (short) frame;
					// A frame-1 opening, or finding the last target, caps the shared play
					// countdown at 5 ticks.
					if ((frame == 1 || (rightRemaining == 0 && leftRemaining == 0)) && waitTicks > 5)
					{
						waitTicks = 5;
					}
				}
			}
		}
		// Pre-decrement, then wrap to 2 at zero, so animCounter reads 2, 1, 2, 1 and timers step
		// every second call.
		animCounter = --animCounter <= 0 ? (short) 2 : animCounter;
	}

	/**
	 * Draws the creature sprite for each non-empty slot. Its row in animsImage is set by grid row:
	 * 0 top, 1 middle (slot 3 mirrored), 2 bottom. Its column is set by type, and row 3 plus a
	 * blinking star overlay is used for hit slots when showBonus is set. Cell centres are x
	 * 40/88/136 and y 46/94/142.
	 */
	static final void updateSlots(boolean advance, boolean showBonus)
	{
		if (advance && delayCounter == 1)
		{
			// With advance set, every 4th call steps slideCounter down from 8. Once it passes
			// -slideLimit (-5), it resets and returns to STATE_INTRO.
			if (--slideCounter < -slideLimit)
			{
				slideCounter = 8;
				state = STATE_INTRO;
			}
			delayCounter = 4;
		}
		delayCounter = delayCounter == 0 ? 0 : --delayCounter;
		for (int row = 0; row < 3; row++)
		{
			for (int col = 0; col < 3; col++)
			{
				int flip = 0;
				int frame = 0;
				int cx = 88 + (col - 1) * 48;
				int cy = 104 + (row - 1) * 48 - 10;
				int slot = 3 * row + col;
				short type = slotTypes[slot];
				switch (slot)
				{
					case 0:
						frame = 0;
						break;

					case 1:
						frame = 0;
						break;

					case 2:
						frame = 0;
						break;

					case 3:
						frame = 1;
						flip = 1;
						break;

					case 5:
						frame = 1;
						break;

					case 6:
						frame = 2;
						break;

					case 7:
						frame = 2;
						break;

					case 8:
						frame = 2;
						break;

					default:
						break;
				}
				if (slot != 4 && needsRedraw && type != -1)
				{
					if (showBonus && slotHits[slot] != 0)
					{
						frame = 3;
					}
					Renderer.drawRegion(animsImage, (cx - 32) + 0, (cy - 32) + 0, 64, 64, type * 64, frame * 64, flip);
					if (showBonus && slotHits[slot] != 0)
					{
						int flipOffset = 0;
						if (!blinkOn)
						{
							flipOffset = 1;
						}
						Renderer.drawRegion(starsImage, (cx - (starsImage.width >> 1)) + 0, cy - (starsImage.height >> 0) + 0, starsImage.width, starsImage.height >> 1, 0, flipOffset * (starsImage.height >> 1), 0);
					}
				}
				// The centre cell, slot 4, never holds a type and always shows phooeyImage.
				if (slot == 4 && needsRedraw)
				{
					Renderer.drawRegion(phooeyImage, cx - 32, cy - 32, 64, 64, 0, 0, 0);
				}
				// Lamps are drawn after slot 6, so slots 7 and 8 paint over them.
				if (col == 0 && row == 2)
				{
					drawLamps();
				}
			}

		}

		// blinkTimer runs 5 down to 0 and wraps after -1, so blinkOn flips once every 6 calls.
		if (--blinkTimer < 0)
		{
			blinkTimer = 5;
		}
		if (blinkTimer == 1)
		{
			blinkOn = !blinkOn;
		}
	}

	/**
	 * Draws the mask at the current step and fills the strips below and left of it. Forward steps
	 * stepIndex up until it passes 4; backward steps it down until it passes 0. The call after the
	 * last step sets nextState, leaving stepIndex at 5 or -1.
	 */
	static final void slideMask(boolean forward, int nextState)
	{
		int cx = originX + stepIndex * stepDeltaX;
		int cy = originY + stepIndex * stepDeltaY;
		int left = cx - (maskImage.width >> 1);
		int bottom = cy + (maskImage.height >> 1);
		Renderer.drawRegion(maskImage, cx - (maskImage.width >> 1), cy - (maskImage.height >> 1), maskImage.width, maskImage.height, 0, 0, 0);
		if (bottom < 208)
		{
			Renderer.fillRect(0, bottom, 176, 208, -16777216);
		}
		if (left > 0)
		{
			Renderer.fillRect(0, 0, left, 208, -16777216);
		}
		if (forward)
		{
			if (stepIndex <= 4)
			{
				stepIndex++;
				return;
			}
			state = nextState;
			return;
		}
		if (stepIndex >= 0)
		{
			stepIndex--;
			return;
		}
		state = nextState;
	}

	/**
	 * Loads `delay` into waitTicks only when no countdown is running, then counts down one per
	 * call. With delay 10, the switch happens on the 9th call. Some targets get extra setup as
	 * they are entered.
	 */
	static final void setStateAfterDelay(int nextState, int delay)
	{
		if (waitTicks <= 0)
		{
			waitTicks = delay;
		}
		if (--waitTicks <= 1)
		{
			Game.redraw = true;
			state = nextState;
			waitTicks = 0;
			switch (nextState)
			{
				case STATE_INIT:
					needsRedraw = true;
					delayCounter = 4;
					return;

				case STATE_ZOOM:
					resetSlots(true);
					stepIndex = 0;
					return;

				case STATE_STATUS:
					// fall through
				case STATE_SHIFT:
					buildStatusText();
					break;
			}
		}
	}

	/**
	 * The level row is read as {type-1 count, type-0 count, type-3 count}. Target counts are the
	 * type-0 and type-3 counts less a random amount, clamped to 0, with at least one target kept.
	 * For example, with zeros 1 and threes 0, if both draws give 1, the totals become 0 and 0, so
	 * leftTotal is forced to 1.
	 */
	static final void loadLevelLayout()
	{
		int ones = LevelData.levels[levelIndex - 1][0];
		int zeros = LevelData.levels[levelIndex - 1][1];
		int threes = LevelData.levels[levelIndex - 1][2];
		resetSlots(false);
		for (int i = 0; i < zeros; i++)
		{
			placeSlot((short) 0);
		}
		for (int i = 0; i < threes; i++)
		{
			placeSlot((short) 3);
		}
		for (int i = 0; i < ones; i++)
		{
			placeSlot((short) 1);
		}
		Game.randomInt(4);
		leftTotal = zeros - Game.randomInt(2);
		rightTotal = threes - Game.randomInt(2);
		if (leftTotal < 0)
		{
			leftTotal = 0;
		}
		if (rightTotal < 0)
		{
			rightTotal = 0;
		}
		if (leftTotal <= 0 && rightTotal <= 0)
		{
			if (zeros != 0)
			{
				leftTotal = 1;
				rightTotal = 0;
			} else
			{
				rightTotal = 1;
				leftTotal = 0;
			}
		}
		leftRemaining = leftTotal;
		rightRemaining = rightTotal;
	}

	/**
	 * Keeps drawing random slots, skipping the centre, until one is empty. Each call needs a free
	 * non-centre slot to end, so a level row can place at most 8 slots in all.
	 */
	static final void placeSlot(short type)
	{
		int placed = 0;
		int tries = 0;
		while (placed == 0)
		{
			tries++;
			int choice;
			if ((choice = Game.randomInt(slotTypes.length)) == 4)
				continue;
			if (slotTypes[choice] == -1)
			{
				slotTypes[choice] = type;
				placed = 1;
			}
			if (tries % 1000 == 0)
			{
			}
		}
	}

	/**
	 * ZOOM passes true, so the turn's layout stays while hits and covers are cleared;
	 * loadLevelLayout passes false to empty the grid first.
	 */
	static final void resetSlots(boolean keepTypes)
	{
		for (int i = 0; i < slotTimers.length; i++)
		{
			slotTimers[i] = 0;
			slotHits[i] = 0;
			slotOpened[i] = 0;
			slotFlipped[i] = false;
			if (!keepTypes)
			{
				slotTypes[i] = -1;
			}
		}
	}

	/**
	 * A turn succeeds only when the hit counts of type-0 and type-3 slots equal leftTotal and
	 * rightTotal exactly, and no type-1 slot was hit. Success adds total * Game.random(1000) to
	 * the score, so 3 hits with 250 add 750. It then moves to the next level and turn; a failure
	 * costs an attempt and lists the missed counts.
	 */
	static final void buildStatusText()
	{
		for (int i = 0; i < Game.labels[34].length; i++)
		{
			Game.labels[34][i] = "";
		}
		countSlots();
		int total = revealedRightCount + revealedLeftCount;
		savedScore = score;
		int lines = 0;
		rightLabelOffset = 0;
		leftLabelOffset = 0;
		if (leftTotal == revealedLeftCount && rightTotal == revealedRightCount && bonusSlots == 0)
		{
			int multiplier = Game.random(1000);
			score += total * multiplier;
			Game.labels[34][lines++] = "";
			Renderer.textBuffer.setLength(0);
			Renderer.textBuffer.append(Game.texts[99][0]);
			Game.labels[34][lines++] = Renderer.textBuffer.toString();
			Game.labels[34][lines++] = "";
			if (hardMode)
			{
				Renderer.textBuffer.setLength(0);
				Renderer.textBuffer.append(Game.texts[26][0]);
				Renderer.textBuffer.append(" " + savedScore);
				Game.labels[34][lines++] = Renderer.textBuffer.toString();
				Game.labels[34][lines++] = "";
				Renderer.textBuffer.setLength(0);
				Renderer.textBuffer.append(Game.texts[96][0]);
				Renderer.textBuffer.append(" " + total + " X " + multiplier);
				Game.labels[34][lines++] = Renderer.textBuffer.toString();
				Game.labels[34][lines++] = "";
				Renderer.textBuffer.setLength(0);
				Renderer.textBuffer.append(Game.texts[27][0]);
				Renderer.textBuffer.append(" " + score);
				Game.labels[34][lines++] = Renderer.textBuffer.toString();
				Game.labels[34][lines++] = "";
				Renderer.textBuffer.setLength(0);
			}
			Renderer.textBuffer.setLength(0);
			Renderer.textBuffer.append(Game.texts[108][0]);
			Game.labels[34][lines++] = Renderer.textBuffer.toString();
			Renderer.textBuffer.setLength(0);
			Renderer.textBuffer.append(Game.texts[21][0]);
			Renderer.textBuffer.append(" " + (turnCount + 1));
			Game.labels[34][lines++] = Renderer.textBuffer.toString();
			Game.labels[34][lines++] = "";
			levelIndex++;
			turnCount++;
		} else
		{
			attempts--;
			Renderer.textBuffer.setLength(0);
			Renderer.textBuffer.append(Game.texts[101][0]);
			Game.labels[34][lines++] = "";
			Game.labels[34][lines++] = Renderer.textBuffer.toString();
			Game.labels[34][lines++] = "";
			if (leftTotal != revealedLeftCount && leftTotal != 0)
			{
				Game.labels[34][lines++] = "";
				Renderer.textBuffer.setLength(0);
				Renderer.textBuffer.append("X " + leftTotal);
				leftLabelOffset = 4;
				leftLabelWidth = Renderer.measureText(Game.font);
				leftFrame = 1;
				Game.labels[34][lines++] = Renderer.textBuffer.toString();
				Game.labels[34][lines++] = "";
			}
			if (rightTotal != revealedRightCount && rightTotal != 0)
			{
				Game.labels[34][lines++] = "";
				Renderer.textBuffer.setLength(0);
				Renderer.textBuffer.append("X " + rightTotal);
				// STATE_STATUS turns this line index into the icon's y position, which is why it
				// is recorded before the line is added.
				rightLabelOffset = lines;
				rightLabelWidth = Renderer.measureText(Game.font);
				rightFrame = 1;
				Game.labels[34][lines++] = Renderer.textBuffer.toString();
				Game.labels[34][lines++] = "";
			}
			if (bonusSlots != 0)
			{
				Game.labels[34][lines++] = "";
				Renderer.textBuffer.setLength(0);
				Renderer.textBuffer.append(Game.texts[97][0]);
				Game.labels[34][lines++] = Renderer.textBuffer.toString();
			}
			if (attempts > 0)
			{
				Game.labels[34][lines++] = "";
				Renderer.textBuffer.setLength(0);
				Renderer.textBuffer.append(Game.texts[98][0]);
				Renderer.textBuffer.append(attempts);
				Game.labels[34][lines++] = Renderer.textBuffer.toString();
			}
		}
		// Blanks the leftover lines up to index 13, so stale text from a longer earlier status
		// does not remain.
		if (lines < 15)
		{
			for (int pad = 0; pad < (15 - lines) - 1; pad++)
			{
				Game.labels[34][lines + pad] = "";
			}
		}
		Game.flush();
	}

	/**
	 * For each of tiles 1 to 9 except the centre (5): a filled cell, with a cover glyph while
	 * closed, or the thumbs frame stored in slotOpened once the slot has opened.
	 */
	static final void drawSlotCovers()
	{
		int frameWidth = Game.thumbsImage.width / 3;
		for (int dy = -1; dy < 2; dy++)
		{
			for (int dx = -1; dx < 2; dx++)
			{
				int oy = dy * (16 * 3);
				int ox = dx * (16 * 3);
				int tile;
				if ((tile = (dy + 1) * 3 + (dx + 1) + 1) != 5)
				{
					Renderer.fillRect(65 + ox, 81 + oy, 16 * 3 - 2, 16 * 3 - 2, 3355443);
					if (slotOpened[tile - 1] == 0)
					{
						Renderer.drawRegion(tilesImage, (88 + ox) - 2, (104 + oy) - 3, 5, 6, 0 + (slotColumn[tile] * 5), 104 + (slotRow[tile] * 6), 0);
					}
				}
				if (slotOpened[tile - 1] != 0)
				{
					Renderer.drawRegion(Game.thumbsImage, ((((16 * 3) - frameWidth) >> 1) + 64) + ox, ((((16 * 3) - Game.thumbsImage.height) >> 1) + 80) + oy, frameWidth, Game.thumbsImage.height, slotOpened[tile - 1] * frameWidth, 0, 0);
				}
			}
		}
	}

	static int slotsCount = 0;
	static int bonusSlots = 0;
	static int revealedRightCount = 0;
	static int revealedLeftCount = 0;

	/**
	 * Tallies hit type-0 and type-3 slots and hit type-1 slots for buildStatusText; slotsCount
	 * counts all target slots, hit or not.
	 */
	static final void countSlots()
	{
		slotsCount = 0;
		bonusSlots = 0;
		revealedRightCount = 0;
		revealedLeftCount = 0;
		for (int i = 0; i < slotTypes.length; i++)
		{
			short type = slotTypes[i];
			short hits = slotHits[i];
			if (type == 0)
			{
				if (hits != 0)
				{
					revealedLeftCount++;
				}
				slotsCount++;
				continue;
			}
			if (type == 3)
			{
				if (hits != 0)
				{
					revealedRightCount++;
				}
				slotsCount++;
				continue;
			}
			if (type == 1 && hits != 0)
			{
				bonusSlots++;
			}
		}
	}

	/**
	 * Lists each non-zero target count as "X n" beside its tile icon, starting at Game.menuIndex
	 * and moving down 29 px for the second entry.
	 */
	static final void drawCountLabels()
	{
		Game.setMenu(36, true, true);
		int y = Game.menuIndex;
		if (leftTotal != 0)
		{
			Config.value = 0;
			Renderer.textBuffer.setLength(0);
			Renderer.textBuffer.append("X " + leftTotal);
			Renderer.drawSprite(Game.fontSprite, 88, y);
			Renderer.drawRegion(tilesImage, 62 - Game.fontSprite.padding, y - 10, 26, 21, 54, 96, 0);
			y += 29;
		}
		if (rightTotal != 0)
		{
			Renderer.textBuffer.setLength(0);
			Renderer.textBuffer.append("X " + rightTotal);
			Renderer.drawSprite(Game.fontSprite, 88, y);
			Renderer.drawRegion(tilesImage, 66 - Game.fontSprite.padding, y - 16, 22, 32, 32, 96, 0);
		}
	}

}
