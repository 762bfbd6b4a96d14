package unnamed;

// Scene animation: count sprites of an .xani scattered over the screen, each playing one of
// the given actions and drifting down (or up when up is true), wrapping around the screen.
public final class AnimationEffect extends Container implements Screen {

    private MapData animation;
    private boolean up;
    private int[] posX;
    private int[] posY;
    private int[] action;
    private int[] state;

    public AnimationEffect(String file, int count, byte[] actions, boolean up) {
        this.animation = MapData.load(file);
        this.up = up;
        this.posX = new int[count];
        this.posY = new int[count];
        this.action = new int[count];
        this.state = new int[count];
        // Sprite i plays actions[i % actions.length], e.g. 5 sprites with 3 actions give
        // 0,1,2,0,1.
        for (int i = 0; i < count; i++) {
            this.posX[i] = Random.nextInt(320);
            this.posY[i] = Random.nextInt(240);
            this.action[i] = actions[i % actions.length];
            this.state[i] = this.animation.firstFrame(this.action[i], 0);
        }
    }

    public final void paint(Canvas canvas) {
        for (int i = 0; i < this.state.length; i++) {
            this.animation.drawGroup(canvas, this.posX[i], this.posY[i], this.action[i], this.state[i], 0, false);
            this.state[i] = this.animation.nextFrame(this.action[i], this.state[i]);
            // Adding 239 mod 240 moves up 1 px without going negative; both directions wrap within
            // 0..239.
            this.posY[i] = (this.posY[i] + (this.up ? 239 : 1)) % 240;
        }
    }

    public final void onExit() {
        this.animation.release();
    }
}
