package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameTestHelper.*;

import java.util.Vector;

import org.junit.Test;

/** The game played through keys as GameMidlet runs it. */
public class GameTest {

	@Test
	public void startShowsTitleUnderMainMenu() {
		Vector modals = boot(false).getModals();
		assertEquals(2, modals.size());
		assertTrue(modals.elementAt(0) instanceof TitleScreen);
		assertTrue(modals.elementAt(1) instanceof MenuScreen);
		tick(1);
		int[] pixel = new int[1], background = new int[1];
		screen.getRGB(pixel, 0, 1, 4, 4, 1, 1);
		ResourceLoader.loadImage("I_BackGround.png").getRGB(background, 0, 1, 4, 4, 1, 1);
		assertEquals(background[0], pixel[0]);
	}

	@Test
	public void newGameEntersFirstLevel() {
		Fighter player = newGame();
		LevelScreen level = GameEngine.getInstance().getLevelScreen();
		assertSame(level, top(GameEngine.getInstance()));
		assertTrue(level.getActors().contains(player));
		assertEquals(60, player.getX() >> 10);
		assertEquals(3, player.getState());
		assertEquals(1, find(1, 10).getLevel());
		for (int subclass = 0; subclass <= 5; subclass++)
			assertEquals(3, find(3, subclass).getState());
		assertEquals(1, player.countItemById(1));
		assertNotNull(player.findEffect(1));
	}

	@Test
	public void continueRestoresSavedPlayer() {
		Fighter player = newGame();
		hold(4, 5);
		player.setExp(120);
		player.addItem(Item.fromId(5), 3);
		player.addEffect(new Effect(2)); // a skill learnt, on the quick bar
		player.setSkillSlot(11, 3, 2);
		player.getEquipment()[0] = player.getInventory()[0]; // the sword
		player.getInventory()[0] = null;
		GameEngine.getInstance().setProgress(4); // game.setStoryState(4)
		GameEngine.getInstance().saveGame();
		int x = player.getX(), maxHp = player.getMaxHp(), attack = player.getPhysAtk();
		player.reset();
		GameEngine.getInstance().setProgress(0);
		boot(true);
		press(6, 2); // continue
		assertNotNull(level());
		assertEquals(2, player.getLevel());
		assertEquals(20, player.getExp());
		assertEquals(maxHp, player.getMaxHp());
		assertEquals(attack, player.getPhysAtk());
		assertEquals(3, player.countItemById(5));
		assertEquals(1, player.countItemById(80));
		assertEquals(x, player.getX());
		assertNotNull(player.findEffect(2));
		assertEquals(3 << 12 | 2, player.getSkillBar()[11]);
		assertEquals(1, player.getEquipment()[0].getId());
		assertEquals(4, GameEngine.getInstance().getProgress());
	}

	@Test
	public void keysMoveJumpAttackAndCastSkill() {
		Fighter player = newGame();
		hold(4, 5);
		assertEquals(90, player.getX() >> 10);
		hold(3, 2);
		assertEquals(78, player.getX() >> 10);
		assertEquals(4, player.getDirection());
		press(5);
		tick(3);
		assertTrue(player.getY() >> 10 < 180);
		tick(20);
		assertEquals(208, player.getY() >> 10);
		press(2);
		tick(1);
		assertEquals(9, player.getState());
		tick(20);
		int mp = player.getMp();
		press('7');
		assertEquals(mp - 10, player.getMp());
		tick(20);
		press('7');
		assertEquals(mp - 10, player.getMp()); // cooling down
		tick(40);
		press('7');
		assertEquals(mp - 20, player.getMp());
	}

	// Fighter.onLeave clears the cast: a cast cut short by leaving the level must not
	// keep the skill active, or the next game's fire and quick-bar keys do nothing.
	@Test
	public void castCutShortDoesNotLockNextGame() {
		Fighter player = newGame();
		press('7');
		tick(2);
		press(0, 6, 6, 6, 2, 2); // in-game menu: main menu, leave
		press(2); // new game
		level();
		int mp = player.getMp();
		try {
			press('7');
			assertEquals(mp - 10, player.getMp());
		} finally {
			player.takeDamage(find(1, 10), 0, 0, 0); // a hit ends any cast: the next tests start clean
		}
	}

	@Test
	public void killingMonsterDropsAndLevelsUp() {
		for (int r = 50; r >= 49; r--) { // drop_prob 50: a roll of 50 drops nothing, 49 the second item (5)
			Fighter player = newGame();
			Monster slime = find(1, 10);
			roll(r);
			player.setExp(90);
			player.place(460 << 10, 208 << 10, (byte) 8);
			attackUntil(slime);
			assertEquals(0, slime.getState());
			assertEquals(2, player.getLevel());
			assertEquals(90 + 12 - 100, player.getExp());
			player.place(slime.getX(), slime.getY(), (byte) 8);
			tick(1);
			assertEquals(50 - r, player.countItemById(5));
		}
	}

	// A monster struck (hit type 3) while it appears plays its own animation for that.
	@Test
	public void monsterStruckWhileAppearing() {
		newGame();
		Monster slime = find(1, 10);
		slime.setPosition(slime.getX(), slime.getY());
		slime.knockback(0, 0, 3);
		assertEquals(8, slime.frame);
	}

	private static void attackUntil(Monster m) {
		for (int i = 0; i < 300 && m.getState() != 0; i++) {
			if (i % 8 == 0)
				press(2);
			tick(1);
		}
	}

	// With no save the level restarts, HP and MP refilled; with one, the save is loaded
	@Test
	public void deathRestartsLevelOrLoadsSave() {
		Fighter player = newGame();
		player.setMp(0);
		die(player);
		assertEquals(player.getMaxHp(), player.getHp());
		assertEquals(player.getMaxMp(), player.getMp());

		player.setHp(100);
		player.setGold(7);
		GameEngine.getInstance().saveGame();
		int x = player.getX();
		player.setGold(0);
		die(player);
		assertEquals(100, player.getHp());
		assertEquals(7, player.getGold());
		assertEquals(x, player.getX());
	}

	/** The player at 1 HP beside the slime, until the level is left and the next one shown. */
	private static void die(Fighter player) {
		player.setHp(1);
		player.place(470 << 10, 208 << 10, (byte) 8);
		LevelScreen before = GameEngine.getInstance().getLevelScreen();
		for (int i = 0; i < 200 && GameEngine.getInstance().getLevelScreen() == before; i++)
			tick(1);
		assertNotNull(level());
		assertNotSame(before, GameEngine.getInstance().getLevelScreen());
	}

	@Test
	public void transferZoneAndTravelNpcChangeLevel() {
		Fighter player = newGame();
		tick(50); // no exit just after entering
		player.place(595 << 10, 208 << 10, (byte) 8);
		hold(4, 5);
		assertNotNull(level());
		assertEquals(1, player.getMapId()[1]);
		assertEquals(60, player.getX() >> 10);
		assertEquals(2, GameEngine.getInstance().getLevelScreen().getActors().size());

		newGame();
		player.place(300 << 10, 208 << 10, (byte) 8);
		press(2); // talk
		assertTrue(top(GameEngine.getInstance()) instanceof DialogAction);
		press(2);
		assertTrue(top(GameEngine.getInstance()) instanceof MessageBox);
		press(2); // OK
		assertNotNull(level());
		assertEquals(1, player.getMapId()[1]);
	}

	@Test
	public void rootMenuEquipsSortsAndSaves() {
		Fighter player = newGame();
		int attack = player.getPhysAtk();
		press(1, 4, 4, 2); // root menu, bag
		press(2, 2); // the sword, equip
		assertEquals(1, player.getEquipment()[0].getId());
		assertEquals(attack + 8, player.getPhysAtk());

		Item[] bag = player.getInventory();
		bag[6] = Item.fromId(4);
		bag[4] = Item.fromId(80);
		press(4, 2, 6, 6, 6, 2); // the potion in slot 1, sort
		int[] ids = { 4, 4, 80, 80 };
		for (int i = 0; i < bag.length; i++)
			assertEquals(i < 4 ? ids[i] : -1, bag[i] == null ? -1 : bag[i].getId());

		press(1, 4, 4, 4); // back to the root menu, save
		player.removeItemsById(80, 2);
		press(2, 2, 1); // save, OK, no crystal: do not visit the shop
		assertFalse(GameEngine.hasSaveData());
		player.addItem(Item.fromId(80), 1);
		press(2, 2);
		assertTrue(GameEngine.hasSaveData());
		assertEquals(0, player.countItemById(80));
	}
}
