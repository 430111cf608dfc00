package com.game5u.rpg;

import java.util.Hashtable;

import unnamed.h;

/**
 * 地图装饰
 */
public class Plant extends h {
	public static Hashtable cellTable = new Hashtable();// 图片缓存
}
