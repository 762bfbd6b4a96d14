/*
 * A world map chooser. initialize calls the Lua function gameMapGroup and keeps the ids and names
 * of maps 0 to 19 whose player status flag is set. onKey moves the selection with wrap-around; on
 * fire it detaches, places the player and restarts the game on the chosen map. paint lists the
 * names and stars the map the player is on.
 */
package unnamed;

import java.util.Vector;

// The world map: the maps game.addMaps unlocked, named by Lua gameMapGroup()[1][id+1].name[1].
// Fire travels to the chosen map; mode 0 (from the in-game menu) may go back, mode 1 must choose.
public final class MapScreen extends Container implements Screen {

    private int mode;
    /**
     * ids and names are filled together, so entry i of one belongs to entry i of the other.
     */
    private Vector ids = new Vector(4, 4);
    private Vector names = new Vector(4, 4);
    private int selected;

    public MapScreen(int mode) {
        this.mode = mode;
        this.setFocused(true);
    }

    public final void initialize() {
        GameEngine game = GameEngine.getInstance();
        Vm vm = game.getVm();
        Table group = (Table) ((Table) vm.call(vm.getGlobals().get("gameMapGroup"), null, null, null)).rawGetIndex(1);
        // Lua rows start at 1, so map id n is row n + 1; the loop checks at most ids 0 to 19,
        // however many rows the group has.
        for (int id = 0; id < group.size() && id < 20; id++) {
            if (game.getPlayer().hasStatusFlag(id)) {
                this.ids.addElement(new Integer(id));
                this.names.addElement(Convert.toText(((Table) ((Table) group.rawGetIndex(id + 1)).get("name")).rawGetIndex(1)));
            }
        }
    }

    public final void onKey(int key, int kind) {
        if (kind != 0) {
            return;
        }
        int count = this.ids.size();
        switch (key) {
        case 5:
        case '2':
            // With no unlocked map the count guards keep the modulo from dividing by zero, and
            // fire does nothing.
            if (count > 0) {
                // Adding count before subtracting 1 wraps the top entry to the last one: with 3
                // maps, 0 becomes 2.
                this.selected = (this.selected + count - 1) % count;
            }
            break;
        case 6:
        case '8':
            if (count > 0) {
                this.selected = (this.selected + 1) % count;
            }
            break;
        case 0:
        case 2:
            if (count > 0) {
                GameEngine game = GameEngine.getInstance();
                Fighter player = game.getPlayer();
                detach();
                // at 0,0 the level's game.createPlayer puts the player at the map's start (as LevelScreen's TRANSFER -1)
                player.place(0, 0, (byte) 8);
                // The first map-id byte goes in the high 16 bits and the chosen id in the low
                // bits: with a first byte of 1 and map 3, this gives 65539.
                game.restart(player.getMapId()[0] << 16 | ((Integer) this.ids.elementAt(this.selected)).intValue());
            }
            break;
        case 1:
        case 7:
            // In mode 1 the back keys do nothing, so the player has to pick a map.
            if (this.mode == 0) {
                detach();
            }
            break;
        }
    }

    public final void paint(Canvas canvas) {
        canvas.setColor(0x2A1508);
        canvas.fillRect(0, 0, 320, 240);
        TextRenderer.drawText(canvas, GameEngine.getString(208), 160, 4, 0x99FF000000L, 1);
        // The second map-id byte is compared with each listed id to mark the current map.
        int here = GameEngine.getInstance().getPlayer().getMapId()[1];
        int y = TextRenderer.lineHeight + 16;
        for (int i = 0; i < this.ids.size(); i++) {
            if (i == this.selected) {
                canvas.setColor(0xF29400);
                canvas.drawRect(60, y - 2, 200, TextRenderer.lineHeight + 2);
            }
            String name = (String) this.names.elementAt(i);
            if (((Integer) this.ids.elementAt(i)).intValue() == here) {
                name = "* " + name;
            }
            TextRenderer.drawText(canvas, name, 160, y, i == this.selected ? 0xFFCC00L : 0xFFFFFFL, 1);
            y += TextRenderer.lineHeight + 4;
        }
        if (this.mode == 0) {
            TextRenderer.drawText(canvas, GameEngine.getString(4), 320 - (TextRenderer.spacing << 1) - 8,
                    240 - TextRenderer.lineHeight + 2, 0x99FF000000L, 0);
        }
    }
}
