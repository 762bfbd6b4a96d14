package unnamed;

// Passed along with a hit (Actor.hit); a type only.
public interface HitListener
{
}
