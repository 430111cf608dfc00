package unnamed;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet headless under MicroEmulator (one per test JVM) and drives the canvas
 * with the Motorola key codes that MainCanvas expects.
 */
public abstract class Phone {
	public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20;
	/** The key read as KEYS_SOFT_LEFT: "确定" in menus, the pause menu in play. */
	public static final int SOFT_OK = -22;
	/** The key read as KEYS_SOFT_RIGHT: "返回" in menus, the 获得道具 notice in play. */
	public static final int SOFT_BACK = -21;

	protected static MainCanvas game;

	@BeforeClass
	public static void startMidlet() throws Exception{
		if(game != null)
			return;
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "unnamed.MainMIDlet" });
		waitFor("the canvas", new Check() {
			public boolean ok(){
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
						&& !game.script.a && GameSystem.hero != null
						&& game.showMapNameTime != 0;
			}
		});
		sleep(600);
	}
}
