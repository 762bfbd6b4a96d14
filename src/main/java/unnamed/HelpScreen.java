/*
 * A paged help screen. initialize builds a new TextRenderer for the current page, so each page
 * turn starts the text at its top. onKey changes the page and rebuilds the panel, and passes any
 * key it does not handle to the panel for scrolling.
 */
package unnamed;

// Pages of help text (strings 85-88): left/right turn pages, up/down scroll, fire goes on, soft keys/clear go back.
public final class HelpScreen extends Container implements Screen {

    private static final int FIRST = 85, PAGES = 4;

    private int page;
    private TextRenderer panel;

    public HelpScreen(int mode) {
        this.setFocused(true);
    }

    public final void initialize() {
        this.panel = new TextRenderer();
        // The panel starts a line height plus 12 px down and leaves the same margin at the bottom:
        // with a line height of 16, it starts at y 28 and is 240 - 56 = 184 px high.
        this.panel.setText(GameEngine.getString(FIRST + this.page), 10, TextRenderer.lineHeight + 12, 300,
                240 - (TextRenderer.lineHeight + 12 << 1));
        this.panel.setScrollStyle(0, new Long(0xF29400L), 4, 0, new Long(0xF29400L), 4);
    }

    public final void onKey(int key, int kind) {
        // Only kind 0 key events are acted on; all others are ignored, and the panel never sees
        // them.
        if (kind != 0) {
            return;
        }
        switch (key) {
        case 3:
        case '4':
            if (this.page > 0) {
                this.page--;
                initialize();
            }
            break;
        case 2:
        case 4:
        case '6':
            if (this.page < PAGES - 1) {
                this.page++;
                initialize();
            } else if (key == 2) {
                detach();
            }
            break;
        case 0:
        case 1:
        case 7:
            detach();
            break;
        default:
            this.panel.onKey(key, kind);
        }
    }

    public final void paint(Canvas canvas) {
        canvas.setColor(0x2A1508);
        canvas.fillRect(0, 0, 320, 240);
        canvas.setColor(0xF29400);
        canvas.drawRect(4, TextRenderer.lineHeight + 6, 311, 240 - (TextRenderer.lineHeight + 6 << 1));
        TextRenderer.drawText(canvas, GameEngine.getString(203), 160, 4, 0x99FF000000L, 1);
        this.panel.paint(canvas);
        // The page counter is shown from 1, so the first page reads 1/4.
        TextRenderer.drawText(canvas, (this.page + 1) + "/" + PAGES, 160, 240 - TextRenderer.lineHeight + 2, 0xFFFFFFL, 1);
        TextRenderer.drawText(canvas, GameEngine.getString(4), 320 - (TextRenderer.spacing << 1) - 8,
                240 - TextRenderer.lineHeight + 2, 0x99FF000000L, 0);
    }
}
