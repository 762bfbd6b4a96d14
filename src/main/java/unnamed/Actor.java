package unnamed;

import java.util.Vector;

// Base of the player (Fighter) and of monsters, NPCs and effects (Monster): position, stats,
// animation, movement on the level map and combat. x, y: the foot point in pixels << 10.
// facing: 4 left, 8 right, 16 up. state: 0 pooled, 1 hidden, then the subclass's states
// (2 appear, 3 stand, 4 walk, 5-8 fall/jump, 9 attack, 10 hurt, 12 die, 14 knocked, 16 get up).
public abstract class Actor
{
    /**
     * Applied to moveY once per frame, so a fall gains 4 px per frame each frame until the 16 px
     * cap in applyGravity.
     */
    static final int GRAVITY = 4 << 10; // px per frame per frame, << 10

    int x, y;
    byte facing = 8;
    short hp, maxHp, mp, maxMp;
    byte level;
    int exp;
    byte state;
    byte mode, phase, action;
    int timer;
    MapData anim;
    int frame, speed; // animation index and its packed frame state (MapData)
    MapData[] animations;
    int moveX, moveY, velX, velY; // velocity; Fighter's walk and jump speed
    int jumpCount;
    short skillPoints;
    int skillTimer;
    Vector effects;
    Actor owner;
    byte group, subtype, hitType, hurtMode;
    boolean usesGravity = true;
    int moveSpeed, jumpSpeed, dirX, dirY, targetX, targetY; // Monster's walk and jump speed
    short physAtk, physDef, critChance, physTenFinal, magicAtk, magicDef, magicCritFinal, magicTen, critFinal, fatalFinal;
    int lockedUntilFrame;
    String name;

    private byte lastState;
    private boolean hasTarget;
    private int pendingJump;
    private int aura = -1;
    private int portrait;
    private String popup, message;
    private int popupTimer, popupColor, messageTimer;

    public abstract void setState(int newState);

    public abstract void applyStats(Table base, Table extra);

    public abstract void takeDamage(Actor attacker, int type, int damage, int detail);

    // Each frame: a jump takes off, the subclass updates, the animation advances; the player checks the exits.
    public final void prepare()
    {
        if (state <= 1) return;
        // Take-off happens only on the first frame of state 7, and not while already rising. Speed
        // comes from setJumpSpeed first, then Monster's jumpSpeed, then Fighter's velY.
        if (state == 7 && lastState != 7 && moveY >= 0)
        {
            moveY = -(pendingJump != 0 ? pendingJump : jumpSpeed != 0 ? jumpSpeed : velY);
            moveX = dirX * (velX != 0 ? velX : moveSpeed);
            // The pending speed serves one jump only.
            pendingJump = 0;
            jumpCount++;
        }
        // Recorded before the subclass update, so a state 7 set inside update() takes off on the
        // next frame.
        lastState = state;
        if (this instanceof Fighter)
            ((Fighter) this).update();
        else
            ((Monster) this).updateAI();
        if (group == 3 && state >= 4) applyGravity(); // NPCs move only when scripts move them
        // The update may have returned the actor to the pool; a pooled actor is not animated.
        if (state == 0) return;
        speed = anim.nextFrame(frame, speed);
        if (aura >= 0) aura = animations[0].nextFrame(0, aura);
        GameEngine engine = GameEngine.getInstance();
        // Exits are ignored until the frame count passes lockedUntilFrame.
        if (this == engine.getPlayer() && GameEngine.getFrameCount() > lockedUntilFrame)
            engine.getLevelScreen().checkTransfer(getBounds());
    }

    public final void paint(Canvas g)
    {
        if (state <= 1) return;
        Camera camera = GameEngine.getInstance().getCamera();
        // Both are shifted to whole pixels before subtracting, e.g. x 100 << 10 with camera 40 <<
        // 10 gives sx 60.
        int sx = (x >> 10) - (camera.getX() >> 10);
        int sy = (y >> 10) - (camera.getY() >> 10);
        boolean left = (facing & 4) != 0;
        anim.drawGroup(g, sx, sy, frame, speed, 0, left);
        if (aura >= 0) animations[0].drawGroup(g, sx, sy, 0, aura, 0, left);
        g.setFont(TextRenderer.font);
        if (popupTimer > 0)
        {
            popupTimer--;
            g.setColor(popupColor);
            // Anchor 33 is horizontal centre plus bottom. The number rises one pixel per frame,
            // from sy - 41 to sy - 60 over 20 frames.
            g.drawString(popup, sx, sy - 60 + popupTimer, 33);
        }
        if (messageTimer > 0)
        {
            messageTimer--;
            int half = TextRenderer.font.stringWidth(message) / 2;
            g.setColor(0xFFFFFF);
            // Centred on the actor but clamped so the whole text stays inside the 320 px screen.
            g.drawString(message, Math.max(half, Math.min(320 - half, sx)), sy - 64, 33);
        }
    }

    public final void playAnimation(int index)
    {
        frame = index;
        speed = anim.firstFrame(index, 0);
    }

    // One movement step: walking in state 4 (to the moveTo target or along the direction), else by
    // moveX/moveY; with gravity, landing and solid map cells when usesGravity.
    public final void applyGravity()
    {
        // Step speed: velX, else moveSpeed. An NPC (group 3) without moveSpeed walks 4 px; any
        // other group without one has speed 0.
        int sp = velX != 0 ? velX : moveSpeed != 0 || group != 3 ? moveSpeed : 4 << 10; // NPCs walk 4 px a tick
        // A moveTo step is the remaining distance clamped to the speed, so the actor stops exactly
        // on targetX.
        boolean moved = stepX(state != 4 ? moveX : hasTarget ? limit(targetX - x, sp) : dirX * sp);
        if (!usesGravity)
        {
            if (state == 4)
                y += hasTarget ? limit(targetY - y, sp) : dirY * sp;
            else
            {
                y += moveY;
                // A knocked flying actor lands once its vertical speed climbs back to zero.
                if (state == 14 && (moveY += GRAVITY) >= 0) land();
            }
        }
        else if (state == 4 && moveY == 0)
        {
            // Walking on ground only checks for a floor below; there is no vertical step.
            if (isAirborne(0)) startFall();
        }
        else
        {
            // Fall speed is capped at 16 px per frame.
            moveY = Math.min(moveY + GRAVITY, 16 << 10);
            if (stepY(moveY)) land();
        }
        // A moveTo ends on reaching targetX or on hitting a wall. Flying actors also need targetY.
        if (hasTarget && (x == targetX || !moved) && (usesGravity || y == targetY))
        {
            hasTarget = false;
            resetState();
        }
    }

    private static int limit(int d, int max)
    {
        // Clamps d to [-max, max], e.g. d 10 << 10 with max 4 << 10 gives 4 << 10.
        return d > max ? max : d < -max ? -max : d;
    }

    private void land()
    {
        moveY = 0;
        if (state == 14)
        {
            // Each landing of a knocked actor halves moveX. Below 1 px per frame it gets up (16).
            moveX /= 2; // slide to a stop, then get up
            if (Math.abs(moveX) < 1024) setState(16);
            return;
        }
        moveX = 0;
        // Only fall and jump states (5-8) return to standing on landing.
        if (state >= 5 && state <= 8) resetState();
    }

    // Moves across by dx unless a solid cell is just ahead (flying actors pass through).
    private boolean stepX(int dx)
    {
        // Probes 8 px ahead of the foot, at 1 px and 24 px above it.
        int front = (x + dx >> 10) + (dx < 0 ? -8 : 8);
        if (dx == 0 || usesGravity && (solid(front, (y >> 10) - 1) || solid(front, (y >> 10) - 24)))
            return false;
        x += dx;
        return true;
    }

    // Moves down by dy, true when the foot reaches a solid cell (it then stands on its top);
    // going up stops under a ceiling.
    private boolean stepY(int dy)
    {
        int px = x >> 10;
        if (dy < 0)
        {
            // The ceiling test is 32 px above the new foot. A hit stops the rise without moving.
            if (solid(px, (y + dy >> 10) - 32)) moveY = 0;
            else y += dy;
            return false;
        }
        // Every 16 px row between the old and new foot is tested, so a fast fall cannot pass
        // through a one-cell floor.
        for (int row = (y >> 10) >> 4; row <= (y + dy >> 10) >> 4; row++)
        {
            if (solid(px, row << 4))
            {
                // Snaps the foot to the top of the cell. row << 14 is row * 16 px in << 10 units,
                // e.g. row 5 gives 80 px.
                y = row << 14;
                return true;
            }
        }
        y += dy;
        return false;
    }

    private static int cell(int px, int py)
    {
        Sprite map = GameEngine.getInstance().getLevelScreen().getMapView();
        // Cells are 16 px; the map takes the row first. With no map view every cell reads 0, so
        // nothing is solid.
        return map == null ? 0 : map.getCollisionValue(py >> 4, px >> 4);
    }

    private static boolean solid(int px, int py)
    {
        // Only the low six bits make a cell solid. hasObstacle compares the whole value.
        return (cell(px, py) & 63) != 0;
    }

    // True when nothing solid is dy pixels below the foot (in the air).
    public final boolean isAirborne(int dy) { return !solid(x >> 10, (y >> 10) + dy); }

    // Collision value of the cell dx tiles ahead of the foot, dy pixels lower (0: no ground).
    public final int getTerrain(int dx, int dy) { return cell((x >> 10) + dx * 16, (y >> 10) + dy); }

    // A solid cell one tile ahead in the walking direction, just above the foot (a wall).
    public final boolean isPathBlocked(int dy) { return (getTerrain(dirX, dy - 1) & 63) != 0; }

    // The cell ahead in the walking direction, just above the foot, holds that collision value.
    public final boolean hasObstacle(int value) { return getTerrain(dirX, -1) == value; }

    // Starts falling (Fighter has its own).
    public void startFall()
    {
        // The fall starts at 1 px per frame.
        moveY = 1024;
        setState(5);
    }

    public void resetState()
    {
        moveX = 0;
        moveY = 0;
        hasTarget = false;
        setState(3);
    }

    public void onLeave()
    {
        moveX = 0;
        moveY = 0;
        hasTarget = false;
        clearAura();
    }

    public final void hide()
    {
        state = 1;
        onLeave();
    }

    // Taken from the pool (LevelScreen.findActor): hidden until placed.
    public final void activate() { state = 1; }

    public final void setActive(boolean active)
    {
        if (!active)
            hide();
        else if (state <= 1)
        {
            // Raised to hidden first, so resetState brings a pooled actor to standing (3).
            state = 1;
            resetState();
        }
    }

    // Back to the pool.
    public final void finishAction()
    {
        onLeave();
        state = 0;
    }

    // Shows the actor at x, y with its appear animation (state 2).
    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
        // A shown actor drops back to hidden before its appear state; a pooled one stays at 0.
        if (state > 1) state = 1;
        setState(2);
    }

    public final void place(int x, int y, byte direction)
    {
        this.x = x;
        this.y = y;
        facing = direction;
    }

    public final void moveTo(int x, int y)
    {
        targetX = x;
        targetY = y;
        setDirection(x < this.x ? 4 : 8);
        // Must follow setDirection, which clears hasTarget.
        hasTarget = true;
        setState(4);
    }

    public final boolean isFinished() { return !hasTarget; }

    // Launched with speed (vx, vy), vy upwards, as a hit of that type.
    public final void throwTo(int vx, int vy, int type) { knockback(vx, -vy, type); }

    public final void knockback(int vx, int vy, int type)
    {
        moveX = vx;
        moveY = vy;
        hitType = (byte) type;
        hasTarget = false;
        setState(14);
    }

    public final void nudge(int dx, int dy)
    {
        // The horizontal part stops at walls; the vertical part does not.
        stepX(dx);
        y += dy;
    }

    public final void setVelocity(int vx, int vy)
    {
        moveX = vx;
        moveY = vy;
    }

    // The next jump's take-off speed in pixels per frame (then setState(7)).
    public final void setJumpSpeed(byte speed) { pendingJump = speed << 10; }

    // Direction bits: 4 left, 8 right, 16 up (walking and jumping direction, and facing).
    public final void setDirection(int direction)
    {
        dirX = (direction & 4) != 0 ? -1 : (direction & 8) != 0 ? 1 : 0;
        dirY = (direction & 16) != 0 ? -1 : 0;
        // With no left or right bit, the current left/right facing is kept and the new bits are
        // added, e.g. facing 8 with direction 16 gives 24.
        facing = (byte) (dirX == 0 ? facing & 12 | direction : direction);
        hasTarget = false;
    }

    public final void setFacing(byte direction) { facing = direction; }
    public final byte getDirection() { return facing; }
    public final void attack() { setState(9); }
    public final void setAttackType(byte type) { hurtMode = type; }
    public final boolean hasGravity() { return usesGravity; }
    public final void setAction(int action) { this.action = (byte) action; }
    public final int getAction() { return action; }
    public final int getState() { return state; }
    public final int getType() { return group; }
    public final int getTag() { return subtype; }
    public final void setTag(byte tag) { subtype = tag; }
    public final int getX() { return x; }
    public final int getY() { return y; }
    public final MapData getAnimation() { return anim; }
    public final void setMapData(MapData data) { anim = data; }

    // A box {left, top, right, bottom} relative to the foot (facing right) in world pixels, mirrored when facing left.
    public final int[] toWorldBounds(int[] box)
    {
        // Writes the world box into the given array and returns it. Example: foot at 100 px facing
        // left, box {-10, .., 6, ..} becomes {94, .., 110, ..}.
        if (box == null) return null;
        int px = x >> 10;
        int left = box[0];
        if ((facing & 4) != 0)
        {
            box[0] = px - box[2];
            box[2] = px - left;
        }
        else
        {
            box[0] = px + left;
            box[2] += px;
        }
        box[1] += y >> 10;
        box[3] += y >> 10;
        return box;
    }

    // The body box of the current frame (MapData region), or null.
    public final int[] getBounds() { return toWorldBounds(anim.getRegion(frame, speed)); }

    // This frame's reach (MapData alt region, else the body) touches the other's body.
    public final boolean collidesWith(Actor other)
    {
        // Hidden and pooled actors are never touched.
        if (other == this || other.state <= 1) return false;
        int[] reach = toWorldBounds(anim.getAltRegion(frame, speed));
        if (reach == null) reach = getBounds();
        int[] body = other.getBounds();
        return reach != null && body != null && Random.intersects(reach, body);
    }

    private static boolean stunned(int s)
    {
        return s == 10 || s == 12 || s == 14 || s == 16;
    }

    // Deals a hit of that type (4: magic) to the player or a monster: attack against defence,
    // crit chance less tenacity (bonus crit), fatal chance (double). A projectile hits with its owner's stats.
    public final void hit(Actor target, HitListener listener, int type)
    {
        // Only groups 0 and 1 are hit. Nothing hits the dead or hidden, or while either side is
        // hurt, dying, knocked or getting up.
        if (target.group > 1 || target.hp <= 0 || target.state <= 1 || stunned(target.state) || stunned(state))
            return;
        // Stats come from the owner, but takeDamage still receives this actor as the attacker.
        Actor src = group == 2 && owner != null ? owner : this;
        boolean magic = type == 4;
        int damage = magic ? src.magicAtk - target.magicDef / 2 : src.physAtk - target.physDef / 2;
        // At least 1, so a high defence never zeroes or reverses a hit. The +1 below keeps the
        // random bound positive.
        if (damage < 1) damage = 1;
        damage += Random.nextInt(damage / 8 + 1);
        int detail = 0;
        if (Random.nextInt(100) < (magic ? src.magicCritFinal - target.magicTen : src.critChance - target.physTenFinal))
        {
            // Example: 40 with critFinal 20 gives 40 * 170 / 100 = 68.
            damage = damage * (150 + src.critFinal) / 100;
            detail = 1;
        }
        // Rolled after the crit, so both can apply: 68 becomes 136 with detail 2.
        if (Random.nextInt(100) < src.fatalFinal)
        {
            damage <<= 1;
            detail = 2;
        }
        target.takeDamage(this, type, damage, detail);
    }

    // Damage number over the actor (detail 1 crit, 2 fatal).
    public final void showDamage(int damage, int detail)
    {
        popup = String.valueOf(damage);
        // White normal, yellow crit, red fatal.
        popupColor = detail == 0 ? 0xFFFFFF : detail == 1 ? 0xFFFF00 : 0xFF3000;
        popupTimer = 20;
    }

    public final void showMessage(String text, int kind)
    {
        message = text;
        // Kind 0 lasts 40 frames, any other kind 80.
        messageTimer = kind == 0 ? 40 : 80;
    }

    // The sustained skill's light (animations[0]) until clearAura().
    public final void startCast() { if (animations != null) aura = animations[0].firstFrame(0, 0); }
    public final void clearAura() { aura = -1; }
    public final Vector getEffects() { return effects; }

    public final void addEffect(Effect effect)
    {
        // At most one effect per kind; a second of the same kind is dropped.
        if (effects == null) effects = new Vector(2, 2);
        if (findEffect(effect.getKind()) == null) effects.addElement(effect);
    }

    public final Effect findEffect(int kind)
    {
        for (int i = 0; effects != null && i < effects.size(); i++)
        {
            if (((Effect) effects.elementAt(i)).getKind() == kind) return (Effect) effects.elementAt(i);
        }
        return null;
    }

    /**
     * A nameless actor shows string 12.
     */
    public final String getName() { return name != null ? name : GameEngine.getString(12); }
    public final void setName(String name) { this.name = name; }
    public final int getLevel() { return level; }
    public final void setLevel(byte level) { this.level = level; }

    // The status panel shows the actor's standing animation (0).
    public final MapData getPortrait() { return anim; }
    public final int getPortraitGroup() { return 0; }
    /**
     * Advances the animation on every call.
     */
    public final int getPortraitFrame() { return portrait = anim.nextFrame(0, portrait); }
    public final int getHp() { return hp; }
    public final void setHp(int value) { hp = (short) value; }
    public final int getMaxHp() { return maxHp; }
    public final int getMp() { return mp; }
    public final void setMp(int value) { mp = (short) value; }
    public final int getMaxMp() { return maxMp; }

    // The status panel's ten stats (stat ids 5-12, 15, 16).
    public final int getPhysAtk() { return physAtk; }
    public final int getPhysDef() { return physDef; }
    public final int getCritRate() { return critChance; }
    public final int getPhysTen() { return physTenFinal; }
    public final int getMagicAtk() { return magicAtk; }
    public final int getMagicDef() { return magicDef; }
    public final int getMagicCrit() { return magicCritFinal; }
    public final int getMagicTen() { return magicTen; }
    public final int getCrit() { return critFinal; }
    public final int getFatal() { return fatalFinal; }

    public final void setMaxHp(short value)
    {
        maxHp = value;
        // Lowering the maximum also clamps the current value.
        if (hp > value) hp = value;
    }

    public final void setMaxMp(short value)
    {
        maxMp = value;
        if (mp > value) mp = value;
    }

    public final void setPhysAtk(short value) { physAtk = value; }
    public final void setPhysDef(short value) { physDef = value; }
    public final void setCritRate(short value) { critChance = value; }
    public final void setPhysTen(short value) { physTenFinal = value; }
    public final void setMagicAtk(short value) { magicAtk = value; }
    public final void setMagicDef(short value) { magicDef = value; }
    public final void setMagicCrit(short value) { magicCritFinal = value; }
    public final void setMagicTen(short value) { magicTen = value; }
    public final void setCrit(short value) { critFinal = value; }
    public final void setFatal(short value) { fatalFinal = value; }
}
