import java.io.DataInputStream;
import java.io.IOException;

/**
 * The animation banks that AnimationPlayer draws. Bank N is the lone resource 0x1000 + N:
 * its sequences (frame durations and sprites) and its sprites (parts with offsets).
 * Parts from 650 up are filled rectangles whose sizes and colours come from resource 0xfff;
 * parts below 650 are images (resource 0xc00 + part).
 */
public class DatContainer {

    private static final int BANKS = 100;

    public static int[][][] frameDurations = new int[BANKS][][];
    public static int[][][] frameSprites = new int[BANKS][][];
    public static int[][] spritePartCounts = new int[BANKS][];
    public static short[][][] spritePartIds = new short[BANKS][][];
    public static int[][][] spritePartOffsets = new int[BANKS][][];

    /** Colour of each rectangle part from 650 up, -1 draws nothing. */
    public static int[] partColors;
    private static int[] partSizes;

    /** Reads the part table. */
    public static void init() {
        try {
            DataInputStream is = ResourceLoader.openStream(0xfff);
            int count = is.readUnsignedShort();
            partColors = new int[count];
            partSizes = new int[count];
            for (int i = 0; i < count; i++) {
                partSizes[i] = is.readUnsignedShort() << 16 | is.readUnsignedShort();
                partColors[i] = is.readInt();
            }
            ResourceLoader.closeStream(is);
        } catch (IOException e) {
        }
    }

    /** Makes the given bank ready to draw. */
    public static void ensureLoaded(int bank, int index) {
        if (partColors == null)
            init();
        if (frameDurations[bank] != null)
            return;
        try {
            DataInputStream is = ResourceLoader.openStream(0x1000 + bank);
            int[][] durations = new int[is.readUnsignedByte()][];
            frameSprites[bank] = new int[durations.length][];
            for (int s = 0; s < durations.length; s++) {
                durations[s] = new int[is.readUnsignedByte()];
                frameSprites[bank][s] = new int[durations[s].length];
                for (int f = 0; f < durations[s].length; f++) {
                    durations[s][f] = is.readUnsignedShort();
                    frameSprites[bank][s][f] = is.readUnsignedByte();
                }
            }
            int sprites = is.readUnsignedByte();
            spritePartCounts[bank] = new int[sprites];
            spritePartIds[bank] = new short[sprites][];
            spritePartOffsets[bank] = new int[sprites][];
            for (int s = 0; s < sprites; s++) {
                int parts = spritePartCounts[bank][s] = is.readUnsignedByte();
                spritePartIds[bank][s] = new short[parts];
                spritePartOffsets[bank][s] = new int[parts];
                for (int p = 0; p < parts; p++) {
                    spritePartIds[bank][s][p] = is.readShort();
                    spritePartOffsets[bank][s][p] = is.readShort() << 16 | (is.readShort() & 0xffff);
                }
            }
            ResourceLoader.closeStream(is);
            frameDurations[bank] = durations;
        } catch (IOException e) {
        }
    }

    /** Returns width << 16 | height. */
    public static int getPartSize(int part) {
        return partSizes[part - 650];
    }

    public static boolean isImagePart(int part) {
        return part < 650;
    }

    public static ScalableImage getPartImage(int part, boolean cached) {
        return new ScalableImage(ResourceLoader.loadBytes(0xc00 + part));
    }

    /** Image parts are drawn as stored. */
    public static int getPartTransform(int part) {
        return 0;
    }
}
