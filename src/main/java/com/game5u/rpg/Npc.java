package com.game5u.rpg;

import javax.microedition.lcdui.Image;

import unnamed.h;

/**
 * NPC
 */
public class Npc extends h {
	public static String npcName[] = new String[0];
	public static String npcAniName[] = new String[0];// 精灵文件
	public static byte npcEvent[] = new byte[0];// 剧情状态

	public int ID;
	public int bakMapCell;// 原地图格
	public int state;// 动作

	public static void initNPC(){
	}

	public static int getIdFromName(String name){
		return -1;// SKELETON
	}

	public static Image getHeadImage(String name){
		return null;// SKELETON
	}

	public static Npc getNPC(String name,int x,int y,int dir){
		return new Npc();// SKELETON
	}

	public static void saveNpcEvent(){
	}

	public static void restoreNpcEvent() throws Exception{
	}
}
