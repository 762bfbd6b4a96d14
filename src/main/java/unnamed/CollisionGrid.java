package unnamed;

// A map's collision cells (Sprite.getCollisionValue): 0 empty, 1 solid.
public final class CollisionGrid {
    short tileWidth;
    short tileHeight;
    short rows;
    short cols;
    byte[][] cells;
}
