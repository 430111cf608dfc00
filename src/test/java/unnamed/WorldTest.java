/*
 * Plays the emulated game by key presses and checks loading, maps, walking, talk and story
 * scripts, map events, monsters, the pause menu and saving. Tests run in name order on one shared
 * game and record store. step0 needs nothing saved yet, and later steps start over through
 * restartGame. The helpers walk menus, page dialogs, answer script selects and read private
 * GameSystem fields by reflection through priv. Positions are in 16-pixel tiles; the walks show
 * dir 1 as right, 2 as down and 3 as left.
 */
package unnamed;

import static org.junit.Assert.*;

import com.game5u.rpg.Monster;
import com.game5u.rpg.Npc;

import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world. Each test starts from the menu; step0 runs first (cover, nothing saved). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends Phone {
	@Test
	public void step0_withNoSaveContinueAndLoadStartClean(){
		// No hero record is saved yet, so 继续 and 载入 must both fall back to a new game.
		assertNull(Tool.rwDOC(true, null, "hero"));
		menu("继续");
		assertFresh();
		toMap2();// so that a clean start has to bring the hero back
		menu("载入");
		assertFresh();
	}

	@Test
	public void step1_newGameLoadsMap1AndItsNpcs(){
		toMenu();
		while(game.menuSelect != 0)
			press(UP);
		game.keyPressed(FIRE);
		int last = 0, steps = 0;
		// Polls about every millisecond, for at most 5000 rounds, and records each new loadCount
		// seen during GS_LOAD. The bar must only grow, end at 10 and show at least three values.
		for(int i = 0;i < 5000 && game.GameState != GameSystem.GS_PLAY;i++, sleep(1)){
			int n = game.loadCount;
			if(game.GameState == GameSystem.GS_LOAD && n != last){
				assertTrue("the bar only grows", n > last);
				last = n;
				steps++;
			}
		}
		game.keyReleased(FIRE);
		assertEquals("the bar fills", 10, last);
		assertTrue(steps >= 3);
		// The bars first start moving, with some height, and then finish.
		waitFor("the bars", () -> !(Boolean) priv("isWindowFinised"));
		assertTrue((Integer) priv("windowHeight") > 0);
		waitFor("the bars to slide away", () -> (Boolean) priv("isWindowFinised"));
		assertEquals("新手村", GameSystem.map.mapName);
		assertTile(6, 9, 2);
		// Column and row of NPCs 0 to 3. Each occupied cell holds a negative mapData value, and
		// mapData is indexed by row first.
		int at[][] = { { 4, 6 }, { 10, 5 }, { 13, 7 }, { 7, 11 } };
		waitFor("mapinit's NPCs", () -> npc(3) != null);
		for(int i = 0;i < 4;i++){
			assertEquals(at[i][0] + "," + at[i][1], (npc(i).posx >> 4) + "," + (npc(i).posy >> 4));
			assertTrue(GameSystem.map.mapData[at[i][1]][at[i][0]] < 0);
		}
		long t0 = game.showMapNameTime;// the name shows for 5 s
		// Sleeps until 4.7 s after the name appeared. The name must still show then and be gone
		// before 5.6 s.
		sleep(t0 + 4700 - System.currentTimeMillis());
		assertTrue(game.showMapNameTime != -1);
		waitFor("the name to go", () -> game.showMapNameTime == -1);
		assertTrue(System.currentTimeMillis() - t0 < 5600);
	}

	@Test
	public void step2_walkingIsBlockedSortedAndFollowed(){
		restartGame();
		walk(RIGHT, 1);
		// The view follows the hero and keeps him 64 pixels from its left and 72 from its top.
		assertEquals(hero().posx - 64, GameSystem.map.viewportX);
		assertEquals(hero().posy - 72, GameSystem.map.viewportY);
		walk(DOWN, 1);
		// A press toward 瑞克 turns the hero down without moving him.
		press(DOWN);
		assertTile(7, 10, 2);// 瑞克 stands on 7,11
		Npc rick = npc(3);
		// moveables is kept in draw order: the hero above 瑞克 comes first, and after moving below
		// him comes after.
		waitFor("the hero drawn before 瑞克", () -> drawnBefore(hero(), rick));
		walk(LEFT, 1);
		walk(DOWN, 2);
		waitFor("the hero, now lower, drawn after 瑞克", () -> drawnBefore(rick, hero()));
		walk(LEFT, 1);
		press(LEFT);
		assertTile(5, 12, 3);// the pond at 4,12
		// initPos sets the tile directly and skips the event cell at 18,9.
		hero().initPos(19, 9, 1);// the east edge (the way there changes map)
		press(RIGHT);
		assertTile(19, 9, 1);
		// At the east edge the view stops: 20 columns of 16 pixels, less a 128-pixel view, is 192.
		assertEquals(20 * 16 - 128, GameSystem.map.viewportX);
	}

	@Test
	public void step3_talkRunsTheNpcScriptAndItsSelectBranches(){
		restartGame();
		walk(UP, 3);
		walk(LEFT, 1);
		press(LEFT);// facing 瑞克父亲 at 4,6
		press(FIRE);
		waitFor("the dialog", () -> game.dialogContext != null);
		assertHead("瑞克父亲", "/head/n0.png");
		assertTrue(game.dialogContext.length > 2);
		press(FIRE);
		assertEquals("two lines a page", 2, game.dialogIndex);
		readDialog();
		assertTrue((Boolean) priv("isShowSelect"));
		press(DOWN);
		// The second answer refuses, so no event and no task are set.
		press(FIRE);// 拒绝
		assertTrue(game.dialogContext[0].startsWith("瑞克父亲：唉"));
		playScript();
		assertEquals(0, Npc.npcEvent[0]);
		assertEquals("暂无任务", Task.getTaskList());
		press(FIRE);
		// Talking again and picking answer 1 accepts: event 1, a magic entry and a task follow.
		playScript(1);// 答应帮忙, then its info screen
		assertEquals(1, Npc.npcEvent[0]);
		assertEquals(1, hero().magicList[0]);
		openPause(4);
		assertEquals("任务列表", game.helpTitle);
		assertTrue(game.helpContext[0].startsWith("瑞克父亲的请求"));
		press(FIRE);
		press(SOFT_OK);
		waitPlay();
		press(FIRE);// the event the script set changes the next talk
		waitFor("the dialog", () -> game.dialogContext != null);
		assertTrue(game.dialogContext[0].startsWith("瑞克父亲：野狼谷"));
		playScript();
	}

	@Test
	public void step4_eventCellLeadsToMap2WhereMonstersRoamAndFight(){
		restartGame();
		// Twelve steps right from 6,9 end on the event cell.
		walk(RIGHT, 12);// onto the event cell 18,9
		waitFor("the window to close", () -> !(Boolean) priv("isOpen"));
		waitState(GameSystem.GS_LOAD);
		waitPlay();
		assertEquals("野狼谷", GameSystem.map.mapName);
		assertTile(1, 8, 1);
		assertEquals(1, game.script.b[5]);
		assertEquals(3, game.script.b[6]);
		waitFor("3 monsters", () -> game.getBugBearNum(-1) == 3);
		for(int i = 0;i < 20;i++, sleep(50))
			assertTrue(game.getBugBearNum(-1) <= 3);
		Monster m = null;
		for(Object o : GameSystem.moveables.toArray()){
			if(o instanceof Monster){
				m = (Monster) o;
				assertEquals(0, m.ID);
				assertTrue(GameSystem.map.mapData[m.posy >> 4][m.posx >> 4] > 0);
				// No monster starts within one tile of the arrival cell 1,8.
				assertTrue(Math.abs((m.posx >> 4) - 1) > 1 || Math.abs((m.posy >> 4) - 8) > 1);
			}
		}
		// Zero puts the fight cooldown in the past, so touching starts a fight at once.
		game.fightEndTime = 0;
		hero().initPos(m.posx >> 4, m.posy >> 4, 1);// touching it
		waitState(GameSystem.GS_FIGHT);
		assertEquals(0, field(game.fight, Fight.class, "fightId"));
		fight();
		waitPlay();
		// Back on the map, SOFT_OK must open pause, which shows that play takes keys again.
		press(SOFT_OK);
		waitState(GameSystem.GS_PAUSE);
	}

	@Test
	public void step5_storyScriptsUseEveryScreen(){
		restartGame();
		acceptQuest();
		walk(RIGHT, 2);
		walk(DOWN, 4);
		press(DOWN);// facing 瑞克 at 7,11
		press(FIRE);
		readDialog();
		waitState(GameSystem.GS_HELP);
		assertEquals("瑞克", game.helpTitle);
		Npc rick = npc(3);// npcstate, then movenpc to the east gap
		// The script set 瑞克's state and moved him. His old cell 7,11 is free again (1), and the
		// new cell 17,9 is occupied.
		assertEquals(1, rick.state);
		assertEquals("17,9", (rick.posx >> 4) + "," + (rick.posy >> 4));
		assertEquals(1, GameSystem.map.mapData[11][7]);
		assertTrue(GameSystem.map.mapData[9][17] < 0);
		game.moveNpc("瑞克", 18, 9, 1);// a second move, onto the exit
		assertEquals(1, GameSystem.map.mapData[9][17]);
		press(FIRE);
		waitFor("delnpc", () -> npc(3) == null);
		// After delnpc the exit holds 2 again, not the 1 of a plain cell.
		assertEquals("the exit keeps its event", 2, GameSystem.map.mapData[9][18]);
		waitPlay();
		walk(UP, 1);
		toMap2();
		hero().heroCurrValue[6] = 999;// strong enough for 狼王: fights are FightTest's
		// Fourteen steps right from 1,8 reach 15,8.
		walk(RIGHT, 14);// onto the story cell 15,8
		waitFor("the dialog", () -> game.dialogContext != null);
		assertEquals("the darkness", 1, game.script.b[12]);
		assertHead("主角", "/head/hero.png");
		game.addMonster("野狼", 9, 12);// two side by side (nothing moves during a dialog)
		game.addMonster("野狼", 10, 12);
		// One call removes both wolves. Two are then added back for the story's delmonsters, and
		// left checks that it removed them.
		game.removeMonster("野狼");// delmonster takes every wolf
		assertEquals(0, game.getBugBearNum(-1));
		game.addMonster("野狼", 9, 12);
		game.addMonster("野狼", 10, 12);
		readDialog();
		assertHead("瑞克", "/head/n3.png");
		assertEquals("the blank map", 1, game.script.b[11]);
		readDialog();
		waitFor("ani", () -> game.isShowPlayAni);
		assertEquals(0, game.script.b[11]);
		assertEquals("/ani/story.bin", game.playAni.fileName);
		waitState(GameSystem.GS_SHOWTITLE);
		assertEquals("狼王出现了！", game.helpContext[0]);
		waitState(GameSystem.GS_FIGHT);
		assertTile(14, 8, 1);
		assertEquals(2, field(game.fight, Fight.class, "fightId"));
		fight();
		waitFor("the dialog", () -> game.dialogContext != null);
		assertEquals(0, game.script.b[12]);
		assertEquals(2, Npc.npcEvent[0]);
		int left = game.getBugBearNum(-1);
		playScript();
		noRoamingFights();
		assertEquals("wolves left by delmonsters", 0, left);
	}

	@Test
	public void step6_pauseMenu(){
		restartGame();
		walk(RIGHT, 1);
		openPause(0);
		assertEquals(GameSystem.GS_HEROSTATE, game.GameState);
		// For a fresh hero the state screen shows needExp as getExp(2).
		assertEquals(game.getExp(2), game.needExp);
		press(FIRE);
		pauseEntry(4);
		assertEquals("任务列表", game.helpTitle);
		assertArrayEquals(new String[] { "暂无任务" }, game.helpContext);
		press(FIRE);
		pauseEntry(5);
		// The save message shows while saving is true, and the hero record now exists.
		assertTrue((Boolean) priv("saving") && game.iSaveOk);// 保存成功
		assertNotNull(Tool.rwDOC(true, null, "hero"));
		waitFor("the message to go", () -> !(Boolean) priv("saving"));
		press(SOFT_OK);// 返回游戏
		waitPlay();
		assertTile(7, 9, 1);
		press(SOFT_OK);
		waitState(GameSystem.GS_PAUSE);
		// Back from pause goes to the title menu, and 继续 then resumes at the same tile.
		press(SOFT_BACK);// 主菜单
		menu("继续");
		assertTile(7, 9, 1);
	}

	@Test
	public void step7_saveThenLoadAndContinueRestoreTheGame(){
		restartGame();
		acceptQuest();
		walk(RIGHT, 7);
		walk(DOWN, 1);
		press(RIGHT);// facing the smith at 13,7
		press(FIRE);
		playScript(5);// his goods and quest, then 离开
		walk(DOWN, 2);
		toMap2();
		int values[] = hero().heroCurrValue.clone();
		byte goods[] = hero().goodsOnBox.clone(), events[] = Npc.npcEvent.clone();
		String log = Task.getTaskList();
		assertEquals(10, goods[0]);
		assertTrue(log.indexOf('\n') > 0);
		openPause(5);
		assertTrue(game.iSaveOk);
		// Reaches the save two ways: 载入 after a new game, and 继续 after losing the story fight.
		for(int i = 0;i < 2;i++){
			if(i == 0){
				menu("开始");
				assertFresh();
				menu("载入");
			}else{
				// lose the story fight: the title menu, as after a new start
				walk(RIGHT, 14);
				// Up to 200 fires page through the fight until the title menu appears.
				for(int k = 0;k < 200 && game.GameState != GameSystem.GS_MENU;k++)
					press(FIRE);
				assertFalse(game.fromGame);
				menu("继续");
			}
			assertEquals("野狼谷", GameSystem.map.mapName);
			assertTile(1, 8, 1);
			assertArrayEquals(values, hero().heroCurrValue);
			assertArrayEquals(goods, hero().goodsOnBox);
			assertArrayEquals(events, Npc.npcEvent);
			assertEquals(log, Task.getTaskList());
		}
	}

	// ---- helpers

	private static void assertFresh(){
		assertEquals("新手村", GameSystem.map.mapName);
		assertTile(6, 9, 2);
		assertEquals(1, hero().heroCurrValue[0]);
		assertEquals(game.initMoney, hero().heroCurrValue[17]);
		// A fresh game has no goods and no NPC events, so both arrays are all zero.
		assertArrayEquals(new byte[hero().goodsOnBox.length], hero().goodsOnBox);
		assertArrayEquals(new byte[Npc.npcEvent.length], Npc.npcEvent);
		assertEquals("暂无任务", Task.getTaskList());
	}

	private static void assertTile(int x,int y,int dir){
		// Compared as one string so that a failure shows column, row and direction together.
		assertEquals(x + "," + y + " facing " + dir, (hero().posx >> 4) + "," + (hero().posy >> 4)
				+ " facing " + hero().dir);
	}

	/** The speaker's dialog, with his head (one pixel compared). */
	private static void assertHead(String speaker,String path){
		assertTrue(game.dialogContext[0].startsWith(speaker + "："));
		int want[] = new int[1], got[] = new int[1];
		// MIDP getRGB copies one pixel, at x 16 and y 1, from each image.
		Tool.getImage(path).getRGB(want, 0, 1, 16, 16, 1, 1);
		game.headImage.getRGB(got, 0, 1, 16, 16, 1, 1);
		assertEquals(path, want[0], got[0]);
	}

	private static void toMenu(){
		// From the logo or the cover, toTitleMenu gets past them. From play, pause opens first.
		// Back then reaches the menu.
		if(game.GameState <= GameSystem.GS_FACE)
			toTitleMenu();
		if(game.GameState == GameSystem.GS_PLAY){
			press(SOFT_OK);
			waitState(GameSystem.GS_PAUSE);
		}
		if(game.GameState != GameSystem.GS_MENU)
			press(SOFT_BACK);
		waitState(GameSystem.GS_MENU);
	}

	private static void menu(String entry){
		toMenu();
		// The pointer wraps, so pressing down reaches any entry that is listed.
		while(!entry.equals(game.menuString[game.menuSelect]))
			press(DOWN);
		press(FIRE);
		waitPlay();
	}

	private static void pauseEntry(int index){
		while(game.pauseSelect != index)
			press(DOWN);
		press(FIRE);
	}

	/** From row 9: east through the gap to map 2. */
	private static void toMap2(){
		noRoamingFights();
		// Walks right to column 18, the event cell; from 6,9 that is 12 steps.
		walk(RIGHT, 18 - (hero().posx >> 4));
		waitState(GameSystem.GS_LOAD);
		waitPlay();
	}

	/** Monster.sen starts a fight only 2 s after fightEndTime. */
	private static void noRoamingFights(){
		// Half of Long.MAX_VALUE keeps fightEndTime plus 2 s from overflowing while it blocks
		// every roaming fight.
		game.fightEndTime = Long.MAX_VALUE / 2;
	}

	private static void fight(){
		// Runs at most 150 rounds. Fire is pressed only in fight states 0, 1 and 4. Otherwise, or
		// while fight is null, it waits 100 ms.
		for(int i = 0;i < 150 && game.GameState == GameSystem.GS_FIGHT;i++){
			int s = game.fight == null ? -1 : game.fight.state;
			if(s == 0 || s == 1 || s == 4)
				press(FIRE);
			else
				sleep(100);
		}
	}

	private static void acceptQuest(){
		walk(UP, 3);
		walk(LEFT, 1);
		press(LEFT);
		press(FIRE);
		playScript(1);
		assertEquals(1, Npc.npcEvent[0]);
	}

	/** Pages through the dialog shown (one talk). */
	private static void readDialog(){
		String text[] = game.dialogContext;
		// Stops when the shown dialog is replaced or closed, or after 20 presses.
		for(int i = 0;i < 20 && text != null && game.dialogContext == text;i++)
			press(FIRE);
	}

	/** Runs the script to its end: pages, selects (these choices), info and help. */
	private static void playScript(int... answers){
		// Runs at most 60 rounds. Each select takes the next answer in order, so callers must pass
		// one answer per select shown. Info screens take SOFT_OK, and dialogs and help take fire.
		// The loop ends once play resumes with no script wait and no dialog.
		for(int i = 0,k = 0;i < 60;i++){
			if((Boolean) priv("isShowSelect")){
				while(game.selectIndex != answers[k])
					press(DOWN);
				press(FIRE);
				k++;
			}else if(game.GameState == GameSystem.GS_SHOWINFO)
				press(SOFT_OK);
			else if(game.GameState == GameSystem.GS_HELP || game.dialogContext != null)
				press(FIRE);
			else if(game.GameState == GameSystem.GS_PLAY && !game.script.isWait && !game.isShowDialog)
				break;
			else
				sleep(100);
		}
		waitPlay();
	}

	private static Object priv(String name){
		// Reads a private GameSystem field of game by name through reflection.
		return field(game, GameSystem.class, name);
	}

	private static Player hero(){
		return GameSystem.hero;
	}

	private static Npc npc(int id){
		// Searches a snapshot of moveables by ID. It gives null once the NPC is deleted or before
		// it has loaded.
		for(Object o : GameSystem.moveables.toArray())
			if(o instanceof Npc && ((Npc) o).ID == id)
				return (Npc) o;
		return null;
	}

	/** a before b in moveables (a copy taken mid-sort keeps the order). */
	private static boolean drawnBefore(Object a,Object b){
		List<Object> list = Arrays.asList(GameSystem.moveables.toArray());
		int i = list.indexOf(a), j = list.indexOf(b);
		// False when either object is missing from the snapshot.
		return i >= 0 && j >= 0 && i < j;
	}
}
