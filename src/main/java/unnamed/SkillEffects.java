package unnamed;

// Monster attacks that launch projectiles: pooled Monsters of group 2 from the level (LevelScreen.findActor).
public final class SkillEffects
{
    public static void spawn(Monster owner)
    {
        spawn(owner, 0, 1);
    }

    // Launches up to count projectiles of pool tag kind from the owner's hand, 16 px apart, the way it faces.
    public static void spawn(Monster owner, int kind, int count)
    {
        LevelScreen level = GameEngine.getInstance().getLevelScreen();
        int dir = (owner.facing & 4) != 0 ? -1 : 1;
        for (int i = 0; i < count; i++)
        {
            Monster shot = (Monster) level.findActor(2, kind);
            if (shot == null) return;
            shot.owner = owner;
            shot.timer = 0;
            shot.setPosition(owner.getX() + (dir * (24 + 16 * i) << 10), owner.getY() - (36 << 10));
            shot.setHome(shot.getX(), shot.getY());
            shot.setDirection(owner.facing);
            shot.setState(4);
        }
    }
}
