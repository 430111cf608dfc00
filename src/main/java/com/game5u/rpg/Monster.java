/*
 * Describes monster kinds loaded from a comma-separated table and the monsters placed on the map.
 * Each placed monster wanders from tile centre to tile centre at 2 px per frame, picking a random
 * direction after a random wait and skipping blocked or off-map cells. sen starts a battle through
 * GameSystem.startFight when the hero comes within one tile. It then waits until system.fight is
 * cleared, and removes itself only if the hero did not escape.
 */
package com.game5u.rpg;

import com.game5u.action.ActionGroup;

import unnamed.GameSystem;
import unnamed.Moveable;
import unnamed.Tool;

/**
 * 怪物
 */
public class Monster extends Moveable {
	public static String name[] = new String[0];
	public static String aniName[] = new String[0];// 精灵文件
	/**
	 * Per kind: {hp, attack, defence, agility, exp, money, count}.
	 */
	public static int values[][] = new int[0][];

	public int ID;
	private int waitCount = 0;// 走下一步前的帧数
	private boolean isFight = false;// 正在和主角战斗

	public static void initMonster(){
		String lines[] = Tool.readLines("/monster/monster.txt");
		name = new String[lines.length];
		aniName = new String[lines.length];
		// Each line is name,animation file, then seven ints in the order listed above.
		values = new int[lines.length][7];
		for(int i = 0;i < lines.length;i++){
			String s[] = Tool.split(lines[i], ',');
			name[i] = s[0];
			aniName[i] = s[1];
			for(int j = 0;j < 7;j++){
				values[i][j] = Integer.parseInt(s[2 + j]);
			}
		}
	}

	public static int getIdFromName(String name){
		for(int i = 0;i < Monster.name.length;i++){
			if(Monster.name[i].equals(name))
				return i;
		}
		return -1;
	}

	/**
	 * A monster standing on tile (x, y).
	 */
	public static Monster getMonster(String name,int x,int y){
		Monster monster = new Monster();
		// The name must be in the table, because an unknown name gives ID -1 and aniName[-1]
		// throws.
		monster.ID = getIdFromName(name);
		monster.posx = (x << 4) + 8;
		monster.posy = (y << 4) + 8;
		monster.ani = new ActionGroup(aniName[monster.ID]);
		monster.waitCount = Tool.getRandomIn(10, 30);
		return monster;
	}

	public void frameMoveable(){
		super.frameMoveable();
		// Between tile centres the monster keeps walking. At 2 px per frame a 16 px tile takes 8
		// frames.
		if(((posx - 8) & 15) != 0 || ((posy - 8) & 15) != 0){
			posx += dirx[dir] * 2;
			posy += diry[dir] * 2;
			return;
		}
		// 约一秒走一步
		if(--waitCount > 0)
			return;
		waitCount = Tool.getRandomIn(15, 30);
		int d = Tool.getRandomIn(0, 4);
		int x = (posx >> 4) + dirx[d];
		int y = (posy >> 4) + diry[d];
		// A rejected direction still leaves the wait reset, so the next try comes after a new
		// wait.
		if(x < 0 || y < 0 || x >= GameSystem.map.mapWidth || y >= GameSystem.map.mapHeight)
			return;
		if(GameSystem.map.mapData[y][x] <= 0)
			return;
		// The first 2 px take the monster off the centre, so the walking branch above finishes the
		// step.
		dir = d;
		posx += dirx[dir] * 2;
		posy += diry[dir] * 2;
	}

	public void sen(){
		GameSystem system = GameSystem.instance;
		if(isFight){
			// 战斗结束: 胜利则消失, 逃跑则留下
			if(system.fight == null){
				isFight = false;
				if(!system.isEscape)
					removeMe();
			}
			return;
		}
		// A fight starts only when both axes are within 16 px and more than 2000 ms have passed
		// since fightEndTime, which stops an instant refight after escaping.
		if(Math.abs(posx - GameSystem.hero.posx) <= 16
				&& Math.abs(posy - GameSystem.hero.posy) <= 16
				&& System.currentTimeMillis() - system.fightEndTime > 2000){
			system.isEscape = false;
			// Start state 0 lets the hero choose a command first.
			system.startFight(ID, 0);
			isFight = true;
		}
	}

	public void removeMeAndRelease(){
		removeMe();
		// Drops the shared image for this animation file, so the next ActionGroup built from that
		// file reloads it.
		ActionGroup.imageTable.remove(ani.fileName);
	}
}
