package unnamed;

// The start of a game (GameEngine.startGame): runs the preload (SplashScreen mode 0 over GAME_PRELOAD,
// which creates the player), then a new game or, with resume set, the saved one.
public final class GameplayScreen extends Container implements Screen {

    // set by the main menu's Continue
    boolean resume;

    private Screen preload;

    public GameplayScreen() {
        this.preload = new SplashScreen(0, 0);
        // The preload is pushed at construction, so it runs before anything else on this screen.
        this.pushModal(this.preload);
    }

    public final void forwardEvent(int event, Object source, Object value) {
        super.forwardEvent(event, source, value);
        // Event 0 from the preload with value 0 is its finish. Only after it do the player and the
        // saved data exist to use.
        if (event == 0 && source == this.preload && ((Integer) value).intValue() == 0) {
            GameEngine game = GameEngine.getInstance();
            if (this.resume) {
                game.loadGame();
                byte[] mapId = game.getPlayer().getMapId();
                // mapId[0] goes into the high 16 bits: mapId {1, 3} gives 0x10003.
                game.restart(mapId[0] << 16 | mapId[1]);
            } else {
                game.newGame();
            }
        }
    }
}
