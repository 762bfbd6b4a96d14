package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameTestHelper.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/** The main menu's Help, Sound and Exit, and the world map, played by keys. */
public class MenuTest {

	@Test
	public void mainMenuHelpSoundAndExit() throws Exception {
		GameEngine engine = boot(false);
		MenuScreen menu = (MenuScreen) top(engine); // New game, Help, Sound, Exit
		// Key 6 moves one entry down and 2 chooses it.
		press(6, 2);
		HelpScreen help = (HelpScreen) top(engine);
		assertTrue(painted(help).contains("|1/4|"));
		// Two steps forward and one back, so the net move is from page 1 to page 2.
		press(4, 4, 3);
		assertTrue(painted(help).contains("|2/4|"));
		assertTrue(painted(help).contains("|" + GameEngine.getString(86)));
		press(0);
		assertSame(menu, top(engine));

		press(6);
		// Two toggles leave sound as it was, so later tests see it unchanged.
		for (int i = 0; i < 2; i++) { // on and back
			boolean on = engine.isSoundEnabled();
			press(2);
			assertEquals(!on, engine.isSoundEnabled());
			assertTrue(painted(menu).contains("|" + GameEngine.getString(on ? 205 : 204) + "|"));
		}

		// the host records the game's request to end instead of ending the MIDlet (and starting its launcher)
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletContext context = MIDletBridge.getMIDletContext(camera.getMidlet());
		List ended = new ArrayList();
		// The proxy returns null for every call and records only the argument of notifyDestroyed.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (p, m, a) -> {
					if (m.getName().equals("notifyDestroyed"))
						ended.add(a[0]);
					return null;
				}));
		try {
			press(6, 2);
			assertTrue(top(engine) instanceof DialogScreen);
			press(1); // Cancel
			assertSame(menu, top(engine));
			assertTrue(ended.isEmpty());
			press(2, 2); // Exit, OK
			assertEquals(Arrays.asList(context), ended);
		} finally {
			// Restores the real host and this MIDlet's context even when an assertion failed, so
			// later tests still reach the MIDlet's display.
			MIDletBridge.setMicroEmulator(host);
			MIDletBridge.registerMIDletContext(context);
		}
	}

	@Test
	public void worldMapTravelsToChosenMap() {
		Fighter player = newGame();
		player.addStatusFlag(1); // the cave known, as level0_1.lua's game.addMaps{1} makes it on a first visit
		press(0, 6, 2); // game menu, Map
		MapScreen map = (MapScreen) top(GameEngine.getInstance());
		press(6); // the cave
		String text = painted(map);
		assertTrue(text, text.contains("|* Forest|") && text.contains("|Cave|"));
		press(2);
		LevelScreen level = level();
		assertEquals(1, player.getMapId()[1]);
		assertTrue(level.getActors().contains(player));
	}
}
