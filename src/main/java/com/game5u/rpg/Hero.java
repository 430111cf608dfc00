/*
 * Holds the main character's state. heroCurrValue is indexed like attName, goodsOnBox holds a
 * count per item id, goodsOnBody has seven equipment slots holding item ids, and magicList has one
 * byte per spell. newGame resets everything and derives the stats that depend on level. useGoods
 * applies or removes an item's stat deltas, and saveHero and restoreHero round-trip the same
 * arrays through the "hero" record. Goods.goods and Magic.name must be loaded before construction,
 * because the array sizes come from their lengths.
 */
package com.game5u.rpg;

import com.game5u.action.ActionGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import unnamed.GameSystem;
import unnamed.Moveable;
import unnamed.Task;
import unnamed.Tool;

/**
 * 主角
 */
public class Hero extends Moveable {
	public static String attName[] = { "等级", "经验", "生命", "生命上限", "法力", "法力上限",
			"攻击", "命中", "暴击", "防御", "敏捷", "闪避", "力量", "体质", "智力", "幸运", "声望", "金钱",
			"主线" };
	// 随等级变化的属性: 基础值 + 等级 * 成长
	private static final int baseList[] = { 3, 5, 6, 9, 10, 15 };
	private static final int baseStart[] = { 60, 20, 8, 3, 4, 5 };
	private static final int baseStep[] = { 20, 10, 2, 1, 1, 1 };

	public int heroCurrValue[] = new int[19];
	public byte goodsOnBox[];// 每种物品的数量
	public byte goodsOnBody[] = new byte[7];// 身上装备 -1 空
	public byte magicList[];// 学会的法术

	public Hero(){
		// The sizes are fixed here and in newGame. restoreHero reads exactly this many bytes back.
		goodsOnBox = new byte[Goods.goods.length];
		magicList = new byte[Magic.name.length];
		ani = new ActionGroup("/sprite/hero.bin");
	}

	public static int getIdFromName(String name){
		for(int i = 0;i < attName.length;i++){
			if(attName[i].equals(name))
				return i;
		}
		return -1;
	}

	public int getBoxNum(){
		return 40;
	}

	/**
	 * True when num more of goods index still fit in the bag; nothing is added.
	 */
	public boolean addGoods(int index,int num){
		// Materials and consumables (type below 2) take one bag slot per ten items, rounded up,
		// while equipment takes one slot per item. For example, 23 potions use 3 slots. The result
		// is compared with the 40 slots from getBoxNum.
		int used = 0;
		for(int i = 0;i < goodsOnBox.length;i++){
			int count = goodsOnBox[i];
			if(i == index)
				count += num;
			if(count <= 0)
				continue;
			// 材料与消耗品十个一格, 装备一个一格
			if(Goods.goods[i].type < 2)
				used += (count + 9) / 10;
			else
				used += count;
		}
		return used <= getBoxNum();
	}

	/**
	 * Adds (on) or subtracts the item's values 0..17. Price and level fields are left alone, and
	 * HP and MP are clamped afterwards.
	 */
	public void useGoods(int index,boolean on){
		short values[] = Goods.goods[index].values;
		for(int i = 0;i < 18;i++){
			if(on)
				heroCurrValue[i] += values[i];
			else
				heroCurrValue[i] -= values[i];
		}
		checkHpMp();
	}

	/**
	 * Current life (2) is kept within 0..max life (3), and magic (4) within 0..max magic (5). The
	 * upper clamp runs first, so a negative maximum still ends at 0.
	 */
	private void checkHpMp(){
		if(heroCurrValue[2] > heroCurrValue[3])
			heroCurrValue[2] = heroCurrValue[3];
		if(heroCurrValue[2] < 0)
			heroCurrValue[2] = 0;
		if(heroCurrValue[4] > heroCurrValue[5])
			heroCurrValue[4] = heroCurrValue[5];
		if(heroCurrValue[4] < 0)
			heroCurrValue[4] = 0;
	}

	public void newGame(){
		for(int i = 0;i < heroCurrValue.length;i++){
			heroCurrValue[i] = 0;
		}
		heroCurrValue[0] = 1;
		heroCurrValue[1] = GameSystem.instance.initExp;
		heroCurrValue[17] = GameSystem.instance.initMoney;
		goodsOnBox = new byte[Goods.goods.length];
		for(int i = 0;i < goodsOnBody.length;i++){
			goodsOnBody[i] = -1;
		}
		magicList = new byte[Magic.name.length];
		// Maxima must be derived before current life and magic are filled from them.
		getBaseValues();
		heroCurrValue[2] = heroCurrValue[3];
		heroCurrValue[4] = heroCurrValue[5];
		Task.initTask();// 清空任务
	}

	public void saveHero() throws Exception{
		// The layout is 19 ints followed by the raw bytes of the three arrays, with no lengths
		// written. restoreHero relies on the arrays having the same sizes when reading.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		for(int i = 0;i < heroCurrValue.length;i++){
			dos.writeInt(heroCurrValue[i]);
		}
		dos.write(goodsOnBox);
		dos.write(goodsOnBody);
		dos.write(magicList);
		dos.close();
		Tool.rwDOC(false, bos.toByteArray(), "hero");
	}

	public void restoreHero() throws Exception{
		byte data[] = Tool.rwDOC(true, null, "hero");
		// A null result means no saved hero, and it is reported as an exception.
		if(data == null)
			throw new Exception("no hero");
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		for(int i = 0;i < heroCurrValue.length;i++){
			heroCurrValue[i] = dis.readInt();
		}
		dis.readFully(goodsOnBox);
		dis.readFully(goodsOnBody);
		dis.readFully(magicList);
		dis.close();
	}

	/**
	 * Values that follow from the level, plus what is worn; HP and MP kept within their maxima.
	 */
	public void getBaseValues(){
		int level = heroCurrValue[0];
		for(int i = 0;i < baseList.length;i++){
			// These six values are overwritten, so earlier useGoods changes to them are lost here.
			// For example, attack at level 3 is 8 + 3*2 = 14, before equipment is added.
			heroCurrValue[baseList[i]] = baseStart[i] + level * baseStep[i];
		}
		for(int i = 0;i < goodsOnBody.length;i++){
			if(goodsOnBody[i] == -1)
				continue;
			// A slot holds an item id, with -1 meaning empty. Only the six level-based indexes get
			// the item's bonus here.
			short values[] = Goods.goods[goodsOnBody[i]].values;
			for(int j = 0;j < baseList.length;j++){
				heroCurrValue[baseList[j]] += values[baseList[j]];
			}
		}
		checkHpMp();
	}

	public void initPos(int x,int y,int dir){
		// Converts a tile to its pixel centre. For example, tile 3 becomes 3*16 + 8 = 56.
		posx = (x << 4) + 8;
		posy = (y << 4) + 8;
		this.dir = dir;
		// The standing action equals the direction. Player uses 4 + dir while walking.
		action = dir;
	}
}
