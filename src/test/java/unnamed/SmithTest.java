/*
 * Drives the smith's four crafting screens by key presses on the shared emulated game, and checks
 * the gold, material counts, results and quest step after each try. The class setup starts one new
 * game and walks the hero up to the smith. Both tests then reuse that game, and name order runs
 * synthesis before upgrade. smith opens a chosen screen. craft repeats tries with reset stock
 * until it has seen one failure and the quest script that only the first success runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game5u.rpg.Goods;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The smith's 合成, 皮革合成, 武器升级 and 护甲升级, and the quest steps
 * their first successes move on (h13, h18, h15, h20).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmithTest extends Phone {
	/** The screen each choice of the smith's menu opens. */
	static final int[] SCREEN = { 0, MainCanvas.HE, MainCanvas.HEP, MainCanvas.ARM, MainCanvas.ARMP };

	/** A new game; the hero walks up to the smith at (13,7) and faces him. */
	@BeforeClass
	public static void toSmith(){
		newGame();
		walk(UP, 2);
		walk(RIGHT, 6);
		// Tiles are 16 pixels wide, so posx >> 4 is the column. From the start at 6,9 the hero
		// goes to 6,7 and then to 12,7, beside the smith.
		assertEquals(12, GameSystem.hero.posx >> 4);
	}

	/** Leaves a screen open, fire on the smith, his menu's choice; the cursor to the first cell. */
	static void smith(int choice){
		// A state of 100 or more is taken as a screen still open, so back closes it and the next
		// talk starts from play.
		if(game.GameState >= 100)
			press(SOFT_BACK);
		waitPlay();
		press(FIRE);
		answer(choice);
		waitState(SCREEN[choice]);
		press(UP, 2);
		press(LEFT, 3);
	}

	static String popup(){
		// Joins the popup's lines so that a message split over several lines compares as one
		// string.
		return String.join("", game.he_strfinish);
	}

	/**
	 * Tries on the first cell (fires: the keys from the screen to the popup) with fresh stock until a
	 * failure has shown and the first success has run the quest script that moves the step to
	 * stepAfter; checks every try's cost, pieces and result (goods dst, or the bonus of goods dst).
	 */
	static void craft(int choice,int fires,int cost,int src,int need,int lose,int dst,String won,
			String lost,int stepAfter){
		Player p = GameSystem.hero;
		int screen = SCREEN[choice];
		boolean failed = false, quest = false;
		// The outcome of a try varies, so the loop keeps trying until it has seen both a failure
		// and the quest step.
		while(!failed || !quest){
			if(game.GameState != screen)
				smith(choice);
			// Fresh stock before each try keeps the expected counts simple. For 合成, a success
			// leaves 40 - 5 = 35 ore and 1000 - 20 = 980 gold, and a failure leaves 38 ore.
			p.goodsOnBox[src] = 40;
			p.heroCurrValue[17] = 1000;
			// Only the combine screens produce goods. Zeroing dst lets a success be checked as
			// exactly one.
			if(screen < MainCanvas.ARM)
				p.goodsOnBox[dst] = 0;
			press(FIRE, fires);
			waitState(screen + 2);
			// The outcome is read from the popup text. The next assertion then fails on any text
			// that is neither message.
			boolean ok = won.equals(popup());
			assertEquals(ok ? won : lost, popup());
			assertEquals(1000 - cost, p.heroCurrValue[17]);
			assertEquals(40 - (ok ? need : lose), p.goodsOnBox[src]);
			if(screen < MainCanvas.ARM)
				assertEquals(ok ? 1 : 0, p.goodsOnBox[dst]);
			else if(ok)
				assertEquals(1, game.getEffect(dst));
			failed |= !ok;
			press(FIRE);
			waitFor("the popup to close", () -> game.GameState != screen + 2);
			// Closing the popup leaves the screen only on the first success, when the quest script
			// takes over. Later successes and every failure stay on the screen.
			assertEquals(ok && !quest, game.GameState != screen);
			if(game.GameState != screen){
				talkThrough();
				assertEquals(stepAfter, p.heroCurrValue[18]);
				quest = true;
			}
		}
	}

	@Test
	public void synthesis(){
		Player p = GameSystem.hero;
		// the smith's first talk gives ore and moves the quest to 12; the grid shows the ore
		smith(1);
		// Step 12 shows that the first talk's script ran. The ore set next is what the grid must
		// show.
		assertEquals(12, p.heroCurrValue[18]);
		p.goodsOnBox[0] = 10;
		p.goodsOnBox[1] = 0;
		// 19 gold is one short of the 20 that a try costs.
		p.heroCurrValue[17] = 19;
		Shot s = shot();
		assertTrue(s.has("铁矿石×10"));
		assertTrue(s.images.contains(Goods.getImage(0)));
		// The result's image appears only once the ore has been picked.
		assertFalse(s.images.contains(Goods.getImage(1)));
		// fire picks it: ore ×5 and the result 精铁矿石 in the boxes
		press(FIRE);
		waitState(MainCanvas.HESELECTED);
		s = shot();
		assertTrue(s.has("×5"));
		assertTrue(s.images.contains(Goods.getImage(1)));
		// short of gold, then of ore: the popup says so and nothing is taken
		press(FIRE);
		waitState(MainCanvas.HEFINISH);
		assertEquals("你没有足够的金币", popup());
		// Closes the gold popup. Then 4 ore is one short of 5, and two fires pick the cell and
		// try.
		press(FIRE);
		p.heroCurrValue[17] = 1000;
		p.goodsOnBox[0] = 4;
		press(FIRE, 2);
		waitState(MainCanvas.HEFINISH);
		assertEquals("你没有足够的矿石", popup());
		assertEquals(4, p.goodsOnBox[0]);
		assertEquals(1000, p.heroCurrValue[17]);
		press(FIRE);
		// 返回 leaves
		waitState(MainCanvas.HE);
		press(SOFT_BACK);
		waitState(GameSystem.GS_PLAY);
		// 20 gold a try: 5 ore make one 精铁矿石 or 2 melt; the first success runs h13
		craft(1, 2, 20, 0, 5, 2, 1, "你得到了精铁矿石", "抱歉，失败了，有2块矿石融掉了。", 14);
		// The h13 script run by that first success also leaves one of goods 21.
		assertEquals(1, p.goodsOnBox[21]);
		// 皮革合成: short of leather, then 10 毛皮 make one 轻皮革 or 4 are lost; step 17 runs h18
		smith(2);
		// 9 毛皮 is one short of the 10 a try needs.
		p.goodsOnBox[3] = 9;
		press(FIRE, 2);
		waitState(MainCanvas.HEPFINISH);
		assertEquals("你的皮革数量不够", popup());
		press(FIRE);
		// Step 17 is set directly so that the first success runs h18.
		p.heroCurrValue[18] = 17;
		craft(2, 2, 20, 3, 10, 4, 4, "你得到了轻皮革", "抱歉，没有成功，损失了4块材料。", 19);
		assertEquals(1, p.goodsOnBox[28]);
	}

	@Test
	public void upgrade(){
		Player p = GameSystem.hero;
		// Sets step 14 and the weapon here rather than relying on what synthesis left.
		p.heroCurrValue[18] = 14;
		p.goodsOnBox[21] = 1;
		// 武器升级: the third material is 黑铁矿石, goods 2, the one the upgrade takes
		smith(3);
		p.goodsOnBox[2] = 10;
		p.goodsOnBox[3] = 0;
		// Two rights reach the third cell to check its material. Two lefts return the cursor to
		// the first cell, because craft reopens nothing while the screen stays open.
		press(RIGHT, 2);
		Shot s = shot();
		assertTrue(s.has("黑铁矿石×10"));
		assertTrue(s.images.contains(Goods.getImage(2)));
		press(LEFT, 2);
		// 5 铁矿石 and 50 gold give 木剑 (goods 21) +1 attack, or 3 are lost; step 14 runs h15
		craft(3, 3, 50, 0, 5, 3, 21, "你的武器攻击加1", "真糟糕，火太大了，损失了3/5的矿石。", 17);
		// 护甲升级: 10 毛皮 give 布衣 (goods 28) +1 defence, or 6 are lost; step 19 runs h20
		p.heroCurrValue[18] = 19;
		p.goodsOnBox[28] = 1;
		// Upgrades take three fires, one more than combining. A success leaves 40 - 10 = 30 毛皮 and
		// 950 gold; a failure leaves 34.
		craft(4, 3, 50, 3, 10, 6, 28, "你的护护甲防御加1", "你的材料中有3/5是破碎的，无法用来升级。", 20);
		assertTrue(Task.getTaskList().contains("铁匠的考验：学会合成与升级装备(完成)"));
		// the weapon's bonus is its own, not the next goods'
		assertEquals(0, game.getEffect(22));
	}
}
