package unnamed;

/**
 * 任务
 */
public class c {
	public static void a(){
	}

	/**
	 * Sets quest n to state (0 not taken, 1 taken, 2 done).
	 */
	public static void a(int n,int state){
	}

	public static void b(){
	}

	public static void c(){
	}

	public static String d(){
		return "";// SKELETON
	}
}
