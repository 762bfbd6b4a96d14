/*
 * Holds a shared java.util.Random, a box overlap test and a single-record RecordStore save. Each
 * store call catches every exception and closes the store in finally, so a failed read yields null
 * and a failed write or delete reports nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

// Random numbers, box overlap and the save record.
public final class Random {

    private static java.util.Random random = new java.util.Random();

    private Random() {
    }

    // 0..n-1
    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    // Pixel boxes {left, top, right, bottom}.
    public static boolean intersects(int[] a, int[] b) {
        // Edges are exclusive: {0,0,10,10} and {10,0,20,10} touch but do not overlap, since 10 <
        // 10 fails.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // Record 1 of the store, or null when there is none.
    public static DataInputStream readRecord(String name) {
        RecordStore store = null;
        try {
            // With create set to false, a missing store throws, and the catch turns that into
            // null.
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            byte[] data = store.getRecord(1);
            if (data == null || data.length == 0) {
                return null;
            }
            // The stream reads the array already fetched, so it stays usable after finally closes
            // the store.
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    // Replaces record 1 with the bytes.
    public static void writeRecord(String name, ByteArrayOutputStream bytes) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            byte[] data = bytes.toByteArray();
            // An empty store gets the bytes as a new record; otherwise record 1 is overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
