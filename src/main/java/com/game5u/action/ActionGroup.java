/*
 * Reads a binary sprite description and then plays and draws each of its actions (animations) on
 * its own. The constructor reads the image name and, for every action, a list of frames, each a
 * source rectangle plus a hold time in ticks. It then gets the image, sharing it through the
 * static table with every group built from the same description file. playAction advances one
 * action by one tick per call, and paintAction draws that action's current frame centred on a
 * point. The arrays frameIndex, tick, played and end hold separate playback state for each action
 * index.
 */
package com.game5u.action;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.GameSystem;
import unnamed.Tool;

/**
 * 动作组
 */
public class ActionGroup {
	/**
	 * Keyed by the description file name, not by the image name. Entries stay until removed, as
	 * Monster.removeMeAndRelease does.
	 */
	public static Hashtable imageTable = new Hashtable();// 共用的图片 (文件名 -> 图片)
	public String fileName;// 文件名
	private Image image;// 图片
	private short frames[][][];// [动作][帧] = x, y, w, h, 停留滴答
	private int frameIndex[];// 当前帧
	private int tick[];// 当前帧已显示的滴答
	private int played[];// 已播放的次数
	private boolean end[];// 是否播放完

	public ActionGroup(String fileName){
		this.fileName = fileName;
		try{
			// The stream is read in this order: a UTF image name, a byte action count, then for
			// each action a byte frame count followed, per frame, by four shorts (x, y, w, h) and
			// a byte hold time.
			DataInputStream dis = new DataInputStream(getClass()
					.getResourceAsStream(fileName));
			String imageName = dis.readUTF();
			int actionCount = dis.readByte();
			frames = new short[actionCount][][];
			for(int i = 0;i < actionCount;i++){
				frames[i] = new short[dis.readByte()][5];
				for(int j = 0;j < frames[i].length;j++){
					for(int k = 0;k < 4;k++){
						frames[i][j][k] = dis.readShort();
					}
					frames[i][j][4] = dis.readByte();
				}
			}
			dis.close();
			frameIndex = new int[actionCount];
			tick = new int[actionCount];
			played = new int[actionCount];
			end = new boolean[actionCount];
			// 同一文件的图片只读一次
			image = (Image) imageTable.get(fileName);
			if(image == null){
				image = Tool.getImage(imageName);
				imageTable.put(fileName, image);
			}
		}catch(Exception e){
		}
	}

	public void paintAction(int index,Graphics g,int x,int y){
		short frame[] = frames[index][frameIndex[index]];
		g.setClip(0, 0, GameSystem.instance.screenWidth,
				GameSystem.instance.screenHeight);
		// Half the frame size is subtracted so that (x, y) is the frame centre. For example, a
		// 24x32 frame drawn at (100, 80) starts at (88, 64).
		g.drawRegion(image, frame[0], frame[1], frame[2], frame[3],
				Sprite.TRANS_NONE, x - (frame[2] >> 1), y - (frame[3] >> 1),
				Graphics.TOP | Graphics.LEFT);
	}

	public void playAction(int index,int count){
		if(end[index])
			return;
		// A frame with hold 3 is shown for three calls. A hold of 0 or 1 moves on every call.
		if(++tick[index] < frames[index][frameIndex[index]][4])
			return;
		tick[index] = 0;
		if(++frameIndex[index] < frames[index].length)
			return;
		// 一遍播完
		played[index]++;
		// A count of -1 loops forever. Otherwise, after count full passes the action stops on its
		// last frame, and end is never cleared again.
		if(count != -1 && played[index] >= count){
			end[index] = true;
			frameIndex[index] = frames[index].length - 1;
		}else{
			frameIndex[index] = 0;
		}
	}

	public boolean isEnd(int index){
		return end[index];
	}
}
