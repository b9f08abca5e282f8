/*
 * Turns the plain text sources in one directory into binary resource files, each named by its id
 * in lowercase hex, in the output directory. main reads the sources in a fixed order and passes
 * each result to put. put writes ids without bit 0x20000000 at once through lone, and buffers the
 * rest in aggregates until the end. Static state is shared across steps: out must be set first,
 * initData sets stringGroup before the strings use it, bank fills parts before partTable writes
 * them, and aggregates is written only after every put.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/**
 * Build tool (runs on the build machine, not the phone): turns the plain text sources in src/pack into the
 * resource pack that ResourceLoader reads from the jar root. Usage: java PackBuilder.java <src/pack> <output dir>
 */
public class PackBuilder {

    /**
     * Tile half-extents in pixels: a footprint of s tiles reaches s*TILE_X either side of x = 0
     * and 2*s*TILE_Y down from the top corner.
     */
    static final int TILE_X = 16, TILE_Y = 8;
    /**
     * Ids written in base 36 between bars; compressed looks an id up as "|token|".
     */
    static final String COMPRESSED = "|kw|fk|74|75|76|77|dd|d9|kx|ky|kz|l0|l1|l2|l3|l4|l5|l6|l7|l8|l9|la|lb|lc|ld|le|lf|lg|lh|li|lj|lk|ll|lm|ln|lo|lp|lq|lr|ls|lt|lu|lv|lw|lx|ly|lz|m0|m1|m2|m3|m4|m5|m6|m7|m8|m9|ma|mb|mc|md|me|mf|mg|mh|mi|mj|mk|ml|mm|mn|mo|mp|mq|7x|7y|7z|80|81|82|83|84|85|86|87|88|89|8a|8b|8c|8d|8e|8f|8g|8h|8i|8j|8k|8l|8m|9|7|g|f|m|j|k|h|l|d|3|e|4|1|6|b|n|";

    static File out;
    static int stringGroup;
    /**
     * Group number to (local id to data); both maps are sorted, so groups are written in ascending
     * order and each table lists local ids in ascending order.
     */
    static final Map<Integer, TreeMap<Integer, byte[]>> aggregates = new TreeMap<>();
    /**
     * Key "w h colour" to part id; insertion order is kept, so row i of the part table is part 650
     * + i.
     */
    static final Map<String, Integer> parts = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // Must run before strings.txt, because the 0xff group of string ids resolves to
        // stringGroup, which initData sets.
        initData(lines(new File(src, "locales.txt")));
        // Each string gets group byte 0xff and the aggregate bit, so put files it under
        // stringGroup; a literal backslash-n becomes a newline.
        for (String[] l : lines(new File(src, "strings.txt")))
            put(0x21ff0000 | hex(l[0]), l[1].replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
        for (String[] l : lines(new File(src, "images.txt"))) {
            String[] v = l[1].split(" ");
            // Fields are "width height colour"; a colour of "-" leaves the image fully
            // transparent.
            put(hex(l[0]), png(flat(Integer.parseInt(v[0]), Integer.parseInt(v[1]), v[2])));
        }
        for (String[] l : lines(new File(src, "keysets.txt"))) {
            String[] v = l[1].split(" ");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // A keyset is its id count as a short, then each id as an int.
            d.writeShort(v.length);
            for (String id : v)
                d.writeInt(hex(id));
            put(hex(l[0]), b.toByteArray());
        }
        for (String[] l : lines(new File(src, "sounds.txt")))
            put(hex(l[0]), midi(l[1].split(" ")));
        font(lines(new File(src, "font.txt")));
        for (String[] l : lines(new File(src, "banks.txt")))
            bank(l[0], l[1].split(" "));
        // Runs after every bank, because bank adds parts through part(); earlier, the table would
        // miss them.
        partTable();
        for (File map : new File(src, "maps").listFiles())
            put(hex(map.getName().replace(".txt", "")), Files.readAllBytes(map.toPath()));
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> e : aggregates.entrySet())
            lone(e.getKey(), aggregate(e.getValue()));
    }

    /** Non-comment lines split at the first space. */
    static List<String[]> lines(File f) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                list.add(line.split(" ", 2));
        return list;
    }

    static int hex(String s) {
        // Parsed as a long so that eight hex digits above 7fffffff still fit, then truncated;
        // "ffffffff" gives -1.
        return (int) Long.parseLong(s.trim(), 16);
    }

    static boolean compressed(int id) {
        // Only the low 15 bits count; id 36 gives "10", so the search is for "|10|".
        return COMPRESSED.indexOf("|" + Integer.toString(id & 0x7fff, 36) + "|") >= 0;
    }

    /** Aggregate ids (0x20000000) go into their aggregate, 0xff the string group's; others are lone files. */
    static void put(int id, byte[] data) throws IOException {
        // With the aggregate bit clear, only the low 15 bits name the file.
        if ((id & 0x20000000) == 0) {
            lone(id & 0x7fff, data);
            return;
        }
        // Bits 16 to 23 pick the group, so 0x20170143 goes to group 0x17 as local id 0x143; the
        // same local id in the same group replaces the earlier data.
        int agg = (id >>> 16) & 0xff;
        aggregates.computeIfAbsent(agg == 0xff ? stringGroup : agg, k -> new TreeMap<>()).put(id & 0x7fff, data);
    }

    /** A lone file named by hex id; the listed ids get an 8-byte header and a zlib stream. */
    static void lone(int id, byte[] data) throws IOException {
        if (compressed(id)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Eight zero header bytes come before the zlib stream, which DeflaterOutputStream
            // writes by default.
            b.write(new byte[8]);
            DeflaterOutputStream z = new DeflaterOutputStream(b);
            z.write(data);
            // close finishes the deflate stream; without it the buffer would hold a truncated
            // stream.
            z.close();
            data = b.toByteArray();
        }
        Files.write(new File(out, Integer.toHexString(id)).toPath(), data);
    }

    /** Header (4-byte offsets), entry count, (id, offset) pairs, total length, then the data. */
    static byte[] aggregate(TreeMap<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Offsets count from the start of the blob: a 4-byte header, 6 bytes per entry and a
        // 4-byte end offset. Two entries of 3 and 5 bytes give offsets 20 and 23 and an end of 28.
        int offset = 4 + entries.size() * 6 + 4;
        d.writeShort(0x4000);
        d.writeShort(entries.size());
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            d.writeShort(e.getKey());
            d.writeInt(offset);
            offset += e.getValue().length;
        }
        // The end offset closes the last entry, so each entry's length is the next offset minus
        // its own.
        d.writeInt(offset);
        for (byte[] data : entries.values())
            d.write(data);
        return b.toByteArray();
    }

    /** INIT_DATA: an empty index table and the language groups. */
    static void initData(List<String[]> locales) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);
        // The count is written as a single byte.
        d.writeByte(locales.size());
        for (String[] l : locales) {
            String[] v = l[1].split(" ");
            d.writeUTF(l[0]);
            d.writeUTF(v[0]);
            d.writeInt(hex(v[1]));
            // Each locale overwrites it, so the last line's group is the one the strings use.
            stringGroup = hex(v[1]);
        }
        put(0x20170143, b.toByteArray());
    }

    static BufferedImage flat(int w, int h, String colour) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        if (!colour.equals("-"))
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    img.setRGB(x, y, 0xff000000 | Integer.parseInt(colour, 16));
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** A format 0 MIDI file playing the notes one after another. */
    static byte[] midi(String[] v) throws IOException {
        // v[0] is the length of every note in ticks; the remaining fields are note numbers.
        int ticks = Integer.parseInt(v[0]);
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int i = 1; i < v.length; i++) {
            int note = Integer.parseInt(v[i]);
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100 });
            // The delta is a two-byte variable-length quantity: 200 ticks gives 0x81 0x48. Only
            // lengths below 16384 fit in two 7-bit groups.
            track.write(new byte[] { (byte) (0x80 | ticks >> 7), (byte) (ticks & 0x7f), (byte) 0x80, (byte) note, 0 });
        }
        track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        // 500 ticks per quarter note, in a single-track format 0 file.
        d.writeShort(500);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        d.write(track.toByteArray());
        return b.toByteArray();
    }

    /** The glyph strip 0x230 and the font data 0x2f0 that BitmapFont.load reads. */
    static void font(List<String[]> glyphs) throws IOException {
        // Each glyph line is "decimal char code" and then eleven hex rows; bit w-1-x is pixel x,
        // so row "20" (binary 100000) lights only x = 0.
        int w = 6, h = 11;
        BufferedImage img = new BufferedImage(w * glyphs.size(), h, BufferedImage.TYPE_INT_ARGB);
        StringBuilder chars = new StringBuilder();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] { 0, 0, 0, 0, 9, (byte) (h + 1), 0, 0 });
        d.writeShort(glyphs.size());
        d.writeShort(0);
        for (int i = 0; i < glyphs.size(); i++) {
            chars.append((char) Integer.parseInt(glyphs.get(i)[0]));
            String[] rows = glyphs.get(i)[1].split(" ");
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if ((Integer.parseInt(rows[y], 16) >> (w - 1 - x) & 1) != 0)
                        img.setRGB(i * w + x, y, 0xffffffff);
        }
        d.writeUTF(chars.toString());
        for (int i = 0; i < glyphs.size(); i++) {
            // Glyph i starts at x = i*6 in the strip built above.
            d.writeShort(i * w);
            d.writeShort(0);
            d.write(new byte[] { (byte) w, (byte) h, 0, 0, (byte) w, 0 });
        }
        d.writeUTF("");
        lone(0x230, png(img));
        lone(0x2f0, b.toByteArray());
    }

    // ---- animation banks ----

    /** Rectangle part id for the size and colour (parts count from 650). */
    static int part(int w, int h, int colour) {
        // size() is read before the new key is stored, so the first new key gets 650 and the next
        // 651; the same size and colour reuse their id.
        return parts.computeIfAbsent(w + " " + h + " " + colour, k -> 650 + parts.size());
    }

    static void partTable() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(parts.size());
        for (String key : parts.keySet()) {
            String[] v = key.split(" ");
            d.writeShort(Integer.parseInt(v[0]));
            d.writeShort(Integer.parseInt(v[1]));
            d.writeInt(Integer.parseInt(v[2]));
        }
        lone(0xfff, b.toByteArray());
    }

    /**
     * A sprite part: { part id, x offset, y offset }, written as three shorts by bank.
     */
    static int[] rect(int x, int y, int w, int h, int colour) {
        return new int[] { part(w, h, colour), x, y };
    }

    static int shade(int colour, int percent) {
        // Each channel is scaled and capped at 255: 0x804020 at 50 gives 0x402010, and at 200
        // gives 0xff8040.
        int r = Math.min(255, (colour >> 16 & 255) * percent / 100);
        int g = Math.min(255, (colour >> 8 & 255) * percent / 100);
        return r << 16 | g << 8 | Math.min(255, (colour & 255) * percent / 100);
    }

    /** Builds a bank from its template line. */
    static void bank(String kind, String[] v) throws IOException {
        // v[0] is the bank number and the last field a hex colour; each sequence is { duration,
        // sprite, duration, sprite, ... }.
        int id = Integer.parseInt(v[0]);
        List<int[][]> sprites = new ArrayList<>();
        List<int[]> seqs = new ArrayList<>();
        int c = Integer.parseInt(v[v.length - 1], 16);
        switch (kind) {
        case "unit": {
            int w = Integer.parseInt(v[1]), h = Integer.parseInt(v[2]);
            // Sprite 1 is sprite 0 raised one pixel, sprite 2 adds a 5x2 rectangle at the right,
            // and sprite 3 is one flat, half-shaded rectangle. Sequences 0 to 3 hold, alternate
            // 0/1, alternate 2/0 and hold 3, matching sequences 0, 1 and 2 of idleAnims, walkAnims
            // and attackAnims.
            int[] head = rect(-w / 4, -h - w / 2, w / 2, w / 2, 0xf0c896);
            sprites.add(new int[][] { rect(-w / 2, -h, w, h, c), head });
            sprites.add(new int[][] { rect(-w / 2, -h - 1, w, h, c), rect(-w / 4, -h - 1 - w / 2, w / 2, w / 2, 0xf0c896) });
            sprites.add(new int[][] { rect(-w / 2, -h, w, h, c), head, rect(w / 2, -h + 2, 5, 2, 0xe6e6e6) });
            sprites.add(new int[][] { rect(-h / 2, -w / 2, h, w / 2, shade(c, 50)) });
            seqs.add(new int[] { 500, 0 });
            seqs.add(new int[] { 150, 0, 150, 1 });
            seqs.add(new int[] { 150, 2, 150, 0 });
            seqs.add(new int[] { 300, 3, 300, 3 });
            break;
        }
        case "building": {
            int s = Integer.parseInt(v[1]), h = Integer.parseInt(v[2]);
            // For s = 2: half 26 and base 28, so the body spans x -26..26 with its top at 28 - h.
            int half = s * TILE_X - 6, base = 2 * s * TILE_Y - 4;
            for (int age = 0; age < 3; age++) {
                // The three ages are shaded at 80, 100 and 120 percent; sequence age shows sprite
                // age.
                int body = shade(c, 80 + age * 20);
                sprites.add(new int[][] { rect(-half, base - h, 2 * half, h, body), rect(-half - 2, base - h - 4, 2 * half + 4, 4, shade(c, 50)),
                        rect(-3, base - 8, 6, 8, 0x281e14) });
                seqs.add(new int[] { 1000, age });
            }
            break;
        }
        case "stages":
            for (int stage = 0; stage < 4; stage++) {
                // Stages 0 and 1 are 3 pixels tall and 2 and 3 are 8; odd stages are 4 narrower
                // and shifted 2 right, so stage 1 spans x -4..4.
                int h = stage < 2 ? 3 : 8;
                sprites.add(new int[][] { rect(-6 + stage % 2 * 2, TILE_Y - h, 12 - stage % 2 * 4, h, shade(c, 80 + stage * 10)) });
                seqs.add(new int[] { 1000, stage });
            }
            break;
        case "markers":
            for (int i = 1; i < v.length; i++) {
                // Every field after v[0] is one flag colour: a 1x10 pole with a 7x5 flag.
                sprites.add(new int[][] { rect(0, 0, 1, 10, 0x505050), rect(1, 0, 7, 5, Integer.parseInt(v[i], 16)) });
                seqs.add(new int[] { 1000, i - 1 });
            }
            break;
        case "countdown":
            sprites.add(new int[][] { rect(-4, -4, 8, 8, c) });
            // An empty sprite, so the six-frame sequence blinks the square.
            sprites.add(new int[][] {});
            seqs.add(new int[] { 200, 0, 200, 1, 200, 0, 200, 1, 200, 0, 200, 1 });
            break;
        default: // cursor: corners of a one to three tile footprint
            int[] colours = { Integer.parseInt(v[1], 16), Integer.parseInt(v[2], 16), Integer.parseInt(v[3], 16) };
            for (int i = 0; i < 7; i++) {
                // i = 0 draws a one-tile footprint in colours[0]; i = 1..6 give s = 1, 1, 2, 2, 3,
                // 3, with odd i in colours[1] and even i in colours[2].
                int s = i == 0 ? 1 : (i + 1) / 2;
                int colour = i == 0 ? colours[0] : colours[1 + (i + 1) % 2];
                sprites.add(new int[][] { rect(-2, 0, 4, 2, colour), rect(-s * TILE_X, s * TILE_Y - 1, 3, 2, colour),
                        rect(s * TILE_X - 3, s * TILE_Y - 1, 3, 2, colour), rect(-2, 2 * s * TILE_Y - 2, 4, 2, colour) });
                seqs.add(new int[] { 300, i });
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Counts, sprite indexes and part counts are single bytes, and durations, part ids and
        // offsets are shorts: the layout DatContainer.ensureLoaded reads.
        d.writeByte(seqs.size());
        for (int[] seq : seqs) {
            d.writeByte(seq.length / 2);
            for (int i = 0; i < seq.length; i += 2) {
                d.writeShort(seq[i]);
                d.writeByte(seq[i + 1]);
            }
        }
        d.writeByte(sprites.size());
        for (int[][] sprite : sprites) {
            d.writeByte(sprite.length);
            for (int[] p : sprite) {
                d.writeShort(p[0]);
                d.writeShort(p[1]);
                d.writeShort(p[2]);
            }
        }
        lone(0x1000 + id, b.toByteArray());
    }
}
