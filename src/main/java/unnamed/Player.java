package unnamed;

import com.game5u.rpg.Hero;

import javax.microedition.lcdui.Graphics;

/**
 * 主角操作
 */
public class Player extends Hero {
	public void frameMoveable(){
	}

	public void sen(){
	}

	public void drawMoveable(Graphics g){
	}
}
