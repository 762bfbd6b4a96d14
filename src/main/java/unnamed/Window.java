/*
 * Paints a filled panel with an orange border and its wrapped text, then updates and paints any
 * pop-ups attached to it.
 */
package unnamed;

import java.util.Vector;

// A framed panel added by game.addComponent: win_type 0 opaque, other values translucent;
// win is its text, align 0 left, 1 centre, 2 right.
public final class Window extends Container implements Screen {

    private int x;
    private int y;
    private int width;
    private int height;
    private int winType;
    private int align;
    private String[] lines;

    public Window(int x, int y, int width, int height, int winType, Object win, int id, int align) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.winType = winType;
        this.align = align;
        if (win != null) {
            // Wrapping at width minus 8 leaves the 4-pixel margin used on each side when drawing.
            this.lines = TextRenderer.wrapText(Convert.toText(win), width - 8);
        }
    }

    public final void paint(Canvas canvas) {
        if (this.winType == 0) {
            canvas.setColor(0x2A1508);
            canvas.fillRect(this.x, this.y, this.width, this.height);
        } else {
            canvas.fillRect(this.x, this.y, this.width, this.height, 0, 50);
        }
        canvas.setColor(0xF29400);
        // Subtracting 1 keeps the border inside the filled area.
        canvas.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        int left = this.x + 4;
        if (this.align == 1) {
            left = this.x + (this.width >> 1);
        } else if (this.align == 2) {
            left = this.x + this.width - 4;
        }
        // Each drawText result is passed into the next call, so the colour state carries across
        // wrapped lines, starting from white.
        long colours = 0xFFFFFFL;
        for (int i = 0; this.lines != null && i < this.lines.length; i++) {
            colours = TextRenderer.drawText(canvas, this.lines[i], left, this.y + 4 + i * TextRenderer.lineHeight, colours, this.align);
        }
        // Its pop-ups (game.setWinEffect, game.tip): the engine runs only those pushed from it down.
        Vector popups = getModals();
        // Pop-ups are updated from last to first, then painted from first to last, so later ones
        // are drawn on top.
        for (int i = popups == null ? -1 : popups.size() - 1; i >= 0; i--) {
            ((Screen) popups.elementAt(i)).update();
        }
        for (int i = 0; popups != null && i < popups.size(); i++) {
            ((Screen) popups.elementAt(i)).paint(canvas);
        }
    }
}
