package unnamed;

/**
 * 脚本
 */
public class d {
	public boolean a;// 是否等待画面
	public int b[] = new int[20];// 脚本变量
	private GameSystem system;

	public d(GameSystem system){
		this.system = system;
	}

	public void a(String path){
	}

	public void a(){
	}
}
