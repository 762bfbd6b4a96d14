/*
 * Paints a title screen: it clears 320x240 in TextRenderer.clearColor, draws the background image
 * at the top-left, then centres the text at x 160, y 40. setTitle fills these from a Lua table.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// The title picture under the main menu; its layout comes from Lua gameTitle(): {bg=, text=, color=}.
public final class TitleScreen extends Container implements Screen {

    private Image background;
    private String text;
    private long color = 0xFFFFFF;

    public TitleScreen() {
        this.setFocused(true);
    }

    public final void setTitle(Table title) {
        if (title == null) {
            return;
        }
        // A missing bg or color keeps what was set before, but a missing text becomes null, and
        // drawText then draws nothing.
        if (title.get("bg") != null) {
            this.background = ResourceLoader.loadImage(Convert.toText(title.get("bg")));
        }
        this.text = Convert.toText(title.get("text"));
        if (title.get("color") != null) {
            this.color = Convert.toLong(title.get("color")).longValue();
        }
    }

    public final void paint(Canvas canvas) {
        canvas.setColor(TextRenderer.clearColor);
        canvas.fillRect(0, 0, 320, 240);
        if (this.background != null) {
            canvas.drawImage(this.background, 0, 0, 0);
        }
        TextRenderer.drawText(canvas, this.text, 160, 40, this.color, 1);
    }
}
