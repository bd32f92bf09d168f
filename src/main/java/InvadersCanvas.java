/*
 * Runs a shoot-'em-up in which rows of invaders march down toward the player's ship, all on one
 * full-screen MIDP canvas. The canvas's own thread loads every image, then calls updateGame
 * roughly fifteen times a second. updateGame advances an integer state machine covering the title
 * menu, options, high scores, help pages, name entry, pause and play, and ends each tick by asking
 * GameUtils to refresh the screen so paint draws the current state. Every moving object is an
 * int[12] row in one of four fixed pools, placed in fixed point with ten fraction bits;
 * updateSprites and drawSprite handle each row by the type code in its field 6. Screen changes
 * pass through a black curtain that closes and reopens (slideSpeed, slideOffset), and the switch
 * to nextState is made while it is shut. Settings, the high-score table, the running game and its
 * bunkers persist in records 1 to 4 of the Invaders record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static, so every instance shares one game. The constructor and run fill them, and
 * the Runnable side is the game loop.
 */
final class InvadersCanvas extends Canvas implements Runnable {

    /**
     * The owning MIDlet, used for the version property, platformRequest, destroyApp and
     * GameUtils.vibrate.
     */
    private static main midlet;
    /**
     * Created in run before the loop starts; the five MIDI tracks are registered on it there.
     */
    private SoundPlayer sound;

    /**
     * Scratch coordinates shared by paint and several updateGame cases; in states 20 and 21 textY
     * briefly holds a pixel width instead of a coordinate.
     */
    private static int textY;
    private static int textX;
    /**
     * Selected entry of whichever menu the state shows: main menu items 0 to 5, pause items 0, 2,
     * 3 and 4, options items 0 and 2, help items 0 to 2. buildMenu also accepts -1 and 6.
     */
    private static int menuIndex = 1;
    /**
     * Texts read from /LANG0.JUTF. Many are addressed from the end of the array, so the count and
     * order in that file fix their meaning. Entries 28, 34 and 35 are set to null once used.
     */
    private static String[] strings;
    /**
     * run loops only while this still refers to its own thread. Setting it to null, or starting
     * another thread, stops the loop after its current tick.
     */
    private static Thread gameThread;
    /**
     * Set by keyPressed and cleared by keyReleased. Handlers call keyReleased(0) after acting, so
     * one press acts once; UP and DOWN in name entry are left set so that holding them repeats.
     */
    private static int gameAction;
    /**
     * Current state code; updateGame and paint both switch on it. Values 200 to 211 are in-game
     * states, 250 and 251 overlay a running game, and the rest are loading, menu and text screens.
     */
    private static int state;
    private static int rawKey;
    /**
     * Scroll of the background and stars per tick, in fixed point. run sets it to 468 rounded up
     * to a multiple of 512: 468 % 512 = 468, so 468 + 44 = 512, half a pixel per tick.
     */
    private static int scrollStep;
    /**
     * Background scroll position, kept between 0 and 320 px (327680 in fixed point) by
     * scrollBackground.
     */
    private static int scrollOffset = 0;
    /**
     * Saved to record 1 together with vibrationOn, sfxOn and savedSetting when the options page is
     * left, and read back in run.
     */
    private static boolean musicOn = false;
    private static boolean sfxOn = true;
    private static boolean vibrationOn = true;
    private static int savedSetting = 0;

    /**
     * Loaded in the constructor. smallFont sets the menu text metrics and the number of high-score
     * rows; largeFont draws the HUD score and the scrolling texts.
     */
    private static BitmapFont smallFont;
    private static BitmapFont largeFont;
    /**
     * Three colours blended in run from strings[34] and strings[35]: index 2 uses blend amount 0,
     * index 1 uses 85 and index 0 uses 170. The beams, the boss laser and the pause bar are drawn
     * with them.
     */
    private static int[] gradientColors = new int[3];
    /**
     * Paired with sinTable. Both hold 35 fixed-point values, and the entries at one index form an
     * (x, y) pair. Callers shift them down and use them as bullet and debris velocities and as
     * orbit offsets for orb satellites.
     */
    private static int[] cosTable = {0, -7168, -12288, -18432, -23552, -27648, -30720, -32768, -34816, -34816, -33792,
            -32768, -29696, -25600, -21504, -16384, -11264, -5120, 2048, 8192, 13312, 19456, 23552, 27648, 30720, 32768,
            33792, 33792, 32768, 30720, 27648, 23552, 18432, 13312, 8192};
    private static int[] sinTable = {-34816, -33792, -32768, -29696, -26624, -22528, -17408, -12288, -6144, 1024, 7168,
            12288, 18432, 22528, 26624, 29696, 32768, 33792, 33792, 32768, 30720, 27648, 24576, 19456, 14336, 9216,
            3072, -4096, -10240, -15360, -20480, -25600, -28672, -31744, -33792};
    /**
     * Pixel sizes of the player ship image, sprites[9]. They are used for clamping, hit boxes and
     * the HUD life icons.
     */
    private static int shipHeight;
    private static int shipWidth;
    /**
     * Largest invader image (sprites 2 to 7) plus one pixel, in pixels. This is the spacing of the
     * invader grid and the unit for many speeds.
     */
    private static int cellHeight;
    private static int cellWidth;
    /**
     * Bunker block size from sprites[10], already shifted into fixed point.
     */
    private static int blockHeight;
    private static int blockWidth;
    /**
     * Ship size in fixed point, used to scatter explosions over the ship and for its hit box.
     */
    private static int shipFixedWidth;
    private static int shipFixedHeight;
    /**
     * Height in pixels of the HUD strip at the bottom: the taller of largeFont and the ship icon,
     * plus 2. Game sprites are clipped above it.
     */
    private static int hudHeight;
    /**
     * drawHud sets all three flags before testing them, so every call redraws the whole HUD
     * whatever other code sets them to.
     */
    private static boolean hudDirty = true;
    private static boolean livesDirty = true;
    private static boolean energyDirty = true;
    /**
     * Main pool of 70 rows: invaders, bunkers, bosses, pickups, explosions, letters, and menu and
     * text sprites. A value below zero in field 0 marks a free row, and field 6 holds the type.
     */
    private static int[][] spriteList = new int[70][12];
    /**
     * Player bullets (211), orb satellites (220), muzzle flashes and the beam sprites 215 and 216.
     */
    private static int[][] effectSprites = new int[10][12];
    /**
     * Enemy shots only (types 210 and 213). With eight rows, at most eight shots can be in flight
     * at once.
     */
    private static int[][] enemySprites = new int[8][12];
    /**
     * Player fields: [0] visibility (0 hidden, 1 normal, above 1 a blinking immunity countdown),
     * [1] image, [2] and [3] centre in fixed point, [7] weapon level 1 to 5, [8] energy 0 to 10,
     * [9] fire cooldown in ticks.
     */
    private static int[] playerState = new int[12];
    /**
     * Background stars (type 227). They are updated with the other pools but drawn before
     * everything else.
     */
    private static int[][] starSprites = new int[38][12];
    /**
     * Images loaded in run. Slot 0 is drawn beside the loading bar and slot 1 is the current
     * background; slots 2 to 46 come from /global. Several draws address the last six by
     * sprites.length minus an offset.
     */
    private static Image[] sprites = new Image[47];

    /**
     * Ticks per second. frameTime = 1000 / 15 = 66 ms per tick and slideStep = 320 / 15 = 21 px,
     * so the curtain needs 8 ticks to close (8 × 21 = 168 > 160). Many timers are multiples of it.
     */
    private static int animDelay = 15;
    private static int frameTime = 1000 / animDelay;
    private static int slideStep = 320 / animDelay;
    /**
     * Handles returned by SoundPlayer.register in run. They are passed to play with a loop count
     * of -1 or 1.
     */
    private static int musicMenu;
    private static int musicGame;
    private static int musicWaveCleared;
    private static int musicDeath;
    private static int musicBoss;
    /**
     * Playback volume; run lowers it to 30 before any music starts.
     */
    private static int volume = 100;

    /**
     * charCursor, selectedCode and textBaseX are scratch values that name entry and paint reuse
     * for characters and coordinates.
     */
    private static int charCursor;
    private static int selectedCode;
    private static int textBaseX;
    /**
     * Multi-use: the count of loaded images during loading, the state to resume after pause or
     * credits, the top of help text in pixels, and the edited position during name entry.
     */
    private static int cursorPos;
    /**
     * Index into the name alphabet during name entry. On text pages, paint stores the text bottom
     * in pixels here.
     */
    private static int charIndex;
    /**
     * Step that the next resolveNextState call is told it came from. During loading it is the
     * divisor of the progress bar.
     */
    private static int returnState;
    /**
     * Curtain half-height in pixels, from 0 to 160. slideSpeed is positive while closing, negative
     * while opening and 0 when idle.
     */
    private static int slideOffset;
    private static int slideSpeed;
    /**
     * Parallel vectors of names and Integer scores, best first. They are loaded when needed and
     * dropped again after use.
     */
    private static Vector highScoreNames;
    private static Vector highScores;
    /**
     * Seven editable characters for name entry, kept from one game to the next.
     */
    private static StringBuffer nameBuffer;
    private static int score = 0;
    /**
     * Integer.MIN_VALUE means there is no game to continue, which hides main menu item 0. -1 marks
     * an ended game, so saveGame empties the saved game.
     */
    private static int lives = Integer.MIN_VALUE;
    /**
     * Zero-based level. level / 4 picks the map block and background; level % 4 sets the starting
     * height and the march pace.
     */
    private static int level = -1;
    /**
     * paint rewraps text only when the string reference changes, so each page is wrapped once.
     */
    private static String lastText;
    private static String[] wrappedLines;
    private static String creditsText =
            "C2006%EXAMPLE GAMES%DEVELOPED BY%WWW.STUDIO.EXAMPLE%PRESS FIRE%";
    /**
     * Credits lines wrapped to 235 px in the constructor and drawn by state 251.
     */
    private static String[] creditLines;
    /**
     * Invader grid read by loadMap, row after row. Bytes 1 to 3 place invader kinds and any other
     * value leaves the cell empty. initLevel drops the array after use.
     */
    private static byte[] levelMap;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Ticks since start, used for blinking and for every-nth-tick actions. It is reset to 0 on a
     * hit so that state 205 can time the death.
     */
    private static int frameCounter;
    /**
     * Target of the current transition; the curtain and resolveNextState move state to it.
     */
    private static int nextState;
    /**
     * Horizontal step of each invader row in fixed point. Its sign is the row's direction, and it
     * flips on each drop.
     */
    private static int[] rowSteps;
    /**
     * marchRowStart is mapHeight - 1 + (3 - level % 4).
     */
    private static int marchRowStart;
    private static int marchRow;
    private static int waveState;

    /**
     * Loads the texts and both fonts and registers the three digit codes that handleDigitCodes
     * matches. Both fonts must load: a failure is ignored here, and wrapText below would then be
     * called on null.
     */
    public InvadersCanvas(main parent) {
        setFullScreenMode(true);
        GameUtils.setCanvas(this);
        midlet = parent;
        loadStrings(0);
        GameUtils.setSeparatorTokens("06255,35433,25933", ',');
        try {
            smallFont = BitmapFont.load("/fonts2.sgp");
            largeFont = BitmapFont.load("/fonts1.sgp");
        } catch (IOException e) {
        }
        String version;
        // When the MIDlet-Version property exists, it replaces the first "1.0" in the last text.
        if ((version = midlet.getAppProperty("MIDlet-Version")) != null) {
            strings[strings.length - 1] = GameUtils.replaceFirst(strings[strings.length - 1], "1.0", version);
        }
        creditLines = largeFont.wrapText(creditsText, 235);
        strings[28] = null;
        // Seven characters, matching the seven-"W" width that paint uses to centre the name.
        nameBuffer = new StringBuffer("AAAAAAA");
    }

    /**
     * Called from hideNotify. Only in plain play (state 200) does it fake raw key -7, which
     * openPauseMenu turns into the pause menu on the next tick; boss, death and other states are
     * not paused this way.
     */
    public static void pauseGame() {
        if (state == 200) {
            rawKey = -7;
        }
    }

    /**
     * Closes all players and clears gameThread, so run leaves its loop after the current tick.
     */
    public final void shutdown() {
        sound.closeAll();
        gameThread = null;
    }

    protected final void hideNotify() {
        pauseGame();
    }

    /**
     * Raw key -7 opens the pause overlay. The current state is kept in cursorPos for resuming, and
     * the key is consumed so it does not also fire. Returns true so the caller skips the rest of
     * the tick.
     */
    private boolean openPauseMenu(int keyCode) {
        if (keyCode == -7) {
            cursorPos = state;
            menuIndex = 0;
            state = 250;
            keyReleased(0);
            return true;
        }
        return false;
    }

    /**
     * Starts a loop only when none is registered; after shutdown, a new call starts a fresh
     * thread.
     */
    public final void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Reads an int count followed by that many UTF strings. Any failure leaves strings null or
     * partly filled. In finally, close may be called on a null stream; its own catch absorbs that.
     */
    private void loadStrings(int lang) {
        strings = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream(
                    new StringBuffer().append("/LANG").append(0).append(".JUTF").toString()));
            strings = new String[dis.readInt()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = dis.readUTF();
            }
        } catch (Exception ignored) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens or creates the store. On first creation it adds four empty records so that ids 1 to 4
     * exist for setRecord, and writes a default table of 160 / font height entries (10 for a 16 px
     * font). Returns null on failure; callers must close what they get.
     */
    private static RecordStore openRecordStore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Invaders", true);
            if (rs.getNumRecords() < 1) {
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                int maxScores = 160 / smallFont.getMaxHeight();
                highScoreNames = new Vector();
                highScores = new Vector();
                for (int i = 0; i < maxScores; ++i) {
                    highScoreNames.addElement(new String(strings[21]));
                    highScores.addElement(new Integer(0));
                }
                // saveHighScores opens the store again and closes it once; the record store's open
                // count keeps this caller's handle open.
                saveHighScores(highScoreNames, highScores);
            }
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception fe) {
            }
            rs = null;
        }
        return rs;
    }

    /**
     * Restores level, lives, score and weapon level from record 3. An emptied record has no data,
     * so getRecord returns null and the method returns false without changing anything. A
     * malformed record sets the ended-game values instead.
     */
    private static boolean loadGame() {
        RecordStore rs = null;
        boolean result = false;
        if ((rs = openRecordStore()) != null) {
            try {
                byte[] buffer = null;
                if ((buffer = rs.getRecord(3)) != null) {
                    DataInputStream dis;
                    level = (dis = new DataInputStream(new ByteArrayInputStream(buffer))).readInt();
                    lives = dis.readInt();
                    score = dis.readInt();
                    playerState[7] = dis.readInt();
                    // Preselects Continue on the main menu.
                    menuIndex = 0;
                    dis.close();
                    result = true;
                }
            } catch (Exception e) {
                level = -1;
                lives = -1;
                score = 0;
                result = false;
            } finally {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Writes record 3 (level, lives, score, weapon) and record 4 (every bunker) so that Continue
     * can rebuild the level start. Called when a level starts, when the game is left through the
     * pause menu, and after a game ends.
     */
    private static void saveGame() {
        RecordStore rs = null;
        if ((rs = openRecordStore()) != null) {
            try {
                // Only a running game (lives >= 0) is stored. After game over or name entry, lives
                // is below 0 and both records are emptied; the host refuses null data, so an empty
                // array is written.
                if (lives >= 0) {
                    ByteArrayOutputStream baos;
                    DataOutputStream dos = new DataOutputStream(baos = new ByteArrayOutputStream());
                    dos.writeInt(level);
                    dos.writeInt(lives);
                    dos.writeInt(score);
                    dos.writeInt(playerState[7]);
                    dos.close();
                    byte[] buffer = baos.toByteArray();
                    rs.setRecord(3, buffer, 0, buffer.length);
                    int i = 0;
                    // Record 4 holds a count followed by four ints per bunker, 16 bytes each. The
                    // 15 blocks that initLevel builds need 15 × 16 + 4 = 244 bytes, the starting
                    // capacity computed here.
                    int size = GameUtils.countType(spriteList, 204);
                    baos = new ByteArrayOutputStream((size << 2 << 2) + 4);
                    dos = new DataOutputStream(baos);
                    dos.writeInt(size);
                    // indexOfFrom returns the next row of type 204 at or after i, or a negative
                    // value when none remain; i++ moves past the row just written.
                    while ((i = GameUtils.indexOfFrom(spriteList, i, 204)) >= 0) {
                        int[] sprite = spriteList[i++];
                        dos.writeInt(sprite[1]);
                        dos.writeInt(sprite[2]);
                        dos.writeInt(sprite[3]);
                        dos.writeInt(sprite[7]);
                    }
                    buffer = baos.toByteArray();
                    rs.setRecord(4, buffer, 0, buffer.length);
                } else {
                    rs.setRecord(3, new byte[0], 0, 0);
                    rs.setRecord(4, new byte[0], 0, 0);
                }
            } catch (Exception e) {
                // If writing fails, both records are cleared, and any error from that is ignored
                // as well.
                try {
                    rs.setRecord(3, null, 0, 0);
                    rs.setRecord(4, null, 0, 0);
                } catch (Exception fe) {
                }
            } finally {
                try {
                    rs.closeRecordStore();
                } catch (Exception fe) {
                }
            }
        }
    }

    /**
     * Writes name and score pairs to record 2, at most 160 / font height pairs even when the
     * vectors are longer, so entries pushed past the table's end are dropped. Null or empty names
     * clear the record.
     */
    private static void saveHighScores(Vector names, Vector scores) {
        RecordStore rs = openRecordStore();
        try {
            if (names == null || names.size() <= 0) {
                rs.setRecord(2, null, 0, 0);
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                int max = 160 / smallFont.getMaxHeight();
                for (int count = Math.min(max, names.size()), i = 0; i < count; ++i) {
                    dos.writeUTF((String) names.elementAt(i));
                    dos.writeInt(((Integer) scores.elementAt(i)).intValue());
                }
                dos.close();
                byte[] buffer = baos.toByteArray();
                rs.setRecord(2, buffer, 0, buffer.length);
            }
        } catch (Exception e) {
            try {
                rs.setRecord(2, null, 0, 0);
            } catch (Exception fe) {
            }
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception fe) {
            }
        }
    }

    /**
     * Replaces both vectors with the pairs in record 2. If the record is empty or unreadable, any
     * existing vectors are kept; fresh empty ones are made only when either is null.
     */
    private static void loadHighScores() {
        RecordStore rs = null;
        if ((rs = openRecordStore()) != null) {
            try {
                byte[] buffer = null;
                if ((buffer = rs.getRecord(2)) != null) {
                    if (highScoreNames != null) {
                        highScoreNames.removeAllElements();
                    }
                    if (highScores != null) {
                        highScores.removeAllElements();
                    }
                    highScores = null;
                    highScoreNames = null;
                    highScoreNames = new Vector();
                    highScores = new Vector();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
                    try {
                        // The loop ends only through the end-of-stream exception after the last
                        // pair.
                        while (true) {
                            highScoreNames.addElement(dis.readUTF());
                            highScores.addElement(new Integer(dis.readInt()));
                        }
                    } catch (Exception e) {
                        dis.close();
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        if (highScoreNames == null || highScores == null) {
            highScoreNames = new Vector();
            highScores = new Vector();
        }
    }

    /**
     * gameAction holds a Canvas game action. Raw key -7 is mapped to FIRE here, while rawKey keeps
     * the code so play and text states can tell it apart.
     */
    protected final void keyPressed(int k) {
        if (k == -7) {
            gameAction = Canvas.FIRE;
        } else {
            try {
                gameAction = getGameAction(k);
            } catch (IllegalArgumentException e) {
                gameAction = 0;
            }
        }
        rawKey = k;
    }

    /**
     * Any release clears both the action and the raw code. updateGame calls this with 0 to consume
     * a press.
     */
    protected final void keyReleased(int k) {
        gameAction = 0;
        rawKey = 0;
    }

    /**
     * Game thread. It waits until the canvas is shown, builds the colours, loads every image while
     * the loading screen shows progress, measures sprites, registers music, and reads the settings
     * and any saved game. Then it runs the tick loop.
     */
    public final void run() {
        long startTime;
        int timeDiff = 0;
        int sleepTime = 0;
        Thread thisThread = Thread.currentThread();
        try {
            Thread.sleep(200L);
            while (!isShown()) {
                Thread.sleep(200L);
            }
        } catch (Exception e) {
        }
        // Defaults used when strings[34] or strings[35] is not a hex colour; both entries are
        // freed either way.
        int topColor = 16776960;
        int bottomColor = 16711680;

        try {
            topColor = Integer.parseInt(strings[34], 16);
            bottomColor = Integer.parseInt(strings[35], 16);
        } catch (Exception e) {
        } finally {
            strings[34] = null;
            strings[35] = null;
        }
        int t = 0;
        // i runs 2, 1, 0 while t runs 0, 1, 2, so the blend amounts are 0, 85 and 170 (255 / 3 =
        // 85).
        for (int i = gradientColors.length - 1; i >= 0; ++t, --i) {
            gradientColors[i] = GameUtils.blendColor(topColor, bottomColor,
                    (255 / gradientColors.length) * t);
        }
        GameUtils.resetRows(spriteList);
        GameUtils.resetRows(enemySprites);
        GameUtils.resetRows(effectSprites);
        GameUtils.resetRows(starSprites);
        // Image 1 (splash) and image 0 (the first chunk of /global) load first, so the loading
        // screen of state 197 can draw its background and bar.
        loadImage(sprites, 1, "splash");
        GameUtils.openResource("/global");
        byte[] buffer = GameUtils.readCurrentChunk();
        loadImageData(sprites, 0, buffer, 0, buffer.length);
        // Counting restarts here, so the 39 + 6 = 45 loads below fill the bar exactly.
        cursorPos = 0;
        // total number of loading steps, used by the progress bar
        returnState = 45;
        state = 197;
        GameUtils.refreshScreen();
        // Chunks are read in a fixed order: images 2 to 40, then 46 down to 41. Each successful
        // load increments cursorPos, and each refresh redraws the bar.
        for (int i = 2; i < 41; ++i) {
            buffer = GameUtils.readCurrentChunk();
            loadImageData(sprites, i, buffer, 0, buffer.length);
            GameUtils.refreshScreen();
        }
        for (int i = sprites.length - 1; i > sprites.length - 7; --i) {
            buffer = GameUtils.readCurrentChunk();
            loadImageData(sprites, i, buffer, 0, buffer.length);
            GameUtils.refreshScreen();
        }
        GameUtils.closeResource();
        // State 196 draws every loaded image once, centred, before the loading screen.
        state = 196;
        GameUtils.refreshScreen();

        // The cell size is the largest of the invader frames 2 to 7.
        for (int index = 2; index < 8; ++index) {
            cellWidth = Math.max(cellWidth, sprites[index].getWidth());
            cellHeight = Math.max(cellHeight, sprites[index].getHeight());
        }
        // One spare pixel separates neighbouring invaders.
        ++cellWidth;
        ++cellHeight;
        shipHeight = sprites[9].getHeight();
        // shipWidth and shipHeight are in pixels; the Fixed variants and blockWidth/blockHeight are
        // sizes already shifted into fixed point.
        shipFixedWidth = (shipWidth = sprites[9].getWidth()) << 10;
        shipFixedHeight = shipHeight << 10;
        blockWidth = sprites[10].getWidth() << 10;
        blockHeight = sprites[10].getHeight() << 10;
        hudHeight = Math.max(largeFont.getMaxHeight(), sprites[9].getHeight()) + 2;
        // 468 + (512 - 468 % 512) = 512. initStarfield, just below, needs this value.
        scrollStep = 468;
        scrollStep = 468 + (512 - scrollStep % 512);
        initStarfield();

        volume = 30;
        sound = new SoundPlayer(5);
        musicMenu = sound.register("m0", "audio/midi");
        musicGame = sound.register("m1", "audio/midi");
        musicWaveCleared = sound.register("m2", "audio/midi");
        musicDeath = sound.register("m3", "audio/midi");
        musicBoss = sound.register("m4", "audio/midi");

        RecordStore rs = null;
        if ((rs = openRecordStore()) != null) {
            try {
                byte[] b = null;
                // Record 1 stays empty until settings are first saved on leaving the options page.
                // Until then getRecord returns null and the defaults remain.
                if ((b = rs.getRecord(1)) != null) {
                    DataInputStream dis;
                    musicOn = (dis = new DataInputStream(new
                            ByteArrayInputStream(b))).readBoolean();
                    vibrationOn = dis.readBoolean();
                    sfxOn = dis.readBoolean();
                    savedSetting = dis.readInt();
                    dis.close();
                }
            } catch (Exception e) {
            } finally {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        // A stored game preselects Continue (item 0); otherwise New game (item 1) stays selected.
        if (loadGame()) {
            menuIndex = 0;
        }
        state = 10;
        buildMenu(menuIndex, Canvas.LEFT);
        if (musicOn) {
            sound.play(musicMenu, -1, volume);
        }
        // Fixed-rate loop in which each tick should take frameTime (66 ms). An update taking 20 ms
        // leaves a 46 ms sleep; one taking 70 ms still sleeps 7 ms. Any exception from a tick ends
        // the loop.
        while (gameThread == thisThread) {
            startTime = System.currentTimeMillis();
            try {
                updateGame();
            } catch (Exception e) {
                gameThread = null;
            }
            timeDiff = (int) (frameTime - (System.currentTimeMillis() - startTime));
            sleepTime = Math.max(timeDiff, 7);
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
        }
    }

    /**
     * matchToken tells which of the three digit codes registered in the constructor the key
     * completes. Code 0 opens the credits overlay (state 251, resumed from cursorPos), code 1 adds
     * a life, and code 2 removes every sprite except bunkers.
     */
    private void handleDigitCodes(int keyCode) {
        switch (GameUtils.matchToken(keyCode)) {
            case 0:
                cursorPos = state;
                state = 251;
                keyReleased(0);
                break;
            case 1:
                ++lives;
                return;
            case 2:
                GameUtils.clearAllExceptType(spriteList, 204);
                keyReleased(0);
                return;
            default:
                break;
        }
    }

    /**
     * One tick. While slideSpeed is non-zero, only the curtain advances and input is discarded;
     * the work tied to nextState runs once, on the tick the curtain reaches 160 px. Otherwise the
     * current state handles input and updates sprites. Every tick ends with a screen refresh.
     */
    private void updateGame() {
        frameCounter++;
        if (slideSpeed != 0) {
            if (slideSpeed > 0) {
                // Closing: the curtain is fully shut once it passes 160 px, half of 320. Pools,
                // images and music can then change unseen.
                if ((slideOffset += slideSpeed) > 160) {
                    slideOffset = 160;
                    boolean loadLevel = false;
                    switch (nextState) {
                        // Back to the main menu; what is reset depends on the state being left.
                        case 10:
                            initStarfield();
                            switch (state) {
                                // Game over, or the end text without a new high score, resets the
                                // no-save values before saving, which empties records 3 and 4.
                                case 204:
                                case 211:
                                    sound.closeAll();
                                    level = -1;
                                    lives = -1;
                                    score = 0;
                                    saveGame();
                                    GameUtils.resetRows(spriteList);
                                    GameUtils.resetRows(effectSprites);
                                    GameUtils.resetRows(enemySprites);
                                    loadImage(sprites, 1, "splash");
                                    menuIndex = 1;
                                    buildMenu(1, Canvas.LEFT);
                                    if (musicOn) {
                                        sound.play(musicMenu, -1, volume);
                                    }
                                    break;
                                // Leaving a running game from the pause menu. lives stays
                                // non-negative, so saveGame stores the game and Continue (item 0)
                                // is preselected.
                                case 250:
                                    sound.closeAll();
                                    saveGame();
                                    GameUtils.resetRows(spriteList);
                                    GameUtils.resetRows(effectSprites);
                                    GameUtils.resetRows(enemySprites);
                                    loadImage(sprites, 1, "splash");
                                    menuIndex = 0;
                                    buildMenu(0, Canvas.LEFT);
                                    if (musicOn) {
                                        sound.play(musicMenu, -1, volume);
                                    }
                                    break;
                                // After name entry; saveGame has already run in state 399.
                                case 399:
                                    menuIndex = 1;
                                    loadImage(sprites, 1, "splash");
                                    buildMenu(menuIndex, Canvas.LEFT);
                                    if (musicOn) {
                                        sound.play(musicMenu, -1, volume);
                                    }
                                    break;
                                case 702:
                                    GameUtils.clearType(spriteList, 311);
                                    loadImage(sprites, 1, "splash");
                                    buildMenu(menuIndex, Canvas.LEFT);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Starts the level held in level; 1199 below also restores the bunkers
                        // first.
                        case 199:
                            loadLevel = true;
                            break;
                        case 300:
                            menuIndex = 0;
                            break;
                        // Entering name entry: a fresh splash background, cursor and alphabet
                        // index at their first positions, and empty pools.
                        case 399: {
                            sprites[1] = null;
                            GameUtils.resetRows(spriteList);
                            byte[] file = GameUtils.loadPng("splash", 0, 136);
                            loadImageData(sprites, 1, file, 0, file.length);
                            cursorPos = 0;
                            charIndex = 0;
                            GameUtils.resetRows(spriteList);
                            GameUtils.resetRows(effectSprites);
                            GameUtils.resetRows(enemySprites);
                            break;
                        }
                        // Returning to the help submenu selects the page just left: 602 gives item
                        // 1, 603 gives item 2, anything else item 0.
                        case 600:
                            switch (state) {
                                case 602:
                                    menuIndex = 1;
                                    break;
                                case 603:
                                    menuIndex = 2;
                                    break;
                                default:
                                    menuIndex = 0;
                                    break;
                            }
                            break;
                        case 666:
                            midlet.destroyApp(false);
                            break;
                        case 1199: {
                            // restore the saved bunkers before continuing the game
                            GameUtils.resetRows(spriteList);
                            RecordStore rs;
                            if ((rs = openRecordStore()) != null) {
                                try {
                                    byte[] buffer;
                                    if ((buffer = rs.getRecord(4)) != null) {
                                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
                                        // Each bunker is four ints (frame, x, y, last frame) in
                                        // the order saveGame writes them. A short record ends the
                                        // reading through the ignored exception.
                                        int count = dis.readInt();
                                        for (int i = 0; i < count; i++) {
                                            int frame = dis.readInt();
                                            int x = dis.readInt();
                                            int y = dis.readInt();
                                            int lastFrame = dis.readInt();
                                            GameUtils.allocateSlot(spriteList, 1, frame, x, y, 3, 0, 204, lastFrame,
                                                    blockWidth, blockHeight, 0, 0, false);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                            loadLevel = true;
                            break;
                        }
                        default:
                            break;
                    }
                    // Loading: state 198 shows the loading text while the map and images load.
                    // refreshScreen is called first so the text appears.
                    if (loadLevel) {
                        sound.closeAll();
                        state = 198;
                        GameUtils.refreshScreen();
                        // Map block level / 4 serves four levels in a row; levels 4 to 7 all use
                        // block 1. A block that cannot be read starts the ending sequence instead.
                        if (loadMap("0", level / 4)) {
                            if ((level - 1) / 4 != level / 4 || state < 200) {
                                // The background is bg0 to bg4, chosen by level / 4 % 5.
                                sprites[1] = null;
                                loadImage(sprites, 1,
                                        new StringBuffer().append("bg").append(level / 4 % 5)
                                                .toString());
                            }
                            initLevel();
                            nextState = 200;
                            // Saved at level start, so Continue restarts this level with the
                            // bunkers as they are now.
                            saveGame();
                            if (musicOn) {
                                sound.play(musicGame, -1, volume);
                            }
                        } else {
                            // Ending: two bosses enter from opposite sides, 80 px down, with level
                            // / 2 as their level and level / 2 + 5 hits, and strings[22] and
                            // strings[23] are shown. State 210 then runs until both bosses are
                            // gone.
                            int bossWidth = sprites[8].getWidth() << 10;
                            int bossHeight = sprites[8].getHeight() << 10;
                            GameUtils.allocateSlot(spriteList, 1, 37, -bossWidth, (80 << 10) - bossHeight, 3,
                                    level / 2, 212, animDelay, bossWidth, bossHeight,
                                    cellHeight << 7, level / 2 + 5, false);
                            GameUtils.allocateSlot(spriteList, 1, 8, bossWidth + 245760,
                                    (80 << 10) - bossHeight, 3, level / 2, 212, animDelay,
                                    bossWidth, bossHeight, cellHeight << 7, level / 2 + 5, false);
                            String line1 = strings[22];
                            String line2 = strings[23];
                            // Each letter of the first row lives animDelay / 2 plus both lengths;
                            // the second row's letters wait animDelay / 2 plus the first length.
                            // With animDelay 15 and lengths 5 and 8, the second row's first letter
                            // appears at tick 7 + 5 = 12.
                            spawnTextRow(spriteList, line1, 0,
                                    animDelay / 2 + line2.length() + line1.length(), 1,
                                    122880, 81920);
                            spawnTextRow(spriteList, line2, animDelay / 2 + line1.length(),
                                    animDelay / 2 + line2.length(), 1, 122880,
                                    81920 + (smallFont.getMaxHeight() << 10));
                            nextState = 210;
                            if (musicOn) {
                                sound.play(musicBoss, -1, volume);
                            }
                        }
                    }
                    // The curtain reverses. state already takes its new value while the screen is
                    // black.
                    state = nextState;
                    slideSpeed = -slideSpeed;
                }
            } else {
                // Opening: once fully open, state is set again to nextState, which loadLevel may
                // have changed to 200 or 210.
                if ((slideOffset += slideSpeed) <= 0) {
                    state = nextState;
                    slideSpeed = 0;
                }
            }
            // Input is discarded on every curtain tick.
            keyReleased(0);
        } else {
            switch (state) {
                case 1:
                case 10:
                    // Input waits until the title letters have settled. FIRE acts on the selected
                    // item: most items leave through state 11, which shoots the title away before
                    // resolveNextState runs, while exit closes the curtain directly.
                    if (gameAction == Canvas.FIRE && !hasMovingMenuItem()) {
                        switch (menuIndex) {
                            case -1:
                                nextState = 801;
                                state = 11;
                                break;
                            case 0:
                                // Continue: 1199 restores the bunkers from record 4 and loads the
                                // saved level.
                                nextState = 1199;
                                state = 11;
                                break;
                            case 1:
                                // New game: level 0, two spare lives, score 0 and weapon level 1.
                                level = 0;
                                nextState = 199;
                                state = 11;
                                lives = 2;
                                score = 0;
                                GameUtils.clearRow(playerState);
                                playerState[7] = 1;
                                break;
                            case 2:
                                nextState = 400;
                                state = 11;
                                menuIndex = 0;
                                break;
                            case 3:
                                nextState = 300;
                                state = 11;
                                menuIndex = 0;
                                break;
                            case 4:
                                nextState = 666;
                                slideSpeed = slideStep;
                                break;
                            case 5:
                                nextState = 600;
                                state = 11;
                                menuIndex = 0;
                                break;
                            default:
                                break;
                        }
                        keyReleased(0);
                    } else if (gameAction == Canvas.RIGHT && GameUtils.indexOfFrom(spriteList, 0, 232)
                            < 0 && !hasMovingMenuItem()) {
                        // RIGHT cycles 0 to 5 and back to 0, skipping item 0 while no game can be
                        // continued. buildMenu gets the direction so the new title enters from the
                        // matching side.
                        if (menuIndex == 6) {
                            menuIndex = -1;
                        }
                        if (++menuIndex == 6) {
                            menuIndex = 0;
                        }
                        if (menuIndex == 0 && lives == Integer.MIN_VALUE) {
                            ++menuIndex;
                        }
                        buildMenu(menuIndex, gameAction);
                        keyReleased(0);
                    } else if (gameAction == Canvas.LEFT && GameUtils.indexOfFrom(spriteList, 0, 232)
                            < 0 && !hasMovingMenuItem()) {
                        // LEFT mirrors RIGHT: 1 goes to 0, or to 5 when item 0 is hidden, and 0
                        // wraps to 5 through the temporary value 6.
                        if (menuIndex == 1 && lives == Integer.MIN_VALUE) {
                            --menuIndex;
                        }
                        if (menuIndex == 0) {
                            menuIndex = 6;
                        }
                        if (menuIndex == -1) {
                            menuIndex = 5;
                        } else {
                            --menuIndex;
                        }
                        buildMenu(menuIndex, gameAction);
                        keyReleased(0);
                    }
                    updateSprites();
                    scrollBackground();
                    break;
                case 11:
                    // Menu index MIN_VALUE names no item, so buildMenu only launches the ship at
                    // the current title and moves the arrows; state 12 waits for that to finish.
                    buildMenu(Integer.MIN_VALUE, Canvas.LEFT);
                    state = 12;
                    break;
                case 12: {
                    // The move continues once the title letters (230) are gone and their
                    // explosions (217) have finished.
                    boolean canContinue = true;
                    if (GameUtils.indexOfFrom(spriteList, 0, 230) >= 0) {
                        canContinue = false;
                    }
                    if (canContinue && GameUtils.indexOfFrom(spriteList, 0, 217) >= 0) {
                        canContinue = false;
                    }
                    updateSprites();
                    scrollBackground();
                    if (canContinue) {
                        state = resolveNextState(nextState, state, returnState);
                    }
                    break;
                }
                // Builds a text page that slides in: one largeFont line sprite (303) per
                // '%'-terminated line, starting 240 px left of the screen and easing to the
                // centre. Lines lying fully inside the two-line header are skipped, and building
                // stops once lines pass the bottom edge.
                case 13: {
                    int textIndex = -1;
                    switch (nextState) {
                        case 500:
                            // Texts are addressed from the end of strings, so page codes 500 and
                            // 601 to 603 depend on the file's order.
                            textIndex = strings.length - 2;
                            break;
                        case 601:
                            textIndex = strings.length - 5;
                            break;
                        case 602:
                            textIndex = strings.length - 6;
                            break;
                        case 603:
                            textIndex = strings.length - 1;
                            break;
                        default:
                            break;
                    }
                    String text = strings[textIndex];
                    int textLength = text.length();
                    int fontHeight = largeFont.getMaxHeight();
                    int topLimit = smallFont.getMaxHeight() << 1;
                    int startX = -245760;
                    int targetX = 122880;
                    int prevNewline = 0;
                    int lineY = cursorPos;
                    for (int ci = 0; ci < textLength; ++ci) {
                        if (text.charAt(ci) == '%') {
                            if (lineY + fontHeight > topLimit) {
                                GameUtils.allocateSlot(spriteList, 0, 0, startX, lineY << 10,
                                        17, 0, 303, prevNewline, ci - prevNewline,
                                        largeFont.measureWidth(text, prevNewline, ci) << 10,
                                        targetX, textIndex, false);
                            }
                            lineY += fontHeight;
                            prevNewline = ci + 1;
                            if (lineY > 320) {
                                break;
                            }
                        }
                    }
                    String title = null;
                    switch (nextState) {
                        case 500:
                            title = strings[4];
                            break;
                        case 601:
                            title = strings[6];
                            break;
                        case 602:
                            title = strings[7];
                            break;
                        case 603:
                            title = strings[8];
                            break;
                        default:
                            break;
                    }
                    fireMenuShot(Canvas.LEFT);
                    if (title != null) {
                        int charW = smallFont.getMaxWidth() << 10;
                        int speed = charW + (charW >> 1);
                        layoutTextSprites(spriteList, title, -30720, speed, 122880, 1024, smallFont);
                    }
                    // Arrow 308 is sent off screen to 360 px, and arrow 309 to the bottom edge.
                    int index;
                    if ((index = GameUtils.indexOfFrom(spriteList, 0, 308)) >= 0) {
                        spriteList[index][7] = 368640;
                    }
                    if ((index = GameUtils.indexOfFrom(spriteList, 0, 309)) >= 0) {
                        spriteList[index][7] = 320 - sprites[spriteList[index][1]].getHeight()
                                - 1 << 10;
                    }
                    // returnState 13 tells resolveNextState that the page has slid in, so the page
                    // state itself becomes current.
                    returnState = 13;
                    state = 15;
                    break;
                }
                // Mirror of state 13 for leaving a page: the built lines slide from the centre to
                // 480 px and the title letters are shot away. returnState here still names the
                // page being left.
                case 14: {
                    int textIndex = -1;
                    switch (returnState) {
                        case 500:
                            textIndex = strings.length - 2;
                            break;
                        case 601:
                            textIndex = strings.length - 5;
                            break;
                        case 602:
                            textIndex = strings.length - 6;
                            break;
                        case 603:
                            textIndex = strings.length - 1;
                            break;
                        default:
                            break;
                    }
                    String text = strings[textIndex];
                    int textLength = text.length();
                    int fontHeight = largeFont.getMaxHeight();
                    int topLimit = smallFont.getMaxHeight() << 1;
                    int targetX = 491520;
                    int startX = 122880;
                    int prevNewline = 0;
                    int lineY = cursorPos;
                    for (int ci = 0; ci < textLength; ++ci) {
                        if (text.charAt(ci) == '%') {
                            if (lineY + fontHeight > topLimit) {
                                GameUtils.allocateSlot(spriteList, 0, 0, startX, lineY << 10,
                                        17, 0, 303, prevNewline, ci - prevNewline,
                                        largeFont.measureWidth(text, prevNewline, ci),
                                        targetX, textIndex, false);
                            }
                            lineY += fontHeight;
                            prevNewline = ci + 1;
                            if (lineY > 320) {
                                break;
                            }
                        }
                    }
                    fireMenuShot(Canvas.LEFT);
                    int index;
                    if ((index = GameUtils.indexOfFrom(spriteList, 0, 309)) >= 0) {
                        spriteList[index][7] = 368640;
                    }
                    if ((index = GameUtils.indexOfFrom(spriteList, 0, 308)) >= 0) {
                        spriteList[index][7] = 320 - sprites[spriteList[index][1]].getHeight()
                                - 1 << 10;
                    }
                    // resolveNextState(600, 15, 14) then rebuilds the help submenu; for page 500,
                    // nextState is 10 and the main menu returns.
                    returnState = 14;
                    state = 15;
                    break;
                }
                // Waits until every line and row sprite of types 303, 304 and 305 has reached its
                // target x in field 10. Only then are they removed and the next state resolved.
                case 15: {
                    boolean shouldFinish = true;
                    for (int i = 0; (i = GameUtils.indexOfFrom(spriteList, i, 303)) > -1; i++) {
                        if (spriteList[i][2] != spriteList[i][10]) {
                            shouldFinish = false;
                            break;
                        }
                    }
                    if (shouldFinish) {
                        for (int i = 0; (i = GameUtils.indexOfFrom(spriteList, i, 304)) > -1; i++) {
                            if (spriteList[i][2] != spriteList[i][10]) {
                                shouldFinish = false;
                                break;
                            }
                        }
                    }
                    if (shouldFinish) {
                        for (int i = 0; (i = GameUtils.indexOfFrom(spriteList, i, 305)) > -1; i++) {
                            if (spriteList[i][2] != spriteList[i][10]) {
                                shouldFinish = false;
                                break;
                            }
                        }
                    }
                    updateSprites();
                    scrollBackground();
                    if (shouldFinish) {
                        GameUtils.clearType(spriteList, 303);
                        GameUtils.clearType(spriteList, 304);
                        GameUtils.clearType(spriteList, 305);
                        state = resolveNextState(nextState, state, returnState);
                    }
                    break;
                }
                // Help submenu entering: the three page names strings[6] to strings[8] slide in
                // alternately from 480 px and -240 px, under the title strings[5].
                case 16: {
                    int centerX = 122880;
                    int offsetX = 368640;
                    textY = 160 - 3 * smallFont.getMaxHeight() / 2 << 10;
                    // Rows start one and a half small lines above the screen centre, so the three
                    // rows are centred on 160 px.
                    for (int keyIndex = 6; keyIndex < 9; keyIndex++) {
                        String label = strings[keyIndex];
                        GameUtils.allocateSlot(spriteList, 0, 0, centerX + offsetX, textY, 17, 0, 304, 0,
                                label.length(), smallFont.stringWidth(label) << 10, centerX, keyIndex, false);
                        textY += smallFont.getMaxHeight() << 10;
                        offsetX = -offsetX;
                    }
                    String label = strings[5];
                    int charW = smallFont.getMaxWidth() << 10;
                    int speed = charW + (charW >> 1);
                    layoutTextSprites(spriteList, label, -smallFont.getMaxWidth() << 9, speed, 122880, 1024,
                            smallFont);
                    int index;
                    if ((index = GameUtils.indexOfFrom(spriteList, 0, 308)) >= 0) {
                        spriteList[index][7] = 320 - sprites[spriteList[index][1]].getHeight()
                                - 1 << 10;
                    }
                    if ((index = GameUtils.indexOfFrom(spriteList, 0, 309)) >= 0) {
                        spriteList[index][7] = 320 - sprites[spriteList[index][1]].getHeight()
                                - 1 << 10;
                    }
                    // returnState 16 lets resolveNextState(600, 15, 16) settle on state 600.
                    returnState = state;
                    state = 15;
                    break;
                }
                // Help submenu leaving: each label slides from the centre to 480 or -240 px, the
                // title is shot away and both arrows drop off screen. returnState was already set
                // by state 600.
                case 17: {
                    int centerX = 122880;
                    int offsetX = 368640;
                    textY = 160 - 3 * smallFont.getMaxHeight() / 2 << 10;
                    for (int keyIndex = 6; keyIndex < 9; keyIndex++) {
                        String label = strings[keyIndex];
                        GameUtils.allocateSlot(spriteList, 0, 0, centerX, textY, 17, 0, 304, 0,
                                label.length(), smallFont.stringWidth(label), centerX + offsetX, keyIndex, false);
                        textY += smallFont.getMaxHeight() << 10;
                        offsetX = -offsetX;
                    }
                    fireMenuShot(Canvas.LEFT);
                    int index;
                    if ((index = GameUtils.indexOfFrom(spriteList, 0, 308)) >= 0) {
                        spriteList[index][7] = 368640;
                    }
                    if ((index = GameUtils.indexOfFrom(spriteList, 0, 309)) >= 0) {
                        spriteList[index][7] = 368640;
                    }
                    state = 15;
                    break;
                }
                // High-score table entering: names slide in from the left, each row starting one
                // character width further out so the rows arrive staggered, and scores slide in
                // from the right to end right-aligned one character from the edge.
                case 18: {
                    highScoreNames = new Vector();
                    highScores = new Vector();
                    loadHighScores();
                    // Gap of one widest character plus one space, in fixed point; names end one
                    // character plus this gap from the left edge.
                    int nameGap = smallFont.getMaxWidth() + smallFont.getCharWidth(' ') << 10;
                    int row = 0;
                    int rowHeight = smallFont.getMaxHeight() << 10;
                    int rowY = rowHeight << 1;
                    int nameStartX = -122880;
                    int scoreStartX = 491520;
                    int charW = smallFont.getMaxWidth() << 10;
                    while (row < highScoreNames.size()) {
                        GameUtils.allocateSlot(spriteList, 0, 0, nameStartX - charW * row, rowY, 20, 0, 305, 0,
                                ((String) highScoreNames.elementAt(row)).length(),
                                smallFont.stringWidth((String) highScoreNames.elementAt(row)),
                                charW + nameGap, row, false);
                        GameUtils.allocateSlot(spriteList, 0, 0, scoreStartX + charW * row, rowY, 24, 1, 305, 0,
                                0, 0, 245760 - charW,
                                ((Integer) highScores.elementAt(row)).intValue(), false);
                        row++;
                        rowY += rowHeight;
                    }
                    String label = strings[2];
                    int titleCharW = smallFont.getMaxWidth() << 10;
                    int speed = titleCharW + (titleCharW >> 1);
                    layoutTextSprites(spriteList, label, -smallFont.getMaxWidth() << 9, speed, 122880, 1024,
                            smallFont);
                    int index;
                    if ((index = GameUtils.indexOfFrom(spriteList, 0, 309)) >= 0) {
                        spriteList[index][7] = 320 - sprites[spriteList[index][1]].getHeight()
                                - 1 << 10;
                    }
                    state = 15;
                    break;
                }
                // Leaving the table: rows slide from where they rest to -120 px (names) and 480 px
                // (scores).
                case 19: {
                    int row = 0;
                    int rowHeight = smallFont.getMaxHeight() << 10;
                    int rowY = rowHeight << 1;
                    int nameTargetX = -122880;
                    int scoreTargetX = 491520;
                    int charW = smallFont.getMaxWidth() << 10;
                    while (row < highScoreNames.size()) {
                        GameUtils.allocateSlot(spriteList, 0, 0, charW, rowY, 20, 0, 305, 0,
                                ((String) highScoreNames.elementAt(row)).length(),
                                smallFont.stringWidth((String) highScoreNames.elementAt(row)),
                                nameTargetX, row, false);
                        GameUtils.allocateSlot(spriteList, 0, 0, 245760 - charW, rowY, 24, 1, 305, 0, 0,
                                0, scoreTargetX, ((Integer) highScores.elementAt(row)).intValue(), false);
                        row++;
                        rowY += rowHeight;
                    }
                    fireMenuShot(Canvas.LEFT);
                    int index;
                    if ((index = GameUtils.indexOfFrom(spriteList, 0, 309)) >= 0) {
                        spriteList[index][7] = 368640;
                    }
                    state = 15;
                    break;
                }
                // Options page, 20 to enter and 21 to leave. Each line is a right-aligned label
                // and a left-aligned value meeting near the middle of their combined width. With a
                // 60 px label and a 20 px value, the total is 80, the label's right edge is 120 -
                // 40 + 60 - 1 = 139, and the value spans 140 to 160.
                case 20:
                case 21: {
                    int firstRowY = 160 - 3 * smallFont.getMaxHeight() / 2 << 10;
                    int strIdx1;
                    // The value text is strings[12] or strings[13], chosen by musicOn; the sfxOn
                    // line below works the same way.
                    if (musicOn) {
                        strIdx1 = 12;
                    } else {
                        strIdx1 = 13;
                    }
                    textY = smallFont.stringWidth(strings[9]) + smallFont.stringWidth(strings[strIdx1]);
                    int startX;
                    int targetX;
                    if (state == 20) {
                        // Entering, the label starts at -1 px and the value at 321 px; leaving,
                        // they head to -120 px and 360 px.
                        startX = -1024;
                        targetX = 120 - textY / 2 + (textY - smallFont.stringWidth(strings[strIdx1])) - 1 << 10;
                    } else {
                        targetX = -122880;
                        startX = 120 - textY / 2 + (textY - smallFont.stringWidth(strings[strIdx1])) - 1 << 10;
                    }
                    GameUtils.allocateSlot(spriteList, 0, 0, startX, firstRowY, 24, 0, 304, 0,
                            strings[9].length(), smallFont.stringWidth(strings[9]), targetX, 9, false);
                    if (state == 20) {
                        startX = 328704;
                        targetX += 1024;
                    } else {
                        targetX = 368640;
                        startX += 1024;
                    }
                    GameUtils.allocateSlot(spriteList, 0, 0, startX, firstRowY, 20, 0, 304, 0,
                            strings[strIdx1].length(), smallFont.stringWidth(strings[strIdx1]), targetX,
                            strIdx1, false);
                    int nextTop = firstRowY + (smallFont.getMaxHeight() << 10);
                    // The sound line is two rows below the music line, leaving the empty row that
                    // menu item 1 stands for.
                    int nextTop2 = nextTop + (smallFont.getMaxHeight() << 10);
                    int strIdx2;
                    if (sfxOn) {
                        strIdx2 = 12;
                    } else {
                        strIdx2 = 13;
                    }
                    textY = smallFont.stringWidth(strings[11]) + smallFont.stringWidth(strings[strIdx2]);
                    if (state == 20) {
                        startX = -1024;
                        targetX = 120 - textY / 2 + (textY - smallFont.stringWidth(strings[strIdx2])) - 1 << 10;
                    } else {
                        targetX = -122880;
                        startX = 120 - textY / 2 + (textY - smallFont.stringWidth(strings[strIdx2])) - 1 << 10;
                    }
                    GameUtils.allocateSlot(spriteList, 0, 0, startX, nextTop2, 24, 0, 304, 0,
                            strings[11].length(), smallFont.stringWidth(strings[11]), targetX, 11, false);
                    if (state == 20) {
                        startX = 328704;
                        targetX += 1024;
                    } else {
                        targetX = 368640;
                        startX += 1024;
                    }
                    GameUtils.allocateSlot(spriteList, 0, 0, startX, nextTop2, 20, 0, 304, 0,
                            strings[strIdx2].length(), smallFont.stringWidth(strings[strIdx2]), targetX,
                            strIdx2, false);
                    // Entering shows the title strings[3] and parks both arrows at the bottom;
                    // leaving shoots the title away and sends both arrows off screen.
                    if (state == 20) {
                        String label = strings[3];
                        layoutTextSprites(spriteList, label, -smallFont.getMaxWidth() << 9,
                                smallFont.getMaxWidth() << 10, 122880, 1024, smallFont);
                    } else {
                        fireMenuShot(Canvas.LEFT);
                    }
                    int index;
                    if (state == 20) {
                        if ((index = GameUtils.indexOfFrom(spriteList, 0, 308)) >= 0) {
                            spriteList[index][7] = 320 - sprites[spriteList[index][1]].getHeight()
                                    - 1 << 10;
                        }
                        if ((index = GameUtils.indexOfFrom(spriteList, 0, 309)) >= 0) {
                            spriteList[index][7] = 320 - sprites[spriteList[index][1]].getHeight()
                                    - 1 << 10;
                        }
                    } else {
                        if ((index = GameUtils.indexOfFrom(spriteList, 0, 308)) >= 0) {
                            spriteList[index][7] = 368640;
                        }
                        if ((index = GameUtils.indexOfFrom(spriteList, 0, 309)) >= 0) {
                            spriteList[index][7] = 368640;
                        }
                    }
                    state = 15;
                    break;
                }
                case 200:
                    // Digit codes and pause are checked before movement; opening the pause menu
                    // ends the tick.
                    handleDigitCodes(rawKey);
                    if (openPauseMenu(rawKey)) {
                        break;
                    }
                    movePlayer();
                    updateSprites();
                    // Invaders march one row per tick. marchRow walks from marchRowStart down to 0
                    // and then wraps, so with N non-empty rows each row moves once every N ticks.
                    // The march speeds up as rows are destroyed.
                    if (marchRow < mapHeight) {
                        int stepY = 0;
                        int stepX;
                        // waveState 0 means rows move sideways. A wall hit sets it to 2, and each
                        // wrap of marchRow lowers it by one. The rest of the current pass stays
                        // sideways. The whole next pass (value 1) drops every row by stepY and
                        // reverses its direction, and the pass after that is back at 0.
                        if (waveState == 1) {
                            // The drop is a quarter of a cell, rounded to whole pixels and at
                            // least 2 px. cellHeight 17 gives 4352, fraction 256, so 4 px; 11
                            // gives 2816, fraction 768, rounded up to 3 px; 7 gives 1792, which
                            // ends at 2 px.
                            int drop = cellHeight << 8;
                            if (drop % 1024 > 512) {
                                drop += 512;
                            }
                            if ((stepY = drop >> 10 << 10) < 2048) {
                                stepY = 2048;
                            }
                            // Dropping reverses the row's own step, so after the drop pass every
                            // row heads the other way.
                            rowSteps[marchRow] = -rowSteps[marchRow];
                            stepX = 0;
                        } else {
                            stepX = rowSteps[marchRow];
                        }
                        // Lowest allowed invader bottom: the HUD plus one and a half ship heights
                        // above the screen bottom.
                        int maxY = 320 - shipHeight - shipHeight / 2 - hudHeight << 10;
                        int result;
                        // Empty rows are skipped within the same tick by walking down until a row
                        // moves or row 0 is reached. Rows above marchRow are not checked, which is
                        // why the type counts below are needed before the wave counts as cleared.
                        for (result = moveInvaderRow(marchRow, stepX, stepY, maxY); result < 0 && marchRow > 0;
                                result = moveInvaderRow(--marchRow, stepX, stepY, maxY)) {
                        }
                        // A wall hit during a sideways pass (waveState 0) schedules the drop.
                        if (result > 0 && result < 10 && waveState == 0) {
                            waveState = 2;
                        }
                        // An invader reached maxY: the game is over at once, whatever lives
                        // remain. The ship is hidden and three explosions are scattered over it.
                        if (result >= 10) {
                            spawnTextRow(spriteList, strings[4], 0, animDelay << 1, 1, 122880, 81920);
                            playerState[0] = 0;
                            for (int i = 0; i < 3; ++i) {
                                int ex = playerState[2] - (shipFixedWidth >> 1) + GameUtils.nextRandom(shipFixedWidth);
                                int ey = playerState[3] - (shipFixedHeight >> 1) + GameUtils.nextRandom(shipFixedHeight);
                                spawnExplosion(spriteList, ex, ey, 0, 0, GameUtils.nextRandom(3), false);
                            }
                            state = 204;
                        } else if (result < 0 && GameUtils
                                .indexOfFrom(spriteList, 0, 201) < 0 && GameUtils
                                .indexOfFrom(spriteList, 0, 202) < 0 && GameUtils
                                .indexOfFrom(spriteList, 0, 203) < 0) {
                            // Every fourth level (3, 7, 11 and so on) ends with a boss from a
                            // random side, with level as its level and level + 5 hits; other
                            // levels go straight to the wave-cleared state.
                            if ((level + 1) % 4 == 0) {
                                int bossWidth = sprites[8].getWidth() << 10;
                                int bossHeight = sprites[8].getHeight() << 10;
                                int bossX = -bossWidth;
                                if (GameUtils.nextRandom(1024) > 512) {
                                    bossX = bossWidth + 245760;
                                }
                                GameUtils.allocateSlot(spriteList, 1, 8, bossX, 81920, 3, level, 212, animDelay,
                                        bossWidth, bossHeight, cellHeight << 7, level + 5, false);
                                state = 201;
                                if (musicOn) {
                                    sound.play(musicBoss, -1, volume);
                                }
                            } else {
                                state = 203;
                                if (musicOn) {
                                    sound.play(musicWaveCleared, 1, volume);
                                }
                            }
                        }
                    }
                    if (--marchRow < 0) {
                        marchRow = marchRowStart;
                        if (waveState > 0) {
                            --waveState;
                        }
                    }
                    scrollBackground();
                    break;
                // Boss fight (201) or ending fight (210). Play continues until no boss (212) is
                // left; then a two-line message with the block number level / 4 + 1 is shown.
                case 201:
                case 210:
                    handleDigitCodes(rawKey);
                    if (openPauseMenu(rawKey)) {
                        break;
                    }
                    movePlayer();
                    updateSprites();
                    scrollBackground();
                    if (GameUtils.indexOfFrom(spriteList, 0, 212) < 0) {
                        String label = new StringBuffer().append(strings[17]).append(" ")
                                .append(level / 4 + 1).toString();
                        String title = strings[18];
                        spawnTextRow(spriteList, label, 0, animDelay / 2 + title.length() + label.length(), 1,
                                122880, 81920);
                        spawnTextRow(spriteList, title, animDelay / 2 + label.length(),
                                animDelay / 2 + title.length(), 1, 122880,
                                81920 + (smallFont.getMaxHeight() << 10));
                        if (state == 201) {
                            state = 203;
                        } else {
                            // After the final bosses, strings[length - 7] scrolls up from the
                            // bottom, one type 228 sprite per '%'-terminated line, moving 2 px per
                            // tick; state 211 waits for it.
                            String string = strings[strings.length - 7];
                            int length = string.length();
                            int lineY = 320;
                            int prevNewline = 0;
                            int fontHeight = largeFont.getMaxHeight();
                            for (int ci = 0; ci < length; ++ci) {
                                if (string.charAt(ci) == '%') {
                                    GameUtils.allocateSlot(spriteList, 0, 0, 122880, lineY << 10, 17, 0, 228,
                                            prevNewline, ci - prevNewline, -2048, 0, strings.length - 7, true);
                                    lineY += fontHeight;
                                    prevNewline = ci + 1;
                                }
                            }
                            keyReleased(0);
                            state = 211;
                        }
                        if (musicOn) {
                            sound.play(musicWaveCleared, -1, volume);
                        }
                    }
                    break;
                // Mega beam active: the ship neither moves nor fires, and the beam sprite (215)
                // returns the state to 200.
                case 202:
                    if (!openPauseMenu(rawKey)) {
                        updateSprites();
                        scrollBackground();
                    }
                    break;
                // Wave cleared. The orb is removed, and the next level starts only when spriteList
                // holds nothing but bunkers and effectSprites holds nothing but satellites (which
                // burst once their orb is gone), with no enemy shots, letters or explosions left.
                case 203:
                    if (!openPauseMenu(rawKey)) {
                        updateSprites();
                        scrollBackground();
                        int index;
                        if ((index = GameUtils.indexOfFrom(spriteList, 0, 219)) >= 0) {
                            GameUtils.resetRow(spriteList, index);
                        }
                        boolean canContinue = true;
                        if (GameUtils.lastIndexOfFrom(spriteList, spriteList.length - 1, 225) >= 0) {
                            canContinue = false;
                        }
                        if (canContinue
                                && GameUtils.countFree(spriteList) < spriteList.length
                                - GameUtils.countType(spriteList, 204) - GameUtils.countType(spriteList, 219)) {
                            canContinue = false;
                        }
                        if (canContinue && GameUtils.countFree(effectSprites)
                                < effectSprites.length - GameUtils.countType(effectSprites, 220)) {
                            canContinue = false;
                        }
                        if (canContinue && GameUtils.countFree(enemySprites) < enemySprites.length) {
                            canContinue = false;
                        }
                        if (canContinue && GameUtils.lastIndexOfFrom(spriteList, spriteList.length - 1, 217) >= 0) {
                            canContinue = false;
                        }
                        if (canContinue && GameUtils.lastIndexOfFrom(spriteList, spriteList.length - 1, 218) >= 0) {
                            canContinue = false;
                        }
                        if (canContinue) {
                            // level advances before the curtain closes, so nextState 199 loads the
                            // following level.
                            ++level;
                            nextState = 199;
                            slideSpeed = slideStep;
                        }
                    }
                    break;
                // Game over. Explosions keep bursting over the ship every other tick while the
                // message letters (225) last. Then name entry follows when the score beats the
                // last table entry, otherwise the main menu; an empty table never leads to name
                // entry.
                case 204:
                    if (!openPauseMenu(rawKey)) {
                        updateSprites();
                        if (GameUtils.lastIndexOfFrom(spriteList, spriteList.length - 1, 225) != -1) {
                            if ((frameCounter & 1) == 1) {
                                int ex = playerState[2] - (shipFixedWidth >> 1) + GameUtils.nextRandom(shipFixedWidth);
                                int ey = playerState[3] - (shipFixedHeight >> 1) + GameUtils.nextRandom(shipFixedHeight);
                                spawnExplosion(spriteList, ex, ey, 0, 0, GameUtils.nextRandom(3), false);
                            }
                        } else {
                            loadHighScores();
                            // The score must be strictly above the last entry; an equal score does
                            // not qualify.
                            if (highScores.size() > 0 && ((Integer) highScores.lastElement()).intValue() < score) {
                                nextState = 399;
                            } else {
                                if (highScores != null) {
                                    highScores.removeAllElements();
                                }
                                if (highScoreNames != null) {
                                    highScoreNames.removeAllElements();
                                }
                                highScores = null;
                                highScoreNames = null;
                                nextState = 10;
                            }
                            slideSpeed = slideStep;
                        }
                        scrollBackground();
                    }
                    break;
                // Death. For 2 × animDelay = 30 ticks the ship stays hidden, explosions burst
                // every fourth tick and any orb is removed; then a life is used. With lives left,
                // the ship returns blinking with 4 × animDelay = 60 ticks of immunity and the
                // interrupted state resumes; with none left, the game is over.
                case 205:
                    if (!openPauseMenu(rawKey)) {
                        updateSprites();
                        if (frameCounter > animDelay << 1) {
                            if (--lives < 0) {
                                spawnTextRow(spriteList, strings[4], 0, animDelay << 1, 1, 122880, 81920);
                                state = 204;
                                if (musicOn) {
                                    sound.play(musicDeath, 1, volume);
                                }
                            } else {
                                playerState[0] = animDelay << 2;
                                state = nextState;
                                if (musicOn) {
                                    sound.play(musicGame, -1, volume);
                                }
                            }
                            livesDirty = true;
                        } else {
                            playerState[0] = 0;
                            if ((frameCounter & 3) == 1) {
                                int ex = playerState[2] - (shipFixedWidth >> 1) + GameUtils.nextRandom(shipFixedWidth);
                                int ey = playerState[3] - (shipFixedHeight >> 1) + GameUtils.nextRandom(shipFixedHeight);
                                spawnExplosion(spriteList, ex, ey, 0, 0, GameUtils.nextRandom(3), false);
                            }
                            int index;
                            if ((index = GameUtils.indexOfFrom(spriteList, 0, 219)) >= 0) {
                                GameUtils.resetRow(spriteList, index);
                            }
                        }
                        scrollBackground();
                    }
                    break;
                // Ending text: left when the last line has scrolled off or FIRE is pressed, with
                // the same high-score check as state 204.
                case 211:
                    if (!openPauseMenu(rawKey)) {
                        updateSprites();
                        if (GameUtils.lastIndexOfFrom(spriteList, spriteList.length - 1, 228) < 0
                                || gameAction == Canvas.FIRE) {
                            loadHighScores();
                            if (highScores.size() > 0 && ((Integer) highScores.lastElement()).intValue() < score) {
                                nextState = 399;
                            } else {
                                if (highScores != null) {
                                    highScores.removeAllElements();
                                }
                                if (highScoreNames != null) {
                                    highScoreNames.removeAllElements();
                                }
                                highScores = null;
                                highScoreNames = null;
                                nextState = 10;
                            }
                            slideSpeed = slideStep;
                        }
                        scrollBackground();
                    }
                    break;
                // Pause overlay: FIRE resumes (item 0), toggles music (2) or sound effects (3), or
                // quits to the menu through the curtain (4), where the game is saved for Continue.
                // Item 1 is skipped in both directions.
                case 250:
                    if (gameAction == Canvas.FIRE) {
                        switch (menuIndex) {
                            case 0:
                                state = cursorPos;
                                break;
                            case 2:
                                // The assignment toggles musicOn and then tests the new value.
                                if (musicOn = !musicOn) {
                                    sound.play(musicGame, -1, volume);
                                } else {
                                    sound.closeAll();
                                }
                                break;
                            case 3:
                                sfxOn = !sfxOn;
                                break;
                            case 4:
                                nextState = 10;
                                slideSpeed = slideStep;
                                break;
                            default:
                                break;
                        }
                        keyReleased(0);
                        break;
                    }
                    if (gameAction == Canvas.LEFT) {
                        if (--menuIndex < 0) {
                            menuIndex = 4;
                        }
                        if (menuIndex == 1) {
                            --menuIndex;
                        }
                        keyReleased(0);
                        break;
                    }
                    if (gameAction == Canvas.RIGHT) {
                        if (++menuIndex > 4) {
                            menuIndex = 0;
                        }
                        if (menuIndex == 1) {
                            ++menuIndex;
                        }
                        keyReleased(0);
                    }
                    break;
                // Credits overlay: FIRE resumes the state saved in cursorPos.
                case 251:
                    if (gameAction == Canvas.FIRE) {
                        state = cursorPos;
                        keyReleased(0);
                    }
                    break;
                // Options page. Raw key -6 leaves through state 21 and returns to menu item 3, and
                // resolveNextState(10, 15, 300) saves the settings. UP and DOWN alternate between
                // items 0 and 2, the rows paint draws two lines apart.
                case 300:
                    if (rawKey == -6) {
                        returnState = state;
                        nextState = 10;
                        menuIndex = 3;
                        state = 21;
                    } else if (gameAction == Canvas.FIRE) {
                        switch (menuIndex) {
                            case 0:
                                if (musicOn = !musicOn) {
                                    sound.play(musicMenu, -1, volume);
                                } else {
                                    sound.closeAll();
                                }
                                break;
                            case 2:
                                sfxOn = !sfxOn;
                                break;
                            default:
                                break;
                        }
                        keyReleased(0);
                    } else if (gameAction == Canvas.UP) {
                        if (menuIndex == 0) {
                            menuIndex = 2;
                        } else {
                            --menuIndex;
                        }
                        if (menuIndex == 1) {
                            --menuIndex;
                        }
                        keyReleased(0);
                    } else if (gameAction == Canvas.DOWN) {
                        if (menuIndex == 2) {
                            menuIndex = 0;
                        } else {
                            ++menuIndex;
                        }
                        if (menuIndex == 1) {
                            ++menuIndex;
                        }
                        keyReleased(0);
                    }
                    updateSprites();
                    scrollBackground();
                    break;
                // Name entry. UP and DOWN stay pressed and change the character every fourth tick,
                // stepping through the alphabet strings[length - 4] with wrap-around. LEFT and
                // RIGHT move the cursor with wrap-around and look up the current character's
                // alphabet index.
                case 399:
                    switch (gameAction) {
                        case Canvas.UP:
                            if ((frameCounter & 3) == 1) {
                                if (--charIndex < 0) {
                                    charIndex = strings[strings.length - 4].length() - 1;
                                }
                                nameBuffer.setCharAt(cursorPos, strings[strings.length - 4].charAt(charIndex));
                            }
                            break;
                        case Canvas.LEFT:
                            if (--cursorPos < 0) {
                                cursorPos = nameBuffer.length() - 1;
                            }
                            selectedCode = nameBuffer.charAt(cursorPos);
                            for (int i = 0; i < strings[strings.length - 4].length(); ++i) {
                                if (strings[strings.length - 4].charAt(i) == selectedCode) {
                                    charIndex = i;
                                    break;
                                }
                            }
                            keyReleased(0);
                            break;
                        case Canvas.RIGHT:
                            if (++cursorPos >= nameBuffer.length()) {
                                cursorPos = 0;
                            }
                            charCursor = nameBuffer.charAt(cursorPos);
                            for (int i = 0; i < strings[strings.length - 4].length(); ++i) {
                                if (strings[strings.length - 4].charAt(i) == charCursor) {
                                    charIndex = i;
                                    break;
                                }
                            }
                            keyReleased(0);
                            break;
                        case Canvas.DOWN:
                            if ((frameCounter & 3) == 1) {
                                if (++charIndex >= strings[strings.length - 4].length()) {
                                    charIndex = 0;
                                }
                                nameBuffer.setCharAt(cursorPos, strings[strings.length - 4].charAt(charIndex));
                            }
                            break;
                        // FIRE (Canvas.FIRE is 8) inserts the entry before the first lower score,
                        // so ties keep older entries ahead: with 50, 30, 30, 10, a new 30 goes in
                        // at index 3. saveHighScores trims the table, lives becomes MIN_VALUE to
                        // hide Continue, and saveGame empties the saved game.
                        case 8: {
                            charCursor = 0;
                            if (highScores.size() == 0) {
                                highScoreNames.addElement(nameBuffer.toString());
                                highScores.addElement(new Integer(score));
                            } else {
                                int i = 0;
                                while (i < highScores.size()
                                        && ((Integer) highScores.elementAt(i)).intValue() >= score) {
                                    ++i;
                                    ++charCursor;
                                }
                                highScoreNames.insertElementAt(nameBuffer.toString(), charCursor);
                                highScores.insertElementAt(new Integer(score), charCursor);
                            }
                            score = 0;
                            nextState = 10;
                            slideSpeed = slideStep;
                            lives = Integer.MIN_VALUE;
                            saveHighScores(highScoreNames, highScores);
                            highScoreNames.removeAllElements();
                            highScores.removeAllElements();
                            highScoreNames = null;
                            highScores = null;
                            saveGame();
                            keyReleased(0);
                            break;
                        }
                        default:
                            break;
                    }
                    scrollBackground();
                    break;
                // High-score table: raw key -6 starts the slide-out in this same tick by running
                // updateGame again in state 19.
                case 400:
                    if (rawKey == -6) {
                        returnState = state;
                        nextState = 10;
                        gameAction = 0;
                        state = 19;
                        updateGame();
                    }
                    updateSprites();
                    scrollBackground();
                    break;
                // Text pages. Raw key -6 slides the text out (500 back to the menu, 601 to 603
                // back to the help submenu). On page 603, raw key -7 asks the platform to open
                // strings[32] and exits through the curtain when platformRequest returns true,
                // meaning the MIDlet must close first. UP and DOWN scroll by one largeFont line.
                case 500:
                case 601:
                case 602:
                case 603:
                    if (rawKey == -6) {
                        if (state == 500) {
                            nextState = 10;
                        } else {
                            nextState = 600;
                        }
                        returnState = state;
                        state = 14;
                        keyReleased(0);
                        updateGame();
                    } else if (state == 603 && rawKey == -7) {
                        try {
                            if (midlet.platformRequest(strings[32])) {
                                nextState = 666;
                                slideSpeed = slideStep;
                            }
                        } catch (Exception e) {
                        }
                        keyReleased(0);
                    } else {
                        switch (gameAction) {
                            case Canvas.UP:
                                // cursorPos is the top of the text in pixels. Scrolling back stops
                                // at the start position (two small-font lines down), and scrolling
                                // on stops once the text bottom that paint stores in charIndex is
                                // on screen.
                                if (cursorPos < smallFont.getMaxHeight() << 1) {
                                    cursorPos += largeFont.getMaxHeight();
                                }
                                break;
                            case Canvas.DOWN:
                                if (charIndex > 320) {
                                    cursorPos -= largeFont.getMaxHeight();
                                }
                                break;
                            case Canvas.FIRE:
                                break;
                            default:
                                keyReleased(0);
                                break;
                        }
                    }
                    updateSprites();
                    scrollBackground();
                    break;
                // Help submenu: FIRE opens page 601 to 603 and -6 returns to the main menu; both
                // first slide the labels out through state 17.
                case 600:
                    if (rawKey == -6) {
                        nextState = 10;
                        returnState = state;
                        state = 17;
                        keyReleased(0);
                    } else if (gameAction == Canvas.FIRE) {
                        nextState = 600 + menuIndex + 1;
                        returnState = 600;
                        // Page text starts two small lines down, just under the header; charIndex
                        // 320 stands in until paint measures the real text bottom.
                        cursorPos = smallFont.getMaxHeight() << 1;
                        charIndex = 320;
                        state = 17;
                        keyReleased(0);
                    } else if (gameAction == Canvas.UP) {
                        if (menuIndex == 0) {
                            menuIndex = 2;
                        } else {
                            --menuIndex;
                        }
                        keyReleased(0);
                    } else if (gameAction == Canvas.DOWN) {
                        if (menuIndex == 2) {
                            menuIndex = 0;
                        } else {
                            ++menuIndex;
                        }
                        keyReleased(0);
                    }
                    updateSprites();
                    scrollBackground();
                    break;
                default:
                    break;
            }
        }
        GameUtils.refreshScreen();
    }

    /**
     * Menu backdrop: the current background image at the top left, then every star.
     */
    private static void drawStars(Graphics g) {
        drawImageAt(g, 1, 0, 0, 20, 0);
        for (int i = 0; i < starSprites.length; ++i) {
            drawSprite(g, starSprites[i]);
        }
    }

    /**
     * Draws the score at the bottom right, spare lives as ship icons at the bottom left, and the
     * energy bar. The bar is a 50 px red base under a green part of 5 px per energy point. At full
     * energy it flashes yellow for 3 of every 7 ticks (animDelay >> 2 of animDelay >> 1).
     */
    private static void drawHud(Graphics g) {
        hudDirty = true;
        livesDirty = true;
        energyDirty = true;
        if (hudDirty) {
            largeFont.drawNumber(g, score, 240 - 1, 320 - 1, 40);
            hudDirty = false;
        }
        if (livesDirty) {
            int iconStep = sprites[9].getWidth() + 1;
            int iconX = 1;
            // lives counts spare ships, so 2 draws two icons and a negative value draws none.
            for (int i = 0; i < lives; ++i) {
                drawImageAt(g, 9, iconX, 319, 36, 0);
                iconX += iconStep;
            }
            livesDirty = false;
        }
        if (energyDirty) {
            int iconStep = sprites[9].getWidth() + 1;
            // The bar starts three and a half icon widths in, to the right of up to three life
            // icons.
            int barX = iconStep * 3 + iconStep / 2;
            int barHeight = Math.max(shipHeight / 2, 4);
            g.setColor(16711680);
            g.fillRoundRect(barX, 320 - hudHeight / 2 - (barHeight >> 1), 50, barHeight, 3, 3);
            g.setColor(65280);
            g.fillRoundRect(barX, 320 - hudHeight / 2 - (barHeight >> 1), playerState[8] * 5, barHeight, 3, 3);
            energyDirty = false;
        }
        if (g != null && playerState[8] >= 10 && frameCounter % (animDelay >> 1) < animDelay >> 2) {
            int barHeight = Math.max(shipHeight / 2, 4);
            int iconStep = sprites[9].getWidth() + 1;
            int barX = iconStep * 3 + iconStep / 2;
            g.setColor(16776960);
            g.fillRoundRect(barX, 320 - hudHeight / 2 - (barHeight >> 1), 50, barHeight, 3, 3);
        }
    }

    /**
     * Draws the current state into a 240 × 320 area, then draws the curtain on top in every state
     * except the loading text of 198.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        String s2 = null;
        switch (state) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                drawStars(g);
                drawSprites(g, spriteList);
                break;
            case 196:
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null) {
                        drawImageAt(g, i, 120, 160, 3, 0);
                    }
                }
                // fall through: the loading screen is drawn on top
            case 197:
                if (sprites[1] != null) {
                    drawImageAt(g, 1, 0, 0, 20, 0);
                    if (sprites[0] != null) {
                        // Bar width grows with cursorPos out of returnState (45) loads. With a 40
                        // px image, step = 200 × 1024 / 45 = 4551, and after all 45 loads the
                        // width is 4551 × 45 >> 10 = 199 px.
                        int step = (240 - sprites[0].getWidth() << 10) / returnState;
                        g.setColor(16776960);
                        g.fillRect(0, 294, step * cursorPos >> 10, 10);
                        drawImageAt(g, 0, 238, 318, 40, 0);
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                break;
            // Level loading: black screen with the text strings[30] at the bottom left.
            case 198:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                largeFont.drawString(g, strings[30], 2, 318, 36);
                break;
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 210:
            case 211: {
                g.setClip(0, 0, 240, 320);
                // The background is drawn twice, 320 px apart, so the whole screen stays covered
                // while scrollOffset runs from 0 to 320 px.
                drawImageAt(g, 1, 0, (scrollOffset >> 10) - 320, 20, 0);
                drawImageAt(g, 1, 0, scrollOffset >> 10, 20, 0);
                for (int i = 0; i < starSprites.length; ++i) {
                    drawSprite(g, starSprites[i]);
                }
                g.setColor(16777215);
                g.drawLine(0, 320 - hudHeight, 240, 320 - hudHeight);
                hudDirty = true;
                livesDirty = true;
                energyDirty = true;
                // The HUD is drawn here and again after the pools; drawHud redraws it in full each
                // time.
                drawHud(g);
                if (playerState[0] > 0) {
                    int shipX = playerState[2] >> 10;
                    int shipY = playerState[3] >> 10;
                    // A value of 1 draws the ship every tick; above 1 (immunity after a death) it
                    // is drawn only on odd ticks, so it blinks. The flame image alternates between
                    // 38 and 39.
                    if (playerState[0] == 1 || playerState[0] > 1 && (frameCounter & 1) == 1) {
                        drawImageAt(g, playerState[1], shipX, shipY, 3, 0);
                        if (frameCounter % (animDelay >> 1) < animDelay >> 2) {
                            drawImageAt(g, 38, shipX, shipY + shipHeight / 2, 17, 0);
                        } else {
                            drawImageAt(g, 39, shipX, shipY + shipHeight / 2, 17, 0);
                        }
                    }
                }
                // Game sprites are clipped to the play area above the HUD line.
                g.setClip(0, 0, 240, 320 - hudHeight);
                for (int layer = 0; layer < 3; ++layer) {
                    int[][] pool;
                    switch (layer) {
                        case 0:
                            pool = spriteList;
                            break;
                        case 1:
                            pool = enemySprites;
                            break;
                        default:
                            pool = effectSprites;
                            break;
                    }
                    drawSprites(g, pool);
                }
                g.setClip(0, 0, 240, 320);
                drawHud(g);
                break;
            }
            // Pause bar: a black band at the bottom with gradient edge lines, the selected item's
            // text centred in it, and blinking arrows at both ends.
            case 250: {
                int fontHeight = smallFont.getMaxHeight();
                g.setColor(0);
                g.fillRect(0, 320 - fontHeight - fontHeight / 2 - (gradientColors.length << 1), 240,
                        fontHeight + fontHeight / 2 + (gradientColors.length << 1));
                int lineY = 320 - fontHeight - fontHeight / 2 - (gradientColors.length << 1);
                for (int i = 0; i < gradientColors.length; ++i) {
                    g.setColor(gradientColors[gradientColors.length - 1 - i]);
                    g.drawLine(0, lineY, 240, lineY);
                    ++lineY;
                }
                lineY = 320 - gradientColors.length;
                for (int i = 0; i < gradientColors.length; ++i) {
                    g.setColor(gradientColors[i]);
                    g.drawLine(0, lineY, 240, lineY);
                    ++lineY;
                }
                // Item 1 is never selected in state 250, so it has no text.
                switch (menuIndex) {
                    case 0:
                    case 250:
                        s2 = strings[15];
                        break;
                    case 2: {
                        String temp = strings[9];
                        if (musicOn) {
                            s2 = new StringBuffer().append(temp).append(strings[12]).toString();
                            break;
                        }
                        s2 = new StringBuffer().append(temp).append(strings[13]).toString();
                        break;
                    }
                    case 3: {
                        String temp = strings[11];
                        if (sfxOn) {
                            s2 = new StringBuffer().append(temp).append(strings[12]).toString();
                            break;
                        }
                        s2 = new StringBuffer().append(temp).append(strings[13]).toString();
                        break;
                    }
                    case 4:
                        s2 = strings[27];
                        break;
                    default:
                        break;
                }
                smallFont.drawString(g, s2, 120, 320 - (gradientColors.length << 1), 3);
                if (frameCounter % animDelay < animDelay >> 1) {
                    drawImageAt(g, sprites.length - 1, 5, 320 - (gradientColors.length << 1), 6, 0);
                    drawImageAt(g, sprites.length - 2, 235, 320 - (gradientColors.length << 1), 10, 0);
                }
                break;
            }
            case 251:
                largeFont.drawLines(g, creditLines, 120, smallFont.getMaxHeight(), 17);
                break;
            case 300:
                drawStars(g);
                drawSprites(g, spriteList);
                // Text is drawn only once the curtain is open. The arrows blink for 5 of every 10
                // ticks beside the selected row.
                if (slideSpeed == 0) {
                    textX = 120;
                    textY = 160 - 3 * smallFont.getMaxHeight() / 2;
                    String label = strings[9];
                    String line;
                    if (musicOn) {
                        line = new StringBuffer().append(label).append(strings[12]).toString();
                    } else {
                        line = new StringBuffer().append(label).append(strings[13]).toString();
                    }
                    smallFont.drawString(g, line, textX, textY, 17);
                    textY += smallFont.getMaxHeight() + smallFont.getMaxHeight();
                    label = strings[11];
                    if (sfxOn) {
                        line = new StringBuffer().append(label).append(strings[12]).toString();
                    } else {
                        line = new StringBuffer().append(label).append(strings[13]).toString();
                    }
                    smallFont.drawString(g, line, textX, textY, 17);
                    if (frameCounter % 10 < 5) {
                        textY = 160 - 3 * smallFont.getMaxHeight() / 2 + smallFont.getMaxHeight() * menuIndex
                                + smallFont.getMaxHeight() / 2;
                        textX = 240 - sprites[sprites.length - 1].getWidth() - 1;
                        charCursor = sprites[sprites.length - 2].getWidth() + 1;
                        drawImageAt(g, sprites.length - 1, textX, textY, 6, 0);
                        drawImageAt(g, sprites.length - 2, charCursor, textY, 10, 0);
                    }
                }
                break;
            // Name entry: heading, score and prompt from y 40 px, then the seven characters on a
            // fixed grid centred as seven W widths, with arrows above and below the cursor.
            case 399:
                drawStars(g);
                if (slideSpeed == 0) {
                    textY = largeFont.getMaxHeight();
                    selectedCode = 40;
                    largeFont.drawString(g, strings[24], 120, selectedCode, 17);
                    selectedCode += textY;
                    largeFont.drawNumber(g, score, 120, selectedCode, 17);
                    selectedCode += textY + textY;
                    largeFont.drawString(g, strings[29], 120, selectedCode, 17);
                    selectedCode += textY + textY + textY;
                    textBaseX = 120 - smallFont.stringWidth("WWWWWWW") / 2;
                    int length = nameBuffer.length();
                    int charW = smallFont.getMaxWidth();
                    for (int i = 0; i < length; ++i) {
                        smallFont.drawChar(g, nameBuffer.charAt(i), textBaseX + charW * i, selectedCode, 20);
                    }
                    int arrowX = textBaseX + smallFont.getMaxWidth() * cursorPos
                            + smallFont.getCharWidth(nameBuffer.charAt(cursorPos)) / 2;
                    drawImageAt(g, sprites.length - 3, arrowX, selectedCode - smallFont.getMaxHeight() / 2, 3, 0);
                    drawImageAt(g, sprites.length - 4, arrowX,
                            selectedCode + smallFont.getMaxHeight() + smallFont.getMaxHeight() / 2, 3, 0);
                    drawImageAt(g, sprites.length - 5, 239, 319, 40, 0);
                }
                break;
            case 400: {
                drawStars(g);
                drawSprites(g, spriteList);
                int rowHeight = smallFont.getMaxHeight();
                int charW = smallFont.getMaxWidth();
                // Rank numbers start at 1, and rows begin two lines down.
                for (int i = 0; i < highScoreNames.size(); ++i) {
                    smallFont.drawString(g, new StringBuffer().append(i + 1).append(" ")
                                    .append((String) highScoreNames.elementAt(i)).toString(), charW,
                            rowHeight + rowHeight + i * rowHeight, 20);
                    smallFont.drawString(g, ((Integer) highScores.elementAt(i)).toString(),
                            240 - charW, rowHeight + rowHeight + i * rowHeight, 24);
                }
                break;
            }
            case 500:
            case 601:
            case 602:
            case 603:
                drawStars(g);
                drawSprites(g, spriteList);
                if (slideSpeed == 0) {
                    switch (state) {
                        case 500:
                            s2 = strings[strings.length - 2];
                            break;
                        case 601:
                            s2 = strings[strings.length - 5];
                            break;
                        case 602:
                            s2 = strings[strings.length - 6];
                            break;
                        case 603:
                            s2 = strings[strings.length - 1];
                            break;
                        default:
                            break;
                    }
                    // The clip keeps scrolled text below the two-line header.
                    g.setClip(0, smallFont.getMaxHeight() << 1, 240, 320 - (smallFont.getMaxHeight() << 1));
                    // A reference comparison: each page text comes straight from strings, so the
                    // same page gives the same reference and is not wrapped again.
                    if (s2 != lastText) {
                        lastText = s2;
                        wrappedLines = largeFont.wrapText(s2, getWidth());
                    }
                    largeFont.drawLines(g, wrappedLines, 120, cursorPos, 17);
                    // charIndex is reused to hold the bottom of the text. The scroll-down arrow and
                    // DOWN handling check it against 320.
                    charIndex = cursorPos + largeFont.rangeHeight(0, wrappedLines.length);
                    g.setClip(0, 0, 240, 320);
                    // Page 603 draws the blinking strings[31] at the bottom right and places the
                    // scroll arrows to the left of it.
                    if (state == 603) {
                        if (frameCounter % 4 < 2) {
                            largeFont.drawString(g, strings[31], 238, 318, 40);
                        }
                        int linkWidth = largeFont.stringWidth(strings[31]);
                        if (cursorPos < smallFont.getMaxHeight() << 1) {
                            drawImageAt(g, sprites.length - 3, 240 - linkWidth,
                                    318 - sprites[sprites.length - 3].getHeight(), 40, 0);
                        }
                        if (charIndex > 320) {
                            drawImageAt(g, sprites.length - 4, 240 - linkWidth, 318, 40, 0);
                        }
                        break;
                    }
                    if (cursorPos < smallFont.getMaxHeight() << 1) {
                        drawImageAt(g, sprites.length - 3, 238, 318 - sprites[sprites.length - 3].getHeight(), 40, 0);
                    }
                    if (charIndex > 320) {
                        drawImageAt(g, sprites.length - 4, 238, 318, 40, 0);
                    }
                }
                break;
            case 600:
                drawStars(g);
                drawSprites(g, spriteList);
                textY = 160 - 3 * smallFont.getMaxHeight() / 2;
                smallFont.drawString(g, strings[6], 120, textY, 17);
                textY += smallFont.getMaxHeight();
                smallFont.drawString(g, strings[7], 120, textY, 17);
                textY += smallFont.getMaxHeight();
                smallFont.drawString(g, strings[8], 120, textY, 17);
                // Submenu labels strings[6] to strings[8] one row apart, with blinking arrows
                // beside the selected row.
                if (frameCounter % 10 < 5) {
                    textY = 160 - 3 * smallFont.getMaxHeight() / 2 + smallFont.getMaxHeight() * menuIndex
                            + smallFont.getMaxHeight() / 2;
                    textX = 240 - sprites[sprites.length - 1].getWidth() - 1;
                    charCursor = sprites[sprites.length - 2].getWidth() + 1;
                    drawImageAt(g, sprites.length - 1, textX, textY, 6, 0);
                    drawImageAt(g, sprites.length - 2, charCursor, textY, 10, 0);
                }
                break;
            default:
                break;
        }
        // Curtain: a black band 2 × slideOffset tall centred on y 160, with a thin bar and a line
        // beyond each edge.
        if (slideSpeed != 0 && state != 198) {
            g.setColor(0);
            g.fillRect(0, 160 - slideOffset, 240, slideOffset << 1);
            g.fillRect(0, 160 - slideOffset - 4, 240, 2);
            g.fillRect(0, 160 + slideOffset + 2, 240, 2);
            g.drawLine(0, 160 - slideOffset - 6, 240, 160 - slideOffset - 6);
            g.drawLine(0, 160 + slideOffset + 6, 240, 160 + slideOffset + 6);
        }
    }

    // moves one invader row; returns -1 if the row is empty, +1 on a wall hit, +10 when the row reached the bottom
    private static int moveInvaderRow(int row, int dx, int dy, int maxY) {
        // val starts at -1, becomes 0 when an invader of the row is found, and 1 when one touches
        // a side. hits becomes 10 when one passes maxY. The sum reports both at once; for example,
        // 11 is a wall hit together with a landing.
        int val = -1;
        int hits = 0;
        for (int i = 0; i < spriteList.length; ++i) {
            int[] sprite = spriteList[i];
            if (sprite[0] > -1) {
                switch (sprite[6]) {
                    case 201:
                    case 202:
                    case 203:
                        // Field 10 holds the grid row that initLevel assigned.
                        if (sprite[10] == row) {
                            if (val == -1) {
                                val = 0;
                            }
                            sprite[2] += dx;
                            if (dx > 0) {
                                // An invader turns once its centre is within one full width of
                                // either border.
                                if (sprite[2] + sprite[8] >= 245760) {
                                    val = 1;
                                }
                            } else if (dx < 0 && sprite[2] - sprite[8] <= 0) {
                                val = 1;
                            }
                            sprite[3] += dy;
                            if (sprite[3] + sprite[9] > maxY) {
                                hits = 10;
                            }
                            // Each move swaps between the two frames of the kind: 2 and 3, 4 and
                            // 5, 6 and 7.
                            switch (sprite[6]) {
                                case 201:
                                    if (sprite[1] == 2) {
                                        sprite[1] = 3;
                                        break;
                                    }
                                    sprite[1] = 2;
                                    break;
                                case 202:
                                    if (sprite[1] == 4) {
                                        sprite[1] = 5;
                                        break;
                                    }
                                    sprite[1] = 4;
                                    break;
                                case 203:
                                    if (sprite[1] == 6) {
                                        sprite[1] = 7;
                                        break;
                                    }
                                    sprite[1] = 6;
                                    break;
                                default:
                                    break;
                            }
                            // Each moving invader fires with chance 16 / 1024, one in 64.
                            if (GameUtils.nextRandom(1024) < 16) {
                                spawnShot(sprite[2], sprite[3] + sprite[9], 18, 21);
                            }
                            // Invaders entering the bunker band, within three block heights of
                            // maxY, destroy every bunker whose top edge is above their bottom.
                            if (sprite[3] + sprite[9] > maxY - blockHeight * 3) {
                                int bottom = sprite[3] + sprite[9];
                                for (int j = 0; (j = GameUtils.indexOfFrom(spriteList, j, 204)) != -1; j++) {
                                    int[] bunker = spriteList[j];
                                    if (bottom > bunker[3] - (bunker[9] >> 1)) {
                                        spawnExplosion(spriteList, spriteList[j][2], spriteList[j][3], 0, 0,
                                                GameUtils.nextRandom(3), false);
                                        GameUtils.clearRow(spriteList[j]);
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return hits + val;
    }

    /**
     * Enemy shot at (x, y + half its height), falling 7801 fixed (about 7.6 px) per tick and
     * cycling images from to to. Returns the slot allocateSlot gives, which callers compare with
     * -1.
     */
    private static int spawnShot(int x, int y, int from, int to) {
        int w = sprites[from].getWidth() << 10;
        int h = sprites[from].getHeight() << 10;
        return GameUtils.allocateSlot(enemySprites, 1, from, x, y + (h >> 1), 3, 0, 210, 7801, w, h, from, to, false);
    }

    /**
     * Type 217 is a full explosion that steps through images 26 to 31 and also throws 0 to 2 small
     * ones (218) outward at a quarter of a random table pair. Field 7 is the frame delay and
     * fields 8 and 9 the velocity. Small ones spawn nothing, so the recursion stops after one
     * level.
     */
    private static int spawnExplosion(int[][] pool, int x, int y, int vx,
                                      int vy, int delay, boolean small) {
        int type = 217;
        if (small) {
            type = 218;
        } else {
            int n = GameUtils.nextRandom(3);
            for (int j = 0; j < n; ++j) {
                int k = GameUtils.nextRandom(cosTable.length);
                int r = cosTable[k] >> 2;
                int c = sinTable[k] >> 2;
                spawnExplosion(pool, x + r, y + c, r, c, GameUtils.nextRandom(5), true);
            }
        }
        return GameUtils.allocateSlot(pool, 1, 26, x, y, 3, 0, type, delay, vx, vy, delay, 0, true);
    }

    /**
     * Returns the first live enemy shot overlapping a w × h box centred at (x, y). With sweep set,
     * each shot is tested at every pixel from its y down to its y plus its speed, so a fast shot
     * cannot pass a thin target between ticks.
     */
    private static int[] findEnemyShotAt(int x, int y, int w, int h,
                                         boolean sweep) {
        int x2 = x - (w >> 1);
        int y2 = y - (h >> 1);
        int[] collisionRes = null;
        if (!sweep) {
            for (int i = 0; i < enemySprites.length; ++i) {
                int[] shot = enemySprites[i];
                if (shot[0] >= 0
                        && GameUtils.intersects(shot[2] - (shot[8] >> 1), shot[3] - (shot[9] >> 1),
                        shot[8], shot[9], x2, y2, w, h)) {
                    return shot;
                }
            }
            return collisionRes;
        }
        for (int i = 0; i < enemySprites.length; ++i) {
            int[] shot = enemySprites[i];
            if (shot[0] >= 0) {
                // sweep along the distance the shot travelled this frame
                int sweepY = shot[3];
                // Field 7 is the shot's fall per tick.
                int endY = shot[3] + shot[7];
                do {
                    if (GameUtils.intersects(shot[2] - (shot[8] >> 1), sweepY - (shot[9] >> 1),
                            shot[8], shot[9], x2, y2, w, h)) {
                        collisionRes = shot;
                        break;
                    }
                    sweepY += 1024;
                } while (sweepY < endY);
                if (collisionRes != null) {
                    break;
                }
            }
        }
        return collisionRes;
    }

    /**
     * Energy counts consecutive hits: a hit adds 1, up to 10, and a miss drops it to 0 unless it
     * is full. The code that ends the beam sets 9 first so that the drop applies.
     */
    private static void adjustEnergy(int diff) {
        if (diff > 0) {
            int i = playerState[8];
            playerState[8] += diff;
            if (playerState[8] > 10) {
                playerState[8] = 10;
            }
            if (i != playerState[8]) {
                energyDirty = true;
            }
            return;
        }
        if (playerState[8] < 10) {
            if (playerState[8] != 0) {
                energyDirty = true;
            }
            playerState[8] = 0;
        }
    }

    /**
     * With scrollStep 512 this moves half a pixel per tick and wraps at 320 px.
     */
    private static void scrollBackground() {
        scrollOffset += scrollStep;
        scrollOffset %= 327680;
    }

    /**
     * Like findEnemyShotAt without sweeping, but over player bullets (211) and, with withOrbs, orb
     * satellites (220).
     */
    private static int[] findPlayerShotAt(int x, int y, int w, int h,
                                          boolean withOrbs) {
        int x2 = x - (w >> 1);
        int y2 = y - (h >> 1);
        int[] collisionRes = null;
        if (!withOrbs) {
            for (int i = 0; i < effectSprites.length; ++i) {
                int[] shot = effectSprites[i];
                if (shot[0] >= 0 && shot[6] == 211
                        && GameUtils.intersects(shot[2] - (shot[8] >> 1), shot[3] - (shot[9] >> 1),
                        shot[8], shot[9], x2, y2, w, h)) {
                    return shot;
                }
            }
            return collisionRes;
        }
        for (int i = 0; i < effectSprites.length; ++i) {
            int[] shot = effectSprites[i];
            if (shot[0] >= 0 && (shot[6] == 211 || shot[6] == 220)
                    && GameUtils.intersects(shot[2] - (shot[8] >> 1), shot[3] - (shot[9] >> 1),
                    shot[8], shot[9], x2, y2, w, h)) {
                collisionRes = shot;
                break;
            }
        }
        return collisionRes;
    }

    /**
     * Ship box centred on playerState[2] and [3]; shipWidth << 9 is half the width in fixed point.
     */
    private static boolean collidesWithShip(int x, int y, int w, int h) {
        return GameUtils.intersects(playerState[2] - (shipWidth << 9),
                playerState[3] - (shipHeight << 9),
                shipFixedWidth, shipFixedHeight, x - (w >> 1), y - (h >> 1), w, h);
    }

    /**
     * Spawns one letter sprite (225) per character, one smallFont width apart and centred on
     * targetX. Nothing is spawned unless the pool has a free row for every character. Returns the
     * last slot, or -1.
     */
    private static int spawnTextRow(int[][] pool, String text, int startDelay,
                                    int delay, int acceleration, int targetX,
                                    int targetY) {
        int index = -1;
        int charW = smallFont.getMaxWidth() << 10;
        targetX -= text.length() * charW >> 1;
        if (GameUtils.countFree(pool) >= text.length()) {
            int i = 0;
            int n = text.length();

            for (; i < n; targetX += charW, ++i) {
                // Letter i waits startDelay + i ticks before it appears, then stays for delay more
                // ticks.
                index = GameUtils.allocateSlot(pool, 0, 0, targetX, targetY, 20, 0, 225, startDelay, 0, 0, delay,
                        text.charAt(i), true);
                ++startDelay;
            }
        }
        return index;
    }

    /**
     * Runs one step for every live row in all four pools, by the type in field 6. Rows can be
     * freed, retyped or created during the loop; a row created at a later index than the current
     * one is handled in this same tick.
     */
    private void updateSprites() {
        int[][] pool = null;

        for (int type = 0; type < 4; ++type) {
            switch (type) {
                case 0:
                    pool = spriteList;
                    break;
                case 1:
                    pool = enemySprites;
                    break;
                case 2:
                    pool = effectSprites;
                    break;
                case 3:
                    pool = starSprites;
                    break;
                default:
                    break;
            }
            for (int outerIndex = 0; outerIndex < pool.length; outerIndex++) {
                int[] sprite = pool[outerIndex];
                if (sprite[0] <= -1) {
                    continue;
                }
                switch (sprite[6]) {
                    // Invader: field 7 holds its hit points, 1 to 3 from the map byte. Without a
                    // hit nothing happens, unless a mega-beam blast has set field 7 to 0.
                    case 201:
                    case 202:
                    case 203: {
                        int[] shot = findPlayerShotAt(sprite[2], sprite[3], sprite[8], sprite[9], true);
                        if (shot == null && sprite[7] > 0) {
                            break;
                        }
                        sprite[7]--;
                        int multiplier = 1;
                        if (shot != null) {
                            adjustEnergy(1);
                            if (sprite[7] > 0) {
                                spawnExplosion(spriteList, shot[2], shot[3], 0, 0, GameUtils.nextRandom(3), true);
                            } else {
                                spawnExplosion(spriteList, sprite[2], sprite[3], 0, 0, GameUtils.nextRandom(3), false);
                            }
                            // A satellite hit, or a kill by the beam blast, scores four times the
                            // base points of 1, 3 or 5.
                            if (shot[6] != 211) {
                                multiplier = 4;
                            }
                            GameUtils.clearRow(shot);
                        } else {
                            multiplier = 4;
                        }
                        if (sprite[7] <= 0) {
                            int points = 0;
                            switch (sprite[6]) {
                                case 201:
                                    points = 1;
                                    break;
                                case 202:
                                    points = 3;
                                    break;
                                case 203:
                                    points = 5;
                                    break;
                                default:
                                    break;
                            }
                            score += points * multiplier;
                            hudDirty = true;
                            if (sprite[5] > 0) {
                                // bonus invader drops a pickup
                                int bonusX = sprite[2];
                                int bonusY = sprite[3];
                                // Pickup chances: r below 64 (1 in 16) gives type 221 with image
                                // 32, 64 to 199 gives type 223 with image 40, and the rest gives
                                // type 222 with image 33. The pickup falls 3276 fixed per tick and
                                // sways sideways.
                                int r = GameUtils.nextRandom(1024);
                                int bonusType = 222;
                                if (r < 64) {
                                    bonusType = 221;
                                } else if (r < 200) {
                                    bonusType = 223;
                                }
                                int image = 33;
                                switch (bonusType) {
                                    case 221:
                                        image--;
                                        break;
                                    case 223:
                                        image = 40;
                                        break;
                                    default:
                                        break;
                                }
                                int w = sprites[image].getWidth() << 10;
                                int h = sprites[image].getHeight() << 10;
                                GameUtils.allocateSlot(spriteList, 1, image, bonusX, bonusY, 3, 3276, bonusType, 0, w,
                                        h, cellWidth << 8, cellWidth << 6, true);
                            }
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    }
                    // Bunker block: an enemy shot or player bullet touching it is destroyed, and
                    // the block advances one damage frame; once past its last frame (field 7) it
                    // is removed. Beams set the frame past the last, so the next update removes
                    // it.
                    case 204: {
                        int[] targetSprite = findEnemyShotAt(sprite[2], sprite[3], sprite[8], sprite[9], false);
                        int[] targetSprite2 = findPlayerShotAt(sprite[2], sprite[3], sprite[8], sprite[9], false);
                        if (targetSprite == null && targetSprite2 == null && sprite[1] <= sprite[7]) {
                            break;
                        }
                        if (targetSprite != null) {
                            spawnExplosion(spriteList, targetSprite[2], targetSprite[3], 0, 0, 0, true);
                            GameUtils.clearRow(targetSprite);
                        }
                        if (targetSprite2 != null) {
                            spawnExplosion(spriteList, targetSprite2[2], targetSprite2[3], 0, 0, 0, true);
                            GameUtils.clearRow(targetSprite2);
                        }
                        if (++sprite[1] > sprite[7]) {
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    }
                    // Enemy shot: falls by field 7 and cycles images from field 10 to field 11. A
                    // shot touching the ship always bursts, but it kills only in play states below
                    // 202 or in 210, and only while the ship is in its normal state 1.
                    case 210:
                        sprite[3] += sprite[7];
                        if (++sprite[1] > sprite[11]) {
                            sprite[1] = sprite[10];
                        }
                        if (collidesWithShip(sprite[2], sprite[3], sprite[8], sprite[9])) {
                            spawnExplosion(spriteList, sprite[2], sprite[3], 0, 0, 0, false);
                            GameUtils.clearRow(sprite);
                            // A kill stores the interrupted state for state 205, sets weapon level
                            // 1 and energy 10, restarts frameCounter as the death timer, and
                            // vibrates when sound effects are on.
                            if (state >= 202 && state != 210 || playerState[0] != 1) {
                                break;
                            }
                            nextState = state;
                            playerState[7] = 1;
                            state = 205;
                            frameCounter = 0;
                            playerState[8] = 10;
                            if (musicOn) {
                                sound.play(musicDeath, 1, volume);
                            }
                            if (sfxOn) {
                                GameUtils.vibrate(midlet, 500);
                            }
                            break;
                        }
                        if (sprite[3] - (sprite[9] >> 1) >> 10 > 320 - hudHeight) {
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    // Player bullet: moves by field 5 and field 7. Leaving the top counts as a
                    // miss. Otherwise the path since the last tick is walked upward pixel by pixel
                    // to meet enemy shots, and both are destroyed on contact.
                    case 211: {
                        sprite[3] += sprite[7];
                        sprite[2] += sprite[5];
                        if (++sprite[1] > sprite[11]) {
                            sprite[1] = sprite[10];
                        }
                        if (sprite[3] < 0) {
                            GameUtils.clearRow(sprite);
                            adjustEnergy(-1);
                            break;
                        }
                        // sweepY starts at last tick's y (field 7 is negative for rising bullets)
                        // and climbs to the current one.
                        int sweepY = sprite[3] - sprite[7];
                        while (sweepY > sprite[3]) {
                            int[] targetSprite = findEnemyShotAt(sprite[2], sweepY, sprite[8], sprite[9], true);
                            if (targetSprite != null) {
                                GameUtils.clearRow(sprite);
                                spawnExplosion(spriteList, targetSprite[2], targetSprite[3], 0, 0, 0, true);
                                GameUtils.clearRow(targetSprite);
                                break;
                            }
                            sweepY -= 1024;
                        }
                        break;
                    }
                    // Boss. Field 0 is 1 while entering, 2 while fighting and 3 while its laser
                    // (226) is active; field 10 is its horizontal speed, field 7 the side-shot
                    // timer, field 5 its level and field 11 its hit points.
                    case 212:
                        if (sprite[0] == 2) {
                            // The speed shrinks by a quarter per tick while above a random
                            // threshold of nextRandom(8) << 7, then is replaced by -cellHeight px
                            // plus nextRandom(2 × cellHeight px), and it bounces off both edges.
                            if (Math.abs(sprite[10]) > GameUtils.nextRandom(8) << 7) {
                                sprite[10] -= sprite[10] >> 2;
                            } else {
                                sprite[10] = 0;
                            }
                            if (sprite[10] == 0) {
                                sprite[10] = (-cellHeight << 10) + GameUtils.nextRandom(cellHeight << 11);
                            }
                            if (sprite[10] > 0 && sprite[2] + (sprite[8] >> 1) + sprite[10] > 245760) {
                                sprite[10] = -sprite[10];
                            } else if (sprite[10] < 0 && sprite[2] - (sprite[8] >> 1) + sprite[10] < 0) {
                                sprite[10] = -sprite[10];
                            }
                            sprite[2] += sprite[10];
                            // A positive timer fires from the right edge when it reaches 0, a
                            // negative one from the left edge; the shot is retyped 213 so that it
                            // homes in.
                            if (sprite[7] > 0) {
                                int shotIndex;
                                if (--sprite[7] == 0
                                        && (shotIndex = spawnShot(sprite[2] + (sprite[8] >> 1), sprite[3], 24, 25)) != -1) {
                                    enemySprites[shotIndex][6] = 213;
                                }
                            } else if (sprite[7] < 0) {
                                int shotIndex;
                                if (++sprite[7] == 0
                                        && (shotIndex = spawnShot(sprite[2] - (sprite[8] >> 1), sprite[3], 24, 25)) != -1) {
                                    enemySprites[shotIndex][6] = 213;
                                }
                            } else {
                                // The side-shot timer is rearmed to 0 to 2 random ticks plus
                                // animDelay / 2 plus 20 - level; level 3 gives 24 to 26 ticks.
                                // Half the time it is negated, for a shot from the left edge.
                                sprite[7] = GameUtils.nextRandom(animDelay >> 2) + (animDelay >> 1) + (20 - sprite[5]);
                                if (GameUtils.nextRandom(1024) < 512) {
                                    sprite[7] = -sprite[7];
                                }
                                // Near either side (below 60 px or past 180 px) the boss is turned
                                // back toward the centre.
                                if (sprite[2] < 61440 && sprite[10] < 0) {
                                    sprite[10] = -sprite[10];
                                } else if (sprite[2] > 184320 && sprite[10] > 0) {
                                    sprite[10] = -sprite[10];
                                }
                            }
                            // Player bullets and satellites that hit the boss each take one hit
                            // point; at 0 the boss bursts into five explosions and is removed.
                            int[] targetSprite = findPlayerShotAt(sprite[2], sprite[3], sprite[8], sprite[9], true);
                            if (targetSprite != null) {
                                spawnExplosion(spriteList, targetSprite[2], targetSprite[3], 0, 0,
                                        GameUtils.nextRandom(3), false);
                                GameUtils.clearRow(targetSprite);
                                if (--sprite[11] <= 0) {
                                    for (int i = 0; i < 5; i++) {
                                        int ex = sprite[2] - GameUtils.nextRandom(sprite[8] >> 1)
                                                + GameUtils.nextRandom(sprite[8]);
                                        int ey = sprite[3] - GameUtils.nextRandom(sprite[9] >> 1)
                                                + GameUtils.nextRandom(sprite[9]);
                                        spawnExplosion(spriteList, ex, ey, 0, 0, GameUtils.nextRandom(3), false);
                                    }
                                    GameUtils.clearRow(sprite);
                                }
                            }
                            // Laser chance per tick is 2 × level / 1024, for example 6 / 1024 at
                            // level 3. The laser sprite keeps this boss's slot in field 7 and gets
                            // a random time, animDelay / 2 plus nextRandom(animDelay), both to
                            // charge and to fire.
                            if (GameUtils.nextRandom(1024) < sprite[5] << 1) {
                                // boss fires its laser
                                int duration = animDelay / 2 + GameUtils.nextRandom(animDelay);
                                sprite[0] = 3;
                                GameUtils.allocateSlot(spriteList, 0, 0, sprite[2], sprite[3] + sprite[9], 0, 0, 226,
                                        outerIndex, duration, duration, 0, 0, true);
                            }
                            break;
                        }
                        // Entering: slides half a cell per tick toward the 60 to 180 px band,
                        // trailing explosions on odd ticks, and starts fighting once inside it.
                        // While its laser is active (3), it stays put.
                        if (sprite[0] <= 2) {
                            if (sprite[2] > 184320) {
                                sprite[2] -= cellWidth << 9;
                            } else if (sprite[2] < 61440) {
                                sprite[2] += cellWidth << 9;
                            } else {
                                sprite[0] = 2;
                            }
                            if ((frameCounter & 1) == 1) {
                                spawnExplosion(spriteList, sprite[2], sprite[3], 0, 0, 0, false);
                            }
                        }
                        break;
                    // Homing boss shot: every 16 ticks, while the ship is below it, its velocity
                    // becomes the average of the old one and twice the vector computeDirection
                    // returns toward the ship.
                    case 213: {
                        sprite[3] += sprite[7];
                        sprite[2] += sprite[5];
                        int[] newPos;
                        if ((frameCounter & 0xf) == 1
                                && (newPos = GameUtils.computeDirection(sprite[2], sprite[3], playerState[2],
                                playerState[3])) != null
                                && newPos[1] > 0) {
                            sprite[5] = sprite[5] + (newPos[0] << 1) >> 1;
                            sprite[7] = sprite[7] + (newPos[1] << 1) >> 1;
                        }
                        if (++sprite[1] > sprite[11]) {
                            sprite[1] = sprite[10];
                        }
                        if (collidesWithShip(sprite[2], sprite[3], sprite[8], sprite[9])) {
                            spawnExplosion(spriteList, sprite[2], sprite[3], 0, 0, 0, false);
                            GameUtils.clearRow(sprite);
                            if (state >= 202 && state != 210 || playerState[0] != 1) {
                                break;
                            }
                            nextState = state;
                            state = 205;
                            frameCounter = 0;
                            playerState[7] = 1;
                            playerState[8] = 10;
                            if (musicOn) {
                                sound.play(musicDeath, 1, volume);
                            }
                            if (sfxOn) {
                                GameUtils.vibrate(midlet, 500);
                            }
                            break;
                        }
                        if (sprite[3] - (sprite[9] >> 1) >> 10 > 320 - hudHeight) {
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    }
                    // Field 9 takes a new random height every few ticks; the row goes once energy
                    // drops below full.
                    case 214:
                        if (--sprite[7] <= 0) {
                            sprite[9] = (shipHeight >> 1) + GameUtils.nextRandom(shipHeight >> 1);
                            sprite[7] = GameUtils.nextRandom(animDelay >> 1);
                        }
                        if (playerState[8] < 10) {
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    case 215: {
                        // mega beam: charge, extend upwards, explode
                        int charW = smallFont.getMaxWidth();
                        // Stage 0: the charge circle (radius field 7) grows to half a character
                        // width. Stage 1: the tip climbs four half-cells per tick, wrecking
                        // bunkers it crosses, and stops at the first live sprite below type 204,
                        // normally an invader.
                        switch (sprite[11]) {
                            case 0:
                                if (++sprite[7] > charW >> 1) {
                                    sprite[7] = 0;
                                    sprite[11]++;
                                }
                                break;
                            case 1: {
                                int beamWidth = charW << 10;
                                int step = 0;
                                beamSteps:
                                while (step < 4) {
                                    sprite[3] -= cellHeight << 9;
                                    int hitIndex = -1;
                                    for (int i = 0; i < spriteList.length; i++) {
                                        int[] other = spriteList[i];
                                        if (other[0] <= -1) {
                                            continue;
                                        }
                                        if (other[6] >= 204) {
                                            if (other[6] == 204 && GameUtils.intersects(other[2] - (other[8] >> 1),
                                                    other[3] - (other[9] >> 1), other[8], other[9],
                                                    sprite[2] - (beamWidth >> 1), sprite[3], beamWidth,
                                                    cellHeight << 10)) {
                                                other[1] = other[7] + 1;
                                                spawnExplosion(spriteList, other[2], other[3], 0, 0,
                                                        GameUtils.nextRandom(3), false);
                                            }
                                            continue;
                                        }
                                        if (!GameUtils.intersects(other[2] - (other[8] >> 1),
                                                other[3] - (other[9] >> 1), other[8], other[9],
                                                sprite[2] - (beamWidth >> 1), sprite[3], beamWidth,
                                                cellHeight << 10)) {
                                            continue;
                                        }
                                        // The tip stops at the struck sprite's y, and field 7 is
                                        // given the start point for stage 2's rising front.
                                        sprite[3] = other[3];
                                        sprite[11]++;
                                        sprite[7] = playerState[3] - (beamWidth << 9);
                                        hitIndex = i;
                                        break;
                                    }
                                    // Passing 80 px above the top without a hit wastes the beam:
                                    // energy is emptied and plain play resumes.
                                    if (sprite[3] < -81920) {
                                        playerState[8] = 9;
                                        adjustEnergy(-1);
                                        GameUtils.clearRow(sprite);
                                        state = 200;
                                        break beamSteps;
                                    }
                                    if (hitIndex >= 0) {
                                        break beamSteps;
                                    }
                                    step++;
                                }
                                break;
                            }
                            // Stage 2: field 7 climbs a cell per tick from the ship toward the
                            // tip, scattering small explosions. On reaching the tip it becomes a
                            // blast radius.
                            case 2:
                                sprite[7] -= cellHeight << 10;
                                if (sprite[7] <= sprite[3]) {
                                    sprite[7] = charW >> 1;
                                    sprite[11]++;
                                }
                                spawnExplosion(spriteList,
                                        sprite[2] - (cellWidth << 9) + GameUtils.nextRandom(cellWidth << 10),
                                        sprite[3] - (cellHeight << 9) + GameUtils.nextRandom(cellHeight << 10),
                                        0, 0, 0, true);
                                break;
                            // Stage 3: the radius grows by half a cell per tick up to 1.5 cells.
                            // Then every invader near the tip has its hit points set to 0, which
                            // scores with the 4× multiplier on its next update, and nearby enemy
                            // shots vanish.
                            case 3:
                                sprite[7] += cellWidth >> 1;
                                if (sprite[7] > cellWidth + (cellWidth >> 1)) {
                                    int radius = cellWidth + (cellWidth >> 1);
                                    int radiusSq = radius * radius;
                                    for (int i = 0; i < spriteList.length; i++) {
                                        int[] other = spriteList[i];
                                        if (other[0] > -1 && other[6] < 204
                                                && GameUtils.distanceSquared(sprite[2], sprite[3], other[2], other[3])
                                                < radiusSq) {
                                            other[7] = 0;
                                        }
                                    }
                                    for (int i = 0; i < enemySprites.length; i++) {
                                        int[] other = enemySprites[i];
                                        if (other[0] > -1
                                                && GameUtils.distanceSquared(sprite[2], sprite[3], other[2], other[3])
                                                < radiusSq) {
                                            GameUtils.clearRow(other);
                                        }
                                    }
                                    sprite[11]++;
                                    sprite[10] = animDelay >> 1;
                                    if (sfxOn) {
                                        GameUtils.vibrate(midlet, 500);
                                    }
                                }
                                break;
                            // Stage 4: holds for animDelay / 2 ticks, then empties the energy and
                            // returns to plain play.
                            case 4:
                                if (--sprite[10] <= 0) {
                                    playerState[8] = 9;
                                    adjustEnergy(-1);
                                    GameUtils.clearRow(sprite);
                                    state = 200;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Shield arc under the ship during the beam: its half-angle in degrees grows
                    // by 20 per tick up to 135. It goes once energy is no longer full.
                    case 216:
                        sprite[7] += 20;
                        if (sprite[7] > 135) {
                            sprite[7] = 135;
                        }
                        if (playerState[8] != 10) {
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    // Full explosion: drifts by its velocity and shows each frame from 26 through
                    // 31 for field 7 ticks.
                    case 217:
                        sprite[2] += sprite[8];
                        sprite[3] += sprite[9];
                        if (--sprite[10] <= 0) {
                            sprite[10] = sprite[7];
                            if (++sprite[1] > 31) {
                                GameUtils.clearRow(sprite);
                            }
                        }
                        break;
                    // Small explosion: shows images 26, 27 and 26, each for field 7 ticks, then is
                    // removed.
                    case 218:
                        sprite[2] += sprite[8];
                        sprite[3] += sprite[9];
                        if (--sprite[10] <= 0) {
                            sprite[10] = sprite[7];
                            switch (++sprite[11]) {
                                case 1:
                                    sprite[1] = 27;
                                    break;
                                case 2:
                                    sprite[1] = 26;
                                    break;
                                default:
                                    GameUtils.clearRow(sprite);
                                    break;
                            }
                        }
                        break;
                    // Orb. Field 7 is its stage: 0 spawns five satellites and moves on to 1; 1
                    // rides on the ship; 2 (set by UP or #) launches it toward the point in fields
                    // 10 and 11; 3 flies and steers until it is past the top.
                    case 219:
                        switch (sprite[7]) {
                            case 0: {
                                sprite[2] = playerState[2];
                                sprite[3] = playerState[3];
                                int width = sprites[22].getWidth();
                                int height = sprites[22].getHeight();
                                // 35 / 5 = 7, so the satellites start at table indices 7, 14, 21,
                                // 28 and 35. The last is one past the table end, and the wrap in
                                // type 220 brings it back before any lookup.
                                int angleStep = cosTable.length / 5;
                                for (int i = 0; i < 5; i++) {
                                    GameUtils.allocateSlot(effectSprites, 1, 22, sprite[2], sprite[3], 3,
                                            i * angleStep + angleStep, 220, outerIndex, width, height, 0, 1024, true);
                                }
                                sprite[7]++;
                                break;
                            }
                            case 1:
                                sprite[2] = playerState[2];
                                sprite[3] = playerState[3];
                                break;
                            // Launch: satellites get a random radius of 384 or 768 and alternate
                            // spin directions. The orb heads for its target only if the target
                            // lies above, with at least cellWidth / 4 px of sideways speed and
                            // twice the vertical component.
                            case 2: {
                                int orbIndex = 0;
                                int direction = 1;
                                int radius = 384;
                                if (GameUtils.nextRandom(1024) < 512) {
                                    radius = 768;
                                }
                                for (; (orbIndex = GameUtils.indexOfFrom(effectSprites, orbIndex, 220)) > -1; orbIndex++) {
                                    if (effectSprites[orbIndex][7] == outerIndex) {
                                        effectSprites[orbIndex][11] = radius;
                                        effectSprites[orbIndex][0] = direction;
                                        if (direction == 1) {
                                            direction = 2;
                                        } else {
                                            direction = 1;
                                        }
                                    }
                                }
                                int[] res;
                                if ((res = GameUtils.computeDirection(sprite[2], sprite[3], sprite[10], sprite[11])) != null
                                        && res[1] < 0) {
                                    sprite[8] = res[0];
                                    if (Math.abs(sprite[8]) < cellWidth << 8) {
                                        if (sprite[8] < 0) {
                                            sprite[8] = -cellWidth << 8;
                                        } else {
                                            sprite[8] = cellWidth << 8;
                                        }
                                    }
                                    sprite[9] = res[1] << 1;
                                }
                                sprite[7]++;
                                break;
                            }
                            // Every 8 ticks the velocity is averaged with ten times the direction
                            // vector: doubled, then increased by four times itself.
                            case 3: {
                                sprite[2] += sprite[8];
                                sprite[3] += sprite[9];
                                int[] res;
                                if ((frameCounter & 7) == 1
                                        && (res = GameUtils.computeDirection(sprite[2], sprite[3], sprite[10],
                                        sprite[11])) != null
                                        && res[1] < 0) {
                                    res[0] <<= 1;
                                    res[1] <<= 1;
                                    res[0] += res[0] << 2;
                                    res[1] += res[1] << 2;
                                    sprite[8] = sprite[8] + res[0] >> 1;
                                    sprite[9] = sprite[9] + res[1] >> 1;
                                }
                                if (sprite[3] < -24576) {
                                    GameUtils.clearRow(sprite);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    // Satellite of the orb in slot field 7: it orbits at table index field 5,
                    // scaled by radius field 10, and spins backward when field 0 is above 1.
                    // Touching an enemy shot destroys both; otherwise it leaves a trail sprite
                    // (229). Once the orb's slot holds another type, the satellite bursts.
                    case 220:
                        if (spriteList[sprite[7]][6] == 219) {
                            sprite[2] = spriteList[sprite[7]][2];
                            sprite[3] = spriteList[sprite[7]][3];
                            if (sprite[0] > 1) {
                                if (--sprite[5] < 0) {
                                    sprite[5] = cosTable.length - 1;
                                }
                            } else if (++sprite[5] >= cosTable.length) {
                                sprite[5] = 0;
                            }
                            // The radius eases toward field 11 by 96 per tick. A radius of 1024
                            // uses the table values unscaled, and 384 shrinks the orbit to 3/8.
                            if (Math.abs(sprite[10] - sprite[11]) > 96) {
                                if (sprite[10] < sprite[11]) {
                                    sprite[10] += 96;
                                } else {
                                    sprite[10] -= 96;
                                }
                            } else {
                                sprite[10] = sprite[11];
                            }
                            sprite[2] += cosTable[sprite[5]] * sprite[10] >> 10;
                            sprite[3] += sinTable[sprite[5]] * sprite[10] >> 10;
                            int[] targetSprite = findEnemyShotAt(sprite[2], sprite[3], sprite[8], sprite[9], true);
                            if (targetSprite != null) {
                                GameUtils.clearRow(sprite);
                                spawnExplosion(spriteList, targetSprite[2], targetSprite[3], 0, 0, 0, true);
                                GameUtils.clearRow(targetSprite);
                                break;
                            }
                            GameUtils.allocateSlot(spriteList, 1, 36, sprite[2], sprite[3], 3, 0, 229, 34, 0, 0, 0, 0,
                                    false);
                            break;
                        }
                        spawnExplosion(spriteList, sprite[2], sprite[3], 0, 0, GameUtils.nextRandom(3), true);
                        GameUtils.clearRow(sprite);
                        break;
                    // Pickups fall by field 5 and sway: sideways speed field 7 changes by field 11
                    // each tick, and that change reverses whenever the speed passes field 10.
                    case 221:
                    case 222:
                    case 223:
                        sprite[2] += sprite[7];
                        sprite[3] += sprite[5];
                        sprite[7] += sprite[11];
                        if (Math.abs(sprite[7]) > sprite[10]) {
                            sprite[11] = -sprite[11];
                        }
                        if (sprite[3] > 327680) {
                            GameUtils.clearRow(sprite);
                        }
                        if (collidesWithShip(sprite[2], sprite[3], sprite[8], sprite[9])) {
                            switch (sprite[6]) {
                                case 221:
                                    // 221 gives an extra life, up to 3. 222 gives a new orb unless
                                    // one is still attached (stage 1 or lower). 223 raises the
                                    // weapon level, up to 5.
                                    lives = Math.min(lives + 1, 3);
                                    livesDirty = true;
                                    break;
                                case 222: {
                                    int orbIndex;
                                    if ((orbIndex = GameUtils.indexOfFrom(spriteList, 0, 219)) >= 0
                                            && (orbIndex < 0 || spriteList[orbIndex][7] <= 1)) {
                                        break;
                                    }
                                    // New orb at the ship with target (120 px, -40 px), the point
                                    // it heads for when launched.
                                    GameUtils.allocateSlot(spriteList, 0, -1, playerState[2], playerState[3], 0, 0,
                                            219, 0, 0, 0, 122880, -40960, false);
                                    break;
                                }
                                case 223:
                                    playerState[7] = Math.min(playerState[7] + 1, 5);
                                    break;
                                default:
                                    break;
                            }
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    case 225:
                        // Letters from spawnTextRow: [7] is the start delay, after which the row
                        // lives [10] more ticks.
                        if (--sprite[7] < 0) {
                            sprite[2] += sprite[8];
                            sprite[3] += sprite[9];
                            if (--sprite[10] < 0) {
                                GameUtils.clearRow(sprite);
                            }
                        }
                        break;
                    // Boss laser. While its end is above the HUD line, it waits field 8 ticks as a
                    // charging ball, then extends two cells per tick, wrecking bunkers in its
                    // column. At the bottom it kills a ship standing in its column, counts field 9
                    // down, then returns the boss to fighting (field 0 = 2) unless that slot has
                    // been freed.
                    case 226: {
                        if (sprite[3] < 320 - hudHeight << 10) {
                            if (--sprite[8] < 0) {
                                int beamWidth = smallFont.getMaxWidth() << 10;
                                for (int step = 0; step < 4; step++) {
                                    sprite[3] += cellHeight << 9;
                                    int bunkerIndex = 0;
                                    while ((bunkerIndex = GameUtils.indexOfFrom(spriteList, bunkerIndex, 204)) >= 0) {
                                        int[] targetSprite = spriteList[bunkerIndex++];
                                        if (GameUtils.intersects(targetSprite[2] - (targetSprite[8] >> 1),
                                                targetSprite[3] - (targetSprite[9] >> 1), targetSprite[8],
                                                targetSprite[9], sprite[2] - (beamWidth >> 1), sprite[3],
                                                beamWidth, cellHeight << 10)) {
                                            targetSprite[1] = targetSprite[7] + 1;
                                            spawnExplosion(spriteList, targetSprite[2], targetSprite[3], 0, 0,
                                                    GameUtils.nextRandom(3), false);
                                        }
                                    }
                                }
                            }
                            if (sfxOn && sprite[3] >= 320 - hudHeight << 10) {
                                GameUtils.vibrate(midlet, 500);
                            }
                            break;
                        }
                        int beamWidth = smallFont.getMaxWidth() << 10;
                        if (collidesWithShip(sprite[2], playerState[3], beamWidth,
                                cellHeight << 10) && (state < 202 || state == 210) && playerState[0] == 1) {
                            nextState = state;
                            playerState[7] = 1;
                            state = 205;
                            frameCounter = 0;
                            playerState[8] = 10;
                            if (musicOn) {
                                sound.play(musicDeath, 1, volume);
                            }
                            if (sfxOn) {
                                GameUtils.vibrate(midlet, 500);
                            }
                        }
                        if (--sprite[9] < 0) {
                            if (spriteList[sprite[7]][0] != -1) {
                                spriteList[sprite[7]][0] = 2;
                            }
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    }
                    // Star: falls at its layer speed in field 7 and, after passing the bottom,
                    // reappears above the top at a new x.
                    case 227:
                        sprite[3] += sprite[7];
                        if (sprite[3] - sprite[9] > 327680) {
                            sprite[3] = -sprite[9] >> 1;
                            sprite[2] = GameUtils.nextRandom(240 << 10 - (sprite[8] << 1)) + sprite[8];
                        }
                        break;
                    // Ending text line: moves by field 9 (-2 px per tick) and is removed once it
                    // is one largeFont line above the top.
                    case 228:
                        sprite[3] += sprite[9];
                        if (sprite[3] < -largeFont.getMaxHeight() << 10) {
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    case 229:
                        if (--sprite[1] < sprite[7]) {
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    // Title letters: move by field 8 and stop exactly at target x, field 10.
                    case 230:
                    case 234:
                        sprite[2] += sprite[8];
                        if (sprite[8] > 0) {
                            if (sprite[2] > sprite[10]) {
                                sprite[2] = sprite[10];
                            }
                        } else {
                            if (sprite[2] < sprite[10]) {
                                sprite[2] = sprite[10];
                            }
                        }
                        break;
                    // Moves sideways by field 7, alternates between images field 10 and field 11
                    // on odd ticks, and is removed at either screen edge.
                    case 231:
                        sprite[2] += sprite[7];
                        if ((frameCounter & 1) == 1) {
                            if (sprite[1] == sprite[10]) {
                                sprite[1] = sprite[11];
                            } else {
                                sprite[1] = sprite[10];
                            }
                        }
                        if (sprite[2] - sprite[8] < 0 || sprite[2] + sprite[8] > 245760) {
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    case 232:
                        // menu ship flies over the letters and shoots one of them
                        for (int attempt = 0; attempt < 2; ++attempt) {
                            // Within two attempts per tick, and only while no shot (233) is in
                            // flight, a letter qualifies if it is within the ship's speed
                            // horizontally and was not created on the ship's launch tick (field 7
                            // against field 11); this spares the incoming title built in that same
                            // tick. After a first match the range doubles and the scan restarts to
                            // find a second letter.
                            if (GameUtils.indexOfFrom(spriteList, 0, 233) < 0) {
                                int letterIndex = 0;
                                int firstHit = -1;
                                int secondHit = -1;
                                int range = Math.abs(sprite[7]);
                                while ((letterIndex = GameUtils.indexOfFrom(spriteList, letterIndex, 230)) >= 0) {
                                    if (spriteList[letterIndex][7] == sprite[11]
                                            || Math.abs(spriteList[letterIndex][2] - sprite[2]) >= range) {
                                        letterIndex++;
                                        continue;
                                    }
                                    if (firstHit == -1) {
                                        firstHit = letterIndex;
                                        range <<= 1;
                                        letterIndex = 0;
                                        continue;
                                    }
                                    if (letterIndex != firstHit) {
                                        secondHit = letterIndex;
                                        break;
                                    }
                                    letterIndex++;
                                }
                                if (firstHit >= 0) {
                                    int[] targetSprite = spriteList[firstHit];
                                    sprite[2] = targetSprite[2];
                                    GameUtils.allocateSlot(spriteList, 0, 0, sprite[2], targetSprite[3], 0, secondHit,
                                            233, outerIndex, -1, 0, firstHit, 1, false);
                                    break;
                                }
                                sprite[2] += sprite[7];
                                if (sprite[2] + sprite[8] < 0 || sprite[2] - sprite[8] > 245760) {
                                    GameUtils.clearRow(sprite);
                                    break;
                                }
                            }
                        }
                        break;
                    // Menu shot: after field 11 ticks it bursts on letter field 10 and removes it,
                    // and also the second letter in field 5 when that is set. drawSprite draws it
                    // as a beam from the ship in slot field 7.
                    case 233:
                        if (sprite[11]-- <= 0) {
                            spawnExplosion(spriteList, spriteList[sprite[10]][2],
                                    spriteList[sprite[10]][3] + GameUtils.nextRandom(smallFont.getMaxHeight() << 9),
                                    0, 0, 0, false);
                            GameUtils.resetRow(spriteList, sprite[10]);
                            if (sprite[5] >= 0) {
                                GameUtils.resetRow(spriteList, sprite[5]);
                            }
                            GameUtils.clearRow(sprite);
                        }
                        break;
                    // Text rows ease toward x field 10: a third of the remaining distance per
                    // tick, but at least 2 px, snapping once within 2 px. From 90 px away the
                    // steps are 30, 20 and then about 13 px.
                    case 303:
                    case 304:
                    case 305:
                    case 310:
                        if (sprite[10] - 2048 > sprite[2]) {
                            sprite[2] += Math
                                    .max((sprite[10] - sprite[2]) / 3, 2048);
                        } else if (sprite[10] + 2048 < sprite[2]) {
                            sprite[2] -= Math.max((sprite[2] - sprite[10]) / 3, 2048);
                        } else {
                            sprite[2] = sprite[10];
                        }
                        break;
                    // Arrows ease toward (field 8, field 7) by a quarter of the distance, at least
                    // half a pixel, tracking y in field 11. Once there they bounce, with field 9
                    // as vertical speed and field 10 as gravity; each landing reverses and
                    // quarters the speed, with a 1 in 8 chance of an extra upward kick.
                    case 308:
                    case 309:
                    case 311:
                        if (sprite[2] != sprite[8] || sprite[11] != sprite[7]) {
                            if (sprite[8] - 512 > sprite[2]) {
                                sprite[2] += Math.max(sprite[8] - sprite[2] >> 2, 512);
                            } else if (sprite[8] + 512 < sprite[2]) {
                                sprite[2] -= Math.max(sprite[2] - sprite[8] >> 2, 512);
                            } else {
                                sprite[2] = sprite[8];
                            }
                            if (sprite[7] - 512 > sprite[11]) {
                                sprite[11] += Math.max(sprite[7] - sprite[11] >> 2, 512);
                            } else if (sprite[7] + 512 < sprite[11]) {
                                sprite[11] -= Math.max(sprite[11] - sprite[7] >> 2, 512);
                            } else {
                                sprite[11] = sprite[7];
                            }
                            sprite[3] = sprite[11];
                        } else {
                            sprite[3] += sprite[9];
                            if (sprite[3] >= sprite[11]) {
                                sprite[3] = sprite[11];
                                sprite[9] = -sprite[9] >> 2;
                                if (GameUtils.nextRandom(1024) < 128) {
                                    sprite[9] -= GameUtils.nextRandom(16384);
                                }
                            }
                            sprite[9] += sprite[10];
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Player control during play: counts down immunity and fire cooldown, then handles one action.
     */
    private void movePlayer() {
        if (playerState[0] > 1) {
            playerState[0]--;
        }
        if (playerState[9] > 0) {
            playerState[9]--;
        }
        switch (gameAction) {
            case Canvas.LEFT:
                // Moves 7.5 px per tick (7680), clamped so the ship's half width stays inside 0 to
                // 240 px.
                if ((playerState[2] - 7680 >> 10) - (shipWidth >> 1) > 0) {
                    playerState[2] -= 7680;
                    return;
                }
                playerState[2] = shipWidth << 9;
                return;
            case Canvas.RIGHT:
                if ((playerState[2] + 7680 >> 10) + (shipWidth >> 1) < 240) {
                    playerState[2] += 7680;
                    return;
                }
                playerState[2] = 240 - (shipWidth >> 1) - 1 << 10;
                return;
            // Weapon level w fires a centre bullet when w is odd, plus w / 2 pairs from both ends
            // of the table: indices 1 to w / 2 and the last w / 2. Level 5 fires the centre and
            // indices 1, 2, 33 and 34, five bullets at half the table values; the centre one rises
            // 17408 fixed per tick. Cooldown is animDelay / 3 + w, 10 ticks at level 5.
            case Canvas.FIRE:
                if (playerState[9] <= 0) {
                    int spreadW = sprites[22].getWidth() << 10;
                    int spreadH = sprites[22].getHeight() << 10;
                    if (playerState[7] % 2 != 0) {
                        GameUtils.allocateSlot(effectSprites, 1, 22, playerState[2], playerState[3], 3, 0,
                                211, sinTable[0] >> 1, spreadW, spreadH, 22, 23, false);
                    }
                    int sideShots = playerState[7] / 2;
                    for (int i = 1; i <= sideShots; i++) {
                        int r = cosTable[i] >> 1;
                        int c = sinTable[i] >> 1;
                        GameUtils.allocateSlot(effectSprites, 1, 22, playerState[2], playerState[3], 3, r,
                                211, c, spreadW, spreadH, 22, 23, false);
                    }
                    for (int i = cosTable.length - sideShots; i < cosTable.length; i++) {
                        int r = cosTable[i] >> 1;
                        int c = sinTable[i] >> 1;
                        GameUtils.allocateSlot(effectSprites, 1, 22, playerState[2], playerState[3], 3, r,
                                211, c, spreadW, spreadH, 22, 23, false);
                    }
                    spawnExplosion(effectSprites, playerState[2], playerState[3] - (shipFixedHeight >> 1),
                            0, 0, 0, true);
                    playerState[9] = animDelay / 3 + playerState[7];
                    return;
                }
                break;
            default:
                // '#' key or UP: fire the mega beam or release the orbs
                if (rawKey != Canvas.KEY_POUND && gameAction != Canvas.UP) {
                    break;
                }
                // The beam needs plain play, full energy and two free effect rows, for the beam
                // (215) and the shield arc (216), and it switches to state 202. Otherwise the key
                // launches an attached orb (stage 1 to 2).
                if (state == 200 && playerState[8] == 10 && GameUtils.countFree(effectSprites) > 1) {
                    GameUtils.allocateSlot(effectSprites, 0, -1, playerState[2],
                            playerState[3] - (shipHeight << 9), -1, -1, 215, 0, 0, 0, 0, 0, true);
                    GameUtils.allocateSlot(effectSprites, 0, -1, playerState[2],
                            playerState[3] + (shipHeight << 9), -1, -1, 216, 0, shipWidth,
                            shipHeight, 0, 0, true);
                    state = 202;
                } else {
                    int orbIndex;
                    if ((orbIndex = GameUtils.indexOfFrom(spriteList, 0, 219)) >= 0 && spriteList[orbIndex][7] == 1) {
                        spriteList[orbIndex][7] = 2;
                    }
                }
                keyReleased(0);
                break;
        }
    }

    /**
     * Loads /<prefix>.png into slot 1 and counts the load in cursorPos. A missing image leaves
     * slot 1 null.
     */
    private static void loadImage(Image[] pool, int index, String prefix) {
        try {
            pool[1] = null;
            pool[1] = Image.createImage(new StringBuffer().append("/")
                    .append(prefix).append(".png").toString());
            ++cursorPos;
        } catch (Exception ignored) {
        }
    }

    /**
     * Decodes length bytes from the start of data into slot index and counts the load; on failure
     * the slot stays null.
     */
    private static void loadImageData(Image[] pool, int index, byte[] data,
                                      int offset, int length) {
        try {
            pool[index] = null;
            pool[index] = Image.createImage(data, 0, length);
            ++cursorPos;
        } catch (Exception ignored) {
        }
    }

    /**
     * Rows with field 0 above 0 are drawn as image field 1 at their position with anchor field 4.
     * The remaining live rows are drawn by type, as text or shapes.
     */
    private static void drawSprite(Graphics g, int[] obj) {
        if (obj[0] > 0) {
            int x = obj[2] >> 10;
            int y = obj[3] >> 10;
            drawImageAt(g, obj[1], x, y, obj[4], 0);
            return;
        }
        switch (obj[6]) {
            case 215: {
                int sx = obj[2] >> 10;
                int sy = obj[3] >> 10;
                int charW = smallFont.getMaxWidth();
                switch (obj[11]) {
                    // Charge circle of radius field 7 around the beam's base.
                    case 0: {
                        int cx = sx - obj[7];
                        int cy = sy - obj[7];
                        g.setColor(gradientColors[0]);
                        g.fillArc(cx, cy, obj[7] << 1, obj[7] << 1, 0, 360);
                        g.setColor(gradientColors[gradientColors.length - 1]);
                        g.drawArc(cx, cy, obj[7] << 1, obj[7] << 1, 0, 360);
                        return;
                    }
                    // Stage 1 draws only the body, after the switch.
                    case 1:
                        break;
                    case 2: {
                        int topY = (obj[7] >> 10) - shipHeight;
                        int leftX = sx - charW;
                        g.setColor(gradientColors[0]);
                        g.fillArc(leftX, topY, charW << 1, charW << 1, 0, 360);
                        break;
                    }
                    // Beam body from the tip down to the ship's top in three nested colours. The
                    // tip blob uses one colour order in stage 3 and on odd field 10 values, and
                    // the other order on even values in stage 4, so it flickers.
                    case 3:
                    case 4: {
                        int beamX = sx - (charW >> 1);
                        int shipTop = (playerState[3] >> 10) - (shipHeight >> 1);
                        g.setColor(gradientColors[gradientColors.length - 1]);
                        g.fillRoundRect(beamX, sy, charW, shipTop - sy, 3, 3);
                        g.setColor(gradientColors[gradientColors.length - 2]);
                        g.fillRoundRect(beamX + 1, sy, charW - 2, shipTop - sy, 3, 3);
                        g.setColor(gradientColors[gradientColors.length - 3]);
                        g.fillRoundRect(beamX + 2, sy, charW - 4, shipTop - sy, 3, 3);
                        int y2 = sy - obj[7];
                        int x2 = sx - obj[7];
                        int size = obj[7] << 1;
                        if (obj[11] != 3 && (obj[10] & 1) != 1) {
                            g.setColor(gradientColors[gradientColors.length - 3]);
                            g.fillArc(x2, y2, size, size, 0, 360);
                            g.setColor(gradientColors[gradientColors.length - 2]);
                            g.fillArc(x2 + 2, y2 + 2, size - 4, size - 4, 0, 360);
                            g.setColor(gradientColors[gradientColors.length - 1]);
                            g.fillArc(x2 + 4, y2 + 4, size - 8, size - 8, 0, 360);
                            return;
                        }
                        g.setColor(gradientColors[gradientColors.length - 1]);
                        g.fillArc(x2, y2, size, size, 0, 360);
                        g.setColor(gradientColors[gradientColors.length - 2]);
                        g.fillArc(x2 + 2, y2 + 2, size - 4, size - 4, 0, 360);
                        g.setColor(gradientColors[gradientColors.length - 3]);
                        g.fillArc(x2 + 4, y2 + 4, size - 8, size - 8, 0, 360);
                        return;
                    }
                    default:
                        return;
                }
                // beam body between its tip and the ship
                int left = sx - (charW >> 1);
                int shipY = playerState[3] >> 10;
                int bottom = shipY - (shipHeight >> 1);
                g.setColor(gradientColors[gradientColors.length - 1]);
                g.fillRoundRect(left, sy, charW, bottom - sy, 3, 3);
                g.setColor(gradientColors[gradientColors.length - 2]);
                g.fillRoundRect(left + 1, sy, charW - 2, bottom - sy, 3, 3);
                g.setColor(gradientColors[gradientColors.length - 3]);
                g.fillRoundRect(left + 2, sy, charW - 4, bottom - sy, 3, 3);
                break;
            }
            // Arc spanning 2 × field 7 degrees centred on straight up (90°), drawn once per
            // gradient colour, each one pixel taller.
            case 216: {
                int sx = (obj[2] >> 10) - obj[8];
                int sy = (obj[3] >> 10) - obj[9];
                int ww = obj[8] << 1;
                int hh = obj[9] << 1;
                int start = 90 - obj[7];
                int arc = obj[7] << 1;
                for (int i = 0; i < gradientColors.length; ++i) {
                    g.setColor(gradientColors[i]);
                    g.drawArc(sx, sy - i, ww, hh + (i << 1), start, arc);
                }
                return;
            }
            // Letters appear only after their delay in field 7 has run out.
            case 225:
                if (obj[7] < 0) {
                    smallFont.drawChar(g, (char) obj[11], obj[2] >> 10, obj[3] >> 10, obj[4]);
                    return;
                }
                break;
            // Laser (226) or menu shot (233) with a negative field 8: a three-layer beam from the
            // owner's y (the slot in field 7) down to this row's y. Before that, a 226 laser shows
            // a ball as wide as the boss is tall, whose colours flicker with field 8's parity.
            case 226:
            case 233: {
                int charW = smallFont.getMaxWidth();
                int laserEnd = obj[3] >> 10;
                if (obj[8] < 0) {
                    int laserX = obj[2] >> 10;
                    int laserStart = spriteList[obj[7]][3] >> 10;
                    int sx = laserX - (charW >> 1);
                    g.setColor(gradientColors[gradientColors.length - 1]);
                    g.fillRect(sx, laserStart, charW, laserEnd - laserStart);
                    g.setColor(gradientColors[gradientColors.length - 2]);
                    g.fillRoundRect(sx + 1, laserStart, charW - 2, laserEnd - laserStart, 3, 3);
                    g.setColor(gradientColors[gradientColors.length - 3]);
                    g.fillRoundRect(sx + 2, laserStart, charW - 4, laserEnd - laserStart, 3, 3);
                    break;
                }
                int size = spriteList[obj[7]][9] >> 10;
                int targetSX = (spriteList[obj[7]][2] >> 10) - (size >> 1);
                int sy = laserEnd - size;
                if ((obj[8] & 1) == 1) {
                    g.setColor(gradientColors[gradientColors.length - 1]);
                    g.fillArc(targetSX, sy, size, size, 0, 360);
                    g.setColor(gradientColors[gradientColors.length - 2]);
                    g.fillArc(targetSX + 2, sy + 2, size - 4, size - 4, 0, 360);
                    g.setColor(gradientColors[gradientColors.length - 3]);
                    g.fillArc(targetSX + 4, sy + 4, size - 8, size - 8, 0, 360);
                    break;
                }
                g.setColor(gradientColors[gradientColors.length - 3]);
                g.fillArc(targetSX, sy, size, size, 0, 360);
                g.setColor(gradientColors[gradientColors.length - 2]);
                g.fillArc(targetSX + 2, sy + 2, size - 4, size - 4, 0, 360);
                g.setColor(gradientColors[gradientColors.length - 1]);
                g.fillArc(targetSX + 4, sy + 4, size - 8, size - 8, 0, 360);
                return;
            }
            // Line of strings[field 11] from index field 7, field 8 characters long; skipped below
            // 320 px.
            case 228:
            case 303:
                if (obj[3] < 327680) {
                    largeFont.drawStringAligned(g, strings[obj[11]], obj[7], obj[7] + obj[8], obj[2] >> 10,
                            obj[3] >> 10, obj[4]);
                    return;
                }
                break;
            case 230:
            case 234:
                smallFont.drawChar(g, (char) obj[11], obj[2] >> 10, obj[3] >> 10, obj[4]);
                return;
            case 304:
                smallFont.drawStringAligned(g, strings[obj[11]], obj[7], obj[7] + obj[8], obj[2] >> 10,
                        obj[3] >> 10, obj[4]);
                return;
            // High-score row: with field 5 = 0 it draws the name numbered by field 11; otherwise
            // field 11 is the score value.
            case 305:
                if (obj[5] == 0) {
                    smallFont.drawStringAligned(g, (String) highScoreNames.elementAt(obj[11]), obj[7],
                            obj[7] + obj[8], obj[2] >> 10, obj[3] >> 10, obj[4]);
                    return;
                }
                smallFont.drawNumber(g, obj[11], obj[2] >> 10, obj[3] >> 10, obj[4]);
                return;
            case 310:
                if (obj[5] == 0) {
                    largeFont.drawStringAligned(g, (String) highScoreNames.elementAt(obj[11]), obj[7],
                            obj[7] + obj[8], obj[2] >> 10, obj[3] >> 10, obj[4]);
                    return;
                }
                largeFont.drawNumber(g, obj[11], obj[2] >> 10, obj[3] >> 10, obj[4]);
                break;
            default:
                break;
        }
    }

    /**
     * Draws every live row in pool order, so later rows cover earlier ones.
     */
    private static void drawSprites(Graphics g, int[][] pool) {
        for (int i = 0; i < pool.length; ++i) {
            if (pool[i][0] >= 0) {
                drawSprite(g, pool[i]);
            }
        }
    }

    /**
     * anchor is a Graphics anchor: 3 centres the image, 17 is top centre, 20 top left and 40
     * bottom right.
     */
    private static void drawImageAt(Graphics g, int index, int x,
                                    int y, int anchor, int reserved) {
        g.drawImage(sprites[index], x, y, anchor);
    }

    /**
     * Reads block `block` of /<name>.MAP. Blocks lie back to back, each a width byte, a height
     * byte and width × height cell bytes; earlier blocks are skipped by reading their two size
     * bytes and skipping their product. Returns false when the resource is missing (through the
     * catch) or the sizes are not positive, as at end of stream, where read returns -1.
     */
    private boolean loadMap(String name, int block) {
        levelMap = null;
        boolean done = true;
        InputStream mapFile = null;
        try {
            int n;
            try {
                mapFile = this.getClass().getResourceAsStream(
                        new StringBuffer().append("/").append(name).append(".MAP").toString());
                n = 0;
            } catch (Exception e) {
                return false;
            }
            for (; n < block; n++) {
                // The two reads are evaluated left to right, width then height, before they are
                // multiplied.
                mapFile.skip(mapFile.read() * mapFile.read());
            }
            mapWidth = mapFile.read();
            mapHeight = mapFile.read();
            if (mapWidth > 0 && mapHeight > 0) {
                levelMap = new byte[mapWidth * mapHeight];
                int offset = 0;
                int read;
                // read may deliver fewer bytes than asked, so it repeats until the grid is full or
                // the stream ends.
                do {
                    read = mapFile.read(levelMap, offset, levelMap.length - offset);
                    offset += read;
                } while (read != -1 && offset < levelMap.length);
                return done;
            }
            return false;
        } catch (Exception e) {
            done = false;
            levelMap = null;
            return done;
        } finally {
            try {
                mapFile.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Refills all 38 star rows. Each star picks one of three layers moving 2, 3 or 4 times
     * scrollStep per tick (1, 1.5 or 2 px with scrollStep 512), with image 34, 35 or 36, at a
     * random x inside the margins and a random y shifted by the scroll phase.
     */
    private static void initStarfield() {
        GameUtils.resetRows(starSprites);
        for (int i = 0; i < starSprites.length; ++i) {
            int type = GameUtils.nextRandom(3);
            int layer = 0;
            switch (type) {
                case 0:
                    layer = scrollStep << 1;
                    break;
                case 1:
                    layer = scrollStep * 3;
                    break;
                case 2:
                    layer = scrollStep << 2;
                    break;
                default:
                    break;
            }
            int sprite = type + 34;
            int w = sprites[sprite].getWidth() << 10;
            int h = sprites[sprite].getHeight() << 10;
            int x = GameUtils.nextRandom(245760 - (w << 1)) + w;
            int y = GameUtils.nextRandom(327680) - scrollOffset % layer;
            GameUtils.allocateSlot(starSprites, 1, sprite, x, y, 3, 0, 227, layer, w, h, 0, 0, false);
        }
    }

    /**
     * Sets up the level held in level from levelMap: clears shots and effects, builds or keeps
     * bunkers, lays out the invader grid, resets the march state and the ship, and shows the level
     * banner. loadMap must have filled levelMap first.
     */
    private void initLevel() {
        GameUtils.resetRows(effectSprites);
        GameUtils.resetRows(enemySprites);
        initStarfield();
        if (level % 4 == 0) {
            // new bunkers every four levels
            GameUtils.resetRows(spriteList);
            int ew = sprites[10].getWidth();
            int eh = sprites[10].getHeight();
            int h2 = sprites[38].getHeight();
            // Three bunkers, each two rows of three blocks with the bottom middle left open:
            // corner images 16 and 14 on top and image 10 elsewhere. They sit just above the
            // ship's flame, starting at 60 px minus a block and spaced ew + 60 + ew / 2 apart.
            int y = 320 - shipHeight - shipHeight / 2 - hudHeight - h2;
            int x = 60 - ew;
            for (int box = 0; box < 3; ++box) {
                for (int row = -2; row < 0; ++row) {
                    int ty = y + (row + 1) * eh - eh / 2;
                    for (int col = -1; col < 2; ++col) {
                        int tx = x + col * ew - ew / 2;
                        int image = -1;
                        int lastFrame = -1;
                        switch (col) {
                            case -1:
                                if (row == -2) {
                                    image = 16;
                                    lastFrame = 17;
                                    break;
                                }
                                image = 10;
                                lastFrame = 13;
                                break;
                            case 0:
                                if (row == -2) {
                                    image = 10;
                                    lastFrame = 13;
                                }
                                break;
                            case 1:
                                if (row == -2) {
                                    image = 14;
                                    lastFrame = 15;
                                    break;
                                }
                                image = 10;
                                lastFrame = 13;
                                break;
                            default:
                                break;
                        }
                        if (image != -1) {
                            GameUtils.allocateSlot(spriteList, 1, image, tx << 10, ty << 10, 3, 0, 204, lastFrame,
                                    ew << 10, eh << 10, 0, 0, false);
                        }
                    }
                }
                x += ew + 60 + ew / 2;
            }
        } else {
            // Between rebuilds, surviving bunkers carry over and everything else is cleared.
            GameUtils.clearAllExceptType(spriteList, 204);
        }
        rowSteps = new int[mapHeight];
        // Every row starts moving right, a quarter cell per march step.
        int rowStep = cellWidth << 8;
        for (int i = 0; i < mapHeight; ++i) {
            rowSteps[i] = rowStep;
        }
        waveState = 0;
        int flameHeight = sprites[38].getHeight();
        // Top row y: stacks the ship, flame, three bunker heights and 6.5 cells up from the HUD,
        // then lowers the grid by half a cell per level within the map block, so level 3 of a
        // block starts 1.5 cells lower than level 0.
        int rowY = 320 - hudHeight - shipHeight - shipHeight / 2 - flameHeight - 3 * sprites[10].getHeight()
                - 5 * cellHeight - cellHeight / 2 * 3 + level % 4 * cellHeight / 2;
        // Centres the grid: with mapWidth 8 and cellWidth 20, the first column is at 120 - 80 + 10
        // = 50 px.
        int colX = 120 - mapWidth * cellWidth / 2 + cellWidth / 2;
        int i = 0;
        int rowIndex = 0;
        int row = 0;
        while (i < levelMap.length) {
            if (rowIndex >= mapWidth) {
                rowIndex = 0;
                ++row;
                colX = 120 - mapWidth * cellWidth / 2 + cellWidth / 2;
                rowY += cellHeight;
            }
            int enemyType = -1;
            int image = -1;
            switch (levelMap[i]) {
                case 1:
                    enemyType = 201;
                    image = 2;
                    break;
                case 2:
                    enemyType = 202;
                    image = 4;
                    break;
                case 3:
                    enemyType = 203;
                    image = 6;
                    break;
                default:
                    break;
            }
            if (enemyType != -1) {
                int w = sprites[image].getWidth() << 10;
                int h = sprites[image].getHeight() << 10;
                int bonus = 0;
                // One invader in 16 carries a pickup (field 5).
                if (GameUtils.nextRandom(1024) < 64) {
                    bonus = 1;
                }
                GameUtils.allocateSlot(spriteList, 1, image, colX << 10, rowY << 10, 3, bonus, enemyType,
                        levelMap[i], w, h, row, rowSteps[row], false);
            }
            colX += cellWidth;
            ++i;
            ++rowIndex;
        }
        levelMap = null;
        // Indices from mapHeight up to marchRowStart move nothing, so level % 4 = 0 adds 3 idle
        // ticks to each pass and level % 4 = 3 adds none. With 5 rows on level 0, a pass lasts 8
        // ticks, 5 of them moving rows.
        marchRow = marchRowStart = mapHeight - 1 + (3 - level % 4);
        // The weapon level survives the reset of playerState; the ship starts centred just above
        // the HUD.
        int weapon = playerState[7];
        GameUtils.clearRow(playerState);
        playerState[0] = 1;
        playerState[1] = 9;
        playerState[2] = 122880;
        playerState[3] = 320 - shipHeight / 2 - flameHeight - hudHeight - 1 << 10;
        playerState[7] = weapon;
        spawnTextRow(spriteList,
                new StringBuffer().append(strings[16]).append(" ").append(level + 1).toString(), 0, animDelay, 1,
                122880, 81920);
        energyDirty = true;
    }

    /**
     * True while any title letter (230) is short of its target x.
     */
    private static boolean hasMovingMenuItem() {
        int index = 0;
        boolean found = false;
        while ((index = GameUtils.indexOfFrom(spriteList, index, 230)) >= 0) {
            if (spriteList[index][2] != spriteList[index][10]) {
                found = true;
                break;
            }
            ++index;
        }
        return found;
    }

    /**
     * Returns whether a ship was launched. Its field 7 is its speed, one smallFont width per tick,
     * and field 11 the launch tick, which type 232 uses to spare letters created in the same tick.
     */
    private static boolean fireMenuShot(int direction) {
        boolean fired = false;
        int index;
        // When the menu has title letters, this launches the ship (image 8) from the left edge, or
        // from the right when direction is RIGHT, 80 to 160 px above the first letter.
        if ((index = GameUtils.indexOfFrom(spriteList, 0, 230)) != -1) {
            int ww = sprites[8].getWidth() << 10;
            int hh = sprites[8].getHeight() << 10;
            int speed = smallFont.getMaxWidth() << 10;
            int sx = 0;
            if (direction == Canvas.RIGHT) {
                speed = -speed;
                sx = 245760;
            }
            GameUtils.allocateSlot(spriteList, 1, 8, sx,
                    spriteList[index][3] - 81920 - GameUtils.nextRandom(81920),
                    3, 0, 232, speed, ww, hh, 2, frameCounter, false);
            fired = true;
        }
        return fired;
    }

    private static void buildMenu(int menuIdx, int direction) {
        // When a ship was launched, the new title starts a full screen width off-screen (-240 px)
        // instead of half (-120 px), so it arrives after the old one has been shot away. A
        // direction of RIGHT mirrors the approach to the right side.
        boolean hasShot = fireMenuShot(direction);
        String text = null;
        // Menu index to title: -1 gives strings[20], 0 to 5 give strings[0] to strings[5], 6 gives
        // strings[19]; any other index builds no title.
        switch (menuIdx) {
            case -1:
                text = strings[20];
                break;
            case 0:
                text = strings[0];
                break;
            case 1:
                text = strings[1];
                break;
            case 2:
                text = strings[2];
                break;
            case 3:
                text = strings[3];
                break;
            case 4:
                text = strings[4];
                break;
            case 5:
                text = strings[5];
                break;
            case 6:
                text = strings[19];
                break;
            default:
                break;
        }
        if (text != null) {
            int sx = -245760;
            if (!hasShot) {
                sx = -122880;
            }
            int charW = smallFont.getMaxWidth() << 10;
            int speed = charW + (charW >> 1);
            if (direction == Canvas.RIGHT) {
                sx = -sx + 245760;
                speed = -speed;
            }
            // The title rests two smallFont lines above the bottom edge.
            layoutTextSprites(spriteList, text, sx, speed, 122880, 327680 - (smallFont.getMaxHeight() << 11), smallFont);
        }
        int index;
        // Arrow 308 (image sprites.length - 5) is created at 480 px and sent to the bottom right.
        // Arrow 309 (image sprites.length - 6) is created at, or moved to, a position off screen.
        if ((index = GameUtils.indexOfFrom(spriteList, 0, 308)) < 0) {
            int width = sprites[sprites.length - 5].getWidth();
            int height = sprites[sprites.length - 5].getHeight();
            GameUtils.allocateSlot(spriteList, 1, sprites.length - 5, 240 - width / 2 - 1 << 10, 491520,
                    3, 0, 308, 320 - height / 2 - 1 << 10, 240 - width / 2 - 1 << 10,
                    0, 3276, 491520, false);
        } else {
            spriteList[index][7] = 320 - sprites[spriteList[index][1]].getHeight() - 1 << 10;
        }
        if ((index = GameUtils.indexOfFrom(spriteList, 0, 309)) < 0) {
            int width = sprites[sprites.length - 6].getWidth();
            GameUtils.allocateSlot(spriteList, 1, sprites.length - 6, width / 2 + 1 << 10, 491520,
                    3, 0, 309, 491520, width / 2 + 1 << 10,
                    0, 3276, 491520, false);
            return;
        }
        spriteList[index][7] = 368640;
    }

    private static int layoutTextSprites(int[][] pool, String text, int sx,
                                         int speed, int targetX, int targetY,
                                         BitmapFont font) {
        // The speed is forced to point from sx toward targetX. Characters sit on fixed cells of the
        // widest character, and spaces leave an empty cell.
        if (sx < targetX && speed < 0) {
            speed = -speed;
        } else if (sx > targetX && speed > 0) {
            speed = -speed;
        }
        // The character cell w takes the sign of the speed, so start and target both run in the
        // direction of travel and the leading character is created first. For "ABC" with 10 px
        // cells going from -240 px to 120 px, C goes from -255 to 130 px, B from -245 to 120, and
        // A from -235 to 110.
        int w = font.getMaxWidth() << 10;
        if (speed < 0) {
            w = -w;
        }
        int charTargetX = targetX + (text.length() - 1) * w / 2;
        int charStartX = sx - text.length() * w / 2;
        int first = text.length() - 1;
        int end = -1;
        int step = -1;
        if (speed < 0) {
            first = 0;
            end = text.length();
            step = 1;
        }
        for (int n = first; n != end; n += step) {
            char c = text.charAt(n);
            if (c != ' ') {
                // Field 7 records frameCounter, so the menu ship can tell titles apart by their
                // creation tick.
                GameUtils.allocateSlot(pool, 0, 0, charStartX, targetY, 17, 0, 230, frameCounter, speed, 0,
                        charTargetX, c, false);
            }
            charStartX += w;
            charTargetX -= w;
        }
        return -1;
    }

    /**
     * Maps a finished step to the next state. state is the goal (stored in nextState), from the
     * step that finished (12 after a title is shot away, 15 after a slide), and to the
     * returnState. Returns 0 when the curtain is started instead; no updateGame case handles state
     * 0, so nothing happens until the curtain closes.
     */
    private static final int resolveNextState(int state, int from, int to) {
        int targetState = 0;
        nextState = state;
        returnState = to;
        switch (state) {
            case 10:
                switch (from) {
                    case 15:
                        switch (to) {
                            // Leaving options saves the settings to record 1.
                            case 300: {
                                RecordStore rs = null;
                                if ((rs = openRecordStore()) != null) {
                                    try {
                                        ByteArrayOutputStream baos;
                                        DataOutputStream dos = new DataOutputStream(baos = new ByteArrayOutputStream());
                                        dos.writeBoolean(musicOn);
                                        dos.writeBoolean(vibrationOn);
                                        dos.writeBoolean(sfxOn);
                                        dos.writeInt(savedSetting);
                                        dos.close();
                                        byte[] b = baos.toByteArray();
                                        rs.setRecord(1, b, 0, b.length);
                                    } catch (Exception e) {
                                    } finally {
                                        try {
                                            rs.closeRecordStore();
                                        } catch (Exception fe) {
                                        }
                                    }
                                }
                                break;
                            }
                            // Back from high scores: item 2 is selected, the table is dropped and
                            // the splash is reloaded.
                            case 400:
                                menuIndex = 2;
                                if (highScoreNames != null) {
                                    highScoreNames.removeAllElements();
                                    highScores.removeAllElements();
                                    highScoreNames = null;
                                    highScores = null;
                                }
                                loadImage(sprites, 1, "splash");
                                break;
                            case 600:
                                menuIndex = 5;
                                break;
                            default:
                                break;
                        }
                        buildMenu(menuIndex, Canvas.LEFT);
                        targetState = 10;
                        break;
                    default:
                        break;
                }
                break;
            // Both start the curtain; the level loads once it has closed.
            case 199:
            case 1199:
                slideSpeed = slideStep;
                break;
            case 300:
                switch (from) {
                    case 12:
                        targetState = 20;
                        break;
                    case 15:
                        targetState = 300;
                        break;
                    default:
                        break;
                }
                break;
            case 400:
                switch (from) {
                    case 12: {
                        sprites[1] = null;
                        byte[] file = GameUtils.loadPng("splash", 0, 136);
                        loadImageData(sprites, 1, file, 0, file.length);
                        targetState = 18;
                        break;
                    }
                    case 15:
                        targetState = 400;
                        break;
                    default:
                        break;
                }
                break;
            case 500:
            case 601:
            case 602:
            case 603:
                switch (from) {
                    case 15:
                        // to 600 means the help labels have slid out, so the page is built (13)
                        // over a reloaded splash; to 13 means the page has slid in and becomes
                        // current.
                        if (to == 600) {
                            targetState = 13;
                            sprites[1] = null;
                            byte[] file = GameUtils.loadPng("splash", 0, 136);
                            loadImageData(sprites, 1, file, 0, file.length);
                            break;
                        }
                        if (to == 13) {
                            targetState = nextState;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 600:
                switch (from) {
                    case 12:
                        targetState = 16;
                        break;
                    case 15:
                        // From 15: labels that slid in (16) make 600 current; a page that slid out
                        // (14) rebuilds the labels over a reloaded splash; anything else also
                        // rebuilds them.
                        if (to < 500 || to >= 700) {
                            if (to == 16) {
                                targetState = 600;
                                break;
                            }
                            if (to == 14) {
                                targetState = 16;
                                loadImage(sprites, 1, "splash");
                                break;
                            }
                        }
                        targetState = 16;
                        break;
                    default:
                        break;
                }
                break;
            case 666:
                slideSpeed = slideStep;
                break;
            default:
                break;
        }
        return targetState;
    }
}
