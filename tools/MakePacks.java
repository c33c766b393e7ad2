/*
 * Generates the placeholder data packs "/0" ... "/35" that the game reads from the jar root
 * (run by the build: java tools/MakePacks.java <outdir>). Each writer below says the format that its reader
 * in the game expects.
 * Art is blank (transparent PNGs, sprite sets of blank frames, a font of blank glyphs),
 * sounds are empty MIDI files, level and rule tables hold the plainest values that let the
 * screens run, and text is a short label where the code shows a string's role, else "T<table>-<id>".
 */
import java.io.*;
import java.util.zip.*;

public class MakePacks {

    // Text labels where the code shows a string's role: "id=label" separated by '|'; "a-b=label"
    // numbers a label for each id from a to b ("Level 1", "Level 2", ...). Every other id is "T<table>-<id>".
    static final String TEXT0 = "2=Map|3=You|9=Continue|18=Menu|25=Back|44=Cards|45=Yes|46=No|47=Success"
            + "|49=Failure|77=Resume|78=Main menu|79=Options|80=Exit|81=Help|96=Loading|97=How to play|100=Pipes"
            + "|101=How to play"
            + "|105=Success|106=Failure|115-138=Level|140=Failure|141=Success|156=Yes|157=No|170-187=Card"
            + "|208=Correct|209=Wrong|210=Success|211=Failure|217=How to play|220=Ready?|221=3|222=2|223=1|224=Go"
            + "|225=You win|226=You lose|229=Balance|230=Runner|231=Pipes|248=Buy|249-254=Choice"
            + "|255=Not available|256=Not enough money|265=Next rank|266-270=Rank|289=Sound|290=Tips|291=None"
            + "|301=Yes|302=No|303=Select|305=Level up|307=Yes|308=No|316=Continue saved game?|317=Are you sure?";
    static final String TEXT1 = "1=Enable sound?|2=Yes|3=No|5=Press a key|6=Locked|8=New game|9=Select level"
            + "|10=More games|11=Options|12=Help|13=Credits|14=Exit|15=Items|16-20=Row|45=Rank";

    static String dir;

    public static void main(String[] args) throws IOException {
        dir = args[0];
        new File(dir).mkdirs();
        pack(0, text(0, 319, TEXT0), text(1, 73, TEXT1), text(2, 256, ""));
        byte[][] p1 = new byte[27][];
        p1[0] = scenarios();
        // Level setup: start unit 1; blocks: unit slots present {0, 1}, (unread), props present {0..15},
        // units taking turns {0, 1} (the player and one computer player), (unread).
        for (int l = 0; l < 24; l++)
            p1[3 + l] = new byte[] {(byte) 254, (byte) l, 1, 2, 0, 1, (byte) 253, 0, (byte) 253,
                    16, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, (byte) 253, 2, 0, 1, (byte) 253, 0, (byte) 255};
        pack(1, p1);
        for (int p = 2; p <= 5; p++) pack(p, fill(6, script()));
        byte[][] p6 = fill(14, sprites());
        p6[0] = p6[3] = p6[4] = png(132, 176);
        p6[1] = p6[2] = png(1, 1);
        pack(6, p6);
        pack(7, png(1, 1));
        pack(8, fill(7, sprites()));
        pack(9, font());
        pack(10, fill(3, sprites()));
        // Lane run: set 0's animation 3 is the jump of the runner (sprite 56), which clears the
        // ground items for as many ticks as it lasts.
        pack(11, sprites(80, 1, 1, 0, 0, 1, 1, 1, 8), sprites());
        pack(12, fill(13, sprites()));
        pack(13, fill(17, sprites()));
        pack(14, fill(6, sprites()));
        pack(20, fill(21, sprites()));
        pack(24, sprites()); // saloon round: the set of its three actors (animations 1..9)
        pack(27, fill(4, sprites()));
        for (int p = 28; p <= 31; p++) pack(p, fill(6, sprites(17, 20, 10, -10, -5))); // map art: a cell diamond per square type
        pack(33, fill(8, hex("4d546864000000060000000100604d54726b0000000400ff2f00"))); // empty MIDI file
        pack(35, tables());
    }

    /** Writes pack n in GameCanvas.loadArchive's format: u16 count (entries + 1), u32 offsets, data. */
    static void pack(int n, byte[]... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, entries.length + 1, 2);
        int off = 0;
        le(b, 0, 4);
        for (byte[] e : entries) le(b, off += e == null ? 0 : e.length, 4);
        for (byte[] e : entries) if (e != null) b.write(e);
        try (FileOutputStream f = new FileOutputStream(new File(dir, "" + n))) { b.writeTo(f); }
    }

    static void le(OutputStream o, int v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) o.write(v >> 8 * i);
    }

    static byte[][] fill(int n, byte[] e) {
        byte[][] a = new byte[n][];
        java.util.Arrays.fill(a, e);
        return a;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** String table t: n lines, the labels given, "T<t>-<id>" for the rest. */
    static byte[] text(int t, int n, String labels) throws IOException {
        String[] s = new String[n];
        for (int i = 0; i < n; i++) s[i] = "T" + t + "-" + i;
        for (String l : labels.split("\\|")) {
            if (l.isEmpty()) continue;
            String[] kv = l.split("=", 2), ab = kv[0].split("-");
            int a = Integer.parseInt(ab[0]), b = Integer.parseInt(ab[ab.length - 1]);
            for (int i = a; i <= b; i++) s[i] = a == b ? kv[1] : kv[1] + " " + (i - a + 1);
        }
        return String.join("\n", s).getBytes("ISO-8859-1");
    }

    /** A fully transparent RGBA PNG of w x h. */
    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(hex("89504e470d0a1a0a"));
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        new DataOutputStream(ihdr).writeLong((long) w << 32 | h);
        ihdr.write(new byte[] {8, 6, 0, 0, 0}); // 8 bits, colour type 6 (RGBA)
        chunk(b, "IHDR", ihdr.toByteArray());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(new byte[h * (1 + 4 * w)]); }
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(b);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    /**
     * Sprite set: n blank w x h frames drawn at (dx, dy), and n one-step animations (animation i
     * shows frame i for ticks[i] game ticks, 1 past the end of ticks).
     */
    static byte[] sprites(int n, int w, int h, int dx, int dy, int... ticks) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(n);
        for (int i = 0; i < n; i++) b.write(new byte[] {(byte) w, (byte) h, (byte) dx, (byte) dy});
        b.write(n);
        for (int i = 0; i < n; i++) b.write(new byte[] {1, (byte) i, (byte) (i < ticks.length ? ticks[i] : 1)});
        sheet(b, n * w, h);
        return b.toByteArray();
    }

    /** The sprite set of every art entry: 80 frames and animations (the highest index drawn is 76). */
    static byte[] sprites() throws IOException {
        return sprites(80, 1, 1, 0, 0);
    }

    /** Font 0: 87 blank glyphs, space 4x8, the rest 6x8, no animations. */
    static byte[] font() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(87);
        b.write(new byte[] {4, 8, 0, 0});
        for (int i = 1; i < 87; i++) b.write(new byte[] {6, 8, 0, 0});
        b.write(0);
        sheet(b, 4 + 86 * 6, 8);
        return b.toByteArray();
    }

    static void sheet(ByteArrayOutputStream b, int w, int h) throws IOException {
        byte[] p = png(w, h);
        le(b, p.length, 2);
        b.write(p);
    }

    /**
     * /1 entry 0: one slot per level, "FE 00 len" then len-2 rows (col0, col1). Each type that
     * findEntry looks for (1..19) has a header row (FE, type) followed by one text row, 16 times
     * for type 4 (one per unit type) and 6 times for the others. Text rows use col0 99 (no
     * portrait) and a table-2 id; type 9 gives 3 rounds, type 18 two answers with answer 1 right
     * (col0 22), type 19 a list of two. The slot ends with a row that no search matches; only the
     * last slot ends with FF, which stops the scans.
     */
    static byte[] scenarios() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int l = 0; l < 24; l++) {
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            for (int t = 1; t <= 19; t++)
                for (int k = 0; k < (t == 4 ? 16 : 6); k++) {
                    r.write(254);
                    r.write(t);
                    r.write(t == 18 ? 22 : 99);
                    r.write(t == 9 ? 3 : t == 19 ? 2 : 10 * t + k);
                }
            r.write(254);
            r.write(253);
            if (l == 23) {
                r.write(255);
                r.write(255);
            }
            b.write(254);
            b.write(0);
            b.write(r.size() / 2 + 2);
            b.write(r.toByteArray(), 0, r.size());
        }
        b.write(255);
        return b.toByteArray();
    }

    /** Event script: 32 blocks "FE 00 count" with no events, then FF. */
    static byte[] script() {
        byte[] s = new byte[32 * 3 + 1];
        for (int i = 0; i < 32; i++) s[3 * i] = (byte) 254;
        s[96] = (byte) 255;
        return s;
    }

    /**
     * /35: per-level columns 0-7, maze tiles 8, rule arrays 9-16 (all 1), item links 17 (a chain),
     * and per level the example board: links 18+L (per path, the paths its end leads on to), objects 42+L
     * (type, col, row, anim, slot; type 5 are the goal spots), paths 66+L (a square is col << 10 | row << 4 |
     * type, 15 plain, 5 the goal).
     */
    static byte[][] tables() throws IOException {
        byte[][] e = new byte[90][];
        byte[] ones = new byte[180];
        java.util.Arrays.fill(ones, (byte) 1);
        byte[][] tiles = new byte[24][], links = new byte[24][];
        for (int i = 0; i < 24; i++) {
            tiles[i] = new byte[48];
            links[i] = new byte[] {(byte) (i == 0 ? -1 : i)}; // item i+1 needs item i
        }
        for (int i = 0; i < 17; i++) e[i] = array(ones);
        e[8] = table(tiles);
        e[17] = table(links);
        for (int l = 0; l < 24; l++) {
            e[18 + l] = table(new byte[][] {{1, 2}, {3}, {3}, {4}, {1, 2}});
            e[42 + l] = table(new byte[][] {{5, 14, 6, 0, 0}, {5, 8, 4, 0, 0}, {5, 10, 8, 0, 0}, {30, 4, 4, 0, 0},
                    {29, 8, 8, 0, 0}, {1, 6, 6, 0, 0}, {2, 6, 6, 0, 0}, {3, 6, 6, 0, 0}});
            e[66 + l] = shorts(new int[][] {{4175, 6208, 8257, 10319}, {10319, 12354, 14408, 14447, 14473},
                    {10319, 10346, 10383, 12416, 14473}, {14473, 14511, 12482, 10437, 8399, 6304, 4239, 4193, 4175},
                    {4175, 6208, 8257, 10319}});
        }
        return e;
    }

    /** readShortTable: a skipped byte, s32 rows, per row s32 length and s16 values. */
    static byte[] shorts(int[][] rows) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        le(b, rows.length, 4);
        for (int[] r : rows) {
            le(b, r.length, 4);
            for (int v : r) le(b, v, 2);
        }
        return b.toByteArray();
    }

    /** readByteArray: a skipped byte, s32 count, the bytes. */
    static byte[] array(byte[] a) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        le(b, a.length, 4);
        b.write(a);
        return b.toByteArray();
    }

    /** readByteTable: a skipped byte, s32 rows, per row s32 length and the bytes. */
    static byte[] table(byte[][] rows) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        le(b, rows.length, 4);
        for (byte[] r : rows) {
            le(b, r.length, 4);
            b.write(r);
        }
        return b.toByteArray();
    }
}
