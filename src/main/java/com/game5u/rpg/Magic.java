/*
 * Loads the spell table from a comma-separated file into parallel static arrays indexed by spell
 * id. Each line holds the name, two costs (each a hero attribute name and an amount), a power, a
 * battle animation file and a description. Fight.useMagic subtracts the costs through
 * Hero.getIdFromName, and getDesc shows only the costs whose names match an attribute.
 */
package com.game5u.rpg;

import javax.microedition.lcdui.Image;

import unnamed.Tool;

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
		String lines[] = Tool.readLines("/magic/magic.txt");
		int n = lines.length;
		name = new String[n];
		firstName = new String[n];
		firstNum = new int[n];
		secondName = new String[n];
		secondNum = new int[n];
		power = new int[n];
		ani = new String[n];
		desc = new String[n];
		for(int i = 0;i < n;i++){
			String s[] = Tool.split(lines[i], ',');
			name[i] = s[0];
			firstName[i] = s[1];
			firstNum[i] = Integer.parseInt(s[2]);
			secondName[i] = s[3];
			secondNum[i] = Integer.parseInt(s[4]);
			power[i] = Integer.parseInt(s[5]);
			ani[i] = s[6];
			desc[i] = s[7];
		}
	}

	public static Image getImage(int index){
		if(images[index] == null)
			images[index] = Tool.getImage("/magic/" + index + ".png");
		return images[index];
	}

	/**
	 * Gives the description, a newline and "消耗", then each valid cost. For example, cost "法力" 10
	 * adds "法力10 ".
	 */
	public static String getDesc(int index){
		// 说明加消耗
		String s = desc[index] + "\n消耗";
		if(Hero.getIdFromName(firstName[index]) != -1)
			s += firstName[index] + firstNum[index] + " ";
		if(Hero.getIdFromName(secondName[index]) != -1)
			s += secondName[index] + secondNum[index];
		return s;
	}
}
