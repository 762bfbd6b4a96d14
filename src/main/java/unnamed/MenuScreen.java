/*
 * Builds the entries in initialize, adding Continue (202) only when save data exists. onKey moves
 * a wrapping selection and runs the chosen entry through the GameEngine singleton. paint stacks
 * the labels upward from the bottom of the 240-px screen and highlights the selected one.
 */
package unnamed;

// The main menu over the title (mode 0, the only one): New game, Continue, Help, Sound, Exit.
public final class MenuScreen extends Container implements Screen {

    // each option is the index of its label string
    private int[] options;
    private int selected;

    public MenuScreen(int mode) {
    }

    public final void initialize() {
        // This must run before onKey or paint, since both read options.
        this.options = GameEngine.hasSaveData() ? new int[] { 201, 202, 203, 204, 206 } : new int[] { 201, 203, 204, 206 };
    }

    public final void onKey(int key, int kind) {
        if (kind != 0) {
            return;
        }
        GameEngine game = GameEngine.getInstance();
        switch (key) {
        case 5:
        case '2':
            // Adding length before subtracting keeps the remainder non-negative: with four
            // entries, 0 becomes (0+4-1)%4 = 3, the last entry.
            this.selected = (this.selected + this.options.length - 1) % this.options.length;
            break;
        case 6:
        case '8':
            this.selected = (this.selected + 1) % this.options.length;
            break;
        case 0:
        case 2:
            switch (this.options[this.selected]) {
            case 201:
                game.startGame();
                break;
            case 202:
                game.startGame();
                ((GameplayScreen) game.getActiveScreen()).resume = true;
                break;
            case 203:
                game.showHelp();
                break;
            case 204:
                game.setSoundEnabled(!game.isSoundEnabled());
                break;
            case 206:
                game.showDialog(0);
                break;
            }
            break;
        }
    }

    public final void paint(Canvas canvas) {
        // The block ends 16 px above the bottom: with four entries and a 12-px line height, y
        // starts at 240-64-16 = 160.
        int y = 240 - this.options.length * (TextRenderer.lineHeight + 4) - 16;
        for (int i = 0; i < this.options.length; i++) {
            int label = this.options[i];
            // While sound is off, the entry shows label 205, so the text follows each toggle.
            if (label == 204 && !GameEngine.getInstance().isSoundEnabled()) {
                label = 205;
            }
            if (i == this.selected) {
                canvas.setColor(0x2A1508);
                canvas.fillRect(100, y - 2, 120, TextRenderer.lineHeight + 2);
            }
            TextRenderer.drawText(canvas, GameEngine.getString(label), 160, y, i == this.selected ? 0xFFCC00L : 0xFFFFFFL, 1);
            y += TextRenderer.lineHeight + 4;
        }
    }
}
