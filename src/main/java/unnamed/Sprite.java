/*
 * Loads a layered tile map from a resource stream, caches it by name, and draws its layers with
 * per-layer offsets. load reads each layer's tile size, grid and image, then an optional collision
 * grid. initFrames must run next to size the offscreen buffer, assign layer depths and mark which
 * layers are prerendered. setPosition, setLocation and moveBy scale the position for each layer by
 * its depth over the last layer's depth. paint draws layer 0 plus every layer that is not
 * prerendered, and dispose releases cache entries, images and grids.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * One Frame per layer, in stream order. The last layer's depth and tile size serve as the
     * reference elsewhere.
     */
    private Frame[] frames;
    private CollisionGrid collisionGrid;
    /**
     * Stays null unless initFrames is asked to create the buffer, and no layer is marked
     * prerendered while it is null.
     */
    private Image bufferImage = null;
    private Canvas bufferRenderer;
    /**
     * Taken from the last layer read, or from the collision grid when one is present.
     */
    private int pixelWidth;
    private int pixelHeight;
    private int x;
    private int y;
    private int bufferWidth;
    private int bufferHeight;
    private int bufferColumns;
    private int bufferRows;
    /**
     * One depth per layer, filled by initFrames. setPosition and setLocation divide by the last
     * entry.
     */
    private byte[] depths;
    private boolean repeating;
    private int margin;

    public final void initFrames(boolean createBuffer, int margin, boolean repeating, byte[] layerDepths, int reserved1, int reserved2) {
        this.repeating = repeating;
        this.margin = margin;
        // Screen size rounded up to whole tiles, plus the margin in tiles.
        this.bufferWidth = this.frames[0].tileWidth * margin + (320 + this.frames[0].tileWidth - 1) / this.frames[0].tileWidth * this.frames[0].tileWidth;
        // Only layer 0's tile size is used. With 16-pixel tiles and margin 2, width is 32 +
        // (335/16)*16 = 352 and height is 32 + 240 = 272, giving 22 columns and 17 rows. With
        // 24-pixel tiles, 320 rounds up to 336.
        this.bufferHeight = this.frames[0].tileHeight * margin + (240 + this.frames[0].tileHeight - 1) / this.frames[0].tileHeight * this.frames[0].tileHeight;
        this.bufferColumns = this.bufferWidth / this.frames[0].tileWidth;
        this.bufferRows = this.bufferHeight / this.frames[0].tileHeight;
        if (createBuffer) {
            this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.bufferRenderer = new BufferRenderer(this.bufferWidth, this.bufferHeight);
            // The renderer draws into the buffer image through that image's Graphics.
            this.bufferRenderer.setGraphics(this.bufferImage.getGraphics());
        }

        this.depths = new byte[this.frames.length];
        // Leading layers sharing the first layer's depth are drawn through the buffer.
        boolean sameDepth = true;
        int index;
        // With no depth array, every layer gets depth 1, so all layers are prerendered when the
        // buffer exists.
        if (layerDepths == null) {
            for (index = 0; index < this.frames.length; ++index) {
                this.depths[index] = 1;
                this.frames[index].prerendered = this.bufferImage != null;
            }

        } else {
            for (index = 0; index < this.frames.length; ++index) {
                // A shorter array has its last entry repeated, so depths {2,4} on four layers
                // become 2,4,4,4.
                if (index < layerDepths.length) {
                    this.depths[index] = layerDepths[index];
                } else {
                    this.depths[index] = layerDepths[layerDepths.length - 1];
                }

                // Once any layer differs from layer 0, the flag stays false. With depths 2,2,4,2
                // only layers 0 and 1 are prerendered, and layer 0 always is when the buffer
                // exists.
                if (this.depths[index] != this.depths[0] || !sameDepth) {
                    sameDepth = false;
                    continue;
                }

                this.frames[index].prerendered = this.bufferImage != null;
            }

        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;

        for (int index = 0; index < this.frames.length; ++index) {
            // Integer division truncates: with depths 1,2,4 and x 100, the layers go to 25, 50 and
            // 100, and x 3 gives 0, 1 and 3.
            this.frames[index].setPosition(x * this.depths[index] / this.depths[this.frames.length - 1], y * this.depths[index] / this.depths[this.frames.length - 1]);
        }

    }

    public static Sprite load(String name) {
        DataInputStream stream = null;

        Sprite result;
        try {
            Sprite sprite;
            // A cached entry under this name is returned directly, so repeated loads share one
            // Sprite.
            if ((sprite = (Sprite) ResourceLoader.getCachedImage(name)) != null) {
                result = sprite;
                return result;
            }

            stream = ResourceLoader.getInstance().openStream(name);
            sprite = new Sprite();
            // Stream layout: a layer count byte, then per layer the tile height, tile width, rows
            // and columns as shorts, an unsigned name-length byte with that many name bytes, and
            // rows times columns tile shorts in row order.
            byte layerCount = stream.readByte();
            sprite.frames = new Frame[layerCount];

            for (int layer = 0; layer < layerCount; ++layer) {
                sprite.frames[layer] = new Frame();
                sprite.frames[layer].tileHeight = stream.readShort();
                sprite.frames[layer].tileWidth = stream.readShort();
                sprite.frames[layer].rows = stream.readShort();
                sprite.frames[layer].cols = stream.readShort();
                // Overwritten on each layer, so the last layer's size is what remains unless a
                // collision grid follows.
                sprite.pixelWidth = sprite.frames[layer].tileWidth * sprite.frames[layer].cols;
                sprite.pixelHeight = sprite.frames[layer].tileHeight * sprite.frames[layer].rows;
                int nameLength;
                byte[] nameBytes = new byte[nameLength = stream.readUnsignedByte()];
                stream.readFully(nameBytes, 0, nameLength);
                // The image name is decoded with the platform default charset.
                String imageName = new String(nameBytes, 0, nameLength);
                sprite.frames[layer].image = ResourceLoader.loadImage(imageName);
                sprite.frames[layer].tiles = new short[sprite.frames[layer].rows][sprite.frames[layer].cols];

                for (int row = 0; row < sprite.frames[layer].rows; ++row) {
                    for (int col = 0; col < sprite.frames[layer].cols; ++col) {
                        sprite.frames[layer].tiles[row][col] = stream.readShort();
                    }
                }

                sprite.frames[layer].owner = sprite;
            }

            // A boolean flag marks an optional collision grid with the same four shorts, then one
            // byte per cell.
            if (stream.readBoolean()) {
                sprite.collisionGrid = new CollisionGrid();
                sprite.collisionGrid.tileHeight = stream.readShort();
                sprite.collisionGrid.tileWidth = stream.readShort();
                sprite.collisionGrid.rows = stream.readShort();
                sprite.collisionGrid.cols = stream.readShort();
                sprite.pixelWidth = sprite.collisionGrid.cols * sprite.collisionGrid.tileWidth;
                sprite.pixelHeight = sprite.collisionGrid.rows * sprite.collisionGrid.tileHeight;
                sprite.collisionGrid.cells = new byte[sprite.collisionGrid.rows][sprite.collisionGrid.cols];

                for (int row = 0; row < sprite.collisionGrid.rows; ++row) {
                    for (int col = 0; col < sprite.collisionGrid.cols; ++col) {
                        sprite.collisionGrid.cells[row][col] = stream.readByte();
                    }
                }
            }

            // Only fully read sprites are cached. Any exception prints a trace and returns null,
            // and the finally block closes the stream in every case.
            ResourceLoader.cacheImage(name, sprite);
            result = sprite;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }

        }

        return result;
    }

    public final void paint(Canvas canvas) {
        // Layer 0 is drawn every time, whether it is prerendered or not.
        this.frames[0].paint(canvas);

        for (int index = 1; index < this.frames.length; ++index) {
            if (!this.frames[index].prerendered) {
                this.frames[index].paint(canvas);
            }
        }

    }

    public final void moveBy(int dx, int dy) {
        // Relative move: moveBy(5, -3) from (10, 10) goes through setLocation to (15, 7).
        this.setLocation(this.x + dx, this.y + dy);
    }

    public final void setLocation(int x, int y) {
        this.x = x;
        this.y = y;

        for (int index = 0; index < this.frames.length; ++index) {
            this.frames[index].setLocation(x * this.depths[index] / this.depths[this.frames.length - 1], y * this.depths[index] / this.depths[this.frames.length - 1]);
        }

    }

    public final int getGridWidth() {
        return this.pixelWidth;
    }

    public final int getGridHeight() {
        return this.pixelHeight;
    }

    public final int getFrameHeight() {
        // Tile size of the last layer, not of layer 0, which sized the buffer.
        return this.frames[this.frames.length - 1].tileHeight;
    }

    public final int getFrameWidth() {
        return this.frames[this.frames.length - 1].tileWidth;
    }

    public final boolean isRepeating() {
        return this.repeating;
    }

    public final int getCollisionValue(int row, int col) {
        if (this.collisionGrid == null) {
            return 0;
        } else {
            // Returns 0 when there is no grid at all and 5 for any row or column outside it, so
            // row -1 gives 5.
            return row >= 0 && row < this.collisionGrid.rows && col >= 0 && col < this.collisionGrid.cols ? this.collisionGrid.cells[row][col] : 5;
        }
    }

    /**
     * Buffer dimensions from initFrames, which stay 0 until it runs.
     */
    final int getHeight() {
        return this.bufferHeight;
    }

    final int getWidth() {
        return this.bufferWidth;
    }

    final int getTileRows() {
        return this.bufferRows;
    }

    final int getTileColumns() {
        return this.bufferColumns;
    }

    final int getFrameIndex() {
        // Returns the margin passed to initFrames.
        return this.margin;
    }

    final Canvas getRenderer() {
        return this.bufferRenderer;
    }

    final Image getImage() {
        return this.bufferImage;
    }

    public final void dispose() {
        // Removes this sprite and each layer image from the cache, then drops row arrays and
        // references. The frames array keeps its length, with null entries.
        ResourceLoader.removeCachedImage(this);
        int index;
        Frame frame;
        if (this.frames != null) {
            for (index = 0; index < this.frames.length; ++index) {
                frame = this.frames[index];
                if (frame.tiles != null) {
                    for (int row = 0; row < frame.rows; ++row) {
                        frame.tiles[row] = null;
                    }

                    frame.tiles = null;
                }

                if (frame.image != null) {
                    ResourceLoader.removeCachedImage(frame.image);
                    frame.image = null;
                }

                this.frames[index] = null;
            }
        }

        if (this.collisionGrid != null) {
            CollisionGrid grid = this.collisionGrid;
            if (grid.cells != null) {
                for (index = 0; index < grid.rows; ++index) {
                    grid.cells[index] = null;
                }

                grid.cells = null;
            }

            this.collisionGrid = null;
        }

        this.bufferImage = null;
        this.bufferRenderer = null;
        this.depths = null;
    }
}
