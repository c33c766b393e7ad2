import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates and shows the GameCanvas and starts its thread. It also holds the engine
 * helpers the canvas calls: text, packs, sounds, random numbers and fixed-point maths.
 */
public class GloftDEHO extends MIDlet {

    static GloftDEHO instance;
    static GameCanvas canvas;

    // URL waiting to be opened; GameCanvas.run() hands it to platformRequest once.
    static String pendingUrl;

    // Only ever nulled by GameCanvas.unloadStep.
    static Object cache1; static Object cache2; static Object cache3; static Object cache4; static Object cache5;
    static Object cache6; static Object cache7; static Object cache8; static Object cache9;

    static Random rng;

    public GloftDEHO() {
        instance = this;
    }

    /**
     * Creates the canvas and starts its thread on the first call. Later calls (a resume after
     * pauseApp) show it again. When it is still the current screen, setCurrent gives it no fresh
     * showNotify (MicroEmulator even hides it again afterwards), so the canvas is told directly.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else if (Display.getDisplay(this).getCurrent() == canvas) {
            canvas.showNotify();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        unloadSounds();
        notifyDestroyed();
    }

    /** One-time set-up, called by GameCanvas.run() before its first frame. */
    static void init() {
        rng = new Random(System.currentTimeMillis());
        // The "More games" entry shows unless the application property More-Games is "false".
        String value = instance.getAppProperty("More-Games");
        moreGamesEnabled = value == null || !value.equals("false");
    }

    //------------------------------------------------- text

    // Text tables 0, 1 and 2 (pack "/0" entries), one string per line.
    static String[][] texts = new String[3][];

    /** Loads three entries of a pack as text tables 0, 1 and 2. */
    static void loadTextTables(String name, int table0, int table1, int table2) throws Exception {
        openPack(name);
        texts[0] = splitLines(GameCanvas.cachedFrames[table0]);
        texts[1] = splitLines(GameCanvas.cachedFrames[table1]);
        texts[2] = splitLines(GameCanvas.cachedFrames[table2]);
        closePack();
    }

    // ISO-8859-1 bytes, strings separated by '\n'. An empty entry gives no strings.
    static String[] splitLines(byte[] data) {
        if (data == null) {
            return new String[0];
        }
        int count = 1;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n') {
                count++;
            }
        }
        String[] lines = new String[count];
        StringBuffer sb = new StringBuffer();
        int n = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '\n') {
                lines[n++] = sb.toString();
                sb.setLength(0);
            } else {
                sb.append((char) (data[i] & 0xFF));
            }
        }
        return lines;
    }

    /** String id of table 0. */
    static String getString(int id) {
        return getText(id, 0);
    }

    /** String id of table t; a missing id gives "". */
    static String getText(int id, int t) {
        String[] table = texts[t];
        if (table == null || id < 0 || id >= table.length) {
            return "";
        }
        return table[id];
    }

    //------------------------------------------------- maths

    /** Random int in [min, max). */
    static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + rng.nextInt(max - min);
    }

    // A quarter of a sine wave with 8 fraction bits: SIN[i] = 256 * sin(i * 2pi / 256).
    static final int[] SIN = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126,
        132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213,
        216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254,
        255, 255, 256, 256, 256
    };

    /** Sine with 8 fraction bits (-256..256); the angle has 256 units per full turn (128 = half). */
    static int sin(int angle) {
        angle &= 255;
        if (angle < 64) {
            return SIN[angle];
        }
        if (angle < 128) {
            return SIN[128 - angle];
        }
        if (angle < 192) {
            return -SIN[angle - 128];
        }
        return -SIN[256 - angle];
    }

    /** Cosine, same units as sin. */
    static int cos(int angle) {
        return sin(angle + 64);
    }

    /** Drops the 8 fraction bits of a fixed-point value. */
    static int fromFixed(int value) {
        return value >> 8;
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** Integer square root. */
    static int sqrt(long value) {
        long root = 0;
        long bit = 1L << 62;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    static int resultX;
    static int resultY;

    /** Point t (0..64) of the quadratic curve from (x0,y0) through control (cx,cy) to (x1,y1), in resultX/resultY. */
    static void lerpPoints(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
        int s = 64 - t;
        resultX = (s * s * x0 + 2 * s * t * cx + t * t * x1) / 4096;
        resultY = (s * s * y0 + 2 * s * t * cy + t * t * y1) / 4096;
    }

    //------------------------------------------------- packs

    // Entry read by readByte/readShort/readInt, and the position in it.
    static byte[] streamData;
    static int streamPos;

    /** Reads a whole pack ("/N"); its entries are then GameCanvas.cachedFrames. */
    static void openPack(String name) throws Exception {
        if (!GameCanvas.loadArchive(name, true)) {
            throw new Exception("pack " + name);
        }
    }

    static void closePack() {
        GameCanvas.releaseArchive();
        streamData = null;
    }

    static byte[] readData(int index) {
        return GameCanvas.cachedFrames[index];
    }

    /** The stream readers now read entry index from its first byte. */
    static void openStream(int index) {
        streamData = GameCanvas.cachedFrames[index];
        streamPos = 0;
    }

    /** One unsigned byte. */
    static int readByte() {
        return streamData[streamPos++] & 0xFF;
    }

    /** A signed 16-bit little-endian value. */
    static int readShort() {
        int value = readByte();
        value |= readByte() << 8;
        return (short) value;
    }

    /** A 32-bit little-endian value. */
    static int readInt() {
        int value = readByte();
        value |= readByte() << 8;
        value |= readByte() << 16;
        value |= readByte() << 24;
        return value;
    }

    // The sprite set loaded by loadSpriteSet, and the sheets loaded after it by loadSpriteFrames.
    static Font spriteSet;
    static Vector spriteSheets = new Vector();

    // Opens the pack unless it is the one already open.
    static void usePack(String name) throws Exception {
        if (GameCanvas.cachedFrames == null || !name.equals(GameCanvas.archivePath)) {
            openPack(name);
        }
    }

    /** Loads a sprite set entry (one palette page); close then closes the pack. */
    static void loadSpriteSet(String name, int entry, boolean close) throws Exception {
        usePack(name);
        spriteSheets.removeAllElements();
        spriteSet = new Font(GameCanvas.cachedFrames[entry], 1);
        if (close) {
            closePack();
        }
    }

    /** Loads a sprite set entry with the given number of palette pages; close then closes the pack. */
    static void loadSpriteFrames(String name, int entry, int pages, boolean close) throws Exception {
        usePack(name);
        spriteSheets.addElement(new Font(GameCanvas.cachedFrames[entry], pages));
        if (close) {
            closePack();
        }
    }

    static void releaseSprites() {
        spriteSet = null;
        spriteSheets.removeAllElements();
    }

    /** Frees what this class keeps (sprite sets, the open pack) before a state change. */
    static void releaseResources() {
        releaseSprites();
        closePack();
    }

    /** Clears the loading screen area, 132 wide and height tall, to black. */
    static void updateLoading(int steps, int height) {
        Graphics g = GameCanvas.graphics;
        g.setClip(0, 0, 132, height);
        g.setColor(0);
        g.fillRect(0, 0, 132, height);
    }

    //------------------------------------------------- sound and vibration

    // Players of the loaded sounds, by sound id (pack "/33" entry).
    static Player[] sounds;
    // Id of the sound last started in each channel (kept after a stop, so it can be resumed), -1 for none.
    static int[] playingSounds = { -1 };
    // Whether suspendMedia stopped the channel, so resumeMedia starts it again.
    static boolean[] suspended = new boolean[1];

    /** Creates the player of sound id from the open pack. Sound errors are ignored. */
    static void loadSound(int id) {
        try {
            if (sounds == null) {
                sounds = new Player[GameCanvas.cachedFrames.length];
            }
            unloadSound(id);
            Player p = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.cachedFrames[id]), "audio/midi");
            p.realize();
            p.prefetch();
            sounds[id] = p;
        } catch (Throwable t) {
        }
    }

    static void unloadSound(int id) {
        try {
            if (sounds[id] != null) {
                sounds[id].close();
            }
            sounds[id] = null;
        } catch (Throwable t) {
        }
    }

    static void unloadSounds() {
        stopSound();
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                unloadSound(i);
            }
        }
    }

    /** Plays sound id from its start in channel ch, loops times (-1 = forever). */
    static void playSound(int id, int ch, int loops) {
        stopSound(ch);
        playingSounds[ch] = id;
        try {
            Player p = sounds[id];
            p.setLoopCount(loops);
            p.setMediaTime(0);
            p.start();
        } catch (Throwable t) {
        }
    }

    /** Stops every channel. */
    static void stopSound() {
        for (int ch = 0; ch < playingSounds.length; ch++) {
            stopSound(ch);
        }
    }

    static void stopSound(int ch) {
        suspended[ch] = false;
        try {
            sounds[playingSounds[ch]].stop();
        } catch (Throwable t) {
        }
    }

    static boolean isPlaying(int ch) {
        try {
            return sounds[playingSounds[ch]].getState() == Player.STARTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Starts the channel's sound again where it was stopped. */
    static void resumeSound(int ch) {
        suspended[ch] = false;
        try {
            sounds[playingSounds[ch]].start();
        } catch (Throwable t) {
        }
    }

    /** Stops the channel while the game is hidden, if it is playing. */
    static void suspendMedia(int ch) {
        if (isPlaying(ch)) {
            try {
                sounds[playingSounds[ch]].stop();
            } catch (Throwable t) {
            }
            suspended[ch] = true;
        }
    }

    /** Starts again what suspendMedia stopped. */
    static void resumeMedia(int ch) {
        if (suspended[ch]) {
            resumeSound(ch);
        }
    }

    /** A short vibration: 200 ms for kind 0. */
    static void vibrate(int kind) {
        try {
            Display.getDisplay(instance).vibrate((kind + 1) * 200);
        } catch (Throwable t) {
        }
    }

    //------------------------------------------------- drawing

    /**
     * A filled triangle arrow of the given size and colour with its tip at x (y for a vertical
     * arrow); y is the top edge (x the left edge for a vertical arrow). back points it left (up).
     */
    static void drawArrow(Graphics g, int x, int y, int size, int color, boolean vertical, boolean back) {
        int half = size / 2;
        g.setColor(color);
        if (!vertical) {
            int base = back ? x + half : x - half;
            g.fillTriangle(x, y + half, base, y, base, y + size);
        } else {
            int base = back ? y + half : y - half;
            g.fillTriangle(x + half, y, x, base, x + size, base);
        }
    }

    //------------------------------------------------- more games

    /*
     * Stand-in for the outside "more games" portal, which can't be had: a plain page that lists
     * nothing real and returns on the back (soft) key.
     */
    static boolean moreGamesEnabled;
    static String moreGamesTitle;

    /** Stand-in for the outside more-games portal: opens the plain page with its title. */
    static void startMoreGames(String title, int mode) {
        moreGamesTitle = title;
    }

    /** Stand-in for the outside more-games portal: paints the plain page. */
    static void paintMoreGames(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        g.setColor(0xFFFFFF);
        g.drawString(moreGamesTitle == null ? "" : moreGamesTitle, 66, 20, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Stand-in page:", 66, 70, Graphics.TOP | Graphics.HCENTER);
        g.drawString("no games listed", 66, 86, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Back", 130, 174, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Stand-in for the outside more-games portal: key 5 (confirm or left soft key) or 6 (right soft
     * key) leaves the page and returns true. The game emptied its menu sets for the portal, so on
     * leaving they are loaded again for the title it returns to (screen 105).
     */
    static boolean moreGamesInput(int key) throws Exception {
        if (key == 5 || key == 6) {
            GameCanvas.loadMapSet();
            return true;
        }
        return false;
    }
}
