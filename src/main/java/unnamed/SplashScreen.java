/*
 * Runs one of four timed splash variants chosen by mode; each advances one step per paint and
 * detaches itself when done. Mode 0 loads one preload entry per frame and fills a progress bar.
 * Mode 1 builds and enters a level screen over ten frames, then pushes it as a modal. Mode 2 shows
 * a bar for a fixed number of frames, and mode 3 blanks the screen. The bar's position, size and
 * color come from a table returned by the script function gameLoad, which gets this screen as
 * argument.
 */
package unnamed;

public final class SplashScreen extends Container implements Screen {

    // loop phase
    private int frame;

    // frame count for modes 2 and 3, dialog argument for mode 1
    private int duration;

    // frame at which the level dialog is shown in mode 1
    private int stepCount;

    // which splash variant runs
    private int mode;

    // coordinates of our progress bar
    private int x;
    private int y;
    private int width;
    private int height;
    private int color;

    // curr preload table
    private Table preloadTable;

    public SplashScreen( int mode, int duration ) {
        this.setFocused(true);

        this.mode = mode;
        this.duration = duration;

        this.stepCount = Random.nextInt(7) + 2;

        GameEngine game;
        Table table;
        Callable gameLoad;
        gameLoad = (Callable) ((game = GameEngine.getInstance()).getVm().getGlobals().get(
                "gameLoad"));

        // If gameLoad returns null, the bar fields keep their default of 0.
        if ((table = (Table) game.getVm().call(gameLoad, this, null, null)) != null) {
            this.x = (int) Convert.toLong(table.get("x")).longValue();
            this.y = (int) Convert.toLong(table.get("y")).longValue();
            this.width = (int) Convert.toLong(table.get("width")).longValue();
            this.height = (int) Convert.toLong(table.get("height")).longValue();
            this.color = (int) Convert.toLong(table.get("color")).longValue();
        }

        if (this.mode == 0) {
            // Only mode 0 uses the preload list.
            this.preloadTable = (Table) (game.getVm().getGlobals()
                    .get("GAME_PRELOAD"));
        }
    }

    public final void paint(Canvas canvas) {
        // Children are painted first, so the bar is drawn over them.
        super.paint(canvas);

        if (this.mode == 0) {

            // -- load one preload entry per frame
            GameEngine instance = GameEngine.getInstance();
            // Entries are read by index starting at 1, so frame 0 reads entry 1.
            String name = Convert.toText(this.preloadTable.rawGetIndex(this.frame + 1));
            int total = this.preloadTable.size();
            if (name.endsWith(".xani")) {
                MapData.load(name);
            } else if (name.endsWith(".xmod")) {
                Music.load(name);
            } else if (name.endsWith(".png")) {
                ResourceLoader.loadImage(name);
            } else if (name.endsWith(".luac")) {
                Vm vm = instance.getVm();
                Callable prog = Vm.loadChunk(name, vm.getGlobals());
                vm.call(prog, null, null, null);
            } else {
                // Any other name is taken as a global script function and called with no
                // arguments.
                Vm vm;
                Callable entry = (Callable) (vm = instance.getVm()).getGlobals()
                        .get(name);
                vm.call(entry, null, null, null);
            }

            this.frame++;

            canvas.setColor(this.color);
            canvas.drawRect(this.x, this.y, this.width, this.height);
            // The fill grows with the loaded entries: width 200 and 8 entries give 75 pixels after
            // 3 loads.
            canvas.fillRect(this.x, this.y, this.width * this.frame / total, this.height);
            // Detaching on the last entry stops the loading before frame can pass total.
            if (this.frame == total) {
                this.detach();
            }

        }
        else if (this.mode == 1) {
            GameEngine game = GameEngine.getInstance();

            // The check runs before drawing, so the paint that detaches, the eleventh, with frame
            // at 10, still draws the bar.
            if (this.frame >= 10) {
                this.detach();
                game.pushModal(game.getLevelScreen());
                game.setState(1);
            }

            canvas.setColor(this.color);
            canvas.drawRect(this.x, this.y, this.width, this.height);
            canvas.fillRect(this.x, this.y, this.width / 10 * this.frame, this.height);

            // Frame 0 creates the level screen, and frame stepCount enters the level with duration
            // as argument.
            if (this.frame == 0) {
                game.setLevelScreen(new LevelScreen());
            } else if (this.frame == this.stepCount) {
                game.getLevelScreen().enterLevel(this.duration);
            }

            this.frame++;
        }
        else if (this.mode == 2) {
            if (this.frame >= this.duration) {
                this.detach();
            }

            canvas.setColor(this.color);
            canvas.drawRect(this.x, this.y, this.width, this.height);
            // For width 200 and duration 50, each frame adds 4 pixels.
            canvas.fillRect(this.x, this.y, this.width / this.duration * this.frame, this.height);

            this.frame++;
        } else if (mode == 3) {
            canvas.setColor(0);
            canvas.fillRect(0, 0, 320, 240);

            this.frame++;

            // Detaches on paint number duration + 1, once frame has passed duration.
            if (this.frame > this.duration) {
                this.detach();
            }
        }
    }

    public final void onExit() {
        // Closes this screen's modals and children when it leaves.
        this.clearChildren();
    }

}
