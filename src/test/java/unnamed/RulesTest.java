package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.GameTestHelper.*;

import org.junit.Test;

/** The rules the game rests on: damage, stats, the bag. Level 1 player against the level 1 slime of level 0. */
public class RulesTest {

	@Test
	public void damageCritsAndFatals() {
		Fighter player = newGame();
		Monster slime = find(1, 10);
		roll(0); // every chance hits, no spread
		// From the figures below: 22 * 155 / 100 = 34 after integer truncation of 34.1, and the
		// magic crit 16 * 155 / 100 = 24 from 24.8.
		int[] expected = { 68, 34, 22, 24, 1 };
		for (int i = 0; i < expected.length; i++) {
			if (i == 1)
				player.setFatal((short) 0); // crit only: 22 * (150 + 5) / 100
			if (i == 2)
				slime.setPhysTen((short) 5); // tenacity cancels the 5% crit chance
			if (i == 4)
				slime.setPhysDef((short) 1000); // at least 1
			// Every hit starts from 70 hp with a fresh state, so no hit carries over into the
			// next.
			slime.setHp(70);
			slime.resetState();
			// physical: 23 attack - 3 / 2 defence = 22, crit and fatal 68; magic: 17 - 3 / 2 = 16, crit 24
			player.hit(slime, null, i == 3 ? 4 : 0);
			assertEquals("hit " + i, 70 - expected[i], slime.getHp());
		}
		slime.resetState();
		// 7 - 6 / 2 = 4 with integer division. 140 is the level 1 maximum, 120 + 20.
		slime.hit(player, null, 0); // 7 attack - 6 / 2 defence, 0% crit against 5 tenacity
		assertEquals(140 - 4, player.getHp());
	}

	@Test
	public void statGrowthAndBonuses() {
		Fighter player = newGame();
		player.setExp(253); // 100 to level 2, 153 to level 3
		assertEquals(3, player.getLevel());
		assertEquals(0, player.getExp());
		// One skill point for each of the two levels gained.
		assertEquals(2, player.skillPoints);
		assertEquals(120 + 3 * 20, player.getMaxHp());
		assertEquals(20 + 3 * 3, player.getPhysAtk());
		assertEquals(50 + 3 * 5, player.getMaxMp());

		Item sword = player.getInventory()[0];
		player.getEquipment()[0] = sword;
		player.getInventory()[0] = null;
		// The equipment change only counts after recalcStats.
		player.recalcStats();
		assertEquals(29 + 8, player.getPhysAtk());
		assertEquals(5 + 2, player.getCritRate()); // crit chance
		roll(0);
		for (int i = 0; i < 5; i++)
			sword.tryEnhance(0);
		assertEquals(5, sword.getEnhanceLevel());
		// 8 * 136 / 100 = 10 after truncation, so the total is 39.
		assertEquals(29 + 8 * 136 / 100, player.getPhysAtk()); // +5: 100 + 6 * 6 percent
		player.addItem(Item.fromId(6), 1);
		sword.combine(player.getInventory()[0], 0); // the ruby, enhanced with its sword
		assertNull(player.getInventory()[0]);
		// 3 * 136 / 100 = 4, so 29 + 10 + 4 = 43, the base of the next check.
		assertEquals(29 + 10 + 3 * 136 / 100, player.getPhysAtk());
		player.addEffect(new Effect(3));
		player.addEffect(new Effect(4));
		// Effects, too, count only after recalcStats.
		player.recalcStats();
		assertEquals(43 + 3, player.getPhysAtk());
		assertEquals(180 + 20, player.getMaxHp());
	}

	@Test
	public void stackingAndBagSpace() {
		Fighter player = newGame();
		player.reset();
		Item potion = Item.fromId(4), sword = Item.fromId(1);
		player.addItem(potion, 25);
		Item[] bag = player.getInventory();
		assertEquals(20, bag[0].getCount());
		assertEquals(5, bag[1].getCount());
		// 25 potions take two slots, 20 and 5. That leaves 46 empty slots of 20 plus 15 room on
		// the second stack, so the bag holds 48.
		assertEquals(46 * 20 + 15, player.freeSlotsFor(potion));
		player.addItem(sword, 100); // one a slot, as many as fit
		assertEquals(46, player.countItemById(1));
		assertEquals(0, player.freeSlotsFor(sword));
		// Only the 15 left on the potion stack remain.
		assertEquals(15, player.freeSlotsFor(potion));
		player.addItem(potion, 20);
		// 25 + 15 = 40. Of the 20 added, only 15 fit.
		assertEquals(40, player.countItemById(4));
		// The first slot is emptied before the second: 30 = 20 + 10, leaving 10 of its 20.
		player.removeItemsById(4, 30);
		assertNull(bag[0]);
		assertEquals(10, bag[1].getCount());
	}
}
