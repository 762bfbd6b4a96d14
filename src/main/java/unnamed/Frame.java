package unnamed;

import javax.microedition.lcdui.Image;

// One map layer. A tile value t >= 1 is cell t-1 of the image (cells left to right, then top to bottom);
// 0 (or less) is an empty cell. The position is the view's top-left in layer pixels.
public final class Frame {
    short tileWidth;
    short tileHeight;
    short rows;
    short cols;
    Image image;
    short[][] tiles;
    Sprite owner;
    boolean prerendered;
    private int x;
    private int y;
    // First column and row held in the owner's buffer; -1 when it must be drawn again.
    private int bufferCol = -1;
    private int bufferRow;

    // Jumps to a position (the buffer is drawn again).
    public final void setPosition(int x, int y) {
        this.setLocation(x, y);
        this.bufferCol = -1;
    }

    // Scrolls to a position.
    public final void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void paint(Canvas canvas) {
        int col = this.x / this.tileWidth;
        int row = this.y / this.tileHeight;
        int lastCol = (this.x + 319) / this.tileWidth;
        int lastRow = (this.y + 239) / this.tileHeight;
        // Straight to the canvas when not prerendered or when the view does not fit in the owner's buffer.
        if (!this.prerendered || lastCol - col >= this.owner.getTileColumns() || lastRow - row >= this.owner.getTileRows()) {
            this.drawTiles(canvas, col, row, lastCol - col + 1, lastRow - row + 1, this.x, this.y);
            return;
        }
        // The buffer holds getTileColumns() x getTileRows() tiles; draw it again when the view leaves it.
        if (this.bufferCol < 0 || col < this.bufferCol || row < this.bufferRow
                || lastCol >= this.bufferCol + this.owner.getTileColumns() || lastRow >= this.bufferRow + this.owner.getTileRows()) {
            this.bufferCol = col;
            this.bufferRow = row;
            Canvas buffer = this.owner.getRenderer();
            buffer.setColor(0);
            buffer.fillRect(0, 0, this.owner.getWidth(), this.owner.getHeight());
            this.drawTiles(buffer, col, row, this.owner.getTileColumns(), this.owner.getTileRows(),
                    col * this.tileWidth, row * this.tileHeight);
        }
        canvas.drawImage(this.owner.getImage(), this.bufferCol * this.tileWidth - this.x,
                this.bufferRow * this.tileHeight - this.y, 20);
    }

    // Draws count tiles from (col, row) with the layer pixel (left, top) at the surface's origin.
    private void drawTiles(Canvas canvas, int col, int row, int colCount, int rowCount, int left, int top) {
        int perRow = this.image.getWidth() / this.tileWidth;
        for (int r = Math.max(row, 0); r < this.rows && r < row + rowCount; ++r) {
            for (int c = Math.max(col, 0); c < this.cols && c < col + colCount; ++c) {
                int cell = this.tiles[r][c] - 1;
                if (cell >= 0) {
                    canvas.drawRegion(this.image, cell % perRow * this.tileWidth, cell / perRow * this.tileHeight,
                            this.tileWidth, this.tileHeight, 0, c * this.tileWidth - left, r * this.tileHeight - top, 20);
                }
            }
        }
    }
}
