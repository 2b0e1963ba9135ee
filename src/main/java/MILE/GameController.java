/*
 * Runs a mobile game's screens as a state machine on currentScreen: update() is called each frame
 * and dispatches to a handler here or in the other screen classes, while setScreen, showScreen and
 * goBack keep a stack of earlier screens. Screens 70–99 are menus described by menuTable and run
 * by updateMenu; screens from 100 are text pages chosen through optionTable. A shared text engine
 * first measures a dialog's scroll positions over several frames, then draws and scrolls it. It
 * also loads language texts and operator settings, saves progress and scores, and offers
 * fixed-point, random and square-root helpers.
 */
package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Every member is static, so screens, menus, text layout and saved progress share one set of
 * fields, and the other screen classes' fields are set here directly by class name.
 */
final class GameController
{
	/**
	 * Maps scaleMode 0–3 to 100, 125, 150 and 200 percent of i with integer math, so fractions are
	 * dropped: with scaleMode 1, i=10 gives 1250/100 = 12. Any other scaleMode returns 0.
	 */
	static	final int	scale(int i)            
	{		
		if(scaleMode==0){return i;}
		if(scaleMode==1){return i*125/100;}
		if(scaleMode==2){return i*150/100;}
		if(scaleMode==3){return i*2;}
		return 0;		
	}	
	/**
	 * Releases every screen's sprites first, so the two menu images load into freed memory rather
	 * than alongside the old ones.
	 */
	static	final void	loadMenuSprites()           
	{
		releaseSprites();		
		// Nulling the old references before loading lets them be collected if loading the new
		// images needs the memory.
		menuBackground	=null;
		logoSprite		=null;
		menuBackground	=		Canvas.loadSprite("/menu_background_big");
		logoSprite		=		Canvas.loadSprite("/hkp_logo");
		System.gc();
	}
	
	/**
	 * Drops the image references held by GameController2, IntroScreen, Menu, SelectMenu and
	 * ResultMenu so the garbage collector can reclaim them; each of those screens has to load its
	 * images again before drawing them.
	 */
	static	final void	releaseSprites()            
	{		
		GameController2.backgroundImage		=	null;
		GameController2.skyImage			=	null;
		GameController2.animsImage			=	null;
		GameController2.objectsImage		=	null;
		IntroScreen.skyImage				=	null;
		IntroScreen.tilesImage				=	null;
		IntroScreen.balloonImage			=	null;
		IntroScreen.carImage				=	null;
		IntroScreen.birdsImage				=	null;
		IntroScreen.heliImage				=	null;
		IntroScreen.thiefImage				=	null;
		IntroScreen.pigImage				=	null;		
		Menu.menuImage						=	null;
		Menu.menuBack						=	null;
		Menu.menuSprite						=	null;
		Menu.menuArrow						=	null;
		Menu.menuPanel						=	null;
		SelectMenu.titleImage				=	null;
		SelectMenu.bodyImage				=	null;
		SelectMenu.selectImage				=	null;
		SelectMenu.frameImage				=	null;
		SelectMenu.iconImage				=	null;
		SelectMenu.panelImage				=	null;
		SelectMenu.buttonImage				=	null;
		SelectMenu.arrowImage				=	null;		
		ResultMenu.resultImage				=	null;
		ResultMenu.resultLogo				=	null;
		ResultMenu.resultThumb				=	null;
		ResultMenu.resultFrame				=	null;
		System.gc();
	}
	
	/**
	 * Per-frame entry point. Global bookkeeping runs first, then screens 8–9, 100 and up, and
	 * 70–99 are handled before the switch on the remaining numbers. A handler may change
	 * currentScreen; the new screen runs on the next call unless the handler calls update()
	 * itself.
	 */
	static	final void	update()            
	{
		// In cheat mode every slot counts as completed on each frame, so case 38 and slot screen
		// 77 always let the chosen level start.
		if(cheatMode){
			for(int i=0;i<levelCompleted.length;i++){
				levelCompleted[i]=true;
			}
		}
		// Swallows key presses while the language screen is loading (loadStage above 0) and during
		// the first frames of end card 64 (recurseCount counts them in drawEndCard), so presses in
		// those frames have no effect.
		if((currentScreen==61&&loadStage>0)||(currentScreen==64&&recurseCount<=4)){
			Canvas.keyPressed=0;
		}				
		// Screens 70 and 74 clear pendingConfirm each frame, so handleAction(1) cannot reopen
		// screen 74 from them.
		if(currentScreen==70){
			pendingConfirm=false;
		}
		if(currentScreen==74){
			pendingConfirm=false;
		}
		// Seeds the random generator from the time of the first frame; startTime stays set
		// afterwards, so this runs once.
		if(startTime==-1L){
			startTime	=	System.currentTimeMillis();
			randomSeed	=	startTime;
		}
		
		// Screens 8 and 9 only draw the progress bars and skip the rest of the frame.
		switch(currentScreen)
		{
			case 8:			
			case 9:			
				drawStatusBars();				
				return;
		}		
		// pendingRedraw becomes needsRedraw one frame later; drawDialogCore sets it when measuring
		// finishes.
		if(pendingRedraw){
			needsRedraw=true;
			pendingRedraw=false;
		}
		if(currentScreen>=100)
		{				
			drawInfoScreen();			
			return;
		}
		// Menu screens 70–99 go to updateMenu after their timer bookkeeping.
		if(currentScreen>=70)
		{	
			if(currentScreen==74){
				// On screen 74 Menu.pausedAt is fixed once from Menu's start and elapsed values;
				// after that Menu.menuElapsed is recomputed against it from the current time on
				// every frame.
				if(Menu.pausedAt==-1L){
					Menu.pausedAt=Menu.menuStart-Menu.menuElapsed;
				}
				Menu.menuElapsed=System.currentTimeMillis()-Menu.pausedAt;
				Menu.menuActive=true;				
			}			
			// The GameController2 and IntroScreen clocks are set to now on every menu frame, so
			// they hold the time of the last menu frame when their screens run again.
			GameController2.startTime	=System.currentTimeMillis();
			GameController2.lastTick	=GameController2.startTime;
			IntroScreen.startTime		=GameController2.startTime;
			IntroScreen.lastFlashTime	=IntroScreen.startTime;			
			updateMenu();			
			return;
		}
		switch(currentScreen)
		{		
			case 1:            
				runIntroSplash();				
				break;
			
			case 2:           
				Menu.loadMenu();				
				break;
			
			case 4:            				
				// Calls playMusic on the first track with one argument and sets the Canvas game
				// and intro flags; the screen number itself stays 4.
				Canvas.playMusic(soundTracks[0]);
				Canvas.gameActive=true;
				Canvas.introActive=true;				
				break;
			
			case 5:            				
				// Menu entry 1 turns music on. goBack and setScreen(0), which also calls goBack,
				// step back twice; the recursive update() then runs the screen reached within this
				// same frame.
				setMusicEnabled(menuIndex==1);
				goBack();
				setScreen(0);
				update();				
				break;
			
			case 6:            				
				// Toggles the music setting and calls playMusic on the first track to match, then
				// returns to the previous screen and runs it at once.
				setMusicEnabled(!Canvas.soundOn);				
				if(Canvas.soundOn){
					Canvas.playMusic(soundTracks[0],-1);
				}
				else{
					Canvas.playMusic(soundTracks[0]);
				}				
				goBack();
				update();				
				break;
			
			case 7:            
				// Shows text 9 until any key is pressed, then clears the key and goes back.
				currentFont=fontSmall;
				showMenuText(9);
				if(Canvas.keyPressed!=0){
					Canvas.keyPressed=0;				
					goBack();
				}
				break;
			
			case 10:            				
				// Screens that set pendingConfirm let handleAction(1) open screen 74; the same is
				// done for 18, 32, 36, 38, 47 and 52.
				pendingConfirm=true;
				Menu.runMenuIntro();				
				break;
				
			case 11:            
				Menu.updateMenuScreen();
				break;
			
			case 12:            
				Menu.drawMenuScreen();							
				break;
				
			case 13:            
				Menu.drawMenuHelp();
				break;
			
			case 14:            
				Menu.releaseMenu();				
				break;
			
			case 15:            
				Menu.loadMenuAssets();				
				break;
			
			case 16:            
				GameController2.showSplash();				
				break;
			
			case 17:            
				GameController2.loadAssets();				
				break;
			
			case 18:            				
				pendingConfirm=true;
				GameController2.updateIntro();				
				break;
			
			case 19:            
				GameController2.drawLevelComplete();
				break;
				
			case 20:            
				GameController2.drawGameOver();
				break;
			
			case 31:            
				IntroScreen.releaseSprites();				
				break;
			
			case 32:            				
				pendingConfirm=true;
				IntroScreen.runSplash();				
				break;
			
			case 33:            
				IntroScreen.loadIntroAssets();				
				break;
				
			case 34:            
				IntroScreen.openSelect();				
				break;
			
			case 35:            
				IntroScreen.updateSelection();				
				break;
			
			case 36:            				
				// Starts the highest unlocked level without resuming: slot 4 goes to screen 51, 3
				// to 46, 2 to 15, 1 to 31, otherwise slot 0 to 16. showScreen replaces this screen
				// in the history, so going back from the level does not land on 36.
				resetTextState();     
				pendingConfirm=true;
				
				if(unlockedLevels[4]){
					ResultMenu.initResult(false);					
					showScreen(51);
					break;
				}								
				if(unlockedLevels[3])
				{
					SelectMenu.initSelect(false);				
					showScreen(46);
					break;
				}								
				if(unlockedLevels[2])
				{
					Menu.initMenu(false);					
					showScreen(15);
					break;
				}								
				if(unlockedLevels[1])
				{
					IntroScreen.setDemoMode(false);				
					showScreen(31);
					break;
				}				
				GameController2.initLevel(false);			
				showScreen(16);            
				break;
			
			case 37:            				
				if(needsRedraw){
					drawMenuBackground(false,false);
				}
				// Confirmation page for the selected menu entry: its label is the title and texts
				// 3 and 2 are the two option labels; mask 64 goes back, either confirm mask opens
				// screen 80.
				drawOptionTitle(20,true,true);				       
				Anchor.alignMode=1;				
				drawText(menuTable[currentMenu][menuIndex+1][0],120,8);				
				drawOptionPair(3,2,true);				
				if((Canvas.keyPressed&64)!=0){
					goBack();                        
				}
				else if((Canvas.keyPressed&32)!=0||(Canvas.keyPressed&65552)!=0){
					showScreen(80);
				}
				break;
			
			case 38:            
			{
				pendingConfirm=true;                                        
				resetTextState();                                        
				// Maps selectedSlot, which slot screen 77 sets, to the start screen of its level
				// and prepares that level in resume mode.
				int i=0;      
				switch(selectedSlot)
				{
					case 0:						
						i=16;
						GameController2.initLevel(true);
						break;
						
					case 1:						
						i=31;
						IntroScreen.setDemoMode(true);
						break;
						
					case 2:						
						i=15;	
						Menu.initMenu(true);                        
						break;
						
					case 3:						
						i=46;
						SelectMenu.initSelect(true);				
						break;
						
					case 4:						
						i=51;
						ResultMenu.initResult(true);
						break;
				}								
				// A slot not yet completed shows slot screen 77 instead of the level.
				if(levelCompleted[selectedSlot]){
					showScreen(i);
				}
				else{
					showScreen(77);
				}
				break;
			}				
			case 39:            
				GameController2.drawHighScores();
				break;
								
			case 40:            
				IntroScreen.drawScoreScreen();
				break;
			
			case 41:            				
				Menu.drawMenuHud();				
				break;
			
			case 42:            				
				SelectMenu.drawSelectMenu();				
				break;
			
			case 43:            				
				ResultMenu.drawResult();				
				break;
			
			case 44:            				
				// Sprites are loaded when missing, since releaseSprites may have dropped the menu
				// background.
				if(spotSprite==null){
					spotSprite	=	Canvas.loadSprite("/spot");
				}				
				if(menuBackground==null){
					loadMenuSprites();
				}
				if(needsRedraw){
					Canvas.fillRect(0,0,240,320,-9857609);
					Canvas.drawSprite(menuBackground,240-menuBackground.width>>1,320-menuBackground.height>>1,menuBackground.width,menuBackground.height,0,0,0);					
					// At scaleMode 3 this page shows text 32, resets the unlocks to the first
					// level and saves, on every redraw; other modes show text 21.
					if(scaleMode==3){                                            
						drawOptionTitle(32,true,true);						
						resetUnlocks();						
						Canvas.saveUnlock(unlockCode);
					}
					else{						
						drawOptionTitle(21,true,true);
					}					
					Canvas.drawSprite(spotSprite,240-spotSprite.width,320-spotSprite.height+8,spotSprite.width,spotSprite.height-8,0,0,1);					
					drawOption(46,-1);
				}
				
				// Either confirm mask leaves the page and resets the text cursor for the next text
				// screen.
				if((Canvas.keyPressed&32)!=0||(Canvas.keyPressed&65552)!=0){
					resetTextState();
					goBack();
				}
				break;

			case 46:            
				SelectMenu.runSelectIntro();
				break;

			case 47:            				
				pendingConfirm=true;
				SelectMenu.openSelect();				
				break;
			
			case 48:            
				SelectMenu.loadSelectAssets();				
				break;
				
			case 49:            
				SelectMenu.updateSelectMenu();
				break;
				
			case 50:            
				SelectMenu.drawSelectScreen();				
				break;
			
			case 51:            				
				ResultMenu.runResultIntro();				
				break;
			
			case 52:            				
				pendingConfirm=true;
				ResultMenu.openResult();				
				break;
			
			case 53:            
				ResultMenu.loadResultAssets();				
				break;
			
			case 54:            
				ResultMenu.updateResult();				
				break;
			
			case 55:            
				ResultMenu.drawResultMenu();				
				break;
			
			case 56:            
				chooseLanguage(0);				
				break;
			
			case 57:            
				chooseLanguage(1);				
				break;
			
			case 58:            
				chooseLanguage(2);				
				break;
			
			case 59:            
				chooseColorScreen();				
				break;
								
			case 61:            
				updateLanguageMenu();				
				break;
			
			case 62:            				
				// Same as case 5 but only sets the sound flag, without calling playMusic.
				setSoundFlag(menuIndex==1);
				goBack();
				setScreen(0);
				update();				
				break;
			
			case 63:            
				drawOperatorPrompt();				
				break;
				
			case 64:            
				drawEndCard();				
				break;
				
			case 65:
				drawMessageScreen();
				break;				
		}
		// On screens 2 and 3 mask 64 also goes back after the handler has run.
		if(((currentScreen==2)||(currentScreen==3))&&((Canvas.keyPressed&64)!=0)){
			goBack();                        
		}
	}
	
	/**
	 * Draws text id i, the first line of its textTable block, at (j,k) with currentFont and the
	 * current Anchor.alignMode. A negative id draws operatorMenuText instead, which is how the
	 * -100 entry of menu 71 shows the operator label. Overwrites Canvas.textBuffer.
	 */
	static	final void	drawText(int i, int j, int k)            
	{
		Canvas.textBuffer.setLength(0);		        
		if(i>=0){
			Canvas.textBuffer.append(textTable[i][0]);
		}
		else{			
			Canvas.textBuffer.append(operatorMenuText);			
		}		
		Canvas.drawText(currentFont,j,k);
	}
	
	/**
	 * Uses Anchor.alignMode 1 at x 120, the horizontal middle of the 240-pixel screen, and a fixed
	 * y of 152.
	 */
	static	final void	showMenuText(int i)            
	{		
		Anchor.alignMode=1;		
		drawText(i,120,152);
	}
	
	/**
	 * Plays three splash phases, each for 3000 ms or until a key: phases 0 and 1 show a centred
	 * splash image, phase 2 the second menu background with the logo and the flying sprite. After
	 * phase 2 it clears the text buffer and moves to language screen 61.
	 */
	static	final void	runIntroSplash()            
	{
		// A redraw request restarts the current phase so its picture is painted again.
		if(needsRedraw){
			attractStart=-1L;
		}		
		// attractStart of -1 means the phase has not been painted yet, so each picture is drawn
		// once per phase rather than every frame.
		if(attractStart==-1L){
			needsRedraw=false;
			attractStart=System.currentTimeMillis();			
			switch(attractPhase){
				
				case 0: 					
					Canvas.fillRect(0,0,240,320,-1);
					Canvas.drawSprite(splash1Sprite,240-splash1Sprite.width>>1,320-splash1Sprite.height>>1,splash1Sprite.width,splash1Sprite.height,0,0,0);					
					break;				
				case 1: 					
					Canvas.fillRect(0,0,240,320,-16777216);
					Canvas.drawSprite(splash2Sprite,240-splash2Sprite.width>>1,320-splash2Sprite.height>>1,splash2Sprite.width,splash2Sprite.height,0,0,0);
					break;                
				case 2: 					
					Canvas.fillRect(0,0,240,320,-9857609);
					Canvas.drawSprite(menuBackground2,240-menuBackground2.width>>1,320-menuBackground2.height>>1,menuBackground2.width,menuBackground2.height,0,0,0);
					Canvas.drawSprite(logoSprite,240-logoSprite.width>>1,2,logoSprite.width,logoSprite.height,0,0,0);
					Canvas.drawSprite(flyingSprite,120+flyingSprite.width/2,320-flyingSprite.height>>1,flyingSprite.width,flyingSprite.height,0,0,0);				
					break;                
			}            
		}               
		currentTime=System.currentTimeMillis();                
		if(((currentTime-attractStart)>3000L)||(Canvas.keyPressed!=0)){
			Canvas.keyPressed=0;
			attractPhase++;						
			attractStart=-1L;
			if(attractPhase>=3){
				Canvas.textBuffer.setLength(0);
				setScreen(61);
			}
		}
	}
	
	/**
	 * Hands operatorUrl to the platform; afterwards level 1 goes to screen 4, which starts music
	 * and sets the Canvas game flags, and other levels to menu 71. If the request throws, message
	 * screen 65 is shown with a fresh text cursor.
	 */
	static	final void	openOperatorUrl()            
	{
		try{			
			MILEENTRY.midlet.platformRequest(operatorUrl);			
			if(operatorLevel==1){
				setScreen(4);
			}			
			else{
				setScreen(71);				
			}			
			return;
		}
		catch(Exception exception){			
			resetTextState();			                        
			setScreen(65);
			return;
		}
	}
	
	/**
	 * End card opened at startup for operator level 3: the operator logo if one loaded, else
	 * operator message 48 in a dialog box. recurseCount counts frames here and confirm is accepted
	 * only after the fourth; setScreen(71) empties the history and setScreen(70) then pushes 71,
	 * so going back from 70 lands on menu 71.
	 */
	static	final void	drawEndCard()            
	{
		try{
			recurseCount++;        
			if(needsRedraw){			
				Canvas.fillRect(0,0,240,320,-9857609);
			}			
			if(hasOperatorLogo){
				Canvas.drawSprite(operatorLogo,240-operatorLogo.width>>1,320-operatorLogo.height>>1,operatorLogo.width,operatorLogo.height,0,0,0);
			}
			else{				
				// The dialog box starts two font heights below the background top bgY and is one
				// font height narrower on each side; bgY comes from the last drawMenuBackground
				// call.
				drawDialog(dialogText,48,bgY+(currentFont.height*2),240-(2*currentFont.height),320-(2*(bgY+(currentFont.height*2))));				
				drawOptionTitle(48,true,false);
			}			
			drawOptionPair(46,-1,true);			
			if((recurseCount>4)&&(((Canvas.keyPressed&65552)!=0)||((Canvas.keyPressed&32)!=0))){
				setScreen(71);
				setScreen(70);
			}			
			return;
		}
		catch(Exception exception){
			return;
		}
	}
	
	/**
	 * Screen 65, set by openOperatorUrl when the request throws: same layout as the end card, but
	 * confirm is accepted at once and leads to menu 71.
	 */
	static	final void	drawMessageScreen()            
	{
		if(needsRedraw){                                              
			Canvas.fillRect(0,0,240,320,-9857609);
		}                
		if(hasOperatorLogo){                    
			Canvas.drawSprite(operatorLogo,240-operatorLogo.width>>1,320-operatorLogo.height>>1,operatorLogo.width,operatorLogo.height,0,0,0);
		}
		else{                    
			drawDialog(dialogText,48,bgY+(currentFont.height*2),240-(2*currentFont.height),320-(2*(bgY+(currentFont.height*2))));                    
			drawOptionTitle(48,true,false);
		}                
		drawOptionPair(46,-1,true);                
		if(((Canvas.keyPressed&65552)!=0)||((Canvas.keyPressed&32)!=0)){
			setScreen(71);
		}
	}
	
	/**
	 * Screen 63, reached from the operator entry of menu 71. With a prompt text it draws prompt 49
	 * between the top and bottom bars and waits: mask 64 goes back, a confirm mask opens the URL.
	 * Without a prompt it opens the URL straight away.
	 */
	static	final void	drawOperatorPrompt()            
	{
		if(showOperatorPrompt){
			needsRedraw=true;						
			Canvas.fillRect(0,0,240,320,-9857609);			
			// Height left for the prompt: screen height minus the bottom bar, a 2-pixel gap and
			// the top band of 6 pixels plus one bar.
			int y=320-optionBackground.height-2-(6+optionBackground.height);
			drawDialog(dialogText,49,6+optionBackground.height+2,240-(2*getMenuMargin()),y-(currentFont.height>>1));			
			drawOptionTitle(49,true,false);						
			drawOptionPair(4,6,true);						
			if((Canvas.keyPressed&64)!=0){
				goBack();                        
			}			
			if(((Canvas.keyPressed&65552)!=0)||((Canvas.keyPressed&32)!=0)){                        
				openOperatorUrl();
			}
			return;
		}
		openOperatorUrl();
	}
	
	/**
	 * Sets the global sound flag and calls playMusic on the first track: the two-argument form
	 * with -1 when sound is on, the one-argument form when it is off.
	 */
	static	final void	setMusicEnabled(boolean flag)            
	{	
		Canvas.soundOn=flag;				
		if(Canvas.soundOn){
			Canvas.playMusic(soundTracks[0],-1);
			return;
		}
		Canvas.playMusic(soundTracks[0]);
	}
	
	/**
	 * Changes only the flag and leaves the track alone.
	 */
	static	final void	setSoundFlag(boolean flag)            
	{
		Canvas.soundOn=flag;
	}
	
	/**
	 * Startup: a non-null app property turns on cheat mode, sound starts off, the sound players
	 * are created, saved progress is read, then fonts and shared sprites load and screen 1 starts
	 * the splash. Fonts are loaded here before any text is drawn.
	 */
	static	final void	init()            
	{
		if(MILEENTRY.midlet.getAppProperty("abcdedss")!=null){
			cheatMode=true;
		}
		Canvas.soundOn=false;
		loadImages();
		Canvas.loadUnlock(unlockCode);
		// Without a valid save the game starts from the first intro menu entry
		if(saveVersion!=780906){
			menuTable[8][0][2]=1;
		}
		fontSmall			=	Canvas.loadFont("/hkf1");
		fontLarge			=	Canvas.loadFont("/hkf2");
		fontTimer			=	Canvas.loadFont("/time");
		currentFont			=	fontSmall;
		flyingSprite		=	Canvas.loadSprite("/flying_big");
		logoSprite			=	Canvas.loadSprite("/hkp_logo");
		arrowSprite			=	Canvas.loadSprite("/arrow");
		menuBackground		=	Canvas.loadSprite("/menu_background_big");
		optionBackground	=	Canvas.loadSprite("/menu_optback");
		thumbsSprite		=	Canvas.loadSprite("/thumbs_big");
		beltsSprite			=	Canvas.loadSprite("/belts_big");
		lifeSprite			=	Canvas.loadSprite("/g1_life");
		splash1Sprite		=	Canvas.loadSprite("/splash1");
		splash2Sprite		=	Canvas.loadSprite("/splash2");
		menuBackground2		=	Canvas.loadSprite("/menu_background_big");
		cloudsSprite		=	Canvas.loadSprite("/clouds_big");
		// Track 0 is the one played as music; it is loaded here only if loadImages left it empty.
		if(soundTracks[0]==null){
			soundTracks[0]=Canvas.loadPlayer(GameTables.imagePaths[0]);
		}
		// -1 in savedMenuIndex means no entry was confirmed yet, so restoring such a menu falls
		// back to its default entry in updateMenu.
		for(int i=0;i<savedMenuIndex.length;i++){
			savedMenuIndex[i]=-1;
		}
		// setScreen(1) pushes the initial screen 0 onto the history and resets the splash phase.
		setScreen(1);
		resetMenuIndex();
	}
	
	/**
	 * Decodes unicode escapes and copies everything else as is. An escape needs all six characters
	 * present: a backslash followed by u and the hex digits 0041 becomes A, while a shorter tail
	 * is copied literally. Non-hex digits make Integer.parseInt throw NumberFormatException, which
	 * propagates to the caller.
	 */
	static	final String	unescape(String s)            
	{
		int i=0;			
		int j=s.length(); 		
		StringBuffer buffer = new StringBuffer();                         		                
		while(i<j)
		{
			char c;
			if((c=s.charAt(i))=='\\'&&(i+6)<=j&&s.charAt(i+1)=='u')
			{  	                     	
				buffer.append((char)Integer.parseInt(s.substring(i+2,i+6),16));
				i += 6;                                 
			}
			else
			{
				buffer.append(c);
				i++;
			}
		}		
		return buffer.toString();
	}
	
	/**
	 * Reads the operator settings from app properties; texts are looked up with the current
	 * language code and fall back to the gn suffix. Levels 1 and 2 need a URL, level 3 needs a
	 * logo or a message. Texts shorter than 4 characters count as missing and clear
	 * showOperatorMessage or showOperatorPrompt. initDone is set at the end in every case, which
	 * lets updateLanguageMenu leave its loading stage.
	 */
	static final synchronized void loadOperatorConfig()
	{                		      
		try{
			operatorMode=true;
			int langIndex=languageIndex;
			operatorLevel=0;	                	
			try{                    	
				// A missing or non-numeric property leaves level 0.
				operatorLevel = Integer.parseInt(MILEENTRY.midlet.getAppProperty("Operator-Mode"));				
			}	                	
			catch(Exception exception){			
			}	                	
			
			// Only levels 1–3 are valid; anything else turns operator mode off and skips the rest.
			if(operatorLevel<1||operatorLevel>3){
				operatorLevel=0;
				operatorMode=false;
			}	                	
			if(operatorMode){			
				operatorMenuText=MILEENTRY.midlet.getAppProperty("Operator-Menu-"+languageCodes[langIndex]);
				
				if(operatorMenuText==null){
					operatorMenuText=MILEENTRY.midlet.getAppProperty("Operator-Menu-gn");
				}
				
				// The label is decoded and upper-cased for the operator entry of menu 71.
				operatorMenuText=unescape(operatorMenuText).toUpperCase(); 	                    	    		 			
								
				try{                        
					operatorUrl=MILEENTRY.midlet.getAppProperty("Operator-URL-gn");                			                        	
				}  	     	                        	
				catch(Exception exception2){	                        
				}	                        				
				
				if(operatorUrl==null&&operatorLevel<3){
					operatorMode=false;                            	
				}				
				
				// Default logo file name, used when the property is absent.
				String logoName="gmg.png";
				String promptText=null;	                        				                      
				
				try{                                
					logoName=MILEENTRY.midlet.getAppProperty("Operator-Logo");
				}	                        	
				catch(Exception exception)
				{	                        	
				}	                        				
				if(logoName==null){
					logoName="gmg.png";
				}
				                                          		                        	 
				try{                                
					dialogText[48] = new String[]{MILEENTRY.midlet.getAppProperty("Operator-Message-"+languageCodes[langIndex])};
				}	                        	
				catch(Exception exception1){                      	
				}	                        				
				// Falls back to the generic message when the language one is absent or shorter
				// than 4 characters.
				if(dialogText[48][0]==null||dialogText[48][0].length()<4){
					try
					{
						dialogText[48] = new String[]{MILEENTRY.midlet.getAppProperty("Operator-Message-gn")};                            	
					}
					catch(Exception exception2)
					{
					}	                        		
				}	            
		                  
				if(dialogText[48][0]!=null&&dialogText[48][0].length()>=4){                            	
					// The URL, when there is one, is appended to the message before unescaping, so
					// escapes in it are decoded too.
					dialogText[48][0]=dialogText[48][0]+(operatorUrl==null?"":" "+operatorUrl);
					dialogText[48][0]=unescape(dialogText[48][0]).toUpperCase();                        		
					operatorMessage=dialogText[48][0];	                        		  				
				}	                        	
				else{                            	
					showOperatorMessage=false;
				}	                        				
				
				try{                                
					promptText=MILEENTRY.midlet.getAppProperty("Operator-Prompt-"+languageCodes[langIndex]);                			                                
					dialogText[49] = new String[]{promptText};                			                                
				}	                        	
				catch(Exception exception2){                      	
				}	                        				
				
				if(dialogText[49][0]==null||dialogText[49][0].length()<4){
					try{                            	
						promptText=MILEENTRY.midlet.getAppProperty("Operator-Prompt-gn");                			                    		                        
						dialogText[49] = new String[]{promptText};                			                                
					}                                                         		
					catch(Exception exception2){	                        		
					}	                        				
				}
				
				if(dialogText[49][0]!=null&&dialogText[49][0].length()>=4){                        	
					dialogText[49][0]=unescape(dialogText[49][0]).toUpperCase();		                    			
					operatorPrompt=dialogText[49][0];		                    	 		
				}	                    	
				else{                        	
					showOperatorPrompt=false;
				}	                    	
				
				try{				
					// The sprite name is the file name up to its first dot with a leading slash,
					// so logo.png loads /logo. A name without a dot makes substring throw, which
					// is caught and leaves no logo.
					operatorLogo=Canvas.loadSprite("/"+logoName.substring(0,logoName.indexOf(".")));			
				}	                	
				catch(Exception exception3){	                	
				}                					
				
				if(operatorLogo!=null){
					hasOperatorLogo=true;
				}												
				// Level 3 with neither a logo nor a message turns operator mode off.
				if(operatorLevel==3&&(hasOperatorLogo==false&&showOperatorMessage==false)){
					operatorMode=false;
				}								
			}                							
		}       	         	
		catch(Exception exception){	            	
			// A missing menu text or a malformed escape leaves the settings unread: operator mode is off.
			operatorMode=false;
		}		        	        	        
		
		initDone=true;			
	}
	
	/**
	 * Handles an external action code after calling playMusic on the first track with one
	 * argument. Code 1 on a screen that armed pendingConfirm opens menu screen 74 once and disarms
	 * it; code 2 forces a full redraw; other codes do nothing more.
	 */
	static	final void	handleAction(int i)            
	{
		try
		{
			Canvas.playMusic(soundTracks[0]);			
		}
		catch(Exception exception)
		{			
		}		
		switch(i)
		{			
			case 1: 				
				if(pendingConfirm)
				{                                                
					setScreen(74);                           						
					pendingConfirm=false;
					return;                                        
				}
				break;
				
			case 2: 				
				needsRedraw=true;                                    
				break;
		}
	}                
	
	/**
	 * Locks every level except the first; callers save afterwards.
	 */
	static	final void	resetUnlocks()            
	{			
		for(int i=0;i<unlockedLevels.length;i++){
			unlockedLevels[i]=false;
		}	                
		unlockedLevels[0]=true;
	}                
	
	/**
	 * Reads a string written by writeString: an int count, then that many UTF-16 chars. It is
	 * built in the shared Canvas.textBuffer, so any text held there is lost. A zero or negative
	 * count returns an empty string.
	 */
	static	final String	readString(DataInputStream datainputstream)
		throws IOException            
	{
		int i=datainputstream.readInt();		
		Canvas.textBuffer.setLength(0); 
		for(int j=0;j<i;j++){
			Canvas.textBuffer.append(datainputstream.readChar());
		}			                
		return Canvas.textBuffer.toString();
	}
	
	/**
	 * Writes the char count, then two bytes per char: ABC takes 4 + 6 = 10 bytes.
	 */
	static	final void	writeString(String s, DataOutputStream dataoutputstream)
		throws IOException            
	{		
		dataoutputstream.writeInt(s.length());	                
		dataoutputstream.writeChars(s);		                
	}
	
	/**
	 * Reads the save record in the exact order saveState writes it. A record whose leading int is
	 * not 780906 is ignored and the defaults stay, but saveVersion keeps the value read, which
	 * init checks. Array lengths are not stored, so resizing any of these arrays changes the
	 * record layout.
	 */
	static	final void	loadState(DataInputStream datainputstream)
		throws IOException            
	{		                        		
		saveVersion=datainputstream.readInt();		
		if(saveVersion!=780906)
		{
			return;
		}	                        		
		for(int i=0;i<unlockedLevels.length;i++){                
			unlockedLevels[i]=datainputstream.readBoolean();
		}                
		
		for(int j=0;j<levelCompleted.length;j++){                
			levelCompleted[j]=datainputstream.readBoolean();
		}                		
		for(int k=0;k<highScores.length;k++)
		{
			for(int k2=0;k2<highScores[k].length;k2++)
			{
				highScores[k][k2]=datainputstream.readInt();
			}
		}                
		for(int l=0;l<highScoreNames.length;l++)
		{
			for(int l2=0;l2<highScoreNames[l].length;l2++)
			{
				highScoreNames[l][l2]=readString(datainputstream);
			}
		}
		scaleMode=datainputstream.readInt();
	}                		                		
	
	/**
	 * Writes 780906, the five unlocked and five completed flags, the 5 × 3 scores, the 5 × 3 names
	 * and scaleMode; loadState reads the same sequence.
	 */
	static	final void	saveState(DataOutputStream dataoutputstream)
		throws IOException            
	{			
		dataoutputstream.writeInt(780906);		      
		for(int i=0;i<unlockedLevels.length;i++)
		{
			dataoutputstream.writeBoolean(unlockedLevels[i]);
		}		
		for(int j=0;j<levelCompleted.length;j++)
		{
			dataoutputstream.writeBoolean(levelCompleted[j]);
		}                		        
		for(int k=0;k<highScores.length;k++)
		{
			for(int k2=0;k2<highScores[k].length;k2++)
			{
				dataoutputstream.writeInt(highScores[k][k2]);
			}					
		}					
		for(int l=0;l<highScoreNames.length;l++)
		{
			for(int l2=0;l2<highScoreNames[l].length;l2++)
			{
				writeString(highScoreNames[l][l2],dataoutputstream);
			}					
		}                														                
		
		dataoutputstream.writeInt(scaleMode);
	}                		                		                		
	
	/**
	 * A plain reset to 0; setScreen sets -1 afterwards for menu screens so updateMenu picks the
	 * default entry.
	 */
	static	final void	resetMenuIndex()            
	{
		menuIndex=0;
	}
	
	/**
	 * Bottom option labels, text i on the left and j on the right; screen 78 shows only the right
	 * one.
	 */
	static	final void	drawOption(int i, int j)            
	{
		if(currentScreen!=70&&currentScreen!=71){
			if(currentScreen==78){
				drawOptionPair(-1,j,true);
				return;
			}
			drawOptionPair(i,j,false);
			return;
		}
		drawOptionPair(i,j,true);
	}
	
	/**
	 * Draws up to two buttons on the bottom edge, -1 meaning none. Both use half-width (text width
	 * + 8) / 2 of the wider label, so they match: a 40-pixel label gives 24, the left button spans
	 * x 0–48 with its text at 24 and the right spans 192–240 with its text at 216. Each button
	 * joins the left part and the right end of optionBackground.
	 */
	static	final void	drawOptionPair(int i, int j, boolean flag)            
	{
		int leftWidth=0;
		int rightWidth=0;
		Anchor.alignMode=1;
		Canvas.textBuffer.setLength(0);
		if(i!=-1){
			Canvas.textBuffer.append(textTable[i][0]);
			// Operator precedence makes this (width + 8) >> 1.
			leftWidth=Canvas.textWidth(currentFont)+8>>1;
		}
		if(j!=-1){
			Canvas.textBuffer.setLength(0);
			Canvas.textBuffer.append(textTable[j][0]);
			rightWidth=Canvas.textWidth(currentFont)+8>>1;
		}
		int width=leftWidth>rightWidth?leftWidth:rightWidth;
		if(i!=-1){
			Canvas.textBuffer.setLength(0);
			Canvas.textBuffer.append(textTable[i][0]);
			Canvas.drawSprite(optionBackground,0,320-optionBackground.height,width,optionBackground.height,0,0,0);
			Canvas.drawSprite(optionBackground,width,320-optionBackground.height,width,optionBackground.height,optionBackground.width-width,0,0);
			Canvas.drawText(currentFont,width,320-(optionBackground.height>>1)-(currentFont.height>>1));
		}
		if(j!=-1){
			Canvas.textBuffer.setLength(0);
			Canvas.textBuffer.append(textTable[j][0]);
			Canvas.drawSprite(optionBackground,240-2*width,320-optionBackground.height,width,optionBackground.height,0,0,0);
			Canvas.drawSprite(optionBackground,240-width,320-optionBackground.height,width,optionBackground.height,optionBackground.width-width,0,0);
			Canvas.drawText(currentFont,240-width,320-(optionBackground.height>>1)-(currentFont.height>>1));
		}
	}
	
	/**
	 * Runs a menu screen each frame: picks the selected entry, repaints background, current entry
	 * and option labels, applies the key masks for previous, next, confirm and back, animates the
	 * flying sprite, and adds the extra panel of screens 77 and 78.
	 */
	static	final void	updateMenu()            
	{		                                                                                                               
		// At operator level 3 the operator entry is hidden: with operatorMode off, index 6 of menu
		// 71 is skipped below.
		if(operatorLevel==3){
			operatorMode=false;
		}
		currentFont=fontSmall;		
		// After goBack, reselects the entry that was confirmed when this menu was left.
		if(restoreMenu){
			menuIndex=savedMenuIndex[currentMenu];
			restoreMenu=false;
			needsRedraw=true;
		}		
		// -1 means no selection yet: the default is the menu's first selectable entry, and on
		// sound screens 70, 82 and 83 it follows the current setting, entry 1 meaning on.
		if(menuIndex==-1){
			menuIndex=menuTable[currentMenu][0][2];			
			if((currentScreen==70)||(currentScreen==82)||(currentScreen==83)){
				menuIndex=Canvas.soundOn?1:0;
			}
			needsRedraw=true;                
		}		   		
		// Left label is text 4 unless this screen forbids confirming; leftOption also gates the
		// confirm mask below.
		int leftOption=4;		
		if(needsRedraw){            
			needsRedraw=false;                        			  		
			drawMenuBackground(true,true);			
			// Header row: title text id, screen number, first selectable index, last index or -1
			// for the final entry. Menu 71 has eight entries, so -1 gives 9 - 2 = 7.
			menuFirst=menuTable[currentMenu][0][2];
			menuLast=menuTable[currentMenu][0][3];
			if(menuLast==-1){
				menuLast=menuTable[currentMenu].length-2;
			}				
			if(currentMenu!=-1){
				// Only the selected entry is drawn, at bottomY; menuIndex i maps to row i+1
				// because row 0 is the header.
				for(int i=menuFirst;i<=menuLast;i++){
					if(i==menuIndex){
						drawText(menuTable[currentMenu][i+1][0],120,bottomY);
						// Arrows on both sides unless the menu has a single entry
						if(i!=menuFirst||i!=menuLast){
							Canvas.drawSprite(arrowSprite,(240-optionBackground.width>>1)+5,bottomY+(currentFont.height-arrowSprite.height>>1),arrowSprite.width>>1,arrowSprite.height,0,0,1);              
							Canvas.drawSprite(arrowSprite,(240-optionBackground.width>>1)+optionBackground.width-(arrowSprite.width>>1)-5,bottomY+(currentFont.height-arrowSprite.height>>1),arrowSprite.width>>1,arrowSprite.height,0,0,0);
						}
					}
				}			
			}		  	            
			
			// Right label: none on 70, text 117 on 71, text 6 elsewhere.
			int rightOption=-1;                
			if(currentScreen!=70){ 
				rightOption=currentScreen==71?117:6;
			}	                
			// Screens 82 and 83, and slot screen 77 on an incomplete slot, lose the left label,
			// which also disables confirm.
			if((currentScreen==82)||(currentScreen==83)||(currentScreen==77&&!levelCompleted[selectedSlot])){    
				leftOption=-1;
			}			
			drawOption(leftOption,rightOption);			                        
		}				
		// Previous-entry mask. On sound screens the setting follows the move: leaving entry 0
		// turns it on and leaving entry 1 turns it off, matching the two-entry menu's selection
		// after wrapping.
		if((Canvas.keyPressed&32772)!=0)            
		{
			if((currentScreen==70)||(currentScreen==82)||(currentScreen==83)){
				if(currentScreen==83){
					setMusicEnabled(menuIndex!=1);                    
				}                
				else{
					setSoundFlag(menuIndex!=1);
				}                               
			}                                		                                
			Canvas.keyPressed&= ~ 32772;				
			menuIndex--;                		                		                		                
			// Without operator mode, entry 6 of menu 71, the operator entry, is stepped over in
			// both directions.
			if(!operatorMode&&menuIndex==6&&currentScreen==71){	                        	
				menuIndex=5; 
			}				                		
			if(menuIndex<menuFirst){                 	
				menuIndex=menuLast;                  
			}                		
			needsRedraw=true;
		}                         		
		else if((Canvas.keyPressed&131080)!=0)            
		{                		
			if((currentScreen==70)||(currentScreen==82)||(currentScreen==83)){
				if(currentScreen==83){
					setMusicEnabled(menuIndex!=1);	                    	
				}	                    	
				else{
					setSoundFlag(menuIndex!=1); 
				}                               	      	                    	
			}                		                		
			Canvas.keyPressed&= ~ 131080;			
			menuIndex++;			                		
			if(!operatorMode&&menuIndex==6&&currentScreen==71){
				menuIndex=7;                     	        
			}                                                                         			
			if(menuIndex>menuLast){                        	
				menuIndex=menuFirst;                       
			}				
			needsRedraw=true;                       
		}                        		
		else if((Canvas.keyPressed&65584)!=0)            
		{			
			// Confirm stores the entry in savedMenuIndex for goBack and opens its target screen; a
			// target of 0 makes setScreen go back.
			if((currentScreen!=78)&&(leftOption>=0)){                    
				Canvas.keyPressed&= ~ 65584;				
				savedMenuIndex[currentMenu]=menuIndex;	                                        			
				int nScreen                =menuTable[currentMenu][menuIndex+1][1];	                                       		                		                       
				// While menu 79 is limited to its second entry (no valid save), that entry opens
				// screen 80 instead of its listed target 37.
				if((nScreen==37)&&(menuTable[8][0][2]==1)){		                    
					nScreen=80;
				}							
				setScreen(nScreen);                                               	                        		                    	    		                    	    		                                            	                                	  	                        		                    	    
				// setScreen may have changed currentScreen: arriving on 74 disarms pendingConfirm,
				// arriving on 0 arms it.
				if(currentScreen==74){
					pendingConfirm=false;
				}                                
				if(currentScreen==0){
					pendingConfirm=true;
				}                                             		                		                    				
			}
		}               			                		               		
		else if((Canvas.keyPressed&64)!=0)            
		{                		
			Canvas.keyPressed&= ~ 64;			
			goBack();                		                		
		}                		
		
		Canvas.textBuffer.setLength(0);		                		
		// Flying sprite: after 3000 ms idle a flight starts beyond one edge at a random height
		// between 10 and bottomY minus the sprite height, ends beyond the other edge at another
		// random height, and moves through steps 0–20, one per 50 ms or more. drawMenuBackground
		// places it step/20 of the way.
		if(!flyingActive){                    
			if(flyStartTime==-1L){
				flyStartTime=System.currentTimeMillis();
			}                   
			flyNow=System.currentTimeMillis();                    
			if((flyNow- flyStartTime)>3000L){                        
				flyStartTime   =-1L;
				flyingActive   =true;
				flyStartX=- flyingSprite.width;
				// randomInt throws for a bound of 0 or less, so the sprite must be shorter than
				// bottomY - 10 pixels.
				flyStartY=10+randomInt(bottomY-10-flyingSprite.height);                        
				flyEndX=240+flyingSprite.width;
				flyEndY=10+randomInt(bottomY-10-flyingSprite.height);                        
				flyStep=0;
				flyFrameStart=-1L;
				// Swapping start and end x makes this flight run the other way; each finished
				// flight flips flyingDirection.
				if(!flyingDirection){
					int i=flyStartX;
					flyStartX=flyEndX;                          	
					flyEndX     =i;
				}	                        				
			}                		                		       			                		
		}                		                		
		else{                    
			if(flyFrameStart==-1L){
				flyFrameStart=System.currentTimeMillis();
			}                		                  				
			flyFrameNow=System.currentTimeMillis();                		                						
			if((flyFrameNow- flyFrameStart)>50L){                        
				flyFrameStart  =System.currentTimeMillis();
				flyStep++;                        				
				if(flyStep>20){                		                                      			                		                                
					flyStep=0;                        
					flyingActive=false; 			                		    				
					flyStartTime=-1L;                          			                		                                            			                		    				                        	
					flyingDirection=!flyingDirection;
				}	                                    			                		               		                    
			}                		                		                		              		
		}
		
		// The menu repaints fully every frame so the flying sprite is redrawn over a clean
		// background.
		needsRedraw=true;      		                										      		                               		        	        	
		if(currentScreen==78){                                
			// Screen 78 shows the high scores of the highlighted slot in a panel; an out-of-range
			// menuIndex falls back to slot 0.
			int titleY    = 279-(optionBackground.height-currentFont.height>>1);			                               
			int bottom    = 320-optionBackground.height-2;		                        
			int top       = 6+optionBackground.height;		                        
			int height    = bottom-top;
			drawPanel(getMenuMargin(),top,0,top+height-titleY+1);       			                                                                

			int slotIndex=menuIndex;                        
			if(slotIndex<0||slotIndex>=levelButtonIds.length){
				slotIndex=0;
			}	                                    
			drawSlotScores(120,top,slotIndex);			                                		                      	                              				                             				
			return;
		}
		// Slot screen 77: two title lines of the highlighted slot, the belt frame and text for
		// scaleMode, the multiplier when above 1, then text 71 for a completed slot or 52
		// otherwise. selectedSlot set here is what case 38 starts.
		if(currentScreen==77){                                
			int height=320-(bottomY+currentFont.height);			                                
			int menuY=getRowHeight();                        			                        			                                				
			drawPanel(getMenuMargin(),menuY,0,height);
			int slotIndex=menuIndex;			                        
			if(slotIndex<0||slotIndex>=levelButtonIds.length){
				slotIndex=0;
			}	                                                                              		                        			                                
			selectedSlot=slotIndex;                                                                 			                                       	                         
			int y=menuY+currentFont.height;                        
			Anchor.alignMode=1;			               
			drawText(levelButtonIds[slotIndex],120,y);			                                
			y+=currentFont.height;			                                
			drawText(levelButtonIds[slotIndex]+1,120,y);                        
			y+=currentFont.height;			                        
			y+=currentFont.height;
			// The belts sprite holds four frames stacked vertically; frame scaleMode is cut out by
			// its source y offset.
			Canvas.drawSprite(beltsSprite,240-beltsSprite.width>>1,y,beltsSprite.width,beltsSprite.height/4,0,scaleMode*(beltsSprite.height/4),0);		                                             			                        
			y+=(beltsSprite.height/4);			                        
			y+=currentFont.height;			                        
			drawText(112+scaleMode,120,y); 			
			// The suffix matches scale(): scaleMode 2 appends 1.5 to text 116, and scaleMode 0
			// prints no multiplier line.
			String text=textTable[116][0];			                        
			if(scaleMode==1){                                         			
				text=text+"1.25";
			}			                        
			if(scaleMode==2){                                         			
				text=text+"1.5";
			}			                        
			if(scaleMode==3){                                         			
				text=text+"2";
			}   
			if(scaleMode>0)                            
			{                                		
				y+=currentFont.height;		                            	            
				Canvas.textBuffer.setLength(0);			                     					                
				Canvas.textBuffer.append(text);		                                 
				Canvas.drawText(currentFont,120,y);                                		                		                		                            	            	     				                                 
			}            			                                           			                         			                                               
			y+=currentFont.height;			               
			y+=currentFont.height;			                                
			if(levelCompleted[slotIndex]){
				drawText(71,120,y);  
				return;
			}	                        
			drawText(52,120,y); 
		}
	}    	
	
	/**
	 * Draws two title lines for slot index, then each rank as name, space and score, two font
	 * heights apart: with top T and font height h the three ranks land at T+5h, T+7h and T+9h.
	 */
	static	final void	drawSlotScores(int x, int top, int index)
	{	        
		int y=top+currentFont.height;        	
		Anchor.alignMode=1;		             
		drawText(levelButtonIds[index],x,y);		                 
		y+=currentFont.height;		               
		drawText(levelButtonIds[index]+1,x,y);        
		y+=currentFont.height;		        	           
		for(int rank=0;rank<highScores[index].length;rank++){            
			y+=currentFont.height;                             
			y+=currentFont.height;                            
			Canvas.textBuffer.setLength(0);                
			Canvas.textBuffer.append(highScoreNames[index][rank]);                
			Canvas.textBuffer.append(" ");                
			Canvas.textBuffer.append(highScores[index][rank]);                        	     
			Canvas.drawText(currentFont,x,y);                
		}       	            	        
	}
	
	/**
	 * Text screens 100 and up: on redraw repaints the frame, the title from optionTable and a back
	 * label, then runs the text engine on dialog block pendingOption. drawDialog measures scroll
	 * positions first; drawOptionTitle draws and scrolls. Back is accepted only once measuring has
	 * finished and skipDrawing is cleared.
	 */
	static	final void	drawInfoScreen()            
	{
		if(needsRedraw){
			currentFont=fontSmall;
			drawMenuBackground(false,false);
			Anchor.alignMode=1;
			drawText(optionTable[pendingOption][0],120,8);
			drawOptionPair(-1,6,true);
		}
		int margin=getMenuMargin();
		int bottom=320-optionBackground.height-2;
		int top=6+optionBackground.height;
		drawDialog(dialogText,pendingOption,top+2,240-2*margin,bottom-top-(currentFont.height>>1));
		drawOptionTitle(pendingOption,true,false);
		if(!skipDrawing&&(Canvas.keyPressed&64)!=0){
			goBack();
		}
	}
	
	/**
	 * Opens screen i in place of the current one: setScreen pushes the current screen and lowering
	 * the depth again drops it. With history A and current B, showScreen(C) goes back to A; at
	 * depth 0 the pushed entry is kept.
	 */
	static	final void	showScreen(int i)            
	{		
		setScreen(i);		
		if(historyDepth>0){
			historyDepth--;
		}		
	}	                           		                		                		
	
	/**
	 * Switches to screen i and keeps the history: the current screen is pushed, or, while goBack
	 * sets replayingBack, the depth drops instead. Then per range: 100 and up find their
	 * optionTable row, 70–99 find their menu and set menuIndex to -1, and 71 also empties the
	 * history.
	 */
	static	final void	setScreen(int i)            
	{
		// Screen 63 shows operator blocks 48 and 49, refilled from the copies loadOperatorConfig
		// kept.
		if(i==63){
			resetTextState();
			dialogText[48]=new String[]{operatorMessage};
			dialogText[49]=new String[]{operatorPrompt};
		}
		needsRedraw=true;
		// Screen 0 means go back; nothing is pushed.
		if(i==0){
			goBack();
			return;                
		}		                
		// transitioning stays true only for screens below 70 other than 1 and 10.
		transitioning=true;		                
		switch(i){
			case 1: 				
				transitioning=false;
				attractPhase=0;
				attractStart=-1L;                    
				break;                                   			
		}		                	        
		if(replayingBack){
			historyDepth--;
		}                              	                          
		else{
			historyDepth++;                    						                      			
			screenHistory[historyDepth]=currentScreen;						
		}		                
		currentScreen=i;	        
		if(currentScreen>=100){                
			transitioning=false;
			resetTextState();                    
			pendingOption=findOptionIndex(currentScreen);                                            		                
			return;
		}
		if(currentScreen>=70){
			transitioning = false;
			resetMenuIndex();	              
			// Entering menu 71 calls playMusic with -1 the first time only and empties the
			// history, so earlier screens cannot be reached with back; goBack sends 71 to 72.
			if(currentScreen==71){
				if(!introPlayed){
					Canvas.playMusic(soundTracks[0],-1);					
					introPlayed=true;
				}				
				historyDepth=-1;
			}                                                  
			// The menu is found by the screen number in its header; when none matches, currentMenu
			// keeps its old value.
			for(int j=0;j<menuTable.length;j++){
				if(menuTable[j][0][1]==currentScreen){
					currentMenu=j;
					break;
				}                        
			}				
			menuIndex=-1;
			return;
		}                
		if(currentScreen==10){
			transitioning=false;
			resetTextState();
		}
	}	        
	
	/**
	 * Returns to the previous screen; menu 71 has no history, so back from it opens 72. Landing on
	 * a menu screen restores its last confirmed entry and disarms pendingConfirm.
	 */
	static	final void	goBack()            
	{		
		if(currentScreen==71){
			setScreen(72);                
			return;
		}                		      
		replayingBack=true;
		// replayingBack makes setScreen pop instead of push, so the depth drops by one.
		setScreen(screenHistory[historyDepth]); 
		replayingBack=false;
		if(currentScreen>=70 && currentScreen<100){ 
			pendingConfirm=false;
			restoreMenu=true;                
		}                		
	}                		
			
	/**
	 * Row of optionTable whose screen column equals i, or -1 when none does.
	 */
	static	final int	findOptionIndex(int i)            
	{
		for(int j=0;j<optionTable.length;j++)
		{
			if(optionTable[j][1]==i)
			{
				return j;
			}
		}		
		return -1;
	}	                		                                                                                                                                                                                    
		
	/**
	 * Loads a text resource into blocks of lines, each byte becoming one char of the same value.
	 * Lines end at LF with CR ignored; a '|' closes the current block and drops any text since the
	 * last LF; a block with no lines is not added. A LF B LF | C gives the blocks {A, B} and {C}.
	 * If reading throws, as comes back unchanged.
	 */
	static	final String[][]	loadTextTable(String as[][], String s)   
	{
		System.gc();                     		
		StringBuffer stringbuffer = new StringBuffer();                
		Vector blocks = null;
		Vector lines = null;                
		
		InputStream inputstream   = Canvas.openResource(s);		
		try
		{              
			int j;
			// Lines end with LF (CR ignored), blocks are separated by '|'
			while((j=inputstream.read())!=-1)
			{
				if(j==13){}
				else if(j==10)
				{
					if(lines==null){
						lines=new Vector();
					}                    
					lines.addElement(stringbuffer.toString());			                    
					stringbuffer.setLength(0);                                                                                
				}
				else if(j==124)
				{
					stringbuffer.setLength(0);                                   
					if(lines!=null && lines.size()>0)
					{
						String block[] = new String[lines.size()];
						lines.copyInto(block);
						lines.setSize(0);                        
						if(blocks==null){
							blocks=new Vector(50);
						}                        
						blocks.addElement(block);                        
					}
				}
				else
				{
					stringbuffer.append((char)j);
				}
			}			        
			// Text after the last LF always becomes a final line and block, even when empty. So
			// blocks is never null here, and a file ending in LF gets an extra empty line in its
			// last block.
			if(lines==null){
				lines=new Vector();
			}			
			lines.addElement(stringbuffer.toString());			
			stringbuffer.setLength(0);			               
			if(lines!=null && lines.size()>0)
			{
				String block[] = new String[lines.size()];
				lines.copyInto(block);
				lines.setSize(0);                        
				if(blocks==null){
					blocks=new Vector(50);
				}                        
				blocks.addElement(block);                        
			}			
			inputstream.close();			
			as = new String[blocks.size()][];
			blocks.copyInto(as);
		}
		catch(Exception exception){
		}		
		return as;                
	}                		                		
	
	/**
	 * 16.16 fixed-point division: i shifted left 32, divided, then shifted right 16, giving (i <<
	 * 16) / j with a wide intermediate. fixedDivide(61440, 25600) is 157286, about 2.4 × 65536. A
	 * zero on either side returns 0, which also avoids dividing by zero.
	 */
	public static	final int	fixedDivide(int i, int j)            
	{		
		if((i!=0)&&(j!=0)){
			long l = ((long) i) << 32;
			
			l /= (long)j;
			
			l = l >> 16;
			
			return (int) l;
		} 
		else{
			return 0;
		}
	}                		                		
	
	/**
	 * 16.16 fixed-point product in a long, shifted back by 16: fixedMultiply(131072, 98304), 2.0 ×
	 * 1.5, gives 196608, which is 3.0. The int cast keeps only the low 32 bits of larger results.
	 */
	public static	final int	fixedMultiply(int i, int j)            
	{		
		long l = (long)i *(long)j;                
		l = l >> 16;               
		return (int) l;            
	}                		                		
	
	/**
	 * Draws the bars for screens 8 and 9 with the default colours.
	 */
	static	final void	drawStatusBars()            
	{
		drawBars(false);
	}
	
	/**
	 * Draws a centred bar of width 2.4 × pulseValue in the top 3 rows, colours swapped by flag.
	 * pulseValue 100 gives width 239 starting at x 1; 50 gives 119 at x 61. On screen 9 the whole
	 * strip is filled with the other colour first.
	 */
	static	final void	drawBars(boolean flag)            
	{
		int i=flag?-9857609:-3072;
		int j=flag?-3072:-9857609;		
		int l=fixedMultiply(fixedDivide(61440,25600),pulseValue<<8)>>8;		
		int k=120-(l>>1);		
		if(currentScreen==9){
			Canvas.fillRect(0,0,240,3,j);
		}		
		Canvas.fillRect(k,0,l,3,i);
	}
	
	/**
	 * Returns the dialog cursor to the first line and position, requests a redraw and turns
	 * measuring on, so the next drawDialogCore call measures the text again before it is shown.
	 */
	static	final void	resetTextState()            
	{
		textLine		=	0;
		textOffset		=	0;
		lineCount		=	0;
		lastLine		=	0;
		lineStart		=	0;
		needsRedraw		=	true;
		measuring		=	true;
		pageIndex		=	0;
		skipDrawing		=	false;
	}
	
	/**
	 * Finds where the rows of line s begin when wrapped to width j, one row per pass: each pass
	 * measures from the offset the previous one reported in lineCount. It stops when no further
	 * row is found or the next start reaches limit i (-1 for none), returning the last start
	 * reached. With rows at 0, 18 and 37 and limit 30 it returns 18.
	 */
	static	final int	countPages(String s, int i, int j)            
	{		
		measuring=true;
		int k=0;
		lineCount=0;
		while(i==-1||lineCount<i){            	
			k=lineCount;
			firstLine=true;
			countingPages=true;			
			drawTextLine(s,k,currentFont,0,j,0,-1);
			if(lineCount<=k){
				break;
			}
		} 		
		countingPages=false;
		measuring=false;		
		return k;
	}
	
	static	final int	drawTextLine(String s, int i, Anchor font, int j, int k,
	                                     int l, int i1)            
	{
		return drawTextWrapped(s,i,font,j,k,l,i1,-1);
	}
	
	/**
	 * Word-wraps s into rows no wider than k, centring each and moving y (j) down by font height
	 * plus l; i is the start offset, used only on a view's first line. Draws only when neither
	 * measuring nor skipDrawing is set. Returns the height used and stops after i1 rows unless
	 * counting pages. On the first wrap of a first line it stores the second row's start in
	 * lineCount; finishing the block's last line sets textOverflow.
	 */
	static	final int	drawTextWrapped(String s, int i, Anchor font, int j, int k,
	                                        int l, int i1, int j1)            
	{		
		Anchor.alignMode=0;		                
		Canvas.textBuffer.setLength(0);                
		Canvas.textBuffer.append(s);		                
		// Later lines of a view always start at offset 0.
		if(!firstLine){
			i=0;
		}
		// The whole text fits on one line
		if(Canvas.textWidth(font)<=k){
			// Centres by hand: x = (240 - width) >> 1, since precedence does the subtraction
			// first.
			int x=240-Canvas.textWidth(font)>>1;			
			if(!measuring&&!skipDrawing){
				Canvas.drawText(font,x,j);
			}
			Canvas.textBuffer.setLength(0);                    
			if(lastPage){
				textOverflow=true;
			}
			return font.height+l;
		}				
		Canvas.textBuffer.setLength(0);		
		int lines=0;		
		int height=font.height+l;                
		int wordEnd=i;		
		int rowStart=i;		
		int wordStart=i;
		for(int n=i;n<s.length();n++){            
			// Word boundaries are tracked only while the row still fits: wordEnd is the last char
			// before a space, wordStart the first after one.
			if(n>0&&Canvas.textWidth(font)<=k){
				if(s.charAt(n)==' '){
					if(s.charAt(n-1)!=' '){
						wordEnd=n-1;
					}
				}
				else if(s.charAt(n-1)==' ')
				{                                                                                                                      
					wordStart=n;
				}
			}            
			Canvas.textBuffer.append(s.charAt(n));            
			// On overflow the row is cut back to its last whole word. With room for 10 chars,
			// HELLO BIG WORLD overflows at W, index 10, draws HELLO BIG (offsets 0–8) and starts
			// the next row at 10.
			if(Canvas.textWidth(font)>k)                    
			{                        				
				// A single word longer than the line is cut where it overflows
				if(rowStart==wordStart){                        
					// A row holding a single word is cut where the overflow happened.
					wordEnd=n-1;
					wordStart=n;
				}                                              
				Canvas.textBuffer.setLength(1+wordEnd-rowStart);                
				int x=240-Canvas.textWidth(font)>>1;				
				if(!measuring&&!skipDrawing){
					Canvas.drawText(font,x,j);
				}                                
				Canvas.textBuffer.setLength(0);				
				// Overflow on a space: the next row starts after it, or on the last char when the
				// space ends the text.
				if(s.charAt(n)==' '){
					if(n>=s.length()-1){
						wordStart=s.length()-1;
					}
					else{
						wordStart=n+1;
					}
				}
				if((lines==0)&&firstLine){
					lineCount=wordStart;
				}				
				lines++;								
				height+=font.height+l;                                                     
				// Row budget reached: returns without drawing the rest and without setting
				// textOverflow, so the line counts as continuing.
				if(!countingPages&&(lines>=i1)){
					return height;
				}
				rowStart=wordStart;
				wordEnd=wordStart;
				// n is set to wordStart - 1 because the loop increments it; the next row is
				// rebuilt from wordStart.
				n=wordStart;
				n--;				
				j+=font.height+l;
			}
		}
		
		// No wrap on a view's first line: the stored start offset is cleared.
		if((height==(font.height+l))&&firstLine){
			textOffset	=	0;
		}				
		int x=240-Canvas.textWidth(font)>>1;		
		if(!measuring&&!skipDrawing){			
			Canvas.drawText(font,x,j);
		}				                
		if(lastPage){
			textOverflow=true;
		}		
		return height;
	}
	
	/**
	 * Measures, then shows dialog block i in the box at y j, width k and height l, with the
	 * default bar colours.
	 */
	static	final void	drawDialog(String as[][], int i, int j, int k, int l)            
	{
		drawDialogCore(as,i,j,k,l,-1,false);
	}
	
	/**
	 * As drawDialog, with the bar colours swapped when flag is set.
	 */
	static	final void	drawDialogWrap(String as[][], int i, int j, int k, int l, boolean flag)            
	{		
		drawDialogCore(as,i,j,k,l,-1,flag);
	}
	
	/**
	 * Two phases driven by measuring. While measuring, each call steps once through paginateDialog
	 * with drawing blocked, recording a scroll position, and shows a bar pulsing 0–100 in steps of
	 * 10; currentScreen is set to 8 or 9 only for drawBars and restored before returning. At the
	 * end of the text pageCount is set, the cursor reset and measuring turned off. The next call
	 * clears skipDrawing so drawOptionFull can show the text.
	 */
	static	final void	drawDialogCore(String as[][], int i, int j, int k, int l,
	                                       int i1, boolean flag)            
	{
		hasPageState=true;		        
		if(measuring){                                           
			int savedScreen=currentScreen;                        
			// First measuring call only; skipDrawing set here marks later calls as continuing the
			// same measurement.
			if(!skipDrawing){
				pulseValue=0;
				textOverflow=false;
				pageCount=0;
				resetTextState();
				skipDrawing=true; 
				pulseStep=10;                                                                                                
				currentScreen=8;
			}                        				
			// Measure page by page while showing the progress bar
			if(!textOverflow){                         
				drawDialogTop(as,i,j,k,l);				
				if(pulseValue>0){
					currentScreen=9;                                                                            
				}
				Canvas.setClip(0,0,240,320,0,0);				
				drawBars(flag);
				Canvas.setClip(0,0,0,0,0,0);				
				if(pulseValue>=100){                                           
					pulseStep=-10;
				}				
				if(pulseValue<=0){
					pulseStep=10;
				}				
				pulseValue+=pulseStep;
				currentScreen=savedScreen;				
				return;
			}                         
			currentScreen=savedScreen; 
			// pageIndex counts the steps taken, so pageIndex + 1 positions were recorded.
			pageCount=pageIndex+1;
			resetTextState(); 
			skipDrawing=true;
			measuring=false;			
			needsRedraw=true;
			pendingRedraw=true;
			Canvas.setClip(0,0,240,320,0,0);
			return;
		}
		// A freshly measured text gets one full redraw before its first visible frame.
		if(skipDrawing){
			needsRedraw=true;
		}			
		skipDrawing=false;			
	}
	
	/**
	 * paginateDialog with no row limit.
	 */
	static	final void	drawDialogTop(String as[][], int i, int j, int k, int l)            
	{		                         
		paginateDialog(as,i,j,k,l,-1);		                
	}
	
	/**
	 * Handles one frame of a scrolling dialog. The view holds l / font height rows: l 200 with
	 * height 16 gives 12. On redraw it draws lines from textLine, the first from textOffset, until
	 * the box is full or the last line ends. Then the view moves one step: back restores a
	 * recorded position, forward moves to the next recorded one, and while measuring the cursor
	 * advances one row and counts a step.
	 */
	static	final void	paginateDialog(String as[][], int i, int j, int k, int l,
	                                       int i1)            
	{		
		linesPerPage=l/currentFont.height;	       
		int j1=0;                	           
		// With suppressText, set by drawOptionFull's flag1, the first view is drawn every call
		// without measuring or scrolling.
		if(suppressText){                               	
			resetTextState();				
			measuring=false;
		}			 	 
		if(needsRedraw){				// Draw the current page 			
			// While measuring, the start of each scroll position is recorded so it can be jumped
			// to later; pageStates has room for 200.
			if(measuring&&hasPageState)
			{                        		
				pageStates[pageIndex][0]=textLine;
				pageStates[pageIndex][1]=textOffset;
			}			                                    
			if((!hasPageState)&&textOverflow){
				textOffset=lastLine;           
			}
			
			needsRedraw=false;
			textOverflow=false;
			lineCount=0;
			// lastLine and lineStart keep this position's start so it can be restored when no key
			// moves the view.
			lastLine=textOffset;
			lineStart=textLine;
			lineIndex=0;
			while(lineIndex<linesPerPage)
			{            
				firstLine=lineIndex==0;
				// lastPage tells drawTextWrapped that this is the block's final line, so finishing
				// it sets textOverflow.
				lastPage=((textLine+lineIndex)>=as[i].length-1);                        					                    
				// Each line gets the rows still free: linesPerPage minus the j1 pixels used so far
				// divided by the font height.
				int l1=drawTextWrapped(as[i][textLine+lineIndex],lineIndex==0?textOffset:0,currentFont,j+j1,k,0,linesPerPage-(j1/currentFont.height),i1);                    					
				if(textOverflow){						
					break;
				}	                  
				j1+=l1;					
				// When the first line wraps, textOffset moves to its second row, where the next
				// scroll step starts.
				if((lineIndex==0)&&(l1>currentFont.height)){
					textOffset=lineCount;
				}					
				if((j1+currentFont.height)>=l){                    	
					break;
				}
				lineIndex++;
			}
		}
		
		textBottom=j+j1+currentFont.height;			
		if(suppressText){
			return;
		}
		
		// At the end of the text the forward bits are cleared from keyHeld so the view cannot move
		// past it.
		if(textOverflow){
			Canvas.keyHeld&= ~2; 
			Canvas.keyHeld&= ~524288; 
		}			                                          				
		// No forward key held: a back key steps to the previous position; otherwise the cursor
		// returns to this position's start, undoing the move made while drawing.
		if(((Canvas.keyHeld&524290)==0)&&!measuring){				
			if((Canvas.keyHeld&8193)!=0){
				needsRedraw=false;					                
				if(pageIndex>0){                        	
					needsRedraw=true;
					pageIndex--;
					if(hasPageState){
						textLine=pageStates[pageIndex][0];
						textOffset=pageStates[pageIndex][1];
						return;
					}				
					// Without recorded positions the previous start is recomputed by
					// advanceDialog.
					advanceCount=0;
					advanceDialog(as,0,i,k);
					textOverflow=false;
					return;
				}
			}
			else{
				textLine=lineStart;
				textOffset=lastLine;				 
			}
		}
		else if(!measuring&&hasPageState)
		{                        	
			// Forward after measuring goes at most to the last recorded position, pageCount - 1.
			if(pageIndex<=(pageCount-2)){
				pageIndex++;
				textLine=pageStates[pageIndex][0];
				textOffset=pageStates[pageIndex][1];                    	
				needsRedraw=true;
				return;
			}
		}
		else if(!textOverflow){				// go forward     
			needsRedraw=true;				
			// Measuring step: if the first line did not wrap, move to the next line; a step counts
			// only when the cursor moved.
			if(lineCount==0){
				textLine++;
				textOffset=0;
			}				
			if(((textOffset!=lastLine)||(textLine!=lineStart))){
				pageIndex++;
				return;
			}		
		}
	}
	
	/**
	 * Full width of line textLine of block i in currentFont, measured in the shared text buffer.
	 */
	static	final int	measureDialogLine(String as[][], int i)            
	{
		Canvas.textBuffer.setLength(0);		
		Canvas.textBuffer.append(as[i][textLine]);		
		int j=Canvas.textWidth(currentFont);		
		Canvas.textBuffer.setLength(0);		
		return j;
	}
	
	/**
	 * Moves the cursor back one row when no positions are recorded. Mode 0 picks: a line that
	 * fits, or one already at its start (lastLine 0), goes to the previous line via mode 1;
	 * otherwise mode 2 backs up within the line. Mode 1 steps back a line and starts at 0 if it
	 * fits, else at its last row through mode 2 with no limit. Mode 2 asks countPages for the row
	 * start before lastLine.
	 */
	static	final void	advanceDialog(String as[][], int i, int j, int k)            
	{              
		advanceCount++;		
		if(i==0){			
			int l=measureDialogLine(as,j);			
			if(l<=k){
				advanceDialog(as,1,j,k);            	
			}            
			else if(lastLine!=0){
				advanceDialog(as,2,j,k);            	
				return;
			}
			else{
				advanceDialog(as,1,j,k);
			}
		}		         
		
		if(i==1){
			textLine--;			
			int l=measureDialogLine(as,j);			
			if(l<k){
				textOffset=0;
			}            
			else{
				lastLine=-1;
				advanceDialog(as,2,j,k);
			}
		}           		
		if(i==2)
		{
			textOffset=countPages(as[j][textLine],lastLine,k);
		}
	}
	
	/**
	 * Uniform int in 0..i-1 with the algorithm of java.util.Random.nextInt: a power of two takes
	 * the top bits, so 8 gives the top 3 of 31 bits. Other bounds take the draw modulo i and retry
	 * when it fell in the last incomplete range, which shows as the sum going negative.
	 */
	static	final int	randomInt(int i)            
	{
		if(i<=0){
			throw new IllegalArgumentException("n must be positive");
		}		
		if((i&(-i))==i){
			return (int)((long)i*nextRandom(31)>>31);
		}		
		int k;
		// Reject values from the incomplete last range to keep the distribution even
		while((k=nextRandom(31))-(k=k%i)+(i-1)<0){                	
		}		                                	
		return k;
	}
	
	/**
	 * 48-bit linear congruential step with the multiplier, addend and mask of java.util.Random,
	 * returning the top i bits of the new seed. The seed is the time value set in update, used
	 * without further mixing.
	 */
	static	final int	nextRandom(int i)            
	{		
		randomSeed=randomSeed*25214903917L+11L&281474976710655L;			        
		return (int)(randomSeed>>>48-i);
	}
	
	/**
	 * Integer square root for i of 0 and up: the top bits of i index GameTables.sqrtTable, the
	 * entry is shifted to the scale of that range, refined by Newton steps (k + 1 + i/k) >> 1, two
	 * from 2^24, one from 2^16 and none below, and closestRoot settles the last unit. Negative
	 * input returns -1.
	 */
	static	final int	sqrtApprox(int i)            
	{
		if(i>=65536){		
			if(i>=16777216){
				int k;			
				if(i>=268435456){                        
					if(i>=1073741824){
						k=GameTables.sqrtTable[i >> 24] << 8;
					}
					else{
						k=GameTables.sqrtTable[i >> 22] << 7;
					}	
				}
				else if(i>=67108864){
					k=GameTables.sqrtTable[i >> 20] << 6;
				}			
				else{                    
					k=GameTables.sqrtTable[i >> 18] << 5;
				}
				k=k + 1 + i/k >> 1;
				return closestRoot(i,k + 1 + i/k >> 1);
			}
			int k;
			if(i>=1048576){
				if(i>=4194304){
					k=GameTables.sqrtTable[i >> 16] << 4;
				}
				else{
					k=GameTables.sqrtTable[i >> 14] << 3;
				}
			}
			else if(i>=262144){
				k=GameTables.sqrtTable[i >> 12] << 2;
			}
			else{
				k=GameTables.sqrtTable[i >> 10] << 1;
			}
			return closestRoot(i,k + 1 + i/k >> 1);
		}		
		if(i>=256){			
			int j1;			
			if(i>=4096){
				if(i>=16384){
					j1=GameTables.sqrtTable[i >> 8] + 1;
				}
				else{				
					j1=(GameTables.sqrtTable[i >> 6] >> 1) + 1;
				}
			}
			else if(i>=1024){			
				j1=(GameTables.sqrtTable[i >> 4] >> 2) + 1;
			}
			else{			
				j1=(GameTables.sqrtTable[i >> 2] >> 3) + 1;
			}			
			return closestRoot(i,j1);
		}		
		if(i>=0){                   
			return closestRoot(i,GameTables.sqrtTable[i] >> 4);
		}	
		return -1;
	}
	
	// Picks whichever of root-1, root and root+1 has the square closest to value
	private static	int	closestRoot(int value, int root)            
	{
		// Uses (r±1)² = r² ± 2r + 1, so no further squares are computed. For value 50 and root 8:
		// 64 is 14 off, 49 is 1 off and 81 is 31 off, giving 7. A tie with root keeps root; a tie
		// between the neighbours picks root-1.
		int square=root*root;
		int diff=square-value;
		if(diff<0){
			diff=-diff;
		}
		int twice=root<<1;
		int diffBelow=value-square+twice-1;
		if(diffBelow<0){
			diffBelow=-diffBelow;
		}
		int diffAbove=square+twice+1-value;
		if(diff>diffBelow){
			if(diffBelow>diffAbove){
				root++;
				return root;
			}
			root--;
			return root;
		}
		if(diff>diffAbove){
			root++;
			return root;
		}
		return root;
	}
	
	/**
	 * Paints the menu frame: fill, centred background (position kept in bgX and bgY), flying
	 * sprite, a five-line border in the frame colours, then the logo on screens 70 and 71 or a
	 * title bar elsewhere. flag1 adds the entry bar near the bottom; flag draws the menu title on
	 * screens without the logo.
	 */
	static	final void	drawMenuBackground(boolean flag, boolean flag1)            
	{
		if((currentScreen!=70)&&(currentScreen!=71)){
			isFinalScreen=false;
		}
		else{
			isFinalScreen=true;
		}		        
		if(menuBackground!=null){                                                  
			bgX=240-menuBackground.width>>1;             
			bgY=320-menuBackground.height>>1; 
		}                		                
		Canvas.fillRect(0,0,240,320,-9857609);		       
		if(menuBackground!=null){
			Canvas.drawSprite(menuBackground,bgX,bgY,menuBackground.width,menuBackground.height,0,0,0);		
		}                       		                
		if(flyingActive){
			Canvas.drawSprite(flyingSprite,flyStartX+flyStep*(flyEndX-flyStartX)/20,flyStartY+flyStep*(flyEndY-flyStartY)/20,flyingSprite.width,flyingSprite.height,0,0,flyingDirection?0:1);
		}		       
		int frame[]=	{
							16086539,
							16777195, 
							16777195,
							16086539,
							16086539
		};				
		// On logo screens the top border leaves a gap for the logo: with a 100-pixel logo it stops
		// 52 pixels either side of x 120.
		int xOffset=isFinalScreen?(logoSprite.width>>1)+2:0;		
		int yBottom=bottomY+(currentFont.height>>1)+2;    
		
		for(int i=0;i<5;i++){
		    // Line i of five is inset i pixels at the sides and the top, in colour frame[i]; the
		    // bottom border sits at yBottom, just below the entry text.
		    Canvas.drawLine(5+i,8+i,5+i,yBottom,frame[i]);
		    Canvas.drawLine(235-i,8+i,235-i,yBottom,frame[i]);
		}
	
		for(int i=0;i<5;i++){	                
		    Canvas.drawLine(5+i,8+i,120-xOffset,8+i,frame[i]);
		    Canvas.drawLine(235-i,8+i,120+xOffset,8+i,frame[i]);	
		    Canvas.drawLine(5+i,yBottom-i,235-i,yBottom-i,frame[i]);
		}
		
		if(isFinalScreen){                            
			Canvas.drawSprite(logoSprite,240-logoSprite.width>>1,2,logoSprite.width,logoSprite.height,0,0,0);
		}
		else{                            
			Canvas.drawSprite(optionBackground,240-optionBackground.width>>1,4,optionBackground.width,optionBackground.height,0,0,0);
		}		                
		if(flag1){			
			Canvas.drawSprite(optionBackground,240-optionBackground.width>>1,279-(optionBackground.height-currentFont.height>>1),optionBackground.width,optionBackground.height,0,0,0);			
		}                
		Anchor.alignMode=1;		        
		if(!isFinalScreen&&flag){			
			Anchor.alignMode=1;
			drawText(menuTable[currentMenu][0][0],120,8);
		}                
	}
	
	/**
	 * Three-letter initials entry at y: draws the letters one W-width plus 3 pixels apart, bobbing
	 * arrows above and below the current letter, and applies the masks for moving the cursor and
	 * cycling letters with wrap from A to Z. On confirm the initials go into score table i with
	 * score k and progress is saved; returns true only then.
	 */
	static	final boolean	drawNameEntry(int y, int i, int j, int k)            
	{
		Anchor.alignMode=1;	                	                	     
		Canvas.textBuffer.setLength(0);             	        	
		Canvas.textBuffer.append("W");     	                
		int l=Canvas.textWidth(currentFont);        	        	
		Canvas.textBuffer.setLength(0);                	
		Canvas.textBuffer.append(letters[nameLetters[0]]);                	
		Canvas.drawText(currentFont,120-l-3,y);                	
		Canvas.textBuffer.setLength(0);                	        	
		Canvas.textBuffer.append(letters[nameLetters[1]]);                	
		Canvas.drawText(currentFont,120,y);                	
		Canvas.textBuffer.setLength(0);                                                 
		Canvas.textBuffer.append(letters[nameLetters[2]]);                	
		Canvas.drawText(currentFont,120+l+3,y);                
	 
		// Arrows alternate between offsets 2 and 1 every fourth frame; bobOffset starts at -1, so
		// the first switch sets 2.
		blinkCounter++;                
		if(blinkCounter>3){
			blinkCounter=0;
			bobOffset=(bobOffset==2)?1:2;
		}					
		// Cursor x steps by l + 3 per position from the left letter: with l 10, positions 0, 1 and
		// 2 sit at 107, 120 and 133, less a quarter of the arrow sheet's width.
		int i2=120-l-3+(120-(120-l-3))*cursorPos-(arrowSprite.width>>2);		                		
		int i1=y-arrowSprite.height+bobOffset;
		Canvas.drawSprite(arrowSprite,i2,i1,arrowSprite.width>>1,arrowSprite.height,arrowSprite.width>>1,0,0);		
		i1=y+currentFont.height-bobOffset;                
		Canvas.drawSprite(arrowSprite,i2,i1,arrowSprite.width>>1,arrowSprite.height,arrowSprite.width>>1,0,2);
					
		if((Canvas.keyPressed&131080)!=0){                                                               
			cursorPos++;
			cursorPos=cursorPos<nameLetters.length?cursorPos:0;                    
		}
		
		if((Canvas.keyPressed&32772)!=0){                                                
			cursorPos--;
			cursorPos=cursorPos>=0?cursorPos:nameLetters.length-1;                    
		}
		
		if((Canvas.keyPressed&8193)!=0){                                                
			letterIndex=nameLetters[cursorPos];			
			letterIndex=--letterIndex>=0?letterIndex:letters.length-1;
			nameLetters[cursorPos]=letterIndex;                    
		}
			
		if((Canvas.keyPressed&524290)!=0){                                                
			letterIndex=nameLetters[cursorPos];			
			letterIndex=++letterIndex<letters.length?letterIndex:0;
			nameLetters[cursorPos]=letterIndex;                    
		}
			
		if(((Canvas.keyPressed&65552)==0)&&((Canvas.keyPressed&32)==0)){
			return false;
		}
		Canvas.textBuffer.setLength(0);	      
		Canvas.textBuffer.append(letters[nameLetters[0]]);
		Canvas.textBuffer.append(letters[nameLetters[1]]);
		Canvas.textBuffer.append(letters[nameLetters[2]]);
		insertScore(i,k,Canvas.textBuffer.toString()); 		   
		Canvas.saveUnlock(unlockCode);					
		return true;
	}
	
	/**
	 * Tables are kept in descending order; the first rank whose score the new one reaches is
	 * returned, so a tie goes above the existing entry. With 150000, 100000, 50000 a score of
	 * 100000 gets rank 1; below all returns -1.
	 */
	static	final int	findScoreRank(int table, int score)            
	{                                		       
		for(int i=0;i<highScores[table].length;i++){
			if(score>=highScores[table][i]){
				return i;
			}
		}       		
		return -1;	
	}	                
	
	/**
	 * Shifts lower entries down one place, dropping the last, and writes score and name at the
	 * rank. For rank 1 of three, entry 1 moves to 2 and the old entry 2 is lost. Returns the rank,
	 * or -1 when nothing was inserted.
	 */
	static	final int	insertScore(int table, int score, String name)            
	{                        			
		int rank=findScoreRank(table,score);                                             		
		if(rank!=-1){			
			for(int i=highScores[table].length-2;i>=rank;i--){
				highScores[table][i+1]=highScores[table][i];
				highScoreNames[table][i+1]=highScoreNames[table][i];				
			}                        		
			highScores[table][rank]=score;                                			
			highScoreNames[table][rank]=name;
		}                                                              		
		return rank;	
	}		
	
	static	final int	getMenuMargin()            
	{
		return 10;
	}
	
	/**
	 * Panel top used by slot screen 77: 14 pixels plus one font height.
	 */
	static	final int	getRowHeight()            
	{
		return 14+currentFont.height;
	}
	
	static	final void	drawPanelSimple(int x, int y)            
	{
		drawPanel(x,y,0,0);
	}
	
	/**
	 * Filled, outlined panel between the top and bottom bars, drawn only on redraw. x moves 4
	 * pixels left and the width mirrors it: x 10 becomes 6 with width 228. offset lowers the top
	 * and shrink cuts the height, which is 320 minus two bars minus 8.
	 */
	static	final void	drawPanel(int x, int y, int offset, int shrink)            
	{		                		                
		int height=320-optionBackground.height-2-2-2-2-optionBackground.height;
		x-=4;			     
		if(needsRedraw){			
			Canvas.fillRect(x,y+offset,240-(2*x),height-shrink,-3072);
			Canvas.drawRect(x,y+offset,240-(2*x),height-shrink,-3179776);
		}
	}
	     
	static	final void	drawOptionTitle(int i, boolean flag, boolean flag1)            
	{
		drawOptionFull(i,flag,flag1,0,0);
	}
	
	static	final void	drawOptionText(int i, boolean flag)            
	{
		drawOptionFull(i,flag,false,0,0);
	}               			
	
	/**
	 * Draws the panel and, when flag is set, runs paginateDialog for dialog block i inside it;
	 * flag1 shows only the first view through suppressText, which is restored afterwards. Arrows
	 * appear only once the text is visible: down while more text follows, up after the first
	 * position.
	 */
	static	final void	drawOptionFull(int i, boolean flag, boolean flag1, int j, int k)
	{
		int bottom=320-optionBackground.height-2;
		int top=6+optionBackground.height;
		int height=bottom-top;
		int x=getMenuMargin();		
		drawPanel(x,4+optionBackground.height,j,k);
		
		if(flag){			
			boolean flag2=suppressText;
			Anchor.alignMode=1;			                        
			if(flag1){
				suppressText=true;
			}		                              
			paginateDialog(dialogText,i,top+2,240-(2*x),height-(currentFont.height>>1),i);		
			suppressText=flag2;
			
			if(currentScreen!=9&&!skipDrawing&&!flag1){
				// Down arrow while more text follows, up arrow past the first page
				if(!textOverflow){
					Canvas.drawSprite(arrowSprite,x+240-2*x-(arrowSprite.width>>1)-1,top+height-arrowSprite.height-5,arrowSprite.width>>1,arrowSprite.height,arrowSprite.width>>1,0,2); 
				}	                  
				if(pageIndex>0){                    	
					Canvas.drawSprite(arrowSprite,x+240-2*x-(arrowSprite.width>>1)-1,top+1,
							arrowSprite.width>>1,arrowSprite.height,arrowSprite.width>>1,0,0);
				}			                
			}
		}            		
	}

	/**
	 * Screens 56, 57 and 58 pass 0, 1 and 2, which become scaleMode and select texts 26–28 and the
	 * matching belt frame. Confirm resets unlocks to the first level, saves, lifts the one-entry
	 * limit on menu 79 and moves to screen 36, which then starts the only unlocked level. Screen
	 * 57 sets scaleMode 1 with text 27.
	 */
	static	final void	chooseLanguage(int i)            
	{		
		if(needsRedraw){
			drawMenuBackground(false,false);
		} 		
		int j=0;		
		switch(i)
		{
			case 0: 			
				j=26;
				break;
				
			case 1: 			
				j=27;
				break;
				
			case 2: 			
				j=28;
				break;
			
			default:                        
				i=0;
				break;
		}
		
		scaleMode=i;		        
		drawOptionTitle(j,true,true);		
		Anchor.alignMode=1;		 		       		
		drawText(menuTable[currentMenu][menuIndex+1][0],120,8);
		drawOptionPair(46,-1,true);		
		Canvas.drawSprite(beltsSprite,240-beltsSprite.width>>1,getRowHeight()+fontSmall.height,beltsSprite.width,beltsSprite.height/4,0,scaleMode*(beltsSprite.height/4),0);		
		if(((Canvas.keyPressed&32)!=0)||((Canvas.keyPressed&65552)!=0)){            
			resetUnlocks();	      
			Canvas.saveUnlock(unlockCode);			
			menuTable[8][0][2]=0;			
			showScreen(36);                
		}
	}

	/**
	 * Screen 59: shows the text for the current scaleMode and the belt one frame higher, capped at
	 * frame 3. Confirm raises scaleMode by one up to 3, resets unlocks, saves and goes to screen
	 * 36, or to menu 71 when scaleMode was already 3. From scaleMode 1 it shows text 30 and frame
	 * 2, and confirm sets 2.
	 */
	static	final void	chooseColorScreen()            
	{		
		if(needsRedraw){
			drawMenuBackground(false,false);	 			
		}                
		int i=0;
		switch(scaleMode)
		{                	
			case 0: 				
				i=29;
				break;
			case 1: 				
				i=30;
				break;                
			case 2: 				
				i=31;
				break;
			case 3: 				
				i=32;				
				break;                
		}		
		drawOptionTitle(i,true,true);		
		Anchor.alignMode=1;		 		
		drawText(94,120,8);
		i=36;
		if(scaleMode>=3)
		{
			i=71;                        
		}
		int beltFrame=scaleMode<3?scaleMode+1:scaleMode;		
		Canvas.drawSprite(beltsSprite,240-beltsSprite.width>>1,getRowHeight()+fontSmall.height,beltsSprite.width,beltsSprite.height/4,0,beltFrame*(beltsSprite.height/4),0);		                                             
		drawOptionPair(46,-1,true);		
		if(((Canvas.keyPressed&32)!=0)||((Canvas.keyPressed&65552)!=0)){
			scaleMode++;
			if(scaleMode>=4){
				scaleMode=3;
			}
			resetUnlocks();	      
			Canvas.saveUnlock(unlockCode);			
			showScreen(i);                
		}
	}
			
	/**
	 * Creates a player for every path in GameTables.imagePaths, keeping any already created.
	 */
	static	final void	loadImages()            
	{
		for(int i=0;i<GameTables.imagePaths.length;i++){			
			if(soundTracks[i]==null){
				soundTracks[i]=Canvas.loadPlayer(GameTables.imagePaths[i]);
			}
		}
	}
	
	/**
	 * Loading bar for progress 0–25: the inner bar is 230 × progress / 25 - 2 pixels wide, 90 at
	 * progress 10. At progress 0 or 1 the screen and caption text 18 are repainted first.
	 */
	static	final void	drawLoadingBar(int i)            
	{
		if(progress<=1){
			Canvas.fillRect(0,0,240,320,-3072);
			Anchor.alignMode=1;			                        
			drawText(18,120,(320-currentFont.height)/2-currentFont.height*2);
		}		                
		Canvas.fillRect(5,(320-currentFont.height)/2-2,230,currentFont.height+4,-9857609);		                
		Canvas.fillRect(6,(320-currentFont.height)/2-1,230*progress/25-2,currentFont.height+2,-3072);
	}
	
	/**
	 * Screen 61: first a blinking language list, then a loading sequence of one stage per frame.
	 * Confirm sets loadStage to 1 and it rises every frame after: stage 3 loads the language's
	 * texts, stage 5 reads operator settings, and past stage 30, once initDone is set, end card 64
	 * or menu 70 over 71 follows. Up and down change languageIndex with wrap only before
	 * confirming.
	 */
	static	final void	updateLanguageMenu()            
	{               
		if((loadStage==0)&&(((Canvas.keyPressed&32)!=0)||((Canvas.keyPressed&65552)!=0))){                        
			loadStage=1;                    
		}           
		if(loadStage>0){
			loadStage++; 
		}                  		
		Canvas.fillRect(0,0,240,320,-9857609);							
		currentFont=fontLarge;     		
		// Confirm labels per language, indexed by languageIndex.
		String as[]    = {
						   "SELECT","CHOISIR","AUSW\u00c4HLEN","SELEZ.","ELEGIR"		
		};
		
		int totalH  = languageNames.length*(currentFont.height+2);		
		
		// The highlighted name blinks, toggling every fourth frame.
		if(animCounter%4==0){
			blinkOn=!blinkOn;
		}
		
		Anchor.alignMode=1;                	                               	
		
		int y = 320-totalH>>1;
		
		if(loadStage==0){                	   	
			currentFont=fontLarge;                	    	
			for(int i=0;i<languageNames.length;i++)
			{                	
				Canvas.textBuffer.setLength(0);                    	
				Canvas.textBuffer.append(languageNames[i]);                    	
				if(i==languageIndex)
				{                    		
					if(blinkOn){
						Canvas.drawText(currentFont,120,y);
					}                    	
				}
				else
				{
					Canvas.drawText(currentFont,120,y);
				}                    	
				y += currentFont.height+2;
			}                	   	           	     	                    	                   	    	
			currentFont=fontSmall;            		
			Anchor.alignMode=1;                   
			Canvas.textBuffer.setLength(0);                    	
			Canvas.textBuffer.append(as[languageIndex]);
			int xOff=Canvas.textWidth(currentFont)+8>>1;            		
			Canvas.drawSprite(optionBackground,0,320-optionBackground.height,xOff,optionBackground.height,0,0,0);
			Canvas.drawSprite(optionBackground,xOff,320-optionBackground.height,xOff,optionBackground.height,optionBackground.width-xOff,0,0);                    	                    	                                
			Canvas.drawText(currentFont,xOff,320-(optionBackground.height>>1)-(currentFont.height>>1));                	    	
		}
		else{                	   	
			Canvas.textBuffer.setLength(0);                    	
			Canvas.textBuffer.append(loadingTexts[languageIndex]);
			Canvas.drawText(currentFont,120,320-currentFont.height>>1); 
		}                	   	
		
		animCounter++;		
		
		if(loadStage==3){
			// Load the text tables of the chosen language 			
			textTable   =loadTextTable(textTable,"/d4."+languageCodes[languageIndex]);
			dialogText  =loadTextTable(dialogText,"/dl4."+languageCodes[languageIndex]);			
			// Prefixes the first line of dialog 0 with texts 23 and 110 and a fixed string, the
			// pieces separated by the first line of dialog block 6.
			Canvas.textBuffer.setLength(0);                    	
			Canvas.textBuffer.append(dialogText[6][0]);                    	
			Canvas.textBuffer.append(textTable[23][0]);                      	
			Canvas.textBuffer.append(dialogText[6][0]);                    	
			Canvas.textBuffer.append(textTable[110][0]);                    	
			Canvas.textBuffer.append("1.0.7");                   	
			Canvas.textBuffer.append(dialogText[6][0]); 
			Canvas.textBuffer.append(dialogText[0][0]); 			
			dialogText[0][0]=Canvas.textBuffer.toString();
		}        		
		
		if(loadStage==5){           		
			loadOperatorConfig(); 
		}  
	        
		// Operator level 3 with operator mode still on shows end card 64; otherwise menu 71
		// empties the history and 70 opens over it.
		if(loadStage>30&&initDone){ 
			if(operatorLevel==3&&operatorMode){				
				currentFont = fontSmall;
				Anchor.alignMode=1;                            	
				resetTextState();                        		
				setScreen(64);                        	
			}                        	
			else{                            	
				setScreen(71);
				setScreen(70);                        	
			}                        	
		}
		        	        	
		if(loadStage==0){                                                                            
			if((Canvas.keyPressed&524290)!=0){ 
				languageIndex++;                    	
			}                    	
			if((Canvas.keyPressed&8193)!=0){ 
				languageIndex--;                    	
			}                        	
		}	        	
		// Wraps over the five language names.
		if(languageIndex<0)
		{                    	
			languageIndex=languageNames.length-1;                    	
		}                                           
		if(languageIndex>=languageNames.length)
		{                    	
			languageIndex=0;       
		}
	}
	
	/**
	 * Draws sprite centred with text labels over it, on redraw only. Positions in buttonLayouts[j]
	 * use a 178 × 208 grid scaled to the sprite: on a 356-pixel-wide sprite x 88 becomes 176. Font
	 * spacing is tightened for the labels and restored after; texts 5 and 14 become the bottom
	 * left and right buttons.
	 */
	static	final void	drawButtonLayout(int j, Sprite sprite)            
	{
		int x=240-sprite.width>>1;
		int y=320-sprite.height>>1;                  
		int yo=0;                              
		if(needsRedraw){				
			Canvas.fillRect(0,0,240,320,-9857609);
			Canvas.drawSprite(sprite,x,y,sprite.width,sprite.height,0,0,0);
			Anchor.alignMode=1;
			int	oldSpacing=currentFont.letterSpacing;
			currentFont.letterSpacing=-1;        			
			int	oldLineSpacing=currentFont.lineSpacing;
			currentFont.lineSpacing=4;					
			// Each entry is x, row (-1 for the line below the previous one) and text id
			for(int i=0;i<(buttonLayouts[j].length/3);i++){                   
				int xo=buttonLayouts[j][(i*3)+0];
				int row=buttonLayouts[j][(i*3)+1];
				int j1=buttonLayouts[j][(i*3)+2];			                                        
				if(row!=-1){
					yo=row*sprite.height/208;
				}
				else{
					yo+=currentFont.height-3;
				}
				drawText(j1,x+(xo*sprite.width/178),y+yo);
			}       
			currentFont.letterSpacing=oldSpacing;        			
			currentFont.lineSpacing=oldLineSpacing;								                   
			drawOptionPair(5,-1,false);
			drawOptionPair(-1,14,false);
		}		
	}
	
	/**
	 * Set in init when a particular app property exists; marks every level completed on each
	 * frame.
	 */
	static boolean		cheatMode				=			false;
	/**
	 * Suffixes for the language text resources and operator property keys, indexed by
	 * languageIndex.
	 */
	static final String	languageCodes[]=		new String[]{"en", "fr", "de", "it", "es", "sl"};
	/**
	 * On only when loadOperatorConfig found a valid level and what it needs; shows the operator
	 * entry of menu 71.
	 */
	static boolean		operatorMode			=			false;  
	static Sprite 		operatorLogo			;	    
	static String 		operatorUrl				;     
	static String		operatorMenuText		;      
	static String		operatorMessage			;     
	static String		operatorPrompt			;	    
	/**
	 * 0 when off, else 1–3 from the Operator-Mode property; decides where openOperatorUrl leads
	 * and whether the end card opens at startup.
	 */
	static int		operatorLevel   		;               
	static boolean		hasOperatorLogo			=			false;	
	static boolean		showOperatorMessage		=			true;			    		    
	static boolean		showOperatorPrompt		=			true;			    
	/**
	 * Armed by the screens handled in update and consumed by handleAction(1), which then opens
	 * screen 74.
	 */
	static boolean		pendingConfirm			;                        
	static int		frameSkip					=			0;                       
	/**
	 * 0–3, kept in the save record; selects the multiplier in scale() and the belt frame.
	 */
	static int		scaleMode					=			0;                                                   
	static Anchor		fontSmall				;                       
	static Anchor		fontLarge				;    			        
	static Anchor		fontTimer				;                        
	/**
	 * Font used by drawText and the text engine; row heights follow it.
	 */
	static Anchor		currentFont				;                       
	/**
	 * Per-language text blocks indexed by text id; drawText uses only each block's first line.
	 */
	static String		textTable[][]			=			null;                  			        
	/**
	 * Key passed to Canvas when loading and saving progress.
	 */
	static String		unlockCode				=			"hkphooey";                
	/**
	 * y of the menu entry row; also bounds the flying sprite's height range.
	 */
	static int		bottomY					=			280;	
	/**
	 * Screen number run by update: 8–9 bars, 70–99 menus, 100 and up text pages, others per-screen
	 * handlers.
	 */
	static int 		currentScreen			=			0;                               	   
	static int		selectedSlot			=			0;
	/**
	 * Progress bar width in percent, 0–100, moved by pulseStep while text is measured.
	 */
	static int 		pulseValue				=			0;				
	/**
	 * Loading progress, 0–25, for drawLoadingBar.
	 */
	static int 		progress				=			0;				
	/**
	 * Splash phase 0–2 of runIntroSplash; attractStart is -1 until the phase is painted.
	 */
	static int 		attractPhase			=			0;                            
	static long		attractStart			=			-1L;                            
	static long		currentTime				=			-1L;
	static boolean		needsRedraw				=			false;				
	static boolean		pendingRedraw			=			false; 	  
	static boolean		transitioning			=			false;	  	
	/**
	 * Dialog cursor: textLine is the line at the top of the view and textOffset the char offset
	 * where it starts.
	 */
	static int 		textLine				=			0;				
	static int 		textOffset				=			0;
	/**
	 * Start of the second row of a wrapped first line, reported by drawTextWrapped.
	 */
	static int 		lineCount				=			0;
	/**
	 * lastLine and lineStart: offset and line where the current view began.
	 */
	static int 		lastLine				=			0;
	static int 		lineStart				=			0;				
	/**
	 * Set when the block's last line has been drawn to its end, so no text follows.
	 */
	static boolean 		textOverflow			=			false;
	static boolean 		firstLine				=			false;
	static boolean 		lastPage				=			false;                           			
	/**
	 * True while scroll positions are being measured without drawing.
	 */
	static boolean		measuring				=			false;
	static int 		pageCount				=			0;				
	static int 		pageIndex				=			0;	 				
	static boolean		suppressText			=			false;
	static boolean 		countingPages			=			false;
	static boolean 		hasPageState			=			false;
	/**
	 * Line and offset of each measured scroll position, up to 200.
	 */
	static int 		pageStates[][]			=			new int[200][2];				
	/**
	 * Blocks drawing while set; cleared once the measured text may be shown.
	 */
	static boolean		skipDrawing				=			false;
	static int 		linesPerPage			=			0; 
	static int 		lineIndex				=			0;
	static int 		menuIndex				=			0;				
	static boolean		restoreMenu				=			false;				
	static boolean		replayingBack			=			false;					
	/**
	 * Index into menuTable of the current menu, -1 before any.
	 */
	static int 		currentMenu				=			-1;          	           	    
	static int 		menuFirst				=			0;        	      	     
	static int 		menuLast				=			0;  
	/**
	 * Screens to return to; historyDepth is the top index, -1 when empty.
	 */
	static final int	screenHistory[]			=			new int[20];                 		                               	    
	static int 		historyDepth			=			-1;
	/**
	 * One array per menu. Row 0: title text id, screen number, first selectable entry, last entry
	 * or -1 for the final one. Other rows: label text id and target screen; target 0 goes back,
	 * and a negative label shows operatorMenuText.
	 */
	static final int 	menuTable[][][]			=	{														
								/* Frame1 */			
				{							
					{0,70,0,-1},		
					{16,5},		
					{15,5}				
				},                
								/* Frame2 */			
				{							
					{1,72,0,-1},		
					{2,0},		
					{3,4}				
				},                					
								/* Frame3 */			
				{							
					{8,71,0,-1},		
					{10,79},		
					{25,77},		
					{70,78},		
					{13,100},		
					{17,101},		
					{12,73},		
					{-100,63},	
					{117,72}		
				},                
								/* Frame4 */
				{							
					{12,73,0,-1},		
					{109,83},		
				},                
								/* Frame5 */
				{							
					{9,74,0,-1},		
					{28,0},		
					{109,82},		
					{14,75}				
				},                                            
								/* Frame 6 */
				{							
					{1,75,0,-1},		
					{2,0},		
					{3,71}				
				},                
								/* Frame 7 */
				{							
					{54,77,0,-1},		
					{47,38},		
					{48,38},		
					{49,38},		
					{50,38},		
					{51,38}				
				},                                            
								/* Frame 8 */
				{							
					{70,78,0,-1},		
					{47,0},		
					{48,0},		
					{49,0},		
					{50,0},		
					{51,0}				
				},                
								/* Frame 9 */
				{							
					{10,79,0,-1},		
					{72,36},		
					{73,37},		
				},                
								/* Frame 10 */
				{							
					{74,80,0,-1},		
					{75,56},		
					{76,57},		
					{77,58}				
				},                
								/* Frame 11 */
				{							
					{79,81,0,-1},		
					{81,45},		
				},                                                            
								/* Frame 12 */
				{							
					{0,82,0,-1},		 
					{16,62},		
					{15,62}				
				},                
								/* Frame 13 */
				{							
					{0,83,0,-1},		
					{16,5},		
					{15,5}				
				}                
				};                				
		
	/**
	 * Last confirmed entry per menu, in menuTable order; -1 until set.
	 */
	static final	int	savedMenuIndex[]=	new int[menuTable.length];
	
	/**
	 * Row of optionTable for the current text screen; also the dialog block shown.
	 */
	static int		pendingOption			=	-1;                				
	/**
	 * Title text id and screen number of each text screen.
	 */
	static final	int	optionTable[][]		=	{ {17,101}, {13,100} };
	static String 		dialogText[][]			=	null;                				
	/**
	 * Five slots, one per level start screen in case 38; only slot 0 starts unlocked.
	 */
	static boolean[]	unlockedLevels 			=	{ true, false, false, false, false };                
	static boolean[]	levelCompleted 			=	{ false, false, false, false, false };                				
	/**
	 * Per slot, three sets of initials and scores in descending order; saved with progress.
	 */
	static String[][]	highScoreNames 			=	{ {"HKP","SPT","ROS"}, {"HKP","SPT","ROS"}, {"HKP","SPT","ROS"}, {"HKP","SPT","ROS"}, {"HKP","SPT","ROS"}  };                
	static int[][]		highScores  			=	{ {150000,100000,50000}, {150000,100000,50000}, {150000,100000,50000}, {150000,100000,50000}, {150000,100000,50000}   };				
	/**
	 * Title text id per slot; the id after it is the second title line.
	 */
	static final	int		levelButtonIds[]  	=	{60,62,64,66,68};				                				
	/**
	 * One player per path in GameTables.imagePaths; entry 0 is the music track.
	 */
	static MediaPlayerWrapper		soundTracks[]          			        =	new MediaPlayerWrapper[GameTables.imagePaths.length]; 				
	static Sprite 		menuBackground				;	    		
	static Sprite 		flyingSprite				;     		
	static Sprite 		arrowSprite				;     
	static Sprite 		optionBackground			;	    		
	static Sprite 		logoSprite				;	    		    		
	static Sprite 		thumbsSprite				;     		
	static Sprite 		lifeSprite				;   		
	static Sprite 		beltsSprite				;	    		
	static Sprite 		splash1Sprite				;	                
	static Sprite 		splash2Sprite				;	                		                        
	static Sprite 		menuBackground2				;	    		
	static Sprite 		cloudsSprite				;      		                				
	static Sprite 		spotSprite                    ;	                
	/**
	 * True on screens 70 and 71, where the logo replaces the title bar.
	 */
	static boolean		isFinalScreen			=	true;				
	static boolean 		introPlayed				=	false;    				
	/**
	 * Flying sprite state: flyingActive during a flight, flyingDirection flips after each, the
	 * times pace the 3000 ms wait and 50 ms steps, and start, end and step give the position.
	 */
	static boolean 		flyingActive			=	false;    		
	static boolean		flyingDirection			=	true;                
	static long		flyStartTime			=	-1L;     
	static long		flyNow					=	-1L;     
	static long		flyFrameStart				=	-1L;     
	static long		flyFrameNow				=	-1L;     
	static int 		flyStartX				=	0;	        
	static int 		flyStartY				=	0;	        
	static int 		flyEndX					=	0;	        
	static int 		flyEndY					=	0;	        
	static int 		flyStep				=	0;	                
	static
	{
		new Random();
	}
	/**
	 * 48-bit generator state, seeded on the first update.
	 */
	static long		randomSeed 				=	0L;                							
	/**
	 * -1 until the first update sets it.
	 */
	static long		startTime				=	-1L;                							
	/**
	 * Frames spent on end card 64; confirm there needs more than 4.
	 */
	static int 		recurseCount			=	0;				                
	/**
	 * Leading int of the last save read; 780906 marks a record loadState accepted.
	 */
	static int 		saveVersion			=	0;                				
	/**
	 * +10 or -10, reversing at 0 and 100.
	 */
	static int 		pulseStep			=	0;                				
	/**
	 * One row below the last dialog text drawn.
	 */
	static int		textBottom			=	0;								                
	static int 		advanceCount			=	0;				                
	/**
	 * Top left of the menu background, set by drawMenuBackground.
	 */
	static int bgX                   			;
	static int bgY                   			;								                				
	static final char letters[]	=	{'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};				                				
	static int letterIndex				=	0;				                				
	static int cursorPos					=	0;				                				
	/**
	 * Indices into letters for the three initials; cursorPos picks which one changes.
	 */
	static int nameLetters[]	=	{ 0, 0, 0 };				                
	static int blinkCounter				=	0;				                				
	static int bobOffset				=	-1;				                				
	static boolean nameEntryActive		=	false;                
	/**
	 * Index into languageNames, languageCodes, loadingTexts and the confirm labels.
	 */
	static int languageIndex			=	0;                                                                           				
	static int animCounter				=	0;                								                				
	static boolean blinkOn				=	true;                								                				
	static String loadingTexts[]                =	{ "PLEASE WAIT", "QUELQUES INSTANTS", "BITTE WARTEN", "ATTENDERE", "ESPERA", "PLEASE WAIT" }; 
	/**
	 * 0 while choosing a language; counts frames once loading starts.
	 */
	static int loadStage				=	0;                    
	static final String languageNames[]             =	{ "ENGLISH","FRANCAIS","DEUTSCH","ITALIANO","ESPA\u00d1OL"};
	/**
	 * Set by loadOperatorConfig; the language screen waits for it.
	 */
	static boolean initDone                             =   false;                         			                
	
	/**
	 * Label layouts for drawButtonLayout, chosen by its j argument.
	 */
	static int buttonLayouts[][] =
	{
		{88, 2, 39, 88, -1, 40, 28, 136, 41, 28, -1, 42, 120, 159, 43, 120, -1, 44},
		{65, 7, 56, 65, -1, 57, 132, 93, 58, 132, -1, 59},
		{81, 2, 30, 81, -1, 31, 81, -1, 32, 51, 89, 33, 51, -1, 34, 51, -1, 35, 51, -1, 36},
		{120, 14, 89, 120, -1, 90, 120, -1, 91, 31, 104, 92, 92, 177, 93},
		{135, 1, 82, 135, -1, 83, 135, -1, 84, 38, 111, 85, 38, -1, 86, 100, 167, 87, 100, -1, 88}
	};
	
}
