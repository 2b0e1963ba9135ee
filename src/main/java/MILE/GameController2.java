/*
 * Runs a lane-based reaction game on top of GameController and Canvas. loadAssets loads sprites
 * over several frames and builds the lane geometry. showSplash and updateIntro lead into
 * updateGame, which each frame spawns objects, moves and draws them, and turns triggered keys into
 * a timed player stage. Objects live in objectSlots as six lanes of five slots: spawnObjects fills
 * them through addObject, and updateObjects advances them and passes those in a hit zone to
 * handleEvent, which scores them only when stage matches the lane. All state is static and shared
 * by the screen methods, so initLevel and resetLevel set it up before a round.
 */
package MILE;

final class GameController2
{
  /**
   * initLevel sets this to 1 in endless mode and otherwise copies GameController.scaleMode; both
   * arrays have four entries, so valid values are 0..3.
   */
  static                 int                       difficulty;            // index into speedFactors and thresholds
  
  // game static
  static                 Sprite                    splashImage;
  /**
   * Each sprite stays null until loadAssets or showSplash loads it, and is then kept for later
   * rounds.
   */
  static                 Sprite                    backgroundImage;
  static                 Sprite                    skyImage;
  static                 Sprite                    animsImage;
  static                 Sprite                    objectsImage;
  
  //game
  static                 int                       score                  = 0;
  /**
   * initLevel resets this to 3. updateGame subtracts one when stage 7 expires and clamps it at 0,
   * and scoreObject adds one per bonus threshold in endless mode.
   */
  static                 byte                      lives                  = 3;
  /**
   * Counts scored objects. It shortens the spawn interval, raises object speed and shortens the
   * start offset in addObject; resetLevel presets it to the previous difficulty's threshold.
   */
  static                 int                       progress               = 0;
  /**
   * When true, spawning never ends (spawnsLeft is -1), the score is drawn, and extra lives are
   * awarded.
   */
  static                 boolean                   endless                = false;
  /**
   * Current player stage: 0 is idle, 2, 3, 5, 8 and 9 are set by keys, and 1 is set on a miss and
   * later becomes 7, which costs a life. drawPlayerSprite also uses it as a pose index.
   */
  static                 int                       stage                  = 0;
  /**
   * Time of the last accepted setPhase; every stage duration in updateGame is measured from it.
   */
  static                 long                      stageStart             = -1;
  static                 long                      now                    = -1;
  static                 long                      startTime              = -1;
  static                 long                      frameTime              = -1;
  /**
   * Time of the last movement tick; -1 makes updateObjects restart its 70 ms clock on the next
   * call.
   */
  static                 long                      lastTick               = -1;
  static                 long                      currentTime            = -1;
  /**
   * Score at which endless mode grants the next life; it starts at 100000 and rises by 100000 per
   * award.
   */
  static                 int                       nextBonusScore;
  static                 boolean                   introActive            = true;
  /**
   * Toggled on each redraw during play and passed to drawBackground as the scroll flag, so clouds
   * step only on every second redraw.
   */
  static                 boolean                   blinkOn                = false;
    
  // stage pos
  static                 int                       leftLimit              = 15;
  /**
   * The same hit-zone width for lanes 2 and 3, also recomputed by initScreenPoints.
   */
  static                 int                       rightLimit             = 5;
  /**
   * Hit-zone width for centre lanes 4 and 5; nothing recomputes it.
   */
  static                 int                       centerLimit            = 5;
     
  //objectSlots
  static                 int[][]                   screenPoints           = new int[6][6];  // 0,1 lane start ; 2,3 lane end ; 4,5 step per unit (8.8 fixed point)
  /**
   * The first index is the lane (0..5) and the second one of five slots; addObject drops a new
   * object when all five are busy. State 0 means moving, 1..4 is the collect animation, and the
   * slot is freed once the state passes 4.
   */
  static                 int[][][]                 objectSlots            = new int[6][5][4]; // spriteidx, translate, sprite frame(>0->iscollected), lanespeed
  // 0     objectSlots[i][j][0]    sprite index, -1 means that the slot is empty
  // 1     objectSlots[i][j][1]    translate distance
  // 2     objectSlots[i][j][2]    state
  // 3     objectSlots[i][j][3]    lane speed
  
  static                 int[][]                   cloudTable = {
                                                                  /* x      y     speed  step            row */
                                                                  { 240,   10,   1,     120,             0 },
                                                                  { 240,   40,   2,     0,              2 },
                                                                  { 265,   60,   1,     0,              1 },
                                                                 };
  
  /**
   * Holds the value returned by GameController.findScoreRank in drawGameOver; while it is set in
   * endless mode, later frames run the advanceDialog branch.
   */
  static                 int                       pendingChoice          = -1; // -1 means that there is no choice yet
  
  /**
   * Frames since the last spawn; spawnObjects spawns once it exceeds the current interval, then
   * zeroes it.
   */
  static                 int                       frameCounter           = 0;
  
  /**
   * Per difficulty, how many frames each 16 points of progress take off the spawn interval.
   */
  static                 short[]                   speedFactors           = new short[] { 5, 8, 8, 10 };
  /**
   * Per difficulty, the number of objects a normal round spawns; the previous entry is also that
   * round's starting progress.
   */
  static                 int[]                     thresholds             = new int[] { 16, 48, 64, 96 };
  
  /**
   * Spawns left in a normal round; -1 means unlimited. At 0 the round ends once every slot is
   * empty.
   */
  static                 int                       spawnsLeft;            
  /**
   * Lane of the previous spawn, so two spawns in a row never use the same lane.
   */
  static                 int                       lastSpawn              = 0;            
  
  /**
   * Remaining calls of the "+1" life animation; it is set to 10 on a bonus life and counted down
   * by drawBonusFlash.
   */
  static                 byte                      bonusFlash             = 0; 

  
  // init game static
  static final void initLevel ( boolean arcadeMode )
  {
    endless = arcadeMode;
    nextBonusScore = 100000;
    bonusFlash = 0;
    
    lives = 3;
    progress = 0;
    
    if ( endless )
    {
      difficulty = 1;
      // -1 turns off the spawn countdown, so spawnObjects never ends an endless round.
      spawnsLeft = -1;
    }
    else
    {
      // spawnsLeft is not set in normal mode; resetLevel sets it from thresholds.
      difficulty = GameController.scaleMode;
    }
    
    // 0 z, 1 lev, 2 slot, 3 prop
    for ( int z=0; z<objectSlots.length; ++z )
    for ( int l=0; l<objectSlots[z].length; ++l )
    for ( int p=0; p<objectSlots[z][l].length; ++p )
    {
      // Every property, including state and lane speed, becomes -1; an index of -1 marks the slot
      // empty.
      objectSlots[z][l][p] = -1;
    }
  } // end initLevel
  
  /**
   * Runs each frame while the splash screen is up: it re-runs initLevel with the current mode,
   * loads the splash image once, and on a confirm key bit (0x10010 or 0x20) resets the round and
   * moves to screen 17.
   */
  static final void showSplash()
  {
    Canvas.setImage ( GameController.soundTracks[ 0 ] );
    GameController.introPlayed = false;
    initLevel(endless);
    
    if ( splashImage == null )
    {
      splashImage = Canvas.loadSprite ( "/g1_insplash_big" );
    }
    
    if ( GameController.needsRedraw ) { GameController.drawButtonLayout ( 0, splashImage ); }
    
    introActive = true;
    
    GameController.transitioning = false;
    
    // There is no return here, so a confirm key in the same frame still reaches the reset below.
    if ( ( Canvas.keysPressed & 0x40 ) != 0 )
    {
      GameController.showScreen ( 71 );
    }
    
    if ( ( Canvas.keysPressed & 0x10010 ) != 0 || ( Canvas.keysPressed & 0x20 ) != 0 )
    {
        // resetLevel reads the endless and difficulty values that initLevel set above to choose
        // spawnsLeft and the starting progress.
        resetLevel();
      GameController.resetTextState();
      // Zeroing keysPressed makes any later key checks in this frame see no key.
      Canvas.keysPressed = 0;
      GameController.showScreen ( 17 );
      GameController.progress = 0;
      GameController.pulseValue = 0;
    }
  } // end showSplash
  
  
  
  /**
   * Game-over screen: it redraws the scene when flagged, then either shows message 12 or, once
   * endless mode has a pending choice, runs GameController.advanceDialog until it returns true.
   */
  static final void drawGameOver()
  {

    // redraw the scene
    if ( GameController.needsRedraw )
    {
      drawBackground(false);

      drawPlayerSprite();
      drawLives ( lives, false );
      
      GameController.drawOptionMenu ( 46, -1 );
    }
    
    if ( pendingChoice != -1 && endless )
    {
      GameController.needsRedraw = true;
      GameController.drawOptionTitle( 19, true, true);
      if ( GameController.advanceDialog ( GameController.textBottom, 0, pendingChoice, score ) )
      {
        GameController.resetTextState();
        GameController.setScreen ( 16 );
        GameController.setScreen ( 39 );
        // Clearing the choice keeps the dialog branch from running again when this screen is shown
        // next.
        pendingChoice = -1;
        GameController.needsRedraw = true;
      }
    }
    else
    {
      GameController.drawDialogWrap( GameController.dialogText, 12, 16 + GameController.currentFont.height, 220, 320 - 2*(14 + GameController.currentFont.height ), true );
      GameController.drawOption( 12, true );
      if ( ( Canvas.keysPressed & 0x10010 ) != 0 || ( Canvas.keysPressed & 0x20 ) != 0 )
      {
        // A -1 result, or any result in normal mode, leaves for screen 16 at once; any other value
        // sends later frames into the dialog branch above.
        pendingChoice = GameController.findScoreRank( 0, score );

        if ( pendingChoice == -1 || !endless )
        {
          GameController.resetTextState();
          GameController.showScreen( 16 );
        }

        GameController.needsRedraw = true;
        return;
      }
    }
  }
  
  
  /**
   * Draws the scene, a panel and the high score table 120 px wide, and goes back when a confirm
   * key bit is set.
   */
  static final void drawHighScores()
  {
    
    // redraw the scene
    if ( GameController.needsRedraw )
    {
      drawBackground(false);

      drawPlayerSprite();
      drawLives ( lives, false );
      
      GameController.drawOptionMenu ( 46, -1 );
    }
    
    // getTextY reads currentFont, which drawLives in the redraw block leaves as fontSmall.
    int y = getTextY();
    
    // draw panel
    GameController.drawPanelSimple ( getBaseMargin(), y );
    
    // draw high score table
    int tableWidth = 120;
    
    GameController.drawHighScoreTable ( tableWidth, y, 0 );
    
    if ( ( Canvas.keysPressed & 0x10010 ) != 0 || ( Canvas.keysPressed & 0x20 ) != 0 )
    {
      GameController.goBack();
    }
  } // end drawHighScores
  
  
  
  /**
   * Shows message 11 the first time a level is completed and message 39 after that; a confirm key
   * unlocks the next level and saves the unlock before moving to screen 36.
   */
  static final void drawLevelComplete()
  {
    // redraw the scene
    if ( GameController.needsRedraw )
    {
      drawBackground(false);

      drawPlayerSprite();
      drawScore( score, endless );
      drawLives ( lives, false );
      
      GameController.drawOptionMenu ( 46, -1 );
    }
    
    int infoSize = 0;
    
    if ( !GameController.levelCompleted[ 0 ] )
    {
      // draw message
      GameController.drawDialogWrap( GameController.dialogText, 11, 16 + GameController.currentFont.height, 220, 320 - 2*(14 + GameController.currentFont.height ), true );
      GameController.drawOption( 11, true );
    }
    else
    {
      GameController.drawDialogWrap( GameController.dialogText, 39, 16 + GameController.currentFont.height, 220, 320 - 2*(14 + GameController.currentFont.height ), true );
      GameController.drawOption( 39, true );
    }
    
    if ( ( Canvas.keysPressed & 0x10010 ) != 0 || ( Canvas.keysPressed & 0x20 ) != 0 )
    {
      GameController.unlockedLevels[ 1 ] = true;
      GameController.levelCompleted[ 0 ] = true;
      
      // Saving after both flags are set means the stored unlockCode is written at the same point
      // as the flags change.
      Canvas.saveUnlock ( GameController.unlockCode );
      GameController.showScreen ( 36 );
      GameController.resetTextState();
      GameController.needsRedraw = true;
    }
  } // end drawLevelComplete
  
  
  // loadGameAssets
  static final void loadAssets()
  {
    GameController.needsRedraw = true;
    // This is GameController.progress, the loader counter, not this class's own progress field.
    ++GameController.progress;
    GameController.drawLoadingBar( 20 );
    
    // The null checks keep a sprite loaded in an earlier round from being loaded again.
    if ( backgroundImage == null && GameController.progress == 13 )
    {
      backgroundImage = Canvas.loadSprite ( "/g1_background_big" );
    }
    if ( skyImage == null && GameController.progress == 14 )
    {
      skyImage = Canvas.loadSprite ( "/sky" );
    }
    if ( animsImage == null && GameController.progress == 15 )
    {
      animsImage = Canvas.loadSprite ( "/g1_anims_big" );
    }
    
    if ( objectsImage == null && GameController.progress == 16 )
    {
      objectsImage = Canvas.loadSprite ( "/g1_objects_big" );
    }
    
    if ( GameController.progress == 18 )
    {
      // screenPoints has to be filled before play starts, because updateObjects places every
      // object from it.
      initScreenPoints();
    }
    
    if ( GameController.progress == 25 )
    {
      GameController.showScreen( 18 );
    }
  } // end loadGameAssets
  
  
  //                             update intro logic method
  // //////////////////////////////////////////////////////////////////////////////////////
  //        shows the intro text until a key is pressed, then runs the game
  // //////////////////////////////////////////////////////////////////////////////////////
  static final void updateIntro()
  {
    // draw background.
    if ( GameController.needsRedraw )
    {
      // During play each redraw flips blinkOn, so the cloud scroll flag alternates between
      // redraws.
      if ( !introActive )
      {
        drawBackground(blinkOn);
        blinkOn = !blinkOn;
      }
      else
      {
        drawBackground(false);
      }
      drawPlayerSprite();
    }
    
    // Once the intro is dismissed, each frame runs updateGame, then draws the score and lives over
    // the scene and returns.
    if ( !introActive )
    {
        updateGame();
      drawScore( score, endless );
      drawLives ( lives, false );
      GameController.drawOptionMenu ( -1, 29 );
      return;
    }

    // Message 15 is used for normal rounds and 10 for endless.
    int message = 15;
    if ( endless ) { message = 10; }
    
    GameController.drawDialogWrap( GameController.dialogText, message, 16 + GameController.currentFont.height, 220, 320 - 2*(14 + GameController.currentFont.height ), true );
    GameController.drawOption ( message, true );
    
    // back
    GameController.drawOptionMenu ( 46, -1 );
    
    // press a key to skip intro
    if ( !GameController.skipDrawing && ( ( Canvas.keysPressed & 0x10010 ) != 0 || ( Canvas.keysPressed & 0x20 ) != 0 ) )
    {
      // Later frames take the play branch above, and needsRedraw forces one full redraw.
      introActive = false;
      GameController.needsRedraw = true;
    }
  } // end updateIntro
  
  
  
  // update game action
  static final void updateGame()
  {

    if ( (Canvas.keysPressed & 0x40) != 0 )
    {
      GameController.setScreen( 74 );
    }

    // startTime is set once per round; resetLevel returns it to -1.
    if (startTime == -1)
    {
        startTime = System.currentTimeMillis();
    }

    frameTime = System.currentTimeMillis();

    spawnObjects();

    updateObjects();

    if (stage != 0 )
    {
      now = System.currentTimeMillis();

      // While the key that started the stage is still triggered, the timer is not checked; the
      // stage can end on the first frame after the key is released.
      if (!isStageEventPending() )
      {
          if ( stage == 2 )
          {
            if ( now - stageStart > 600 )
            {
                stage = 0;
                return;
            }
          }
          else
          {
            if (now - stageStart > 420)
          {
              if ( stage == 7 )
            {
                  // Lives drop only when stage 7 expires; at zero the code clamps lives and shows
                  // screen 20.
                  lives--;
                  if ( lives <= 0 )
            {
                      lives = 0;
                      GameController.resetTextState();
                      GameController.needsRedraw = true;
                      GameController.showScreen( 20 );
                  }
            }
              stage = 0;
              return;
          }

          if (stage == 1 && now - stageStart > 210)
            {
                stage = 7;
                return;
          }
          }
      }

      // Any active stage blocks new key input for this frame.
      return;
    }

    // Keys are checked in a fixed order and only the first matching bit starts a stage. These
    // stages match the lanes in handleEvent: 5 for lane 0, 8 for lane 1, 2 for lanes 4 and 5, 3
    // for lane 2, and 9 for lane 3.
    if ((( Canvas.keysTriggered & 0x4000 ) != 0))
    {
        setPhase(5);
        return;
    }
    if ((( Canvas.keysTriggered & 0x1000 ) != 0))
    {
        setPhase(8);
        return;
    }
    if ((( Canvas.keysTriggered & 0x2001 ) != 0))
    {
        setPhase(2);
        return;
    }
    if ((( Canvas.keysTriggered & 0x100000 ) != 0 ))
    {
        setPhase(3);
        return;
    }
    if ((( Canvas.keysTriggered & 0x40000 ) != 0))
    {
        setPhase(9);
        return;
    }
      
  } // end updateGame
  
  static final void spawnObjects()
  {
      int speedFactor = speedFactors[difficulty];

      // frames between two spawns; shrinks as progress grows
      int speed = 30 - (progress >> 4) * speedFactor;

      // With difficulty 1 (factor 8), progress 32 gives 30 - 2*8 = 14 frames; from progress 48 the
      // computed 6 is raised to 10.
      if ( speed < 10 ) { speed = 10; }  // don't allow faster than 10

      // A normal round with no spawns left stops spawning, and it ends only when noObjectsActive
      // reports every slot empty.
      if ( spawnsLeft <= 0 && spawnsLeft != -1 )
      {
        if ( spawnsLeft == 0 && noObjectsActive() )
        {
          // wait for last items to be cleared, then call this screen.
          GameController.resetTextState();
          GameController.needsRedraw = true;
          GameController.showScreen( 19 );
          return;
        }
        return;
      }

      ++frameCounter;

      // The spawn happens on the frame the counter first exceeds speed, so one spawn comes every
      // speed+1 frames.
      if ( frameCounter <= speed )
      {
          return;
      }

      frameCounter = 0;

      if (spawnsLeft > 0) { --spawnsLeft; }

      // pick a lane other than the last one
      int lane;
      // Draws again whenever the result equals lastSpawn.
      while ( ( lane = GameController.randomInt(49) / 10 ) == lastSpawn ) {}
      lastSpawn = lane;

      // type picks a 72 px column in objectsImage, and scoreObject treats 3 as the bonus type.
      int type = GameController.randomInt(29) / 10;

      // Lane speed in units per tick: 2 for progress 0..15, one more per 16, capped at 5; for
      // example, progress 40 gives 2 + 2 = 4.
      int dy = 2 + (progress >> 4);
      if ( dy > 5 ) { dy = 5; }

      // occasional bonus object in endless mode
      if (GameController.randomInt(30) == 16 && endless && progress > 50)
      {
          // The bonus type always moves at the top speed.
          dy = 5;
          type = 3;
      }

      addObject( lane, type, dy );
  } // end spawnObjects
  
  /**
   * Draws every occupied slot on each call. Only when more than 70 ms have passed since lastTick
   * does it advance them one tick: moving objects step by their lane speed and are tested against
   * the hit zone, and collected ones step their animation state.
   */
  static final void updateObjects()
  {
      if (lastTick == -1)
      {
          lastTick = System.currentTimeMillis();
      }
      currentTime = System.currentTimeMillis();
      boolean tickAvailable = false;
      if (currentTime - lastTick > 70)
      {
          tickAvailable = true;
          lastTick = System.currentTimeMillis();
      }

      for ( int lane=0; lane<objectSlots.length; ++lane )
      {
        for ( int slot=0; slot<objectSlots[lane].length; ++slot )
        {
          if ( objectSlots[lane][slot][0] == -1 )
          {
            continue;
          }

          int startX,startY,xTrans;
          int yTrans = 0;
          xTrans = yTrans = 0;

          startX = (screenPoints[lane][0]);
          startY = (screenPoints[lane][1]);

          int xTranslate = objectSlots[lane][slot][1];

          // objects not yet on the lane are drawn at its start
          if (xTranslate < 0)
          {
              xTranslate = 0;
          }


          // Linear interpolation in 8.8 fixed point. For example, a start x of 240 with step -2048
          // (-8 px per unit) at translate 10 gives (61440 - 20480) >> 8 = 160.
          xTrans = ((startX << 8) + (screenPoints[lane][4] * xTranslate)) >> 8;
          yTrans = ((startY << 8) + (screenPoints[lane][5] * xTranslate)) >> 8;

          // States 0-1 draw frame row 0, 2-3 row 1, and 4 row 2; the 72 px sprite is centred on
          // the computed point.
          int frame = objectSlots[lane][slot][2] >> 1;
          int type = objectSlots[lane][slot][0];

          Canvas.drawSprite( GameController2.objectsImage, xTrans - 72/2, yTrans - 72/2, 72, 72, type*72, (frame)*72, 0 );

          if (!tickAvailable)
          {
              continue;
          }

          // State 0 means moving; any other value is the collect animation, which no longer moves.
          if ( objectSlots[lane][slot][2] == 0 )
          {
            // moves the object.
            xTranslate = objectSlots[lane][slot][1] + objectSlots[lane][slot][3];

            // inside the hit zone the pressed key decides, past it the object is missed
            if (((lane == 0 || lane == 1) && (xTranslate >= 40) && xTranslate < 40+leftLimit) || ((lane == 2 || lane == 3) && (xTranslate >= 40) && xTranslate < (40+rightLimit)))
            {
                // Side-lane hit zones run from 40 up to, but not including, 40+limit. With
                // leftLimit 15, a lane-0 object at 48 can still be hit, while at 55 it counts as a
                // miss.
                handleEvent(lane, slot, xTranslate, type);
            }
            else if (((lane == 0 || lane == 1) && (xTranslate >= 40+leftLimit)) || ((lane == 2 || lane == 3) && (xTranslate >= 40+rightLimit)))
            {
                // A miss plays the same collect animation and starts stage 1, unless a miss is
                // already in progress.
                collectObject(lane, slot);
                setPhase(1);
            }
            else if (lane == 4 || lane == 5)
            {
                // Centre lanes use the fixed centerLimit; below 40 their objects just keep moving.
                if (xTranslate >= 40+centerLimit)
                {
                    collectObject(lane, slot);
                    setPhase(1);
                }
                else if (xTranslate >= 40)
                {
                    handleEvent(lane, slot, xTranslate, type);
                }
            }

            // The translate is stored even for an object collected this tick; its nonzero state
            // stops any further movement.
            objectSlots[lane][slot][1] = xTranslate;
          }
          else
          {
            int state = objectSlots[lane][slot][2];
            ++state;

            // After four animation ticks the slot is freed; addObject overwrites the -1 state when
            // the slot is reused.
            if ( state > 4 )
            {
              // switch off object
              objectSlots[lane][slot][0] = -1;
              objectSlots[lane][slot][1] = -1;
              state = -1;
            }

            objectSlots[lane][slot][2] = state;
          }
        } // end for j - elements
      } // end for i - lanes

  } // end updateObjects
  
  /**
   * Changes the stage and restarts its timer. A miss (ph 1) is ignored while stage is already 1 or
   * 7, so several misses in one window cost a single life.
   */
  static final void setPhase(int ph)
  {
    if (!(stage == 7 || stage == 1) || ph != 1)
    {
      stage = ph;
      stageStart = System.currentTimeMillis();
    }
  }
  
  /**
   * Puts an object in the first free slot of the lane. Its start is 20 units before the lane
   * start, less one unit per 8 progress (progress 40 gives -15), and is 0 from progress 160 on. If
   * all five slots are busy, the object is dropped.
   */
  static final void addObject ( int lane, int type, int moveFactor )
  {
    int startOffset = -(20 - (progress >> 3)) ;
    
    if ( startOffset > 0 )  {
        startOffset = 0;
    }
    
    for ( int i = 0; i < objectSlots[lane].length; ++i )
    {
      if ( objectSlots[lane][i][0] == -1 )
      {
        // add object to this slot.
        objectSlots[lane][i][0] = type;
        objectSlots[lane][i][1] = startOffset;
        objectSlots[lane][i][2] = 0;
        objectSlots[lane][i][3] = moveFactor;
        return;
      }
    }
  }
  
  /**
   * Scores and collects an object in the hit zone only if the current stage matches its lane;
   * otherwise the object keeps moving and can still be missed later.
   */
  static final void handleEvent(int lane, int slot, int xTranslate, int type)
    {

        switch ( lane )
        {
            case 0:
              if ( stage == 5 ) { scoreObject(lane, slot); collectObject(lane, slot); }
              break;
            case 1:
              if ( stage == 8 ) { scoreObject(lane, slot); collectObject(lane, slot); }
              break;
            case 2:
              if ( stage == 3 ) { scoreObject(lane, slot); collectObject(lane, slot); }
              break;
            case 3:
              if ( stage == 9 ) { scoreObject(lane, slot); collectObject(lane, slot); }
              break;
            case 4:
            case 5:
              if ( stage == 2 ) { scoreObject(lane, slot); collectObject(lane, slot); }
              break;
            default:
              break;
        }
    }
  
  /**
   * Starts the collect animation (state 1) and plays the effect; both hits and misses use it.
   */
  static final void collectObject(int lane, int slot)
  {
    objectSlots[lane][slot][2] = 1;
    Canvas.showEffect ( GameController.soundTracks[ 1 ], 1 );
  }
  
  /**
   * Type 3 adds scale(10000) and any other type scale(1000). In endless mode, reaching
   * nextBonusScore adds at most one life per call and starts the flash.
   */
  static final void scoreObject(int lane, int slot)
  {
    int type = objectSlots[lane][slot][0];
    
    if ( type == 3 )
    {
      score += GameController.scale( 10000 );
    }
    else
    {
      score += GameController.scale( 1000 );
    }
      
        if (endless && score >= nextBonusScore )
    {
      nextBonusScore += 100000;
      lives++;
      bonusFlash = 10;
    }
    // progress grows only on hits, so misses do not speed the game up.
    progress++;
  }
  
  
  /**
   * Draws the score in the timer font at the bottom left, in arcade mode only, then restores
   * fontSmall.
   */
  static final void drawScore ( int score, boolean isArcade )
  {
    if ( !isArcade )
    {
      return;
    }
    
    int textX = 0;
    
    GameController.currentFont = GameController.fontTimer;
        TextStyle.alignment = 0;
    Canvas.textBuffer.setLength( 0 );
    Canvas.textBuffer.append ( "" + score );
    
    // Subtracting half the font height centres the text on y 306.
    Canvas.drawText ( GameController.currentFont, 5 , 306 - ( GameController.currentFont.height >> 1 ) );
    GameController.currentFont = GameController.fontSmall;
  }
  
  /**
   * When isArcade is false, draws the life icon, an "X" and the count in a row at the top left,
   * placing the count at 2 + icon width + 2 + 2 + the "X" width; it then draws the bonus flash in
   * either case.
   */
  static final void drawLives ( int lifeCount, boolean isArcade )
  {
      
    if ( isArcade )
    {
      // Arcade callers get only the bonus flash, with no lives row.
      drawBonusFlash();
      return;
    }
    
    int textX = 0;
    
    Canvas.drawSprite ( GameController.lifeSprite, 2, 2, GameController.lifeSprite.width, GameController.lifeSprite.height, 0, 0, 0 );
    
    textX += 2;
    textX += ( GameController.lifeSprite.width + 2 );
    
    GameController.currentFont = GameController.fontLarge;
        TextStyle.alignment = 0;
    Canvas.textBuffer.setLength( 0 );
    Canvas.textBuffer.append ( "X" );
    
    textX += 2 + Canvas.textWidth(GameController.currentFont);
    
    Canvas.drawText ( GameController.currentFont, 2 + GameController.lifeSprite.width + 2 , 2 + ( ( GameController.lifeSprite.height - GameController.currentFont.height ) >> 1 ) );
    
    GameController.currentFont = GameController.fontTimer;
    Canvas.textBuffer.setLength( 0 );
    Canvas.textBuffer.append ( "" + lifeCount );
    Canvas.drawText ( GameController.currentFont, textX , 2 + ( ( GameController.lifeSprite.height - GameController.currentFont.height ) >> 1 ) );
    GameController.currentFont = GameController.fontSmall;
    
    drawBonusFlash();
  }
  
  
  /**
   * Each call draws the life icon with "+1" and counts bonusFlash down, so the flash lasts ten
   * calls and rises. y = 104 - (icon width + 10 - bonusFlash): with an icon 20 wide, the first
   * call (flash 9) draws at 83 and the last (flash 0) at 74.
   */
  static final void drawBonusFlash()
  {
    if ( bonusFlash <= 0 )
    {
      return;
    }
    
    bonusFlash--;
    
    // calculate total width
    GameController.currentFont = GameController.fontLarge;
        TextStyle.alignment = 0;
    Canvas.textBuffer.setLength( 0 );
    Canvas.textBuffer.append ( " +1" );
    
    int width = 2 + GameController.lifeSprite.width + Canvas.textWidth(GameController.currentFont);
    // Centres the icon and text together across the 240 px width.
    int x = ( 240 - width ) >> 1;
    
    int udTimer = 10;
    
    int y = 104 - ( GameController.lifeSprite.width + udTimer - bonusFlash );
    
    Canvas.drawSprite ( GameController.lifeSprite, x, y, GameController.lifeSprite.width, GameController.lifeSprite.height, 0, 0, 0 );
    
    Canvas.drawText ( GameController.currentFont, 2 + x + GameController.lifeSprite.width , y + ( ( GameController.lifeSprite.height - GameController.currentFont.height ) >> 1 ) );
    
    GameController.currentFont = GameController.fontSmall;
  }
  
  
  /**
   * Builds the start, end and step of all six lanes from GameTables.positions. Lanes 0/1 and 2/3
   * are pairs mirrored about x 120: each pair's starts are pushed out to x 240 (or its mirror),
   * and moved up (lanes 0/1) or down (lanes 2/3) by 591/1024 of the horizontal run. Lanes 4 and 5
   * run straight down from y 0 to x 120.
   */
  static final void initScreenPoints()
  {
    // lane start and end points and per-unit steps
    int bZoneStartX = 0;
    int bZoneStartY = 0;
    
    int bZoneEndX = 0;
    int bZoneEndY = 0;
    
    int vanishedX = 0;
    int vanishedY = 0;
    
    
    // xzX, xzY, vX, vY
    screenPoints [ 0 ][ 2 ] = 72 + (GameTables.positions[5][0]) + 88;
    screenPoints [ 0 ][ 3 ] = 104 + (GameTables.positions[5][1]) + 20;
    
    screenPoints [ 1 ][ 2 ] = 72 - (GameTables.positions[5][0]) + 96 - 88;
    screenPoints [ 1 ][ 3 ] = 104 + (GameTables.positions[5][1]) + 20;
    
    // For example, an end x of 180 gives addX 60 and addY 60*591 >> 10 = 34.
    int addY = ( 240 - screenPoints [ 0 ][ 2 ] ) * 591 >> 10;
    int addX = 240 - screenPoints [ 0 ][ 2 ];
    
    screenPoints [ 0 ][ 0 ] = screenPoints [ 0 ][ 2 ] + addX;
    screenPoints [ 0 ][ 1 ] = screenPoints [ 0 ][ 3 ] - addY;
    
    screenPoints [ 1 ][ 0 ] = screenPoints [ 1 ][ 2 ] - addX;
    screenPoints [ 1 ][ 1 ] = screenPoints [ 1 ][ 3 ] - addY;
    
    // vX, vY
    screenPoints [ 0 ][ 4 ] = ( ( screenPoints [ 0 ][ 2 ] - screenPoints [ 0 ][ 0 ] ) << 8 ) / 40;
    screenPoints [ 0 ][ 5 ] = ( ( screenPoints [ 0 ][ 3 ] - screenPoints [ 0 ][ 1 ] ) << 8 ) / 40;
    
    screenPoints [ 1 ][ 4 ] = ( ( screenPoints [ 1 ][ 2 ] - screenPoints [ 1 ][ 0 ] ) << 8 ) / 40;
    screenPoints [ 1 ][ 5 ] = ( ( screenPoints [ 1 ][ 3 ] - screenPoints [ 1 ][ 1 ] ) << 8 ) / 40;
    
    
    // xzX, xzY, vX, vY
    screenPoints [ 2 ][ 2 ] = 72 + (GameTables.positions[3][0]) + 80;
    screenPoints [ 2 ][ 3 ] = 104 + (GameTables.positions[3][1]) + 80;
    
    screenPoints [ 3 ][ 2 ] = 72 - (GameTables.positions[3][0]) + 96 - 80;
    screenPoints [ 3 ][ 3 ] = 104 + (GameTables.positions[3][1]) + 80;
    
    addY = ( 240 - screenPoints [ 2 ][ 2 ] ) * 591 >> 10;
    addX = 240 - screenPoints [ 2 ][ 2 ];
    
    screenPoints [ 2 ][ 0 ] = screenPoints [ 2 ][ 2 ] + addX;
    screenPoints [ 2 ][ 1 ] = screenPoints [ 2 ][ 3 ] + addY;
    
    screenPoints [ 3 ][ 0 ] = screenPoints [ 3 ][ 2 ] - addX;
    screenPoints [ 3 ][ 1 ] = screenPoints [ 3 ][ 3 ] + addY;
    
    // vX, vY
    screenPoints [ 2 ][ 4 ] = ( ( screenPoints [ 2 ][ 2 ] - screenPoints [ 2 ][ 0 ] ) << 8 ) / 40;
    screenPoints [ 2 ][ 5 ] = ( ( screenPoints [ 2 ][ 3 ] - screenPoints [ 2 ][ 1 ] ) << 8 ) / 40;
    
    screenPoints [ 3 ][ 4 ] = ( ( screenPoints [ 3 ][ 2 ] - screenPoints [ 3 ][ 0 ] ) << 8 ) / 40;
    screenPoints [ 3 ][ 5 ] = ( ( screenPoints [ 3 ][ 3 ] - screenPoints [ 3 ][ 1 ] ) << 8 ) / 40;
    
    
    // center lanes
    screenPoints [ 5 ][ 2 ] = 120;
    screenPoints [ 5 ][ 3 ] = 104 + (GameTables.positions[0][1]) + 9;
    
    screenPoints [ 4 ][ 2 ] = 120;
    screenPoints [ 4 ][ 3 ] = 104 + (GameTables.positions[0][1]) + 9;
    
    screenPoints [ 5 ][ 0 ] = screenPoints [ 5 ][ 2 ] - 0;
    screenPoints [ 5 ][ 1 ] = 0;
    
    screenPoints [ 4 ][ 0 ] = screenPoints [ 4 ][ 2 ] + 0;
    screenPoints [ 4 ][ 1 ] = 0;
    
    // vX, vY
    screenPoints [ 5 ][ 4 ] = ( ( screenPoints [ 5 ][ 2 ] - screenPoints [ 5 ][ 0 ] ) << 8 ) / 40;
    screenPoints [ 5 ][ 5 ] = ( ( screenPoints [ 5 ][ 3 ] - screenPoints [ 5 ][ 1 ] ) << 8 ) / 40;
    
    screenPoints [ 4 ][ 4 ] = ( ( screenPoints [ 4 ][ 2 ] - screenPoints [ 4 ][ 0 ] ) << 8 ) / 40;
    screenPoints [ 4 ][ 5 ] = ( ( screenPoints [ 4 ][ 3 ] - screenPoints [ 4 ][ 1 ] ) << 8 ) / 40;
    
    
    
    // Set path boundary limits.
    int diff = screenPoints[0][2] - 120;

    int vX = screenPoints[0][4]>>8;

    leftLimit = -(diff / vX) - 1;

    diff = screenPoints[2][2] - 120;
    vX = screenPoints[2][4]>>8;
    rightLimit = -(diff / vX) - 1;
  } // end initScreenPoints
  
  
  // draw clouds
  static final void drawClouds(boolean scroll)
  {
    for ( int j = 0; j < cloudTable.length; ++j )
    {
      int x = cloudTable[ j ][ 0 ];
      int y = cloudTable[ j ][ 1 ];

      x -= cloudTable[ j ][ 2 ] * cloudTable[ j ][ 3 ];
      y *= 2;

      if ( x < -GameController.cloudsSprite.width )
      {
        cloudTable[ j ][ 3 ] = 0;
      }
      else
      {
        Canvas.drawSprite ( GameController.cloudsSprite, x, y, GameController.cloudsSprite.width, GameController.cloudsSprite.height / 3, 0, cloudTable[ j ][ 4 ] * GameController.cloudsSprite.height / 3, 0 );
        // Steps advance only when scroll is true.
        if (scroll) {cloudTable[ j ][ 3 ]++;};
      }
    }
  } // end drawClouds
  
  /**
   * Tiles the sky over 240 px, draws the clouds, then draws a horizontally centred 240 px crop of
   * the background at y 66 and fills the area below it down to y 320. skyImage and backgroundImage
   * must already be loaded.
   */
  static final void drawBackground(boolean scroll)
  {
    // sky
    for ( int x = 0; x < 240; x += skyImage.width )
    {
      Canvas.drawSprite ( skyImage, x, 0, skyImage.width, 66 + backgroundImage.height, 0, 0, 0 );
    }
    
    drawClouds(scroll);
    Canvas.drawSprite ( backgroundImage, 0, 66, 240, backgroundImage.height, backgroundImage.width - 240 >> 1, 0, 0 );
    Canvas.fillRect ( 0, 66 + backgroundImage.height, 240, 254 - backgroundImage.height, -3288648 );
  } // end drawBackground
  
  
  // draw player sprite
  static final void drawPlayerSprite()
  {
    int j = 0;
    int transform = 0;
    int flipx = 0;
    int idx = stage;
    
    switch ( stage )
    {
      case 7:
        idx = 1;
        transform = 1;
        flipx = 1;
        break;
      case 8:
        idx = 5;
        transform = 1;
        flipx = 1;
        break;
      case 9:
        idx = 3;
        transform = 1;
        flipx = 1;
        break;
      default:
        break;
    }
    
    int x = ( flipx != 0 ) ? -GameTables.positions[idx][0] : GameTables.positions[idx][0];
    int y = GameTables.positions[idx][1];
    
    Canvas.drawSprite ( animsImage, 72 + x, 104 + y, 96, 96, 96 * ( idx & 1 ), 96 * ( idx >> 1 ), transform );
  }
  
  static final int getBaseMargin()
  {
    return 10;
  }
  
  static final int getTextY()
  {
    return 14 + GameController.currentFont.height;
  }


  /**
   * Returns true when no slot in any lane holds an object, that is, when index -1 is everywhere.
   */
  static final boolean noObjectsActive()
  {
    // return true if no active objects left
    boolean exists = false;

    // 0 z, 1 lev, 2 slot, 3 prop
    for ( int z=0; z<objectSlots.length; ++z )
    for ( int lev=0; lev<objectSlots[z].length; ++lev )
    {
      if ( objectSlots[z][lev][0] == -1 )
      {
        continue;
      }

      exists = true;
    }

    if ( !exists )
    {
      return true;
    }

    return false;
  }
  
  /**
   * Starts a round by emptying the slots, zeroing the score and timers, and setting the spawn
   * budget. At difficulty d a normal round spawns thresholds[d] objects from progress
   * thresholds[d-1], so d 2 spawns 64 starting at 48; at d 0 progress keeps its current value.
   */
  static final void resetLevel()
  {
    clearObjects();
    score = 0;
    stageStart = -1;
    startTime = -1;
    lastTick = -1;
    stage = 0;
    pendingChoice = -1;
    if ( endless )
    {
      spawnsLeft = -1;
      progress = 0;
    }
    else
    {
      spawnsLeft = thresholds[difficulty];
        if (difficulty > 0) {
            progress = thresholds[difficulty - 1];
        }
    }
  }
  
  // 0 z, 1 lev, 2 slot, 3 prop
  static final void clearObjects()
  {
    // Frees every slot and zeroes its state; lane speed is left as it is, and addObject rewrites
    // it.
    for ( int z=0; z<objectSlots.length; ++z )
    for ( int lev=0; lev<objectSlots[z].length; ++lev )
    {
      objectSlots[z][lev][0] = -1;
      objectSlots[z][lev][1] = -1;
      objectSlots[z][lev][2] = 0;
    }
  }
  /**
   * Returns true while the key bit that started the current stage is still in keysTriggered, using
   * the same bits as updateGame. Stages 0, 1 and 7 never match, so their timers are always
   * checked.
   */
  static final boolean isStageEventPending()
  {
    if ( stage == 3 )
    {
      if ((( Canvas.keysTriggered & 0x100000 ) != 0))
      {
        return true;
      }
    }
    if ( stage == 9 )
    {
      if ((( Canvas.keysTriggered & 0x40000 ) != 0 ))
      {
        return true;
      }
    }
    if ( stage == 5 )
    {
            if(( Canvas.keysTriggered & 0x4000 ) != 0)
            {
                return true;
            }
    }
      if ( stage == 8 )
      {
          if ( ( Canvas.keysTriggered & 0x1000 ) != 0 )
          {
              return true;
          }
      }

      if ( stage == 2 )
      {
          if(( Canvas.keysTriggered & 0x2001 ) != 0)
          {
              return true;
          }
      }

      return false;
  }
} // end GameController2
