/*
 * Flashes the whole screen now and then: each paint counts the timer down and fills the screen
 * with the colour while it reads 2, 1 or 0. Once it drops below zero, the timer restarts at a
 * random span.
 */
package unnamed;

// Lightning: every frequence ticks or so the screen flashes the colour for three ticks.
public final class FlashEffect extends Container implements Screen {

    private int width;
    private int height;
    private int color = 0xFFFFFF;
    private int frequence = 60;
    private int timer = 60;

    public FlashEffect(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setFrequence(int frequence) {
        this.frequence = frequence;
        this.timer = frequence;
    }

    public final void paint(Canvas canvas) {
        if (--this.timer < 0) {
            // Example: frequence 60 gives a new wait of 30 to 89 paints.
            this.timer = (this.frequence >> 1) + Random.nextInt(this.frequence);
        } else if (this.timer < 3) {
            canvas.fillRect(0, 0, this.width, this.height, this.color, 20 + this.timer * 20);
        }
    }
}
