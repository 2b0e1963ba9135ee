/*
 * Runs the game's screen flow as a state machine. updateState is called once per frame, dispatches
 * on currentState, draws menus, splashes, text panels and operator screens itself, and hands the
 * level states to LevelController, Stage, Hud, PuzzleScreen and HelpMenu. setState, goBack and
 * changeStateAndPop keep a stack of earlier states. The state number ranges decide the handling:
 * 100 and above are help texts, 70 to 99 are menus described by menuTable, and lower values are
 * screens and level steps. Text is read per language by loadTextTable, then wrapped, measured and
 * scrolled by drawTextLine, layoutTextPage and drawDialogPage through shared static offsets.
 * Progress, high scores and the difficulty mode are saved and loaded as one record, and the class
 * also holds fixed-point, integer square root and random number helpers.
 */
package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so one shared copy of all this state exists. The screen, layout and menu
 * fields are read and written across many methods in a fixed frame order.
 */
final class GameFlow {
    /**
     * saveGameData always writes this first; loadGameData and initGame compare the stored value to
     * it to tell a usable save from none.
     */
    static final int saveMagic = 780906;
    /**
     * When set, updateState marks every level completed on every frame; initGame sets it when a
     * particular application property is present.
     */
    static boolean unlockAll;
    /**
     * Indexed by languageIndex to build the names of the language text files and the localized
     * operator property keys.
     */
    static final String[] languageCodes = {"en", "fr", "de", "it", "es", "sl"};
    /**
     * Cleared when the operator settings are missing or incomplete, and by updateMenu in operator
     * mode 3; while false the main menu skips its item at index 6.
     */
    static boolean operatorBranded;
    static Sprite operatorLogo;
    static String operatorUrl;
    static String operatorMenuText;
    static String operatorMessage;
    static String operatorPrompt;
    static int operatorMode;
    static boolean hasOperatorLogo;
    /**
     * Cleared by loadOperatorProperties when neither the localized nor the fallback message has at
     * least four characters.
     */
    static boolean showOperatorMessage = true;
    /**
     * Cleared the same way for the prompt; when false, drawPromptScreen opens the URL without
     * showing a prompt.
     */
    static boolean showOperatorPrompt = true;
    /**
     * While set, handleEvent(1) opens the state 74 menu. Gameplay states set it every frame, and
     * entering menus through goBack clears it.
     */
    static boolean pauseOnInterrupt;
    /**
     * Not used by the shown code.
     */
    static int frameCount = 0;
    /**
     * Difficulty mode from 0 to 3. It scales sizes in scaleByMode, picks the belt sprite frame and
     * the multiplier text, and is saved with the progress.
     */
    static int scaleMode = 0;
    static TextFont smallFont;
    static TextFont largeFont;
    static TextFont timeFont;
    static TextFont currentFont;
    static String[][] textTable = null;
    static String recordStoreName = "hkphooey";
    /**
     * Y of the single menu item line. The frame's bottom edge, the flying sprite's vertical range
     * and the item's button background are all placed relative to it.
     */
    static int panelY = 180;
    static int currentState = 0;
    static int selectedLevel = 0;
    static int pulseValue = 0;
    static int loadProgress = 0;
    static int splashIndex = 0;
    /**
     * -1 means the current splash has not been drawn yet; updateSplash sets it to the time of
     * drawing.
     */
    static long splashStart = -1L;
    static long currentTime = -1L;
    /**
     * Many draw methods paint their static parts only while this is set. redrawRequested carries a
     * redraw over to the next frame, where updateState turns it into needsRedraw.
     */
    static boolean needsRedraw = false;
    static boolean redrawRequested = false;
    static boolean stateChanging = false;
    /**
     * Scroll position in a dialog entry. textLine is the source line shown at the top, and
     * textOffset is the character offset where its top visual line starts. nextOffset is where the
     * second visual line of a wrapped first line begins, and savedOffset and savedLine hold the
     * position the current frame started from.
     */
    static int textLine = 0;
    static int textOffset = 0;
    static int nextOffset = 0;
    static int savedOffset = 0;
    static int savedLine = 0;
    /**
     * Set by drawTextLine when it lays out the source line flagged by lastLine; layoutTextPage
     * stops there and blocks further scrolling.
     */
    static boolean textEnded = false;
    static boolean firstLine = false;
    static boolean lastLine = false;
    /**
     * While set, drawTextLine only measures and draws nothing, and layoutTextPage records scroll
     * positions instead of reacting to keys.
     */
    static boolean measuring = false;
    /**
     * Number of scroll positions found by the last measuring pass. Scrolling down in page mode
     * stops at the last one.
     */
    static int pageCountTotal = 0;
    static int pageIndex = 0;
    static boolean noScroll = false;
    static boolean unlimitedLines = false;
    static boolean pageMode = false;
    /**
     * One {textLine, textOffset} pair per scroll position, filled during measuring so that
     * scrolling in page mode can jump straight to any stored position.
     */
    static int[][] pageOffsets = new int[200][2];
    /**
     * While set, drawTextLine draws nothing. drawDialogPage sets it during measuring and for one
     * frame after it.
     */
    static boolean layoutActive = false;
    static int linesPerPage = 0;
    static int lineCursor = 0;
    static int menuSelection = 0;
    static boolean restoreSelection = false;
    static boolean goingBack = false;
    static int currentMenu = -1;
    static int menuFirst = 0;
    static int menuLast = 0;
    /**
     * Earlier states pushed by setState and popped by goBack; stackTop is -1 when it is empty, and
     * entering state 71 empties it.
     */
    static final int[] stateStack = new int[20];
    static int stackTop = -1;
    // each menu: {title text, state, first item, last item (-1 = all)}, then {item text, target state} pairs
    static final int[][][] menuTable = {{{0, 70, 0, -1}, {16, 5}, {15, 5}}, {{1, 72, 0, -1}, {2, 0}, {3, 4}},
            {{8, 71, 0, -1}, {10, 79}, {25, 77}, {70, 78}, {13, 100}, {17, 101}, {12, 73}, {-100, 63}, {117, 72}},
            {{12, 73, 0, -1}, {109, 83}}, {{9, 74, 0, -1}, {28, 0}, {109, 82}, {14, 75}},
            {{1, 75, 0, -1}, {2, 0}, {3, 71}}, {{54, 77, 0, -1}, {47, 38}, {48, 38}, {49, 38}, {50, 38}, {51, 38}},
            {{70, 78, 0, -1}, {47, 0}, {48, 0}, {49, 0}, {50, 0}, {51, 0}}, {{10, 79, 0, -1}, {72, 36}, {73, 37}},
            {{74, 80, 0, -1}, {75, 56}, {76, 57}, {77, 58}}, {{79, 81, 0, -1}, {81, 45}},
            {{0, 82, 0, -1}, {16, 62}, {15, 62}}, {{0, 83, 0, -1}, {16, 5}, {15, 5}}};
    /**
     * Last confirmed item per menu, restored by updateMenu after goBack. initGame fills it with
     * -1, which updateMenu turns into the menu's default item.
     */
    static final int[] savedSelections = new int[menuTable.length];
    static int helpMenuIdx = -1;
    /**
     * Each row is {title text, state}. findHelpIndex maps a help state to its row, and the row
     * index also selects the dialogText entry that drawHelpText shows.
     */
    static final int[][] helpTable = {{17, 101}, {13, 100}};
    static String[][] dialogText = null;
    /**
     * Level 0 always stays unlocked after resetLevelUnlocks. State 36 resumes the highest unlocked
     * level.
     */
    static boolean[] levelUnlocked = {true, false, false, false, false};
    /**
     * State 38 starts the selected level only when its entry is true, and state 77 hides the
     * confirm key while it is false.
     */
    static boolean[] levelCompleted = {false, false, false, false, false};
    /**
     * Three ranks per level, highest first. insertScore keeps names and values in step, and both
     * are saved.
     */
    static String[][] scoreNames = {{"HKP", "SPT", "ROS"}, {"HKP", "SPT", "ROS"}, {"HKP", "SPT", "ROS"},
            {"HKP", "SPT", "ROS"}, {"HKP", "SPT", "ROS"}};
    static int[][] scoreValues = {{150000, 100000, 50000}, {150000, 100000, 50000}, {150000, 100000, 50000},
            {150000, 100000, 50000}, {150000, 100000, 50000}};
    /**
     * Text index of each level's title; the next index holds a second title line, as
     * drawHighScores and updateMenu show.
     */
    static final int[] levelTitleIds = {60, 62, 64, 66, 68};
    /**
     * Entry 0 is the menu music that is played and stopped in this class.
     */
    static MediaPlayerWrapper[] soundTracks = new MediaPlayerWrapper[Level.trackNames.length];
    static Sprite menuBackground;
    static Sprite flyingSprite;
    static Sprite arrowSprite;
    static Sprite menuButtonBack;
    static Sprite logoSprite;
    static Sprite thumbsSprite;
    static Sprite lifeSprite;
    static Sprite beltsSprite;
    static Sprite splashOne;
    static Sprite splashTwo;
    static Sprite splashBackground;
    static Sprite cloudsSprite;
    static Sprite spotSprite;
    /**
     * True only for states 70 and 71. drawBackground then draws the logo and leaves a gap for it
     * in the frame's top edge.
     */
    static boolean isTitleScreen = true;
    static boolean musicStarted = false;
    /**
     * The flying sprite alternates between a 3 second wait and a crossing of 21 frames. The fields
     * below hold the timers, end points and frame used by updateMenu and drawBackground.
     */
    static boolean flyingAnimating = false;
    static boolean flyingRight = true;
    static long flyingStart = -1L;
    static long flyingNow = -1L;
    static long flyingFrameStart = -1L;
    static long flyingFrameNow = -1L;
    static int flyFromX = 0;
    static int flyFromY = 0;
    static int flyToX = 0;
    static int flyToY = 0;
    static int flyFrame = 0;
    /**
     * State of the 48-bit generator in nextRandom, seeded with the time of the first updateState
     * call.
     */
    static long rngSeed = 0L;
    static long startTime = -1L;
    /**
     * Counts frames on the operator message screen; keys are ignored until it passes 4.
     */
    static int operatorFrames;
    /**
     * Holds the first int of the loaded save and is compared with saveMagic.
     */
    static int saveVersion = 0;
    static int pulseStep = 0;
    static int textBottom = 0;
    static int remeasureCount = 0;
    /**
     * Top-left of the centred menu background, written by drawBackground and used by the operator
     * screens to place their dialog.
     */
    static int backgroundX;
    static int backgroundY;
    static final char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    static int letterValue = 0;
    static int letterSlot = 0;
    /**
     * Index into letters for each of the three name entry slots.
     */
    static int[] letterIndices = {0, 0, 0};
    static int bobTick = 0;
    /**
     * Vertical shift of the name entry arrows, toggled between 1 and 2 by drawNameEntry.
     */
    static int bobOffset = -1;
    static boolean nameEntryActive = false;
    static int languageIndex = 0;
    /**
     * Frame counter of the language menu that drives the blinking of the highlighted name.
     */
    static int languageTick = 0;
    static boolean blinkVisible = true;
    static String[] waitMessages = {"PLEASE WAIT", "QUELQUES INSTANTS", "BITTE WARTEN", "ATTENDERE", "ESPERA",
            "PLEASE WAIT"};
    /**
     * 0 while a language is being chosen. After confirmation it counts frames, and the loading
     * steps happen at fixed counts.
     */
    static int languageStep = 0;
    static final String[] languageNames = {"ENGLISH", "FRANCAIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"};
    /**
     * Set at the end of loadOperatorProperties, even when that fails; the language menu waits for
     * it before leaving.
     */
    static boolean initialized;
    // per picture: triples of {x, y (-1 = next line), text index}
    static int[][] regionTable = {{88, 2, 39, 88, -1, 40, 28, 136, 41, 28, -1, 42, 120, 159, 43, 120, -1, 44},
            {65, 7, 56, 65, -1, 57, 132, 93, 58, 132, -1, 59},
            {81, 2, 30, 81, -1, 31, 81, -1, 32, 51, 89, 33, 51, -1, 34, 51, -1, 35, 51, -1, 36},
            {120, 14, 89, 120, -1, 90, 120, -1, 91, 31, 104, 92, 92, 177, 93},
            {135, 1, 82, 135, -1, 83, 135, -1, 84, 38, 111, 85, 38, -1, 86, 100, 167, 87, 100, -1, 88}};

    static {
        new Random();
    }

    /**
     * Scales a size by the difficulty mode with integer arithmetic: for size 40, modes 0 to 3 give
     * 40, 50, 60 and 80. For size 10 in mode 1, 1250 / 100 truncates to 12, and a mode outside 0
     * to 3 gives 0.
     */
    static final int scaleByMode(int size) {
        if (scaleMode == 0) {
            return size;
        }
        if (scaleMode == 1) {
            return size * 125 / 100;
        }
        if (scaleMode == 2) {
            return size * 150 / 100;
        }
        if (scaleMode == 3) {
            return size * 2;
        }
        return 0;
    }

    /**
     * releaseImages runs first so the level images can be collected before the two menu sprites
     * are loaded again.
     */
    static final void loadMenuSprites() {
        releaseImages();
        menuBackground = null;
        logoSprite = null;
        menuBackground = Graphics.loadSprite("/menu_background");
        logoSprite = Graphics.loadSprite("/hkp_logo");
        System.gc();
    }

    /**
     * Drops the references to the level and screen images of the other classes so that System.gc
     * can reclaim them; those fields stay null until their owners load them again.
     */
    static final void releaseImages() {
        LevelController.backgroundImage = null;
        LevelController.skyImage = null;
        LevelController.animsImage = null;
        LevelController.objectsImage = null;
        Stage.skyImage = null;
        Stage.tilesImage = null;
        Stage.balloonImage = null;
        Stage.carImage = null;
        Stage.birdsImage = null;
        Stage.heliImage = null;
        Stage.thiefImage = null;
        Stage.starsImage = null;
        Hud.boardImage = null;
        Hud.tableImage = null;
        Hud.maskImage = null;
        Hud.objectsImage = null;
        Hud.objectListImage = null;
        PuzzleScreen.tilesImage = null;
        PuzzleScreen.lampImage = null;
        PuzzleScreen.lamp2Image = null;
        PuzzleScreen.animsImage = null;
        PuzzleScreen.phooeyImage = null;
        PuzzleScreen.hitImage = null;
        PuzzleScreen.maskImage = null;
        PuzzleScreen.starsImage = null;
        HelpMenu.tilesSprite = null;
        HelpMenu.animsSprite = null;
        HelpMenu.objectsSprite = null;
        HelpMenu.thiefSprite = null;
        System.gc();
    }

    /**
     * Called once per frame. States 8 and 9 only draw the top bar, help states draw their text,
     * and menu states restart the level clocks before running the menu. The remaining states are
     * dispatched one by one.
     */
    static final void updateState() {
        if (unlockAll) {
            for (int i = 0; i < levelCompleted.length; i++) {
                levelCompleted[i] = true;
            }
        }
        // Swallows key presses while the language menu is loading and during the first four frames
        // of the operator message, so that a held key does not skip ahead.
        if (currentState == 61 && languageStep > 0 || currentState == 64 && operatorFrames <= 4) {
            Graphics.keys = 0;
        }
        if (currentState == 70) {
            pauseOnInterrupt = false;
        }
        if (currentState == 74) {
            pauseOnInterrupt = false;
        }
        // The first call seeds the random generator from the clock; startTime is never reset
        // afterwards.
        if (startTime == -1L) {
            startTime = System.currentTimeMillis();
            rngSeed = startTime;
        }
        switch (currentState) {
            case 8:
            case 9:
                drawTopBar();
                return;
            default:
                // A redraw asked for by the previous frame takes effect here, so the screen drawn
                // this frame repaints its static parts.
                if (redrawRequested) {
                    needsRedraw = true;
                    redrawRequested = false;
                }
                if (currentState >= 100) {
                    drawHelpText();
                    return;
                }
                if (currentState >= 70) {
                    // In the state 74 menu the Hud clock is frozen. The first frame records the
                    // elapsed time, and every frame moves startMillis so that now minus
                    // startMillis stays at that value.
                    if (currentState == 74) {
                        if (Hud.pausedElapsed == -1L) {
                            Hud.pausedElapsed = Hud.nowMillis - Hud.startMillis;
                        }
                        Hud.startMillis = System.currentTimeMillis() - Hud.pausedElapsed;
                        Hud.redrawNeeded = true;
                    }
                    // Every menu frame resets the LevelController and Stage tick times to now, so
                    // time spent in a menu does not count as a jump when play resumes.
                    LevelController.firstTick = System.currentTimeMillis();
                    LevelController.lastTick = LevelController.firstTick;
                    Stage.startTime = LevelController.firstTick;
                    Stage.lastFrameTime = Stage.startTime;
                    updateMenu();
                    return;
                }
                switch (currentState) {
                    case 1:
                        updateSplash();
                        break;
                    case 2:
                        Hud.loadAssets();
                        break;
                    case 4:
                        Graphics.stopSound(soundTracks[0]);
                        Graphics.exitRequested = true;
                        Graphics.exitPending = true;
                        break;
                    // Menu items with target 5 choose the music: item 1 turns it on, item 0 off.
                    // goBack returns to the menu, and setState(0) goes back once more. For
                    // example, with the stack [71, 70] above state 5, this lands on state 71,
                    // which is then run at once.
                    case 5:
                        setMusicAndApply(menuSelection == 1);
                        goBack();
                        setState(0);
                        updateState();
                        break;
                    // Flips the music flag and starts or stops the menu track to match, then
                    // returns to the previous state.
                    case 6:
                        setMusicAndApply(!Graphics.musicOn);
                        if (Graphics.musicOn) {
                            Graphics.playSound(soundTracks[0], -1);
                        } else {
                            Graphics.stopSound(soundTracks[0]);
                        }
                        goBack();
                        updateState();
                        break;
                    case 7:
                        currentFont = smallFont;
                        showCenteredText(9);
                        if (Graphics.keys != 0) {
                            Graphics.keys = 0;
                            goBack();
                        }
                        break;
                    case 10:
                        pauseOnInterrupt = true;
                        Hud.render();
                        break;
                    case 11:
                        Hud.tickWait();
                        break;
                    case 12:
                        Hud.updateGame();
                        break;
                    case 13:
                        Hud.quitGame();
                        break;
                    case 14:
                        Hud.leaveGame();
                        break;
                    case 15:
                        Hud.enter();
                        break;
                    case 16:
                        LevelController.showSplash();
                        break;
                    case 17:
                        LevelController.showMenu();
                        break;
                    case 18:
                        pauseOnInterrupt = true;
                        LevelController.runMenu();
                        break;
                    case 19:
                        LevelController.drawLevelComplete();
                        break;
                    case 20:
                        LevelController.drawGameOver();
                        break;
                    case 31:
                        Stage.showSplash();
                        break;
                    case 32:
                        pauseOnInterrupt = true;
                        Stage.update();
                        break;
                    case 33:
                        Stage.loadStage();
                        break;
                    case 34:
                        Stage.updateSelect();
                        break;
                    case 35:
                        Stage.drawIntro();
                        break;
                    // Resumes play at the highest unlocked level: each level is initialised with
                    // false and its first state entered. changeStateAndPop keeps this state off
                    // the stack.
                    case 36:
                        resetTextLayout();
                        pauseOnInterrupt = true;
                        if (levelUnlocked[4]) {
                            HelpMenu.setupMode(false);
                            changeStateAndPop(51);
                            break;
                        }
                        if (levelUnlocked[3]) {
                            PuzzleScreen.setAltMode(false);
                            changeStateAndPop(46);
                            break;
                        }
                        if (levelUnlocked[2]) {
                            Hud.resetRound(false);
                            changeStateAndPop(15);
                            break;
                        }
                        if (levelUnlocked[1]) {
                            Stage.reset(false);
                            changeStateAndPop(31);
                            break;
                        }
                        LevelController.initLevel(false);
                        changeStateAndPop(16);
                        break;
                    // Shows confirmation text 20 with the chosen item as title. The 0x40 key goes
                    // back, while the 0x20 or 0x10010 keys move on to state 80.
                    case 37:
                        if (needsRedraw) {
                            drawBackground(false, false);
                        }
                        drawTextPanel(20, true, true);
                        TextFont.alignment = 1;
                        showTextAt(menuTable[currentMenu][menuSelection + 1][0], 88, 8);
                        drawSoftKeyLabels(3, 2, true);
                        if ((Graphics.keys & 0x40) != 0) {
                            goBack();
                            break;
                        }
                        if ((Graphics.keys & 0x20) == 0 && (Graphics.keys & 0x10010) == 0) {
                            break;
                        }
                        changeStateAndPop(80);
                        break;
                    // Starts the selected level with a true argument. Each level index maps to its
                    // first state, the same mapping as in state 36.
                    case 38: {
                        pauseOnInterrupt = true;
                        resetTextLayout();
                        int nextState = 0;
                        switch (selectedLevel) {
                            case 0:
                                nextState = 16;
                                LevelController.initLevel(true);
                                break;
                            case 1:
                                nextState = 31;
                                Stage.reset(true);
                                break;
                            case 2:
                                nextState = 15;
                                Hud.resetRound(true);
                                break;
                            case 3:
                                nextState = 46;
                                PuzzleScreen.setAltMode(true);
                                break;
                            case 4:
                                nextState = 51;
                                HelpMenu.setupMode(true);
                                break;
                            default:
                                break;
                        }
                        // An uncompleted level leads to state 77 instead of its first state.
                        if (levelCompleted[selectedLevel]) {
                            changeStateAndPop(nextState);
                            break;
                        }
                        changeStateAndPop(77);
                        break;
                    }
                    case 39:
                        LevelController.drawHighScores();
                        break;
                    case 40:
                        Stage.drawEnding();
                        break;
                    case 41:
                        Hud.drawPaused();
                        break;
                    case 42:
                        PuzzleScreen.drawScorePanel();
                        break;
                    case 43:
                        HelpMenu.showScores();
                        break;
                    // The spot sprite and the menu sprites are loaded only when missing. In mode
                    // 3, every repaint also resets the level unlocks and saves them.
                    case 44:
                        if (spotSprite == null) {
                            spotSprite = Graphics.loadSprite("/spot");
                        }
                        if (menuBackground == null) {
                            loadMenuSprites();
                        }
                        if (needsRedraw) {
                            Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -9857609);
                            Graphics.drawImage(menuBackground, Graphics.WIDTH - menuBackground.width >> 1,
                                    Graphics.HEIGHT - menuBackground.height >> 1, menuBackground.width, menuBackground.height, 0, 0,
                                    0);
                            if (scaleMode == 3) {
                                drawTextPanel(32, true, true);
                                resetLevelUnlocks();
                                Graphics.saveData(recordStoreName);
                            } else {
                                drawTextPanel(21, true, true);
                            }
                            Graphics.drawImage(spotSprite, Graphics.WIDTH - spotSprite.width, Graphics.HEIGHT - spotSprite.height + 8,
                                    spotSprite.width, spotSprite.height - 8, 0, 0, 1);
                            drawSoftKeys(46, -1);
                        }
                        if ((Graphics.keys & 0x20) == 0 && (Graphics.keys & 0x10010) == 0) {
                            break;
                        }
                        resetTextLayout();
                        goBack();
                        break;
                    case 46:
                        PuzzleScreen.startLevel();
                        break;
                    case 47:
                        pauseOnInterrupt = true;
                        PuzzleScreen.updateFrame();
                        break;
                    case 48:
                        PuzzleScreen.loadImages();
                        break;
                    case 49:
                        PuzzleScreen.handleSelection();
                        break;
                    case 50:
                        PuzzleScreen.showPrompt();
                        break;
                    case 51:
                        HelpMenu.start();
                        break;
                    case 52:
                        pauseOnInterrupt = true;
                        HelpMenu.update();
                        break;
                    case 53:
                        HelpMenu.loadResources();
                        break;
                    case 54:
                        HelpMenu.showHighScore();
                        break;
                    case 55:
                        HelpMenu.showInstructions();
                        break;
                    case 56:
                        selectDifficulty(0);
                        break;
                    case 57:
                        selectDifficulty(1);
                        break;
                    case 58:
                        selectDifficulty(2);
                        break;
                    case 59:
                        raiseDifficulty();
                        break;
                    case 61:
                        drawLanguageMenu();
                        break;
                    case 62:
                        setMusicFlag(menuSelection == 1);
                        goBack();
                        setState(0);
                        updateState();
                        break;
                    case 63:
                        drawPromptScreen();
                        break;
                    case 64:
                        drawOperatorMessage();
                        break;
                    case 65:
                        drawMessageScreen();
                        break;
                    default:
                        break;
                }
                // In states 2 and 3, the 0x40 key returns to the previous state after the handler
                // has run.
                if ((currentState == 2 || currentState == 3) && (Graphics.keys & 0x40) != 0) {
                    goBack();
                }
                return;
        }
    }

    /**
     * A negative index draws operatorMenuText instead of a table entry, which is how the menu item
     * with text -100 shows the operator's menu text. The text goes through Graphics.textBuffer,
     * which this call overwrites.
     */
    static final void showTextAt(int textIndex, int x, int y) {
        Graphics.textBuffer.setLength(0);
        if (textIndex >= 0) {
            Graphics.textBuffer.append(textTable[textIndex][0]);
        } else {
            Graphics.textBuffer.append(operatorMenuText);
        }
        Graphics.drawText(currentFont, x, y);
    }

    static final void showCenteredText(int textIndex) {
        TextFont.alignment = 1;
        showTextAt(textIndex, 88, 152);
    }

    /**
     * Shows three splash screens in turn. Each is painted once when its timer starts, and a redraw
     * request restarts the current splash's timer and paints it again.
     */
    static final void updateSplash() {
        if (needsRedraw) {
            splashStart = -1L;
        }
        if (splashStart == -1L) {
            needsRedraw = false;
            splashStart = System.currentTimeMillis();
            switch (splashIndex) {
                case 0:
                    Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -1);
                    Graphics.drawImage(splashOne, Graphics.WIDTH - splashOne.width >> 1, Graphics.HEIGHT - splashOne.height >> 1,
                            splashOne.width, splashOne.height, 0, 0, 0);
                    break;
                case 1:
                    Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -16777216);
                    Graphics.drawImage(splashTwo, Graphics.WIDTH - splashTwo.width >> 1, Graphics.HEIGHT - splashTwo.height >> 1,
                            splashTwo.width, splashTwo.height, 0, 0, 0);
                    break;
                case 2:
                    Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -9857609);
                    Graphics.drawImage(splashBackground, Graphics.WIDTH - splashBackground.width >> 1,
                            Graphics.HEIGHT - splashBackground.height >> 1, splashBackground.width, splashBackground.height, 0, 0,
                            0);
                    Graphics.drawImage(logoSprite, Graphics.WIDTH - logoSprite.width >> 1, 2, logoSprite.width,
                            logoSprite.height, 0, 0, 0);
                    Graphics.drawImage(flyingSprite, 88 + flyingSprite.width / 2, Graphics.HEIGHT - flyingSprite.height >> 1,
                            flyingSprite.width, flyingSprite.height, 0, 0, 0);
                    break;
                default:
                    break;
            }
        }
        currentTime = System.currentTimeMillis();
        // Each splash stays for 3 seconds or until a key is pressed; after the three splashes the
        // language menu follows.
        if (currentTime - splashStart > 3000L || Graphics.keys != 0) {
            Graphics.keys = 0;
            splashIndex++;
            splashStart = -1L;
            if (splashIndex >= 3) {
                Graphics.textBuffer.setLength(0);
                setState(61);
            }
        }
    }

    /**
     * Hands operatorUrl to the platform. Operator mode 1 then exits through state 4, and other
     * modes open the main menu; any exception shows the failure message of state 65 instead.
     */
    static final void openUrl() {
        try {
            MILEENTRY.midlet.platformRequest(operatorUrl);
            if (operatorMode == 1) {
                setState(4);
            } else {
                setState(71);
            }
        } catch (Exception e) {
            resetTextLayout();
            setState(65);
        }
    }

    /**
     * Shows the operator logo, or message 48 when there is no logo. setState(71) clears the stack
     * and setState(70) then pushes 71, so going back from 70 lands in the main menu. Exceptions
     * are ignored, which leaves the screen in place.
     */
    static final void drawOperatorMessage() {
        try {
            operatorFrames++;
            if (needsRedraw) {
                Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -9857609);
            }
            if (hasOperatorLogo) {
                Graphics.drawImage(operatorLogo, Graphics.WIDTH - operatorLogo.width >> 1, Graphics.HEIGHT - operatorLogo.height >> 1,
                        operatorLogo.width, operatorLogo.height, 0, 0, 0);
            } else {
                drawDialog(dialogText, 48, backgroundY + currentFont.lineHeight * 2,
                        Graphics.WIDTH - 2 * currentFont.lineHeight, Graphics.HEIGHT - 2 * (backgroundY + currentFont.lineHeight * 2));
                drawTextPanel(48, true, false);
            }
            drawSoftKeyLabels(46, -1, true);
            // The frame count keeps a key still held from the language menu from passing this
            // screen at once; updateState also clears the keys for those frames.
            if (operatorFrames > 4 && ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0)) {
                setState(71);
                setState(70);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the same layout as drawOperatorMessage but without the frame delay, and any confirm
     * key opens the main menu.
     */
    static final void drawMessageScreen() {
        if (needsRedraw) {
            Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -9857609);
        }
        if (hasOperatorLogo) {
            Graphics.drawImage(operatorLogo, Graphics.WIDTH - operatorLogo.width >> 1, Graphics.HEIGHT - operatorLogo.height >> 1,
                    operatorLogo.width, operatorLogo.height, 0, 0, 0);
        } else {
            drawDialog(dialogText, 48, backgroundY + currentFont.lineHeight * 2, Graphics.WIDTH - 2 * currentFont.lineHeight,
                    Graphics.HEIGHT - 2 * (backgroundY + currentFont.lineHeight * 2));
            drawTextPanel(48, true, false);
        }
        drawSoftKeyLabels(46, -1, true);
        if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
            setState(71);
        }
    }

    /**
     * Shows operator prompt 49 with two soft keys: 0x40 goes back and a confirm key opens the URL.
     * Without a prompt the URL is opened straight away.
     */
    static final void drawPromptScreen() {
        if (showOperatorPrompt) {
            needsRedraw = true;
            Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -9857609);
            // Bottom of the text area: the screen height minus the soft key button, 2 pixels, and
            // the top offset of 6 plus the button height, so that top and bottom margins match.
            int panelBottom = Graphics.HEIGHT - menuButtonBack.height - 2 - (6 + menuButtonBack.height);
            drawDialog(dialogText, 49, 6 + menuButtonBack.height + 2, Graphics.WIDTH - 2 * getMargin(),
                    panelBottom - (currentFont.lineHeight >> 1));
            drawTextPanel(49, true, false);
            drawSoftKeyLabels(4, 6, true);
            if ((Graphics.keys & 0x40) != 0) {
                goBack();
            }
            if ((Graphics.keys & 0x10010) != 0 || (Graphics.keys & 0x20) != 0) {
                openUrl();
            }
            return;
        }
        openUrl();
    }

    /**
     * Sets the flag and starts or stops track 0 at once; the -1 passed to playSound is the same
     * value used for the looping menu music elsewhere.
     */
    static final void setMusicAndApply(boolean on) {
        Graphics.musicOn = on;
        if (Graphics.musicOn) {
            Graphics.playSound(soundTracks[0], -1);
            return;
        }
        Graphics.stopSound(soundTracks[0]);
    }

    /**
     * Sets only the flag. The music starts later, when state 71 is first entered.
     */
    static final void setMusicFlag(boolean on) {
        Graphics.musicOn = on;
    }

    /**
     * Loads the save, fonts, sprites and sounds and enters the splash state; it runs before any
     * text table exists.
     */
    static final void initGame() {
        if (((MIDlet) MILEENTRY.midlet).getAppProperty("abcdedss") != null) {
            unlockAll = true;
        }
        Graphics.musicOn = false;
        loadAllSounds();
        Graphics.loadData(recordStoreName);
        // Without a valid save, menu 8 starts at its second item, so the resume entry cannot be
        // reached until selectDifficulty sets it back to 0.
        if (saveVersion != saveMagic) {
            menuTable[8][0][2] = 1;
        }
        smallFont = Graphics.loadFont("/hkf1");
        largeFont = Graphics.loadFont("/hkf2");
        timeFont = Graphics.loadFont("/time");
        currentFont = smallFont;
        flyingSprite = Graphics.loadSprite("/flying");
        logoSprite = Graphics.loadSprite("/hkp_logo");
        arrowSprite = Graphics.loadSprite("/arrow");
        menuBackground = Graphics.loadSprite("/menu_background");
        menuButtonBack = Graphics.loadSprite("/menu_optback");
        thumbsSprite = Graphics.loadSprite("/thumbs");
        beltsSprite = Graphics.loadSprite("/belts");
        lifeSprite = Graphics.loadSprite("/g1_life");
        splashOne = Graphics.loadSprite("/splash1");
        splashTwo = Graphics.loadSprite("/splash2");
        splashBackground = Graphics.loadSprite("/menu_background");
        cloudsSprite = Graphics.loadSprite("/clouds");
        if (soundTracks[0] == null) {
            soundTracks[0] = Graphics.loadSound(Level.trackNames[0]);
        }
        for (int i = 0; i < savedSelections.length; i++) {
            savedSelections[i] = -1;
        }
        setState(1);
        resetMenuSelection();
    }

    static final String decodeUnicodeEscapes(String input) {
        int idx = 0;
        int len = input.length();
        StringBuffer sb = new StringBuffer();
        while (idx < len) {
            char c = input.charAt(idx);
            if (c == '\\' && idx + 6 <= len && input.charAt(idx + 1) == 'u') {
                String hex = input.substring(idx + 2, idx + 6);
                sb.append((char) Integer.parseInt(hex, 16));
                idx += 6;
                continue;
            }
            sb.append(c);
            idx++;
        }
        return sb.toString();
    }

    /**
     * Reads the operator settings from application properties: mode, menu text, URL, message,
     * prompt and logo. Localized keys use the chosen language code, with the -gn keys as fallback.
     * The message and prompt go into dialogText rows 48 and 49, so the language files must already
     * be loaded, and drawLanguageMenu calls this two frames after loading them.
     */
    static final synchronized void loadOperatorProperties() {
        try {
            operatorBranded = true;
            int idx = languageIndex;
            operatorMode = 0;
            try {
                operatorMode = Integer.parseInt(MILEENTRY.midlet.getAppProperty("Operator-Mode"));
            } catch (Exception ex) {
            }
            // Only modes 1 to 3 enable branding; any other value, or a property that is missing or
            // not a number, turns it off.
            if (operatorMode < 1 || operatorMode > 3) {
                operatorMode = 0;
                operatorBranded = false;
            }
            if (operatorBranded) {
                operatorMenuText = MILEENTRY.midlet.getAppProperty("Operator-Menu-" + languageCodes[idx]);
                if (operatorMenuText == null) {
                    operatorMenuText = MILEENTRY.midlet.getAppProperty("Operator-Menu-gn");
                }
                operatorMenuText = decodeUnicodeEscapes(operatorMenuText).toUpperCase();
                try {
                    operatorUrl = MILEENTRY.midlet.getAppProperty("Operator-URL-gn");
                } catch (Exception ex) {
                }
                // Modes 1 and 2 need a URL, while mode 3 can work without one.
                if (operatorUrl == null && operatorMode < 3) {
                    operatorBranded = false;
                }
                String logoName = "gmg.png";
                try {
                    logoName = MILEENTRY.midlet.getAppProperty("Operator-Logo");
                } catch (Exception ex) {
                }
                if (logoName == null) {
                    logoName = "gmg.png";
                }
                try {
                    dialogText[48] = new String[]{
                            MILEENTRY.midlet.getAppProperty("Operator-Message-" + languageCodes[idx])};
                } catch (Exception ex) {
                }
                // Texts shorter than four characters count as missing, and the -gn key is tried
                // instead.
                if (dialogText[48][0] == null || dialogText[48][0].length() < 4) {
                    try {
                        dialogText[48] = new String[]{MILEENTRY.midlet.getAppProperty("Operator-Message-gn")};
                    } catch (Exception ex) {
                    }
                }
                if (dialogText[48][0] != null && dialogText[48][0].length() >= 4) {
                    // The URL, when there is one, is added to the message before unicode escapes
                    // are decoded and the text is upper-cased.
                    dialogText[48][0] = dialogText[48][0] + (operatorUrl == null ? "" : " " + operatorUrl);
                    dialogText[48][0] = decodeUnicodeEscapes(dialogText[48][0]).toUpperCase();
                    operatorMessage = dialogText[48][0];
                } else {
                    showOperatorMessage = false;
                }
                try {
                    dialogText[49] = new String[]{
                            MILEENTRY.midlet.getAppProperty("Operator-Prompt-" + languageCodes[idx])};
                } catch (Exception ex) {
                }
                if (dialogText[49][0] == null || dialogText[49][0].length() < 4) {
                    try {
                        dialogText[49] = new String[]{MILEENTRY.midlet.getAppProperty("Operator-Prompt-gn")};
                    } catch (Exception ex) {
                    }
                }
                if (dialogText[49][0] != null && dialogText[49][0].length() >= 4) {
                    dialogText[49][0] = decodeUnicodeEscapes(dialogText[49][0]).toUpperCase();
                    operatorPrompt = dialogText[49][0];
                } else {
                    showOperatorPrompt = false;
                }
                // The logo is loaded from the property's name up to its first dot with a leading
                // slash. A name without a dot makes substring throw, and the logo stays absent.
                try {
                    operatorLogo = Graphics.loadSprite("/" + logoName.substring(0, logoName.indexOf(".")));
                } catch (Exception ex) {
                }
                if (operatorLogo != null) {
                    hasOperatorLogo = true;
                }
                // Mode 3 shows only a logo or a message, so without either there is nothing to
                // brand.
                if (operatorMode == 3 && !hasOperatorLogo && !showOperatorMessage) {
                    operatorBranded = false;
                }
            }
        } catch (Exception ex) {
            // A missing menu text or a malformed escape leaves the settings unread: branding is off.
            operatorBranded = false;
        }
        initialized = true;
    }

    /**
     * Any event stops the menu track. Event 1 opens the state 74 menu only while pauseOnInterrupt
     * is set, and clears the flag so a repeated event 1 does not push state 74 again. Event 2 only
     * asks for a repaint.
     */
    static final void handleEvent(int event) {
        try {
            Graphics.stopSound(soundTracks[0]);
        } catch (Exception ex) {
        }
        switch (event) {
            case 1:
                if (pauseOnInterrupt) {
                    setState(74);
                    pauseOnInterrupt = false;
                    return;
                }
                break;
            case 2:
                needsRedraw = true;
                break;
            default:
                break;
        }
    }

    /**
     * Leaves only level 0 unlocked; callers save straight after changing the difficulty.
     */
    static final void resetLevelUnlocks() {
        for (int i = 0; i < levelUnlocked.length; i++) {
            levelUnlocked[i] = false;
        }
        levelUnlocked[0] = true;
    }

    /**
     * Reads the format of writeString: an int length followed by that many UTF-16 chars. The
     * result is built in the shared textBuffer, whose old content is lost.
     */
    static final String readString(DataInputStream stream) throws IOException {
        int len = stream.readInt();
        Graphics.textBuffer.setLength(0);
        for (int i = 0; i < len; i++) {
            Graphics.textBuffer.append(stream.readChar());
        }
        return Graphics.textBuffer.toString();
    }

    static final void writeString(String value, DataOutputStream stream) throws IOException {
        stream.writeInt(value.length());
        stream.writeChars(value);
    }

    /**
     * A save whose first int is not saveMagic is not read any further, and the defaults stay.
     */
    static final void loadGameData(DataInputStream stream) throws IOException {
        saveVersion = stream.readInt();
        if (saveVersion != saveMagic) {
            return;
        }
        // The fields are read in exactly the order saveGameData writes them: 5 unlocked flags, 5
        // completed flags, 15 scores, 15 names and the mode.
        for (int i = 0; i < levelUnlocked.length; i++) {
            levelUnlocked[i] = stream.readBoolean();
        }
        for (int i = 0; i < levelCompleted.length; i++) {
            levelCompleted[i] = stream.readBoolean();
        }
        for (int i = 0; i < scoreValues.length; i++) {
            for (int j = 0; j < scoreValues[i].length; j++) {
                scoreValues[i][j] = stream.readInt();
            }
        }
        for (int i = 0; i < scoreNames.length; i++) {
            for (int j = 0; j < scoreNames[i].length; j++) {
                scoreNames[i][j] = readString(stream);
            }
        }
        scaleMode = stream.readInt();
    }

    /**
     * Writes the magic number and then the progress in the fixed order that loadGameData expects;
     * any change here needs the same change there.
     */
    static final void saveGameData(DataOutputStream stream) throws IOException {
        stream.writeInt(saveMagic);
        for (int i = 0; i < levelUnlocked.length; i++) {
            stream.writeBoolean(levelUnlocked[i]);
        }
        for (int i = 0; i < levelCompleted.length; i++) {
            stream.writeBoolean(levelCompleted[i]);
        }
        for (int i = 0; i < scoreValues.length; i++) {
            for (int j = 0; j < scoreValues[i].length; j++) {
                stream.writeInt(scoreValues[i][j]);
            }
        }
        for (int i = 0; i < scoreNames.length; i++) {
            for (int j = 0; j < scoreNames[i].length; j++) {
                writeString(scoreNames[i][j], stream);
            }
        }
        stream.writeInt(scaleMode);
    }

    static final void resetMenuSelection() {
        menuSelection = 0;
    }

    /**
     * States 70 and 71 pass true, state 78 hides the left label, and the others pass false;
     * drawSoftKeyLabels does not read that flag.
     */
    static final void drawSoftKeys(int leftText, int rightText) {
        if (currentState != 70 && currentState != 71) {
            if (currentState == 78) {
                drawSoftKeyLabels(-1, rightText, true);
                return;
            }
            drawSoftKeyLabels(leftText, rightText, false);
            return;
        }
        drawSoftKeyLabels(leftText, rightText, true);
    }

    /**
     * Draws up to two soft key buttons along the bottom edge. A label index of -1 skips that
     * button.
     */
    static final void drawSoftKeyLabels(int leftText, int rightText, boolean unused) {
        int leftWidth = 0;
        int rightWidth = 0;
        TextFont.alignment = 1;
        Graphics.textBuffer.setLength(0);
        if (leftText != -1) {
            Graphics.textBuffer.append(textTable[leftText][0]);
            leftWidth = Graphics.textWidth(currentFont) + 8 >> 1;
        }
        if (rightText != -1) {
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(textTable[rightText][0]);
            rightWidth = Graphics.textWidth(currentFont) + 8 >> 1;
        }
        // Both buttons get the width of the wider label. For a label 40 pixels wide, halfWidth is
        // (40 + 8) >> 1 = 24, so the button covers x 0 to 48 and the text is centred at x 24.
        int halfWidth = leftWidth > rightWidth ? leftWidth : rightWidth;
        if (leftText != -1) {
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(textTable[leftText][0]);
            // Each button is built from two half-width slices of the same sprite: the left slice
            // from its left edge and the right slice from its right edge, so both rounded ends
            // appear at any width.
            Graphics.drawImage(menuButtonBack, 0, Graphics.HEIGHT - menuButtonBack.height, halfWidth, menuButtonBack.height, 0, 0,
                    0);
            Graphics.drawImage(menuButtonBack, halfWidth, Graphics.HEIGHT - menuButtonBack.height, halfWidth,
                    menuButtonBack.height, menuButtonBack.width - halfWidth, 0, 0);
            Graphics.drawText(currentFont, halfWidth,
                    Graphics.HEIGHT - (menuButtonBack.height >> 1) - (currentFont.lineHeight >> 1));
        }
        if (rightText != -1) {
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(textTable[rightText][0]);
            Graphics.drawImage(menuButtonBack, Graphics.WIDTH - 2 * halfWidth, Graphics.HEIGHT - menuButtonBack.height, halfWidth,
                    menuButtonBack.height, 0, 0, 0);
            Graphics.drawImage(menuButtonBack, Graphics.WIDTH - halfWidth, Graphics.HEIGHT - menuButtonBack.height, halfWidth,
                    menuButtonBack.height, menuButtonBack.width - halfWidth, 0, 0);
            Graphics.drawText(currentFont, Graphics.WIDTH - halfWidth,
                    Graphics.HEIGHT - (menuButtonBack.height >> 1) - (currentFont.lineHeight >> 1));
        }
    }

    /**
     * Runs the menu of the current menu state once per frame. It restores or defaults the
     * selection, repaints the frame and the selected item, and handles navigation, confirm and
     * back. It also advances the flying sprite and draws the extra panels of states 77 and 78.
     */
    static final void updateMenu() {
        if (operatorMode == 3) {
            operatorBranded = false;
        }
        currentFont = smallFont;
        // After goBack the last confirmed item of this menu is shown again instead of the default.
        if (restoreSelection) {
            menuSelection = savedSelections[currentMenu];
            restoreSelection = false;
            needsRedraw = true;
        }
        // setState leaves -1 here, meaning no item is chosen yet. The menu's first item is the
        // default, except that the music questions start on the current music setting.
        if (menuSelection == -1) {
            menuSelection = menuTable[currentMenu][0][2];
            if (currentState == 70 || currentState == 82 || currentState == 83) {
                menuSelection = Graphics.musicOn ? 1 : 0;
            }
            needsRedraw = true;
        }
        int leftKey = 4;
        if (needsRedraw) {
            needsRedraw = false;
            drawBackground(true, true);
            // The menu header holds the range of items shown; a last item of -1 means all rows
            // after the header.
            menuFirst = menuTable[currentMenu][0][2];
            menuLast = menuTable[currentMenu][0][3];
            if (menuLast == -1) {
                menuLast = menuTable[currentMenu].length - 2;
            }
            if (currentMenu != -1) {
                // Only the selected item is drawn, on one line at panelY; row item + 1 holds it
                // because row 0 is the header.
                for (int item = menuFirst; item <= menuLast; item++) {
                    if (item == menuSelection) {
                        showTextAt(menuTable[currentMenu][item + 1][0], 88, panelY);
                        // The condition fails only when first and last are the same item, so the
                        // side arrows appear whenever there is more than one item to choose from.
                        if (item != menuFirst || item != menuLast) {
                            Graphics.drawImage(arrowSprite, (Graphics.WIDTH - menuButtonBack.width >> 1) + 5,
                                    panelY + (currentFont.lineHeight - arrowSprite.height >> 1),
                                    arrowSprite.width >> 1, arrowSprite.height, 0, 0, 1);
                            Graphics.drawImage(arrowSprite,
                                    (Graphics.WIDTH - menuButtonBack.width >> 1) + menuButtonBack.width
                                            - (arrowSprite.width >> 1) - 5,
                                    panelY + (currentFont.lineHeight - arrowSprite.height >> 1),
                                    arrowSprite.width >> 1, arrowSprite.height, 0, 0, 0);
                        }
                    }
                }
            }
            // State 70 shows no right label, the main menu 71 shows text 117, and the other menus
            // show text 6.
            int rightKey = -1;
            if (currentState != 70) {
                rightKey = currentState == 71 ? 117 : 6;
            }
            // Removing the left label also blocks confirming below: the music questions of states
            // 82 and 83 have no confirm label, and a level that is not completed cannot be chosen
            // in state 77.
            if (currentState == 82 || currentState == 83 || currentState == 77 && !levelCompleted[selectedLevel]) {
                leftKey = -1;
            }
            drawSoftKeys(leftKey, rightKey);
        }
        // In the music menus, moving sets the flag to what the newly highlighted item means. With
        // two items, moving from item 1 turns music off and moving from item 0 turns it on; state
        // 83 also starts or stops the track.
        if ((Graphics.keys & 0x8004) != 0) {
            if (currentState == 70 || currentState == 82 || currentState == 83) {
                if (currentState == 83) {
                    setMusicAndApply(menuSelection != 1);
                } else {
                    setMusicFlag(menuSelection != 1);
                }
            }
            Graphics.keys &= ~0x8004;
            menuSelection--;
            // Without branding, the main menu steps over its operator item at index 6. Moving up
            // from 7 lands on 5, and moving down from 5 lands on 7.
            if (!operatorBranded && menuSelection == 6 && currentState == 71) {
                menuSelection = 5;
            }
            if (menuSelection < menuFirst) {
                menuSelection = menuLast;
            }
            needsRedraw = true;
        } else if ((Graphics.keys & 0x20008) != 0) {
            if (currentState == 70 || currentState == 82 || currentState == 83) {
                if (currentState == 83) {
                    setMusicAndApply(menuSelection != 1);
                } else {
                    setMusicFlag(menuSelection != 1);
                }
            }
            Graphics.keys &= ~0x20008;
            menuSelection++;
            if (!operatorBranded && menuSelection == 6 && currentState == 71) {
                menuSelection = 7;
            }
            if (menuSelection > menuLast) {
                menuSelection = menuFirst;
            }
            needsRedraw = true;
        } else if ((Graphics.keys & 0x10030) != 0) {
            // State 78 only shows scores and cannot be confirmed.
            if (currentState != 78 && leftKey >= 0) {
                Graphics.keys &= ~0x10030;
                savedSelections[currentMenu] = menuSelection;
                int nextState = menuTable[currentMenu][menuSelection + 1][1];
                // Without a save, the menu 8 item leading to the confirmation screen 37 goes
                // straight to the difficulty menu 80 instead.
                if (nextState == 37 && menuTable[8][0][2] == 1) {
                    nextState = 80;
                }
                setState(nextState);
                if (currentState == 74) {
                    pauseOnInterrupt = false;
                }
                if (currentState == 0) {
                    pauseOnInterrupt = true;
                }
            }
        } else if ((Graphics.keys & 0x40) != 0) {
            Graphics.keys &= ~0x40;
            goBack();
        }
        Graphics.textBuffer.setLength(0);
        // the flying sprite waits three seconds, then crosses the screen in 20 steps
        if (!flyingAnimating) {
            if (flyingStart == -1L) {
                flyingStart = System.currentTimeMillis();
            }
            flyingNow = System.currentTimeMillis();
            if (flyingNow - flyingStart > 3000L) {
                flyingStart = -1L;
                flyingAnimating = true;
                flyFromX = -flyingSprite.width;
                // randomInt returns 0 to bound - 1, so the sprite's top stays between 10 and
                // panelY minus its height minus 1; with panelY 180 and a sprite 20 high, that is
                // 10 to 159.
                flyFromY = 10 + randomInt(panelY - 10 - flyingSprite.height);
                flyToX = Graphics.WIDTH + flyingSprite.width;
                flyToY = 10 + randomInt(panelY - 10 - flyingSprite.height);
                flyFrame = 0;
                flyingFrameStart = -1L;
                if (!flyingRight) {
                    int swap = flyFromX;
                    flyFromX = flyToX;
                    flyToX = swap;
                }
            }
        } else {
            if (flyingFrameStart == -1L) {
                flyingFrameStart = System.currentTimeMillis();
            }
            flyingFrameNow = System.currentTimeMillis();
            // One frame every 50 ms, so a crossing of 21 frames takes a little over a second;
            // afterwards the direction flips for the next crossing.
            if (flyingFrameNow - flyingFrameStart > 50L) {
                flyingFrameStart = System.currentTimeMillis();
                flyFrame++;
                if (flyFrame > 20) {
                    flyFrame = 0;
                    flyingAnimating = false;
                    flyingStart = -1L;
                    flyingRight = !flyingRight;
                }
            }
        }
        // Set every frame, so the next frame repaints the whole menu and the moving sprite.
        needsRedraw = true;
        // The high score screen uses menuSelection as the level index, falling back to 0 when it
        // is out of range.
        if (currentState == 78) {
            int textHeight = 179 - (menuButtonBack.height - currentFont.lineHeight >> 1);
            int bottom = Graphics.HEIGHT - menuButtonBack.height - 2;
            int top = 6 + menuButtonBack.height;
            int height = bottom - top;
            drawPanelRect(getMargin(), top, 0, top + height - textHeight + 1);
            int level = menuSelection;
            if (level < 0 || level >= levelTitleIds.length) {
                level = 0;
            }
            drawHighScores(88, top, level);
            return;
        }
        // Shows the highlighted level's title lines, the belt frame for the current mode, the mode
        // text 112 + scaleMode, a multiplier line above mode 0, and text 71 or 52 depending on
        // whether the level is completed.
        if (currentState == 77) {
            int bottomGap = Graphics.HEIGHT - (panelY + currentFont.lineHeight);
            int top = getTextTop();
            drawPanelRect(getMargin(), top, 0, bottomGap);
            int level = menuSelection;
            if (level < 0 || level >= levelTitleIds.length) {
                level = 0;
            }
            selectedLevel = level;
            int y = top + currentFont.lineHeight;
            TextFont.alignment = 1;
            showTextAt(levelTitleIds[level], 88, y);
            y += currentFont.lineHeight;
            showTextAt(levelTitleIds[level] + 1, 88, y);
            y += currentFont.lineHeight;
            y += currentFont.lineHeight;
            // beltsSprite holds four frames stacked vertically, one per mode, and scaleMode picks
            // the source row.
            Graphics.drawImage(beltsSprite, Graphics.WIDTH - beltsSprite.width >> 1, y, beltsSprite.width,
                    beltsSprite.height / 4, 0, scaleMode * (beltsSprite.height / 4), 0);
            y += beltsSprite.height / 4;
            y += currentFont.lineHeight;
            showTextAt(112 + scaleMode, 88, y);
            String multiplier = textTable[116][0];
            if (scaleMode == 1) {
                multiplier = multiplier + "1.25";
            }
            if (scaleMode == 2) {
                multiplier = multiplier + "1.5";
            }
            if (scaleMode == 3) {
                multiplier = multiplier + "2";
            }
            if (scaleMode > 0) {
                y += currentFont.lineHeight;
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(multiplier);
                Graphics.drawText(currentFont, 88, y);
            }
            y += currentFont.lineHeight;
            y += currentFont.lineHeight;
            if (levelCompleted[level]) {
                showTextAt(71, 88, y);
                return;
            }
            showTextAt(52, 88, y);
        }
    }

    /**
     * Draws the level's two title lines and then each rank as name, space and score, two lines
     * apart.
     */
    static final void drawHighScores(int x, int top, int level) {
        int y = top + currentFont.lineHeight;
        TextFont.alignment = 1;
        showTextAt(levelTitleIds[level], x, y);
        y += currentFont.lineHeight;
        showTextAt(levelTitleIds[level] + 1, x, y);
        y += currentFont.lineHeight;
        for (int rank = 0; rank < scoreValues[level].length; rank++) {
            y += currentFont.lineHeight;
            y += currentFont.lineHeight;
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(scoreNames[level][rank]);
            Graphics.textBuffer.append(" ");
            Graphics.textBuffer.append(scoreValues[level][rank]);
            Graphics.drawText(currentFont, x, y);
        }
    }

    /**
     * Draws help text entry helpMenuIdx inside the panel; the header and soft key are painted only
     * on redraw frames.
     */
    static final void drawHelpText() {
        if (needsRedraw) {
            currentFont = smallFont;
            drawBackground(false, false);
            TextFont.alignment = 1;
            showTextAt(helpTable[helpMenuIdx][0], 88, 8);
            drawSoftKeyLabels(-1, 6, true);
        }
        int margin = getMargin();
        int bottom = Graphics.HEIGHT - menuButtonBack.height - 2;
        int top = 6 + menuButtonBack.height;
        drawDialog(dialogText, helpMenuIdx, top + 2, Graphics.WIDTH - 2 * margin, bottom - top - (currentFont.lineHeight >> 1));
        drawTextPanel(helpMenuIdx, true, false);
        // Back is ignored while the text is still being measured.
        if (!layoutActive && (Graphics.keys & 0x40) != 0) {
            goBack();
        }
    }

    /**
     * setState pushes the current state and the pop takes it off again, so the screen being left
     * is not remembered and a later goBack skips it. With an empty stack, the pushed entry stays.
     */
    static final void changeStateAndPop(int newState) {
        setState(newState);
        if (stackTop > 0) {
            stackTop--;
        }
    }

    /**
     * Enters a state. A normal call pushes the current state, while a call from goBack pops
     * instead. Help states look up their help row, menu states find their menu in menuTable and
     * reset the selection, and state 0 means go back.
     */
    static final void setState(int newState) {
        // The prompt screen shows dialog rows 48 and 49, so the operator texts read earlier are
        // written back into them before it opens.
        if (newState == 63) {
            resetTextLayout();
            dialogText[48] = new String[]{operatorMessage};
            dialogText[49] = new String[]{operatorPrompt};
        }
        needsRedraw = true;
        // State 0 is never entered; it only returns to the previous state.
        if (newState == 0) {
            goBack();
            return;
        }
        stateChanging = true;
        // Entering the splash state always starts from the first splash with a fresh timer.
        if (newState == 1) {
            stateChanging = false;
            splashIndex = 0;
            splashStart = -1L;
        }
        if (goingBack) {
            stackTop--;
        } else {
            stackTop++;
            stateStack[stackTop] = currentState;
        }
        currentState = newState;
        if (currentState >= 100) {
            stateChanging = false;
            resetTextLayout();
            helpMenuIdx = findHelpIndex(currentState);
            return;
        }
        if (currentState >= 70) {
            stateChanging = false;
            resetMenuSelection();
            // The main menu starts the music only on its first entry and always empties the stack,
            // so going back from it is handled by goBack as a switch to state 72.
            if (currentState == 71) {
                if (!musicStarted) {
                    Graphics.playSound(soundTracks[0], -1);
                    musicStarted = true;
                }
                stackTop = -1;
            }
            // Finds the menu whose header names this state; with no match, currentMenu keeps its
            // old value.
            for (int i = 0; i < menuTable.length; i++) {
                if (menuTable[i][0][1] == currentState) {
                    currentMenu = i;
                    break;
                }
            }
            menuSelection = -1;
            return;
        }
        if (currentState == 10) {
            stateChanging = false;
            resetTextLayout();
        }
    }

    /**
     * Returns to the state on top of the stack. On the main menu, which has an empty stack, it
     * opens state 72 instead.
     */
    static final void goBack() {
        if (currentState == 71) {
            setState(72);
            return;
        }
        goingBack = true;
        setState(stateStack[stackTop]);
        goingBack = false;
        // Returning to a menu restores its last confirmed item through restoreSelection.
        if (currentState >= 70 && currentState < 100) {
            pauseOnInterrupt = false;
            restoreSelection = true;
        }
    }

    /**
     * Returns the helpTable row whose state matches, or -1 when none does.
     */
    static final int findHelpIndex(int menuId) {
        for (int i = 0; i < helpTable.length; i++) {
            if (helpTable[i][1] == menuId) {
                return i;
            }
        }
        return -1;
    }

    // entries are separated by '|', the lines of an entry by line breaks
    static final String[][] loadTextTable(String[][] table, String path) {
        // Returns the old table when anything fails, including a missing stream, since all
        // exceptions are ignored. For example, "A\nB\n|C" gives the entries {"A", "B"} and {"C"}.
        System.gc();
        StringBuffer sb = new StringBuffer();
        Vector rows = null;
        Vector row = null;
        InputStream in = Graphics.openStream(path);
        try {
            int ch;
            while ((ch = in.read()) != -1) {
                // Carriage returns (13) are dropped, so files with either line ending give the
                // same entries.
                if (ch == 13) {
                    continue;
                }
                if (ch == 10) {
                    if (row == null) {
                        row = new Vector();
                    }
                    row.addElement(sb.toString());
                    sb.setLength(0);
                    continue;
                }
                // A '|' (124) closes the entry and throws away any text after the last line feed,
                // so each line must end with a line feed before the bar. An entry with no lines is
                // skipped, which shifts the indices of all later entries.
                if (ch == 124) {
                    sb.setLength(0);
                    if (row != null && row.size() > 0) {
                        String[] entry = new String[row.size()];
                        row.copyInto(entry);
                        row.setSize(0);
                        if (rows == null) {
                            rows = new Vector(50);
                        }
                        rows.addElement(entry);
                    }
                    continue;
                }
                sb.append((char) ch);
            }
            // The text after the last separator becomes the final line of the final entry, so the
            // file needs no closing bar.
            if (row == null) {
                row = new Vector();
            }
            row.addElement(sb.toString());
            sb.setLength(0);
            if (row != null && row.size() > 0) {
                String[] entry = new String[row.size()];
                row.copyInto(entry);
                row.setSize(0);
                if (rows == null) {
                    rows = new Vector(50);
                }
                rows.addElement(entry);
            }
            in.close();
            table = new String[rows.size()][];
            rows.copyInto(table);
        } catch (Exception e) {
        }
        return table;
    }

    // 16.16 fixed point
    public static final int fixedDivide(int numerator, int denominator) {
        // Divides two 16.16 values. Shifting the numerator left by 32 and the quotient right by 16
        // keeps 16 fraction bits: fixedDivide(3 << 16, 2 << 16) is 98304, which is 1.5. A zero
        // operand returns 0, which also avoids dividing by zero.
        if (numerator != 0 && denominator != 0) {
            return (int) (((long) numerator << 32) / denominator >> 16);
        }
        return 0;
    }

    /**
     * Multiplies two 16.16 values in a long and drops 16 fraction bits: 98304 (1.5) times 131072
     * (2.0) gives 196608 (3.0).
     */
    public static final int fixedMultiply(int multiplicand, int multiplier) {
        return (int) ((long) multiplicand * multiplier >> 16);
    }

    static final void drawTopBar() {
        drawTopBarAt(false);
    }

    /**
     * Draws the pulsing progress bar along the top 3 pixels; inverted swaps the bar and background
     * colours.
     */
    static final void drawTopBarAt(boolean inverted) {
        int barColor = inverted ? -9857609 : -3072;
        int backColor = inverted ? -3072 : -9857609;
        // Both operands are 16.16, and pulseValue << 8 stays 16.16 after the final >> 8; with
        // pulseValue at 100 the width is 45056 / 25600 * 100 = 176, the full screen width, so the
        // bar grows from the centre as the value rises.
        int width = fixedMultiply(fixedDivide(45056, 25600), pulseValue << 8) >> 8;
        // The bar is centred on x 88. At pulseValue 50, truncation gives a width of 87 and x = 88
        // - 43 = 45.
        int x = 88 - (width >> 1);
        // In state 9 the strip is cleared first, so a bar that is shrinking does not leave its old
        // width behind.
        if (currentState == 9) {
            Graphics.fillRect(0, 0, Graphics.WIDTH, 3, backColor);
        }
        Graphics.fillRect(x, 0, width, 3, barColor);
    }

    /**
     * Starting a new text layout also sets measuring, so the next dialog draw runs a measuring
     * pass first.
     */
    static final void resetTextLayout() {
        textLine = 0;
        textOffset = 0;
        nextOffset = 0;
        savedOffset = 0;
        savedLine = 0;
        needsRedraw = true;
        measuring = true;
        pageIndex = 0;
        layoutActive = false;
    }

    /**
     * Finds the start offset of the wrapped line just before maxOffset by laying out lines one at
     * a time, without drawing, until nextOffset reaches maxOffset. With maxOffset -1 it runs until
     * nextOffset stops advancing and returns the start of the last wrapped line.
     */
    static final int wrapText(String text, int maxOffset, int maxWidth) {
        measuring = true;
        int start = 0;
        nextOffset = 0;
        while (maxOffset == -1 || nextOffset < maxOffset) {
            start = nextOffset;
            firstLine = true;
            unlimitedLines = true;
            drawTextLine(text, start, currentFont, 0, maxWidth, 0, -1);
            if (nextOffset <= start) {
                break;
            }
        }
        unlimitedLines = false;
        measuring = false;
        return start;
    }

    static final int drawTextLine(String text, int offset, TextFont font, int y, int maxWidth, int lineGap,
            int maxLines) {
        return drawTextLine(text, offset, font, y, maxWidth, lineGap, maxLines, -1);
    }

    /**
     * Lays out one source line, centred, wrapped at word bounds to maxWidth starting at offset,
     * and returns the height used. A line that fits as a whole is drawn in one piece. Nothing is
     * drawn while measuring or layoutActive, and for the first line the start of its second visual
     * line goes to nextOffset.
     */
    static final int drawTextLine(String text, int offset, TextFont font, int y, int maxWidth, int lineGap,
            int maxLines, int unused) {
        TextFont.alignment = 0;
        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append(text);
        // Only the first line on a page may start inside a source line; the others always start at
        // 0.
        if (!firstLine) {
            offset = 0;
        }
        // The x is computed by hand as (WIDTH - text width) / 2 because alignment is set to 0
        // above, so the text is drawn from its left edge.
        if (Graphics.textWidth(font) <= maxWidth) {
            int x = Graphics.WIDTH - Graphics.textWidth(font) >> 1;
            if (!measuring && !layoutActive) {
                Graphics.drawText(font, x, y);
            }
            Graphics.textBuffer.setLength(0);
            if (lastLine) {
                textEnded = true;
            }
            return font.lineHeight + lineGap;
        }
        Graphics.textBuffer.setLength(0);
        int lines = 0;
        int height = font.lineHeight + lineGap;
        int wordEnd = offset;
        int lineStart = offset;
        int wordStart = offset;
        for (int pos = offset; pos < text.length(); pos++) {
            // Word bounds are updated only while the text built so far still fits, so they mark
            // the last break point before the width runs out.
            if (pos > 0 && Graphics.textWidth(font) <= maxWidth) {
                if (text.charAt(pos) == ' ') {
                    if (text.charAt(pos - 1) != ' ') {
                        wordEnd = pos - 1;
                    }
                } else if (text.charAt(pos - 1) == ' ') {
                    wordStart = pos;
                }
            }
            Graphics.textBuffer.append(text.charAt(pos));
            // For example, in "HELLO BIG WORLD", if appending the W at position 10 overflows,
            // wordEnd is 8 and wordStart 10. The buffer is cut to 1 + 8 - 0 = 9 characters, "HELLO
            // BIG", and the next line starts at WORLD.
            if (Graphics.textWidth(font) > maxWidth) {
                // No space since the line began means a single word is wider than maxWidth, so it
                // is broken right before the character that overflowed.
                if (lineStart == wordStart) {
                    wordEnd = pos - 1;
                    wordStart = pos;
                }
                Graphics.textBuffer.setLength(1 + wordEnd - lineStart);
                int x = Graphics.WIDTH - Graphics.textWidth(font) >> 1;
                if (!measuring && !layoutActive) {
                    Graphics.drawText(font, x, y);
                }
                Graphics.textBuffer.setLength(0);
                // When the overflowing character is a space, the next line starts after it, so it
                // does not begin with a space.
                if (text.charAt(pos) == ' ') {
                    if (pos >= text.length() - 1) {
                        wordStart = text.length() - 1;
                    } else {
                        wordStart = pos + 1;
                    }
                }
                if (lines == 0 && firstLine) {
                    nextOffset = wordStart;
                }
                lines++;
                height += font.lineHeight + lineGap;
                // maxLines caps the visual lines left on the page unless unlimitedLines is set by
                // wrapText.
                if (!unlimitedLines && lines >= maxLines) {
                    return height;
                }
                lineStart = wordStart;
                wordEnd = wordStart;
                // pos is set one before wordStart because the loop's pos++ restarts the scan at
                // the first character of the next line.
                pos = wordStart;
                pos--;
                y += font.lineHeight + lineGap;
            }
        }
        if (height == font.lineHeight + lineGap && firstLine) {
            textOffset = 0;
        }
        int x = Graphics.WIDTH - Graphics.textWidth(font) >> 1;
        if (!measuring && !layoutActive) {
            Graphics.drawText(font, x, y);
        }
        if (lastLine) {
            textEnded = true;
        }
        return height;
    }

    /**
     * Draws a dialog entry with no line cap; the first call measures it, as drawDialogPage
     * describes.
     */
    static final void drawDialog(String[][] lines, int index, int y, int width, int height) {
        drawDialogPage(lines, index, y, width, height, -1, false);
    }

    static final void drawDialogAnimated(String[][] lines, int index, int y, int width, int height,
            boolean inverted) {
        drawDialogPage(lines, index, y, width, height, -1, inverted);
    }

    /**
     * The first call with measuring set starts a pass that lays out one scroll step per frame,
     * without drawing, and shows a pulsing top bar. Once the end is reached it stores the number
     * of positions, resets the layout and asks for a redraw. The next call clears layoutActive so
     * that drawing can start.
     */
    static final void drawDialogPage(String[][] lines, int index, int y, int width, int height, int maxLines,
            boolean inverted) {
        pageMode = true;
        if (measuring) {
            // while the pages are being measured a pulsing bar is shown
            int prevState = currentState;
            // currentState is switched to 8 or 9 only for the top bar drawing and restored before
            // returning, so the screen's own state is kept.
            if (!layoutActive) {
                pulseValue = 0;
                textEnded = false;
                pageCountTotal = 0;
                resetTextLayout();
                layoutActive = true;
                pulseStep = 10;
                currentState = 8;
            }
            if (!textEnded) {
                drawDialogLines(lines, index, y, width, height);
                if (pulseValue > 0) {
                    currentState = 9;
                }
                Graphics.setClip(0, 0, Graphics.WIDTH, Graphics.HEIGHT, 0, 0);
                drawTopBarAt(inverted);
                Graphics.setClip(0, 0, 0, 0, 0, 0);
                // pulseValue bounces between 0 and 100 in steps of 10, which pulses the bar's
                // width.
                if (pulseValue >= 100) {
                    pulseStep = -10;
                }
                if (pulseValue <= 0) {
                    pulseStep = 10;
                }
                pulseValue += pulseStep;
                currentState = prevState;
                return;
            }
            // pageIndex now points at the last scroll position, so the count is one more.
            currentState = prevState;
            pageCountTotal = pageIndex + 1;
            resetTextLayout();
            layoutActive = true;
            measuring = false;
            needsRedraw = true;
            redrawRequested = true;
            Graphics.setClip(0, 0, Graphics.WIDTH, Graphics.HEIGHT, 0, 0);
            return;
        }
        // The frame after measuring still has layoutActive set; it repaints and then lets
        // drawTextLine draw.
        if (layoutActive) {
            needsRedraw = true;
        }
        layoutActive = false;
    }

    static final void drawDialogLines(String[][] lines, int index, int y, int width, int height) {
        layoutTextPage(lines, index, y, width, height, -1);
    }

    /**
     * Lays out as many source lines as fit in height, starting at textLine and textOffset, and
     * then reacts to the scroll keys held. Scrolling moves one visual line at a time: to the
     * second visual line of a wrapped top line, or otherwise to the next source line.
     */
    static final void layoutTextPage(String[][] lines, int index, int y, int width, int height, int maxLines) {
        linesPerPage = height / currentFont.lineHeight;
        int usedHeight = 0;
        // With noScroll the text always starts at its top and is drawn at once, and the key
        // handling below is skipped.
        if (noScroll) {
            resetTextLayout();
            measuring = false;
        }
        if (needsRedraw) {
            // During measuring, each laid-out position is stored as the start of scroll position
            // pageIndex.
            if (measuring && pageMode) {
                pageOffsets[pageIndex][0] = textLine;
                pageOffsets[pageIndex][1] = textOffset;
            }
            if (!pageMode && textEnded) {
                textOffset = savedOffset;
            }
            needsRedraw = false;
            textEnded = false;
            nextOffset = 0;
            savedOffset = textOffset;
            savedLine = textLine;
            lineCursor = 0;
            // lastLine marks the final source line, and the loop stops after it through textEnded,
            // so it never reads past the entry.
            while (lineCursor < linesPerPage) {
                firstLine = lineCursor == 0;
                lastLine = textLine + lineCursor >= lines[index].length - 1;
                int lineHeight = drawTextLine(lines[index][textLine + lineCursor], lineCursor == 0 ? textOffset : 0,
                        currentFont, y + usedHeight, width, 0, linesPerPage - usedHeight / currentFont.lineHeight,
                        maxLines);
                if (textEnded) {
                    break;
                }
                usedHeight += lineHeight;
                // A wrapped top line moves textOffset to its second visual line, which is the
                // position one step down. Without a scroll key, the code below restores the saved
                // position.
                if (lineCursor == 0 && lineHeight > currentFont.lineHeight) {
                    textOffset = nextOffset;
                }
                if (usedHeight + currentFont.lineHeight >= height) {
                    break;
                }
                lineCursor++;
            }
        }
        textBottom = y + usedHeight + currentFont.lineHeight;
        if (noScroll) {
            return;
        }
        // At the end of the text the down bits are taken out of keysHeld, so the check below
        // treats down as not held.
        if (textEnded) {
            Graphics.keysHeld &= ~2;
            Graphics.keysHeld &= ~0x80000;
        }
        // Without down held and outside measuring, up steps back one position: from pageOffsets in
        // page mode, otherwise through remeasureLine. With no key held, the position the frame
        // started with is restored.
        if ((Graphics.keysHeld & 0x80002) == 0 && !measuring) {
            if ((Graphics.keysHeld & 0x2001) != 0) {
                needsRedraw = false;
                if (pageIndex > 0) {
                    needsRedraw = true;
                    pageIndex--;
                    if (pageMode) {
                        textLine = pageOffsets[pageIndex][0];
                        textOffset = pageOffsets[pageIndex][1];
                        return;
                    }
                    remeasureCount = 0;
                    remeasureLine(lines, 0, index, width);
                    textEnded = false;
                    return;
                }
            } else {
                textLine = savedLine;
                textOffset = savedOffset;
            }
        } else if (!measuring && pageMode) {
            if (pageIndex <= pageCountTotal - 2) {
                pageIndex++;
                textLine = pageOffsets[pageIndex][0];
                textOffset = pageOffsets[pageIndex][1];
                needsRedraw = true;
                return;
            }
        } else if (!textEnded) {
            needsRedraw = true;
            if (nextOffset == 0) {
                textLine++;
                textOffset = 0;
            }
            if (textOffset != savedOffset || textLine != savedLine) {
                pageIndex++;
                return;
            }
        }
    }

    /**
     * Measures the width of the current source line in the current font, leaving the shared
     * textBuffer empty.
     */
    static final int measureLine(String[][] lines, int index) {
        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append(lines[index][textLine]);
        int width = Graphics.textWidth(currentFont);
        Graphics.textBuffer.setLength(0);
        return width;
    }

    /**
     * Moves one visual line back without page offsets. Step 0 chooses: inside a wrapped line, step
     * 2 finds the previous wrapped line. Otherwise step 1 moves to the previous source line and,
     * if that one wraps, uses step 2 with a savedOffset of -1 to reach its last wrapped line.
     */
    static final void remeasureLine(String[][] lines, int step, int index, int width) {
        remeasureCount++;
        if (step == 0) {
            if (measureLine(lines, index) <= width) {
                remeasureLine(lines, 1, index, width);
            } else {
                // A non-zero savedOffset means the top line starts inside its source line, so the
                // step back stays within that line.
                if (savedOffset != 0) {
                    remeasureLine(lines, 2, index, width);
                    return;
                }
                remeasureLine(lines, 1, index, width);
            }
        }
        if (step == 1) {
            textLine--;
            if (measureLine(lines, index) < width) {
                textOffset = 0;
            } else {
                savedOffset = -1;
                remeasureLine(lines, 2, index, width);
            }
        }
        if (step == 2) {
            textOffset = wrapText(lines[index][textLine], savedOffset, width);
        }
    }

    /**
     * Returns a value from 0 to bound - 1 with the same method as java.util.Random.nextInt(int),
     * and throws for a bound of zero or less.
     */
    static final int randomInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        // For a power of two, the top bits are scaled directly; for example, bound 8 takes the top
        // 3 of the 31 bits.
        if ((bound & -bound) == bound) {
            return (int) ((long) bound * nextRandom(31) >> 31);
        }
        int bits;
        int value;
        // The remainder is uniform only over full blocks of bound values. A draw from the last,
        // incomplete block makes the sum overflow to a negative number and is drawn again.
        do {
            bits = nextRandom(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    // linear congruential generator with the constants of java.util.Random
    static final int nextRandom(int bits) {
        rngSeed = (rngSeed * 25214903917L + 11L) & 0xffffffffffffL;
        // The state is masked to 48 bits, and the requested number of bits is taken from its top.
        return (int) (rngSeed >>> 48 - bits);
    }

    // integer square root from a lookup table, refined by Newton steps
    static final int isqrt(int n) {
        // Picks a range by magnitude and indexes the table with n shifted right by 2k, so the
        // index always stays below 256. The result is then shifted by k relative to the small
        // case's >> 4; since sqrt(n / 4^k) * 2^k = sqrt(n), the table's scale cancels. Negative n
        // returns -1.
        if (n >= 65536) {
            if (n >= 16777216) {
                int guess;
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        guess = Level.sqrtTable[n >> 24] << 8;
                    } else {
                        guess = Level.sqrtTable[n >> 22] << 7;
                    }
                } else if (n >= 67108864) {
                    guess = Level.sqrtTable[n >> 20] << 6;
                } else {
                    guess = Level.sqrtTable[n >> 18] << 5;
                }
                // For n of 2^24 and above the guess is coarser, so two Newton steps of (g + 1 + n
                // / g) / 2 run before the final check.
                int refined = guess + 1 + n / guess >> 1;
                return refineSqrt(n, refined + 1 + n / refined >> 1);
            }
            int guess;
            if (n >= 1048576) {
                if (n >= 4194304) {
                    guess = Level.sqrtTable[n >> 16] << 4;
                } else {
                    guess = Level.sqrtTable[n >> 14] << 3;
                }
            } else if (n >= 262144) {
                guess = Level.sqrtTable[n >> 12] << 2;
            } else {
                guess = Level.sqrtTable[n >> 10] << 1;
            }
            return refineSqrt(n, guess + 1 + n / guess >> 1);
        }
        if (n >= 256) {
            int guess;
            if (n >= 4096) {
                if (n >= 16384) {
                    guess = Level.sqrtTable[n >> 8] + 1;
                } else {
                    guess = (Level.sqrtTable[n >> 6] >> 1) + 1;
                }
            } else if (n >= 1024) {
                guess = (Level.sqrtTable[n >> 4] >> 2) + 1;
            } else {
                guess = (Level.sqrtTable[n >> 2] >> 3) + 1;
            }
            return refineSqrt(n, guess);
        }
        if (n >= 0) {
            return refineSqrt(n, Level.sqrtTable[n] >> 4);
        }
        return -1;
    }

    /**
     * Compares the squares of root - 1, root and root + 1 with n and moves at most one step toward
     * the closest, so the result is rounded to the nearest root, not floored. For n 13 and root 3
     * the errors are 4, 9 and 3, so 4 is returned; for n 12 they are 3, 8 and 4, so 3 stays.
     */
    private static int refineSqrt(int n, int root) {
        int square = root * root;
        int errCurrent = square - n;
        if (errCurrent < 0) {
            errCurrent = -errCurrent;
        }
        int twice = root << 1;
        int errLower = n - square + twice - 1;
        if (errLower < 0) {
            errLower = -errLower;
        }
        int errUpper = square + twice + 1 - n;
        if (errCurrent > errLower) {
            if (errLower > errUpper) {
                root++;
                return root;
            }
            root--;
            return root;
        }
        if (errCurrent > errUpper) {
            root++;
            return root;
        }
        return root;
    }

    /**
     * Paints the menu background, the flying sprite at its current frame, a five-line frame from x
     * 5 to 171 that ends just below the item line, and either the logo or the title button. The
     * title text appears only outside the two title menus.
     */
    static final void drawBackground(boolean showTitle, boolean showPanel) {
        if (currentState != 70 && currentState != 71) {
            isTitleScreen = false;
        } else {
            isTitleScreen = true;
        }
        if (menuBackground != null) {
            backgroundX = Graphics.WIDTH - menuBackground.width >> 1;
            backgroundY = Graphics.HEIGHT - menuBackground.height >> 1;
        }
        Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -9857609);
        if (menuBackground != null) {
            Graphics.drawImage(menuBackground, backgroundX, backgroundY, menuBackground.width, menuBackground.height,
                    0, 0, 0);
        }
        if (flyingAnimating) {
            Graphics.drawImage(flyingSprite, flyFromX + flyFrame * (flyToX - flyFromX) / 20,
                    flyFromY + flyFrame * (flyToY - flyFromY) / 20, flyingSprite.width, flyingSprite.height, 0, 0,
                    flyingRight ? 0 : 1);
        }
        // One colour per nested line of the frame, from the outer line inward.
        int[] colors = {16086539, 16777195, 16777195, 16086539, 16086539};
        // On the title menus, the top edge leaves a gap half the logo wide plus 2 on each side of
        // x 88 for the logo.
        int centerGap = isTitleScreen ? (logoSprite.width >> 1) + 2 : 0;
        int bottom = panelY + (currentFont.lineHeight >> 1) + 2;
        for (int i = 0; i < 5; i++) {
            Graphics.drawLine(5 + i, 8 + i, 5 + i, bottom, colors[i]);
            Graphics.drawLine(171 - i, 8 + i, 171 - i, bottom, colors[i]);
        }
        for (int i = 0; i < 5; i++) {
            Graphics.drawLine(5 + i, 8 + i, 88 - centerGap, 8 + i, colors[i]);
            Graphics.drawLine(171 - i, 8 + i, 88 + centerGap, 8 + i, colors[i]);
            Graphics.drawLine(5 + i, bottom - i, 171 - i, bottom - i, colors[i]);
        }
        if (isTitleScreen) {
            Graphics.drawImage(logoSprite, Graphics.WIDTH - logoSprite.width >> 1, 2, logoSprite.width, logoSprite.height, 0, 0,
                    0);
        } else {
            Graphics.drawImage(menuButtonBack, Graphics.WIDTH - menuButtonBack.width >> 1, 4, menuButtonBack.width,
                    menuButtonBack.height, 0, 0, 0);
        }
        if (showPanel) {
            Graphics.drawImage(menuButtonBack, Graphics.WIDTH - menuButtonBack.width >> 1,
                    panelY - (menuButtonBack.height - currentFont.lineHeight >> 1), menuButtonBack.width,
                    menuButtonBack.height, 0, 0, 0);
        }
        TextFont.alignment = 1;
        if (!isTitleScreen && showTitle) {
            TextFont.alignment = 1;
            showTextAt(menuTable[currentMenu][0][0], 88, 8);
        }
    }

    /**
     * Draws the three letters of a high score name with bobbing arrows on the active slot. 0x20008
     * and 0x8004 move between slots, and 0x2001 and 0x80002 step the letter, wrapping between A
     * and Z. On confirm it inserts and saves the score and returns true; otherwise it returns
     * false.
     */
    static final boolean drawNameEntry(int y, int level, int unused, int score) {
        TextFont.alignment = 1;
        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append("W");
        int letterWidth = Graphics.textWidth(currentFont);
        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append(letters[letterIndices[0]]);
        Graphics.drawText(currentFont, 88 - letterWidth - 3, y);
        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append(letters[letterIndices[1]]);
        Graphics.drawText(currentFont, 88, y);
        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append(letters[letterIndices[2]]);
        Graphics.drawText(currentFont, 88 + letterWidth + 3, y);
        // The arrows shift every fourth call; bobOffset starts at -1 and then alternates between 2
        // and 1.
        if (++bobTick > 3) {
            bobTick = 0;
            bobOffset = bobOffset == 2 ? 1 : 2;
        }
        // The width of W spaces the letters. With a width of 8, the slots sit at x 77, 88 and 99,
        // and the arrow is moved left by a quarter of the sprite width, which is half of the one
        // frame drawn.
        int arrowX = 88 - letterWidth - 3 + (88 - (88 - letterWidth - 3)) * letterSlot - (arrowSprite.width >> 2);
        int arrowTopY = y - arrowSprite.height + bobOffset;
        Graphics.drawImage(arrowSprite, arrowX, arrowTopY, arrowSprite.width >> 1, arrowSprite.height,
                arrowSprite.width >> 1, 0, 0);
        int arrowBottomY = y + currentFont.lineHeight - bobOffset;
        Graphics.drawImage(arrowSprite, arrowX, arrowBottomY, arrowSprite.width >> 1, arrowSprite.height,
                arrowSprite.width >> 1, 0, 2);
        if ((Graphics.keys & 0x20008) != 0) {
            letterSlot = ++letterSlot < letterIndices.length ? letterSlot : 0;
        }
        if ((Graphics.keys & 0x8004) != 0) {
            letterSlot = --letterSlot >= 0 ? letterSlot : letterIndices.length - 1;
        }
        if ((Graphics.keys & 0x2001) != 0) {
            letterValue = letterIndices[letterSlot];
            letterValue = --letterValue >= 0 ? letterValue : letters.length - 1;
            letterIndices[letterSlot] = letterValue;
        }
        if ((Graphics.keys & 0x80002) != 0) {
            letterValue = letterIndices[letterSlot];
            letterValue = ++letterValue < letters.length ? letterValue : 0;
            letterIndices[letterSlot] = letterValue;
        }
        // Only a confirm key ends the entry; the three letters then form the name.
        if ((Graphics.keys & 0x10010) == 0 && (Graphics.keys & 0x20) == 0) {
            return false;
        }
        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append(letters[letterIndices[0]]);
        Graphics.textBuffer.append(letters[letterIndices[1]]);
        Graphics.textBuffer.append(letters[letterIndices[2]]);
        insertScore(level, score, Graphics.textBuffer.toString());
        Graphics.saveData(recordStoreName);
        return true;
    }

    /**
     * Returns the first rank whose score is not higher, so a tie goes above the existing entry; -1
     * means the score ranks below all of them.
     */
    static final int findScoreSlot(int level, int score) {
        for (int i = 0; i < scoreValues[level].length; i++) {
            if (score >= scoreValues[level][i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts the lower ranks down and drops the last. With the default {150000, 100000, 50000},
     * inserting 120000 finds slot 1 and gives {150000, 120000, 100000}. Returns the slot, or -1
     * when nothing changed.
     */
    static final int insertScore(int level, int score, String name) {
        int slot = findScoreSlot(level, score);
        if (slot != -1) {
            for (int i = scoreValues[level].length - 2; i >= slot; i--) {
                scoreValues[level][i + 1] = scoreValues[level][i];
                scoreNames[level][i + 1] = scoreNames[level][i];
            }
            scoreValues[level][slot] = score;
            scoreNames[level][slot] = name;
        }
        return slot;
    }

    static final int getMargin() {
        return 10;
    }

    /**
     * Top of the text area on the level screens: 14 pixels plus one line of the current font.
     */
    static final int getTextTop() {
        return 14 + currentFont.lineHeight;
    }

    static final void drawPanel(int x, int y) {
        drawPanelRect(x, y, 0, 0);
    }

    /**
     * Fills and outlines the text panel, but only on redraw frames. Moving x left by 4 and using
     * WIDTH - 2x as the width keeps the panel centred; a margin of 10 gives x 6 and width WIDTH -
     * 12. The height is the screen minus two button heights and 8 pixels, less shrink.
     */
    static final void drawPanelRect(int x, int y, int offsetY, int shrink) {
        int height = Graphics.HEIGHT - menuButtonBack.height - 2 - 2 - 2 - 2 - menuButtonBack.height;
        x -= 4;
        if (needsRedraw) {
            Graphics.fillRect(x, y + offsetY, Graphics.WIDTH - 2 * x, height - shrink, -3072);
            Graphics.outlineRect(x, y + offsetY, Graphics.WIDTH - 2 * x, height - shrink, -3179776);
        }
    }

    static final void drawTextPanel(int textIndex, boolean showText, boolean fixed) {
        drawTextPanel(textIndex, showText, fixed, 0, 0);
    }

    static final void drawTextPanel(int textIndex, boolean showText) {
        drawTextPanel(textIndex, showText, false, 0, 0);
    }

    /**
     * Draws the panel and dialog entry textIndex inside it. Unless fixed, it adds a down arrow
     * while text remains below and an up arrow when scrolled past the first position.
     */
    static final void drawTextPanel(int textIndex, boolean showText, boolean fixed, int offsetY, int shrink) {
        int bottom = Graphics.HEIGHT - menuButtonBack.height - 2;
        int top = 6 + menuButtonBack.height;
        int height = bottom - top;
        int margin = getMargin();
        drawPanelRect(margin, 4 + menuButtonBack.height, offsetY, shrink);
        if (showText) {
            boolean prevNoScroll = noScroll;
            TextFont.alignment = 1;
            // fixed turns on noScroll only for this call, so the text is laid out from its top
            // every time and the keys do not scroll it.
            if (fixed) {
                noScroll = true;
            }
            layoutTextPage(dialogText, textIndex, top + 2, Graphics.WIDTH - 2 * margin, height - (currentFont.lineHeight >> 1),
                    textIndex);
            noScroll = prevNoScroll;
            // The arrows are skipped during the top bar phase of measuring and while layoutActive
            // hides the text.
            if (currentState != 9 && !layoutActive && !fixed) {
                if (!textEnded) {
                    Graphics.drawImage(arrowSprite, margin + Graphics.WIDTH - 2 * margin - (arrowSprite.width >> 1) - 1,
                            top + height - arrowSprite.height - 5, arrowSprite.width >> 1, arrowSprite.height,
                            arrowSprite.width >> 1, 0, 2);
                }
                if (pageIndex > 0) {
                    Graphics.drawImage(arrowSprite, margin + Graphics.WIDTH - 2 * margin - (arrowSprite.width >> 1) - 1,
                            top + 1, arrowSprite.width >> 1, arrowSprite.height, arrowSprite.width >> 1, 0, 0);
                }
            }
        }
    }

    /**
     * Shows the text and belt frame for mode 0, 1 or 2 and sets scaleMode at once. Any other mode
     * falls back to mode 0 with text index 0.
     */
    static final void selectDifficulty(int mode) {
        if (needsRedraw) {
            drawBackground(false, false);
        }
        int textIndex = 0;
        switch (mode) {
            case 0:
                textIndex = 26;
                break;
            case 1:
                textIndex = 27;
                break;
            case 2:
                textIndex = 28;
                break;
            default:
                mode = 0;
                break;
        }
        scaleMode = mode;
        drawTextPanel(textIndex, true, true);
        TextFont.alignment = 1;
        showTextAt(menuTable[currentMenu][menuSelection + 1][0], 88, 8);
        drawSoftKeyLabels(46, -1, true);
        Graphics.drawImage(beltsSprite, Graphics.WIDTH - beltsSprite.width >> 1, getTextTop() + smallFont.lineHeight,
                beltsSprite.width, beltsSprite.height / 4, 0, scaleMode * (beltsSprite.height / 4), 0);
        // Confirming a difficulty restarts progress: only level 0 stays unlocked, the save is
        // written, and the resume item in menu 8 becomes reachable again. Then state 36 starts
        // level 0.
        if ((Graphics.keys & 0x20) != 0 || (Graphics.keys & 0x10010) != 0) {
            resetLevelUnlocks();
            Graphics.saveData(recordStoreName);
            menuTable[8][0][2] = 0;
            changeStateAndPop(36);
        }
    }

    /**
     * Shows the current mode's text with the belt of the next mode, capped at frame 3. Confirm
     * raises the mode, resets the unlocks, saves, and continues with state 36, or with the main
     * menu when the mode was already 3.
     */
    static final void raiseDifficulty() {
        if (needsRedraw) {
            drawBackground(false, false);
        }
        int textIndex = 0;
        switch (scaleMode) {
            case 0:
                textIndex = 29;
                break;
            case 1:
                textIndex = 30;
                break;
            case 2:
                textIndex = 31;
                break;
            case 3:
                textIndex = 32;
                break;
            default:
                break;
        }
        drawTextPanel(textIndex, true, true);
        TextFont.alignment = 1;
        showTextAt(94, 88, 8);
        int nextState = 36;
        if (scaleMode >= 3) {
            nextState = 71;
        }
        // The belt shown is the one the player moves to: mode 0 shows frame 1, and mode 3 stays on
        // frame 3.
        int beltFrame = scaleMode < 3 ? scaleMode + 1 : scaleMode;
        Graphics.drawImage(beltsSprite, Graphics.WIDTH - beltsSprite.width >> 1, getTextTop() + smallFont.lineHeight - 1,
                beltsSprite.width, beltsSprite.height / 4, 0, beltFrame * (beltsSprite.height / 4), 0);
        drawSoftKeyLabels(46, -1, true);
        if ((Graphics.keys & 0x20) != 0 || (Graphics.keys & 0x10010) != 0) {
            if (++scaleMode >= 4) {
                scaleMode = 3;
            }
            resetLevelUnlocks();
            Graphics.saveData(recordStoreName);
            changeStateAndPop(nextState);
        }
    }

    /**
     * Loads each track not already loaded, so repeated calls keep the existing players.
     */
    static final void loadAllSounds() {
        for (int i = 0; i < Level.trackNames.length; i++) {
            if (soundTracks[i] == null) {
                soundTracks[i] = Graphics.loadSound(Level.trackNames[i]);
            }
        }
    }

    /**
     * Progress runs from 0 to 25. The inner bar is 166 * loadProgress / 25 - 2 wide, so 10 gives
     * 64 pixels and 25 fills 164. The screen and the loading text are painted only at progress 0
     * and 1.
     */
    static final void drawLoadingBar(int unused) {
        if (loadProgress <= 1) {
            Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -3072);
            TextFont.alignment = 1;
            showTextAt(18, 88, (Graphics.HEIGHT - currentFont.lineHeight) / 2 - currentFont.lineHeight * 2);
        }
        Graphics.fillRect(5, (Graphics.HEIGHT - currentFont.lineHeight) / 2 - 2, 166, currentFont.lineHeight + 4, -9857609);
        Graphics.fillRect(6, (Graphics.HEIGHT - currentFont.lineHeight) / 2 - 1, 166 * loadProgress / 25 - 2,
                currentFont.lineHeight + 2, -3072);
    }

    /**
     * Lets the player pick one of the five languages, then loads that language on later frames. At
     * step 3 the text tables are loaded, at step 5 the operator settings are read, and after step
     * 30, once initialized is set, it opens the operator screen or the main menu.
     */
    static final void drawLanguageMenu() {
        // Confirm sets step 1, and the increment below makes it 2 in the same frame, so the wait
        // message is drawn at least once before the file loading at step 3.
        if (languageStep == 0 && ((Graphics.keys & 0x20) != 0 || (Graphics.keys & 0x10010) != 0)) {
            languageStep = 1;
        }
        if (languageStep > 0) {
            languageStep++;
        }
        Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -9857609);
        currentFont = largeFont;
        String[] selectLabels = {"SELECT", "CHOISIR", "AUSW\u00c4HLEN", "SELEZ.", "ELEGIR"};
        int listHeight = languageNames.length * (currentFont.lineHeight + 2);
        // The highlighted name is hidden or shown on every fourth frame, which makes it blink.
        if (languageTick % 4 == 0) {
            blinkVisible = !blinkVisible;
        }
        TextFont.alignment = 1;
        int y = Graphics.HEIGHT - listHeight >> 1;
        if (languageStep == 0) {
            currentFont = largeFont;
            for (int i = 0; i < languageNames.length; i++) {
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(languageNames[i]);
                if (i == languageIndex) {
                    if (blinkVisible) {
                        Graphics.drawText(currentFont, 88, y);
                    }
                } else {
                    Graphics.drawText(currentFont, 88, y);
                }
                y += currentFont.lineHeight + 2;
            }
            currentFont = smallFont;
            TextFont.alignment = 1;
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(selectLabels[languageIndex]);
            int labelWidth = Graphics.textWidth(currentFont) + 8 >> 1;
            Graphics.drawImage(menuButtonBack, 0, Graphics.HEIGHT - menuButtonBack.height, labelWidth, menuButtonBack.height, 0,
                    0, 0);
            Graphics.drawImage(menuButtonBack, labelWidth, Graphics.HEIGHT - menuButtonBack.height, labelWidth,
                    menuButtonBack.height, menuButtonBack.width - labelWidth, 0, 0);
            Graphics.drawText(currentFont, labelWidth,
                    Graphics.HEIGHT - (menuButtonBack.height >> 1) - (currentFont.lineHeight >> 1));
        } else {
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(waitMessages[languageIndex]);
            Graphics.drawText(currentFont, 88, Graphics.HEIGHT - currentFont.lineHeight >> 1);
        }
        languageTick++;
        if (languageStep == 3) {
            textTable = loadTextTable(textTable, "/d4." + languageCodes[languageIndex]);
            dialogText = loadTextTable(dialogText, "/dl4." + languageCodes[languageIndex]);
            // Puts extra lines in front of dialog entry 0: text 23, text 110 with a fixed build
            // string, and the old first line, each after the separator held in dialog entry 6.
            Graphics.textBuffer.setLength(0);
            Graphics.textBuffer.append(dialogText[6][0]);
            Graphics.textBuffer.append(textTable[23][0]);
            Graphics.textBuffer.append(dialogText[6][0]);
            Graphics.textBuffer.append(textTable[110][0]);
            Graphics.textBuffer.append("1.0.14");
            Graphics.textBuffer.append(dialogText[6][0]);
            Graphics.textBuffer.append(dialogText[0][0]);
            dialogText[0][0] = Graphics.textBuffer.toString();
        }
        if (languageStep == 5) {
            loadOperatorProperties();
        }
        // The operator screen of state 64 opens only in mode 3 with branding; otherwise the main
        // menu opens with menu 70 on top of it.
        if (languageStep > 30 && initialized) {
            if (operatorMode == 3 && operatorBranded) {
                currentFont = smallFont;
                TextFont.alignment = 1;
                resetTextLayout();
                setState(64);
            } else {
                setState(71);
                setState(70);
            }
        }
        if (languageStep == 0) {
            if ((Graphics.keys & 0x80002) != 0) {
                languageIndex++;
            }
            if ((Graphics.keys & 0x2001) != 0) {
                languageIndex--;
            }
        }
        // The language index wraps at both ends of the five names.
        if (languageIndex < 0) {
            languageIndex = languageNames.length - 1;
        }
        if (languageIndex >= languageNames.length) {
            languageIndex = 0;
        }
    }

    /**
     * Draws a picture centred, with its captions from regionTable placed in a 178 by 208 design
     * space scaled to the sprite. The static parts are painted only on redraw frames.
     */
    static final void drawGameSplash(int index, Sprite sprite) {
        int baseX = Graphics.WIDTH - sprite.width >> 1;
        int baseY = Graphics.HEIGHT - sprite.height >> 1;
        int textY = 0;
        if (needsRedraw) {
            Graphics.fillRect(0, 0, Graphics.WIDTH, Graphics.HEIGHT, -9857609);
            Graphics.drawImage(sprite, baseX, baseY, sprite.width, sprite.height, 0, 0, 0);
            TextFont.alignment = 1;
            // Tighter letter and space widths are set only while the captions are drawn, and the
            // font's own values are restored afterwards.
            int prevLetterSpacing = currentFont.letterSpacing;
            currentFont.letterSpacing = -1;
            int prevSpaceWidth = currentFont.spaceWidth;
            currentFont.spaceWidth = 4;
            for (int i = 0; i < regionTable[index].length / 3; i++) {
                int regionX = regionTable[index][i * 3 + 0];
                int regionY = regionTable[index][i * 3 + 1];
                int textIndex = regionTable[index][i * 3 + 2];
                if (regionY != -1) {
                    textY = regionY * sprite.height / 208;
                } else {
                    textY += currentFont.lineHeight - 3;
                }
                showTextAt(textIndex, baseX + regionX * sprite.width / 178, baseY + textY);
            }
            currentFont.letterSpacing = prevLetterSpacing;
            currentFont.spaceWidth = prevSpaceWidth;
            // Two separate calls size each button for its own label, since the other label is -1
            // in each call.
            drawSoftKeyLabels(5, -1, false);
            drawSoftKeyLabels(-1, 14, false);
        }
    }
}
