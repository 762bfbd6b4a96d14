package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

// A .xmod tile sheet: one image and its tile rectangles.
// Format (big-endian): u8 name length, image name bytes, short tile count, then per tile short x, y, w, h.
public final class Music {
    private Image image;
    private short[] rects;
    private int refCount;

    private Music() {
    }

    public static Music load(String name) {
        DataInputStream in = null;
        try {
            // A cached sheet just gains a reference. Every load must be paired with one release().
            Music sheet = (Music) ResourceLoader.getCachedImage(name);
            if (sheet != null) {
                ++sheet.refCount;
                return sheet;
            }
            in = ResourceLoader.getInstance().openStream(name);
            byte[] nameBytes = new byte[in.readUnsignedByte()];
            in.readFully(nameBytes);
            sheet = new Music();
            sheet.image = ResourceLoader.loadImage(new String(nameBytes, 0, nameBytes.length));
            // Each tile uses 4 shorts: x, y, w, h.
            sheet.rects = new short[in.readShort() * 4];
            for (int i = 0; i < sheet.rects.length; ++i) {
                sheet.rects[i] = in.readShort();
            }
            ++sheet.refCount;
            ResourceLoader.cacheImage(name, sheet);
            return sheet;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void draw(Canvas canvas, int x, int y, int tile, int transform) {
        this.draw(canvas, x, y, tile, transform, 0);
    }

    // transform is a lcdui Sprite TRANS_* value. Anchor 0: (x, y) is where the tile's own top-left corner
    // lands after the transform (so a mirrored tile ends at x); other anchors apply to the drawn box.
    public final void draw(Canvas canvas, int x, int y, int tile, int transform, int anchor) {
        int w = this.rects[tile * 4 + 2];
        int h = this.rects[tile * 4 + 3];
        // Transforms 4 to 7 rotate by a quarter turn, so width and height swap.
        int boxW = transform < 4 ? w : h;
        int boxH = transform < 4 ? h : w;
        if (anchor == 0) {
            // corners: TRANS 2,3,5,7 put it on the right, 1,3,6,7 at the bottom
            anchor = ((0xAC >> transform & 1) != 0 ? 8 : 0) | ((0xCA >> transform & 1) != 0 ? 32 : 0);
        }
        if ((anchor & 1) != 0) {
            x -= boxW / 2;
        } else if ((anchor & 8) != 0) {
            // Anchor 8 with a 16-wide box moves x left by 16.
            x -= boxW;
        }
        if ((anchor & 2) != 0) {
            y -= boxH / 2;
        } else if ((anchor & 32) != 0) {
            y -= boxH;
        }
        // 20 is lcdui TOP | LEFT, since x and y are already adjusted above.
        canvas.drawRegion(this.image, this.rects[tile * 4], this.rects[tile * 4 + 1], w, h, transform, x, y, 20);
    }

    public final void release() {
        // Only the last release drops the cache entries and the image; after that the sheet cannot
        // draw.
        if (--this.refCount > 0) {
            return;
        }
        ResourceLoader.removeCachedImage(this);
        ResourceLoader.removeCachedImage(this.image);
        this.image = null;
        this.rects = null;
    }
}
