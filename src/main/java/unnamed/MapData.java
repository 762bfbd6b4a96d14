/*
 * Holds animation data read from a binary stream and shared through the ResourceLoader cache under
 * a reference count. Tile groups list parts, each made of a key that packs a tile index and a
 * transform, plus x/y offsets. Each animation is a sequence of group indices with per-frame
 * durations, plus optional rectangles that a frame bitmask selects. Animation states pack a frame
 * index and a tick count. firstFrame and nextFrame advance them, and drawGroup renders the current
 * frame's group through the sheet.
 */
package unnamed;

import java.io.DataInputStream;

public final class MapData {
	
	private Music sheet;
	private short layerCount;
	private short[] groupSizes;
	private short[][] groupKeys;
	private short[][] groupOffsetX;
	private short[][] groupOffsetY;
	private short frameCount;
	private short[] frameSizes;
	private short[][] frameTiles;
	private byte[][] frameDurations;
	// Each entry holds a frame bitmask and a packed x, y, width, height rectangle.
	private long[][][] frameBitmasks;
	private long[][][] altBitmasks;
	private int refCount;
	
	private MapData() {
	}
	
	/**
	 * Returns the first entry whose bitmask has the current frame's bit set, as left, top, right,
	 * bottom. Long shifts use only the low 6 bits of the count, so frame 64 tests bit 0. The
	 * packed value holds x in bits 48-63, y in 32-47, width in 16-31 and height in 0-15; x 10 with
	 * width 20 gives right 30. Each part is cast to short, so it is sign-extended.
	 */
	public final int[] getRegion(int animation, int state) {
		int index = 0;
		if (this.frameBitmasks != null && this.frameBitmasks.length != 0 && this.frameBitmasks[animation] != null) {
			state &= 1023;
			int[] region = null;
			while (index < this.frameBitmasks[animation].length) {
				if ((1L << state & this.frameBitmasks[animation][index][0]) == 0L) {
					++index;
				}
				else {
					(region = new int[4])[0] = (short)(this.frameBitmasks[animation][index][1] >> 48 & 0xFFFFL);
					region[1] = (short)(this.frameBitmasks[animation][index][1] >> 32 & 0xFFFFL);
					region[2] = (short)((this.frameBitmasks[animation][index][1] >> 16 & 0xFFFFL) + region[0]);
					region[3] = (short)((this.frameBitmasks[animation][index][1] & 0xFFFFL) + region[1]);
					break;
				}
			}
			return region;
		}
		return null;
	}
	
	public final int[] getAltRegion(int animation, int state) {
		int index = 0;
		if (this.altBitmasks != null && this.altBitmasks.length != 0 && this.altBitmasks[animation] != null) {
			state &= 1023;
			int[] region = null;
			while (index < this.altBitmasks[animation].length) {
				if ((1L << state & this.altBitmasks[animation][index][0]) == 0L) {
					++index;
				}
				else {
					(region = new int[4])[0] = (short)(this.altBitmasks[animation][index][1] >> 48 & 0xFFFFL);
					region[1] = (short)(this.altBitmasks[animation][index][1] >> 32 & 0xFFFFL);
					region[2] = (short)((this.altBitmasks[animation][index][1] >> 16 & 0xFFFFL) + region[0]);
					region[3] = (short)((this.altBitmasks[animation][index][1] & 0xFFFFL) + region[1]);
					break;
				}
			}
			return region;
		}
		return null;
	}
	
	// A state packs the frame index in the low 10 bits and the remaining ticks in bits 10-15.
	public final boolean isLastFrame(int animation, int state) {
		final int frame = state & 1023;
		final int ticks = state >> 10 & 0x3F;
		// True only when the next nextFrame call would wrap back to frame 0.
		return frame == this.frameSizes[animation] - 1 && ticks <= 1;
	}
	
	/**
	 * Starts at frame 0 with one tick more than its duration: a duration of 4 gives 5 << 10 =
	 * 5120. An out-of-range animation gives 0.
	 */
	public final short firstFrame(int animation, int state) {
		if (animation >= this.frameCount) {
			return 0;
		}
		if (0 >= this.frameSizes[animation]) {
			return (short)(0 | this.frameDurations[animation][0] + 1 << 10);
		}
		return (short)(0 | this.frameDurations[animation][0] + 1 << 10);
	}
	
	/**
	 * Counts ticks down. When they reach 0 or below, it moves to the next frame, wraps past the
	 * last frame to 0, and loads that frame's duration with no extra tick. For example, frame 2 of
	 * 3 with 1 tick left becomes frame 0 with duration[0].
	 */
	public final short nextFrame(int animation, int state) {
		if (animation >= this.frameCount) {
			return 0;
		}
		int ticks = state >> 10 & 0x3F;
		short frame = (short)(state & 1023);
		if (--ticks <= 0) {
			short next;
			if ((next = (short)(frame + 1)) >= this.frameSizes[animation]) {
				next = 0;
			}
			return (short)(next | this.frameDurations[animation][next] << 10);
		}
		return (short)(frame | ticks << 10);
	}
	
	public final void drawGroup(final Canvas canvas, final int x, final int y, final int animation, final int state, final int options, final boolean flip) {
		// The frame index selects a group, and the key's bits 13-15 hold its transform and bits
		// 0-12 its tile.
		final short group = this.frameTiles[animation][state & 0x3FF];
		final short count = this.groupSizes[group];
		try {
			for (int i = 0; i < count; ++i) {
				final int transform = this.groupKeys[group][i] >> 13 & 0x7;
				int tile = this.groupKeys[group][i] & 0x1FFF;
				int offsetX = this.groupOffsetX[group][i];
				int offsetY = this.groupOffsetY[group][i];
				if (flip) {
					// Flipping swaps transforms in the pairs 0/2, 1/3, 4/5 and 6/7, and mirrors
					// the x offset.
					int mirrored = 0;
					switch (transform) {
						case 0: {
							mirrored = 2;
							break;
						}
						case 1: {
							mirrored = 3;
							break;
						}
						case 2: {
							mirrored = 0;
							break;
						}
						case 3: {
							mirrored = 1;
							break;
						}
						case 4: {
							mirrored = 5;
							break;
						}
						case 5: {
							mirrored = 4;
							break;
						}
						case 6: {
							mirrored = 7;
							break;
						}
						case 7: {
							mirrored = 6;
							break;
						}
					}
					offsetX = -offsetX;
					this.sheet.draw(canvas, x + offsetX, y + offsetY, tile, mirrored, 0);
				}
				else {
					this.sheet.draw(canvas, x + offsetX, y + offsetY, tile, transform, 0);
				}
			}
		}
		catch (Exception e) {
			// Any exception is printed and stops drawing the rest of the group.
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the release that brings the count to zero frees the arrays, releases the sheet and
	 * drops the cache entry. Any count below 1 is reset to 0.
	 */
	public final void release() {
		--this.refCount;
		if (this.refCount > 0) {
			return;
		}
		this.refCount = 0;
		if (this.frameTiles != null) {
			for (int i = 0; i < this.frameTiles.length; ++i) {
				this.frameTiles[i] = null;
				this.frameDurations[i] = null;
			}
			this.frameTiles = null;
		}
		if (this.groupKeys != null) {
			for (int i = 0; i < this.groupKeys.length; ++i) {
				this.groupKeys[i] = null;
				this.groupOffsetX[i] = null;
				this.groupOffsetY[i] = null;
			}
			this.groupKeys = null;
		}
		if (this.frameBitmasks != null) {
			for (int i = 0; i < this.frameBitmasks.length; ++i) {
				this.frameBitmasks[i] = null;
			}
			this.frameBitmasks = null;
		}
		if (this.altBitmasks != null) {
			for (int i = 0; i < this.altBitmasks.length; ++i) {
				this.altBitmasks[i] = null;
			}
			this.altBitmasks = null;
		}
		if (this.sheet != null) {
			this.sheet.release();
			this.sheet = null;
		}
		ResourceLoader.removeCachedImage(this);
	}
	
	/**
	 * A cache hit shares the existing instance and bumps its count, so each load must be balanced
	 * by a release. The stream holds one skipped byte, a length-prefixed sheet name, the group
	 * count, and key/x/y triples for each group. It then holds the animation count, and for each
	 * animation its regions, its alternate regions, and its (group, duration) frames.
	 */
	public static MapData load(final String name) {
		DataInputStream dataInputStream = null;
		try {
			final MapData cached;
			if ((cached = (MapData)ResourceLoader.getCachedImage(name)) != null) {
				++cached.refCount;
				return cached;
			}
			dataInputStream = ResourceLoader.getInstance().openStream(name);
			dataInputStream.readByte();
			final byte[] nameBytes = new byte[dataInputStream.readUnsignedByte()];
			dataInputStream.readFully(nameBytes);
			final String sheetName = new String(nameBytes, 0, nameBytes.length);
			final MapData loaded = new MapData();
			loaded.sheet = Music.load(sheetName);
			loaded.layerCount = dataInputStream.readShort();
			loaded.groupSizes = new short[loaded.layerCount];
			loaded.groupKeys = new short[loaded.layerCount][];
			loaded.groupOffsetX = new short[loaded.layerCount][];
			loaded.groupOffsetY = new short[loaded.layerCount][];
			for (int i = 0; i < loaded.layerCount; ++i) {
				loaded.groupSizes[i] = dataInputStream.readShort();
				loaded.groupKeys[i] = new short[loaded.groupSizes[i]];
				loaded.groupOffsetX[i] = new short[loaded.groupSizes[i]];
				loaded.groupOffsetY[i] = new short[loaded.groupSizes[i]];
				for (int j = 0; j < loaded.groupSizes[i]; ++j) {
					loaded.groupKeys[i][j] = dataInputStream.readShort();
					loaded.groupOffsetX[i][j] = dataInputStream.readShort();
					loaded.groupOffsetY[i][j] = dataInputStream.readShort();
				}
			}
			loaded.frameCount = dataInputStream.readShort();
			loaded.frameSizes = new short[loaded.frameCount];
			loaded.frameTiles = new short[loaded.frameCount][];
			loaded.frameDurations = new byte[loaded.frameCount][];
			loaded.frameBitmasks = new long[loaded.frameCount][][];
			loaded.altBitmasks = new long[loaded.frameCount][][];
			for (int k = 0; k < loaded.frameCount; ++k) {
				final byte regionCount;
				// Counts are read as signed bytes, and a count of 0 or less leaves the entry null,
				// which getRegion treats as having no regions.
				if ((regionCount = dataInputStream.readByte()) > 0) {
					loaded.frameBitmasks[k] = new long[regionCount][2];
					for (int j = 0; j < regionCount; ++j) {
						loaded.frameBitmasks[k][j][0] = dataInputStream.readLong();
						loaded.frameBitmasks[k][j][1] = dataInputStream.readLong();
					}
				}
				final byte altCount;
				if ((altCount = dataInputStream.readByte()) > 0) {
					loaded.altBitmasks[k] = new long[altCount][2];
					for (int j = 0; j < altCount; ++j) {
						loaded.altBitmasks[k][j][0] = dataInputStream.readLong();
						loaded.altBitmasks[k][j][1] = dataInputStream.readLong();
					}
				}
				loaded.frameSizes[k] = dataInputStream.readShort();
				loaded.frameTiles[k] = new short[loaded.frameSizes[k]];
				loaded.frameDurations[k] = new byte[loaded.frameSizes[k]];
				for (int j = 0; j < loaded.frameSizes[k]; ++j) {
					loaded.frameTiles[k][j] = dataInputStream.readShort();
					loaded.frameDurations[k][j] = dataInputStream.readByte();
				}
			}
			++loaded.refCount;
			ResourceLoader.cacheImage(name, loaded);
			return loaded;
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any read failure returns null, and the finally block still closes the stream.
			return null;
		}
		finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			}
			catch (Exception ex) {}
		}
	}
}
