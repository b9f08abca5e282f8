import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import net.rim.device.api.compress.ZLibInputStream;

/** Loads resources by id, either from single resource files or from aggregate
 *  files with a table of contents, and keeps a cache of loaded data.
 */
public class ResourceLoader {

    public static int currentSize;        // size of the last opened data, or -1 if unknown

    public static boolean numericStrings; // when true, getString() returns group-relative aggregate ids as numbers

// Private data

    public static boolean noCache; // when true, nothing is kept in the cache

    public static int loadedCount, totalCount; // progress of loadAll()
    public static boolean paused; // when true, loadAll() waits

/** Index of last aggregate opened. */
    public static int currentAggregate;

/** Absolute offset of aggregateStream, used when reading. */
    public static int aggregateOffset;

/** Table of aggregate resource ids and corresponding data offsets. */
    public static int[] aggregateIds, aggregateOffsets;

/** Currently open aggregate resource stream. */
    public static DataInputStream aggregateStream;

/** Data behind the last stream opened from memory, or null. */
    public static byte[] lastData;

/** Default read buffer for stream reading loops. */
    private static byte[] readBuffer = new byte[128];

/** Cache. */
    public static Hashtable cache = new Hashtable();

/** Table of group names, paths, and corresponding group ids. */
    public static String[] groupNames, groupPaths;
    public static int[] groupIds;

/** Table of resource ids looked up by index ids. */
    public static int[] indexTable;

/** Index of currently selected group in groupIds. */
    public static int currentGroup;

// Main routines

    public static void init() {

        try {
            DataInputStream is;


            prepare();

            // Read IDs in INIT_DATA

            is = openRawStream(538378563);
            // INIT_DATA layout: an int count and that many index-table ints, then an unsigned byte
            // group count, and per group a UTF name, a UTF path and an int id.
            indexTable = new int[is.readInt()];
            for (int i = 0; i < indexTable.length; i++)
                indexTable[i] = is.readInt();

            // Read group names and paths in INIT_DATA

            int groupCount = is.readUnsignedByte();
            groupNames = new String[groupCount];
            groupPaths = new String[groupCount];
            groupIds = new int[groupCount];
            for (int i = 0; i < groupCount; i++) {
                groupNames[i] = is.readUTF();
                groupPaths[i] = is.readUTF();
                groupIds[i] = is.readInt();
            }

            closeStream(is);
        } catch (IOException e) {
            reportError(e, "Cannot read INIT_DATA", 538378563);
        }
    }

    public static void selectGroup(String name) {

        if ("multi".equals(name))
            currentGroup = -1;
        else {
            // The scan stops at index 0 without comparing it, so a name that matches nothing
            // selects group 0. The cache is cleared because aggregate 255 ids resolve against the
            // new group.
            currentGroup = groupNames.length;
            while (--currentGroup > 0 && !groupNames[currentGroup].equals(name))
                ;
        }
        clearCache();
    }

    /** Returns the bytes of the given resource and caches them.
     * @return <code>null</code> if resource cannot be opened. */
    public static byte[] loadBytes(int resId) {
        DataInputStream is;
        byte[] data = null;

        // Ids of type 0x06000000 are index ids: their low 15 bits pick the real id from
        // indexTable, which init() fills.
        if ((resId & 0x1f000000) == 0x06000000)
            resId = indexTable[resId & 0x7fff];

        Object cached = getCached(resId);

        // If resource is cached as byte[], just return it

        if (cached instanceof byte[])
            return (byte[]) cached;

        // Otherwise, read it

        if (null != (is = openRawStream(resId))) {
            try {

                // lastData and currentSize are side results of the open just made, so no other
                // open may come between it and these checks.
                if (null != lastData) {

                    // The stream was opened on data already in memory

                    data = lastData;
                    closeStream(is);
                } else if (0 <= currentSize) {

                    // If the size is known, read exactly that many bytes

                    data = IoUtil.readBytes(is, currentSize);
                } else {

                    // If not, do it the generic ByteArrayOutputStream way

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    for (int n = 0; -1 != (n = is.read(readBuffer)); )
                        baos.write(readBuffer, 0, n);
                    data = baos.toByteArray();
                    baos.close();
                    closeStream(is);
                }
                putCached(resId, data);
            } catch (IOException e) {
                reportError(e, "Cannot get resource", resId);
                try {
                    closeStream(is);
                } catch (IOException ignored) {
                }
            }
        }
        return data;
    }

    /** Returned stream must be closed with closeStream(). */
    public static DataInputStream openStream(int resId) {
        // Map index ids through the index table

        if ((resId & 0x1f000000) == 0x06000000)
            resId = indexTable[resId & 0x7fff];

        Object cached = getCached(resId);

        // If resource is cached as byte[], return stream on that buffer

        if (cached instanceof byte[]) {
            // The stream wraps the cached array itself. currentSize and lastData are set the way
            // openRawStream() sets them.
            lastData = (byte[]) cached;
            currentSize = lastData.length;
            return new DataInputStream(new ByteArrayInputStream(lastData));
        }

        // Otherwise, return normal resource stream

        return openRawStream(resId);
    }

    private static DataInputStream openRawStream(int resId) {
        // Utility method for safely opening single and aggregated streams

        currentSize = -1;
        lastData = null;
        try {
            InputStream is;

            // Bit 0x20000000 marks an aggregate member: bits 16-23 hold the aggregate and the low
            // 15 bits the local id. For example, 0x20FF0003 is entry 3 of the current group's
            // aggregate.
            if (0 != (resId & 0x20000000)) {

                // Open aggregate ids if not open

                int aggId = (resId & 0x00ff0000) >>> 16;
                int localId = resId & 0x00007fff;

                if (aggId == 255)         aggId = groupIds[currentGroup] & 0x00007fff;
                // If aggId isn't already open, open it and read ids

                if (aggId != currentAggregate)
                    loadAggregateToc(aggId);

                // Find localId in aggregateIds

                int i = aggregateIds.length;
                // The XOR compares only the low 15 bits of each TOC id with localId.
                while (--i >= 0 && 0 != ((aggregateIds[i] & 0x7fff) ^ localId))
                    ;

                // Get offset and length of resource

                int offset = aggregateOffsets[i];
                // The last entry ends at the total length stored in aggregateOffsets[entryCount].
                // A zero-length entry comes back as one zero byte, which getString() reads as "".
                int length = aggregateOffsets[i + 1] - offset;

                // Reset/fast forward aggregateStream if necessary; loadAggregateToc() leaves
                // stream positioned at aggregateOffsets[0]

                if (offset < aggregateOffset)
                    loadAggregateToc(aggId);
                // skip() may skip fewer bytes than asked, so it repeats until the target offset is
                // reached.
                for (int skip = offset - aggregateOffset; 0 < skip; skip -= aggregateStream.skip(skip))
                    ;

                // Read the data into lastData for the caller to wrap

                if (length == 0)                is = new ByteArrayInputStream(lastData = new byte[1]);
                else    is = new ByteArrayInputStream(lastData = IoUtil.readBytes(aggregateStream, length));

                // The stream now sits at this entry's end, so reading the next entry in order
                // needs no reopen and no skip.
                aggregateOffset = aggregateOffsets[i + 1];
            } else {

                // Open lone resource stream

                String name = "/" + Integer.toHexString(resId & 0x00007fff);
                is = ResourceLoader.class.getResourceAsStream(name);

                // Lone resources are named by the hex of the low 15 bits, so id 0x2a opens "/2a".
                // A missing one returns null without reporting.
                if (null == is)
                    return null;

                // Eight bytes precede the zlib data. The size stays unknown, so loadBytes() reads
                // these resources in chunks.
                if (isCompressed(resId&0x00007fff)) { // compressed resources
                    is.skip(8);
                    is = new ZLibInputStream(is);
                }
            }

            return new DataInputStream(is);
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {

            // Try once more after clearing the cache

            if (0 < cache.size()) {
                // The retry runs with an empty cache, so a second OutOfMemoryError is rethrown.
                clearCache();
                return openRawStream(resId);
            }

            throw e;
        }
        return null;
    }

    public static void closeStream(DataInputStream is)
            throws IOException {

        is.close();
    }

    /** Loads table of contents of given aggregate. */
    public static void loadAggregateToc(int resId) {
        // Read table of contents of given aggregate

        try {
            if (null != aggregateStream)
                aggregateStream.close();

            // Only the low 15 bits are kept, so the aggregate itself opens as a lone or cached
            // resource.
            currentAggregate = resId & 0x00007fff;
            aggregateStream = openStream(currentAggregate);

            // TOC layout: u16 flags (0x8000 sequential ids, 0x4000 four-byte offsets), u16 entry
            // count, u16 first id if sequential, then per entry a u16 id unless sequential and a
            // 2- or 4-byte offset, then an int total length.
            int header = aggregateStream.readUnsignedShort();
            boolean sequentialIds = (0 != (header & 0x8000));
            boolean fourByteOffsets = (0 != (header & 0x4000));

            int entryCount = aggregateStream.readUnsignedShort();

            aggregateIds = new int[entryCount];
            aggregateOffsets = new int[entryCount + 1];
            // aggregateOffset ends equal to the bytes the TOC occupies, so TOC offsets count from
            // the aggregate's first byte. For example, 3 entries with sequential ids and 2-byte
            // offsets give 4 + 6 + 4 + 2 = 16.
            aggregateOffset = 2 + 2 // header flags plus entry count
                    + entryCount * 2 // offset table
                    + 4;              // total length

            if (fourByteOffsets)
                aggregateOffset += entryCount * 2; // offsets take 4 bytes each

            int firstId = 0;

            if (sequentialIds) {
                firstId = aggregateStream.readUnsignedShort();
                aggregateOffset += 2;
            }

            for (int i = 0; i < entryCount; ++i) {
                if (sequentialIds) aggregateIds[i] = (firstId + i);
                else {
                    aggregateIds[i] = aggregateStream.readUnsignedShort();
                    aggregateOffset += 2;
                }
                // Stored ids carry the aggregate number and 0x20000000, so they reopen through the
                // aggregate path.
                aggregateIds[i] |= (currentAggregate << 16) | 0x20000000;
                aggregateOffsets[i] =
                        (fourByteOffsets)
                                ? aggregateStream.readInt()
                                : aggregateStream.readUnsignedShort();
            }

            // Read final offset to aid in loadBytes()... and avoid end-of-toc logic

            aggregateOffsets[entryCount] = aggregateStream.readInt();    // total length
        } catch (IOException e) {
            reportError(e, "Aggregate TOC seems corrupt", resId);
        }
    }

    /**
     * Returns the string resource for resId, or <code>null</code> for ids 0
     * and 0x7fff or when it can't be read. When numericStrings is set,
     * group-relative aggregate ids are returned as their number.
     */
    public static String getString(int resId) {
        // The whole id is returned in decimal, not just its local part.
        if (numericStrings &&
                0 != (resId & 0x20000000) &&
                ((resId & 0x00ff0000) >>> 16) == 255)
            return String.valueOf(resId);

        if (0 == resId || 0x7fff == resId)
            return null;

        try {

            byte[] strData;
            Object cached = getCached(resId);

            // If resource is cached as String, return that

            if (cached instanceof String)
                return (String) cached;

            // Otherwise, get the String

            if (cached instanceof byte[])
                strData = (byte[]) cached;
            else
                strData = loadBytes(resId);

            String result;
            // A single zero byte stores an empty string.
            if ((strData.length == 1) && strData[0] == 0)
                result = "";
            else
                result = new String(strData, "UTF-8");

            putCached(resId, result);
            return result;
        } catch (Exception e) {
            // A missing resource makes loadBytes() return null, which fails above and ends here as
            // null.
            reportError(e, "Cannot read String", resId);

            return null;
        }
    }

    /** Returns the ids of the given key set or aggregate, or just the given id. */
    public static int[] loadKeySet(int resId) {
        // If the int array can't be read, execution falls through and returns just resId.
        if (0x05000000 == (resId & 0x1f000000))
            try {
                DataInputStream is = openStream(resId);
                int[] kset = IoUtil.readIntArray(is);
                closeStream(is);
                return kset;
            } catch (Exception e) {
                reportError(e, "Cannot load keyset", resId);
            }
        if (0x08000000 == (resId & 0x1f000000)) {
            loadAggregateToc(resId);

            // Copy aggregateIds array because aggregateIds might be reused later

            int[] kset = new int[aggregateIds.length];
            System.arraycopy(aggregateIds, 0, kset, 0, aggregateIds.length);

            return kset;
        }
        return new int[]{resId};
    }

    /** Loads all given resources. */
    public static byte[][] loadAll(int[] resIds) {
        // Load all resources in the list such that they'll be cached

        byte[][] cache = new byte[resIds.length][];
        // The local array shadows the cache field, but loadBytes() still fills the shared cache.
        // Failed entries stay null, and loadedCount/totalCount let another thread show progress.
        totalCount = resIds.length;
        for (loadedCount = 0; loadedCount < resIds.length; ++loadedCount) {
            while (paused)
                RandomUtils.sleep(100L);
            cache[loadedCount] = loadBytes(resIds[loadedCount]);
            // Give other threads a chance to run
            if (loadedCount % 5 == 0) {
                Thread.yield();
            }
        }

        return cache;
    }

    /** Removes given resources from the cache. */
    public static void uncacheAll(int[] keys) {
        // Uncache given resources, except those flagged with 0x40000000

        for (int i = 0; i < keys.length; ++i)
            if (0 == (keys[i] & 0x40000000))
                uncache(keys[i]);
    }

    public static void uncache(int resId) {
        // The key uses only the low 15 bits, as getCached() and putCached() do.
        cache.remove(new Integer(resId & 0x00007fff));
    }

    public static void clearCache() {

        // Remove everything from the cache

        cache.clear();
    }

// Utility code

    private static Object getCached(int resId) {
        // Ids that differ only above the low 15 bits share one entry; 0x20010005 and 0x00000005
        // both use key 5.
        Integer key = new Integer(resId & 0x00007fff);
        Object cached = cache.get(key);

        // With noCache set, an older entry is handed out once and then dropped.
        if (null != cached && noCache)
            cache.remove(key);

        return cached;
    }

    private static void putCached(int resId, Object data) {
        // null is never cached, so a failed load is tried again next time.
        if (!noCache && null != data) {
            cache.put(new Integer(resId & 0x00007fff), data);
        }
    }

// Extensions

    /** Returns true if the id, in base 36, is listed as compressed. */
    private static boolean isCompressed(int resId) {
        int id = resId & 0x00007fff;
        String compressedResources = "|kw|fk|74|75|76|77|dd|d9|kx|ky|kz|l0|l1|l2|l3|l4|l5|l6|l7|l8|l9|la|lb|lc|ld|le|lf|lg|lh|li|lj|lk|ll|lm|ln|lo|lp|lq|lr|ls|lt|lu|lv|lw|lx|ly|lz|m0|m1|m2|m3|m4|m5|m6|m7|m8|m9|ma|mb|mc|md|me|mf|mg|mh|mi|mj|mk|ml|mm|mn|mo|mp|mq|7x|7y|7z|80|81|82|83|84|85|86|87|88|89|8a|8b|8c|8d|8e|8f|8g|8h|8i|8j|8k|8l|8m|9|7|g|f|m|j|k|h|l|d|3|e|4|1|6|b|n|";
        char separator = compressedResources.charAt(0);
        // Ids are matched in base 36 between separators, so id 35 is searched as "|z|". The
        // separators keep "1" from matching inside a longer id.
        String searchString = separator + Integer.toString(id, 36) + separator;
        if (compressedResources.indexOf(searchString) >= 0) return true;

        return false;
    }

    private static void prepare() {
    }

// Internals

    private static void reportError(Exception e, String message, int resId) {
    }
}
