/*
 * Runs the end-of-game flow and screen layout for several game kinds chosen by the static
 * gameType. paintEnding draws the overlay for the current gamePhase. recordStats records statistics, unlocks
 * and achievements when a game ends. handleDialog and leaveGame route the player's next choice,
 * and releaseResources frees whatever the departing game type loaded. Static state (engine,
 * gameType, footerLabel, levelMusic, imageIds) is shared across instances; types 0 to 3 own separate
 * sprites, while 4 to 10 share levelScene and index per-level data by gameType minus 4. The margin
 * setters feed computeLayout, which derives the view rectangle inside the 176 by 204 area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen implements GameTables {
	private MenuList menu;
	static SpriteFrame bitmapB;
	private byte animFrame;
	public static byte gameMode;
	private boolean dirty;
	private byte phase;
	private byte difficulty;
	private boolean dirty2;
	public SpriteFrame primaryFont;
	private SpriteFrame secondaryFont;
	public SpriteFrame menuFont;
	public SpriteFrame arrowSprite;
	public SpriteFrame titleFont;
	private Animation cursor;
	private Animation selector;
	private Animation marker;
	/**
	 * Sub-phase that picks the paintEnding branch and decides which phases suppress the music in
	 * playGameMusic.
	 */
	public int gamePhase;
	private boolean paused;
	private Animation pointer;
	private static int frameCount = 0;
	private Element background;
	private int tickCount;
	private static int selectedX = -1;
	private static int selectedY = -1;
	private int stepCount;
	private int moveX;
	private int moveY;
	private Element frame;
	private Gauge[] cards;
	private SpriteFrame cardSprite;
	private boolean gameOver;
	private Panel panel;
	private Image backdropImage;
	private Gauge[] tiles;
	private Gauge[] homeTiles;
	private Gauge firstPick;
	private Sprite slideEffect;
	private SpriteFrame highlightSprite;
	private Sequencer shadeA;
	private Sequencer endHandle;
	private Sequencer downArrow;
	private Sequencer leftArrow;
	private int attempts;
	private SpriteFrame cardGraphics;
	private Gauge[] boardTiles;
	private Screen board;
	private Gauge[] cellGrid;
	private boolean flagged;
	private Sequencer tutorialArrow;
	private SpriteFrame indicatorSprite;
	private byte levelIndex;
	private Gauge leftLabel;
	private Gauge rightLabel;
	/**
	 * Ids passed to unloadImages whenever a game type's images are released.
	 */
	private static int[] imageIds;
	/**
	 * Time of the finished game, added to the total times; a stored best time of zero counts as
	 * none recorded yet.
	 */
	private static int finalTime;
	private boolean freePlay;
	private byte difficultyLevel;
	private boolean finished;
	private int newAchievements;
	public static byte gameType;
	private Sprite cursorBlink;
	private byte boardTileCount;
	public LevelScene levelScene;
	public static SpriteFrame highlightSpriteShared;
	/**
	 * Filled by recordStats with the bit positions of newly unlocked achievements; unlockedCount is the
	 * next free slot, so up to 18 entries may be appended.
	 */
	private int[] unlockedItems;
	private int unlockedCount;
	private int shownCount;
	private static boolean isFirstRun;
	/**
	 * A value of exactly 59 unlocks achievement 10 in recordStats.
	 */
	private static int totalProgress;
	private boolean confirmed;
	/**
	 * setArea stores its left, right, top and bottom arguments in insetLeft, insetRight, insetTop and insetBottom
	 * respectively, and computeLayout reads them in that sense.
	 */
	private short insetTop;
	private short insetRight;
	private short insetBottom;
	private short insetLeft;
	private int bottomReserve;
	private static Gauge footerLabel;
	private short viewLeft;
	private short viewRight;
	private short viewTop;
	private short viewBottom;
	private short areaWidth;
	private short areaHeight;
	private short innerX;
	private short innerY;
	private short innerWidth;
	private short innerHeight;
	static int currentMode;
	private static int selectedItem;
	private static int rewardCount;
	public static int playTime;
	static int currentLevel;
	public static int keyCode;
	/**
	 * Indexed by gameType minus 4 in playLevelMusic, so it needs seven entries for types 4 to 10.
	 */
	private static byte[] levelMusic;
	private boolean bonusHit;
	private static Engine engine;
	public static int currentScreen;

	/**
	 * Draws the game canvas and both labels first, then overlays by gamePhase: 1 is a full black
	 * message page, 2, 5 and 6 defer to the engine, and 4 blacks out only when the engine asks.
	 */
	private void paintEnding(Painter painter) {
		levelScene.paint(painter);
		leftLabel.paint(painter);
		rightLabel.paint(painter);
		switch(gamePhase) {
	       case 1:
	    	   Engine.clearScreen(0, 0, 176, 204, 0);
	    	   
	    	   // Only the title is bold; style 0 is restored before the body so the wrapped text
	    	   // and footer are plain.
	    	   Engine.menuSprite.setPalette(1);
	    	   
	    	   Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(156), 88, 8, Graphics.HCENTER | Graphics.TOP);
	    	   
	    	   Engine.menuSprite.setPalette(0);
	    	   
	    	   String congrats = Engine.getString(218);
	    	   Engine.menuSprite.lineSpacing = 2;
	    	   // The wrapped body uses 156 pixels, which leaves 10 pixels each side around the
	    	   // centre x of 88; the returned array is handed straight to drawWrapped.
	    	   short[] lines = Engine.menuSprite.wrapText(congrats, 156, false);
	    	   Engine.menuSprite.drawPage(Engine.graphicsContext, congrats, lines, 88, 28, 0, -1, Graphics.HCENTER | Graphics.TOP, -1);
	   	
		   	       Engine.menuSprite.lineSpacing = 2;
		   	       
		    	   engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 90, 184, Graphics.HCENTER | Graphics.VCENTER);
	    		
	           break;
	       case 2:
	       case 5:
	       case 6:
	    	   engine.renderPanel(painter);
	           break;
	       case 4:
	    	   if(engine.shouldClear()) {
	    		  
	    		   painter.setColor(0);
		   	       painter.fillRect(0, 0, 176, 204);
	    	   }
	    	   break;
	       default:
	           break;
		}
	}
	

	 /** Release the resources held by the current game type. */
	    private void releaseResources() {
	        // Each branch frees only what that game type loads, so the fields of other types are
	        // left untouched.
	        switch (gameType) {
	        case 0:
	            engine.stopAudio();
	            if (cardSprite!=null) {
	                // Images are unloaded only when cardSprite is set, so nothing is unloaded for
	                // a type whose images were never loaded.
	                engine.unloadImages(imageIds);
	            }
	            cardSprite = null;
	            if (footerLabel != null) {
		    	   footerLabel.dispose();
		       }
	            if (cards!=null) {
	                for (int pos=0; pos<9; pos++) {
	                    if (cards[pos]!=null) {
	                        cards[pos].dispose();
	                    }
	                }
	            }
	            break;

	        case 1:
	            engine.stopAudio();
	            if (footerLabel != null) {
		    	   footerLabel.dispose();
		        }
	            tiles = null;
	            homeTiles = null;
	            backdropImage = null;
	            slideEffect = null;
	            highlightSpriteShared = null;
	            shadeA = null;
	            endHandle = null;
	            downArrow = null;
	            leftArrow = null;
	            highlightSprite = null;
	            firstPick = null;
	            break;

	        case 2:
	            engine.stopAudio();
	            if (boardTiles!=null) {
		            // The loop runs to boardTileCount rather than the array length, so only that
		            // many leading slots are released.
		            for (int pos=0; pos<boardTileCount; pos++) {
		                if (boardTiles[pos]!=null) {
		                    boardTiles[pos].dispose();
		                }
		            }
		            boardTiles = null;
	            }
	            if (footerLabel != null) {
		    	   footerLabel.dispose();
		        }
	            cursorBlink = null;
	            if (cardGraphics!=null) {
	                engine.unloadImages(imageIds);
	            }
	            cardGraphics = null;
	            break;

	        case 3:
	            engine.stopAllAudio();
	            if (board!=null) {
	                board.dispose();
	            }
	            if (footerLabel != null) {
		    	   footerLabel.dispose();
		        }
	            cellGrid = null;
	            cursorBlink = null;
	            if (indicatorSprite!=null) {
	                engine.unloadImages(imageIds);
	            }
	            indicatorSprite = null;
	            highlightSpriteShared = null;
	            tutorialArrow = null;
	            break;

	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	            engine.stopAudio();
	            if (levelScene !=null) {
	                levelScene.unloadResources();
	                levelScene = null;
	                engine.unloadImages(imageIds);
	            }
	            highlightSpriteShared = null;
	            // Extras are unloaded only on low-resolution screens.
	            if(!Engine.isHighRes()) {
	            	engine.unloadExtras();
	            }
	            System.gc();
	            break;
	        default:
	        }
	        // Runs after every branch, including unknown game types.
	        dispose();
	    }


	    
	    /** Plays the game type's music unless the current phase is one that skips it. */
	    private void playGameMusic() {
	        // Plays each game type's music unless gamePhase is one listed for that type; types 4 to 10
	        // go through levelMusic, so gameType 6 plays levelMusic[2].
	        switch (gameType) {
	        case 0:
	           if (!(gamePhase==9 || gamePhase==10 || gamePhase==11 || gamePhase==12)) {
	        	   engine.playSound(8);
	           }
	            break;

	        case 1:
	           if (!(gamePhase==9 || gamePhase==13 || gamePhase==14)) {
	        	 engine.playSound(1);
	           }
	            break;

	        case 2:
	           if (!(gamePhase==9 || gamePhase==10 || gamePhase==12)) {
	                engine.playSound(1);
	           }
	            break;

	        case 3:
	           if (!(gamePhase==11 || gamePhase==12 || gamePhase==14 || gamePhase==15)) {
	        	   engine.playSound(8);
	           }
	            break;

	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	           if (!(gamePhase==4 || gamePhase==6)) {
	               playLevelMusic(gameType - 4);
	           }
	            break;

	        default:
	            break;
	        }
	    }

	    public static void playLevelMusic(int index) {
	    	    engine.playSound(levelMusic[index]);
	        
	    }

	    
	    /**
	     * Records the free-play flag and difficulty and switches to state 6. levelIndex changes only
	     * for types 4 and up; for example, type 7 gives 3.
	     */
	    private void startGame(byte newGame, boolean newFreePlay, byte newDifficulty) {
	        freePlay = newFreePlay;
	        difficultyLevel = newDifficulty;
	        if (newGame>=4) {
	        	levelIndex = (byte)(newGame - 4);
	        }
	        gameType = newGame;
	       setState(6, 1, (byte)16);
	        isFirstRun = false;
	    }
	        
	       
	     /**
	      * A freePlay game skips results entirely; otherwise state 13 is entered only if
	      * unlockedCount is positive after prepareResults, else the summary is shown.
	      */
	     private void leaveGame() {
	            if (freePlay) {
	            	setState(4, 2, (byte)5);
	            } else {
	                prepareResults();
	                if (unlockedCount>0) {
	                	setState(13, 4, (byte)5);
	                } else {
	                    showSummary();
	                }
	            }
	        }
	    
	    
	    /**
	     * When freePlay, it only advances Engine.practicePuzzle while paused and wraps it from 7 back to
	     * 0, so it stays in 0 to 6; nothing is recorded or saved.
	     */
	    private void recordStats() {
	    	if (freePlay) {
	    		if (paused) {
	    			Engine.practicePuzzle++;
	    		}
	    		if (Engine.practicePuzzle==7) {
	    			Engine.practicePuzzle=0;
	    		}
	    	} else {
	            
	            engine.bonusCap++;
		    	if (engine.bonusCap > engine.bonusValue) {
		    		engine.bonusValue =  engine.bonusCap;
		    	}
	            // Snapshot of the achievement bitmask before any unlock below, so the XOR near the
	            // end yields only bits set by this game.
	            int previousAchievements = engine.achievementBits;
	            // A finish at difficulty 5 marks the type beaten; achievement 5 then depends on
	            // whether type 10 is beaten.
	            if (finished && difficultyLevel==5 && !engine.hasAchievement((byte)5)) {
	            	engine.setTopLevelWin(gameType);
	            	boolean beatAll = true;
	            	if (!engine.hasTopLevelWin((byte)10)) {
	            		beatAll = false;
	            	}
	            	if (beatAll) {
	            		engine.unlockAchievement((byte)5);
	            	}
	            	String beaten = "Beat : ";
	            	for (int pos=0; pos<11; pos++) {
	                    if (engine.hasTopLevelWin((byte)pos)) {
	                        beaten+=" ,"+pos;
	                    }
	                }
	            }
	            if (!engine.hasAchievement((byte)10) && totalProgress==59) {
	            	engine.unlockAchievement((byte)10);
	            }
	            
	            //unlock the next game
	            if (finished) {
	        		// Types 0 to 3 open the next difficulty, capped at 5 because only 4 and below
	        		// are raised.
	        		if (gameType<4) {
	                    if (difficultyLevel <4) {
	                    	engine.setUnlockedLevel(true, gameType, (byte)(difficultyLevel+1));
	                    }
	                } else {
	                	// Types 4 to 6 first open type gameType plus 3 at level 2 if it is still
	                	// locked; for example, finishing type 5 opens type 8. Only once that is
	                	// open does the difficulty rise.
	                	if (gameType-4<3 && (engine.getUnlockedLevel(true, (byte)(gameType + 3))==0)) {
	                		engine.setUnlockedLevel(true, (byte)(gameType + 3), (byte)2);
	                	} else if (difficultyLevel < 4) {
	                		engine.setUnlockedLevel(true, gameType, (byte)(difficultyLevel+1));
	                	}
	                }
	            }
	            
	            switch(gameType) {
	            case 3:	            	
	                engine.roundCounts[3]++;
	                if (finished) {
	                	engine.unlockAchievement((byte)1);
			            engine.roundWins[3]++;
			            // With a stored best of 0 the new time is taken outright; otherwise the
			            // smaller of the stored time and finalTime is kept.
			            engine.roundBestTimes[3] = (short)(engine.roundBestTimes[3]==0 ? finalTime : Engine.min(engine.roundBestTimes[3], finalTime));
	                }
	                if (finished && !flagged && difficultyLevel==4) {
	                	engine.unlockAchievement((byte)11);
	                }
	                engine.roundTotalTimes[3] += finalTime;
	                break;
	                
	            case 0:
	                engine.roundCounts[0]++;
	                if (finished) {
			            engine.unlockAchievement((byte)3);
			            engine.roundWins[0]++;
			            engine.roundBestTimes[0] = (short)(engine.roundBestTimes[0]==0 ? finalTime : Engine.min(engine.roundBestTimes[0], finalTime));
			            if (difficultyLevel==5) {
			            	engine.unlockAchievement((byte)8);
			            }
	                }
		            if (gameOver) {
		                engine.bestRound++;
		            }
		            engine.roundTotalTimes[0] += finalTime;
	                break;
	            case 1:
	                engine.roundCounts[1]++;
	                // Types 1 and 2 count every recorded game as won, unlike types 0 and 3, which
	                // require finished.
	                engine.roundWins[1]++;
		            engine.roundBestTimes[1] = (short)(engine.roundBestTimes[1]==0 ? finalTime : Engine.min(engine.roundBestTimes[1], finalTime));
		            engine.roundTotalTimes[1] += finalTime;
		            if (finalTime<45) {
		            	engine.unlockAchievement((byte)4);
		            }
		            if (difficultyLevel==5) {
		            	engine.unlockAchievement((byte)14);
		            }
	                break;
	            case 2:
	            	if (attempts<=25 && difficultyLevel==4) {
	            		engine.unlockAchievement((byte)6);
	            	}
	                engine.roundCounts[2]++;
		            engine.roundWins[2]++;
	            	 engine.roundBestTimes[2] = (short)(engine.roundBestTimes[2]==0 ? finalTime : Engine.min(engine.roundBestTimes[2], finalTime));
		            engine.roundTotalTimes[2] += finalTime;
	                break;
	            case 4:
	            case 5:
	            case 6:
	            case 7:
	            case 8:
	            case 9:
	            case 10:
	            	 try {
	            	engine.unlockAchievement((byte)0);
	            	// Level statistics for types 4 to 10 are indexed by levelIndex, which
	            	// startGame set to gameType minus 4.
	            	engine.itemCounts[levelIndex]++;
	            	engine.itemBestTimes[levelIndex] = (short)(engine.itemBestTimes[levelIndex]==0 ? finalTime : Engine.min(engine.itemBestTimes[levelIndex], finalTime));
		            engine.itemTotalTimes[levelIndex] += finalTime;
		            engine.itemPoints[levelIndex] += levelScene.unitCount;
		            engine.itemBonuses[levelIndex] += levelScene.bonusUnitCount;
		            
		        	if (finalTime<45) {
		            	engine.unlockAchievement((byte)2);
		            }
		        	if (levelScene.chosenType>=0) {
		        		// chosenType is offset by 25 before marking, and mastery needs marks 0 to
		        		// 4 all set.
		        		engine.setFinishedTheme((byte)(levelScene.chosenType-25));
		        		boolean unlockMastery = true;
		        		for (int pos=0; pos<5; pos++) {
		                    if (!engine.hasFinishedTheme((byte)pos)) {
		                    	unlockMastery = false;
		                    	break;
		                    }
		                }
		        		if (unlockMastery) {
		                	engine.unlockAchievement((byte)7);
		                }
		        	}
		        	boolean speedy = true;
		            // Achievement 9 requires at least one win on each of the seven levels.
		            for (int pos=0; pos<7; pos++) {
		                if (engine.itemCounts[pos]<1) {
		                	speedy = false;
		                	break;
		                }
		            }
		        	if (speedy) {
		            	engine.unlockAchievement((byte)9);
		            }
		        	if (levelScene.allPlaced) {
		    	    	engine.setBonusVariant((byte)(gameType-4));
		    	    	boolean superSolver = true;
		    	        // Achievement 17 requires perfect solves on indices 0 to 5.
		    	        for (int pos=0; pos<6; pos++) {
		    	            if (!engine.hasBonusVariant((byte)pos)) {
		    	            	superSolver = false;
		    	            	break;
		    	            }
		    	        }
		    	    	if (superSolver) {
		        	    	engine.unlockAchievement((byte)17);
		        	    }
		    	    }
		        	if (!levelScene.missed) {
		            	engine.unlockAchievement((byte)13);
		            }
	            	 }  catch (Exception e) {}
	                break;
	            }	            
	            if (finished) {
	        	   // playTime counts bonus hits from 0 to 3; the next hit after that resets it to
	        	   // 0 and advances keyCode instead of rewardCount.
	        	   bonusHit = Engine.isStageEqual(currentMode, selectedItem);
	              if (bonusHit) {            	  
	        	   if (playTime<3) {
	        		   playTime++;
	        		   rewardCount = rewardCount + 1;
	        	   } else {
	        		  
	        		   keyCode = keyCode +1;
	        		   playTime=0;
	        	   }
	              }
	            }
	            
	            // Collect the achievements newly unlocked by this game.
	            newAchievements = previousAchievements ^ engine.achievementBits;
	            
	            shownCount = 0;
	            // Scans 18 achievement bits in ascending order, so unlockedItems lists new
	            // achievements lowest first.
	            for (int pos=0; pos<18; pos++) {
	                if (((newAchievements >> pos)&1)==1) {
	                    unlockedItems[unlockedCount++] = pos;
	                }
	            }
			    // Saved only on the non-freePlay path.
			    engine.saveStats();
	    	}
		}   
	    

	    /**
	     * Type 3 reports idle in phase 6 even before confirmation; all other types stay busy until
	     * confirmed is set.
	     */
	    public final boolean isBusy() {
	        switch (gameType) {
	        case 3:
	            return (gamePhase!=6 && !confirmed) ? true : false;
	        default:
	            return !confirmed;
	        }
	    }


	   private void handleDialog() {
		   int command;

	            // A return of -1 means no command is waiting. Command 0 replays the same type with
	            // the same cheat flag and difficulty, while any other command shows results, new
	            // achievements or exits, in that order of checks.
	            if ((command = engine.selectMenuItem())!=-1) {
	                if (command==0) {
	                    startGame(gameType, freePlay, difficultyLevel);
	                } else if (!dirty2) {
	                    setState(4, 2, (byte)5);
	                } else if (unlockedCount>0) {
	                	setState(13, 4, (byte)5);
	                } else {
	                    currentLevel = 1;
	                    exitGame();
	                }
	                // Cleared after any command, so isBusy reports busy again until the next
	                // confirmation.
	                confirmed = false;
	            }
	    }

	/**
	 * Zeroes all four margins, creates the shared footer label once (it is static, so it survives
	 * between screens) and then recomputes the layout with no margins.
	 */
	private void resetLayout(boolean left, boolean push, int width, int height) {
	    	
        insetLeft = 0;
        insetRight = insetLeft;
        insetTop = 0;
        insetBottom = insetTop;
       
     
        if(footerLabel == null) {
            footerLabel = new Gauge(8, (short) 20, (short) 1000, null, Engine.textSprite, 
            		new Color(16777215), true, (byte) 16 );
            
            footerLabel.startScroll();
         } 
         centerArea(0,0);
         footerLabel.position.x =87;
         footerLabel.position.y = 196;
         // The label is pinned near the bottom edge at x 87, just left of the 88 centre used for
         // the ending texts.
         footerLabel.setBottom(208);
	 }
	
	private static void setFooterIcon(int i) {
		// Safe to call before the label exists; setFooterText has no such guard and needs resetLayout
		// to have run first.
		if(footerLabel != null) {
			footerLabel.setIcon(i);
		}
	}
	

	private void paintBackdrop(Painter painter) {
        // Evaluates as currentScreen not 6, or gameType below 4 and not 0. On screen 6 with type 0
        // or 4 and up, or with no arrowSprite, a flat blue fill is drawn instead.
        if (arrowSprite!=null && (currentScreen!=6 || gameType<4 && gameType!=0)) {
        	arrowSprite.paintFrame(Engine.graphicsContext,0, 0, 0, 0, 0, 0);
        } else {
        	painter.setColor(0x1E446F);
	        painter.fillRect(0, 0, 176, 204);
        }
        if (currentScreen == 6) {
        	footerLabel.paint(painter);
        }
    }
	
	private void computeLayout() {
		// The footer reserve is the taller of iconHeight plus 2 and the small font height, plus the
		// insetBottom margin. For example, a height of 12 and an iconHeight of 3 give 12 with zero margins.
		bottomReserve = Engine.max(Engine.iconHeight+2, Engine.textSprite.getHeight())+insetBottom;
		// With zero margins and a 12-pixel footer, the area is 176 by 192, the view ends at 175
		// and 191, and the inner bitmap is 174 by 190 starting at 1,1.
		areaWidth = (short)(176-insetLeft-insetRight);
		areaHeight = (short)(204-bottomReserve-insetTop);
        viewLeft = insetLeft;
        viewRight = (short)(viewLeft+areaWidth-1);
        viewTop = insetTop;
        viewBottom = (short)(viewTop+areaHeight-1);
        // The bitmap origin and inner size leave a one-pixel border inside the view.
        innerX = (short)(viewLeft+1);
        innerY = (short)(viewTop+1);
        innerWidth = (short)(areaWidth-2);
        innerHeight = (short)(areaHeight-2);
    }

	
	private static void setFooterText(String text) {
		footerLabel.setText(text);
	}
	
	/** Splits each margin evenly between both sides. */
	private void centerArea(int horizontal, int vertical) {
        // The odd pixel goes to the second side; for example, a horizontal of 5 gives insetLeft 2 and insetRight 3.
        insetLeft = (short)(horizontal>>1);
        insetRight = (short)(horizontal-insetLeft);
        insetTop = (short)(vertical>>1);
        insetBottom = (short)(vertical-insetTop);
        computeLayout();
    }

	
	/**
	 * Sets all four margins directly without splitting, then recomputes the derived view.
	 */
	private void setArea(int left, int right, int top, int bottom) {
		insetLeft = (short)left;
        insetRight = (short)right;
        insetTop = (short)top;
        insetBottom = (short)bottom;
        computeLayout();
	}

}
