/*
 * Wraps the lcdui Graphics handed over by setGraphics; that call must come before any drawing,
 * because every call goes through g. The alpha fill builds an ARGB image in a reused buffer. The
 * gradient draws one line per row with a linearly mixed colour. resetClip restores the full
 * surface size.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The drawing surface every paint(Canvas) gets: lcdui Graphics plus alpha fill, gradient and clip reset.
public class Canvas {
    private Graphics g;
    /**
     * The buffer only ever grows and is reused by later alpha fills; it starts empty, so the first
     * fill allocates it.
     */
    private int[] argb = new int[0];
    // Size of the surface, used by resetClip (the screen unless a BufferRenderer says otherwise).
    int width = 320;
    int height = 240;

    public final void setGraphics(Graphics g) {
        this.g = g;
    }

    public final void setColor(int rgb) {
        this.g.setColor(rgb);
    }

    public final void setFont(Font font) {
        this.g.setFont(font);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        this.g.drawImage(image, x, y, anchor);
    }

    public final void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        this.g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    public final void fillRect(int x, int y, int w, int h) {
        this.g.fillRect(x, y, w, h);
    }

    // Fills with rgb at alphaPercent (0..100) opacity: MIDP has no alpha fill, so draw an ARGB image.
    public final void fillRect(int x, int y, int w, int h, int rgb, int alphaPercent) {
        if (this.argb.length < w * h) {
            this.argb = new int[w * h];
        }
        // The percentage scales to a byte in the top eight bits: 75 gives 75 * 255 / 100 = 191.
        // The colour is masked to 24 bits so it cannot disturb the alpha.
        int pixel = (alphaPercent * 255 / 100) << 24 | rgb & 0xFFFFFF;
        for (int i = 0; i < w * h; ++i) {
            this.argb[i] = pixel;
        }
        // Anchor 20 is Graphics.TOP | LEFT. The image reads only the first w * h entries, so a
        // larger leftover buffer does no harm.
        this.g.drawImage(Image.createRGBImage(this.argb, w, h, true), x, y, 20);
    }

    // Vertical gradient, fromRgb on the top line to toRgb on the bottom line.
    public final void fillGradient(int x, int y, int w, int h, int fromRgb, int toRgb) {
        // With h - 1 as the divisor, the bottom line gets exactly toRgb: for h = 3, the lines get
        // from, the midpoint and to. The max avoids a division by zero when h is 1, and that
        // single line gets fromRgb.
        int last = Math.max(h - 1, 1);
        for (int i = 0; i < h; ++i) {
            // Each channel is mixed on its own, and integer division truncates toward zero.
            int r = (fromRgb >> 16 & 0xFF) + ((toRgb >> 16 & 0xFF) - (fromRgb >> 16 & 0xFF)) * i / last;
            int gr = (fromRgb >> 8 & 0xFF) + ((toRgb >> 8 & 0xFF) - (fromRgb >> 8 & 0xFF)) * i / last;
            int b = (fromRgb & 0xFF) + ((toRgb & 0xFF) - (fromRgb & 0xFF)) * i / last;
            this.g.setColor(r << 16 | gr << 8 | b);
            this.g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    public final void drawRect(int x, int y, int w, int h) {
        this.g.drawRect(x, y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.g.drawLine(x1, y1, x2, y2);
    }

    public final void drawString(String text, int x, int y, int anchor) {
        this.g.drawString(text, x, y, anchor);
    }

    public final void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        this.g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    public final void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        this.g.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        this.g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public final void setClip(int x, int y, int w, int h) {
        this.g.setClip(x, y, w, h);
    }

    public final void resetClip() {
        this.g.setClip(0, 0, this.width, this.height);
    }
}
