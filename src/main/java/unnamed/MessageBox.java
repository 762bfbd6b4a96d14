/*
 * Lays out a box centred horizontally on the 320-px screen and wraps its text to the inner width.
 * It closes through answer, which detaches the box, forwards event 1 with the result and button
 * packed together, then tells any owning Monster whether OK was chosen. A box without labels
 * closes on its 50th update call or on the first key press.
 */
package unnamed;

// A box of text with optional OK/Cancel labels. Fire or left soft = OK (button 0), right soft = Cancel (button 1).
// A box with neither label closes on any key or by itself after a while (button 1).
public final class MessageBox extends Container implements Screen {

    private int x;
    private int y;
    private int width;
    private int height;
    private String[] lines;
    private String ok;
    private String cancel;
    private int color;
    private int result;
    private int timer;
    private Monster owner;

    public MessageBox(int x, int y, String text, String ok, String cancel, int color) {
        this.x = x;
        this.y = y;
        // The margins on both sides are equal: x=20 gives a 280-px box.
        this.width = 320 - (x << 1);
        // This leaves 6 px of padding on each side, matching the x + 6 text offsets in paint.
        this.lines = TextRenderer.wrapText(text, this.width - 12);
        this.ok = ok;
        this.cancel = cancel;
        this.color = color;
        int rows = this.lines.length;
        if (ok != null || cancel != null) {
            // One extra row holds the button labels below the text.
            rows++;
        }
        this.height = rows * TextRenderer.lineHeight + 8;
    }

    public final void setOwner(Monster owner) {
        this.owner = owner;
    }

    // Sent back in the high 16 bits of the answer.
    public final void setResult(int result) {
        this.result = result;
    }

    private void answer(int button) {
        // The box is detached before anyone is notified of the answer.
        this.detach();
        // For example, result 3 with Cancel gives 3<<16|1 = 0x30001.
        this.forwardEvent(1, this, new Integer(this.result << 16 | button));
        if (this.owner != null) {
            this.owner.runDialog(button == 0);
        }
    }

    public final void update() {
        // The pre-increment makes the 50th update the one that closes the box.
        if (this.ok == null && this.cancel == null && ++this.timer == 50) {
            this.answer(1);
        }
    }

    public final void onKey(int key, int kind) {
        if (kind != 0) {
            return;
        }
        if (this.ok == null && this.cancel == null) {
            this.answer(1);
        } else if ((key == 0 || key == 2) && this.ok != null) {
            this.answer(0);
        } else if ((key == 1 || key == 2) && this.cancel != null) {
            this.answer(1);
        }
    }

    public final void paint(Canvas canvas) {
        canvas.fillRect(this.x, this.y, this.width, this.height, 0, 75);
        canvas.setColor(this.color);
        canvas.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        int top = this.y + 4;
        long colours = 0xFFFFFFL;
        for (int i = 0; i < this.lines.length; i++) {
            // The long returned by drawText is fed into the next line's call, starting from white.
            colours = TextRenderer.drawText(canvas, this.lines[i], this.x + 6, top, colours, 0);
            top += TextRenderer.lineHeight;
        }
        TextRenderer.drawText(canvas, this.ok, this.x + 6, top, this.color, 0);
        // Cancel is drawn from the inner right edge with anchor 2, while OK is drawn from the
        // inner left with anchor 0.
        TextRenderer.drawText(canvas, this.cancel, this.x + this.width - 6, top, this.color, 2);
    }
}
