/*
 * Runs the MIDlet's game loop on its own thread at about 7 frames a second. Each frame copies the
 * keys gathered by the key callbacks, advances the current screen state, paints into a 128 by 160
 * frame image and has paint show it. States 0 to 4 are loaders that run one step per frame,
 * counted by loadStep: boot reads the "/6" pack's tables, openFrontEnd frees a finished level, and
 * loadLevel has buildLevel parse one level chunk into the static tables that GameEngine, Screens
 * and Sprite read. In play, updatePlay steps the level scripts, the dialog queue and the world,
 * and endLevel records a win in the save record that the constructor reads. Since most state is
 * shared statics, a level's loaders must finish before updatePlay or draw reads its tables.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and thread, and the state that GameEngine, Screens and Sprite share. Each
 * frame reads the keys, runs the current state's loading step or update, and paints into a
 * 128 by 160 frame image that is kept between frames.
 */
final class GameController extends Canvas implements Runnable
{
    // Graphics, timing and input.

    static Graphics graphics;
    /**
     * Refers to the same Graphics as graphics, the frame image's, as the constructor sets both.
     */
    static Graphics mainGraphics;
    // Ring buffer of map cells, 144 by 120, made by GameEngine.createBackBuffer.
    static Image backBuffer;
    static Graphics backGraphics;
    // Logic ticks per update; there are 7 updates a second.
    static int updateInterval = 1;
    /**
     * Goes up by one on each play update.
     */
    static int frameCounter;
    // Milliseconds left before the result of a won level shows.
    static int timer;
    static int waterPhase;

    // Text and dialog.

    static byte[] outBuffer = new byte[512];
    static int outPos;
    static StringBuffer numBuilder = new StringBuffer();
    // Common strings, and the strings of the loaded text group.
    static byte[][] texts;
    /**
     * The open dialog shows textChunks[dialogTextId + currentSub], and each objective entry shows
     * textChunks[listIds[i]].
     */
    static byte[][] textChunks;
    static int textPack;
    // Line pitch of the font, lines per dialog page, and pages of the open dialog text.
    static int linePitch;
    static int rowsPerPage;
    static int pageCount;
    static int lastWidth;
    // Dialog texts queued by script command 2, and how many of them have been shown.
    static short[] pendingIds;
    static int pendingCount;
    static int pendingDirty;
    /**
     * Index of the next queued text to open; updatePlay sets it back to 0 once the last queued
     * text closes, and buildLevel resets it for each level.
     */
    private static int pendingShown;
    // Text id of the open dialog (-1 = none), the string shown within it, and its page.
    static int dialogTextId = -1;
    static int currentSub;
    /**
     * The dialog's first shown line is dialogPage * rowsPerPage; a newly opened text starts at
     * page 0 and each FIRE raises it by one.
     */
    private static int dialogPage;
    static int dialogTimer;
    /**
     * Cleared along with dialogTextId when a text's last page is closed, and when a level starts.
     */
    static int dialogOpen;

    // Screens, menus and the screen stack.

    static int screenState;
    // In-level phase: 0 free play, 1 camera script, 2 dialog text, 4 level won.
    static int levelPhase;
    static int screenId;
    static int selectedIndex;
    /**
     * Its last two entries are the text ids that drawGameMenu passes to drawSoftKeyLabels.
     */
    static short[] menuItems;
    /**
     * Rows of table 13 of the "/6" pack, read once at boot.
     */
    static short[][] screenData;
    static int stackTop = -1;
    static int[] savedStates = new int[8];
    static int[] savedScreenIds = new int[8];
    static int[] savedSelections = new int[8];
    /**
     * Starts at -1 so that update's pre-increment gives step 0 on the first frame; a loader that
     * sets it back to step - 1 makes its step run again (see slice).
     */
    static int loadStep = -1;
    /**
     * Goes up by one on each loader frame, along with loadStep.
     */
    static int progress;
    // Question of the open yes/no dialog.
    static int questionId;
    static int navSub;
    // Repaint bits: 8 list, 16 cursor row, 32 HUD header, 64 to 512 HUD slots; -1 all.
    static int dirtyFlags = -1;
    /**
     * Nonzero asks for a full redraw; draw sets it to 0 at the end of each frame, and on the front
     * end it is set again whenever the list or cursor bit of dirtyFlags is set.
     */
    static int fullRepaint = -1;
    static boolean holdMode;
    static int holdTimer;
    static int frameCount;
    static int idleFrames;
    static int totalItems;
    static int selectableCount;
    static int markerX;
    static int markerY;
    static short savedTail = -1;
    // First and end string of text group 6 that the about screen shows.
    static int aboutFirst;
    static int aboutEnd;
    static int focusIndex;
    static int pageIndex;
    static int[] pageItemCounts = {5, 6, 5, 4, 5, 4};
    static int[] itemHeights = new int[8];
    static int menuScroll;
    static int firstVisible;
    static int lastIdx;
    static int lastY;

    // Trade, build, tech tree and unlocks.

    static int hoveredSlot;
    /**
     * Stage of the trade screen; texts[49 + tradeStep] is its prompt, and at stage 2 the arrow
     * keys change tradeAmount instead of moving the slot.
     */
    static int tradeStep;
    /**
     * Source and target indices into resources for a trade, -1 until chosen.
     */
    static int tradeFrom = -1;
    static int tradeTo = -1;
    /**
     * updateGameMenu keeps it between 0 and resources[tradeTo] divided by the exchange rate; with
     * 10 and a rate of 3 the most is 3.
     */
    static int tradeAmount;
    static int ownedCount;
    /**
     * Read from the level chunk; any nonzero value there means true.
     */
    static boolean canTrade;
    /**
     * Six shorts per node: entry focusNode * 6 is the node's unit type, and updateGameMenu passes
     * entries focusNode * 6 + 2 to focusNode * 6 + 5 to Screens.selectItem.
     */
    static short[] techNodes;
    static int focusNode;
    // Per unit type: 0 available, 1 announced, 2 not yet available.
    static byte[] typeStatus = new byte[14];
    static boolean unlocksChanged;
    /**
     * Unit type whose icon and text the screen with id 12 shows.
     */
    static int announcedType;

    // Progress and the save record.

    static int currentLevel = 6;
    /**
     * endLevel raises it to the level after a win, at most 5; the level select screen lists stars
     * for levels 0 to maxUnlocked.
     */
    static int maxUnlocked;
    /**
     * Byte 10 of the save record; endLevel clears it when a win opens a new level.
     */
    static boolean hasMaxLevel;
    // Per level: bits 0 to 2 times won, bits 3 and 4 best tier.
    static byte[] stats = new byte[6];
    /**
     * Byte 17 of the save record; while its bit 0 is clear, play calls Screens.handleKey(13) once
     * per level, and once the bit is set the game is saved.
     */
    static byte saveBits;
    /**
     * Byte 3 of the save record; launchExtra sets it to 1 and saves.
     */
    static int extraOpened;
    static int saveVersion;
    /**
     * Level last won, -1 until a win; the result screen draws its stars.
     */
    static int wonLevel = -1;
    /**
     * endLevel turns it into a tier, and the result screen puts it in place of '^' in texts[53].
     */
    static int levelScore;
    static boolean inMenu;
    static boolean hasTarget;
    static boolean waitingInput;
    static boolean dirtyAll;
    static int lastHit;
    // Sprite snapshots of script commands 28 and 29.
    static byte[] saveBuffer;
    /**
     * Reset to 0 for each level by buildLevel.
     */
    static int saveOffset;

    // Sound.

    static boolean soundOn;
    static boolean musicEnabled = true;
    static Player[] players;
    /**
     * 28 entries, as boot marks sounds 0 to 27.
     */
    static byte[] soundMarks = new byte[28];
    /**
     * Raw chunk 8 of the "/6" pack.
     */
    static byte[] loopCounts;
    /**
     * Row 0 of table 7 of the "/6" pack.
     */
    static short[] barkTable;

    // HUD and popups.

    static boolean popupPending;
    static int popupType;
    static int popupTextId;
    static int popupValue;
    /**
     * -1 means no popup; startLevel sets it back to -1.
     */
    static int popupTimer = -1;
    static int plotsFound;
    /**
     * plotsToFind and sourcesToFind are read from the level chunk; the found counts start at 0 for
     * each level.
     */
    static int plotsToFind;
    static int sourcesFound;
    static int sourcesToFind;
    /**
     * Four HUD slots, each filled from a pair of level values: whether the slot shows, then
     * whether its number is hidden.
     */
    static byte[] hudSlotShown = new byte[4];
    static int[] hudNumberHidden = new int[4];
    static int endMarkFrame;
    /**
     * -1 means none; reset by startLevel.
     */
    static int countdownEntity = -1;
    /**
     * Read from the level chunk.
     */
    static int playTicksPerUpdate;
    // [0] play ticks of the level, [1] tier stars of the last result.
    static int[] timeAndStars = new int[2];
    static boolean showAll = true;
    static boolean fxEnabled;

    // Objective list, filled by script command 105.

    static int[] listItems;
    /**
     * Every objective array holds 20 entries, allocated by buildLevel.
     */
    static int[] listIds;
    static byte[] listFlags;
    static int[] listHeights;
    static int[] slotGaps;
    /**
     * Blink time of each entry's check mark; drawObjectives lowers it by one each time it draws
     * the entry.
     */
    static int[] markTimers;
    static int listCount;
    static boolean markPending;
    static int lastMark;
    static int markMode;
    /**
     * The focused entry; drawObjectives draws from topSlot down to bottomSlot, so topSlot is the
     * entry shown first.
     */
    static int curSlot;
    static int topSlot;
    static int bottomSlot;
    static int usedHeight;
    static boolean layoutDirty;
    static int lastInserted;
    static int anchorCount;
    static boolean scrollReset;
    static boolean slotsReady;

    // Map, camera and objects baked into the ring buffer.

    static int mapCols = -1;
    /**
     * mapCols, mapRows and tileCount stay -1 until GameEngine.loadMapSize sets them; a cell is 16
     * pixels wide and 8 high, as followCursor's map bounds use, and tileCount sizes buildLevel's
     * tile planes.
     */
    static int mapRows = -1;
    static int tileCount = -1;
    static int bucketCols;
    static int bucketRows;
    static byte[] tileIndices;
    static byte[] tileOverlays;
    static byte[] tileFlags;
    /**
     * One int per cell; buildLevel starts each entry with both of its 15-bit fields at 0x7fff.
     */
    static int[] tileData;
    /**
     * Boot fills it with a single table, raw chunk 12.
     */
    static byte[][] roadTables;
    static int tileStride = 8;
    static short[] roadTableOf;
    static short[] bucketStarts;
    static short[] bucketObjects;
    static short[] tileSheetOf;
    static short[] overlaySheetOf;
    static int viewX;
    static int viewY;
    static int viewOffX;
    static int viewOffY;
    static int viewTargetX;
    static int viewTargetY;
    /**
     * -1 matches no cell; startLevel sets both back to -1.
     */
    static int lastCellX = -1;
    static int lastCellY = -1;
    /**
     * repaintAll sets it to have the map redrawn.
     */
    static boolean mapDirty = true;
    /**
     * Its position is the negative of the view's top-left pixel in 8.8 fixed point, as
     * followCursor writes it; buildLevel also makes it Sprite.camera.
     */
    static Sprite viewpoint;
    static Sprite cursorSprite;
    /**
     * Five parallel arrays of 64 entries, allocated for each level; drawCount starts at 0.
     */
    static int[] drawKey;
    static int[] drawSheet;
    static int[] drawFrame;
    static int[] drawX;
    static int[] drawY;
    static int drawCount;

    // Static map objects, indexed by a sprite's attrs[4].

    static short[] entityCodes;
    static int entityCount;
    /**
     * Parallel arrays sized entityCount; an entitySheet entry below 0 has no sheet to mark.
     */
    static byte[] entitySheet;
    static byte[] entityFrame;
    static byte[] entityGroup;
    static short[] entityOffX;
    static short[] entityOffY;
    static byte[] entityFlags;
    static byte[] markFlags;
    /**
     * Three lists, each with room for every object.
     */
    static short[][] groupLists;
    static int[] groupSizes;

    // Sprite lists and the economy.

    static Sprite[] spriteTable = new Sprite[600];
    /**
     * 600 entries like spriteTable, allocated for each level.
     */
    static int[] idMap;
    static int entityIdCount;
    /**
     * Room for 200 active sprites; sortOrder has the same size.
     */
    static Sprite[] activeSprites = new Sprite[200];
    static int activeCount;
    static int[] sortOrder = new int[200];
    // Road nodes (plots, buildings, the base); a node's tileIndex is its index here.
    static Sprite[] units;
    static int unitCount;
    /**
     * Room for 35 items; trackedList, effectList and sourceIndices are sized by the level's sprite
     * count.
     */
    static Sprite[] itemList;
    static int itemCount;
    static Sprite[] trackedList;
    static int trackedCount;
    /**
     * Each entry is the id that Screens.registerEntity returned for a kind 18 sprite.
     */
    static int[] sourceIndices;
    static int sourceCount;
    static Sprite[] effectList;
    static int effectCount;
    /**
     * 75 entries, allocated for each level.
     */
    static int[] drawQueue;
    static int drawQueueCount;
    static byte[][] pathTable;
    /**
     * 14 entries, allocated for each level; the trade screen indexes them by tradeFrom and
     * tradeTo.
     */
    static short[] resources;
    static int[] reserved;
    /**
     * 14 entries read from the level chunk.
     */
    static byte[] resourceSeen = new byte[14];
    static int wispsLeft;
    /**
     * Cleared at the start of each play update; if the world step sets it, FIRE does not act on
     * the map that frame.
     */
    static boolean actionTaken;
    static boolean hintVisible;
    static int spawnCount;
    static int pickupCount;
    static int occupiedCount;
    static Object[] bufferPool = new Object[0];
    static Object[] cacheBuffer;
    static int bufferCount;
    static int bufferIndex;
    static int loadPos;
    static int rowCount;
    static int rowIndex;
    // Released by GameEngine.resetWorld and used nowhere else.
    static Object itemCache;
    static Object pendingItems;
    static Object rowData;
    static Object tmpBuffer;
    static Object tmpIds;
    static Object tileLayer;
    static Object tileMeta;
    static Object groupIds;

    // Path search.

    static int[] searchX = new int[200];
    /**
     * Each search array has a fixed room of 200 entries.
     */
    static int[] searchY = new int[200];
    static int[] queueCost = new int[200];
    static int[] searchParent = new int[200];
    static byte[] searchMark = new byte[200];
    static int searchCount;
    static int searchTail;
    static int searchGoalX;
    static int searchGoalY;
    static int searchFlags;
    static boolean avoidBlocked;
    static int searchHead;
    static int searchBest;
    static int searchDepth;
    static int searchEndX;
    static int searchEndY;
    static int[] searchPath = new int[8];
    static int[] lookupTable = new int[0];
    static int[] visited;

    // Level scripts.

    static byte[] scriptData;
    /**
     * There is one more offset than there are scripts, so script i's code runs from
     * scriptOffsets[i] up to but not including scriptOffsets[i + 1] in scriptData.
     */
    static int[] scriptOffsets;
    static byte[] scriptKinds;
    /**
     * updatePlay steps only scripts whose flags have bit value 4 set, and treats a running script
     * of kind 1 as a camera script.
     */
    static byte[] scriptFlags;
    static short[] scriptPos;
    static short[] scriptCounters;
    static int[] deltaX;
    static int[] deltaY;
    static Sprite[] slotEntities;
    /**
     * groupCounts[g] scripts belong to group scriptGroupIds[g]; the counts add up to the number of
     * scripts.
     */
    static int[] groupCounts;
    static int[] scriptGroupIds;
    static int scriptGroupCount;
    static byte[] usedFlags;
    static byte[] tradeKinds;

    // Sheet slots and the loader.

    static SpriteSheet[] sheets = new SpriteSheet[70];
    /**
     * One mark per sheet slot, cleared and set through GameEngine before unloadUnused runs.
     */
    static int[] sheetMarks = new int[70];
    /**
     * Row 0 of table 10; boot marks these sheets before sprites are loaded.
     */
    static short[] keepIds;

    // Milliseconds per frame.
    private static final int FRAME_MS = 1000 / 7;
    // Chunk of the data pack that holds level 0; levels follow it.
    private static final int LEVEL_CHUNK = 14;
    // Map cursor sheet.
    private static final int CURSOR_SHEET = 3;
    // Device key codes of the two soft keys.
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    // Key codes of the number keys 0 to 9 and of game actions 0 to 8.
    private static final byte[] DIGIT_CODES = {0, 7, 1, 9, 3, 5, 4, 13, 2, 15};
    /**
     * codeOf looks keys up here; a key in neither table, or a game action outside 1 to 8, gives
     * code 0.
     */
    private static final byte[] ACTION_CODES = {0, 1, 3, 0, 0, 4, 2, 0, 5};
    // Sprite kinds by list, as bit masks.
    private static final int NODES = 1 << 2 | 1 << 5 | 1 << 6;
    /**
     * buildLevel sorts level sprites by testing bit "kind" of these masks; for kind 5, (NODES >>
     * 5) & 1 is 1, so that sprite becomes a road node.
     */
    private static final int POOL = 1 << 20 | 1 << 29 | 1 << 30;
    private static final int TRIGGERS = 1 << 8 | 1 << 9 | 1 << 10 | 1 << 13 | 1 << 14 | 1 << 15 | 1 << 21 | 1 << 24 | 1 << 25 | 1 << 26 | 1 << 27;

    /**
     * launchExtra uses it for the app property and platformRequest.
     */
    private static GloftSETT midlet;
    private static Display display;
    private static Image frame;
    /**
     * run loops only while this is the running thread; destroy sets it to null so the loop ends
     * after its current frame.
     */
    private static Thread thread;
    /**
     * While set, run skips update and paint but keeps its timing loop going.
     */
    private static boolean paused;
    private static final Random random = new Random();
    // Keys down now, keys pressed this frame, and keys pressed since the last frame.
    private static int heldKeys;
    private static int pressedKeys;
    private static int newKeys;
    // Repeats of the current loader step.
    private static int slice;
    // Open pack and its path.
    private static byte[] pack;
    private static String packPath;
    // Level data and the read position in it.
    private static byte[] level;
    private static int levelPos;
    // Map cursor start of the level, in pixels.
    private static int startX;
    private static int startY;
    /**
     * Set when Screens.handleKey(13) returns true in play; updatePlay then saves once saveBits bit
     * 0 is set.
     */
    private static boolean infoShown;

    /**
     * Sets up full-screen drawing into a 128 by 160 image whose Graphics SpriteSheet and Sprite
     * share, then restores progress from record 1 of the "Settlers" store; any failure resets
     * progress instead.
     */
    GameController(GloftSETT m, Display d)
    {
        midlet = m;
        display = d;
        setFullScreenMode(true);
        frame = Image.createImage(128, 160);
        mainGraphics = graphics = frame.getGraphics();
        SpriteSheet.setGraphics(graphics);
        Sprite.setCanvas(graphics);
        Sprite.animSets = sheets;
        try
        {
            // With false the store is not created, so on a first start this throws and progress is
            // reset.
            RecordStore store = RecordStore.openRecordStore("Settlers", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            // Record bytes: 2 version, 3 extra item opened, 8 highest open level, 9 current level,
            // 10 flag, 11 to 16 one stats byte per level, 17 saveBits; a record shorter than 18
            // bytes throws and resets progress.
            saveVersion = data[2];
            extraOpened = data[3];
            maxUnlocked = data[8];
            currentLevel = data[9];
            hasMaxLevel = data[10] != 0;
            System.arraycopy(data, 11, stats, 0, 6);
            saveBits = data[17];
        }
        catch (Exception e)
        {
            GameEngine.resetProgress();
        }
    }

    void start()
    {
        // Shows the canvas and starts the loop in run on a new thread.
        display.setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    void pause()
    {
        // Stops run from updating, silences sounds and, in play, makes the same handleKey(6) call
        // the right soft key makes there.
        paused = true;
        Screens.stopAllSounds();
        if (screenState == 8)
        {
            Screens.handleKey(6);
        }
    }

    void resume()
    {
        // Shows the canvas again and forces a full redraw, and restarts the music on the front end
        // (state 5).
        paused = false;
        display.setCurrent(this);
        repaintAll();
        if (screenState == 5)
        {
            Screens.playMusicForState();
        }
    }

    void destroy()
    {
        // Ending the loop is enough to stop the thread; music is released here.
        thread = null;
        Screens.releaseMusic();
    }

    public void run()
    {
        while (thread == Thread.currentThread())
        {
            // Each frame is timed from its start so the sleep makes up the rest of FRAME_MS, 142
            // milliseconds.
            long start = System.currentTimeMillis();
            if (!paused)
            {
                // Same lock as the key callbacks, so a press that arrives between the copy and the
                // clear is kept for the next frame.
                synchronized (GameController.class)
                {
                    pressedKeys = newKeys;
                    newKeys = 0;
                }
                update();
                draw();
                // serviceRepaints waits for paint, so the frame image is shown before the next
                // update draws into it.
                repaint();
                serviceRepaints();
            }
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try
            {
                // Sleeps at least 10 ms: a 100 ms frame sleeps 42 ms, while a 140 ms frame would
                // get 2 and sleeps 10.
                Thread.sleep(wait > 10 ? wait : 10);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected void paint(Graphics g)
    {
        // Only copies the frame image; all drawing happens in draw on the game thread.
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Input.

    private int codeOf(int keyCode)
    {
        // Maps a device key code to a bit index: number keys and game actions through the two
        // tables, the soft keys to 18 and 19.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return DIGIT_CODES[keyCode - KEY_NUM0];
        }
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT)
        {
            return keyCode == SOFT_LEFT ? 18 : 19;
        }
        int action = getGameAction(keyCode);
        return action > 0 && action < ACTION_CODES.length ? ACTION_CODES[action] : 0;
    }

    protected void keyPressed(int keyCode)
    {
        // Sets the bit in both sets, so a key pressed and released within one frame still shows in
        // the next frame's pressedKeys.
        int bit = 1 << codeOf(keyCode);
        synchronized (GameController.class)
        {
            heldKeys |= bit;
            newKeys |= bit;
        }
    }

    protected void keyReleased(int keyCode)
    {
        synchronized (GameController.class)
        {
            // Clears only the held bit; newKeys keeps the press until run copies it.
            heldKeys &= ~(1 << codeOf(keyCode));
        }
    }

    // Key k went down since the previous frame.
    static boolean isPressed(int k)
    {
        // Reads the copy run takes at the start of each frame, so a press counts for exactly one
        // frame.
        return (pressedKeys & 1 << k) != 0;
    }

    // Key k is down, or was pressed this frame.
    static boolean isKeyHeld(int k)
    {
        // Adding pressedKeys keeps a press seen even when it was released before the frame began.
        return ((heldKeys | pressedKeys) & 1 << k) != 0;
    }

    // Numbers, bytes and records.

    static short readShort(byte[] d, int off)
    {
        // Big-endian signed 16 bits: bytes 0x01, 0xF4 give 500, bytes 0xFF, 0xFE give -2.
        return (short) (d[off] << 8 | d[off + 1] & 255);
    }

    static int readInt(byte[] d, int off)
    {
        // The low half is masked to 16 bits so its sign does not spill into the high half.
        return readShort(d, off) << 16 | readShort(d, off + 2) & 65535;
    }

    static int writeShort(byte[] d, int off, short v)
    {
        d[off] = (byte) (v >> 8);
        d[off + 1] = (byte) v;
        // Returns the offset after the value so writes can be chained.
        return off + 2;
    }

    static int writeInt(byte[] d, int off, int v)
    {
        writeShort(d, off, (short) (v >> 16));
        // High half first, matching readInt; returns the offset 4 past off.
        return writeShort(d, off + 2, (short) v);
    }

    static void putByte(byte[] d, int off, byte v)
    {
        d[off] = v;
    }

    static int isqrt(long v)
    {
        // Truncates the floating-point root, so 10 gives 3.
        return (int) Math.sqrt(v);
    }

    // Uniform in [lo, hi).
    static int randomInt(int lo, int hi)
    {
        // hi must be above lo, or nextInt throws; randomInt(2, 5) gives 2, 3 or 4.
        return lo + random.nextInt(hi - lo);
    }

    static void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void repaintAll()
    {
        // Both -1 values set every repaint bit.
        dirtyFlags = fullRepaint = -1;
        mapDirty = true;
    }

    // Writes data as the one record of the store.
    static void saveRecord(String name, byte[] data) throws Exception
    {
        // A new store gets its first record as id 1, the id the constructor reads; later saves
        // overwrite record 1.
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0)
        {
            store.addRecord(data, 0, data.length);
        }
        else
        {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    // Opens the link the JAD names, and clears the extra item's "new" badge.
    static void launchExtra()
    {
        try
        {
            // A failed request is ignored; the badge is still cleared and saved.
            midlet.platformRequest(midlet.getAppProperty("Extra-URL"));
        }
        catch (Exception e)
        {
        }
        extraOpened = 1;
        Screens.saveGame();
    }

    // Score of a won level, 0 to 100: one point less for each 6 seconds of play.
    static int computeScore()
    {
        // 42 ticks are 6 seconds at 7 updates a second: 1260 ticks give 100 - 30 = 70, and 4200 or
        // more give 0.
        int score = 100 - timeAndStars[0] / 42;
        return score > 0 ? score : 0;
    }

    // Packs: s16 chunk count, count + 1 s32 offsets, then the chunks.

    static void loadResource(String path)
    {
        // Keeps one pack in memory; asking for the open pack again skips the read.
        if (path.equals(packPath))
        {
            return;
        }
        try
        {
            InputStream in = GameController.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; )
            {
                out.write(buf, 0, n);
            }
            in.close();
            pack = out.toByteArray();
            packPath = path;
        }
        catch (Exception e)
        {
            // On any failure both are cleared, so the next call tries again.
            pack = null;
            packPath = null;
        }
    }

    static byte[] readChunk(int i)
    {
        // Offsets count from the start of the chunk data, which follows the header of 2 + 4 *
        // (count + 1) bytes; with 3 chunks data starts at byte 18, and a chunk with offsets 10 and
        // 25 is 15 bytes copied from byte 28.
        int start = readInt(pack, 2 + 4 * i);
        byte[] out = new byte[readInt(pack, 6 + 4 * i) - start];
        System.arraycopy(pack, 6 + 4 * readShort(pack, 0) + start, out, 0, out.length);
        return out;
    }

    static void finishLoad()
    {
        // Clearing packPath makes the next loadResource read the pack again even for the same
        // path.
        pack = null;
        packPath = null;
    }

    // Table chunk: s16 row count, then per row an s16 length and its values.
    private static short[][] readTable(int i)
    {
        // p points at a row's length; each value is read after advancing by 2, and the final p +=
        // 2 steps past the last value to the next row's length, e.g. a row of 2 at p = 2 reads
        // bytes 4 and 6 and leaves p = 8.
        byte[] d = readChunk(i);
        short[][] rows = new short[readShort(d, 0)][];
        for (int r = 0, p = 2; r < rows.length; r++)
        {
            rows[r] = new short[readShort(d, p)];
            for (int j = 0; j < rows[r].length; j++)
            {
                rows[r][j] = readShort(d, p += 2);
            }
            p += 2;
        }
        return rows;
    }

    // Update.

    private static void update()
    {
        // States 0 to 4 run one loader step per frame: 0 boot, 3 the front end, 1, 2 and 4 a
        // level.
        if (screenState <= 4)
        {
            int step = ++loadStep;
            progress++;
            if (screenState == 0)
            {
                boot(step);
            }
            else if (screenState == 3)
            {
                openFrontEnd(step);
            }
            else
            {
                loadLevel(step);
            }
            // If the loader set loadStep back to step - 1, the same step runs next frame and slice
            // counts the repeat; otherwise slice starts again at 0.
            slice = loadStep == step - 1 && step > 0 ? slice + 1 : 0;
        }
        else if (screenState == 6)
        {
            // The yes/no dialog: the left soft key sends action 28, the right one action 29.
            if (isPressed(18))
            {
                Screens.handleAction(28);
            }
            else if (isPressed(19))
            {
                Screens.handleAction(29);
            }
        }
        else if (screenState == 8)
        {
            updatePlay();
        }
        else if (screenId == 15)
        {
            // Screen 15 handles its own scrolling.
            GameEngine.scrollMenu();
        }
        else
        {
            // Other menus; in state 9 the game menu screens also read the arrow keys.
            Screens.updateInput(15);
            if (screenState == 9)
            {
                updateGameMenu();
            }
        }
    }

    private static void boot(int step)
    {
        // Boot steps: 0 the common text group, 1 every table of the "/6" pack, 2 sprite sheets
        // from "/5" (with slice as its repeat count), 3 music, then the question with text 22 on
        // every later step.
        switch (step)
        {
            case 0:
                GameEngine.loadTextGroup(0, 6);
                break;
            case 1:
                loadResource("/6");
                Sprite.unitTypes = readTable(0);
                Sprite.statTable = readTable(1)[0];
                Sprite.combatTable = readTable(2)[0];
                Sprite.levelStats = readTable(3)[0];
                Sprite.resourceTable = readTable(4);
                Sprite.plotTypes = readTable(5);
                Sprite.carrierTable = readTable(6)[0];
                barkTable = readTable(7)[0];
                loopCounts = readChunk(8);
                techNodes = readTable(9)[0];
                keepIds = readTable(10)[0];
                short[][] maps = readTable(11);
                tileSheetOf = maps[0];
                overlaySheetOf = maps[1];
                roadTableOf = maps[2];
                roadTables = new byte[][] {readChunk(12)};
                screenData = readTable(13);
                // Every chunk is read before this drops the pack.
                finishLoad();
                GameEngine.clearSheetMarks();
                // Marks the kept sheets and all 28 sounds before steps 2 and 3 load sprites and
                // music.
                for (int i = 0; i < keepIds.length; i++)
                {
                    GameEngine.markSheet(keepIds[i]);
                }
                for (int i = 0; i < 28; i++)
                {
                    Screens.markSound(i);
                }
                break;
            case 2:
                GameEngine.loadSpritesChunk("/5", 70, 0, slice, 10);
                break;
            case 3:
                Screens.loadMusic(slice);
                break;
            default:
                Screens.askQuestion(22, 1);
                break;
        }
    }

    private static void openFrontEnd(int step)
    {
        // Step 0 drops the world, clears every sheet mark and unloads unmarked sheets; the next
        // step opens front-end screen 3 with its music.
        if (step == 0)
        {
            GameEngine.resetWorld();
            GameEngine.clearSheetMarks();
            GameEngine.unloadUnused();
            return;
        }
        GameEngine.clearScreenStack();
        GameEngine.loadTextGroup(0, 6);
        GameEngine.setScreenState(5);
        Screens.loadScreen(3, 1);
        Screens.playMusicForState();
    }

    private static void loadLevel(int step)
    {
        // Level steps: 0 stops sounds and drops the old world, 1 loads the level's text group, 2
        // builds the level, 3 loads its sheets from "/5" (repeating via slice), then startLevel.
        switch (step)
        {
            case 0:
                Screens.stopAllSounds();
                GameEngine.resetWorld();
                break;
            case 1:
                GameEngine.loadTextGroup(0, currentLevel);
                break;
            case 2:
                buildLevel();
                break;
            case 3:
                GameEngine.loadSpritesChunk("/5", 70, 0, slice, 10);
                break;
            default:
                startLevel();
                break;
        }
    }

    private static int next()
    {
        // Every level value after the map planes is read through here in chunk order, so the order
        // of next() calls must follow the chunk layout.
        levelPos += 2;
        return readShort(level, levelPos - 2);
    }

    /**
     * Level chunk: the map grid (u8 columns, u8 rows, then tile, overlay and flag planes), then
     * s16 values: HUD and level settings, the cursor start, static objects, hit boxes, action
     * records, sprites, road links between nodes and scripts.
     */
    private static void buildLevel()
    {
        // loadMapSize has to run first because tileCount sizes the tile planes below.
        loadResource("/6");
        GameEngine.loadMapSize(LEVEL_CHUNK + currentLevel, false);
        // Copied out before finishLoad drops the pack.
        level = readChunk(LEVEL_CHUNK + currentLevel);
        finishLoad();
        int n = tileCount;
        tileIndices = new byte[n];
        tileOverlays = new byte[n];
        tileFlags = new byte[n];
        tileData = new int[n];
        // The three planes start at byte 2, after the u8 column and row counts, each tileCount
        // bytes long.
        System.arraycopy(level, 2, tileIndices, 0, n);
        System.arraycopy(level, 2 + n, tileOverlays, 0, n);
        System.arraycopy(level, 2 + 2 * n, tileFlags, 0, n);
        for (int i = 0; i < n; i++)
        {
            tileData[i] = 0x7fff | 0x7fff << 15;
        }
        // The s16 values start right after the three planes.
        levelPos = 2 + 3 * n;
        for (int i = 0; i < 4; i++)
        {
            // Each HUD slot reads its shown byte then its hidden flag, interleaved.
            hudSlotShown[i] = (byte) next();
            hudNumberHidden[i] = next();
        }
        plotsToFind = next();
        sourcesToFind = next();
        endMarkFrame = next();
        playTicksPerUpdate = next();
        wispsLeft = next();
        canTrade = next() != 0;
        markMode = next();
        for (int i = 0; i < 14; i++)
        {
            typeStatus[i] = (byte) next();
        }
        for (int i = 0; i < 14; i++)
        {
            resourceSeen[i] = (byte) next();
        }
        startX = next();
        startY = next();

        // Starts this level's sheet marks; everything marked down to the end of buildLevel
        // survives unloadUnused.
        GameEngine.clearSheetMarks();
        entityCount = next();
        entityCodes = new short[entityCount];
        entitySheet = new byte[entityCount];
        entityFrame = new byte[entityCount];
        entityGroup = new byte[entityCount];
        entityOffX = new short[entityCount];
        entityOffY = new short[entityCount];
        entityFlags = new byte[entityCount];
        markFlags = new byte[entityCount];
        groupLists = new short[3][entityCount];
        groupSizes = new int[3];
        for (int i = 0; i < entityCount; i++)
        {
            entityCodes[i] = (short) next();
            entitySheet[i] = (byte) next();
            entityFrame[i] = (byte) next();
            entityGroup[i] = (byte) next();
            entityOffX[i] = (short) next();
            entityOffY[i] = (short) next();
            entityFlags[i] = (byte) next();
            if (entitySheet[i] >= 0)
            {
                GameEngine.markSheet(entitySheet[i]);
            }
        }
        // Cull grid of 32-pixel buckets; each object is listed in the bucket of its position.
        bucketCols = (mapCols + 1) / 2;
        // Two 16-pixel columns and four 8-pixel rows per bucket, rounded up: 11 columns and 13
        // rows give 6 by 4 buckets.
        bucketRows = (mapRows + 3) / 4;
        // Counting sort: each bucket's count goes in the slot after it, and the prefix sum turns
        // counts into starts, e.g. counts 2, 0, 3 give starts 0, 2, 2, 5; bucket b then holds
        // bucketObjects[bucketStarts[b]] up to bucketStarts[b + 1].
        bucketStarts = new short[bucketCols * bucketRows + 1];
        bucketObjects = new short[entityCount];
        for (int i = 0; i < entityCount; i++)
        {
            bucketStarts[bucketOf(i) + 1]++;
        }
        for (int c = 1; c < bucketStarts.length; c++)
        {
            bucketStarts[c] += bucketStarts[c - 1];
        }
        int[] filled = new int[bucketStarts.length];
        for (int i = 0; i < entityCount; i++)
        {
            int b = bucketOf(i);
            // filled is a per-bucket cursor, so objects keep their index order within a bucket.
            bucketObjects[bucketStarts[b] + filled[b]++] = (short) i;
        }

        Sprite.initBuffer();
        for (int k = next(); k > 0; k--)
        {
            // Java evaluates arguments left to right, so the five next() calls read the record's
            // values in order.
            Sprite.addBuffer(next(), next(), next(), next(), next());
        }
        Sprite.initRecordPool();
        for (int k = next(); k > 0; k--)
        {
            Sprite.addRecord(next(), next(), next(), next(), next());
        }
        Sprite.initAmounts();
        Sprite.initPool();
        Sprite.resetDefenceState();
        Sprite.resetSelectState();
        Sprite.adjustTables();
        // Per-level economy and lists are made fresh, so nothing carries over from the previous
        // level.
        resources = new short[14];
        reserved = new int[14];
        idMap = new int[600];
        drawQueue = new int[75];
        pendingIds = new short[16];
        pendingShown = 0;
        listItems = new int[20];
        listIds = new int[20];
        listFlags = new byte[20];
        listHeights = new int[20];
        slotGaps = new int[20];
        markTimers = new int[20];
        curSlot = topSlot = bottomSlot = 0;
        drawKey = new int[64];
        drawSheet = new int[64];
        drawFrame = new int[64];
        drawX = new int[64];
        drawY = new int[64];
        saveBuffer = new byte[2048];
        plotsFound = sourcesFound = 0;
        markPending = unlocksChanged = false;
        itemCount = trackedCount = sourceCount = drawCount = saveOffset = 0;
        timeAndStars[0] = 0;
        // The view's sprite is shared with Sprite as its camera.
        Sprite.camera = viewpoint = new Sprite();

        // Sprite records: kind, sheet, x, y, code, then a length and that many definition values.
        int count = next();
        Sprite[] made = new Sprite[count];
        units = new Sprite[count];
        itemList = new Sprite[35];
        trackedList = new Sprite[count];
        effectList = new Sprite[count];
        sourceIndices = new int[count];
        for (int i = 0; i < count; i++)
        {
            int kind = next();
            int sheet = next();
            int x = next();
            int y = next();
            int code = next();
            int[] def = new int[next()];
            for (int j = 0; j < def.length; j++)
            {
                def[j] = next();
            }
            Sprite s = made[i] = new Sprite(kind, def, sheet, x, y, code);
            if (sheet >= 0)
            {
                GameEngine.markSheet(sheet);
            }
            // Road nodes get their index in units as tileIndex, which is also their index in
            // pathTable.
            if ((NODES >> kind & 1) != 0)
            {
                s.tileIndex = unitCount;
                units[unitCount++] = s;
                GameEngine.pushId(Screens.registerEntity(s));
            }
            else if (kind == 18)
            {
                GameEngine.pushId(sourceIndices[sourceCount++] = Screens.registerEntity(s));
            }
            else if ((TRIGGERS >> kind & 1) != 0)
            {
                trackedList[trackedCount++] = s;
                Screens.registerEntity(s);
            }
            else
            {
                if ((POOL >> kind & 1) != 0)
                {
                    Screens.addToList(s);
                }
                else if (kind == 23)
                {
                    effectList[effectCount++] = s;
                }
                // Every sprite outside the node, source and trigger kinds also goes into the
                // sorted draw list, after the pool or effect list.
                Screens.insertSorted(s, 3);
            }
        }

        // Road links, as pairs of node type codes; each route follows the fewest links.
        boolean[] linked = new boolean[unitCount * unitCount];
        // Links hold two node type codes each; the matrix is set both ways, so routes run either
        // way.
        for (int k = next(); k > 0; k--)
        {
            int a = Screens.findNodeByType(next());
            int b = Screens.findNodeByType(next());
            linked[a * unitCount + b] = linked[b * unitCount + a] = true;
        }
        findRoutes(linked);

        scriptGroupCount = next();
        scriptGroupIds = new int[scriptGroupCount];
        groupCounts = new int[scriptGroupCount];
        int scripts = 0;
        for (int g = 0; g < scriptGroupCount; g++)
        {
            scriptGroupIds[g] = next();
            scripts += groupCounts[g] = next();
        }
        scriptKinds = new byte[scripts];
        scriptFlags = new byte[scripts];
        scriptOffsets = new int[scripts + 1];
        scriptPos = new short[scripts];
        scriptCounters = new short[scripts];
        deltaX = new int[scripts];
        deltaY = new int[scripts];
        slotEntities = new Sprite[scripts];
        // Script codes are copied straight from the level bytes, so levelPos has to skip each
        // script's length.
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        for (int i = 0; i < scripts; i++)
        {
            scriptKinds[i] = (byte) next();
            scriptFlags[i] = (byte) next();
            int len = next();
            scriptOffsets[i] = code.size();
            code.write(level, levelPos, len);
            levelPos += len;
        }
        scriptOffsets[scripts] = code.size();
        scriptData = code.toByteArray();
        usedFlags = new byte[16];
        tradeKinds = new byte[16];
        // The level bytes are dropped once every part has been read.
        level = null;

        for (int i = 0; i < count; i++)
        {
            // Runs only after every sprite and route exists; kind 19 sprites then take tileIndex
            // from attrs[6].
            made[i].updateAttributes();
            if (made[i].kind == 19)
            {
                made[i].tileIndex = made[i].attrs[6];
            }
        }
        // The idle pictures of shown plots and finished buildings are baked into the map.
        for (int i = 0; i < unitCount; i++)
        {
            // Road-node kind 6 is skipped; for a plot the plot type is attrs[1], for a building it
            // is entry 9 of its unit type's row.
            Sprite u = units[i];
            if (u.kind == 6)
            {
                continue;
            }
            int plot = u.kind == 2 ? u.attrs[1] : Sprite.unitTypes[u.attrs[1]][9];
            if (u.kind == 2 && u.attrs[0] == 2)
            {
                GameEngine.addObject(u.typeCode, Sprite.plotTypes[plot][0], u.getPlotValue(1) + u.attrs[17], u.posX >> 8, u.posY >> 8);
            }
            else if (u.kind == 5 && u.attrs[0] != 3)
            {
                short[] type = Sprite.unitTypes[u.attrs[1]];
                GameEngine.addObject(u.typeCode, type[10], type[19] + (Sprite.isCombatType(u.attrs[1], false) ? 0 : u.attrs[17]), u.posX >> 8, u.posY >> 8);
            }
            // attrs[16] carries two 16-bit sheet values, low half and high half.
            GameEngine.markPlotSheets(plot, new int[] {u.attrs[16] & 0xffff, u.attrs[16] >>> 16});
        }
        GameEngine.markSheet(tileSheetOf[currentLevel]);
        GameEngine.markSheet(overlaySheetOf[currentLevel]);
        // The first entry of each 9-short stat record and each 3-short carrier record is a sheet
        // id, marked here.
        for (int i = 0; i < Sprite.statTable.length; i += 9)
        {
            GameEngine.markSheet(Sprite.statTable[i]);
        }
        for (int i = 0; i < Sprite.carrierTable.length; i += 3)
        {
            GameEngine.markSheet(Sprite.carrierTable[i]);
        }
        GameEngine.markSheet(CURSOR_SHEET);
        GameEngine.markSheet(30);
        GameEngine.markSheet(48);
        GameEngine.markSheet(53);
        // Frees every sheet not marked for this level.
        GameEngine.unloadUnused();
    }

    private static int bucketOf(int i)
    {
        // Clamps objects outside the map into the edge buckets; Java's division truncates toward
        // zero, so x = -5 gives bucket column 0 and x = 100 gives 3.
        int bx = Math.min(Math.max(entityOffX[i] / 32, 0), bucketCols - 1);
        int by = Math.min(Math.max(entityOffY[i] / 32, 0), bucketRows - 1);
        return bx + by * bucketCols;
    }

    // pathTable[from * n + to]: state byte, then the nodes of the route from "from" to "to".
    private static void findRoutes(boolean[] linked)
    {
        // One breadth-first search per start node; each step tests all n nodes, so the build takes
        // about n cubed steps.
        int n = unitCount;
        pathTable = new byte[n * n][];
        int[] parent = new int[n];
        int[] queue = new int[n];
        for (int from = 0; from < n; from++)
        {
            for (int i = 0; i < n; i++)
            {
                parent[i] = -1;
            }
            // The start is its own parent, which marks it seen and ends the walk back.
            parent[from] = from;
            queue[0] = from;
            for (int head = 0, tail = 1; head < tail; head++)
            {
                for (int b = 0; b < n; b++)
                {
                    if (linked[queue[head] * n + b] && parent[b] < 0)
                    {
                        parent[b] = queue[head];
                        queue[tail++] = b;
                    }
                }
            }
            for (int to = 0; to < n; to++)
            {
                // len counts the route's nodes by walking parents back to the start; a node that
                // cannot be reached gets only itself, the same form as a route from a node to
                // itself.
                int len = 1;
                for (int v = to; v != from && parent[v] >= 0; v = parent[v])
                {
                    len++;
                }
                byte[] route = new byte[len + 1];
                for (int v = to, k = len; k > 0; v = parent[v], k--)
                {
                    // Fills from the end: with links 0-1 and 1-2, the route from 0 to 2 is the
                    // bytes 0, 0, 1, 2, whose first byte is the state byte, still 0.
                    route[k] = (byte) v;
                }
                pathTable[from * n + to] = route;
            }
        }
    }

    private static void startLevel()
    {
        // The overlay sprite and cursor are made fresh for each level; the start position is given
        // in 8.8 fixed point.
        Sprite.constructionOverlay = new Sprite(30, 0, 0, 0);
        cursorSprite = new Sprite(1, null, CURSOR_SHEET, 0, 0, 0);
        GameEngine.setPlayerPos(startX << 8, startY << 8);
        // The view is placed before the back buffer is made, and the -1 cells below match no real
        // cell.
        followCursor();
        GameEngine.createBackBuffer(144, 120, 0);
        lastCellX = lastCellY = -1;
        levelPhase = 0;
        countdownEntity = -1;
        popupTimer = -1;
        dialogTextId = -1;
        dialogOpen = 0;
        // Entering state 8 starts play with a full redraw.
        GameEngine.setScreenState(8);
        repaintAll();
    }

    // Keeps the map cursor in view, within the map.
    private static void followCursor()
    {
        // Centres the cursor at 64, 53 of a 128 by 106 view, clamped to the map: with 20 columns
        // the view's x runs 0 to 192, so a cursor at x 300 gives 192 and one at x 40 gives 0.
        int x = Math.max(0, Math.min((cursorSprite.posX >> 8) - 64, mapCols * 16 - 128));
        int y = Math.max(0, Math.min((cursorSprite.posY >> 8) - 53, mapRows * 8 - 106));
        viewpoint.posX = -(x << 8);
        viewpoint.posY = -(y << 8);
    }

    private static void updatePlay()
    {
        // A frame's order: scripts, then story text, then the world, then the keys on the map,
        // then the view and the won-level countdown.
        frameCounter++;
        boolean camera = false;
        for (int id = 0; id < scriptKinds.length; id++)
        {
            // A running kind 1 script makes this frame a camera frame.
            camera |= (scriptFlags[id] & 4) != 0 && scriptKinds[id] == 1;
        }
        // Setting the phase before the scripts step lets them see the phase this frame starts in.
        setPhase(camera);
        for (int id = 0; id < scriptKinds.length; id++)
        {
            // A script whose step returns true is stopped here.
            if ((scriptFlags[id] & 4) != 0 && GameEngine.stepScript(id))
            {
                GameEngine.stopScript(id);
            }
        }
        // Story text: queued texts open in turn, FIRE turns the page and closes the last one.
        // pageCount is the text's line count plus one.
        boolean fire = isPressed(5);
        // A queued text opens only when none is open, so texts show one at a time.
        if (dialogTextId < 0 && pendingShown < pendingCount)
        {
            GameEngine.openDialog(pendingShown++, 0);
            dialogPage = 0;
        }
        else if (dialogTextId >= 0 && fire)
        {
            // FIRE is spent on turning the page, so it does not also act on the map.
            fire = false;
            if (++dialogPage * rowsPerPage >= pageCount - 1)
            {
                dialogTextId = -1;
                dialogOpen = 0;
                if (pendingShown >= pendingCount)
                {
                    // The queue is cleared only after its last text closes.
                    GameEngine.clearDialogQueue();
                    pendingShown = 0;
                }
            }
        }
        // Set again after the dialog change, so a text that opened or closed counts this frame.
        setPhase(camera);
        actionTaken = false;
        // The world waits while a camera script runs, a story text is open or a won level counts down.
        if (GameEngine.isIdleState())
        {
            Screens.updateWorld();
        }
        // Checked again because the world step can leave the idle state.
        if (GameEngine.isIdleState())
        {
            // Target -1 spawns a wisp at the cursor, a positive target is passed to handleKey, and
            // 0 does nothing.
            int target = cursorSprite.getTargetType();
            if (fire && !actionTaken)
            {
                if (target == -1)
                {
                    Sprite.spawnWispAt(cursorSprite.posX, cursorSprite.posY);
                }
                else if (target > 0)
                {
                    Screens.handleKey(target);
                }
            }
            else if (isPressed(19))
            {
                Screens.handleKey(6);
            }
            else if (isPressed(18))
            {
                Screens.handleKey(10);
            }
            else if (Screens.updateUnlocks())
            {
                Screens.handleKey(12);
            }
            else if (markPending)
            {
                Screens.handleKey(10);
            }
            else if (!infoShown && (saveBits & 1) == 0)
            {
                infoShown = Screens.handleKey(13);
            }
        }
        if (infoShown && (saveBits & 1) != 0 && screenState == 8)
        {
            infoShown = false;
            Screens.saveGame();
        }
        if (levelPhase != 1)
        {
            followCursor();
        }
        // The countdown drops by 142 ms per frame; 2000 ms take 15 frames.
        if (levelPhase == 4 && (timer -= FRAME_MS) <= 0)
        {
            endLevel();
        }
    }

    // Camera script, then story text, set the phase; a won level keeps its own.
    private static void setPhase(boolean camera)
    {
        // Camera scripts come before text; once a level is won, its phase no longer changes here.
        if (levelPhase != 4)
        {
            levelPhase = camera ? 1 : dialogTextId >= 0 ? 2 : 0;
        }
    }

    // Records a won level, unlocks the next and shows the result.
    private static void endLevel()
    {
        // A lower tier is better, so the best tier is kept only when this one beats it.
        int won = currentLevel;
        int tier = GameEngine.getTier(levelScore);
        if (tier < GameEngine.getBestTier(won))
        {
            GameEngine.setBestTier(won, tier);
        }
        GameEngine.setTimesWon(won, GameEngine.getTimesWon(won) + 1);
        // Tier 0 gives 2 in timeAndStars[1].
        timeAndStars[1] = 2 - tier;
        // Opens the next level, up to level 5; currentLevel moves on even after the last level,
        // reaching 6.
        if (won < 5 && won + 1 > maxUnlocked)
        {
            maxUnlocked = won + 1;
            hasMaxLevel = false;
        }
        currentLevel = won + 1;
        wonLevel = won;
        // Saves before the text group switches and result screen 5 opens.
        Screens.saveGame();
        GameEngine.loadTextGroup(0, 6);
        GameEngine.setScreenState(5);
        Screens.loadScreen(5, 1);
        Screens.playMusicForState();
    }

    // Keys of the trade, objective and upgrade screens over the game.
    private static void updateGameMenu()
    {
        // Up or left gives -1, down or right +1; nothing moves while holdTimer runs.
        int dir = isPressed(3) || isPressed(1) ? -1 : isPressed(4) || isPressed(2) ? 1 : 0;
        if (dir == 0 || holdTimer > 0)
        {
            return;
        }
        if (screenId == 7)
        {
            if (tradeStep == 2)
            {
                int most = resources[tradeTo] / Screens.getExchangeRate(tradeFrom, tradeTo);
                tradeAmount = Math.max(0, Math.min(most, tradeAmount + dir));
            }
            else if (isPressed(3) || isPressed(4))
            {
                // Keys 3 and 4 step the slot by one; keys 1 and 2 move it with regard to how many
                // owned slots come before it.
                hoveredSlot = Screens.advanceIndex(hoveredSlot, dir, 1);
            }
            else
            {
                hoveredSlot = Screens.computeNextIndex(hoveredSlot, Screens.countOwnedBefore(hoveredSlot), dir);
            }
            dirtyFlags |= 8;
        }
        else if (screenId == 10 && listCount > 0)
        {
            // The list is drawn newest at the top, so the direction is reversed to move the focus
            // the way the key points.
            int next = Screens.findSelectable(curSlot, -dir);
            if (next != -1)
            {
                Screens.layoutItems(next);
                dirtyFlags |= 8;
            }
        }
        else if (screenId == 11)
        {
            // Passes the focused node's four entries after its type to selectItem.
            for (int k = 1; k <= 4; k++)
            {
                Screens.selectItem(k, focusNode * 6 + 1 + k);
            }
        }
    }

    // Paint.

    private static void draw()
    {
        // Clips to the whole frame, as earlier frames may have left a narrower clip.
        graphics.setClip(0, 0, 128, 160);
        if (screenState <= 4)
        {
            Screens.clearScreen();
            // The progress bar needs the loaded texts and sheet 4.
            if (texts != null && sheets[4] != null)
            {
                GameEngine.drawProgressBar(0, 40);
            }
        }
        else if (screenState == 6)
        {
            // The question screen is drawn only on a full redraw; later frames keep it in the
            // frame image.
            if (fullRepaint != 0)
            {
                Screens.drawFramedBox(0, 44, 128, 72, 0);
                Screens.drawFramedBox(0, 142, 128, 18, 0);
                GameEngine.setTextColor(4, 2);
                GameEngine.drawTextClipped(4, texts[questionId], 64, 80, 3, 116, -1);
                Screens.drawSoftKeyLabels(29, 28, 157, false);
            }
        }
        else if (screenState == 8)
        {
            GameEngine.updateCamera();
            Screens.drawWorld();
            if (dialogTextId >= 0)
            {
                Screens.drawFramedBox(0, 94, 128, 36, 0);
                GameEngine.setTextColor(4, 1);
                // Lays out the open text, then draws rowsPerPage lines from line dialogPage *
                // rowsPerPage.
                GameEngine.layoutText(4, textChunks[dialogTextId + currentSub], 20, 120);
                sheets[4].drawText(4, 97, dialogPage * rowsPerPage, rowsPerPage);
            }
            Screens.drawHud();
        }
        else if (screenId == 15)
        {
            GameEngine.drawMenuScreen();
        }
        else if (screenState == 5)
        {
            // On the front end, a change to the list or cursor bits makes the whole screen redraw.
            if ((dirtyFlags & 24) != 0)
            {
                fullRepaint = -1;
            }
            boolean full = fullRepaint != 0;
            Screens.updateScreen(90);
            if (full)
            {
                drawFrontEndExtras();
            }
        }
        else
        {
            drawGameMenu();
        }
        // The HUD clears its own bits, and may set the header's again for the next frame.
        dirtyFlags &= screenState == 8 ? ~24 : 0;
        // Play keeps the other bits, such as the HUD's, for the next frame; every other state
        // clears them all.
        fullRepaint = 0;
    }

    /**
     * Draws what front-end screens add to their list on a full redraw: screen 2 lines of text 10
     * pixels apart, screen 1 star rows for levels 0 to maxUnlocked, screen 5 the score and stars
     * of the won level, and screen 16 text 55.
     */
    private static void drawFrontEndExtras()
    {
        Screens.drawMenuTitle(64, 24);
        GameEngine.setTextColor(4, 0);
        if (screenId == 2)
        {
            for (int i = aboutFirst; i < aboutEnd; i++)
            {
                GameEngine.drawTextClipped(4, textChunks[i], 64, 36 + (i - aboutFirst) * 10, 17, -1, -1);
            }
        }
        else if (screenId == 1)
        {
            for (int i = 0; i <= maxUnlocked; i++)
            {
                drawTier(i, 106, 65 + i * 10);
            }
        }
        else if (screenId == 5)
        {
            GameEngine.beginWrite(texts[53]);
            GameEngine.replacePlaceholder('^', levelScore);
            GameEngine.drawTextClipped(4, outBuffer, 64, 50, 17, -1, -1);
            drawTier(wonLevel, 64, 68);
        }
        else if (screenId == 16)
        {
            GameEngine.drawTextClipped(4, texts[55], 64, 40, 17, 120, -1);
        }
    }

    // Marks of a level's record: one per level won count and tier (0 best) as stars.
    private static void drawTier(int lvl, int x, int y)
    {
        // Draws nothing for a level never won; best tier 1 draws 2 stars at x and x + 8.
        if (GameEngine.getTimesWon(lvl) > 0)
        {
            for (int s = 0; s < 3 - GameEngine.getBestTier(lvl); s++)
            {
                sheets[62].drawFrame(2, x + s * 8, y, 0);
            }
        }
    }

    /**
     * Draws the in-game menu screens: 6, 9, 12 and 13 over the title picture, the others in a
     * framed box with title and soft key labels that is redrawn on a full repaint, and on every
     * frame for screen 10.
     */
    private static void drawGameMenu()
    {
        boolean full = dirtyFlags != 0;
        int id = screenId;
        if (id == 6 || id == 9 || id == 12 || id == 13)
        {
            GameEngine.drawTitleScreen();
            // Without a full redraw only the title picture is redrawn.
            if (!full)
            {
                return;
            }
            GameEngine.setTextColor(4, 0);
            Sprite selected = GameEngine.getEntity(Sprite.targetIndex);
            if (id == 9 && selected != null)
            {
                // Screen 9 names the selected entity by texts[62 + its attrs[1]].
                GameEngine.drawTextClipped(4, texts[62 + selected.attrs[1]], 64, 36, 17, -1, -1);
            }
            else if (id == 12)
            {
                Screens.drawIcon(announcedType, 64, 42);
                GameEngine.drawTextClipped(4, texts[62 + announcedType], 64, 54, 17, -1, -1);
            }
            else if (id == 13)
            {
                GameEngine.drawTextClipped(4, texts[54], 64, 32, 17, 120, -1);
            }
            return;
        }
        if (full || id == 10)
        {
            Screens.drawFramedBox(0, 0, 128, 160, 0);
            Screens.drawMenuTitle(64, 14);
            Screens.drawSoftKeyLabels(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1], 157, false);
        }
        GameEngine.setTextColor(4, 0);
        if (id == 7)
        {
            Screens.drawOwnedList(0, 30);
            if (full)
            {
                GameEngine.drawTextClipped(4, texts[49 + tradeStep], 64, 96, 17, -1, -1);
                if (tradeStep == 2)
                {
                    // Shows "amount/cost": 3 at a rate of 4 reads "3/12".
                    GameEngine.beginWrite(null);
                    GameEngine.appendInt(tradeAmount);
                    GameEngine.appendChar('/');
                    GameEngine.appendInt(tradeAmount * Screens.getExchangeRate(tradeFrom, tradeTo));
                    GameEngine.drawTextClipped(4, outBuffer, 64, 108, 17, -1, -1);
                }
            }
            Screens.drawProgressPanel(0, 0);
        }
        else if (id == 8)
        {
            Screens.drawItemColumn(14, 20, 20, 124, 5, 0, null);
            if ((dirtyFlags & 24) != 0)
            {
                // selectedIndex counts from 1, so type 0 is row 1.
                int type = selectedIndex - 1;
                Screens.drawFramedBox(30, 24, 96, 116, 0);
                GameEngine.setTextColor(4, 2);
                GameEngine.drawTextClipped(4, texts[62 + type], 78, 30, 17, 90, -1);
                Screens.drawPriceList(78, 66, Sprite.unitTypes[type], 0, 0, null, Sprite.unitTypes[type], 0, -1);
                if (!Sprite.allPrereqsBuilt(type))
                {
                    GameEngine.beginWrite(texts[52]);
                    // typeListed is cleared before collectPrereqs, so each missing prerequisite is
                    // written once.
                    for (int i = 0; i < 14; i++)
                    {
                        Sprite.typeListed[i] = 0;
                    }
                    Sprite.collectPrereqs(type);
                    GameEngine.setTextColor(4, 3);
                    GameEngine.drawTextClipped(4, outBuffer, 78, 90, 17, 90, -1);
                }
            }
        }
        else if (id == 10)
        {
            drawObjectives();
        }
        else if (id == 11)
        {
            Screens.drawTechNode(0, 64, 40, 24, 0, 0);
            if ((dirtyFlags & 24) != 0)
            {
                // The type is the node's first entry, the same one updateGameMenu reads.
                int type = techNodes[focusNode * 6];
                Screens.drawFramedBox(0, 96, 128, 46, 0);
                GameEngine.setTextColor(4, 2);
                GameEngine.drawTextClipped(4, texts[62 + type], 64, 100, 17, -1, -1);
                Screens.drawPriceList(64, 126, Sprite.unitTypes[type], 0, 0, null, Sprite.unitTypes[type], 0, -1);
            }
        }
    }

    // Objectives from the newest (top) down; done ones carry a check mark, the focus a frame.
    private static void drawObjectives()
    {
        // Each entry takes its height plus 4 pixels, starting at y 24.
        int y = 24;
        for (int i = topSlot; i >= bottomSlot; i--)
        {
            int h = listHeights[i];
            if (i == curSlot)
            {
                graphics.setColor(0xfec612);
                graphics.fillRect(4, y - 1, 120, h + 2);
            }
            // A fresh check mark blinks while its timer runs, shown only on frames whose
            // frameCount has bit value 2 clear, so two frames on and two off.
            if (Screens.isDone(i) && (markTimers[i] == 0 || (frameCount & 2) == 0))
            {
                sheets[62].drawFrame(2, 12, y + h / 2, 0);
            }
            if (markTimers[i] > 0)
            {
                // The timer runs down once per draw, so how long a mark blinks depends on how
                // often this screen is drawn.
                markTimers[i]--;
            }
            GameEngine.setTextColor(4, 0);
            GameEngine.drawTextClipped(4, textChunks[listIds[i]], 24, y + h / 2, 6, 98, -1);
            y += h + 4;
        }
    }
}
