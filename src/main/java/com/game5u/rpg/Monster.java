package com.game5u.rpg;

import unnamed.h;

/**
 * 怪物
 */
public class Monster extends h {
	public int ID;

	public static void initMonster(){
	}

	public static int getIdFromName(String name){
		return -1;// SKELETON
	}

	public static Monster getMonster(String name,int x,int y){
		return new Monster();// SKELETON
	}

	public void removeMeAndRelease(){
		removeMe();
	}
}
