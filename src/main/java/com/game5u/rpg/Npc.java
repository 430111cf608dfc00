/*
 * Holds the NPC table (names and animation files) loaded from text, plus one story-state byte per
 * NPC that is saved and restored as the "npc" record. getNPC places an NPC on a tile, and Player
 * starts /npc/n<ID>.scr when the hero talks to it. frameMoveable plays the animation chosen by
 * state instead of the direction.
 */
package com.game5u.rpg;

import com.game5u.action.ActionGroup;

import javax.microedition.lcdui.Image;

import unnamed.Moveable;
import unnamed.Tool;

/**
 * NPC
 */
public class Npc extends Moveable {
	public static String npcName[] = new String[0];
	public static String npcAniName[] = new String[0];// 精灵文件
	public static byte npcEvent[] = new byte[0];// 剧情状态

	public int ID;
	public int bakMapCell;// 原地图格
	public int state;// 动作

	public static void initNPC(){
		String lines[] = Tool.readLines("/npc/npc.txt");
		npcName = new String[lines.length];
		npcAniName = new String[lines.length];
		for(int i = 0;i < lines.length;i++){
			String s[] = Tool.split(lines[i], ',');
			npcName[i] = s[0];
			npcAniName[i] = s[1];
		}
		npcEvent = new byte[lines.length];
	}

	public static int getIdFromName(String name){
		for(int i = 0;i < npcName.length;i++){
			if(npcName[i].equals(name))
				return i;
		}
		return -1;
	}

	public static Image getHeadImage(String name){
		// "主角" selects the hero's portrait. Any other unknown name returns null.
		if(name.equals("主角"))
			return Tool.getImage("/head/hero.png");
		int id = getIdFromName(name);
		if(id == -1)
			return null;
		return Tool.getImage("/head/n" + id + ".png");
	}

	/**
	 * An NPC standing on tile (x, y).
	 */
	public static Npc getNPC(String name,int x,int y,int dir){
		Npc npc = new Npc();
		npc.ID = getIdFromName(name);
		npc.posx = (x << 4) + 8;
		npc.posy = (y << 4) + 8;
		npc.dir = dir;
		// The name must exist, because ID -1 would make this index throw.
		npc.ani = new ActionGroup(npcAniName[npc.ID]);
		return npc;
	}

	public static void saveNpcEvent(){
		Tool.rwDOC(false, npcEvent, "npc");
	}

	public static void restoreNpcEvent() throws Exception{
		byte data[] = Tool.rwDOC(true, null, "npc");
		if(data == null)
			throw new Exception("no npc");
		// The saved bytes replace the whole array, keeping the length they were saved with.
		npcEvent = data;
	}

	public void frameMoveable(){
		// Copied before super.frameMoveable so that the action advanced there is the one state
		// selects.
		action = state;
		super.frameMoveable();
	}
}
