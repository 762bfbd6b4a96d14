package unnamed;

import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the game as GameMidlet does, on MicroEmulator's headless device (memory RMS), one tick at a time. */
final class GameTestHelper {

	/**
	 * Set on the first boot only, so it marks that the emulator, host and buffers already exist.
	 * They are shared by every test in the JVM, and later boots only reset the engine.
	 */
	static Camera camera;
	static Image screen;
	private static BufferRenderer canvas;

	/** The engine fresh from initialize(): title and main menu, no save record unless keepSave. */
	static GameEngine boot(boolean keepSave) {
		GameEngine engine = GameEngine.getInstance();
		// The emulator context, device and MIDlet are built once, because MicroEmulator's device
		// setup is global to the JVM.
		if (camera == null) {
			EmulatorContext context = new EmulatorContext() {
				private final NoUiDisplayComponent component = new NoUiDisplayComponent();
				private final J2SEInputMethod input = new J2SEInputMethod();
				private final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
				private final J2SEFontManager fonts = new J2SEFontManager();

				public org.microemu.DisplayComponent getDisplayComponent() { return component; }
				public org.microemu.device.InputMethod getDeviceInputMethod() { return input; }
				public org.microemu.device.DeviceDisplay getDeviceDisplay() { return display; }
				public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
				public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			ArrayList args = new ArrayList();
			// With a memory record store, saves never reach disk and last only as long as the JVM.
			args.add("--rms");
			args.add("memory");
			new Common(context).initParams(args,
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			MIDlet midlet = new MIDlet() {
				protected void startApp() {}
				protected void pauseApp() {}
				protected void destroyApp(boolean unconditional) {}
			};
			// The view paints nothing. Frames go through canvas into screen instead, so tests can
			// read pixels from that image.
			javax.microedition.lcdui.Canvas view = new javax.microedition.lcdui.Canvas() {
				protected void paint(javax.microedition.lcdui.Graphics g) {}
			};
			camera = new Camera(midlet, view);
			engine.setHost(camera);
			// The renderer and the image it draws on must have the same size, 320 by 240.
			canvas = new BufferRenderer(320, 240);
			screen = Image.createImage(320, 240);
			canvas.setGraphics(screen.getGraphics());
		}
		// Drops the screens a previous test left, so initialize starts from the title.
		engine.clearChildren();
		engine.setLevelScreen(null);
		if (!keepSave)
			Random.deleteRecord("TM_TimeLeapS1");
		// Reseeds with seed 1, so every test starts from the same sequence whatever an earlier
		// test rolled.
		roll(-1);
		engine.initialize();
		return engine;
	}

	private static final KeyQueue keys = new KeyQueue();

	/** The lcdui key code of a game key (0-7: soft keys, fire, arrows, clear; '0'-'9', '*', '#': their letters). */
	private static int keyCode(int key) {
		// A key outside 0-7 and "0123456789*#" makes indexOf return -1, and charAt then throws.
		return key < 8 ? new int[] { -6, -7, -5, -3, -4, -1, -2, -8 }[key] : "mrtyfghvbnuj".charAt("0123456789*#".indexOf(key));
	}

	/** Keys as the canvas gives them, each pressed and released, sent as GameMidlet's tick sends them. */
	static void press(int... key) {
		for (int i = 0; i < key.length; i++) {
			keys.pressKey(keyCode(key[i]));
			keys.releaseKey(keyCode(key[i]));
			// Sent after each key, so every key reaches the screen on top at that moment. No tick
			// runs between keys, so fades and animations do not advance.
			GameMidlet.sendKeys(keys);
		}
	}

	/** Holds a key down for n ticks. */
	static void hold(int key, int n) {
		keys.pressKey(keyCode(key));
		// Sent before ticking so that all n ticks see the key down.
		GameMidlet.sendKeys(keys);
		tick(n);
		keys.releaseKey(keyCode(key));
		GameMidlet.sendKeys(keys);
	}

	/** Random.nextInt(n) gives min(r, n - 1) from now on; r < 0: a seeded random. */
	static void roll(final int r) {
		try {
			java.lang.reflect.Field f = Random.class.getDeclaredField("random");
			f.setAccessible(true);
			// Only nextInt(int) is overridden. For example, roll(0) makes every nextInt(n) return
			// 0, and roll(99) gives 99 for n = 100 but 9 for n = 10.
			f.set(null, r < 0 ? new java.util.Random(1) : new java.util.Random() {
				public int nextInt(int n) {
					return Math.min(r, n - 1);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** n ticks of the game loop: update, camera, paint. */
	static void tick(int n) {
		GameEngine engine = GameEngine.getInstance();
		for (int i = 0; i < n; i++) {
			engine.update();
			// The camera runs after update so it follows positions moved in the same tick.
			camera.update();
			engine.paint(canvas);
		}
	}

	/** The level screen once it is shown and its fade is over (null if not within 100 ticks). */
	static LevelScreen level() {
		GameEngine engine = GameEngine.getInstance();
		for (int i = 0; i < 100; i++) {
			LevelScreen level = engine.getLevelScreen();
			// Returns without ticking if the level is already up: it is modal on the engine and
			// has no modal of its own over it.
			if (level != null && engine.isModal(level) && top(level) == level)
				return level;
			tick(1);
		}
		return null;
	}

	/** New game from the main menu (its first entry), ticked until the first level is playable. */
	static Fighter newGame() {
		boot(false);
		// Fire (key 2) chooses the entry that is selected at start, which is New game.
		press(2);
		level();
		return GameEngine.getInstance().getPlayer();
	}

	/** The display once it shows something of that type other than old (MicroEmulator switches on its event thread). */
	static Object shown(Class type, Object old) throws InterruptedException {
		Display display = Display.getDisplay(camera.getMidlet());
		// Polls at most 300 times 10 ms, about 3 s, then returns whatever is current, possibly
		// old. A caller's cast then fails.
		for (int i = 0; i < 300 && (display.getCurrent() == old || !type.isInstance(display.getCurrent())); i++)
			Thread.sleep(10);
		return display.getCurrent();
	}

	/** The screen that gets the keys under root. */
	static Screen top(Screen root) {
		Vector modals = root.getModals();
		// The last modal is the newest, so the recursion follows the chain to the innermost one. A
		// null or empty list stops at root.
		return modals == null || modals.isEmpty() ? root : top((Screen) modals.lastElement());
	}

	/** The first actor of the level with that class and subclass. */
	static Monster find(int group, int subclass) {
		Vector sprites = GameEngine.getInstance().getLevelScreen().getActors();
		for (int i = 0; i < sprites.size(); i++) {
			Actor a = (Actor) sprites.elementAt(i);
			if (a instanceof Monster && a.getType() == group && a.getTag() == subclass)
				return (Monster) a;
		}
		return null;
	}

	/** The strings s paints, each between bars. */
	static String painted(Screen s) {
		// Starts with a bar so every string has bars on both sides. Painting "A" then "B" gives
		// "|A|B|", and "|A|" matches only a whole string.
		final StringBuffer text = new StringBuffer("|");
		Canvas canvas = new Canvas();
		// Colour, font, fill and clip calls are ignored, so only text is recorded.
		canvas.setGraphics(new Graphics() {
			public void drawString(String str, int x, int y, int anchor) { text.append(str).append('|'); }
			public void setColor(int rgb) {}
			public void setFont(Font font) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void drawRect(int x, int y, int w, int h) {}
			public void setClip(int x, int y, int w, int h) {}
		});
		s.paint(canvas);
		return text.toString();
	}
}
