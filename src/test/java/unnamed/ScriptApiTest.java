/*
 * Tests the Lua-facing game API by compiling small chunks, loading them against the engine's Vm
 * globals and calling them with one argument, as a level script is run. The main test runs one
 * long script, checks the table it returns and the engine state it changed, then clears the tip
 * and dialog with key presses and ticks the moves to their ends. Two smaller tests cover a dialog
 * and level entry with no player, and pop-ups on a window the script creates. Each test starts
 * from newGame or boot, and its steps depend on the state left by the steps before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameTestHelper.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** A level script's game.* calls, run on the game's Vm in the first level. */
public class ScriptApiTest {

	/**
	 * The returned table's keys are what the first test reads back; the tip is opened after the
	 * dialog, so it sits above it.
	 */
	private static final String SCRIPT = "local bat = game.createActor{anifile = 'A_Monster.xani', name = 'Bat', class = 1,\n"
			+ "  subclass = 10, level = 3, x = 200, y = 208, base_prop = MONSTER_PROP}\n"
			+ "local npc = game.createActor{anifile = 'A_Npc.xani', name = 'Kid', class = 3, subclass = 4, x = 200, y = 208,\n"
			+ "  base_prop = {start_dlg = {'Hi'}, end_dlg = {'Bye'}}}\n"
			+ "game.setScriptMode(true)\n"
			+ "game.moveTo(bat, 260, 208)\n"
			+ "game.moveTo(npc, 140, 208)\n"
			+ "local snow = game.sceneEffect{effect = 0, color = 0xffffff}\n"
			+ "game.setStoryState(7)\n"
			+ "game.addItems{5, 5}\n"
			+ "game.addMaps{1}\n"
			+ "game.addSkills{2}\n"
			+ "game.dialog{'Hello', 'Bye'}\n"
			+ "game.tip{x = 20, y = 80, tip = 'Ready?', ok = 'OK', color = 0}\n"
			+ "game.setFocus(bat) game.mapLock(true) game.lockTransfer(true) game.save()\n"
			+ "return {bat = bat, npc = npc, snow = snow, story = game.getStoryState(), info = game.getPlayerInfo(),\n"
			+ "  at = game.getInfo(npc)}\n";

	/** Runs a Lua chunk on the engine's Vm with one argument, as a level script runs. */
	static Object run(String src, Object arg) throws Exception {
		Vm vm = GameEngine.getInstance().getVm();
		// Loading against the Vm's globals lets game.* and MONSTER_PROP resolve, and arg becomes
		// the chunk's "...", which the hide, show, setWinEffect and removeComponent snippets read.
		return vm.call(Vm.load(VmTest.compile(src, "api", 0, true), "api.lua", vm.getGlobals()), arg, null, null);
	}

	/** The windows and effects a script added to the screen. */
	private static Vector children(Screen s) throws Exception {
		// The private children field is read by reflection to see which windows and effects the
		// level screen holds.
		Field children = Container.class.getDeclaredField("children");
		children.setAccessible(true);
		return (Vector) children.get(s);
	}

	@Test
	public void gameCallsChangeWhatTheyName() throws Exception {
		Fighter player = newGame();
		LevelScreen level = GameEngine.getInstance().getLevelScreen();
		Table r = (Table) run(SCRIPT, null);

		Monster bat = (Monster) r.get("bat"), npc = (Monster) r.get("npc");
		assertTrue(level.getActors().contains(bat));
		assertEquals("Bat", bat.getName());
		// A level 3 bat: 60 plus 10 a level gives 90.
		assertEquals(60 + 10 * 3, bat.getMaxHp());
		assertTrue(r.get("snow") instanceof WeatherEffect);
		assertTrue(children(level).contains(r.get("snow")));
		assertEquals(7, GameEngine.getInstance().getProgress());
		assertEquals(new Long(7), r.get("story"));
		// game.addItems{5, 5} names item 5 twice, so two are counted.
		assertEquals(2, player.countItemById(5));
		assertTrue(player.hasStatusFlag(1));
		assertNotNull(player.findEffect(2));
		Table info = (Table) r.get("info");
		assertEquals(new Long(player.getHp()), info.get("hp"));
		assertEquals(new Long(60), info.get("x"));
		assertEquals(new Long(200), ((Table) r.get("at")).get("x"));
		assertSame(bat, camera.getTarget());
		assertTrue(camera.isLocked());
		assertTrue(GameEngine.hasSaveData());

		assertTrue(top(level) instanceof MessageBox); // the tip over the dialog
		// Soft key 1 is pressed with no cancel label, so the tip must still be there for key 2 to
		// close.
		press(1); // no cancel label: the right soft key does nothing
		press(2);
		assertTrue(top(level) instanceof DialogAction);
		// Two presses of key 2, one for each of the dialog's lines 'Hello' and 'Bye'.
		press(2, 2);
		assertSame(level, top(level));
		tick(30);
		assertEquals(2, level.getInputMode());
		// Positions are fixed point with 10 fractional bits, so >> 10 gives pixels; 30 ticks are
		// enough to reach both moveTo targets.
		assertEquals(260, bat.getX() >> 10);
		assertEquals(140, npc.getX() >> 10);
		run("game.hide(...)", bat);
		assertEquals(1, bat.getState());
		run("game.show(..., 300, 208)", bat);
		assertEquals(300, bat.getX() >> 10);
		assertTrue(bat.getState() > 1);

		// With mapLock and lockTransfer set by the script, standing in the exit zone for 60 ticks
		// must leave the same level screen.
		player.place(612 << 10, 208 << 10, (byte) 8); // in the exit zone, locked
		tick(60);
		assertSame(level, GameEngine.getInstance().getLevelScreen());
	}

	// Before there is a player: game.dialog opens, and a level whose script creates the player is entered.
	@Test
	public void dialogAndLevelBeforeThePlayer() throws Exception {
		GameEngine engine = boot(false);
		// The player is cleared so that game.dialog and enterLevel are run with none.
		engine.setPlayer(null);
		LevelScreen level = new LevelScreen();
		engine.setLevelScreen(level);
		run("game.dialog{'Hi'}", null);
		assertTrue(top(level) instanceof DialogAction);
		level.enterLevel(0);
		assertTrue(level.getActors().contains(engine.getPlayer()));
	}

	// Pop-ups on a window of game.addComponent run as on any screen; a tip with no labels closes by itself.
	@Test
	public void windowPopupsAndTipWithoutLabels() throws Exception {
		newGame();
		LevelScreen level = GameEngine.getInstance().getLevelScreen();
		Window win = (Window) run("return game.addComponent{x = 180, y = 60, width = 100, height = 40, win_type = 0}", null);
		tick(1);
		int[] plain = new int[1], shaded = new int[1];
		// Pixel (230, 80) lies inside the window at 180..280 by 60..100, and inside the effect's
		// rows 50..110.
		screen.getRGB(plain, 0, 1, 230, 80, 1, 1);
		run("game.setWinEffect(..., 21, {startY = 50, endY = 110, brightTick = 2, darkTick = 2, shadeTick = 2})\n"
				+ "game.tip(..., {x = 20, y = 100, tip = 'Wait', color = 0})", win);
		tick(1);
		screen.getRGB(shaded, 0, 1, 230, 80, 1, 1);
		assertFalse(plain[0] == shaded[0]);
		tick(6);
		// After the effect's ticks the labelless tip is still modal on the window; 50 more ticks
		// close it with no key press.
		assertEquals(1, win.getModals().size());
		tick(50);
		assertTrue(win.getModals().isEmpty());
		run("game.tip{x = 20, y = 100, tip = 'Go', color = 0}", null);
		press(6);
		assertSame(level, top(level));
		run("local w = ... game.removeComponent(w)", win);
		assertFalse(children(level).contains(win));
	}
}
