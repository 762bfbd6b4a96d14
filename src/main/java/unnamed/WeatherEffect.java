/*
 * Animates rain as short slanted lines: setFrequence scatters the drops over the width by height
 * area, and each paint call moves every drop one step and draws it, so the rain advances once per
 * paint.
 */
package unnamed;

// Rain: frequence drops falling across the screen, slanted by the wind.
public final class WeatherEffect extends Container implements Screen {

    private int width;
    private int height;
    private int wind;
    private int color = 0xAABBFF;
    private int[] dropX;
    private int[] dropY;

    public WeatherEffect(int width, int height) {
        this.width = width;
        this.height = height;
        // Width and height must be set before this call, because it uses them to place the drops.
        this.setFrequence(48);
    }

    public final void setWind(int wind) {
        this.wind = wind;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    // The number of drops.
    public final void setFrequence(int count) {
        this.dropX = new int[count];
        this.dropY = new int[count];
        for (int i = 0; i < count; i++) {
            this.dropX[i] = Random.nextInt(this.width);
            this.dropY[i] = Random.nextInt(this.height);
        }
    }

    public final void paint(Canvas canvas) {
        canvas.setColor(this.color);
        for (int i = 0; i < this.dropX.length; i++) {
            // Adding width before the modulo keeps x non-negative when the wind is negative: with
            // width 240, x 2 and wind -5, the result is (2 - 5 + 240) % 240 = 237.
            this.dropX[i] = (this.dropX[i] + this.wind + this.width) % this.width;
            this.dropY[i] += 10;
            if (this.dropY[i] > this.height) {
                this.dropY[i] = 0;
            }
            // The tail sits 8 pixels up and one wind step back, so the streak leans along the
            // drift.
            canvas.drawLine(this.dropX[i], this.dropY[i], this.dropX[i] - this.wind, this.dropY[i] - 8);
        }
    }
}
