package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameTestHelper.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Trades with the NPCs of level 0 and in the root menu, their quantity forms answered as the camera gets them. */
public class TradeTest {

	@Test
	public void shopFormChecksAndHealer() throws Exception {
		Fighter player = newGame();
		// Positions are fixed point with 10 fraction bits. Each place call stands the player by an
		// NPC.
		player.place(120 << 10, 208 << 10, (byte) 8);
		Form form = form(2, 2, 2, 2); // talk, shop, first item (the sword), buy
		player.setCoins(100000);
		// Each entry is paired with the alert string the form must show for it. The last, 2, is
		// refused only once the player has 500 coins.
		String[] entries = { "", "0", "99", "2" };
		int[] messages = { 124, 125, 128, 127 };
		for (int i = 0; i < entries.length; i++) {
			if (i == 3)
				player.setCoins(500);
			assertEquals(GameEngine.getString(messages[i]), enter(form, entries[i]));
		}
		// The sword the player starts with.
		assertEquals(1, player.countItemById(1));
		assertNull(enter(form, "1"));
		assertEquals(2, player.countItemById(1));
		// One sword at 300 coins: 500 - 300 = 200, while 2 would need 600.
		assertEquals(200, player.getCoins());

		press(1, 2); // leave the shop, its end dialog
		player.place(240 << 10, 208 << 10, (byte) 8);
		player.setHp(100);
		player.setGold(50);
		press(2, 2, 2); // talk, the price, OK
		assertEquals(player.getMaxHp(), player.getHp());
		// Healing costs 40 gold: 50 - 40 = 10.
		assertEquals(10, player.getGold());
	}

	@Test
	public void buyerAndBankerTrade() throws Exception {
		Fighter player = newGame();
		player.addItem(Item.fromId(4), 2); // 3 healing potions (value 100) in slot 1
		player.place(180 << 10, 208 << 10, (byte) 8);
		Form form = form(2, 2, 4, 2, 2); // talk, the bag, the potions, sell
		assertEquals(GameEngine.getString(129), enter(form, "4"));
		assertNull(enter(form, "3"));
		assertEquals(0, player.countItemById(4));
		// 3 potions of value 100 sell for 50 each: 3 * 50 = 150.
		assertEquals(150, player.getCoins());

		press(1, 2); // leave, the end dialog
		player.place(420 << 10, 208 << 10, (byte) 8);
		int gold = player.getGold();
		form = form(2, 2); // talk, the exchange
		assertEquals(GameEngine.getString(127), enter(form, "2"));
		assertNull(enter(form, "1"));
		// One gold costs 100 coins: 150 - 100 = 50, while 2 would need 200.
		assertEquals(50, player.getCoins());
		assertEquals(gold + 1, player.getGold());
	}

	@Test
	public void goldShopBuysAndBagDrops() throws Exception {
		Fighter player = newGame();
		player.setGold(25);
		Form form = form(1, 2, 4, 4, 4, 2, 2); // root menu, gold shop, the socket stone (value 1000), buy
		assertEquals(GameEngine.getString(126), enter(form, "3"));
		assertNull(enter(form, "2"));
		// 2 stones at 10 gold each: 25 - 20 = 5, while 3 would need 30.
		assertEquals(5, player.getGold());
		assertEquals(2, player.countItemById(81));

		form = form(1, 4, 4, 2, 4, 2, 6, 6, 2); // back to the root menu, bag, the potion, drop
		assertNull(enter(form, "1"));
		assertEquals(0, player.countItemById(4));
		assertNull(player.getInventory()[1]);
	}

	// The gold shop opens and takes keys with no shop table and with an empty one.
	@Test
	public void goldShopWithoutItems() throws Exception {
		String[] shops = { "GAME_SHOP = nil", "GAME_SHOP = {}" };
		for (int i = 0; i < shops.length; i++) {
			newGame();
			ScriptApiTest.run(shops[i], null);
			press(1, 2, 4, 6, 5, 3, 2); // root menu, gold shop, right, down, up, left, fire
			tick(1);
			assertTrue(top(GameEngine.getInstance()) instanceof ActionEffect);
		}
	}

	/** The form the keys open. */
	private static Form form(int... keys) throws InterruptedException {
		// Taken before the keys, so shown waits for a new Form, not the current display.
		Object before = Display.getDisplay(camera.getMidlet()).getCurrent();
		press(keys);
		return (Form) shown(Form.class, before);
	}

	/** Enters n in the form and presses OK: the alert's message if the form refuses it, else null. */
	private static String enter(Form form, String n) throws InterruptedException {
		Display display = Display.getDisplay(camera.getMidlet());
		Object old = display.getCurrent();
		((TextField) form.get(0)).setString(n);
		// Called directly, as the OK soft key would call it.
		camera.commandAction(new Command("OK", Command.OK, 0), form);
		// Waits at most about 3 s for the display to leave both the old screen and the form.
		for (int i = 0; i < 300 && (display.getCurrent() == old || display.getCurrent() == form); i++)
			Thread.sleep(10);
		return display.getCurrent() instanceof Alert ? ((Alert) display.getCurrent()).getString() : null;
	}
}
