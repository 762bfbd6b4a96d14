/*
 * Runs a short camera shake as one shared modal screen. A start call records the next screen and
 * the step count, saves the camera's position, lock and target, then pushes the screen onto the
 * engine. Each paint nudges the camera by 2 pixels, one way and then the other, until the steps
 * run out. It then restores the saved camera state and detaches. While it runs, isBlocking reports
 * every actor except the recorded next screen as blocked.
 */
package unnamed;

public final class FadeTransition extends Container implements Screen {

    private int savedX;
    private int savedY;
    private Actor savedScreen;
    private Actor nextScreen;
    private boolean savedFlag;
    private int steps;
    private int kind; // * 0 = swipe, 1 = fade
    private boolean transitioning = false;
    private static final FadeTransition instance = new FadeTransition();

    public static void startFade(Actor destinationScreen) {
        instance.setVisible(false);
        instance.steps = 6;
        instance.kind = 1;
        instance.transitioning = false;
        instance.nextScreen = destinationScreen;
        instance.begin();
    }

    public static void startWipe(Actor destinationScreen, int direction, int duration) {
        instance.setVisible(false);
        instance.steps = duration;
        instance.kind = 0;
        instance.transitioning = false;
        instance.nextScreen = destinationScreen;
        instance.begin();
    }

    private void begin() {
        GameEngine instance;
        // If the screen is already modal, the camera state saved by the running transition is
        // kept, and only the steps and next screen are reset.
        if (!(instance = GameEngine.getInstance()).isModal(this)) {
            Camera camera;
            this.savedX = (camera = instance.getCamera()).getX();
            this.savedY = camera.getY();
            this.savedFlag = camera.isLocked();
            this.savedScreen = camera.getTarget();
            camera.setTarget(null);
            camera.setLocked(true);
            instance.pushModal(this);
        }
    }

    public static boolean isBlocking(Actor actor) {
        // transitioning becomes true only after the first shaking paint and false again on the
        // restoring one.
        return instance.transitioning && instance.nextScreen != actor;
    }

    public final void onKey(int key, int kind) {
        GameEngine instance;
        LevelScreen levelScreen = (instance = GameEngine.getInstance()).getLevelScreen();
        Fighter saveData = instance.getPlayer();
        if ((levelScreen.getInputMode() == 2) || saveData == null) {
            return;
        }
        saveData.handleAction(key, kind);
    }

    public final void paint(Canvas canvas) {
        Camera camera = GameEngine.getInstance().getCamera();

        // With 6 steps, six paints shake the camera and the seventh restores it.
        if (steps <= 0) {
            camera.setPosition(this.savedX, this.savedY);

            camera.setLocked(this.savedFlag);
            camera.setTarget(this.savedScreen);

            this.steps = 0;
            this.transitioning = false;
            this.detach();
            return;
        }

        --this.steps;
        int shakeX;
        int shakeY;
        // Odd remaining steps shift the camera by +2 and even ones by -2, so it alternates each
        // frame.
        if (this.steps % 2 == 0) {
            shakeX = this.savedX - 2;
            shakeY = this.savedY - 2;
        } else {
            shakeX = this.savedX + 2;
            shakeY = this.savedY + 2;
        }

        if (this.kind == 1) {
            camera.setPosition(shakeX, shakeY);
        } else {
            // kind 0 shakes only vertically.
            camera.setPosition(this.savedX, shakeY);
        }

        this.transitioning = true;
    }

}
