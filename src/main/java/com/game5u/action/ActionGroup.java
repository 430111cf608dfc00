package com.game5u.action;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * 动作组
 */
public class ActionGroup {
	public static Hashtable imageTable = new Hashtable();// 共用的图片
	public String fileName;// 文件名

	public ActionGroup(String fileName){
		this.fileName = fileName;
	}

	public void paintAction(int index,Graphics g,int x,int y){
	}

	public void playAction(int index,int count){
	}

	public boolean isEnd(int index){
		return true;// SKELETON
	}
}
