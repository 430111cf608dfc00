/*
 * Base class that starts the game once and gives subclasses helpers to drive it. press and walk
 * send key events straight to the canvas, pausing so game frames see them. waitFor and its
 * variants poll game state every 20 ms for up to 10 s. restartGame, newGame and openPause navigate
 * menus into a known state, field reads private fields by reflection, and Shot captures what one
 * paint draws. All helpers share the static game, which startMidlet sets once the canvas and its
 * script exist.
 */
package unnamed;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet headless under MicroEmulator (one per test JVM) and drives the canvas
 * with the Motorola key codes that MainCanvas expects.
 */
public abstract class Phone {
	/**
	 * Negative codes as passed to keyPressed; a script's select is answered with the digit codes
	 * from 48 instead.
	 */
	public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20;
	/** The key read as KEYS_SOFT_LEFT: "确定" in menus, the pause menu in play. */
	public static final int SOFT_OK = -22;
	/** The key read as KEYS_SOFT_RIGHT: "返回" in menus, the 获得道具 notice in play. */
	public static final int SOFT_BACK = -21;

	protected static MainCanvas game;

	@BeforeClass
	public static void startMidlet() throws Exception{
		// game is static, so later test classes in the same JVM reuse the running game.
		if(game != null)
			return;
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "unnamed.MainMIDlet" });
		waitFor("the canvas", new Check() {
			public boolean ok(){
				// Both must be non-null because tests use game.script straight away.
				return MainCanvas.instance != null && MainCanvas.instance.script != null;
			}
		});
		game = MainCanvas.instance;
	}

	public interface Check {
		boolean ok();
	}

	/** Waits up to 10 s for check, failing the test with what was awaited. */
	public static void waitFor(String what,Check check){
		long end = System.currentTimeMillis() + 10000;
		while(!check.ok()){
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	public static void waitState(final int state){
		waitFor("state " + state, new Check() {
			public boolean ok(){
				return game.GameState == state;
			}
		});
	}

	/** A short press: held for a few frames, then released. */
	public static void press(int keyCode){
		game.keyPressed(keyCode);
		// The key stays down for 120 ms so that at least one game frame sees it held; the 80 ms
		// after the release lets the press take effect before the next call.
		sleep(120);
		game.keyReleased(keyCode);
		sleep(80);
	}

	public static void press(int keyCode,int times){
		for(int i = 0;i < times;i++)
			press(keyCode);
	}

	public static void sleep(long ms){
		try{
			Thread.sleep(ms);
		}catch(InterruptedException e){
			throw new RuntimeException(e);
		}
	}

	/** From the logo to the title menu. */
	public static void toTitleMenu(){
		waitState(GameSystem.GS_FACE);
		press(FIRE);
		waitState(GameSystem.GS_MENU);
	}

	/** Title menu 开始: loads map 1 and waits until the window has opened. */
	public static void newGame(){
		toTitleMenu();
		while(game.menuSelect != 0)
			press(UP);
		press(FIRE);
		waitPlay();
	}

	/** Waits for play with the map window open and no script waiting. */
	public static void waitPlay(){
		waitFor("play", new Check() {
			public boolean ok(){
				return game.GameState == GameSystem.GS_PLAY && !game.isShowDialog
						&& !game.script.isWait && GameSystem.hero != null
						&& game.showMapNameTime != 0;
			}
		});
		sleep(600);
	}

	/** Reads a private field for an assertion. */
	public static Object field(Object o,Class<?> c,String name){
		try{
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}catch(ReflectiveOperationException e){
			throw new RuntimeException(e);
		}
	}

	/** The text of the message box now showing, or null. */
	public static String message(){
		return (String) field(game, GameSystem.class, "message");
	}

	/** A new game from the logo, from play, the pause menu or a menu. */
	public static void restartGame(){
		// States compare by number: anything up to GS_FACE means the title menu has not been
		// reached, so newGame starts from the logo.
		if(game.GameState <= GameSystem.GS_FACE){
			newGame();
			return;
		}
		// a screen left open by a failed test: close its message box, then go back
		for(int i = 0;i < 4 && game.GameState > GameSystem.GS_PAUSE;i++){
			if(message() != null){
				press(LEFT);
				press(FIRE);
			}
			press(SOFT_BACK);
		}
		if(game.GameState == GameSystem.GS_PLAY){
			// From play, SOFT_OK opens the pause menu, whose SOFT_BACK ends at the title menu;
			// menuSelect 0 there is 开始.
			press(SOFT_OK);
			waitState(GameSystem.GS_PAUSE);
		}
		if(game.GameState == GameSystem.GS_PAUSE)
			press(SOFT_BACK);
		waitState(GameSystem.GS_MENU);
		while(game.menuSelect != 0)
			press(UP);
		press(FIRE);
		waitPlay();
	}

	/** From play, opens entry i of the pause menu (状态 装备 技能 背包 任务 存档). */
	public static void openPause(int i){
		press(SOFT_OK);
		waitState(GameSystem.GS_PAUSE);
		while(game.pauseSelect != i)
			press(DOWN);
		press(FIRE);
	}

	/** Walks the hero tiles steps with key: held until he leaves his tile, then let go. */
	public static void walk(int key,int tiles){
		for(int i = 0;i < tiles;i++){
			final int x = GameSystem.hero.posx, y = GameSystem.hero.posy;
			game.keyPressed(key);
			waitFor("a step", () -> GameSystem.hero.posx != x || GameSystem.hero.posy != y);
			game.keyReleased(key);
			// Tile centres sit 8 pixels into each 16-pixel tile, so when both coordinates minus 8
			// are multiples of 16 the hero has finished his step.
			waitFor("the next tile", () -> ((GameSystem.hero.posx - 8) & 15) == 0
					&& ((GameSystem.hero.posy - 8) & 15) == 0);
		}
	}

	/** Pages through the script's dialogs with fire until check holds. */
	public static void talkUntil(String what,final Check check){
		waitFor(what, () -> {
			// Each poll pages at most one dialog, and the press's 200 ms counts against waitFor's
			// 10 s.
			if(game.dialogContext != null)
				press(FIRE);
			return check.ok();
		});
	}

	/** Pages through the script's dialogs until its select shows, then picks choice (its digit). */
	public static void answer(int choice){
		talkUntil("a select", () -> (Boolean) field(game, GameSystem.class, "isShowSelect"));
		press(48 + choice);
	}

	/** Waits for a script's first dialog, then pages on until the script has run out in play. */
	public static void talkThrough(){
		waitFor("a dialog", () -> game.dialogContext != null);
		// Done once play shows no dialog and the script is no longer waiting.
		talkUntil("the script to end", () -> game.GameState == GameSystem.GS_PLAY
				&& !game.isShowDialog && !game.script.isWait);
	}

	/** One paint of the current screen, recording the strings and images it draws. */
	public static Shot shot(){
		Shot s = new Shot();
		game.paint(s);
		return s;
	}

	/**
	 * Records every drawn string, one per line, and every image; all other drawing calls do
	 * nothing, so a shot tells what was drawn but not where. Tool.drawString draws each string
	 * five times, which has() ignores.
	 */
	public static class Shot extends javax.microedition.lcdui.Graphics {
		public final StringBuilder text = new StringBuilder();
		public final java.util.List<javax.microedition.lcdui.Image> images = new java.util.ArrayList<>();

		public boolean has(String s){
			return text.indexOf(s) >= 0;
		}

		public void drawString(String s,int x,int y,int a){
			text.append(s).append('\n');
		}

		public void drawImage(javax.microedition.lcdui.Image img,int x,int y,int a){
			images.add(img);
		}

		public void drawRegion(javax.microedition.lcdui.Image img,int sx,int sy,int w,int h,
				int t,int x,int y,int a){
			images.add(img);
		}

		public void setClip(int x,int y,int w,int h){
		}

		public void setColor(int c){
		}

		public void setGrayScale(int c){
		}

		public void setFont(javax.microedition.lcdui.Font f){
		}

		public void fillRect(int x,int y,int w,int h){
		}

		public void drawRect(int x,int y,int w,int h){
		}

		public void drawRoundRect(int x,int y,int w,int h,int aw,int ah){
		}

		public void drawLine(int x1,int y1,int x2,int y2){
		}
	}
}
