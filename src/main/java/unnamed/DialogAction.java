package unnamed;

// Shows the pages of a dialog table (t[1..n] strings, one page each); fire turns the page.
// After the last page it detaches and, with an owner, carries the owner's interaction on.
public final class DialogAction extends Container implements Screen {

    private Table pages;
    private int page = 1;
    private String[] lines;
    private Monster owner;

    public DialogAction(Table pages) {
        this.pages = pages;
        // Pages are 1-based. 292 px is the 304 px box less 6 px on each side.
        this.lines = TextRenderer.wrapText(Convert.toText(pages.rawGetIndex(1)), 292);
    }

    public final void setOwner(Monster owner) {
        this.owner = owner;
    }

    public final void onKey(int key, int kind) {
        // Only a press (kind 0) of fire (key 2) turns the page.
        if (kind != 0 || key != 2) {
            return;
        }
        if (++this.page <= this.pages.size()) {
            this.lines = TextRenderer.wrapText(Convert.toText(this.pages.rawGetIndex(this.page)), 292);
            return;
        }
        // Detached before the owner continues.
        this.detach();
        if (this.owner != null) {
            this.owner.runDialog(true);
        }
    }

    public final void paint(Canvas canvas) {
        int height = this.lines.length * TextRenderer.lineHeight + 8;
        // The box's bottom stays at 232 and it grows upward with the line count.
        int top = 232 - height;
        canvas.fillRect(8, top, 304, height, 0, 75);
        canvas.setColor(0x4CD3F5);
        canvas.drawRect(8, top, 303, height - 1);
        long colours = 0xFFFFFFL;
        for (int i = 0; i < this.lines.length; i++) {
            // drawText returns the colour state carried into the next line.
            colours = TextRenderer.drawText(canvas, this.lines[i], 14, top + 4 + i * TextRenderer.lineHeight, colours, 0);
        }
    }
}
