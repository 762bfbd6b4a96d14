/*
 * Measures, wraps and draws text in one small system font, where a backslash, 'c' and 12 hex
 * digits switch colours mid-string and take no width. An instance is a clipped, scrollable panel:
 * paint wraps the text once and caches the lines, draws each line with the colours the previous
 * line ended with, and adds a scroll bar when there are more lines than fit. setText, setPadding
 * and setScrollStyle drop the cached lines so the next paint wraps again; onKey does nothing
 * before the first paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

// Text drawing with colour codes "\c" + 12 hex digits (outline rgb, text rgb);
// an instance is a scrolling text panel.
public final class TextRenderer extends Container implements Screen {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = font.getHeight() + 2;
    // width of one wide character (soft key labels are placed by it)
    public static int spacing = font.charWidth('W');
    public static int clearColor = 0;

    private String text;
    private String[] lines;
    private int x, y, width, height, padX, padY, top;
    /**
     * Outline rgb sits in bits 24 to 47 and text rgb in the low 24 bits; the default is white text
     * with no outline.
     */
    private long colours = 0xFFFFFF;
    private int barColour = 0xFFFFFF, barWidth, thumbColour = 0xFFFFFF, thumbWidth;

    // Width of a text without its colour codes.
    private static int textWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            // A code needs all 12 digits, so index i+13 must exist; i += 13 plus the loop step
            // skips its 14 characters. A cut-off code is measured as plain text.
            if (s.charAt(i) == '\\' && i + 13 < s.length() && s.charAt(i + 1) == 'c') {
                i += 13;
            } else {
                w += font.charWidth(s.charAt(i));
            }
        }
        return w;
    }

    // Splits at '\n' and wraps to width (at a space when the line has one).
    public static String[] wrapText(String text, int width) {
        Vector out = new Vector(4, 4);
        int start = 0, w = 0, space = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                out.addElement(text.substring(start, i));
                start = i + 1;
                w = 0;
                space = -1;
                continue;
            }
            if (c == '\\' && i + 13 < text.length() && text.charAt(i + 1) == 'c') {
                i += 13;
                continue;
            }
            w += font.charWidth(c);
            // The test i > start keeps at least one character per line, so a character wider than
            // width still moves on. The break goes at the last space after start, which is
            // dropped, or else before the overflowing character; scanning then restarts from the
            // new start. Example: "hello world" overflowing inside "world" gives "hello" and
            // rescans from 'w'.
            if (w > width && i > start) {
                int end = space > start ? space : i;
                out.addElement(text.substring(start, end));
                start = space > start ? space + 1 : i;
                i = start - 1;
                w = 0;
                space = -1;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
        }
        // The tail always goes in, so empty text gives one empty line and a trailing '\n' gives a
        // final empty one.
        out.addElement(text.substring(start));
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    // colours: outline rgb << 24 | text rgb (outline 0: none); anchor 0 left, 1 centre, 2 right.
    // Returns the colours in force at the end, for the next line.
    public static long drawText(Canvas canvas, String s, int x, int y, long colours, int anchor) {
        if (s == null) {
            return colours;
        }
        if (anchor == 1) {
            x -= textWidth(s) >> 1;
        } else if (anchor == 2) {
            x -= textWidth(s);
        }
        canvas.setFont(font);
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            boolean code = i + 13 < s.length() && s.charAt(i) == '\\' && s.charAt(i + 1) == 'c';
            if (code || i == s.length()) {
                if (i > start) {
                    String part = s.substring(start, i);
                    int outline = (int) (colours >> 24) & 0xFFFFFF;
                    // A non-zero outline is drawn at the four one-pixel offsets underneath the
                    // text.
                    if (outline != 0) {
                        canvas.setColor(outline);
                        canvas.drawString(part, x - 1, y, 0);
                        canvas.drawString(part, x + 1, y, 0);
                        canvas.drawString(part, x, y - 1, 0);
                        canvas.drawString(part, x, y + 1, 0);
                    }
                    canvas.setColor((int) colours & 0xFFFFFF);
                    canvas.drawString(part, x, y, 0);
                    x += font.stringWidth(part);
                }
                if (code) {
                    // Example: \c000000FFFFFF sets no outline and white text; the colours last to
                    // the end of the string or to the next code.
                    colours = Long.parseLong(s.substring(i + 2, i + 14), 16);
                    i += 13;
                    start = i + 1;
                }
            }
        }
        return colours;
    }

    public final void setText(String text, int x, int y, int w, int h) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.lines = null;
        this.top = 0;
    }

    // Inner margins and the starting colours of the text.
    public final void setPadding(int padX, int padY, long colours) {
        this.padX = padX;
        this.padY = padY;
        this.colours = colours;
        this.lines = null;
    }

    // Scroll bar: track (style, colour, width) and thumb (style, colour, width); both drawn as plain bars.
    public final void setScrollStyle(int barStyle, Object barColour, int barWidth, int thumbStyle, Object thumbColour, int thumbWidth) {
        this.barColour = (int) Convert.toLong(barColour).longValue();
        this.barWidth = barWidth;
        this.thumbColour = (int) Convert.toLong(thumbColour).longValue();
        this.thumbWidth = thumbWidth;
        this.lines = null;
    }

    private int visibleLines() {
        // Counts the rows between the vertical paddings. Example: height 100, padY 4 and
        // lineHeight 14 give 6.
        return (this.height - (this.padY << 1)) / lineHeight;
    }

    // Up/down scroll a line.
    public final void onKey(int key, int kind) {
        if (kind != 0 || this.lines == null) {
            return;
        }
        if (key == 5 || key == '2') {
            if (this.top > 0) {
                this.top--;
            }
        } else if (key == 6 || key == '8') {
            // top stops where the last line sits on the last visible row; 10 lines with 6 visible
            // allow top 0 to 4.
            if (this.top < this.lines.length - visibleLines()) {
                this.top++;
            }
        }
    }

    public final void paint(Canvas canvas) {
        if (this.lines == null) {
            // The wrap width leaves out both side paddings, the wider of track and thumb, and 2
            // px.
            this.lines = wrapText(this.text, this.width - (this.padX << 1) - Math.max(this.barWidth, this.thumbWidth) - 2);
        }
        canvas.setClip(this.x, this.y, this.width, this.height);
        long c = this.colours;
        for (int i = 0; i < this.lines.length; i++) {
            // Lines above top get negative offsets and fall outside the clip; c carries colour
            // codes across line breaks.
            c = drawText(canvas, this.lines[i], this.x + this.padX, this.y + this.padY + (i - this.top) * lineHeight, c, 0);
        }
        canvas.resetClip();
        int shown = visibleLines();
        if (this.lines.length > shown) {
            int bx = this.x + this.width - Math.max(this.barWidth, this.thumbWidth);
            canvas.setColor(this.barColour);
            canvas.drawRect(bx, this.y, this.barWidth, this.height);
            canvas.setColor(this.thumbColour);
            // Thumb start and length are top and shown as fractions of all lines. Example: height
            // 100, 10 lines, 6 shown and top 4 give y+40 and length 60, reaching the bottom.
            canvas.fillRect(bx, this.y + this.height * this.top / this.lines.length, this.thumbWidth,
                    this.height * shown / this.lines.length);
        }
    }
}
