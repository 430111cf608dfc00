/*
 * Runs one turn-based battle between GameSystem.hero and a group of monsters of one kind, each
 * with its own life. frameFight is called every frame and drives the state machine. The hero picks
 * a command (0), picks a target (1) and hits while the damage shows (2), then the living monsters
 * attack in order (3), until every monster dies (4) or the hero's life reaches 0. The spell and
 * item menus are opened through GameSystem and come back here through useMagic and useGoods.
 * paintFight only draws the current state, and the battle ends through GameSystem.endFight.
 */
package unnamed;

import com.game5u.action.ActionGroup;
import com.game5u.rpg.Hero;
import com.game5u.rpg.Magic;
import com.game5u.rpg.Monster;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗
 */
public class Fight {
	public int state;// 0 选命令 1 选目标 2 主角攻击 3 怪物攻击 4 胜利
	public boolean isEscape = false;// 是否逃跑成功
	public int monsterIndex;// 正在攻击的怪物
	public boolean isNotMagic = false;// 显示补充法力

	private int fightId;// 怪物种类
	private int monsterHp[];// 每只怪物的生命
	private ActionGroup monsterAni;// 怪物动画
	private ActionGroup magicAni;// 法术动画
	private int command;// 选中的命令
	private int target;// 目标怪物
	private int damage;// 显示的伤害
	/**
	 * Counts down from SHOW_TIME, one per frame. It also sets the height of the hero's damage
	 * number.
	 */
	private int showCount;// 伤害还显示几帧
	private int addExp;// 获得的经验
	private int addMoney;// 获得的金钱
	private boolean isLevelUp;// 是否升级
	private static final int SHOW_TIME = 12;// 伤害显示的帧数
	private static final String commandName[] = { "攻击", "法术", "物品", "逃跑" };

	public Fight(int fightId,int startState){
		this.fightId = fightId;
		// The group size is the kind's count field (6), and each monster starts with the kind's
		// life (0).
		monsterHp = new int[Monster.values[fightId][6]];
		for(int i = 0;i < monsterHp.length;i++)
			monsterHp[i] = Monster.values[fightId][0];
		monsterAni = new ActionGroup(Monster.aniName[fightId]);
		state = startState;
		// Start state 3 lets the monsters strike first, beginning with the first living one.
		if(state == 3){// 怪物先攻
			monsterIndex = 0;
			monsterStartAtt();
		}
	}

	public void paintFight(Graphics g){
		GameSystem sys = GameSystem.instance;
		Player hero = GameSystem.hero;
		int wordHeight = GameSystem.wordHeight;
		if(state == 4){// 胜利画面
			sys.drawRect(g, 0, 0, sys.screenWidth, sys.screenHeight);
			g.setColor(16771590);
			g.drawString("胜利!", sys.screenWidth >> 1, 30, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0x00ffffff);
			g.drawString("经验+" + addExp, sys.screenWidth >> 1, 30 + wordHeight * 2,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("金钱+" + addMoney, sys.screenWidth >> 1, 30 + wordHeight * 3,
					Graphics.HCENTER | Graphics.TOP);
			if(isLevelUp)
				g.drawString("升到" + hero.heroCurrValue[0] + "级!", sys.screenWidth >> 1,
						30 + wordHeight * 4, Graphics.HCENTER | Graphics.TOP);
			sys.drawButton(g, "确定", null);
			return;
		}
		// 怪物
		for(int i = 0;i < monsterHp.length;i++){
			// 刚被打死的怪物在显示伤害时还画着
			if(monsterHp[i] <= 0 && !(state == 2 && i == target))
				continue;
			// Monsters are spread evenly. Three monsters on a 176 px screen sit at x = 44, 88 and
			// 132.
			int x = getMonsterX(i);
			int y = 36;
			if(state == 3 && i == monsterIndex)
				y += 4;// 攻击时向前
			monsterAni.paintAction(0, g, x, y);
			g.setClip(0, 0, sys.screenWidth, sys.screenHeight);
			g.setColor(0x00ffffff);
			g.drawString("" + monsterHp[i], x, 58, Graphics.HCENTER | Graphics.TOP);
			if(state == 1 && i == target){// 目标标记
				g.setColor(16771590);
				g.fillTriangle(x - 4, 4, x + 4, 4, x, 10);
			}
		}
		if(state == 2){
			int x = getMonsterX(target);
			// A spell's animation plays first, and the damage number appears once frameFight
			// clears magicAni.
			if(magicAni != null){
				magicAni.paintAction(0, g, x, 36);
				g.setClip(0, 0, sys.screenWidth, sys.screenHeight);
			}else{
				g.setColor(0x00ff0000);
				// y = 4 + showCount, so the number rises from 16 to 5 as the count runs down.
				g.drawString("-" + damage, x, 4 + showCount, Graphics.HCENTER | Graphics.TOP);
			}
		}
		// 主角
		sys.drawRect(g, 0, 74, sys.screenWidth, sys.screenHeight - 74);
		g.setColor(0x00ffffff);
		g.drawString("生命:" + hero.heroCurrValue[2] + "/" + hero.heroCurrValue[3], 8, 79,
				Graphics.LEFT | Graphics.TOP);
		g.drawString("法力:" + hero.heroCurrValue[4] + "/" + hero.heroCurrValue[5], 8,
				79 + wordHeight, Graphics.LEFT | Graphics.TOP);
		int y = 79 + wordHeight * 2;
		switch(state){
			case 0:// 命令
				for(int i = 0;i < commandName.length;i++){
					g.setColor(i == command ? 16771590 : 0x00ffffff);
					g.drawString(commandName[i], 22 + i * 28, y, Graphics.HCENTER | Graphics.TOP);
				}
				break;
			case 1:
				g.drawString("选择目标", 8, y, Graphics.LEFT | Graphics.TOP);
				break;
			case 2:
				g.drawString("造成" + damage + "点伤害", 8, y, Graphics.LEFT | Graphics.TOP);
				break;
			case 3:
				g.drawString(Monster.name[fightId] + "攻击!", 8, y, Graphics.LEFT | Graphics.TOP);
				g.setColor(0x00ff0000);
				g.drawString("-" + damage, sys.screenWidth - 8, 79, Graphics.RIGHT | Graphics.TOP);
				break;
		}
		g.setColor(0x00ffffff);
		sys.drawButton(g, "确定", "菜单");
	}

	public void frameFight(){
		// The idle animation loops in every state.
		monsterAni.playAction(0, -1);
		// The right soft key opens the menu in any state, before other input is read.
		if(GameSystem.testKeyDown(GameSystem.KEYS_SOFT_RIGHT)){
			GameSystem.instance.showMenu(true);
			return;
		}
		boolean fire = GameSystem.testKeyDown(GameSystem.KEYS_FIRE)
				|| GameSystem.testKeyDown(GameSystem.KEYS_SOFT_LEFT);
		switch(state){
			case 0:// 选命令
				if(GameSystem.testKeyDown(GameSystem.KEYS_UP)
						|| GameSystem.testKeyDown(GameSystem.KEYS_LEFT)){
					// Adding length - 1 instead of subtracting 1 keeps the result non-negative, so
					// 0 wraps to 3.
					command = (command + commandName.length - 1) % commandName.length;
				}else if(GameSystem.testKeyDown(GameSystem.KEYS_DOWN)
						|| GameSystem.testKeyDown(GameSystem.KEYS_RIGHT)){
					command = (command + 1) % commandName.length;
				}else if(fire){
					switch(command){
						case 0:
							state = 1;
							break;
						case 1:
							GameSystem.instance.startMagic(GameSystem.GS_FIGHT);
							break;
						case 2:
							GameSystem.instance.startPackage(GameSystem.GS_FIGHT);
							break;
						case 3:
							// Half the time the escape succeeds. Either way only a flag and a
							// message are set, and state stays 0.
							if(Tool.getRandomIn(0, 100) < 50){
								isEscape = true;
								GameSystem.instance.messageBox("逃跑成功!", GameSystem.OK);
							}else{
								GameSystem.instance.messageBox("逃跑失败!", GameSystem.OK);
							}
							break;
					}
				}
				break;
			case 1:// 选目标
				if(GameSystem.testKeyDown(GameSystem.KEYS_LEFT)){
					target = nextTarget(-1);
				}else if(GameSystem.testKeyDown(GameSystem.KEYS_RIGHT)){
					target = nextTarget(1);
				}else if(fire){
					Player hero = GameSystem.hero;
					// Damage is the hero's attack plus the effect of the slot 2 item, minus the
					// monster's defence, with a minimum of 1. For example, 14 + 5 - 10 gives 9,
					// and 5 + 0 - 10 gives 1.
					int att = hero.heroCurrValue[6] + MainCanvas.instance.getEffect(hero.goodsOnBody[2])
							- Monster.values[fightId][2];
					hit(att < 1 ? 1 : att);
				}
				break;
			case 2:// 主角攻击
				// showCount is frozen while the spell animation plays once. Then the normal damage
				// countdown runs.
				if(magicAni != null){
					magicAni.playAction(0, 1);
					if(magicAni.isEnd(0))
						magicAni = null;
				}else if(--showCount <= 0){
					// If the target died, the next living monster is taken. When none live,
					// nextTarget returns the same dead index, which leads to the win.
					if(monsterHp[target] <= 0)
						target = nextTarget(1);
					if(monsterHp[target] <= 0){
						win();
					}else{
						// After the hero's hit, every living monster attacks, starting from the
						// first.
						monsterIndex = 0;
						monsterStartAtt();
					}
				}
				break;
			case 3:// 怪物攻击
				if(--showCount <= 0){
					// The battle is lost when life is 0 after a monster's hit. Otherwise the next
					// monster attacks.
					if(GameSystem.hero.heroCurrValue[2] <= 0){
						GameSystem.instance.endFight(false);
					}else{
						monsterIndex++;
						monsterStartAtt();
					}
				}
				break;
			case 4:// 胜利
				if(fire)
					GameSystem.instance.endFight(true);
				break;
		}
	}

	/**
	 * Dead monsters are skipped, and running past the last one hands the turn back to state 0.
	 * Damage is applied at once, then shown for SHOW_TIME frames. It is the monster's attack minus
	 * the hero's defence (9) and the slot 3 effect, with a minimum of 1. For example, 20 - (7 + 3)
	 * = 10.
	 */
	public void monsterStartAtt(){
		while(monsterIndex < monsterHp.length && monsterHp[monsterIndex] <= 0)
			monsterIndex++;
		if(monsterIndex >= monsterHp.length){// 轮到主角
			state = 0;
			return;
		}
		Player hero = GameSystem.hero;
		damage = Monster.values[fightId][1]
				- (hero.heroCurrValue[9] + MainCanvas.instance.getEffect(hero.goodsOnBody[3]));
		if(damage < 1)
			damage = 1;
		hero.heroCurrValue[2] -= damage;
		if(hero.heroCurrValue[2] < 0)
			hero.heroCurrValue[2] = 0;
		showCount = SHOW_TIME;
		state = 3;
	}

	/**
	 * Using an item takes the hero's turn, so all monsters attack straight after.
	 */
	public void useGoods(){
		monsterIndex = 0;
		monsterStartAtt();
	}

	/**
	 * Each cost whose name matches a hero attribute is subtracted from it. Spell damage is the raw
	 * power, ignoring defence, against the current target.
	 */
	public void useMagic(int index){
		Player hero = GameSystem.hero;
		int id = Hero.getIdFromName(Magic.firstName[index]);
		if(id != -1)
			hero.heroCurrValue[id] -= Magic.firstNum[index];
		id = Hero.getIdFromName(Magic.secondName[index]);
		if(id != -1)
			hero.heroCurrValue[id] -= Magic.secondNum[index];
		magicAni = new ActionGroup(Magic.ani[index]);
		hit(Magic.power[index]);
	}

	// 打目标
	private void hit(int value){
		damage = value;
		monsterHp[target] -= value;
		// Life is clamped at 0, which is what the death checks test.
		if(monsterHp[target] < 0)
			monsterHp[target] = 0;
		showCount = SHOW_TIME;
		state = 2;
	}

	// 下一个活着的怪物, 没有就还是原来的
	private int nextTarget(int step){
		int n = monsterHp.length;
		for(int i = 1;i <= n;i++){
			// Adding n*n keeps the index non-negative when step is -1. For example, with n = 3,
			// target 0 and i = 1, (0 - 1 + 9) % 3 = 2. At i = n the search reaches target itself.
			int index = (target + step * i + n * n) % n;
			if(monsterHp[index] > 0)
				return index;
		}
		return target;
	}

	private int getMonsterX(int index){
		return GameSystem.instance.screenWidth * (index + 1) / (monsterHp.length + 1);
	}

	private void win(){
		Player hero = GameSystem.hero;
		// Rewards are per monster, times the group size, whether the monsters were killed or not.
		addExp = Monster.values[fightId][4] * monsterHp.length;
		addMoney = Monster.values[fightId][5] * monsterHp.length;
		hero.heroCurrValue[1] += addExp;
		hero.heroCurrValue[17] += addMoney;
		// The loop allows several levels in one win. Each level rebuilds the stats and refills
		// life and magic.
		while(hero.heroCurrValue[1] >= GameSystem.instance.getExp(hero.heroCurrValue[0] + 1)){// 升级
			hero.heroCurrValue[0]++;
			hero.getBaseValues();
			hero.heroCurrValue[2] = hero.heroCurrValue[3];
			hero.heroCurrValue[4] = hero.heroCurrValue[5];
			isLevelUp = true;
		}
		state = 4;
	}
}
