package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 2: the logo, the cover, the title menu, 设置, 帮助 and 退出.
 */
public class TitleTest extends Phone {
	@Test
	public void titleScreens(){
		// 1. the logo plays and ends by itself; any key on the cover opens the title menu
		assertEquals(GameSystem.GS_LOGO, game.GameState);
		waitState(GameSystem.GS_FACE);
		sleep(300);
		assertEquals(GameSystem.GS_FACE, game.GameState);
		press(RIGHT);
		waitState(GameSystem.GS_MENU);

		// 2. the pointer moves over the six entries and wraps at both ends
		assertEquals(0, game.menuSelect);
		press(UP);
		assertEquals(5, game.menuSelect);
		press(DOWN);
		assertEquals(0, game.menuSelect);
		press(DOWN, 3);
		assertEquals("设置", game.menuString[game.menuSelect]);

		// 3. 设置: 返回 drops the change, 确定 keeps it in the record store
		press(FIRE);
		waitState(GameSystem.GS_SET);
		press(LEFT);
		press(SOFT_BACK);
		waitState(GameSystem.GS_MENU);
		assertTrue(game.backSound);
		press(FIRE);
		waitState(GameSystem.GS_SET);
		press(RIGHT);
		press(FIRE);
		waitState(GameSystem.GS_MENU);
		assertFalse(game.backSound);
		assertEquals(0, Tool.rwDOC(true, null, "sound")[0]);

		// 4. 帮助: pages of 7 lines, paging stops at both ends, 确定 closes
		press(DOWN);
		press(FIRE);
		waitState(GameSystem.GS_HELP);
		assertEquals("帮助", game.helpTile);
		assertTrue(game.pageTotal >= 1);
		press(UP);
		assertEquals(0, game.helpPageIndex);
		press(DOWN, game.pageTotal + 2);
		assertEquals(game.pageTotal, game.helpPageIndex);
		press(FIRE);
		waitState(GameSystem.GS_MENU);

		// 5. 退出 ends the MIDlet
		final javax.microedition.midlet.MIDlet midlet = GameSystem.midlet;
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() == midlet);
		press(DOWN);
		assertEquals("退出", game.menuString[game.menuSelect]);
		press(FIRE);
		waitFor("the MIDlet to end", new Check() {
			public boolean ok(){
				return org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		assertTrue(game.isExitGame);
	}
}
