/*
 * Keeps one quest-state byte per line of /script/task.txt; scripts set it through setTask, it is
 * saved to and restored from the "task" record store, and getTaskList lists taken and finished
 * quests. initTask must run first, because text sizes state.
 */
package unnamed;

/**
 * 任务
 */
public class Task {
	private static String text[];// 任务说明
	private static byte state[];// 0 未接 1 已接 2 完成

	public static void initTask(){
		text = Tool.readLines("/script/task.txt");
		state = new byte[text.length];
	}

	/**
	 * Sets quest n to state (0 not taken, 1 taken, 2 done).
	 */
	public static void setTask(int n,int state){
		Task.state[n] = (byte) state;
	}

	public static void saveTask(){
		Tool.rwDOC(false, state, "task");
	}

	public static void restoreTask(){
		// When no record exists, every quest stays at 0.
		state = new byte[text.length];
		byte data[] = Tool.rwDOC(true, null, "task");
		if(data != null)
			System.arraycopy(data, 0, state, 0, data.length);
	}

	public static String getTaskList(){
		StringBuffer sb = new StringBuffer();
		for(int i = 0;i < state.length;i++){
			if(state[i] == 0)
				continue;
			if(sb.length() > 0)
				sb.append('\n');
			sb.append(text[i]);
			if(state[i] == 2)
				sb.append("(完成)");
		}
		if(sb.length() == 0)
			return "暂无任务";
		return sb.toString();
	}
}
