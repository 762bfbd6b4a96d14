/*
 * Animates a fixed pool of embers. Each paint ages every spark and respawns a dead one at a random
 * x in the bottom quarter, with a life of 10 to 39 paints. It then drifts the spark by -1, 0 or 1
 * px, lifts it 2 px and draws a 2x2 square.
 */
package unnamed;

// Sparks: frequence embers rising from the lower part of the screen, each for a short life.
public final class SparkEffect extends Container implements Screen {

    private int width;
    private int height;
    private int color = 0xFFCC33;
    private int[] sparkX;
    private int[] sparkY;
    private int[] life;

    public SparkEffect(int width, int height) {
        this.width = width;
        this.height = height;
        // Lives start at 0, so the first paint spawns all 24 sparks.
        this.setFrequence(24);
    }

    public final void setColor(int color) {
        this.color = color;
    }

    // The number of sparks.
    public final void setFrequence(int count) {
        // Fresh arrays put every life back to 0, so every spark respawns on the next paint.
        this.sparkX = new int[count];
        this.sparkY = new int[count];
        this.life = new int[count];
    }

    public final void paint(Canvas canvas) {
        canvas.setColor(this.color);
        for (int i = 0; i < this.life.length; i++) {
            if (--this.life[i] <= 0) {
                this.sparkX[i] = Random.nextInt(this.width);
                this.sparkY[i] = this.height - Random.nextInt(this.height >> 2);
                this.life[i] = 10 + Random.nextInt(30);
            }
            this.sparkX[i] += Random.nextInt(3) - 1;
            this.sparkY[i] -= 2;
            canvas.fillRect(this.sparkX[i], this.sparkY[i], 2, 2);
        }
    }
}
