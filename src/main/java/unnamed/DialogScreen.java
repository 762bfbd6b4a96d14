/*
 * Wraps string 211 to 220 px in initialize(), which must run before paint. Only key events of kind
 * 0 count: keys 0 and 2 quit through exitApp, and keys 1 and 7 detach. The mode argument is
 * ignored.
 */
package unnamed;

// The exit question of the main menu (mode 0, the only one): OK quits the application, Cancel goes back.
public final class DialogScreen extends Container implements Screen {

    private String[] lines;

    public DialogScreen(int mode) {
    }

    public final void initialize() {
        this.lines = TextRenderer.wrapText(GameEngine.getString(211), 220);
    }

    public final void onKey(int key, int kind) {
        if (kind != 0) {
            return;
        }
        if (key == 0 || key == 2) {
            GameEngine.getInstance().exitApp();
        } else if (key == 1 || key == 7) {
            detach();
        }
    }

    public final void paint(Canvas canvas) {
        // Wrapped lines plus two more line heights (room for the button row) plus 12 px; the box
        // is centred on y 120.
        int h = (this.lines.length + 2) * TextRenderer.lineHeight + 12;
        int y = 120 - (h >> 1);
        canvas.setColor(0x2A1508);
        canvas.fillRect(40, y, 240, h);
        canvas.setColor(0xF29400);
        canvas.drawRect(40, y, 240, h);
        // Each drawText call returns a colour that is passed on to the next line.
        long c = 0xFFFFFF;
        for (int i = 0; i < this.lines.length; i++) {
            c = TextRenderer.drawText(canvas, this.lines[i], 160, y + 6 + i * TextRenderer.lineHeight, c, 1);
        }
        // The button row sits one line height plus 4 px above the bottom of the box.
        y += h - TextRenderer.lineHeight - 4;
        TextRenderer.drawText(canvas, GameEngine.getString(2), 48, y, 0xFFCC00L, 0);
        TextRenderer.drawText(canvas, GameEngine.getString(3), 272, y, 0xFFCC00L, 2);
    }
}
