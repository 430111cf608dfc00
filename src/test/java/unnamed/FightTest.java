/*
 * Drives real fights through the running game and checks each turn's effects. A roaming wolf or a
 * direct startFight opens a fight, key presses pick commands, and assertions follow life, magic,
 * goods and rewards. Each test starts from restartGame and sets the hero's value array v directly
 * to force outcomes such as a one-hit win or a loss. Fight's private command and monsterHp fields
 * are read by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import com.game5u.rpg.Monster;

import org.junit.Before;
import org.junit.Test;

/**
 * The fight. A level 1 hero: 生命 80, 法力 30, 攻击 10, 防御 4. 野狼: 生命 30, 攻击 8,
 * 防御 2, one of it; 灰狼: 生命 40, 攻击 10, 防御 3, two of it.
 */
public class FightTest extends Phone {
	private Player hero;
	private int v[];

	@Before
	public void start(){
		restartGame();
		hero = GameSystem.hero;
		v = hero.heroCurrValue;
	}

	/** A 野狼 put next to the hero (the script's monster command); its touch starts the fight. */
	private Monster roamingWolf(){
		waitFor("2 s after the last fight", () -> System.currentTimeMillis() - game.fightEndTime > 2100);
		// posx and posy are in pixels, and >> 4 turns them into 16-pixel tiles, so the wolf is
		// placed one tile to the hero's right.
		game.addMonster("野狼", (hero.posx >> 4) + 1, hero.posy >> 4);
		Monster wolf = (Monster) GameSystem.moveables.lastElement();
		waitState(GameSystem.GS_FIGHT);
		return wolf;
	}

	private static int[] monsterHp(){
		return (int[]) field(game.fight, Fight.class, "monsterHp");
	}

	private static void command(int i){
		// Presses DOWN until Fight's private command index equals i, then confirms it.
		while((Integer) field(game.fight, Fight.class, "command") != i)
			press(DOWN);
		press(FIRE);
	}

	/** Until the monsters have attacked and it is the hero's turn again. */
	private static void waitTurn(){
		waitFor("the hero's turn", () -> game.GameState == GameSystem.GS_FIGHT
				&& game.fight.state == 0);
	}

	@Test
	public void attackWinAndLevelUp(){
		hero.goodsOnBody[2] = 21;// 木剑 攻击+5, upgraded +3
		hero.getBaseValues();
		game.addEffect(21, 3);
		Monster wolf = roamingWolf();
		assertEquals(0, game.fight.state);
		command(0);// 攻击
		assertEquals(1, game.fight.state);
		press(FIRE);
		// Damage is attack 10, plus the sword's 5 and its upgrade's 3, less the wolf's defense 2,
		// which makes 16 and leaves 14 of 30; the wolf's reply does 8 - 4 = 4.
		assertEquals(30 - (10 + 5 + 3 - 2), monsterHp()[0]);
		waitTurn();
		assertEquals(80 - (8 - 4), v[2]);

		// every hit does at least 1
		game.addEffect(21, 0);
		// With attack 1 against defense 2 the hit still takes 1 (14 to 13), and with v[9] at 50
		// the wolf's hit also drops to 1 (76 to 75).
		v[6] = 1;
		v[9] = 50;
		command(0);
		press(FIRE);
		assertEquals(13, monsterHp()[0]);
		waitTurn();
		assertEquals(75, v[2]);

		// the win: 20 exp take 290 to 310, past getExp(2..4) = 100, 200, 300 but not 900
		v[6] = 50;
		// Attack 50 kills the 13-life wolf in one hit. At level 4 the maximum is 60 + 20 * 4 =
		// 140, which gives the class comment's 80 at level 1, and life ends equal to it.
		v[1] = 290;
		command(0);
		press(FIRE);
		waitFor("the result", () -> game.fight.state == 4);
		assertEquals(4, v[0]);
		assertEquals(310, v[1]);
		assertEquals(200 + 15, v[17]);
		assertEquals(60 + 20 * 4, v[3]);
		assertEquals(v[3], v[2]);
		press(FIRE);
		waitState(GameSystem.GS_PLAY);
		waitFor("the wolf to leave", () -> !GameSystem.moveables.contains(wolf));
		assertNull(game.errorInfo);
	}

	@Test
	public void magicPaysItsCosts(){
		hero.magicList[0] = 1;// 火球术: 法力 10, power 30
		hero.magicList[2] = 1;// 雷击: 法力 25 and 生命 10, power 80
		game.startFight(1, 0);// as the script's fight command
		command(1);
		waitState(GameSystem.GS_H_MAGIC);
		press(FIRE);
		assertEquals(GameSystem.GS_FIGHT, game.GameState);
		assertEquals(20, v[4]);
		// The fireball takes its full 30 from the first wolf, 40 down to 10, with no defense
		// subtracted, and magic drops from 30 to 20; each wolf then hits for 10 - 4 = 6.
		assertArrayEquals(new int[] { 10, 40 }, monsterHp());
		waitTurn();
		assertEquals(80 - 6 - 6, v[2]);// both wolves attack in turn

		command(1);
		waitState(GameSystem.GS_H_MAGIC);
		press(RIGHT);
		press(FIRE);
		// 雷击 needs 25 magic, but only 20 is left.
		assertEquals("法力不够!", message());
		press(FIRE);
		assertTrue(game.fight.isNotMagic);// the MP refill offer
		press(SOFT_OK);
		assertFalse(game.fight.isNotMagic);
		assertEquals(20, v[4]);// unpaid
		press(SOFT_BACK);
		waitState(GameSystem.GS_FIGHT);
		assertEquals(0, game.fight.state);
		assertArrayEquals(new int[] { 10, 40 }, monsterHp());

		v[4] = 30;
		command(1);
		waitState(GameSystem.GS_H_MAGIC);
		press(RIGHT);
		press(FIRE);
		// Magic goes 30 - 25 = 5 and life 68 - 10 = 58; 80 power against the 10-life wolf leaves
		// 0, not a negative value.
		assertEquals(5, v[4]);
		assertEquals(58, v[2]);
		assertArrayEquals(new int[] { 0, 40 }, monsterHp());
		waitTurn();
		assertEquals(58 - 6, v[2]);// the dead wolf does not
		v[6] = 100;
		command(0);
		press(FIRE);
		waitFor("the result", () -> game.fight.state == 4);
		press(FIRE);
		waitState(GameSystem.GS_PLAY);
		assertNull(game.errorInfo);
	}

	@Test
	public void itemsMenuEscapeAndLoss(){
		hero.goodsOnBox[0] = 5;
		hero.goodsOnBox[12] = 2;// 血瓶
		hero.goodsOnBox[21] = 1;
		v[2] = 20;
		Monster wolf = roamingWolf();
		command(2);// 物品: consumables only
		waitState(GameSystem.GS_H_PACKAGE);
		// Entries pack the item index in the high 16 bits and the count in the low bits. Only the
		// 血瓶 stack is listed here, not material 0 or sword 21, and a 0 ends the list.
		assertArrayEquals(new int[] { 12 << 16 | 2, 0 }, java.util.Arrays.copyOf(game.goodsList, 2));
		press(FIRE);
		assertEquals("使用物品吗?", message());
		press(FIRE);
		assertEquals(GameSystem.GS_FIGHT, game.GameState);
		assertEquals(1, hero.goodsOnBox[12]);
		waitTurn();
		// The 血瓶's 50 is applied before the wolf's 4-point hit.
		assertEquals(20 + 50 - 4, v[2]);

		press(SOFT_BACK);// the menu; 继续 returns to the fight
		waitState(GameSystem.GS_MENU);
		assertEquals("继续", game.menuString[game.menuSelect]);
		Fight fight = game.fight;
		press(FIRE);
		waitState(GameSystem.GS_FIGHT);
		assertSame(fight, game.fight);

		boolean ran = false, failed = false;
		// Escape is random, so up to 40 tries run until both a success and a failure have been
		// seen; after a success a new fight is started for the next try.
		for(int i = 0;i < 40 && !(ran && failed);i++){
			if(game.fight == null)
				game.startFight(0, 0);
			v[2] = 80;
			command(3);
			String m = message();
			press(FIRE);
			if(m.equals("逃跑成功!")){
				ran = true;
				assertNull(game.fight);
				assertEquals(GameSystem.GS_PLAY, game.GameState);
				sleep(200);
				assertTrue(GameSystem.moveables.contains(wolf));
			}else{
				assertEquals("逃跑失败!", m);
				failed = true;
				waitTurn();
				// A failed escape gives the wolf its turn: 80 - 4.
				assertEquals(76, v[2]);
			}
		}
		assertTrue(ran && failed);

		if(game.fight == null)
			game.startFight(0, 0);
		// With life at 1, the wolf's next hit ends the fight as a loss.
		v[2] = 1;
		command(0);
		press(FIRE);
		waitState(GameSystem.GS_MENU);// lost: the title menu
		assertFalse(game.fromGame);
		assertNull(game.fight);
		assertNull(game.errorInfo);
	}
}
