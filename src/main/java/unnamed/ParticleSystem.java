/*
 * Draws a snowfall over a fixed 320 by 240 view. The flakes live in a field a quarter larger on
 * each axis and centered on the view. Each paint moves every flake and draws those inside the
 * view. The field size is handed to Snowflake as static wrap bounds that all flakes share.
 */
package unnamed;

public final class ParticleSystem extends Container
implements Screen {

    private int width;
    private int height;

    private int maxWidth;
    private int maxHeight;

    private int offsetX;
    private int offsetY;

    private Snowflake[] flakes;
    private int color;

    private int flakeCursor;
    private int counter;

    public ParticleSystem(int width, int height) {
        // Both arguments are overwritten with 320 and 240 before use, so the field is 400 by 300
        // and the offsets are 40 and 30.
        this.width = (width = 320);
        this.height = (height = 240);

        this.maxWidth = width + (width >> 2);
        this.maxHeight = height + (height >> 2);

        this.offsetX = this.maxWidth - width >> 1;
        this.offsetY = this.maxHeight - height >> 1;

        this.color = 16777215;

        Snowflake[] flakes = new Snowflake[96];
        int index = 0;

        // Splits the field into a 4 by 4 grid of 100 by 75 cells and places 6 flakes in each, 96
        // in all, so the starting spread is even.
        int regionW = this.maxWidth / 4;
        int regionH = this.maxHeight / 4;

        int y0 = 0;
        for (int gy = 0; gy < 4; gy++) {
            int x0 = 0;
            for (int gx = 0; gx < 4; gx++) {
                for (int i = 0; i < 6; i++) {
                    int px = x0 + Random.nextInt(regionW);
                    int py = y0 + Random.nextInt(regionH);

                    flakes[index++] = new Snowflake(px, py);
                }
                x0 += regionW;
            }
            y0 += regionH;
        }

        this.flakes = flakes;
        // The bounds are static, so the latest ParticleSystem built sets them for every flake.
        Snowflake.setBounds(this.maxWidth, this.maxHeight);
    }

    public final void setFlakeCount(int count) {
        if (count <= 0)
            return;

        int currentCount = this.flakes.length;

        if (count == currentCount)
            return;

        Snowflake[] newFlakes = new Snowflake[count];

        // Shrinking keeps the first count flakes, and the add loop is skipped because toAdd is
        // negative; growing keeps all flakes and scatters new ones anywhere in the field.
        int copyCount = Math.min(count, currentCount);
        System.arraycopy(this.flakes, 0, newFlakes, 0, copyCount);

        int toAdd = count - currentCount;

        for (int i = 0; i < toAdd; i++) {
            int x = Random.nextInt(this.maxWidth);
            int y = Random.nextInt(this.maxHeight);

            newFlakes[currentCount + i] = new Snowflake(x, y);
        }

        this.flakes = null;
        this.flakes = newFlakes;

    }

    public final void paint(Canvas canvas) {
        int i;

        canvas.setColor(this.color);

        Snowflake[] flakes = this.flakes;
        int left = this.offsetX;
        int top = this.offsetY;
        int viewWidth = this.width;
        int viewHeight = this.height;
        int count = flakes.length;

        for (i = 0; i < count; i++) {
            // A zero target leaves only the downward drift acting on each flake.
            flakes[i].update(0, 0);
            flakes[i].draw(canvas, left, top, viewWidth, viewHeight);
        }

        this.flakeCursor = (this.counter = 0);
    }

    public final void setColor(int color) {
        this.color = color;
    }

}
