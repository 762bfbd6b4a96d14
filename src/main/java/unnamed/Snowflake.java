/*
 * Moves one snow particle in fixed point with 10 fractional bits. Each update pulls velocity
 * toward a target, adds a per-flake downward drift and damps the change by a per-flake factor. It
 * then wraps the position inside static bounds that all flakes share.
 */
package unnamed;

final class Snowflake {

	private int posX;
	private int posY;

	private int velX;
	private int velY;

	private int friction;
	private int drift;

	private int size;

	private static int maxX;
	private static int maxY;

	Snowflake(int x, int y) {
		this.posX = x << 10;
		this.posY = y << 10;
		this.velX = 0;
		this.velY = 0;

		int speed;
		// Speed sets size, drift and damping together: a speed of 3072 gives size 1, drift 6144
		// and friction 341 (1048576 / 3072).
		this.size = (speed = 3072 + Random.nextInt(6144)) / 3072;

		this.drift = speed << 1;
		this.friction = 1048576 / speed;
	}

	final void draw(Canvas canvas, int offsetX, int offsetY, int viewportWidth, int viewportHeight) {
		int screenX = (this.posX >> 10) - offsetX;
		int screenY = (this.posY >> 10) - offsetY;

		// The strict bounds also skip flakes on the view's first row and column.
		if ((screenX > 0) && (screenX < viewportWidth)
				&& (screenY > 0) && (screenY < viewportHeight)) {
					canvas.fillRect(screenX, screenY, this.size, this.size);
				}
	}

	final void update(int globalOffsetX, int globalOffsetY) {

		int targetX = globalOffsetX << 10;
		int targetY = globalOffsetY << 10;

		int attractionX = (targetX - this.velX) * 3;
		// With a zero target, vertical velocity settles where -3 times velY plus drift is zero:
		// 2048 for speed 3072, or 2 pixels per update.
		int attractionY = (targetY - this.velY) * 3 + this.drift;

		int dampedX = attractionX * this.friction >> 10;
		int dampedY = attractionY * this.friction >> 10;

		this.velX += dampedX;
		this.velY += dampedY;

		this.posX += this.velX;
		this.posY += this.velY;

		if (this.posX < 0) {
			this.posX += maxX;
		} else if (this.posX > maxX) {
			this.posX = 0;
		}

		if (this.posY < 0) {
			this.posY += maxY;
		} else if (this.posY > maxY) {
			this.posY = 0;
		}
	}

	static final void setBounds(int boundsWidth, int boundsHeight) {
		maxX = boundsWidth << 10;
		maxY = boundsHeight << 10;
	}
}
