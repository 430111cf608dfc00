/*
 * A fixed map decoration placed by Map.loadMap for legend entries with a nonzero kind. It has no
 * animation and draws the image /map/plant<kind>.png, caching images per path in a static table.
 */
package com.game5u.rpg;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameSystem;
import unnamed.Moveable;
import unnamed.Tool;

/**
 * 地图装饰
 */
public class Plant extends Moveable {
	public static Hashtable cellTable = new Hashtable();// 图片缓存
	public int kind;// 第几种

	public Plant(int kind,int x,int y){
		this.kind = kind;
		posx = (x << 4) + 8;
		posy = (y << 4) + 8;
	}

	public void drawMoveable(Graphics g){
		String path = "/map/plant" + kind + ".png";
		Image image = (Image) cellTable.get(path);
		if(image == null){
			image = Tool.getImage(path);
			cellTable.put(path, image);
		}
		// 底边对齐格子底边
		g.drawImage(image, posx - GameSystem.map.viewportX, posy + 8
				- GameSystem.map.viewportY, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
