package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameTestHelper.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;

/** Job 11: a level script's game.* calls, run on the game's Vm in the first level. */
public class ScriptApiTest {

	private static final String SCRIPT = "local bat = game.createActor{anifile = 'A_Monster.xani', name = 'Bat', class = 1,\n"
			+ "  subclass = 10, level = 3, x = 200, y = 208, base_prop = MONSTER_PROP}\n"
			+ "game.setScriptMode(true)\n"
			+ "game.moveTo(bat, 260, 208)\n"
			+ "local snow = game.sceneEffect{effect = 0, color = 0xffffff}\n"
			+ "game.setStoryState(7)\n"
			+ "game.addItems{5, 5}\n"
			+ "game.addMaps{1}\n"
			+ "game.addSkills{2}\n"
			+ "game.dialog{'Hello', 'Bye'}\n"
			+ "game.tip{x = 20, y = 80, tip = 'Ready?', ok = 'OK', color = 0}\n"
			+ "return {bat = bat, snow = snow, story = game.getStoryState(), info = game.getPlayerInfo()}\n";

	@Test
	public void gameCallsChangeWhatTheyName() throws Exception {
		Fighter player = newGame();
		LevelScreen level = GameEngine.getInstance().getCurrentMenu();
		org.luaj.vm2.Prototype p = LuaC.compile(new ByteArrayInputStream(SCRIPT.getBytes("UTF-8")), "api");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DumpState.dump(p, out, false);
		Vm vm = GameEngine.getInstance().getResourceLoader();
		Table r = (Table) vm.call(Vm.load(out.toByteArray(), "api.lua", vm.getGlobals()), null, null, null);

		Monster bat = (Monster) r.get("bat");
		assertTrue(level.getSprites().contains(bat));
		assertEquals("Bat", bat.getName());
		assertEquals(60 + 10 * 3, bat.getMaxHp());
		Field children = Container.class.getDeclaredField("children");
		children.setAccessible(true);
		assertTrue(r.get("snow") instanceof WeatherEffect);
		assertTrue(((Vector) children.get(level)).contains(r.get("snow")));
		assertEquals(7, GameEngine.getInstance().getProgress());
		assertEquals(new Long(7), r.get("story"));
		assertEquals(2, player.countItemById(5));
		assertTrue(player.hasStatusFlag(1));
		assertNotNull(player.findEffect(2));
		Table info = (Table) r.get("info");
		assertEquals(new Long(player.getHp()), info.get("hp"));
		assertEquals(new Long(60), info.get("x"));

		assertTrue(top(level) instanceof MessageBox); // the tip over the dialog
		press(2);
		assertTrue(top(level) instanceof DialogAction);
		press(2, 2);
		assertSame(level, top(level));
		tick(30);
		assertEquals(2, level.getInputMode());
		assertEquals(260, bat.getX() >> 10);
	}
}
