package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An item: a bag or equipment entry, a gem in a socket, or a drop lying on the level.
 * Definitions come from the global Lua table ITEM, by id.
 */
public final class Item {

    // String index of each stat id's name (0: not shown)
    private static final int[] STAT_TEXT = { 16, 18, 17, 19, 0, 20, 21, 22, 23, 24, 25, 26, 27, 0, 0, 28, 29 };

    private short id;
    private short icon;
    private byte type; // 0 usable, 1 equipment, 2 material, 3 gem
    private byte slot; // equipment slot 0..7
    private byte maxCount;
    private byte count;
    private int value; // price in coins (gold shop: value / 100)
    private byte rarity;
    private byte enhance;
    private boolean bound;
    private int[] bonuses; // value << 8 | stat id
    private Item[] sockets;
    private String name;
    private String description;

    // A drop lying on the level
    private int x, y;
    private Music sheet;

    private Item() {
    }

    /** A new item of that id, or null when ITEM has no such row. */
    public static Item fromId(int id) {
        Table items = (Table) GameEngine.getInstance().getVm().getGlobals().get("ITEM");
        // Rows are looked up by raw integer index, so id is the ITEM table's key.
        Table row = (Table) items.rawGetIndex(id);
        if (row == null) return null;
        Item item = new Item();
        item.id = (short) id;
        item.name = (String) row.get("name");
        item.description = (String) row.get("desc");
        item.icon = (short) Convert.toInt(row.get("icon"));
        item.type = (byte) Convert.toInt(row.get("type"));
        item.slot = (byte) Convert.toInt(row.get("slot"));
        item.maxCount = (byte) Convert.toInt(row.get("max"));
        item.count = 1;
        item.value = Convert.toInt(row.get("value"));
        item.rarity = (byte) Convert.toInt(row.get("rarity"));
        item.bound = Convert.toInt(row.get("bound")) != 0;
        // Sockets start empty (null). Their number comes from the row.
        item.sockets = new Item[Convert.toInt(row.get("sockets"))];
        Table bonus = (Table) row.get("bonus");
        // With no bonus table the array is empty, so the bonus loops simply add nothing.
        item.bonuses = new int[bonus == null ? 0 : bonus.size()];
        for (int i = 0; i < item.bonuses.length; i++) {
            Table pair = (Table) bonus.rawGetIndex(i + 1);
            // Each Lua pair is {stat, value}: {3, 12} gives 12 << 8 | 3 = 0xC03.
            item.bonuses[i] = Convert.toInt(pair.rawGetIndex(2)) << 8 | Convert.toInt(pair.rawGetIndex(1));
        }
        return item;
    }

    public short getId() {
        return id;
    }

    public byte getCount() {
        return count;
    }

    public void setCount(byte count) {
        this.count = count;
    }

    public byte getMaxCount() {
        return maxCount;
    }

    public short getIcon() {
        return icon;
    }

    public byte getType() {
        return type;
    }

    public int getSlot() {
        return slot;
    }

    public int getRarity() {
        return rarity;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int[] getBonuses() {
        return bonuses;
    }

    public byte getEnhanceLevel() {
        return enhance;
    }

    public Item[] getSockets() {
        return sockets;
    }

    /** Uses left: the count (0 means it cannot be used). */
    public int getDurability() {
        return count;
    }

    public boolean isUsable() {
        return type == 0;
    }

    public boolean canEquip() {
        return type == 1;
    }

    public boolean isBound() {
        return bound;
    }

    /** What the item adds to stat id once equipped: its own and its gems' bonuses, enhanced as Fighter.recalcStats does. */
    public int getStat(int stat) {
        int sum = bonus(this, stat);
        for (int i = 0; i < sockets.length; i++) {
            if (sockets[i] != null) sum += bonus(sockets[i], stat);
        }
        return sum;
    }

    private int bonus(Item item, int stat) {
        int sum = 0;
        for (int i = 0; i < item.bonuses.length; i++) {
            // The low byte holds the stat id.
            if ((item.bonuses[i] & 0xFF) != stat) continue;
            // The arithmetic shift keeps the sign, so negative bonuses come back negative.
            int v = item.bonuses[i] >> 8;
            // This item's enhance level also scales its gems' bonuses. At level 2 the factor is
            // 109%: 20 becomes 21, since 21.8 truncates. At level 3 it is 116%.
            if (enhance > 0) v = v * (100 + (enhance + 1) * (enhance + 1)) / 100;
            sum += v;
        }
        return sum;
    }

    /** Details text (TextRenderer colour codes). */
    public String getInfo() {
        StringBuffer sb = new StringBuffer("\\c0000002a1508");
        if (enhance > 0) {
            sb.append(GameEngine.getString(135)).append(" +").append(enhance).append('\n');
        }
        for (int i = 0; i < STAT_TEXT.length; i++) {
            int v = getStat(i);
            // Stats whose STAT_TEXT entry is 0 are not listed, nor are stats that add nothing.
            if (STAT_TEXT[i] == 0 || v == 0) continue;
            // Positive values get a '+'; negative ones show their own minus. The colour is reset
            // after every line.
            sb.append(GameEngine.getString(STAT_TEXT[i])).append(v > 0 ? " \\c000000008000+" : " \\c000000FF0000")
                    .append(v).append("\n\\c0000002a1508");
        }
        if (sockets.length > 0) {
            int used = 0;
            for (int i = 0; i < sockets.length; i++) {
                if (sockets[i] != null) used++;
            }
            sb.append(GameEngine.getString(75)).append(' ').append(used).append('/').append(sockets.length).append('\n');
        }
        if (description != null) {
            sb.append(GameEngine.getString(163)).append('\n').append(description);
        }
        return sb.toString();
    }

    /** Enhance with stones of item 87: chance 50 - 5 * level + stones percent. */
    public boolean tryEnhance(int stones) {
        // At level 2 with 5 stones the chance is 45. At level 10 with no stones it is 0, so an
        // enhance can then never succeed.
        if (Random.nextInt(100) >= 50 - enhance * 5 + stones) return false;
        enhance++;
        // Stats are recalculated because worn items now give more.
        GameEngine.getInstance().getPlayer().recalcStats();
        return true;
    }

    /** Rarity upgrade: spends 20 * (rarity + 1) of material 88; false when there are too few. */
    public boolean tryUpgrade() {
        Fighter player = GameEngine.getInstance().getPlayer();
        // Rarity 0 needs 20 of item 88; rarity 2 needs 60.
        int need = 20 * (rarity + 1);
        if (player.countItemById(88) < need) return false;
        player.removeItemsById(88, need);
        rarity++;
        return true;
    }

    /** Puts the item in bag slot, taking it off if it is worn. */
    public void moveTo(int bagSlot) {
        Fighter player = GameEngine.getInstance().getPlayer();
        // If the item is worn in its own slot, it is taken off first.
        if (player.getEquipment()[slot] == this) player.getEquipment()[slot] = null;
        player.getInventory()[bagSlot] = this;
        player.recalcStats();
    }

    /** Opens a new empty socket at index (the one after the last). */
    public void addSocket(int index) {
        // The new length is index + 1, so index must equal the old length to add one socket. An
        // index below length - 1 makes arraycopy throw.
        Item[] grown = new Item[index + 1];
        System.arraycopy(sockets, 0, grown, 0, sockets.length);
        sockets = grown;
    }

    /** Sets one of the bag's gem into socket index. */
    public void combine(Item gem, int index) {
        Fighter player = GameEngine.getInstance().getPlayer();
        // The socket gets a fresh Item made from the gem's id, so it has count 1 and no enhance.
        // Only then is one gem taken from the bag.
        sockets[index] = fromId(gem.id);
        player.removeItemCount(gem, 1);
        player.recalcStats();
    }

    /**
     * The field order here must match load(). The id is not written by this method.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeByte(count);
        out.writeByte(enhance);
        out.writeByte(rarity);
        out.writeByte(sockets.length);
        for (int i = 0; i < sockets.length; i++) {
            // An empty socket is written as -1.
            out.writeShort(sockets[i] == null ? -1 : sockets[i].id);
        }
    }

    public void load(DataInputStream in) throws IOException {
        count = in.readByte();
        enhance = in.readByte();
        rarity = in.readByte();
        sockets = new Item[in.readByte()];
        for (int i = 0; i < sockets.length; i++) {
            short gem = in.readShort();
            // An id with no ITEM row leaves the socket empty.
            if (gem != -1) sockets[i] = fromId(gem);
        }
    }

    /** Leaves the item on the current level at x, y (pixels << 10, foot point). */
    public void dropAt(int x, int y) {
        this.x = x;
        this.y = y;
        // Each drop takes one reference on the sheet; pickup releases it.
        sheet = Music.load("I_Icon.xmod");
        GameEngine.getInstance().getLevelScreen().addDroppedItem(this);
    }

    /** Draws the dropped item; the player takes it on touch when the bag has room. */
    public void paint(Canvas canvas) {
        GameEngine engine = GameEngine.getInstance();
        Fighter player = engine.getPlayer();
        // Positions are pixels << 10. The 16×16 icon is centred on x with its bottom on y: x
        // 102400 gives pixel 100 and left 92.
        int left = (x >> 10) - 8, top = (y >> 10) - 16;
        int[] box = player.getBounds();
        if (box != null && Random.intersects(box, new int[] { left, top, left + 16, top + 16 })
                && player.freeSlotsFor(this) >= count) {
            player.addItem(this, count);
            player.showMessage(GameEngine.getString(199) + name, 0);
            engine.getLevelScreen().removeDroppedItem(this);
            sheet.release();
            // A picked-up item is not drawn again.
            return;
        }
        Camera camera = engine.getCamera();
        // Camera position uses the same << 10 scale.
        sheet.draw(canvas, left - (camera.getX() >> 10), top - (camera.getY() >> 10), icon, 0);
    }
}
