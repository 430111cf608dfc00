package com.game5u.rpg;

import javax.microedition.lcdui.Graphics;

/**
 * 地图
 */
public class Map {
	public String mapName = "";
	public int mapWidth;// 格
	public int mapHeight;
	public int mapData[][];// [行][列] <=0 不可走 1 可走 >=2 事件
	public int viewportX;// 像素
	public int viewportY;
	public int seeLong = 70;// 对话时主角离屏幕底部的距离

	public void loadMap(int index){
	}

	public void drawBasicLayer(Graphics g){
	}

	public void drawBasicLayer1(Graphics g,int layer){
	}

	public void saveMap(){
	}

	public void restoreMap() throws Exception{
	}
}
