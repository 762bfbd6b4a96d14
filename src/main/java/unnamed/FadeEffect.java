/*
 * An overlay screen that counts ticks in update and picks its fill in paint from kind and tick. A
 * kind 21 or 22 effect needs configure called first to set its band and phase lengths; otherwise
 * all three lengths are zero and it detaches on its first update.
 */
package unnamed;

// 19 fades in from black, 20 fades out to black; 21/22 tint the band startY..endY
// bright, then dark, then shaded for the configured ticks. Each plays once and detaches.
public final class FadeEffect extends Container implements Screen {

    private static final int STEPS = 8;

    private byte kind;
    private int tick;
    private int startY;
    private int endY;
    private int bright;
    private int dark;
    private int shade;

    public FadeEffect(byte kind) {
        this.kind = kind;
    }

    public final void configure(int startY, int endY, int bright, int dark, int shade) {
        this.startY = startY;
        this.endY = endY;
        this.bright = bright;
        this.dark = dark;
        this.shade = shade;
    }

    public final void update() {
        // The tick is raised before the test, so kinds 19 and 20 paint ticks 0 to 8 and detach
        // when the tick reaches 9.
        if (++this.tick > (this.kind < 21 ? STEPS : this.bright + this.dark + this.shade)) {
            this.detach();
        }
    }

    public final void paint(Canvas canvas) {
        if (this.kind == 19) {
            // Opacity falls from 100 at tick 0 to 50 at tick 4 and 0 at tick 8.
            canvas.fillRect(0, 0, 320, 240, 0, 100 - this.tick * 100 / STEPS);
        } else if (this.kind == 20) {
            canvas.fillRect(0, 0, 320, 240, 0, this.tick * 100 / STEPS);
        } else if (this.tick <= this.bright) {
            // The phases add up: with bright 3, dark 2 and shade 4, ticks 1 to 3 are white, 4 and
            // 5 dark, 6 to 9 shaded, and update detaches at tick 10.
            canvas.fillRect(0, this.startY, 320, this.endY - this.startY, 0xFFFFFF, 50);
        } else if (this.tick <= this.bright + this.dark) {
            canvas.fillRect(0, this.startY, 320, this.endY - this.startY, 0, 60);
        } else {
            canvas.fillRect(0, this.startY, 320, this.endY - this.startY, 0, 30);
        }
    }
}
