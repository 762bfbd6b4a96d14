/*
 * Player character that loads its base and per-level stats from a script table, tracks inventory,
 * equipment, a twelve-slot skill bar, money and status flags, and drives its own state machine
 * from key input and per-frame updates. handleAction turns keys into state changes or skill-slot
 * uses, setState picks the animation for each state and posts state changes to the level screen,
 * and update advances timed states and combos, applying gravity and hits. recalcStats rebuilds the
 * final stats from the packed base values plus equipment and effect bonuses, and save and load
 * write and read one fixed field order. draw renders the HUD bars, level digits and five skill-bar
 * icons.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Fighter extends Actor
{
    /**
     * Bits 0-19 hold individual status flags, bits 20-25 the map group and bits 26-31 the map
     * number, so flag and map setters must mask around each other.
     */
    private int statusFlags;
    /**
     * Index of the most recently added new flag; -1 when none has been added since the last reset
     * or clear.
     */
    private byte lastFlagIndex;

    /**
     * Animation indices handed to playAnimation; setState picks among them by state, mode and
     * phase.
     */
    private byte idleFrame;
    private byte walkFrame;
    private byte guardFrame;
    private byte attackFrame;
    private byte hurtFrame;
    private byte castFrame;
    private byte deathFrame;

    /**
     * Indexed directly by phase while in state 9, so phase must stay within 0-7 whenever state 9
     * is entered or its animation replayed.
     */
    private byte[] levelFrames;
    /**
     * Used by takeDamage (0, 1, 2 by hit type) and by setState for states 5 and 14 (3 and 2).
     */
    private byte[] actionFrames;
    private byte fallFrame;
    private byte riseFrame;
    /**
     * Each two-entry pair is used only in mode 5: entry 0 when phase is 4 and entry 1 for any
     * other phase.
     */
    private byte[] frontFrames;
    private byte[] backFrames;
    private byte[] sideFrames;
    private byte[] blockFrames;
    private byte[] dodgeFrames;

    /**
     * Set when an attack press arrives during another attack or skill; update and resetState
     * consume it to chain the next combo step.
     */
    private boolean attackQueued;
    /**
     * Counts presses of key 6 or '8' for the double-press check in update; 0 means idle.
     */
    private byte repeatCount;
    /**
     * Frame count of the first press in the current double-press window.
     */
    private int lastRepeatTime;

    // Packed as (growth << 8 | base); the effective value is base + level * growth
    private short baseHp;
    private short baseMp;
    private short physDamage;
    private short physDefense;
    private short critRate;
    private short physTenacity;
    private short magicDamage;
    private short magicDefense;
    private short magicCrit;
    private short magicTenacity;
    /**
     * Unlike the packed stats, crit and fatal bonuses are flat values, copied unchanged into
     * critFinal and fatalFinal by applyStats and recalcStats.
     */
    private short critBonus;
    private short fatalBonus;

    /**
     * Null marks an empty slot; stack sizes live in each Item's count, not in the array.
     */
    private Item[] inventory;
    private Item[] equipment;
    /**
     * Each entry packs a type and a value (see setSkillSlot); 0 means an empty slot that
     * useSkillSlot ignores.
     */
    private short[] skillBar;
    private Music systemSprites;
    private Music iconSprites;
    private MapData frameAnimation;

    private int coins;
    private int gold;

    /**
     * Added to skillPoints once per level gained in setExp.
     */
    private byte skillPointsPerLevel;
    /**
     * Non-null while a skill is being cast or is running; setState for states 17 and 18 reads its
     * kind, so those states must only be entered with it set.
     */
    private Effect activeSkill;

    /**
     * Allocates the fixed-size arrays before initSkills, because setSkillSlot writes straight into
     * skillBar and would fail on a null array.
     */
    public Fighter()
    {
        this.lastFlagIndex = -1;
        this.idleFrame = 8;
        this.walkFrame = 0;
        this.guardFrame = 3;
        this.attackFrame = 4;
        this.hurtFrame = 5;
        this.castFrame = 6;
        this.deathFrame = 7;
        this.levelFrames = new byte[] { 14, 15, 16, 17, 18, 23, 25, 28 };
        this.actionFrames = new byte[] { 9, 10, 11, 12, 13 };
        this.fallFrame = 29;
        this.riseFrame = 33;
        this.frontFrames = new byte[] { 18, 23 };
        this.backFrames = new byte[] { 19, 24 };
        this.sideFrames = new byte[] { 20, 25 };
        this.blockFrames = new byte[] { 21, 26 };
        this.dodgeFrames = new byte[] { 22, 27 };
        this.repeatCount = 0;
        // 48 inventory slots, 8 equipment slots and 12 skill-bar slots; save writes these lengths
        // and load rebuilds the arrays from them.
        this.inventory = new Item[48];
        this.equipment = new Item[8];
        this.skillBar = new short[12];
        this.initSkills(true);
        this.iconSprites = Music.load("I_Icon.xmod");
        this.systemSprites = Music.load("I_System.xmod");
        this.frameAnimation = MapData.load("I_System.xani");
        this.animations = new MapData[2];
        this.animations[0] = MapData.load("E_WolfManLight.xani");
        this.animations[1] = MapData.load("E_WolfManLight2.xani");
        // Type-3 slots hold effect identifiers looked up by findEffect; slots 7, 9 and 10 are
        // three of the five slots draw shows on the HUD.
        this.setSkillSlot(7, 3, 0);
        this.setSkillSlot(9, 3, 1);
        this.setSkillSlot(10, 3, 2);
        this.anim = MapData.load("A_WolfMan.xani");
    }

    /**
     * Empties items, skill bar, effects, money, position and flags, then rebuilds the same default
     * skill-bar layout as the constructor; level, exp and stats are left as they are.
     */
    public final void reset()
    {
        for (int i = 0; i < inventory.length; i++)
            inventory[i] = null;
        for (int i = 0; i < equipment.length; i++)
            equipment[i] = null;
        for (int i = 0; i < skillBar.length; i++)
            skillBar[i] = 0;
        if (effects != null)
            effects.removeAllElements();
        // Must follow the skill-bar clear so the defaults land in zeroed slots.
        initSkills(true);
        setSkillSlot(7, 3, 0);
        setSkillSlot(9, 3, 1);
        setSkillSlot(10, 3, 2);
        coins = 0;
        gold = 0;
        x = 0;
        y = 0;
        statusFlags = 0;
        lastFlagIndex = -1;
    }

    /**
     * Reads each stat as a two-entry list (base at index 1, growth at index 2), stores the pair
     * packed for recalcStats and sets the current value for the present level. Any missing key
     * leaves that stat untouched.
     */
    public final void applyStats(Table baseStats, Table growthStats)
    {
        Object field = baseStats.get("exprience");
        if (field != null)
        {
            Table expTable = (Table) field;
            int expBase = (int) Convert.toLong(expTable.rawGetIndex(1)).longValue();
            int expGrowth = (int) Convert.toLong(expTable.rawGetIndex(2)).longValue();
            // Sets exp from the table's two entries; with base 10, growth 5 and level 2 this gives
            // (10 + 2) * 5 = 60.
            exp = (expBase + level) * expGrowth;
        }
        field = baseStats.get("base");
        if (field != null)
        {
            Table baseTable = (Table) field;
            Object subField;
            subField = baseTable.get("hp");
            if (subField != null)
            {
                Table hpTable = (Table) subField;
                int base = (int) Convert.toLong(hpTable.rawGetIndex(1)).longValue();
                int growth = (int) Convert.toLong(hpTable.rawGetIndex(2)).longValue();
                // Packs growth into the high byte and base into the low byte; base 20 and growth 3
                // pack to 20 | 768 = 788, and at level 5 the current value becomes 20 + 5 * 3 =
                // 35.
                baseHp = (short) (base | (growth << 8));
                maxHp = (short) (base + level * growth);
                // Loading max HP also refills current HP; the MP block does the same below.
                hp = maxHp;
            }
            subField = baseTable.get("mp");
            if (subField != null)
            {
                Table mpTable = (Table) subField;
                int base = (int) Convert.toLong(mpTable.rawGetIndex(1)).longValue();
                int growth = (int) Convert.toLong(mpTable.rawGetIndex(2)).longValue();
                baseMp = (short) (base | (growth << 8));
                maxMp = (short) (base + level * growth);
                mp = maxMp;
            }
            subField = baseTable.get("phydmg");
            if (subField != null)
            {
                Table dmgTable = (Table) subField;
                int base = (int) Convert.toLong(dmgTable.rawGetIndex(1)).longValue();
                int growth = (int) Convert.toLong(dmgTable.rawGetIndex(2)).longValue();
                physDamage = (short) (base | (growth << 8));
                physAtk = (short) (base + level * growth);
            }
            subField = baseTable.get("phydef");
            if (subField != null)
            {
                Table defTable = (Table) subField;
                int base = (int) Convert.toLong(defTable.rawGetIndex(1)).longValue();
                int growth = (int) Convert.toLong(defTable.rawGetIndex(2)).longValue();
                physDefense = (short) (base | (growth << 8));
                physDef = (short) (base + level * growth);
            }
            subField = baseTable.get("phycrit");
            if (subField != null)
            {
                Table critTable = (Table) subField;
                int base = (int) Convert.toLong(critTable.rawGetIndex(1)).longValue();
                int growth = (int) Convert.toLong(critTable.rawGetIndex(2)).longValue();
                critRate = (short) (base | (growth << 8));
                critChance = (short) (base + level * growth);
            }
            subField = baseTable.get("phyten");
            if (subField != null)
            {
                Table tenTable = (Table) subField;
                int base = (int) Convert.toLong(tenTable.rawGetIndex(1)).longValue();
                int growth = (int) Convert.toLong(tenTable.rawGetIndex(2)).longValue();
                physTenacity = (short) (base | (growth << 8));
                physTenFinal = (short) (base + level * growth);
            }
            subField = baseTable.get("magicdmg");
            if (subField != null)
            {
                Table mdmgTable = (Table) subField;
                int base = (int) Convert.toLong(mdmgTable.rawGetIndex(1)).longValue();
                int growth = (int) Convert.toLong(mdmgTable.rawGetIndex(2)).longValue();
                magicDamage = (short) (base | (growth << 8));
                magicAtk = (short) (base + level * growth);
            }
            subField = baseTable.get("magicdef");
            if (subField != null)
            {
                Table mdefTable = (Table) subField;
                int base = (int) Convert.toLong(mdefTable.rawGetIndex(1)).longValue();
                int growth = (int) Convert.toLong(mdefTable.rawGetIndex(2)).longValue();
                magicDefense = (short) (base | (growth << 8));
                magicDef = (short) (base + level * growth);
            }
            subField = baseTable.get("magiccrit");
            if (subField != null)
            {
                Table mcritTable = (Table) subField;
                int base = (int) Convert.toLong(mcritTable.rawGetIndex(1)).longValue();
                int growth = (int) Convert.toLong(mcritTable.rawGetIndex(2)).longValue();
                magicCrit = (short) (base | (growth << 8));
                magicCritFinal = (short) (base + level * growth);
            }
            subField = baseTable.get("magicten");
            if (subField != null)
            {
                Table mtenTable = (Table) subField;
                int base = (int) Convert.toLong(mtenTable.rawGetIndex(1)).longValue();
                int growth = (int) Convert.toLong(mtenTable.rawGetIndex(2)).longValue();
                magicTenacity = (short) (base | (growth << 8));
                magicTen = (short) (base + level * growth);
            }
            // Crit and fatal are read from the top-level table, not the base subtable, yet are
            // only read when the base subtable exists.
            subField = baseStats.get("crit");
            if (subField != null)
            {
                critBonus = (short) Convert.toLong(subField).longValue();
                critFinal = critBonus;
            }
            subField = baseStats.get("fatal");
            if (subField != null)
            {
                fatalBonus = (short) Convert.toLong(subField).longValue();
                fatalFinal = fatalBonus;
            }
        }
        field = baseStats.get("skill");
        if (field != null)
        {
            Table skillTable = (Table) field;
            // Sets the starting skill points and the per-level gain used by setExp.
            skillPoints = (short) Convert.toLong(skillTable.rawGetIndex(1)).longValue();
            skillPointsPerLevel = (byte) Convert.toLong(skillTable.rawGetIndex(2)).longValue();
        }
        field = baseStats.get("v");
        if (field != null)
        {
            Table vTable = (Table) field;
            velX = (int) Convert.toLong(vTable.rawGetIndex(1)).longValue();
            // Shifting left by 10 scales the table value by 1024, so a speed of 4 becomes 4096,
            // the same scale as the 4096 nudge in startAttack.
            velX <<= 10;
            velY = (int) Convert.toLong(vTable.rawGetIndex(2)).longValue();
            velY <<= 10;
        }
    }

    /**
     * Writes every field in one fixed order that load must mirror exactly; a write failure aborts
     * the rest silently, leaving a truncated stream.
     */
    public final void save(DataOutputStream out)
    {
        // A null stream writes nothing.
        if (out == null) return;
        try
        {
            out.writeInt(x);
            out.writeInt(y);
            out.writeByte(facing);
            out.writeInt(exp);
            out.writeShort(hp);
            out.writeShort(maxHp);
            out.writeShort(mp);
            out.writeShort(maxMp);
            out.writeByte(level);
            out.writeShort(critBonus);
            out.writeShort(fatalBonus);
            out.writeShort(critFinal);
            out.writeShort(fatalFinal);
            out.writeShort(physAtk);
            out.writeShort(physDef);
            out.writeShort(critChance);
            out.writeShort(physTenFinal);
            out.writeShort(magicAtk);
            out.writeShort(magicDef);
            out.writeShort(magicCritFinal);
            out.writeShort(magicTen);
            out.writeShort(physDamage);
            out.writeShort(physDefense);
            out.writeShort(critRate);
            out.writeShort(physTenacity);
            out.writeShort(magicDamage);
            out.writeShort(magicDefense);
            out.writeShort(magicCrit);
            out.writeShort(magicTenacity);
            out.writeShort(baseMp);
            out.writeShort(baseHp);
            out.writeInt(statusFlags);
            out.writeShort(skillPoints);
            out.writeByte(skillPointsPerLevel);
            out.writeInt(coins);
            out.writeInt(gold);
            // Array lengths are written as single bytes before their elements so load can rebuild
            // arrays of the saved size.
            out.writeByte(skillBar.length);
            for (int i = 0; i < skillBar.length; i++)
                out.writeShort(skillBar[i]);
            // Each effect is prefixed by its kind byte, which load passes to the Effect
            // constructor before letting the effect read its own data.
            if (effects == null)
            {
                out.writeByte(0);
            }
            else
            {
                out.writeByte(effects.size());
                for (int i = 0; i < effects.size(); i++)
                {
                    Effect fx = (Effect) effects.elementAt(i);
                    out.writeByte(fx.getKind());
                    fx.save(out);
                }
            }
            // Each slot writes the item id and then the item's own data, or -1 alone for an empty
            // slot; equipment uses the same format.
            out.writeByte(inventory.length);
            for (int i = 0; i < inventory.length; i++)
            {
                if (inventory[i] != null)
                {
                    out.writeShort(inventory[i].getId());
                    inventory[i].save(out);
                }
                else
                    out.writeShort(-1);
            }
            out.writeByte(equipment.length);
            for (int i = 0; i < equipment.length; i++)
            {
                if (equipment[i] != null)
                {
                    out.writeShort(equipment[i].getId());
                    equipment[i].save(out);
                }
                else
                    out.writeShort(-1);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Reads fields in exactly the order save writes them; any read failure stops loading silently,
     * leaving the fields read so far replaced and the rest unchanged.
     */
    public final void load(DataInputStream in)
    {
        if (in == null) return;
        try
        {
            x = in.readInt();
            y = in.readInt();
            facing = in.readByte();
            exp = in.readInt();
            hp = in.readShort();
            maxHp = in.readShort();
            mp = in.readShort();
            maxMp = in.readShort();
            level = in.readByte();
            critBonus = in.readShort();
            fatalBonus = in.readShort();
            critFinal = in.readShort();
            fatalFinal = in.readShort();
            physAtk = in.readShort();
            physDef = in.readShort();
            critChance = in.readShort();
            physTenFinal = in.readShort();
            magicAtk = in.readShort();
            magicDef = in.readShort();
            magicCritFinal = in.readShort();
            magicTen = in.readShort();
            physDamage = in.readShort();
            physDefense = in.readShort();
            critRate = in.readShort();
            physTenacity = in.readShort();
            magicDamage = in.readShort();
            magicDefense = in.readShort();
            magicCrit = in.readShort();
            magicTenacity = in.readShort();
            baseMp = in.readShort();
            baseHp = in.readShort();
            statusFlags = in.readInt();
            skillPoints = in.readShort();
            skillPointsPerLevel = in.readByte();
            coins = in.readInt();
            gold = in.readInt();
            // readByte is signed, so the rebuilt arrays match the saved sizes only while those
            // sizes stay below 128.
            skillBar = new short[in.readByte()];
            for (int i = 0; i < skillBar.length; i++)
                skillBar[i] = in.readShort();
            byte fxCount = in.readByte();
            // Drops the existing effect list so the loaded effects, each passed through addEffect,
            // take its place.
            effects = null;
            for (int i = 0; i < fxCount; i++)
            {
                Effect fx = new Effect(in.readByte());
                fx.load(in);
                addEffect(fx);
            }
            inventory = new Item[in.readByte()];
            for (int i = 0; i < inventory.length; i++)
            {
                short id = in.readShort();
                // -1 marks an empty slot; any other id is rebuilt through Item.fromId and then
                // reads its own saved data.
                if (id != -1)
                {
                    Item item = Item.fromId(id);
                    item.load(in);
                    inventory[i] = item;
                }
            }
            equipment = new Item[in.readByte()];
            for (int i = 0; i < equipment.length; i++)
            {
                short id = in.readShort();
                if (id != -1)
                {
                    Item item = Item.fromId(id);
                    item.load(in);
                    equipment[i] = item;
                }
            }
        }
        catch (Exception e) {}
    }

    public final Music getSystemSprites()
    {
        return systemSprites;
    }

    /**
     * Fills slots 2, 4, 6 and 8 with type-1 entries carrying bit values 16, 4, 8 and 32, which
     * useSkillSlot interprets; keys '2', '4' and '6' and the double-press in update reach these
     * slots.
     */
    private void initSkills(boolean fresh)
    {
        setSkillSlot(2, 1, 16);
        setSkillSlot(4, 1, 4);
        setSkillSlot(6, 1, 8);
        setSkillSlot(8, 1, 32);
    }

    public final int getGold()
    {
        return gold;
    }

    public final void setGold(int amount)
    {
        gold = amount;
    }

    public final int getCoins()
    {
        return coins;
    }

    public final void setCoins(int amount)
    {
        coins = amount;
    }

    /**
     * Totals the counts of every stack with this id, so two stacks of 15 and 7 give 22.
     */
    public final int countItemById(int id)
    {
        int count = 0;
        for (int i = 0; i < inventory.length; i++)
        {
            if (inventory[i] != null && inventory[i].getId() == id)
                count += inventory[i].getCount();
        }
        return count;
    }

    /**
     * Returns free capacity in units, not slots: for single-count items it counts empty slots, for
     * stackables it adds a full stack per empty slot plus the unused room in each matching stack.
     */
    public final int freeSlotsFor(Item item)
    {
        int slots = 0;
        // With maxCount 20, one stack of 15 and two empty slots, the other branch gives 5 + 20 +
        // 20 = 45.
        if (item.getMaxCount() == 1)
        {
            for (int i = 0; i < inventory.length; i++)
            {
                if (inventory[i] == null)
                    slots++;
            }
        }
        else
        {
            for (int i = 0; i < inventory.length; i++)
            {
                if (inventory[i] == null)
                    slots += item.getMaxCount();
                else if (inventory[i].getId() == item.getId())
                    slots += item.getMaxCount() - inventory[i].getCount();
            }
        }
        return slots;
    }

    /**
     * Stores fresh items built from the id rather than the passed object. Single-count items take
     * one empty slot each; stackables top up matching stacks first, then open new stacks, and
     * whatever does not fit is discarded.
     */
    public final void addItem(Item item, int count)
    {
        if (item == null) return;
        // Single-count items fill empty slots one by one until count reaches 0 or the inventory
        // ends.
        if (item.getMaxCount() == 1)
        {
            for (int i = 0; i < inventory.length; i++)
            {
                if (count <= 0) return;
                if (inventory[i] == null)
                {
                    Item copy = Item.fromId(item.getId());
                    inventory[i] = copy;
                    count--;
                }
            }
            return;
        }
        // With maxCount 20, an existing stack of 15 and count 12, this loop fills the stack to 20
        // and leaves 7 for the empty-slot loop below.
        for (int i = 0; i < inventory.length; i++)
        {
            if (inventory[i] == null || inventory[i].getId() != item.getId())
                continue;
            // Full stacks have no space and are skipped.
            int space = inventory[i].getMaxCount() - inventory[i].getCount();
            if (space == 0) continue;
            if (space >= count)
            {
                inventory[i].setCount((byte) (inventory[i].getCount() + count));
                return;
            }
            // When the stack cannot take everything it is filled to the limit and the remainder
            // carries on to later stacks.
            inventory[i].setCount(inventory[i].getMaxCount());
            count -= space;
            if (count == 0) return;
        }
        // Opens new stacks in empty slots: a full one per slot while more than a stack remains,
        // then a final partial stack.
        for (int i = 0; i < inventory.length; i++)
        {
            if (inventory[i] == null)
            {
                Item copy = Item.fromId(item.getId());
                if (count <= item.getMaxCount())
                {
                    copy.setCount((byte) count);
                    inventory[i] = copy;
                    return;
                }
                copy.setCount(copy.getMaxCount());
                count -= copy.getMaxCount();
                inventory[i] = copy;
            }
        }
    }

    /**
     * Matches by object identity, not id, so the caller must pass the very instance held in the
     * inventory.
     */
    public final void removeItem(Item item)
    {
        for (int i = 0; i < inventory.length; i++)
        {
            if (inventory[i] == item)
            {
                inventory[i] = null;
                return;
            }
        }
    }

    /**
     * Also matches by identity; a stack whose count does not exceed the amount is removed
     * entirely, otherwise it is reduced.
     */
    public final void removeItemCount(Item item, int count)
    {
        if (item == null) return;
        for (int i = 0; i < inventory.length; i++)
        {
            if (inventory[i] == item)
            {
                if (inventory[i].getCount() <= count)
                {
                    inventory[i] = null;
                    return;
                }
                inventory[i].setCount((byte) (inventory[i].getCount() - count));
                return;
            }
        }
    }

    /**
     * Draws the amount from stacks in slot order; removing 20 from stacks of 15 and 10 empties the
     * first and leaves 5 in the second. Any shortfall is simply ignored.
     */
    public final void removeItemsById(int id, int count)
    {
        if (count <= 0) return;
        for (int i = 0; i < inventory.length; i++)
        {
            Item item = inventory[i];
            if (item != null && item.getId() == id)
            {
                // A stack larger than what remains absorbs the rest and ends the search.
                if (item.getCount() > count)
                {
                    item.setCount((byte) (item.getCount() - count));
                    return;
                }
                count -= item.getCount();
                inventory[i] = null;
                if (count == 0) return;
            }
        }
    }

    public final Item[] getInventory()
    {
        return inventory;
    }

    public final Item[] getEquipment()
    {
        return equipment;
    }

    // Slot layout: type in the top 4 bits, value in the low 12 bits
    public final void setSkillSlot(int index, int type, int value)
    {
        // Type keeps only its low 4 bits and value its low 12; setSkillSlot(7, 3, 0) stores 0x3000
        // and setSkillSlot(2, 1, 16) stores 0x1010.
        skillBar[index] = (short) (type << 12 & 0xF000 | value & 0xFFF);
    }

    public final short[] getSkillBar()
    {
        return skillBar;
    }

    /**
     * Acts on a slot by its type: 1 changes movement state and direction, 2 checks an inventory
     * item, 3 starts a skill effect.
     */
    private void useSkillSlot(int index)
    {
        // An empty slot does nothing.
        if (skillBar[index] == 0) return;
        // Masking before the shift keeps only the 4 type bits; because skillBar holds shorts, type
        // 8 and above makes the short negative, but the int mask still yields the type.
        int type = (skillBar[index] & 0xF000) >> 12;
        int data = skillBar[index] & 0xFFF;
        switch (type)
        {
        case 1:
            // Bit 0x10 enters state 7, refused in mode 5 or once jumpCount is above 2.
            if ((data & 0x10) != 0)
            {
                if (mode == 5 || jumpCount > 2) return;
                setState(7);
            }
            else if ((data & 0x4) != 0 || (data & 0x8) != 0)
            {
                // Bits 0x4 and 0x8 move to state 4 only from states 3 or 17; any other state drops
                // the press.
                if (state != 3 && state != 17) return;
                setState(4);
            }
            // Reached for any type-1 value that passes the checks above, including one with
            // neither bit, such as the 32 in slot 8.
            setDirection(data);
            break;
        case 2:
            // For type 2 the value is an inventory index, so it must stay below 48.
            Item item = inventory[data];
            // An item at zero durability only shows one of two messages, chosen by isUsable, and
            // is not used.
            if (item != null && item.getDurability() == 0)
            {
                if (item.isUsable())
                    showMessage(GameEngine.getString(6), 0);
                else
                    showMessage(GameEngine.getString(7), 0);
                return;
            }
            break;
        case 3:
            // Skills cannot start while airborne.
            if (isAirborne(0)) return;
            Effect effect = findEffect(data);
            // Refuses to start a second skill while one is active, and needs the effect to be
            // present in the effect list and ready.
            if (activeSkill == null && effect != null && effect.canActivate())
            {
                activeSkill = effect;
                // MP is paid when the skill starts, not when it takes effect.
                mp -= effect.getCost();
                // Kind-1 skills run for 45 update calls, counted down in update.
                if (activeSkill.getKind() == 1)
                    skillTimer = 45;
                setState(18);
            }
            break;
        }
    }

    /**
     * Each bonus int holds a signed amount above bit 8 and a stat id in the low 8 bits; unknown
     * ids are ignored.
     */
    private void applyItemBonus(Item item, int amplify)
    {
        if (item == null) return;
        int[] bonuses = item.getBonuses();
        for (int i = 0; i < bonuses.length; i++)
        {
            int value = bonuses[i] >> 8;
            // Enhancement scales by (100 + (level + 1)^2) percent with integer division: amount
            // 100 at level 2 becomes 100 * 109 / 100 = 109.
            if (amplify > 0)
                value = value * (100 + (amplify + 1) * (amplify + 1)) / 100;
            int stat = bonuses[i] & 0xFF;
            switch (stat)
            {
            case 1:
                maxHp += value;
                break;
            case 3:
                maxMp += value;
                break;
            case 5:
                physAtk += value;
                break;
            case 6:
                physDef += value;
                break;
            case 7:
                critChance += value;
                break;
            case 8:
                physTenFinal += value;
                break;
            case 9:
                magicAtk += value;
                break;
            case 10:
                magicDef += value;
                break;
            case 11:
                magicCritFinal += value;
                break;
            case 12:
                magicTen += value;
                break;
            case 15:
                critFinal += value;
                break;
            case 16:
                fatalFinal += value;
                break;
            }
        }
    }

    public final int getExp()
    {
        return exp;
    }

    /**
     * Negative amounts clamp to 0, then surplus exp is spent on level-ups until it drops below the
     * next requirement.
     */
    public final void setExp(int amount)
    {
        boolean leveled = false;
        exp = amount < 0 ? 0 : amount;
        // Requirement is (level + 49) * (level + 1): 100 at level 1 and 153 at level 2, so 260 exp
        // at level 1 ends at level 3 with 7 left.
        int required = (level + 49) * (level + 1);
        while (exp >= required)
        {
            exp -= required;
            level++;
            skillPoints += skillPointsPerLevel;
            required = (level + 49) * (level + 1);
            leveled = true;
        }
        // Only a real level-up rebuilds stats, refills HP and MP and shows the message.
        if (leveled)
        {
            recalcStats();
            hp = maxHp;
            mp = maxMp;
            showMessage(GameEngine.getString(41), 0);
        }
    }

    /**
     * Keeps the 20 flag bits and replaces both 6-bit map fields; values above 63 are cut to their
     * low 6 bits.
     */
    public final void setMapId(int group, int map)
    {
        statusFlags &= 0xFFFFF;
        statusFlags |= (group & 0x3F) << 20;
        statusFlags |= (map & 0x3F) << 26;
    }

    /**
     * Returns group in element 0 and map in element 1, the reverse split of setMapId.
     */
    public final byte[] getMapId()
    {
        byte[] mapId = new byte[2];
        mapId[0] = (byte) (statusFlags >> 20 & 0x3F);
        mapId[1] = (byte) (statusFlags >> 26 & 0x3F);
        return mapId;
    }

    /**
     * Setting an existing flag is ignored, so lastFlagIndex only moves when a new flag is added.
     */
    public final void addStatusFlag(int flag)
    {
        if (hasStatusFlag(flag)) return;
        statusFlags |= (1 << flag);
        lastFlagIndex = (byte) flag;
    }

    public final boolean hasStatusFlag(int flag)
    {
        return (statusFlags & (1 << flag)) != 0;
    }

    /**
     * Finds the highest set flag among bits 0-19 (0 when none is set) and returns lastFlagIndex
     * unless that highest bit is above it, in which case it returns -1.
     */
    public final int findHighestFlag()
    {
        int index = 0;
        for (int i = 19; i >= 0; i--)
        {
            if (hasStatusFlag(i))
            {
                index = i;
                break;
            }
        }
        // With flags 3 and 7 set and the last one added being 7, this returns 7; if 7 was added
        // before 3 it returns -1. With no flags and lastFlagIndex -1, 0 > -1 also yields -1.
        if (index > lastFlagIndex)
            return -1;
        return lastFlagIndex;
    }

    /**
     * Only resets lastFlagIndex; the flag bits themselves stay set.
     */
    public final void clearLastFlag(int flag)
    {
        lastFlagIndex = -1;
    }

    /**
     * Stores the new state and starts its animation; states with no case keep the current
     * animation.
     */
    public final synchronized void setState(int newState)
    {
        // State 0 blocks every change, so once in state 0 only a direct field write leaves it.
        if (state == 0) return;
        // The animation restarts even when the state is unchanged, but the level screen is told
        // only about real changes.
        boolean changed = state != newState;
        state = (byte) newState;
        switch (newState)
        {
        case 2:
            byte deathAnim = idleFrame;
            // In mode 5 each state below takes its animation from the matching pair, chosen by
            // whether phase is 4.
            if (mode == 5)
            {
                if (phase == 4)
                    deathAnim = dodgeFrames[0];
                else
                    deathAnim = dodgeFrames[1];
            }
            playAnimation(deathAnim);
            break;
        case 3:
            playAnimation(walkFrame);
            break;
        case 4:
            playAnimation(guardFrame);
            break;
        case 5:
            // newState is 5 inside this case, so the condition depends only on mode; mode 1 uses
            // actionFrames[3].
            if (mode != 1 && newState != 2)
            {
                byte hitAnim = castFrame;
                if (mode == 5)
                {
                    if (phase == 4)
                        hitAnim = sideFrames[0];
                    else
                        hitAnim = sideFrames[1];
                }
                playAnimation(hitAnim);
            }
            else
            {
                playAnimation(actionFrames[3]);
            }
            break;
        case 6:
            if (mode == 0)
                playAnimation(deathFrame);
            else if (mode == 5)
            {
                byte blockAnim;
                if (phase == 4)
                    blockAnim = blockFrames[0];
                else
                    blockAnim = blockFrames[1];
                playAnimation(blockAnim);
            }
            break;
        // jumpCount 2 uses castFrame; any other count uses attackFrame or, in mode 5, a
        // frontFrames entry.
        case 7:
            if (jumpCount == 2)
            {
                playAnimation(castFrame);
            }
            else
            {
                byte atkAnim = attackFrame;
                if (mode == 5)
                {
                    if (phase == 4)
                        atkAnim = frontFrames[0];
                    else
                        atkAnim = frontFrames[1];
                }
                playAnimation(atkAnim);
            }
            break;
        case 8:
            byte backAnim = hurtFrame;
            if (mode == 5)
            {
                if (phase == 4)
                    backAnim = backFrames[0];
                else
                    backAnim = backFrames[1];
            }
            playAnimation(backAnim);
            break;
        case 9:
            // Combo step animation chosen by phase, as also done by update when a queued attack
            // advances phase.
            playAnimation(levelFrames[phase]);
            break;
        case 13:
            playAnimation(fallFrame);
            break;
        case 14:
            playAnimation(actionFrames[2]);
            break;
        case 16:
            playAnimation(riseFrame);
            break;
        case 17:
            // Both skill states derive the animation index from the active skill's kind, so
            // activeSkill must be non-null here.
            playAnimation(33 + activeSkill.getKind());
            break;
        case 18:
            playAnimation(30 + activeSkill.getKind());
            break;
        }
        // Sends event 2 with the new state to the level screen so other code can react to the
        // change.
        if (changed)
        {
            LevelScreen menu = GameEngine.getInstance().getLevelScreen();
            if (menu != null)
                menu.postEvent(2, this, new Long(newState));
        }
    }

    /**
     * Maps key presses to actions; does nothing while HP is 0 or less, in states 10 or 13, or in
     * modes 1, 2 or 3.
     */
    public final void handleAction(int key, int eventType)
    {
        if (hp <= 0) return;
        if (state == 10 || state == 13) return;
        if (mode == 1 || mode == 2 || mode == 3) return;
        // Outside mode 5, event types 1 and 3 only end state 4 through resetState and never reach
        // the key switch.
        if (mode != 5 && (eventType == 1 || eventType == 3))
        {
            if (state == 4)
                resetState();
            return;
        }
        switch (key)
        {
        // An attack press first looks for a type-3 actor overlapping this one and runs its dialog
        // instead of attacking; during a skill or in mode 5 the press is only queued.
        case 2:
        case '5':
            if (activeSkill == null && mode != 5)
            {
                LevelScreen menu = GameEngine.getInstance().getLevelScreen();
                if (menu != null)
                {
                    Vector sprites = menu.getActors();
                    for (int i = 0; i < sprites.size(); i++)
                    {
                        Actor actor = (Actor) sprites.elementAt(i);
                        if (actor.getType() == 3 && Random.intersects(actor.getBounds(), getBounds()))
                        {
                            ((Monster) actor).runDialog(true);
                            return;
                        }
                    }
                }
                startAttack();
            }
            else
                attackQueued = true;
            break;
        // Keys 3 and 4 set direction 4 or 8 and, from states 3 or 17, move to state 4, matching
        // the type-1 skill-slot path.
        case 3:
            setDirection(4);
            if (state == 3 || state == 17)
                setState(4);
            break;
        case 4:
            setDirection(8);
            if (state == 3 || state == 17)
                setState(4);
            break;
        case 5:
            if (mode != 5 && jumpCount < 2)
            {
                setDirection(16);
                setState(7);
            }
            break;
        case 6:
        // A first press records the frame; a second press before update clears the window raises
        // the count to 2, which update turns into slot 8. Presses only count in mode 5 or state 3.
        case '8':
            if (mode == 5 || state == 3)
            {
                repeatCount++;
                if (repeatCount == 1)
                {
                    lastRepeatTime = GameEngine.getFrameCount();
                    break;
                }
            }
            break;
        // Key 35, '*' and '0' use slots 11, 10 and 0, three of the HUD slots shown by draw.
        case 35:
            useSkillSlot(11);
            break;
        case '*':
            useSkillSlot(10);
            break;
        case '0':
            useSkillSlot(0);
            break;
        case '1':
            // Keys '1' and '3' combine bit 16 with 4 or 8 (20 and 24) and enter state 7 under the
            // same limit as key 5.
            if (mode != 5 && jumpCount < 2)
            {
                setDirection(20);
                setState(7);
            }
            break;
        case '2':
            useSkillSlot(2);
            break;
        case '3':
            if (mode != 5 && jumpCount < 2)
            {
                setDirection(24);
                setState(7);
            }
            break;
        case '4':
            useSkillSlot(4);
            break;
        case '6':
            useSkillSlot(6);
            break;
        case '7':
            useSkillSlot(7);
            break;
        case '9':
            useSkillSlot(9);
            break;
        }
    }

    /**
     * Returns to state 3 with movement and jump count cleared, except that a queued attack at
     * phase 4 launches phase 5 instead.
     */
    public final void resetState()
    {
        moveX = 0;
        moveY = 0;
        jumpCount = 0;
        if (attackQueued && phase == 4)
        {
            phase = 5;
            // Bit 4 of facing flips the horizontal sign; -40960 is -40 on the same 1024 scale as
            // the speeds.
            int fx = (facing & 4) != 0 ? -velX : velX;
            setVelocity(fx, -40960);
            setState(7);
            return;
        }
        // Mode is cleared before setState so state 3 is entered outside mode 5; phase and the
        // queue are cleared after it.
        mode = 0;
        setState(3);
        phase = 0;
        attackQueued = false;
    }

    /**
     * Sets downward movement and enters state 5 unless the fall interrupts an attack in state 9.
     */
    public final void startFall()
    {
        // Phase 5 of mode 5 falls at 10240 instead of 1024 and advances to phase 6.
        if (mode == 5 && phase == 5)
        {
            moveY = 10240;
            phase = 6;
        }
        else
        {
            moveY = 1024;
        }
        // In state 9 only the speed changes, so the attack animation keeps running.
        if (state != 9)
            setState(5);
    }

    /**
     * In the air this starts the phase-7 attack once; on the ground it either starts the combo at
     * phase 0 or, mid-combo, queues the next step.
     */
    public final void startAttack()
    {
        if (isAirborne(0))
        {
            if (phase == 7) return;
            phase = 7;
        }
        else
        {
            if (state == 9)
            {
                attackQueued = true;
                // A repeated ground attack queues the next step and nudges 4096 toward the facing
                // side without restarting the animation.
                setVelocity((facing & 4) != 0 ? -4096 : 4096, 0);
                return;
            }
            phase = 0;
        }
        setState(9);
    }

    /**
     * Runs the inherited leave logic first, then drops any active skill and clears the camera's
     * children.
     */
    public final void onLeave()
    {
        super.onLeave();
        activeSkill = null;
        Camera camera = GameEngine.getInstance().getCamera();
        camera.clearChildren();
    }

    /**
     * Hits every actor the level screen lists that collides with this one, passing phase as the
     * hit argument except that phase 7 passes 3.
     */
    private void hitTouching()
    {
        LevelScreen menu = GameEngine.getInstance().getLevelScreen();
        Vector sprites = menu.getActors();
        for (int i = 0; i < sprites.size(); i++)
        {
            Actor actor = (Actor) sprites.elementAt(i);
            if (collidesWith(actor))
                hit(actor, null, phase == 7 ? 3 : phase);
        }
    }

    /**
     * Runs once per frame: resolves the double-press window, advances a running kind-1 skill, then
     * updates the current state.
     */
    public final void update()
    {
        if (repeatCount == 1)
        {
            // A single press left alone for more than 2 frames moves state 3 or 4 to state 13 and
            // closes the window.
            if (lastRepeatTime + 2 < GameEngine.getFrameCount())
            {
                if (state == 4 || state == 3)
                {
                    moveX = 0;
                    setState(13);
                }
                repeatCount = 0;
            }
        }
        else if (repeatCount > 1)
        {
            // Two or more presses within the window use skill slot 8.
            useSkillSlot(8);
            repeatCount = 0;
        }
        // A kind-1 skill hits touching actors every frame until skillTimer runs out, then clears
        // the aura and returns to state 3 before any state logic runs.
        if (activeSkill != null && activeSkill.getKind() == 1)
        {
            hitTouching();
            skillTimer--;
            if (skillTimer <= 0)
            {
                skillTimer = 0;
                activeSkill = null;
                clearAura();
                resetState();
                return;
            }
        }
        switch (state)
        {
        // State 2 hits touching actors only in mode 5 and returns to state 3 when its animation
        // ends.
        case 2:
            if (mode == 5)
                hitTouching();
            if (anim.isLastFrame(frame, speed))
                resetState();
            return;
        case 3:
            if (isAirborne(0))
                startFall();
            return;
        case 5:
            applyGravity();
            if (anim.isLastFrame(frame, speed))
                setState(6);
            return;
        case 6:
            applyGravity();
            return;
        case 4:
            applyGravity();
            return;
        case 14:
            applyGravity();
            return;
        case 7:
            applyGravity();
            if (anim.isLastFrame(frame, speed))
                setState(8);
            return;
        case 8:
            if (mode == 5 && phase == 5)
                hitTouching();
            applyGravity();
            return;
        // State 9 runs the combo: gravity applies only to the phase-7 air attack and touching
        // actors are hit every frame.
        case 9:
            if (phase == 7)
                applyGravity();
            if (anim.isLastFrame(frame, speed))
            {
                // At the end of each step a queued attack advances phase; reaching phase 4
                // switches to mode 5 and launches with half the speeds, otherwise the next combo
                // animation plays.
                if (attackQueued)
                {
                    attackQueued = false;
                    phase++;
                    if (phase == 4)
                    {
                        mode = 5;
                        int fx = (facing & 4) != 0 ? -velX >> 1 : velX >> 1;
                        setVelocity(fx, -velY >> 1);
                        setState(7);
                        return;
                    }
                    applyGravity();
                    playAnimation(levelFrames[phase]);
                }
                else if (moveY == 0)
                    resetState();
                else if (moveY > 0)
                    setState(6);
                else if (moveY < 0)
                    setState(8);
            }
            // Runs even on the frame the combo ends or changes state.
            hitTouching();
            return;
        case 10:
            if (anim.isLastFrame(frame, speed))
            {
                if (isAirborne(0))
                {
                    startFall();
                    return;
                }
                resetState();
            }
            return;
        case 13:
            if (anim.isLastFrame(frame, speed))
                resetState();
            return;
        case 16:
            // State 16 resets phase and state when its animation ends; with HP at 0 it also shows
            // a message and fades the level screen out.
            if (anim.isLastFrame(frame, speed))
            {
                phase = 0;
                resetState();
                if (hp <= 0)
                {
                    showMessage(GameEngine.getString(168), 1);
                    GameEngine.getInstance().getLevelScreen().fadeOut(0);
                }
            }
            return;
        // The skill's own update runs every frame in state 17; non-kind-1 skills end when the
        // animation does, while kind-1 skills stay active until update's timer ends them.
        case 17:
            activeSkill.update();
            if (anim.isLastFrame(frame, speed))
            {
                if (activeSkill.getKind() != 1)
                {
                    resetState();
                    activeSkill = null;
                }
                Camera camera = GameEngine.getInstance().getCamera();
                camera.detach();
            }
            return;
        // When the wind-up animation ends the skill enters state 17 in mode 6 and resets its
        // effect; kind-1 skills also set phase 2 and call startCast.
        case 18:
            if (anim.isLastFrame(frame, speed))
            {
                setState(17);
                mode = 6;
                activeSkill.reset();
                if (activeSkill.getKind() == 1)
                {
                    phase = 2;
                    startCast();
                    return;
                }
            }
        }
    }

    /**
     * Draws the HUD: panel graphics, three bars, level digits and five skill-bar slots.
     */
    public final void draw(Canvas g)
    {
        frameAnimation.drawGroup(g, 0, 0, 2, frameAnimation.nextFrame(2, 0), 0, false);
        // Each bar fills 68 pixels in proportion from x = 33; 50 HP of 100 ends at 33 + 34 = 67.
        int hpWidth = 33 + hp * 68 / maxHp;
        g.setColor(16711680);
        g.drawLine(33, 15, hpWidth, 15);
        g.setColor(16763337);
        g.drawLine(33, 16, hpWidth, 16);
        g.setColor(16711680);
        g.drawLine(33, 17, hpWidth, 17);
        int mpWidth = 33 + mp * 68 / maxMp;
        g.setColor(2105599);
        g.drawLine(33, 21, mpWidth, 21);
        g.setColor(12500735);
        g.drawLine(33, 22, mpWidth, 22);
        g.setColor(2105599);
        g.drawLine(33, 23, mpWidth, 23);
        // Uses the same requirement as setExp; 50 exp at level 1 is 50 of 100, ending at 67.
        int expWidth = 33 + exp * 68 / ((level + 49) * (level + 1));
        g.setColor(5292062);
        g.drawLine(33, 27, expWidth, 27);
        g.setColor(11860373);
        g.drawLine(33, 28, expWidth, 28);
        g.setColor(5292062);
        g.drawLine(33, 29, expWidth, 29);
        frameAnimation.drawGroup(g, 160, 240, 3, frameAnimation.nextFrame(3, 0), 0, false);
        int px = 33;
        // Draws level as two digits, with the tens digit skipped when it is 0 but the units always
        // 5 pixels to the right.
        int digit = level / 10;
        if (digit != 0)
        {
            systemSprites.draw(g, px, 3, digit, 0);
        }
        px += 5;
        digit = level % 10;
        systemSprites.draw(g, px, 3, digit, 0);
        // Shows slots 7, 9, 10, 0 and 11 at fixed x positions along y = 216.
        for (int slot = 0; slot < 5; slot++)
        {
            int data = 0;
            switch (slot)
            {
            case 0:
                data = skillBar[7];
                px = 121;
                break;
            case 1:
                data = skillBar[9];
                px = 147;
                break;
            case 2:
                data = skillBar[10];
                px = 173;
                break;
            case 3:
                data = skillBar[0];
                px = 199;
                break;
            case 4:
                data = skillBar[11];
                px = 226;
                break;
            }
            // Unpacks the slot the same way useSkillSlot does; type-1 and empty slots draw
            // nothing.
            int type = (data & 0xF000) >> 12;
            data &= 0xFFF;
            switch (type)
            {
            case 2:
                Item item = inventory[data];
                if (item == null) break;
                short icon = item.getIcon();
                if (icon == -1) break;
                iconSprites.draw(g, px, 216, icon, 0);
                // Stackable items show their count as two digits, the tens digit only when
                // non-zero.
                if (item.getMaxCount() > 1)
                {
                    int count = item.getCount() / 10;
                    if (count != 0)
                        systemSprites.draw(g, px + 6, 225, count, 0);
                    count = item.getCount() % 10;
                    systemSprites.draw(g, px + 11, 225, count, 0);
                }
                break;
            case 3:
                Effect effect = findEffect(data);
                if (effect == null) break;
                byte fxIcon = effect.getIcon();
                if (fxIcon != -1)
                    iconSprites.draw(g, px, 216, fxIcon, 0);
                int elapsed = GameEngine.getFrameCount() - effect.getStartTime();
                // With a cooldown of 60 frames and 30 elapsed the overlay starts at 216 + 8 and is
                // 8 pixels tall.
                if (elapsed < effect.getCooldown())
                {
                    // Cooldown overlay shrinks as the effect recharges
                    int overlayHeight = elapsed * 16 / effect.getCooldown();
                    g.fillRect(px, 216 + overlayHeight, 16, 16 - overlayHeight, 0, 50);
                }
                break;
            }
        }
        frameAnimation.drawGroup(g, 0, 240, 1, frameAnimation.nextFrame(0, 0), 0, false);
        frameAnimation.drawGroup(g, 320, 240, 0, frameAnimation.nextFrame(1, 0), 0, false);
    }

    /**
     * Rebuilds every final stat from the packed base and growth values for the current level, then
     * adds equipment and active effect bonuses and hands each result to its setter.
     */
    public final void recalcStats()
    {
        int maxLevel = level;
        // Unpacks low byte as base and high byte as growth; packed 788 at level 5 gives 20 + 5 * 3
        // = 35.
        maxHp = (short) ((baseHp & 0xFF) + maxLevel * (baseHp >> 8 & 0xFF));
        maxMp = (short) ((baseMp & 0xFF) + maxLevel * (baseMp >> 8 & 0xFF));
        physAtk = (short) ((physDamage & 0xFF) + maxLevel * (physDamage >> 8 & 0xFF));
        physDef = (short) ((physDefense & 0xFF) + maxLevel * (physDefense >> 8 & 0xFF));
        critChance = (short) ((critRate & 0xFF) + maxLevel * (critRate >> 8 & 0xFF));
        physTenFinal = (short) ((physTenacity & 0xFF) + maxLevel * (physTenacity >> 8 & 0xFF));
        magicAtk = (short) ((magicDamage & 0xFF) + maxLevel * (magicDamage >> 8 & 0xFF));
        magicDef = (short) ((magicDefense & 0xFF) + maxLevel * (magicDefense >> 8 & 0xFF));
        magicCritFinal = (short) ((magicCrit & 0xFF) + maxLevel * (magicCrit >> 8 & 0xFF));
        magicTen = (short) ((magicTenacity & 0xFF) + maxLevel * (magicTenacity >> 8 & 0xFF));
        // Crit and fatal restart from their flat bonuses, so bonuses are never added twice across
        // calls.
        critFinal = critBonus;
        fatalFinal = fatalBonus;
        for (int i = 0; i < equipment.length; i++)
        {
            Item item = equipment[i];
            if (item == null) continue;
            // Socketed items use the enhancement level of the item holding them.
            byte enhance = item.getEnhanceLevel();
            applyItemBonus(item, enhance);
            Item[] subItems = item.getSockets();
            if (subItems != null)
            {
                for (int j = 0; j < subItems.length; j++)
                {
                    Item sub = subItems[j];
                    if (sub != null)
                        applyItemBonus(sub, enhance);
                }
            }
        }
        // Non-expired effects add value times effect level to six stats; other stat ids are
        // skipped.
        if (effects != null)
        {
            for (int i = 0; i < effects.size(); i++)
            {
                Effect fx = (Effect) effects.elementAt(i);
                if (fx.isExpired()) continue;
                int rawValue = fx.getValue();
                // Stat id comes from the top 8 bits and the per-level amount from bits 12-19.
                int statId = rawValue >>> 24;
                int statValue = rawValue >> 12 & 0xFF;
                switch (statId)
                {
                case 5:
                    physAtk += statValue * fx.getLevel();
                    break;
                case 1:
                    maxHp += statValue * fx.getLevel();
                    break;
                case 15:
                    critFinal += statValue * fx.getLevel();
                    break;
                case 9:
                    magicAtk += statValue * fx.getLevel();
                    break;
                case 3:
                    maxMp += statValue * fx.getLevel();
                    break;
                case 16:
                    fatalFinal += statValue * fx.getLevel();
                    break;
                }
            }
        }
        // Setters run after all bonuses are summed, each receiving the final value.
        setMaxHp(maxHp);
        setMaxMp(maxMp);
        setPhysDef(physDef);
        setCritRate(critChance);
        setPhysTen(physTenFinal);
        setPhysAtk(physAtk);
        setMagicCrit(magicCritFinal);
        setMagicDef(magicDef);
        setMagicAtk(magicAtk);
        setMagicTen(magicTen);
        setCrit(critFinal);
        setFatal(fatalFinal);
    }

    /**
     * Applies a hit: cancels any skill, aura and camera tracking, moves the actor found by
     * findActor(4, 1) above this one, subtracts damage, then either knocks back on death or plays
     * a hurt reaction.
     */
    public final void takeDamage(Actor attacker, int type, int damage, int detail)
    {
        GameEngine engine = GameEngine.getInstance();
        LevelScreen menu = engine.getLevelScreen();
        Camera camera = engine.getCamera();
        mode = 0;
        camera.detach();
        clearAura();
        activeSkill = null;
        // The actor is placed 49152 above the fighter, 48 on the 1024 scale, with a new
        // appearAnim.
        Monster monster = (Monster) menu.findActor(4, 1);
        if (monster != null)
        {
            monster.appearAnim = (byte) Random.nextInt(4);
            monster.setPosition(x, y - 49152);
        }
        // HP is clamped at 0 on death, and the knockback pushes away from the attacker's side.
        hp -= damage;
        if (hp <= 0)
        {
            hp = 0;
            knockback(x < attacker.getX() ? -velX : velX, -32768, 1);
        }
        else
        {
            // Keeps the high nibble of facing and turns toward the attacker by setting bit 8 or 4
            // opposite to the attacker's bit 4; type-2 attackers use their owner's facing.
            facing &= 0xF0;
            if (attacker.getType() == 2)
            {
                facing |= (attacker.owner.facing & 4) != 0 ? 8 : 4;
            }
            else
            {
                facing |= (attacker.facing & 4) != 0 ? 8 : 4;
            }
            // Types 0 and 2 share one hurt animation, type 1 uses another, and any other type uses
            // a third with an upward knockback.
            if (type == 0 || type == 2)
            {
                playAnimation(actionFrames[0]);
                setState(10);
            }
            else if (type == 1)
            {
                playAnimation(actionFrames[1]);
                setState(10);
            }
            else
            {
                playAnimation(actionFrames[2]);
                knockback(0, -32768, 3);
            }
        }
        // Damage numbers are shown only for positive damage.
        if (damage > 0)
            showDamage(damage, detail);
    }
}
