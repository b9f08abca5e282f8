import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Utility class for reading/writing game data from/to record stores.
 */
public class RecordStoreHelper {

    static private int[] storeCache = new int[5];

    /**
     * Store 3 is named "aoeasian_3".
     */
    static private String storeName(int id) {
        return "aoeasian" + "_"+String.valueOf(id);
    }

    /** Deletes store with given id. */
    public static void deleteStore(int id) {
        try {
            RecordStore.deleteRecordStore(storeName(id));
        } catch (Exception e) {
            // A store that was never created is not logged as an error.
            if (!(e instanceof RecordStoreNotFoundException))
                logError(e, "deleteRecordStore", id, -1);
        }
    }

    /** Returns true if there's saved game data in the given store. */
    static public boolean hasSavedData(int id) {
        RecordStore rs = null;
        int recordCount = 0;


        try {
            // Opened without create, so a check never creates a store. If the open fails, rs stays
            // null, which closeStore() accepts.
            rs = RecordStore.openRecordStore(storeName(id), false);
            recordCount = rs.getNumRecords();
        } catch (Exception e) {
            if (!(e instanceof RecordStoreNotFoundException))
                logError(e, "hasSavedData", id, -1);
        }

        closeStore(rs);
        return (0 != recordCount);
    }

    /** Reads given record from the given store.
     * @return <code>null</code> if record weren't found. */
    static public byte[] readRecord(int storeId, int recordId) {
        RecordStore rs = null;
        byte[] data = null;

        try {
            rs = RecordStore.openRecordStore(storeName(storeId), false);
            // Returns null when the store or record is missing; RMS record ids start at 1.
            data = rs.getRecord(recordId);
        } catch (Exception e) {
            if (!(e instanceof RecordStoreNotFoundException))
                logError(e, "getData", storeId, recordId);
        }

        closeStore(rs);
        return data;
    }

    /** Writes data to the given record of the given store.
     * @return <code>true</code> if dataset was properly stored. */
    static public boolean writeRecord(int storeId, int recordId, byte[] data) {
        boolean success = false;
        RecordStore rs = null;
        String name = storeName(storeId);

        try {

            try {
                try {
                    // Open an existing store first, and create it only if that fails.
                    rs = RecordStore.openRecordStore(name, false);
                }
                catch (Exception e){
                    closeStore(rs);
                    rs = RecordStore.openRecordStore(name, true);
                }
                // setRecord() throws InvalidRecordIDException for a record that doesn't exist yet,
                // so it is appended with addRecord() instead. Any other failure leaves success
                // false.
                rs.setRecord(recordId, data, 0, data.length);
                success = true;
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
                success = true;
            }
        } catch (Exception e) {
            logError(e, "putData", storeId, recordId);
        }

        closeStore(rs);
        return success;
    }

    /** Closes the given record store, if any. */
    static public void closeStore(RecordStore rs) {

        if (null != rs) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                logError(e, "closeRMS", 0, 0);
            }
        }
    }

    static private void logError(Exception e, String s, int storeId, int rank) {
    }
}
