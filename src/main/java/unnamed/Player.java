/*
 * Drives the hero each frame from the keys. It walks tile to tile, talks to an NPC in front, opens
 * menus, and keeps the viewport centred on the hero within the map. A new step starts only at a
 * tile centre, and step moves 4 px, so one tile takes four frames. Reaching a centre sets
 * isArrive, and sen then starts /script/e<cell>.scr for cells of 2 or more.
 */
package unnamed;

import com.game5u.rpg.Hero;
import com.game5u.rpg.Map;
import com.game5u.rpg.Npc;

/**
 * 主角操作
 */
public class Player extends Hero {
	public static final int speed = 4;// 每帧走的像素
	private boolean isArrive = false;// 刚走到新格

	public void frameMoveable(){
		// Mid-tile, the step is finished whatever keys are held.
		if(((posx - 8) & 15) != 0 || ((posy - 8) & 15) != 0){
			step();// 走完这一格
		}else{
			action = dir;
			int keyDir = -1;
			// With several keys held, the order of priority is up, right, down, left.
			if(keyIs(GameSystem.KEYS_UP))
				keyDir = 0;
			else if(keyIs(GameSystem.KEYS_RIGHT))
				keyDir = 1;
			else if(keyIs(GameSystem.KEYS_DOWN))
				keyDir = 2;
			else if(keyIs(GameSystem.KEYS_LEFT))
				keyDir = 3;
			if(keyDir != -1){
				dir = keyDir;
				action = dir;
				// The hero turns even when the cell ahead is blocked (0 or below), but only moves
				// into cells above 0.
				if(getCell(dir) > 0){
					step();
				}
			}else if(GameSystem.testKeyDown(GameSystem.KEYS_FIRE)){
				// 对话
				int x = (posx >> 4) + dirx[dir];
				int y = (posy >> 4) + diry[dir];
				for(int i = 0;i < GameSystem.moveables.size();i++){
					if(!(GameSystem.moveables.elementAt(i) instanceof Npc))
						continue;
					Npc npc = (Npc) GameSystem.moveables.elementAt(i);
					if((npc.posx >> 4) == x && (npc.posy >> 4) == y){
						GameSystem.instance.script.start("/npc/n" + npc.ID + ".scr");
						break;
					}
				}
			}else if(GameSystem.testKeyDown(GameSystem.KEYS_SOFT_LEFT)){
				GameSystem.instance.closeWindow(1);// 暂停菜单
			}else if(GameSystem.testKeyDown(GameSystem.KEYS_SOFT_RIGHT)){
				GameSystem.showinfo = true;
				GameSystem.clearKey();// 按住的软键不算跳过提示的"任意键"
			}
		}
		ani.playAction(action, -1);
		// 视口跟随主角
		Map map = GameSystem.map;
		// The viewport is centred and then clamped, with the maximum applied before 0 so that a
		// map smaller than the screen ends at 0. For example, 20 tiles (320 px) on a 176 px screen
		// give a maximum of 144, so posx 300 gives 212, clamped to 144.
		map.viewportX = posx - (GameSystem.instance.screenWidth >> 1);
		map.viewportY = posy - (GameSystem.instance.screenHeight >> 1);
		int maxx = map.mapWidth * 16 - GameSystem.instance.screenWidth;
		int maxy = map.mapHeight * 16 - GameSystem.instance.screenHeight;
		if(map.viewportX > maxx)
			map.viewportX = maxx;
		if(map.viewportY > maxy)
			map.viewportY = maxy;
		if(map.viewportX < 0)
			map.viewportX = 0;
		if(map.viewportY < 0)
			map.viewportY = 0;
	}

	private boolean keyIs(int key){
		return GameSystem.testKeyKeep(key) || GameSystem.testKeyDown(key);
	}

	/**
	 * The cell next to the hero in direction d; 0 (blocked) off the map.
	 */
	private int getCell(int d){
		int x = (posx >> 4) + dirx[d];
		int y = (posy >> 4) + diry[d];
		if(x < 0 || y < 0 || x >= GameSystem.map.mapWidth || y >= GameSystem.map.mapHeight)
			return 0;
		return GameSystem.map.mapData[y][x];
	}

	private void step(){
		action = 4 + dir;
		posx += dirx[dir] * speed;
		posy += diry[dir] * speed;
		// Since 16 is a multiple of 4, a step always lands exactly on the centre.
		if(((posx - 8) & 15) == 0 && ((posy - 8) & 15) == 0)
			isArrive = true;
	}

	public void initPos(int x,int y,int dir){
		super.initPos(x, y, dir);
		// Cleared so that a placement does not fire the event of the cell where the hero lands.
		isArrive = false;
	}

	public void sen(){
		// 走到事件格
		if(isArrive){
			isArrive = false;
			// The cell under the hero decides whether it is an event (2 or more).
			int cell = GameSystem.map.mapData[posy >> 4][posx >> 4];
			if(cell >= 2)
				GameSystem.instance.script.start("/script/e" + cell + ".scr");
		}
	}
}
