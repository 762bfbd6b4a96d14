package unnamed;

// The popup list of options. Choosing one answers the parent with forwardEvent(1, menu, Integer(action))
// and closes; the engine's menus (modes 0 and 1) carry out their choice themselves.
// Modes: 0 leave the game (GameEngine.showItemMenu(0)), 1 the in-game menu (left soft key in a level),
// for ActionEffect: 3 item panel, 4 empty socket, 5 filled socket, 6 new socket, 10 sell, 11 shop item;
// ItemMenu(type, equipped): an item of the bag (by type: 0 consumable, 1 equipment) or an equipped one.
public final class ItemMenu extends Container implements Screen {

    // actions of the engine's menus
    private static final int RESUME = 30, MAP = 31, HELP = 32, MAIN_MENU = 33, TO_TITLE = 34;

    private int mode;
    private int[] actions;
    private int[] labels;
    private int selected;

    public ItemMenu(int mode) {
        this.mode = mode;
        // Modes 0 and 1 get their lists in initialize(). The modes handled here keep those set at
        // construction.
        switch (mode) {
        case 3:
            set(new int[] { 6, 7, 11 }, new int[] { 217, 218, 222 });
            break;
        case 4:
            set(new int[] { 13 }, new int[] { 223 });
            break;
        case 5:
            set(new int[] { 15, 23 }, new int[] { 225, 222 });
            break;
        case 6:
            set(new int[] { 14 }, new int[] { 224 });
            break;
        case 10:
            set(new int[] { 22, 11 }, new int[] { 227, 222 });
            break;
        case 11:
            set(new int[] { 21, 11 }, new int[] { 226, 222 });
            break;
        }
    }

    public ItemMenu(byte type, boolean equipped) {
        // Item menus use only actions 1 to 23, so run() does nothing for them and only the parent
        // acts.
        this.mode = 2; // an item's menu
        if (equipped) {
            set(new int[] { 2, 11 }, new int[] { 213, 222 });
        } else if (type == 0) {
            set(new int[] { 3, 8, 10, 9, 11 }, new int[] { 214, 219, 221, 220, 222 });
        } else if (type == 1) {
            set(new int[] { 1, 4, 5, 6, 7, 8, 10, 9, 11 }, new int[] { 212, 215, 216, 217, 218, 219, 221, 220, 222 });
        } else {
            set(new int[] { 8, 10, 9, 11 }, new int[] { 219, 221, 220, 222 });
        }
    }

    private void set(int[] actions, int[] labels) {
        this.actions = actions;
        this.labels = labels;
    }

    // The engine's menus.
    public final void initialize() {
        if (this.mode == 0) {
            set(new int[] { TO_TITLE, RESUME }, new int[] { 228, 207 });
        } else if (this.mode == 1) {
            set(new int[] { RESUME, MAP, HELP, MAIN_MENU }, new int[] { 207, 208, 203, 210 });
        }
    }

    public final void onKey(int key, int kind) {
        if (kind != 0) {
            return;
        }
        switch (key) {
        case 5:
        case '2':
            // Adding length - 1 keeps the value from going negative: with 3 entries, up from 0
            // goes to 2.
            this.selected = (this.selected + this.actions.length - 1) % this.actions.length;
            break;
        case 6:
        case '8':
            this.selected = (this.selected + 1) % this.actions.length;
            break;
        case 0:
        case 2:
            int action = this.actions[this.selected];
            // The parent hears the choice first. The menu is then detached before run() opens any
            // engine screen.
            this.forwardEvent(1, this, new Integer(action));
            detach();
            run(action);
            break;
        case 1:
        case 7:
            detach();
            // Back counts as Resume, which only mode 0 acts on. Elsewhere closing the menu is all
            // it does.
            run(RESUME);
            break;
        }
    }

    private void run(int action) {
        GameEngine game = GameEngine.getInstance();
        // Resume does work only in mode 0. In mode 1 closing the menu is enough.
        if (this.mode == 0 && action == RESUME) {
            game.setState(1);
        } else if (action == MAP) {
            game.showWorldMap(0);
        } else if (action == HELP) {
            game.showHelp();
        } else if (action == MAIN_MENU) {
            game.showItemMenu(0);
        } else if (action == TO_TITLE) {
            // drop the level and start over at the title
            game.getSoundManager().stopAll();
            game.clearChildren();
            game.setLevelScreen(null);
            game.initialize();
        }
    }

    public final void paint(Canvas canvas) {
        int w = 0;
        for (int i = 0; i < this.labels.length; i++) {
            w = Math.max(w, TextRenderer.font.stringWidth(GameEngine.getString(this.labels[i])));
        }
        // The width is the widest label plus 14 px for the marker and indent and 10 px of margin.
        w += 24;
        int h = this.labels.length * TextRenderer.lineHeight + 8;
        // The box is centred on the 320×240 screen.
        int x = 160 - (w >> 1), y = 120 - (h >> 1);
        canvas.setColor(0x2A1508);
        canvas.fillRect(x, y, w, h);
        canvas.setColor(0xF29400);
        canvas.drawRect(x, y, w, h);
        for (int i = 0; i < this.labels.length; i++) {
            int ty = y + 4 + i * TextRenderer.lineHeight;
            if (i == this.selected) {
                // This is a small right-pointing triangle in the marker column.
                canvas.fillTriangle(x + 4, ty + 2, x + 4, ty + TextRenderer.lineHeight - 4, x + 9, ty + (TextRenderer.lineHeight >> 1) - 1);
            }
            TextRenderer.drawText(canvas, GameEngine.getString(this.labels[i]), x + 14, ty,
                    i == this.selected ? 0xFFCC00L : 0xFFFFFFL, 0);
        }
    }
}
