/*
 * Loads a tile map from a text file and draws it in two layers relative to a pixel viewport. The
 * legend lines map one character to a ground tile, a walk/event cell, a top-layer tile and a
 * decoration kind. The map rows are then expanded into the mapData, ground and layer1 grids, and
 * Plant objects are added to GameSystem.moveables. Player moves the viewport, and saveMap and
 * restoreMap store the map index, viewport and hero tile in the "map" record.
 */
package com.game5u.rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.GameSystem;
import unnamed.Tool;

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
	private int ground[][];// 地面图块
	private int layer1[][];// 第一层图块 0 无
	private Image tileImage;// 图块条

	/**
	 * Reads /map/<index>.txt: the name, legend lines "ch ground cell layer1 plant" up to "map",
	 * then one line per row.
	 */
	public void loadMap(int index){
		String lines[] = Tool.readLines("/map/" + index + ".txt");
		mapName = lines[0];
		String legendChar = "";
		// legend[k] lines up with character k of legendChar. For example, a first legend line "a 3
		// 1 0 0" gives 'a' the row {3, 1, 0, 0}.
		int legend[][] = new int[lines.length][];
		int i = 1;
		// The file must contain a line reading exactly "map".
		for(;!lines[i].equals("map");i++){
			String s[] = Tool.split(lines[i], ' ');
			legendChar += s[0];
			legend[i - 1] = new int[4];
			for(int j = 0;j < 4;j++){
				legend[i - 1][j] = Integer.parseInt(s[1 + j]);
			}
		}
		i++;
		// Every line after "map" is a row. Width comes from the first row, so every row needs at
		// least that many characters, each present in the legend.
		mapHeight = lines.length - i;
		mapWidth = lines[i].length();
		mapData = new int[mapHeight][mapWidth];
		ground = new int[mapHeight][mapWidth];
		layer1 = new int[mapHeight][mapWidth];
		for(int y = 0;y < mapHeight;y++){
			String row = lines[i + y];
			for(int x = 0;x < mapWidth;x++){
				int l[] = legend[legendChar.indexOf(row.charAt(x))];
				ground[y][x] = l[0];
				mapData[y][x] = l[1];
				layer1[y][x] = l[2];
				// A nonzero decoration kind adds a Plant on that tile. This method never clears
				// moveables.
				if(l[3] != 0)
					GameSystem.moveables.addElement(new Plant(l[3], x, y));
			}
		}
		// The tile strip is loaded only on the first loadMap of this object.
		if(tileImage == null)
			tileImage = Tool.getImage("/map/tile.png");
	}

	public void drawBasicLayer(Graphics g){
		drawLayer(g, ground, false);
	}

	public void drawBasicLayer1(Graphics g,int layer){
		drawLayer(g, layer1, true);
	}

	/**
	 * Draws the tiles in view; with skipZero tile 0 means none.
	 */
	private void drawLayer(Graphics g,int tiles[][],boolean skipZero){
		int w = GameSystem.instance.screenWidth;
		int h = GameSystem.instance.screenHeight;
		g.setClip(0, 0, w, h);
		// Shifting by 4 turns pixels into tiles, and the end uses the last visible pixel. For
		// example, viewportX 20 with width 176 gives columns 1 to 12, then clamped to the map.
		int startx = viewportX >> 4;
		int starty = viewportY >> 4;
		int endx = (viewportX + w - 1) >> 4;
		int endy = (viewportY + h - 1) >> 4;
		if(startx < 0)
			startx = 0;
		if(starty < 0)
			starty = 0;
		if(endx >= mapWidth)
			endx = mapWidth - 1;
		if(endy >= mapHeight)
			endy = mapHeight - 1;
		for(int y = starty;y <= endy;y++){
			for(int x = startx;x <= endx;x++){
				int tile = tiles[y][x];
				if(skipZero && tile == 0)
					continue;
				// The tile strip is one row high, so tile n starts at x = n*16.
				g.drawRegion(tileImage, tile << 4, 0, 16, 16, Sprite.TRANS_NONE,
						(x << 4) - viewportX, (y << 4) - viewportY, Graphics.TOP
								| Graphics.LEFT);
			}
		}
	}

	/**
	 * RMS "map": map index, viewport, the hero's tile and facing.
	 */
	public void saveMap(){
		int data[] = new int[6];
		data[0] = GameSystem.instance.loadValue[0];
		data[1] = viewportX;
		data[2] = viewportY;
		// Stores the hero's tile, not the pixel position.
		data[3] = GameSystem.hero.posx >> 4;
		data[4] = GameSystem.hero.posy >> 4;
		data[5] = GameSystem.hero.dir;
		Tool.writeData("map", data);
	}

	public void restoreMap() throws Exception{
		int data[] = Tool.readData("map");
		if(data == null)
			throw new Exception("no map");
		// Only fills loadValue, so a record shorter than six ints throws here.
		System.arraycopy(data, 0, GameSystem.instance.loadValue, 0, 6);
	}
}
