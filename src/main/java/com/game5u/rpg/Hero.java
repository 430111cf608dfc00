package com.game5u.rpg;

import unnamed.h;

/**
 * 主角
 */
public class Hero extends h {
	public static String attName[] = { "等级", "经验", "生命", "生命上限", "法力", "法力上限",
			"攻击", "命中", "暴击", "防御", "敏捷", "闪避", "力量", "体质", "智力", "幸运", "声望", "金钱",
			"主线" };

	public int heroCurrValue[] = new int[19];
	public byte goodsOnBox[];// 每种物品的数量
	public byte goodsOnBody[] = new byte[7];// 身上装备 -1 空
	public byte magicList[];// 学会的法术

	public static int getIdFromName(String name){
		for(int i = 0;i < attName.length;i++){
			if(attName[i].equals(name))
				return i;
		}
		return -1;
	}

	public int getBoxNum(){
		return 40;// SKELETON
	}

	public boolean addGoods(int index,int num){
		return true;// SKELETON
	}

	public void useGoods(int index,boolean on){
	}

	public void newGame(){
	}

	public void saveHero(){
	}

	public void restoreHero() throws Exception{
	}

	public void getBaseValues(){
	}

	public void initPos(int x,int y,int dir){
	}
}
