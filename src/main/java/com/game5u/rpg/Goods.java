package com.game5u.rpg;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 物品
 */
public class Goods {
	public static Goods goods[] = new Goods[0];// 物品表
	public static Hashtable imageTable = new Hashtable();// 图片缓存

	public String goodsName;// 名字
	public int type;// 0 材料/任务 1 消耗 2 装备
	public int subType;// 装备位置
	public String text;// 说明
	public short values[] = new short[21];// 0..17 属性 18 卖价 19 买价 20 等级

	public static void initGoods(){
	}

	public static String[] getDes(int index,int attList[]){
		return new String[0];// SKELETON
	}

	public static Image getImage(int index){
		return null;// SKELETON
	}
}
