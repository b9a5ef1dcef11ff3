import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * This holds static settings plus one shared pair of record-store streams. Only one writer and one
 * reader exist at a time.
 */
public final class SaveManager {

    private static int slot = 0;

    private static int nextScreen = GameEngine.GAME;

    public static int selectedItem = 0;
    public static int[] labels;

    public static boolean soundOn;
    public static String dialogFooter = null;

    private static String storeName = null;
    private static ByteArrayOutputStream writeBuffer = null;
    private static DataOutputStream writer = null;
    private static DataInputStream reader = null;

    public static String title;
    public static String tagline;
    public static boolean onlineEnabled;
    public static boolean smsEnabled;

    public static String serverUrl;
    public static String playerId = "";
    public static String phoneNumber;
    public static String caption;
    public static String footer;
    public static String banner;
    /**
     * The stores have fixed sizes: 12 slot values, 11 counts and one label. Other indices throw
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] slotValues = new int[12];
    private static int[] counts = new int[11];
    private static String[] labelsStore = new String[1];

    public static final void setSlotValue(int index, int value) {
        slotValues[index] = value;
    }

    public static final int getSlotValue(int index) {
        return slotValues[index];
    }

    public static final void setCount(int index, int value) {
        counts[index] = value;
    }

    public static final int getCount(int index) {
        return counts[index];
    }

    public static final void setLabel(int index, String label) {
        labelsStore[index] = label;
    }

    public static final String getLabel(int index) {
        return labelsStore[index];
    }

    public static final void setSlot(int value) {
        slot = value;
    }

    public static final int getSlot() {
        return slot;
    }

    public static final void setNextScreen(int value) {
        nextScreen = value;
    }

    public static final int getNextScreen() {
        return nextScreen;
    }

    /**
     * Open an existing record store for reading and return a DataInputStream
     * over the first record. Returns null and sets reader to null if the
     * record store cannot be opened.
     */
    public static final DataInputStream openReader(String storeName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            // Record IDs start at 1, so this is the first record. getRecord returns a copy, which
            // is why the store can be closed before the stream is read.
            reader = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
        } catch (Exception e) {
            reader = null;
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception closed) {
            }
        }
        return reader;
    }

    /**
     * Start buffering data for the given record store and return a
     * DataOutputStream. Data is kept in memory and written to the store
     * when closeStreams() is called.
     */
    public static final DataOutputStream openWriter(String storeName) {
        try {
            // This replaces any earlier buffer that closeStreams has not yet saved.
            SaveManager.storeName = storeName;
            writeBuffer = new ByteArrayOutputStream();
            writer = new DataOutputStream(writeBuffer);
        } catch (Exception e) {
        }
        return writer;
    }

    public static final void closeStreams() {
        try {
            // Write the buffered data to the record store if a writer was opened.
            if (writeBuffer != null) {
                // saveRecord clears writeBuffer, so a second closeStreams call writes nothing.
                saveRecord();
            }

            // Now close the streams.
            if (writer != null) {
                // The bytes were already taken from the buffer, so closing the writer loses
                // nothing.
                writer.close();
                writer = null;
            }

            if (reader != null) {
                reader.close();
                reader = null;
            }
        } catch (Exception e) {
        }
    }

    private static void saveRecord() {
        RecordStore rs = null;
        try {
            byte[] data = writeBuffer.toByteArray();
            writeBuffer.close();
            // From here on a failure drops the data silently, since the buffer is already cleared.
            writeBuffer = null;

            // Open the store, creating it if it doesn't exist.
            rs = RecordStore.openRecordStore(storeName, true);
            // Record 1 is taken to be the one addRecord made, and setRecord replaces its whole
            // contents.
            if (rs.getNumRecords() > 0) {
                // Update the existing record.
                rs.setRecord(1, data, 0, data.length);
            } else {
                // Add the first record.
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception closed) {
            }
        }
    }

}
