/*
 * Reads bundled resources by name. Names listed in an index are read from packed archive
 * resources, and any other name is read straight from a resource of that name. The index is read
 * once, when the static initializer builds the shared instance. readBytes returns a whole entry as
 * an array, and openStream returns a stream positioned at its start. Decoded images are kept in a
 * static cache keyed by name.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    private int count;
    private String[] names;
    private byte[] archiveIds;
    private int[] sizes;
    private int[] offsets;

    private static Hashtable imageCache;

    private static ResourceLoader instance;

    public static synchronized ResourceLoader getInstance() {
        return instance;
    }

    private ResourceLoader() {
        this.loadIndex();
    }

    private void loadIndex() {
        try {
            DataInputStream indexStream;
            int k;
            byte[] buf = new byte[256];
            int nameLen;
            (indexStream = new DataInputStream(this.getClass().getResourceAsStream(
                    "/data0"))).readShort();
            // The index resource /data0 holds a short that is skipped, then this entry count. Each
            // entry is an unsigned-byte name length, the name bytes, an unsigned-byte archive
            // number, an int size and an int offset. A name length is at most 255, so the 256-byte
            // buffer fits it.
            this.count = (indexStream.readShort());
            this.names = new String[this.count];
            this.archiveIds = new byte[this.count];
            this.sizes = new int[this.count];
            this.offsets = new int[this.count];
            k = 0;
            while (true) {
                if (k >= this.count) {
                    indexStream.close();
                    return;
                }
                {
                    nameLen = (indexStream.readUnsignedByte());
                    indexStream.readFully(buf, 0, nameLen);
                    this.names[k] = new String(buf, 0, nameLen);
                    this.archiveIds[k] = (byte) (indexStream.readUnsignedByte());
                    this.sizes[k] = (indexStream.readInt());
                    this.offsets[k] = (indexStream.readInt());
                    k++;
                }
            }
        } catch (Exception unused) {
            // Any read failure ends loading silently and leaves the entries already read.
            return;
        }
    }

    private int indexOf(String name) {
        int i = 0;
        while (i < this.count) {
            // Linear search; the first entry with that name wins.
            if (this.names[i].equals(name)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public final byte[] readBytes(String name) {
        try {
            int idx;
            DataInputStream in;
            byte[] buffer;
            if ((idx = this.indexOf(name)) != -1) {
                // Indexed entries live in resource /data plus the archive number: for archive 2,
                // offset 100 and size 50, it opens /data2, skips 100 bytes and reads 50.
                skipBytes((in = new DataInputStream(getClass().getResourceAsStream(
                        new StringBuffer().append("/data").append(this.archiveIds[idx]).toString())))
                        , this.offsets[idx]);

                buffer = new byte[this.sizes[idx]];
                in.readFully(buffer);
            } else {
                // Names not in the index are read whole from the resource root in 64-byte chunks.
                byte[] buf = new byte[64];
                int bytesRead;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in = new DataInputStream(getClass().getResourceAsStream(
                        new StringBuffer().append("/").append(name).toString()));
                while ((bytesRead = in.read(buf)) != -1) {
                    out.write(buf, 0, bytesRead);
                }
                buffer = out.toByteArray();
                out.close();
            }
            in.close();
            return buffer;
        } catch (Exception unused) {
            // Any failure, including a missing resource, gives null.
            return null;
        } finally {
            // Garbage collection is requested after every read, whether it succeeded or not.
            System.gc();
        }
    }

    public final DataInputStream openStream(String name) {
        try {
            DataInputStream in;
            int idx;

            if ((idx = this.indexOf(name)) != -1) {
                // The returned stream is open and not limited to the entry's size; the caller must
                // close it and stop reading at the entry's end.
                skipBytes((in = new DataInputStream(getClass().getResourceAsStream(
                        new StringBuffer().append("/data").append(this.archiveIds[idx]).toString())))
                        , this.offsets[idx]);
            } else {
                in = new DataInputStream(getClass().getResourceAsStream(
                        new StringBuffer().append("/").append(name).toString()));
            }

            return in;
        } catch (Exception unused) {
            return null;
        }
    }

    private static void skipBytes(DataInputStream in, int amount) throws IOException {
        int j = 0;

        // Skips byte by byte with readByte, so a stream that ends early throws, and both callers
        // turn that into null.
        while (j < amount) {
            in.readByte();
            j++;
        }
    }

    public static Image loadImage(String name) {
        byte[] bytes;
        Image image;
        if ((image = (Image) imageCache.get(name)) != null) {
            return image;
        } else {
            // An uncached name is read, decoded and stored under that name for later calls.
            Image result = Image.createImage(bytes = getInstance().readBytes(name), 0, bytes.length);

            cacheImage(name, result);
            return result;

        }
    }

    public static void removeCachedImage(Object value) {
        Enumeration keys = imageCache.keys();
        Object key;

        while (keys.hasMoreElements()) {
            // Matches by identity, not equals, and removes only the first key found holding that
            // image.
            if (imageCache.get(key = keys.nextElement()) == value) {
                imageCache.remove(key);
                return;
            }
        }
    }

    public static void cacheImage(Object key, Object value) {
        imageCache.put(key, value);
    }

    public static Object getCachedImage(Object name) {
        return imageCache.get(name);
    }

    static {
        imageCache = new Hashtable();
        instance = new ResourceLoader();
    }
}
