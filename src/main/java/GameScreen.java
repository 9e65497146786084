/*
 * Runs the game on one full-screen canvas: a thread steps the logic about every 83 ms, then waits
 * for a synchronous repaint, so each update finishes before its drawing. Screens are states
 * entered through changeState and enterState, with a byte stack for going back. Inside STATE_GAME
 * a mode number, menuAction, selects play, tours, tutorial scripts, event sequences or scrolling
 * text. finishTransition applies a pending state, mode or level load once covering bars fill the
 * screen. Levels load from packed resources, and per-level actor states plus three copies of each
 * flag set carry progress between levels and into a save record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * One instance drives the whole game, and most shared data is static so the helper methods reach
 * it without a reference. The run thread writes this state while paint reads it; they stay in step
 * because requestRepaint waits for each paint.
 */
public class GameScreen extends FullCanvas implements Runnable {
    /**
     * gameState values. pushState stores them as bytes, so each must stay within 0..127, and
     * STATE_EXIT at 100 fits. hideNotify and updateGame compare against them numerically (>=
     * STATE_TITLE, >= STATE_MENU), so their order matters.
     */
    public static final int STATE_BOOT = 1;
    public static final int STATE_TITLE = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_MENU = 5;
    public static final int STATE_GAME = 6;
    public static final int STATE_SETTINGS = 7;
    public static final int STATE_STORY = 8;
    public static final int STATE_HELP = 9;
    public static final int STATE_GAME_MENU = 20;
    public static final int STATE_RESERVED = 25;
    public static final int STATE_EXIT = 100;

    public static final int OPT_0 = 0;
    public static final int OPT_1 = 1;
    public static final int OPT_3 = 3;
    public static final int OPT_5 = 5;
    public static final int OPT_6 = 6;
    public static final int OPT_8 = 8;
    public static final int OPT_9 = 9;

    public static final int OPT_A0 = 0;
    public static final int OPT_A1 = 1;

    public static final int OPT_B0 = 0;
    public static final int OPT_B1 = 1;
    public static final int OPT_B8 = 8;

    int spare1;
    int spare2;
    int spare3;
    int titleTimer;

    /**
     * Mask from the last recognised key code. keyToMask returns it, so it keeps its value between
     * calls.
     */
    int lastKeyMask;
    int spare4;
    long timeMark;
    long lastTick;
    /**
     * frameTicks values at the last press and release. Their differences go into keyStates[3]
     * (frames since the last release) and keyStates[2] (frames the key was held).
     */
    long keyPressTicks;
    long keyReleaseTicks;

    /**
     * Lets paintMenu, paintHelp and paintStory skip repainting their static background. It is set
     * whenever a screen is entered or a dialog closes.
     */
    boolean needRedraw;
    /**
     * The run loop only updates and repaints while this is true. showNotify sets it and hideNotify
     * clears it.
     */
    boolean canvasVisible;
    /**
     * When set, paint shows only the pause screen and updateGame waits for the key that clears it.
     */
    boolean paused;

    // Target frame time in milliseconds (~12 FPS).
    long frameMillis = 83L;

    static final int lineHeight = 12;

    // Cached current screen Graphics (set by paint()).
    static Graphics screenGraphics;

    // State stack.
    byte[] stackBuffer;
    // Index of the last element in stackBuffer (or -1 when empty).
    int stackTop = -1;

    // Key bitmask state:
    // [0] current mask, [1] previous mask, [2] release time delta (ticks), [3] press time delta (ticks)
    static int[] keyStates = new int[20];
    // Key latch flags:
    // [0] key currently held, [1] key can be accepted, [2] exit requested, [4] sound enabled.
    static boolean[] keyFlags = new boolean[10];

    // Font used for all text rendering.
    static Font gameFont;

    // Shared random source.
    static Random random;

    /**
     * Shared stream reused by every resource loader and by the save reader. Each one opens it,
     * reads its section, closes it and sets it back to null, so two loaders must not run at once.
     */
    static DataInputStream dataStream;

    static ByteArrayInputStream byteIn;

    static DataOutputStream dataOut;

    /**
     * Buffers for building the save record; they exist only while one save is being written.
     */
    static ByteArrayOutputStream byteOut;

    /**
     * The player actor, created once in startNewGame and reused for every level. It is added to
     * objectList first on each map load.
     */
    public static Actor player;

    /**
     * Where loadMap places the player, and the facing and state it gets. loadLevel copies these
     * into the savedSpawn fields, and a save load reads the player's last position into them.
     */
    public static int spawnX;

    public static int spawnY;

    public static int spawnFacing;

    public static int spawnState;

    /**
     * Return point after the player enters state 5. finishTransition moves it here, charges 5
     * energy and restores safeFacing.
     */
    public static int safeX;

    public static int safeY;

    public static int safeFacing;

    /**
     * Restart point: restoreLevelState copies these back into the spawn fields before a level
     * restart.
     */
    public static int savedSpawnX;

    public static int savedSpawnY;

    public static int savedSpawnFacing;

    public static int savedSpawnState;

    /**
     * Level that the next map load targets. loadLevel sets it and finishTransition copies it to
     * savedLevel.
     */
    public static int startLevel;

    /**
     * Level whose image set enterState loads, imageSets[savedLevel + 1]; row 0 is the menu set.
     */
    public static int savedLevel;

    /**
     * Level whose map is loaded, or -1 on the main menu. Levels 0..16 can be saved and are
     * recorded by loadMap when left, and 17 and above follow the phase filter in decodeObject.
     */
    public static int currentLevel;

    /**
     * Level that was current before the last map load; keepsChanges compares it with savedLevel.
     */
    public static int lastLevel;

    public static int auxX;

    public static int auxY;

    /**
     * Top-left of the scrolling text in modes 8 and 9. setupMenuAction places it 25 px above the
     * bottom, and updateMenuAction moves textY up 2 px per frame.
     */
    public static int textX;

    public static int textY;

    /**
     * Set by drawScrollLine once the last line has scrolled above y 30; modes 8 and 9 then move
     * on.
     */
    public static boolean textDone;

    int gameState;
    /**
     * Sub-mode while gameState is STATE_GAME, changed by setupMenuAction. 0 is free play, 1
     * follows player state 3, 3 is a camera tour, 5 a tutorial script, 6 an event sequence, and 8
     * and 9 are scrolling text.
     */
    int menuAction = 0;
    /**
     * Selected settings row: 0 toggles sound, 1 chooses between save (menuToggle 0) and load
     * (menuToggle 1).
     */
    int menuRow = 0;
    int selectorMode = 2;
    int menuToggle = 0;
    int startCount;
    /**
     * Main menu item, 0..5. paintMenu shows one item at a time, and the cursor wraps in both
     * directions.
     */
    int menuCursor;
    /**
     * In-game menu item 0..5. paintGameMenu draws text entries 6..11 and highlights this one.
     */
    int gameMenuCursor;

    /**
     * Screen offset at which the map image is drawn. Its x becomes half the spare width when the
     * map is narrower than the view, which centres the map.
     */
    static BoundingBox viewport = new BoundingBox();
    /**
     * Visible area in map pixels. The origin is the top-left corner shown, and the size is the
     * view size set in startNewGame.
     */
    static BoundingBox cameraView = new BoundingBox();
    /**
     * Allowed range for cameraView's origin. The origin is the minimum and origin plus width or
     * height the maximum, as centerCamera clamps.
     */
    static BoundingBox mapBounds = new BoundingBox();
    /**
     * Map-pixel centre of the view after the last centerCamera call; pans and tours compare their
     * targets against it.
     */
    static BoundingBox cameraCenter = new BoundingBox();

    /**
     * Actors updated and drawn each frame, kept sorted by sortObjects. Actors that reach state 19
     * are removed in updateObjects.
     */
    Vector objectList;

    int objectTotal;

    /**
     * Keys that went down since the previous frame, recomputed once per frame by updateKeyState.
     */
    static int keyEdges;

    /**
     * Whether the current run is the tutorial; finishTransition then starts mode 5 instead of a
     * tour or free play.
     */
    boolean tutorialRun;
    /**
     * Set by startGameFromSave so that loadMap keeps the actor states just read from the record
     * instead of reallocating or resetting them. loadMap clears it.
     */
    boolean loadingFromSave;

    RecordStore recordStore;

    /**
     * Whether a save record exists. startNewGame sets it from the record store, and a successful
     * save or load sets it true.
     */
    boolean hasSave = false;

    /**
     * A state change waiting for the covering transition. finishTransition enters it and then
     * plays the reveal.
     */
    int pendingState;
    boolean hasPendingState;

    /**
     * Like pendingState, but for a menuAction change inside STATE_GAME.
     */
    int pendingNext;
    boolean hasPendingNext;

    public static StringBuffer loadingBuffer = new StringBuffer();

    public String loadingText = "\u6570\u636e\u8f7d\u5165\u4e2d";

    /**
     * Number of dots after the loading text, cycling through 0..7 by one each paint.
     */
    public int loadingDots = 0;

    /**
     * A 160 x 144 off-screen image used as a ring buffer of map tiles. drawMapView scrolls by
     * redrawing only newly exposed rows or columns and copies the buffer out in up to four wrapped
     * pieces.
     */
    Image levelImage;
    Graphics levelGraphics;

    int bufferWidth;
    int bufferHeight;

    /**
     * Forces drawMapView to redraw the whole ring buffer on its next call; it is set after every
     * map load and camera jump.
     */
    boolean redrawMap = true;

    /**
     * Tile range last drawn into the ring buffer. drawMapView compares it with the new range to
     * find the strip that scrolled in.
     */
    int prevMinX;
    int prevMaxX;
    int prevMinY;
    int prevMaxY;

    /**
     * Size of every per-level array. Level numbers run 0..18, and imageSets has one more row for
     * the menu.
     */
    static int levelCount = 19;

    /**
     * Layer 0, one byte per tile in row-major order with row width mapWidths[0]. Value 0 draws as
     * black, and any other value v draws tile v - 1.
     */
    byte[] tileMap;

    /**
     * Layer 1, one int per cell with row width mapWidths[1]. Bits 0-5 index stateTable (1-based),
     * bits 6-7 are the tile type, and bytes 1..3 hold actor ids written by setTileByte. Cells load
     * as unsigned bytes, so the upper bytes start at zero.
     */
    int[] tileAttr;

    /**
     * Index 0 is the tile layer and index 1 the attribute layer; the two may differ in size.
     */
    int[] mapWidths = new int[2];

    int[] mapHeights = new int[2];

    int stateTableSize;

    /**
     * Number of actor slots in the current level, read from the map file; slot i holds the actor
     * with spriteId i + 1.
     */
    int objectCount;

    /**
     * Per-level ints that tileAttr cells refer to by their low 6 bits; stateForCode resolves them.
     */
    int[] stateTable;

    /**
     * Live actors by slot. A slot is null where the packed state is zero or, on levels 17 and up,
     * where decodeObject skips the actor.
     */
    Actor[] actors;

    /**
     * Packed actor states per level, null until a level is first loaded. These carry changes
     * between visits and into the save record.
     */
    int[][] savedObjectStates = new int[levelCount][];

    /**
     * Packed states of the current level; saveObjectState writes an actor back into its slot here.
     */
    int[] currentStates;

    /**
     * States stored in the map file for the current level, read on every load even when saved
     * states are used.
     */
    int[] stateBuffer;

    /**
     * Baseline states that restoreLevelState returns the level to. commitObjects moves this
     * baseline forward after an event.
     */
    int[] initialStates;

    /**
     * Room for five x,y pairs of type-14 actor positions, filled by initObject and used by the
     * camera tour in mode 3.
     */
    int[] tourPoints = new int[10];

    /**
     * Write position into tourPoints while loading, then the number of the point being visited
     * during the tour.
     */
    int tourIndex;
    int tourCount;
    /**
     * Count of type-20 actors created on this level; checkLevelEvents treats zero on level 16 as
     * the end.
     */
    int enemyCount;

    /**
     * Marks levels that have been left at least once. Arriving at such a level, other than level
     * 0, skips the tour.
     */
    boolean[] objectDone = new boolean[levelCount];

    /**
     * A level load is pending. loadLevel and startGameFromSave set it; it makes finishTransition
     * call loadMap and holds back updateObjects until loadMap clears it.
     */
    boolean restoreLevel = false;

    /**
     * Makes loadMap re-read only the tile layers and rebuild actors from currentStates. A restart
     * of the current level uses it.
     */
    boolean reloadLevel = false;

    /**
     * Progress of the plate puzzle. platesAllInOrder needs platesStepped to equal plateCount with
     * platesInOrder still true.
     */
    int platesStepped;

    int plateCount;
    /**
     * Per-level counts of type-5 and type-15 actors, made by initObject.
     */
    int switchCount;
    int triggerCount;

    boolean platesInOrder;

    boolean spareFlag;

    /**
     * allTriggersLit reports false while this is false; disarmTriggers clears it.
     */
    boolean triggersArmed;

    /**
     * Reset to -1 on every level load by resetLevelCounters.
     */
    int lastStepX;
    int lastStepY;

    /**
     * Event parameters set by startActionSequence. Type 0 lowers barriers and type 1 opens doors
     * with index actionTarget, and actionX/actionY is the point the camera pans to first.
     */
    int actionType;
    int actionTarget;
    /**
     * Step of the mode 6 sequence, 0..3.
     */
    int stepState;
    int actionX;
    int actionY;

    /**
     * Slots of the tutorial's marker (type 14, index 0), its gate (type 12, index 0) and the
     * phase's target actors. -1 marks an unused target, and findActorIndex gives 0 when an actor
     * is missing.
     */
    int markerIdx;
    int blockIdx;
    int fillerIdx;
    int sliderIdx;
    int switchIdx;
    int idxSpecial;
    int gateIdx;
    int spareIndex;
    /**
     * Tutorial script 1..4 run by mode 5. startLevelLoad(true) sets it to 1, and on levels 17 and
     * up decodeObject only builds actors whose index matches it.
     */
    int tutorialPhase;
    /**
     * Step within the current tutorial script; step 9 makes the script reload the level.
     */
    int stepIndex;

    static int flagSize = 6;

    /**
     * Three copies of each flag set: the live array, the saved array that gameplay writes
     * (setFlag, openDoor), and the copy that restoreLevelState and the save record treat as the
     * restart point. This set holds one entry per barrier index, so indices must stay below 6.
     */
    public boolean[] flags = new boolean[flagSize];

    public boolean[] savedFlags = new boolean[flagSize];

    public boolean[] flagsCopy = new boolean[flagSize];

    static int switchFlagSize = 6;

    /**
     * Switch states of the current level. setSwitch sets them; they are cleared on every load and
     * after each completed event, and checkLevelEvents tests fixed combinations of indices 1..5.
     */
    public boolean[] switchFlags = new boolean[switchFlagSize];

    static int itemFlagSize = 4;

    /**
     * Item flags. openDoor sets savedItemFlags for indices 1..3, and type-9 actors start in state
     * 3 when their flag is set.
     */
    public boolean[] itemFlags = new boolean[itemFlagSize];

    public boolean[] savedItemFlags = new boolean[itemFlagSize];

    public boolean[] itemFlagsCopy = new boolean[itemFlagSize];

    static int doorFlagSize = 10;

    /**
     * Door flags by door index. A set savedDoorFlags entry starts that door in state 3 and stops
     * startActionSequence from running its event again.
     */
    public boolean[] doorFlags = new boolean[doorFlagSize];

    public boolean[] savedDoorFlags = new boolean[doorFlagSize];

    public boolean[] doorFlagsCopy = new boolean[doorFlagSize];

    /**
     * Soft key sprites; drawSoftKey positions them and paintSoftKeys draws them.
     */
    static AnimationPlayer softKeyLeft;

    static AnimationPlayer softKeyRight;

    /**
     * Shared arrow sprite; drawArrow selects its sequence and position before each draw.
     */
    static AnimationPlayer arrowSprite;

    /**
     * Dialog panel sprite. updateDialog animates its y origin, and paintDialog uses that y as the
     * panel top.
     */
    static AnimationPlayer textPanel;

    /**
     * Frames run since start while clockRunning; key press timing is measured in these.
     */
    public static long frameTicks;

    /**
     * Frames of play counted toward the next clock second. Once it passes 12, tickClock adds a
     * second, so at 83 ms per frame one clock second is 13 frames, about 1.08 s.
     */
    public static long idleTicks;

    /**
     * Clock used to time the tutorial steps; resetTimer zeroes it and tickClock advances it.
     */
    public static int elapsedMinutes;

    public static int elapsedSeconds;

    /**
     * Number of tickClock calls so far.
     */
    public static int frameCounter;

    public static boolean clockRunning = true;

    /**
     * 0 when no dialog is open, 1 for the text panel from showTextPanel, 2 for the confirmation
     * box from showMessageBox. While it is nonzero, only updateDialog handles keys.
     */
    public static int dialogMode;

    /**
     * Slide-in speed and acceleration of the panel, reset to 5 and 2 whenever a dialog opens.
     */
    public static int scrollSpeed;

    public static int scrollAccel;

    /**
     * Text area of the dialog, set once the panel reaches its rest position.
     */
    public static BoundingBox textBox = new BoundingBox();

    /**
     * Whether updateDialog has set up the dialog text; until then paintDialog draws only the
     * panel.
     */
    public static boolean textLaidOut;

    /**
     * Packed RGB colours: this one fills the dialog background, and dialogBorder draws its border
     * and text.
     */
    public static int dialogFill = 14540226;

    public static int dialogBorder = 5790308;

    /**
     * Layout state for three text slots (0 story, 1 help, 2 dialog). [0] is text length, [1] the
     * page's first char, [2] chars consumed on the page, [3]/[4] the origin, [5]/[6] the pen
     * position, [7] the page number and [8] the width of the last char.
     */
    static int[][] textState = new int[3][15];

    /**
     * Chars consumed by each page of a slot, by page number, so pages can be stepped back; a slot
     * holds at most 15 pages.
     */
    static int[][] textLineLens = new int[3][15];

    /**
     * When set, drawTextLines reveals one more char on each paint until the page is ready. Dialog
     * mode 1 uses this.
     */
    static boolean textOutline;

    /**
     * The current page is fully laid out; paging and dialog keys wait for it. All three slots
     * share this flag.
     */
    static boolean textPageReady;

    /**
     * The current page reaches the end of the text. advanceTextPage then refuses to go further,
     * and the dialog closes on the next key.
     */
    static boolean textOverflow;

    public static boolean transitionRunning;

    /**
     * A reverse transition starts with full bars that shrink to reveal the screen; otherwise bars
     * grow from zero to cover it.
     */
    public static boolean transitionReverse;

    /**
     * Highest bar index that has started animating; it grows by transitionStep each frame.
     */
    public static int transitionTick;

    public static int transitionStep;

    /**
     * Current width of each of the 11 bars, 0..barMaxWidth.
     */
    public static byte[] barWidths;

    /**
     * x of bar 0 in each of the two mirrored sets. Bar i of the sets lies at barBaseX - barSpacing
     * * i and at barEdgeX + barSpacing * i.
     */
    public static int barBaseX;

    public static int barEdgeX;

    public static int barDelta;

    /**
     * -8 for direction 0, so bars start at both screen edges and advance inward; 8 for direction
     * 1, so they start beside the centre and spread outward.
     */
    public static int barSpacing;

    public static int transitionSpare;

    public static int barMaxWidth = 8;

    public static int barColor;

    static char[] continuePromptChars = {'\u8bf7', '\u6309', '\u5de6', '\u8f6f', '\u952e', '\u7ee7', '\u7eed'};

    /**
     * Text of the open dialog, laid out in slot 2.
     */
    static StringBuffer textBuffer = new StringBuffer();

    /**
     * Story and help pages loaded from the text resource and laid out in slots 0 and 1.
     */
    static StringBuffer storyText = new StringBuffer();

    static StringBuffer helpText = new StringBuffer();

    /**
     * Reused by getText and getTextAlt. Each call empties it first, and the String returned does
     * not change when the buffer is reused.
     */
    static StringBuffer readBuffer = new StringBuffer();

    /**
     * Second text table, read by getTextAlt: all entries concatenated, with entry i spanning
     * altTextOffsets[i] up to altTextOffsets[i + 1]. textChars and textOffsets form the first
     * table the same way.
     */
    static char[] altTextChars;

    static char[] textChars;

    /**
     * Offsets are shorts, so each table's total length must stay below 32768 chars.
     */
    static short[] altTextOffsets;

    static short[] textOffsets;

    /**
     * Entry counts of the two tables.
     */
    static int textCount;
    static int altTextCount;

    /**
     * Images by resource entry number. Only the entries named by the latest loadImages call are
     * present; the rest are null.
     */
    static Image[] images;
    static int imageCount;

    /**
     * Byte offset of each image entry, counted from the end of the offset table. It is read on the
     * first load and skipped afterwards.
     */
    static int[] imageOffsets;

    /**
     * Size of the tile sheet images[1], read when a level map is loaded.
     */
    static int bandWidth;
    static int bandHeight;

    /**
     * Tiles per row in the tile sheet.
     */
    static int tileCols = 10;

    /**
     * Eight bytes placed before each stored image before it is decoded.
     */
    static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Twelve bytes appended after each stored image before it is decoded.
     */
    static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    static byte[] spareBytes;

    /**
     * Image entries to load: row 0 for the title and menu, row level + 1 for each level. Each row
     * must be ascending, because loadImages only reads forward.
     */
    static int[][] imageSets = {{2, 3, 15, 16}, {0, 1, 2, 3, 6, 11}, {0, 1, 2, 3, 5, 6}, {0, 1, 2, 3, 6, 12, 14},
            {0, 1, 2, 3, 10, 11, 12}, {0, 1, 2, 3, 6}, {0, 1, 2, 3, 5, 7, 11, 12}, {0, 1, 2, 3, 5},
            {0, 1, 2, 3, 5, 7, 9, 11, 13}, {0, 1, 2, 3, 4, 5, 6, 7, 11, 12}, {0, 1, 2, 3, 8, 12},
            {0, 1, 2, 3, 8, 11, 13}, {0, 1, 2, 3, 5, 7, 11, 12}, {0, 1, 2, 3, 5, 7, 11, 12}, {0, 1, 2, 3, 5, 7, 11, 12},
            {0, 1, 2, 3, 9, 14}, {0, 1, 2, 3, 4, 5, 6, 7, 9, 11, 13}, {0, 1, 2, 3, 14, 17},
            {0, 1, 2, 3, 4, 5, 6, 7, 11, 12}, {0, 1, 2, 3, 8, 12}};

    static SpriteData[] spriteData;

    static int animationCount;

    public static final int DIR_NONE = 0;
    public static final int DIR_1 = 1;
    public static final int DIR_2 = 2;
    public static final int DIR_3 = 3;
    public static final int DIR_4 = 4;
    public static final int DIR_5 = 5;
    public static final int DIR_6 = 6;
    public static final int DIR_7 = 7;

    public static final byte ACTION_0 = 0;
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;

    /**
     * Floor quotient and non-negative remainder written by splitTileCoords.
     */
    public static BoundingBox tileQuot = new BoundingBox();

    public static BoundingBox tileRem = new BoundingBox();

    /**
     * Shared result box of the cell helpers. computeCell and computeCellBox return it, so a caller
     * must use a result before the next such call.
     */
    public static BoundingBox scratchBox = new BoundingBox();

    /**
     * table is tableRows x tableCols bytes loaded from a resource, and tableAt indexes it as
     * table[y][x].
     */
    public static int tableCols = 32;
    public static int tileWidth = 16;
    public static int tableRows = 16;
    public static int tileHeight = 8;

    public static byte[][] table = new byte[tableRows][tableCols];

    /**
     * Id of the last requested sound, -1 before any; requesting a different id stops the current
     * sound first.
     */
    int soundId = -1;
    /**
     * Id that resumeSound replays after a pause, a settings change or a failed start.
     */
    int pendingSoundId = -1;

    /**
     * Sound bytes from the end of the table resource; every id plays this same data.
     */
    byte[] soundData;

    static Sound sound;

    /**
     * Set when a play call failed or did not leave the sound playing. updateGame then retries once
     * a menu or later state is active.
     */
    boolean soundPlaying;

    /**
     * AnimationPlayer.screen is set before anything else. The run thread starts last, after the
     * canvas is made current.
     */
    public GameScreen() {
        AnimationPlayer.screen = this;
        System.gc();
        // Allocates the 8-entry state stack before gameState is used.
        this.initFields();
        // The first updateGame frame moves from boot to the title, and entering the title does all
        // resource loading through startNewGame.
        this.gameState = STATE_BOOT;
        idleTicks = 0L;
        frameTicks = 0L;
        // The run loop does nothing until showNotify sets canvasVisible, which happens once this
        // canvas is shown.
        Display.getDisplay(GMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    protected void initFields() {
        // The stack holds at most 8 entries. Each enterState into a different state pushes one,
        // and entering STATE_MENU clears it.
        this.stackBuffer = new byte[8];
        this.needRedraw = true;
    }

    protected void hideNotify() {
        try {
            // Only states from the title on stop sound and pause; the exception guard covers
            // stopSound.
            if (this.gameState >= STATE_TITLE) {
                this.stopSound();
                this.canvasVisible = false;
                this.paused = true;
            }
        } catch (Exception e) {
        }
    }

    protected void showNotify() {
        // paused stays set, so the game comes back on the pause screen and waits for the resume
        // key.
        this.needRedraw = true;
        this.canvasVisible = true;
    }

    protected void keyPressed(int keyCode) {
        // Only one key is latched at a time. keyFlags[1] is cleared here and set again only on
        // release, so a second key pressed while one is held is ignored.
        if (keyFlags[1]) {
            keyStates[0] |= this.keyToMask(keyCode);
            keyFlags[0] = true;
            keyFlags[1] = false;
        }
        keyPressTicks = frameTicks;
        keyStates[3] = (int) (keyPressTicks - keyReleaseTicks);
    }

    protected void keyReleased(int keyCode) {
        // Any release clears the whole mask and re-enables latching.
        keyStates[0] = 0;
        keyFlags[1] = true;
        keyFlags[0] = false;
        keyReleaseTicks = frameTicks;
        keyStates[2] = (int) (keyReleaseTicks - keyPressTicks);
    }

    private int keyToMask(int keyCode) {
        // The sign is dropped, so codes 1..7 and -1..-7 give the same masks; -7 gives 131072 and
        // KEY_NUM4 (52) gives 1 << 4 = 16. Masks tested elsewhere accept two keys: 16400 is code 2
        // or KEY_NUM4, 4100 is code 1 or KEY_NUM2, 32770 is code 3 or KEY_NUM1, and 8224 is code 4
        // or KEY_NUM5.
        int k = Math.abs(keyCode);
        if (k < KEY_POUND) {
            switch (k) {
                case 1:
                    this.lastKeyMask = 4096;
                    break;
                case 2:
                    this.lastKeyMask = 16384;
                    break;
                case 3:
                    this.lastKeyMask = 32768;
                    break;
                case 4:
                    this.lastKeyMask = 8192;
                    break;
                case 5:
                    this.lastKeyMask = 262144;
                    break;
                case 6:
                    this.lastKeyMask = 65536;
                    break;
                case 7:
                    this.lastKeyMask = 131072;
                    break;
                default:
                    break;
            }
        } else if (k < KEY_NUM0) {
            switch (k) {
                case KEY_POUND:
                    this.lastKeyMask = 2048;
                    break;
                case KEY_STAR:
                    this.lastKeyMask = 1024;
                    break;
                default:
                    break;
            }
        } else if (k <= KEY_NUM9) {
            // Digits map to one bit each, bit 0 for KEY_NUM0 up to bit 9 for KEY_NUM9.
            this.lastKeyMask = 1 << k - KEY_NUM0;
        }

        return this.lastKeyMask;
    }

    private void updateKeyState() {
        // Bits set now but not on the previous frame. Example: previous 0 and current 16 give
        // edges 16. On the next frame both are 16 and edges is 0, so keyJustPressed fires once per
        // press.
        keyEdges = (keyStates[1] ^ keyStates[0]) & keyStates[0];
        keyStates[1] = keyStates[0];
    }

    public static final boolean keyJustPressed(int mask) {
        return (keyEdges & mask) != 0;
    }

    public final boolean keyHeld(int mask) {
        // After updateKeyState runs, keyStates[1] equals the current mask, so this reports keys
        // held this frame.
        return (keyStates[1] & mask) != 0;
    }

    public final void clearKeys() {
        // Clears the masks but not the latch. While the key stays down keyFlags[1] is false, so
        // the key cannot register again until it is released and pressed anew.
        keyStates[1] = keyStates[0] = keyEdges = 0;
    }

    void pushState(int value) {
        // Stored as a byte, so only state values up to 127 round-trip.
        this.stackBuffer[++this.stackTop] = (byte) value;
    }

    int popState() {
        // An empty stack returns the current state, so popping then leaves gameState unchanged.
        return this.stackEmpty() ? this.gameState : this.stackBuffer[this.stackTop--];
    }

    boolean stackEmpty() {
        return this.stackTop == -1;
    }

    void clearStack() {
        this.stackTop = -1;
    }

    protected void paint(Graphics g) {
        // The Graphics is valid only during this call. Static drawing helpers use screenGraphics,
        // which is cleared again before returning.
        screenGraphics = g;

        try {
            if (this.paused) {
                this.paintPause();
            } else {
                switch (this.gameState) {
                    case STATE_TITLE:
                        this.paintTitle();
                        break;
                    case STATE_LOADING:
                        this.paintLoading();
                        break;
                    case STATE_MENU:
                        this.paintMenu();
                        break;
                    case STATE_GAME:
                        this.paintAction(this.menuAction);
                        break;
                    case STATE_SETTINGS:
                        this.paintSettings();
                        break;
                    case STATE_STORY:
                        this.paintStory();
                        break;
                    case STATE_HELP:
                        this.paintHelp();
                        break;
                    case STATE_GAME_MENU:
                        this.paintGameMenu();
                        break;
                    default:
                        break;
                }

                // Drawn after the state screen so the dialog covers it; the transition bars then
                // draw over everything except the state-5 player below.
                this.paintDialog();
                updateTransition();
                if (this.gameState == STATE_GAME) {
                    // A player in state 5 is ticked and drawn again after the bars, so it stays
                    // visible on top of the transition.
                    switch (player.state) {
                        case 5:
                            player.tick();
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            screenGraphics = null;
            e.printStackTrace();
            return;
        }

        screenGraphics = null;
    }

    public void run() {
        try {
            // Runs until STATE_EXIT sets keyFlags[2]. While the canvas is hidden the loop only
            // yields, so no game time passes.
            while (!keyFlags[2]) {
                Thread.yield();
                if (canvasVisible) {
                    long now = System.currentTimeMillis();
                    this.updateGame();
                    // requestRepaint waits for paint, so each frame's update finishes before its
                    // drawing.
                    this.requestRepaint();

                    if (clockRunning) {
                        ++frameTicks;
                        // Clock frames count only in STATE_GAME with no dialog open.
                        if (this.gameState == STATE_GAME && dialogMode == 0) {
                            ++idleTicks;
                        }

                        // Every 13 counted frames the clock gains one second.
                        if (idleTicks > 12L) {
                            tickClock(false);
                            idleTicks = 0L;
                        }
                    }

                    long used;
                    do {
                        // Waits out the rest of the frameMillis budget, collecting garbage
                        // meanwhile; the used >= 0 test also ends the wait if the system clock
                        // goes backwards.
                        System.gc();
                        Thread.yield();
                    } while ((used = System.currentTimeMillis() - now) < this.frameMillis && used >= 0L);
                }
            }
            // After the loop, sound is released before the MIDlet quits.
            this.releaseSound();
            GMIDlet.quitApp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a repaint and waits until it has been serviced.
     */
    public void requestRepaint() {
        repaint();
        serviceRepaints();
    }

    /**
     * One frame of game logic, run by the loop before each repaint. Key edges are computed first,
     * so every keyJustPressed below sees this frame's presses.
     */
    void updateGame() throws Exception {
        this.updateKeyState();
        // paused shows the pause screen, raised by hideNotify or by the in-game right soft key.
        // Only bit 17 leaves it, and leaving it restarts the music.
        if (this.paused) {
            if (keyJustPressed(131072)) {
                resumeSound();
                this.needRedraw = true;
                this.paused = false;
            }
        } else {
            // Retries a sound start that failed or was not playing, once the menu or a later
            // screen is active.
            if (this.soundPlaying && this.gameState >= STATE_MENU) {
                this.soundPlaying = false;
                resumeSound();
            }

            // While a transition runs, state input is ignored and finishTransition below drives the
            // transition. While a dialog is open, only the dialog handles keys.
            if (!transitionRunning) {
                if (dialogMode == 0) {
                    switch (this.gameState) {
                        case STATE_BOOT:
                            // Entering the title loads all shared resources through startNewGame
                            // before the title is shown.
                            this.changeState(STATE_TITLE, -1);
                            break;
                        case STATE_TITLE:
                            // Key 65536 (code 6 or -6) enters the menu with sound on; key 131072
                            // (code 7 or -7) enters it with sound off.
                            if (keyJustPressed(65536)) {
                                keyFlags[4] = true;
                                this.changeState(STATE_MENU, -1);
                            } else if (keyJustPressed(131072)) {
                                keyFlags[4] = false;
                                this.changeState(STATE_MENU, -1);
                            }
                            break;
                        case STATE_MENU:
                            if (keyStates[0] != 0) {
                                if (keyJustPressed(32770)) {
                                    // Adding 5 modulo 6 steps back one item with wrap, so 0 goes
                                    // to 5.
                                    this.menuCursor = (this.menuCursor + 5) % 6;
                                } else if (keyJustPressed(8224)) {
                                    this.menuCursor = (this.menuCursor + 1) % 6;
                                } else if (keyJustPressed(65536) || keyJustPressed(262144)) {
                                    switch (this.menuCursor) {
                                        case 0:
                                            // A new game covers the screen and sets mode 8 at
                                            // once. When the cover finishes, STATE_GAME is entered
                                            // with the mode 8 scrolling text, which later starts
                                            // the tutorial through startLevelLoad(true).
                                            player.applyTypeStats();
                                            this.changeState(STATE_GAME, 0);
                                            this.setNextState(8, -1);
                                            break;
                                        case 1:
                                            if (this.hasSave) {
                                                startGameFromSave();
                                            } else {
                                                // Without a record, a text-panel message built from
                                                // two text table entries is shown instead.
                                                this.showMessage(-1, getText(25) + getText(31), true);
                                            }
                                            break;
                                        case 2:
                                            this.changeState(STATE_SETTINGS, -1);
                                            break;
                                        case 3:
                                            this.changeState(STATE_STORY, -1);
                                            break;
                                        case 4:
                                            this.changeState(STATE_HELP, -1);
                                            break;
                                        case 5:
                                            this.changeState(STATE_EXIT, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        case STATE_GAME:
                            this.updateMenuAction(this.menuAction);
                            break;
                        case STATE_SETTINGS:
                            switch (this.menuRow) {
                                case 0:
                                    if (keyJustPressed(65536) || keyJustPressed(262144)) {
                                        // Toggles the sound flag and calls resumeSound, which
                                        // plays the last requested id when sound is now on and
                                        // stops it otherwise.
                                        keyFlags[4] = !keyFlags[4];
                                        resumeSound();
                                    }
                                    break;
                                case 1:
                                    if (keyJustPressed(32770) || keyJustPressed(8224)) {
                                        // Keys 32770 and 8224 flip menuToggle between 0 and 1.
                                        this.menuToggle = this.menuToggle + 1 & 1;
                                    } else if (keyJustPressed(65536) || keyJustPressed(262144)) {
                                        if (this.menuToggle == 0) {
                                            // Saving is offered only on levels 0..16 during free
                                            // play (mode 0). The confirmation box is answered in
                                            // updateDialog under STATE_SETTINGS.
                                            if (currentLevel >= 0 && currentLevel < 17 && menuAction == 0) {
                                                showMessageBox(getText(12) + getText(23) + getText(18) + getText(24));
                                            } else {
                                                showMessage(-1, getText(25) + getText(26) + getText(18), true);
                                            }
                                        } else if (this.hasSave) {
                                            showMessageBox(getText(12) + getText(23) + getText(19) + getText(24));
                                        } else {
                                            showMessage(-1, getText(25) + getText(31), true);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Key 131072 returns to the screen the settings were opened from; 4100
                            // and 16400 select row 0 or row 1.
                            if (keyJustPressed(131072)) {
                                this.gameState = popState();
                                this.needRedraw = true;
                            } else if (keyJustPressed(4100)) {
                                this.menuRow = 0;
                            } else if (keyJustPressed(16400)) {
                                this.menuRow = 1;
                            }
                            break;
                        case STATE_STORY:
                            if (keyJustPressed(4100)) {
                                // Paging succeeds only once the current page is fully laid out,
                                // and a page turn forces a redraw.
                                if (rewindTextPage(0)) {
                                    this.needRedraw = true;
                                }
                            } else if (keyJustPressed(16400)) {
                                if (advanceTextPage(0)) {
                                    this.needRedraw = true;
                                }
                            } else if (keyJustPressed(131072)) {
                                this.gameState = popState();
                                this.needRedraw = true;
                            }
                            break;
                        case STATE_HELP:
                            if (keyJustPressed(4100)) {
                                if (rewindTextPage(1)) {
                                    this.needRedraw = true;
                                }
                            } else if (keyJustPressed(16400)) {
                                if (advanceTextPage(1)) {
                                    this.needRedraw = true;
                                }
                            } else if (keyJustPressed(131072)) {
                                this.gameState = popState();
                                this.needRedraw = true;
                            }
                            break;
                        case STATE_GAME_MENU:
                            if (keyStates[0] != 0) {
                                // Items 1 and 5 ask for confirmation. updateDialog handles the
                                // answer under STATE_GAME_MENU: item 1 then returns to the main
                                // menu and item 5 exits.
                                if (keyJustPressed(65536) || keyJustPressed(262144)) {
                                    switch (this.gameMenuCursor) {
                                        case 0:
                                            this.needRedraw = true;
                                            this.gameState = popState();
                                            break;
                                        case 1:
                                            this.showMessageBox(getText(12) + getText(23) + getText(27) + getText(7) + getText(24));
                                            break;
                                        case 2:
                                            this.changeState(STATE_SETTINGS, -1);
                                            break;
                                        case 3:
                                            this.changeState(STATE_STORY, -1);
                                            break;
                                        case 4:
                                            this.changeState(STATE_HELP, -1);
                                            break;
                                        case 5:
                                            this.showMessageBox(getText(12) + getText(23) + getText(11) + getText(24));
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (keyJustPressed(131072)) {
                                    this.needRedraw = true;
                                    this.gameState = popState();
                                } else if (keyJustPressed(4100)) {
                                    // Keys 4100 and 16400 wrap over the six items as the main menu
                                    // does.
                                    this.gameMenuCursor = (this.gameMenuCursor + 5) % 6;
                                } else if (keyJustPressed(16400)) {
                                    this.gameMenuCursor = (this.gameMenuCursor + 1) % 6;
                                }
                            }
                            break;
                        case STATE_EXIT:
                            // The run loop stops after this frame and the application quits.
                            keyFlags[2] = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    this.updateDialog();
                }
            }

            // Runs every frame, with or without a dialog, so a pending change happens as soon as
            // the cover is complete.
            this.finishTransition();

            if (this.gameState == STATE_GAME) {
                switch (player.state) {
                    case 5:
                        // While the player is in state 5, Actor.fallSpeed grows by 3 each frame
                        // and the player's bounds move down by it. If it starts at 0, the moves
                        // are 3, 6, 9 px and so on.
                        Actor.fallSpeed += 3;
                        player.bounds.setOrigin(player.bounds.originX, player.bounds.originY + Actor.fallSpeed);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shared resource loading, run when the title is entered. The loading screen is set and
     * painted first so it stays up during the slow reads that follow.
     */
    void startNewGame() throws Exception {
        this.needRedraw = true;
        // The push here and the pop at the end return gameState to its value at entry; enterState
        // then sets the title state.
        this.pushState(this.gameState);
        this.gameState = STATE_LOADING;
        this.requestRepaint();
        this.objectList = new Vector();
        loadTextTables();
        // Reads the lookup table and the sound data that playSound needs.
        this.loadTable();
        this.bufferWidth = 160;
        this.bufferHeight = 144;
        // 160 x 144 holds 10 tile columns of 16 px and 18 tile rows of 8 px, the range drawMapView
        // keeps in its ring buffer.
        this.levelImage = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.levelGraphics = this.levelImage.getGraphics();
        loadAnimations();
        // Row 0 supplies entries 15 and 16, which paintTitle and paintMenu draw.
        this.loadImages(imageSets[0]);
        player = new Actor(1, 0, 1);
        softKeyLeft = new AnimationPlayer(0, 0);
        softKeyRight = new AnimationPlayer(0, 1);
        arrowSprite = new AnimationPlayer(0, 2);
        textPanel = new AnimationPlayer(0, 6);
        // The dialog panel rests 32 px above the bottom, the height updateDialog and paintDialog
        // also use.
        textPanel.setOrigin(keyStates[8], keyStates[5] - 32);
        // Decides whether the menu's load item can be used.
        this.hasSave = this.hasSaveRecord();
        viewport.setOrigin(0, 0);
        cameraView.setSize(keyStates[4], keyStates[5]);
        this.gameState = this.popState();
    }

    /**
     * Wipes everything a run carries between levels: saved actor states, visited levels and all
     * three copies of every flag set. A new run calls this.
     */
    void clearLevelFlags() {
        int i;
        for (i = 0; i < levelCount; ++i) {
            this.savedObjectStates[i] = null;
            this.objectDone[i] = false;
        }

        for (i = 0; i < flagSize; ++i) {
            this.flags[i] = false;
            this.savedFlags[i] = false;
            this.flagsCopy[i] = false;
        }

        for (i = 0; i < itemFlagSize; ++i) {
            this.itemFlags[i] = false;
            this.savedItemFlags[i] = false;
            this.itemFlagsCopy[i] = false;
        }

        for (i = 0; i < doorFlagSize; ++i) {
            this.doorFlags[i] = false;
            this.savedDoorFlags[i] = false;
            this.doorFlagsCopy[i] = false;
        }
    }

    /**
     * 保存当前关卡的数据
     */
    void copyLevelFlags() {
        int i;
        // The snapshot taken here is the restart point. restoreLevelState copies it back, and the
        // save record stores it alongside the live flags.
        for (i = 0; i < flagSize; ++i) {
            this.flagsCopy[i] = this.flags[i];
        }

        for (i = 0; i < itemFlagSize; ++i) {
            this.itemFlagsCopy[i] = this.itemFlags[i];
        }

        for (i = 0; i < doorFlagSize; ++i) {
            this.doorFlagsCopy[i] = this.doorFlags[i];
        }
    }

    /**
     * 恢复
     */
    void restoreLevelState() {
        int i;
        // Actor states go back to the baseline in all three arrays.
        // savedObjectStates[currentLevel] must already exist whenever objectCount is above zero.
        for (i = 0; i < objectCount; ++i) {
            this.savedObjectStates[currentLevel][i] = this.currentStates[i] = this.initialStates[i];
        }

        for (i = 0; i < flagSize; ++i) {
            // Each flag set is reset from its snapshot into both the live and the saved arrays.
            this.flags[i] = this.savedFlags[i] = this.flagsCopy[i];
        }

        for (i = 0; i < itemFlagSize; ++i) {
            this.itemFlags[i] = this.savedItemFlags[i] = this.itemFlagsCopy[i];
        }

        for (i = 0; i < doorFlagSize; ++i) {
            this.doorFlags[i] = this.savedDoorFlags[i] = this.doorFlagsCopy[i];
        }

        // The spawn returns to the point recorded by the last loadLevel.
        spawnX = savedSpawnX;
        spawnY = savedSpawnY;
        spawnFacing = savedSpawnFacing;
        spawnState = savedSpawnState;
    }

    /**
     * 加载新的关卡
     *
     * @param tutorial
     */
    void startLevelLoad(boolean tutorial) {
        // tutorial selects level 17 at spawn (1, 19) with tutorialPhase 1; otherwise level 0 at
        // (4, 12) is used. Either spawn also becomes the saved spawn used for restarts.
        player.energy = 200;
        // The player starts at full energy, which drawEnergyBar draws as the full screen width
        // (energy * width / 200), and is visible.
        player.visible = true;
        // A fresh run discards all per-level states and flags, so earlier progress is not carried
        // into it.
        this.clearLevelFlags();
        player.setState(0);
        this.tutorialRun = tutorial;
        if (this.tutorialRun) {
            spawnFacing = 0;
            savedSpawnFacing = 0;
            spawnX = 1;
            savedSpawnX = 1;
            spawnY = 19;
            savedSpawnY = 19;
            startLevel = 17;
            spawnState = 0;
            savedSpawnState = 0;
            this.tutorialPhase = 1;
        } else {
            spawnFacing = 2;
            savedSpawnFacing = 2;
            spawnX = 4;
            savedSpawnX = 4;
            spawnY = 12;
            savedSpawnY = 12;
            startLevel = 0;
            spawnState = 0;
            savedSpawnState = 0;
        }

        // loadLevel only records the target and starts the covering transition. loadMap reads the
        // map itself when finishTransition sees the cover complete.
        this.loadLevel(startLevel, spawnX, spawnY, spawnFacing, spawnState);
    }

    void startGameFromSave() {
        // Reads the record first, which sets startLevel and currentLevel, the player position and
        // all stored arrays.
        this.saveOrLoadGame(false);
        // The back stack is emptied, so no earlier screen can be popped back to.
        this.clearStack();
        this.restoreLevel = true;
        this.tutorialRun = false;
        this.loadingFromSave = true;
        // Copies the live flags just read into the saved arrays. syncObjectStates then copies
        // savedObjectStates[currentLevel] into currentStates, because loadingFromSave is set.
        this.syncAllFlags(false);
        this.syncObjectStates(false);
        // The covering transition lets finishTransition load startLevel, since restoreLevel is
        // set.
        startTransition(0, false, 2, 0);
    }

    void saveGame() {
        // Copies the saved flags into the live arrays and encodes every actor of the current level
        // before the record is written.
        this.syncAllFlags(true);
        this.syncObjectStates(true);
        this.saveOrLoadGame(true);
    }

    boolean hasSaveRecord() {
        boolean result = false;

        try {
            // Opens the store, creating it if absent, and reports whether it holds any record. Any
            // failure reports false.
            RecordStore store = RecordStore.openRecordStore("mota", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            result = re.hasNextElement();

            re.destroy();
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return result;
    }

    void saveOrLoadGame(boolean save) {
        RecordStore store = null;

        try {
            // The store holds one record. A save overwrites the first enumerated record, or adds
            // one when there is none, and a load reads that same record.
            store = RecordStore.openRecordStore("mota", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            int i;
            if (save) {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);
                // The record layout, in big-endian order, starts with 15 shorts: energy, facing,
                // state, x, y, startLevel, lastLevel, the four saved spawn values, safeX,
                // safeY, safeFacing and objectCount. Then come objectCount ints of initial states,
                // and 19 + 4 + 10 + 6 booleans from objectDone and the copy arrays. Next, per
                // level, a short length (0 for none) followed by that many ints. Last, the same
                // four boolean blocks again, taken from objectDone and the live flags. The read
                // branch must consume exactly this sequence.
                dataOut.writeShort(player.energy);
                dataOut.writeShort(player.facing);
                dataOut.writeShort(player.state);
                dataOut.writeShort(player.position.originX);
                dataOut.writeShort(player.position.originY);
                dataOut.writeShort(startLevel);
                dataOut.writeShort(lastLevel);
                dataOut.writeShort(savedSpawnX);
                dataOut.writeShort(savedSpawnY);
                dataOut.writeShort(savedSpawnFacing);
                dataOut.writeShort(savedSpawnState);
                dataOut.writeShort(safeX);
                dataOut.writeShort(safeY);
                dataOut.writeShort(safeFacing);
                dataOut.writeShort(objectCount);

                for (i = 0; i < objectCount; ++i) {
                    dataOut.writeInt(initialStates[i]);
                }

                for (i = 0; i < levelCount; ++i) {
                    dataOut.writeBoolean(objectDone[i]);
                }

                for (i = 0; i < itemFlagSize; ++i) {
                    dataOut.writeBoolean(itemFlagsCopy[i]);
                }

                for (i = 0; i < doorFlagSize; ++i) {
                    dataOut.writeBoolean(doorFlagsCopy[i]);
                }

                for (i = 0; i < flagSize; ++i) {
                    dataOut.writeBoolean(flagsCopy[i]);
                }

                for (i = 0; i < levelCount; ++i) {
                    if (savedObjectStates[i] == null) {
                        dataOut.writeShort(0);
                    } else {
                        int length = savedObjectStates[i].length;
                        dataOut.writeShort(length);

                        for (int j = 0; j < length; ++j) {
                            dataOut.writeInt(savedObjectStates[i][j]);
                        }
                    }
                }

                for (i = 0; i < levelCount; ++i) {
                    dataOut.writeBoolean(objectDone[i]);
                }

                for (i = 0; i < itemFlagSize; ++i) {
                    dataOut.writeBoolean(itemFlags[i]);
                }

                for (i = 0; i < doorFlagSize; ++i) {
                    dataOut.writeBoolean(doorFlags[i]);
                }

                for (i = 0; i < flagSize; ++i) {
                    dataOut.writeBoolean(flags[i]);
                }

                byte[] bs = byteOut.toByteArray();
                if (re.hasNextElement()) {
                    store.setRecord(re.nextRecordId(), bs, 0, bs.length);
                } else {
                    store.addRecord(bs, 0, bs.length);
                }

                // hasSave is set only after the record was written; an exception above skips it.
                this.hasSave = true;
                byteOut.close();
                dataOut.close();
                byteOut = null;
                dataOut = null;
            } else if (re.hasNextElement()) {
                byte[] thedata = store.getRecord(re.nextRecordId());
                byteIn = new ByteArrayInputStream(thedata);
                dataStream = new DataInputStream(byteIn);
                // The first five shorts are read back, in this order, as energy, spawnFacing,
                // spawnState, spawnX and spawnY. They are applied to the player at once.
                player.energy = dataStream.readShort();
                spawnFacing = dataStream.readShort();
                spawnState = dataStream.readShort();
                spawnX = dataStream.readShort();
                spawnY = dataStream.readShort();
                player.setFacingAndState(spawnFacing, spawnState);
                player.initPosition(spawnX, spawnY);
                startLevel = dataStream.readShort();
                // currentLevel is set to the saved level so that syncObjectStates and loadMap
                // treat it as the current level.
                currentLevel = startLevel;
                lastLevel = dataStream.readShort();
                savedSpawnX = dataStream.readShort();
                savedSpawnY = dataStream.readShort();
                savedSpawnFacing = dataStream.readShort();
                savedSpawnState = dataStream.readShort();
                safeX = dataStream.readShort();
                safeY = dataStream.readShort();
                safeFacing = dataStream.readShort();
                this.objectCount = dataStream.readShort();
                // These arrays are sized from the saved count, and loadMap keeps them because
                // loadingFromSave is set.
                this.initialStates = new int[this.objectCount];
                this.currentStates = new int[this.objectCount];

                for (i = 0; i < this.objectCount; ++i) {
                    this.initialStates[i] = dataStream.readInt();
                }

                for (i = 0; i < levelCount; ++i) {
                    // objectDone appears twice in the record, and the second read further down
                    // overwrites this one.
                    this.objectDone[i] = dataStream.readBoolean();
                }

                for (i = 0; i < itemFlagSize; ++i) {
                    this.itemFlagsCopy[i] = dataStream.readBoolean();
                }

                for (i = 0; i < doorFlagSize; ++i) {
                    this.doorFlagsCopy[i] = dataStream.readBoolean();
                }

                for (i = 0; i < flagSize; ++i) {
                    this.flagsCopy[i] = dataStream.readBoolean();
                }

                for (i = 0; i < levelCount; ++i) {
                    short length = dataStream.readShort();
                    // A zero length leaves the level null, so its states come from the map file on
                    // the next visit.
                    this.savedObjectStates[i] = null;
                    if (length > 0) {
                        this.savedObjectStates[i] = new int[length];

                        for (int j = 0; j < length; ++j) {
                            this.savedObjectStates[i][j] = dataStream.readInt();
                        }
                    }
                }

                for (i = 0; i < levelCount; ++i) {
                    this.objectDone[i] = dataStream.readBoolean();
                }

                for (i = 0; i < itemFlagSize; ++i) {
                    this.itemFlags[i] = dataStream.readBoolean();
                }

                for (i = 0; i < doorFlagSize; ++i) {
                    this.doorFlags[i] = dataStream.readBoolean();
                }

                for (i = 0; i < flagSize; ++i) {
                    this.flags[i] = dataStream.readBoolean();
                }

                this.hasSave = true;
                dataStream.close();
                byteIn.close();
                dataStream = null;
                byteIn = null;
            }

            re.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closing runs in its own try, so it also happens after a failed read or write.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    /**
     * With transition < 0 the state is entered now. Otherwise the cover transition starts, and
     * finishTransition enters pendingState once it completes.
     */
    void changeState(int state, int transition) {
        // pendingState is recorded even for an immediate change, and enterState clears
        // hasPendingState once the state is entered.
        this.hasPendingState = true;
        this.pendingState = state;
        if (transition < 0) {
            this.enterState(this.pendingState);
            this.pendingState = -1;
            this.hasPendingState = false;
        } else {
            startTransition(transition, false, 2, 0);
        }
    }

    void enterState(int state) {
        try {
            // Re-entering the current state pushes nothing, so the stack does not fill with
            // duplicates.
            if (this.gameState != state) {
                this.pushState(this.gameState);
            }

            this.needRedraw = true;
            // gameState is LOADING while the work below runs, so a repaint during it shows the
            // loading screen.
            this.gameState = STATE_LOADING;
            switch (state) {
                case STATE_TITLE:
                    this.startNewGame();
                    break;
                case STATE_LOADING:
                    this.titleTimer = 0;
                    break;
                case STATE_MENU:
                    // The menu is the root screen: its stack is emptied and no level is current.
                    this.clearStack();
                    this.loadImages(imageSets[0]);
                    this.menuCursor = 0;
                    lastLevel = -1;
                    currentLevel = -1;
                    this.playSound(0);
                    break;
                case STATE_GAME:
                    if (this.restoreLevel) {
                        // A level's image set must be loaded before loadMap reads the tile sheet
                        // size from images[1].
                        this.loadImages(imageSets[savedLevel + 1]);
                    }
                    break;
                case STATE_SETTINGS:
                    this.menuRow = 0;
                    this.menuToggle = 0;
                    break;
                case STATE_STORY:
                    // Slot 0 uses the same 124 x 114 box at (2, 2) that paintStory draws.
                    initTextState(storyText.toString(), 2, 2, 124, 114, 0, false);
                    break;
                case STATE_HELP:
                    initTextState(helpText.toString(), 2, 2, 124, 114, 1, false);
                    break;
                case STATE_GAME_MENU:
                    this.gameMenuCursor = 0;
                    break;
                default:
                    break;
            }

            // All key state is cleared so the key that caused the change does not act again in the
            // new state.
            keyStates[1] = keyStates[0] = keyEdges = keyStates[2] = keyStates[3] = 0;
            keyFlags[1] = true;
            keyFlags[0] = false;
            this.gameState = state;
            this.hasPendingState = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setNextState(int state, int transition) {
        // Works like changeState, but for menuAction: a negative transition applies now, otherwise
        // after the cover.
        this.hasPendingNext = true;
        this.pendingNext = state;
        if (transition < 0) {
            this.setupMenuAction(this.pendingNext);
            this.pendingNext = -1;
            this.hasPendingNext = false;
        } else {
            startTransition(transition, false, 2, 0);
        }
    }

    void setupMenuAction(int option) {
        switch (option) {
            case 5:
                this.stepIndex = 0;
                resetTimer();
                this.idxSpecial = -1;
                this.switchIdx = -1;
                this.sliderIdx = -1;
                this.fillerIdx = -1;
                this.blockIdx = -1;
                // Finds the marker and gate; the marker starts hidden until placeCursor shows it.
                this.markerIdx = this.findActorIndex(14, 0);
                this.gateIdx = this.findActorIndex(12, 0);
                this.actors[this.markerIdx].setVisible(0);
                // Target actors are looked up with the phase number as index, and on levels 17 and
                // up decodeObject keeps exactly those actors.
                switch (this.tutorialPhase) {
                    case 1:
                        this.blockIdx = this.findActorIndex(4, this.tutorialPhase);
                        break;
                    case 2:
                        this.fillerIdx = this.findActorIndex(3, this.tutorialPhase);
                        this.switchIdx = this.findActorIndex(5, this.tutorialPhase);
                        break;
                    case 3:
                        this.sliderIdx = this.findActorIndex(2, this.tutorialPhase);
                        this.switchIdx = this.findActorIndex(5, this.tutorialPhase);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                this.stepState = 0;
                break;
            case 8:
            case 9:
                textX = 3;
                // Text starts 25 px above the bottom and scrolls up from there.
                textY = keyStates[5] - 25;
                textDone = false;
                break;
            default:
                break;
        }

        // The mode is set after its setup, so the next updateMenuAction call sees the prepared
        // fields.
        this.menuAction = option;
    }

    void updateMenuAction(int mode) throws Exception {
        switch (mode) {
            case 0:
                if (keyJustPressed(65536)) {
                    // The in-game menu cannot open while the player is in state 1, 5 or 13.
                    if (player.state != 1 && player.state != 5 && player.state != 13) {
                        this.changeState(STATE_GAME_MENU, -1);
                    }
                } else if (keyJustPressed(131072)) {
                    this.stopSound();
                    // Stops the music and shows the pause screen; updateGame resumes on the same
                    // key.
                    this.paused = true;
                } else if (keyJustPressed(1024)) {
                    // The star key asks for a restart. A confirm in updateDialog restores the
                    // restart point and reloads the level.
                    this.showMessageBox(getText(12) + getText(23) + getText(32) + getText(24));
                } else if (!this.restoreLevel) {
                    // Actors stop updating while a level load is pending.
                    this.updateObjects();
                }
                break;
            case 1:
                if (keyJustPressed(262144) || keyJustPressed(131072)) {
                    closeDialog();
                    // Leaves for the menu through a transition of random direction, 0 or 1.
                    this.changeState(STATE_MENU, randomInt(2));
                }
                break;
            case 3:
                // Any key ends the tour at once and snaps the camera back to the player.
                if (keyStates[0] != 0) {
                    this.hideMarkers();
                    this.centerCamera(player.bounds.originX, player.bounds.originY);
                    this.redrawMap = true;
                    this.setNextState(0, -1);
                    break;
                }

                int i1;
                for (i1 = 0; i1 < this.objectCount; ++i1) {
                    if (this.actors[i1] != null && this.actors[i1].type == 14) {
                        // During the tour only the marker actors are animated.
                        this.actors[i1].update();
                    }
                }

                // Pending points are x,y pairs at tourPoints[2i] and [2i + 1], and a pair of zeros
                // means visited. Any other point that falls inside a keyStates[8] x keyStates[11]
                // box around the camera centre is marked visited.
                if (this.tourIndex < this.tourCount) {
                    for (i1 = 0; i1 < this.tourCount; ++i1) {
                        if (i1 != this.tourIndex && pointInRectCentered(this.tourPoints[i1 << 1], this.tourPoints[(i1 << 1) + 1], cameraCenter.originX, cameraCenter.originY, keyStates[8], keyStates[11])) {
                            this.tourPoints[i1 << 1] = 0;
                            this.tourPoints[(i1 << 1) + 1] = 0;
                        }
                    }

                    if (this.tourPoints[this.tourIndex << 1] == 0 && this.tourPoints[(this.tourIndex << 1) + 1] == 0
                            || pointInRectCentered(this.tourPoints[this.tourIndex << 1], this.tourPoints[(this.tourIndex << 1) + 1], cameraCenter.originX, cameraCenter.originY, 60, 60)
                            || !this.panCamera(this.tourPoints[this.tourIndex << 1], this.tourPoints[(this.tourIndex << 1) + 1])) {
                        // A point is done when it is already cleared, when it lies inside a 60 x
                        // 60 box around the camera centre, or when panCamera can no longer move
                        // toward it.
                        this.tourIndex++;
                    }
                    break;
                }

                // After the last point the camera pans back to the player. When it arrives or can
                // move no further, play resumes.
                if (!player.bounds.isAt(cameraCenter.originX, cameraCenter.originY) && this.panCamera(player.bounds.originX, player.bounds.originY)) {
                    break;
                }
                this.hideMarkers();
                this.setNextState(0, -1);
                break;
            case 5:
                if (keyJustPressed(65536)) {
                    this.changeState(STATE_GAME_MENU, -1);
                } else if (keyJustPressed(131072)) {
                    // Asks for confirmation; in updateDialog key 65536 then leaves the tutorial
                    // and starts the normal run at level 0.
                    this.showMessageBox(getText(28) + getText(29) + getText(24));
                } else if (!this.restoreLevel) {
                    // Scripted sequence chosen by tutorialPhase (1..4). Each step shows a message
                    // and hides the player. The camera then pans to one or more targets for about
                    // a second each (elapsedSeconds, reset by resetTimer) and back again. The
                    // script then waits for the condition of the next message.
                    switch (this.tutorialPhase) {
                        case 1:
                            switch (this.stepIndex) {
                                case 0:
                                    this.showMessage(1, getTextAlt(5), true);
                                    ++this.stepIndex;
                                    resetTimer();
                                    player.visible = false;
                                    break;
                                case 1:
                                    this.clearKeys();
                                    // Keys are cleared so the player cannot act while the camera
                                    // shows the targets.
                                    if (elapsedSeconds < 1) {
                                        this.placeCursor(4, 0, 16, this.actors[this.blockIdx].position.originX, this.actors[this.blockIdx].position.originY);
                                        this.panCameraToTile(this.actors[this.blockIdx].position.originX, this.actors[this.blockIdx].position.originY);
                                    } else if (!this.panCamera(player.bounds.originX, player.bounds.originY)) {
                                        player.visible = true;
                                        this.releaseCursor();
                                        ++this.stepIndex;
                                        resetTimer();
                                    }
                                    break;
                                case 2:
                                    // Waits for the block to reach state 7. The timer restarts
                                    // every frame until then, so the message comes one second
                                    // after state 7 is first seen.
                                    if (this.actors[this.blockIdx].state == 7) {
                                        if (elapsedSeconds > 0) {
                                            this.showMessage(1, getTextAlt(6), true);
                                            this.openGate();
                                            ++this.stepIndex;
                                        }
                                    } else {
                                        resetTimer();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (this.stepIndex) {
                                case 0:
                                    this.showMessage(1, getTextAlt(7), true);
                                    ++this.stepIndex;
                                    resetTimer();
                                    player.visible = false;
                                    break;
                                case 1:
                                    this.clearKeys();
                                    if (elapsedSeconds < 1) {
                                        this.placeCursor(0, 0, 16, this.actors[this.fillerIdx].position.originX, this.actors[this.fillerIdx].position.originY);
                                        this.panCameraToTile(this.actors[this.fillerIdx].position.originX, this.actors[this.fillerIdx].position.originY);
                                    } else if (elapsedSeconds < 2) {
                                        this.placeCursor(4, 0, 0, this.actors[this.switchIdx].position.originX, this.actors[this.switchIdx].position.originY);
                                        this.panCameraToTile(this.actors[this.switchIdx].position.originX, this.actors[this.switchIdx].position.originY);
                                    } else if (!this.panCamera(player.bounds.originX, player.bounds.originY)) {
                                        player.visible = true;
                                        this.releaseCursor();
                                        ++this.stepIndex;
                                        resetTimer();
                                    }
                                    break;
                                case 2:
                                    // Once per second the filler's cell is checked. A cell state
                                    // whose low nibble is 3 shows a message and sets step 9, which
                                    // reloads the level on the next frame.
                                    if (elapsedSeconds > 1) {
                                        this.actors[this.fillerIdx].scanPosition();
                                        if (this.lowNibble(this.stateIdAt(this.actors[this.fillerIdx].position.originX, this.actors[this.fillerIdx].position.originY)) == 3) {
                                            this.showMessage(1, getTextAlt(8), true);
                                            this.stepIndex = 9;
                                        }

                                        resetTimer();
                                    }

                                    // The phase completes when the switch is in state 3 with a
                                    // nonzero occupantId1.
                                    if (this.actors[this.switchIdx].state == 3) {
                                        this.actors[this.switchIdx].scanPosition();
                                        if (this.actors[this.switchIdx].occupantId1 != 0) {
                                            this.showMessage(1, getTextAlt(9), true);
                                            this.openGate();
                                            ++this.stepIndex;
                                        }
                                    }
                                    break;
                                case 9:
                                    this.loadLevel(startLevel, spawnX, spawnY, spawnFacing, spawnState);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (this.stepIndex) {
                                case 0:
                                    this.showMessage(1, getTextAlt(10), true);
                                    ++this.stepIndex;
                                    resetTimer();
                                    player.visible = false;
                                    break;
                                case 1:
                                    this.clearKeys();
                                    if (elapsedSeconds < 1) {
                                        this.placeCursor(0, 0, 16, this.actors[this.sliderIdx].position.originX, this.actors[this.sliderIdx].position.originY);
                                        this.panCameraToTile(this.actors[this.sliderIdx].position.originX, this.actors[this.sliderIdx].position.originY);
                                    } else if (elapsedSeconds < 2) {
                                        // The second target of phase 3 is the fixed tile (3, 12).
                                        this.placeCursor(0, 1, 0, 3, 12);
                                        this.panCameraToTile(3, 12);
                                    } else if (elapsedSeconds < 3) {
                                        this.placeCursor(4, 0, 0, this.actors[this.switchIdx].position.originX, this.actors[this.switchIdx].position.originY);
                                        this.panCameraToTile(this.actors[this.switchIdx].position.originX, this.actors[this.switchIdx].position.originY);
                                    } else if (!this.panCamera(player.bounds.originX, player.bounds.originY)) {
                                        player.visible = true;
                                        this.releaseCursor();
                                        ++this.stepIndex;
                                        resetTimer();
                                    }
                                    break;
                                case 2:
                                    if (elapsedSeconds > 1) {
                                        this.actors[this.sliderIdx].scanPosition();
                                        if (this.lowNibble(this.stateIdAt(this.actors[this.sliderIdx].position.originX, this.actors[this.sliderIdx].position.originY)) == 3) {
                                            this.showMessage(1, getTextAlt(8), true);
                                            this.stepIndex = 9;
                                        }

                                        resetTimer();
                                    }

                                    if (this.actors[this.switchIdx].state == 3) {
                                        this.actors[this.switchIdx].scanPosition();
                                        if (this.actors[this.switchIdx].occupantId1 != 0) {
                                            this.showMessage(1, getTextAlt(11), true);
                                            this.openGate();
                                            ++this.stepIndex;
                                        }
                                    }
                                    break;
                                case 9:
                                    this.loadLevel(startLevel, spawnX, spawnY, spawnFacing, spawnState);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (this.stepIndex) {
                                case 0:
                                    this.showMessage(1, getTextAlt(12), true);
                                    ++this.stepIndex;
                                    resetTimer();
                                    player.visible = false;
                                    break;
                                case 1:
                                    this.clearKeys();
                                    if (elapsedSeconds < 1) {
                                        // Phase 4 shows six fixed tiles for one second each before
                                        // returning to the player.
                                        this.placeCursor(4, 0, 0, 2, 14);
                                        this.panCameraToTile(2, 14);
                                    } else if (elapsedSeconds < 2) {
                                        this.placeCursor(4, 0, 0, 2, 13);
                                        this.panCameraToTile(2, 13);
                                    } else if (elapsedSeconds < 3) {
                                        this.placeCursor(4, 0, 0, 3, 14);
                                        this.panCameraToTile(3, 14);
                                    } else if (elapsedSeconds < 4) {
                                        this.placeCursor(4, 0, 0, 2, 15);
                                        this.panCameraToTile(2, 15);
                                    } else if (elapsedSeconds < 5) {
                                        this.placeCursor(4, 0, 0, 3, 16);
                                        this.panCameraToTile(3, 16);
                                    } else if (elapsedSeconds < 6) {
                                        this.placeCursor(4, 0, 0, 3, 15);
                                        this.panCameraToTile(3, 15);
                                    } else if (!this.panCamera(player.bounds.originX, player.bounds.originY)) {
                                        player.visible = true;
                                        this.releaseCursor();
                                        ++this.stepIndex;
                                    }
                                    break;
                                case 2:
                                    // The phase completes once every plate has been stepped on in
                                    // order.
                                    if (this.platesAllInOrder()) {
                                        this.showMessage(1, getTextAlt(13), true);
                                        this.openGate();
                                        ++this.stepIndex;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }

                    // The scripted step runs first and the actors update after it, every frame of
                    // mode 5.
                    this.updateObjects();
                }
                break;
            case 6:
                // Event sequence: pan to actionX/actionY, lower the barrier or open the door, commit
                // the result as the new restart point, pan back to the player, then resume play.
                switch (this.stepState) {
                    case 0:
                        // Pans until the camera centre is on the target or the pan stops at a map
                        // edge.
                        if (!cameraCenter.isAt(this.actionX, this.actionY) && this.panCamera(this.actionX, this.actionY)) {
                            break;
                        }
                        ++this.stepState;
                        break;
                    case 1:
                        switch (this.actionType) {
                            case 0:
                                this.lowerBarrier(this.actionTarget);
                                break;
                            case 1:
                                this.openDoors(this.actionTarget);
                                break;
                            default:
                                break;
                        }

                        ++this.stepState;
                        break;
                    case 2:
                        // Makes the state after the event the new restart point, so a restart does
                        // not undo it.
                        this.commitObjects();
                        ++this.stepState;
                        break;
                    case 3:
                        if (!player.bounds.isAt(cameraCenter.originX, cameraCenter.originY) && this.panCamera(player.bounds.originX, player.bounds.originY)) {
                            break;
                        }
                        this.setNextState(0, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                if (keyJustPressed(131072)) {
                    // Asks for confirmation; a confirm in updateDialog starts the tutorial at
                    // once.
                    this.showMessageBox(getText(23) + getText(28) + getText(24));
                } else if (textDone) {
                    // When the text has scrolled out the tutorial starts, and startLevelLoad(true)
                    // clears all per-run state first.
                    this.startLevelLoad(true);
                } else {
                    // The text moves up 2 px per frame.
                    textY -= 2;
                }
                break;
            case 9:
                if (textDone) {
                    // After this text has scrolled out, the game returns to the main menu.
                    this.changeState(STATE_MENU, -1);
                } else {
                    textY -= 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current STATE_GAME mode. Map modes draw the map and actors with a mode-specific
     * overlay, and text modes clear the screen first.
     */
    void paintAction(int menuAction) throws Exception {
        switch (menuAction) {
            case 0:
            case 3:
            case 5:
            case 6:
                if (viewport.originX > 0) {
                    // When the map is narrower than the view, the view is cleared first because
                    // the map image does not cover it.
                    fillScreenRect(0, 0, cameraView.width, cameraView.height, 0);
                }

                this.drawMapView(cameraView.originX, cameraView.originY);
                this.drawObjects();
                if (menuAction == 5) {
                    paintSoftKeys(1, 3);
                } else if (menuAction == 0) {
                    // The energy bar shows only in free play.
                    this.drawEnergyBar(player.energy);
                }
                break;
            case 1:
                fillScreenRect(0, 0, keyStates[4], keyStates[5], 0);
                if (dialogMode == 0) {
                    // Text 33 is drawn only while no dialog is open.
                    drawString(screenGraphics, getText(33), keyStates[8], keyStates[11], 17, 16711680);
                }

                paintSoftKeys(1, 3);
                break;
            case 8:
                fillScreenRect(0, 0, keyStates[4], keyStates[5], 0);
                drawScrollLine(screenGraphics, getTextAlt(15), textX, textY, keyStates[4]);
                paintSoftKeys(1, 3);
                break;
            case 9:
                fillScreenRect(0, 0, keyStates[4], keyStates[5], 0);
                drawScrollLine(screenGraphics, getTextAlt(16), textX, textY, keyStates[4]);
                break;
            default:
                break;
        }
    }

    public void showMessage(int transition, String text, boolean keepOpen) {
        this.showTextPanel(text, keepOpen);
    }

    /**
     * Per-frame dialog logic in three phases: the panel slides up to rest 32 px above the bottom,
     * the text is then laid out once, and after that keys are handled.
     */
    public void updateDialog() {
        int x = 0;
        int width = 0;
        if (textPanel.bounds.originY != keyStates[5] - 32) {
            if (textPanel.bounds.originY < keyStates[5] - 32 + 15) {
                // Near the rest position the panel slows down. Example from the bottom: speeds 7,
                // 9, 11 and then 8 move it 7, 16, 27 and finally a clamped 32 px, so it arrives in
                // four frames.
                scrollAccel = -3;
            }

            scrollSpeed = Math.max(2, scrollSpeed + scrollAccel);
            textPanel.bounds.originY = Math.max(keyStates[5] - 32, textPanel.bounds.originY - scrollSpeed);
        } else if (!textLaidOut) {
            switch (dialogMode) {
                case 1:
                    textPanel.startSequence(7);
                    // Mode 1 uses a 100 px text area starting 55 px left of keyStates[8]; mode 2
                    // uses a 92 px area starting 46 px left of it.
                    x = keyStates[8] - 55;
                    width = 100;
                    break;
                case 2:
                    textPanel.startSequence(8);
                    x = keyStates[8] - 46;
                    width = 92;
                    break;
                default:
                    break;
            }

            int top = keyStates[5] - 32;
            int height = 32;
            textBox.setBounds(x, top, width, height);
            // Mode 1 lays out its text in slot 2 with the one-char-per-paint reveal; mode 2 shows
            // each page at once.
            initTextState(textBuffer.toString(), x, top, width, height, 2, dialogMode == 1);
            textLaidOut = true;
        } else {
            switch (dialogMode) {
                case 1:
                    if (keyJustPressed(16400) || keyJustPressed(262144) || keyJustPressed(131072)) {
                        // Keys 16400, 262144 and 131072 act alike. At the end of the text they
                        // close the dialog, before that they finish the page reveal, and then they
                        // move to the next page.
                        if (textOverflow) {
                            clearTextState(2);
                            this.closeDialog();
                        } else if (!textPageReady) {
                            textPageReady = true;
                        } else {
                            advanceTextPage(2);
                        }
                    }
                    break;
                case 2:
                    switch (this.gameState) {
                        case STATE_GAME:
                            switch (this.menuAction) {
                                case 0:
                                    if (keyJustPressed(65536)) {
                                        this.closeDialog();
                                        this.restoreLevelState();
                                        // The level reloads from the restart point: reloadLevel
                                        // makes loadMap keep the level data and rebuild the actors
                                        // from the restored states.
                                        this.reloadLevel = true;
                                        this.loadLevel(startLevel, spawnX, spawnY, spawnFacing, spawnState);
                                    }
                                    break;
                                case 5:
                                    if (keyJustPressed(65536)) {
                                        this.closeDialog();
                                        this.startLevelLoad(false);
                                    }
                                    break;
                                case 8:
                                    if (keyJustPressed(65536)) {
                                        this.closeDialog();
                                        this.startLevelLoad(true);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            if (keyJustPressed(131072)) {
                                this.closeDialog();
                            }
                            break;
                        case STATE_SETTINGS:
                            switch (this.menuRow) {
                                case 1:
                                    if (keyJustPressed(65536)) {
                                        this.closeDialog();
                                        if (this.menuToggle == 0) {
                                            if (currentLevel >= 0 && currentLevel < 17) {
                                                // Writes the record, then confirms in a text panel.
                                                this.saveGame();
                                                this.showMessage(-1, getText(30), true);
                                            }
                                            break;
                                        }
                                        if (this.hasSave) {
                                            this.startGameFromSave();
                                            break;
                                        }
                                        this.showMessage(-1, getText(25) + getText(31), true);
                                        break;
                                    }
                                    if (keyJustPressed(131072)) {
                                        this.closeDialog();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case STATE_GAME_MENU:
                            if (keyJustPressed(65536)) {
                                this.closeDialog();
                                if (this.gameMenuCursor == 1) {
                                    this.changeState(STATE_MENU, randomInt(2));
                                } else if (this.gameMenuCursor == 5) {
                                    this.changeState(STATE_EXIT, randomInt(2));
                                }
                                break;
                            }
                            if (keyJustPressed(131072)) {
                                this.closeDialog();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    // Any other mode closes at once.
                    this.closeDialog();
                    break;
            }
        }
    }

    // Runs the pending action once the screen transition has finished.
    public void finishTransition() {
        if (!transitionRunning) {
            return;
        }

        if (isTransitionDone()) {
            if (this.hasPendingState) {
                this.changeState(this.pendingState, -1);
                // Once the cover is complete, the change is applied behind it and a reverse
                // transition reveals the new screen.
                startTransition(1, true, 2, 0);
            } else if (this.hasPendingNext) {
                this.setNextState(this.pendingNext, -1);
                startTransition(1, true, 2, 0);
            } else if (this.restoreLevel) {
                savedLevel = startLevel;
                this.changeState(STATE_GAME, -1);
                // tutorialRun runs scripted action 5. A level other than 0 that is already done
                // goes straight to play. Otherwise the camera first tours the pending points
                // (action 3).
                if (this.tutorialRun) {
                    this.loadMap(savedLevel);
                    this.hideMarkers();
                    this.setNextState(5, -1);
                } else if (savedLevel > 0 && this.objectDone[savedLevel]) {
                    this.loadMap(savedLevel);
                    this.hideMarkers();
                    this.setNextState(0, -1);
                } else {
                    this.loadMap(savedLevel);
                    // During loading, tourIndex counted two slots per point; here it restarts
                    // at 0 so it can index points one at a time during the tour.
                    this.tourIndex = 0;
                    this.setNextState(3, -1);
                }

                startTransition(1, true, 2, 0);
            } else if (this.gameState == STATE_GAME) {
                // Player state 3 switches to mode 1 with no reveal.
                if (player.state == 3) {
                    this.setNextState(1, -1);
                    stopTransition();
                } else if (player.state == 5) {
                    player.initPosition(safeX, safeY);
                    // Each return costs 5 energy and never goes below 0. Example: 7 becomes 2 and
                    // play continues, while 5 becomes 0 and the run moves to mode 1.
                    player.energy = Math.max(0, player.energy - 5);
                    if (player.energy > 0) {
                        player.setFacingAndState(safeFacing, 0);
                        this.centerCamera(player.bounds.originX, player.bounds.originY);
                        this.redrawMap = true;
                        // The camera jumps to the player and the full map is redrawn before the
                        // reveal.
                        startTransition(1, true, 2, 0);
                    } else {
                        player.setState(3);
                        this.setNextState(1, -1);
                        stopTransition();
                    }
                } else {
                    // Any other completed transition simply ends.
                    stopTransition();
                }
            } else {
                stopTransition();
            }
        }
    }

    void paintLoading() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, keyStates[4], keyStates[5]);
        setBuffer(loadingBuffer, this.loadingText);
        // (n + 1) & 7 cycles the count through 1..7 and then 0.
        this.loadingDots = this.loadingDots + 1 & 7;

        for (int i = 0; i < this.loadingDots; ++i) {
            loadingBuffer.append(".");
        }

        // The text starts three keyStates[6] widths left of keyStates[8], 20 px above the bottom.
        drawString(screenGraphics, loadingBuffer.toString(), keyStates[8] - keyStates[6] * 3, keyStates[5] - 20, 20, 65280);
    }

    void paintTitle() {
        fillScreenRect(0, 0, keyStates[4], keyStates[5], 0);
        // Image 15's 64 x 60 region is drawn twice: at x 0, and with transform 1, which flips
        // without rotating, mirrored at x 64.
        drawRotatedImage(0, 45, 0, 0, 0, 0, 64, 60, 0, 15, false);
        drawRotatedImage(64, 45, 0, 0, 0, 0, 64, 60, 1, 15, false);
        screenGraphics.drawImage(images[16], keyStates[8], 2, 17);
        drawString(screenGraphics, getText(20), keyStates[8], keyStates[5] - 24, 17, 16711680);
        drawString(screenGraphics, getText(21), 2, keyStates[5] - 12, 20, 16711680);
        drawString(screenGraphics, getText(22), keyStates[4] - 2, keyStates[5] - 12, 24, 16711680);
    }

    void paintMenu() {
        if (this.needRedraw) {
            fillScreenRect(0, 0, keyStates[4], keyStates[5], 0);
            drawRotatedImage(0, 45, 0, 0, 0, 0, 64, 60, 0, 15, false);
            drawRotatedImage(64, 45, 0, 0, 0, 0, 64, 60, 1, 15, false);
            screenGraphics.drawImage(images[16], keyStates[8], 2, 17);
            this.needRedraw = false;
        } else {
            // After the first full draw, only a 20 px strip from y 108 is cleared for the item
            // text and arrows.
            fillScreenRect(0, 108, keyStates[4], 20, 0);
        }

        drawString(screenGraphics, getText(this.menuCursor), keyStates[8], keyStates[5] - 18, 17, 16776960);
        drawArrow(4, keyStates[8] - keyStates[6] * 2, keyStates[5] - 14, 1);
        drawArrow(5, keyStates[8] + keyStates[6] * 2, keyStates[5] - 14, 0);
    }

    void paintPause() {
        fillScreenRect(0, 0, keyStates[4], keyStates[5], 0);
        drawString(screenGraphics, getText(17), keyStates[8], keyStates[12], 17, 16777215);
        paintSoftKeys(1, 3);
    }

    void paintSettings() throws Exception {
        fillScreenRect(0, 0, keyStates[4], keyStates[5], 0);
        if (keyFlags[4]) {
            // The sound row's colour and its appended entry, 15 or 16 after entry 14, follow the
            // sound flag.
            drawString(screenGraphics, getText(14) + getText(15), keyStates[8], keyStates[12] - (keyStates[7] >> 1), 17, 16711680);
        } else {
            drawString(screenGraphics, getText(14) + getText(16), keyStates[8], keyStates[12] - (keyStates[7] >> 1), 17, 65280);
        }

        if (this.menuToggle == 0) {
            drawString(screenGraphics, getText(18), keyStates[8], keyStates[13] - (keyStates[7] >> 1), 17, 16711680);
        } else {
            drawString(screenGraphics, getText(19), keyStates[8], keyStates[13] - (keyStates[7] >> 1), 17, 65280);
        }

        paintSoftKeys(1, 3);
        paintSoftKeys(0, 2);
        switch (this.menuRow) {
            case 0:
                // Arrows frame the selected row.
                drawArrow(4, keyStates[8] - keyStates[6] * 3, keyStates[12] - 3, 1);
                drawArrow(5, keyStates[8] + keyStates[6] * 3, keyStates[12] - 3, 0);
                break;
            case 1:
                drawArrow(4, keyStates[8] - keyStates[6] * 3, keyStates[13] - 3, 1);
                drawArrow(5, keyStates[8] + keyStates[6] * 3, keyStates[13] - 3, 0);
                break;
            default:
                break;
        }
    }

    void paintHelp() {
        if (this.needRedraw) {
            screenGraphics.setFont(gameFont);
            fillScreenRect(0, 0, keyStates[4], keyStates[5], 0);
            // The help page is drawn once per needRedraw, and paging sets needRedraw.
            drawTextBox(screenGraphics, helpText, 2, 2, 124, 114, 16759296, 0, 1, false, textOutline);
            this.needRedraw = false;
        }

        paintSoftKeys(1, 3);
    }

    void paintStory() {
        // The story is also redrawn until its page is ready, so the first paint after a page
        // change lays the page out fully.
        if (this.needRedraw || !textPageReady) {
            screenGraphics.setFont(gameFont);
            fillScreenRect(0, 0, keyStates[4], keyStates[5], 0);
            drawTextBox(screenGraphics, storyText, 2, 2, 124, 114, 16759296, 0, 0, false, textOutline);
            this.needRedraw = false;
        }

        paintSoftKeys(1, 3);
    }

    void paintGameMenu() {
        screenGraphics.setFont(gameFont);
        fillScreenRect(0, 0, keyStates[4], keyStates[5], 0);

        // Each row sits keyStates[7] + 1 px below the last, starting at y 10.
        for (int i = 0; i < 6; ++i) {
            screenGraphics.setFont(gameFont);
            if (i == this.gameMenuCursor) {
                drawString(screenGraphics, getText(i + 6), keyStates[8], 10 + i * (keyStates[7] + 1), 17, 16711680);
            } else {
                drawString(screenGraphics, getText(i + 6), keyStates[8], 10 + i * (keyStates[7] + 1), 17, 16777215);
            }
        }
    }

    /**
     * Centres the view on (cursorX, cursorY) within mapBounds and stores the clamped centre in
     * cameraCenter. Returns false when the centre did not change, which is how panCamera detects an
     * edge.
     */
    boolean centerCamera(int cursorX, int cursorY) {
        // Each origin is clamped to mapBounds origin up to origin plus width or height. Example:
        // bounds x 16..512 with a 128 px view and a cursor at 40 give 40 - 64 = -24, clamped to
        // 16, so the centre becomes 80.
        cameraView.originX = Math.min(mapBounds.originX + mapBounds.width, Math.max(mapBounds.originX, cursorX - (cameraView.width >> 1)));
        cameraView.originY = Math.min(mapBounds.originY + mapBounds.height, Math.max(mapBounds.originY, cursorY - (cameraView.height >> 1)));
        int centerX = cameraView.originX + (cameraView.width >> 1);
        int centerY = cameraView.originY + (cameraView.height >> 1);
        if (cameraCenter.isAt(centerX, centerY)) {
            return false;
        }
        cameraCenter.setOrigin(centerX, centerY);
        return true;
    }

    boolean inMapBounds(int x, int y, int layer) {
        // Layer 0 uses the tile layer's size and layer 1 the attribute layer's size.
        return x >= 0 && y >= 0 && x < this.mapWidths[layer] && y < this.mapHeights[layer];
    }

    boolean inViewBounds(int x, int y) {
        return pointInRect(x, y, mapBounds.originX, mapBounds.originY, mapBounds.width + cameraView.width, mapBounds.height + cameraView.height);
    }

    boolean inViewWithMargin(int x, int y, int margin) {
        // drawObjects calls this with a 10 px margin, so actors just outside the view still draw.
        return pointInRect(x, y, cameraView.originX - margin, cameraView.originY - margin, cameraView.width + (margin << 1), cameraView.height + (margin << 1));
    }

    /**
     * 将摄像机移到该位置
     */
    boolean panCameraToTile(int x, int y) {
        // Converts a tile to its staggered-grid centre with 32 x 16 cells: x * 32 plus 16 on odd
        // rows plus 16, and y * 8 + 8. Example: tile (3, 12) gives (112, 104).
        computeCell(x, y, 32, 16, 1);
        return this.panCamera(scratchBox.originX, scratchBox.originY);
    }

    boolean panCamera(int x, int y) {
        // Moves the centre at most 5 px per axis per call. It returns false when neither axis
        // moved, because the target is reached or centerCamera is clamped at an edge, and callers
        // stop panning on that.
        boolean moved = false;
        if (cameraCenter.originX < x) {
            if (this.centerCamera(Math.min(x, cameraCenter.originX + 5), cameraCenter.originY)) {
                moved = true;
            }
        } else if (cameraCenter.originX > x && this.centerCamera(Math.max(x, cameraCenter.originX - 5), cameraCenter.originY)) {
            moved = true;
        }

        if (cameraCenter.originY < y) {
            if (this.centerCamera(cameraCenter.originX, Math.min(y, cameraCenter.originY + 5))) {
                moved = true;
            }
        } else if (cameraCenter.originY > y && this.centerCamera(cameraCenter.originX, Math.max(y, cameraCenter.originY - 5))) {
            moved = true;
        }

        return moved;
    }

    void drawMapView(int left, int top) {
        // The buffered range starts one tile before the view's first tile and spans the buffer, 10
        // columns and 18 rows. Example: left 40 gives floorDiv(40, 16) - 1 = 1, so columns 1..10.
        int minX = floorDiv(left, 16) - 1;
        int maxX = minX + this.bufferWidth / 16 - 1;
        int minY = floorDiv(top, 8) - 1;
        int maxY = minY + this.bufferHeight / 8 - 1;
        if (this.redrawMap) {
            this.redrawMap = false;
            drawMapRect(this.levelGraphics, minX, minY, maxX, maxY);
            this.prevMinX = minX;
            this.prevMaxX = maxX;
            this.prevMinY = minY;
            this.prevMaxY = maxY;
        }

        if (this.prevMinX != minX) {
            int from;
            int to;
            if (this.prevMinX < minX) {
                // Only the columns that scrolled in are drawn. Example: prevMinX 1 and minX 3
                // redraw maxX - 1 and maxX, and scrolling the other way redraws minX up to
                // prevMinX - 1.
                from = maxX - (minX - this.prevMinX) + 1;
                to = maxX;
            } else {
                from = minX;
                to = this.prevMinX - 1;
            }
            drawMapRect(this.levelGraphics, from, minY, to, maxY);
            this.prevMinX = minX;
            this.prevMaxX = maxX;
        }

        if (this.prevMinY != minY) {
            int from;
            int to;
            if (this.prevMinY < minY) {
                from = maxY - (minY - this.prevMinY) + 1;
                to = maxY;
            } else {
                from = minY;
                to = this.prevMinY - 1;
            }
            drawMapRect(this.levelGraphics, minX, from, maxX, to);
            this.prevMinY = minY;
            this.prevMaxY = maxY;
        }

        // Positions in the ring buffer where the view's edges fall; when an edge wraps, the view
        // is copied in two or four pieces. Example: x1 100 with a 128 px view gives x2 = 228 mod
        // 160 = 68, so 60 px come from x 100 and 68 px from x 0.
        int x1 = wrapIndex(left, this.bufferWidth);
        int y1 = wrapIndex(top, this.bufferHeight);
        int x2 = wrapIndex(left + cameraView.width, this.bufferWidth);
        int y2 = wrapIndex(top + cameraView.height, this.bufferHeight);
        if (x2 > x1) {
            if (y2 > y1) {
                this.drawLevelImage(0, 0, cameraView.width, cameraView.height, x1, y1);
            } else {
                this.drawLevelImage(0, 0, cameraView.width, cameraView.height - y2, x1, y1);
                this.drawLevelImage(0, cameraView.height - y2, cameraView.width, y2, x1, 0);
            }
        } else if (y2 > y1) {
            this.drawLevelImage(0, 0, cameraView.width - x2, cameraView.height, x1, y1);
            this.drawLevelImage(cameraView.width - x2, 0, x2, cameraView.height, 0, y1);
        } else {
            this.drawLevelImage(0, 0, cameraView.width - x2, cameraView.height - y2, x1, y1);
            this.drawLevelImage(0, cameraView.height - y2, cameraView.width - x2, y2, x1, 0);
            this.drawLevelImage(cameraView.width - x2, 0, x2, cameraView.height - y2, 0, y1);
            this.drawLevelImage(cameraView.width - x2, cameraView.height - y2, x2, y2, 0, 0);
        }
    }

    /**
     * 在 bufferWidth * bufferHeight 的环形缓冲内绘制指定范围的 tile
     */
    void drawMapRect(Graphics g, int minX, int minY, int maxX, int maxY) {
        int tileW = 16;
        int tileH = 8;
        // Destinations wrap with the same modulus as the reads in drawMapView, so a tile always
        // lands in the buffer cell for its map position.
        int destX = wrapIndex(minX * tileW, this.bufferWidth);
        int y = wrapIndex(minY * tileH, this.bufferHeight);
        for (int ty = minY; ty <= maxY; ++ty) {
            int x = destX;
            for (int tx = minX; tx <= maxX; ++tx) {
                // The clip is reset before every tile because drawTile narrows it with clipRect.
                g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
                // computeCellBox returns the shared scratchBox, so it is reassigned here and read
                // at once by mapTileAt.
                scratchBox = computeCellBox(tx * tileW, ty * tileH, tileW, tileH, 0);
                // Tile value minus 1, so a value of 0, or a position outside the map where
                // mapTileAtXY gives 0, yields -1 and draws black.
                this.drawTile(g, this.mapTileAt(scratchBox) - 1, x, y, tileW, tileH);
                x += tileW;
                if (x >= this.bufferWidth) {
                    x -= this.bufferWidth;
                }
            }

            y += tileH;
            if (y >= this.bufferHeight) {
                y -= this.bufferHeight;
            }
        }
    }

    void drawTile(Graphics g, int tileID, int destX, int destY, int w, int h) {
        // Narrows the current clip to the destination cell so only one tile of the sheet shows.
        g.clipRect(destX, destY, w, h);
        if (tileID < 0) {
            g.setColor(0);
            g.fillRect(destX, destY, w, h);
        } else {
            // images[1] holds tiles 10 to a row, and the sheet is offset so the wanted tile sits
            // at (destX, destY) under the clip. Example: id 17 is row 1, column 7, drawn as column
            // 2 mirrored.
            int xOff = tileID % tileCols;
            // Columns 5..9 reuse columns 0..4 mirrored horizontally.
            if (xOff > 4) {
                DirectUtils.getDirectGraphics(g).drawImage(images[1], destX - (xOff - 5) * w, destY - tileID / tileCols * h, 20, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                g.drawImage(images[1], destX - xOff * w, destY - tileID / tileCols * h, 20);
            }
        }
    }

    void drawLevelImage(int x, int y, int w, int h, int stX, int stY) {
        // Copies the buffer region whose top-left is (stX, stY) to view position (x, y), offset by
        // viewport.
        screenGraphics.setClip(viewport.originX + x, viewport.originY + y, w, h);
        screenGraphics.drawImage(this.levelImage, viewport.originX + x - stX, viewport.originY + y - stY, 20);
    }

    boolean isSameLevel() {
        // True when the level being entered is the one visited before the level being left;
        // keepsChanges uses this.
        return lastLevel == savedLevel;
    }

    void clearObjects() {
        if (this.actors != null) {
            int length = this.actors.length;

            for (int i = 0; i < length; ++i) {
                if (this.actors[i] != null) {
                    // Each actor releases its links before the array is dropped.
                    this.actors[i].clearLinks();
                    this.actors[i] = null;
                }
            }

            this.actors = null;
        }

        this.stateTable = null;
        this.currentStates = null;
        this.stateBuffer = null;
    }

    void loadLevel(int level, int x, int y, int facing, int state) {
        // Records the target level and spawn, with the spawn also becoming the restart point, then
        // starts the cover; loadMap runs when finishTransition sees it complete.
        startLevel = level;
        spawnX = x;
        savedSpawnX = x;
        spawnY = y;
        savedSpawnY = y;
        spawnFacing = facing;
        savedSpawnFacing = facing;
        spawnState = state;
        savedSpawnState = state;
        this.restoreLevel = true;
        startTransition(0, false, 2, 0);
    }

    /**
     * Reads a level map, either in full for a new level or only the tile layers for a restart, and
     * leaves the view centred on the player.
     */
    void loadMap(int level) {
        // Shows the loading screen while the map is read; the state pushed here is popped at the
        // end.
        this.pushState(this.gameState);
        this.gameState = STATE_LOADING;
        this.requestRepaint();
        this.objectList.removeAllElements();
        if (this.reloadLevel) {
            // Restart path: only the tile layers are re-read and actors are rebuilt from
            // currentStates, while objectCount, actors and stateTable are kept.
            this.resetLevelCounters();
            player.initPosition(spawnX, spawnY);
            player.setFacingAndState(spawnFacing, spawnState);
            this.objectList.addElement(player);
            try {
                dataStream = openDataFile("/res/date/map.dat");
                short levelTotal = dataStream.readShort();
                if (currentLevel >= levelTotal) {
                    return;
                }
                // map.dat begins with a short level count and one int offset per level, and an
                // offset counts from the end of that table. Example for level 2 of 19: skip 8
                // bytes, read its offset, then skip 16 * 4 + offset bytes to reach the level.
                dataStream.skipBytes(currentLevel * 4);
                int offset = dataStream.readInt();
                dataStream.skipBytes((levelTotal - currentLevel - 1) * 4 + offset);
                this.mapWidths[0] = dataStream.readShort();
                this.mapHeights[0] = dataStream.readShort();
                this.mapWidths[1] = dataStream.readShort();
                this.mapHeights[1] = dataStream.readShort();
                int tileTotal = this.mapWidths[0] * this.mapHeights[0];
                this.tileMap = new byte[tileTotal];
                for (int i = 0; i < tileTotal; i++) {
                    this.tileMap[i] = dataStream.readByte();
                }
                this.requestRepaint();
                int attrTotal = this.mapWidths[1] * this.mapHeights[1];
                this.tileAttr = new int[attrTotal];
                for (int i = 0; i < attrTotal; i++) {
                    // Attribute bytes are read unsigned, so only bits 0-7 are set when a level
                    // loads.
                    this.tileAttr[i] = dataStream.readByte() & 0xff;
                }
                this.requestRepaint();
                dataStream.close();
                dataStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < this.objectCount; i++) {
                // decodeObject also adds each created actor to objectList and runs initObject.
                this.actors[i] = this.decodeObject(this.currentStates[i], i + 1);
            }
            this.sortObjects();
            this.requestRepaint();
            this.centerCamera(player.bounds.originX, player.bounds.originY);
            this.checkLevelEvents();
            this.requestRepaint();
        } else {
            // Leaving a real level (0..16) records its state. The live flags are refreshed from
            // the saved set and snapshotted, and the level is marked done. Its actor states are
            // then either kept (keepsChanges true) or reset to their initial values. All of
            // this is skipped when arriving from a save, whose states were just restored.
            if (currentLevel >= 0 && currentLevel < 17 && !this.loadingFromSave) {
                this.syncAllFlags(true);
                this.copyLevelFlags();
                this.objectDone[currentLevel] = true;
                this.syncObjectStates(this.keepsChanges(currentLevel));
            }
            lastLevel = currentLevel;
            currentLevel = level;
            if (!this.loadingFromSave) {
                // A save load keeps the states it just read, which clearObjects would drop along
                // with currentStates.
                this.clearObjects();
            }
            this.resetLevelCounters();
            try {
                // The tile sheet size is read from images[1], so the level's image set must
                // already be loaded. enterState(6) loads it before finishTransition calls loadMap.
                bandWidth = images[1].getWidth();
                bandHeight = images[1].getHeight();
                dataStream = openDataFile("/res/date/map.dat");
                short levelTotal = dataStream.readShort();
                if (currentLevel >= levelTotal) {
                    return;
                }
                dataStream.skipBytes(currentLevel * 4);
                int offset = dataStream.readInt();
                dataStream.skipBytes((levelTotal - currentLevel - 1) * 4 + offset);
                this.mapWidths[0] = dataStream.readShort();
                this.mapHeights[0] = dataStream.readShort();
                this.mapWidths[1] = dataStream.readShort();
                this.mapHeights[1] = dataStream.readShort();
                int mapPixelW = this.mapWidths[0] * 16;
                int mapPixelH = this.mapHeights[0] * 8;
                // Half the spare width when the map is narrower than the view. Example: a 6-tile
                // map is 96 px, so with a 128 px view marginX is 16 and the map is drawn 16 px in.
                int marginX = cameraView.width - mapPixelW >> 1;
                int marginY = cameraView.height - mapPixelH >> 1;
                if (marginX > 0) {
                    viewport.setOrigin(marginX, 0);
                } else {
                    viewport.setOrigin(0, 0);
                }
                // These limits keep one tile of border hidden on each side. The left edge ranges
                // over 16 .. mapPixelW - 16 - view width, and the top over 8 .. mapPixelH - 8 -
                // view height. centerCamera treats origin plus width as the upper bound. Example:
                // a 40-tile (640 px) map with a 128 px view allows left edges 16..496.
                int maxX = Math.max(0, mapPixelW - 32 - cameraView.width);
                int maxY = Math.max(0, mapPixelH - 16 - cameraView.height);
                if (marginX >= 0) {
                    // A map no wider than the view cannot scroll horizontally, since its x range
                    // is the single value 0.
                    mapBounds.setBounds(0, 8, 0, maxY);
                } else {
                    mapBounds.setBounds(16, 8, maxX, maxY);
                }
                int tileTotal = this.mapWidths[0] * this.mapHeights[0];
                this.tileMap = new byte[tileTotal];
                for (int i = 0; i < tileTotal; i++) {
                    this.tileMap[i] = dataStream.readByte();
                }
                this.requestRepaint();
                int attrTotal = this.mapWidths[1] * this.mapHeights[1];
                this.tileAttr = new int[attrTotal];
                for (int i = 0; i < attrTotal; i++) {
                    this.tileAttr[i] = dataStream.readByte() & 0xff;
                }
                this.requestRepaint();
                player.initPosition(spawnX, spawnY);
                player.setFacingAndState(spawnFacing, spawnState);
                this.objectList.addElement(player);
                // After the layers come a short actor count and that many packed ints, then a
                // short stateTable size and its ints.
                this.objectCount = dataStream.readShort();
                this.actors = this.objectCount > 0 ? new Actor[this.objectCount] : null;
                this.stateBuffer = this.objectCount > 0 ? new int[this.objectCount] : null;
                if (!this.loadingFromSave) {
                    this.initialStates = this.objectCount > 0 ? new int[this.objectCount] : null;
                    this.currentStates = this.objectCount > 0 ? new int[this.objectCount] : null;
                }
                if (this.savedObjectStates[currentLevel] == null) {
                    // First visit: the file's states become the saved, current, buffered and
                    // initial states.
                    this.savedObjectStates[currentLevel] = this.objectCount > 0 ? new int[this.objectCount] : null;
                    for (int i = 0; i < this.objectCount; i++) {
                        int state = dataStream.readInt();
                        this.savedObjectStates[currentLevel][i] = state;
                        this.currentStates[i] = state;
                        this.stateBuffer[i] = state;
                        this.initialStates[i] = state;
                        this.actors[i] = this.decodeObject(this.currentStates[i], i + 1);
                    }
                } else {
                    for (int i = 0; i < this.objectCount; i++) {
                        // Later visits use the saved states, and the file's states only fill
                        // stateBuffer. On a save load, currentStates already holds the record's
                        // states.
                        this.stateBuffer[i] = dataStream.readInt();
                        if (!this.loadingFromSave) {
                            this.initialStates[i] = this.currentStates[i] = this.savedObjectStates[currentLevel][i];
                        }
                        this.actors[i] = this.decodeObject(this.currentStates[i], i + 1);
                    }
                }
                this.requestRepaint();
                // Sorting happens once all actors exist, so drawing starts in priority order.
                this.sortObjects();
                this.stateTableSize = dataStream.readShort();
                this.stateTable = new int[this.stateTableSize];
                for (int i = 0; i < this.stateTableSize; i++) {
                    this.stateTable[i] = dataStream.readInt();
                }
                this.centerCamera(player.bounds.originX, player.bounds.originY);
                // Checks the level's event conditions against the state just loaded. A completed
                // door or barrier event does not run again, because its saved flag is set.
                this.checkLevelEvents();
                this.requestRepaint();
                dataStream.close();
                dataStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.redrawMap = true;
        // Common end of both paths: the pre-load state is restored, the load flags are cleared and
        // key state is reset, so no key carries over into the level.
        this.gameState = this.popState();
        this.reloadLevel = false;
        this.loadingFromSave = false;
        this.restoreLevel = false;
        keyStates[1] = keyStates[0] = keyEdges = keyStates[2] = keyStates[3] = 0;
        keyFlags[1] = true;
        keyFlags[0] = false;
    }

    /**
     * Sets up one newly decoded actor from the saved flags and adds it to the level's counters and
     * tour list.
     */
    void initObject(Actor actor) {
        if (actor == null) {
            return;
        }
        // A state-19 actor only releases its references; decodeObject filters these before calling
        // here.
        if (actor.state == 19) {
            actor.clearReferences();
            return;
        }
        switch (actor.type) {
            case 5:
                this.switchCount++;
                if (actor.state == 3) {
                    // A switch saved in state 3 counts as pressed again.
                    this.switchFlags[actor.index] = true;
                }
                break;
            case 6:
            case 7:
            case 8:
                this.plateCount++;
                break;
            case 9:
                // Type-9 actors take their state from the saved item flags: 3 when set, 0
                // otherwise.
                if (this.savedItemFlags[actor.index]) {
                    actor.setState(3);
                    break;
                }
                actor.setState(0);
                break;
            case 10:
                if (actor.state == 0) {
                    // A type-10 actor gets a cooldown of 12 in state 0 and 0 otherwise, then aims
                    // at the cell in its facing.
                    actor.cooldown = 12;
                } else {
                    actor.cooldown = 0;
                }
                actor.updateTarget(actor.facing);
                break;
            case 12:
                // Doors saved as open start in state 3.
                if (this.savedDoorFlags[actor.index]) {
                    actor.setState(3);
                    break;
                }
                actor.setState(0);
                break;
            case 14:
                actor.priority = 2;
                // Loading records the positions of type-14 actors for the camera tour, advancing
                // tourIndex by two per actor. tourPoints has room for five actors.
                this.tourPoints[this.tourIndex++] = actor.bounds.originX;
                this.tourPoints[this.tourIndex++] = actor.bounds.originY;
                this.tourCount++;
                break;
            case 15:
                this.triggerCount++;
                break;
            case 20:
                this.enemyCount++;
                if (actor.type == 20) {
                    for (int i = 0; i < 3; i++) {
                        // Moves the target three steps in the facing's odd direction on the
                        // staggered grid. toAnimIndex(f) is 2f + 1, so facing 1 steps in direction
                        // 3.
                        moveBox(actor.target, toAnimIndex(actor.facing), 1);
                        actor.setTargetPos(actor.target.originX, actor.target.originY);
                    }
                }
                break;
            default:
                break;
        }
        // Every actor that reaches this point calls claimLane last.
        actor.claimLane();
    }

    void resetLevelCounters() {
        // Clears switch flags, counters and the plate order; initObject then recounts them as
        // actors are created.
        this.clearSwitches();
        this.tourIndex = 0;
        this.tourCount = 0;
        this.triggerCount = 0;
        this.plateCount = 0;
        this.switchCount = 0;
        this.enemyCount = 0;
        this.lastStepY = -1;
        this.lastStepX = -1;
        this.resetPlateOrder();
    }

    void syncObjectStates(boolean includeActors) {
        // Does nothing before the level has saved states. With includeActors true it encodes the
        // live actors and copies them to the saved array; with false it copies saved to current
        // when loadingFromSave is set, and otherwise resets both to the baseline.
        if (currentLevel >= 0 && this.savedObjectStates[currentLevel] != null) {
            if (includeActors) {
                for (int i = 0; i < this.objectCount; ++i) {
                    this.saveObjectState(this.actors[i]);
                }
            }

            int length = this.savedObjectStates[currentLevel].length;

            for (int j = 0; j < length; ++j) {
                if (includeActors) {
                    this.savedObjectStates[currentLevel][j] = this.currentStates[j];
                } else if (this.loadingFromSave) {
                    this.currentStates[j] = this.savedObjectStates[currentLevel][j];
                } else {
                    this.savedObjectStates[currentLevel][j] = this.currentStates[j] = this.initialStates[j];
                }
            }
        }
    }

    void commitObjects() {
        this.syncAllFlags(true);
        this.copyLevelFlags();

        for (int i = 0; i < this.objectCount; ++i) {
            this.saveObjectState(this.actors[i]);
            // After an event, the current states become the new baseline in both initialStates and
            // the saved array, along with the flags snapshotted above.
            this.savedObjectStates[currentLevel][i] = this.initialStates[i] = this.currentStates[i];
        }
    }

    void saveObjectState(Actor a) {
        if (a == null) {
            return;
        }
        // spriteId is the 1-based slot number that loadMap gave the actor, so its state goes back
        // into its own slot.
        this.currentStates[a.spriteId - 1] = this.encodeObject(a);
    }

    void syncAllFlags(boolean fromSave) {
        // true copies each saved array into its live array; false copies the other way.
        this.syncFlags(fromSave);
        this.syncItemFlags(fromSave);
        this.syncDoorFlags(fromSave);
    }

    void syncFlags(boolean fromSave) {
        for (int i = 0; i < flagSize; ++i) {
            if (fromSave) {
                this.flags[i] = this.savedFlags[i];
            } else {
                this.savedFlags[i] = this.flags[i];
            }
        }
    }

    void syncItemFlags(boolean fromSave) {
        for (int i = 0; i < itemFlagSize; ++i) {
            if (fromSave) {
                this.itemFlags[i] = this.savedItemFlags[i];
            } else {
                this.savedItemFlags[i] = this.itemFlags[i];
            }
        }
    }

    void syncDoorFlags(boolean fromSave) {
        for (int i = 0; i < doorFlagSize; ++i) {
            if (fromSave) {
                this.doorFlags[i] = this.savedDoorFlags[i];
            } else {
                this.savedDoorFlags[i] = this.doorFlags[i];
            }
        }
    }

    /**
     * 根据盒子中x，y得到当前对应层该坐标的tile数据
     */
    int mapTileAt(BoundingBox box) {
        return this.mapTileAtXY(box.originX, box.originY);
    }

    int mapTileAtXY(int cursorX, int cursorY) {
        return this.inMapBounds(cursorX, cursorY, 0) ? this.tileMap[cursorY * this.mapWidths[0] + cursorX] : 0;
    }

    int tileTypeAt(int x, int y) {
        if (this.inMapBounds(x, y, 1)) {
            // Bits 6-7 give the type: 0 gives 0, 1 gives 98, and 2, 3 or a cell outside the layer
            // give 99.
            switch (this.tileAttr[y * this.mapWidths[1] + x] >> 6 & 3) {
                case 0:
                    return 0;
                case 1:
                    return 98;
                case 2:
                    return 99;
                default:
                    break;
            }
        }

        return 99;
    }

    void setTileType(int x, int y, int type) {
        if (this.inMapBounds(x, y, 1)) {
            // 将 bit6 - bit7置空
            this.tileAttr[y * this.mapWidths[1] + x] &= -193;
            // 将 低2位放入 bit6-bit7
            this.tileAttr[y * this.mapWidths[1] + x] |= (type & 3) << 6;
        }
    }

    int stateIdAt(int x, int y) {
        // 0 for a cell outside the layer or one with index 0.
        return this.inMapBounds(x, y, 1) ? this.stateForCode(this.tileAttr[y * this.mapWidths[1] + x]) : 0;
    }

    // The low 6 bits of a cell are a 1-based index into stateTable.
    int stateForCode(int code) {
        int index = code & 63;
        // Example: code 0x47 has low bits 7 and returns stateTable[6]; index 0 or one above
        // stateTableSize returns 0.
        if (index > 0 && index <= this.stateTableSize) {
            return this.stateTable[index - 1];
        }
        return 0;
    }

    int lowNibble(int value) {
        return value & 15;
    }

    int decodeIndex(int value) {
        // Bits 4-11 minus 1, so a zero field gives -1.
        return (value >> 4 & 255) - 1;
    }

    int extractBits12(int value) {
        return value >> 12 & 15;
    }

    int extractBits16(int value) {
        return value >> 16 & 255;
    }

    int extractBits24(int value) {
        return value >> 24 & 255;
    }

    int extractBits4(int value) {
        return value >> 4 & 255;
    }

    void setTileByte(int col, int row, int index, int offset) {
        if (this.inMapBounds(col, row, 1)) {
            // Offset 0, 1 or 2 selects bits 8-15, 16-23 or 24-31. Example: offset 1 and id 5 clear
            // bits 16-23 and set them to 5.
            this.tileAttr[row * this.mapWidths[1] + col] &= ~(255 << (offset + 1 << 3));
            this.tileAttr[row * this.mapWidths[1] + col] |= (index & 255) << (offset + 1 << 3);
        }
    }

    Actor actorAt(int x, int y, int index) {
        return this.inMapBounds(x, y, 1) ? this.actorFromCell(this.tileAttr[y * this.mapWidths[1] + x], index) : null;
    }

    Actor actorFromCell(int tileAttr, int index) {
        // Same byte layout as setTileByte; id 0 gives no actor.
        return this.actorById(tileAttr >> (index + 1 << 3) & 255);
    }

    Actor actorById(int id) {
        // Ids are 1-based slots; 0 or an id above objectCount gives null.
        return id > 0 && id <= this.objectCount ? this.actors[id - 1] : null;
    }

    int objectType(int packed) {
        // Field extractors matching encodeObject. Only the low 4 bits of the state and 6 bits of
        // each coordinate survive packing, so positions range 0..63.
        return packed & 31;
    }

    int objectState(int packed) {
        return packed >> 5 & 15;
    }

    int objectFacing(int packed) {
        return packed >> 9 & 7;
    }

    int objectPriority(int packed) {
        return packed >> 12 & 3;
    }

    int objectIndex(int packed) {
        return packed >> 14 & 63;
    }

    int objectX(int packed) {
        return packed >> 20 & 63;
    }

    int objectY(int packed) {
        // A y of 32 or more sets the sign bit of the packed int, and the mask here recovers it.
        return packed >> 26 & 63;
    }

    /**
     * Packs an actor into one int:
     * bits 0-4 type, 5-8 kind, 9-11 facing, 12-13 priority, 14-19 index, 20-25 x, 26-31 y.
     */
    int encodeObject(Actor actor) {
        int signature = 0;

        // Before packing, a type-10 actor standing on its target may take a new facing from the
        // cell it stopped on. This happens when that cell's state has low nibble 4: the facing
        // comes from bits 4-11 and the actor is reset to state 0.
        if (actor.type == 10 && actor.position.isSameOrigin(actor.target)) {
            int code = this.stateIdAt(actor.position.originX, actor.position.originY);
            if (this.lowNibble(code) == 4) {
                actor.facing = this.extractBits4(code);
                actor.setState(0);
            }
        }

        // Example: type 5, state 3, facing 2, priority 1 and index 1 at (4, 12) pack to 5 + 96 +
        // 1024 + 4096 + 16384 + 4194304 + 805306368 = 809522277.
        signature |= actor.type & 31;
        signature |= (actor.state & 15) << 5;
        signature |= (actor.facing & 7) << 9;
        signature |= (actor.priority & 3) << 12;
        signature |= (actor.index & 63) << 14;
        signature |= (actor.position.originX & 63) << 20;
        signature |= (actor.position.originY & 63) << 26;
        return signature;
    }

    Actor decodeObject(int signature, int spriteId) {
        // A zero signature, or a zero type field, yields no actor. An actor whose state is 19 after
        // setFacingAndState is still returned, but it is neither initialised nor added to objectList.
        if (signature == 0) {
            return null;
        }

        int type = this.objectType(signature);
        Actor actor = null;

        if (type > 0) {
            int state = this.objectState(signature);
            int facing = this.objectFacing(signature);
            int priority = this.objectPriority(signature);
            int index = this.objectIndex(signature);
            int x = this.objectX(signature);
            int y = this.objectY(signature);
            // On levels 17 and up, only three groups of actors are created: those whose index
            // equals tutorialPhase, and every type 14 and type 12 actor. All other slots stay
            // null.
            if (currentLevel >= 17) {
                if (index == this.tutorialPhase || type == 14 || type == 12) {
                    actor = this.createActor(type, 0, priority, index, x, y, spriteId);
                    actor.setFacingAndState(facing, state);
                    if (actor.state != 19) {
                        this.initObject(actor);
                        this.objectList.addElement(actor);
                    }
                }
            } else {
                // Below level 17, every actor with a nonzero type is created.
                actor = this.createActor(type, 0, priority, index, x, y, spriteId);
                actor.setFacingAndState(facing, state);
                if (actor.state != 19) {
                    this.initObject(actor);
                    this.objectList.addElement(actor);
                }
            }
        }

        return actor;
    }

    Actor createActor(int type, int sequence, int priority, int index, int x, int y, int spriteId) {
        Actor created = new Actor(type, sequence, priority, index, x, y);
        created.spriteId = spriteId;
        return created;
    }

    void updateObjects() throws Exception {
        this.objectTotal = this.objectList.size();
        player.unlink();

        for (int i = 0; i < this.objectTotal; ++i) {
            Actor actor = (Actor) this.objectList.elementAt(i);
            if (actor.state != 19) {
                actor.update();
            } else {
                // Actors in state 19 are removed here, and stepping i back keeps the next actor
                // from being skipped.
                this.objectList.removeElementAt(i);
                --i;
                this.objectTotal = this.objectList.size();
            }
        }

        this.sortObjects();
    }

    void drawObjects() {
        this.objectTotal = this.objectList.size();

        for (int i = 0; i < this.objectTotal; ++i) {
            Actor actor = (Actor) this.objectList.elementAt(i);

            try {
                if (this.inViewWithMargin(actor.bounds.originX, actor.bounds.originY, 10)) {
                    // Only actors within 10 px of the view are drawn, and an exception ends
                    // drawing for this frame.
                    actor.tick();
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    void drawEnergyBar(int energy) throws Exception {
        // Example: energy 100 on a 128 px wide screen draws a 64 px bar, 3 px tall.
        int w = energy * keyStates[4] / 200;
        screenGraphics.setColor(16711680);
        screenGraphics.fillRect(0, 0, w, 3);
    }

    void sortObjects() {
        int t = this.objectList.size();

        for (int i = 0; i < t; ++i) {
            Actor a = (Actor) this.objectList.elementAt(i);

            for (int j = i + 1; j < t; ++j) {
                // After pass i, slot i holds an actor that no later actor beats under
                // isHigherPriority, and drawObjects draws in that order.
                if (((Actor) this.objectList.elementAt(j)).isHigherPriority(a)) {
                    this.swapObjects(i, j);
                    a = (Actor) this.objectList.elementAt(i);
                }
            }
        }
    }

    void swapObjects(int i, int j) {
        Actor t = (Actor) this.objectList.elementAt(i);
        this.objectList.setElementAt(this.objectList.elementAt(j), i);
        this.objectList.setElementAt(t, j);
    }

    void resetPlateOrder() {
        this.platesStepped = 0;
        this.platesInOrder = true;
    }

    boolean platesAllInOrder() {
        // A level without plates never counts as cleared.
        if (this.plateCount == 0) {
            return false;
        }
        return this.platesStepped == this.plateCount && this.platesInOrder;
    }

    void resetPlates() {
        for (int i = 0; i < this.objectCount; ++i) {
            // Plates in state 3 move to state 4.
            if (this.actors[i] != null && (this.actors[i].type == 6 || this.actors[i].type == 7 || this.actors[i].type == 8) && this.actors[i].state == 3) {
                this.actors[i].setState(4);
            }
        }
    }

    void openDoor(Actor actor) {
        if (actor.state != 3 && actor.state != 2) {
            actor.setState(2);
            this.savedDoorFlags[actor.index] = true;
            // Item flags are set only for indices 1..3. The index must be below 10 to fit
            // savedDoorFlags.
            if (actor.index < itemFlagSize && actor.index > 0) {
                this.savedItemFlags[actor.index] = true;
            }
        }
    }

    void openDoors(int index) {
        for (int i = 0; i < this.objectCount; ++i) {
            // Every door with this index opens.
            if (this.actors[i] != null && this.actors[i].type == 12 && this.actors[i].index == index) {
                this.openDoor(this.actors[i]);
            }
        }

        // clearSwitches clears switchFlags, so the completed switch combination does not fire again.
        this.clearSwitches();
    }

    void lowerBarrier(int index) {
        for (int i = 0; i < this.objectCount; ++i) {
            if (this.actors[i] != null && this.actors[i].type == 13 && this.actors[i].index == index && this.actors[i].state == 0) {
                // Only barriers still in state 0 change, but the saved flag for the index is set
                // either way, so the event counts as done.
                this.actors[i].setState(2);
            }
        }

        this.setFlag(index, 1);
        this.clearSwitches();
    }

    boolean allTriggersLit(int id) {
        // True only when the level has triggers, triggersArmed is set, and every type-15 actor of
        // this id is in state 3.
        if (this.triggerCount != 0 && this.triggersArmed) {
            for (int i = 0; i < this.objectCount; ++i) {
                if (this.actors[i] != null && this.actors[i].type == 15 && this.actors[i].index == id && this.actors[i].state != 3) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    void disarmTriggers() {
        for (int i = 0; i < this.objectCount; ++i) {
            if (this.actors[i] != null && this.actors[i].type == 15 && this.actors[i].state == 3) {
                // Lit triggers move to state 4 and the set is disarmed.
                this.actors[i].setState(4);
            }
        }

        this.triggersArmed = false;
    }

    void hideMarkers() {
        for (int i = 0; i < this.objectCount; ++i) {
            if (this.actors[i] != null) {
                switch (this.actors[i].type) {
                    case 14:
                        // Hides every marker and empties the tour, so mode 3 has nothing left to
                        // visit.
                        this.actors[i].setVisible(0);
                        break;
                    default:
                        break;
                }
            }
        }

        this.tourCount = 0;
        this.tourIndex = 0;
    }

    void applyCursorSelection(int opA, int opB, boolean active) {
        // Shows (active) or hides type-14 actors. A positive opA requires that state, a positive
        // opB requires that index, and zero for either matches all.
        for (int i = 0; i < this.objectCount; ++i) {
            if (this.actors[i] != null) {
                switch (this.actors[i].type) {
                    case 14:
                        if (opA > 0) {
                            if (this.actors[i].state == opA) {
                                if (opB > 0) {
                                    if (opB == this.actors[i].index) {
                                        if (active) {
                                            this.actors[i].setVisible(1);
                                        } else {
                                            this.actors[i].setVisible(0);
                                        }
                                    }
                                } else if (active) {
                                    this.actors[i].setVisible(1);
                                } else {
                                    this.actors[i].setVisible(0);
                                }
                            }
                        } else if (opB > 0) {
                            if (opB == this.actors[i].index) {
                                if (active) {
                                    this.actors[i].setVisible(1);
                                } else {
                                    this.actors[i].setVisible(0);
                                }
                            }
                        } else if (active) {
                            this.actors[i].setVisible(1);
                        } else {
                            this.actors[i].setVisible(0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    void startActionSequence(int type, int index) {
        this.stepState = 0;
        this.actionType = type;
        this.actionTarget = index;
        switch (this.actionType) {
            case 0:
                // An event whose saved flag is already set is skipped entirely, and the mode stays
                // unchanged.
                if (this.savedFlags[index]) {
                    return;
                }

                for (int i = 0; i < this.objectCount; ++i) {
                    // The camera target is the first barrier with this index; if none exists,
                    // actionX and actionY keep their earlier values.
                    if (this.actors[i] != null && this.actors[i].type == 13 && this.actors[i].index == index) {
                        this.actionX = this.actors[i].bounds.originX;
                        this.actionY = this.actors[i].bounds.originY;
                        break;
                    }
                }
                break;
            case 1:
                if (this.savedDoorFlags[index]) {
                    return;
                }

                for (int i = 0; i < this.objectCount; ++i) {
                    if (this.actors[i] != null && this.actors[i].type == 12 && this.actors[i].index == index) {
                        this.actionX = this.actors[i].bounds.originX;
                        this.actionY = this.actors[i].bounds.originY;
                        break;
                    }
                }
                break;
            default:
                break;
        }

        // Mode 6 then runs the pan, action, commit and return steps.
        this.setNextState(6, -1);
    }

    Actor findActor(int type, int index) {
        for (int i = 0; i < this.objectCount; ++i) {
            if (this.actors[i] != null && this.actors[i].type == type && this.actors[i].index == index) {
                return this.actors[i];
            }
        }

        return null;
    }

    int findActorIndex(int type, int index) {
        for (int i = 0; i < this.objectCount; ++i) {
            if (this.actors[i] != null && this.actors[i].type == type && this.actors[i].index == index) {
                // Returns the slot number, or 0 when nothing matches.
                return this.actors[i].spriteId - 1;
            }
        }

        return 0;
    }

    void placeCursor(int kind, int facing, int anchor, int x, int y) {
        if (x >= 0 && y >= 0) {
            // A negative x or y keeps the marker where it is.
            this.actors[this.markerIdx].initPosition(x, y);
        }
        this.actors[this.markerIdx].bounds.anchor = anchor;
        // setFacingAndState is only called when the kind or facing differs from the marker's
        // current ones.
        if (this.actors[this.markerIdx].state != kind || this.actors[this.markerIdx].facing != facing) {
            this.actors[this.markerIdx].setFacingAndState(facing, kind);
        }

        this.actors[this.markerIdx].setVisible(1);
    }

    void releaseCursor() {
        this.actors[this.markerIdx].setVisible(0);
    }

    void openGate() {
        this.actors[this.gateIdx].setState(2);
    }

    void clearSwitches() {
        for (int i = 0; i < switchFlagSize; ++i) {
            this.switchFlags[i] = false;
        }
    }

    void setSwitch(int index, int value) {
        // Event conditions are checked as soon as any switch changes.
        this.switchFlags[index] = value != 0;
        this.checkLevelEvents();
    }

    void setFlag(int index, int value) {
        this.savedFlags[index] = value != 0;
    }

    void checkLevelEvents() {
        switch (currentLevel) {
            case 5:
                // Each level has a fixed condition. Switch combinations open doors (type 1) or
                // lower barriers (type 0) by index, level 9 needs the plates in order, level 10
                // needs all triggers of id 2, and level 16 ends when no type-20 actors remain.
                if (this.switchFlags[1] && this.switchFlags[2]) {
                    this.startActionSequence(1, 4);
                }
                break;
            case 7:
                if (this.switchFlags[1] && this.switchFlags[2]) {
                    this.startActionSequence(0, 1);
                }
                break;
            case 8:
                if (this.switchFlags[1] && this.switchFlags[2]) {
                    this.startActionSequence(1, 5);
                }
                break;
            case 9:
                if (this.platesAllInOrder()) {
                    this.startActionSequence(1, 6);
                }
                break;
            case 10:
                if (this.allTriggersLit(2)) {
                    this.startActionSequence(0, 2);
                }
                break;
            case 11:
                if (this.switchFlags[1] && this.switchFlags[2] && this.switchFlags[3] && this.switchFlags[4]) {
                    this.startActionSequence(1, 7);
                }
                break;
            case 12:
                if (this.switchFlags[1] && this.switchFlags[2] && this.switchFlags[3]) {
                    this.startActionSequence(1, 8);
                }
                break;
            case 13:
                if (this.switchFlags[1] && this.switchFlags[2] && this.switchFlags[3] && this.switchFlags[4] && this.switchFlags[5]) {
                    this.startActionSequence(1, 9);
                }
                break;
            case 15:
                if (this.switchFlags[1] && this.switchFlags[2] && this.switchFlags[3]) {
                    this.startActionSequence(0, 3);
                }
                break;
            case 16:
                if (this.enemyCount == 0) {
                    // The scrolling text of mode 9 follows a covering transition.
                    this.setNextState(9, 0);
                }
                break;
            default:
                break;
        }
    }

    boolean keepsChanges(int level) {
        switch (level) {
            // Decides whether a level's actor changes persist when it is left. Levels 3 and 14
            // always keep them, and 7, 10 and 15 only after their barrier event. Other levels keep
            // them unless the destination is the level visited before the one being left: going 0
            // to 1 keeps level 0's changes, then 1 back to 0 resets level 1.
            case 3:
            case 14:
                return true;
            case 7:
                return this.savedFlags[1];
            case 10:
                return this.savedFlags[2];
            case 15:
                return this.savedFlags[3];
            default:
                return !this.isSameLevel();
        }
    }

    static DataInputStream openDataFile(String path) {
        // Resources are read from the application's own package by absolute path.
        return new DataInputStream(GameScreen.class.getResourceAsStream(path));
    }

    public final boolean isDirectionKey(int dir) {
        // Requires a key to be down. Each direction accepts either of its two mapped keys, held or
        // newly pressed.
        if (keyStates[0] == 0) {
            return false;
        }
        switch (dir) {
            case 0:
                if (this.keyHeld(4100) || keyJustPressed(4100)) {
                    return true;
                }
                break;
            case 1:
                if (this.keyHeld(8224) || keyJustPressed(8224)) {
                    return true;
                }
                break;
            case 2:
                if (this.keyHeld(16400) || keyJustPressed(16400)) {
                    return true;
                }
                break;
            case 3:
                if (this.keyHeld(32770) || keyJustPressed(32770)) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    static int wrapIndex(int value, int size) {
        // Non-negative remainder. Example: -5 with size 160 gives 155.
        int mod = value % size;
        return mod >= 0 ? mod : mod + size;
    }

    static int floorDiv(int v, int divisor) {
        if (v >= 0) {
            return v / divisor;
        }
        // Rounds toward negative infinity. Example: -1/16 gives -1, -16/16 gives -1, and -17/16
        // gives -2.
        return v % divisor < 0 ? v / divisor - 1 : v / divisor;
    }

    static int randomInt(int range) {
        // Clearing the sign bit keeps the result in 0..range - 1.
        return (random.nextInt() << 1 >>> 1) % range;
    }

    static int randomSigned(int range) {
        // May be negative: results range from -(range - 1) to range - 1.
        return random.nextInt() % range;
    }

    static int randomBetween(int min, int max) {
        // Result in min..max - 1, or min when the range is empty.
        return min >= max ? min : min + randomInt(max - min);
    }

    static boolean pointInRectCentered(int x, int y, int cx, int cy, int w, int h) {
        return pointInRect(x, y, cx - w / 2, cy - h / 2, w, h);
    }

    static boolean pointInRect(int x, int y, int left, int top, int width, int height) {
        if (width > 0 && height > 0) {
            // Edges are excluded, so a point on the border is outside.
            return x > left && x < left + width && y > top && y < top + height;
        }
        return false;
    }

    static boolean rectsOverlapCentered(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return rectsOverlapBounds(ax - aw / 2, ay - ah / 2, aw, ah, bx - bw / 2, by - bh / 2, bw, bh);
    }

    static boolean rectsOverlapBounds(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Edges count, so rectangles that only touch overlap.
        return ax + aw >= bx && bx + bw >= ax && ay + ah >= by && by + bh >= ay;
    }

    static int packRgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    static void fillScreenRect(int x, int y, int w, int h, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, w, h);
    }

    static void drawString(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.setFont(gameFont);
        g.drawString(s, x, y, anchor);
    }

    static void drawSoftKey(int side, int index) {
        switch (side) {
            case 0:
                switch (index) {
                    case 2:
                        // Index 2 places a soft key at the bottom left and index 3 at the bottom
                        // right, 10 px above the bottom.
                        softKeyLeft.setOrigin(3, keyStates[5] - 10);
                        break;
                    case 3:
                        softKeyLeft.setOrigin(keyStates[4] - 16, keyStates[5] - 10);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (index) {
                    case 2:
                        softKeyRight.setOrigin(3, keyStates[5] - 10);
                        break;
                    case 3:
                        softKeyRight.setOrigin(keyStates[4] - 13, keyStates[5] - 10);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    static void paintSoftKeys(int side, int index) {
        drawSoftKey(side, index);
        switch (side) {
            case 0:
                softKeyLeft.draw();
                break;
            case 1:
                softKeyRight.draw();
                break;
            default:
                break;
        }
    }

    static void drawSoftKeyAt(int side, int x, int y) {
        switch (side) {
            case 0:
                softKeyLeft.setOrigin(x, y);
                softKeyLeft.draw();
                break;
            case 1:
                softKeyRight.setOrigin(x, y);
                softKeyRight.draw();
                break;
            default:
                break;
        }
    }

    static void drawArrow(int index, int x, int y, int anchor) {
        arrowSprite.startSequence(index);
        switch (anchor) {
            case 0:
                // Anchors 1..3 shift the arrow 5 px left, up, or both.
                arrowSprite.setOrigin(x, y);
                break;
            case 1:
                arrowSprite.setOrigin(x - 5, y);
                break;
            case 2:
                arrowSprite.setOrigin(x, y - 5);
                break;
            case 3:
                arrowSprite.setOrigin(x - 5, y - 5);
                break;
            default:
                break;
        }

        arrowSprite.draw();
    }

    static void resetTimer() {
        elapsedSeconds = 0;
        elapsedMinutes = 0;
        idleTicks = 0L;
    }

    static void setTimer(int minutes, int seconds) {
        elapsedMinutes = minutes;
        elapsedSeconds = seconds;
        idleTicks = 0L;
    }

    static void tickClock(boolean countDown) {
        if (countDown) {
            // Counting down borrows a minute at zero. Example: 1:00 becomes 0:59, and 0:00 stays
            // 0:00.
            if (elapsedSeconds == 0 && elapsedMinutes > 0) {
                elapsedSeconds = 60;
                elapsedMinutes = Math.max(0, elapsedMinutes - 1);
            }

            elapsedSeconds = Math.max(0, elapsedSeconds - 1);
        } else {
            // Counting up rolls 60 seconds into a minute, so 0:59 becomes 1:00.
            elapsedSeconds = Math.min(60, elapsedSeconds + 1);
            if (elapsedSeconds == 60) {
                elapsedSeconds = 0;
                ++elapsedMinutes;
            }
        }

        ++frameCounter;
    }

    static int drawNumber(int value, int length, int x, int y, int align) throws Exception {
        // Aligns 0 and 2 draw the digits and then the percent sign to their right; 1 and 3 draw
        // the sign first and the digits leftward from it. Aligns 2 and 3 also shift up by
        // keyStates[7].
        if (align != 0 && align != 2) {
            return drawNumberDigits(value, length, drawPercent(x, y, align), y, align);
        }
        return drawPercent(drawNumberDigits(value, length, x, y, align), y, align);
    }

    static int drawNumberDigits(int value, int exactLength, int x, int y, int align) throws Exception {
        int drawX = x;
        if (align == 2 || align == 3) {
            y -= keyStates[7];
        }

        if (align == 1 || align == 3) {
            drawX -= 7;
        }

        int len;
        int[] digits;
        // A negative length uses the number's own width, and a fixed length pads with leading
        // zeros. Example: 42 with length 4 draws 0042, each digit 7 px apart.
        if (exactLength < 0) {
            len = String.valueOf(value).length();
            digits = new int[len];
        } else {
            len = exactLength;
            digits = new int[exactLength];
        }

        for (int i = 0; i < len; ++i) {
            digits[i] = value % 10;
            value /= 10;
        }

        screenGraphics.setFont(gameFont);
        switch (align) {
            case 0:
            case 2:
                for (int i = len - 1; i >= 0; --i) {
                    screenGraphics.drawString(String.valueOf(digits[i]), drawX, y, 20);
                    drawX += 7;
                }
                break;
            case 1:
            case 3:
                for (int i = 0; i < len; ++i) {
                    screenGraphics.drawString(String.valueOf(digits[i]), drawX, y, 20);
                    drawX -= 7;
                }

                // Right-aligned drawing returns the x of the leftmost digit.
                drawX += 7;
                break;
            default:
                break;
        }

        return drawX;
    }

    static int drawPercent(int x, int y, int align) throws Exception {
        int drawX = x;
        if (align == 2 || align == 3) {
            y -= keyStates[7];
        }

        if (align == 1 || align == 3) {
            drawX -= keyStates[6];
        }

        screenGraphics.setFont(gameFont);
        screenGraphics.drawString("%", drawX, y, 20);
        switch (align) {
            case 0:
            case 2:
                drawX += keyStates[6];
                break;
            default:
                break;
        }
        return drawX;
    }

    public void showTextPanel(String text, boolean keepOpen) {
        dialogMode = 1;
        textPanel.startSequence(6);
        scrollSpeed = 5;
        scrollAccel = 2;
        textLaidOut = false;
        // keepOpen starts the panel at the bottom edge so it slides up; otherwise it appears at
        // its rest position.
        if (keepOpen) {
            textPanel.setOrigin(keyStates[8], keyStates[5]);
        } else {
            textPanel.setOrigin(keyStates[8], keyStates[5] - 32);
        }

        setBuffer(textBuffer, text);
        // needRedraw is cleared, so screens that repaint fully on it keep their current picture
        // under the panel.
        this.needRedraw = false;
    }

    public void showMessageBox(String text) {
        dialogMode = 2;
        textPanel.startSequence(6);
        scrollSpeed = 5;
        scrollAccel = 2;
        textLaidOut = false;
        textPanel.setOrigin(keyStates[8], keyStates[5]);
        setBuffer(textBuffer, text);
        this.needRedraw = false;
    }

    public void paintDialog() {
        if (dialogMode != 0) {
            // The panel background runs from its current top to the bottom, so it grows as the
            // panel slides up.
            fillScreenRect(0, textPanel.bounds.originY, keyStates[4], keyStates[5] - textPanel.bounds.originY, dialogFill);
            screenGraphics.setColor(dialogBorder);
            screenGraphics.drawRect(0, textPanel.bounds.originY, keyStates[4] - 1, 31);
            textPanel.draw();
            if (textLaidOut) {
                drawTextBox(screenGraphics, textBuffer, textBox.originX, textBox.originY, textBox.width, textBox.height, dialogBorder, dialogFill,
                        2, false, textOutline);
                switch (dialogMode) {
                    case 1:
                        // Mode 1 shows an arrow at (120, 120); mode 2 shows both soft keys.
                        drawArrow(3, 120, 120, 0);
                        break;
                    case 2:
                        paintSoftKeys(0, 2);
                        paintSoftKeys(1, 3);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void closeDialog() {
        dialogMode = 0;
        // Clears key state so the key that closed the dialog does not act on the screen below, and
        // the screen then repaints in full.
        keyStates[1] = keyStates[0] = keyEdges = keyStates[2] = keyStates[3] = 0;
        keyFlags[1] = true;
        keyFlags[0] = false;
        this.needRedraw = true;
    }

    static void initTextState(String text, int x, int y, int width, int height, int index, boolean outline) {
        // Resets a slot to page 0 with its pen inset 2 px. The overflow and page flags are shared,
        // so they are reset too.
        textState[index][0] = text.length();
        textState[index][1] = 0;
        textState[index][2] = 0;
        textState[index][3] = x + 2;
        textState[index][4] = y + 2;
        textState[index][5] = textState[index][3];
        textState[index][6] = textState[index][4];
        textState[index][7] = 0;
        textOverflow = false;
        textPageReady = false;
        textOutline = outline;
    }

    static boolean textFinished(int index) {
        // True when this page reaches the end: its first char plus the chars it consumed is at
        // least the text length.
        return textState[index][1] + textLineLens[index][textState[index][7]] >= textState[index][0];
    }

    static boolean advanceTextPage(int index) {
        if (!textOverflow && textPageReady) {
            // Moves the page start on by the chars the current page consumed. Example: page 0
            // consumed 40 chars, so page 1 starts at 40.
            textState[index][1] += textLineLens[index][textState[index][7]];
            ++textState[index][7];
            textState[index][2] = 0;
            textState[index][5] = textState[index][3];
            textState[index][6] = textState[index][4];
            textPageReady = false;
            return true;
        }
        return false;
    }

    static boolean rewindTextPage(int index) {
        if (textState[index][7] == 0) {
            return false;
        }
        if (textPageReady) {
            // Steps back by the stored length of the previous page.
            textState[index][7] = Math.max(textState[index][7] - 1, 0);
            textState[index][1] = Math.max(textState[index][1] - textLineLens[index][textState[index][7]], 0);
            textState[index][2] = 0;
            textState[index][5] = textState[index][3];
            textState[index][6] = textState[index][4];
            textPageReady = false;
            return true;
        }
        return false;
    }

    static void clearTextState(int index) {
        if (index == 2) {
            // Slot 2 also empties the dialog text.
            textBuffer.delete(0, textBuffer.length());
        }

        textState[index][0] = 0;
        keyStates[1] = keyStates[0] = keyEdges = keyStates[2] = keyStates[3] = 0;
        keyFlags[1] = true;
        keyFlags[0] = false;
    }

    static void drawTextBox(Graphics g, StringBuffer text, int left, int top, int width, int height, int textColor, int fillColor, int textIndex, boolean framed, boolean outline) {
        g.setClip(0, 0, keyStates[4], keyStates[5]);
        if (framed) {
            g.setColor(fillColor);
            // framed draws a round rectangle with 10 px corners behind the text.
            g.fillRoundRect(left, top, width, height, 10, 10);
            g.setColor(textColor);
            g.drawRoundRect(left, top, width, height, 10, 10);
        }

        drawTextLines(g, text, left, top, width, height, textColor, textIndex, outline);
        g.setClip(0, 0, keyStates[4], keyStates[5]);
    }

    // '^' forces a line break, '_' inserts a blank cell.
    static int drawTextLines(Graphics g, StringBuffer text, int left, int top, int width, int height, int color, int textIndex, boolean outline) {
        g.setFont(gameFont);
        g.setColor(color);
        int endIndex;
        // Once the page is ready the reveal stops and the whole page draws.
        if (textPageReady) {
            outline = false;
        }

        textState[textIndex][5] = textState[textIndex][3];
        textState[textIndex][6] = textState[textIndex][4];
        if (!outline) {
            endIndex = textState[textIndex][0];
        } else if (textPageReady) {
            // Without the reveal, layout runs toward the end of the text and stops when the page
            // fills; with it, each paint draws one char more than the last.
            endIndex = textState[textIndex][1] + textState[textIndex][2];
        } else {
            endIndex = Math.min(textState[textIndex][1] + textState[textIndex][2] + 1, textState[textIndex][0]);
        }

        textState[textIndex][2] = 0;

        for (int i = textState[textIndex][1]; i < endIndex; ++i) {
            char ch = text.charAt(i);
            ++textState[textIndex][2];
            textState[textIndex][8] = gameFont.charWidth(ch);
            // A char fits when the pen plus its width stays 4 px inside the right edge.
            if (textState[textIndex][5] <= left + width - 4 - textState[textIndex][8] && ch != '^') {
                if (ch != '_') {
                    // Punctuation that would start a line is dropped, so no line begins with one
                    // of these marks.
                    if (textState[textIndex][5] != textState[textIndex][3] || ch != ',' && ch != '\u3002' && ch != '!' && ch != '\uff01' && ch != '\uff0c') {
                        // Chars outside the screen are not drawn but still advance the pen.
                        if (rectsOverlapBounds(textState[textIndex][5], textState[textIndex][6], textState[textIndex][8], keyStates[7], 0, 0, keyStates[4], keyStates[5])) {
                            g.drawChar(ch, textState[textIndex][5], textState[textIndex][6], 20);
                        }

                        textState[textIndex][5] += textState[textIndex][8];
                    }
                } else {
                    textState[textIndex][5] += keyStates[6];
                }
            } else if (ch != ',' && ch != '\uff0c' && ch != '!' && ch != '\uff01' && ch != '.' && ch != '\u3002' && ch != ')') {
                // If another line would come within 4 px of the bottom, the page ends here; the
                // char is uncounted so the next page starts with it.
                if (textState[textIndex][6] + keyStates[7] * 2 > top + height - 4) {
                    textPageReady = true;
                    --textState[textIndex][2];
                    break;
                }

                textState[textIndex][5] = textState[textIndex][3];
                textState[textIndex][6] += keyStates[7];
                if (ch == '_') {
                    textState[textIndex][5] += keyStates[6];
                } else if (ch != '^') {
                    if (rectsOverlapBounds(textState[textIndex][5], textState[textIndex][6], textState[textIndex][8], keyStates[7], 0, 0, keyStates[4], keyStates[5])) {
                        g.drawChar(ch, textState[textIndex][5], textState[textIndex][6], 20);
                    }

                    textState[textIndex][5] += textState[textIndex][8];
                }
            } else {
                textState[textIndex][5] += textState[textIndex][8];
            }
        }

        // Stores the page length for paging, then marks the page ready if it reaches the end of
        // the text.
        textLineLens[textIndex][textState[textIndex][7]] = textState[textIndex][2];
        textOverflow = textFinished(textIndex);
        if (textOverflow) {
            textPageReady = true;
        }

        return textState[textIndex][2];
    }

    // Draws scrolling text whose brightness fades with distance from the screen middle.
    static void drawScrollLine(Graphics g, String text, int left, int top, int width) {
        int len = text.length();
        g.setFont(gameFont);
        int startX = left + 2;
        int x = startX;
        int y = top + 2;
        // Brightness falls by 6 for each pixel of distance from keyStates[11] - 6. Example: 20 px
        // away gives 135, and 43 px or more gives 0.
        int shade = Math.max(0, 255 - Math.abs(keyStates[11] - 6 - y) * 6);
        g.setColor(shade, shade, shade);

        for (int i = 0; i < len; ++i) {
            char ch = text.charAt(i);
            int cw = gameFont.charWidth(ch);
            if (x <= left + width - 4 - cw && ch != '^') {
                if (ch != '_') {
                    if (x != startX || ch != ',' && ch != '\u3002' && ch != '!' && ch != '\uff01' && ch != '\uff0c') {
                        // Only chars in the band from y 40, 45 px tall, are drawn.
                        if (rectsOverlapBounds(x, y, cw, keyStates[7], 0, 40, keyStates[4], 45)) {
                            g.drawChar(ch, x, y, 20);
                        }

                        x += cw;
                    }
                } else {
                    x += keyStates[6];
                }
            } else if (ch != ',' && ch != '\uff0c' && ch != '!' && ch != '\uff01' && ch != '.' && ch != '\u3002' && ch != ')') {
                x = startX;
                y += keyStates[7];
                shade = Math.max(0, 255 - Math.abs(keyStates[11] - 6 - y) * 6);
                g.setColor(shade, shade, shade);
                if (ch == '_') {
                    x += keyStates[6];
                } else if (ch != '^') {
                    if (rectsOverlapBounds(x, y, cw, keyStates[7], 0, 40, keyStates[4], 45)) {
                        g.drawChar(ch, x, y, 20);
                    }

                    x += cw;
                }
            } else {
                x += cw;
            }
        }

        // Once the last line is above y 30, the text is marked done.
        if (y < 30) {
            textDone = true;
        }
    }

    public static final void startTransition(int direction, boolean reverse, int step, int color) {
        transitionRunning = true;
        transitionTick = 0;
        transitionStep = step;
        transitionSpare = 0;
        transitionReverse = reverse;
        barColor = color;
        // Direction 0 starts the bars at both edges moving in; direction 1 starts them beside the
        // centre moving out. Example: bar 10 of direction 1 lies 84 px either side of
        // keyStates[8].
        switch (direction) {
            case 0:
                barWidths = new byte[11];
                barBaseX = 4;
                barEdgeX = keyStates[4] - 4;
                barSpacing = -barMaxWidth;
                break;
            case 1:
                barWidths = new byte[11];
                barBaseX = keyStates[8] - 4;
                barEdgeX = keyStates[8] + 4;
                barSpacing = barMaxWidth;
                break;
            default:
                break;
        }

        // A reverse transition starts full and shrinks by 2 px per frame; a forward one starts
        // empty and grows by 2 px.
        if (reverse) {
            for (int i = 0; i < barWidths.length; ++i) {
                barWidths[i] = (byte) barMaxWidth;
            }

            barDelta = -2;
            return;
        }
        for (int i = 0; i < barWidths.length; ++i) {
            barWidths[i] = 0;
        }

        barDelta = 2;
    }

    public static final void updateTransition() {
        if (!transitionRunning) {
            return;
        }

        if (!isTransitionDone()) {
            screenGraphics.setClip(0, 0, keyStates[4], keyStates[5]);
            // Each frame widens or narrows every bar up to index transitionTick by 2, and transitionTick
            // grows by the step, so the bars start one after another. With step 2, bar 10 starts
            // on the sixth frame and reaches 8 px on the ninth, when isTransitionDone turns true.
            for (int tick = transitionTick; tick >= 0; tick--) {
                if (tick <= barWidths.length - 1) {
                    barWidths[tick] = (byte) Math.max(0, Math.min(barMaxWidth, barWidths[tick] + barDelta));
                }
            }

            for (int i = 0; i < barWidths.length; ++i) {
                if (barEdgeX > 0) {
                    // Each bar is centred on its x, and both sets draw while barEdgeX is positive.
                    fillScreenRect(barBaseX - barSpacing * i - (barWidths[i] >> 1), 0, barWidths[i], keyStates[5], barColor);
                    fillScreenRect(barEdgeX + barSpacing * i - (barWidths[i] >> 1), 0, barWidths[i], keyStates[5], barColor);
                } else {
                    fillScreenRect(barBaseX + barSpacing * i - (barWidths[i] >> 1), 0, barWidths[i], keyStates[5], barColor);
                }
            }

            transitionTick += transitionStep;
            screenGraphics.setClip(0, 0, keyStates[4], keyStates[5]);
        }
    }

    public static final boolean isTransitionDone() {
        if (transitionRunning) {
            // Done when the last bar has finished: empty when shrinking, full when growing.
            return barDelta < 0 && barWidths[barWidths.length - 1] <= 0 || barDelta > 0 && barWidths[barWidths.length - 1] >= barMaxWidth;
        }
        return true;
    }

    public static final void stopTransition() {
        transitionRunning = false;
        barWidths = null;
    }

    static void loadTextTables() {
        try {
            // t.dat holds the story, the help text and two text tables. A read error leaves
            // whatever was read before it.
            dataStream = openDataFile("/res/date/t.dat");
            // Layout: a short length and that many chars for the story, the same for the help
            // text, then for each table an int count, an int total char count, and per entry a
            // short length and its chars.
            short storyLength = dataStream.readShort();
            storyText.delete(0, storyText.length());

            for (int i = 0; i < storyLength; ++i) {
                storyText.append(dataStream.readChar());
            }

            short helpLength = dataStream.readShort();
            helpText.delete(0, helpText.length());

            for (int i = 0; i < helpLength; ++i) {
                helpText.append(dataStream.readChar());
            }

            textCount = dataStream.readInt();
            int textTotal = dataStream.readInt();
            textOffsets = new short[textCount + 1];
            textOffsets[0] = 0;
            textChars = new char[textTotal];

            for (int i = 0; i < textCount; ++i) {
                // Entry lengths are read as unsigned shorts.
                int len = dataStream.readShort() & 0xffff;

                for (int j = 0; j < len; ++j) {
                    textChars[textOffsets[i] + j] = dataStream.readChar();
                }

                textOffsets[i + 1] = (short) (textOffsets[i] + len);
            }

            altTextCount = dataStream.readInt();
            int altTotal = dataStream.readInt();
            altTextOffsets = new short[altTextCount + 1];
            altTextOffsets[0] = 0;
            altTextChars = new char[altTotal];

            for (int i = 0; i < altTextCount; ++i) {
                int len = dataStream.readShort() & 0xffff;

                for (int j = 0; j < len; ++j) {
                    altTextChars[altTextOffsets[i] + j] = dataStream.readChar();
                }

                altTextOffsets[i + 1] = (short) (altTextOffsets[i] + len);
            }

            dataStream.close();
            dataStream = null;
        } catch (Exception e) {
        }
    }

    static String getText(int index) {
        readBuffer.delete(0, readBuffer.length());
        // A negative index returns an empty string.
        if (index < 0) {
            return readBuffer.toString();
        }
        for (int j = textOffsets[index]; j < textOffsets[index + 1]; ++j) {
            readBuffer.append(textChars[j]);
        }

        return readBuffer.toString();
    }

    static String getTextAlt(int index) {
        readBuffer.delete(0, readBuffer.length());
        if (index < 0) {
            return readBuffer.toString();
        }
        for (int j = altTextOffsets[index]; j < altTextOffsets[index + 1]; ++j) {
            readBuffer.append(altTextChars[j]);
        }

        return readBuffer.toString();
    }

    static void setBuffer(StringBuffer target, String text) {
        target.delete(0, target.length());
        target.append(text);
    }

    static void setBufferFrom(StringBuffer target, StringBuffer source) {
        setBuffer(target, source.toString());
    }

    static void releaseImages() {
        // Drops the references so the garbage collector can reclaim the old images before new ones
        // load.
        if (images != null && imageCount != 0) {
            for (int i = 0; i < imageCount; ++i) {
                images[i] = null;
            }
        }
    }

    // Images are stored without PNG signature and IEND chunk; both are added back here.
    void loadImages(int[] indexSet) {
        int count = indexSet.length;
        int pngOffset = 0;
        releaseImages();
        System.gc();

        try {
            dataStream = openDataFile("/res/date/p.dat");
            // p.dat layout: an int count, one int offset per entry, then the entries, each an int
            // length and that many bytes.
            imageCount = dataStream.readInt();

            if (images == null) {
                // The image array is allocated on the first load and reused after that.
                images = new Image[imageCount];
            }

            if (imageOffsets == null) {
                imageOffsets = new int[imageCount];
                imageOffsets[0] = 0;

                for (int i = 0; i < imageCount; ++i) {
                    imageOffsets[i] = dataStream.readInt();
                }
            } else {
                dataStream.skipBytes(imageCount * 4);
            }

            for (int i = 0; i < count; ++i) {
                // The stream only moves forward, so entries must come in ascending order. Example
                // with {0, 1, 2, 3, 6}: after entry 3, pngOffset is the start of entry 4, so the
                // stream skips ahead to entry 6's offset.
                if (i == 0) {
                    pngOffset = imageOffsets[indexSet[i]];
                    dataStream.skipBytes(pngOffset);
                } else if (pngOffset != imageOffsets[indexSet[i]]) {
                    dataStream.skipBytes(imageOffsets[indexSet[i]] - pngOffset);
                    pngOffset = imageOffsets[indexSet[i]];
                }

                int pngLen = dataStream.readInt();
                // The 4-byte length prefix is counted too, so pngOffset stays on the next entry's
                // start.
                pngOffset += pngLen + 4;
                // The buffer holds the stored bytes with 8 bytes in front and 12 behind, len + 20
                // in all.
                byte[] buf = new byte[pngLen + 20];
                System.arraycopy(pngHeader, 0, buf, 0, 8);
                dataStream.readFully(buf, 8, pngLen);
                System.arraycopy(pngTrailer, 0, buf, pngLen + 8, 12);
                images[indexSet[i]] = Image.createImage(buf, 0, buf.length);
            }

            dataStream.close();
            dataStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Image buildSpriteFrame(byte[] src, int frameIndex) throws Exception {
        int index = 0;
        // src starts with a short width, a short height and a short target offset. From byte 6
        // come w * h bytes of frames, h bytes each, then the image data. Frame frameIndex is
        // copied into the image data at targetOffset and the tail is decoded; src is changed in
        // place.
        int frameW = readShortAt(src, index);
        index += 2;
        int frameH = readShortAt(src, index);
        index += 2;
        int targetOffset = readShortAt(src, index);
        int size = frameH * frameW;
        System.arraycopy(src, 6 + frameIndex * frameH, src, 6 + size + targetOffset, frameH);
        return Image.createImage(src, 6 + size, src.length - (6 + size));
    }

    static int readBigInt(byte[] src, int pos) {
        // Big-endian unsigned reads from a byte array.
        return ((src[pos++] & 255) << 24) + ((src[pos++] & 255) << 16) + ((src[pos++] & 255) << 8) + (src[pos++] & 255);
    }

    static int readShortAt(byte[] src, int pos) {
        return ((src[pos++] & 255) << 8) + (src[pos++] & 255);
    }

    public static void loadAnimations() {
        try {
            dataStream = openDataFile("/res/date/ani.dat");
            // ani.dat holds a short count, then one SpriteData record per animation.
            animationCount = dataStream.readShort();
            spriteData = new SpriteData[animationCount];

            for (int i = 0; i < animationCount; ++i) {
                spriteData[i] = new SpriteData();
                spriteData[i].load(dataStream);
            }

            dataStream.close();
            dataStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean isOddFlag(int transform) {
        if ((transform & 1) != 0) {
            return true;
        }
        return false;
    }

    static int rotationFor(int transform) {
        boolean odd = isOddFlag(transform);
        // Bit 2 gives 270 (90 with bit 0 set), bit 3 gives 180, and bit 4 gives 90 (270 with bit 0
        // set), checked in that order. Bit 0 alone flips without rotating.
        if ((transform & 4) != 0) {
            return odd ? 90 : 270;
        }
        if ((transform & 8) != 0) {
            return 180;
        }
        if ((transform & 16) != 0) {
            return odd ? 270 : 90;
        }
        return 0;
    }

    static void drawRotatedImage(int x, int y, int offsetX, int offsetY, int regionX, int regionY, int regionW, int regionH, int transform, int imageIndex, boolean mirrorX) {
        int manipulation = 0;
        int rotation = rotationFor(transform);
        boolean flipNeeded = isOddFlag(transform);
        int srcX = regionX;
        int srcY = regionY;
        int srcW = regionW;
        int srcH = regionH;
        int imgW = images[imageIndex].getWidth();
        int imgH = images[imageIndex].getHeight();

        if (mirrorX) {
            flipNeeded = !flipNeeded;
        }

        // Rotation maps the wanted region into the unrotated image's coordinates. Example: 180 on
        // a 128 x 60 image with region (0, 0, 64, 60) gives source (64, 0).
        if (rotation != 0) {
            switch (rotation) {
                case 90:
                    srcY = imgW - (regionX + regionW);
                    srcX = regionY;
                    srcW = regionH;
                    srcH = regionW;
                    imgW = imgH;
                    manipulation |= 90;
                    break;
                case 180:
                    srcX = imgW - (regionX + regionW);
                    srcY = imgH - (regionY + regionH);
                    manipulation |= 180;
                    break;
                case 270:
                    srcX = imgH - (regionY + regionH);
                    srcY = regionX;
                    srcW = regionH;
                    srcH = regionW;
                    imgW = imgH;
                    manipulation |= 270;
                    break;
                default:
                    break;
            }

            regionX = srcX;
            regionY = srcY;
            regionW = srcW;
            regionH = srcH;
        }

        if (flipNeeded) {
            // The region is mirrored in x to match the flip.
            manipulation |= DirectGraphics.FLIP_HORIZONTAL;
            regionX = imgW - (regionX + regionW);
        }

        int finalX;
        if (mirrorX) {
            // mirrorX anchors the region by its right edge, so x is where it ends.
            finalX = x - (offsetX + regionW);
        } else {
            finalX = x + offsetX;
        }

        int finalY = y + offsetY;
        screenGraphics.setClip(0, 0, keyStates[4], keyStates[5]);
        // Regions lying entirely off screen are skipped.
        if (!rectsOverlapBounds(0, 0, keyStates[4], keyStates[5], finalX, finalY, regionW, regionH)) {
            return;
        }

        screenGraphics.clipRect(finalX, finalY, regionW, regionH);
        if (manipulation == 0) {
            screenGraphics.drawImage(images[imageIndex], finalX - regionX, finalY - regionY, 20);
        } else {
            DirectUtils.getDirectGraphics(screenGraphics).drawImage(images[imageIndex], finalX - regionX, finalY - regionY, 20, manipulation);
        }

        screenGraphics.setClip(0, 0, keyStates[4], keyStates[5]);
    }

    public static int toAnimIndex(int actorType) {
        // Example: 2 gives 5, and fromAnimIndex turns 5 or 4 back into 2.
        return actorType * 2 + 1;
    }

    public static int fromAnimIndex(int animId) {
        if ((animId & 1) != 0) {
            return animId - 1 >> 1;
        }
        return animId >> 1;
    }

    public void loadTable() throws Exception {
        // table.bin holds tableRows x tableCols bytes, then a short sound length and the sound
        // bytes.
        DataInputStream stream = openDataFile("/res/date/table.bin");

        for (int i = 0; i < tableRows; ++i) {
            for (int j = 0; j < tableCols; ++j) {
                table[i][j] = stream.readByte();
            }
        }

        this.soundData = new byte[stream.readShort()];
        stream.readFully(this.soundData);
        stream.close();
    }

    public static void splitTileCoords(int x, int y, int cellWidth, int cellHeight) {
        // Example: x -3 with 16 px cells gives quotient -1 and remainder 13.
        tileQuot.originX = floorDiv(x, cellWidth);
        tileQuot.originY = floorDiv(y, cellHeight);
        tileRem.originX = wrapIndex(x, cellWidth);
        tileRem.originY = wrapIndex(y, cellHeight);
    }

    public static BoundingBox walkPath(BoundingBox p, BoundingBox k, int type) {
        // Steps one cell per unit of k, vertical first. k is consumed, so both its origins end at
        // zero.
        while (k.originY < 0) {
            p = moveBox(p, 0, type);
            ++k.originY;
        }

        while (k.originY > 0) {
            p = moveBox(p, 4, type);
            --k.originY;
        }

        while (k.originX < 0) {
            p = moveBox(p, 6, type);
            ++k.originX;
        }

        while (k.originX > 0) {
            p = moveBox(p, 2, type);
            --k.originX;
        }

        return p;
    }

    public static BoundingBox stepInDirectionOf(BoundingBox p, BoundingBox k, int type) {
        // Reads table[rem.y][rem.x]. Values 0..3 take one more diagonal step (1, 3, 5 or 7), and
        // other values take none, so the remainder must index inside the table.
        switch (tileValueOf(k)) {
            case 0:
                p = moveBox(p, 1, type);
                break;
            case 1:
                p = moveBox(p, 3, type);
                break;
            case 2:
                p = moveBox(p, 5, type);
                break;
            case 3:
                p = moveBox(p, 7, type);
                break;
            default:
                break;
        }

        return p;
    }

    public static int tileValueOf(BoundingBox k) {
        return tableAt(k.originX, k.originY);
    }

    public static int tableAt(int x, int y) {
        return table[y][x];
    }

    public static BoundingBox moveBox(BoundingBox p, int dir, int type) {
        switch (type) {
            // Type 0 steps on a plain grid and type 1 on the staggered grid.
            case 0:
                p = stepBoxRaw(p, dir);
                break;
            case 1:
                p = stepBox(p, dir);
                break;
            default:
                break;
        }

        return p;
    }

    public static BoundingBox computeCell(int x, int y, int cellWidth, int cellHeight, int type) {
        scratchBox.reset();
        switch (type) {
            case 0:
                scratchBox = scaleBox(x, y, cellWidth, cellHeight);
                break;
            case 1:
                scratchBox = computeCellCenter(x, y, cellWidth, cellHeight);
                break;
            default:
                break;
        }
        return scratchBox;
    }

    public static BoundingBox computeCellBox(int x, int y, int cellWidth, int cellHeight, int type) {
        scratchBox.reset();
        // Type 0 gives the floor cell; other types add the staggered-grid step taken from the
        // lookup table.
        splitTileCoords(x, y, cellWidth, cellHeight);
        scratchBox = walkPath(scratchBox, tileQuot, type);
        if (type != 0) {
            scratchBox = stepInDirectionOf(scratchBox, tileRem, type);
        }

        return scratchBox;
    }

    public static BoundingBox computeCellCenter(int x, int y, int cellWidth, int cellHeight) {
        // Odd rows shift half a cell right, and each row is half a cell tall.
        scratchBox.originX = x * cellWidth + (y & 1) * (cellWidth / 2);
        scratchBox.originY = y * (cellHeight / 2);
        scratchBox.originX += cellWidth / 2;
        scratchBox.originY += cellHeight / 2;
        return scratchBox;
    }

    // Step on a staggered (diamond) grid: odd rows are shifted half a cell.
    public static BoundingBox stepBox(BoundingBox p, int dir) {
        // Example: from (3, 4), an even row, direction 1 gives (3, 3); from (3, 3), an odd row, it
        // gives (4, 2). Directions 0 and 4 move two rows and keep the column.
        switch (dir) {
            case 0:
                p.originY -= 2;
                break;
            case 1:
                p.originX += p.originY & 1;
                --p.originY;
                break;
            case 2:
                ++p.originX;
                break;
            case 3:
                p.originX += p.originY & 1;
                ++p.originY;
                break;
            case 4:
                p.originY += 2;
                break;
            case 5:
                p.originX += (p.originY & 1) - 1;
                ++p.originY;
                break;
            case 6:
                --p.originX;
                break;
            case 7:
                p.originX += (p.originY & 1) - 1;
                --p.originY;
                break;
            default:
                break;
        }

        return p;
    }

    public static BoundingBox scaleBox(int x, int y, int cellWidth, int cellHeight) {
        scratchBox.originX = x * cellWidth;
        scratchBox.originY = y * cellHeight;
        return scratchBox;
    }

    public static BoundingBox stepBoxRaw(BoundingBox p, int dir) {
        // Eight directions, clockwise from 0 (y decreasing) in 45-degree steps; 2 increases x.
        switch (dir) {
            case 0:
                --p.originY;
                break;
            case 1:
                ++p.originX;
                --p.originY;
                break;
            case 2:
                ++p.originX;
                break;
            case 3:
                ++p.originX;
                ++p.originY;
                break;
            case 4:
                ++p.originY;
                break;
            case 5:
                --p.originX;
                ++p.originY;
                break;
            case 6:
                --p.originX;
                break;
            case 7:
                --p.originX;
                --p.originY;
                break;
            default:
                break;
        }

        return p;
    }

    public static void moveBoxBy(BoundingBox p, int dir, int a) {
        // Moves a steps along a 2:1 diagonal. Example: direction 0 with a = 3 adds 6 to x and
        // takes 3 from y.
        switch (dir) {
            case 0:
                p.originX += a << 1;
                p.originY -= a;
                break;
            case 1:
                p.originX += a << 1;
                p.originY += a;
                break;
            case 2:
                p.originX -= a << 1;
                p.originY += a;
                break;
            case 3:
                p.originX -= a << 1;
                p.originY -= a;
                break;
            default:
                break;
        }
    }

    static boolean overlapsOnSide(int ax, int ay, int bx, int by, int side, int offset) {
        // Compares point b, pushed by offset along the same 2:1 diagonals, against point a on the
        // given side.
        switch (side) {
            case 0:
                if (bx + (offset << 1) > ax && by - offset < ay) {
                    return true;
                }
                break;
            case 1:
                if (bx + (offset << 1) > ax && by + offset > ay) {
                    return true;
                }
                break;
            case 2:
                if (bx - (offset << 1) < ax && by + offset > ay) {
                    return true;
                }
                break;
            case 3:
                if (bx - (offset << 1) < ax && by - offset < ay) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    void createSound() throws Exception {
        sound = new Sound(this.soundData, 1);
    }

    void playSound(int id) {
        // The Sound object is created on first use.
        if (sound == null) {
            sound = new Sound(this.soundData, 1);
        }

        try {
            // Every id plays the same soundData, so the id only decides whether the current sound
            // is stopped first.
            if (id != this.soundId) {
                this.stopSound();
            }

            if (keyFlags[4]) {
                // When play does not leave the sound playing, soundPlaying is set so updateGame
                // retries.
                sound.play(0);
                this.soundPlaying = sound.getState() != Sound.SOUND_PLAYING;
            } else {
                this.stopSound();
            }

            // The id is kept even while sound is off, so resumeSound plays it once sound is turned
            // back on.
            this.soundId = id;
            this.pendingSoundId = id;
        } catch (Exception e) {
            // A failed start is recorded so updateGame retries it.
            this.soundPlaying = true;
            this.soundId = id;
            this.pendingSoundId = id;
        }
    }

    void stopSound() throws Exception {
        if (sound != null) {
            sound.stop();
        }
    }

    void resumeSound() {
        this.playSound(this.pendingSoundId);
    }

    void releaseSound() throws Exception {
        if (sound != null) {
            // Stops and drops the sound; a later playSound would create a new one.
            sound.stop();
            sound = null;
        }
    }
}
