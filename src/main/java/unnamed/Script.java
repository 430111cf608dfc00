/*
 * Runs a text script one command per line, driving GameSystem's screens, map changes, NPCs,
 * monsters, fights and shops. start loads the lines and resets the cursor. frameScript runs once
 * per frame and executes lines until a command sets isWait or returns false. It drops the script
 * when the lines run out, when end runs, or when GameState leaves GS_PLAY without a map change.
 * Conditions and assignments go through getValue and setValue, and if and goto jump to ':' label
 * lines through goTo.
 */
package unnamed;

import com.game5u.rpg.Npc;

/**
 * 脚本
 */
public class Script {
	public boolean isWait;// 是否等待画面
	/**
	 * Scripts reach these as b0 to b19 through getValue and setValue; other classes read the
	 * public array directly.
	 */
	public int b[] = new int[20];// 脚本变量
	private GameSystem system;
	private String lines[];// 正在运行的脚本
	private int line;// 下一行
	/**
	 * Set by the map command and cleared by start; while true, frameScript keeps the lines even
	 * though GameState is not GS_PLAY.
	 */
	private boolean isMap;// 换了地图: 加载时接着运行

	public Script(GameSystem system){
		this.system = system;
	}

	/**
	 * Starts the script resource path, replacing the running one.
	 */
	public void start(String path){
		lines = Tool.readLines(path);
		line = 0;
		isWait = false;
		isMap = false;
	}

	/**
	 * Runs commands until one waits for a screen or the script ends.
	 */
	public void frameScript(){
		// 加载时只有换地图的剧本接着运行; 从标题菜单开始的加载 (如战斗失败后) 丢掉旧剧本
		if(system.GameState != GameSystem.GS_PLAY && !isMap)
			lines = null;
		while(lines != null && !isWait){
			if(line >= lines.length){
				lines = null;
				return;
			}
			String s = lines[line++];
			// Lines are never empty, because Tool.readLines drops blank ones; a leading ':' marks
			// a goTo label, which is skipped here.
			if(s.charAt(0) == ':')
				continue;
			// line has already moved past this command, so a false result leaves the remaining
			// lines for a later frame.
			if(!run(s))
				return;
		}
	}

	/**
	 * One command; false ends this frame's step.
	 */
	private boolean run(String s){
		// The line is split on single spaces, so two spaces in a row give an empty argument; text
		// commands take their text from the raw line through getText instead.
		String arg[] = Tool.split(s, ' ');
		String cmd = arg[0];
		if(cmd.equals("talk")){// 对话
			// Every command that sets isWait ends frameScript's loop after this call, and the loop
			// resumes only once isWait is false again.
			isWait = true;
			system.startDialog(getText(s, 2), arg[1].equals("1"));
		}else if(cmd.equals("endtalk")){
			system.endDialog();
		}else if(cmd.equals("select")){// 选择
			isWait = true;
			system.startSelect(getText(s, 1));
		}else if(cmd.equals("info")){
			isWait = true;
			system.showInfo(getText(s, 2), GameSystem.GS_PLAY, arg[1].equals("1"));
		}else if(cmd.equals("title")){
			isWait = true;
			system.showTitle(getText(s, 1), GameSystem.GS_PLAY);
		}else if(cmd.equals("help")){
			isWait = true;
			system.showHelp(getText(s, 2), GameSystem.GS_PLAY, arg[1]);
		}else if(cmd.equals("ani")){// 动画
			isWait = true;
			system.startPlayAni(toInt(arg[1]), toInt(arg[2]), toInt(arg[3]), arg[4]);
		}else if(cmd.equals("map")){// 换地图
			// With isMap set, frameScript keeps these lines while GameState is not GS_PLAY after
			// this call.
			isMap = true;
			system.changeMap(toInt(arg[1]), toInt(arg[2]), toInt(arg[3]),
					toInt(arg[4]), toInt(arg[5]), toInt(arg[6]));
		}else if(cmd.equals("npc")){
			system.addNpc(arg[1], toInt(arg[2]), toInt(arg[3]), toInt(arg[4]));
		}else if(cmd.equals("movenpc")){
			system.moveNpc(arg[1], toInt(arg[2]), toInt(arg[3]), toInt(arg[4]));
		}else if(cmd.equals("delnpc")){
			system.removeNpc(arg[1]);
		}else if(cmd.equals("npcstate")){
			system.changerNpcState(arg[1], toInt(arg[2]));
		}else if(cmd.equals("monster")){
			system.addMonster(arg[1], toInt(arg[2]), toInt(arg[3]));
		}else if(cmd.equals("delmonster")){
			system.removeMonster(arg[1]);
		}else if(cmd.equals("delmonsters")){
			system.removeAllMonster();
		}else if(cmd.equals("hero")){
			system.moveHero(toInt(arg[1]), toInt(arg[2]), toInt(arg[3]));
		}else if(cmd.equals("fight")){// 战斗
			isWait = true;
			system.startFight(toInt(arg[1]), toInt(arg[2]));
		}else if(cmd.equals("buy")){
			isWait = true;
			system.startBuy(toInt(arg[1]), toInt(arg[2]));
		}else if(cmd.equals("sell")){
			isWait = true;
			system.startSell();
		}else if(cmd.equals("state")){// 合成 升级 等画面
			system.changerGameState(toInt(arg[1]));
			// Returns without setting isWait, so the next line runs on a later frame.
			return false;
		}else if(cmd.equals("set")){
			setValue(arg[1], toInt(arg[2]));
		}else if(cmd.equals("add")){
			setValue(arg[1], getValue(arg[1]) + toInt(arg[2]));
		}else if(cmd.equals("if")){
			// The form is "if name op number label", and only op's first character counts, so '='
			// and '==' act alike; with b3 at 4, "if b3 < 5 done" jumps to ":done", and a false
			// test falls through to the next line.
			int v = getValue(arg[1]);
			int n = toInt(arg[3]);
			char op = arg[2].charAt(0);
			if(op == '=' && v == n || op == '<' && v < n || op == '>' && v > n)
				goTo(arg[4]);
		}else if(cmd.equals("goto")){
			goTo(arg[1]);
		}else if(cmd.equals("end")){
			// With lines null, frameScript does nothing until start is called again.
			lines = null;
			return false;
		}else if(cmd.equals("task")){// 任务
			Task.setTask(toInt(arg[1]), toInt(arg[2]));
		}else if(cmd.equals("magic")){// 学会法术
			GameSystem.hero.magicList[toInt(arg[1])] = 1;
		}
		return true;
	}

	private int toInt(String s){
		return Integer.parseInt(s);
	}

	/**
	 * The search starts at the top, so the first matching label wins; with no match, line is
	 * unchanged and the script carries on after the jump command.
	 */
	private void goTo(String label){
		for(int i = 0;i < lines.length;i++){
			if(lines[i].equals(":" + label)){
				line = i + 1;
				return;
			}
		}
	}

	/**
	 * The rest of the line after n arguments, with a literal \n as a line break.
	 */
	private String getText(String s,int n){
		// Skips n words: for "talk 1 Hi\nthere" with n = 2, index becomes 5 and then 7, leaving
		// "Hi\nthere", whose backslash-n pair the loop below turns into one newline.
		int index = 0;
		for(int i = 0;i < n;i++){
			index = s.indexOf(' ', index) + 1;
		}
		s = s.substring(index);
		StringBuffer sb = new StringBuffer();
		for(int i = 0;i < s.length();i++){
			char ch = s.charAt(i);
			if(ch == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n'){
				sb.append('\n');
				i++;
			}else{
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * bN script.b[N], vN hero value N, eN Npc.npcEvent[N], gN goods count N, m the current map.
	 */
	private int getValue(String name){
		// m reads the first loadValue entry; any other name is a prefix letter followed by a
		// decimal index, and an unknown prefix yields 0.
		if(name.equals("m"))
			return system.loadValue[0];
		int n = toInt(name.substring(1));
		switch(name.charAt(0)){
			case 'b':
				return b[n];
			case 'v':
				return GameSystem.hero.heroCurrValue[n];
			case 'e':
				return Npc.npcEvent[n];
			case 'g':
				return GameSystem.hero.goodsOnBox[n];
		}
		return 0;
	}

	private void setValue(String name,int value){
		if(name.equals("m")){
			system.loadValue[0] = value;
			return;
		}
		int n = toInt(name.substring(1));
		switch(name.charAt(0)){
			case 'b':
				b[n] = value;
				break;
			case 'v':
				GameSystem.hero.heroCurrValue[n] = value;
				break;
			case 'e':
				// Event and goods entries are bytes, so the value is truncated: setting e0 to 300
				// stores 44.
				Npc.npcEvent[n] = (byte) value;
				break;
			case 'g':
				GameSystem.hero.goodsOnBox[n] = (byte) value;
				break;
		}
	}
}
