/*
 * Singleton that owns the game's screen stack and its shared state. initialize runs the script
 * chunks through vm, loads the string table, and pushes a title screen with the main menu on top
 * of it. Screens are added with pushModal, and event 0 sent to forwardEvent rebuilds a flat list
 * of them. paint and update walk forward through that list, starting at paintStart and
 * updateStart. State, progress, player, camera and the sound flag are kept here for other code to
 * reach through getInstance. Saves go to one record holding a progress byte followed by the
 * fighter's own data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class GameEngine extends Container implements Screen {
    /**
     * Created eagerly with the class, and the private constructor leaves every field unset until
     * initialize runs.
     */
    private static GameEngine instance = new GameEngine();
    private int state;
    private LevelScreen levelScreen;
    private SoundManager soundManager;
    private boolean soundEnabled;
    private Vm vm;
    private Fighter fighter;
    /**
     * Flat, ordered copy of the screen tree, rebuilt only when forwardEvent gets event 0.
     */
    private Vector screens;
    /**
     * Index in screens where update begins, set by registerScreen to the last visible screen.
     */
    private int updateStart;
    private int progress;
    private Screen activeScreen;
    private Camera host;
    /**
     * Counts update calls across the whole program and is never reset.
     */
    private static int frameCount = 0;
    /**
     * Index in screens where paint begins, set by registerScreen to the last focused screen.
     */
    private int paintStart;
    private static Table stringTable;

    private GameEngine() {
    }

    public final void initialize() {
        this.screens = new Vector(2, 2);
        this.soundManager = new SoundManager();
        this.vm = new Vm(System.out, (byte) 0);
        GameCommand.register(this.vm);
        // Order matters here: GameCommand is registered on the vm before any chunk runs, and
        // global.luac and GameUI.luac run before string.luac and before the gameTitle global is
        // looked up.
        this.vm.call(Vm.loadChunk("global.luac", this.vm.getGlobals()), null, null, null);
        this.vm.call(Vm.loadChunk("GameUI.luac", this.vm.getGlobals()), null, null, null);
        // string.luac must return a Table, which getString later reads by index.
        stringTable = (Table) this.vm.call(Vm.loadChunk("string.luac", this.vm.getGlobals()), null, null, null);
        this.state = 0;
        TitleScreen title = new TitleScreen();
        // The gameTitle global is called with the title screen as its first argument and must
        // return a Table.
        title.setTitle((Table) this.vm.call((Callable) this.vm.getGlobals().get("gameTitle"), title, null, null));
        this.pushModal(title);
        // The main menu in mode 0 is pushed after the title, so it sits above the title in the
        // stack.
        this.showMenu(0);
    }

    public final Screen getActiveScreen() {
        return this.activeScreen;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final int getState() {
        return this.state;
    }

    public final Vm getVm() {
        return this.vm;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final void setProgress(int p) {
        this.progress = p;
    }

    public static GameEngine getInstance() {
        return instance;
    }

    public final Camera getCamera() {
        return this.host;
    }

    public final void setHost(Camera h) {
        this.host = h;
    }

    public final LevelScreen getLevelScreen() {
        return this.levelScreen;
    }

    public final void setLevelScreen(LevelScreen m) {
        this.levelScreen = m;
    }

    public final void setPlayer(Actor actor) {
        this.fighter = (Fighter) actor;
        // actor must be a Fighter for the cast to succeed, and setHost must already have been
        // called.
        this.host.setPlayer(actor);
    }

    public final Fighter getPlayer() {
        return this.fighter;
    }

    public final SoundManager getSoundManager() {
        return this.soundManager;
    }

    public final boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    public final void setSoundEnabled(boolean s) {
        this.soundEnabled = s;
    }

    public final void handleKey(int key, int kind) {
        this.dispatchKey(key, kind);
    }

    // Flattens the screen tree into the list and remembers where painting and updating start.
    private void registerScreen(Screen screen) {
        // The engine itself is not listed, only its modals. The walk is depth first, so a screen's
        // modals follow it in the list. Later matches overwrite earlier ones: a visible title at 0
        // and a focused menu at 1 give updateStart 0 and paintStart 1.
        if (screen != this) {
            this.screens.addElement(screen);
            if (screen.isFocused()) {
                this.paintStart = this.screens.size() - 1;
            }

            if (screen.isVisible()) {
                this.updateStart = this.screens.size() - 1;
            }
        }

        if (screen.getModals() != null && !screen.getModals().isEmpty()) {
            for (int index = 0; index < screen.getModals().size(); ++index) {
                this.registerScreen((Screen) screen.getModals().elementAt(index));
            }
        }

    }

    public final void paint(Canvas canvas) {
        canvas.setColor(TextRenderer.clearColor);

        // Screens before paintStart are skipped. With paintStart 1 and three screens, only entries
        // 1 and 2 are painted, in list order.
        for (int index = this.paintStart; index < this.screens.size(); ++index) {
            Screen screen = (Screen) this.screens.elementAt(index);
            screen.paint(canvas);
        }

    }

    public final void update() {
        // Same walk starting from updateStart, and frameCount rises once per call after all
        // screens have updated.
        for (int index = this.updateStart; index < this.screens.size(); ++index) {
            Screen screen = (Screen) this.screens.elementAt(index);
            screen.update();
        }

        ++frameCount;
    }

    public final synchronized void startGame() {
        // synchronized together with this check means concurrent calls create at most one
        // GameplayScreen. activeScreen is cleared again only by forwardEvent or restart.
        if (this.activeScreen == null) {
            this.soundManager.stopAll();
            this.activeScreen = new GameplayScreen();
            this.pushModal(this.activeScreen);
        }

    }

    public static int getFrameCount() {
        return frameCount;
    }

    public static String getString(int index) {
        // Returns null before initialize has loaded the table, or when index is greater than the
        // table's size.
        return stringTable != null && index <= stringTable.size() ? Convert.toText(stringTable.rawGetIndex(index)) : null;
    }

    public final void forwardEvent(int event, Object source, Object value) {
        // Event 0 must carry an Integer value, because it is unboxed without a check. The list is
        // rebuilt from scratch with both start indices reset, so a screen no longer reachable from
        // the engine's modals drops out.
        if (event == 0) {
            this.screens.removeAllElements();
            this.paintStart = 0;
            this.updateStart = 0;
            this.registerScreen(this);
            // Value 0 from the active gameplay screen clears activeScreen, which lets startGame
            // build a new one.
            if (((Integer) value).intValue() == 0 && source == this.activeScreen) {
                this.activeScreen = null;
                if (this.soundEnabled) {
                    this.soundManager.stopAll(true);
                }
            }
        }

    }

    public static boolean hasSaveData() {
        boolean found = false;
        // Save data counts as present whenever the record can be opened, and its contents are not
        // checked.
        DataInputStream stream = Random.readRecord("TM_TimeLeapS1");
        if (stream != null) {
            found = true;
        }

        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }

        return found;
    }

    public final void saveGame() {
        if (this.fighter != null) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(buffer);
                // Progress is stored as one byte, so only values from -128 to 127 survive; 200
                // would load back as -56. The fighter's data follows, and loadGame reads in this
                // same order.
                output.writeByte(this.progress);
                this.fighter.save(output);
                Random.writeRecord("TM_TimeLeapS1", buffer);
                // Any exception is swallowed, so a failed save leaves no trace.
                output.close();
            } catch (Exception e) {
            }

        }
    }

    public final void loadGame() {
        try {
            // Nothing changes when there is no player or no record.
            if (this.fighter != null) {
                DataInputStream input = Random.readRecord("TM_TimeLeapS1");
                if (input != null) {
                    this.progress = input.readByte();
                    this.fighter.load(input);
                    input.close();
                    return;
                }

            }
        } catch (Exception e) {
            System.out.println("载入游戏异常");
        }

    }

    public final void newGame() {
        this.progress = 0;
        // Needs a player set through setPlayer. The save record is deleted before the newPlayer
        // global runs.
        this.fighter.reset();
        Random.deleteRecord("TM_TimeLeapS1");
        Callable script = (Callable) this.vm.getGlobals().get("newPlayer");
        this.vm.call(script, null, null, null);
    }

    public final void showItemMenu(int mode) {
        // Mode 0 also returns state to 0 and, when sound is on, calls stopAll(true) before the
        // menu opens.
        if (mode == 0) {
            this.state = 0;
            if (this.soundEnabled) {
                this.soundManager.stopAll(true);
            }
        }

        ItemMenu menu = new ItemMenu(mode);
        menu.initialize();
        this.pushModal(menu);
    }

    public final void restart(int level) {
        if (this.soundManager != null) this.soundManager.stopAll();
        // State 1 is set and clearChildren runs before the camera is reinitialised and the splash
        // screen for the given level is pushed. Requires setHost to have been called.
        this.state = 1;
        this.clearChildren();
        this.activeScreen = null;
        this.levelScreen = null;
        this.host.initialize();
        SplashScreen splash = new SplashScreen(1, level);
        this.pushModal(splash);
    }

    public final void showMenu(int mode) {
        MenuScreen menu = new MenuScreen(mode);
        menu.initialize();
        this.pushModal(menu);
    }

    public final void showHelp() {
        HelpScreen help = new HelpScreen(0);
        help.initialize();
        this.pushModal(help);
    }

    public final void showDialog(int mode) {
        DialogScreen dialog = new DialogScreen(mode);
        dialog.initialize();
        this.pushModal(dialog);
    }

    public final void showWorldMap(int mode) {
        // Mode 1 stops all sound before the map opens, while other modes leave it playing.
        if (mode == 1) {
            this.soundManager.stopAll();
        }

        MapScreen map = new MapScreen(mode);
        map.initialize();
        this.pushModal(map);
    }

    public final void exitApp() {
        // Depends on a camera set through setHost.
        this.host.getMidlet().notifyDestroyed();
    }
}
