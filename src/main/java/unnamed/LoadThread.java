/*
 * Runs GameSystem.load on its own thread and sets isLoadOK when it returns.
 */
package unnamed;

/**
 * 加载线程
 */
public class LoadThread extends Thread {
	private GameSystem system;

	public LoadThread(GameSystem system){
		this.system = system;
	}

	public void run(){
		// frameLoad waits for isLoadOK before it opens the map.
		system.load();
		system.isLoadOK = true;
	}
}
