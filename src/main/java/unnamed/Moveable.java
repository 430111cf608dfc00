/*
 * Base for everything on the map: a pixel position at tile centres, a facing, an animation action
 * and an optional ActionGroup. drawMoveable draws relative to the map viewport, frameMoveable
 * loops the current action, sen is an empty per-frame hook, and removeMe takes the object out of
 * GameSystem.moveables.
 */
package unnamed;

import com.game5u.action.ActionGroup;

import javax.microedition.lcdui.Graphics;

/**
 * 地图上的物体
 */
public class Moveable {
	public int posx;// 像素坐标 (格子中心 = (格 << 4) + 8)
	public int posy;
	public int dir;// 方向 0上 1右 2下 3左
	public int action;// 当前动作
	public ActionGroup ani;// 动画
	/**
	 * Indexed by dir. For example, dir 3 gives (-1, 0).
	 */
	public static final int dirx[] = { 0, 1, 0, -1 };// 各方向的格子位移
	public static final int diry[] = { -1, 0, 1, 0 };

	public void drawMoveable(Graphics g){
		if(ani != null)
			ani.paintAction(action, g, posx - GameSystem.map.viewportX, posy
					- GameSystem.map.viewportY);
	}

	public void frameMoveable(){
		if(ani != null)
			ani.playAction(action, -1);
	}

	public void sen(){
	}

	public void removeMe(){
		GameSystem.moveables.removeElement(this);
	}
}
