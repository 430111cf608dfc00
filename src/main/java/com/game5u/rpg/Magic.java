package com.game5u.rpg;

import javax.microedition.lcdui.Image;

/**
 * 法术
 */
public class Magic {
	public static String name[] = new String[0];
	public static String firstName[] = new String[0];// 第一消耗
	public static int firstNum[] = new int[0];
	public static String secondName[] = new String[0];// 第二消耗
	public static int secondNum[] = new int[0];
	public static int power[] = new int[0];// 威力
	public static String ani[] = new String[0];// 战斗动画
	public static String desc[] = new String[0];// 说明
	public static Image images[];// 图标缓存

	public static void init(){
	}

	public static Image getImage(int index){
		return null;// SKELETON
	}

	public static String getDesc(int index){
		return "";// SKELETON
	}
}
