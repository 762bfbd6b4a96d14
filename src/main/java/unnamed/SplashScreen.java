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
        // set focus
        boolean focused = true;
        this.setFocused(focused);

        this.mode = mode;
        this.duration = duration;

        this.stepCount = Random.nextInt(7) + 2;

        GameEngine game;
        Table table;
        Callable gameLoad;
        SplashScreen self = this;
        gameLoad = (Callable) ((game = GameEngine.getInstance()).getVm().getGlobals().get(
                "gameLoad"));

        if ((table = (Table) game.getVm().call(gameLoad, self, null, null)) != null) {
            self.x = (int) Convert.toLong(((Table) table).get("x")).longValue();
            self.y = (int) Convert.toLong(((Table) table).get("y")).longValue();
            self.width = (int) Convert.toLong(((Table) table).get("width")).longValue();
            self.height = (int) Convert.toLong(((Table) table).get("height")).longValue();
            self.color = (int) Convert.toLong(((Table) table).get("color")).longValue();
        }

        if (self.mode == 0) {
            self.preloadTable = (Table) (game.getVm().getGlobals()
                    .get("GAME_PRELOAD"));
        }
    }

    public final void paint(Canvas canvas) {
        super.paint(canvas);

        if (this.mode == 0) {

            // -- load one preload entry per frame
            Canvas canvas2 = canvas;
            SplashScreen splashScreen = this;
            GameEngine instance = GameEngine.getInstance();
            Table array;
            String programName = Convert
                    .toText((array = splashScreen.preloadTable).rawGetIndex(splashScreen.frame + 1));
            int rawSize = array.size();
            if (programName.endsWith(".xani")) {
                MapData.load(programName);
            } else if (programName.endsWith(".xmod")) {
                Music.load(programName);
            } else if (programName.endsWith(".png")) {
                ResourceLoader.loadImage(programName);
            } else if (programName.endsWith(".luac")) {
                Vm vm = instance.getVm();
                Callable prog = Vm.loadChunk(programName, vm.getGlobals());
                vm.call(prog, null, null, null);
            } else {
                Vm vm;
                Callable entry = (Callable) (vm = instance.getVm()).getGlobals()
                        .get(programName);
                vm.call(entry, null, null, null);
            }

            // -- update loop
            splashScreen.frame++;

            int percentage = splashScreen.frame;
            int total = rawSize;

            canvas2.setColor(splashScreen.color);

            int offset = splashScreen.x;
            int segment = splashScreen.y;

            int barWidth = percentage;
            int remaining = splashScreen.height;

            canvas2.drawRect(offset, segment, splashScreen.width, remaining);

            canvas2.fillRect(offset, segment, splashScreen.width * barWidth / total, remaining);
            if (splashScreen.frame == total) {
                splashScreen.detach();
            }

        }
        // -- END PRELOAD

        else if (this.mode == 1) {
            Canvas canvas2 = canvas;
            GameEngine game;
            SplashScreen self = this;

            game = GameEngine.getInstance();

            // -- update loop, part 1
            if (self.frame >= 10) {
                self.detach();
                game.pushModal(game.getLevelScreen());
                game.setState(1);
            }
            // -- END PART 1

            canvas2.setColor(self.color);

            int offset = self.x;
            int segment = self.y;

            int barWidth = self.frame;
            int remaining = self.height;

            canvas2.drawRect(offset, segment, self.width, remaining);

            canvas2.fillRect(offset, segment, self.width / 10 * barWidth, remaining);

            // -- update loop, part 2
            if (self.frame == 0) {
                game.setLevelScreen(new LevelScreen());
            } else if (self.frame == self.stepCount) {
                game.getLevelScreen().enterLevel(self.duration);
            }
            // -- END PART 2

            self.frame++;
        }
        // -- END USUAL
        else if (this.mode == 2) {
            Canvas canvas2 = canvas;
            SplashScreen self = this;
            if (self.frame >= self.duration) {
                self.detach();
            }

            canvas2.setColor(self.color);

            int offset = self.x;
            int segment = self.y;

            int barWidth = self.frame;
            int total = self.duration;
            int remaining = self.height;

            canvas2.drawRect(offset, segment, self.width, remaining);
            canvas2.fillRect(offset, segment, self.width / total * barWidth, remaining);

            self.frame++;
        } else if (mode == 3) {
            canvas.setColor(0);
            canvas.fillRect(0, 0, 320, 240);

            this.frame++;

            if (this.frame > this.duration) {
                this.detach();
            }
        }
    }

    public final void onExit() {
        this.clearChildren();
    }

}
