/*
 * Runs a fixed 320×240 game canvas with a serial frame loop, key latching, MIDI playback, a saved
 * stats record, modal list, text and choice panels, and a resource reader split into sections. run
 * queues itself again through Display.callSerially and forces a synchronous repaint. paint latches
 * the keys pressed since the previous frame, swaps in any pending GameState, updates and paints
 * it, then draws soft-key icons on top. Resource reads share static stream state, so openResource
 * must come before seekResource, readEntry, loadObject and createSprite, and closeResource ends
 * that group. Stats go to a record store named "stats" through a byte buffer, and saveStats and
 * loadGame must write and read the fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Engine extends Canvas implements Runnable, GameTables {

	// -- Sound --
	private static int[] soundPriority = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * One entry per sound index, filled by loadSoundFlags: 1 when that entry's resource data is
	 * shorter than 20 bytes, else 0. It is allocated in init, so loadSoundFlags must run after
	 * init.
	 */
	private static byte[] soundFlags;
	private static Player player;
	/**
	 * MIDI data per sound index, loaded from resource "/3" by loadResources. An entry is null
	 * where the resource entry is empty, and playMusic then returns without playing.
	 */
	private static ByteArrayInputStream[] soundData = new ByteArrayInputStream[35];
	/**
	 * Priority of the sound started last. It is compared with soundPriority of a new request while
	 * the player is still running.
	 */
	private static int currentPriority = 1;
	public static boolean sfxEnabled = false;
	/**
	 * Time of the last throttled navigation sound in playSoundEffect. The constructor sets it to
	 * -1, so the first such sound always passes the 700 ms check.
	 */
	private long lastNavTime;
	/**
	 * Set to 320 and 240 in the constructor. When not -1, these replace the dimensions passed to
	 * sizeChanged, so the canvas is always treated as 320×240.
	 */
	private int forcedWidth;
	private int forcedHeight;
	public String appVersion;
	private static int soundCounter = 0;
	/**
	 * Ids checked in createSprite. A sprite id found here keeps its raw data and gets no images
	 * built.
	 */
	private static int[] rawSpriteIds = new int[] { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 21, 20, 11, 19, 1 };
	// -- Game State Variables --
	private int unlockedLevels;
	/**
	 * unlockedLevels and unlockedLevelsCopy each hold packed two-bit fields addressed by index (bits 2*index
	 * and 2*index+1). resetStats sets both to 0x3FFFFF, which is 22 one bits, so fields 0 to 10
	 * start at 3.
	 */
	private int unlockedLevelsCopy;
	private short topLevelWins;
	/**
	 * Bit set of flags 0 to 31 written by unlockAchievement; ids listed in GameTables.excludedIds are never
	 * set. It is saved and loaded as an int in the stats record.
	 */
	public int achievementBits;
	private byte finishedThemes;
	private short bonusVariants;
	public boolean statsFlag;
	public boolean soundEnabled;
	public boolean musicEnabled;
	public boolean flagDone;
	public short[] itemCounts;
	public short[] itemBestTimes;
	public int[] itemTotalTimes;
	public int[] itemPoints;
	public int[] itemBonuses;
	public short[] roundCounts;
	public short[] roundWins;
	public short bestRound;
	public short[] roundBestTimes;
	public int[] roundTotalTimes;
	public short bonusValue;
	public short bonusCap;
	private byte shownHints;
	public static byte musicFlag = 1;
	public static byte practicePuzzle = 0;
	// -- Record store --
	private String recordName;
	/**
	 * 0 when closed, 1 after openRecordForRead, 2 after openRecordForWrite. closeRecord only
	 * writes back in mode 2.
	 */
	private byte recordMode;
	/**
	 * openRecord resets this to false, so all shorts and ints in the stats record are stored
	 * little-endian.
	 */
	private boolean bigEndian;
	/**
	 * Usable length of recordBuffer. Growth doubles it, and on close it is raised to recordPos if
	 * writes went past it; that many bytes are stored.
	 */
	private int recordSize;
	private RecordStore recordStore;
	private byte[] recordBuffer;
	/**
	 * Read/write cursor into recordBuffer. It starts at 0 when a record is opened and every read
	 * or write advances it by the value's width.
	 */
	private int recordPos;
	/**
	 * Set by every write; closeRecord stores nothing when no write happened.
	 */
	private boolean recordDirty;
	// -- Soft keys --
	private static byte[] softKeyActions = new byte[] { -1, -1 };
	/**
	 * Guards initIconMap so the map is filled once. paint also draws soft-key icons only after it
	 * is true.
	 */
	private static boolean iconMapReady = false;
	static SpriteFrame iconSheet;
	/**
	 * Maps a soft-key action code to a frame in iconSheet. initIconMap fills it for action codes
	 * 0, 1, 2, 3, 4 and 7, and paint reads it.
	 */
	private static byte[] iconIndices = new byte[8];
	public static byte prevLeftAction = -1;
	public static byte prevRightAction = -1;
	private static int iconWidth;
	public static int iconHeight;
	/**
	 * When true, setActions stops copying the current pair into prevLeftAction/prevRightAction, so the
	 * saved pair survives later calls.
	 */
	public static boolean actionsSaved = false;
	/**
	 * Sine values indexed by whole degrees 0 to 359, read by sin. It must be filled before sin is
	 * called.
	 */
	static int[] sinTable;
	private static Random rng = new Random(System.currentTimeMillis());
	// -- UI Elements (buttons, panels, menus) --
	public static SpriteFrame uiSprite;
	private int panelWidth;
	private int panelContentHeight;
	/**
	 * Panel lifecycle driven by updatePanel: 1 start, 2 taking input, 3 leaving, 4 finished.
	 * renderPanel draws nothing in state 4, and isPanelClosed reports that state. It starts at 4:
	 * before the first panel no message is showing.
	 */
	public static int menuState = 4;
	/**
	 * Which panel is set up: 0 unit list (setupUnits), 1 text pages (setupTextPanel), 2 two-column
	 * choices (setupChoices).
	 */
	private static int menuMode;
	private int cursorIconId;
	private int panelX;
	private int panelY;
	private short tickCounter;
	/**
	 * Per-row x positions used to draw unit names or right-column choices. updateScrollPos moves
	 * them so labels wider than 110 pixels scroll.
	 */
	private short[] scrollOffsets;
	private Gauge scrollBar;
	private int scrollPos;
	private boolean wrapMode;
	private boolean scrollEnabled;
	private Unit[] units;
	private int itemCount;
	/**
	 * Row to preselect in setupUnits; -1 means start on row 0.
	 */
	private int initialIndex;
	private int selectedIndex;
	private int subState;
	/**
	 * In the unit list, true when rows can be picked: the selection box is drawn and confirm opens
	 * the detail view. Text and choice panels reset it to false.
	 */
	boolean rowsSelectable;
	private String currentText;
	private int visibleCount;
	private int totalCount;
	/**
	 * Result of wrapText. Index 0 is used as the number of wrapped lines throughout the panel
	 * code.
	 */
	private short[] textWidths;
	private boolean hasExtra;
	private int textCount;
	private String[] textLines;
	private int textIndex;
	private String[] choices;
	private String hintText;
	/**
	 * Index of the first unit row drawn when the list has more than 12 units.
	 */
	private int firstVisible;
	private boolean scrollable;
	private short[] titleWidths;
	public int[] yesNoIds;
	private String titleText;
	private String[] optionLabels;
	private int selectedOption;
	private int savedOption;
	private int optionWidth;
	private int optionY;
	// -- Static Lookup Tables (unchangeable) --
	public static final byte[] rewardUnitIds = new byte[] { 5, 6, 19, 17, 14, 10, 12, 18, 2, 16, 0, 26, 3, 1, 4, 7, 11,
			8 };
	public static final byte[][] slotPairs = new byte[][] { { 2, 3 }, { 6, 7 }, { 10, 11 } };
	public static final byte[][] levelRewards = new byte[][] { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 },
			{ 10, 11 }, { 12, 13 }, { 14, 15 }, { 16, 17 } };
	public static final byte[] slotList = new byte[] { 20, 25, 22, 23, 24 };
	public static final byte[][] modeExtraUnitIds = new byte[][] { { 0, 1 }, { 14, 8 }, { 13, 15 } };
	public static final byte[] unitFrames = new byte[] { 0, 1, 2, 3, 4, 5, 6, 10, 11, 12, 13, 14, 16, 17, 18, 19,
			20, 21, 23, 24, 22, 25, 30, 31, 32, 15, 9 };
	/**
	 * Colour (0xRRGGBB) and font palette of the four score labels of a game screen, white and
	 * yellow in turn like the font palettes 0 and 1.
	 */
	public static final int[] labelColors = new int[] { 0xFFFFFF, 0xFFFF00, 0xFFFFFF, 0xFFFF00 };
	public static final int[] labelStyles = new int[] { 0, 1, 0, 1 };
	// -- Menu / Scene Management --
	public static SpriteFrame textSprite;
	public static SpriteFrame menuSprite;
	public static SpriteFrame buttonSheet;
	public final Point screenSize;
	public final Point halfSize;
	/**
	 * activeState is updated and painted each frame. loadGame puts a new state in pendingState,
	 * and the next paint swaps it in and releases the old state's lock.
	 */
	private GameState activeState;
	private GameState pendingState;
	private Painter screenBuffer;
	private long lastTimeStamp;
	private int timeStep;
	/**
	 * Grows by 60 on each drawBlinkingLabel call and flips blinkOn once it passes 200.
	 */
	private static int blinkCounter;
	private static boolean blinkOn;
	public static GameState currentScene;
	public static int redrawFlag = 1;
	public static int inputFlag = 0;
	public static int stateTimer = 0;
	public static int unusedFlag = 0;
	public static int[] statCounters = new int[5];
	public static Sequencer sequencer;
	// -- Transitions and messages --
	/**
	 * Clip of the screen transition, applied by the screen's paint: when expandedView is true the
	 * view is cut by viewMargin at the top and the bottom of the viewTop..viewTop + viewHeight
	 * band, else it is a band 2 × viewMargin high centred on (viewTop + viewHeight) >> 1.
	 */
	public static boolean expandedView = true;
	public static int viewTop = 0;
	public static int viewHeight = 240;
	public static int viewMargin = 0;
	/**
	 * 0 open, 1 opening after fadeIn, 2 closing after fadeOut, 3 closed. paint moves viewMargin
	 * on while it is 1 or 2.
	 */
	private static int fadeState;
	/**
	 * Read by GameState's play state, which skips the round while it is set. Nothing sets it: a
	 * round waits for its own panels in its own states (the matching round in state 0).
	 */
	public static boolean messageBlocking;
	/**
	 * Milliseconds left before the panel closes by itself, from startAutoClose; 0 when none is
	 * pending.
	 */
	private int autoCloseTime;
	/**
	 * Colour table of resource "/1" entry 0, read by the screen's loading script.
	 */
	public static int[] colors;
	// -- Cheats --
	/**
	 * On once checkCheatCode has seen the cheat sequence; resetStats turns it off.
	 */
	public static boolean cheatsEnabled;
	/**
	 * The cheat sequence as key actions: *, #, *, #. cheatStep counts the keys matched so far.
	 */
	private static final byte[] cheatCode = new byte[] { 16, 17, 16, 17 };
	private static int cheatStep;

	// -- Canvas / run loop --
	public static Graphics graphicsContext = null;
	private static Graphics lastGraphics = null;
	/**
	 * -1 when stopped, 0 while running. startRunLoop only starts from a negative value, and run
	 * ends the MIDlet once it is negative.
	 */
	private static int loopState;
	private static long frameStamp;
	private static int screenWidth = 320;
	private static int screenHeight = 240;
	static Display display;
	/**
	 * Re-entrancy guard for paint: set while a frame is processed and cleared by run before each
	 * repaint. The constructor sets it true, so no frame runs before the first run call.
	 */
	private static boolean painting;
	private static MIDlet midlet;
	/**
	 * Target milliseconds per frame for run's pacing; 62 ms gives about 16 frames per second.
	 */
	private static int frameDelay = 62;
	private long lastFrameTime;
	private static int savedIndex = -1;
	private static Image frameImage = null;
	private static Graphics frameGraphics = null;
	private static boolean readyFlag = true;
	/**
	 * Milliseconds since the previous paint, clamped to 0..1000 so a long pause cannot produce a
	 * huge step.
	 */
	static int frameDelta;
	private static long lastTickTime;
	private static int totalTicks;
	private static int frameCount;

	static Engine instance;
	// -- Keys --
	private static int keysLastFrame;
	private static int keysHeld;
	private static int keysDown;
	private static int keysPressedNow;
	private static int keysReleasedNow;
	private static int keyRepeatTimer = -9999;
	/**
	 * While positive, paint discards all key input every frame and counts it down by frameDelta.
	 * The value Integer.MAX_VALUE is never counted down.
	 */
	private static int pauseTimer;
	private static Hashtable keyCodeMap;
	private static Hashtable softKeyMap;
	/**
	 * Number of action bits scanned by findHighestSetBit and findPressedKey (bits 0 to 23).
	 */
	private static int keyCount = 24;
	private static int tableSize = 256;
	private static Random random;
	private static int scaleBase = 256;
	private static int maxSizeValue = 804;
	// -- Resources --
	private static String resourceName;
	private static InputStream resourceStream;
	/**
	 * Chooses where openStream reads: 1 opens a class-path resource, 3 reads memoryResource from
	 * memoryOffset, and any other value gives no stream. openResource always sets it to 1.
	 */
	private static int resourceSource;
	private static byte[] memoryResource;
	private static int memoryOffset;
	/**
	 * Bytes consumed from the current resource stream. seekResource uses it to skip forward, or to
	 * reopen the stream when the target lies behind it.
	 */
	private static int streamPos;
	/**
	 * From the resource header: sectionCount is the total number of entries, sectionTotal the
	 * number of section files, and sectionStarts the first entry index held by each section.
	 */
	private static short sectionCount;
	/**
	 * Offsets of the entries in the current section. There is one more offset than entries, so
	 * entry i spans sectionData[i] to sectionData[i+1].
	 */
	private static int[] sectionData;
	private static short sectionTotal;
	private static short[] sectionStarts;
	private static int currentSection;
	/**
	 * First byte of the entry last positioned by seekResource. It is not counted in the size that
	 * seekResource returns.
	 */
	private static int subCode;
	private static boolean seekPending;
	/**
	 * Entries of resource "/0", loaded once by loadResources and dropped when run ends the MIDlet.
	 */
	private static byte[][] resourceCache;
	/**
	 * Bytes consumed by readObject and its helpers. loadObject adds it to streamPos afterwards
	 * because those helpers read the stream directly.
	 */
	private static int readCount = 0;
	private static int entryCount;
	private static String encodingName = "UTF-8";
	private static byte[] stringBytes;
	/**
	 * End offset of each string in stringBytes, with stringOffsets[0] left at 0, so string i spans
	 * stringOffsets[i] to stringOffsets[i+1].
	 */
	private static int[] stringOffsets;
	private static String[] stringCache;
	private static int lastFilterColor;
	private static int[] filterBuffer;
	private static boolean resourcesLoaded = false;
	static final boolean debugEnabled = false;
	private static boolean alphaFlag = false;
	static int colorIndex = 0;
	static int[][] deviceColors = null;
	private static Image bufferImage = null;
	private static Graphics bufferGraphics = null;
	private static int bufX = 0;
	private static int bufY = 0;

	/* ==== STARTUP / SHUTDOWN ==== */
	// Prepares sound flags and loads the sound resources.
	final void init() {
		// soundFlags is allocated here because loadSoundFlags writes into it. Any failure is
		// printed, and loading stops at that point.
		try {
			Sequencer.onTick(35);
			soundFlags = new byte[35];
			loadResources();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// ==== AUDIO ====
	// Stops and releases the current player.
	private static void releasePlayer() { try {
		// Stops, deallocates and closes the player in that order, then clears the reference so the
		// next playMusic builds a fresh Player. Errors are printed and ignored.
		if (player != null) {
			player.stop();
			player.deallocate();
			player.close();
			player = null;
		}
	} catch (Exception e){e.printStackTrace();} }

	// Stops and releases the current player.
	final void stopAudio() { releasePlayer(); }

	// Stops and releases the current player.
	final void stopAllAudio() {for (int i = 0; i < 1; ++i) releasePlayer();}

	// Loads and begins playback of a sound by index.
	private void playMusic(int data, int index, int loopCount) {
		// Indices at or past the table size fall back to 9. Several indices are redirected to
		// shared sounds before the lookup; for example 18 and 24 both play 26. The request returns
		// early when sound is off or the entry is missing.
		if (index >= 35) index = 9;
		try { 
			if (!soundEnabled) { return; }
			if (index == 5) index = 9;
			if (index == 15) index = 30;
			if (index == 18 || index == 24) index = 26;
			if (index == 19 || index == 23 || index == 31) index = 22;
			if (soundData[index] == null) return; // sound not found
			// a playing sound is not interrupted by one with a higher priority value
			if (currentPriority < soundPriority[index] && player != null && player.getState() == Player.STARTED) return;
			currentPriority = soundPriority[index];
			
			releasePlayer();
			// Rewinds the shared ByteArrayInputStream. Without it, a second play of the same index
			// would start at the end of the data.
			soundData[index].reset();
			if ((player = Manager.createPlayer(soundData[index], "audio/midi")) != null) {
                player.realize();
                player.prefetch();
                player.setLoopCount(1);
                player.start();
            }
		} catch (Exception e){e.printStackTrace();
		}
	}

	// Public API to start a music track.
	final void playSound(int index) { 
		// Music requests are dropped when musicEnabled is false, and playMusic still requires
		// soundEnabled.
		if (!musicEnabled) return;
		playMusic(0, index, 1); }

	// Public API to start a sound effect; navigation sounds are throttled.
	final void playSoundEffect(int index) {
		// An effect passes this gate when either flag is set, but playMusic returns unless
		// soundEnabled is true. Indices 25, 17 and 34 are redirected first. 21 and 22 are limited
		// to one per 700 ms using lastNavTime, and 28 is mapped to 21 only after that check, so 28
		// is never throttled.
		if (!soundEnabled && !sfxEnabled) return;
		if (index == 25) index = 30;
		if (index == 17) index = 20;
		if (index == 34) index = 27;
		if (index == 22 || index == 21) {
			if (System.currentTimeMillis() - this.lastNavTime < 700 ) 
				return;
			this.lastNavTime = System.currentTimeMillis();
		}
		if (index == 28) index = 21; // NAV
		playMusic(0, index, 1); }

	static void loadResources() {
		// Loads the "/0" cache once, then every sound entry of "/3". The "/0" read replaces
		// resourceStream for a while and restores it afterwards, so an open resource group is left
		// in place. Its format is one count byte, then for each entry a length byte and that many
		// bytes, so each entry holds at most 255 bytes.
		String file = "/0";
		if (resourceCache == null) {
			final InputStream savedStream = resourceStream;
			resourceStream = openStream(file);
			resourceCache = new byte[readUnsignedByte()][];
			for (int i = 0; i < resourceCache.length; i++) {
				final int length = readUnsignedByte();
				resourceCache[i] = new byte[length];
				readFully(resourceCache[i], 0, length);
			}
			try { resourceStream.close();} catch (Exception e) {}
			resourceStream = savedStream;
		}
		openResource("/3");
		for (int i=0; i< 35; i++) {
			byte[] data = readEntry(i);
			// Entries with no data are skipped, so soundData stays null for them.
			if (data.length == 0) continue;
			soundData[i] = new ByteArrayInputStream(data);
		}
		closeResource();
	}

	final void loadSoundFlags(int[] ids) {
		// Applies the same redirections as playSoundEffect, so the flag is recorded for the entry
		// that would really play. It needs soundFlags from init, reopens "/3", and closes it when
		// done.
		openResource("/3");
		for (int i=0; i< ids.length; i++) {
			int id = ids[i];
			if (id == 25) id = 30;
			if (id == 17) id = 20;
			if (id == 34) id = 27;
			if (id == 28) id = 21; // NAV
			byte[] data = readEntry(id);
			if (data.length < 20)
				soundFlags[id] = 1;
			else
				soundFlags[id] = 0;
		}
		closeResource();
	}

	static boolean isStorageReady(int slotId) {
		// Returns Sequencer.isEnabled(0), or false if that call throws.
		try { return Sequencer.isEnabled(0);
		} catch (Exception e) {e.printStackTrace();}
		return false;
	}

	// True while the music/effect player is playing. There is one player, so the channel is not
	// used.
	static boolean isPlaying(int channel) {
		if (player != null && player.getState() == Player.STARTED) return true;
		return false;
	}

	public static SpriteFrame createSprite(int fileEntry, int spriteID) {
		// Loads entry fileEntry of the open resource into a new SpriteFrame. Unless spriteID
		// appears in rawSpriteIds, buildImages is called for each palette index whose bit is set in 15
		// (indices 0 to 3) and that is below paletteCount, then releaseData(true) is called. With
		// paletteCount 2, palettes 0 and 1 are built and the loop stops at i = 2.
		boolean keepsRawData = false;
		SpriteFrame sprite = new SpriteFrame();
		sprite.load(readEntry(fileEntry), 0);
		
		for (int i = 0; i < rawSpriteIds.length; i++) {
			if (rawSpriteIds[i] == spriteID) {
				keepsRawData = true;
				break;
			}
		}
		if (keepsRawData == false) {
			int paletteMask = 15;
			boolean allBuilt = true;
			for (int i = 0; ; i++) {
				if ((paletteMask >> i) == 0 || (sprite.paletteCount <= i)) break;
				if (((paletteMask >> i) & 1) != 0)
					sprite.buildImages(i, 0, -1, -1);
				else
					allBuilt = false;
			}
			if (allBuilt) sprite.releaseData(true);
		}
		return sprite;
	}
	
	// ==== GAME COMPLETION CHECKS ====

	// Returns true if reachedLevel == 9 and stagesWon == 1: the one sub-level of the last of
	// the ten levels has been won.
	public static boolean isFinalStage() {
		if (GameState.reachedLevel == 9 && GameState.stagesWon == 1) return true;
		return false;
	}
	// Returns true if level == 9 (the last level) and stagesWon > 0.
	public static boolean isLastLevelWon(int level) {
		if (level == 9 && GameState.stagesWon > 0) return true;
		return false;
	}

	// Generic stage check. Pass reachedLevel & stagesWon to compare.
	public static boolean isStageEqual(int level, int step) {
		if (level == GameState.reachedLevel && step == GameState.stagesWon) return true;
		return false;
	}

	// Checks if both reachedLevel == 0 and stagesWon == 0 (starting stage).
	public static boolean isStageZero() {
		if (GameState.reachedLevel == 0 && GameState.stagesWon == 0) return true;
		return false;
	}

	// Follows the cheat sequence over the keys pressed frame by frame; true on the frame it is
	// completed. A wrong key starts the sequence again.
	public static boolean checkCheatCode() {
		int key = findPressedKey();
		if (key == -1) return false;
		if (key == cheatCode[cheatStep]) cheatStep++;
		else if (key == cheatCode[0]) cheatStep = 1;
		else cheatStep = 0;
		if (cheatStep < cheatCode.length) return false;
		cheatStep = 0;
		return true;
	}

	// The cheat key that unlocks everything ('#') was pressed this frame.
	public static boolean cheatEntered() { return isKeyPressed(17); }

	// The cheat key that unlocks the next step ('*') was pressed this frame.
	public static boolean unlockNextPressed() { return isKeyPressed(16); }
	
	public final boolean hasProgress() {
		// True while any of the ten item counts or five round counts is non-zero, or flagDone is
		// false. Right after resetStats it returns false.
		for (byte i = 0; i < 10; i++) {
			if (itemCounts[i] != 0) return true;
		}
		for (byte i = 0; i < 5; i++) {
			if (roundCounts[i] != 0) return true;
		}
		if (!flagDone) return true;
		return false;
	}
	
	public final void resetStats() {
		// Restores every saved statistic to its start value. The arrays must already exist, so
		// loadGame allocates them before calling this and before reading the record.
		GameState.fadeDone = false;
		statsFlag = true;
		flagDone = true;
		unlockedLevels = 0x3FFFFF;
		unlockedLevelsCopy = 0x3FFFFF;
		GameState.reachedLevel = 0;
		GameState.stagesWon = 0;
		for (int i = 0; i < 10; i++) {
			itemCounts[i] = 0;
			itemBestTimes[i] = 0;
			itemTotalTimes[i] = 0;
			itemPoints[i] = 0;
			itemBonuses[i] = 0;
		}
		for (int i = 0; i < 5; i++) {
			roundCounts[i] = 0;
			roundWins[i] = 0;
			roundBestTimes[i] = 0;
			roundTotalTimes[i] = 0;
		}
		bestRound = 0;
		bonusValue = 0;
		bonusCap = 0;
		achievementBits = 0;
		topLevelWins = 0;
		finishedThemes = 0;
		bonusVariants = 0;
		shownHints = 0;
		cheatsEnabled = false;
	}

	// save stats
	public final boolean saveStats() {
		// Writes the stats record in a fixed order that loadGame reads back one field at a time,
		// so a field added here must be added at the same place there. The payload is 20 header
		// bytes, 10 × 16 item bytes, 5 × 10 round bytes and 14 trailing bytes, 244 in all, so
		// the first 128-byte buffer grows once to 256. Any exception returns false.
		try {
			this.openRecord("stats");
			// A failed open returns false before anything is written, so the stored record is left
			// as it was.
			if (!this.openRecordForWrite()) return false;
			writeByte(practicePuzzle);
			writeByte(musicFlag);
			writeInt(GameState.stagesWon);
			writeInt(GameState.reachedLevel);
			writeBoolean(statsFlag);
			writeInt(unlockedLevels);
			writeInt(unlockedLevelsCopy);
			writeBoolean(flagDone);
			for (int i = 0; i < 10; i++) {
				writeShort(itemCounts[i]);
				writeShort(itemBestTimes[i]);
				writeInt(itemTotalTimes[i]);
				writeInt(itemPoints[i]);
				writeInt(itemBonuses[i]);
			}
			for (int i = 0; i < 5; i++) {
				writeShort(roundCounts[i]);
				writeShort(roundWins[i]);
				writeShort(roundBestTimes[i]);
				writeInt(roundTotalTimes[i]);
			}
			// bonusValue is raised to at least bonusCap before saving, so the stored value never
			// falls below the cap. The field itself changes too.
			bonusValue = (short) max(bonusValue, bonusCap);
			writeShort(bonusValue);
			writeInt(achievementBits);
			writeShort(topLevelWins);
			writeByte(finishedThemes);
			writeShort(bonusVariants);
			writeByte(shownHints);
			writeShort(bestRound);
			this.closeRecord();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	// Write 2 bits into unlockedLevels or unlockedLevelsCopy.
	// If primary == true also mirrors into unlockedLevelsCopy.
	public final void setUnlockedLevel(boolean primary, byte index, byte value) {
		// index selects a two-bit field: for index 3 the shift is 6 and the mask 0xC0, and value 2
		// is stored as 0x80. Only the low two bits of value are kept. A primary write also writes the
		// same field of the copy through the recursive call, while a write to the copy leaves
		// unlockedLevels alone.
		byte shift = (byte) (index << 1);
		int bits = (primary ? unlockedLevels : unlockedLevelsCopy);
		int result = bits & ~(shift > 0 ? 3 << shift : 3);
		result |= (shift > 0 ? (value & 3) << shift : value & 3);
		if (primary == true) {
			unlockedLevels = result;
			setUnlockedLevel(false, index, value);
		} else
			unlockedLevelsCopy = result;
	}

	// Read 2 bits from unlockedLevels.
	// Bit pos = index << 1, masked with &3.	
	public final byte getUnlockedLevel(boolean primary, byte index) {
		// Shifts unlockedLevels right by 2*index and keeps two bits. For example, with unlockedLevels
		// 0x80, index 3 gives 2.
		byte shift = (byte) (index << 1);
		int result = unlockedLevels;
		if (shift > 0) {return (byte) (result >> shift & 3);}
		return (byte) (result & 3);
	}  
	
	// Checks if value exists in the static excluded id list.
	public static boolean isInTable(byte value) {
		// Linear search. The byte counter needs the table to stay shorter than 128 entries.
		for (byte i = 0; i < GameTables.excludedIds.length; i++) {
			if (value == GameTables.excludedIds[i]) return true;
		}
		return false;
	}
	
	// Counts values from [from] to [to] found in list, then recurses over the following range.
	public final byte countInRange(byte from, byte to, byte[] list) {
		// Counts how many ids in [from, to] appear in list, counting duplicates in list each
		// time. If any were found, it extends the window past its end by that many ids and adds the
		// count found there, until a step finds none. With list {2, 4}, range 0..3 finds 1, range
		// 4..4 finds 1 and range 5..5 finds 0, giving 2.
		byte result = 0;
		for (byte i = from; i <= to; i++) {
			for (byte j = 0; j < list.length; j++) {
				if (i == list[j])
					result += 1;
			}
		}
		if (result != 0)
			result += countInRange((byte) (to + 1), (byte) (to + result), list);
		return result;
	}

	// Set flag in bitmask [0-31]. Ignores values in static table.
	public final void unlockAchievement(byte pos) {
		if (isInTable(pos)) return;
		// pos 0 and negative pos both set bit 0. Java masks int shift counts to five bits, so pos
		// 32 or more wraps onto a lower bit.
		achievementBits |= pos > 0 ? 1 << pos : 1;
	}
	// Returns true if flag exists in bitmask [0-31].
	public final boolean hasAchievement(byte pos) {
		if ((achievementBits & (pos > 0 ? 1 << pos : 1)) != 0)
			return true;
		return false;
	}
	// Set flag in bitmask [0-15]. (topLevelWins)
	public final void setTopLevelWin(byte pos) {
		// The compound assignment narrows to short, so only positions 0 to 15 are kept and higher
		// bits are dropped.
		topLevelWins |= pos > 0 ? 1 << pos : 1;
	}
	// Returns true if flag exists in bitmask [0-15]. (topLevelWins)
	public final boolean hasTopLevelWin(byte pos) {
		if ((topLevelWins & (pos > 0 ? 1 << pos : 1)) > 0)
			return true;
		return false;
	}
	// Set flag in bitmask [0-7]. (finishedThemes)
	public final void setFinishedTheme(byte pos) {
		// Narrowed to byte, so positions 0 to 7 are kept. Setting bit 7 makes finishedThemes negative, but
		// the masked test in hasFinishedTheme still reads that bit as set.
		finishedThemes |= pos > 0 ? 1 << pos : 1;
	}
	// Returns true if flag exists in bitmask [0-7]. (finishedThemes)
	public final boolean hasFinishedTheme(byte pos) {
		if ((finishedThemes & (pos > 0 ? 1 << pos : 1)) > 0)
			return true;
		return false;
	}
	// Set flag in bitmask [0-15]. (bonusVariants)
	public final void setBonusVariant(byte pos) {
		bonusVariants |= pos > 0 ? 1 << pos : 1;
	}
	// Returns true if flag exists in bitmask [0-15]. (bonusVariants)
	public final boolean hasBonusVariant(byte pos) {
		if ((bonusVariants & (pos > 0 ? 1 << pos : 1)) > 0)
			return true;
		return false;
	}

	// Set flag in bitmask [0-7]. (shownHints)
	public final void setHintShown(int pos) {
		// Same narrowing to byte. isHintShown tests with != 0, so bit 7 reads as set.
		this.shownHints |= 1 << pos;
	}
	// Returns true if flag exists in bitmask [0-7]. (shownHints)
	public final boolean isHintShown(int pos) {
		if ((this.shownHints & (1 << pos)) != 0) return true;
		return false;
	}

	// ==== RECORD ====
	private void openRecord(String name) {
		// Only names the store and clears the buffer state. Nothing is opened until
		// openRecordForRead or openRecordForWrite is called.
		recordName = name;
		bigEndian = false;
		recordStore = null;
		recordDirty = false;
		recordSize = 0;
		recordBuffer = null;
		recordMode = 0;
	}
	private boolean openRecordForRead() {
		// Loads record 1 of the named store into recordBuffer and rewinds the cursor. It returns
		// false without creating anything when the store does not exist. On any failure it closes
		// the store and resets all record fields.
		if (recordMode != 0) closeRecord();
		if (!recordExists(recordName)) return false;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			if (recordStore != null) {
				recordBuffer = recordStore.getRecord(1);
				recordSize = recordStore.getRecordSize(1);
				recordMode = 1;
				recordDirty = false;
				recordPos = 0;
				return true;
			}
		} catch (Exception ex) {
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			} catch (Exception ex2) {}
		}
		recordStore = null;
		recordSize = 0;
		recordBuffer = null;
		recordDirty = false;
		recordMode = 0;
		return false;
	}
	private boolean openRecordForWrite() {
		// Opens the store, creating it if needed. An existing record 1 becomes the buffer, so
		// bytes past what is written keep their old values; otherwise a zeroed 128-byte buffer is
		// used. Writes stay in memory until closeRecord.
		if (recordMode != 0) closeRecord();
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			if (recordStore != null) {
				if (recordStore.getNumRecords() > 0) {
					recordBuffer = recordStore.getRecord(1);
					recordSize = recordStore.getRecordSize(1);
				} else {
					recordSize = 128;
					recordBuffer = new byte[recordSize];
				}
				recordMode = 2;
				recordDirty = false;
				recordPos = 0;
				return true;
			}
			// If openRecordStore returns null, a buffer is still prepared; closeRecord's second
			// branch then opens the store and adds the record on close.
			recordSize = 128;
			recordBuffer = new byte[recordSize];
			recordMode = 2;
			recordDirty = false;
			recordPos = 0;
			return true;
		} catch (Exception ex) {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception ex2) {}
		}
		recordStore = null;
		recordSize = 0;
		recordBuffer = null;
		recordDirty = false;
		recordMode = 0;
		return false;
	}
	private void closeRecord() { try {
		// Stores the buffer only in write mode after at least one write. Record 1 is replaced if
		// present, otherwise added, so the store keeps a single record. The length written is
		// recordSize, extended to recordPos if writes ran past it. An exception is swallowed and
		// leaves recordMode unchanged.
		if (recordStore != null) {
			if (recordMode == 2 && recordDirty) {
				if (recordPos > recordSize) recordSize = recordPos;
				if (recordStore.getNumRecords() > 0)
					recordStore.setRecord(1, recordBuffer, 0, recordSize);
				else
					recordStore.addRecord(recordBuffer, 0, recordSize);
			} 
			recordStore.closeRecordStore();
			recordStore =null;
		} else if (recordMode == 2 && recordDirty) {
			if (recordPos > recordSize) recordSize = recordPos;
				recordStore = RecordStore.openRecordStore(recordName, true);
				recordStore.addRecord(recordBuffer, 0, recordSize);
				recordStore.closeRecordStore();
				recordStore = null;
		}
		recordMode = 0;
	} catch (Exception ex) {}
	}
	
	private boolean readBoolean() {
		// Record readers have no bounds check. Reading past recordBuffer throws
		// ArrayIndexOutOfBoundsException, which loadGame catches, keeping the values read so far.
		// Any non-zero byte reads as true.
		boolean result = (recordBuffer[recordPos] != 0);
		recordPos++;
		return result;
	}
	private int readByte() {
		int result = recordBuffer[recordPos] & 0xFF;
		recordPos++;
		return result;
	}
	private int readShort() {
		// Returns the 16 bits unsigned (0 to 65535), and callers cast to short to restore the
		// sign. In little-endian order, bytes 0x34 then 0x12 give 0x1234.
		int result;
		if (bigEndian)
			result = ((recordBuffer[recordPos] & 0xFF) << 8 | recordBuffer[recordPos + 1] & 0xFF);
		else
			result = (recordBuffer[recordPos + 1] & 0xFF) << 8 | recordBuffer[recordPos] & 0xFF;
		recordPos += 2;
		return result;
	}
	private int readInt() {
		// The top byte shifted by 24 supplies the sign, so the result needs no cast.
		int result;
		if (bigEndian)
			result = (
					(recordBuffer[recordPos] & 0xFF) << 24
			| (recordBuffer[recordPos + 1] & 0xFF) << 16
			| (recordBuffer[recordPos + 2] & 0xFF) << 8
			| recordBuffer[recordPos + 3] & 0xFF);
		else
			result = (
					(recordBuffer[recordPos + 3] & 0xFF) << 24
			| (recordBuffer[recordPos + 2] & 0xFF) << 16
			| (recordBuffer[recordPos + 1] & 0xFF) << 8
			| recordBuffer[recordPos] & 0xFF);
		recordPos += 4;
		return result;
	}
	
	private void writeBoolean(boolean val) { 
		// Single-byte writers grow the buffer when the cursor reaches its end. true is stored as
		// 1, false as 0.
		if (recordPos == recordSize) growRecordBuffer();
		recordBuffer[recordPos] = (byte) (val ? 1 : 0);
		recordPos++;
		recordDirty = true;
	}
	private void writeByte(int val) {
		if (recordPos == recordSize) growRecordBuffer();
		recordBuffer[recordPos] = (byte) val;
		recordPos++;
		recordDirty = true;
	}
	private void writeShort(int val) {
		// Grows when fewer than two bytes remain. In little-endian order, 0x1234 is stored as 0x34
		// then 0x12.
		if (recordPos >= recordSize - 1) growRecordBuffer();
		if (bigEndian) {
			recordBuffer[recordPos] = (byte) (val >>> 8);
			recordBuffer[recordPos + 1] = (byte) val;
		} else {
			recordBuffer[recordPos + 1] = (byte) (val >>> 8);
			recordBuffer[recordPos] = (byte) val;
		}
		recordPos += 2;
		recordDirty = true;
	}
	private void writeInt(int val) { try {
		// Grows when fewer than four bytes remain. An exception is swallowed and leaves recordPos
		// and recordDirty unchanged.
		if (recordPos >= recordSize - 3) growRecordBuffer();
		if (bigEndian) {
			recordBuffer[recordPos] = (byte) (val >>> 24);
			recordBuffer[recordPos + 1] = (byte) (val >>> 16);
			recordBuffer[recordPos + 2] = (byte) (val >>> 8);
			recordBuffer[recordPos + 3] = (byte) val;
		} else {
			recordBuffer[recordPos + 3] = (byte) (val >>> 24);
			recordBuffer[recordPos + 2] = (byte) (val >>> 16);
			recordBuffer[recordPos + 1] = (byte) (val >>> 8);
			recordBuffer[recordPos] = (byte) val;
		}
		recordPos += 4;
		recordDirty = true;
	}catch(Exception ex) {}
	}
	private static boolean recordExists(String name) { try {
		// Opens without create, so a missing store throws and gives false. An existing store is
		// closed again at once.
		RecordStore rs = RecordStore.openRecordStore(name, false);
		if (rs == null) {
			return false;
		} else {
			rs.closeRecordStore();
			return true;
		}
	} catch (Exception ex) {
		return false;
	}
	}

	private void growRecordBuffer() {
		// Doubles the buffer and copies the old bytes, for example from 128 to 256; recordSize
		// follows the new length.
		final byte[] buffer = new byte[recordSize << 1];
		System.arraycopy(recordBuffer, 0, buffer, 0, recordSize);
		recordSize = buffer.length;
		recordBuffer = buffer;
	}

	// 1st byte = left, 2nd right
	public static void setActions(byte left, byte right) {
		// A -1 in either slot hides that icon in paint.
		if (!actionsSaved) {
			prevLeftAction = softKeyActions[0];
			prevRightAction = softKeyActions[1];
		}
		softKeyActions[0] = left;
		softKeyActions[1] = right;
	}

	public static void initIconMap() {
		// Fills iconIndices once. paint uses entry 2 for the left icon when the left action is 2
		// and entry 0 otherwise, and picks the right icon from entries 0, 3, 4, 7 or 1.
		if (iconMapReady) return;
		iconIndices[2] = 0;
		iconIndices[0] = 1;
		iconIndices[1] = 3;
		iconIndices[3] = 2;
		iconIndices[4] = 4;
		iconIndices[7] = 5;
		iconMapReady = true;
	}

	// Returns the pixel width of a string in the given font.
	public static int measureWidth(SpriteFrame font, String str) {
		font.measureString(str, null);
		return SpriteFrame.measuredWidth;
	}

	public static int toGraphicsAnchor(byte anchor) {
		// Fixed lookup from an element's anchor code to Graphics anchor bits; codes not listed,
		// including 0 and -1, give 0.
		if (anchor == 1) return 1;
		if (anchor == 2) return 8;
		if (anchor == 4) return 32;
		if (anchor == 8) return 4;
		if (anchor == 9) return 20;
		if (anchor == 3) return 24;
		if (anchor == 6) return 40;
		if (anchor == 12) return 36;
		if (anchor == 16) return 3;
		return 0;
	}

	// Replaces all occurrences of [target] in [str] with [replacement].
	public static String replaceAll(String str, String target, String replacement) {
		// Scans left to right and resumes after each match, so inserted text is not scanned again:
		// replaceAll("a-b-c", "-", "+") gives "a+b+c". When target does not occur, the result
		// equals str.
		int pos = 0;
		int len = target.length();
		final StringBuffer stringBuffer = new StringBuffer(str.length());

		int i;
		for (; (i = str.indexOf(target, pos)) >= 0; pos = i + len) {
			stringBuffer.append(str.substring(pos, i)).append(replacement);
		}

		stringBuffer.append(str.substring(pos));
		return stringBuffer.toString();
	}

	// Converts total seconds to an MM:SS string.
	public static String formatTime(int seconds) {
		// Pads minutes and seconds to two digits, so 125 gives "02:05". Minutes are not folded
		// into hours, so 6000 gives "100:00".
		int min = seconds / 60;
		int sec = seconds % 60;
		return new StringBuffer()
		.append((min < 10) ? new StringBuffer().append("0").append(String.valueOf(min)).toString() : String.valueOf(min)).append(":")
		.append((sec < 10) ? new StringBuffer().append("0").append(String.valueOf(sec)).toString() : String.valueOf(sec)).toString();
	}
	
	// Looks up the sine table for an angle in degrees.
	public static int sin(int value) {
		// Angles wrap modulo 360, and negative angles use sin(-a) = -sin(a). So sin(-30) returns
		// -sinTable[30], and sin(390) reads sinTable[30].
		if (value >= 0)
			return sinTable[value % 360];
		return -sinTable[-value % 360];
	}
	// Returns absolute value of int.
	public static int abs(int value) {
		if (value >= 0)
			return value;
		return -value;
	}
	// Returns greater int between two.
	public static int max(int a, int b) {
		if (a > b)
			return a;
		return b;
	}
	// Returns smaller int between two.
	public static int min(int a, int b) {
		if (a < b)
			return a;
		return b;
	}
	// Clamps value within min/max bounds.
	public static int clamp(int value, int min, int max) {
		if (min > value)
			return min;
		if (value > max)
			return max;
		return value;
	}
	// Returns square of int.
	public static int square(int value) {
		return value * value;
	}
	// Fast integer square root using bit manipulation.
	public static int isqrt(int value) {
		// Bit-by-bit square root of a non-negative int, returning the floor of the root; negative
		// input gives -1. The root is built doubled in i and halved at the end. For 16, the step
		// at j = 2 subtracts 16 and i becomes 8, so it returns 4. For 15 it returns 3.
		if (value < 0)
			return -1;
		int i = 0;
		for (int j = 15; j > 0; j--) {
			int k = i + (1 << j);
			if (value >= k << j) {
				value -= k << j;
				i |= 2 << j;
			}
		}
		if (value >= i + 1) {
			i |= 2;
		}
		return i >> 1;
	}
	// Returns random int in range [0, bound).
	public static int randomInt(int bound) {
		// The remainder keeps the sign of nextInt, so Math.abs brings it into 0..bound-1 for a
		// positive bound. A bound of 0 throws ArithmeticException.
		return Math.abs(rng.nextInt() % bound);
	}
	// Returns random int in range [min, max).
	public static int randomRange(int min, int max) {
		// Same scheme offset by min. max must exceed min, and max equal to min throws
		// ArithmeticException.
		return min + Math.abs(rng.nextInt() % (max - min));
	}
	// Linear interpolation using value 0-256.
	public static int interpolate(int start, int end, int t) {
		// Plain linear interpolation with t as a fraction of 256, so interpolate(0, 100, 128)
		// gives 50.
		return easedLerp(start, end, t, 0);
	}
	// Eased interpolation using square & blend curves.
	public static int easedLerp(int start, int end, int t, int blendFactor) {
		// Bends t (0..256) toward an ease curve before the lerp. A negative blendFactor mixes in
		// t*t/256 (slow start), a positive one mixes in 256 - (256-t)²/256 (slow end), and ±256
		// gives the full curve. For start 0, end 100, t 128 and blendFactor 256: j = 128, the
		// curve is 256 - 64 = 192, t becomes 192, and the result is 75.
		if (blendFactor < 0)
			t -= ((t * t >> 8) - t) * blendFactor >> 8;
		else if (blendFactor > 0) {
			int j = 256 - t;
			t += ((256 - (j * j >> 8)) - t) * blendFactor >> 8;
		}
		return start + ((end - start) * t >> 8);
	}
	
	// Eased interpolation between two Points, stored in result.
	public static Point interpolatePoint(Point result, Point from, Point to, int t, int blendFactor) {
		// Same easing as easedLerp but in 16.16 fixed point: t and blendFactor run over 0..65536,
		// and longs keep the products from overflowing. The result is written into result and
		// returned, so callers can reuse one Point.
		long px0 = from.x;
		long py0 = from.y;
		long pxN = to.x;
		long pyN = to.y;
		long fmax = 0x10000L;
		long tmp = t;
		long blend = blendFactor;
		if (blend < 0)
			tmp -= ((((tmp * tmp) >> 16) - tmp) * blend) >> 16;
		else if (blend > 0) {
			long j = fmax - tmp;
			tmp += ((fmax - ((j * j) >> 16)) - tmp) * blend >> 16;
		}

		result.x = (int) (px0 + (((pxN - px0) * tmp) >> 16));
		result.y = (int) (py0 + (((pyN - py0) * tmp) >> 16));
		return result;
	}

	// Checks AABB overlap for four coordinates.
	public static boolean overlaps(int left, int top, int right, int bottom, int left2, int top2, int right2, int bottom2) {
		// The arguments are the edges of two boxes, not their sizes. The tests are strict, so boxes
		// that only share an edge do not overlap.
		if (right > left2 && left < right2 && bottom > top2 && top < bottom2) {
			return true;
		}
		return false;
	}
	// Checks AABB overlap using Point objects.
	public static boolean overlapsPoints(Point topLeftA, Point bottomRightA, Point topLeftB, Point bottomRightB) {
		if (bottomRightA.x > topLeftB.x && topLeftA.x < bottomRightB.x && bottomRightA.y > topLeftB.y && topLeftA.y < bottomRightB.y) {
			return true;
		}
		return false;
	}
	// Checks AABB overlap using int arrays.
	public static boolean overlapsRects(int[] a, int[] b) {
		// a and b are {left, top, right, bottom}, with the same strict edge rule.
		if (a[2] > b[0] && a[0] < b[2] && a[3] > b[1] && a[1] < b[3]) {
			return true;
		}
		return false;
	}

	// ==== PANELS & TEXTS ====
	
	// Initializes panel layout and size.
	private void beginPanel(int top, boolean wrap, int panelHeight) {
		// Common reset for every panel: fixed 122-pixel width centred at x 160, y from top,
		// content height panelHeight, and menuState 1 so updatePanel starts the panel from its
		// first state.
		panelWidth = 122;
		panelContentHeight = panelHeight;
		scrollEnabled = true;
		panelX = 160;
		panelY = top;
		wrapMode = wrap;
		cursorIconId = 5;
		menuState = 1;
	}

	// Unit panel: supports scroll, item select, disabling, info view.
	public final void setupUnits(Unit[] units, int count, int preselect, boolean selectable) {
		// Shows at most 12 rows, one line pitch of textSprite each (as the scroll bar counts them),
		// so with a 15-pixel pitch 5 units give a 75-pixel panel and 12 or more give 180. With
		// more than 12 units a scroll bar is made, and a preselected row at index 12 or beyond
		// becomes the last visible row: preselect 15 gives firstVisible 4 and rows 4 to 15.
		firstVisible = 0;
		scrollable = false;
		menuMode = 0;
		this.units = units;
		this.initialIndex = preselect;
		itemCount = count;
		rowsSelectable = selectable;
		subState = 0;
		if (initialIndex == -1) selectedIndex = 0;
		else selectedIndex = initialIndex;
		int maxItems = 12;
		int headHeight = 20 + min(itemCount, maxItems) * linePitch(textSprite) - 20;
		beginPanel(15, true, headHeight);
		if (maxItems < itemCount) {
			scrollable = true;
			scrollBar = new Gauge(2, false, (byte) 0, (byte) 3);
			scrollBar.position.y = panelY + 25;
			scrollBar.width = 5;
			scrollBar.height = headHeight - 25;
			// Content and view sizes are in pixels: row counts times the font's line pitch.
			scrollBar.total = itemCount * linePitch(textSprite);
			scrollBar.viewLength = maxItems * linePitch(textSprite);
			scrollBar.visible = scrollBar.viewLength < scrollBar.total;
			if (preselect != -1 && preselect >= maxItems) { 
				firstVisible = preselect - maxItems + 1;
				// The offset per row is the scrollable pixel range divided by the number of hidden
				// rows, clamped to that range.
				scrollBar.viewStart = min((scrollBar.total - scrollBar.viewLength) / (itemCount - maxItems) * firstVisible,
						scrollBar.total - scrollBar.viewLength);
				scrollPos = scrollBar.viewStart;
			}
			scrollBar.updateFill();
		}
		// One marquee position per unit, sized by the same count that sets the row count.
		scrollOffsets = new short[count];
	}

	// String panel: supports paging, scrolling, overflow.
	public final void setupStrings(int firstId, int lastId, boolean wrap, int maxLines) {
		// Collects string ids firstId to lastId inclusive as pages and shows the first.
		// updatePanel steps through the rest on confirm; ids 10 to 12 give three pages.
		String[] pages = new String[lastId - firstId + 1];
		int i = 0;
		for (i = 0; i < pages.length; i++)
			pages[i] = getString(firstId + i);
		setupTextPanel(pages[0], true, maxLines, false);
		textCount = pages.length;
		textLines = pages;
		textIndex = 0;
	}

	// Setup text panel: scroll, paging, overflow handling.
	public final void setupText(String text, boolean wrap, int maxLines) {
		// Single-page text panel showing at most maxLines lines (callers pass 10). textCount
		// 1 makes confirm close the panel instead of paging.
		setupTextPanel(text, wrap, maxLines, false);
		textCount = 1;
	}
	// Sets up panel for displaying a single text with scrolling if needed. (general version)
	private void setupTextPanel(String text, boolean wrap, int maxLines, boolean fixHeight) {
		// Wraps text to 106 pixels (panel width minus 16) and shows at most maxLines lines,
		// sizing the panel to that many line pitches. The scroll bar covers all lines and is
		// active only when there are more lines than are visible. Screen 11 moves the panel 17
		// pixels lower.
		panelWidth = 122;
		currentText = text;
		hasExtra = false;
		textWidths = textSprite.wrapText(currentText, panelWidth - 16, false);
		if (textWidths[0] > maxLines)
			visibleCount = maxLines;
		else
			visibleCount = textWidths[0];
		totalCount = textWidths[0];
		int extraHeight = (visibleCount * linePitch(textSprite));
		int offset = 20;
		if (GameState.currentState == 11)
			offset += 17;
		beginPanel(offset, wrap, extraHeight);
		rowsSelectable = false;
		scrollBar = new Gauge(2, false, (byte) 0, (byte) 3);
		scrollBar.position.y = panelY + 25;
		scrollBar.width = 5;
		scrollBar.height = extraHeight - 25;
		scrollBar.total = totalCount * linePitch(textSprite);
		scrollBar.viewLength = visibleCount * linePitch(textSprite);
		scrollBar.visible = scrollBar.viewLength < scrollBar.total;
		scrollBar.updateFill();
		menuMode = 1;
	}
	
	// Rebuilds the text panel, keeping panel state, position and page count.
	public final void refreshText() {
		// Runs setupText again, which resets menuState, panelX and textCount, then restores those
		// three. A page change therefore keeps the panel in its current state instead of
		// restarting it. Each page shows at most 10 lines, the limit the callers pass.
		if (menuMode != 1) return;
		int state = menuState;
		int x = panelX;
		int count = textCount;
		setupText(currentText, wrapMode, 10);
		menuState = state;
		panelX = x;
		textCount = count;
	}

	// Setup choice panel: two-column choice list + optional bottom text.
	public final void setupChoices(String[] choices, String text) {
		// Lays choices out as left/right pairs, one row of textSprite's line pitch per pair plus 5
		// pixels, so 6 choices with a 15-pixel pitch give 50 pixels. An odd last entry is never drawn. When hintText is already set,
		// it is rebuilt from string 174 and its wrapped height is added.
		int panelHeight = 5 + (choices.length / 2) * linePitch(textSprite);
		if (this.hintText != null) {
			this.hintText = new StringBuffer().append("\\1").append(getString(174)).append("\\0").append((String) null).toString();
			textWidths = textSprite.wrapText(hintText, panelWidth - 16, false);
			panelHeight += textWidths[0] * textSprite.getLineHeight() + (textWidths[0] - 1) * textSprite.getLineSpacing();
		}
		beginPanel(20, false, panelHeight);
		rowsSelectable = false;
		this.choices = choices;
		menuMode = 2;
		scrollOffsets = new short[this.choices.length];
	}

	public final void renderPanel(Painter painter) {
		// Draws a black box with a grey border and the cursor icon (with panelX 160 and width 122
		// it spans x 99 to 221), then the body for the current mode, then the blinking prompt while
		// input is awaited. The unit detail view draws its own frame and returns early, so it
		// never shows the prompt.
		if (menuState == 4)
			return;
		if (menuMode != 0 || menuMode == 0 && subState == 0) {
			// panel container
			painter.setColor(0);
			painter.fillRect(panelX - 60 - 1, panelY - 12, panelWidth, panelContentHeight + 18);
			painter.setColor(0x787878);
			painter.drawRect(panelX - 60 - 1 - 1, panelY - 1 - 12, panelWidth + 2, panelContentHeight + 2 + 18);
			uiSprite.paintFrame(graphicsContext, cursorIconId, panelX, panelY, 0, 0, 0);
		}
		switch (menuMode) {
		case 0:
			switch (subState) {
			case 0: { // Units
				menuSprite.drawString(graphicsContext, getString(192), panelX, panelY - 10, 17);
				if (scrollBar != null && scrollBar.visible) {
					scrollBar.position.x = panelX + (panelWidth >> 1);
					scrollBar.paint(painter);
				}
				int itemsPaintOfsX = panelX - (panelWidth >> 1) + 20;
				// A scrollable list always draws 12 rows from firstVisible; a short list draws
				// every unit.
				for (int i = firstVisible; i < (scrollable ? 12 + firstVisible : itemCount); i++) {
					// The constant terms cancel, so row k sits k line pitches below panelY; with
					// firstVisible 2 and a 15-pixel pitch, unit 4 is drawn 30 pixels below panelY.
					int paintY = panelY - 10 + 20 + (i - firstVisible) * linePitch(textSprite) - 10;
					if (units[i].checked) uiSprite.paintFrame(graphicsContext, 7, itemsPaintOfsX, paintY, 0, 0, 0);
					else uiSprite.paintFrame(graphicsContext, 8, itemsPaintOfsX, paintY, 0, 0, 0);
					short width = (short) measureWidth(textSprite, units[i].name);
					tickCounter = (short) ((tickCounter + 1) / 150);
					if (tickCounter % 20 == 0)
						updateScrollPos(i, itemsPaintOfsX, width);
					if (units[i].highlighted) textSprite.setPalette(1);
					// The blue selection box is drawn only once rows can be selected (rowsSelectable).
					if (i == selectedIndex && rowsSelectable) {
						// selected item box
						painter.pushClip(itemsPaintOfsX - 3, paintY - 2, 102, linePitch(textSprite));
						painter.setColor(0x2B9EFF);
						painter.fillRect(itemsPaintOfsX - 3, paintY - 2, 102, linePitch(textSprite));
						painter.setColor(0xFFFFFF);
						painter.drawRect(itemsPaintOfsX - 3, paintY - 2, 102, linePitch(textSprite));
						painter.popClip();
					}
					// Names are clipped to a 110-pixel column and drawn at their marquee x from
					// scrollOffsets. The palette goes back to 0 afterwards so a highlighted unit
					// does not tint the next one.
					painter.pushClip(itemsPaintOfsX, 0, 110, 240);
					textSprite.drawString(graphicsContext, units[i].name, scrollOffsets[i], paintY, 0);
					textSprite.setPalette(0);
					painter.popClip();
				}
				break;
			}
			case 1: { // Unit details
				currentScene.iconSheet.paintFrame(graphicsContext, 9, 160, 5, 0, 0, 0);

				byte itemSpriteFrame = units[selectedIndex].iconFrame;

				int itemIconHeight = GameState.arrowFont.getFrameHeight(itemSpriteFrame);
				int itemIconWidth = GameState.arrowFont.getFrameWidth(itemSpriteFrame);
				int itemFrameBottom = currentScene.iconSheet.getFrameHeight(9) - 8;
				int textWrapWidth = currentScene.iconSheet.getFrameWidth(9) - 8 - 10;
				short[] descLines = menuSprite.wrapText(units[selectedIndex].name, textWrapWidth, false);
				short lineCount = descLines[0];
				// Space left in frame 9 after the icon, a 16-pixel margin and the wrapped name.
				// Half goes above the icon and half between icon and text, so both are centred
				// vertically.
				int freeSpace = itemFrameBottom - itemIconHeight - 16
						- (lineCount * menuSprite.getLineHeight() + (lineCount - 1) * menuSprite.getLineSpacing());
				int iconY = 5 + (4 + (freeSpace >> 1));
				// Shift binds more loosely than minus, so this is (320 - itemIconWidth) >> 1 and
				// centres the icon.
				GameState.arrowFont.paintFrame(graphicsContext, itemSpriteFrame, 320 - itemIconWidth >> 1, iconY, 0, 0, 0);
				int textY = iconY + (itemIconHeight + (freeSpace >> 1));
				menuSprite.drawPage(graphicsContext, units[selectedIndex].name, descLines, 160, textY, 0, -1, 17, -1);
				return;
			}
			default:
				break;
			}
			break;
		case 1: {
			int height = visibleCount * linePitch(textSprite);
			int offsetY = 0;
			int skipLines = 0;
			if (scrollBar != null && scrollBar.visible) {
				// The pixel offset splits into whole lines to skip (skipLines) and a remainder that
				// moves the page up. With a 10-pixel line pitch, offset 25 skips 2 lines and
				// shifts by -5.
				offsetY = -(scrollBar.viewStart % linePitch(textSprite));
				skipLines = scrollBar.viewStart / linePitch(textSprite);
			}
			if (scrollBar != null && scrollBar.visible) {
				scrollBar.position.x = panelX
						+ (panelWidth >> 1);
				scrollBar.paint(painter);
			}
			painter.pushClip(
					panelX - (panelWidth / 2),
					panelY - 4, panelWidth, height + 8);
			textWidths = textSprite
					.wrapText(currentText, panelWidth - 16, false);
			// Draws one line more than visibleCount so a partly scrolled line at the bottom is
			// filled; the clip hides the overflow.
			textSprite.drawPage(graphicsContext, currentText,
					textWidths, panelX, panelY + offsetY,
					skipLines, visibleCount + 1, 17, -1);
			painter.popClip();
			if (hasExtra) {
				uiSprite.paintFrame(
						graphicsContext,
						6,
						panelX + 20,
						panelY + panelContentHeight - 35,
						0, 0, 0);
			}
			break;
		}
		case 2: {
			int drawY = panelY - 5;
			textSprite.drawString(graphicsContext, getString(59),
					panelX, drawY, 17);
			drawY = panelY + 5;
			final int offset = 1;
			// Even indices are left labels. Odd indices are right labels, drawn in palette 1 and
			// clipped to the 110 pixels left of the right edge.
			for (int i = 0; i < choices.length >> 1; i++) {
				// left side choices
				textSprite.drawString(graphicsContext,
						choices[i << 1], panelX
						- (panelWidth >> 1)
						+ offset, drawY, 0);
				// right side choices
				textSprite.setPalette(1);
				short width = (short) measureWidth(textSprite, choices[(i << 1) + 1]);
				tickCounter = (short) ((tickCounter + 1) / 150);
				if (tickCounter % 20 == 0) 
					updateScrollPos((i << 1) + 1, panelX + (panelWidth >> 1) - offset, width);
				painter.pushClip(panelX + (panelWidth >> 1) - offset - 110, 0, 110, 240);
				textSprite.drawString(graphicsContext, choices[(i << 1) + 1], scrollOffsets[(i << 1) + 1], drawY, 24);
				painter.popClip();
				textSprite.setPalette(0);
				drawY += linePitch(textSprite);
			}
			if (hintText != null)
				textSprite.drawPage(graphicsContext, hintText, textWidths, panelX, drawY, 0, -1, 17, -1);
			break;
		}
		default:
			break;
		}
		// The prompt shows only in the input state, and in the unit list only before rows can be
		// selected.
		if (menuState == 2) {
			if (menuMode == 2 || menuMode == 1 || (menuMode == 0 && !rowsSelectable))
				drawBlinkingLabel(graphicsContext, getString(209), 160, 216, 3);
		}
	}

	// Scrolls a text line that is wider than its clip area.
	private void updateScrollPos(int index, int x, int size) {
		// Marquee step for one label. Labels up to 110 pixels stay at x. Wider ones move one pixel
		// left per call, and once they have moved past their overflow (plus 10 in the unit list)
		// they jump back to x + 10, or x + 20 for choices. A 150-pixel unit name has overflow 40
		// and restarts after moving more than 50 pixels left of x.
		switch (menuMode) {
		case 0:
			if (size > 110) {
				scrollOffsets[index]--;
				if (x - scrollOffsets[index] > size - 110 + 10) { 
					scrollOffsets[index] = (short) (x + 10); 
					return;
				}
				break;
			}
			scrollOffsets[index] = (short) x;
			return;
		case 2:
			if (size > 110) {
				scrollOffsets[index]--;
				if (x - scrollOffsets[index] > size - 110) { 
					scrollOffsets[index] = (short) (x + 20); 
					return;
				}
				break;
			}
			scrollOffsets[index] = (short) x;
			break;
		default:
			break;
		}
	}

	public final boolean updatePanel() {
		// Advances the panel once per frame and returns true only on the frame it finishes (state
		// 4), after closePanel. State 1 fixes the position and moves to input. State 3 clears the
		// soft keys and moves the panel off screen to the right, to x 382 for a 122-pixel panel.
		// Both states request a redraw.
		if (menuState == 1 || menuState == 3) redrawFlag = 1;
		switch (menuState) {
		// panel start animation
		case 1:
			panelX = 160;
			menuState = 2;
			break;
		// input handling
		case 2:
			if (findPressedKey() != -1) inputFlag = 1;
			stateTimer = 3;
			// Confirm keys: 19 counts only in the unit list, while 11 and 5 count in every mode.
			if ((menuMode == 0 && isKeyPressed(19)) || isKeyPressed(11) || isKeyPressed(5)) {
				if (menuMode == 0) {
					if (subState == 0) {
						if (!isKeyPressed(11) && !isKeyPressed(5)) {
							if (isKeyPressed(19))
								playSoundEffect(17);
						} else {
							// In the unit list, a confirm opens the detail view for the selected
							// unit only when rows can be selected; otherwise it just plays a
							// sound.
							if (rowsSelectable) {
								redrawFlag = 1;
								setActions((byte) 2, (byte) 1);
								subState = 1;
								return false;
							}
							playSoundEffect(17);
						}
					} else if (subState == 1) {
						// The detail view goes back to the list on key 19 and swallows every other
						// key.
						if (isKeyPressed(19)) {
							redrawFlag = 1;
							if (currentScene.messageVisible)
								setActions((byte) 2, (byte) 3);
							else
								setActions((byte) 2, (byte) 1);
							subState = 0;
						}
						return false;
					}
				}
				if (scrollEnabled) {
					// Text panels with more pages load the next page and stay open; otherwise the
					// panel moves to state 3 to leave.
					if (menuMode == 1 && textCount > 1 && textIndex < textCount - 1) {
						redrawFlag = 1;
						currentText = textLines[++textIndex];
						refreshText();
					} else
						menuState = 3;
				} else {
					redrawFlag = 2;
					menuState = 4;
				}
			} else if (!isKeyPressed(2) && !isKeyPressed(14)) {
				if (isKeyPressed(1) || isKeyPressed(8)) { // SCROLL UP
					if (subState == 0) {
						// Up and down wrap the selection, so up from row 0 goes to itemCount - 1.
						// firstVisible moves one row per press within 0..itemCount - 12.
						--selectedIndex;
						if (selectedIndex < 0) selectedIndex = itemCount - 1;
					}
					if (scrollable && firstVisible > 0)
						firstVisible--;
				}
			} else { // SCROLL DOWN
				if (subState == 0) {
					++selectedIndex;
					if (selectedIndex >= itemCount) selectedIndex = 0;
				}
				if (scrollable && firstVisible < itemCount - 12)
					firstVisible++;
			}
			// scrollbar
			if ((isButtonHeld(1) || isButtonHeld(8)) 
					&& scrollBar != null && scrollBar.visible) scrollBy(-5);
			if ((isButtonHeld(2) || isButtonHeld(14)) 
					&& scrollBar != null && scrollBar.visible) scrollBy(5);
			break;
		case 3:
			setActions((byte) -1, (byte) -1);
			panelX = 320 + (panelWidth >> 1) + 1;
			menuState = 4;
			break;
		case 4:
			closePanel();
			return true;
		default:
			break;
		}
		return false;
	}
	
	public static boolean isPanelClosed() {if (menuState == 4)  return true; return false;}
	
	// Returns the line pitch of a font.
	public static int linePitch(SpriteFrame sprite) {return (sprite.getLineHeight() + sprite.getLineSpacing()); }

	/**
	 * Closes the panel (menuState 4), drops its references so they can be collected, and resets
	 * scrollPos to 0.
	 */
	public final void closePanel() { menuState = 4; textWidths = null; units = null; scrollBar = null; scrollPos = 0; autoCloseTime = 0; }

	// The round that opens the panel waits for it itself: the matching round's state -1 hands over
	// to state 0, which draws the panel and goes on once it is closed.
	public final void waitForMessage() { }

	// The panel just set up closes by itself after 3 seconds.
	public final void startAutoClose() { autoCloseTime = 3000; }

	// Counts the auto-close time down while the panel takes input, then sends the panel to its
	// leaving state as a confirm would. Call once per frame.
	public final void updateAutoClose() {
		if (autoCloseTime <= 0 || menuState != 2) return;
		autoCloseTime -= frameDelta;
		if (autoCloseTime <= 0) menuState = 3;
	}

	private void scrollBy(int delta) {
		// Clamps the position to 0..contentSize - viewSize before copying it to the bar. With
		// content 300 and view 100, moving to 215 is clamped to 200.
		scrollPos += delta;
		if (scrollPos + scrollBar.viewLength > scrollBar.total)
			scrollPos = scrollBar.total - scrollBar.viewLength;
		if (scrollPos < 0)
			scrollPos = 0;
		scrollBar.viewStart = scrollPos;
		scrollBar.updateFill();
	}

	public final void setupOptions(String text, int[] options,
			int selected) {
		// Like setupOptionList, but it starts on option selected and keeps it in savedOption,
		// which showNotify restores.
		setupOptionList(text, options);
		selectedOption = selected;
		savedOption = selectedOption;
	}

	// in game menu states and level up stats
	public final void setupOptionList(String text, int[] ids) {
		// Labels come from string ids, and the selection starts at 1. The title wraps to frame 9's
		// width minus 10. optionY centres a block of the title lines, 25 pixels of spacing and
		// half of frame 13's height inside frame 9, offset by 17 where drawOptions places the
		// frame.
		titleText = text;
		optionLabels = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			optionLabels[i] = getString(ids[i]);
		selectedOption = 1;
		savedOption = selectedOption;
		optionWidth = currentScene.iconSheet.getFrameWidth(9);
		menuSprite.setPalette(0);
		titleWidths = menuSprite.wrapText(titleText, optionWidth - 10, false);
		int halfRow = currentScene.iconSheet.getFrameHeight(13) >> 1;
		int height = (titleWidths[0] * linePitch(menuSprite)) + 10 + 15 + halfRow;
		optionY = 20;
		optionY = 17 + (currentScene.iconSheet.getFrameHeight(9) - height >> 1);
	}

	// pause menu, level up menu, level save menu.
	public final void drawOptions() {
		// Draws frame 9 at y 17, the wrapped title from optionY + 5, then each option 15 pixels
		// below the last. The selected option uses frame 14 and palette 1, the rest frame 13 and
		// palette 0. The palette goes back to 0 at the end so later text is not tinted.
		currentScene.iconSheet.paintFrame(graphicsContext, 9, 160, 17, 0, 0, 0);
		int drawY = optionY + 5;
		menuSprite.setPalette(0);
		menuSprite.drawPage(graphicsContext, titleText, titleWidths, 160, drawY, 0,
				-1, 17, -1);
		drawY += (titleWidths[0] * linePitch(menuSprite)) + 10;
		for (int i = 0; i < optionLabels.length; i++) {
			if (i == selectedOption) {
				currentScene.iconSheet.paintFrame(graphicsContext, 14, 160, drawY, 0, 0, 0);
				menuSprite.setPalette(1);
			} else {
				currentScene.iconSheet.paintFrame(graphicsContext, 13, 160, drawY, 0, 0, 0);
				menuSprite.setPalette(0);
			}
			menuSprite.drawString(graphicsContext, optionLabels[i], 160, drawY, 3);
			drawY += 15;
		}
		menuSprite.setPalette(0);
	}

	public final int selectMenuItem() {
		// Call once per frame: it returns the selected index on a confirm key (11, 5 or 18) and -1
		// otherwise. Up and down wrap, so with 3 options, up from 0 gives 2. The confirm sound is
		// skipped when the title equals string 142 and an option other than 0 is chosen.
		redrawFlag = 1;
		if (!isKeyPressed(2) && !isKeyPressed(14)) {
			if (isKeyPressed(1) || isKeyPressed(8)) {
				selectedOption = (selectedOption - 1 + optionLabels.length)
						% optionLabels.length;
				playSoundEffect(21);
			} else if (isKeyPressed(11) || isKeyPressed(5) || isKeyPressed(18)) {
				if (titleText.compareTo(getString(142)) != 0 || selectedOption == 0)
					playSoundEffect(22);
				return selectedOption;
			}
		} else {
			selectedOption = (selectedOption + 1) % optionLabels.length;
			playSoundEffect(21);
		}
		return -1;
	}

	// retrieves Menu State String
	public static String getOptionText(int index) { return getString(index + 62); }

	public final boolean loadGame() {
		// Builds the first GameState and puts it in pendingState so the next paint swaps it in. It
		// then loads fonts, sprites and strings one resource file at a time, because createSprite
		// and loadObject read from the file that is open, and restores saved stats.
		currentScene = new GameState();
		GameState newState = currentScene;
		if (pendingState != null) {
			pendingState.resume();
		}
		pendingState = newState;
		GameState.pause();
		SpriteFrame.initCache(4);
		Platform.init(GloftWALL.instance, this, 320, 240);

		openResource("/2");
		menuSprite = createSprite(0, 6);
		// Entry 2 (the character map; entry 1 is the main font, loaded by the screen's loading
		// script) is read after entry 0 of the same file. The character map is set before the
		// font is configured further.
		short[] charMap = (short[]) loadObject(2);
		menuSprite.setCharMap(charMap);
		menuSprite.charGap = 2;
		menuSprite.setLineGap(0);
		SpriteFrame.setFontParams(1, 3);
		menuSprite.setOutline(1);
		// The small font stays in textSprite once the loading script puts the main font in
		// menuSprite.
		textSprite = menuSprite;
		closeResource();
		
		openResource("/9");
		currentScene.headerSheet = createSprite(8, 11);
		GameState.titleSheet = createSprite(6, 9);
		GameState.logoSheet = createSprite(7, 10);
		closeResource();
		
		openResource("/11");
		loadStringResource("/11", 0);
		closeResource();
		
		openResource("/10");
		buttonSheet = createSprite(4, 17);
		closeResource();
		sequencer = new Sequencer(buttonSheet, 0, 0);
		
		// The stats arrays are allocated and reset before the record is read, so a missing or
		// short record leaves start values.
		this.itemCounts = new short[10];
		this.itemBestTimes = new short[10];
		this.itemTotalTimes = new int[10];
		this.itemPoints = new int[10];
		this.itemBonuses = new int[10];
		this.roundCounts = new short[5];
		this.roundWins = new short[5];
		this.roundBestTimes = new short[5];
		this.roundTotalTimes = new int[5];
		this.resetStats();
		try {
			this.openRecord("stats");
			// Fields are read in exactly the order saveStats writes them. A missing store skips
			// the block and keeps the reset values, and a read error stops midway, keeping the
			// values read so far.
			if (this.openRecordForRead()) {
				practicePuzzle = (byte) this.readByte();
				musicFlag = (byte) this.readByte();
				GameState.stagesWon = this.readInt();
				GameState.reachedLevel = this.readInt();
				this.statsFlag = this.readBoolean();
				this.unlockedLevels = this.readInt();
				this.unlockedLevelsCopy = this.readInt();
				this.flagDone = this.readBoolean();
				for (int i = 0; i < 10; i++) {
					this.itemCounts[i] = (short) this.readShort();
					this.itemBestTimes[i] = (short) this.readShort();
					this.itemTotalTimes[i] = this.readInt();
					this.itemPoints[i] = this.readInt();
					this.itemBonuses[i] = this.readInt();
				}
				for (int i = 0; i < 5; i++) {
					this.roundCounts[i] = (short) this.readShort();
					this.roundWins[i] = (short) this.readShort();
					this.roundBestTimes[i] = (short) this.readShort();
					this.roundTotalTimes[i] = this.readInt();
				}
				this.bonusValue = (short) this.readShort();
				this.achievementBits = this.readInt();
				this.topLevelWins = (short) this.readShort();
				this.finishedThemes = (byte) this.readByte();
				this.bonusVariants = (short) this.readShort();
				this.shownHints = (byte) this.readByte();
				this.bestRound = (short) this.readShort();
				this.closeRecord();
			}
		} catch (Exception ex) {}
		// Starts scene 1 only after stats are loaded, so the scene sees the restored values.
		setScene(1);
		return true;
	}

	public final void onExit() {
		// Saves stats before releasing anything else, then detaches the painter from its Graphics
		// and waits 200 ms before stopping the Sequencer.
		sequencer = null;
		buttonSheet = null;
		saveStats();
		if (screenBuffer != null) {
			screenBuffer.clipRect = null;
			screenBuffer.graphics = null;
			screenBuffer = null;
		}
		try {
			Thread.sleep(200L);
			Sequencer.onStop();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Drops the images held in the sprite cache slots, so a screen that is left gives its memory
	// back; sheets that keep their raw data rebuild them when drawn again.
	public final void freeResources() {
		for (int i = 0; i < 4; i++)
			SpriteFrame.freeCache(i);
		System.gc();
	}

	/* ==== OBJECTS & ENGINE GLOBALS ==== */
	// Singleton accessor for the engine instance.
	public static Engine getInstance() { return GloftWALL.instance.engine; }

	// Fills a rectangular frame with the given border thicknesses.
	public static void drawFrame(int x, int y, int width, int height, int left, int right, int top, int bottom) {

		// Four fills in the current colour. The top and bottom bars span the full width and the
		// side bars only the height between them, so corners are not painted twice.
		graphicsContext.fillRect(x, y, width, top);
		graphicsContext.fillRect(x, y + height - bottom, width, bottom);
		graphicsContext.fillRect(x, y + top, left, height - top - bottom);
		graphicsContext.fillRect(x + width - right, y + top, right, height - top - bottom);
	}

	public final void sizeChanged(int w, int h) {

		try {
			// Forced dimensions replace the reported ones, and nothing changes when that size is
			// already recorded. Otherwise screenSize takes the new size and halfSize its halves,
			// so 320×240 gives 160×120. Errors are ignored.
			if (forcedWidth != -1) w = forcedWidth;
			if (forcedHeight != -1) h = forcedHeight;
			if (w == screenSize.x && h == screenSize.y) return;
			screenSize.x = w;
			halfSize.x = w >> 1;
			screenSize.y = h;
			halfSize.y = h >> 1;
			this.getHeight();
		} catch (Throwable t) {}
	}

	// End engine execution loop.
	public final void stopLoop() {
		// loadState -1 makes the next run call end the MIDlet instead of queuing another frame.
		if (activeState != null) activeState.resume();
		loopState = -1;
	}
	// Shortcut to set scene without animation or wait.
	public static void setScene(int state) { currentScene.setState(state, true, true); }
	// Change scene with optional animation and wait.
	public static void changeScene(int state, boolean animate, boolean wait) { currentScene.setState(state, animate, wait); }

	// Starts opening the view from a band in the middle of viewTop..viewTop + viewHeight.
	public final void fadeIn() {
		expandedView = false;
		viewMargin = 0;
		fadeState = 1;
	}

	// Starts closing the view towards its middle.
	public final void fadeOut() {
		expandedView = true;
		viewMargin = 0;
		fadeState = 2;
	}

	// True once the last fadeIn or fadeOut has finished.
	public final boolean isFadeDone() { if (fadeState == 0 || fadeState == 3) return true; return false; }

	// True while the view stays closed after a finished fadeOut.
	public final boolean isTransitionActive() { if (fadeState == 3) return true; return false; }

	// Moves the transition on by ms; half the view height takes 400 ms. An opening view ends
	// expanded with no margin, a closing one ends with no height left.
	private static void updateFade(int ms) {
		if (fadeState != 1 && fadeState != 2) return;
		redrawFlag = 1;
		viewMargin += ms * (viewHeight >> 1) / 400 + 1;
		if (viewMargin < viewHeight >> 1) return;
		if (fadeState == 1) {
			expandedView = true;
			viewMargin = 0;
			fadeState = 0;
		} else {
			viewMargin = viewHeight >> 1;
			fadeState = 3;
		}
	}

	protected final void keyPressed(int keyCode) {
		// Keys build up as bits until paint latches them, and an unmapped key maps to action 0 and
		// sets bit 0. keysDown keeps the bit until the matching release.
		int flag = 1 << keyToAction(keyCode);
		keysPressedNow |= flag;
		keysDown |= flag;
	}

	protected final void keyReleased(int keyCode) {
		int mask = 1 << keyToAction(keyCode);
		keysReleasedNow |= mask;
		keysDown &= ~mask;
	}
	public final void pauseGame() {
		// Clears all key state so nothing stays held while hidden, waits 200 ms, then releases the
		// audio player.
		resetKeys();
		try {
			Thread.sleep(200L);
			stopAllAudio();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	Engine(Object game, Object extra) {
		// Registers the singleton, marks the loop stopped and painting busy so no frame runs
		// before startRunLoop, builds the key maps and fixes the screen at 320×240.
		super();
		instance = this;
		loopState = -1;
		painting = true;
		midlet = (MIDlet)game;
		Engine.display = null;
		setFullScreenMode(true);
		if (Engine.display != null && Engine.display.getCurrent() != this) {
			Engine.display.setCurrent(this);
		}
		softKeyMap = new Hashtable();
		keyCodeMap = new Hashtable();
		// Each digit key, KEY_POUND and KEY_STAR maps to an action bit number.
		keyCodeMap.put(new Integer(KEY_NUM0), new Integer(6));
		keyCodeMap.put(new Integer(KEY_NUM1), new Integer(7));
		keyCodeMap.put(new Integer(KEY_NUM2), new Integer(1));
		keyCodeMap.put(new Integer(KEY_NUM3), new Integer(9));
		keyCodeMap.put(new Integer(KEY_NUM4), new Integer(3));
		keyCodeMap.put(new Integer(KEY_NUM5), new Integer(5));
		keyCodeMap.put(new Integer(KEY_NUM6), new Integer(4));
		keyCodeMap.put(new Integer(KEY_NUM7), new Integer(13));
		keyCodeMap.put(new Integer(KEY_NUM8), new Integer(2));
		keyCodeMap.put(new Integer(KEY_NUM9), new Integer(15));
		keyCodeMap.put(new Integer(KEY_POUND), new Integer(17));
		keyCodeMap.put(new Integer(KEY_STAR), new Integer(16));
		keyCodeMap.put(new Integer(-6), new Integer(18));
		keyCodeMap.put(new Integer(-7), new Integer(19));
		softKeyMap.put(new Integer(-5), new Integer(5));
		softKeyMap.put(new Integer(-1), new Integer(1));
		softKeyMap.put(new Integer(-2), new Integer(2));
		softKeyMap.put(new Integer(-3), new Integer(3));
		softKeyMap.put(new Integer(-4), new Integer(4));
		lastTickTime = System.currentTimeMillis();
		lastFrameTime = lastTickTime;
		lastNavTime = -1;
		forcedWidth = 320;
		forcedHeight = 240;
		appVersion = GloftWALL.instance.getAppProperty("MIDlet-Version");
		initialIndex = -1;
		yesNoIds = new int[] { 0x90, 0x91};
		
		lastTimeStamp = System.currentTimeMillis();
		screenSize = new Point();
		halfSize = new Point();
		screenBuffer = new Painter();
		// screenSize and halfSize must exist before this call, because sizeChanged writes into
		// them.
		sizeChanged(this.getWidth(), this.getHeight());
	}

	// ==== TEXT FORMAT ====
	// Draws a label centred horizontally that blinks on and off.
	public final void drawBlinkingLabel(Graphics graphics, String text, int x, int y, int anchor) {

		// Adding 60 per call and resetting after passing 200 flips the label every fourth call
		// (60, 120, 180, 240), so it shows for four calls and hides for four. The text is
		// centred at x.
		blinkCounter += 60;
		if (blinkCounter > 200) {
			blinkCounter = 0;
			blinkOn = !blinkOn;
		}
		if (blinkOn == true) {
			textSprite.drawString(graphics, text, x, y, 3);
			textSprite.setPalette(0);
		}
	}
	// Draws a one-line caption in the top-left corner of the screen.
	public static void drawHeader(SpriteFrame font, String text) {
		font.drawString(graphicsContext, text, 4, 4, 20);
	}

	public static void clearScreen(int a, int b, int c, int d, int e) {
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, 0, 0 + 320, 0 + 240);
	}
	
	// Returns true for the direction actions 1-4 and 7-15 (digit keys included, 5 and 6 not).
	public static boolean isDirectionKey(int action) {
		if ((action >= 7 && action <= 15) || action == 3 || action == 4 || action == 1 || action == 2) return true;
		return false;
	}

	protected final void startRunLoop() {

		// Starts the frame loop once; further calls return while loopState is 0 or more. The
		// random generator is reseeded from the clock on each start, and the first run is queued
		// on the display thread.
		if (loopState >= 0) return;
		screenWidth = 320;
		screenHeight = 240;
		long seed = System.currentTimeMillis();
		if (random == null)
			random = new Random(seed);
		else
			random.setSeed(seed);
		loopState = 0;
		if (display != null) {
			display.callSerially(this);
		}
	}
	
	public final void hideNotify() {
		pauseGame();
	}
	
	public final void showNotify() {
		// On return to the foreground it forces a redraw, restores the option selection saved by
		// setupOptions, and resumes audio by screen. Most screens replay sound 2 unless the scene
		// finished. Screen 6 resets the active window's scroll and may move to scene 3.
		redrawFlag = 1;
		selectedOption = savedOption;
		redrawFlag = 1;
		switch (GameState.currentState) {
		case 2:
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
			if (!GameState.wonLastRound) {
				playSound(2);
				return;
			}
			break;
		case 6:
			if (currentScene.stage != null) {
				currentScene.stage.playerVel.x = 0;
				currentScene.stage.playerVel.y = 0;
				currentScene.stage.resetView();
			}
			if (currentScene.acceptsInput()) {
				changeScene(3, true, false);
				return;
			}
			break;
		case 11:
			if (GameState.mapView != 1) {
				playSound(2);
				return;
			}
			GameState.playLevelMusic(GameState.selectedLevel);
			break;
		default:
			break;
		}

	}

	public final void run() {
		// One step of the frame loop on the display thread: paint synchronously, sleep the rest of
		// frameDelay, and queue the next step. With frameDelay 62 and 20 ms spent, it sleeps 42
		// ms, and it always sleeps at least 1 ms. Once loopState is negative or anything throws,
		// it drops the resource cache and ends the MIDlet.
		try {
			// Clears the guard so the repaint below is processed by paint.
			painting = false;
			if (loopState >= 0) {
				repaint();
				serviceRepaints();
				long curTime = System.currentTimeMillis();
				// Guards against the clock moving backwards, which would otherwise make the sleep
				// longer than frameDelay.
				lastFrameTime = Math.min(lastFrameTime, curTime);
				curTime = frameDelay - (curTime - lastFrameTime);
				Thread.sleep(Math.max(1L, curTime));
				lastFrameTime = System.currentTimeMillis();
				display.callSerially(this);
				return;
			}
		} catch (Exception exception) {
			loopState = -1;
		}
		resourceCache = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	// Main render cycle: updates input and timing, runs the active state and draws soft key icons.
	public final void paint(Graphics graphics) {
		// The painting flag blocks re-entrant frames, and blocks all frames from the constructor
		// until the first run.
		if (painting == false) {
			painting = true;
			// Latches input for this frame: presses since the last frame become keysLastFrame and
			// the live key state becomes keysHeld, so isKeyPressed and isButtonHeld answer the
			// same way all frame.
			keysLastFrame = keysPressedNow;
			keysHeld = keysDown;
			keysPressedNow = 0;
			keysReleasedNow = 0;
			if (pauseTimer > 0) {
				if (pauseTimer != Integer.MAX_VALUE) {
					pauseTimer -= frameDelta;
				}
				resetKeys();
			}
			frameDelta = (int) ((frameStamp = System.currentTimeMillis()) - lastTickTime);
			if (frameDelta < 0)
				frameDelta = 0;
			if (frameDelta > 1000)
				frameDelta = 1000;
			lastTickTime = frameStamp;
			totalTicks += frameDelta;			
			frameCount++;
			try {
				lastGraphics = graphics;
				graphicsContext = graphics;
        		long curTime = System.currentTimeMillis();
        		// timeStep is measured separately and only capped at 1000 ms; this is the value
        		// the active state's update receives.
        		timeStep = (int) (curTime - lastTimeStamp);
        		if (timeStep > 1000) timeStep = 1000;
        		lastTimeStamp = curTime;
                updateFade(timeStep);
                Sequencer.onStart();
                // A queued state replaces the active one before updating. The old state's lock is
                // released and garbage collection runs so its memory can be reclaimed before the
                // new state works.
                if (pendingState != null) {
                    if (activeState != null) activeState.resume();
                    activeState = pendingState;
                    pendingState = null;
                    System.gc(); Thread.yield(); System.gc(); System.gc();
                    activeState.update(timeStep);
                } else if (activeState != null) {
                	activeState.update(timeStep);
                }
                // draw screen
        		if (screenBuffer != null) {
        			// The shared Painter is reset to the current Graphics with no clip and no
        			// offset every frame.
        			screenBuffer.graphics = graphicsContext;
        			screenBuffer.clipRect = null;
        			screenBuffer.clipDepth = -1;
        			screenBuffer.offsetX = 0;
        			screenBuffer.offsetY = 0;
        			if (activeState != null && GameState.currentState != -1) {
        				activeState.paint(screenBuffer);
        			}
        			// soft key icons
        			drawFooter(graphicsContext);
        		}
			} catch (Exception ex) {
				loopState = -1;
			}
			painting = false;
		}
	}

	// Draws the soft-key icons of the current actions.
	public final void drawFooter(Graphics g) {
		if (iconSheet != null) {
			// Soft-key icons are drawn last, over the state, in a strip along the
			// bottom edge as tall as the icon plus 2 pixels. The left icon sits at x 3
			// and the right one 5 pixels in from the right edge.
			iconWidth = iconSheet.getFrameWidth(iconIndices[2]);
			iconHeight = iconSheet.getFrameHeight(iconIndices[2]);
			if ((softKeyActions[0] != -1 || softKeyActions[1] != -1) && iconMapReady) {
				g.setClip(0, 240 - iconHeight - 2, 320, iconHeight + 2);
				if (softKeyActions[0] != -1) {
					byte leftIcon = softKeyActions[0] == 2 ? iconIndices[2] : iconIndices[0];
					iconSheet.paintFrame(g, leftIcon, 3, 240 - iconHeight - 2, 0, 0, 0);
				}
				if (softKeyActions[1] != -1) {
					byte rightIcon = softKeyActions[1] == 0 ? iconIndices[0]
							: softKeyActions[1] == 3 ? iconIndices[3]
							: softKeyActions[1] == 4 ? iconIndices[4]
							: softKeyActions[1] == 7 ? iconIndices[7] : iconIndices[1];
					iconSheet.paintFrame(g, rightIcon, 320 - iconWidth - 5, 240 - iconHeight - 2, 0, 0, 0);
				}
				// The clip goes back to the whole screen so later drawing is not cut to the strip.
				g.setClip(0, 0, 320, 240);
			}
		}
	}

	private static byte keyToAction(int keyCode) {

		// Game keys in keyCodeMap win over softKeyMap; unknown codes and a missing map give 0.
		final Integer key = new Integer(keyCode);
		if (keyCodeMap == null) return 0;
		Integer keyInt = (Integer)keyCodeMap.get(key);
		if (keyInt != null) return keyInt.byteValue();
		if ((keyInt = (Integer)softKeyMap.get(key)) != null) return keyInt.byteValue();
		return 0;
	}

	static void resetKeys() {

		keysLastFrame = 0;
		keysHeld = 0;
		keysDown = 0;
		keysPressedNow = 0;
		keysReleasedNow = 0;
	}

	public static int findHighestSetBit() {

		// Scans held actions from 23 down to 0 and returns the highest, or -1 when nothing is
		// held.
		for (int i = keyCount; --i >= 0;) {
			if ((keysHeld & 1 << i) != 0) 
				return i;
		}
		return -1;
	}

	public static boolean isButtonHeld(int key) {

		if ((keysHeld & 1 << key) != 0) {
			return true;
		}
		return false;
	}

	public static int findPressedKey() {

		// Same scan over keys pressed since the last frame, with an early -1 when none were.
		if (keysLastFrame == 0) 
			return -1;
		for (int i = keyCount; --i >= 0;) {
			if ((keysLastFrame & 1 << i) != 0) return i;
		}
		return -1;
	}

	public static boolean isKeyPressed(int key) {

		// True only in the frame after the press, since paint clears keysPressedNow once it is
		// latched.
		if ((keysLastFrame & 1 << key) != 0) {
			return true;
		}
		return false;
	}

	// Reads the offset table of the current section.
	private static void readSection() {
		// Reads len + 1 little-endian 32-bit offsets, where len is the section's entry count. len
		// comes from the next section's start or, for the last section, from the total entry
		// count. Starts {0, 40} with 60 entries make section 1 hold 20 entries and 21 offsets.
		int len = 0;
		if (currentSection == sectionTotal - 1) {
			len = sectionCount - Engine.sectionStarts[currentSection];
		} else {
			len = Engine.sectionStarts[currentSection + 1] - Engine.sectionStarts[currentSection];
		}
		sectionData = new int[len + 1];
		for (int i = 0; i < len + 1; i++) {
			sectionData[i] = 
					(readUnsignedByte() & 0xFF 
					| (readUnsignedByte() & 0xFF) << 8 
					| (readUnsignedByte() & 0xFF) << 16
					| (readUnsignedByte() & 0xFF) << 24);
		}
	}

	static final void openResource(String name) {
		// Opens a file and reads its header only when the name differs from the last one; the same
		// name keeps the current stream and position. The header holds the total entry count, the
		// section count and each section's first entry index, all 16-bit little-endian, followed
		// by section 0's offset table.
		resourceSource = 1;
		if (resourceName == null || name == null || name.compareTo(resourceName) != 0) {
			closeResource();
			resourceName = name;
			memoryResource = null;
			memoryOffset = 0;
			resourceStream = openStream(resourceName);
			sectionCount = (short) readUnsignedShort();
			sectionTotal = (short) readUnsignedShort();
			sectionStarts = new short[sectionTotal];
			for (int i = 0; i < sectionTotal; i++) {
				sectionStarts[i] = (short) 
					readUnsignedShort();
			}
			currentSection = 0;
			readSection();
		}
	}

	// open resources from jar
	private static InputStream openStream(String name) {
		InputStream stream = null;
		if (resourceSource == 3) {
			stream = new ByteArrayInputStream(memoryResource, memoryOffset, memoryResource.length - memoryOffset);
		} else if (resourceSource != 2)
			if (resourceSource == 1) {
				// The lookup goes through String's Class, so names are absolute like "/3". A
				// missing resource gives null.
				stream = "".getClass().getResourceAsStream(name);
			}
		return stream;
	}

	static final void closeResource() {
		// Closes the stream but keeps resourceName, so a later openResource with that name does
		// nothing; seekResource sees the missing stream and reopens it.
		closeStream();
		if (resourceSource == 3)
			memoryResource = null;
		System.gc();
	}

	// close the stream used for reading
	private static final void closeStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception ex) {}
			resourceStream = null;
		}
		streamPos = 0;
	}

	// Positions the stream on a resource entry and returns its size.
	private static int seekResource(int src) {
		// Finds the section holding entry src: the last section whose first entry index is not
		// above it. Section files after the first are named resourceName.N. Moving to another
		// section closes the current stream and loads that section's offsets.
		int sec = 0;
		for (sec = sectionTotal - 1; sec >= 0; sec--)
			if (sectionStarts[sec] <= src)
				break;
		if (currentSection != sec) {
			currentSection = sec;
			closeResource();
			if (currentSection == 0) {
				// resourceName is cleared so openResource does not skip the reopen for an
				// unchanged name.
				String name = resourceName;
				resourceName = null;
				openResource(name);
			} else {
				resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(currentSection).toString());
				readSection();
			}
		} else if (resourceStream == null) {
			if (currentSection == 0) {
				String name = resourceName;
				resourceName = null;
				openResource(name);
			} else {
				resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(currentSection).toString());
			}
		}
		// The entry size is the gap to the next offset. With offsets {0, 10, 25}, entry 1 has size
		// 15 at offset 10; its first byte goes to subCode and 14 is returned.
		src -= sectionStarts[currentSection];
		int size = sectionData[src + 1] - sectionData[src];
		src = sectionData[src];
		// Streams only skip forward, so a target behind the current position reopens the file and
		// skips from 0.
		if (streamPos != src) {
			if (streamPos > src) {
				closeStream();
				if (currentSection == 0)
					resourceStream = openStream(resourceName);
				else
					resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(currentSection).toString());
			} else
				src -= streamPos;
			skipBytes(src);
		}
		seekPending = false;
		if (size > 0) {
			subCode = readUnsignedByte() & 0xFF;
			size--;
		}
		return size;
	}

	// Reads a resource entry as byte array.
	static byte[] readEntry(int entry) {
		// Allocates exactly the returned size, so an empty entry gives a zero-length array that
		// callers test for.
		int size = seekResource(entry);
		byte[] data = new byte[size];
		readFully(data, 0, data.length);
		return data;
	}

	// Skips bytes in stream.
	private static void skipBytes(int count) {
		// All requested bytes are counted into streamPos before skipping, even if skip stops early
		// on an error.
		if (count == 0) return;
		streamPos += count;		
		try  {
			while (count > 0) 
				count -= (int) resourceStream.skip(count);
		} catch (Exception exception) {}
	}

	private static int readUnsignedByte() {
		// Returns -1 at end of stream and 0 on a read error. streamPos grows either way, so it
		// tracks requested bytes, not delivered ones.
		int i = 0;
		try {
			i = resourceStream.read();
		} catch (Exception exception) {
		}
		streamPos++;
		return i;
	}

	private static int readUnsignedShort() {
		// Low byte first.
		return 
				(readUnsignedByte() & 0xFF) 
				| (readUnsignedByte() & 0xFF) << 8;
	}

	// Reads exact amount of bytes from resource.
	private static int readFully(byte[] data, int offset, int length) {
	
		int len = 0;
		int size = length;
		// Loops because read may deliver fewer bytes than asked.
		try {
			while (size > 0) 
			{
				final int i = resourceStream.read(data, len, size);
				size -= i;
				len += i;
			}
		} catch (Exception exception) {
		}
		streamPos += length;
		return length;
	}
	
	// Loads an object resource by index (byte[], short[], int[] or nested arrays).
	static final Object loadObject(int entry) {
		// Positions on the entry, then decodes one object tree with readObject. readObject reads
		// the stream directly, so its byte count is added to streamPos afterwards to keep later
		// seeks correct.
		seekResource(entry);
		readCount = 0;
		Object obj = null;
		obj = readObject(resourceStream);
		streamPos += readCount;
		return obj;
	}
	
	private static void setClipRect(Graphics gfx, int x, int y, int w, int h) {		
		gfx.setClip(x, y, w, h);
	}

	static final void drawLine(Graphics gfx, int x1, int y1, int x2, int y2) {
		gfx.drawLine(x1, y1, x2, y2);
	}

	static final void fillRectangle(Graphics gfx, int x, int y, int w, int h) {
		gfx.fillRect(x, y, w, h);
	}

	static final void drawRectangle(Graphics gfx, int x, int y, int w, int h) {
		gfx.drawRect(x, y, w, h);
	}
	
	// Draws RGB data, transforming it first if a mirror mode is given.
	static final void drawRgbSprite(Graphics gfx, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean none, int mirror, int anchor) {

		// When mirror bit 4 is set, width and height swap and the scan length follows the new
		// width before transformRgb runs; with mirror 0 the data is drawn as given.
		if (mirror != 0) { 
			if ((mirror & 0x4) != 0) {
				int tmp = width;
				width = height;
				height = tmp;
				scanlength = width; 				
			}
			rgbData = SpriteFrame.transformRgb(rgbData, width, height, mirror);
		}
		// The rectangle is cut to the clip first: MicroEmulator's drawRGB ignores the clip and
		// throws on pixels outside the screen. A frame at x -3 with clip x 0 starts 3 pixels
		// into each row.
		final int clipx = gfx.getClipX();
		final int clipy = gfx.getClipY();
		final int x0 = max(x, clipx);
		final int y0 = max(y, clipy);
		width = min(x + width, clipx + gfx.getClipWidth()) - x0;
		height = min(y + height, clipy + gfx.getClipHeight()) - y0;
		if (width <= 0 || height <= 0) return;
		offset += (x0 - x) + (y0 - y) * scanlength;
		if (processAlpha) {
			// MicroEmulator's drawRGB also copies the alpha bytes instead of blending them, so
			// transparent pixels would come out black: the visible rows are copied into an image
			// with alpha, which is drawn blended.
			final int[] rows = new int[width * height];
			for (int i = 0; i < height; i++)
				System.arraycopy(rgbData, offset + i * scanlength, rows, i * width, width);
			gfx.drawImage(Image.createRGBImage(rows, width, height, true), x0, y0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		gfx.drawRGB(rgbData, offset, scanlength, x0, y0, width, height, processAlpha);
	}

	private static Object readObject(InputStream stream) {
		// Decodes one value from a header byte. The low three bits pick the kind (0 byte[], 1
		// short[], 2 int[], higher values a nested array), bit 3 selects a 16-bit length instead
		// of an 8-bit one, and the bits from 4 up give the element width or nesting depth. Header
		// 0x11 reads a one-byte length, then that many little-endian shorts. Any error gives null
		// for the value being read.
		Object object = null;
		try {
			int header = readCountedByte(stream);
			int type = header >> 4;
			int kind = header & 7;
			int len = 0;
			if ((header & 8) != 0) len = readShortLE(stream);
			else len = readCountedByte(stream);
			switch (kind) 
			{
			case 0: 
				byte[] buffer = new byte[len];
				for (int i = 0; i < len; i++)
					buffer[i] = (byte)readCountedByte(stream);
				object = buffer;
				break;
			case 1: 
				short[] stBuffer = new short[len];
				// Type 0 fills each short from a single signed byte.
				if (type == 0) {
					for (int i = 0; i < len; i++)
						stBuffer[i] = (byte)readCountedByte(stream);
				} else {
					for (int i = 0; i < len; i++)
						stBuffer[i] = (short)readShortLE(stream);
				}
				object = stBuffer;
				break;
			case 2: 
				int[] itBuffer = new int[len];
				if (type == 0) {
					for (int i = 0; i < len; i++)
						itBuffer[i] = (byte)readCountedByte(stream);
				} else if (type == 1) {
					for (int i = 0; i < len; i++)
						itBuffer[i] = (short)readShortLE(stream);
				} else {
					for (int i = 0; i < len; i++)
						itBuffer[i] = readIntLE(stream);
				}
				object = itBuffer;
				break;
			default: 
				// Nested kinds: 4 gives byte arrays, 5 short arrays and the rest int arrays. Type
				// 2 makes two-dimensional containers and any other type three-dimensional ones,
				// each element read recursively.
				kind &= 3;
				Object[] objBuff = null;
				switch (kind) 
				{
				case 0: 
					if (type == 2)
						objBuff = new byte[len][];
					else
						objBuff = new byte[len][][];
					break;
				case 1: 
					if (type == 2)
						objBuff = new short[len][];
					else
						objBuff = new short[len][][];
					break;
				default: 
					if (type == 2)
						objBuff = new int[len][];
					else
						objBuff = new int[len][][];
					break;
				}
				for (int i = 0; i < len; i++)
					objBuff[i] = readObject(stream);
				object = objBuff;
				break;
			}
		} catch (Exception e) {}
		return object;
	}

	// Reads one byte and counts it.
	private static int readCountedByte(InputStream in) throws IOException {

		final int r = in.read();
		if (r >= 0) readCount++;
		return r;
	}

	private static int readShortLE(InputStream in) throws IOException {

		return (readCountedByte(in) & 0xFF) | (readCountedByte(in) & 0xFF) << 8;
	}

	private static int readIntLE(InputStream in) throws IOException {

		return (readCountedByte(in) & 0xFF) 
				| (readCountedByte(in) & 0xFF) << 8 
				| ((readCountedByte(in) & 0xFF) << 16 | (readCountedByte(in) & 0xFF) << 24);
	}

	private static int readBytesFrom(InputStream in, byte[] buffer, int offset, int length) {

		int len = 0; 
		int size = length;
		try {
			while (size > 0) 
			{int i = in.read(buffer, len, size);size -= i;len += i;}
		} catch (Exception ex) {}
		readCount += length;
		return length;
	}

	// String format: entry count, end offsets, then the UTF-8 bytes.
	private static int loadStringTable(InputStream inputStream) {

		// Layout: a 32-bit entry count, then one 32-bit end offset per string, then all string
		// bytes; stringOffsets[0] stays 0. The return value is the bytes consumed, string bytes
		// plus 4 × (count + 1), so 3 strings over 12 bytes give 28.
		try {
			entryCount = readIntLE(inputStream);
			stringOffsets = new int[entryCount + 1];
			for (int i = 1; i < entryCount + 1; i++) stringOffsets[i] = readIntLE(inputStream);
			stringBytes = new byte[stringOffsets[entryCount]];
			readBytesFrom(inputStream, stringBytes, 0, stringBytes.length);
		} catch (Exception exception){}
		return stringBytes.length + (entryCount + 1 << 2);
	}

	// Reads a PNG entry of a pack as an Image.
	static Image loadImage(String name, int entry) {
		openResource(name);
		byte[] data = readEntry(entry);
		closeResource();
		return Image.createImage(data, 0, data.length);
	}

	// Name of the pack that holds level index's map (0 to 9): "/22" to "/31".
	static String archiveName(int index) {
		return new StringBuffer().append("/").append(22 + index).toString();
	}

	// Fills sinTable: sine of each whole degree in 1/32768 units, from Bhaskara's approximation
	// 4x(180 - x) / (40500 - x(180 - x)) on 0..180 and sin(x) = -sin(x - 180) beyond. sin(90)
	// is 32768, sin(30) 16384.
	static void initData() {
		sinTable = new int[360];
		for (int i = 0; i <= 180; i++) {
			int p = i * (180 - i);
			sinTable[i] = (p << 17) / (40500 - p);
		}
		for (int i = 181; i < 360; i++)
			sinTable[i] = -sinTable[i - 180];
	}

	static void loadStringResource(String name, int entry) {

		// Drops the previous table first, so only one string table is loaded at a time.
		clearStringCache();
		openResource(name);
		seekResource(entry);
		loadStringTable(resourceStream);
		closeResource();
	}

	static String getString(int id) {

		// With end offsets {0, 5, 9, 12}, string 1 is bytes 5 to 8 decoded as UTF-8. An empty
		// string and an out-of-range id both return null.
		try {
			int size = stringOffsets[id + 1] - stringOffsets[id];
			if (size == 0) 
				return null; 
			return new String(stringBytes, stringOffsets[id], size, encodingName);
		} catch (Exception exception) {
			return null;
		}
	}

	private static void clearStringCache() {

		if (stringCache != null) {
			for (int i = 0; i < entryCount; i++)
				stringCache[i] = null;
			stringCache = null;
		}
		stringOffsets = null;
		stringBytes = null;
		entryCount = 0;
	}

	public static void setFilterColor(int argb) {
		
		// The buffer holds one screen row of the ARGB colour.
		if (argb != lastFilterColor || filterBuffer == null) {
			lastFilterColor = argb;
			if ( filterBuffer == null ) filterBuffer = new int[screenWidth];
			for (int i = 0; i < filterBuffer.length; i++) filterBuffer[i] = argb;
		}
	}

	// Covers a rectangle with colour rgb at the given alpha (0 clear to 255 opaque).
	public static void fillTranslucent(int x, int y, int width, int height, int rgb, int alpha) {
		setFilterColor(alpha << 24 | rgb & 0xFFFFFF);
		drawFiltered(graphicsContext, x, y, width, height);
	}

	// Draws the filter buffer over the visible part of a rectangle.
	public static void drawFiltered(Graphics g, int x, int y, int width, int height) {

		// Intersects the rectangle with the current clip. With clip 0,0,128,128, x -10 and width
		// 50 give x0 0 and width 40. Nothing is drawn when the intersection is empty, and the
		// caller's clip is restored at the end.
		final int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipw = g.getClipWidth();
		int cliph = g.getClipHeight();
		final int x0 = x > clipx ? x : clipx;
		final int y0 = y > clipy ? y : clipy;
        width = ((x + width < clipx + clipw) ? (x + width) : (clipx + clipw)) - x0;
        height = ((y + height < clipy + cliph) ? (y + height) : (clipy + cliph)) - y0;
        if (width <= 0 || height <= 0) return;
        setClipRect(g, x0, y0, width, height );
		// A rectangle that fits in the buffer is drawn at once, a larger one a row at a time.
		if (width * height <= filterBuffer.length) {
            drawRgbSprite(g, filterBuffer, 0, width, x0, y0, width, height, true, true, 0, -1);
        } else {
			final int yEnd = y0 + height;
			for (int y1 = y0; y1 < yEnd; y1++) {
				drawRgbSprite(g, filterBuffer, 0, width, x0, y1, width, 1, true, true, 0, -1);
			}
		}
		setClipRect(g, clipx, clipy, clipw, cliph);
	}
	
	// Fills a rectangle with a two-colour gradient; direction 4/8 horizontal, 16/32 vertical.
	public static void fillGradient(int x, int y, int width, int height, int startColor, int endColor, int direction)
	{
		// Colours advance one line at a time in 16.16 fixed point. The step is the channel
		// difference divided by the span (width or height minus 1), so the last line ends at or
		// near the end colour. From black to 0x0000FF over 5 columns, blue steps by 63.75, giving
		// 0, 63, 127, 191, 255. A span of 0 (width or height 1) throws ArithmeticException.
		int sR=(startColor>>16)&0xFF,sG=(startColor>>8)&0xFF,sB=startColor&0xFF;
		int eR=(endColor>>16)&0xFF,eG=(endColor>>8)&0xFF,eB=endColor&0xFF;
		int dR=(eR-sR) ,dG=(eG-sG),dB=(eB-sB);
		int right=x+width-1,bottom=y+height-1;
		int C=16;
		sR<<=C;sG<<=C;sB<<=C;
		// Direction 4 puts the start colour at the right edge, 8 at the left, 16 at the bottom and
		// 32 at the top; other values draw nothing.
		if (direction == 4) {
			int l=right-x;
			dR=(dR<<C)/l;
			dG=(dG<<C)/l;
			dB=(dB<<C)/l;
			for (int i = right; i >= x; --i) {
                // Graphics.setColor ignores the top byte, so the 0xff000000 alpha has no effect.
                graphicsContext.setColor(0xff000000 | sR >> C << 16 | sG >> C << 8 | sB >> C);
				drawLine(graphicsContext, i, y, i, bottom);
            	sR += dR;
            	sG += dG;
            	sB += dB;
			}
		} else if (direction == 8) {
			int l=right-x;
			dR=(dR<<C)/l;
			dG=(dG<<C)/l;
			dB=(dB<<C)/l;
			for (int i = x; i <= right; ++i) {
                graphicsContext.setColor(0xff000000 | sR >> C << 16 | sG >> C << 8 | sB >> C);
				drawLine(graphicsContext, i, y, i, bottom);
            	sR += dR;
            	sG += dG;
            	sB += dB;
			}
		} else if (direction == 0x10) {
			int l=bottom-y;
			dR=(dR<<C)/l;
			dG=(dG<<C)/l;
			dB=(dB<<C)/l;
			for (int i = bottom; i >= y; --i) {
                graphicsContext.setColor(0xff000000 | sR >> C << 16 | sG >> C << 8 | sB >> C);
				drawLine(graphicsContext, x, i, right, i);
            	sR += dR;
            	sG += dG;
            	sB += dB;
			}
		} else if (direction == 0x20) {
			int l=bottom-y;
			dR=(dR<<C)/l;
			dG=(dG<<C)/l;
			dB=(dB<<C)/l;
			for (int i = y; i <= bottom; ++i) {
                graphicsContext.setColor(0xff000000 | sR >> C << 16 | sG >> C << 8 | sB >> C);
				drawLine(graphicsContext, x, i, right, i);
            	sR += dR;
            	sG += dG;
            	sB += dB;
			}
		}
	}

}
