/*
 * Runs the game's main loop on its own thread and draws every screen on a MIDP canvas. One switch
 * in run advances the current GameState each tick, and a matching switch in paint draws it; an
 * open message box, choice list or animation takes the input ahead of any state. Key events are
 * folded into bit masks that getKey latches once per tick, and changerGameState clears them so one
 * press never acts in two states. The package, equipment, shop and skill screens share one set of
 * grid fields (goodsList, goodDes, opBoxIndex and the box geometry), and many screens end by
 * setting script.isWait to false. iniGameState must be called first: it sets the static instance
 * and loads the static tables, then starts the loop thread, while subclasses supply drawAll,
 * gameRun, initMusic and getExp.
 */
package unnamed;

import com.game5u.action.ActionGroup;
import com.game5u.rpg.Goods;
import com.game5u.rpg.Hero;
import com.game5u.rpg.Magic;
import com.game5u.rpg.Map;
import com.game5u.rpg.Monster;
import com.game5u.rpg.Npc;
import com.game5u.rpg.Plant;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameSystem extends Canvas implements Runnable {
	/**
	 * Assigned in iniGameState; load and the static helpers reach the running canvas and its
	 * script through it.
	 */
	public static GameSystem instance;// 系统对象
	public static MIDlet midlet;// 主MIDLET
	/**
	 * Incremented once per stepped tick in run, so it counts ticks rather than milliseconds.
	 */
	public static long systemTime = 0;// 系统时间
	public static boolean isDebug = false;// 是否调试
	/**
	 * Every sprite on the current map. sortMoveable keeps it in ascending posy order, GS_PLAY
	 * draws and updates it in that order, and the NPC and monster helpers below search it by
	 * scanning.
	 */
	public static Vector moveables = new Vector();// moveable对象集合
	public boolean isExitGame = false;// 是否退出游戏
	/**
	 * paint clears this at its start and sets it at its end; run only steps a tick while it is
	 * true, so state does not advance halfway through a frame.
	 */
	private boolean isPaintOver = true;// 是否绘制结束
	public int screenWidth = 128;// 窗口宽
	public int screenHeight = 144;// 窗高

	/**
	 * Set to screenWidth - 30 in iniGameState; it is the wrap width for help, info and title text.
	 */
	public int rowStringWidth;// 行字的最大宽

	public static final Font sysFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);// 系统字体
	public static final int linePrePage = 10;																// 每页多少行
	/**
	 * Line pitch for all text: the font height plus two pixels of spacing.
	 */
	public static final int wordHeight = sysFont.getHeight() + 2;						// 字体的高
	public static final int FPS = 20;																				// 每秒多少帧
	/**
	 * Frame budget in milliseconds. run sleeps whatever part of 50 ms the tick did not use, which
	 * gives the 20 frames per second of FPS.
	 */
	public static final int systemDiDa = 50;																// 系统滴答间隔
	// 按键处理
	/****************************************************************************
	 * 按键处理 *
	 ***************************************************************************/
	private static int Key_State = 0;
	/**
	 * Key_State holds the keys held now. Key_DownState and Key_UpState collect presses and
	 * releases from the event thread until getKey copies all three into the Cur_ fields and clears
	 * the two edge masks.
	 */
	private static int Key_DownState = 0;
	private static int Key_UpState = 0;
	/**
	 * The Cur_ copies are what the test methods read, so every handler in one tick sees the same
	 * snapshot.
	 */
	private static int Cur_KeyState = 0;
	private static int Cur_KeyDownState = 0;
	private static int Cur_KeyUpState = 0;
	/**
	 * One bit per logical key. Digits 0 to 9 use bits 1 to 10, so digit d is 1 << (d + 1);
	 * keyExchange and frameSelect both depend on that layout.
	 */
	public static final int KEYS_ANY = 1 << 0;
	public static final int KEYS_0 = 1 << 1;
	public static final int KEYS_1 = 1 << 2;
	public static final int KEYS_2 = 1 << 3;
	public static final int KEYS_3 = 1 << 4;
	public static final int KEYS_4 = 1 << 5;
	public static final int KEYS_5 = 1 << 6;
	public static final int KEYS_6 = 1 << 7;
	public static final int KEYS_7 = 1 << 8;
	public static final int KEYS_8 = 1 << 9;
	public static final int KEYS_9 = 1 << 10;
	public static final int KEYS_UP = 1 << 11;
	public static final int KEYS_DOWN = 1 << 12;
	public static final int KEYS_LEFT = 1 << 13;
	public static final int KEYS_RIGHT = 1 << 14;
	public static final int KEYS_FIRE = 1 << 15;
	public static final int KEYS_STAR = 1 << 16;
	public static final int KEYS_CROSS = 1 << 17;
	public static final int KEYS_SOFT_LEFT = 1 << 18;
	public static final int KEYS_SOFT_RIGHT = 1 << 19;

	/**
	 * Handset family chosen in iniGameState. It selects the direction and soft-key codes in
	 * keyExchange and which corner drawButton gives each label.
	 */
	public static final int Nokia = 0;
	public static final int Moto = 1;
	public static final int SonyE = 2;
	public static int handSetType = SonyE;

	public boolean backSound = true;														// 背景音乐开关
	public boolean effectSound = true;														// 效果音乐开关

	/**
	 * Baseline y for the titles of the settings, help and state screens.
	 */
	public static int ycho = 20;																// 文字竖直基线
	public ActionGroup logoAni;																	// LOGO
	public static Player hero;																	// 主角
	public static Map map;																			// 地图
	public Script script;												// 脚本
	// 游戏状态
	/************************************************************************************
	 * 游戏状态 *
	 ************************************************************************************/
	public static final int GS_LOGO = 0;
	public static final int GS_FACE = 1;
	public static final int GS_MENU = 2;
	public static final int GS_PLAY = 3;
	public static final int GS_PAUSE = 4;
	public static final int GS_SET = 5;
	public static final int GS_HELP = 6;
	public static final int GS_ABOUT = 7;
	public static final int GS_LOAD = 8;
	public static final int GS_HEROSTATE = 9;
	public static final int GS_SHOWINFO = 10;
	public static final int GS_SHOWTITLE = 11;
	public static final int GS_H_PACKAGE = 12;
	public static final int GS_H_EQU = 13;
	public static final int GS_BUY = 14;
	public static final int GS_SELL = 15;
	public static final int GS_H_MAGIC = 16;
	public static final int GS_FIGHT = 17;
	public static final int GS_IMAGE = 18;

	/**
	 * Picks the branch in both run and paint. Values outside the GS_ constants go to gameRun and
	 * drawAll, and values of 100 or more also skip the black clear at the top of paint.
	 */
	public int GameState;																				// 游戏状态

	/**
	 * Progress from 0 to 10, set step by step in load; paintLoad draws 10 pixels per step.
	 */
	public int loadCount = 0;																		// 加载进度
	public boolean isLoadOK = false;														// 是否加载完成
	public String errorInfo;																		// 调试信息
	/**
	 * Builds the info box from the default 128 by 144 screen: x = (128 - 128) >> 1 = 0, y = 10,
	 * width 128 and height 144 - 20 = 124. inforect is static, so the last canvas constructed sets
	 * it for all.
	 */
	public GameSystem(){
		// 提示信息框的位置与大小
		inforect = new int[4];
		inforect[0] = (screenWidth - 128) >> 1;
		inforect[1] = 10;
		inforect[2] = 128;
		inforect[3] = screenHeight - 20;
		isLoadOK = false;
		GameState = GS_LOGO;
		loadCount = 0;
	}

	/******************************************************************
	 * 初始化游戏系统 *
	 *****************************************************************/
	public final void iniGameState(int state,MIDlet app, int type){
		// The initial loadValue is copied before anything can replace it. changeMap swaps in a new
		// array, and load copies this backup back for a new game, so every new game starts from
		// the initial map and position.
		backLoadValue = new int[loadValue.length];												// 设置加载初值
		System.arraycopy(loadValue, 0, backLoadValue, 0, loadValue.length);
		midlet = app;
		handSetType = type;
		rowStringWidth = screenWidth - 30;
		// The sound switches are read from storage before any state can test backSound.
		restoreSound();																					// 恢复开关设置
		angleImage = Tool.getImage("/other/angle");
		GameState = state;
		// instance is assigned here, and the loop thread is started last, after the tables, the
		// Script and the first state are all in place.
		instance = this;
		Goods.initGoods();
		Monster.initMonster();
		Npc.initNPC();
		Task.initTask();
		Magic.init();
		script = new Script(this);
		// GS_FACE skips the logo; any other value plays the logo animation, which forces GameState
		// to GS_LOGO.
		if(state == GS_FACE){
			initFace();
		}else{
			InitLogoClass();
		}
		new Thread(this).start();
	}

	private void InitLogoClass(){
		logoAni = new ActionGroup("/logo.bin");
		GameState = GS_LOGO;
	}

	public void initFace(){
		GameState = GS_FACE;
	}

	/**
	 * Leaves the logo for the face screen and drops the logo's images from the shared ActionGroup
	 * cache, keyed by file name, before a collection.
	 */
	private void exitLogo(){
		initFace();
		ActionGroup.imageTable.remove(logoAni.fileName);
		System.gc();
	}

	/**************************************************************************
	 * 绘制按钮 *
	 *************************************************************************/
	public final void drawButton(Graphics g,Object left,Object right){
		// left and right may each be a String, an Image or null, and null draws nothing. On Moto
		// handsets the left item goes to the right corner and the right item to the left corner.
		// On the others, left sits at x = 9 and right ends 9 pixels from the right edge. Strings
		// sit one wordHeight above the bottom, and images sit flush with it.
		g.setClip(0, 0, screenWidth, screenHeight);
		if(handSetType == Moto){
			if(left != null){
				if(left instanceof String){
					String lefts = left.toString();
					int width = sysFont.stringWidth(lefts);
					g.drawString(lefts, screenWidth - 9 - width, screenHeight
							- wordHeight, Graphics.TOP | Graphics.LEFT);
				}else if(left instanceof Image){
					Image image = (Image) left;
					g.drawImage(image, screenWidth - 9 - image.getWidth(),
							screenHeight - image.getHeight(), Graphics.TOP
									| Graphics.LEFT);
				}
			}
			if(right != null){
				if(right instanceof String){
					String rights = right.toString();
					g.drawString(rights, 9, screenHeight - wordHeight,
							Graphics.TOP | Graphics.LEFT);
				}else if(right instanceof Image){
					Image image = (Image) right;
					g.drawImage(image, 9, screenHeight - image.getHeight(),
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}else{
			if(right != null){
				if(right instanceof String){
					String rights = right.toString();
					int width = sysFont.stringWidth(rights);
					g.drawString(rights, screenWidth - 9 - width, screenHeight
							- wordHeight, Graphics.TOP | Graphics.LEFT);
				}else if(right instanceof Image){
					Image image = (Image) right;
					g.drawImage(image, screenWidth - 9 - image.getWidth(),
							screenHeight - image.getHeight(), Graphics.TOP
									| Graphics.LEFT);
				}
			}
			if(left != null){
				if(left instanceof String){
					String lefts = left.toString();
					g.drawString(lefts, 9, screenHeight - wordHeight,
							Graphics.TOP | Graphics.LEFT);
				}else if(left instanceof Image){
					Image image = (Image) left;
					g.drawImage(image, 9, screenHeight - image.getHeight(),
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/*****************************************************************
	 * 绘制加载进度 *
	 *****************************************************************/
	public void paintLoad(Graphics g){
		// The bar is drawn only while isLoadOK is false. The frame is 101 by 4 at the screen
		// centre and the fill is loadCount * 10 wide, so loadCount 10 fills 100 pixels inside it.
		g.setGrayScale(255);
		if(isLoadOK == false){
			g.drawRect((screenWidth - 102) >> 1, (screenHeight - 10) >> 1, 101, 4);
			g.setColor(0, 0, 255);
			g.fillRect(((screenWidth - 102) >> 1) + 1,
					((screenHeight - 10) >> 1) + 1, loadCount * 10, 2);
			g.setColor(0x00ffffff);
		}
	}

	/*******************************************************************
	 * 检查是否加载完成 *
	 ******************************************************************/
	private final void frameLoad(){
		// Once isLoadOK is set, loading hands over to play. The flag is reset for the next load,
		// openWindow starts the opening bars and the map's init script is started.
		if(isLoadOK == true){
			isLoadOK = false;
			changerGameState(GS_PLAY);
			loadCount = 0;
			openWindow();
			script.start("/script/mapinit.scr");
		}
	}

	/****************************************************************
	 * 按键事件 *
	 ****************************************************************/
	public final void keyPressed(int keyCode){
		// Runs on the event thread. The press goes into both the edge mask and the held mask, and
		// testKeyDown sees it for one tick after the next getKey.
		int key_s = keyExchange(keyCode);
		Key_DownState |= key_s;
		Key_State |= key_s;
		if(keyCode == 2){
			System.gc();
		}
	}

	public final void keyReleased(int keyCode){
		int i = keyExchange(keyCode);
		Key_UpState |= i;
		// Clearing the held bit and setting the release bit together lets testKeyKeep stop and
		// testKeyUp fire on the same tick.
		Key_State &= (~i);
	}

	/**
	 * Each test takes a mask, so several KEYS_ bits ORed together test for any of them.
	 */
	public static final boolean testKeyDown(int key){
		if((Cur_KeyDownState & (key)) != 0)
			return true;
		return false;
	}

	public static final boolean testKeyUp(int key){
		if((Cur_KeyUpState & (key)) != 0)
			return true;
		return false;
	}

	public static final boolean testKeyKeep(int key){
		if((Cur_KeyState & (key)) != 0)
			return true;
		return false;
	}

	/**
	 * Reads the live held mask rather than the snapshot. A key pressed and released before the
	 * check is therefore not reported here.
	 */
	public static final boolean isPressAnyKey(){
		if(Key_State != 0)
			return true;
		return false;
	}

	/**
	 * Called once per tick in run before any handler. Clearing the edge masks means a press reads
	 * as down on one tick only, while a held key keeps showing in Cur_KeyState.
	 */
	private static final void getKey(){
		Cur_KeyDownState = Key_DownState;
		Cur_KeyUpState = Key_UpState;
		Cur_KeyState = Key_State;
		Key_DownState = 0;
		Key_UpState = 0;
	}

	/**
	 * Every state change goes through here, so the key that caused it is cleared and cannot also
	 * act in the new state.
	 */
	public final void changerGameState(int state){
		GameState = state;
		clearKey();
	}

	public static final void clearKey(){
		Key_State = 0;
		Key_DownState = 0;
		Key_UpState = 0;
		Cur_KeyState = 0;
		Cur_KeyDownState = 0;
		Cur_KeyUpState = 0;
	}

	/**
	 * Negative codes are made positive first, so -5 and 5 map alike. Pound, star and 5 are checked
	 * before the digit range, so 5 becomes KEYS_FIRE. Other digits map by code - 47; for example
	 * KEY_NUM3 = 51 gives 1 << 4 = KEYS_3. Remaining codes go through the handset table, and an
	 * unmatched code gives 0, which changes no mask.
	 */
	private static final int keyExchange(int keyCode){
		int key;
		keyCode = (keyCode >= 0) ? keyCode : -keyCode;
		key = 0;
		if(keyCode == KEY_POUND)
			key = KEYS_CROSS;
		else if(keyCode == KEY_STAR)
			key = KEYS_STAR;
		else if(keyCode == KEY_NUM5)
			key = KEYS_FIRE;
		else if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			key = 1 << (keyCode - 47);
		else{
			// Direction and soft-key codes depend on the handset family; Nokia and SonyE share one
			// table.
			switch(handSetType){
				case Moto:
					if(keyCode == 20)
						key = KEYS_FIRE;
					else if(keyCode == 22)
						key = KEYS_SOFT_LEFT;
					else if(keyCode == 21)
						key = KEYS_SOFT_RIGHT;
					else if(keyCode == 1)
						key = KEYS_UP;
					else if(keyCode == 6)
						key = KEYS_DOWN;
					else if(keyCode == 2)
						key = KEYS_LEFT;
					else if(keyCode == 5)
						key = KEYS_RIGHT;
					break;
				case Nokia:
				case SonyE:
					if(keyCode == 5)
						key = KEYS_FIRE;
					else if(keyCode == 6)
						key = KEYS_SOFT_LEFT;
					else if(keyCode == 7)
						key = KEYS_SOFT_RIGHT;
					else if(keyCode == 1)
						key = KEYS_UP;
					else if(keyCode == 2)
						key = KEYS_DOWN;
					else if(keyCode == 3)
						key = KEYS_LEFT;
					else if(keyCode == 4)
						key = KEYS_RIGHT;
					break;
				default:
					break;
			}
		}
		return key;
	}

	/**********************************************************************
	 * 菜单 *
	 **********************************************************************/
	public boolean fromGame;
	public int menuSelect;
	/**
	 * GameState at the moment the menu opened; Continue uses it to go back to a fight.
	 */
	public int menuState;
	public String menuString[];
	private int menuPainty;														// 开始绘制的y坐标
	public boolean isPaintEnd = false;
	/***********************************************************************
	 * 显示菜单 *
	 **********************************************************************/
	public final void showMenu(boolean isInGame){
		// Starts on the second entry when opened from a running game and on the first otherwise,
		// and stops the music while the menu is up.
		menuState = GameState;
		fromGame = isInGame;
		isPaintEnd = false;
		menuSelect = (fromGame) ? 1 : 0;
		initMenu();
		GameState = GS_MENU;
		MusicPlayer.stopMusic();
	}

	/*********************************************************************
	 * 菜单初始化 *
	 *********************************************************************/
	public void initMenu(){
		menuString = new String[6];
		menuString[0] = "开始";
		menuString[1] = "继续";
		menuString[2] = "载入";
		menuString[3] = "设置";
		menuString[4] = "帮助";
		menuString[5] = "退出";
		// Centres the six entries vertically. With wordHeight 14, for example, this gives (144 -
		// 84) >> 1 = 30, the first entry's baseline. paintPause reuses this value, so initMenu
		// must have run before the pause menu is drawn.
		menuPainty = (screenHeight - (wordHeight * menuString.length)) >> 1;
	}

	/***********************************************************************
	 * 刷屏 *
	 **********************************************************************/
	public final void brushScreen(int color,Graphics g){
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/********************************************************************
	 * 绘制菜单 *
	 *******************************************************************/
	public void paintMenu(Graphics g){
		// Draws all entries in white, then redraws the selected one in blue over it.
		brushScreen(0, g);
		g.setColor(0x00ffffff);
		for(int i = 0;i < menuString.length;i++){
			g.drawString(menuString[i], screenWidth >> 1, menuPainty + wordHeight
					* i, Graphics.HCENTER | Graphics.BASELINE);
		}
		g.setColor(0x000000ff);
		g.drawString(menuString[menuSelect], screenWidth >> 1, menuPainty
				+ wordHeight * menuSelect, Graphics.HCENTER | Graphics.BASELINE);
	}

	/*****************************************************************
	 * 更新菜单 *
	 *****************************************************************/
	private final void frameMenu(){
		// Up/left and down/right both wrap around the list.
		if(testKeyDown(KEYS_DOWN) || testKeyDown(KEYS_RIGHT)){
			menuSelect++;
			if(menuSelect == menuString.length)
				menuSelect = 0;
			isPaintEnd = false;
		}else if(testKeyDown(KEYS_UP) || testKeyDown(KEYS_LEFT)){
			menuSelect--;
			if(menuSelect < 0)
				menuSelect = menuString.length - 1;
			isPaintEnd = false;
		}else if(testKeyDown(KEYS_FIRE)){
			switch(menuSelect){
				// Start, Continue without a running game and Load each start a LoadThread.
				// newGameing blocks a second thread until load clears it at its end.
				case 0:
					if(newGameing == false){
						releaseMenu();
						newGameing = true;
						isNewGame = true;
						isLoadmap = false;
						changerGameState(GS_LOAD);
						new LoadThread(this).start();
					}
					break;
				case 1:
					releaseMenu();
					// From a running game, Continue returns to the fight it was opened from or
					// reopens the map window. Otherwise it restores the saved game in the same way
					// as Load.
					if(fromGame){
						if(menuState == GS_FIGHT)
							GameState = menuState;
						else{
							openWindow();
						}
					}else{
						if(newGameing == false){
							newGameing = true;
							isNewGame = false;
							isLoadmap = false;
							changerGameState(GS_LOAD);
							new LoadThread(this).start();
						}
					}
					break;
				case 2:
					if(newGameing == false){
						releaseMenu();
						newGameing = true;
						isNewGame = false;
						isLoadmap = false;
						changerGameState(GS_LOAD);
						new LoadThread(this).start();
					}
					break;
				case 3:
					soundTemp = backSound;
					effecttemp = effectSound;
					changerGameState(GS_SET);
					break;
				case 4:
					// help.bin holds one modified-UTF-8 string, which showHelp wraps and pages. A
					// read error leaves the menu as it is.
					DataInputStream dis = new DataInputStream(
							this.getClass().getResourceAsStream("/help.bin"));
					try{
						String s = dis.readUTF();
						showHelp(s, GS_MENU, "帮助");
					}catch(IOException exception){
					}finally{
						try{
							dis.close();
						}catch(IOException exception){
						}
					}
					break;
				case 5:
					// The run loop finishes this tick, leaves its while loop and calls
					// notifyDestroyed.
					isExitGame = true;
			}
		}
	}

	/**
	 * 对话
	 */
	public int dialogIndex = 0;
	/**
	 * Wrapped dialog lines; dialogIndex is the first of the two lines on show.
	 */
	public String dialogContext[];
	public boolean isShowDialog;
	public Image headImage;
	public int diasx = 33;
	public int diasy;
	public boolean diaEnd = false;
	/*************************************************************************
	 * 对话 *
	 ************************************************************************/
	public final void startDialog(String info,boolean isEnd){
		// Wraps the text to screenWidth - 50 and puts the box 45 pixels above the bottom. The head
		// image comes from the speaker name before the full-width colon in the first line, and a
		// default name is used when there is no colon.
		dialogIndex = 0;
		dialogContext = Tool.cutString(sysFont, info, screenWidth - 50);
		diasy = screenHeight - 45;

		int index = dialogContext[0].indexOf("：");
		if(index == -1)
			index = dialogContext[0].indexOf("：");
		String name;
		if(index == -1)
			name = "主角";
		else
			name = dialogContext[0].substring(0, index);
		headImage = Npc.getHeadImage(name);
		isShowDialog = true;

		// Scrolls the map so that the hero's y lies screenHeight - map.seeLong below the viewport
		// top.
		map.viewportY = hero.posy - (screenHeight - map.seeLong);
		// isEnd decides whether the box closes after the last page; see frameDialog.
		diaEnd = isEnd;
	}

	/**
	 * 绘制对话
	 * 
	 * @param g
	 */
	public final void drawDialog(Graphics g){
		// Shows two lines from dialogIndex, starting at x = 40 to leave room for the head. A head
		// up to 40 pixels wide sits inside the box, and a wider one stands on top of it.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setGrayScale(0);
		drawRect(g, 0, diasy, screenWidth, screenHeight - diasy);
		g.setColor(0x000fffff);
		g.setClip(0, 0, screenWidth, screenHeight);
		// With dialogContext null, as after paging through with isEnd false, only the empty box is
		// drawn.
		if(dialogContext != null){
			for(int i = dialogIndex,j = 0;i < dialogIndex + 2
					&& i < dialogContext.length;i++, j++){
				g.drawString(dialogContext[dialogIndex + j], 40, diasy + 4 + j
						* wordHeight, Graphics.TOP | Graphics.LEFT);
			}
			if(headImage != null)
				if(headImage.getWidth() <= 40)
					g.drawImage(headImage, 0, diasy, Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(headImage, 0, diasy - headImage.getHeight(),
							Graphics.TOP | Graphics.LEFT);
		}
	}

	private final void frameDialog(){
		// Any direction key or fire turns the page by two lines. On the last page with isEnd
		// false, isShowDialog stays true with no text, so the empty box remains until the next
		// startDialog or endDialog.
		if(testKeyDown(KEYS_DOWN) || testKeyDown(KEYS_RIGHT)
				|| testKeyDown(KEYS_UP) || testKeyDown(KEYS_LEFT)
				|| testKeyDown(KEYS_FIRE)){
			if((dialogIndex + 2) < dialogContext.length){
				dialogIndex += 2;
			}else{
				isShowDialog = !diaEnd;
				dialogContext = null;
				headImage = null;
				System.gc();
				script.isWait = false;

			}
		}
	}

	/**
	 * Closes the box at once, whatever page it had reached.
	 */
	public final void endDialog(){
		isShowDialog = false;
		script.isWait = false;
		System.gc();
	}

	/**************************************************************************************
	 * 显示帮助 *
	 **************************************************************************************/
	public int returnState;
	public String helpTitle;
	public String helpContext[];

	public final void showHelp(String message,int returnTo,String title){
		// Wraps the text to rowStringWidth, then continues in the array form below.
		helpContext = Tool.cutString(sysFont, message, rowStringWidth);
		showHelp(helpContext, returnTo, title);
	}

	public final void showHelp(String context[],int returnTo,String title){
		returnState = returnTo;
		helpTitle = title;
		helpContext = context;
		// Seven lines per page, and pageTotal is the last page index. For 15 lines, (15 - 1) / 7 =
		// 2, so there are three pages, labelled 1/3 to 3/3.
		pageTotal = (helpContext.length - 1) / 7;
		helpPageIndex = 0;
		changerGameState(GS_HELP);
	}

	// 设置
	private boolean isNewGame;
	public int pauseSelect;
	/**
	 * True from the moment the menu starts a LoadThread until load finishes.
	 */
	private boolean newGameing = false;
	/**
	 * Working copies edited on the settings screen; they reach the live switches only on confirm.
	 */
	private boolean soundTemp;
	private boolean effecttemp;
	private boolean isOpreateBackSound;

	/**
	 * Only the background-music switch is shown and toggled; the effect switch is written back
	 * unchanged.
	 */
	public void paintSet(Graphics g){
		brushScreen(0, g);
		drawRect(g, 0, 0, screenWidth, screenHeight);
		g.setColor(0x00ffffff);
		g.drawString("设置", screenWidth >> 1, ycho, Graphics.HCENTER
				| Graphics.BASELINE);
		g.setColor(0x000fffff);
		g
				.drawString("背景音乐:" + ((soundTemp) ? "开" : "关"), screenWidth >> 1,
						(screenHeight >> 1) - 10, Graphics.HCENTER
								| Graphics.TOP);
		g.setColor(0x00ffffff);
		drawButton(g, "确定", "返回");
	}

	private final void frameSet(){
		// Left or right flips only the working copy.
		if(testKeyDown(KEYS_LEFT) || testKeyDown(KEYS_RIGHT)){
			soundTemp = !soundTemp;
		}else if(testKeyDown(KEYS_FIRE) || testKeyDown(KEYS_SOFT_LEFT)){
			// Confirm copies the working values into the live switches and stores them, while the
			// right soft key leaves them as they were.
			backSound = soundTemp;
			effectSound = effecttemp;
			saveSound();
			changerGameState(GS_MENU);
		}else if(testKeyDown(KEYS_SOFT_RIGHT)){
			changerGameState(GS_MENU);
		}
	}

	private final void restoreSound(){
		// The stored record is two bytes, with 1 meaning on. Missing data, or data shorter than
		// two bytes, turns both switches on.
		byte data[] = Tool.rwDOC(true, null, "sound");
		if(data == null || data.length <= 1){
			backSound = true;
			effectSound = true;
		}else{
			backSound = (data[0] == 1);
			effectSound = (data[1] == 1);
		}
	}

	private final void saveSound(){
		// Writes the same two-byte layout that restoreSound reads.
		byte data[] = { (byte) (backSound ? 1 : 0),
				(byte) (effectSound ? 1 : 0) };
		Tool.rwDOC(false, data, "sound");
	}

	/**
	 * Placeholder face text for a subclass that does not override it.
	 */
	public void drawFace(Graphics g){
		g.setColor(0x00ffffff);
		g.drawString("封面", screenWidth >> 1, screenHeight >> 1,
				Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("在MainCanvas中重写", screenWidth >> 1, (screenHeight >> 1)
				+ wordHeight, Graphics.HCENTER | Graphics.BASELINE);
		g
				.drawString("drawFace(Graphics g)方法", screenWidth >> 1,
						(screenHeight >> 1) + wordHeight * 2,
						Graphics.HCENTER | Graphics.BASELINE);
	}

	/**
	 * 分级绘制
	 */
	public static int paintindex = 0;
	/**
	 * paintindex is a static loop index shared by the draw and update loops over moveables.
	 * changerImage, clImage and count drive the masked view drawn when script.b[12] is 1.
	 */
	public boolean changerImage;
	public Image clImage;
	public int count;

	// 提示信息
	static String[] info = Tool.cutString(sysFont,
			"随时按右软键调出此菜单，即可随时获得各种主要物品。在这里你可以迅速恢复体力，可以迅速加血以继续战斗，甚至可以获得提升装备属性的材料，每次只需一元即可轻松获得，快看看吧！",
			118);
	static String anykey = "任意键跳过";
	static int anykey_len = sysFont.stringWidth(anykey);
	/**
	 * While true, GS_PLAY shows the info lines (wrapped once to 118 pixels) scrolling in the
	 * inforect box instead of the normal overlays.
	 */
	static boolean showinfo = false;
	static int[] inforect;
	/**
	 * Scroll offset in pixels; run raises it by one per tick.
	 */
	static int infoheight = 0;

	public final synchronized void paint(Graphics g){
		// isPaintOver stays false for the whole draw, so run waits before stepping the next tick.
		// A state's drawing error is caught inside, so the flag is still set at the end.
		isPaintOver = false;
		g.setFont(sysFont);
		// States numbered 100 and above are drawn by drawAll over the previous picture, without
		// this black clear.
		if(GameState < 100)
			brushScreen(0, g);
		try{
			switch(GameState){
				case GS_LOGO:
					logoAni.paintAction(0, g, screenWidth >> 1, screenHeight >> 1);
					break;
				case GS_FACE:
					drawFace(g);
					break;
				case GS_MENU:
					paintMenu(g);
					break;
				case GS_FIGHT:
					if(fight != null)
						fight.paintFight(g);
					break;
				case GS_HELP:
					paintHelp(g);
					break;
				case GS_SET:
					paintSet(g);
					break;
				case GS_PAUSE:
					paintPause(g);
					// While saving, a centred 80 by 20 box shows progress over the pause menu.
					// save repaints before writing, so the in-progress text is on screen during
					// the write.
					if(saving){
						int wx = (screenWidth - 80) >> 1;
						int wy = (screenHeight - 20) >> 1;
						g.setClip(wx, wy, 80, 20);
						g.setColor(0);
						g.fillRect(wx, wy, 80, 20);
						g.setColor(0x00ffffff);
						g.drawRect(wx, wy, 80 - 1, 20 - 1);
						if(iSaveOk){
							g.drawString("保存成功", screenWidth >> 1,
									(screenHeight >> 1) + 5, Graphics.HCENTER
											| Graphics.BASELINE);
						}else{
							g.drawString("正在保存", screenWidth >> 1,
									(screenHeight >> 1) + 5, Graphics.HCENTER
											| Graphics.BASELINE);
						}
					}
					break;
				case GS_PLAY:
					// With script.b[11] at 0 the map layers and sprites are drawn. Otherwise only
					// the window, dialog and button parts below go over the black clear.
					if(script.b[11] == 0){
						map.drawBasicLayer(g);
						map.drawBasicLayer1(g, 1);
						// Sprites are drawn in moveables order, which sortMoveable keeps by
						// ascending posy, so a sprite lower on the screen covers one above it.
						for(paintindex = 0;paintindex < moveables.size();paintindex++){
							Moveable me = (Moveable) moveables
									.elementAt(paintindex);
							me.drawMoveable(g);
							me = null;
						}

						if(script.b[12] == 1){
							if(clImage != null){
								// A 135 by 135 window is placed with its left edge 60 pixels left
								// of the hero and its top 81 pixels above, in screen coordinates.
								// The four rectangles black out everything outside it.
								int curx = (hero.posx - 60) - map.viewportX;
								int cury = (hero.posy - 81) - map.viewportY;
								g.setGrayScale(0);
								g.setClip(0, 0, screenWidth, screenHeight);
								g.fillRect(0, 0, screenWidth, cury);
								g.fillRect(0, 0, curx, screenHeight);
								g.fillRect(curx + 135, 0, screenWidth - (curx + 135),
										screenHeight);
								g.fillRect(0, cury + 135, screenWidth, screenHeight
										- (cury + 135));
								g.setClip(curx, cury, 135, 135);
								// The clip shows one 135-pixel-wide part of clImage: offset 0
								// shows the first part and offset -135 the next. count switches
								// between them every third frame (0, 1, 2, then switch).
								if(changerImage)
									g.drawImage(clImage, curx, cury, Graphics.TOP
											| Graphics.LEFT);
								else
									g.drawImage(clImage, curx - 135, cury,
											Graphics.TOP | Graphics.LEFT);
								if(count++ >= 2){
									changerImage = !changerImage;
									count = 0;
								}
							}else{
								// The image is loaded on the first frame it is needed and drawn
								// from the next frame on.
								clImage = Tool.getImage("/cl.png");
							}
						}
					}
					// In normal play, only the window bars are drawn while the window is opening
					// or closing. Once it has finished, the map name shows for its five seconds,
					// with the dialog box on top.
					if(showinfo == false){
						if(isWindowFinised == false){
							drawWindow(g);
						}else{
							if(showMapNameTime != -1)
								Tool.drawString(g, map.mapName, screenWidth >> 1,
										screenHeight >> 1, Graphics.HCENTER
												| Graphics.BASELINE);
							if(isShowDialog)
								drawDialog(g);
						}
						// The right-side label appears only when no dialog is up and the window is
						// fully open.
						if(isShowDialog == false && isWindowFinised){
							g.setColor(0x000000ff);
							drawButton(g, null, "获得道具");
						}
					}else{
						// The box at inforect has a 20-pixel footer for the skip hint, and the
						// second clip keeps the scrolling text above that footer. Text starts 22 +
						// infoheight pixels above the box bottom, so it rises one pixel per tick
						// as infoheight grows.
						g.setClip(inforect[0], inforect[1], inforect[2] + 1,
								inforect[3]);
						g.setColor(0);
						g.drawRect(inforect[0], inforect[1], inforect[2],
								inforect[3]);
						g.fillRect(inforect[0], inforect[1] + inforect[3] - 20,
								inforect[2], 20);
						g.setColor(0x00ffffff);
						g
								.drawString(anykey, (screenWidth - anykey_len) >> 1,
										inforect[1] + inforect[3] - 17, 0);
						g.setClip(inforect[0] + 1, inforect[1] + 1, inforect[2],
								inforect[3] - 22);
						g.setColor(0x00ffffff);
						int starty = inforect[1] + inforect[3] - 22 - infoheight;
						for(int i = 0;i < info.length;i++){
							g.drawString(info[i], inforect[0] + 5, starty, 0);
							starty += sysFont.getHeight();
							// Stops once a line starts below the box bottom, because every later
							// line would lie further down.
							if(starty > inforect[1] + inforect[3])
								break;
						}
					}
					break;
				case GS_LOAD:
					paintLoad(g);
					break;
				case GS_HEROSTATE:
					paintHeroState(g);
					break;
				case GS_SHOWINFO:
					paintShowInfo(g);
					break;
				case GS_SHOWTITLE:
					paintTitles(g);
					break;
				case GS_H_PACKAGE:
				case GS_H_EQU:
				case GS_BUY:
				case GS_SELL:
					paintPackage(g);
					break;
				case GS_H_MAGIC:
					paintMagicList(g);
					break;
				case GS_IMAGE:
					paintImageInfo(g);
					break;
				// Unlisted states are drawn by the subclass.
				default:
					drawAll(g);
					break;
			}
		}catch(Exception e){
			// A drawing error is kept as text. When isDebug is on, it is printed at the top-left
			// on every frame.
			errorInfo = "draw:" + GameState + e.toString();
			e.printStackTrace();
		}
		if(isDebug && errorInfo != null){
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setGrayScale(0xff);
			g.drawString(errorInfo, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// Overlays are drawn after the state in this order, so an animation covers a choice list,
		// which in turn covers a message box.
		if(isShowMessageBox)
			drawMessageBox(g);
		if(isShowSelect)
			drawSelect(g);
		if(isShowPlayAni)
			drawPlayAni(g);
		isPaintOver = true;

	}

	public int addGoodIndex;								// 下一个增加商品的坐标
	public int opBoxIndex = 0;											// 操作盒子的索引
	public int packageState;
	public int rectPosy = 20;
	public int rectPosx;
	/**
	 * One int per grid slot: the goods index in the high 16 bits and the count in the low 16. For
	 * example, goods 3 with 7 items is (3 << 16) | 7. A count of 0 marks an empty slot. The skill
	 * list reuses the array with plain skill indexes and -1 for an empty slot.
	 */
	public int goodsList[];
	public String goodDes[][];
	public int attList[];
	/**
	 * Indexes into hero.goodsOnBody for the five equipment slots shown on the equipment screen.
	 */
	public int bodyList[] = { 0, 6, 2, 3, 5 };
	/**
	 * x and y pairs for those five slots, relative to the figure image. Slot i uses bodyx[2i] and
	 * bodyx[2i + 1]; for example, slot 2 is at (40, 2).
	 */
	public int bodyx[] = { 21, 4, 40, 8, 20, 23, 9, 43, 39, 80 };
	public boolean isOpBody;
	public int opBodyIndex;
	public String bodyDes[][];
	private String pauseMenuString[] = { 
			"状态", 
			"装备", 
			"技能", 
			"背包", 
			"任务",
			"存档" };

	/**
	 * Creates the fight and switches to GS_FIGHT. Music stops here, and endFight restarts it when
	 * returning to the map.
	 */
	public final void startFight(int fightId,int startState){
		fight = new Fight(fightId, startState);
		changerGameState(GS_FIGHT);
		MusicPlayer.stopMusic();
	}

	public void getPackageImage(){
		rectImage = Tool.getImage("/other/rect.png");
		selectRectImage = Tool.getImage("/other/selectrect.png");
	}

	/**
	 * Sets up the equipment screen: the figure image above a one-row box, the detail area to the
	 * right of the figure, and a grid of type-2 goods with one item per slot. The right soft key
	 * returns to GS_PAUSE.
	 */
	public void startEqu(){
		changerGameState(GS_H_EQU);
		peopleImage = Tool.getImage("/other/people");
		boxx = (screenWidth - 121) >> 1;
		// Box height is boxLine rows of 18-pixel cells with 4-pixel gaps plus 15 pixels of border,
		// so one row gives 18 + 0 + 15 = 33. The box is placed 21 pixels above the bottom to leave
		// room for the buttons.
		boxH = boxLine * 18 + (boxLine - 1) * 4 + 15;
		boxy = screenHeight - 21 - boxH;
		peoplex = 10;
		peopley = boxy - peopleImage.getHeight() - 3;
		rectPosx = peoplex + peopleImage.getWidth() + 5;
		rectPosy = peopley;
		getPackageImage();
		opBoxCurrenLine = 0;
		maxOperateIndex = hero.getBoxNum();
		goodsList = new int[maxOperateIndex];
		goodDes = new String[maxOperateIndex][];
		addGoodIndex = 0;
		opBoxIndex = 0;
		packageState = GS_PAUSE;

		// Attribute indexes passed with each goods to Goods.getDes; slot 0 stays 0.
		attList = new int[10];// 属性
		attList[1] = 1;
		attList[2] = 2;
		attList[3] = 3;
		attList[4] = 4;
		attList[5] = 5;
		attList[6] = 6;
		attList[7] = 7;
		attList[8] = 8;
		attList[9] = 11;
		for(int i = 0;i < hero.goodsOnBox.length;i++){
			byte num = hero.goodsOnBox[i];
			if(num <= 0)
				continue;
			// addGoodIndex is checked once per goods kind, and addGoods itself drops items that no
			// longer fit in the grid.
			if(addGoodIndex < maxOperateIndex && Goods.goods[i].type == 2){
				for(int j = 0;j < num;j++){
					addGoods(i, 1);
				}
			}
		}
		bodyDes = new String[bodyList.length][];
	}

	public int boxx, boxy;// 包的x
	public int boxLine = 1;// 包的行数
	public int boxH;		// 包的高
	public int opBoxCurrenLine = 0;																	// 操作包包的当前行数
	public int maxOperateIndex;																		// 最多操作的东西数

	/**
	 * Consumables (type 1) are split into stacks of up to 10 per slot; 23 items, for example, give
	 * 10, 10 and 3. Type 2 goods take one slot each, and type 0 goods are not offered.
	 */
	public void startSell(){
		boxx = (screenWidth - 121) >> 1;
		boxH = boxLine * 18 + (boxLine - 1) * 4 + 15;
		boxy = screenHeight - 21 - boxH;
		rectPosx = boxx;
		getPackageImage();
		opBoxCurrenLine = 0;
		maxOperateIndex = hero.getBoxNum();
		goodsList = new int[maxOperateIndex];
		goodDes = new String[maxOperateIndex][];
		addGoodIndex = 0;
		opBoxIndex = 0;
		// packageState records the state before GS_SELL, so the right soft key returns there.
		packageState = GameState;

		attList = new int[11];// 属性
		attList[1] = 1;
		attList[2] = 2;
		attList[3] = 3;
		attList[4] = 4;
		attList[5] = 5;
		attList[6] = 6;
		attList[7] = 7;
		attList[8] = 8;
		attList[9] = 9;
		attList[10] = 11;
		for(int i = 0;i < hero.goodsOnBox.length;i++){
			byte num = hero.goodsOnBox[i];
			if(num <= 0)
				continue;
			if(addGoodIndex < maxOperateIndex){
				if(Goods.goods[i].type == 1){
					int lini = num / 10;
					for(int k = 0;k < lini;k++)
						addGoods(i, 10);
					int lins = num % 10;
					if(lins > 0)
						addGoods(i, lins);
				}else if(Goods.goods[i].type == 2){
					for(int j = 0;j < num;j++){
						addGoods(i, 1);
					}
				}
			}
		}
		changerGameState(GS_SELL);
	}

	/**
	 * type -1 lists every goods whose type is not 0; any other type lists only goods with that
	 * type and subType. Each entry shows a count of 1, the amount bought per confirm.
	 */
	public void startBuy(int type,int subType){
		boxx = (screenWidth - 121) >> 1;
		boxH = boxLine * 18 + (boxLine - 1) * 4 + 15;
		boxy = screenHeight - 21 - boxH;
		rectPosx = boxx;
		getPackageImage();
		opBoxCurrenLine = 0;
		maxOperateIndex = hero.getBoxNum();
		goodsList = new int[maxOperateIndex];
		goodDes = new String[maxOperateIndex][];
		addGoodIndex = 0;
		opBoxIndex = 0;
		packageState = GameState;

		attList = new int[11];// 属性
		attList[1] = 1;
		attList[2] = 2;
		attList[3] = 3;
		attList[4] = 4;
		attList[5] = 5;
		attList[6] = 6;
		attList[7] = 7;
		attList[8] = 8;
		attList[9] = 10;
		attList[10] = 11;
		for(int i = 0;i < Goods.goods.length;i++){
			Goods good = Goods.goods[i];
			if(type == -1 && good.type != 0){ // 全部
				addGoods(i, 1);
			}else if(type == good.type && subType == good.subType){
				addGoods(i, 1);
			}
		}
		changerGameState(GS_BUY);
	}

	/**
	 * Outside a fight, types 0 and 1 stack by ten and other goods take one slot per item. Inside a
	 * fight only consumables are listed, so the use path in frameMessageBox only meets type 1
	 * there.
	 */
	public void startPackage(int returnTo){
		boxx = (screenWidth - 121) >> 1;
		boxH = boxLine * 18 + (boxLine - 1) * 4 + 15;
		boxy = screenHeight - 21 - boxH;
		rectPosx = boxx;
		getPackageImage();
		opBoxCurrenLine = 0;
		maxOperateIndex = hero.getBoxNum();
		goodsList = new int[maxOperateIndex];
		goodDes = new String[maxOperateIndex][];
		addGoodIndex = 0;
		opBoxIndex = 0;
		packageState = returnTo;

		attList = new int[10];// 属性
		attList[1] = 1;
		attList[2] = 2;
		attList[3] = 3;
		attList[4] = 4;
		attList[5] = 5;
		attList[6] = 6;
		attList[7] = 7;
		attList[8] = 8;
		attList[9] = 11;
		for(int i = 0;i < hero.goodsOnBox.length;i++){
			byte num = hero.goodsOnBox[i];
			if(num <= 0)
				continue;

			if(packageState != GS_FIGHT){
				if(Goods.goods[i].type < 2){
					int lini = num / 10;
					for(int k = 0;k < lini;k++)
						addGoods(i, 10);
					int lins = num % 10;
					if(lins > 0)
						addGoods(i, lins);
				}else{
					for(int j = 0;j < num;j++){
						addGoods(i, 1);
					}
				}
			}else{ // 战斗中打开只显消耗品
				if(Goods.goods[i].type == 1){
					int lini = num / 10;
					for(int k = 0;k < lini;k++)
						addGoods(i, 10);
					int lins = num % 10;
					if(lins > 0)
						addGoods(i, lins);
				}
			}
		}
		changerGameState(GS_H_PACKAGE);
	}

	/**
	 * Appends one packed slot and its description. Once the grid is full, further calls do
	 * nothing.
	 */
	public final void addGoods(int index,int num){
		if(addGoodIndex < goodsList.length){
			goodsList[addGoodIndex] = (index << 16) | num;
			goodDes[addGoodIndex] = Goods.getDes(index, attList);
			addGoodIndex++;
		}
	}

	public Image rectImage;
	public Image selectRectImage;
	public Image peopleImage;
	public int peoplex;
	public int peopley;
	/**
	 * Draws the frame and the detail area at rectPosx/rectPosy for the selected slot or body part.
	 * Then it draws the visible row of the grid and, last, the selection frame on top.
	 */
	public void paintPackage(Graphics g){
		drawRect(g, 0, 0, screenWidth, screenHeight);
		drawRect(g, boxx, boxy, 121, boxH);
		g.setColor(0x00ffffff);
		g.drawImage(rectImage, rectPosx, rectPosy, Graphics.TOP
				| Graphics.LEFT);
		int x = 0, y = 0;
		if(isOpBody == false){
			// Grid cells have a 22-pixel pitch, five per row. Index 7 with opBoxCurrenLine 1 gives
			// x = 2 * 22 + boxx + 7 and y = 0 * 22 + boxy + 8.
			y = (opBoxIndex / 5 - opBoxCurrenLine) * 22 + boxy + 8;
			x = (opBoxIndex % 5) * 22 + boxx + 7;
		}else{
			y = peopley + bodyx[(opBodyIndex << 1) + 1];
			x = peoplex + bodyx[(opBodyIndex << 1)];
		}
		if(GameState == GS_H_EQU){
			g.drawImage(peopleImage, peoplex, peopley, Graphics.TOP
					| Graphics.LEFT);
			for(int i = 0;i < bodyList.length;i++){
				byte equi = hero.goodsOnBody[bodyList[i]];
				if(equi == -1)
					continue;
				// Body items are centred in their 18-pixel cell by the +9 offset.
				g.drawImage(Goods.getImage(equi), peoplex + bodyx[i << 1] + 9,
						peopley + bodyx[(i << 1) + 1] + 9, Graphics.VCENTER
								| Graphics.HCENTER);
			}
		}
		if(isOpBody){
			int num = hero.goodsOnBody[bodyList[opBodyIndex]];
			if(num != -1){
				g.drawImage(Goods.getImage(num), rectPosx + 9, rectPosy + 9,
						Graphics.VCENTER | Graphics.HCENTER);
				g.drawString(Goods.goods[num].goodsName, rectPosx + 20,
						rectPosy + (18 - (wordHeight - 2)), Graphics.TOP
								| Graphics.LEFT);
				bodyDes[opBodyIndex] = Goods.getDes(num, attList);
				for(int i = 0;i < bodyDes[opBodyIndex].length;i++){
					g.drawString(bodyDes[opBodyIndex][i], rectPosx, rectPosy
							+ 22 + i * wordHeight, Graphics.TOP
							| Graphics.LEFT);
				}
			}
		}else{
			if((goodsList[opBoxIndex] & 0xffff) != 0){
				g.drawImage(Goods.getImage(goodsList[opBoxIndex] >>> 16),
						rectPosx + 9, rectPosy + 9, Graphics.VCENTER
								| Graphics.HCENTER);
				g.drawString(Goods.goods[goodsList[opBoxIndex] >> 16].goodsName
						+ "(" + (goodsList[opBoxIndex] & 0xffff) + ")", rectPosx
						+ 20, rectPosy + (18 - (wordHeight - 2)), Graphics.TOP
						| Graphics.LEFT);
				goodDes[opBoxIndex] = Goods.getDes(goodsList[opBoxIndex] >> 16,
						attList);
				for(int i = 0;i < goodDes[opBoxIndex].length;i++){
					g.drawString(goodDes[opBoxIndex][i], rectPosx,
							rectPosy + 22 + i * wordHeight, Graphics.TOP
									| Graphics.LEFT);
				}
			}
		}
		// Draws boxLine rows, starting at the row that holds the selection; with boxLine 1, that
		// is row opBoxIndex / 5.
		for(int i = opBoxCurrenLine * 5,j = 0;j < boxLine * 5 && i < maxOperateIndex
				&& i < maxOperateIndex;i++, j++){
			int y1 = (i / 5 - opBoxCurrenLine) * 22 + boxy + 8;
			int x1 = (i % 5) * 22 + boxx + 7;
			g.drawImage(rectImage, x1, y1, Graphics.TOP | Graphics.LEFT);
			if((goodsList[i] & 0xffff) != 0){
				g.drawImage(Goods.getImage(goodsList[i] >>> 16), x1 + 9, y1 + 9,
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		g.drawImage(selectRectImage, x, y, Graphics.TOP | Graphics.LEFT);
		if(GameState == GS_H_EQU){
			g.drawString("0键切换", screenWidth >> 1, screenHeight - 5,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		drawButton(g, "确定", "返回");
	}

	public void framePackage(){
		// The right soft key returns to packageState and frees the grid and the goods image cache.
		// It closes the screen the same way whoever opened it, so script.isWait is cleared too.
		if(testKeyDown(KEYS_SOFT_RIGHT)){
			changerGameState(packageState);
			goodsList = null;
			goodDes = null;
			Goods.imageTable.clear();
			isOpBody = false;
			opBodyIndex = 0;
			script.isWait = false;
			System.gc();
		}else if(testKeyDown(KEYS_UP)){
			if(isOpBody){
				opBodyIndex--;
				if(opBodyIndex < 0)
					opBodyIndex = bodyList.length - 1;
			}else{
				if(opBoxIndex - 5 >= 0)
					opBoxIndex -= 5;
			}
		}else if(testKeyDown(KEYS_DOWN)){
			if(isOpBody){
				opBodyIndex++;
				if(opBodyIndex >= bodyList.length)
					opBodyIndex = 0;
			}else{
				if(opBoxIndex + 5 < maxOperateIndex){
					opBoxIndex += 5;
				}
			}
		}else if(testKeyDown(KEYS_6)){
			// Key 6 jumps to the last slot of the row and key 4 to the first. From slot 7 these
			// give (12 / 5) * 5 - 1 = 9 and (7 / 5) * 5 = 5, and the end is capped at the last
			// slot.
			opBoxIndex = ((opBoxIndex + 5) / 5) * 5 - 1;
			if(opBoxIndex > maxOperateIndex - 1)
				opBoxIndex = maxOperateIndex - 1;
		}else if(testKeyDown(KEYS_4)){
			opBoxIndex = (opBoxIndex / 5) * 5;
		}else if(testKeyDown(KEYS_RIGHT)){
			if(isOpBody){

			}else{
				if(opBoxIndex + 1 < maxOperateIndex){
					opBoxIndex++;
				}
			}
		}else if(testKeyDown(KEYS_LEFT)){
			if(isOpBody){

			}else{
				if(opBoxIndex - 1 >= 0){
					opBoxIndex--;
				}
			}
		}else if(testKeyDown(KEYS_0)){
			// Key 0 switches between grid and body slots only on the equipment screen, but it
			// resets the body index on every screen.
			if(GameState == GS_H_EQU)
				isOpBody = !isOpBody;
			opBodyIndex = 0;
		}else if(testKeyDown(KEYS_SOFT_LEFT) || testKeyDown(KEYS_FIRE)){
			switch(GameState){
				case GS_H_PACKAGE:
					if((goodsList[opBoxIndex] & 0xffff) != 0){

						int type = Goods.goods[goodsList[opBoxIndex] >>> 16].type;
						if(type == 0)
							messageBox("扔掉物品吗?", GameSystem.OKNO);
						else if(type == 1)
							messageBox("使用物品吗?", GameSystem.OKNO);
						else if(type == 2)
							messageBox("扔掉物品吗?", GameSystem.OKNO);
					}
					break;
				case GS_H_EQU:
					if(isOpBody){
						int index = bodyList[opBodyIndex];
						byte goodIndex = hero.goodsOnBody[index];
						if(goodIndex == -1)
							break;

						// goodPos keeps the first empty grid slot, where the item shows after it
						// is taken off.
						goodPos = getGoodPos();
						if(goodPos != -1 && hero.addGoods(goodIndex, 1))
							messageBox("取下装备吗?", GameSystem.OKNO);
						else{
							messageBox("背包已满!", GameSystem.OK);return;
						}

					}else{
						if((goodsList[opBoxIndex] & 0xffff) == 0)
							break;
						int goodIndex = goodsList[opBoxIndex] >> 16;
						// The item's values[20] is the minimum heroCurrValue[0] needed to equip
						// it.
						if(hero.heroCurrValue[0] < Goods.goods[goodIndex].values[20]){
							messageBox("等级不够!", GameSystem.OK);
							break;
						}
						messageBox("装备物品吗?", GameSystem.OKNO);
					}
					break;
				case GS_BUY:
					if((goodsList[opBoxIndex] & 0xffff) != 0){
						int goodIndex = goodsList[opBoxIndex] >> 16;

						// values[19] is the price that frameMessageBox takes from
						// heroCurrValue[17] on purchase.
						if(hero.heroCurrValue[17] < Goods.goods[goodIndex].values[19]){
							messageBox("金钱不够!", GameSystem.OK);
							break;
						}

						if(!hero.addGoods(goodIndex, 1)){
							messageBox("背包已满!", GameSystem.OK);
							break;
						}

						messageBox("购买物品吗?", GameSystem.OKNO);
					}
					break;
				case GS_SELL:
					if((goodsList[opBoxIndex] & 0xffff) != 0){
						messageBox("卖掉物品吗?", GameSystem.OKNO);
					}
					break;
				default:
					break;
			}
		}
		// The visible row follows the selection after every key.
		opBoxCurrenLine = (opBoxIndex / 5);
	}

	private int goodPos;
	/**
	 * Returns the first slot whose count is 0, or -1 when every slot holds something.
	 */
	private int getGoodPos(){
		for(int i = 0;i < goodsList.length;i++){
			if((goodsList[i] & 0xffff) == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Button modes. messageBox also uses the value as its number of text rows, so an OKNO box is
	 * one row taller.
	 */
	public static final int OK = 1;
	public static final int OKNO = 2;
	private String message;
	private int messagew, messageh;
	private boolean isShowMessageBox;
	private int buttonNum;
	private boolean isSelectYes;
	public int selectIndex = 0;

	/**
	 * Height is 15 plus one row per button mode. Width is the text width plus 16, with a 56-pixel
	 * minimum, so 30-pixel text gives 56. Yes starts selected.
	 */
	public void messageBox(String message,int buttonNum){
		this.message = message;
		messageh = 15 + wordHeight * buttonNum;
		this.buttonNum = buttonNum;
		int width = sysFont.stringWidth(message) + 16;
		messagew = width > 56 ? width : 56;
		isSelectYes = true;
		isShowMessageBox = true;
	}

	private void drawMessageBox(Graphics g){
		int mesx = (screenWidth - messagew) >> 1;
		int mesy = (screenHeight - messageh) >> 1;
		drawRect(g, mesx, mesy, messagew, messageh);
		g.setColor(16771590);
		g.drawString(message, screenWidth >> 1, mesy + 8, Graphics.HCENTER
				| Graphics.TOP);
		// An OK box draws no buttons; any confirm key closes it.
		if(buttonNum == OKNO){
			if(isSelectYes){
				g.setColor(0, 0, 255);
				g.drawString("是", (screenWidth >> 1) - 20, mesy + 12 + wordHeight,
						Graphics.HCENTER | Graphics.TOP);
				g.setColor(0x00ffffff);
				g.drawString("否", (screenWidth >> 1) + 20, mesy + 12 + wordHeight,
						Graphics.HCENTER | Graphics.TOP);
			}else{
				g.setColor(0x00ffffff);
				g.drawString("是", (screenWidth >> 1) - 20, mesy + 12 + wordHeight,
						Graphics.HCENTER | Graphics.TOP);
				g.setColor(0, 0, 255);
				g.drawString("否", (screenWidth >> 1) + 20, mesy + 12 + wordHeight,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * 选择
	 */
	private String selectInfo[];
	private int selectInfoheight;
	private int selectInfoStarty;
	private boolean isShowSelect;
	/**********************************************************************************
	 * 显示选择 *
	 **********************************************************************************/
	public final void startSelect(String message){
		// The first wrapped line is the prompt, and each later line is one choice numbered from 1.
		// The highlight starts on choice 1, the text is wrapped to screenHeight - 40, and the box
		// sits at the bottom of the screen.
		selectInfo = Tool.cutString(sysFont, message, screenHeight - 40);
		selectInfoheight = selectInfo.length * wordHeight + 15;
		selectInfoStarty = screenHeight - selectInfoheight;
		isShowSelect = true;
		selectIndex = 1;
	}

	private void drawSelect(Graphics g){
		drawRect(g, 0, selectInfoStarty, screenWidth, selectInfoheight);
		g.setColor(0xffffff);
		g.drawString(selectInfo[0], 20, selectInfoStarty + 8, Graphics.LEFT
				| Graphics.TOP);
		for(int i = 1;i < selectInfo.length;i++){
			if(i != selectIndex)
				g.setColor(0xffffff);
			else
				g.setColor(16771590);
			g.drawString(selectInfo[i], 20, selectInfoStarty + 8 + i
					* wordHeight, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void frameSelect(){
		// Number keys 1 to 9 pick a shown choice directly: i = 1 tests 1 << 2 = KEYS_1, and i = 9
		// tests KEYS_9. Key 5 arrives as KEYS_FIRE, so it confirms the highlighted line instead of
		// picking choice 5.
		for(int i = 1;i < 10;i++)
			if(i < selectInfo.length && testKeyDown(1 << (1 + i))){
				// The chosen number goes into script.b[9], and script.isWait is cleared.
				script.b[9] = i;
				isShowSelect = false;
				script.isWait = false;
				return;
			}
		// Up and down wrap within choices 1 to length - 1, so the highlight never lands on the
		// prompt.
		if(testKeyDown(KEYS_UP)){
			selectIndex--;
			if(selectIndex < 1)
				selectIndex = selectInfo.length - 1;
		}else if(testKeyDown(KEYS_DOWN)){
			selectIndex++;
			if(selectIndex >= selectInfo.length)
				selectIndex = 1;
		}else if(testKeyDown(KEYS_SOFT_LEFT) || testKeyDown(KEYS_FIRE)){
			script.b[9] = selectIndex;
			isShowSelect = false;
			script.isWait = false;
		}
	}

	/**
	 * Left and right both just flip between Yes and No.
	 */
	private void frameMessageBox(){
		if(testKeyDown(KEYS_RIGHT)){
			isSelectYes = !isSelectYes;
		}else if(testKeyDown(KEYS_LEFT)){
			isSelectYes = !isSelectYes;
		}else if(testKeyDown(KEYS_FIRE) || testKeyDown(KEYS_SOFT_LEFT)){
			// An OK box also moves a pending fight along. In GS_FIGHT, a successful escape ends
			// the fight and returns to the map, and otherwise the monsters' turn starts from index
			// 0. Outside GS_FIGHT, when a fight is still set, fight.isNotMagic is raised, which
			// brings up the prompt on the skill list.
			if(buttonNum == OK){
				endMessage();
				if(GameState == GS_FIGHT && fight != null){
					if(fight.isEscape == true){ // 如果逃跑成功则退出此战斗
						isEscape = true;
						endFight(true);
					}else{
						fight.state = 3;
						fight.monsterIndex = 0;
						fight.monsterStartAtt();
					}
				}else if(fight != null)
					fight.isNotMagic = true;
				return;
			}
			// No just closes the box. endMessage runs before the action, so a messageBox call
			// below opens a fresh box.
			if(!isSelectYes){
				endMessage();
			}else{
				endMessage();
				switch(GameState){
					case GS_H_PACKAGE:
						if((goodsList[opBoxIndex] & 0xffff) != 0){
							int type = Goods.goods[goodsList[opBoxIndex] >> 16].type;
							// Using a consumable lowers the hero's stock, never below 0, and the
							// slot's count. Inside a fight the package then closes and the fight
							// takes over.
							if(type == 1){ // 物品
								hero.useGoods(goodsList[opBoxIndex] >> 16, true);
								hero.goodsOnBox[goodsList[opBoxIndex] >> 16]--;
								if(hero.goodsOnBox[goodsList[opBoxIndex] >> 16] < 0)
									hero.goodsOnBox[goodsList[opBoxIndex] >> 16] = 0;
								// Decrementing the packed int lowers only the low 16-bit count
								// while that count is above 0.
								goodsList[opBoxIndex]--;
								if(fight != null && packageState == GS_FIGHT){
									changerGameState(packageState);
									goodsList = null;
									goodDes = null;
									Goods.imageTable.clear();
									isOpBody = false;
									opBodyIndex = 0;
									System.gc();
									fight.useGoods();
								}
								return;
							}else if(type == 2 || type == 0){ // 道具
								hero.goodsOnBox[goodsList[opBoxIndex] >> 16]--;
								if(hero.goodsOnBox[goodsList[opBoxIndex] >> 16] < 0)
									hero.goodsOnBox[goodsList[opBoxIndex] >> 16] = 0;
								goodsList[opBoxIndex]--;
								return;
							}
						}
						break;

					case GS_H_EQU:
						// Taking an item off clears its body slot and reverses its effect through
						// useGoods(..., false). The item is then shown in the empty slot that
						// getGoodPos found.
						if(isOpBody){
							byte good = hero.goodsOnBody[bodyList[opBodyIndex]];
							bodyDes[opBodyIndex] = null;
							hero.goodsOnBody[bodyList[opBodyIndex]] = -1;
							hero.useGoods(good, false);
							hero.goodsOnBox[good]++;
							goodsList[goodPos] = (good << 16) + 1;
						}else{
							// Equipping uses the body slot given by the item's subType. An item
							// already there is taken off first and placed in the grid slot just
							// freed.
							int index = goodsList[opBoxIndex] >> 16;
							int bodyPos = Goods.goods[index].subType;
							goodsList[opBoxIndex] = 0;
							if(hero.goodsOnBody[bodyPos] != -1){
								byte oldGoods = hero.goodsOnBody[bodyPos];
								hero.useGoods(oldGoods, false);
								bodyDes[opBodyIndex] = null;
								goodDes[opBoxIndex] = null;
								goodsList[opBoxIndex] = (oldGoods << 16) + 1;
								hero.goodsOnBox[oldGoods]++;
								hero.useGoods(index, true);
								hero.goodsOnBody[bodyPos] = (byte) index;
								hero.goodsOnBox[index]--;
							}else{
								hero.useGoods(index, true);
								hero.goodsOnBody[bodyPos] = (byte) index;
								hero.goodsOnBox[index]--;
							}
						}
						break;
					case GS_BUY:
						// Buying adds one to the stock and subtracts values[19] from
						// heroCurrValue[17], then shows an OK box.
						int goodIndex = goodsList[opBoxIndex] >> 16;
						short money = Goods.goods[goodIndex].values[19];
						hero.goodsOnBox[goodIndex]++;
						hero.heroCurrValue[17] -= money;
						messageBox("购买成功!", GameSystem.OK);
						break;
					case GS_SELL:
						// Selling removes one from the stock and from the slot, and adds
						// values[18] to heroCurrValue[17].
						int goodId = goodsList[opBoxIndex] >> 16;
						short sellMoney = Goods.goods[goodId].values[18];
						hero.goodsOnBox[goodId]--;
						hero.heroCurrValue[17] += sellMoney;
						goodsList[opBoxIndex] -= 1;
						break;
				}
			}
		}
	}

	public boolean isEscape = false; // 是否逃跑成功
	public String showMessage = null;
	private void endMessage(){ // 结束消息框
		message = null;
		isShowMessageBox = false;
		System.gc();
	}

	/**
	 * Lays out its list from menuPainty, which initMenu sets.
	 */
	public void paintPause(Graphics g){
		brushScreen(0, g);
		g.setColor(0x00ffffff);
		for(int i = 0;i < pauseMenuString.length;i++){
			g.drawString(pauseMenuString[i], screenWidth >> 1, menuPainty + wordHeight
					* i, Graphics.HCENTER | Graphics.BASELINE);
		}
		g.setColor(0x000000ff);
		g.drawString(pauseMenuString[pauseSelect], screenWidth >> 1, menuPainty
				+ wordHeight * pauseSelect, Graphics.HCENTER | Graphics.BASELINE);
		g.setColor(0x00ffffff);
		drawButton(g, "继续", "主菜单");
	}
	public void releasePause(){

	}

	public void framePause(){
		// After a successful save the message stays for 21 ticks (saveCount 0 to 20, about a
		// second at 50 ms), then clears.
		if(iSaveOk){
			if(saveCount++ > 20){
				saveCount = 0;
				saving = false;
				iSaveOk = false;
			}
		}
		if(testKeyDown(KEYS_DOWN)){
			pauseSelect++;
			if(pauseSelect == pauseMenuString.length)
				pauseSelect = 0;
		}else if(testKeyDown(KEYS_UP)){
			pauseSelect--;
			if(pauseSelect < 0)
				pauseSelect = pauseMenuString.length - 1;
		}else if(testKeyDown(KEYS_SOFT_LEFT)){
			releasePause();
			openWindow();
		}else if(testKeyDown(KEYS_SOFT_RIGHT)){
			showMenu(true);
		}else if(testKeyDown(KEYS_FIRE)){
			switch(pauseSelect){
				case 0:
					// needExp is computed before the state screen shows it, from the subclass's
					// getExp for the next value of heroCurrValue[0].
					needExp = getExp(hero.heroCurrValue[0] + 1);
					changerGameState(GS_HEROSTATE);
					break;
				case 1:
					startEqu();
					break;
				case 2:
					startMagic(GS_PAUSE);
					break;
				case 3:
					startPackage(GS_PAUSE);
					break;
				case 4:
					showHelp(Task.getTaskList(), GS_PAUSE, "任务列表");
					break;
				case 5:
					// Pressing fire on this entry while the success message is up only dismisses
					// the message.
					if(iSaveOk){
						saving = false;
						iSaveOk = false;
						saveCount = 0;
						return;
					}
					if(!saving){
						// With bits 4 to 7 all set on MainCanvas.instance, saving goes ahead
						// directly. Otherwise it saves only while heroCurrValue[18] is 23 or less.
						// Above that it calls MainCanvas.instance.initPatch and sets state 150,
						// which this class leaves to gameRun and drawAll.
						if(MainCanvas.instance.checkBitValue(4)
								&& MainCanvas.instance.checkBitValue(5)
								&& MainCanvas.instance.checkBitValue(6)
								&& MainCanvas.instance.checkBitValue(7)){
							save();
						}else{
							if(hero.heroCurrValue[18] > 23){
								String[] temp = {"只需一元便可保存此次记录","只需4元便可无限存盘"};
								MainCanvas.instance.initPatch("保存游戏：", temp, 4, 1, temp.length);
								GameState = 150;
							}else
								save();
						}
					}

					break;
			}
		}
	}

	/**
	 * saving is set and the screen repainted synchronously first, so the in-progress box is
	 * visible during the writes. Any exception leaves iSaveOk false.
	 */
	public final void save(){
		saving = true;
		repaint();
		serviceRepaints();
		try{
			hero.saveHero();
			map.saveMap();
			Npc.saveNpcEvent();
			Task.saveTask();
			// Script values are written in the order b[19], b[15], b[16], b[17], b[18]; load reads
			// entries 1 to 4 back into b[15] to b[18].
			int temp[] = new int[5];
			temp[0] = script.b[19];
			temp[1] = script.b[15];
			temp[2] = script.b[16];
			temp[3] = script.b[17];
			temp[4] = script.b[18];

			Tool.writeData(MainCanvas.patch, temp);
			iSaveOk = true;
		}catch(Exception e){
			iSaveOk = false;
			e.printStackTrace();
		}
	}

	public int needExp;

	private boolean saving;
	public boolean iSaveOk;
	public int saveCount;

	public boolean isPause = false;
	private boolean isWindowFinised = false;
	private boolean isOpen = false;
	/**
	 * Height of each black bar in the window transition: half the screen height when closed, 0
	 * when fully open.
	 */
	private int windowHeight = 0;
	/**
	 * What frameWindow does once a close finishes: 1 opens pause, 2 the main menu, and 3 loads the
	 * map from loadValue.
	 */
	public int windowAction;
	public boolean isLoadmap = false; // 是否加载地图

	/**
	 * Time the map name started showing, or -1 once its five seconds are up.
	 */
	public long showMapNameTime = -1;

	/*************************************************************************
	 * 法术列表 *
	 ************************************************************************/
	public void startMagic(int returnTo){
		// Builds a fixed 15-slot grid of skill indexes: each nonzero entry of hero.magicList takes
		// the next slot, and the rest stay -1. returnState is where the right soft key returns,
		// and the confirm path below checks it.
		returnState = returnTo;
		Magic.images = new Image[Magic.ani.length];
		boxx = (screenWidth - 121) >> 1;
		boxH = boxLine * 18 + (boxLine - 1) * 4 + 15;
		boxy = screenHeight - 21 - boxH;
		rectPosx = boxx;
		getPackageImage();
		opBoxCurrenLine = 0;
		maxOperateIndex = 15;
		goodsList = new int[maxOperateIndex];
		for(int i = 0;i < goodsList.length;i++){
			goodsList[i] = -1;
		}
		goodDes = new String[maxOperateIndex][];
		opBoxIndex = 0;
		addGoodIndex = 0;
		for(int i = 0;i < hero.magicList.length;i++){
			byte num = hero.magicList[i];
			if(num == 0)
				continue;
			goodsList[addGoodIndex] = i;
			goodDes[addGoodIndex++] = Tool.cutString(sysFont, Magic.getDesc(i),
					screenWidth - boxx - 20);
		}

		changerGameState(GS_H_MAGIC);
	}

	public void paintMagicList(Graphics g){
		drawRect(g, 0, 0, screenWidth, screenHeight);
		drawRect(g, boxx, boxy, 121, boxH);
		g.setColor(0x00ffffff);
		g.drawImage(rectImage, rectPosx, rectPosy, Graphics.TOP
				| Graphics.LEFT);
		int x = 0, y = 0;
		y = (opBoxIndex / 5 - opBoxCurrenLine) * 22 + boxy + 8;
		x = (opBoxIndex % 5) * 22 + boxx + 7;

		if(goodsList[opBoxIndex] != -1){
			g.drawImage(Magic.getImage(goodsList[opBoxIndex]), rectPosx + 9,
					rectPosy + 9, Graphics.VCENTER | Graphics.HCENTER);
			g.drawString(Magic.name[goodsList[opBoxIndex]], rectPosx + 20, rectPosy
					+ (18 - (wordHeight - 2)), Graphics.TOP | Graphics.LEFT);
			for(int i = 0;i < goodDes[opBoxIndex].length;i++){
				g.drawString(goodDes[opBoxIndex][i], rectPosx, rectPosy + 22 + i
						* wordHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
		for(int i = opBoxCurrenLine * 5,j = 0;j < boxLine * 5 && i < maxOperateIndex
				&& i < maxOperateIndex;i++, j++){
			int y1 = (i / 5 - opBoxCurrenLine) * 22 + boxy + 8;
			int x1 = (i % 5) * 22 + boxx + 7;
			g.drawImage(rectImage, x1, y1, Graphics.TOP | Graphics.LEFT);
			if(goodsList[i] != -1){
				g.drawImage(Magic.getImage(goodsList[i]), x1 + 9, y1 + 9,
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		g.drawImage(selectRectImage, x, y, Graphics.TOP | Graphics.LEFT);
		// From the pause menu the left label is blank; confirming only acts when a fight exists.
		if(returnState == GS_PAUSE)
			drawButton(g, "", "返回");
		else
			drawButton(g, "使用", "返回");
		// The prompt bar is three font heights tall and covers the normal buttons.
		if(fight != null && fight.isNotMagic == true){
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, screenHeight - sysFont.getHeight() * 3, screenWidth,
					sysFont.getHeight() * 3);
			g.setColor(0x00ffffff);
			g.drawString("一元立刻回复法力", 5, screenHeight - sysFont.getHeight() * 3
					+ 3, Graphics.TOP | Graphics.LEFT);
			drawButton(g, "确定", null);
		}
	}

	public void frameMagicList(){
		// While the prompt is up it takes every key. The left soft key makes the call and, when it
		// returns true, sets heroCurrValue[4] to heroCurrValue[5]. Either soft key closes the
		// prompt.
		if(fight != null && fight.isNotMagic){
			if(testKeyDown(KEYS_SOFT_LEFT)){
				if(MainCanvas.sms.a(17, true)){
					hero.heroCurrValue[4] = hero.heroCurrValue[5];
				}
				fight.isNotMagic = false;
			}else if(testKeyDown(KEYS_SOFT_RIGHT)){
				fight.isNotMagic = false;
			}
			return;
		}else{
			if(testKeyDown(KEYS_SOFT_RIGHT)){
				changerGameState(returnState);
				goodsList = null;
				goodDes = null;
				Magic.images = null;
				opBodyIndex = 0;
				System.gc();
			}else if(testKeyDown(KEYS_UP)){
				if(opBoxIndex - 5 >= 0)
					opBoxIndex -= 5;
			}else if(testKeyDown(KEYS_DOWN)){
				if(opBoxIndex + 5 < maxOperateIndex){
					opBoxIndex += 5;
				}
			}else if(testKeyDown(KEYS_RIGHT)){
				if(opBoxIndex + 1 < maxOperateIndex){
					opBoxIndex++;
				}
			}else if(testKeyDown(KEYS_LEFT)){
				if(opBoxIndex - 1 >= 0){
					opBoxIndex--;
				}
			}else if(testKeyDown(KEYS_6)){
				opBoxIndex = ((opBoxIndex + 5) / 5) * 5 - 1;
				if(opBoxIndex > maxOperateIndex - 1)
					opBoxIndex = maxOperateIndex - 1;
			}else if(testKeyDown(KEYS_4)){
				opBoxIndex = (opBoxIndex / 5) * 5;
			}else if(returnState == GS_FIGHT && testKeyDown(KEYS_SOFT_LEFT)
					|| testKeyDown(KEYS_FIRE)){
				// Using a skill checks up to two costs. Each cost name maps to a hero value index,
				// where -1 means no such cost, and a shortfall shows an OK box instead. With a
				// fight present, the list closes and the fight receives the skill index; goodsList
				// is cleared only after that read.
				int index = 0;
				if(goodsList[opBoxIndex] == -1)
					return;
				index = Hero.getIdFromName(Magic.firstName[goodsList[opBoxIndex]]);
				if(index != -1){
					if(hero.heroCurrValue[index] < Magic.firstNum[goodsList[opBoxIndex]]){
						messageBox(Magic.firstName[goodsList[opBoxIndex]] + "不够!",OK);
						return;
					}
				}

				index = Hero.getIdFromName(Magic.secondName[goodsList[opBoxIndex]]);
				if(index != -1){
					if(hero.heroCurrValue[index] < Magic.secondNum[goodsList[opBoxIndex]]){
						messageBox(Magic.secondName[goodsList[opBoxIndex]] + "不够!",OK);
						return;
					}
				}
				if(fight != null){
					changerGameState(returnState);
					goodDes = null;
					Magic.images = null;
					opBodyIndex = 0;
					fight.useMagic(goodsList[opBoxIndex]);
					goodsList = null;
				}
			}
		}
		opBoxCurrenLine = (opBoxIndex / 5);
	}

	public abstract void drawAll(Graphics g);

	public abstract void gameRun();
	/**
	 * Each loop pass is one tick, skipped entirely while a paint is in progress. Input is latched
	 * first, then exactly one handler runs: an open message box, a choice list and an animation
	 * take priority in that order, and the state's own frame method runs only when none of them is
	 * up. The tick ends by painting synchronously and sleeping the rest of 50 ms, so a tick that
	 * took 18 ms sleeps 32 ms.
	 */
	public final void run(){
		long runSys;
		while(isExitGame == false){
			runSys = System.currentTimeMillis();
			if(isPause)
				continue;
			if(isPaintOver){
				systemTime++;
				getKey();
				if(isShowMessageBox){
					frameMessageBox();
				}else if(isShowSelect){
					frameSelect();
				}else if(isShowPlayAni){
					framePlayAni();
				}else{
					try{
						switch(GameState){
							case GS_LOGO:
								logoAni.playAction(0, 1);
								if(logoAni.isEnd(0))
									exitLogo();
								break;
							case GS_FACE:
								if(isPressAnyKey()){
									showMenu(false);
								}
								break;
							case GS_MENU:
								frameMenu();
								break;
							case GS_FIGHT:
								if(fight != null)
									fight.frameFight();
								break;
							case GS_PLAY:
								// During the info text, any held key or scrolling past the end
								// sets state 152 and rewinds the scroll. The end is the text
								// height plus inforect[1] + inforect[3] pixels.
								if(showinfo){
									if(isPressAnyKey()){
										instance.GameState = 152;
										infoheight = 0;
									}else{
										infoheight++;
										if(infoheight > info.length * sysFont.getHeight()
												+ inforect[1] + inforect[3]){
											instance.GameState = 152;
											infoheight = 0;
										}
									}
								}else if(isWindowFinised == false){
									// Sprites are re-sorted while the bars animate, so draw order
									// is correct before play starts.
									frameWindow();
									sortMoveable();
								}else{
									// Sprites move and random monsters spawn only while no dialog
									// is open; otherwise the dialog takes the keys. The script
									// steps on every tick either way.
									if(isShowDialog == false){
										sortMoveable();
										for(paintindex = 0;paintindex < moveables
												.size();paintindex++){
											Moveable me = (Moveable) moveables
													.elementAt(paintindex);
											me.frameMoveable();
											me.sen();
										}
										// A nonzero script.b[5] turns on random spawning of that
										// monster kind.
										if(script.b[5] != 0)
											addMonster();
									}else{
										frameDialog();
									}
									if(showMapNameTime != -1){
										if(System.currentTimeMillis()
												- showMapNameTime >= 5000)
											showMapNameTime = -1;
									}
									script.frameScript();
								}
								break;
							case GS_PAUSE:
								framePause();
								break;
							case GS_SET:
								frameSet();
								break;
							case GS_HELP:
								frameHelp();
								break;
							case GS_LOAD:
								frameLoad();
								// The script keeps stepping while loading, until the load
								// completes.
								if(isLoadOK == false){
									script.frameScript();
								}
								break;
							case GS_HEROSTATE:
								frameHeroState();
								break;
							case GS_SHOWINFO:
								frameShowInfo();
								break;
							case GS_SHOWTITLE:
								frameTitle();
								break;
							case GS_H_PACKAGE:
							case GS_H_EQU:
							case GS_BUY:
							case GS_SELL:
								framePackage();
								break;
							case GS_H_MAGIC:
								frameMagicList();
								break;
							case GS_IMAGE:
								frameImageInfo();
								break;
							default:
								gameRun();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				repaint();
				serviceRepaints();
				runSys = System.currentTimeMillis() - runSys;
				// Forces a collection when less than 1 KB is free.
				if(Runtime.getRuntime().freeMemory() < 1024){
					System.gc();
					Thread.yield();
				}
				if(runSys < systemDiDa){
					myWait(systemDiDa - runSys);
				}
			}
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Starts the opening transition: each bar begins at half the screen height and shrinks in
	 * frameWindow.
	 */
	public final void openWindow(){
		changerGameState(GS_PLAY);
		isOpen = true;
		windowHeight = screenHeight >> 1;
		isWindowFinised = false;
	}

	/**
	 * Starts the closing transition from fully open; action is carried out once the bars meet.
	 */
	public final void closeWindow(int action){
		isOpen = false;
		windowHeight = 0;
		isWindowFinised = false;
		windowAction = action;
	}

	/**
	 * Opening shrinks each bar by 13 per tick: from 72 on a 144-pixel screen it goes 59, 46, 33,
	 * 20, 7, -6. The next tick finishes, starts music if enabled and clears keys. Closing grows
	 * from 0 by 13 until the height is at least 72.
	 */
	private final void frameWindow(){
		if(isOpen){
			if(windowHeight <= 0){
				isWindowFinised = true;
				clearKey();
				if(backSound)
					MusicPlayer.playMusic(1);
			}else{
				windowHeight -= 13;
			}
		}else{
			if(windowHeight >= screenHeight >> 1){
				isWindowFinised = true;
				clearKey();
			}else{
				windowHeight += 13;
			}
		}
		// Once closed, windowAction picks the next screen. Action 3 reloads with isLoadmap true,
		// so load keeps the hero and changes only the map and position.
		if(isWindowFinised && isOpen == false){
			if(windowAction == 1){
				startPause();
			}else if(windowAction == 2){
				showMenu(true);
			}else if(windowAction == 3){
				isLoadmap = true;
				changerGameState(GS_LOAD);
				new LoadThread(this).start();
			}
		}
	}

	public void startPause(){
		changerGameState(GS_PAUSE);
	}

	private final void drawWindow(Graphics g){
		g.setGrayScale(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, windowHeight);
		g.fillRect(0, screenHeight - windowHeight, screenWidth, windowHeight);
	}

	private void myWait(long value){
		try{
			Thread.sleep(value);
		}catch(Exception e1){
		}
	}

	/**
	 * 加载数据
	 */
	public int loadValue[] = { 3, 192, 128, 17, 10, 2 };
	/**
	 * loadValue holds, in the order changeMap writes them, the map index, the viewport x and y in
	 * pixels, and the hero's x, y and direction for initPos. backLoadValue keeps its initial
	 * contents for new games.
	 */
	public int backLoadValue[];

	/**
	 * Rebuilds the world from loadValue, clearing sprites and plant cells first. Without isLoadmap
	 * it starts a new game or restores the save, and falls back to a new game if any restore step
	 * throws; a map change skips both. loadCount steps 1, 4, 5, 7, 9, 10 drive the bar, with 50 ms
	 * waits between them.
	 */
	public final void load(){
		moveables.removeAllElements();
		Plant.cellTable.clear();
		instance.script.b[10] = 0;
		System.gc();
		if(map == null)
			map = new Map();
		loadCount = 1;
		myWait(50);
		if(isLoadmap == false){
			if(isNewGame == true){
				if(hero == null){
					hero = new Player();
				}
				hero.newGame();
				script.b[12] = 0;
				script.b[11] = 0;
				isShowDialog = false;
				// A new game gets back the initial loadValue saved in iniGameState.
				System.arraycopy(backLoadValue, 0, loadValue, 0,
						backLoadValue.length);
				Npc.npcEvent = new byte[Npc.npcAniName.length];
			}else{
				if(hero == null){
					hero = new Player();
				}
				try{
					hero.restoreHero();
					map.restoreMap();
					Npc.restoreNpcEvent();
					Task.restoreTask();
					int temp[] = Tool.readData(MainCanvas.patch);
					if(temp != null){
						instance.script.b[15] = temp[1];
						instance.script.b[16] = temp[2];
						instance.script.b[17] = temp[3];
						instance.script.b[18] = temp[4];
					}
				}catch(Exception e){
					hero.newGame();
					System.arraycopy(backLoadValue, 0, loadValue, 0, backLoadValue.length);
					script.b[12] = 0;
					script.b[11] = 0;
					isShowDialog = false;
					Npc.npcEvent = new byte[Npc.npcAniName.length];
				}
				hero.getBaseValues();
			}
		}
		loadCount = 4;
		myWait(50);
		moveables.removeAllElements();
		System.gc();
		// The list is emptied again and the hero added as its only sprite before the map is
		// loaded.
		moveables.addElement(hero);
		loadCount = 5;
		myWait(50);
		hero.initPos(loadValue[3], loadValue[4], loadValue[5]);
		loadCount = 6;
		loadCount = 7;
		myWait(50);
		// The map loads after the hero is placed, and the viewport is set after the map.
		map.loadMap(loadValue[0]);
		loadCount = 9;
		myWait(50);
		map.viewportX = loadValue[1];
		loadCount = 10;
		map.viewportY = loadValue[2];
		// Clearing newGameing lets the menu start another load.
		newGameing = false;
		showMapNameTime = System.currentTimeMillis();
		initMusic();
	}

	public abstract void initMusic();

	public void releaseMenu(){
		System.gc();
	}

	/**
	 * 绘制帮助
	 * 
	 * @param g
	 */
	public int helpPageIndex;
	public int pageTotal;

	/**
	 * Shows up to seven lines of the current page, 15 pixels apart; the right label shows page
	 * number over page count.
	 */
	public void paintHelp(Graphics g){
		drawRect(g, 0, 0, screenWidth, screenHeight);
		g.setColor(0x00ffffff);
		if(helpTitle != null)
			g.drawString(helpTitle, screenWidth >> 1, ycho, Graphics.HCENTER
					| Graphics.BASELINE);
		g.setColor(255, 255, 255);
		int starti = helpPageIndex * 7;
		for(int i = 0;i < 7 && starti + i < helpContext.length;i++){
			g.drawString(helpContext[i + starti], 15, 35 + 15 * i, Graphics.LEFT
					| Graphics.TOP);
		}
		drawButton(g, "确定", ((helpPageIndex + 1) + "/" + (pageTotal + 1)));
	}

	public void frameHelp(){
		// Down and up clamp to the last and first page, and confirm returns to returnState.
		if(testKeyDown(KEYS_DOWN)){
			helpPageIndex++;
			if(helpPageIndex >= pageTotal + 1)
				helpPageIndex = pageTotal;
		}else if(testKeyDown(KEYS_UP)){
			helpPageIndex--;
			if(helpPageIndex <= 0)
				helpPageIndex = 0;
		}else if(testKeyDown(KEYS_FIRE) || testKeyDown(KEYS_SOFT_LEFT)){
			changerGameState(returnState);
			helpContext = null;
			helpPageIndex = 0;
			script.isWait = false;
			System.gc();
		}
	}

	public Moveable moveSort[];
	/**
	 * quickSort orders the copy by descending posy, and the copy is re-added from back to front,
	 * which leaves moveables in ascending posy. For example, posy 30, 10, 20 sort to 30, 20, 10
	 * and are stored as 10, 20, 30.
	 */
	private void sortMoveable(){
		int size = moveables.size();
		if(size == 0)
			return;
		moveSort = new Moveable[size];
		moveables.copyInto(moveSort);
		quickSort(0, size - 1);
		moveables.removeAllElements();
		for(int i = moveSort.length - 1;i >= 0;i--){
			moveables.addElement(moveSort[i]);
		}
		moveSort = null;
	}

	/**
	 * The left element's posy is the pivot; elements with a larger posy are moved into the left
	 * part.
	 */
	private void quickSort(int left,int right){
		int i = left;
		int j = right;
		int temp = moveSort[i].posy;
		while(i < j){
			while(moveSort[i].posy > temp)
				i++;
			while(moveSort[j].posy < temp)
				j--;
			if(i <= j){
				Moveable moveable = moveSort[i];
				moveSort[i] = moveSort[j];
				moveSort[j] = moveable;
				i++;
				j--;
			}
		}
		if(j > left)
			quickSort(left, j);

		if(i < right)
			quickSort(i, right);
	}

	/**
	 * Hero value indexes shown on the state screen; the same numbers index Hero.attName for the
	 * labels.
	 */
	public byte heroShowAtt[] = { 0, 1, 2, 4, 6, 9, 10, 15, 17 }; // 主角显示状态

	public void paintHeroState(Graphics g){
		brushScreen(0, g);
		drawRect(g, 0, 0, screenWidth, screenHeight);
		g.setColor(0x00ffffff);
		g.drawString("状态", screenWidth >> 1, ycho, Graphics.HCENTER
				| Graphics.BASELINE);
		for(int i = 0;i < heroShowAtt.length;i++){
			StringBuffer str = new StringBuffer(Hero.attName[heroShowAtt[i]]);
			str.append(':');
			str.append(hero.heroCurrValue[heroShowAtt[i]]);
			// Values 2 and 4 show their partners 3 and 5 after a slash, and value 1 shows needExp.
			if(heroShowAtt[i] == 2)
				str.append("/" + hero.heroCurrValue[3]);
			else if(heroShowAtt[i] == 4)
				str.append("/" + hero.heroCurrValue[5]);
			else if(heroShowAtt[i] == 1)
				str.append("/" + needExp);
			// The first eight lines run down the left at x = 20; the ninth goes to the middle
			// column in row i % 8 = 0.
			g.drawString(str.toString(), (i >= 8) ? (screenWidth >> 1) : 20, 30
					+ (i % 8) * wordHeight, Graphics.LEFT | Graphics.TOP);
		}
		drawButton(g, "确定", "");

	}

	public void frameHeroState(){
		if(testKeyDown(KEYS_SOFT_LEFT) || testKeyDown(KEYS_FIRE)){
			changerGameState(GS_PAUSE);
			return;
		}
	}

	public boolean skip;
	public int showInfoStarty = 0;
	public int showInfoEndy = 0;

	/**
	 * The text scrolls up one pixel per tick from 20 pixels above the bottom. The end offset 20 -
	 * text height puts the last line above the clip's top edge at y = 20.
	 */
	public final void showInfo(String helps,int returnTo,boolean isSkip){
		returnState = returnTo;
		skip = isSkip;
		helpContext = Tool.cutString(sysFont, helps, rowStringWidth);
		showInfoStarty = screenHeight - 20;
		showInfoEndy = -(helpContext.length * wordHeight) + 20;
		changerGameState(GameSystem.GS_SHOWINFO);
	}

	public void paintShowInfo(Graphics g){
		brushScreen(0, g);
		g.setColor(0x00ffffff);
		g.setClip(0, 20, screenWidth, screenHeight - 40);
		for(int i = 0;i < helpContext.length;i++){
			g.drawString(helpContext[i], 15, showInfoStarty + i * wordHeight,
					Graphics.LEFT | Graphics.TOP);
		}
		if(skip){
			g.setClip(0, screenHeight - 20, screenWidth, 20);
			drawButton(g, "跳过", "");
		}
	}

	public void frameShowInfo(){
		// The post-decrement compares the old value, so the screen closes on the tick the offset
		// reaches showInfoEndy. With skip on, the left soft key ends it early.
		if(showInfoStarty-- <= showInfoEndy || skip
				&& testKeyDown(KEYS_SOFT_LEFT)){
			changerGameState(returnState);
			script.isWait = false;
		}
	}

	public Image infoWordImage;
	public Image InfoBackImage;
	public int infoImagePos;

	public void paintImageInfo(Graphics g){

	}

	public void frameImageInfo(){
		// Scrolls up one pixel per tick and ends once the whole height of infoWordImage has moved
		// past.
		infoImagePos--;
		if(infoImagePos <= -infoWordImage.getHeight()){
			changerGameState(returnState);
			script.isWait = false;
		}
	}

	public long titleSystem;

	/**
	 * Centres the wrapped lines vertically; frameTitle ends the screen after about three seconds.
	 */
	public final void showTitle(String helps,int returnTo){
		returnState = returnTo;
		helpContext = Tool.cutString(sysFont, helps, rowStringWidth);
		showInfoStarty = (screenHeight - helpContext.length * wordHeight) >> 1;
		titleSystem = System.currentTimeMillis();
		changerGameState(GS_SHOWTITLE);
	}

	public void paintTitles(Graphics g){
		brushScreen(0, g);
		g.setColor(0x00ffffff);
		for(int i = 0;i < helpContext.length;i++){
			g.drawString(helpContext[i], screenWidth >> 1, showInfoStarty + i
					* wordHeight, Graphics.HCENTER | Graphics.BASELINE);
		}
	}

	public void frameTitle(){
		if(System.currentTimeMillis() - titleSystem > 3000){
			script.isWait = false;
			changerGameState(returnState);
		}
	}

	/**************************************************************************************
	 * 更换地图 *
	 **************************************************************************************/
	public final synchronized void changeMap(int mapIndex,int mapx,int mapy,int posx,int posy,int posyBit){
		// Stores a new loadValue array for the next load. Map coordinates are 16-pixel cells and
		// become viewport pixels, so mapx 3 gives 48. The load itself starts when the closing
		// window finishes with action 3.
		loadValue = new int[6];
		loadValue[0] = mapIndex;
		loadValue[1] = mapx << 4;
		loadValue[2] = mapy << 4;
		loadValue[3] = posx;
		loadValue[4] = posy;
		loadValue[5] = posyBit;
		MusicPlayer.stopMusic();
		closeWindow(3); // 调入地图
	}

	/**
	 * Grid coordinates outside the map and unknown names are ignored. Only the first matching NPC
	 * moves: its old cell gets back its saved value, and it is placed at the centre of the new
	 * cell, (x << 4) + 8, so x 2 gives 40.
	 */
	public final void moveNpc(String name,int x,int y,int dir){
		if(x < 0 || y < 0 || x >= map.mapWidth || y >= map.mapHeight)
			return;
		int index = Npc.getIdFromName(name);
		if(index < 0 || index >= Npc.npcName.length)
			return;
		Npc npc = null;
		for(int i = 0;i < moveables.size();i++){
			if(!(moveables.elementAt(i) instanceof Npc))
				continue;
			npc = (Npc) moveables.elementAt(i);
			if(npc.ID != index)
				continue;
			map.mapData[npc.posy >> 4][npc.posx >> 4] = npc.bakMapCell;
			npc.posx = (x << 4) + 8;
			npc.posy = (y << 4) + 8;
			// The new cell's value is saved, so the next move or removal puts it back.
			npc.bakMapCell = map.mapData[npc.posy >> 4][npc.posx >> 4];
			// Flipping the sign bit turns a positive cell value negative, and addMonster does not
			// spawn on such a cell.
			map.mapData[npc.posy >> 4][npc.posx >> 4] ^= Integer.MIN_VALUE;
			return;
		}
	}

	/**
	 * Puts back the cell value under the first matching NPC before removeMe, so the map no longer
	 * carries its mark.
	 */
	public final void removeNpc(String name){
		int index = Npc.getIdFromName(name);
		if(index < 0 || index >= Npc.npcName.length)
			return;
		Npc npc = null;
		for(int i = 0;i < moveables.size();i++){
			if(!(moveables.elementAt(i) instanceof Npc))
				continue;
			npc = (Npc) moveables.elementAt(i);
			if(npc.ID != index)
				continue;
			map.mapData[npc.posy >> 4][npc.posx >> 4] = npc.bakMapCell;
			npc.removeMe();
			return;
		}
	}

	/**
	 * Handles every monster with the matching ID, not just the first; an unknown name does
	 * nothing.
	 */
	public final void removeMonster(String name){
		int index = Monster.getIdFromName(name);
		if(index < 0 || index >= Monster.name.length)
			return;
		Monster monster = null;
		for(int i = 0;i < moveables.size();i++){
			if(!(moveables.elementAt(i) instanceof Monster))
				continue;
			monster = (Monster) moveables.elementAt(i);
			if(monster.ID != index)
				continue;
			monster.removeMe();
			i--;
		}
	}

	public final void removeAllMonster(){
		for(int i = 0;i < moveables.size();i++){
			if(!(moveables.elementAt(i) instanceof Monster))
				continue;
			Monster monster = (Monster) moveables.elementAt(i);
			monster.removeMeAndRelease();
			monster = null;
			i--;
		}
	}

	/**
	 * Negative coordinates are ignored. The monster is appended to moveables without touching map
	 * cells, unlike addNpc.
	 */
	public final void addMonster(String name,int x,int y){
		if(x < 0 || y < 0)
			return;
		Monster monster = Monster.getMonster(name, x, y);
		moveables.addElement(monster);
	}

	public final void changerNpcState(String name,int state){
		int index = Npc.getIdFromName(name);
		if(index < 0 || index >= Npc.npcName.length)
			return;
		Npc npc = null;
		for(int i = 0;i < moveables.size();i++){
			if(!(moveables.elementAt(i) instanceof Npc))
				continue;
			npc = (Npc) moveables.elementAt(i);
			if(npc.ID != index)
				continue;
			npc.state = state;
			return;
		}

	}

	/**
	 * The cell value is saved before its sign bit is flipped, so moveNpc and removeNpc can put it
	 * back.
	 */
	public final void addNpc(String name,int x,int y,int dir){
		if(x < 0 || y < 0 || x >= map.mapWidth || y >= map.mapHeight)
			return;
		Npc npc = Npc.getNPC(name, x, y, dir);
		npc.bakMapCell = map.mapData[y][x];
		map.mapData[y][x] ^= Integer.MIN_VALUE;
		moveables.addElement(npc);
	}

	public final void moveHero(int x,int y,int dir){
		hero.initPos(x, y, dir);
	}

	/**
	 * Spawning stops at script.b[6] monsters counting every kind. One random cell is tried per
	 * tick. Cells with value 0 or less, which includes cells marked by addNpc, and cells within 16
	 * pixels of the hero on both axes are skipped until a later tick.
	 */
	private void addMonster(){
		if(getBugBearNum(-1) >= script.b[6]) // 最大数
			return;
		int x = Tool.getRandomIn(4, map.mapWidth - 3);
		int y = Tool.getRandomIn(4, map.mapHeight - 3);
		int startindex = map.mapData[y][x];
		if(startindex <= 0)
			return;
		if(Math.abs((x << 4) - hero.posx) <= 16
				&& Math.abs((y << 4) - hero.posy) <= 16)
			return;
		// script.b[5] numbers the monster kind from 1.
		addMonster(Monster.name[script.b[5] - 1], x, y);
	}

	/**
	 * Counts the monsters in moveables: all of them for a negative index, otherwise only those
	 * whose ID equals it.
	 */
	public final int getBugBearNum(int index){
		int BugBearCount = 0;
		for(int i = 0;i < moveables.size();i++){
			if(!(moveables.elementAt(i) instanceof Monster))
				continue;
			Monster monster = (Monster) moveables.elementAt(i);
			if(index < 0)
				BugBearCount++;
			else if(monster.ID == index)
				BugBearCount++;
		}
		return BugBearCount;
	}

	/**
	 * Draws the framed panel used by every box: three edge colours inset 9 pixels from each
	 * corner, a filled interior 4 pixels in, and four corner pieces. Each corner comes from the
	 * same 9 by 9 region of angleImage with its own transform argument. The clip is reset before
	 * and after, so callers set their own clip afterwards.
	 */
	public void drawRect(Graphics g,int x,int y,int width,int height){
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x00f8bc40);
		g.drawLine(x + 9, y, x + width - 9, y);
		g.drawLine(x, y + 9, x, y + height - 9);
		g.drawLine(x + width - 1, y + 9, x + width - 1, y + height - 9);
		g.drawLine(x + 9, y + height - 1, x + width - 9, y + height - 1);

		g.setColor(0x00987000);
		g.drawRect(x + 9, y + 1, width - 18, 1);
		g.drawRect(x + 1, y + 9, 1, height - 18);
		g.drawRect(x + width - 3, y + 9, 1, height - 18);
		g.drawRect(x + 9, y + height - 3, width - 18, 1);

		g.setColor(0x00000000);
		g.drawLine(x + 9, y + 3, x + width - 9, y + 3);
		g.drawLine(x + 3, y + 9, x + 3, y + height - 9);
		g.drawLine(x + width - 4, y + 9, x + width - 4, y + height - 9);
		g.drawLine(x + 9, y + height - 4, x + width - 9, y + height - 4);

		g.setColor(0x00382838);
		g.fillRect(x + 4, y + 4, width - 8, height - 8);
		// 四个9*9的角
		Tool.drawPartImg(g, angleImage, x, y, 0, 0, 9, 9,
				0);
		Tool.drawPartImg(g, angleImage, x + width - 9, y, 0, 0, 9,
				9, 5);
		Tool.drawPartImg(g, angleImage, x, y + height - 9, 0, 0, 9,
				9, 1);
		Tool.drawPartImg(g, angleImage, x + width - 9, y + height
				- 9, 0, 0, 9, 9, 7);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private Image angleImage;
	public ActionGroup playAni;
	public int isShowBack = 1;
	public int playAniIndex;
	public int playCount;
	public boolean isShowPlayAni = false;
	public long fightEndTime = 0;
	public int initMoney;
	public int initExp;

	/**
	 * isDraw 0 clears the screen behind the animation. A count of -1 plays until a key is held;
	 * any other count plays until the animation reports its end.
	 */
	public void startPlayAni(int isDraw,int count,int index,String fileName){
		playAni = new ActionGroup(fileName);
		isShowBack = isDraw;
		playAniIndex = index;
		playCount = count;
		isShowPlayAni = true;
	}

	private final void drawPlayAni(Graphics g){
		if(isShowBack == 0)
			brushScreen(0, g);
		playAni.paintAction(playAniIndex, g, screenWidth >> 1, screenHeight >> 1);
	}

	private final void framePlayAni(){
		playAni.playAction(playAniIndex, playCount);
		if(playCount == -1 && isPressAnyKey() || playCount != -1
				&& playAni.isEnd(playAniIndex)){
			isShowPlayAni = false;
			script.isWait = false;
		}
	}

	/**
	 * Records when the fight ended and returns either to the map, with music when enabled, or to
	 * the main menu. fight is set to null so the fight checks elsewhere see none.
	 */
	public final void endFight(boolean backToGame){
		script.isWait = false;
		fightEndTime = System.currentTimeMillis();
		if(backToGame){
			changerGameState(GS_PLAY);
			if(backSound)
				MusicPlayer.playMusic(1);
		}else{
			showMenu(false);
		}
		fight = null;
		System.gc();
	}

	public Fight fight;
	/**
	 * Supplies the amount shown after the slash for hero value 1 at the given level.
	 */
	public abstract int getExp(int level);
}
