/*
 * Drives the game's front end as a screen-state machine. update runs once per frame and dispatches
 * on screenState: it handles the splash, language, text and operator screens itself and hands
 * play, level-complete and score screens to the level classes. changeScreen and popScreen move
 * between states through screenStack. Menu states 70–99 are laid out from menuTable, and states
 * from 100 up show linked text pages. Long texts are wrapped and scrolled by drawPage, whose
 * position lives in shared static fields; drawPageCentered first counts the scroll positions one
 * step per frame. Save data (unlocks, cleared levels, score tables, scaleMode) is written and read
 * in one fixed order, operator links come from application properties, and fixed-point,
 * random-number and integer square-root helpers are included.
 */
package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Every member is static, so all screens share one set of state and any method can be called
 * without an instance.
 */
final class MainController
{

  /**
   * Set by initGame when the named application property exists. update then marks every level
   * cleared on each frame, overriding any loaded values.
   */
  static boolean unlockAll;
  /**
   * Suffixes for the text resources and for the per-language operator properties, indexed by
   * languageIndex.
   */
  static final String languageCodes[] = { "en", "fr", "de", "it", "es", "sl" };

  /**
   * True only when loadOperatorSettings accepts the operator properties. When false, updateMenu
   * skips item 6, the operator entry of the main menu on screen 71.
   */
  static boolean operatorMode;
  static Image promoImage;
  static String operatorUrl;
  static String operatorMenuText;
  static String operatorMessage;
  static String operatorPrompt;
  /**
   * Parsed from the Operator-Mode property; values outside 1–3 become 0. Level 1 exits after
   * opening the link. Level 3 shows intro screen 64 after loading and turns operatorMode off as
   * soon as any menu runs.
   */
  static int operatorLevel;
  static boolean hasPromoImage;
  /**
   * Both start true and are cleared only when the matching operator text is missing or shorter
   * than four characters.
   */
  static boolean hasMessage = true;
  static boolean hasPrompt = true;
  /**
   * When set, onAction(1) switches to pause menu 74. Play states set it each frame, and menus 70
   * and 74 clear it.
   */
  static boolean needsRefresh;
  static boolean menuBackgroundLoaded;
  static int scrollOffset = 0;
  /**
   * Difficulty mode 0–3. It picks the multiplier in scaleValue and the text id 112 + scaleMode on
   * screen 77, and saveState writes it last.
   */
  static int scaleMode = 0;
  static Counter fontNormal;
  static Counter fontSelected;
  static Counter fontTimer;
  static Counter currentFont;
  /**
   * Loaded per language by drawLanguageMenu. drawTextLine and the soft keys use only the first
   * line of each entry.
   */
  static String textTable[][] = null;
  /**
   * Passed to Canvas.loadPassphrase at start and to Canvas.playPassphrase after each change to
   * unlocks, scores or difficulty.
   */
  static String recordStoreName = "hkphooey";
  /**
   * Y of the highlighted menu item; the lower border and the item panel are placed relative to it.
   */
  static int panelY = 380;

  static int screenState = 0;
  /**
   * Level picked on screen 77. Case 38 starts it, and updateMenu checks levelCleared with it.
   */
  static int selectedIndex = 0;
  /**
   * Width of the measuring progress bar as a percentage of the screen, bouncing between 0 and 100
   * in steps of scrollSpeed.
   */
  static int animFrame = 0;
  /**
   * Current step of drawLoadingBar, out of 25.
   */
  static int progressStep = 0;
  static int splashIndex = 0;
  /**
   * -1 means the current splash image is not drawn yet; updateSplash then draws it and starts its
   * 3 second timer.
   */
  static long splashStart = -1L;
  static long nowTime = -1L;
  static boolean needsRedraw = false;
  /**
   * Deferred redraw: update turns it into needsRedraw on the next frame.
   */
  static boolean redrawRequested = false;
  static boolean stateChanged = false;
  /**
   * Scroll position of drawPage. textRow is the entry line at the top of the view and textOffset
   * the character where that line's shown part starts; savedRow and savedOffset hold the position
   * the current view was laid out from.
   */
  static int textRow = 0;
  static int textOffset = 0;
  static int nextOffset = 0;
  static int savedOffset = 0;
  static int savedRow = 0;
  /**
   * Set when the entry's last line has been laid out; it ends measuring and forward scrolling.
   */
  static boolean textEnd = false;
  static boolean firstRow = false;
  static boolean lastRow = false;
  /**
   * While true, drawWrappedTextLines lays text out without drawing it, and drawPage records each
   * position in pageHistory.
   */
  static boolean measuring = false;
  /**
   * Number of scroll positions found by the measuring pass; pageIndex is the current one.
   */
  static int pageCount = 0;
  static int pageIndex = 0;
  /**
   * When set, drawPage always lays text out from the start and never scrolls.
   */
  static boolean staticText = false;
  static boolean measureOnly = false;
  static boolean useHistory = false;
  /**
   * Start (row, offset) of each scroll position, filled while measuring so scrolling back and
   * forward is a lookup. It holds at most 200 positions.
   */
  static int pageHistory[][] = new int[200][2];
  /**
   * True for the whole measuring pass and for one call after it. During that time the scroll
   * arrows and the back key of link pages are ignored.
   */
  static boolean measureRunning = false;
  static int linesPerPage = 0;
  static int lineIndex = 0;
  static int menuIndex = 0;
  static boolean restoreMenu = false;
  static boolean backing = false;
  static int currentMenu = -1;
  static int minIndex = 0;
  static int maxIndex = 0;
  /**
   * Previous screen states, with stackTop as the top index and -1 meaning empty. changeScreen
   * pushes onto it and, while backing, drops the top.
   */
  static final int screenStack[] = new int[20];
  static int stackTop = -1;

  // Each menu: { title text, screen id, first selectable, last selectable (-1 = all) }, then { item text, target screen } rows
  static final int menuTable[][][] = {

      {
        {
          0, 70, 0, -1
        },
        {
          16, 5
        },
        {
          15, 5
        }
      },
      {
        {
          1, 72, 0, -1
        },
        {
          2, 0
        },
        {
          3, 4
        }
      },
      {
        {
          8, 71, 0, -1
        },
        {
          10, 79
        },
        {
          25, 77
        },
        {
          70, 78
        },
        {
          13, 100
        },
        {
          17, 101
        },
        {
          12, 73
        },
        {
          -100, 63
        },
        {
          117, 72
        }
      },
      {
        {
          12, 73, 0, -1
        },
        {
          109, 83
        }
      },
      {
        {
          9, 74, 0, -1
        },
        {
          28, 0
        },
        {
          109, 82
        },
        {
          14, 75
        }
      },
      {
        {
          1, 75, 0, -1
        },
        {
          2, 0
        },
        {
          3, 71
        }
      },
      {
        {
          54, 77, 0, -1
        },
        {
          47, 38
        },
        {
          48, 38
        },
        {
          49, 38
        },
        {
          50, 38
        },
        {
          51, 38
        }
      },
      {
        {
          70, 78, 0, -1
        },
        {
          47, 0
        },
        {
          48, 0
        },
        {
          49, 0
        },
        {
          50, 0
        },
        {
          51, 0
        }
      },
      {
        {
          10, 79, 0, -1
        },
        {
          72, 36
        },
        {
          73, 37
        }
      },
      {
        {
          74, 80, 0, -1
        },
        {
          75, 56
        },
        {
          76, 57
        },
        {
          77, 58
        }
      },
      {
        {
          79, 81, 0, -1
        },
        {
          81, 45
        }
      },
      {
        {
          0, 82, 0, -1
        },
        {
          16, 62
        },
        {
          15, 62
        }
      },
      {
        {
          0, 83, 0, -1
        },
        {
          16, 5
        },
        {
          15, 5
        }
      }
  };

  /**
   * Item index to restore for each menu when popScreen returns to it; initGame fills it with -1.
   */
  static final int savedMenuIndex[] = new int[menuTable.length];
  /**
   * Row of linkTable for the current link screen, set by changeScreen from findLinkIndex.
   */
  static int currentLinkIndex = -1;
  /**
   * Rows of {title text id, screen id} for link screens from 100 up. The row index also picks the
   * dialogText entry shown as the page body.
   */
  static final int linkTable[][] = { {
      17, 101
    }, {
      13, 100
    }
  };
  /**
   * Loaded per language. Entries 48 and 49 are replaced by the operator message and prompt.
   */
  static String dialogText[][] = null;
  /**
   * After resetLevelUnlocks only entry 0 is true. Screen 36 starts the highest level whose entry
   * is true.
   */
  static boolean unlockedLevels[] = { true, false, false, false, false };
  /**
   * A level can be started directly from screen 77 only when its entry is true.
   */
  static boolean levelCleared[] = { false, false, false, false, false };
  /**
   * Five score tables of three rows each, one per level, kept in descending score order by
   * insertScore. These defaults stay unless loadState accepts saved data.
   */
  static String scoreNames[][] = { {
      "HKP", "SPT", "ROS"
    }, {
      "HKP", "SPT", "ROS"
    },
    {
      "HKP", "SPT", "ROS"
    }, {
      "HKP", "SPT", "ROS"
    }, {
      "HKP", "SPT", "ROS"
    }
  };
  static int scoreValues[][] = { {
      150000, 100000, 50000
    }, {
      150000, 100000, 50000
    },
    {
      150000, 100000, 50000
    }, {
      150000, 100000, 50000
    }, {
      150000, 100000, 50000
    }
  };

  /**
   * These are text ids, not coordinates. Level n uses ids levelTitleIds[n] and levelTitleIds[n] + 1
   * as its two title lines.
   */
  static final int levelTitleIds[] = { 60, 62, 64, 66, 68 };
  /**
   * One track per name in LevelData.trackNames. Index 0 is the menu music that the sound settings
   * start and stop.
   */
  static SoundTrack soundTracks[] = new SoundTrack[LevelData.trackNames.length];
  static Image backgroundImage;
  static Image arrowImage;
  static Image menuBackImage;
  static Image logoImage;
  static Image splashImage;
  static Image lifeImage;
  static Image splash1Image;
  static Image splash2Image;
  static Image introImage;
  /**
   * Set by drawGameFrame: true on states 70 and 71, where the logo takes the place of the title
   * box.
   */
  static boolean isTitleScreen = true;
  static boolean startSoundPlayed = false;
  /**
   * State of the 48-bit generator used by nextBits, seeded from the clock on the first update.
   */
  static long randomSeed = 0L;
  static long startTime = -1L;
  /**
   * Frames spent on operator intro 64. Keys are dropped and confirmation ignored until it passes
   * 4.
   */
  static int promptTicks;
  /**
   * The first value read by loadState. Saved data is accepted only when it equals the marker
   * saveState writes.
   */
  static int saveVersion = 0;
  /**
   * Per-frame change of animFrame, either +10 or -10.
   */
  static int scrollSpeed = 0;
  /**
   * Y one line below the text laid out by the last drawPage call.
   */
  static int textBottomY = 0;
  /**
   * Counts advanceText calls; reset to 0 before each step back.
   */
  static int wrapCount = 0;
  /**
   * Top-left corner of the centred background image, stored by drawGameFrame. The operator screens
   * place their text relative to backgroundY.
   */
  static int backgroundX;
  static int backgroundY;

  static final char letters[] = {
    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
    'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
    'U', 'V', 'W', 'X', 'Y', 'Z'
  };

  /**
   * High-score name entry: letterIndices holds the chosen letter for each of the three positions,
   * and cursorPos is the position being edited.
   */
  static int currentLetter = 0;
  static int cursorPos = 0;
  static int letterIndices[] = {
    0, 0, 0
  };

  static int blinkTick = 0;
  /**
   * Vertical offset of the name-entry arrows, 1 or 2, swapped every four frames.
   */
  static int cursorBlink = -1;
  static boolean codeEntered = false;
  /**
   * Kept within 0–4 by drawLanguageMenu.
   */
  static int languageIndex = 0;
  static int animTick = 0;
  static boolean blinkOn = true;
  static String loadingTexts[] = { "PLEASE WAIT", "QUELQUES INSTANTS", "BITTE WARTEN", "ATTENDERE", "ESPERA", "PLEASE WAIT" };
  /**
   * 0 while a language is being chosen. After confirmation it counts frames, so loading is spread
   * over later frames.
   */
  static int loadStage = 0;
  static final String languageNames[] = {
    "ENGLISH", "FRANCAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"
  };
  /**
   * Set at the end of loadOperatorSettings, even when the settings fail; drawLanguageMenu waits
   * for it.
   */
  static boolean initDone;

  static
  {
    String colorNames[] = { "WHITE", "GREEN", "BROWN", "BLACK" };
    new Random();
    int keyMasks[] = { 524288, 8192, 32768, 524288, 32768, 8192, 131072, 16384, 262144 };
    int layoutTable[][] = {
      { 88, 2, 39, 88, -1, 40, 28, 136, 41, 28, -1, 42, 120, 159, 43, 120, -1, 44 },
      { 65, 7, 56, 65, -1, 57, 132, 93, 58, 132, -1, 59 },
      { 81, 2, 30, 81, -1, 31, 81, -1, 32, 51, 89, 33, 51, -1, 34, 51, -1, 35, 51, -1, 36 },
      { 120, 14, 89, 120, -1, 90, 120, -1, 91, 31, 104, 92, 92, 177, 93 },
      { 135, 1, 82, 135, -1, 83, 135, -1, 84, 38, 111, 85, 38, -1, 86, 100, 167, 87, 100, -1, 88 }
    };
  }

  /**
   * Scales value by the difficulty multiplier. With value 40, modes 0–3 give 40, 50, 60 and 80,
   * and any other mode gives 0. Integer division truncates, so 3 in mode 1 stays 3.
   */
  static final int scaleValue(int value)
  {
    if (scaleMode == 0)
    {
        return value;
    }
    if (scaleMode == 1)
    {
        return value * 125 / 100;
    }
    if (scaleMode == 2)
    {
        return value * 150 / 100;
    }
    if (scaleMode == 3)
    {
        return value * 2;
    }

    return 0;
  }

  /**
   * Drops the menu background and logo and marks them unloaded, so changeScreen reloads them on
   * entering screen 71.
   */
  static final void releaseImages()
  {
    menuBackgroundLoaded = false;
    backgroundImage = logoImage = null;
    System.gc();
  }

  /**
   * Frees every level's images before loading the menu ones, so only one set is held at a time.
   * The flag keeps changeScreen from loading them a second time.
   */
  static final void loadMenuImages()
  {
    menuBackgroundLoaded = true;
    releaseAllImages();
    backgroundImage = logoImage = null;
    backgroundImage = Canvas.loadImage("/menu_background_n90");
    logoImage = Canvas.loadImage("/hkp_logo");
    System.gc();
  }

  /**
   * Clears the image references of all level screens and the splash, then asks for a garbage
   * collection.
   */
  static final void releaseAllImages()
  {
    GameScreen.backgroundImage = GameScreen.animsImage = GameScreen.objectsImage = null;
    GameLevel.tilesImage = GameLevel.ballImage = GameLevel.carImage = GameLevel.birdsImage = GameLevel.heliImage = GameLevel.thiefImage = GameLevel.starsImage = null;
    PlayScreen.bgImage = PlayScreen.tilesImage = PlayScreen.hudImage =
        PlayScreen.bombImage = PlayScreen.fireImage = null;
    splashImage = null;
    PuzzleScreen.tilesImage = PuzzleScreen.lampImage = PuzzleScreen.lampBackImage = PuzzleScreen.animsImage = PuzzleScreen.phooeyImage = PuzzleScreen.hitImage = PuzzleScreen.maskImage =
        PuzzleScreen.starsImage = null;
    GameLevel2.tilesImage = GameLevel2.animsImage = GameLevel2.objectsImage = GameLevel2.thiefImage = null;
    System.gc();
  }

  /**
   * Runs one frame of the current screen.
   */
  static final void update()
  {
    // Overrides saved progress on every frame while unlockAll is set.
    if (unlockAll)
    {
      for (int i = 0; i < levelCleared.length; i++)
      {
          levelCleared[i] = true;
      }
    }

    // Drops key input while the language texts load and during the first four frames of the
    // operator intro, so the press that confirmed the previous screen does nothing here.
    if (screenState == 61 && loadStage > 0 || screenState == 64 && promptTicks <= 4)
    {
        Canvas.keyState = 0;
    }

    // The main menu and the pause menu clear needsRefresh, so onAction does not reopen the pause
    // menu over them.
    if (screenState == 70)
    {
        needsRefresh = false;
    }

    if (screenState == 74)
    {
        needsRefresh = false;
    }

    // On the first frame only, the clock seeds randomSeed.
    if (startTime == -1L)
    {
      startTime = System.currentTimeMillis();
      randomSeed = startTime;
    }

    switch (screenState)
    {
    // States 8 and 9 belong to the page-measuring pass; only its bar is drawn.
    case 8:
    case 9:
        drawTimerBar();
        return;

    default:
        // A redraw requested during the previous frame takes effect now.
        if (redrawRequested)
        {
          needsRedraw = true;
          redrawRequested = false;
        }

        if (screenState >= 100)
        {
          drawLinkMenu();
          return;
        }

        // Menu states 70–99. The frame clocks of GameScreen and GameLevel are kept at the current
        // time while a menu is shown.
        if (screenState >= 70)
        {
          if (screenState == 74)
          {
            // keep the play timer from counting the time spent paused
            if (PlayScreen.elapsedTime == -1L)
            {
                // elapsedTime is -1 until the first paused frame captures it. Later frames move
                // startTime so that now minus startTime stays equal to it.
                PlayScreen.elapsedTime = PlayScreen.currentTime - PlayScreen.startTime;
            }
            PlayScreen.startTime = System.currentTimeMillis() - PlayScreen.elapsedTime;
            PlayScreen.timerFrozen = true;
          }
          GameScreen.frameTime = System.currentTimeMillis();
          GameScreen.lastTime = GameScreen.frameTime;
          GameLevel.frameTime = GameScreen.frameTime;
          GameLevel.lastTime = GameLevel.frameTime;
          updateMenu();
          return;
        }

        switch (screenState)
        {
        case 1:
            updateSplash();
            break;

        case 2:
            PlayScreen.showInfo();
            break;

        case 4:
            Canvas.stopTrack(soundTracks[0]);
            Canvas.exitPending = true;
            Canvas.exitRequested = true;
            break;

        // Result of the sound menu: item 1 turns sound on and starts the music. popScreen and then
        // changeScreen(0), which pops again, leave two states. update runs again so the state
        // reached draws in this same frame.
        case 5:
            setSoundOn(menuIndex == 1);
            popScreen();
            changeScreen(0);
            update();
            break;

        // Toggles sound, starting or stopping the menu track to match, then returns to the
        // previous screen.
        case 6:
            setSoundOn(!Canvas.soundOn);
            if (Canvas.soundOn)
            {
                Canvas.playTrack(soundTracks[0], -1);
            }
            else
            {
                Canvas.stopTrack(soundTracks[0]);
            }
            popScreen();
            update();
            break;

        // Shows text 9 until any key is pressed.
        case 7:
            currentFont = fontNormal;
            drawCenteredText(9);
            if (Canvas.keyState != 0)
            {
              Canvas.keyState = 0;
              popScreen();
            }
            break;

        // Play states set needsRefresh each frame so onAction(1) can pause them.
        case 10:
            needsRefresh = true;
            PlayScreen.play();
            break;

        case 11:
            PlayScreen.levelComplete();
            break;

        case 12:
            PlayScreen.gameOver();
            break;

        case 13:
            PlayScreen.showScore();
            break;

        case 14:
            PlayScreen.showBonus();
            break;

        case 15:
            PlayScreen.load();
            break;

        case 16:
            GameScreen.load();
            break;

        case 17:
            GameScreen.prepare();
            break;

        case 18:
            needsRefresh = true;
            GameScreen.play();
            break;

        case 19:
            GameScreen.levelComplete();
            break;

        case 20:
            GameScreen.gameOver();
            break;

        case 31:
            GameLevel.load();
            break;

        case 32:
            needsRefresh = true;
            GameLevel.play();
            break;

        case 33:
            GameLevel.levelComplete();
            break;

        case 34:
            GameLevel.gameOver();
            break;

        case 35:
            GameLevel.showScore();
            break;

        // Continues at the highest unlocked level. With unlockedLevels {true, true, true, false,
        // false}, PlayScreen.init(false) runs and state 15 follows. pushScreen replaces this
        // state, so going back skips it.
        case 36:
            resetTextState();
            needsRefresh = true;
            if (unlockedLevels[4])
            {
              GameLevel2.init(false);
              pushScreen(51);
              break;
            }
            if (unlockedLevels[3])
            {
              PuzzleScreen.init(false);
              pushScreen(46);
              break;
            }
            if (unlockedLevels[2])
            {
              PlayScreen.init(false);
              pushScreen(15);
              break;
            }
            if (unlockedLevels[1])
            {
              GameLevel.init(false);
              pushScreen(31);
              break;
            }
            GameScreen.init(false);
            pushScreen(16);
            break;

        // Confirmation screen for the highlighted menu item, whose text is drawn as the title. Key
        // 0x40 goes back, and the confirm keys open difficulty menu 80.
        case 37:
            if (needsRedraw)
            {
                drawGameFrame(false, false);
            }
            drawMenuItem(20, true, true);
            Counter.value = 1;
            drawTextLine(menuTable[currentMenu][menuIndex + 1][0], 176, 8);
            drawSoftKeyLabels(3, 2, true);
            if ((Canvas.keyState & 0x40) != 0)
            {
              popScreen();
              break;
            }
            if ((Canvas.keyState & 0x20) == 0 && (Canvas.keyState & 0x10010) == 0)
            {
                break;
            }
            pushScreen(80);
            break;

        // Starts the level picked on screen 77 from its beginning: selectedIndex 2 calls
        // PlayScreen.init(true) and targets state 15. If that level is not cleared, it returns to
        // screen 77 instead.
        case 38:
          {
            needsRefresh = true;
            resetTextState();
            int target = 0;
            switch (selectedIndex)
            {
            case 0:
                target = 16;
                GameScreen.init(true);
                break;

            case 1:
                target = 31;
                GameLevel.init(true);
                break;

            case 2:
                target = 15;
                PlayScreen.init(true);
                break;

            case 3:
                target = 46;
                PuzzleScreen.init(true);
                break;

            case 4:
                target = 51;
                GameLevel2.init(true);
                break;

            default:
                break;
            }
            if (levelCleared[selectedIndex])
            {
              pushScreen(target);
              break;
            }
            pushScreen(77);
            break;
          }

        case 39:
            GameScreen.showInstructions();
            break;

        case 40:
            GameLevel.showInstructions();
            break;

        case 41:
            PlayScreen.showInstructions();
            break;

        case 42:
            PuzzleScreen.showInstructions();
            break;

        case 43:
            GameLevel2.showInstructions();
            break;

        // Shows text 21, or at scaleMode 3 text 32 after clearing unlocks and passing
        // recordStoreName to Canvas.playPassphrase. The menu images are loaded first if they were
        // released, and the confirm keys go back.
        case 44:
            if (backgroundImage == null)
            {
                loadMenuImages();
            }
            if (needsRedraw)
            {
              Canvas.fillRect(0, 0, 352, 416, -9857609);
              Canvas.drawImage(backgroundImage, 352 - backgroundImage.width >> 1, 416 - backgroundImage.height >> 1, backgroundImage.width, backgroundImage.height, 0, 0, 0);
              if (scaleMode == 3)
              {
                drawMenuItem(32, true, true);
                resetLevelUnlocks();
                Canvas.playPassphrase(recordStoreName);
              }
              else
              {
                drawMenuItem(21, true, true);
              }
              drawSoftKeys(46, -1);
            }
            if ((Canvas.keyState & 0x20) == 0 && (Canvas.keyState & 0x10010) == 0)
            {
                break;
            }
            resetTextState();
            popScreen();
            break;

        case 46:
            PuzzleScreen.load();
            break;

        case 47:
            needsRefresh = true;
            PuzzleScreen.play();
            break;

        case 48:
            PuzzleScreen.levelComplete();
            break;

        case 49:
            PuzzleScreen.gameOver();
            break;

        case 50:
            PuzzleScreen.showScore();
            break;

        case 51:
            GameLevel2.load();
            break;

        case 52:
            needsRefresh = true;
            GameLevel2.play();
            break;

        case 53:
            GameLevel2.levelComplete();
            break;

        case 54:
            GameLevel2.gameOver();
            break;

        case 55:
            GameLevel2.showScore();
            break;

        // Each choice sets scaleMode to 0, 1 or 2 and shows its text until confirmed.
        case 56:
            chooseDifficulty(0);
            break;

        case 57:
            chooseDifficulty(1);
            break;

        case 58:
            chooseDifficulty(2);
            break;

        case 59:
            increaseDifficulty();
            break;

        case 61:
            drawLanguageMenu();
            break;

        // Like state 5, but only sets the flag, without starting or stopping music.
        case 62:
            setMusicOn(menuIndex == 1);
            popScreen();
            changeScreen(0);
            update();
            break;

        case 63:
            updateOperatorPrompt();
            break;

        case 64:
            updateOperatorIntro();
            break;

        case 65:
            updateOperatorError();
            break;

        default:
            break;
        }

        // States 2 and 3 go back on key 0x40 after their own handler has run.
        if ((screenState == 2 || screenState == 3) && (Canvas.keyState & 0x40) != 0)
        {
            popScreen();
        }
        return;
    }
  }

  static final void drawTextLine(int textId, int centerX, int y)
  {
    Canvas.textBuffer.setLength(0);
    if (textId >= 0)
    {
        Canvas.textBuffer.append(textTable[textId][0]);
    }
    else
    {
        Canvas.textBuffer.append(operatorMenuText);
    }

    Canvas.drawText(currentFont, centerX, y);
  }

  /**
   * 176 is half the 352-pixel screen width.
   */
  static final void drawCenteredText(int textId)
  {
    Counter.value = 1;
    drawTextLine(textId, 176, 152);
  }

  /**
   * Shows three images in turn, each until 3000 ms pass or a key is pressed, loading the next one
   * and releasing the previous. After the third it loads the menu images and moves to language
   * screen 61.
   */
  static final void updateSplash()
  {
    // A redraw request restarts the current image, including its timer.
    if (needsRedraw)
    {
        splashStart = -1L;
    }

    if (splashStart == -1L)
    {
      needsRedraw = false;
      splashStart = System.currentTimeMillis();
      switch (splashIndex)
      {
      case 0:
          Canvas.fillRect(0, 0, 352, 416, -1);
          Canvas.drawImage(splash1Image, 352 - splash1Image.width >> 1, 416 - splash1Image.height >> 1, splash1Image.width, splash1Image.height, 0, 0, 0);
          break;

      case 1:
          Canvas.fillRect(0, 0, 352, 416, -16777216);
          Canvas.drawImage(splash2Image, 352 - splash2Image.width >> 1, 416 - splash2Image.height >> 1, splash2Image.width, splash2Image.height, 0, 0, 0);
          break;

      case 2:
          Canvas.fillRect(0, 0, 352, 416, -9857609);
          Canvas.drawImage(introImage, 352 - introImage.width >> 1, 416 - introImage.height >> 1, introImage.width, introImage.height, 0, 0, 0);
          Canvas.drawImage(logoImage, 352 - logoImage.width >> 1, 2, logoImage.width, logoImage.height, 0, 0, 0);
          break;

      default:
          break;
      }
    }

    nowTime = System.currentTimeMillis();
    // For example, an image drawn at 10000 ms advances on the first frame after 13000 ms unless a
    // key comes sooner; the key is consumed either way.
    if (nowTime - splashStart > 3000L || Canvas.keyState != 0)
    {
      Canvas.keyState = 0;
      splashIndex++;
      splashStart = -1L;
      switch (splashIndex)
      {
      case 1:
          splash1Image = null;
          splash2Image = Canvas.loadImage("/splash2");
          break;

      case 2:
          splash2Image = null;
          introImage = Canvas.loadImage("/menu_background_n90");
          logoImage = Canvas.loadImage("/hkp_logo");
          break;

      default:
          break;
      }

      // lifeImage survives from earlier loads and is loaded only once.
      if (splashIndex >= 3)
      {
        introImage = null;
        System.gc();
        arrowImage = Canvas.loadImage("/arrow");
        backgroundImage = Canvas.loadImage("/menu_background_n90");
        menuBackImage = Canvas.loadImage("/menu_optback");
        if (lifeImage == null)
        {
            lifeImage = Canvas.loadImage("/g1_life");
        }
        Canvas.textBuffer.setLength(0);
        changeScreen(61);
      }
    }
  }

  /**
   * Opens operatorUrl on the platform. Level 1 then exits through state 4, and other levels return
   * to main menu 71. Any exception leads to error screen 65 with the paging reset.
   */
  static final void openOperatorUrl()
  {
    try
    {
      MILEENTRY.midlet.platformRequest(operatorUrl);
      if (operatorLevel == 1)
      {
          changeScreen(4);
      }
      else
      {
          changeScreen(71);
      }
      return;
    }
    catch (Exception ex)
    {
      resetTextState();
      changeScreen(65);
      return;
    }
  }

  /**
   * Operator intro (state 64) shows the promo image or, without one, operator message 48 with its
   * frame, plus the soft key. Confirmation counts only after four frames and goes to 71 then 70,
   * so back from menu 70 returns to 71. An exception ends the frame without action.
   */
  static final void updateOperatorIntro()
  {
    try
    {
      promptTicks++;
      if (needsRedraw)
      {
          Canvas.fillRect(0, 0, 352, 416, -9857609);
      }

      if (hasPromoImage)
      {
          Canvas.drawImage(promoImage, 352 - promoImage.width >> 1, 416 - promoImage.height >> 1, promoImage.width, promoImage.height, 0, 0, 0);
      }
      else
      {
        drawBlock(dialogText, 48, backgroundY + currentFont.lineHeight * 2, 352 - 2 * currentFont.lineHeight, 416 - 2 * (backgroundY + currentFont.lineHeight * 2));
        drawMenuItem(48, true, false);
      }

      drawSoftKeyLabels(46, -1, true);
      if (promptTicks > 4 && ((Canvas.keyState & 0x10010) != 0 || (Canvas.keyState & 0x20) != 0))
      {
        changeScreen(71);
        changeScreen(70);
      }
      return;
    }
    catch (Exception ex)
    {
      return;
    }
  }

  /**
   * Same layout as the intro, but any confirm key goes straight to main menu 71 with no frame
   * delay.
   */
  static final void updateOperatorError()
  {
    if (needsRedraw)
    {
        Canvas.fillRect(0, 0, 352, 416, -9857609);
    }

    if (hasPromoImage)
    {
        Canvas.drawImage(promoImage, 352 - promoImage.width >> 1, 416 - promoImage.height >> 1, promoImage.width, promoImage.height, 0, 0, 0);
    }
    else
    {
      drawBlock(dialogText, 48, backgroundY + currentFont.lineHeight * 2, 352 - 2 * currentFont.lineHeight, 416 - 2 * (backgroundY + currentFont.lineHeight * 2));
      drawMenuItem(48, true, false);
    }

    drawSoftKeyLabels(46, -1, true);
    if ((Canvas.keyState & 0x10010) != 0 || (Canvas.keyState & 0x20) != 0)
    {
        changeScreen(71);
    }
  }

  /**
   * Shows operator prompt 49 with two soft keys. Key 0x40 goes back and a confirm key opens the
   * link; without a prompt text the link opens at once.
   */
  static final void updateOperatorPrompt()
  {
    if (hasPrompt)
    {
      needsRedraw = true;
      Canvas.fillRect(0, 0, 352, 416, -9857609);
      // Space between the top title box and the bottom soft-key band.
      int height = 416 - menuBackImage.height - 2 - (6 + menuBackImage.height);
      drawBlock(dialogText, 49, 6 + menuBackImage.height + 2, 352 - 2 * marginWidth(), height - (currentFont.lineHeight >> 1));
      drawMenuItem(49, true, false);
      drawSoftKeyLabels(4, 6, true);
      if ((Canvas.keyState & 0x40) != 0)
      {
          popScreen();
      }
      if ((Canvas.keyState & 0x10010) != 0 || (Canvas.keyState & 0x20) != 0)
      {
          openOperatorUrl();
      }
      return;
    }
    openOperatorUrl();
  }

  /**
   * Sets the flag and starts or stops the menu track to match.
   */
  static final void setSoundOn(boolean on)
  {
    Canvas.soundOn = on;
    if (Canvas.soundOn)
    {
      Canvas.playTrack(soundTracks[0], -1);
      return;
    }
    Canvas.stopTrack(soundTracks[0]);
  }

  /**
   * Sets the flag only; no track is started or stopped.
   */
  static final void setMusicOn(boolean on)
  {
    Canvas.soundOn = on;
  }

  /**
   * Order matters: sounds and saved data come first, then the save marker decides the continue
   * option, then fonts and the first splash load, and state 1 starts the splash sequence.
   */
  static final void initGame()
  {
    if (MILEENTRY.midlet.getAppProperty("abcdedss") != null)
    {
        unlockAll = true;
    }

    Canvas.soundOn = false;

    loadAllSounds();
    Canvas.loadPassphrase(recordStoreName);

    // Without accepted save data, menu 8 starts at item 1. Its first item (text 72, state 36) then
    // can't be selected, and updateMenu replaces state 37 with 80.
    if (saveVersion != 780906)
    {
        menuTable[8][0][2] = 1;
    }

    fontNormal = Canvas.loadCounter("/hkf1");
    fontSelected = Canvas.loadCounter("/hkf2");
    fontTimer = Canvas.loadCounter("/time");
    currentFont = fontNormal;
    splash1Image = Canvas.loadImage("/splash1");

    if (soundTracks[0] == null)
    {
        soundTracks[0] = Canvas.loadTrack(LevelData.trackNames[0]);
    }

    // -1 makes updateMenu choose each menu's default item on its first visit.
    for (int i = 0; i < savedMenuIndex.length; i++)
    {
        savedMenuIndex[i] = -1;
    }

    changeScreen(1);
    resetMenuIndex();
  }

  /**
   * Replaces each backslash followed by u and four hex digits with that character, so backslash,
   * u0041 becomes A. A backslash not followed by u, or one with fewer than four characters after
   * the u, is copied as it is. Non-hex digits make Integer.parseInt throw NumberFormatException.
   */
  static final String unescapeUnicode(String text)
  {
    int i = 0;
    int len = text.length();
    StringBuffer buffer = new StringBuffer();

    while (i < len)
    {
      char ch;
      if ((ch = text.charAt(i)) == '\\' && i + 6 <= len && text.charAt(i + 1) == 'u')
      {
        buffer.append((char)Integer.parseInt(text.substring(i + 2, i + 6), 16));
        i += 6;
      }
      else
      {
        buffer.append(ch);
        i++;
      }
    }

    return buffer.toString();
  }

  /**
   * Reads the operator settings from application properties. Each text is looked up for the
   * current language, then with the gn suffix, and texts shorter than four characters count as
   * missing. Levels 1 and 2 need a URL and level 3 needs a promo image or a message; otherwise
   * operatorMode ends false.
   */
  static final synchronized void loadOperatorSettings()
  {
    try
    {
      operatorMode = true;
      // Copied once so every lookup uses the same language.
      int langIndex = languageIndex;
      operatorLevel = 0;

      try
      {
        // A missing or non-numeric property leaves 0.
        operatorLevel = Integer.parseInt(MILEENTRY.midlet.getAppProperty("Operator-Mode"));
      }
      catch (Exception ex)
      {
      }

      if (operatorLevel < 1 || operatorLevel > 3)
      {
          operatorLevel = 0;
          operatorMode = false;
      }

      if (operatorMode)
      {
        operatorMenuText = MILEENTRY.midlet.getAppProperty((new StringBuffer()).append("Operator-Menu-").append(languageCodes[langIndex]).toString());
        if (operatorMenuText == null)
        {
            operatorMenuText = MILEENTRY.midlet.getAppProperty("Operator-Menu-gn");
        }

        // Shown uppercase after unescaping.
        operatorMenuText = unescapeUnicode(operatorMenuText).toUpperCase();

        try
        {
            operatorUrl = MILEENTRY.midlet.getAppProperty("Operator-URL-gn");
        }
        catch (Exception ex)
        {
        }

        // Level 3 can work without a link.
        if (operatorUrl == null && operatorLevel < 3)
        {
            operatorMode = false;
        }

        // Default image name, also used when the property is absent.
        String logoUrl = "gmg.png";

        try
        {
            logoUrl = MILEENTRY.midlet.getAppProperty("Operator-Logo");
        }
        catch (Exception ex)
        {
        }

        if (logoUrl == null)
        {
            logoUrl = "gmg.png";
        }

        try
        {
            // Replaces dialog entry 48 with a one-line entry. changeScreen(63) later restores it
            // from operatorMessage.
            dialogText[48] = (new String[] { MILEENTRY.midlet.getAppProperty((new StringBuffer()).append("Operator-Message-").append(languageCodes[langIndex]).toString()) });
        }
        catch (Exception ex)
        {
        }

        // A missing or too short language text falls back to the generic one.
        if (dialogText[48][0] == null || dialogText[48][0].length() < 4)
        {
          try
          {
              dialogText[48] = (new String[] { MILEENTRY.midlet.getAppProperty("Operator-Message-gn") });
          }
          catch (Exception ex)
          {
          }
        }

        if (dialogText[48][0] != null && dialogText[48][0].length() >= 4)
        {
          StringBuffer sb = new StringBuffer();
          // The URL, when there is one, is appended to the message. The message is shown
          // uppercase, so it is converted after unescaping.
          dialogText[48][0] = sb.append(dialogText[48][0]).append(operatorUrl == null ? "" : " " + operatorUrl).toString();
          dialogText[48][0] = unescapeUnicode(dialogText[48][0]).toUpperCase();
          operatorMessage = dialogText[48][0];
        }
        else
        {
            hasMessage = false;
        }

        try
        {
            dialogText[49] = (new String[] { MILEENTRY.midlet.getAppProperty((new StringBuffer()).append("Operator-Prompt-").append(languageCodes[langIndex]).toString()) });
        }
        catch (Exception ex)
        {
        }

        if (dialogText[49][0] == null || dialogText[49][0].length() < 4)
        {
          try
          {
              dialogText[49] = (new String[] { MILEENTRY.midlet.getAppProperty("Operator-Prompt-gn") });
          }
          catch (Exception ex)
          {
          }
        }

        if (dialogText[49][0] != null && dialogText[49][0].length() >= 4)
        {
            dialogText[49][0] = unescapeUnicode(dialogText[49][0]).toUpperCase();
            operatorPrompt = dialogText[49][0];
        }
        else
        {
            hasPrompt = false;
        }

        try
        {
            // The image path is "/" plus the name up to its first dot, so "gmg.png" loads "/gmg".
            // A name without a dot throws here and leaves promoImage null.
            promoImage = Canvas.loadImage((new StringBuffer()).append("/").append(logoUrl.substring(0, logoUrl.indexOf("."))).toString());
        }
        catch (Exception ex)
        {
        }

        if (promoImage != null)
        {
            hasPromoImage = true;
        }

        // Level 3 needs either an image or a message to show.
        if (operatorLevel == 3 && !hasPromoImage && !hasMessage)
        {
            operatorMode = false;
        }
      }
    }
    catch (Exception ex)
    {
      // A missing menu text or a malformed escape leaves the settings unread: operator mode is off.
      operatorMode = false;
    }

    // Set even after a failure so the language screen can continue.
    initDone = true;
  }

  /**
   * Stops the menu track for any event. Event 1 opens pause menu 74 when a play state has set
   * needsRefresh, and event 2 forces a redraw.
   */
  static final void onAction(int event)
  {
    try
    {
        Canvas.stopTrack(soundTracks[0]);
    }
    catch (Exception ex)
    {
    }

    switch (event)
    {
    default:
        break;

    case 1:
        if (needsRefresh)
        {
          changeScreen(74);
          needsRefresh = false;
          return;
        }
        break;

    case 2:
        needsRedraw = true;
        break;
    }
  }

  /**
   * Leaves only level 0 unlocked.
   */
  static final void resetLevelUnlocks()
  {
    for (int i = 0; i < unlockedLevels.length; i++)
    {
        unlockedLevels[i] = false;
    }

    unlockedLevels[0] = true;
  }

  /**
   * Reads an int length and then that many chars, as writeString writes them. The shared
   * textBuffer is reused, so the result is taken with toString before returning.
   */
  static final String readString(DataInputStream in)
      throws IOException
  {
    int len = in.readInt();
    Canvas.textBuffer.setLength(0);
    for (int i = 0; i < len; i++)
    {
        Canvas.textBuffer.append(in.readChar());
    }

    return Canvas.textBuffer.toString();
  }

  /**
   * Writes the length, then two bytes per char.
   */
  static final void writeString(String key, DataOutputStream out)
      throws IOException
  {
    out.writeInt(key.length());
    out.writeChars(key);
  }

  /**
   * Reads fields in the order saveState writes them: marker, 5 unlock flags, 5 cleared flags, 15
   * scores, 15 names, scaleMode. On a different marker it stops and leaves the defaults.
   */
  static final void loadState(DataInputStream in)
      throws IOException
  {
    saveVersion = in.readInt();
    if (saveVersion != 780906)
    {
        return;
    }

    for (int i = 0; i < unlockedLevels.length; i++)
    {
        unlockedLevels[i] = in.readBoolean();
    }

    for (int i = 0; i < levelCleared.length; i++)
    {
        levelCleared[i] = in.readBoolean();
    }

    for (int i = 0; i < scoreValues.length; i++)
    {
      for (int j = 0; j < scoreValues[i].length; j++)
      {
          scoreValues[i][j] = in.readInt();
      }

    }

    for (int i = 0; i < scoreNames.length; i++)
    {
      for (int j = 0; j < scoreNames[i].length; j++)
      {
          scoreNames[i][j] = readString(in);
      }

    }

    scaleMode = in.readInt();
  }

  /**
   * Any change here must be matched in loadState, which also depends on the same table sizes.
   */
  static final void saveState(DataOutputStream out)
      throws IOException
  {
    out.writeInt(780906);
    for (int i = 0; i < unlockedLevels.length; i++)
    {
        out.writeBoolean(unlockedLevels[i]);
    }

    for (int i = 0; i < levelCleared.length; i++)
    {
        out.writeBoolean(levelCleared[i]);
    }

    for (int i = 0; i < scoreValues.length; i++)
    {
      for (int j = 0; j < scoreValues[i].length; j++)
      {
          out.writeInt(scoreValues[i][j]);
      }

    }

    for (int i = 0; i < scoreNames.length; i++)
    {
      for (int j = 0; j < scoreNames[i].length; j++)
      {
          writeString(scoreNames[i][j], out);
      }

    }

    out.writeInt(scaleMode);
  }

  static final void resetMenuIndex()
  {
      menuIndex = 0;
  }

  /**
   * Screen 78 hides the left key.
   */
  static final void drawSoftKeys(int leftText, int rightText)
  {
    if (screenState == 70 || screenState == 71)
    {
      drawSoftKeyLabels(leftText, rightText, true);
      return;
    }

    if (screenState == 78)
    {
      drawSoftKeyLabels(-1, rightText, true);
      return;
    }

    drawSoftKeyLabels(leftText, rightText, false);
  }

  /**
   * Draws the soft key labels in the bottom corners.
   */
  static final void drawSoftKeyLabels(int leftText, int rightText, boolean hasImage)
  {
    // Both soft keys share one box width, based on the wider label. Each half is (label width + 8)
    // / 2, so labels 60 and 40 pixels wide give 34 and 24, and each box is 68 pixels. Each box
    // joins the left and right ends of menuBackImage, each half wide, with the text at its centre;
    // an id of -1 draws no key.
    int textWidth1 = 0;
    int textWidth2 = 0;

    Counter.value = 1;
    Canvas.textBuffer.setLength(0);

    if (leftText != -1)
    {
      Canvas.textBuffer.append(textTable[leftText][0]);
      textWidth1 = Canvas.measureText(currentFont) + 8 >> 1;
    }

    if (rightText != -1)
    {
      Canvas.textBuffer.setLength(0);
      Canvas.textBuffer.append(textTable[rightText][0]);
      textWidth2 = Canvas.measureText(currentFont) + 8 >> 1;
    }

    int half = (textWidth1 > textWidth2) ? textWidth1 : textWidth2;

    if (leftText != -1)
    {
      Canvas.textBuffer.setLength(0);
      Canvas.textBuffer.append(textTable[leftText][0]);
      Canvas.drawImage(menuBackImage, 0, 416 - menuBackImage.height, half, menuBackImage.height, 0, 0, 0);
      Canvas.drawImage(menuBackImage, half, 416 - menuBackImage.height, half, menuBackImage.height, menuBackImage.width - half, 0, 0);
      Canvas.drawText(currentFont, half, 416 - (menuBackImage.height >> 1) - (currentFont.lineHeight >> 1));
    }

    if (rightText != -1)
    {
      Canvas.textBuffer.setLength(0);
      Canvas.textBuffer.append(textTable[rightText][0]);
      Canvas.drawImage(menuBackImage, 352 - 2 * half, 416 - menuBackImage.height, half, menuBackImage.height, 0, 0, 0);
      Canvas.drawImage(menuBackImage, 352 - half, 416 - menuBackImage.height, half, menuBackImage.height, menuBackImage.width - half, 0, 0);
      Canvas.drawText(currentFont, 352 - half, 416 - (menuBackImage.height >> 1) - (currentFont.lineHeight >> 1));
    }
  }

  /**
   * Draws and runs the menu of the current state from menuTable. Previous and next keys wrap
   * within minIndex–maxIndex, confirm enters the item's target state and 0x40 goes back.
   * needsRedraw is set again at the end, so the frame, items and soft keys are redrawn every
   * frame; screens 77 and 78 then add level details for the highlighted item.
   */
  static final void updateMenu()
  {
    if (operatorLevel == 3)
    {
        operatorMode = false;
    }
    currentFont = fontNormal;
    // popScreen sets restoreMenu so the item chosen before is highlighted again.
    if (restoreMenu)
    {
      menuIndex = savedMenuIndex[currentMenu];
      restoreMenu = false;
      needsRedraw = true;
    }

    // -1 means no item yet. It becomes the first selectable item or, on sound menus 70, 82 and 83,
    // the item matching soundOn (1 when on).
    if (menuIndex == -1)
    {
      menuIndex = menuTable[currentMenu][0][2];
      if (screenState == 70 || screenState == 82 || screenState == 83)
      {
          menuIndex = Canvas.soundOn ? 1 : 0;
      }
      needsRedraw = true;
    }

    // Text id of the left soft key; set to -1 below where selection is blocked.
    int leftKey = 4;

    if (needsRedraw)
    {
      needsRedraw = false;
      drawGameFrame(true, true);

      // A last-selectable value of -1 means up to the last row: menu 2 has 9 rows, so maxIndex is
      // 7.
      minIndex = menuTable[currentMenu][0][2];
      maxIndex = menuTable[currentMenu][0][3];
      if (maxIndex == -1)
      {
          maxIndex = menuTable[currentMenu].length - 2;
      }

      if (currentMenu != -1)
      {
          for (int item = minIndex; item <= maxIndex; item++)
          {
            if (item == menuIndex)
            {
              drawTextLine(menuTable[currentMenu][item + 1][0], 176, panelY);

              // Arrows are drawn unless the highlighted item is the only selectable one.
              if (item != minIndex || item != maxIndex)
              {
                  Canvas.drawImage(arrowImage, (352 - menuBackImage.width >> 1) + 5, panelY + (currentFont.lineHeight - arrowImage.height >> 1), arrowImage.width >> 1, arrowImage.height, 0, 0, 1);
                  Canvas.drawImage(arrowImage, ((352 - menuBackImage.width >> 1) + menuBackImage.width) - (arrowImage.width >> 1) - 5, panelY + (currentFont.lineHeight - arrowImage.height >> 1), arrowImage.width >> 1, arrowImage.height, 0, 0, 0);
              }
            }
          }
      }

      // No right key on 70, text 117 on 71 and text 6 on the others.
      int rightKey = -1;
      if (screenState != 70)
      {
          rightKey = screenState != 71 ? 6 : 117;
      }

      // leftKey is the left soft key text id. -1 hides it and also blocks selection below, as on
      // sound menus 82/83 and on a level screen whose level is not cleared.
      if (screenState == 82 || screenState == 83 || screenState == 77 && !levelCleared[selectedIndex])
      {
          leftKey = -1;
      }

      drawSoftKeys(leftKey, rightKey);
    }

    // On sound menus the flag is set from the item before the move. Moving up from item 0 of two
    // wraps to item 1 and turns sound on, because menuIndex was 0. Menu 83 uses setSoundOn, which
    // also plays or stops music, while 70 and 82 set the flag only.
    if ((Canvas.keyState & 0x8004) != 0)
    {
      if (screenState == 70 || screenState == 82 || screenState == 83)
      {
          if (screenState == 83)
          {
              setSoundOn(menuIndex != 1);
          }
          else
          {
              setMusicOn(menuIndex != 1);
          }
      }

      Canvas.keyState &= ~0x8004;
      menuIndex--;
      // the operator entry is skipped when no operator link is available
      if (!operatorMode && menuIndex == 6 && screenState == 71)
      {
          menuIndex = 5;
      }

      // Wraps from the first selectable item to the last.
      if (menuIndex < minIndex)
      {
          menuIndex = maxIndex;
      }

      needsRedraw = true;
    }

    else if ((Canvas.keyState & 0x20008) != 0)
    {
      if (screenState == 70 || screenState == 82 || screenState == 83)
      {
          if (screenState == 83)
          {
              setSoundOn(menuIndex != 1);
          }
          else
          {
              setMusicOn(menuIndex != 1);
          }
      }

      Canvas.keyState &= ~0x20008;
      menuIndex++;
      if (!operatorMode && menuIndex == 6 && screenState == 71)
      {
          menuIndex = 7;
      }

      if (menuIndex > maxIndex)
      {
          menuIndex = minIndex;
      }

      needsRedraw = true;
    }

    else if ((Canvas.keyState & 0x10030) != 0)
    {
      // Ignored on score screen 78 and whenever leftKey is -1.
      if (screenState != 78 && leftKey >= 0)
      {
        Canvas.keyState &= ~0x10030;
        // Remembered for when popScreen returns here.
        savedMenuIndex[currentMenu] = menuIndex;

        int target;
        // Without accepted save data, state 37 is skipped and difficulty menu 80 opens directly.
        if ((target = menuTable[currentMenu][menuIndex + 1][1]) == 37 && menuTable[8][0][2] == 1)
        {
            target = 80;
        }
        changeScreen(target);

        if (screenState == 74)
        {
            needsRefresh = false;
        }

        if (screenState == 0)
        {
            needsRefresh = true;
        }
      }
    }

    else if ((Canvas.keyState & 0x40) != 0)
    {
      Canvas.keyState &= ~0x40;
      popScreen();
    }

    Canvas.textBuffer.setLength(0);
    needsRedraw = true;

    if (screenState == 78)
    {
      // Screen 78 (the high score table) draws scores for the highlighted level. Indexes outside
      // levelTitleIds fall back to 0.
      int textHeight = 379 - (menuBackImage.height - currentFont.lineHeight >> 1);

      // Same area as the text block of drawMenuItemAt.
      int bottom = 416 - menuBackImage.height - 2;
      int top = 6 + menuBackImage.height;
      int height = bottom - top;

      drawFrame(marginWidth(), top, 0, top + height - textHeight + 1);

      int level;
      if ((level = menuIndex) < 0 || level >= levelTitleIds.length)
      {
          level = 0;
      }

      drawScores(176, top, level);
      return;
    }

    if (screenState == 77)
    {
      // Gap below the highlighted item line; drawFrame shortens the panel by it.
      int bottomGap = 416 - (panelY + currentFont.lineHeight);

      int top = getMenuTop();
      drawFrame(marginWidth(), top, 0, bottomGap);

      int level;
      if ((level = menuIndex) < 0 || level >= levelTitleIds.length)
      {
          level = 0;
      }

      // Case 38 and the leftKey rule use this level.
      selectedIndex = level;
      int y = top + currentFont.lineHeight;

      Counter.value = 1;
      drawTextLine(levelTitleIds[level], 176, y);
      y += currentFont.lineHeight;

      drawTextLine(levelTitleIds[level] + 1, 176, y);

      y += currentFont.lineHeight >> 1;
      y += currentFont.lineHeight;
      // Text 112 + scaleMode names the difficulty. For modes 1–3, text 116 is followed by the
      // multiplier, so mode 2 shows text 116 then "1.5".
      drawTextLine(112 + scaleMode, 176, y);
      String statusText = textTable[116][0];

      if (scaleMode == 1)
      {
          statusText = statusText + "1.25";
      }

      if (scaleMode == 2)
      {
          statusText = statusText + "1.5";
      }

      if (scaleMode == 3)
      {
          statusText = statusText + "2";
      }

      if (scaleMode > 0)
      {
        y += currentFont.lineHeight;
        Canvas.textBuffer.setLength(0);
        Canvas.textBuffer.append(statusText);
        Canvas.drawText(currentFont, 176, y);
      }

      y += currentFont.lineHeight;
      y += currentFont.lineHeight;
      // Text 71 when the level is cleared, else text 52.
      if (levelCleared[level])
      {
          drawTextLine(71, 176, y);
          return;
      }

      drawTextLine(52, 176, y);
    }
  }

  /**
   * Draws the two title lines of level table, then each score row as name and score two lines
   * below the previous row. With y 50 and a line height of 20, the titles land at 70 and 90 and
   * the rows at 150, 190 and 230.
   */
  static final void drawScores(int x, int y, int table)
  {
    int rowY = y + currentFont.lineHeight;

    Counter.value = 1;
    drawTextLine(levelTitleIds[table], x, rowY);
    rowY += currentFont.lineHeight;
    drawTextLine(levelTitleIds[table] + 1, x, rowY);
    rowY += currentFont.lineHeight;

    for (int row = 0; row < scoreValues[table].length; row++)
    {
      rowY += currentFont.lineHeight;
      rowY += currentFont.lineHeight;

      Canvas.textBuffer.setLength(0);
      Canvas.textBuffer.append(scoreNames[table][row]);
      Canvas.textBuffer.append(" ");
      Canvas.textBuffer.append(scoreValues[table][row]);
      Canvas.drawText(currentFont, x, rowY);
    }
  }

  /**
   * Link page: the title comes from linkTable and the body from dialogText at the same index. Key
   * 0x40 goes back only after measuring has finished.
   */
  static final void drawLinkMenu()
  {
    if (needsRedraw)
    {
      currentFont = fontNormal;
      drawGameFrame(false, false);
      Counter.value = 1;

      drawTextLine(linkTable[currentLinkIndex][0], 176, 8);
      drawSoftKeyLabels(-1, 6, true);
    }

    int margin = marginWidth();

    int bottom = 416 - menuBackImage.height - 2;
    int top = 6 + menuBackImage.height;
    drawBlock(dialogText, currentLinkIndex, top + 2, 352 - 2 * margin, bottom - top - (currentFont.lineHeight >> 1));
    drawMenuItem(currentLinkIndex, true, false);

    if (!measureRunning && (Canvas.keyState & 0x40) != 0)
    {
        popScreen();
    }
  }

  /**
   * Enters screen, then drops the entry just pushed, so the current state is replaced rather than
   * stacked and back goes to the state before it. If the stack was empty before, the current state
   * stays as its only entry.
   */
  static final void pushScreen(int screen)
  {
    changeScreen(screen);
    if (stackTop > 0)
    {
        stackTop--;
    }
  }

  /**
   * Enters screen, where 0 means go back. Otherwise the current state is pushed (or, while
   * backing, the top is dropped), and the new state is set up by its range. The stack has room for
   * 20 states.
   */
  static final void changeScreen(int screen)
  {
    // Operator entries 48 and 49 are restored before the prompt screen uses them.
    if (screen == 63)
    {
      resetTextState();
      dialogText[48] = (new String[] { operatorMessage });
      dialogText[49] = (new String[] { operatorPrompt });
    }
    needsRedraw = true;
    if (screen == 0)
    {
      popScreen();
      return;
    }
    stateChanged = true;
    switch (screen)
    {
    default:
        break;

    case 1:
        stateChanged = false;
        splashIndex = 0;
        splashStart = -1L;
        break;
    }

    // popScreen sets backing, so returning drops the top entry instead of pushing.
    if (backing)
    {
        stackTop--;
    }
    else
    {
        stackTop++;
        screenStack[stackTop] = screenState;
    }
    screenState = screen;

    if (screenState >= 100)
    {
      stateChanged = false;
      resetTextState();
      // -1 when no linkTable row has this id.
      currentLinkIndex = findLinkIndex(screenState);
      return;
    }
    if (screenState >= 70)
    {
      stateChanged = false;
      resetMenuIndex();
      // Entering main menu 71 loads the menu images if needed, starts the music once and empties
      // the stack. 71 is therefore always the bottom entry, and later pushes stack above it.
      if (screenState == 71)
      {
        if (!menuBackgroundLoaded)
        {
            loadMenuImages();
        }

        if (!startSoundPlayed)
        {
            Canvas.playTrack(soundTracks[0], -1);
            startSoundPlayed = true;
        }
        stackTop = -1;
      }
      // The menu is found by the screen id in each header; with no match, currentMenu keeps its
      // last value.
      for (int i = 0; i < menuTable.length; i++)
      {
        if (menuTable[i][0][1] != screenState)
        {
            continue;
        }
        currentMenu = i;
        break;
      }

      // -1 lets updateMenu pick the default item or, through restoreMenu, the saved one.
      menuIndex = -1;

      return;
    }
    if (screenState == 10)
    {
      stateChanged = false;
      resetTextState();
    }
    return;
  }

  static final void popScreen()
  {
    // Back from main menu 71 opens menu 72, whose items lead to state 0 (back) or 4 (exit).
    if (screenState == 71)
    {
      changeScreen(72);
      return;
    }
    backing = true;
    // The top of the stack is read before changeScreen drops it.
    changeScreen(screenStack[stackTop]);
    backing = false;

    // Returning to a menu restores its saved item.
    if (screenState >= 70 && screenState < 100)
    {
      needsRefresh = false;
      restoreMenu = true;
    }
  }

  static final int findLinkIndex(int screen)
  {
    for (int i = 0; i < linkTable.length; i++)
    {
        if (linkTable[i][1] == screen)
        {
            return i;
        }
    }

    return -1;
  }

  /**
   * Reads a text resource: lines end at '\n', '|' closes an entry of lines.
   */
  static final String[][] loadTable(String table[][], String path)
  {
    // Builds a table of entries made of lines. CR bytes are skipped, LF ends a line and '|' ends
    // the entry, while text between the last LF and a '|' is dropped. A '|' with no pending lines
    // adds no entry, and the text after the last LF becomes a final line, so a stream ending in
    // '|' gains one entry holding an empty line. A, LF, B, LF, |, C gives {{"A","B"},{"C"}}. Each
    // byte becomes one char, and on any exception the passed table is returned unchanged.
    System.gc();
    StringBuffer buffer = new StringBuffer();
    Vector entries = null;
    Vector lines = null;
    InputStream in = Canvas.openResource(path);
    try
    {
      int read;
      while ((read = in.read()) != -1)
      {
        if (read == 13)
        {
            continue;
        }
        if (read == 10)
        {
          if (lines == null)
          {
              lines = new Vector();
          }
          lines.addElement(buffer.toString());
          buffer.setLength(0);
          continue;
        }
        if (read == 124)
        {
          buffer.setLength(0);
          if (lines != null && lines.size() > 0)
          {
            String entry[] = new String[lines.size()];
            lines.copyInto(entry);
            lines.setSize(0);
            if (entries == null)
            {
                entries = new Vector(50);
            }
            entries.addElement(entry);
          }
          continue;
        }
        buffer.append((char)read);
      }

      if (lines == null)
      {
          lines = new Vector();
      }
      lines.addElement(buffer.toString());
      buffer.setLength(0);
      if (lines != null && lines.size() > 0)
      {
        String entry[] = new String[lines.size()];
        lines.copyInto(entry);
        lines.setSize(0);
        if (entries == null)
        {
            entries = new Vector(50);
        }
        entries.addElement(entry);
      }
      in.close();
      table = new String[entries.size()][];
      entries.copyInto(table);
    }
    catch (Exception ex)
    {
    }
    return table;
  }

  /**
   * 16.16 fixed-point division: fixedDiv(3<<16, 2<<16) is 98304, which stands for 1.5. Either
   * argument being 0 gives 0 rather than throwing.
   */
  static final int fixedDiv(int dividend, int divisor)
  {
    if (dividend != 0 && divisor != 0)
    {
        return (int)(((long)dividend << 32) / (long)divisor >> 16);
    }

    return 0;
  }

  /**
   * 16.16 fixed-point product: fixedMul(98304, 2<<16) is 196608, which stands for 3.0. The long
   * product keeps int overflow out of the middle step.
   */
  static final int fixedMul(int left, int right)
  {
    return (int)((long)left * (long)right >> 16);
  }

  static final void drawTimerBar()
  {
    drawProgressBar(false);
  }

  /**
   * Draws a centred bar 3 pixels high at the top. selected swaps the two colours, and state 9
   * first clears the strip with the other colour.
   */
  static final void drawProgressBar(boolean selected)
  {
    int color1 = selected ? -9857609 : -3072;
    int color2 = selected ? -3072 : -9857609;

    // animFrame is a percentage of the screen width
    int barWidth = fixedMul(fixedDiv(90112, 25600), animFrame << 8) >> 8;
    // For example, animFrame 50 gives barWidth 175 after truncation and barX 89.
    int barX = 176 - (barWidth >> 1);
    if (screenState == 9)
    {
        Canvas.fillRect(0, 0, 352, 3, color2);
    }

    Canvas.fillRect(barX, 0, barWidth, 3, color1);
  }

  /**
   * Sets up the initial state for a text paging/page calculation operation.
   */
  static final void resetTextState()
  {
    // Returns to the first scroll position. measuring is set, so the next drawPageCentered starts
    // a fresh count.
    textRow = 0;
    textOffset = 0;
    nextOffset = 0;
    savedOffset = 0;
    savedRow = 0;
    needsRedraw = true;
    measuring = true;
    pageIndex = 0;
    measureRunning = false;
  }

  /**
   * Steps through the wrapped lines of text. Each drawWrappedText call sets nextOffset to the
   * start of the line after previousLine, and the method returns the start of the last line that
   * begins before limit. With limit -1 it returns the start of the text's last line, and 0 if the
   * text fits on one line.
   */
  static final int measureLine(String text, int limit, int maxWidth)
  {
    measuring = true;
    int previousLine = 0;
    nextOffset = 0;
    while (limit == -1 || nextOffset < limit)
    {
      previousLine = nextOffset;
      firstRow = true;
      measureOnly = true;
      drawWrappedText(text, previousLine, currentFont, 0, maxWidth, 0, -1);
      if (nextOffset <= previousLine)
      {
          break;
      }
    }

    measureOnly = false;
    measuring = false;
    return previousLine;
  }

  /**
   * Passes textId -1.
   */
  static final int drawWrappedText(String text, int startOffset, Counter font, int y, int maxWidth, int spacing, int maxLines)
  {
    return drawWrappedTextLines(text, startOffset, font, y, maxWidth, spacing, maxLines, -1);
  }

  /**
   * Draws word-wrapped text within a region, centering each line and
   * breaking at spaces. Returns the height taken by the lines.
   */
  static final int drawWrappedTextLines(String text, int startOffset, Counter font, int y, int maxWidth, int spacing, int maxLines, int textId)
  {
    // Lays text out from startOffset, breaking after the last word that fits, and returns the
    // height used: lines × (lineHeight + spacing). With maxWidth fitting five characters, "AB CD
    // EF" draws "AB CD", sets nextOffset to 6, then draws "EF" and returns two lines. Nothing is
    // drawn while measuring.
    Counter.value = 0;
    Canvas.textBuffer.setLength(0);
    Canvas.textBuffer.append(text);
    // Only the first row of a view resumes mid-line; later rows start at 0.
    if (!firstRow)
    {
        startOffset = 0;
    }

    // The whole string is measured first; if it fits, it is drawn as one centred line.
    if (Canvas.measureText(font) <= maxWidth)
    {
      // The x position is (352 - width) / 2, so a 100-pixel line starts at x 126.
      int x = 352 - Canvas.measureText(font) >> 1;
      if (!measuring && !measureRunning)
      {
        Canvas.drawText(font, x, y);
      }

      Canvas.textBuffer.setLength(0);
      if (lastRow)
      {
          textEnd = true;
      }
      return font.lineHeight + spacing;
    }

    Canvas.textBuffer.setLength(0);
    int lineCount = 0;
    int height = font.lineHeight + spacing;
    int lastBreak = startOffset;
    int lineStart = startOffset;
    int wordStart = startOffset;

    for (int i = startOffset; i < text.length(); i++)
    {
      // Break points are recorded only while the buffer still fits: lastBreak is the last
      // character before a space and wordStart the first character after one.
      if (i > 0 && Canvas.measureText(font) <= maxWidth)
      {
        if (text.charAt(i) == ' ')
        {
          if (text.charAt(i - 1) != ' ')
          {
            lastBreak = i - 1;
          }
        }
        else if (text.charAt(i - 1) == ' ')
        {
            wordStart = i;
        }
      }

      Canvas.textBuffer.append(text.charAt(i));

      if (Canvas.measureText(font) > maxWidth)
      {
        // a single word wider than the line is cut where it overflows
        if (lineStart == wordStart)
        {
          lastBreak = i - 1;
          wordStart = i;
        }

        // Keeps characters lineStart through lastBreak inclusive.
        Canvas.textBuffer.setLength(1 + lastBreak - lineStart);
        int x = 352 - Canvas.measureText(font) >> 1;
        if (!measuring && !measureRunning)
        {
            Canvas.drawText(font, x, y);
        }

        Canvas.textBuffer.setLength(0);
        // A space at the overflow point is skipped so the next line doesn't start with it.
        if (text.charAt(i) == ' ')
        {
          if (i >= text.length() - 1)
          {
              wordStart = text.length() - 1;
          }
          else
          {
              wordStart = i + 1;
          }
        }

        // Only the first break in a view's first row sets nextOffset, which drawPage uses as the
        // next scroll step.
        if (lineCount == 0 && firstRow)
        {
          nextOffset = wordStart;
        }

        lineCount++;
        height += font.lineHeight + spacing;
        // The view's remaining line count stops the layout, except in the measure-only pass of
        // measureLine.
        if (!measureOnly && lineCount >= maxLines)
        {
          return height;
        }

        lineStart = wordStart;
        lastBreak = wordStart;
        // The loop resumes at wordStart after its increment.
        i = wordStart;
        i--;
        y += font.lineHeight + spacing;
      }
    }

    // No break happened on the first row, so textOffset returns to 0.
    if (height == font.lineHeight + spacing && firstRow)
    {
        textOffset = 0;
    }

    int centerX = 352 - Canvas.measureText(font) >> 1;
    if (!measuring && !measureRunning)
    {
        Canvas.drawText(font, centerX, y);
    }

    if (lastRow)
    {
        textEnd = true;
    }
    return height;
  }

  /**
   * Pages dialog entry index within the given area.
   */
  static final void drawBlock(String textEntries[][], int index, int y, int width, int height)
  {
    drawPageCentered(textEntries, index, y, width, height, -1, false);
  }

  /**
   * The center flag only swaps the progress bar colours while measuring.
   */
  static final void drawBlockCentered(String textEntries[][], int index, int y, int width, int height, boolean center)
  {
    drawPageCentered(textEntries, index, y, width, height, -1, center);
  }

  /**
   * While measuring, counts the pages of a text block one step per frame
   * and shows a progress bar; afterwards the text is paged normally.
   */
  static final void drawPageCentered(String textEntries[][], int index, int y, int width, int height, int maxLines, boolean center)
  {
    // Pages come from pageHistory once they have been counted.
    useHistory = true;
    if (measuring)
    {
      int tempState = screenState;

      // Starts a new count. The state is set to 8 for now, and to 9 once the bar moves, which
      // drawProgressBar checks; the real state is restored before each return.
      if (!measureRunning)
      {
        animFrame = 0;
        textEnd = false;
        pageCount = 0;
        resetTextState();
        measureRunning = true;
        scrollSpeed = 10;
        screenState = 8;
      }

      if (!textEnd)
      {
        // Each frame lays out one more scroll position without drawing it and records it.
        drawBlockPlain(textEntries, index, y, width, height);
        if (animFrame > 0)
        {
            screenState = 9;
        }

        Canvas.setClip(0, 0, 352, 416, 0, 0);
        drawProgressBar(center);

        Canvas.setClip(0, 0, 0, 0, 0, 0);
        // animFrame runs 0, 10, … 100 and then back down.
        if (animFrame >= 100)
        {
            scrollSpeed = -10;
        }

        if (animFrame <= 0)
        {
            scrollSpeed = 10;
        }

        animFrame += scrollSpeed;
        screenState = tempState;
        return;
      }

      screenState = tempState;
      // The last position index plus one. The view restarts at the first position, measureRunning
      // stays on for one more call, and redrawRequested makes the next frame draw.
      pageCount = pageIndex + 1;

      resetTextState();

      measureRunning = true;
      measuring = false;
      needsRedraw = true;

      redrawRequested = true;

      Canvas.setClip(0, 0, 352, 416, 0, 0);
      return;
    }

    // First call after counting: draw now.
    if (measureRunning)
    {
        needsRedraw = true;
    }

    measureRunning = false;

    if (pageCount == 1)
    {
        return;
    }
  }

  static final void drawBlockPlain(String textEntries[][], int index, int y, int width, int height)
  {
    drawPage(textEntries, index, y, width, height, -1);
  }

  static final void drawPage(String textEntries[][], int index, int y, int width, int height, int textId)
  {
    // Lays out dialog entry index from (textRow, textOffset) while needsRedraw, then reads held
    // keys to move one scroll position: back with 0x2001, forward with 0x80002. While measuring it
    // moves on one position per call without keys. A 300-pixel area with 20-pixel lines holds 15
    // lines.
    linesPerPage = height / currentFont.lineHeight;
    int totalHeightUsed = 0;

    if (staticText)
    {
      resetTextState();
      measuring = false;
    }

    if (needsRedraw)
    {
      // Measuring records where each position starts.
      if (measuring && useHistory)
      {
        pageHistory[pageIndex][0] = textRow;
        pageHistory[pageIndex][1] = textOffset;
      }

      // Without history, a view that reached the end is laid out again from its saved offset.
      if (!useHistory && textEnd)
      {
          textOffset = savedOffset;
      }

      needsRedraw = false;
      textEnd = false;
      nextOffset = 0;
      savedOffset = textOffset;
      savedRow = textRow;

      for (lineIndex = 0; lineIndex < linesPerPage;)
      {
        // lastRow is true for the entry's last line, so reaching that line sets textEnd.
        firstRow = lineIndex == 0;
        lastRow = textRow + lineIndex >= textEntries[index].length - 1;
        // Each row gets the lines still free in the view.
        int nextHeightUsed = drawWrappedTextLines(textEntries[index][textRow + lineIndex], lineIndex == 0 ? textOffset : 0, currentFont, y + totalHeightUsed, width, 0, linesPerPage - totalHeightUsed / currentFont.lineHeight, textId);
        if (textEnd)
        {
            break;
        }

        totalHeightUsed += nextHeightUsed;

        // A first row that wrapped moves textOffset to its second line, which becomes the next
        // scroll position.
        if (lineIndex == 0 && nextHeightUsed > currentFont.lineHeight)
        {
            textOffset = nextOffset;
        }

        // Stops when one more line would reach the bottom.
        if (totalHeightUsed + currentFont.lineHeight >= height)
        {
            break;
        }

        lineIndex++;
      }
    }

    textBottomY = y + totalHeightUsed + currentFont.lineHeight;
    if (staticText)
    {
        return;
    }

    // At the end, the forward key bits are cleared so scrolling stops.
    if (textEnd)
    {
      Canvas.keysHeld &= ~2;
      Canvas.keysHeld &= ~0x80000;
    }

    // With no forward key, the back key steps to the previous position, from history or by
    // advanceText. With neither key, the position laid out this time is restored, so the same view
    // stays.
    if ((Canvas.keysHeld & 0x80002) == 0 && !measuring)
    {
      if ((Canvas.keysHeld & 0x2001) != 0)
      {
        needsRedraw = false;
        if (pageIndex > 0)
        {
          needsRedraw = true;
          pageIndex--;
          if (useHistory)
          {
            textRow = pageHistory[pageIndex][0];
            textOffset = pageHistory[pageIndex][1];
            return;
          }
          wrapCount = 0;
          advanceText(textEntries, 0, index, width);
          textEnd = false;
          return;
        }
      }
      else
      {
        textRow = savedRow;
        textOffset = savedOffset;
      }
    }
    else if (!measuring && useHistory)
    {
      // Forward with history stops at the last counted position.
      if (pageIndex <= pageCount - 2)
      {
        pageIndex++;
        textRow = pageHistory[pageIndex][0];
        textOffset = pageHistory[pageIndex][1];
        needsRedraw = true;
        return;
      }
    }
    else if (!textEnd)
    {
      needsRedraw = true;
      if (nextOffset == 0)
      {
        textRow++;
        textOffset = 0;
      }

      if (textOffset != savedOffset || textRow != savedRow)
      {
        pageIndex++;
        return;
      }
    }
  }

  /**
   * Width of the whole current row on one line.
   */
  static final int measureRow(String textEntries[][], int index)
  {
    Canvas.textBuffer.setLength(0);
    Canvas.textBuffer.append(textEntries[index][textRow]);
    int result = Canvas.measureText(currentFont);
    Canvas.textBuffer.setLength(0);
    return result;
  }

  /**
   * Steps the text position back by one page when no page history is kept.
   */
  static final void advanceText(String textEntries[][], int mode, int index, int maxWidth)
  {
    // Steps back one scroll position. Mode 0 chooses, mode 1 moves to the previous row, and mode 2
    // finds the wrapped line that starts before savedOffset in the row. A view at the start of row
    // 3, after row 2 wrapped into three lines, becomes row 2 at the start of its third line.
    wrapCount++;

    if (mode == 0)
    {
      if (measureRow(textEntries, index) <= maxWidth)
      {
        advanceText(textEntries, 1, index, maxWidth);
      }
      else
      {
        // A view that began mid-row steps back within the same row.
        if (savedOffset != 0)
        {
          advanceText(textEntries, 2, index, maxWidth);
          return;
        }

        advanceText(textEntries, 1, index, maxWidth);
      }
    }

    if (mode == 1)
    {
      textRow--;

      if (measureRow(textEntries, index) < maxWidth)
      {
        textOffset = 0;
      }
      else
      {
        // -1 makes measureLine return the start of the row's last line.
        savedOffset = -1;
        advanceText(textEntries, 2, index, maxWidth);
      }
    }

    if (mode == 2)
    {
        textOffset = measureLine(textEntries[index][textRow], savedOffset, maxWidth);
    }
  }

  static final int nextInt(int bound)
  {
    // Returns a uniform value in 0..bound-1 from nextBits, in the manner of
    // java.util.Random.nextInt. A power of two takes the top bits, so bound 8 takes the top three.
    // Otherwise draws whose block would be incomplete are rejected so each result is equally
    // likely.
    if (bound <= 0)
    {
        throw new IllegalArgumentException("n must be positive");
    }

    if ((bound & -bound) == bound)
    {
        return (int)((long)bound * nextBits(31) >> 31);
    }

    int bits;
    int result;
    do
    {
      bits = nextBits(31);
      result = bits % bound;
    } while (bits - result + (bound - 1) < 0);

    return result;
  }

  static final int nextBits(int bits)
  {
    // Same multiplier, increment and 48-bit mask as java.util.Random; returns the top bits of the
    // new state.
    randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
    return (int)(randomSeed >>> 48 - bits);
  }

  /**
   * Integer square root using a lookup table for the first estimate.
   */
  static final int sqrt(int value)
  {
    // Rounded integer square root. Each range shifts value so the table index falls inside the
    // table and scales the entry back by a matching shift. Larger inputs then take one or two
    // Newton steps (g + value / g) / 2 before refineSqrt settles on the nearest root, and negative
    // input gives -1.
    if (value >= 65536)
    {
      if (value >= 16777216)
      {
        int guess;
        if (value >= 268435456)
        {
          if (value >= 1073741824)
          {
              guess = LevelData.sqrtTable[value >> 24] << 8;
          }
          else
          {
              guess = LevelData.sqrtTable[value >> 22] << 7;
          }
        }
        else if (value >= 67108864)
        {
            guess = LevelData.sqrtTable[value >> 20] << 6;
        }
        else
        {
            guess = LevelData.sqrtTable[value >> 18] << 5;
        }

        int refined = guess + 1 + value / guess >> 1;
        return refineSqrt(value, refined + 1 + value / refined >> 1);
      }

      int guess;
      if (value >= 1048576)
      {
        if (value >= 4194304)
        {
            guess = LevelData.sqrtTable[value >> 16] << 4;
        }
        else
        {
            guess = LevelData.sqrtTable[value >> 14] << 3;
        }
      }
      else if (value >= 262144)
      {
          guess = LevelData.sqrtTable[value >> 12] << 2;
      }
      else
      {
          guess = LevelData.sqrtTable[value >> 10] << 1;
      }

      return refineSqrt(value, guess + 1 + value / guess >> 1);
    }

    if (value >= 256)
    {
      int guess;
      if (value >= 4096)
      {
        if (value >= 16384)
        {
            guess = LevelData.sqrtTable[value >> 8] + 1;
        }
        else
        {
            guess = (LevelData.sqrtTable[value >> 6] >> 1) + 1;
        }
      }
      else if (value >= 1024)
      {
          guess = (LevelData.sqrtTable[value >> 4] >> 2) + 1;
      }
      else
      {
          guess = (LevelData.sqrtTable[value >> 2] >> 3) + 1;
      }

      return refineSqrt(value, guess);
    }

    if (value >= 0)
    {
        return refineSqrt(value, LevelData.sqrtTable[value] >> 4);
    }

    return -1;
  }

  private static int refineSqrt(int value, int guess)
  {
    // Moves guess by at most one toward the nearest root by comparing |g² - v| with the distances
    // to (g-1)² and (g+1)². For v 15 and g 3 the distance above is 1 against 6, so it returns 4;
    // for v 10 and g 3 it stays 3.
    int square = guess * guess;
    int diff = square - value;
    if (diff < 0)
    {
        diff = -diff;
    }

    int twice = guess << 1;
    int diffBelow = value - square + twice - 1;
    if (diffBelow < 0)
    {
        diffBelow = -diffBelow;
    }

    int diffAbove = square + twice + 1 - value;
    if (diff > diffBelow)
    {
      if (diffBelow > diffAbove)
      {
          return guess + 1;
      }
      return guess - 1;
    }

    if (diff > diffAbove)
    {
        return guess + 1;
    }

    return guess;
  }

  static final void drawGameFrame(boolean showTitle, boolean showPanel)
  {
    // Title screens 70 and 71 show the logo.
    if (screenState != 70 && screenState != 71)
    {
      isTitleScreen = false;
    } else
    {
      isTitleScreen = true;
    }

    if (backgroundImage != null)
    {
      // Centres the background; backgroundY is also used by the operator screens.
      backgroundX = 352 - backgroundImage.width >> 1;
      backgroundY = 416 - backgroundImage.height >> 1;
    }

    Canvas.fillRect(0, 0, 352, 416, -9857609);
    if (backgroundImage != null)
    {
        Canvas.drawImage(backgroundImage, backgroundX, backgroundY, backgroundImage.width, backgroundImage.height, 0, 0, 0);
    }

    int borderColors[] = {
      16086539, 16777195, 16777195, 16086539, 16086539
    };

    // Half the width of the gap left in the top border for the logo on title screens; 0 elsewhere.
    int scale = isTitleScreen ? (logoImage.width >> 1) + 2 : 0;
    int bottomY = panelY + (currentFont.lineHeight >> 1) + 2;

    // Five one-pixel lines make each border, coloured from borderColors from the outside in.
    for (int col = 0; col < 5; col++)
    {
      Canvas.drawLine(5 + col, 8 + col, 5 + col, bottomY, borderColors[col]);
      Canvas.drawLine(347 - col, 8 + col, 347 - col, bottomY, borderColors[col]);
    }

    for (int row = 0; row < 5; row++)
    {
      Canvas.drawLine(5 + row, 8 + row, 176 - scale, 8 + row, borderColors[row]);
      Canvas.drawLine(347 - row, 8 + row, 176 + scale, 8 + row, borderColors[row]);
      Canvas.drawLine(5 + row, bottomY - row, 347 - row, bottomY - row, borderColors[row]);
    }

    if (isTitleScreen)
    {
      Canvas.drawImage(logoImage, 352 - logoImage.width >> 1, 2, logoImage.width, logoImage.height, 0, 0, 0);
    }
    else
    {
      Canvas.drawImage(menuBackImage, 352 - menuBackImage.width >> 1, 4, menuBackImage.width, menuBackImage.height, 0, 0, 0);
    }

    // showPanel draws the item panel behind the highlighted menu line.
    if (showPanel)
    {
        Canvas.drawImage(menuBackImage, 352 - menuBackImage.width >> 1, 379 - (menuBackImage.height - currentFont.lineHeight >> 1), menuBackImage.width, menuBackImage.height, 0, 0, 0);
    }
    Counter.value = 1;
    if (!isTitleScreen && showTitle)
    {
        Counter.value = 1;
        drawTextLine(menuTable[currentMenu][0][0], 176, 8);
    }
  }

  /**
   * Lets the player pick three letters for a high score entry.
   * Returns true once the name has been confirmed and stored.
   */
  static final boolean drawCodeEntry(int y, int table, int x, int score)
  {
    // Three letters, each cell as wide as "W", drawn 3 pixels apart around the centre. With "W" 14
    // pixels wide they sit at 159, 176 and 193, and cursorPos 2 puts the arrows at 159 + 17 × 2 =
    // 193, shifted left by a quarter of the arrow image.
    Counter.value = 1;
    Canvas.textBuffer.setLength(0);
    Canvas.textBuffer.append("W");
    int letterWidth = Canvas.measureText(currentFont);

    Canvas.textBuffer.setLength(0);
    Canvas.textBuffer.append(letters[letterIndices[0]]);
    Canvas.drawText(currentFont, 176 - letterWidth - 3, y);

    Canvas.textBuffer.setLength(0);
    Canvas.textBuffer.append(letters[letterIndices[1]]);
    Canvas.drawText(currentFont, 176, y);

    Canvas.textBuffer.setLength(0);
    Canvas.textBuffer.append(letters[letterIndices[2]]);
    Canvas.drawText(currentFont, 176 + letterWidth + 3, y);

    if (++blinkTick > 3)
    {
      blinkTick = 0;
      cursorBlink = cursorBlink == 2 ? 1 : 2;
    }

    int arrowX = (176 - letterWidth - 3) + (176 - (176 - letterWidth - 3)) * cursorPos - (arrowImage.width >> 2);
    int topY = y - arrowImage.height + cursorBlink;
    Canvas.drawImage(arrowImage, arrowX, topY, arrowImage.width >> 1, arrowImage.height, arrowImage.width >> 1, 0, 0);
    int bottomY = y + currentFont.lineHeight - cursorBlink;
    Canvas.drawImage(arrowImage, arrowX, bottomY, arrowImage.width >> 1, arrowImage.height, arrowImage.width >> 1, 0, 2);

    // 0x20008 and 0x8004 move the cursor with wraparound; 0x2001 and 0x80002 step the letter back
    // and forth, wrapping between A and Z.
    if ((Canvas.keyState & 0x20008) != 0)
    {
        cursorPos = ++cursorPos < letterIndices.length ? cursorPos : 0;
    }

    if ((Canvas.keyState & 0x8004) != 0)
    {
        cursorPos = --cursorPos >= 0 ? cursorPos : letterIndices.length - 1;
    }

    if ((Canvas.keyState & 0x2001) != 0)
    {
      currentLetter = letterIndices[cursorPos];
      currentLetter = --currentLetter >= 0 ? currentLetter : letters.length - 1;
      letterIndices[cursorPos] = currentLetter;
    }

    if ((Canvas.keyState & 0x80002) != 0)
    {
      currentLetter = letterIndices[cursorPos];
      currentLetter = ++currentLetter < letters.length ? currentLetter : 0;
      letterIndices[cursorPos] = currentLetter;
    }

    // A confirm key stores the name in table with score and passes recordStoreName to
    // Canvas.playPassphrase.
    if ((Canvas.keyState & 0x10010) == 0 && (Canvas.keyState & 0x20) == 0)
    {
        return false;
    }

    Canvas.textBuffer.setLength(0);
    Canvas.textBuffer.append(letters[letterIndices[0]]);
    Canvas.textBuffer.append(letters[letterIndices[1]]);
    Canvas.textBuffer.append(letters[letterIndices[2]]);

    insertScore(table, score, Canvas.textBuffer.toString());
    Canvas.playPassphrase(recordStoreName);

    return true;
  }

  static final int findScoreSlot(int table, int score)
  {
    // Returns the first row whose score is not above score, so a tie ranks above the existing
    // entry, or -1 when score is lower than all rows. With 150000, 100000, 50000, a score of
    // 100000 gives 1 and 40000 gives -1.
    for (int row = 0; row < scoreValues[table].length; row++)
    {
        if (score >= scoreValues[table][row])
        {
            return row;
        }
    }

    return -1;
  }

  static final int insertScore(int table, int score, String name)
  {
    // Shifts lower rows down, dropping the last one, and returns the row used or -1. Inserting
    // 120000 into 150000, 100000, 50000 gives 150000, 120000, 100000.
    int row;
    if ((row = findScoreSlot(table, score)) != -1)
    {
      for (int i = scoreValues[table].length - 2; i >= row; i--)
      {
        scoreValues[table][i + 1] = scoreValues[table][i];
        scoreNames[table][i + 1] = scoreNames[table][i];
      }

      scoreValues[table][row] = score;
      scoreNames[table][row] = name;
    }

    return row;
  }

  static final int marginWidth()
  {
    return 10;
  }

  static final int getMenuTop()
  {
    return 14 + currentFont.lineHeight;
  }

  static final void drawEmptyPanel(int x, int y)
  {
    drawFrame(x, y, 0, 0);
  }

  static final void drawFrame(int x, int y, int offsetY, int trim)
  {
    // Panel height is the screen minus both menuBackImage bands and 8 pixels, and trim shortens
    // it. x moves 4 pixels left and the width 352 - 2x keeps the panel centred, so margin 10 gives
    // x 6 and width 340. Drawn only while needsRedraw.
    int heightVal = 416 - menuBackImage.height - 2 - 2 - 2 - 2 - menuBackImage.height;
    x -= 4;

    if (needsRedraw)
    {
      Canvas.fillRect(x, y + offsetY, 352 - 2 * x, heightVal - trim, -3072);
      Canvas.fillBar(x, y + offsetY, 352 - 2 * x, heightVal - trim, -3179776);
    }
  }

  static final void drawMenuItem(int text, boolean selectedText, boolean centerText)
  {
    drawMenuItemAt(text, selectedText, centerText, 0, 0);
  }

  static final void drawMenuItemPlain(int text, boolean selectedText)
  {
    drawMenuItemAt(text, selectedText, false, 0, 0);
  }

  static final void drawMenuItemAt(int text, boolean selectedText, boolean centerText, int offsetY, int trim)
  {
    // Draws the panel and the dialog entry text inside it. centerText sets staticText for this
    // call, so the text is drawn from the start without paging. Scroll arrows show more below
    // while not at the end and more above after the first position, except while measuring.
    int bottomY = 416 - menuBackImage.height - 2;
    int topY = 6 + menuBackImage.height;
    int blockHeight = bottomY - topY;
    int margin = marginWidth();

    drawFrame(margin, 4 + menuBackImage.height, offsetY, trim);

    if (selectedText)
    {
      boolean tempMode = staticText;
      Counter.value = 1;
      if (centerText)
      {
          staticText = true;
      }

      drawPage(dialogText, text, topY + 2, 352 - 2 * margin, blockHeight - (currentFont.lineHeight >> 1), text);
      staticText = tempMode;

      if (screenState != 9 && !measureRunning && !centerText)
      {
        if (!textEnd)
        {
            Canvas.drawImage(arrowImage, margin + 352 - 2 * margin - (arrowImage.width >> 1) - 1, topY + blockHeight - arrowImage.height - 5, arrowImage.width >> 1, arrowImage.height, arrowImage.width >> 1, 0, 2);
        }

        if (pageIndex > 0)
        {
            Canvas.drawImage(arrowImage, margin + 352 - 2 * margin - (arrowImage.width >> 1) - 1, topY + 1, arrowImage.width >> 1, arrowImage.height, arrowImage.width >> 1, 0, 0);
        }
      }
    }
  }

  static final void chooseDifficulty(int level)
  {
    // Sets scaleMode to level (0–2) and shows its text. On confirm it resets unlocks, stores them,
    // lets menu 8 offer its first item again and starts the game through state 36. Other values
    // become level 0 with text 0.
    if (needsRedraw)
    {
        drawGameFrame(false, false);
    }

    int textId = 0;
    switch (level)
    {
    case 0:
        textId = 26;
        break;

    case 1:
        textId = 27;
        break;

    case 2:
        textId = 28;
        break;

    default:
        level = 0;
        break;
    }

    scaleMode = level;
    drawMenuItem(textId, true, true);
    Counter.value = 1;
    drawTextLine(menuTable[currentMenu][menuIndex + 1][0], 176, 8);
    drawSoftKeyLabels(46, -1, true);
    if ((Canvas.keyState & 0x20) != 0 || (Canvas.keyState & 0x10010) != 0)
    {
      resetLevelUnlocks();
      Canvas.playPassphrase(recordStoreName);
      menuTable[8][0][2] = 0;
      pushScreen(36);
    }
  }

  static final void increaseDifficulty()
  {
    // Shows text 29 + scaleMode. Confirm raises scaleMode, capped at 3, and goes on to state 36,
    // or to main menu 71 when the mode was already 3. nextScreen is decided before the increase,
    // so from mode 2 the game continues.
    if (needsRedraw)
    {
        drawGameFrame(false, false);
    }

    int textId = 0;
    switch (scaleMode)
    {
    case 0:
        textId = 29;
        break;

    case 1:
        textId = 30;
        break;

    case 2:
        textId = 31;
        break;

    case 3:
        textId = 32;
        break;

    default:
        break;
    }

    drawMenuItem(textId, true, true);
    Counter.value = 1;
    drawTextLine(94, 176, 8);
    int nextScreen = 36;
    if (scaleMode >= 3)
    {
        nextScreen = 71;
    }

    drawSoftKeyLabels(46, -1, true);
    if ((Canvas.keyState & 0x20) != 0 || (Canvas.keyState & 0x10010) != 0)
    {
      if (++scaleMode >= 4)
      {
          scaleMode = 3;
      }
      resetLevelUnlocks();
      Canvas.playPassphrase(recordStoreName);
      pushScreen(nextScreen);
    }
  }

  static final void loadAllSounds()
  {
    // Loads only the tracks not yet loaded.
    for (int i = 0; i < LevelData.trackNames.length; i++)
    {
      if (soundTracks[i] == null)
      {
          soundTracks[i] = Canvas.loadTrack(LevelData.trackNames[i]);
      }
    }
  }

  static final void drawLoadingBar(int unused)
  {
    // Fills a bar inside a 342-pixel box, with fill width 342 × progressStep / 25 - 2, so step 10
    // gives 134. The first two steps also clear the screen and draw text 18.
    if (progressStep <= 1)
    {
      Canvas.fillRect(0, 0, 352, 416, -3072);
      Counter.value = 1;

      drawTextLine(18, 176, ((416 - currentFont.lineHeight) / 2) - currentFont.lineHeight * 2);
    }

    Canvas.fillRect(5, ((416 - currentFont.lineHeight) / 2) - 2, 342, currentFont.lineHeight + 4, -9857609);
    Canvas.fillRect(6, ((416 - currentFont.lineHeight) / 2) - 1, 342 * progressStep / 25 - 2, currentFont.lineHeight + 2, -3072);
  }

  /**
   * Language selection screen; once a language is chosen the texts are
   * loaded and the game continues to the operator screen or the main menu.
   */
  static final void drawLanguageMenu()
  {
    // Confirm sets loadStage to 1, and each frame then adds one. The loading text shows from stage
    // 2, stage 3 loads the texts, stage 5 the operator settings, and after stage 30 with initDone
    // the game moves on.
    if (loadStage == 0 && ((Canvas.keyState & 0x20) != 0 || (Canvas.keyState & 0x10010) != 0))
    {
        loadStage = 1;
    }

    if (loadStage > 0)
    {
        loadStage++;
    }

    Canvas.fillRect(0, 0, 352, 416, -9857609);
    currentFont = fontSelected;
    String selectTexts[] = { "SELECT", "CHOISIR", "AUSWÄHLEN", "SELEZ.", "ELEGIR" };
    int totalHeight = languageNames.length * (currentFont.lineHeight + 2);

    // The chosen language blinks, toggling every fourth frame.
    if (animTick % 4 == 0)
    {
        blinkOn = !blinkOn;
    }

    Counter.value = 1;

    int y = 416 - totalHeight >> 1;
    if (loadStage == 0)
    {
      currentFont = fontSelected;
      for (int i = 0; i < languageNames.length; i++)
      {
        Canvas.textBuffer.setLength(0);
        Canvas.textBuffer.append(languageNames[i]);
        if (i == languageIndex)
        {
          if (blinkOn)
          {
              Canvas.drawText(currentFont, 176, y);
          }
        }
        else
        {
            Canvas.drawText(currentFont, 176, y);
        }

        y += currentFont.lineHeight + 2;
      }

      currentFont = fontNormal;
      Counter.value = 1;

      Canvas.textBuffer.setLength(0);
      Canvas.textBuffer.append(selectTexts[languageIndex]);
      int widthVal = Canvas.measureText(currentFont) + 8 >> 1;
      Canvas.drawImage(menuBackImage, 0, 416 - menuBackImage.height, widthVal, menuBackImage.height, 0, 0, 0);
      Canvas.drawImage(menuBackImage, widthVal, 416 - menuBackImage.height, widthVal, menuBackImage.height, menuBackImage.width - widthVal, 0, 0);
      Canvas.drawText(currentFont, widthVal, 416 - (menuBackImage.height >> 1) - (currentFont.lineHeight >> 1));
    }
    else
    {
      Canvas.textBuffer.setLength(0);
      Canvas.textBuffer.append(loadingTexts[languageIndex]);
      Canvas.drawText(currentFont, 176, 416 - currentFont.lineHeight >> 1);
    }

    animTick++;

    if (loadStage == 3)
    {
      // Resource names join the prefix with the language code, for example "/d4.en".
      textTable = loadTable(textTable, (new StringBuffer()).append("/d4.").append(languageCodes[languageIndex]).toString());
      dialogText = loadTable(dialogText, (new StringBuffer()).append("/dl4.").append(languageCodes[languageIndex]).toString());

      // Prefixes the first line of dialog entry 0 with texts 23 and 110 and the build string,
      // separated by the first line of dialog entry 6.
      Canvas.textBuffer.setLength(0);
      Canvas.textBuffer.append(dialogText[6][0]);
      Canvas.textBuffer.append(textTable[23][0]);
      Canvas.textBuffer.append(dialogText[6][0]);
      Canvas.textBuffer.append(textTable[110][0]);
      Canvas.textBuffer.append("1.0.12");
      Canvas.textBuffer.append(dialogText[6][0]);
      Canvas.textBuffer.append(dialogText[0][0]);
      dialogText[0][0] = Canvas.textBuffer.toString();
    }

    if (loadStage == 5)
    {
        loadOperatorSettings();
    }

    if (loadStage > 30 && initDone)
    {
      // Operator level 3 with operatorMode shows intro 64. Otherwise the game enters 71 then 70,
      // so back from menu 70 returns to 71.
      if (operatorLevel == 3 && operatorMode)
      {
        currentFont = fontNormal;
        Counter.value = 1;
        resetTextState();
        changeScreen(64);
      }
      else
      {
        changeScreen(71);
        changeScreen(70);
      }
    }

    if (loadStage == 0)
    {
      // The two keys change the language only before confirmation, and the checks below wrap it
      // within 0–4.
      if ((Canvas.keyState & 0x80002) != 0)
      {
          languageIndex++;
      }

      if ((Canvas.keyState & 0x2001) != 0)
      {
          languageIndex--;
      }
    }

    if (languageIndex < 0)
    {
        languageIndex = languageNames.length - 1;
    }

    if (languageIndex >= languageNames.length)
    {
        languageIndex = 0;
    }
  }
}
