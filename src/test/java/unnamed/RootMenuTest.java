package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameTestHelper.*;

import java.util.Vector;

import org.junit.Test;

/** The pages of the root menu (right soft key), played by keys. */
public class RootMenuTest {

	@Test
	public void statusPageShowsFigures() {
		Fighter player = newGame();
		press(1, 4, 2); // root menu, status
		String drawn = painted(GameEngine.getInstance());
		assertTrue(drawn.contains("|" + GameEngine.getString(52) + "|"));
		// Label and value are joined by a full-width colon with no space.
		assertTrue(drawn.contains("|" + GameEngine.getString(20) + "\uFF1A" + player.getPhysAtk() + "|"));
	}

	// No skill list (a save without skills) or an empty one: the skills page draws and takes keys.
	@Test
	public void skillsPageWithoutSkills() {
		for (int i = 0; i < 2; i++) {
			Fighter player = newGame();
			player.effects = i == 0 ? null : new Vector();
			press(1, 6, 2, 6, 4); // root menu, skills, down, use
			// One tick lets whatever the keys started run before the page is painted.
			tick(1);
			assertTrue(painted(GameEngine.getInstance()).contains("|" + GameEngine.getString(55) + "|"));
		}
	}

	@Test
	public void socketStoneOpensSocketAndGemAddsStat() {
		Fighter player = newGame();
		int attack = player.getPhysAtk();
		// Taken from the bag before it is equipped. It is the same object, so its sockets and
		// level are read from it later.
		Item sword = player.getInventory()[0];
		player.addItem(Item.fromId(6), 1); // ruby, bag slot 3
		player.addItem(Item.fromId(81), 1); // socket stone
		press(1, 4, 4, 2, 2, 6, 2); // bag, the sword, sockets
		press(4, 2, 2, 2, 2); // the slot after the last, new socket, OK, close the notice
		assertEquals(2, sword.getSockets().length);
		assertEquals(0, player.countItemById(81));
		press(6, 4, 4, 4, 2, 2); // socket 1, down to the bag, the ruby, set it
		assertEquals(0, player.countItemById(6));
		press(1, 2, 2); // back to the bag, the sword, equip
		// 8 is the sword's attack and 3 the ruby's, both as the stat test finds them.
		assertEquals(attack + 8 + 3, player.getPhysAtk());
	}

	@Test
	public void enhanceTakesCostAndFollowsRoll() {
		Fighter player = newGame();
		Item sword = player.getInventory()[0];
		player.addItem(Item.fromId(87), 2);
		player.setCoins(1000);
		press(1, 4, 4, 2, 2, 6, 6, 2); // bag, the sword, enhance
		// Set only after the menu keys, so the roll affects just the enhance.
		roll(0);
		press(5, 2, 2); // one stone, enhance (+0 costs no coins): success, close the notice
		assertEquals(1, sword.getEnhanceLevel());
		assertEquals(1, player.countItemById(87));
		// nextInt(100) now gives 99, a miss. The +1 fee is 100 coins, so 1000 - 100 = 900.
		roll(99);
		press(2, 2); // no stone: fails, 100 coins at +1
		assertEquals(1, sword.getEnhanceLevel());
		assertEquals(900, player.getCoins());
	}

	@Test
	public void upgradeUsesStarDustAndSmeltGivesMaterial() {
		Fighter player = newGame();
		Item sword = player.getInventory()[0];
		player.addItem(Item.fromId(88), 25);
		// The upgrade to rarity 1 uses 20 star dust: 25 - 20 = 5 left.
		press(1, 4, 4, 2, 2, 6, 6, 6, 2, 2, 2); // bag, the sword, upgrade, OK, close the notice
		assertEquals(1, sword.getRarity());
		assertEquals(5, player.countItemById(88));
		roll(1); // smelt gives enhance stones: rarity 1, one
		press(2, 6, 6, 6, 6, 2, 2); // the sword, smelt, close the notice
		// Id 1 is the sword, gone once smelted.
		assertEquals(0, player.countItemById(1));
		assertEquals(1, player.countItemById(87));
	}
}
