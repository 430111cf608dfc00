/*
 * Adds the crafting, equipment-upgrade, purchase-dialog and shop screens to GameSystem, plus the
 * title, pause and package painting and the experience table. drawAll paints the screen picked by
 * GameState, and gameRun reads keys and moves GameState between the state constants declared
 * below. The crafting and upgrade screens share the he_* and arm_* fields: drawBack loads them
 * through initHE, and releaseHE frees them when the player leaves. Upgrade bonuses are stored as
 * bytes in script.b[15] to script.b[18] by addEffect and read by getEffect. Purchase flags are
 * bits of script.b[19], set through setBitValue and saved with Tool.writeData under the key in
 * patch.
 */
package unnamed;

import com.game5u.rpg.Goods;
import com.game5u.rpg.Npc;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import sms.b;

/**
 * 主游戏画布
 *
 * <p>继承自 GameSystem 类，包含合成、升级、补丁与商店等界面。
 */
public class MainCanvas extends GameSystem {
  // instance 必须填此值，以用基类的方法。
  // 基类与子类都有同名属性 instance ，所以必须写 instance=this (值相当于子类方法中的 this)。
  public static MainCanvas instance = null;

  /**
   * 构造函数。
   *
   * <p>读档的初始值 通过 loadValue 数组的值维护。
   *
   * @param mid MIDlet 类
   */
  public MainCanvas(MIDlet mid) {
    // The base constructor runs first. Then bitvalue is filled so that entry n holds 1 << (n - 1)
    // for n from 1 to 24. Entry 0 stays 0, so checkBitValue(0) is always false and setBitValue(0)
    // changes nothing.
    super();

    // 为指示被处理的位赋值的机制
    int[] bitvalue = new int[25];
    // Example: bitvalue[3] is 0x04, so bit number 3 tests and sets the third-lowest bit of
    // script.b[19].
    bitvalue[1] = 0x01;
    bitvalue[2] = 0x02;
    bitvalue[3] = 0x04;
    bitvalue[4] = 0x08;
    bitvalue[5] = 0x10;
    bitvalue[6] = 0x20;
    bitvalue[7] = 0x40;
    bitvalue[8] = 0x80;
    bitvalue[9] = 0x100;
    bitvalue[10] = 0x200;
    bitvalue[11] = 0x400;
    bitvalue[12] = 0x800;
    bitvalue[13] = 0x1000;
    bitvalue[14] = 0x2000;
    bitvalue[15] = 0x4000;
    bitvalue[16] = 0x8000;
    bitvalue[17] = 0x10000;
    bitvalue[18] = 0x20000;
    bitvalue[19] = 0x40000;
    bitvalue[20] = 0x80000;
    bitvalue[21] = 0x100000;
    bitvalue[22] = 0x200000;
    bitvalue[23] = 0x400000;
    bitvalue[24] = 0x800000;
    // Storing the table in the field makes it reachable by checkBitValue, setBitValue and
    // clearBitValue. Those methods treat any index outside 0 to 24 as out of range.
    this.bitvalue = bitvalue;

    // instance=this
    instance = this;

    // 父类静态成员需要必须填充。
    GameSystem.midlet = mid;

    // The one sms object is kept in a static field. The shop calls it with ids 12 to 16, and
    // patchGame calls it with ids 2 to 11.
    sms = new b(mid, "/game.png");

    // Indices 1 and 2 keep Java's default of 0; only indices 0, 3, 4 and 5 get explicit starting
    // values.
    int[] loadValue = new int[6]; // 赋读档的初始值
    loadValue[0] = 1;
    loadValue[3] = 6;
    loadValue[4] = 9;
    loadValue[5] = 2;
    super.loadValue = loadValue;
    // loadValue and GameSystem.midlet are both assigned before this call.
    iniGameState(GS_LOGO, mid, Moto);

    // 设置新建单位的初始经验，初始金钱
    initExp = 0;
    // New units start with 0 experience and 200 gold.
    initMoney = 200;

    // Reads the int array saved under the key in patch. patchGame writes it as five ints:
    // script.b[19] first, then script.b[15] to script.b[18].
    int[] value = Tool.readData(patch);
    // When nothing was saved, readData's result is null and the purchase bits stay as they are.
    if (value != null) {
      // Only element 0, the purchase bit field, is restored here. The four saved upgrade words are
      // not read back at this point.
      GameSystem.instance.script.b[19] = value[0];
    }
  }

  // **********定义整个游戏的各个画面********

  public void drawAll(Graphics g) {
    // top is the running y position. Each block of a screen adds its own height to it, so the
    // blocks stack downward in the order they are drawn.
    int top = 0;
    int num = 0;
    int temp = 0;
    // The crafting and upgrade cases all use one layout: a title, hint lines, a material box and a
    // product box, a count line, a slot grid, and a result popup in the FINISH states.
    switch (GameState) {
      case HE:
      case HESELECTED:
      case HEFINISH:
        // drawBack calls initHE when HE_INIT is false. It must run before the he_* strings and
        // images below are used, or they would still be null.
        drawBack(g);
        top += 5;
        g.setClip(0, 0, instance.screenWidth, instance.screenHeight);
        g.setColor(0x000000);
        // he_name
        g.drawString(he_name, (instance.screenWidth >> 1) - (he_name_width >> 1), top, 0);
        top += (sysFont.getHeight() << 1);
        // he_info
        temp = he_itemselected == 0 ? he_strselect.length : he_strselected.length;
        for (int i = 0; i < temp; i++) {
          if (he_itemselected == 0) {
            g.drawString(he_strselect[i], he_infoleft, top + i * sysFont.getHeight(), Graphics.LEFT | Graphics.TOP);
          } else {
            g.drawString(he_strselected[i], he_infoleft, top + i * sysFont.getHeight(), Graphics.LEFT | Graphics.TOP);
          }
        }
        // After the hint block, top moves down by two font heights, whatever the number of hint
        // lines.
        top += (sysFont.getHeight() << 1);
        // he_rect
        g.drawImage(he_box, he_boxsledx, top, Graphics.LEFT | Graphics.TOP);
        if (he_itemselected > 0) {
          // Only slots 0 and 1 have ore recipes. The material icon is goods he_itemselect and the
          // product is the next goods id, so slot 0 turns goods 0 into goods 1.
          if (he_itemselect < 2) {
            g.drawImage(Goods.getImage(he_itemselect), he_boxsledx + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
          }
          String snum = null; // 用于合成个数字符
          switch (he_itemselect) {
            case 0:
            case 1:
              // The ×5 label matches the five ore that the HESELECTED handler takes on success.
              snum = "×5";
              break;
            case 2:
            case 3:
            default:
              snum = "";
              break;
          }
          g.drawString(snum, he_boxsledx + he_boxsledw, top + (sysFont.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(he_box, he_boxsledx + (instance.screenWidth >> 1), top, Graphics.LEFT | Graphics.TOP);
        if (he_itemselected > 0) {
          if (he_itemselect < 2) {
            g.drawImage(Goods.getImage(he_itemselect + 1), he_boxsledx + (instance.screenWidth >> 1) + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
          }
        }
        top += he_boxsledh;
        top += sysFont.getHeight();
        // Shows how much of the ore under the cursor the hero holds. Nothing is drawn for a count
        // of 0.
        if (he_itemselect == 0 && hero.goodsOnBox[0] > 0) { // 铁矿石
          g.drawString("铁矿石×" + hero.goodsOnBox[0], he_infoleft, top, Graphics.LEFT | Graphics.TOP);
        }
        if (he_itemselect == 1 && hero.goodsOnBox[1] > 0) { // 精铁矿石
          g.drawString("精铁矿石×" + hero.goodsOnBox[1], he_infoleft, top, Graphics.LEFT | Graphics.TOP);
        }
        top += sysFont.getHeight();
        // 画选择框 he_menu
        top += 5;
        g.setColor(0xffffff);
        // The frame is he_itemcol slots wide and he_itemrow slots high. It extends 4 pixels left
        // of the grid and 4 pixels beyond its size.
        g.drawRoundRect(he_itemleft - 4, top, he_boxspacew * he_itemcol + 4, he_boxspaceh * he_itemrow + 4, 10, 10);
        top += 4;
        // num counts slots in row-major order, so it always equals r * he_itemcol + c.
        num = 0;
        for (int r = 0; r < he_itemrow; r++) {
          for (int c = 0; c < he_itemcol; c++) {
            // The second condition alone picks the cursor slot. The highlighted image he_sbox
            // replaces the plain he_box there.
            if ((he_itemselect / he_itemcol) == r && (r * he_itemcol + c) == he_itemselect) {
              g.drawImage(he_sbox, he_itemleft + c * he_boxspacew, top, Graphics.LEFT | Graphics.TOP);
            } else {
              g.drawImage(he_box, he_itemleft + c * he_boxspacew, top, Graphics.LEFT | Graphics.TOP);
            }
            // In this screen only the first two slots can show an icon, and only while the hero
            // holds that ore.
            if (num == 0 && hero.goodsOnBox[0] > 0) { // 铁矿石
              g.drawImage(Goods.getImage(0), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
            }
            if (num == 1 && hero.goodsOnBox[1] > 0) { // 精铁矿石
              g.drawImage(Goods.getImage(1), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
            }
            num++;
          }
          top += he_boxspaceh;
        }
        // 画“合成完毕”
        if (GameState == HEFINISH) {
          // The popup is half the screen wide. With a 128-pixel screen, l = (64 - 8) >> 1 = 28, so
          // the box covers x 28 to 92.
          int l = ((instance.screenWidth >> 1) - 8) >> 1;
          // The height is one font height per message line plus 16, leaving 8 pixels of padding
          // above and below the text.
          int h = he_strfinish.length * sysFont.getHeight() + 16;
          int t = (instance.screenHeight >> 1) - (h >> 1);
          drawRect(g, l, t, instance.screenWidth >> 1, h);
          g.setColor(0xffffff);
          for (int i = 0; i < he_strfinish.length; i++) {
            g.drawString(he_strfinish[i], l + 8, t + 8 + i * sysFont.getHeight(), 0);
          }
          // While the result is shown only the confirm button is offered. The HEFINISH handler
          // accepts only the confirm keys.
          super.drawButton(g, "确定", null);
        } else {
          super.drawButton(g, "确定", "返回");
        }
        break;
      case HEP:
      case HEPSELECTED:
      case HEPFINISH:
        drawBack(g);
        top += 5;
        g.setClip(0, 0, instance.screenWidth, instance.screenHeight);
        g.setColor(0x000000);
        // he_name
        g.drawString(he_name, (instance.screenWidth >> 1) - (he_name_width >> 1), top, 0);
        top += (sysFont.getHeight() << 1);
        // he_info
        temp = he_itemselected == 0 ? he_strselect.length : he_strselected.length;
        for (int i = 0; i < temp; i++) {
          if (he_itemselected == 0) {
            g.drawString(he_strselect[i], he_infoleft, top + i * sysFont.getHeight(), Graphics.LEFT | Graphics.TOP);
          } else {
            g.drawString(he_strselected[i], he_infoleft, top + i * sysFont.getHeight(), Graphics.LEFT | Graphics.TOP);
          }
        }
        top += (sysFont.getHeight() << 1);
        // he_rect
        g.drawImage(he_box, he_boxsledx, top, Graphics.LEFT | Graphics.TOP);
        if (he_itemselected > 0) {
          if (he_itemselect < 2) {
            // The leather screen uses the same layout, but the goods ids are shifted by 3. Slot 0
            // uses material goods 3, and the product is goods he_itemselect + 4.
            g.drawImage(Goods.getImage(he_itemselect + 3), he_boxsledx + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
          }
          String snum = null; // 用于合成个数字符
          switch (he_itemselect) {
            case 0:
            case 1:
              // ×10 matches the ten pieces of leather that the HEPSELECTED handler takes on
              // success.
              snum = "×10";
              break;
            case 2:
            case 3:
            default:
              snum = "";
              break;
          }
          g.drawString(snum, he_boxsledx + he_boxsledw, top + (sysFont.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(he_box, he_boxsledx + (instance.screenWidth >> 1), top, Graphics.LEFT | Graphics.TOP);
        if (he_itemselected > 0) {
          // Unlike the ore screen, the product icon here is drawn with no he_itemselect < 2 test,
          // so any chosen slot draws goods he_itemselect + 4.
          g.drawImage(Goods.getImage(he_itemselect + 4), he_boxsledx + (instance.screenWidth >> 1) + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
        }
        top += he_boxsledh;
        top += sysFont.getHeight();
        // Shows the stock of the leather under the cursor: goods 3 for slot 0, goods 4 for slot 1.
        if (he_itemselect == 0 && hero.goodsOnBox[3] > 0) { // 毛皮
          g.drawString("毛皮×" + hero.goodsOnBox[3], he_infoleft, top, Graphics.LEFT | Graphics.TOP);
        }
        if (he_itemselect == 1 && hero.goodsOnBox[4] > 0) { // 皮甲革
          g.drawString("皮甲革×" + hero.goodsOnBox[4], he_infoleft, top, Graphics.LEFT | Graphics.TOP);
        }
        top += sysFont.getHeight();
        // 画选择框 he_menu
        top += 5;
        g.setColor(0xffffff);
        g.drawRoundRect(he_itemleft - 4, top, he_boxspacew * he_itemcol + 4, he_boxspaceh * he_itemrow + 4, 10, 10);
        top += 4;
        num = 0;
        for (int r = 0; r < he_itemrow; r++) {
          for (int c = 0; c < he_itemcol; c++) {
            if ((he_itemselect / he_itemcol) == r && (r * he_itemcol + c) == he_itemselect) {
              g.drawImage(he_sbox, he_itemleft + c * he_boxspacew, top, Graphics.LEFT | Graphics.TOP);
            } else {
              g.drawImage(he_box, he_itemleft + c * he_boxspacew, top, Graphics.LEFT | Graphics.TOP);
            }
            if (num == 0 && hero.goodsOnBox[3] > 0) { // 毛皮
              g.drawImage(Goods.getImage(3), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
            }
            if (num == 1 && hero.goodsOnBox[4] > 0) { // 皮甲革
              g.drawImage(Goods.getImage(4), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
            }
            num++;
          }
          top += he_boxspaceh;
        }
        // 画“合成完毕”
        if (GameState == HEPFINISH) {
          int l = ((instance.screenWidth >> 1) - 8) >> 1;
          int h = he_strfinish.length * sysFont.getHeight() + 16;
          int t = (instance.screenHeight >> 1) - (h >> 1);
          drawRect(g, l, t, instance.screenWidth >> 1, h);
          g.setColor(0xffffff);
          for (int i = 0; i < he_strfinish.length; i++) {
            g.drawString(he_strfinish[i], l + 8, t + 8 + i * sysFont.getHeight(), 0);
          }
          super.drawButton(g, "确定", null);
        } else {
          super.drawButton(g, "确定", "返回");
        }
        break;
      case ARM:
      case ARMSELECT:
      case ARMFINISH:
      case ARMCHECK:
        drawBack(g);
        top += 5;
        g.setClip(0, 0, instance.screenWidth, instance.screenHeight);
        g.setColor(0x000000);
        // arm_name
        g.drawString(arm_name, (instance.screenWidth >> 1) - (he_name_width >> 1), top, 0);
        top += (sysFont.getHeight() << 1);
        // he_info
        if (he_itemselected == 0) {
          temp = he_strselect.length;
        } else {
          if (arm_itemselected == 0) {
            temp = he_strselected.length;
          } else {
            temp = arm_strcheck.length;
          }
        }
        // temp was set from the same tests as this loop, so the loop never reads past the end of
        // the array it prints from.
        for (int i = 0; i < temp; i++) {
          if (he_itemselected == 0) {
            g.drawString(he_strselect[i], he_infoleft, top + i * sysFont.getHeight(), Graphics.LEFT | Graphics.TOP);
          } else {
            if (arm_itemselected == 0) {
              g.drawString(he_strselected[i], he_infoleft, top + i * sysFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            } else {
              g.drawString(arm_strcheck[i], he_infoleft, top + i * sysFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
          }
        }
        top += (sysFont.getHeight() << 1);
        // he_rect
        g.drawImage(he_box, he_boxsledx, top, Graphics.LEFT | Graphics.TOP);
        if (he_itemselected > 0) {
          // he_itemselected - 1 is the ore goods id (0, 1 or 2), because he_itemselected stores
          // the chosen slot plus one.
          g.drawImage(Goods.getImage(he_itemselected - 1), he_boxsledx + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
          String snum = null; // 用于合成个数字符
          // The labels ×5, ×10 and ×10 match what ARMCHECK takes on success: 5 of goods 0, 10 of
          // goods 1, 10 of goods 2.
          switch (he_itemselected - 1) {
            case 0:
              snum = "×5";
              break;
            case 1:
            case 2:
              snum = "×10";
              break;
            case 3:
            default:
              snum = "";
              break;
          }
          g.drawString(snum, he_boxsledx + he_boxsledw, top + (sysFont.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(he_box, he_boxsledx + (instance.screenWidth >> 1), top, Graphics.LEFT | Graphics.TOP);
        if (arm_itemselected > 0) {
          // Once equipment is chosen, the cursor slot he_itemselect maps to goods 21 +
          // he_itemselect. Slot 2, for example, shows goods 23.
          g.drawImage(Goods.getImage(21 + he_itemselect), he_boxsledx + (instance.screenWidth >> 1) + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
        }
        top += he_boxsledh;
        top += sysFont.getHeight();
        // Before a material is picked, the count line shows ore stock. Afterwards it shows the
        // name and count of the equipment under the cursor.
        if (he_itemselected == 0) {
          if (he_itemselect == 0 && hero.goodsOnBox[0] > 0) { // 铁矿石
            g.drawString("铁矿石" + hero.goodsOnBox[0], he_infoleft, top, Graphics.LEFT | Graphics.TOP);
          }
          if (he_itemselect == 1 && hero.goodsOnBox[1] > 0) { // 精铁矿石
            g.drawString("精铁矿石×" + hero.goodsOnBox[1], he_infoleft, top, Graphics.LEFT | Graphics.TOP);
          }
          if (he_itemselect == 2 && hero.goodsOnBox[2] > 0) { // 黑铁矿石
            g.drawString("黑铁矿石×" + hero.goodsOnBox[2], he_infoleft, top, Graphics.LEFT | Graphics.TOP);
          }
        } else {
          // The he_itemselect < 7 test keeps the index inside goods 21 to 27, the seven weapon
          // slots.
          if (arm_itemselected == 0 && he_itemselect < 7 && hero.goodsOnBox[21 + he_itemselect] > 0) {
            g.drawString(Goods.goods[21 + he_itemselect].goodsName + hero.goodsOnBox[21 + he_itemselect],
                he_infoleft, top, Graphics.LEFT | Graphics.TOP);
          }
        }
        top += sysFont.getHeight();
        // 画选择框 he_menu
        top += 5;
        g.setColor(0xffffff);
        g.drawRoundRect(he_itemleft - 4, top, he_boxspacew * he_itemcol + 4, he_boxspaceh * he_itemrow + 4, 10, 10);
        top += 4;
        num = 0;
        for (int r = 0; r < he_itemrow; r++) {
          for (int c = 0; c < he_itemcol; c++) {
            if ((he_itemselect / he_itemcol) == r && (r * he_itemcol + c) == he_itemselect) {
              g.drawImage(he_sbox, he_itemleft + c * he_boxspacew, top, Graphics.LEFT | Graphics.TOP);
            } else {
              g.drawImage(he_box, he_itemleft + c * he_boxspacew, top, Graphics.LEFT | Graphics.TOP);
            }
            // The grid content depends on the stage: the ore slots before a material is picked,
            // the equipment goods 21 to 27 after.
            if (he_itemselected == 0) {
              if (num == 0 && hero.goodsOnBox[0] > 0) { // 铁矿石
                g.drawImage(Goods.getImage(0), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
              }
              if (num == 1 && hero.goodsOnBox[1] > 0) { // 精铁矿石
                g.drawImage(Goods.getImage(1), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
              }
              if (num == 2 && hero.goodsOnBox[2] > 0) { // 黑铁矿石
                g.drawImage(Goods.getImage(2), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
              }
              // In the ore grid, a fourth slot shows goods 4 when the hero holds it.
              if (num == 3 && hero.goodsOnBox[4] > 0) {
                g.drawImage(Goods.getImage(4), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
              }
            } else {
              if (num < 7 && hero.goodsOnBox[21 + num] > 0) {
                g.drawImage(Goods.getImage(21 + num), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
              }
            }
            num++;
          }
          top += he_boxspaceh;
        }
        // 画“合成完毕”
        if (GameState == ARMFINISH) {
          int l = ((instance.screenWidth >> 1) - 8) >> 1;
          int h = he_strfinish.length * sysFont.getHeight() + 16;
          int t = (instance.screenHeight >> 1) - (h >> 1);
          drawRect(g, l, t, instance.screenWidth >> 1, h);
          g.setColor(0xffffff);
          for (int i = 0; i < he_strfinish.length; i++) {
            g.drawString(he_strfinish[i], l + 8, t + 8 + i * sysFont.getHeight(), 0);
          }
          super.drawButton(g, "确定", null);
        } else {
          super.drawButton(g, "确定", "返回");
        }
        break;
      case ARMP:
      case ARMPSELECT:
      case ARMPFINISH:
      case ARMPCHECK:
        drawBack(g);
        top += 5;
        g.setClip(0, 0, instance.screenWidth, instance.screenHeight);
        g.setColor(0x000000);
        // arm_name
        g.drawString(arm_name, (instance.screenWidth >> 1) - (he_name_width >> 1), top, 0);
        top += (sysFont.getHeight() << 1);
        // he_info
        if (he_itemselected == 0) {
          temp = he_strselect.length;
        } else {
          if (arm_itemselected == 0) {
            temp = he_strselected.length;
          } else {
            temp = arm_strcheck.length;
          }
        }
        for (int i = 0; i < temp; i++) {
          if (he_itemselected == 0) {
            g.drawString(he_strselect[i], he_infoleft, top + i * sysFont.getHeight(), Graphics.LEFT | Graphics.TOP);
          } else {
            if (arm_itemselected == 0) {
              g.drawString(he_strselected[i], he_infoleft, top + i * sysFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            } else {
              g.drawString(arm_strcheck[i], he_infoleft, top + i * sysFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
          }
        }
        top += (sysFont.getHeight() << 1);
        // he_rect
        g.drawImage(he_box, he_boxsledx, top, Graphics.LEFT | Graphics.TOP);
        if (he_itemselected > 0) {
          // Armour materials are goods 3 to 5. he_itemselected + 2 maps selections 1, 2 and 3 to
          // those ids.
          g.drawImage(Goods.getImage(he_itemselected + 2), he_boxsledx + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
          String snum = null; // 用于合成个数字符
          // The labels ×10, ×20 and ×20 match the amounts that ARMPCHECK takes for materials 3, 4
          // and 5.
          switch (he_itemselected - 1) {
            case 0:
              snum = "×10";
              break;
            case 1:
            case 2:
              snum = "×20";
              break;
            case 3:
            default:
              snum = "";
              break;
          }
          g.drawString(snum, he_boxsledx + he_boxsledw, top + (sysFont.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(he_box, he_boxsledx + (instance.screenWidth >> 1), top, Graphics.LEFT | Graphics.TOP);
        if (arm_itemselected > 0) {
          // Armour pieces are goods 28 to 34, one per grid slot from 0 to 6.
          g.drawImage(Goods.getImage(28 + he_itemselect), he_boxsledx + (instance.screenWidth >> 1) + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
        }
        top += he_boxsledh;
        top += sysFont.getHeight();
        if (he_itemselected == 0) {
          if (he_itemselect == 0 && hero.goodsOnBox[3] > 0) { // 毛皮
            g.drawString("毛皮" + hero.goodsOnBox[3], he_infoleft, top, Graphics.LEFT | Graphics.TOP);
          }
          if (he_itemselect == 1 && hero.goodsOnBox[4] > 0) { // 轻皮革
            g.drawString("轻皮革×" + hero.goodsOnBox[4], he_infoleft, top, Graphics.LEFT | Graphics.TOP);
          }
          if (he_itemselect == 2 && hero.goodsOnBox[5] > 0) { // 硬甲皮
            g.drawString("硬甲皮×" + hero.goodsOnBox[5], he_infoleft, top, Graphics.LEFT | Graphics.TOP);
          }
        } else {
          // As in the weapon screen, the count line switches from leather stock to the name and
          // count of the armour piece under the cursor.
          if (arm_itemselected == 0 && he_itemselect < 7 && hero.goodsOnBox[28 + he_itemselect] > 0) {
            g.drawString(Goods.goods[28 + he_itemselect].goodsName + hero.goodsOnBox[28 + he_itemselect],
                he_infoleft, top, Graphics.LEFT | Graphics.TOP);
          }
        }
        top += sysFont.getHeight();
        // 画选择框 he_menu
        top += 5;
        g.setColor(0xffffff);
        g.drawRoundRect(he_itemleft - 4, top, he_boxspacew * he_itemcol + 4, he_boxspaceh * he_itemrow + 4, 10, 10);
        top += 4;
        num = 0;
        for (int r = 0; r < he_itemrow; r++) {
          for (int c = 0; c < he_itemcol; c++) {
            if ((he_itemselect / he_itemcol) == r && (r * he_itemcol + c) == he_itemselect) {
              g.drawImage(he_sbox, he_itemleft + c * he_boxspacew, top, Graphics.LEFT | Graphics.TOP);
            } else {
              g.drawImage(he_box, he_itemleft + c * he_boxspacew, top, Graphics.LEFT | Graphics.TOP);
            }
            if (he_itemselected == 0) {
              if (num == 0 && hero.goodsOnBox[3] > 0) { // 毛皮
                g.drawImage(Goods.getImage(3), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
              }
              if (num == 1 && hero.goodsOnBox[4] > 0) { // 轻皮革
                g.drawImage(Goods.getImage(4), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
              }
              if (num == 2 && hero.goodsOnBox[5] > 0) { // 硬甲皮
                g.drawImage(Goods.getImage(5), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
              }
            } else {
              if (num < 7 && hero.goodsOnBox[28 + num] > 0) {
                g.drawImage(Goods.getImage(28 + num), he_itemleft + c * he_boxspacew + (he_boxsledw >> 1), top + (he_boxsledh >> 1), Graphics.VCENTER | Graphics.HCENTER);
              }
            }
            num++;
          }
          top += he_boxspaceh;
        }
        // 画“合成完毕”
        if (GameState == ARMPFINISH) {
          int l = ((instance.screenWidth >> 1) - 8) >> 1;
          int h = he_strfinish.length * sysFont.getHeight() + 16;
          int t = (instance.screenHeight >> 1) - (h >> 1);
          drawRect(g, l, t, instance.screenWidth >> 1, h);
          g.setColor(0xffffff);
          for (int i = 0; i < he_strfinish.length; i++) {
            g.drawString(he_strfinish[i], l + 8, t + 8 + i * sysFont.getHeight(), 0);
          }
          super.drawButton(g, "确定", null);
        } else {
          super.drawButton(g, "确定", "返回");
        }
        break;
      case PATCH:
        // The dialog is shown while script.b[19] is 0 or any of bits 2 to 7 is unset. Once all six
        // bits are set, the other branch runs instead.
        if (GameSystem.instance.script.b[19] == 0 || (!checkBitValue(2) || !checkBitValue(3) || !checkBitValue(4) || !checkBitValue(5) || !checkBitValue(6) || !checkBitValue(7))) {
          // patch_index is -1 only before the first build or after releasePatch. This keeps the
          // dialog from being rebuilt every frame.
          if (patch_index == -1) {
            String[] m = {"3元便可继续后面精彩游戏", "6元继续游戏并开启无限存盘功能"};
            String t = "是否继续游戏：";
            // Builds the dialog as index 2 with option 1 preselected. count is taken from the
            // array length, here 2.
            initPatch(t, m, 2, 1, m.length);
          }
        } else {
          // With every bit already set, the named NPC's event counter is raised to at least 10 and
          // the state changes to 3. The method returns before drawPatch.
          int id = Npc.getIdFromName("瑞克父亲");
          if (Npc.npcEvent[id] < 10) {
            Npc.npcEvent[id] = 10;
            GameState = 3;
            return;
          }
        }
        drawPatch(g);
        break;
      case PATCHSEND:
        // patchSend fills sendtime before switching to this state. If it is null, nothing is
        // drawn.
        if (sendtime != null) {
          int t = 5;
          g.setClip(0, 0, screen_w, screen_h);
          g.setColor(0);
          g.fillRect(0, 0, screen_w, screen_h);
          g.setColor(0xffffff);
          for (int i = 0; i < sendtime.length; i++) {
            g.drawString(sendtime[i], 5, t, 0);
            t += sysFont.getHeight();
          }
        }
        break;
      case TOOL:
        // The shop images are loaded once and kept in static fields. A failed load is ignored and
        // leaves them null.
        if (money == null) {
          try {
            money = Image.createImage("/goods/35.png");
            toolbox = Image.createImage("/other/rect.png");
          } catch (Exception e) {
          }
        }
        instance.brushScreen(0, g);
        instance.drawRect(g, 0, 0, screen_w, screen_h);
        g.setColor(0xffffff);
        int toolt = 7;
        // The title is centred horizontally. Its bottom edge sits half a font height below y = 14.
        g.drawString("商店", screen_w >> 1, toolt + 7 + (sysFont.getHeight() >> 1), Graphics.HCENTER | Graphics.BOTTOM);
        toolt += (sysFont.getHeight() + 2);
        // heroCurrValue[17] is the gold shown as 金钱. info is built only to measure its width, so
        // the text ends 7 pixels from the right edge.
        String info = "金钱:" + hero.heroCurrValue[17];
        g.drawString("金钱:" + hero.heroCurrValue[17], screen_w - sysFont.stringWidth(info) - 7, toolt,
            Graphics.LEFT | Graphics.TOP);
        toolt += (sysFont.getHeight() + 2);
        String[] toolstr = null;
        // tools is kept between 0 and 4 by the TOOL key handler, so one of these five cases always
        // sets toolstr before the loop below uses it.
        switch (tools) {
          case 0:
            toolstr = Tool.cutString(sysFont, "获得100金", screen_w - 20);
            break;
          case 1:
            toolstr = Tool.cutString(sysFont, "获得3个血瓶", screen_w - 20);
            break;
          case 2:
            toolstr = Tool.cutString(sysFont, "获得3个蓝瓶", screen_w - 20);
            break;
          case 3:
            toolstr = Tool.cutString(sysFont, "获得5块精铁", screen_w - 20);
            break;
          case 4:
            toolstr = Tool.cutString(sysFont, "获2张硬皮甲", screen_w - 20);
            break;
        }
        for (int i = 0; i < toolstr.length; i++) {
          g.drawString(toolstr[i], 10, toolt, Graphics.LEFT | Graphics.TOP);
          toolt += sysFont.getHeight();
        }
        // The icon strip is a 100 × 30 panel. The five icons are 16 pixels apart, starting 18
        // pixels in, in the same order as the tools cases.
        drawRect(g, toolx, tooly, 100, 30);
        int x = toolx + 18;
        int y = tooly + 15;
        g.drawImage(money, x, y, Graphics.VCENTER | Graphics.HCENTER);
        x += 16;
        g.drawImage(Goods.getImage(12), x, y, Graphics.VCENTER | Graphics.HCENTER);
        x += 16;
        g.drawImage(Goods.getImage(15), x, y, Graphics.VCENTER | Graphics.HCENTER);
        x += 16;
        g.drawImage(Goods.getImage(1), x, y, Graphics.VCENTER | Graphics.HCENTER);
        x += 16;
        g.drawImage(Goods.getImage(5), x, y, Graphics.VCENTER | Graphics.HCENTER);
        x += 16;
        // 选中框
        x = toolx + 18 + (tools * 16);
        g.drawImage(toolbox, x, y, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0xffffff);
        super.drawButton(g, "确定", "返回");
        break;
      default:
        // 无需动作
        break;
    }
  }

  // **********定义画面内按键的反应********

  public void gameRun() {
    // Each case reads the keys for one GameState. Within a case, the first matching key is handled
    // and the case ends.
    switch (GameState) {
      case HE:
      case HEP:
      case ARM:
      case ARMSELECT:
      case ARMP:
      case ARMPSELECT:
        // 合成与升级的选择场景
        if (testKeyDown(KEYS_SOFT_RIGHT)) {
          // Within this case list the test is true only for ARMSELECT and ARMPSELECT. The back key
          // then returns to material choice and clears both selections, instead of leaving the
          // screen.
          if (GameState >= ARM && GameState != ARM && GameState != ARMP) {
            if (GameState == ARMSELECT) {
              GameState = ARM;
            } else {
              GameState = ARMP;
            }
            he_itemselected = 0;
            arm_itemselected = 0;
            break;
          }
          // From the first stage of any screen, the back key frees the shared resources and
          // returns to normal play.
          releaseHE();
          GameState = GS_PLAY;
          break;
        }
        // Left and right stop at the ends instead of wrapping. The cursor stays within 0 to
        // he_itemrow * he_itemcol - 1.
        if (testKeyDown(KEYS_LEFT)) {
          he_itemselect--;
          if (he_itemselect < 0) {
            he_itemselect = 0;
          }
          break;
        }
        if (testKeyDown(KEYS_RIGHT)) {
          he_itemselect++;
          if (he_itemselect >= (he_itemrow * he_itemcol)) {
            he_itemselect = he_itemrow * he_itemcol - 1;
          }
          break;
        }
        // Up and down move by a whole row. A move that would leave the grid is undone: with 4
        // columns, slot 2 plus up gives -2, which is set back to 2.
        if (testKeyDown(KEYS_UP)) {
          he_itemselect -= he_itemcol;
          if (he_itemselect < 0) {
            he_itemselect += he_itemcol;
          }
          break;
        }
        if (testKeyDown(KEYS_DOWN)) {
          he_itemselect += he_itemcol;
          if (he_itemselect >= (he_itemrow * he_itemcol)) {
            he_itemselect -= he_itemcol;
          }
          break;
        }
        if (testKeyDown(KEYS_FIRE) || testKeyDown(KEYS_SOFT_LEFT)) {
          // In this case list, only HE and HEP are below ARM. The material goods id is the slot
          // for ore and the slot plus 3 for leather.
          if (GameState < ARM) { // 第一项选定
            if (he_itemselect < 2 && hero.goodsOnBox[he_itemselect + (GameState == HE ? 0 : 3)] > 0) {
              // The material is stored as slot + 1, so that 0 can mean nothing chosen.
              he_itemselected = he_itemselect + 1;
              GameState = GameState == HE ? HESELECTED : HEPSELECTED;
            }
            break;
          }
          if (GameState == ARM) {
            // Only the first three slots are upgrade materials, and only while the hero holds that
            // goods.
            if (he_itemselect < 3 && hero.goodsOnBox[he_itemselect] > 0) {
              he_itemselected = he_itemselect + 1;
              GameState = ARMSELECT;
            }
            break;
          }
          if (GameState == ARMP) {
            if (he_itemselect < 3 && hero.goodsOnBox[he_itemselect + 3] > 0) {
              he_itemselected = he_itemselect + 1;
              GameState = ARMPSELECT;
            }
            break;
          }
          if (GameState == ARMSELECT) {
            // In the second upgrade stage the cursor picks equipment. Slot n means goods 21 + n,
            // and only held items can be chosen.
            if (he_itemselect < 7 && hero.goodsOnBox[21 + he_itemselect] > 0) {
              arm_itemselected = he_itemselect + 1;
              GameState = ARMCHECK;
            }
            break;
          }
          if (GameState == ARMPSELECT) {
            if (he_itemselect < 7 && hero.goodsOnBox[28 + he_itemselect] > 0) {
              arm_itemselected = he_itemselect + 1;
              GameState = ARMPCHECK;
            }
            break;
          }
        }
        break;
      case HESELECTED:
        // The back key and the confirm keys are tested one after the other. A confirm in the same
        // call still goes on to HEFINISH.
        if (testKeyDown(KEYS_SOFT_RIGHT)) {
          GameState = HE;
          he_itemselected = 0;
        }
        if (testKeyDown(KEYS_SOFT_LEFT) || testKeyDown(KEYS_FIRE)) {
          // The state moves to HEFINISH before any check, so every outcome, including a refusal,
          // is reported in the popup.
          GameState = HEFINISH;
          // Each attempt costs 20 gold, and it is taken only once the material check has also
          // passed.
          if (hero.heroCurrValue[17] < 20) {
            he_strfinish = null;
            he_strfinish = Tool.cutString(sysFont, "你没有足够的金币", he_finishwidth - 16);
            break;
          } else {
            switch (he_itemselect) {
              case 0:
                if (hero.goodsOnBox[0] < 5) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你没有足够的矿石", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 20;
                  // A roll above 50 succeeds, and only this recipe sets he_firstitem. On failure
                  // the gold is still spent and 2 ore are lost.
                  if (Tool.getRandomIn(0, 100) > 50) {
                    he_firstitem = true;
                    hero.goodsOnBox[0] -= 5;
                    hero.goodsOnBox[1]++;
                    // Stacks are capped at 99, so a product made while holding 99 is lost.
                    if (hero.goodsOnBox[1] > 99) {
                      hero.goodsOnBox[1] = 99;
                    }
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你得到了精铁矿石", he_finishwidth - 16);
                  } else {
                    hero.goodsOnBox[0] -= 2;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "抱歉，失败了，有2块矿石融掉了。", he_finishwidth - 16);
                  }
                }
                break;
              case 1:
                if (hero.goodsOnBox[1] < 5) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你没有足够的矿石", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 20;
                  // The higher threshold of 70 makes this recipe succeed less often than ore
                  // recipe 0. Failure again costs 2 ore.
                  if (Tool.getRandomIn(0, 100) > 70) {
                    hero.goodsOnBox[1] -= 5;
                    hero.goodsOnBox[2]++;
                    if (hero.goodsOnBox[2] > 99) {
                      hero.goodsOnBox[2] = 99;
                    }
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你得到了黑铁矿石", he_finishwidth - 16);
                  } else {
                    hero.goodsOnBox[1] -= 2;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "抱歉，失败了，有2块矿石融掉了。", he_finishwidth - 16);
                  }
                }
                break;
              case 2:
                if (hero.goodsOnBox[3] < 10) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你的皮革数量不够", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 20;
                  // A failed leather recipe costs 4 of the 10 pieces it needs.
                  if (Tool.getRandomIn(0, 100) > 70) {
                    hero.goodsOnBox[3] -= 10;
                    hero.goodsOnBox[4]++;
                    if (hero.goodsOnBox[4] > 99) {
                      hero.goodsOnBox[4] = 99;
                    }
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你得到了轻皮革", he_finishwidth - 16);
                  } else {
                    hero.goodsOnBox[3] -= 4;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "抱歉，没有成功，损失了4块材料。", he_finishwidth - 16);
                  }
                }
                break;
              case 3:
                if (hero.goodsOnBox[4] < 10) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你的皮革数量不够", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 20;
                  if (Tool.getRandomIn(0, 100) > 70) {
                    hero.goodsOnBox[4] -= 10;
                    hero.goodsOnBox[5]++;
                    if (hero.goodsOnBox[5] > 99) {
                      hero.goodsOnBox[5] = 99;
                    }
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你得到了硬甲皮", he_finishwidth - 16);
                  } else {
                    hero.goodsOnBox[4] -= 4;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "抱歉，没有成功，损失了4块材料。", he_finishwidth - 16);
                  }
                }
                break;
            }
          }
        }
        break;
      case HEFINISH:
      case HEPFINISH:
        if (testKeyDown(KEYS_SOFT_LEFT) || testKeyDown(KEYS_FIRE)) {
          // If a recipe succeeded while the quest value heroCurrValue[18] is 12, confirming moves
          // it to 13, leaves the screen and starts the matching script instead of returning to the
          // grid.
          if (he_firstitem && hero.heroCurrValue[18] == 12) { // 完成任务
            hero.heroCurrValue[18] = 13;
            releaseHE();
            GameState = GS_PLAY;
            script.start("/npc/h13.scr");
            break;
          }
          if (he_firstitem && hero.heroCurrValue[18] == 17) { // 完成任务
            hero.heroCurrValue[18] = 18;
            releaseHE();
            GameState = GS_PLAY;
            script.start("/npc/h18.scr");
            break;
          }
          // Otherwise the screen goes back to its own first stage with no material chosen.
          // he_firstitem stays set until the next initHE.
          GameState = GameState == HEFINISH ? HE : HEP;
          he_itemselected = 0;
        }
        break;
      case HEPSELECTED:
        if (testKeyDown(KEYS_SOFT_RIGHT)) {
          GameState = HEP;
          he_itemselected = 0;
        }
        if (testKeyDown(KEYS_SOFT_LEFT) || testKeyDown(KEYS_FIRE)) {
          GameState = HEPFINISH;
          if (hero.heroCurrValue[17] < 20) {
            he_strfinish = null;
            he_strfinish = Tool.cutString(sysFont, "你没有足够的金币", he_finishwidth - 16);
            break;
          } else {
            switch (he_itemselect) {
              case 0:
                if (hero.goodsOnBox[3] < 10) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你的皮革数量不够", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 20;
                  // Leather recipe 0 here mirrors case 2 of HESELECTED and also sets he_firstitem
                  // on success.
                  if (Tool.getRandomIn(0, 100) > 70) {
                    he_firstitem = true;
                    hero.goodsOnBox[3] -= 10;
                    hero.goodsOnBox[4]++;
                    if (hero.goodsOnBox[4] > 99) {
                      hero.goodsOnBox[4] = 99;
                    }
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你得到了轻皮革", he_finishwidth - 16);
                  } else {
                    hero.goodsOnBox[3] -= 4;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "抱歉，没有成功，损失了4块材料。", he_finishwidth - 16);
                  }
                }
                break;
              case 1:
                if (hero.goodsOnBox[4] < 10) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你的皮革数量不够", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 20;
                  if (Tool.getRandomIn(0, 100) > 70) {
                    hero.goodsOnBox[4] -= 10;
                    hero.goodsOnBox[5]++;
                    if (hero.goodsOnBox[5] > 99) {
                      hero.goodsOnBox[5] = 99;
                    }
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你得到了硬甲皮", he_finishwidth - 16);
                  } else {
                    hero.goodsOnBox[4] -= 4;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "抱歉，没有成功，损失了4块材料。", he_finishwidth - 16);
                  }
                }
                break;
            }
          }
        }
        break;
      case ARMFINISH:
        if (testKeyDown(KEYS_SOFT_LEFT) || testKeyDown(KEYS_FIRE)) {
          // The quest step for the weapon upgrade moves heroCurrValue[18] from 14 to 15.
          // he_firstitem is set only by a successful upgrade with material 0.
          if (he_firstitem && hero.heroCurrValue[18] == 14) {
            hero.heroCurrValue[18] = 15;
            releaseHE();
            GameState = GS_PLAY;
            script.start("/npc/h15.scr");
            break;
          }
          GameState = ARM;
          he_itemselected = 0;
          arm_itemselected = 0;
        }
        break;
      case ARMCHECK:
        // 升级武器
        if (testKeyDown(KEYS_SOFT_RIGHT)) {
          GameState = ARMSELECT;
          arm_itemselected = 0;
        }
        if (testKeyDown(KEYS_SOFT_LEFT) || testKeyDown(KEYS_FIRE)) {
          GameState = ARMFINISH;
          // Upgrades cost 50 gold. As with crafting, the gold is taken only after the material
          // count check passes.
          if (hero.heroCurrValue[17] < 50) {
            he_strfinish = null;
            he_strfinish = Tool.cutString(sysFont, "你没有足够的金币", he_finishwidth - 16);
            break;
          } else {
            // Bonuses by material: goods 0 gives +1 (5 ore, roll above 20), goods 1 gives +5 (10
            // ore, above 50), goods 2 gives +10 (10 ore, above 70).
            switch (he_itemselected - 1) {
              case 0:
                if (hero.goodsOnBox[0] < 5) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你没有足够的矿石", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 50;
                  if (Tool.getRandomIn(0, 100) > 20) {
                    he_firstitem = true;
                    hero.goodsOnBox[0] -= 5;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你的武器攻击加1", he_finishwidth - 16);
                    // addEffect replaces the stored byte for this weapon rather than adding to it.
                    // A +1 after an earlier +10 leaves the bonus at 1.
                    addEffect(21 + he_itemselect, 1);
                  } else {
                    // A failed attempt loses 3 of the 5 ore, or 6 of 10 for the other materials,
                    // as the message says.
                    hero.goodsOnBox[0] -= 3;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "真糟糕，火太大了，损失了3/5的矿石。", he_finishwidth - 16);
                  }
                }
                break;
              case 1:
                if (hero.goodsOnBox[1] < 10) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你没有足够的矿石", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 50;
                  if (Tool.getRandomIn(0, 100) > 50) {
                    hero.goodsOnBox[1] -= 10;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你的武器攻击加5", he_finishwidth - 16);
                    addEffect(21 + he_itemselect, 5);
                  } else {
                    hero.goodsOnBox[1] -= 6;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "真糟糕，火太大了，损失了3/5的矿石。", he_finishwidth - 16);
                  }
                }
                break;
              case 2:
                if (hero.goodsOnBox[2] < 10) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你没有足够的矿石", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 50;
                  if (Tool.getRandomIn(0, 100) > 70) {
                    hero.goodsOnBox[2] -= 10;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你的武器攻击加10", he_finishwidth - 16);
                    addEffect(21 + he_itemselect, 10);
                  } else {
                    hero.goodsOnBox[2] -= 6;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "真糟糕，火太大了，损失了3/5的矿石。", he_finishwidth - 16);
                  }
                }
                break;
            }
          }
        }
        break;
      case ARMPFINISH:
        if (testKeyDown(KEYS_SOFT_LEFT) || testKeyDown(KEYS_FIRE)) {
          // The armour upgrade quest step moves heroCurrValue[18] from 19 to 20.
          if (he_firstitem && hero.heroCurrValue[18] == 19) {
            hero.heroCurrValue[18] = 20;
            releaseHE();
            GameState = GS_PLAY;
            script.start("/npc/h20.scr");
            break;
          }
          GameState = ARMP;
          he_itemselected = 0;
          arm_itemselected = 0;
        }
        break;
      case ARMPCHECK:
        // 升级护甲
        if (testKeyDown(KEYS_SOFT_RIGHT)) {
          GameState = ARMPSELECT;
          arm_itemselected = 0;
        }
        if (testKeyDown(KEYS_SOFT_LEFT) || testKeyDown(KEYS_FIRE)) {
          GameState = ARMPFINISH;
          if (hero.heroCurrValue[17] < 50) {
            he_strfinish = null;
            he_strfinish = Tool.cutString(sysFont, "你没有足够的金币", he_finishwidth - 16);
            break;
          } else {
            // Armour bonuses: goods 3 gives +1 (10 pieces), goods 4 gives +5 (20 pieces), goods 5
            // gives +10 (20 pieces). A failure loses 6 or 12 pieces.
            switch (he_itemselected - 1) {
              case 0:
                if (hero.goodsOnBox[3] < 10) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你的皮革数量不够", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 50;
                  if (Tool.getRandomIn(0, 100) > 20) {
                    he_firstitem = true;
                    hero.goodsOnBox[3] -= 10;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你的护护甲防御加1", he_finishwidth - 16);
                    // The bonus goes to armour goods 28 + he_itemselect, so it is stored in
                    // script.b[17] or script.b[18].
                    addEffect(28 + he_itemselect, 1);
                  } else {
                    hero.goodsOnBox[3] -= 6;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你的材料中有3/5是破碎的，无法用来升级。", he_finishwidth - 16);
                  }
                }
                break;
              case 1:
                if (hero.goodsOnBox[4] < 20) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你的皮革数量不够", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 50;
                  if (Tool.getRandomIn(0, 100) > 50) {
                    hero.goodsOnBox[4] -= 20;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你的护甲防御加5", he_finishwidth - 16);
                    addEffect(28 + he_itemselect, 5);
                  } else {
                    hero.goodsOnBox[4] -= 12;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你的材料中有3/5是破碎的，无法用来升级。", he_finishwidth - 16);
                  }
                }
                break;
              case 2:
                if (hero.goodsOnBox[5] < 20) {
                  he_strfinish = null;
                  he_strfinish = Tool.cutString(sysFont, "你的皮革数量不够", he_finishwidth - 16);
                } else {
                  hero.heroCurrValue[17] -= 50;
                  if (Tool.getRandomIn(0, 100) > 70) {
                    hero.goodsOnBox[5] -= 20;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你的护甲防御加10", he_finishwidth - 16);
                    addEffect(28 + he_itemselect, 10);
                  } else {
                    hero.goodsOnBox[5] -= 12;
                    he_strfinish = null;
                    he_strfinish = Tool.cutString(sysFont, "你的材料中有3/5是破碎的，无法用来升级。", he_finishwidth - 16);
                  }
                }
                break;
            }
          }
        }
        break;
      case PATCH:
        // Key code 2048 moves the option back, wrapping from the first option to the last. Key
        // code 4096 moves forward, wrapping to the first.
        if (testKeyDown(2048)) {
          patch_select--;
          if (patch_select < 0) {
            patch_select = patch_count - 1;
          }
          System.out.println("select:" + patch_select);
          return;
        }
        if (testKeyDown(4096)) {
          patch_select++;
          if (patch_select >= patch_count) {
            patch_select = 0;
          }
          return;
        }
        // Either of the two confirm codes runs patchGame. Its result and patch_index decide the
        // next state.
        if (testKeyDown(262144) || testKeyDown(32768)) {
          if (patchGame()) {
            // On success, index 2 or 3 moves to state 3. Other indices only free the dialog, and
            // GameState keeps the value that patchGame set.
            switch (patch_index) {
              case 2:
              case 3:
                GameState = 3;
                releasePatch();
                return;
              default:
                releasePatch();
                break;
            }
          } else {
            // On failure, index 2 or 3 calls showMenu(true), and index 4 or 5 frees the dialog and
            // moves to state 4.
            switch (patch_index) {
              case 2:
              case 3:
                showMenu(true);
                return;
              case 4:
              case 5:
                releasePatch();
                GameState = 4;
                return;
            }
          }
        }
        // Key code 524288 cancels, with the same outcome per patch_index as a failed patchGame.
        if (testKeyDown(524288)) {
          switch (patch_index) {
            case 2:
            case 3:
              showMenu(true);
              return;
            case 4:
            case 5:
              releasePatch();
              GameState = 4;
              return;
          }
        }
        break;
      case TOOL:
        // Key codes 8192 and 16384 move through the five shop items, wrapping at both ends.
        if (testKeyDown(8192)) {
          tools--;
          if (tools < 0) {
            tools = 4;
          }
        } else if (testKeyDown(16384)) {
          tools++;
          if (tools >= 5) {
            tools = 0;
          }
        } else if (testKeyDown(262144) || testKeyDown(32768)) {
          // Item ids 12 to 16 are passed to sms.a. The goods are granted only when it returns
          // true.
          if (sms.a(12 + tools, true)) {
            switch (tools) {
              case 0:
                hero.heroCurrValue[17] += 100;
                break;
              case 1:
                // A stack is topped up only while it is below 120, so the count can reach at most
                // 122 for the +3 items. Gold has no cap.
                if (hero.goodsOnBox[12] < 120) {
                  hero.goodsOnBox[12] += 3;
                }
                break;
              case 2:
                if (hero.goodsOnBox[15] < 120) {
                  hero.goodsOnBox[15] += 3;
                }
                break;
              case 3:
                if (hero.goodsOnBox[1] < 120) {
                  hero.goodsOnBox[1] += 5;
                }
                break;
              case 4:
                if (hero.goodsOnBox[5] < 120) {
                  hero.goodsOnBox[5] += 2;
                }
                break;
            }
            // The game is saved right after any successful purchase.
            GameSystem.instance.save();
          }
        } else if (testKeyDown(524288)) {
          // Leaving the shop clears GameSystem.showinfo and sets the state to 3.
          GameSystem.showinfo = false;
          GameState = 3;
        }
        break;
    }
  }

  // *****添加自定义方法等******
  static final int HE = 100;
  static final int HESELECTED = 101;
  static final int HEFINISH = 102;
  static final int HEP = 105;
  static final int HEPSELECTED = 106;
  static final int HEPFINISH = 107;

  /**
   * ARM is the dividing value: initHE and gameRun treat any state below ARM as a crafting screen
   * (HE or HEP), and ARM or above as an upgrade screen.
   */
  static final int ARM = 110;
  static final int ARMSELECT = 111;
  static final int ARMFINISH = 112;
  static final int ARMCHECK = 113;
  static final int ARMP = 115;
  static final int ARMPSELECT = 116;
  static final int ARMPFINISH = 117;
  static final int ARMPCHECK = 118;

  /**
   * Fixed 128 × 144 size used by the shop, purchase dialog, title and pause screens. The crafting
   * screens use instance.screenWidth and screenHeight.
   */
  public static int screen_w = 128;
  public static int screen_h = 144;

  public static b sms = null;

  /**
   * Key under which patchGame saves, and the constructor loads, the five-int array.
   */
  public static String patch = "rwuMH";

  static final int PATCH = 150;
  static final int PATCHSEND = 151;
  static final int TOOL = 152;

  /**
   * Set by initHE and cleared by releaseHE. drawBack checks it so that resources are loaded lazily
   * on the first frame of a screen.
   */
  static boolean HE_INIT = false;

  /**
   * With screen_w 128 this gives (128 - 90) >> 1 = 19. The strip's icons then centre at x 37 to
   * 101.
   */
  static int toolx = (screen_w - 80 - 10) >> 1;
  /**
   * Places the 30-pixel shop panel so that two font heights are left below it. It is computed
   * once, when the class is initialised.
   */
  static int tooly = screen_h - (sysFont.getHeight() << 1) - 30;
  static int tools = 0;

  static Image money = null;
  static Image toolbox = null;

  // **********以下属性为合成换装备用到的变量等********
  int he_bcolor = 0x6C7CBC; // 背景色
  /**
   * The background image is drawn in clipped pieces by drawBack.
   */
  Image he_imgback = null; // 背景
  Image he_box = null, he_sbox = null; // 整个合成画面中使用的矩形框
  /**
   * Hint lines, already wrapped to the screen width minus twice he_infoleft. initHE rebuilds them
   * only when they are null.
   */
  String he_strselect[] = null, he_strselected[] = null, arm_strcheck[] = null;
  String he_strfinish[] = null; // 合成完毕时提示信息
  String he_name = "合成", arm_name = "升级";
  /**
   * Measured once, from the crafting title. The upgrade screens centre arm_name with this same
   * width.
   */
  int he_name_width = sysFont.stringWidth(he_name);
  int he_infoleft = 20;
  /**
   * he_boxsledx is set by initHE to a quarter of the screen width minus 10, so it is 22 on a
   * 128-pixel screen.
   */
  int he_boxsledw = 20, he_boxsledh = 20, he_boxsledx = 0; // he_rect框尺寸
  int he_boxspacew = 25, he_boxspaceh = 20; // 选择框间的间隔
  /**
   * Three rows. The column count is filled in by initHE from the screen width.
   */
  int he_itemcol = 0, he_itemrow = 3; // 物品的列数与行数
  int he_itemleft = 0; // 选择框左边x是多少
  /**
   * he_itemselect is the cursor's row-major slot. he_itemselected is the chosen material slot plus
   * one, with 0 meaning none.
   */
  int he_itemselect = 0, he_itemselected = 0;
  /**
   * The chosen equipment slot plus one, used only by the upgrade screens. 0 means no equipment has
   * been picked.
   */
  int arm_itemselected = 0;
  int he_finishwidth = 0; // “合成成功”提示框的宽度
  /**
   * Reset by initHE. It is set only by the first recipe or material of each screen, and the FINISH
   * handlers check it before advancing a quest step.
   */
  boolean he_firstitem = false; // 是否有过成功的合成或升级

  /**
   * 初始化合成场景
   */
  public void initHE() {
    // Images already loaded are kept. Any exception aborts the rest of setup, leaving HE_INIT
    // false, so drawBack calls this again on the next frame.
    try {
      if (he_imgback == null) {
        he_imgback = Image.createImage("/other/heback.png");
      }
      if (he_box == null) {
        he_box = Image.createImage("/other/box.png");
      }
      if (he_sbox == null) {
        he_sbox = Image.createImage("/other/sbox.png");
      }
      if (he_strselect == null) {
        // The text depends on the current state. Because releaseHE nulls these strings, switching
        // between crafting and upgrading rebuilds them with the right wording.
        if (GameState < ARM) {
          he_strselect = Tool.cutString(sysFont, "选择要合成的材料后确定", instance.screenWidth - (he_infoleft << 1));
        } else {
          he_strselect = Tool.cutString(sysFont, "选择升级需要的材料后确定", instance.screenWidth - (he_infoleft << 1));
        }
      }
      if (he_strselected == null) {
        if (GameState < ARM) {
          he_strselected = Tool.cutString(sysFont, "按确定开始合成", instance.screenWidth - (he_infoleft << 1));
        } else {
          he_strselected = Tool.cutString(sysFont, "选择要升级的装备后确定", instance.screenWidth - (he_infoleft << 1));
        }
      }
      if (GameState >= ARM) {
        arm_strcheck = Tool.cutString(sysFont, "按确定开始升级", instance.screenWidth - (he_infoleft << 1));
      }
      // For a 128-pixel screen: he_boxsledx 22, he_itemcol (128 - 20) / 25 = 4, he_itemleft (128 -
      // 100) >> 1 = 14, and popup width 64.
      he_boxsledx = ((instance.screenWidth >> 1) >> 1) - 10;
      he_itemcol = (instance.screenWidth - 20) / (he_boxspacew);
      he_itemleft = ((instance.screenWidth - he_itemcol * he_boxspacew) >> 1);
      // Entering a screen always starts with nothing selected and he_firstitem false.
      he_itemselected = 0;
      arm_itemselected = 0;
      he_finishwidth = instance.screenWidth >> 1;
      he_firstitem = false;
      HE_INIT = true;
    } catch (Exception e) {
    }
  }

  /**
   * 释放合成场景资源
   */
  public void releaseHE() {
    // Dropping the references and asking for garbage collection frees memory between screens.
    // Setting HE_INIT false makes the next drawBack reload what is needed.
    he_imgback = null;
    he_box = null;
    he_strselect = null;
    he_strselected = null;
    arm_strcheck = null;
    HE_INIT = false;
    System.gc();
  }

  /**
   * 画合成背景
   *
   * @param g Graphics
   */
  void drawBack(Graphics g) {
    // Initialisation happens here, so any screen that paints its background first has its
    // resources ready.
    if (!HE_INIT) {
      initHE();
    }
    // 1.全部为 he_bcolor 填充
    g.setClip(0, 0, instance.screenWidth, instance.screenHeight);
    g.setColor(he_bcolor);
    g.fillRect(0, 0, instance.screenWidth, instance.screenHeight);
    // 2.分块填充四个边框
    // 上下二框填充
    int col = (instance.screenWidth / 83) + 1;
    for (int i = 0; i < col; i++) {
      // 上方框
      g.setClip(i * 83, 0, 83, 4);
      g.drawImage(he_imgback, i * 83 - 33, 0, Graphics.TOP | Graphics.LEFT);
      // 下方框
      g.setClip(i * 83, instance.screenHeight - 4, 83, 4);
      g.drawImage(he_imgback, i * 83 - 4, instance.screenHeight - 120, Graphics.TOP | Graphics.LEFT);
    }
    // The vertical edges repeat every 77 pixels. For a 144-pixel screen, 144 / 77 + 1 gives 2
    // tiles.
    int row = (instance.screenHeight / 77) + 1;
    // 左右二框填充
    for (int i = 0; i < row; i++) {
      // 左方框
      g.setClip(0, i * 77, 4, 77);
      g.drawImage(he_imgback, 0, i * 77 - 39, Graphics.TOP | Graphics.LEFT);
      // 右方框
      g.setClip(instance.screenWidth - 4, i * 77, 4, 77);
      g.drawImage(he_imgback, instance.screenWidth - 120, i * 77 - 4, Graphics.TOP | Graphics.LEFT);
    }
    // 3.四个角填充
    g.setClip(0, 0, 33, 39);
    g.drawImage(he_imgback, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setClip(instance.screenWidth - 33, 0, 33, 39);
    g.drawImage(he_imgback, instance.screenWidth - 120, 0, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, instance.screenHeight - 39, 33, 39);
    g.drawImage(he_imgback, 0, instance.screenHeight - 120, Graphics.TOP | Graphics.LEFT);
    g.setClip(instance.screenWidth - 33, instance.screenHeight - 39, 33, 39);
    g.drawImage(he_imgback, instance.screenWidth - 120, instance.screenHeight - 120,
        Graphics.TOP | Graphics.LEFT);
  }

  // 管理自己的标题菜单的数据和方法

  /**
   * 标题菜单用图片。
   */
  Image face, menuback, pointer;
  /**
   * Loaded by paintPause when needed and dropped by releasePause.
   */
  Image pause;

  /**
   * 画封面
   *
   * @param g Graphics
   */
  public void drawFace(Graphics g) {
    // The cover is loaded on first use and kept until initMenu drops it. A load failure is
    // ignored.
    try {
      if (face == null) {
        face = Image.createImage("/face.png");
      }
      g.setClip(0, 0, screen_w, screen_h);
      g.drawImage(face, 0, 0, Graphics.TOP | Graphics.LEFT);
    } catch (Exception e) {
    }
  }

  /**
   * 初始化音乐。
   */
  public void initMusic() {
    MusicPlayer.reLoadMusic();
  }

  /**
   * 菜单文字与指针的位置变量等。
   */
  int mleft = 31, mtop = 28, mheight = 20, space = 0;
  /**
   * The pointer sits 16 pixels left of the menu text and is centred on the first row: pleft 15,
   * ptop 28 + 10 - 8 = 30.
   */
  int pleft = mleft - 16, ptop = mtop + (mheight / 2) - 8;

  /**
   * 进入主菜单时加载菜单图片。
   */
  public void initMenu() {
    super.initMenu();
    // The cover is released before the menu images load, so both are never held at once.
    face = null;
    System.gc();
    try {
      menuback = Image.createImage("/menu.png");
      pointer = Image.createImage("/pointer.png");
    } catch (Exception e) {
    }
  }

  /**
   * 画主菜单。
   *
   * @param g Graphics
   */
  public void paintMenu(Graphics g) {
    g.setClip(0, 0, screen_w, screen_h);
    g.drawImage(menuback, 0, 0, Graphics.TOP | Graphics.LEFT);
    // Each menu row is mheight + space = 20 pixels tall. With menuSelect 2 the pointer is drawn at
    // y = 30 + 40 + 3 = 73.
    g.drawImage(pointer, pleft, ptop + (super.menuSelect) * (mheight + space) + 3, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * 释放主菜单图片。
   */
  public void releaseMenu() {
    super.releaseMenu();
    menuback = null;
    pointer = null;
    System.gc();
  }

  // 管理自己的暂停菜单方法。
  public void paintPause(Graphics g) {
    // The pause image and pointer are loaded lazily, because releaseMenu and releasePause clear
    // the pointer.
    if (pause == null) {
      try {
        pause = Image.createImage("/pause.png");
      } catch (Exception e) {
      }
    }
    g.setClip(0, 0, screen_w, screen_h);
    g.drawImage(pause, 0, 0, Graphics.TOP | Graphics.LEFT);
    if (pointer == null) {
      try {
        pointer = Image.createImage("/pointer.png");
      } catch (Exception e) {
      }
    }
    // The pause pointer uses the same row spacing as the main menu but a 6-pixel offset instead of
    // 3.
    g.drawImage(pointer, pleft, ptop + (super.pauseSelect) * (mheight + space) + 6, Graphics.TOP | Graphics.LEFT);
    g.setColor(0xffffff);
    super.drawButton(g, "返回游戏", "主菜单");
  }

  /**
   * 释放暂停菜单图片。
   */
  public void releasePause() {
    super.releasePause();
    pause = null;
    pointer = null;
    System.gc();
  }

  /**
   * Wrapped notice lines set by patchSend and painted by the PATCHSEND case of drawAll.
   */
  public String sendtime[] = null;

  /**
   * 显示金钱
   *
   * @param g Graphics
   */
  public void paintPackage(Graphics g) {
    super.paintPackage(g);
    // Gold is drawn right-aligned 7 px from the edge, only in the buy and sell screens. info is
    // built just to measure the width.
    if (GameState == GS_BUY || GameState == GS_SELL) {
      String info = "金钱:" + hero.heroCurrValue[17];
      g.drawString("金钱:" + hero.heroCurrValue[17], screen_w - sysFont.stringWidth(info) - 7, 7,
          Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * 升到指定等级所需的经验。
   *
   * @param level int
   * @return int 升到等级 level 所需要的经验。
   */
  public int getExp(int level) {
    // Levels 1 to 4 need (level - 1) * 100, so level 4 needs 300. From 5 to 10 the formula is (2 *
    // level - 1) * 100, so level 5 needs 900.
    int needExp = 0;
    if (level <= 4) {
      needExp = (level - 1) * 100;
    } else if (level <= 10) {
      needExp = (level * 2 - 1) * 100;
    } else if (level > 10 && level <= 20) {
      needExp = (level * 2 - 1) * 150;
    } else if (level > 20 && level <= 30) {
      needExp = (level * 2 - 1) * 200;
    } else if (level > 30 && level <= 40) {
      needExp = (level * 2 - 1) * 300;
    } else if (level > 40 && level <= 50) {
      needExp = (level * 2 - 1) * 400;
    } else if (level > 50 && level <= 55) {
      needExp = (level * 2 - 1) * 500;
    } else if (level > 55 && level <= 59) {
      needExp = (level * 2 - 1) * 700;
    } else if (level >= 60) {
      needExp = Integer.MAX_VALUE;
    }
    return needExp;
  }

  /**
   * id 物品id
   * value 效果
   */
  public void addEffect(int id, int value) {
    // Ids below 21 carry no bonus and are ignored.
    if (id < 21) {
      return;
    }
    // Weapons 21 to 24 use the four bytes of script.b[15], lowest first, and weapons 25 to 27 use
    // the low three bytes of script.b[16]. Example: addEffect(22, 5) on a zero word leaves 0x0500.
    if (id < 28) {
      switch (id - 21) {
        case 0:
          // Each case first clears its own byte and then ORs in the new value, so the old bonus is
          // replaced. value must fit in 8 bits or it spills into the next byte.
          instance.script.b[15] &= (~0x000000ff);
          instance.script.b[15] |= value;
          break;
        case 1:
          instance.script.b[15] &= (~0x0000ff00);
          instance.script.b[15] |= (value << 8);
          break;
        case 2:
          instance.script.b[15] &= (~0x00ff0000);
          instance.script.b[15] |= (value << (8 * 2));
          break;
        case 3:
          instance.script.b[15] &= (~0xff000000);
          instance.script.b[15] |= (value << (8 * 3));
          break;
        case 4:
          instance.script.b[16] &= (~0x000000ff);
          instance.script.b[16] |= value;
          break;
        case 5:
          instance.script.b[16] &= (~0x0000ff00);
          instance.script.b[16] |= (value << 8);
          break;
        case 6:
          instance.script.b[16] &= (~0x00ff0000);
          instance.script.b[16] |= (value << (8 * 2));
          break;
      }
    } else {
      // Armour 28 to 34 uses script.b[17] and script.b[18] the same way. Ids from 35 up match no
      // case and change nothing.
      switch (id - 28) {
        case 0:
          instance.script.b[17] &= (~0x000000ff);
          instance.script.b[17] |= value;
          break;
        case 1:
          instance.script.b[17] &= (~0x0000ff00);
          instance.script.b[17] |= (value << 8);
          break;
        case 2:
          instance.script.b[17] &= (~0x00ff0000);
          instance.script.b[17] |= (value << (8 * 2));
          break;
        case 3:
          instance.script.b[17] &= (~0xff000000);
          instance.script.b[17] |= (value << (8 * 3));
          break;
        case 4:
          instance.script.b[18] &= (~0x000000ff);
          instance.script.b[18] |= value;
          break;
        case 5:
          instance.script.b[18] &= (~0x0000ff00);
          instance.script.b[18] |= (value << 8);
          break;
        case 6:
          instance.script.b[18] &= (~0x00ff0000);
          instance.script.b[18] |= (value << (8 * 2));
          break;
      }
    }
  }

  /**
   * Reverse of addEffect. Each case moves its byte to the top of the int and shifts it back
   * arithmetically, so it comes out sign-extended.
   */
  public int getEffect(int id) {
    if (id < 21) {
      return 0;
    }
    if (id < 28) {
      switch (id - 21) {
        case 0:
          // Example: a low byte of 0x05 returns 5, while 0xFF returns -1.
          return ((instance.script.b[15]) << (32 - 8)) >> (32 - 8);
        case 1:
          return ((instance.script.b[15] >> 8) << (32 - 8)) >> (32 - 8);
        case 2:
          return ((instance.script.b[15] >> 16) << (32 - 8)) >> (32 - 8);
        case 3:
          // The top byte needs only the arithmetic right shift by 24, which sign-extends it the
          // same way.
          return (instance.script.b[15] >> (32 - 8));
        case 4:
          return ((instance.script.b[16]) << (32 - 8)) >> (32 - 8);
        case 5:
          return ((instance.script.b[16] >> 8) << (32 - 8)) >> (32 - 8);
        case 6:
          return ((instance.script.b[16] >> 16) << (32 - 8)) >> (32 - 8);
      }
    } else {
      switch (id - 28) {
        case 0:
          return ((instance.script.b[17]) << (32 - 8)) >> (32 - 8);
        case 1:
          return ((instance.script.b[17] >> 8) << (32 - 8)) >> (32 - 8);
        case 2:
          return ((instance.script.b[17] >> 16) << (32 - 8)) >> (32 - 8);
        case 3:
          return (instance.script.b[17] >> (32 - 8));
        case 4:
          return ((instance.script.b[18]) << (32 - 8)) >> (32 - 8);
        case 5:
          return ((instance.script.b[18] >> 8) << (32 - 8)) >> (32 - 8);
        case 6:
          return ((instance.script.b[18] >> 16) << (32 - 8)) >> (32 - 8);
      }
    }
    // Ids from 35 up match no case and return 0.
    return 0;
  }

  /**
   * State saved by patchSend and restored by patchGame after the notice screen.
   */
  public int gsbak;

  public String[][] msgs = null;
  public String[] titles = null;
  public Image box = null;
  public Image right = null;
  /**
   * The option under the cursor. The PATCH key handler keeps it between 0 and patch_count - 1.
   */
  public int patch_select = -1;
  /**
   * -1 means no dialog is built. drawAll checks this before calling initPatch.
   */
  public int patch_index = -1;
  public int patch_height = 0;
  public int patch_count = 0;

  public void initPatch(String title, String[] msg, int index, int select, int count) {
    // Rebuilding is skipped when the same dialog and preselection are asked for again.
    if (index == patch_index && select == patch_select) {
      return;
    }
    if (box == null) {
      try {
        box = Image.createImage("/box.png");
        right = Image.createImage("/right.png");
      } catch (Exception e) {
      }
    }
    titles = null;
    msgs = null;
    // The title wraps at screen_w - 10. Options wrap at screen_w - 35, leaving room for the box
    // image at x 5 and text at x 30.
    titles = Tool.cutString(sysFont, title, screen_w - 10);
    patch_count = count;
    msgs = new String[patch_count][];
    int msglen = 0;

    for (int i = 0; i < count; i++) {
      msgs[i] = Tool.cutString(sysFont, msg[i], screen_w - 35);
      // Each option line takes 20 pixels, the same step drawPatch uses. Two options of two lines
      // each add 80.
      msglen += (msgs[i].length * 20);
    }

    patch_select = select;
    patch_index = index;
    patch_height = (titles.length) * sysFont.getHeight() + msglen;
  }

  public void releasePatch() {
    right = null;
    box = null;
    titles = null;
    msgs = null;
    // Resetting patch_index to -1 lets drawAll rebuild the dialog the next time PATCH is painted.
    // patch_select is left as it was.
    patch_index = -1;
    System.gc();
  }

  public void drawPatch(Graphics g) {
    g.setClip(0, 0, screen_w, screen_h);
    g.setColor(0);
    // The panel is anchored to the bottom of the screen. Its fill reaches two font heights beyond
    // the title and option lines.
    int top = screen_h - patch_height - (sysFont.getHeight() << 1);
    g.fillRect(0, top, screen_w, patch_height + (sysFont.getHeight() << 1));
    g.setColor(0xffffff);
    int len = 0;
    len = titles.length;
    for (int i = 0; i < len; i++) {
      g.drawString(titles[i], 5, top, Graphics.LEFT | Graphics.TOP);
      top += sysFont.getHeight();
    }
    for (int c = 0; c < patch_count; c++) {
      // Every option gets the box image. The right image is drawn on top of it only for the
      // selected option.
      g.drawImage(box, 5, top, Graphics.LEFT | Graphics.TOP);
      if (patch_select == c) {
        g.drawImage(right, 5, top, Graphics.LEFT | Graphics.TOP);
      }
      len = msgs[c].length;
      for (int i = 0; i < len; i++) {
        g.drawString(msgs[c][i], 30, top, Graphics.LEFT | Graphics.TOP);
        top += 20;
      }
    }
    super.drawButton(g, "确定", "返回");
  }

  /**
   * 启用补丁
   *
   * @return boolean
   */
  public boolean patchGame() {
    // Every path that leaves through break ends in the shared tail below. That tail saves the
    // state and returns false.
    switch (patch_index) {
      case 2:
        if (patch_select == 0) {
          // patch_number is set before patchSend, which shows its notice only when the count is
          // positive.
          patch_number = getSendTime(2);
          patchSend();
          // The bit is checked first, so a step already completed in an earlier attempt does not
          // call sms.a again.
          if (!checkBitValue(2) && !sms.a(2, true)) {
            break;
          }
          setBitValue(2);
          // Both bits 2 and 3 must end up set for this option to succeed. The NPC event is then
          // raised to at least 10 and the saved state is restored.
          if (checkBitValue(3) || sms.a(3, true)) {
            setBitValue(3);
            int[] val = new int[5];
            val[0] = instance.script.b[19];
            val[1] = instance.script.b[15];
            val[2] = instance.script.b[16];
            val[3] = instance.script.b[17];
            val[4] = instance.script.b[18];
            int id = Npc.getIdFromName("瑞克父亲");
            if (Npc.npcEvent[id] < 10) {
              Npc.npcEvent[id] = 10;
            }
            // The same five-int layout as the tail: script.b[19], then script.b[15] to
            // script.b[18].
            Tool.writeData(patch, val);
            GameState = gsbak;
            return true;
          }
        } else if (patch_select == 1) {
          patch_number = getSendTime(3);
          patchSend();
          // Option 1 needs bits 4 to 7 in order. Each bit is set as soon as its step passes, so a
          // later retry resumes at the first unset bit.
          if (!checkBitValue(4) && !sms.a(4, true)) {
            break;
          }
          setBitValue(4);
          if (!checkBitValue(5) && !sms.a(5, true)) {
            break;
          }
          setBitValue(5);
          if (!checkBitValue(6) && !sms.a(6, true)) {
            break;
          }
          setBitValue(6);
          if (!checkBitValue(7) && !sms.a(7, true)) {
            break;
          }
          setBitValue(7);
          int[] val = new int[5];
          val[0] = instance.script.b[19];
          val[1] = instance.script.b[15];
          val[2] = instance.script.b[16];
          val[3] = instance.script.b[17];
          val[4] = instance.script.b[18];
          int id = Npc.getIdFromName("瑞克父亲");
          if (Npc.npcEvent[id] < 10) {
            Npc.npcEvent[id] = 10;
          }
          Tool.writeData(patch, val);
          GameState = gsbak;
          return true;
        }
        break;
      case 4:
        switch (patch_select) {
          case 0:
            // Option 0 of dialog 4 needs only sms.a(8). On success it moves to state 4 and saves;
            // it writes nothing under the patch key.
            if (sms.a(8, true)) {
              GameState = 4;
              instance.save();
              return true;
            }
            return false;
          case 1:
            patch_number = getSendTime(5);
            patchSend();
            // Bits 9 to 11 are chained like the steps above. When all pass, bits 4 to 7 are set as
            // well, so the option-1 checks of dialog 2 also count as done.
            if (checkBitValue(9) || sms.a(9, true)) {
              setBitValue(9);
              if (checkBitValue(10) || sms.a(10, true)) {
                setBitValue(10);
                if (checkBitValue(11) || sms.a(11, true)) {
                  setBitValue(11);
                  // 同时开启第4至7位
                  setBitValue(4);
                  setBitValue(5);
                  setBitValue(6);
                  setBitValue(7);
                  int id = Npc.getIdFromName("瑞克父亲");
                  if (Npc.npcEvent[id] < 10) {
                    Npc.npcEvent[id] = 10;
                  }
                  GameState = 4;
                  instance.save();
                  return true;
                }
              }
            }
            // If a chained step fails, the bits set so far are still saved before returning false.
            int[] val = new int[5];
            val[0] = instance.script.b[19];
            val[1] = instance.script.b[15];
            val[2] = instance.script.b[16];
            val[3] = instance.script.b[17];
            val[4] = instance.script.b[18];
            Tool.writeData(patch, val);
            GameState = 4;
            return false;
        }
        break;
    }

    // Shared failure tail: it saves the current bits and upgrade words, restores the state saved
    // by patchSend, and reports failure.
    int val[] = new int[5];
    val[0] = instance.script.b[19];
    val[1] = instance.script.b[15];
    val[2] = instance.script.b[16];
    val[3] = instance.script.b[17];
    val[4] = instance.script.b[18];
    Tool.writeData(patch, val);
    GameState = gsbak;
    return false;
  }

  public int[] bitvalue;

  public boolean checkBitValue(int bit) {
    // Any index outside the table returns false, like an unset bit.
    if (bit >= 0 && bit < bitvalue.length) {
      if ((instance.script.b[19] & bitvalue[bit]) != 0) {
        return true;
      }
    } else {
      return false;
    }
    return false;
  }

  public void setBitValue(int bit) {
    // Out-of-range indices are ignored, so only bits 1 to 24 can change.
    if (bit >= 0 && bit < bitvalue.length) {
      instance.script.b[19] |= bitvalue[bit];
    }
  }

  public void clearBitValue(int bit) {
    if (bit >= 0 && bit < bitvalue.length) {
      instance.script.b[19] &= (~bitvalue[bit]);
    }
  }

  /**
   * 发送次数
   */
  public int patch_number = 0;

  /**
   * The returned count equals the number of chained steps on that path: 2 for bits 2 and 3, 4 for
   * bits 4 to 7, and 3 for bits 9 to 11. Any other index gives 0.
   */
  public int getSendTime(int index) {
    switch (index) {
      case 2:
        return 2;
      case 3:
        return 4;
      case 5:
        return 3;
    }
    return 0;
  }

  /**
   * 发送的情况
   */
  public void patchSend() {
    // The current state must be saved before it becomes PATCHSEND, because patchGame restores
    // gsbak afterwards.
    gsbak = GameState;
    if (patch_number > 0) {
      sendtime = Tool.cutString(sysFont, "系统将" + patch_number + "次发送短信，" + "连续按确定即可，请耐心等待。", screen_w - 10);
      GameState = PATCHSEND;
      // repaint followed by serviceRepaints paints the notice before this method returns, so it is
      // on screen while the steps that follow run.
      repaint();
      serviceRepaints();
    } else {
      // With a count of 0 no notice is shown and the state is left unchanged.
      sendtime = null;
    }
  }
}
