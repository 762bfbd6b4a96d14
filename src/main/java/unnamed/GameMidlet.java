package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The start: shows the game canvas full screen and runs the game loop (about 16 ticks a second).
public final class GameMidlet extends MIDlet implements Runnable {

    private GameView view;
    private Camera camera;
    private Thread loop;
    private boolean destroyed;

    protected void startApp() {
        if (this.view == null) {
            this.view = new GameView();
            this.view.setFullScreenMode(true);
            this.camera = new Camera(this, this.view);
            GameEngine.getInstance().setHost(this.camera);
            GameEngine.getInstance().initialize();
        }
        Display.getDisplay(this).setCurrent(this.view);
        if (this.loop == null) {
            this.loop = new Thread(this);
            this.loop.start();
        }
    }

    protected void pauseApp() {
        // Clearing loop makes run() leave its while loop. The next startApp then sees null and
        // starts a fresh thread.
        this.loop = null;
    }

    // The host ends the MIDlet (GameEngine.exitApp's notifyDestroyed does not come here: see --quit in pom.xml).
    protected void destroyApp(boolean unconditional) {
        // This stops the loop thread the same way pauseApp does.
        this.loop = null;
        SoundManager sound = GameEngine.getInstance().getSoundManager();
        if (sound != null) {
            sound.stopAll(true);
        }
        // The flag makes notifyDestroyed run at most once, however often the host calls here.
        if (!this.destroyed) {
            this.destroyed = true;
            this.notifyDestroyed();
        }
    }

    // Each tick: keys to the top screen, update, camera, paint. Ticks wait while a Form or another screen is shown.
    public void run() {
        // A thread keeps looping only while it is still the current loop. A replaced or cleared
        // thread finishes its current tick and then ends.
        while (this.loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            // A tick is skipped while another Displayable is current, but the timing and sleep
            // below still run.
            if (this.view.isShown()) {
                try {
                    this.tick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The frame budget is 60 ms. A 45 ms tick sleeps 15 ms; an over-budget tick still
            // sleeps 1 ms so other threads get to run.
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private void tick() {
        sendKeys(this.view.keys);
        GameEngine.getInstance().update();
        this.camera.update();
        this.view.repaint();
        this.view.serviceRepaints();
    }

    // The keys queued since the last tick, to the top screen.
    static void sendKeys(KeyQueue keys) {
        GameEngine engine = GameEngine.getInstance();
        char key;
        do {
            int kind;
            // poll and getLastKind are taken in one block on the queue, so no other code locking
            // keys can run between them.
            synchronized (keys) {
                key = keys.poll();
                kind = keys.getLastKind();
            }
            if (key != '\uffff') {
                engine.handleKey(key, kind);
            }
        } while (key != '\uffff');
    }

    // The lcdui canvas: keys go to the KeyQueue, paint goes through the project's Canvas.
    private static final class GameView extends javax.microedition.lcdui.Canvas {

        final KeyQueue keys = new KeyQueue();
        private final unnamed.Canvas canvas = new unnamed.Canvas();

        protected void keyPressed(int keyCode) {
            this.keys.pressKey(keyCode);
        }

        protected void keyReleased(int keyCode) {
            this.keys.releaseKey(keyCode);
        }

        protected void paint(Graphics g) {
            // The whole canvas is cleared to black first, so any area the engine does not paint
            // shows black.
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            try {
                // The Graphics passed in is set anew on each paint, before the engine draws.
                this.canvas.setGraphics(g);
                GameEngine.getInstance().paint(this.canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
