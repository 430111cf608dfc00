/*
 * Drives the story's purchase offer, the pause menu's save offer and the shop screen. For unpaid
 * and paid answers it checks what each leaves behind: the flags in script.b[19], Npc events, hero
 * values and the saved hero record. Tests run in name order, each starts a new game, and unpaid
 * resets the answer after every test. sent joins the sending notices, and savedHero reads the raw
 * hero record for comparison.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game5u.rpg.Npc;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story's purchase offer, the save offer and the shop. The SMS stand-in
 * answers unpaid unless a test makes it answer paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends Phone {
	/** A new game for each test, also after one that failed in the shop or an offer. */
	@Before
	public void play(){
		// The shop and offer screens are left with one SOFT_BACK before restartGame runs.
		if(game.GameState == MainCanvas.TOOL || game.GameState == MainCanvas.PATCH)
			press(SOFT_BACK);
		restartGame();
	}

	@After
	public void unpaid(){
		sms.b.setPaid(false);
	}

	static String sent(){
		return String.join("", game.sendtime);
	}

	static byte[] savedHero(){
		return Tool.rwDOC(true, null, "hero");
	}

	/** 瑞克父亲 (at 4,6), thanked and at a late step, talked to from below: his offer opens. */
	static void offer(){
		Npc.npcEvent[0] = 3;
		GameSystem.hero.heroCurrValue[18] = 20;
		// posx >> 4 is the hero's tile column; when it is not 4, two tiles up and two left bring
		// him there, and UP turns him before FIRE talks.
		if(GameSystem.hero.posx >> 4 != 4){
			walk(UP, 2);
			walk(LEFT, 2);
		}
		press(UP);
		press(FIRE);
		talkUntil("the offer", () -> game.GameState == MainCanvas.PATCH);
	}

	/** Runs last: the story's offer shows its own menu also after the save offer's. */
	@Test
	public void storyOffer(){
		int flags = game.script.b[19];
		offer();
		assertTrue("the story's own offer", shot().has("是否继续游戏："));
		assertEquals(2, game.patch_count);
		// The two options wrap: UP from the start gives 0, UP again wraps to 1, and DOWN returns
		// to 0.
		press(UP);
		assertEquals(0, game.patch_select);
		press(UP);
		assertEquals(1, game.patch_select);
		press(DOWN);
		assertEquals(0, game.patch_select);
		// unpaid: the sending notice, then the in-game main menu; nothing unlocked
		press(FIRE);
		waitState(GameSystem.GS_MENU);
		assertEquals("系统将2次发送短信，连续按确定即可，请耐心等待。", sent());
		// Without payment, b[19] and the father's event 3 stay as they were.
		assertEquals(flags, game.script.b[19]);
		assertEquals(3, Npc.npcEvent[0]);
		assertEquals("继续", game.menuString[game.menuSelect]);
		press(FIRE);
		waitPlay();
		// 返回 does the same
		offer();
		press(SOFT_BACK);
		waitState(GameSystem.GS_MENU);
		assertEquals(flags, game.script.b[19]);
		press(FIRE);
		waitPlay();
		// paid, the 3元 option: flags 2 and 3, his event 10, the record; back to play
		sms.b.setPaid(true);
		offer();
		while(game.patch_select != 0)
			press(UP);
		press(FIRE);
		waitState(GameSystem.GS_PLAY);
		assertTrue(game.checkBitValue(2) && game.checkBitValue(3));
		assertEquals(10, Npc.npcEvent[0]);
		// The first int of the MainCanvas.patch record equals b[19], so the unlocked flags were
		// stored.
		assertEquals(game.script.b[19], Tool.readData(MainCanvas.patch)[0]);
		waitPlay();
	}

	@Test
	public void saveOffer() throws Exception{
		Player p = GameSystem.hero;
		p.heroCurrValue[18] = 24;
		p.heroCurrValue[17] = 4321;
		int flags = game.script.b[19];
		byte[] saved = savedHero();
		// 存档 in the pause menu (once an earlier save's 保存成功 has gone)
		press(SOFT_OK);
		waitState(GameSystem.GS_PAUSE);
		waitFor("no save message", () -> !game.iSaveOk);
		while(game.pauseSelect != 5)
			press(DOWN);
		press(FIRE);
		waitState(MainCanvas.PATCH);
		assertTrue(shot().has("保存游戏："));
		// unpaid: back to the pause menu, nothing saved or unlocked
		press(FIRE);
		waitState(GameSystem.GS_PAUSE);
		assertEquals("系统将3次发送短信，连续按确定即可，请耐心等待。", sent());
		// The raw hero record bytes are compared, so any save made while unpaid would show here.
		assertArrayEquals(saved, savedHero());
		assertEquals(flags, game.script.b[19]);
		// paid, the 4元 option: unlimited saving (flags 4..7) and this game saved
		sms.b.setPaid(true);
		press(FIRE);
		waitState(MainCanvas.PATCH);
		// FIRE on the pause menu reopens the offer with patch_select already at 1.
		assertEquals(1, game.patch_select);
		press(FIRE);
		waitState(GameSystem.GS_PAUSE);
		for(int i = 4;i <= 7;i++)
			assertTrue(game.checkBitValue(i));
		waitFor("the save", () -> !Arrays.equals(saved, savedHero()));
		// Money is zeroed before restoreHero, so the 4321 must come from the new record.
		p.heroCurrValue[17] = 0;
		p.restoreHero();
		assertEquals(4321, p.heroCurrValue[17]);
		press(SOFT_OK);
		waitPlay();
	}

	@Test
	public void shop() throws Exception{
		Player p = GameSystem.hero;
		p.heroCurrValue[17] = 200;
		// the soft key 获得道具 starts the scrolling notice; a key skips it to the shop
		assertTrue(shot().has("获得道具"));
		press(SOFT_BACK);
		assertEquals("the notice stays", GameSystem.GS_PLAY, game.GameState);
		assertTrue(shot().has("任意键跳过"));
		press(FIRE);
		waitState(MainCanvas.TOOL);
		Shot s = shot();
		assertTrue(s.has("商店"));
		assertTrue(s.has("金钱:200"));
		// left and right go round the five offers
		int t = MainCanvas.tools;
		press(RIGHT);
		assertEquals((t + 1) % 5, MainCanvas.tools);
		while(MainCanvas.tools != 4)
			press(LEFT);
		assertTrue(shot().has("获2张硬皮甲"));
		// unpaid: nothing granted
		final int g5 = p.goodsOnBox[5];
		final byte[] saved = savedHero();
		press(FIRE);
		// Unpaid, neither the goods nor the money change.
		assertEquals(g5, p.goodsOnBox[5]);
		assertEquals(200, p.heroCurrValue[17]);
		// paid: two 硬甲皮, saved at once
		sms.b.setPaid(true);
		press(FIRE);
		waitFor("the save", () -> !Arrays.equals(saved, savedHero()));
		assertEquals(g5 + 2, p.goodsOnBox[5]);
		// The count is zeroed before restoreHero, so the two extra pieces must come from the saved
		// record.
		p.goodsOnBox[5] = 0;
		p.restoreHero();
		assertEquals(g5 + 2, p.goodsOnBox[5]);
		// 返回: back to play
		press(SOFT_BACK);
		waitState(GameSystem.GS_PLAY);
		// After 返回, the scrolling notice is not showing.
		assertFalse(GameSystem.showinfo);
	}
}
