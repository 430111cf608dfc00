package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗
 */
public class Fight {
	public int state;// 0 选命令 3 怪物攻击
	public boolean isEscape = false;// 是否逃跑成功
	public int monsterIndex;// 正在攻击的怪物
	public boolean isNotMagic = false;// 显示补充法力

	public Fight(int fightId,int startState){
		state = startState;
	}

	public void paintFight(Graphics g){
	}

	public void frameFight(){
	}

	public void monsterStartAtt(){
	}

	public void useGoods(){
	}

	public void useMagic(int index){
	}
}
