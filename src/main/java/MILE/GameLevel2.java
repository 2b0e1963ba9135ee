/*
 * Runs one level of a game where the player steps between rows of tiles and sideways across them
 * while objects slide along lanes, scoring pickups, riding objects over tile codes 7 and 8, and
 * spending one countdown on a failure or a strike. All state sits in static fields that every
 * method reads and writes. loadAssetsStep loads images and level data over many calls, and
 * beginLevel resets the counters. Each game frame in updateEnding runs refreshRow, updateMovement,
 * drawThief, updateObjects, updateStateChoice and drawPopups in that order, so a move chosen at
 * the end of one frame is animated in the next.
 */
package MILE;

import java.io.DataInputStream;
import java.io.InputStream;

final class GameLevel2 {

	/**
	 * Selects the bonus data block and row set; in bonus mode, clearing the last stage loops back
	 * to stage 1.
	 */
	static boolean bonusMode = false;
	/**
	 * True while updateEnding shows the opening text; beginLevel sets it and a confirm key clears
	 * it.
	 */
	static boolean finishing = false;
	static int score = 0;
	/**
	 * One-based: levelRows is indexed by stage directly while levelData uses stage - 1, and
	 * refreshRow reads levelRows[stage - 1], so stage must stay at least 1.
	 */
	static int stage = 1;
	/**
	 * difficulty shifts object speeds in adjustByDifficulty and in bonus mode rises by one per
	 * loop up to 3; countdown starts at 3 and reaching 0 in tickCountdown ends the level.
	 */
	static int difficulty, countdown;
	/**
	 * Vertical offset added to every draw call; hit boxes do not use it.
	 */
	static int offsetY = 0;
	/**
	 * Player centre; the 63 by 63 sprite is drawn 31 px up and left of it.
	 */
	static int playerX = 176;
	static int playerY = 264;
	static Bitmap tilesImage;
	static Bitmap animsImage;
	static Bitmap objectsImage;
	static Bitmap thiefImage;
	/**
	 * Objects per stage, each five shorts: type, speed code, x, lane and facing (-1, 0 or 1); lane
	 * times 24 gives its y.
	 */
	static short[][][] levelData;
	/**
	 * Tile code per screen row for each stage; one code fills a whole 48 px row.
	 */
	static short[][] levelRows;

	// ITEMS
	static int selectedItem = -1;

	/**
	 * Picks the sprite row for type 4 objects; updateObjects resets it to 0 every frame.
	 */
	static int slotIndex = 0;
	/**
	 * Set by updateObjects when an object lies in the band just above the player (blockedLeft) or
	 * just below (blockedRight); updateStateChoice then refuses a step up or down.
	 */
	static boolean blockedLeft;
	static boolean blockedRight;
	/**
	 * X of the first tile column; initLevel sets -40, so nine 48 px tiles span -40 to 392.
	 */
	static int barOffsetX = 0;
	/**
	 * Movement state: 0 idle, 1 and 5 step up, 2 and 6 step down, 3 and 4 step left and right, 7
	 * failure animation, 8 riding an object, 9 and 10 struck; 5 and 6 are chosen when tile 7 or 8
	 * is involved.
	 */
	static int state = 0;
	/**
	 * lastState holds the state as the frame began; delayTicks counts game frames until the next
	 * animation frame and is decremented in drawPlayer.
	 */
	static int lastState, animFrame = 0, delayTicks = 0;
	/**
	 * Step displacement, rebuilt by updateMovement each frame in animation units and then
	 * multiplied by 12 to get pixels.
	 */
	static int offsetX = 0;
	static int moveY = 0;
	/**
	 * Cell in animsImage, which holds three cells per row.
	 */
	static int frame = 3;
	static int flip = 0;
	/**
	 * Index, in the current stage's objects, of the one ridden in state 8.
	 */
	static int targetIndex = 0;
	/**
	 * True while the struck animation runs; drawPlayer then adds the star overlay.
	 */
	static boolean dashing = false;

	//THIEF
	static int thiefX, thiefY;
	/**
	 * thiefAnimState counts down calls to drawThief before the next frame advance; thiefFrame
	 * indexes LevelData.thiefAnim.
	 */
	static short thiefAnimState = 0, thiefFrame = 0;
	/**
	 * Three score popups, each [remaining life, x, y]; life 0 marks a free slot.
	 */
	static short[][] popupList = new short[3][3];

	/**
	 * Reads ten levels of objects from /numbers.dat, each a row count followed by that many
	 * five-short records; the bonus set starts 580 bytes in. The x field is scaled by a factor
	 * picked from the type field, e.g. type 2 with stored x 3 becomes 231; types outside 0 to 4
	 * keep the raw value. Every value is also echoed to standard output.
	 */
	static final short[][][] loadLevelData(boolean bonus) {
		int startOffset = 0, levelCount = 0, maxLevels;
		short[][][] levelData;

		if (bonus) startOffset = 580;
		maxLevels = 10;
		levelData = new short[maxLevels][][];

		InputStream stream = null;
		// Any read failure ends parsing; levels not yet read stay null in the returned array.
		try {
			stream = MainCanvas.openResource("/numbers.dat");
			DataInputStream data = new DataInputStream(stream);
			data.skipBytes(startOffset);

			for (int i = 0; i < maxLevels; i++) {
				short rows = data.readShort();
				short[][] levelRows = new short[rows][5];

				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < 5; col++) {
						short value = data.readShort();

						// Column 0 of this row was stored on an earlier pass of the col loop, so
						// the switch sees the type.
						if (col == 2) {
							switch (levelRows[row][0]) {
								case 0: value = (short)(value * 96); break;
								case 1: value = (short)(value * 97); break;
								case 2: value = (short)(value * 77); break;
								case 3: value = (short)(value * 117); break;
								case 4: value = (short)(value * 73); break;
							}
						}

						levelRows[row][col] = value;
						System.out.print(" " + value);
					}
				}

				levelData[i] = levelRows;
			}
		} catch (Exception ex) {}
		// Closed in its own try, so a close failure, including one on a stream that never opened,
		// leaves the result as is.
		try {
			stream.close();
		} catch (Exception ex) {}

		return levelData;
	}

	/**
	 * Picks the row set and difficulty, puts the player and tile bar at their start and returns
	 * the thief to its start; bonus mode always starts at difficulty 1.
	 */
	static final void initLevel(boolean bonus) {

		bonusMode = bonus;

		if (bonusMode) {
			levelRows = LevelData.bonusRows;
			difficulty = 1;
		} else {
			levelRows = LevelData.normalRows;
			difficulty = MainController.scaleMode;
		}

		playerX = 176;
		playerY = 252;
		barOffsetX = -40;

		resetThief();
	}

	/**
	 * Called once per frame while loading: each call advances progressStep by one and does at most
	 * the work keyed to that step, drawing the bar meanwhile. Images load only while still null,
	 * so later levels reuse them, but level data is reparsed at step 12 from the current
	 * bonusMode, which must already be set. At step 25 it moves to screen 52.
	 */
	static final void loadAssetsStep() {
		MainController.needsRedraw = true;
		MainController.progressStep++;
		MainController.drawLoadingBar(20);

		if (MainController.progressStep == 2) MainController.loadCommonResources();
		if (MainController.progressStep == 2) MainController.loadCommonResources();

		if (tilesImage == null && MainController.progressStep == 5) tilesImage = MainCanvas.loadImage("/g5_tiles_big");
		if (animsImage == null && MainController.progressStep == 6) animsImage = MainCanvas.loadImage("/g5_anims_big");
		if (objectsImage == null && MainController.progressStep == 7) objectsImage = MainCanvas.loadImage("/g5_obj_big");
		if (thiefImage == null && MainController.progressStep == 8) thiefImage = MainCanvas.loadImage("/g5_thief_big");
		if (GameLevel.starsImage == null && MainController.progressStep == 9) GameLevel.starsImage = MainCanvas.loadImage("/g2_stars_very_big");
		if (MainController.soundTracks[1] == null && MainController.progressStep == 12) MainController.soundTracks[1] = MainCanvas.loadSound(LevelData.soundFiles[1]);
		if (MainController.progressStep == 12) levelData = loadLevelData(bonusMode);

		if (MainController.progressStep == 25) {
			MainController.resetTextState();
			MainController.setScreen(52);
		}
	}


	/**
	 * Resets stage, countdown, score and animation to a fresh start, returns player and thief to
	 * their spots and switches to screen 53 with the opening text pending.
	 */
	static final void beginLevel() {
		MainCanvas.stopSound(MainController.soundTracks[0]);
		MainController.startSoundPlayed = false;
		initLevel(bonusMode);
		// updateEnding shows the opening text while this is true.
		finishing = true;
		stage = 1;
		countdown = 3;
		score = 0;
		state = 0;
		frame = 3;
		animFrame = 0;
		MainController.stateChanged = false;

		if ((MainCanvas.keysPressed & 0x40) != 0) MainController.setScreen(71);

		MainController.progressStep = 0;
		MainController.animFrame = 0;
		MainController.prepareLevel();
		resetPosition();
		// Drops pending presses so the key that started the level is not read again by the opening
		// text.
		MainCanvas.keysPressed = 0;
		MainController.resetTextState();
		MainController.setScreen(53);
		offsetY = 0;
	}


	/**
	 * Draws the scene behind text 23 until levelCleared[4] is set and text 42 afterwards, with no
	 * text in bonus mode. A confirm key marks the level cleared, pushes screen 71 when scaleMode
	 * is 3 or 59 otherwise, then 44, and saves the record outside bonus mode.
	 */
	static final void updateMenu() {
		if (MainController.needsRedraw) {
			refreshRow();
			drawThief();
			drawPlayer();
			MainController.drawSoftKeys(46, -1);
		}
		int textProgress = 0;

		if (!bonusMode) {
			if (!MainController.levelCleared[4]) {
				MainController.layoutText(MainController.dialogText, 23, 16 + MainController.currentFont.lineHeight, 332, 416 - 2 * (14 + MainController.currentFont.lineHeight), true);
				MainController.drawText(23, true);
			} else {
				MainController.layoutText(MainController.dialogText, 42, 16 + MainController.currentFont.lineHeight, 332, 416 - 2 * (14 + MainController.currentFont.lineHeight), true);
				MainController.drawText(42, true);
			}
		}

		if ((MainCanvas.keysPressed & 0x10010) != 0 || (MainCanvas.keysPressed & 0x20) != 0) {
			MainController.levelCleared[4] = true;

			if (MainController.scaleMode == 3) MainController.pushScreen(71);
			else MainController.pushScreen(59);

			MainController.pushScreen(44);
			MainController.needsRedraw = true;

			if (!bonusMode) MainCanvas.saveRecord(MainController.recordStoreName);
		}
	}


	/**
	 * Two phases: while no item is chosen, or outside bonus mode, it shows text 37 and a confirm
	 * key asks chooseItem for an item against the score; in bonus mode with an item chosen it
	 * shows the item dialog each frame until that returns true, then pushes screens 51 and 43 and
	 * clears the choice.
	 */
	static final void updateItemSelect() {
		if (MainController.needsRedraw) {
			refreshRow();
			MainController.drawSoftKeys(46, -1);
		}

		if (selectedItem == -1 || !bonusMode) {
			MainController.layoutText(MainController.dialogText, 37, 16 + MainController.currentFont.lineHeight, 332, 416 - 2 * (14 + MainController.currentFont.lineHeight), true);
			MainController.drawText(37, true);

			if ((MainCanvas.keysPressed & 0x10010) != 0 || (MainCanvas.keysPressed & 0x20) != 0) {

				selectedItem = MainController.chooseItem(4, score);

				if (selectedItem == -1 || !bonusMode) {
					MainController.resetTextState();
					MainController.setScreen(51);
				}

				MainController.needsRedraw = true;
			}
		} else {
			MainController.needsRedraw = true;
			MainController.drawFrame(19, true, true);

			if (MainController.showItemDialog(MainController.textBottomY, 4, selectedItem, score)) {
				MainController.resetTextState();
				MainController.pushScreen(51);
				MainController.pushScreen(43);
				selectedItem = -1;
				MainController.needsRedraw = true;
			}
		}
	}


	/**
	 * Shows opening text 22 until a confirm key arrives while textDone is false, then runs the
	 * game frame with the HUD drawn last.
	 */
	static final void updateEnding() {
		if (finishing) {
			if (MainController.needsRedraw) {
				refreshRow();
				drawPlayer();
			}
			int textProgress = 0;
			MainController.layoutText(MainController.dialogText, 22, 16 + MainController.currentFont.lineHeight, 332, 416 - 2 * (14 + MainController.currentFont.lineHeight), true);
			MainController.drawText(22, true);
			MainController.drawSoftKeys(46, -1);

			if (!MainController.textDone && ((MainCanvas.keysPressed & 0x10010) != 0 || (MainCanvas.keysPressed & 0x20) != 0)) {
				finishing = false;
				MainController.needsRedraw = true;
			}
		} else {
			// Saved before updateMovement so updateObjects can still see that a sideways step was
			// under way on the frame it ends.
			lastState = state;
			refreshRow();
			updateMovement();
			drawThief();
			updateObjects();
			updateStateChoice(true);
			drawPopups();
			GameScreen.drawScoreBox(countdown, false);
			GameScreen.drawNumber(score, bonusMode);
			MainController.drawSoftKeys(-1, 29);
		}
	}

	/**
	 * Starts a move from held keys, only while idle (0) or riding (8). Up keys give state 1, or 5
	 * when the row above or the current row holds tile 7 or 8; down keys give 2 or 6 by the same
	 * test; each needs that row to exist and no object blocking it.
	 */
	static final void updateStateChoice(boolean bool) {
		// Key bit 0x40 pushes screen 74 in any state.
		if ((MainCanvas.keysPressed & 0x40) != 0) MainController.pushScreen(74);

		if (state == 0 || state == 8) {
			int target = tileAt(50);

			if ((MainCanvas.keysHeld & 0x2001) != 0) {
				if (tileAt(0) != -1) {
					if (!blockedLeft) {
						int tile;
						if ((tile = tileAt(0)) == 7 || tile == 8 || target == 7 || target == 8) state = 5;
						else state = 1;
					}
				}
			} else if ((MainCanvas.keysHeld & 0x80002) != 0) {
				if (tileAt(1) != -1) {
					if (!blockedRight) {
						int tile;
						if ((tile = tileAt(1)) == 7 || tile == 8 || target == 7 || target == 8) state = 6;
						else state = 2;
					}
				}
			}

			// With no vertical move chosen, a rider stays in state 8 and ignores sideways keys.
			if (state == 8 || state == 7) return;

			// Standing still on tile 7 or 8 starts the failure animation.
			if (tileAt(50) == 7 || tileAt(50) == 8) {
				if (state != 6 && state != 5) state = 7;
			}

			// tileAt modes 2 and 3 return -1 on tiles 7 and 8, so sideways steps are refused
			// there.
			if ((MainCanvas.keysHeld & 0x8004) != 0) {
				if (tileAt(2) != -1) {
					state = 3;
					return;
				}
			} else if ((MainCanvas.keysHeld & 0x20008) != 0) {
				if (tileAt(3) != -1) state = 4;
			}
		}
	}


	/**
	 * Draws the menu panel with four items over the scene and pops back to the previous screen on
	 * a confirm key.
	 */
	static final void drawHud() {
		if (MainController.needsRedraw) {
			refreshRow();
			MainController.drawSoftKeys(46, -1);
		}

		int totalWidth = 0;
		int offsetYHud = MainController.getMenuTop();

		MainController.drawMenuPanel(MainController.marginWidth(), offsetYHud);
		MainController.drawMenuItems(176, offsetYHud, 4);

		if ((MainCanvas.keysPressed & 0x10010) != 0 || (MainCanvas.keysPressed & 0x20) != 0) MainController.popScreen();
	}


	// Returns the index of the type 0 object overlapping the player, or -1
	static final int findHitIndex() {
		// Player box is 21 by 21 with its top-left 10 px left of and 2 px above the player centre;
		// playerX 176, playerY 252 gives 166,250 to 187,271.
		int hudX1 = offsetX + playerX - 31 + 21;
		int hudY1 = moveY + playerY - 31 + 29;
		int hudX2 = hudX1 + 21;
		int hudY2 = hudY1 + 21;
		int row = stage - 1;

		for (int i = 0; i < levelData[row].length; i++) {
			int shiftX = 42;

			if (levelData[row][i][0] == 0) {
				int itemX = levelData[row][i][2];
				int itemFacing = levelData[row][i][4];
				int itemLevel = levelData[row][i][3];
				// The box below spans lane*24 - 6 to lane*24 + 33, e.g. 234 to 273 for lane 10.
				int itemY = itemLevel * 24;

				// left-facing objects reach to the left of their anchor
				if (itemFacing == -1) {
					shiftX = 1;
				}

				// Facing 1 or 0 spans x to x + 42; facing -1 spans x - 41 to x + 1.
				int itemRectX1 = itemX - 42 + shiftX;
				int itemRectY1 = itemY + 24 - 33 - 18 + 21;
				int itemRectX2 = itemRectX1 + 42;
				int itemRectY2 = itemRectY1 + 39;

				boolean hit = false;

				// rectsOverlap tests horizontal overlap mostly as ax2 > bx1, so the box with the
				// smaller left edge is passed first.
				if (itemRectX1 < hudX1) {

					hit = rectsOverlap(0, (byte) 2, true, itemRectX1, itemRectY1, itemRectX2, itemRectY2, hudX1, hudY1, hudX2, hudY2);

				} else {
					hit = rectsOverlap(0, (byte) 2, true, hudX1, hudY1, hudX2, hudY2, itemRectX1, itemRectY1, itemRectX2, itemRectY2);
				}

				if (hit) {
					return i;
				}
			}
		}

		return -1;
	}




	/**
	 * Turns a speed code into pixels per frame: code 65 always gives 1; difficulty 0 subtracts
	 * one, 1 keeps it, 2 adds one, 3 adds two, then the result is clamped to 1..4, so code 3 at
	 * difficulty 3 gives 5 and then 4.
	 */
	static final int adjustByDifficulty(int value) {
		if (value == 65) return 1;
		if (difficulty == 0) value--;
		if (difficulty == 2) value++;
		if (difficulty == 3) value += 2;
		if (value > 4) value = 4;
		if (value < 1) value = 1;
		return value;
	}

	/**
	 * Draws, tests and moves every object of the current stage in array order, painting the player
	 * once partway through that pass.
	 */
	static final void updateObjects() {
		boolean playerDrawnBehind = false;
		int objectWidth = 0;
		int hudX1 = offsetX + playerX - 31 + 21;
		int hudY1 = moveY + playerY - 31 + 29;
		int hudX2 = hudX1 + 21;
		int hudY2 = hudY1 + 21;

		// Recomputed from scratch each frame, before updateStateChoice reads them.
		blockedLeft = false;
		blockedRight = false;

		int row = stage - 1;
		slotIndex = 0;

		for (int i = 0; i < levelData[row].length; i++) {
			int objX1, objY1, objX2, objY2;
			int width = 0, height = 0;
			int dstX = 0, dstY = 0;
			int dstX1 = 0, dstY1 = 0;
			int dstX2 = 0, dstY2 = 0;
			int flipMask = 0;


			short type = levelData[row][i][0];
			short direction = levelData[row][i][1];
			short levelX = levelData[row][i][2];
			short levelFacing = levelData[row][i][4];
			short levelY = levelData[row][i][3];
			int levelYScreen = levelY * 24;

			int adjustedDirection;
			if (direction != 65) adjustedDirection = adjustByDifficulty(direction);
			else adjustedDirection = 1;

			// The player is painted before the first object whose lane y is at or below playerY,
			// so those objects cover it; in state 6 it is painted last, over all of them.
			if (state != 6 && levelYScreen >= playerY && !playerDrawnBehind) {
				drawPlayer();
				playerDrawnBehind = true;
			}

			// Defaults, used by type 4 and by any type without its own branch.
			int srcX = 120, srcY = 68;
			int frameWidth = 33, frameHeight = 33;
			dstX = -7;
			dstX1 = 7;
			dstY1 = 7;
			width = 26;
			height = 26;

			if (type == 0 || type == 1 || type == 2) {
				if (type == 0) {
					srcX = 68;
					srcY = 0;
					frameWidth = 85;
					frameHeight = 67;
					dstX = -18;
					dstX1 = -15;
					dstY1 = 21;
					width = 45;
					height = 46;
				} else if (type == 1) {
					srcX = 0;
					srcY = 0;
					frameWidth = 69;
					frameHeight = 63;
					dstX = -15;
					dstX1 = 3;
					dstY1 = 12;
					width = 61;
					height = 48;
				} else if (type == 2) {
					srcX = 0;
					srcY = 63;
					frameWidth = 67;
					frameHeight = 63;
					dstX = -15;
					dstX1 = 2;
					dstY1 = 16;
					width = 64;
					height = 44;
				}
			} else if (type == 4) {
				srcX = 68;
				srcY = 68 + (slotIndex * 33);

				// Pickups sit at fixed columns by facing: -1 at x 17, 1 at 335, 0 at 176; this x
				// is never written back.
				if (levelFacing == -1) levelX = 17;
				else if (levelFacing == 1) levelX = 335;
				else if (levelFacing == 0) levelX = 176;
			} else if (type == 3) {
				srcX = 67;
				srcY = 68;
				frameWidth = 44;
				frameHeight = 39;
				dstX = -9;
				dstX1 = 2;
				dstY1 = 9;
				width = 40;
				height = 24;
			}

			// Mirrors the box offset inside the frame, e.g. type 0: 85 - (-15) - 45 = 55.
			if (levelFacing == -1 && !(type == 5 || type == 4)) {
				flipMask = 1;
				dstX1 = frameWidth - dstX1 - width;
			}

			// Box in level coordinates; type 1 at x 100 in lane 10 runs from 69,230 to 130,278.
			dstX1 = levelX - (frameWidth >> 1) + dstX1;
			dstY1 = levelYScreen + 24 - (frameHeight >> 1) + dstX + dstY1;
			dstX2 = dstX1 + width;
			dstY2 = dstY1 + height;

			// Type -1 and collected pickups (type 5) are neither drawn, tested nor moved.
			if (!(type == -1 || type == 5)) {
				MainCanvas.drawRegion(objectsImage, levelX - (frameWidth >> 1), offsetY + levelYScreen + 24 - (frameHeight >> 1) + dstX, frameWidth, frameHeight, srcX, srcY, flipMask);
				int hitTestResult = 0;
				boolean hit = false;

				if (dstX1 < hudX1) {
					hit = rectsOverlap(hitTestResult, (byte) 2, true, dstX1, dstY1, dstX2, dstY2, hudX1, hudY1, hudX2, hudY2);

				} else {
					hit = rectsOverlap(hitTestResult, (byte) 2, true, hudX1, hudY1, hudX2, hudY2, dstX1, dstY1, dstX2, dstY2);
				}

				if (hit) {
					if (type == 4 || type == 5) {
						if (type == 4) {
							// Marking it 5 stops it scoring again until unmarkTiles turns it back
							// into 4.
							levelData[row][i][0] = 5;
							score += MainController.scaleValue(1000);
							addPopup(levelX, levelYScreen);
							MainCanvas.playSound(MainController.soundTracks[4], 1);
						}
					} else {
						// A left-facing object met from its left side while stepping right sends
						// the player to idle 13 px left of its box (half the 21 px box plus 3);
						// the next branch mirrors this on the right.
						if (levelFacing == -1 && lastState == 4 && hudX1 <= levelX) {
							state = 0;
							animFrame = 0;
							frame = 3;
							playerX = dstX1 - (hudX2 - hudX1 >> 1) - 3;
							offsetX = 0;
						} else if (levelFacing == 1 && lastState == 3 && hudX1 >= levelX) {
							state = 0;
							animFrame = 0;
							frame = 3;
							playerX = dstX2 + (hudX2 - hudX1 >> 1) + 3;
							offsetX = 0;
						} else if (!(state == 9 || type == 0)) {
							MainCanvas.playSound(MainController.soundTracks[1], 1);
							state = 9;
							animFrame = 0;
							playerX += offsetX;
							playerY += moveY;
							offsetX = 0;
							moveY = 0;
							frame = 8;
						}
					}
				}

				if (type != 4 && type != 5) {
					// Probe band one row tall directly above the player box across its width;
					// hudY1 250 gives 202 to 250, and the band below spans 271 to 319.
					objX1 = hudY1 - 48;
					objY1 = hudY2 - 21;
					objX2 = hudX1;
					objY2 = hudX2;
					hit = false;

					if (dstX1 < objX2) {
						hit = rectsOverlap(hitTestResult, (byte) 2, true, dstX1, dstY1, dstX2, dstY2, objX2, objX1, objY2, objY1);
						if (hit) blockedLeft = true;
					} else {
						hit = rectsOverlap(hitTestResult, (byte) 2, true, objX2, objX1, objY2, objY1, dstX1, dstY1, dstX2, dstY2);
						if (hit) blockedLeft = true;
					}

					objX1 = hudY1 + 21;
					objY1 = hudY2 + 48;
					objX2 = hudX1;
					objY2 = hudX2;
					hit = false;

					if (dstX1 < objX2) {
						hit = rectsOverlap(hitTestResult, (byte) 2, true, dstX1, dstY1, dstX2, dstY2, objX2, objX1, objY2, objY1);
						if (hit) blockedRight = true;
					} else {
						hit = rectsOverlap(hitTestResult, (byte) 2, true, objX2, objX1, objY2, objY1, dstX1, dstY1, dstX2, dstY2);
						if (hit) blockedRight = true;
					}
				}

				// Objects freeze while the player is struck. Facing 1 moves left, the rest right,
				// wrapping so x -193 becomes 431 and x 529 becomes -95.
				if (!(type == 4 || type == 5 || (state == 9 || state == 9))) {
					if (levelFacing == 1) {
						levelX -= adjustedDirection;
						if (levelX < -192) levelX += 624;
					} else {
						levelX += adjustedDirection;
						if (levelX > 528) levelX -= 624;
					}

					levelData[row][i][2] = levelX;
				}
			}
		}

		// No object lay at or below the player, so it is painted over all of them.
		if (!playerDrawnBehind) drawPlayer();
	}






	/**
	 * Runs each frame of an upward step. Once the step reaching row 0 is committed (playerY below
	 * 17, e.g. 252 minus five steps of 48 is 12), it awards scaled 3000 points and moves to the
	 * next stage with the player at y 252. In normal mode the last stage returns early, since
	 * drawPlayer ends the level there; in bonus mode passing the last stage loops to stage 1,
	 * restores pickups and raises difficulty up to 3.
	 */
	static final void scrollRow() {
		int row;
		if ((row = (playerY + 31) / 48) == 0) {
			if (stage < levelRows.length - 1) offsetY = 0;

			if (stage >= levelRows.length - 1) {
				if (!bonusMode) return;
			}

			// Held keys are dropped at the stage change so no held direction carries into the new
			// stage.
			MainCanvas.keysHeld = 0;
			score += MainController.scaleValue(3000);

			if (++stage >= levelRows.length) {
				if (!bonusMode) {
					MainController.resetTextState();
					MainController.needsRedraw = true;
					MainController.setScreen(55);
					--stage;
				} else {
					stage = 1;
					resetThief();
					unmarkTiles();
					playerY = 252;

					if (difficulty < 3) ++difficulty;
				}
			} else {
				resetThief();
				playerY = 252;
			}
		}
	}

	/**
	 * Reads the tile code near the player's row, row = (playerY + 31) / 48, so y 252 gives row 5.
	 * Mode 0 returns the row above and 1 the row below, -1 past either edge; modes 2 and 3 return
	 * the current row but -1 on tile 7 or 8; mode 50 returns it as is; other modes give -1.
	 */
	static final int tileAt(int mode) {
		int result = 0;
		int row = (playerY + 31) / 48;

		switch (mode) {
			case 0:
				if (row == 0) return -1;
				else return levelRows[stage][row - 1];
			case 1:
				if (row == levelRows[stage].length - 1) return -1;
				else return levelRows[stage][row + 1];
			case 2:
				if (levelRows[stage][row] == 7 || levelRows[stage][row] == 8) return -1;
				else return levelRows[stage][row];
			case 3:
				if (levelRows[stage][row] == 7 || levelRows[stage][row] == 8) return -1;
				else return levelRows[stage][row];
			case 50:
				return levelRows[stage][row];
			default:
				return -1;
		}
	}

	/**
	 * Paints each row of the current stage as a strip of tiles; with fewer than nine rows the rest
	 * of the screen is filled from the start of the previous stage's rows, so seven rows are
	 * followed by levelRows[stage - 1][0] and [1].
	 */
	static final void refreshRow() {
		int startRow;
		int startCol;
		int endRow;
		int endCol;
		int i, j;

		startRow = 0;
		startCol = 0;
		endRow = 0;

		for (endCol = 0; endCol < levelRows[stage].length; endCol++) {
			int tile;
			tile = mapTile(levelRows[stage][endCol]);
			levelRows[stage][endCol] = (short)tile;
			drawColumn(tile, endCol);
		}

		if (levelRows[stage].length < 9) {
			for (j = 0; j < 9 - levelRows[stage].length; j++) {
				short tile = levelRows[stage - 1][j];
				drawColumn(tile, endCol + j);
			}
		}
	}

	/**
	 * Identity mapping, so refreshRow's write-back leaves levelRows unchanged.
	 */
	static final int mapTile(int tile) {
		return tile;
	}

	/**
	 * Draws nine 48 px tiles across the screen row given by column. The source cell is tile % 4
	 * across and tile / 4 down, computed before the swap, so codes 7 and 8 alternate along the
	 * strip (7, 8, 7, ...) as do 1 and 2; code 7 uses source 144,48 and code 8 uses 0,96.
	 */
	static final void drawColumn(int tile, int column) {
		int tileCol = 0;

		for (int i = 0; i <= 8; i++) {
			tileCol = tile % 4;
			int tileRow = tile / 4;

			if (tile == 7) tile = 8;
			else if (tile == 8) tile = 7;
			else if (tile == 1) tile = 2;
			else if (tile == 2) tile = 1;

			MainCanvas.drawRegion(tilesImage, barOffsetX + i * 48, offsetY + column * 48, 48, 48, tileCol * 48, tileRow * 48, 0);
		}
	}

	/**
	 * Advances the current move by one frame and turns it into frame, flip and pixel offsets. An
	 * animation frame advances only when delayTicks is 0, which then resets to 2 (4 when struck);
	 * with drawPlayer's decrement that is one animation frame per 2 or 4 game frames. When a move
	 * ends, the position moves 48 px vertically or 24 px sideways and the state returns to idle.
	 */
	static final void updateMovement() {
		dashing = false;
		offsetX = 0;
		moveY = 0;
		flip = 0;

		switch (state) {
			case 5:
				if (delayTicks == 0) {
					++animFrame;
					int tileType, hitIndex;

					if (animFrame >= LevelData.playerAnims[4].length) {
						state = 0;
						playerY -= 48;
						animFrame = 0;
						frame = 3;

						// Landing on tile 7 or 8 rides an overlapping type 0 object, otherwise
						// starts the failure animation.
						if ((tileType = tileAt(50)) == 7 || tileType == 8) {
							if ((hitIndex = findHitIndex()) != -1) {
								state = 8;
								targetIndex = hitIndex;

								// Moves off the clamp edges so state 8's bounds test (above 11,
								// below 341) lets the ride move the player.
								if (playerX == 10) playerX += 2;
								else if (playerX == 342) playerX -= 2;
							} else {
								state = 7;
							}
						}
					}
					delayTicks = 2;
				}
				frame = LevelData.playerAnims[4][animFrame];
				// animFrame 3 gives moveY -3, which becomes -36 px after the scaling below.
				moveY = -animFrame;
				scrollRow();
				break;
			case 0:
				frame = 3;
				animFrame = 0;
				break;
			case 1:
				if (delayTicks == 0) {
					++animFrame;
					if (animFrame >= LevelData.playerAnims[0].length) {
						state = 0;
						playerY -= 48;
						animFrame = 0;
						frame = 3;
					}
					delayTicks = 2;
				}
				frame = LevelData.playerAnims[0][animFrame];
				moveY = -animFrame;
				scrollRow();
				break;
			case 2:
				if (delayTicks == 0) {
					++animFrame;
					if (animFrame >= LevelData.playerAnims[1].length) {
						state = 0;
						playerY += 48;
						animFrame = 0;
						moveY = 0;
						frame = 3;
					}
					delayTicks = 2;
				}
				frame = LevelData.playerAnims[1][animFrame];
				moveY = animFrame;
				break;
			case 3:
				if (delayTicks == 0) {
					++animFrame;
					if (animFrame >= LevelData.playerAnims[2].length) {
						state = 0;
						playerX -= 24;
						animFrame = 0;
						offsetX = 0;
						frame = 3;
					}
					delayTicks = 2;
				}
				frame = LevelData.playerAnims[2][animFrame];
				// Half rate: animFrame 3 gives 1 unit, 12 px.
				offsetX = -(animFrame >> 1);
				break;
			case 4:
				if (delayTicks == 0) {
					++animFrame;
					if (animFrame >= LevelData.playerAnims[3].length) {
						state = 0;
						playerX += 24;
						animFrame = 0;
						offsetX = 0;
						frame = 3;
					}
					delayTicks = 2;
				}
				frame = LevelData.playerAnims[3][animFrame];
				offsetX = animFrame >> 1;
				break;
			case 6:
				if (delayTicks == 0) {
					++animFrame;
					if (animFrame >= LevelData.playerAnims[5].length) {
						state = 0;
						playerY += 48;
						animFrame = 0;
						moveY = 0;
						frame = 3;
						int tileType, hitIndex;
						if ((tileType = tileAt(50)) == 7 || tileType == 8) {
							if ((hitIndex = findHitIndex()) != -1) {
								state = 8;
								targetIndex = hitIndex;

								if (playerX == 10) playerX += 2;
								else if (playerX == 342) playerX -= 2;
							} else state = 7;
						}
					}
					delayTicks = 2;
				}
				frame = LevelData.playerAnims[5][animFrame];
				moveY = animFrame;
				break;
			case 7:
				if (delayTicks == 0) {
					++animFrame;
					if (animFrame >= LevelData.playerAnims[6].length) {
						state = 0;
						animFrame = 0;
						frame = 8;
						// The failure ends with the player back at the start spot and one
						// countdown spent.
						resetPosition();
						tickCountdown();
					}
					delayTicks = 2;
				}
				frame = LevelData.playerAnims[6][animFrame];
				moveY = 0;
				break;
			case 9:
			case 10:
				if (delayTicks == 0) {
					++animFrame;

					if (animFrame >= LevelData.playerAnims[7].length) {
						state = 0;
						animFrame = 0;
						frame = 8;
						dashing = false;
						// Same outcome as the failure animation, paced at four game frames per
						// animation frame.
						resetPosition();
						tickCountdown();
					}
					delayTicks = 4;
				}
				frame = LevelData.playerAnims[7][animFrame];
				moveY = 0;
				dashing = true;
				break;
			case 8:
				frame = 3;
				animFrame = 0;
				final int row = stage - 1;
				final int direction;
				// The player moves with the object: objects facing 1 move left, so the rider gets
				// a negative speed.
				if (levelData[row][targetIndex][4] == 1) direction = -1;
				else direction = 1;

				int speed = adjustByDifficulty(levelData[row][targetIndex][1]) * direction;
				// Leaving the object's box, or reaching an edge while off it, starts the failure
				// animation.
				final int hitIndex = findHitIndex();

				if (hitIndex == -1) state = 7;
				if ((speed < 0 && playerX > 11) || (speed > 0 && playerX < 341)) {
					playerX += speed;
				} else if (hitIndex == -1) state = 7;
				break;
		}

		// Frames 11 to 13 reuse cells 4 and 10 drawn with a mirror flag.
		switch (frame) {
			case 11:
				flip = 1;
				frame = 4;
				break;
			case 12:
				flip = 1;
				frame = 10;
				break;
			case 13:
				flip = 2;
				frame = 4;
				break;
		}

		offsetX *= 12;
		moveY *= 12;

		// Clamps to x 10..342 and cuts a move past the edge short to idle, except during the
		// failure animation; playerX 10 stepping left gives offsetX -12, so it stays at 10 and
		// state becomes 0.
		if (playerX + offsetX < 10) {
			playerX = 10;
			offsetX = 0;
			if (state != 7) state = 0;
		}

		if (playerX + offsetX > 342) {
			playerX = 342;
			offsetX = 0;
			if (state != 7) state = 0;
		}
	}


	/**
	 * Draws the thief 48 by 48 centred on thiefX, thiefY. On the last stage of normal mode it
	 * shows still cell 2; otherwise it is skipped left of x -48, and each time thiefAnimState
	 * counts down to 1 it advances to the next thiefAnim entry, rising 7 px for a nonzero entry.
	 * After resetThief the first advance comes on the sixth call and then every second call.
	 */
	static final void drawThief() {
		int i = 0;
		int thiefFrameIndex = 0;

		if (stage >= levelRows.length - 1 && !bonusMode) {
			thiefFrameIndex = 2;
		} else if (thiefX < -48) return;
		else {
			if (thiefAnimState == 1) {
				++thiefFrame;
				if (thiefFrame >= LevelData.thiefAnim.length) thiefFrame = 0;
				if (LevelData.thiefAnim[thiefFrame] != 0) thiefY -= 7;
				thiefAnimState = 3;
			}
			thiefFrameIndex = LevelData.thiefAnim[thiefFrame];
		}

		byte thiefFlip = 0;

		// Codes 5 and 6 reuse cells 1 (mirrored) and 0.
		if (thiefFrameIndex == 5) {
			thiefFrameIndex = 1;
			thiefFlip = 1;
		} else if (thiefFrameIndex == 6) thiefFrameIndex = 0;

		MainCanvas.drawRegion(thiefImage, thiefX - 24, offsetY + thiefY - 24, 48, 48, 0, thiefFrameIndex * 48, thiefFlip);
		thiefAnimState = thiefAnimState > 0 ? --thiefAnimState: 0;
	}

	/**
	 * Cells come from a 3-column sheet of 63 px cells, so frame 8 is taken from 126,126.
	 */
	static final void drawPlayer() {
		int frameX, frameY;

		frameX = frame % 3;
		frameY = frame / 3;

		MainCanvas.drawRegion(animsImage, offsetX + playerX - 31, offsetY + moveY + playerY - 31, 63, 63, frameX * 63, frameY * 63, flip);

		int animOffsetX = 0, animOffsetY = 0;

		if (dashing && state == 9) {
			if (frame == 4) {
				if (flip == 0) {
					animOffsetX = 14;
					animOffsetY = 5;
				} else {
					animOffsetX = -6;
					animOffsetY = 5;
				}
			}

			// Only the lower half of the stars image is drawn, offset 14,5 or -6,5 on frame 4
			// depending on flip.
			if (GameLevel.starsImage != null) {
				MainCanvas.drawRegion(
						GameLevel.starsImage,
						offsetX + playerX - 31 + animOffsetX,
						offsetY + moveY + playerY - 31 + animOffsetY,
						GameLevel.starsImage.width,
						GameLevel.starsImage.height >> 1,
						0,
						GameLevel.starsImage.height >> 1,
						0
						);
			}
		}

		// updateMovement's pacing relies on this decrement, so drawPlayer must run once per game
		// frame.
		if (delayTicks > 0) --delayTicks;

		// In normal mode, reaching row 0 of the last stage within 10 px of x 176 ends the level on
		// screen 55, resetting the text only on first entry.
		if (stage >= levelRows.length - 1) {
			if (!bonusMode) {
				int row;
				if ((row = (playerY + 31) / 48) == 0) {
					int distance = 176 - playerX - offsetX;
					if (distance < 0) distance = -distance;
					if (row == 0 && distance <= 10 ) {
						if (MainController.screenState != 55) {
							MainController.resetTextState();
							MainController.needsRedraw = true;
						}
						MainController.setScreen(55);
					}
				}
			}
		}
	}

	/**
	 * Tests boxes A and B with strict edges, by where A's vertical span sits: A strictly inside B
	 * vertically checks both x edges, A starting higher needs by1 < ay2, otherwise A must end
	 * lower than B while starting above by2. The last two cases check x only as ax2 > bx1, so the
	 * caller passes the box with the smaller left edge as A.
	 */
	static final boolean rectsOverlap(int scaleMode, byte edgeMode, boolean horizontal, int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
		if (by1 < ay1 && ay2 < by2) {

			if (ax2 > bx1 && ax1 < bx2) return true;

		} else if (ay1 < by1) {

			if (by1 < ay2 && ax2 > bx1) return true;

		} else if (by2 < ay2 && ay1 < by2 && ax2 > bx1) {

			return true;

		}

		return false;
	}

	/**
	 * Start spot, also used after a failure or a strike.
	 */
	static final void resetPosition() {
		playerX = 176;
		playerY = 252;
	}

	/**
	 * Spends one countdown; at 0 or below it switches to screen 54 with the text reset.
	 */
	static final void tickCountdown() {
		if (--countdown <= 0) {
			MainController.resetTextState();
			MainController.needsRedraw = true;
			MainController.setScreen(54);
		}
	}

	/**
	 * Thief at the top centre, waiting six calls before its first frame advance.
	 */
	static final void resetThief() {
		thiefAnimState = 6;
		thiefFrame = 0;
		thiefX = 176;
		thiefY = 24;
	}

	/**
	 * Turns every collected pickup (type 5) in all stages back into type 4, used when bonus mode
	 * loops.
	 */
	static final void unmarkTiles() {
		for (int row = 0; row < levelData.length; row++) {
			for (int col = 0; col < levelData[row].length; col++) {

				if (levelData[row][col][0] == 5) levelData[row][col][0] = 4;
			}
		}
	}

	/**
	 * Takes the first free slot with a life of 10 frames; with all three busy the popup is
	 * dropped.
	 */
	static final void addPopup(int x, int y) {
		for (int i = 0; i < popupList.length; i++) {

			if (popupList[i][0] == 0) {
				popupList[i][0] = 10;
				popupList[i][1] = (short)x;
				popupList[i][2] = (short)(y + 0);
				break;
			}
		}
	}

	/**
	 * Draws each live popup as "+" and the scaled 1000 points, centred and kept within x 0..352,
	 * then ages it; y = base - 20 + life * 2 rises from the base to 18 px above it as life falls
	 * from 10 to 1. The timer font is set for the text and the normal font restored after.
	 */
	static final void drawPopups() {
		for (int i = 0; i < popupList.length; i++) {

			if (popupList[i][0] != 0) {
				int x;

				MainController.currentFont = MainController.fontTimer;
				TextStyle.anchor = 1;
				MainCanvas.textBuffer.setLength(0);
				MainCanvas.textBuffer.append(new StringBuffer().append("+").append(MainController.scaleValue(1000)).toString());

				int width = MainCanvas.textWidth(MainController.currentFont);

				if ((x = popupList[i][1]) - (width >> 1) < 0) x = width >> 1;

				if (x + (width >> 1) > 352) x = 352 - (width >> 1);

				MainCanvas.drawString(MainController.currentFont, x, offsetY + popupList[i][2] - 20 + popupList[i][0] * 2);
				MainController.currentFont = MainController.fontNormal;
				popupList[i][0]--;
			}
		}
	}
}
