/*
 * Checks the pause menu's bag, equipment and skill screens and the trader's buy and sell screens.
 * It presses keys on the running game, then reads goodsList, goodDes, the hero's arrays and the
 * message box. Each test starts with restartGame and fills goodsOnBox directly. slots(n) copies
 * the first n entries of goodsList, each holding an item index in the high 16 bits and a count in
 * the low bits.
 */
package unnamed;

import static org.junit.Assert.*;

import com.game5u.rpg.Magic;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * 背包, 装备, 技能 and the trader.
 */
public class ItemsTest extends Phone {
	private Player hero;

	@Before
	public void start(){
		restartGame();
		hero = GameSystem.hero;
	}

	private static int[] slots(int n){
		return Arrays.copyOf(game.goodsList, n);
	}

	@Test
	public void bagStacksUsesAndDrops(){
		hero.goodsOnBox[0] = 12;// 铁矿石, a material
		hero.goodsOnBox[12] = 13;// 血瓶
		hero.goodsOnBox[21] = 2;// 木剑
		hero.heroCurrValue[2] = hero.heroCurrValue[3] - 30;
		openPause(3);
		waitState(GameSystem.GS_H_PACKAGE);
		// Stacks hold at most 10: 12 ore give 10 and 2, whose index 0 leaves just the count; 13 血瓶
		// give 10 and 3; each sword takes its own slot; a 0 ends the list.
		assertArrayEquals(new int[] { 10, 2, 12 << 16 | 10, 12 << 16 | 3, 21 << 16 | 1,
				21 << 16 | 1, 0 }, slots(7));
		assertArrayEquals(new String[] { "恢复生命", "生命+50" }, game.goodDes[2]);
		press(RIGHT, 2);
		press(FIRE);
		assertEquals("使用物品吗?", message());
		press(FIRE);
		// Life starts 30 below the maximum, so the 50 is capped; the count drops to 12, and the
		// first 血瓶 stack goes from 10 to 9.
		assertEquals(hero.heroCurrValue[3], hero.heroCurrValue[2]);// +50 stops at the maximum
		assertEquals(12, hero.goodsOnBox[12]);
		assertEquals(12 << 16 | 9, game.goodsList[2]);
		press(LEFT, 2);
		press(FIRE);
		assertEquals("扔掉物品吗?", message());
		// LEFT moves to 否, so FIRE closes the box with nothing dropped; the next FIRE reopens it,
		// and a second one takes the default 是.
		press(LEFT);// 否
		press(FIRE);
		assertEquals(12, hero.goodsOnBox[0]);
		press(FIRE);
		press(FIRE);// 是
		assertEquals(11, hero.goodsOnBox[0]);
		assertEquals(9, game.goodsList[0]);
		press(SOFT_BACK);
		waitState(GameSystem.GS_PAUSE);
		assertNull(game.errorInfo);
	}

	@Test
	public void equipmentWearsAndTakesOff(){
		hero.goodsOnBox[21] = 1;// 木剑: level 1, 攻击+5
		hero.goodsOnBox[22] = 1;// 铁剑: level 3
		int att = hero.heroCurrValue[6];
		openPause(1);
		waitState(GameSystem.GS_H_EQU);
		assertArrayEquals(new int[] { 21 << 16 | 1, 22 << 16 | 1, 0 }, slots(3));
		press(RIGHT);
		press(FIRE);
		// The hero is level 1 and the 铁剑 needs level 3, so it is refused and the slot stays -1.
		assertEquals("等级不够!", message());
		press(FIRE);
		assertEquals(-1, hero.goodsOnBody[2]);
		press(LEFT);
		press(FIRE);
		assertEquals("装备物品吗?", message());
		press(FIRE);
		assertEquals(21, hero.goodsOnBody[2]);
		assertEquals(0, hero.goodsOnBox[21]);
		assertEquals(att + 5, hero.heroCurrValue[6]);
		// The worn sword leaves the bag, which empties the list's first slot.
		assertEquals(0, game.goodsList[0]);

		press(48);// key 0: the body view; its third place is the weapon
		press(DOWN, 2);
		// 390 items in stacks of 10 take 39 slots, and the 铁剑 takes the 40th, so the bag cannot
		// take the sword back.
		byte full[] = { 100, 100, 100, 90 };// with the 铁剑: 40 slots, the bag is full
		System.arraycopy(full, 0, hero.goodsOnBox, 0, 4);
		press(FIRE);
		assertTrue(message(), message().startsWith("背包已满"));
		press(FIRE);// 确定: the sword stays worn
		assertEquals(21, hero.goodsOnBody[2]);
		assertEquals(0, hero.goodsOnBox[21]);

		Arrays.fill(hero.goodsOnBox, 0, 4, (byte) 0);
		press(FIRE);
		assertEquals("取下装备吗?", message());
		press(FIRE);
		assertEquals(-1, hero.goodsOnBody[2]);
		assertEquals(1, hero.goodsOnBox[21]);
		assertEquals(att, hero.heroCurrValue[6]);
		assertEquals(21 << 16 | 1, game.goodsList[0]);
		assertNull(game.errorInfo);
	}

	@Test
	public void skillsShowLearnedMagic(){
		hero.magicList[0] = 1;
		hero.magicList[2] = 1;
		openPause(2);
		waitState(GameSystem.GS_H_MAGIC);
		// Learned magic indices in order, with -1 ending the list.
		assertArrayEquals(new int[] { 0, 2, -1 }, slots(3));
		String des = String.join("", game.goodDes[1]);
		assertTrue(des, des.contains("引天雷") && des.contains("法力25") && des.contains("生命10"));
		sleep(100);
		assertNotNull(Magic.images[0]);// the icons are drawn
		assertNotNull(Magic.images[2]);
		press(SOFT_BACK);
		waitState(GameSystem.GS_PAUSE);
		assertNull(game.errorInfo);
	}

	/** Starts the trader's script, as the Player's fire on him does, and picks a choice. */
	private static void trader(int choice){
		game.script.start("/npc/n1.scr");
		waitFor("the greeting", () -> game.isShowDialog);
		press(FIRE);
		waitFor("the choice", () -> (Boolean) field(game, GameSystem.class, "isShowSelect"));
		// 48 is the key code of the digit 0, so 48 + choice presses that digit.
		press(48 + choice);
	}

	@Test
	public void traderBuysAndSells(){
		trader(1);// 买
		waitState(GameSystem.GS_BUY);
		// The 血瓶 comes first at price 20, taking money from 200 to 180.
		assertEquals(21, game.addGoodIndex);// consumables and equipment, one of each
		assertEquals(12 << 16 | 1, game.goodsList[0]);
		assertTrue(Arrays.asList(game.goodDes[0]).contains("买价:20"));
		press(FIRE);
		assertEquals("购买物品吗?", message());
		press(FIRE);
		assertEquals("购买成功!", message());
		press(FIRE);
		assertEquals(180, hero.heroCurrValue[17]);
		assertEquals(1, hero.goodsOnBox[12]);

		press(DOWN, 2);
		// 屠龙剑's 9000 is far above the 180 left, so nothing changes.
		press(RIGHT, 3);// 屠龙剑, 9000
		press(FIRE);
		assertEquals("金钱不够!", message());
		press(FIRE);
		assertEquals(180, hero.heroCurrValue[17]);
		assertEquals(0, hero.goodsOnBox[27]);

		// 39 swords and 9 血瓶 fill the 40 slots: a tenth 血瓶 joins its stack, a 蓝瓶 has no room
		hero.heroCurrValue[17] = 1000;
		hero.goodsOnBox[21] = 39;
		hero.goodsOnBox[12] = 9;
		// Back on the 血瓶: it can still stack, so a confirm box appears instead of 背包已满. LEFT then
		// FIRE declines it, leaving 9 bottles and 1000 money. Three steps right is the 蓝瓶, index
		// 15, which would need a 41st slot.
		press(UP, 2);
		press(LEFT, 3);
		press(FIRE);
		assertEquals("购买物品吗?", message());
		press(LEFT);
		press(FIRE);
		press(RIGHT, 3);
		press(FIRE);
		assertEquals("背包已满!", message());
		press(FIRE);
		assertEquals(0, hero.goodsOnBox[15]);
		press(SOFT_BACK);
		waitPlay();

		hero.goodsOnBox[21] = 0;
		trader(2);// 卖
		waitState(GameSystem.GS_SELL);
		// The swords are cleared first, so only the nine 血瓶 are for sale; selling one takes money
		// from 1000 to 1010.
		assertArrayEquals(new int[] { 12 << 16 | 9, 0 }, slots(2));
		press(FIRE);
		assertEquals("卖掉物品吗?", message());
		press(FIRE);
		assertEquals(1010, hero.heroCurrValue[17]);
		assertEquals(8, hero.goodsOnBox[12]);
		assertEquals(12 << 16 | 8, game.goodsList[0]);
		press(SOFT_BACK);
		waitPlay();
		assertNull(game.errorInfo);
	}
}
