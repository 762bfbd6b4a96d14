package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// A skill of the player, from the row SKILL[id] of global.lua. The id is its kind: Fighter saves it,
// casts with animations 30 + kind then 33 + kind, and holds kind 1 (the sustained aura) for 45 frames.
// Usable skills are cast from the quick bar; the others are passive stat bonuses (value) per level.
public final class Effect
{
    private byte kind;
    private byte level = 1;
    private byte maxLevel;
    private byte icon;
    private String title;
    private String desc;
    private short cost;              // mp
    private int cooldown;            // in frames
    /**
     * Far in the past, so the first cast is never held by the cooldown.
     */
    private int startTime = -100000; // frame of the last cast
    private int value;               // stat id << 24 | bonus per level << 12
    private boolean usable;
    private int range;               // a cast hits monsters up to range px ahead
    private int heal;                // a cast restores heal * level hp
    private boolean done;            // this cast has acted

    public Effect(int id)
    {
        Table skills = (Table) GameEngine.getInstance().getVm().getGlobals().get("SKILL");
        Table row = (Table) skills.rawGetIndex(id);
        kind = (byte) id;
        title = Convert.toText(row.get("name"));
        desc = Convert.toText(row.get("desc"));
        icon = (byte) Convert.toInt(row.get("icon"));
        maxLevel = (byte) Convert.toInt(row.get("max"));
        cost = (short) Convert.toInt(row.get("cost"));
        cooldown = Convert.toInt(row.get("cooldown"));
        // Stat id in the top byte and the per-level bonus from bit 12, e.g. stat 5 with value 3
        // gives 0x05003000. A value over 4095 runs into the stat byte.
        value = Convert.toInt(row.get("stat")) << 24 | Convert.toInt(row.get("value")) << 12;
        // Usable only when the row holds true itself.
        usable = Boolean.TRUE.equals(row.get("usable"));
        range = Convert.toInt(row.get("range"));
        heal = Convert.toInt(row.get("heal"));
    }

    public final byte getKind()
    {
        return kind;
    }

    public final boolean isUsable()
    {
        return usable;
    }

    // Off cooldown and enough mp.
    public final boolean canActivate()
    {
        // A cooldown of 0 never blocks a cast.
        return usable && GameEngine.getFrameCount() - startTime >= cooldown
                && GameEngine.getInstance().getPlayer().getMp() >= cost;
    }

    public final int getCost()
    {
        return cost;
    }

    // The cast starts: the cooldown runs from now.
    public final void reset()
    {
        startTime = GameEngine.getFrameCount();
        done = false;
    }

    // Each frame of the cast; acts once: heals the player, hits the monsters ahead with a magic hit.
    public final void update()
    {
        // Only the first update after reset() acts; later frames of the same cast do nothing.
        if (done) return;
        done = true;
        GameEngine engine = GameEngine.getInstance();
        Fighter player = engine.getPlayer();
        if (heal > 0)
        {
            // Capped at max hp, e.g. heal 20 at level 3 gives up to +60.
            player.setHp(Math.min(player.getHp() + heal * level, player.getMaxHp()));
            player.showMessage("+" + heal * level, 0);
        }
        Vector sprites = engine.getLevelScreen().getActors();
        for (int i = 0; range > 0 && i < sprites.size(); i++)
        {
            Actor actor = (Actor) sprites.elementAt(i);
            // In whole pixels, negated when facing left so dx is the distance ahead.
            int dx = actor.getX() - player.getX() >> 10;
            if ((player.getDirection() & 4) != 0) dx = -dx;
            // Only monsters (group 1), from 16 px behind to range ahead and within 64 px
            // vertically.
            if (actor.getType() == 1 && dx > -16 && dx < range && Math.abs(actor.getY() - player.getY()) < 64 << 10)
                player.hit(actor, null, 4);
        }
    }

    public final int getStartTime()
    {
        return startTime;
    }

    public final int getCooldown()
    {
        return cooldown;
    }

    // A skill not learned gives no bonus.
    public final boolean isExpired()
    {
        return level <= 0;
    }

    public final int getValue()
    {
        return value;
    }

    public final int getLevel()
    {
        return level;
    }

    public final byte getIcon()
    {
        return icon;
    }

    public final String getTitle()
    {
        return title;
    }

    public final String getDesc()
    {
        return desc;
    }

    // Spends one of the player's skill points on a level.
    public final void applyTo(Fighter player)
    {
        // With no points left or at maxLevel nothing changes.
        if (player.skillPoints <= 0 || level >= maxLevel) return;
        level++;
        player.skillPoints--;
        player.recalcStats();
    }

    public final void save(DataOutputStream out) throws IOException
    {
        // Only the level is stored; the rest is reread from SKILL when the Effect is built, so
        // load into one made with the same id.
        out.writeByte(level);
    }

    public final void load(DataInputStream in) throws IOException
    {
        level = in.readByte();
    }
}
