/*
 * Walks the title screens by key presses on one emulated game that every test shares, so each step
 * starts where the last one stopped. Name order keeps the steps in sequence and puts exit, which
 * ends the MIDlet, last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The logo, the cover, the title menu, 设置, 帮助 and 退出, in the order a player meets
 * them (one MIDlet for the class).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends Phone {
	@Test
	public void step1_logoEndsByItselfAndAnyKeyOpensTheMenu(){
		assertEquals(GameSystem.GS_LOGO, game.GameState);
		waitState(GameSystem.GS_FACE);
		// The cover has to wait for a key rather than time out like the logo.
		sleep(300);
		assertEquals(GameSystem.GS_FACE, game.GameState);
		press(RIGHT);
		waitState(GameSystem.GS_MENU);
	}

	@Test
	public void step2_pointerMovesOverSixEntriesAndWraps(){
		assertEquals(0, game.menuSelect);
		// The six entries wrap, so up from entry 0 lands on entry 5.
		press(UP);
		assertEquals(5, game.menuSelect);
		press(DOWN);
		assertEquals(0, game.menuSelect);
		press(DOWN, 3);
		assertEquals("设置", game.menuString[game.menuSelect]);
	}

	@Test
	public void step3_settingsBackDropsAndConfirmKeeps(){
		press(FIRE);
		waitState(GameSystem.GS_SET);
		// Left changes the sound setting, but back discards the change, so backSound stays on.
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
		// kept in the record store that the next start reads
		assertEquals(0, Tool.rwDOC(true, null, "sound")[0]);
	}

	@Test
	public void step4_helpPagesSevenLinesAndStopsAtTheEnds(){
		press(DOWN);
		press(FIRE);
		waitState(GameSystem.GS_HELP);
		assertEquals("帮助", game.helpTitle);
		assertTrue(game.pageTotal >= 1);
		// Up on the first page stays at 0, and extra downs stop at pageTotal.
		press(UP);
		assertEquals(0, game.helpPageIndex);
		press(DOWN, game.pageTotal + 2);
		assertEquals(game.pageTotal, game.helpPageIndex);
		press(FIRE);
		waitState(GameSystem.GS_MENU);
	}

	@Test
	public void step5_exitEndsTheMidlet(){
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
