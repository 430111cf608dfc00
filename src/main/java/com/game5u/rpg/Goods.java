/*
 * Holds the item table, loaded once from a comma-separated text file into the static goods array,
 * whose index is the item id used everywhere else. Each item's values array shares indexes 0..17
 * with the hero's attributes, so equipping or using an item is an element-wise add. getDes turns
 * chosen fields into display lines, and getImage loads item icons on demand and caches them by
 * path.
 */
package com.game5u.rpg;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.GameSystem;
import unnamed.Tool;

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
	/**
	 * Indexes 0..17 line up with Hero.attName and heroCurrValue.
	 */
	public short values[] = new short[21];// 0..17 属性 18 卖价 19 买价 20 等级

	// 说明 1..8 对应的主角属性
	private static final int effectList[] = { 2, 3, 4, 5, 6, 9, 10, 15 };

	public static void initGoods(){
		// Each line is name,type,subType,text, with an optional fifth field of space-separated
		// "index:value" pairs. For example, "6:5 9:-2" sets values[6]=5 and values[9]=-2. Indexes
		// must be below 21.
		String lines[] = Tool.readLines("/goods/goods.txt");
		goods = new Goods[lines.length];
		for(int i = 0;i < lines.length;i++){
			String s[] = Tool.split(lines[i], ',');
			Goods good = new Goods();
			good.goodsName = s[0];
			good.type = Integer.parseInt(s[1]);
			good.subType = Integer.parseInt(s[2]);
			good.text = s[3];
			if(s.length > 4 && s[4].length() > 0){
				String effects[] = Tool.split(s[4], ' ');
				for(int j = 0;j < effects.length;j++){
					int pos = effects[j].indexOf(':');
					int index = Integer.parseInt(effects[j].substring(0, pos));
					good.values[index] = (short) Integer.parseInt(effects[j].substring(pos + 1));
				}
			}
			goods[i] = good;
		}
	}

	/**
	 * attList picks the lines and their order: 0 is the text wrapped at 120 px, 1..8 are stats
	 * looked up through effectList, 9 is the sell price, 10 the buy price and 11 the level. Fields
	 * equal to zero give no line. For example, att 1 maps to index 2, so a value of 30 gives
	 * attName[2] + "+30".
	 */
	public static String[] getDes(int index,int attList[]){
		Goods good = goods[index];
		Vector lines = new Vector();
		for(int i = 0;i < attList.length;i++){
			int att = attList[i];
			if(att == 0){
				if(good.text.length() > 0){
					String text[] = Tool.cutString(GameSystem.sysFont, good.text, 120);
					for(int j = 0;j < text.length;j++)
						lines.addElement(text[j]);
				}
			}else if(att <= 8){
				int id = effectList[att - 1];
				int value = good.values[id];
				if(value > 0)
					lines.addElement(Hero.attName[id] + "+" + value);
				else if(value < 0)
					lines.addElement(Hero.attName[id] + value);
			}else if(att == 9){
				if(good.values[18] != 0)
					lines.addElement("卖价:" + good.values[18]);
			}else if(att == 10){
				if(good.values[19] != 0)
					lines.addElement("买价:" + good.values[19]);
			}else if(att == 11){
				if(good.values[20] != 0)
					lines.addElement("等级:" + good.values[20]);
			}
		}
		String des[] = new String[lines.size()];
		lines.copyInto(des);
		return des;
	}

	public static Image getImage(int index){
		// Icons are cached by path and never evicted.
		String path = "/goods/" + index + ".png";
		Image image = (Image) imageTable.get(path);
		if(image == null){
			image = Tool.getImage(path);
			imageTable.put(path, image);
		}
		return image;
	}
}
