/*
 * Runs the end-of-game flow and screen layout for several game kinds chosen by the static
 * gameType. paintEnding draws the overlay for the current phase2. tick records statistics, unlocks
 * and achievements when a game ends. processInput and checkResult route the player's next choice,
 * and releaseResources frees whatever the departing game type loaded. Static state (gameEngine,
 * gameType, gameMenu, keyMap, imageIds) is shared across instances; types 0 to 3 own separate
 * sprites, while 4 to 10 share gameCanvas and index per-level data by gameType minus 4. The margin
 * setters feed computeLayout, which derives the view rectangle inside the 176 by 204 area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenBase implements Tickable {
	private GameState menu;
	static Font bitmapB;
	private byte animFrame;
	public static byte gameMode;
	private boolean dirty;
	private byte phase;
	private byte difficulty;
	private boolean dirty2;
	public Font primaryFont;
	private Font secondaryFont;
	public Font menuFont;
	public Font arrowSprite;
	public Font titleFont;
	private Animation cursor;
	private Animation selector;
	private Animation marker;
	/**
	 * Sub-phase that picks the paintEnding branch and decides which phases suppress the key in
	 * checkScreen.
	 */
	public int phase2;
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
	private Sprite[] cards;
	private Font cardSprite;
	private boolean gameOver;
	private Panel panel;
	private Image backdropImage;
	private Sprite[] tiles;
	private Sprite[] messages;
	private Sprite firstPick;
	private Connector connector;
	private Font highlightSprite;
	private Element shadeA;
	private Element endHandle;
	private Element downArrow;
	private Element leftArrow;
	private int bestScore;
	private Font cardGraphics;
	private Sprite[] boardTiles;
	private ScreenBase board;
	private Sprite[] cellGrid;
	private boolean flagged;
	private Element progressBar;
	private Font indicatorSprite;
	private byte difficulty2;
	private Sprite leftLabel;
	private Sprite rightLabel;
	/**
	 * Ids passed to unloadImages whenever a game type's images are released.
	 */
	private static int[] imageIds;
	/**
	 * Time of the finished game, added to the total times; a stored best time of zero counts as
	 * none recorded yet.
	 */
	private static int gold;
	private boolean cheated;
	private byte difficulty3;
	private boolean finished;
	private int interval2;
	public static byte gameType;
	private Connector activeConnector;
	private byte boardTileCount;
	public GameView gameCanvas;
	public static Font highlightSpriteShared;
	/**
	 * Filled by tick with the bit positions of newly unlocked achievements; choiceCount is the
	 * next free slot, so up to 18 entries may be appended.
	 */
	private int[] choiceOrder;
	private int choiceCount;
	private int choiceIndex;
	private static boolean isFirstRun;
	/**
	 * A value of exactly 59 unlocks achievement 10 in tick.
	 */
	private static int bonusTotal;
	private boolean confirmed;
	/**
	 * setArea stores its top, bottom, left and right arguments in endY, startY, startX and endX
	 * respectively, and computeLayout reads them in that sense.
	 */
	private short startX;
	private short startY;
	private short endX;
	private short endY;
	private int remaining;
	private static Sprite gameMenu;
	private short viewTop;
	private short viewWidth;
	private short viewLeft;
	private short viewHeight;
	private short areaWidth;
	private short areaHeight;
	private short bitmapOriginX;
	private short bitmapOriginY;
	private short innerWidth;
	private short innerHeight;
	static int currentMode;
	private static int selectedItem;
	private static int rewardCount;
	public static int playTime;
	static int currentLevel;
	public static int keyCode;
	/**
	 * Indexed by gameType minus 4 in sendKey, so it needs seven entries for types 4 to 10.
	 */
	private static byte[] keyMap;
	private boolean isAnimating;
	private static Game gameEngine;
	public static int currentScreen;

	/**
	 * Draws the game canvas and both labels first, then overlays by phase2: 1 is a full black
	 * message page, 2, 5 and 6 defer to the engine, and 4 blacks out only when the engine asks.
	 */
	private void paintEnding(Painter painter) {
		gameCanvas.paint(painter);
		leftLabel.paint(painter);
		rightLabel.paint(painter);
		switch(phase2) {
	       case 1:
	    	   Game.fillRect(0, 0, 176, 204, 0);
	    	   
	    	   // Only the title is bold; style 0 is restored before the body so the wrapped text
	    	   // and footer are plain.
	    	   Game.font.setStyle(1);
	    	   
	    	   Game.font.drawString(Game.graphics, Game.getText(156), 88, 8, Graphics.HCENTER | Graphics.TOP);
	    	   
	    	   Game.font.setStyle(0);
	    	   
	    	   String congrats = Game.getText(218);
	    	   Game.font.spacing = 2;
	    	   // The wrapped body uses 156 pixels, which leaves 10 pixels each side around the
	    	   // centre x of 88; the returned array is handed straight to drawWrapped.
	    	   short[] tempY = Game.font.wrapText(congrats, 156, false);
	    	   Game.font.drawWrapped(Game.graphics, congrats, tempY, 88, 28, 0, -1, Graphics.HCENTER | Graphics.TOP, -1);
	   	
		   	       Game.font.spacing = 2;
		   	       
		    	   gameEngine.drawText(Game.graphics, Game.getText(209), 90, 184, Graphics.HCENTER | Graphics.VCENTER);
	    		
	           break;
	       case 2:
	       case 5:
	       case 6:
	    	   gameEngine.paint(painter);
	           break;
	       case 4:
	    	   if(gameEngine.shouldClear()) {
	    		  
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
	            gameEngine.clearCache();
	            if (cardSprite!=null) {
	                // Images are unloaded only when cardSprite is set, so nothing is unloaded for
	                // a type whose images were never loaded.
	                gameEngine.unloadImages(imageIds);
	            }
	            cardSprite = null;
	            if (gameMenu != null) {
		    	   gameMenu.release();
		       }
	            if (cards!=null) {
	                for (int pos=0; pos<9; pos++) {
	                    if (cards[pos]!=null) {
	                        cards[pos].release();
	                    }
	                }
	            }
	            break;

	        case 1:
	            gameEngine.clearCache();
	            if (gameMenu != null) {
		    	   gameMenu.release();
		        }
	            tiles = null;
	            messages = null;
	            backdropImage = null;
	            connector = null;
	            highlightSpriteShared = null;
	            shadeA = null;
	            endHandle = null;
	            downArrow = null;
	            leftArrow = null;
	            highlightSprite = null;
	            firstPick = null;
	            break;

	        case 2:
	            gameEngine.clearCache();
	            if (boardTiles!=null) {
		            // The loop runs to boardTileCount rather than the array length, so only that
		            // many leading slots are released.
		            for (int pos=0; pos<boardTileCount; pos++) {
		                if (boardTiles[pos]!=null) {
		                    boardTiles[pos].release();
		                }
		            }
		            boardTiles = null;
	            }
	            if (gameMenu != null) {
		    	   gameMenu.release();
		        }
	            activeConnector = null;
	            if (cardGraphics!=null) {
	                gameEngine.unloadImages(imageIds);
	            }
	            cardGraphics = null;
	            break;

	        case 3:
	            gameEngine.clearAllCaches();
	            if (board!=null) {
	                board.dispose();
	            }
	            if (gameMenu != null) {
		    	   gameMenu.release();
		        }
	            cellGrid = null;
	            activeConnector = null;
	            if (indicatorSprite!=null) {
	                gameEngine.unloadImages(imageIds);
	            }
	            indicatorSprite = null;
	            highlightSpriteShared = null;
	            progressBar = null;
	            break;

	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	            gameEngine.clearCache();
	            if (gameCanvas !=null) {
	                gameCanvas.dispose();
	                gameCanvas = null;
	                gameEngine.unloadImages(imageIds);
	            }
	            highlightSpriteShared = null;
	            // Extras are unloaded only on low-resolution screens.
	            if(!Game.isHighRes()) {
	            	gameEngine.unloadExtras();
	            }
	            System.gc();
	            break;
	        default:
	        }
	        // Runs after every branch, including unknown game types.
	        dispose();
	    }


	    
	    /** Sends the game type's key unless the current phase is one that ignores it. */
	    private void checkScreen() {
	        // Sends each game type's key unless phase2 is one listed for that type; types 4 to 10
	        // go through keyMap, so gameType 6 sends keyMap[2].
	        switch (gameType) {
	        case 0:
	           if (!(phase2==9 || phase2==10 || phase2==11 || phase2==12)) {
	        	   gameEngine.pressKey(8);
	           }
	            break;

	        case 1:
	           if (!(phase2==9 || phase2==13 || phase2==14)) {
	        	 gameEngine.pressKey(1);
	           }
	            break;

	        case 2:
	           if (!(phase2==9 || phase2==10 || phase2==12)) {
	                gameEngine.pressKey(1);
	           }
	            break;

	        case 3:
	           if (!(phase2==11 || phase2==12 || phase2==14 || phase2==15)) {
	        	   gameEngine.pressKey(8);
	           }
	            break;

	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	           if (!(phase2==4 || phase2==6)) {
	               sendKey(gameType - 4);
	           }
	            break;

	        default:
	            break;
	        }
	    }

	    public static void sendKey(int keyindex) {
	    	    gameEngine.pressKey(((int)keyMap[keyindex]));
	        
	    }

	    
	    /**
	     * Records the cheat flag and difficulty and switches to state 6. difficulty2 changes only
	     * for types 4 and up; for example, type 7 gives 3.
	     */
	    private void setScreenState(byte newGame, boolean newCheating, byte newDifficulty) {
	        cheated = newCheating;
	        difficulty3 = newDifficulty;
	        if (newGame>=4) {
	        	difficulty2 = (byte)(newGame - 4);
	        }
	        gameType = newGame;
	       setState(6, 1, (byte)16);
	        isFirstRun = false;
	    }
	        
	       
	     /**
	      * A cheated game skips results entirely; otherwise state 13 is entered only if
	      * choiceCount is positive after prepareResults, else the summary is shown.
	      */
	     private void checkResult() {
	            if (cheated) {
	            	setState(4, 2, (byte)5);
	            } else {
	                prepareResults();
	                if (choiceCount>0) {
	                	setState(13, 4, (byte)5);
	                } else {
	                    showSummary();
	                }
	            }
	        }
	    
	    
	    /**
	     * When cheated, it only advances Game.cycleIndex while paused and wraps it from 7 back to
	     * 0, so it stays in 0 to 6; nothing is recorded or saved.
	     */
	    private void tick() {
	    	if (cheated) {
	    		if (paused) {
	    			Game.cycleIndex++;
	    		}
	    		if (Game.cycleIndex==7) {
	    			Game.cycleIndex=0;
	    		}
	    	} else {
	            
	            gameEngine.streak++;
		    	if (gameEngine.streak > gameEngine.bestStreak) {
		    		gameEngine.bestStreak =  gameEngine.streak;
		    	}
	            // Snapshot of the achievement bitmask before any unlock below, so the XOR near the
	            // end yields only bits set by this game.
	            int tempScore = gameEngine.achievements;
	            // A finish at difficulty 5 marks the type beaten; achievement 5 then depends on
	            // whether type 10 is beaten.
	            if (finished && difficulty3==5 && !gameEngine.hasAchievement((byte)5)) {
	            	gameEngine.markBeaten(gameType);
	            	boolean beatAll = true;
	            	if (!gameEngine.isBeaten((byte)10)) {
	            		beatAll = false;
	            	}
	            	if (beatAll) {
	            		gameEngine.unlockAchievement((byte)5);
	            	}
	            	String temp = "Beat : ";
	            	for (int pos=0; pos<(int)11; pos++) {
	                    if (gameEngine.isBeaten((byte)pos)) {
	                        temp+=" ,"+pos;
	                    }
	                }
	            }
	            if (!gameEngine.hasAchievement((byte)10) && bonusTotal==59) {
	            	gameEngine.unlockAchievement((byte)10);
	            }
	            
	            //unlock the next game
	            if (finished) {
	        		// Types 0 to 3 open the next difficulty, capped at 5 because only 4 and below
	        		// are raised.
	        		if (gameType<4) {
	                    if (difficulty3 <4) {
	                    	gameEngine.setUnlocked(true, gameType, (byte)(difficulty3+1));
	                    }
	                } else {
	                	// Types 4 to 6 first open type gameType plus 3 at level 2 if it is still
	                	// locked; for example, finishing type 5 opens type 8. Only once that is
	                	// open does the difficulty rise.
	                	if (gameType-4<3 && (gameEngine.getUnlocked(true, (byte)(gameType + 3))==0)) {
	                		gameEngine.setUnlocked(true, (byte)(gameType + 3), (byte)2);
	                	} else if (difficulty3 < 4) {
	                		gameEngine.setUnlocked(true, gameType, (byte)(difficulty3+1));
	                	}
	                }
	            }
	            
	            switch(gameType) {
	            case 3:	            	
	                gameEngine.gamesPlayed[3]++;
	                if (finished) {
	                	gameEngine.unlockAchievement((byte)1);
			            gameEngine.gamesWon[3]++;
			            // With a stored best of 0 the new time is taken outright; otherwise the
			            // smaller of the stored time and gold is kept.
			            gameEngine.bestTimes[3] = (short)(gameEngine.bestTimes[3]==0 ? gold : Game.min((int)gameEngine.bestTimes[3], gold));
	                }
	                if (finished && !flagged && difficulty3==4) {
	                	gameEngine.unlockAchievement((byte)11);
	                }
	                gameEngine.totalTimes[3] += gold;
	                break;
	                
	            case 0:
	                gameEngine.gamesPlayed[0]++;
	                if (finished) {
			            gameEngine.unlockAchievement((byte)3);
			            gameEngine.gamesWon[0]++;
			            gameEngine.bestTimes[0] = (short)(gameEngine.bestTimes[0]==0 ? gold : Game.min((int)gameEngine.bestTimes[0], gold));
			            if (difficulty3==5) {
			            	gameEngine.unlockAchievement((byte)8);
			            }
	                }
		            if (gameOver) {
		                gameEngine.gamesLost++;
		            }
		            gameEngine.totalTimes[0] += gold;
	                break;
	            case 1:
	                gameEngine.gamesPlayed[1]++;
	                // Types 1 and 2 count every recorded game as won, unlike types 0 and 3, which
	                // require finished.
	                gameEngine.gamesWon[1]++;
		            gameEngine.bestTimes[1] = (short)(gameEngine.bestTimes[1]==0 ? gold : Game.min((int)gameEngine.bestTimes[1], gold));
		            gameEngine.totalTimes[1] += gold;
		            if (gold<45) {
		            	gameEngine.unlockAchievement((byte)4);
		            }
		            if (difficulty3==5) {
		            	gameEngine.unlockAchievement((byte)14);
		            }
	                break;
	            case 2:
	            	if (bestScore<=25 && difficulty3==4) {
	            		gameEngine.unlockAchievement((byte)6);
	            	}
	                gameEngine.gamesPlayed[2]++;
		            gameEngine.gamesWon[2]++;
	            	 gameEngine.bestTimes[2] = (short)(gameEngine.bestTimes[2]==0 ? gold : Game.min((int)gameEngine.bestTimes[2], gold));
		            gameEngine.totalTimes[2] += gold;
	                break;
	            case 4:
	            case 5:
	            case 6:
	            case 7:
	            case 8:
	            case 9:
	            case 10:
	            	 try {
	            	gameEngine.unlockAchievement((byte)0);
	            	// Level statistics for types 4 to 10 are indexed by difficulty2, which
	            	// setScreenState set to gameType minus 4.
	            	gameEngine.levelWins[difficulty2]++;
	            	gameEngine.levelBestTimes[difficulty2] = (short)(gameEngine.levelBestTimes[difficulty2]==0 ? gold : Game.min((int)gameEngine.levelBestTimes[difficulty2], gold));
		            gameEngine.levelTotalTimes[difficulty2] += gold;
		            gameEngine.levelMoveTotals[difficulty2] += gameCanvas.moveCount;
		            gameEngine.levelTurnTotals[difficulty2] += gameCanvas.turnCount;
		            
		        	if (gold<45) {
		            	gameEngine.unlockAchievement((byte)2);
		            }
		        	if (gameCanvas.puzzleIndex>=0) {
		        		// puzzleIndex is offset by 25 before marking, and mastery needs marks 0 to
		        		// 4 all set.
		        		gameEngine.markPuzzle((byte)(gameCanvas.puzzleIndex-25));
		        		boolean unlockMastery = true;
		        		for (int pos=0; pos<5; pos++) {
		                    if (!gameEngine.isPuzzleMarked((byte)pos)) {
		                    	unlockMastery = false;
		                    	break;
		                    }
		                }
		        		if (unlockMastery) {
		                	gameEngine.unlockAchievement((byte)7);
		                }
		        	}
		        	boolean speedy = true;
		            // Achievement 9 requires at least one win on each of the seven levels.
		            for (int pos=0; pos<7; pos++) {
		                if (gameEngine.levelWins[pos]<1) {
		                	speedy = false;
		                	break;
		                }
		            }
		        	if (speedy) {
		            	gameEngine.unlockAchievement((byte)9);
		            }
		        	if (gameCanvas.solvedPerfectly) {
		    	    	gameEngine.markPerfect((byte)(gameType-4));
		    	    	boolean superSolver = true;
		    	        // Achievement 17 requires perfect solves on indices 0 to 5.
		    	        for (int pos=0; pos<6; pos++) {
		    	            if (!gameEngine.isPerfect((byte)pos)) {
		    	            	superSolver = false;
		    	            	break;
		    	            }
		    	        }
		    	    	if (superSolver) {
		        	    	gameEngine.unlockAchievement((byte)17);
		        	    }
		    	    }
		        	if (!gameCanvas.usedGuide) {
		            	gameEngine.unlockAchievement((byte)13);
		            }
	            	 }  catch (Exception e) {}
	                break;
	            }	            
	            if (finished) {
	        	   // playTime counts bonus hits from 0 to 3; the next hit after that resets it to
	        	   // 0 and advances keyCode instead of rewardCount.
	        	   isAnimating = Game.checkBonus(currentMode, selectedItem);
	              if (isAnimating) {            	  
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
	            interval2 = tempScore ^ gameEngine.achievements;
	            
	            choiceIndex = 0;
	            // Scans 18 achievement bits in ascending order, so choiceOrder lists new
	            // achievements lowest first.
	            for (int pos=0; pos<18; pos++) {
	                if (((interval2 >> pos)&1)==1) {
	                    choiceOrder[choiceCount++] = pos;
	                }
	            }
			    // Saved only on the non-cheated path.
			    gameEngine.saveProgress();
	    	}
		}   
	    

	    /**
	     * Type 3 reports idle in phase 6 even before confirmation; all other types stay busy until
	     * confirmed is set.
	     */
	    public final boolean isBusy() {
	        switch (gameType) {
	        case 3:
	            return (phase2!=6 && !confirmed) ? true : false;
	        default:
	            return !confirmed;
	        }
	    }


	   private void processInput() {
		   int command;

	            // A return of -1 means no command is waiting. Command 0 replays the same type with
	            // the same cheat flag and difficulty, while any other command shows results, new
	            // achievements or exits, in that order of checks.
	            if ((command = gameEngine.pollCommand())!=-1) {
	                if (command==0) {
	                    setScreenState(gameType, cheated, difficulty3);
	                } else if (!dirty2) {
	                    setState(4, 2, (byte)5);
	                } else if (choiceCount>0) {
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
	 * Zeroes all four margins, creates the shared footer menu once (it is static, so it survives
	 * between screens) and then recomputes the layout with no margins.
	 */
	private void resetLayout(boolean left, boolean push, int width, int height) {
	    	
        endY = 0;
        startY = endY;
        startX = 0;
        endX = startX;
       
     
        if(gameMenu == null) {
            gameMenu = new Sprite(8, (short) 20, (short) 1000, null, Game.smallFont, 
            		new TextColor(16777215), true, (byte) 16 );
            
            gameMenu.show();
         } 
         centerArea(0,0);
         gameMenu.position.x =87;
         gameMenu.position.y = 196;
         // The menu is pinned near the bottom edge at x 87, just left of the 88 centre used for
         // the ending texts.
         gameMenu.setBottom(208);
	 }
	
	private static void setMenuIcon(int i) {
		// Safe to call before the menu exists; setMenuText has no such guard and needs resetLayout
		// to have run first.
		if(gameMenu != null) {
			gameMenu.setIcon(i);
		}
	}
	

	private void paintBackdrop(Painter painter) {
        // Evaluates as currentScreen not 6, or gameType below 4 and not 0. On screen 6 with type 0
        // or 4 and up, or with no arrowSprite, a flat blue fill is drawn instead.
        if (arrowSprite!=null && (currentScreen!=6 || gameType<4 && gameType!=0)) {
        	arrowSprite.draw(Game.graphics,0, 0, 0, 0, 0, 0);
        } else {
        	painter.setColor(0x1E446F);
	        painter.fillRect(0, 0, 176, 204);
        }
        if (currentScreen == 6) {
        	gameMenu.paint(painter);
        }
    }
	
	private void computeLayout() {
		// The footer reserve is the taller of lineGap plus 2 and the small font height, plus the
		// endX margin. For example, a height of 12 and a lineGap of 3 give 12 with zero margins.
		remaining = Game.max(Game.lineGap+2, Game.smallFont.getHeight())+endX;
		// With zero margins and a 12-pixel footer, the area is 176 by 192, the view ends at 175
		// and 191, and the inner bitmap is 174 by 190 starting at 1,1.
		areaWidth = (short)(176-endY-startY);
		areaHeight = (short)(204-remaining-startX);
        viewTop = endY;
        viewWidth = (short)(viewTop+areaWidth-1);
        viewLeft = startX;
        viewHeight = (short)(viewLeft+areaHeight-1);
        // The bitmap origin and inner size leave a one-pixel border inside the view.
        bitmapOriginX = (short)(viewTop+1);
        bitmapOriginY = (short)(viewLeft+1);
        innerWidth = (short)(areaWidth-2);
        innerHeight = (short)(areaHeight-2);
    }

	
	private static void setMenuText(String text) {
		gameMenu.setText(text);
	}
	
	/** Splits each margin evenly between both sides. */
	private void centerArea(int h, int v) {
        // The odd pixel goes to the second side; for example, h of 5 gives endY 2 and startY 3.
        endY = (short)(h>>1);
        startY = (short)(h-endY);
        startX = (short)(v>>1);
        endX = (short)(v-startX);
        computeLayout();
    }

	
	/**
	 * Sets all four margins directly without splitting, then recomputes the derived view.
	 */
	private void setArea(int top, int bottom, int left, int right) {
		endY = (short)top;
        startY = (short)bottom;
        startX = (short)left;
        endX = (short)right;
        computeLayout();
	}

}
