package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 工具
 */
public class Tool {
	public static Image getImage(String path){
		return null;// SKELETON
	}

	public static String[] cutString(Font font,String text,int width){
		return new String[] { text };// SKELETON
	}

	public static byte[] rwDOC(boolean read,byte data[],String name){
		return null;// SKELETON
	}

	public static int[] readData(String name){
		return null;// SKELETON
	}

	public static void writeData(String name,int data[]){
	}

	public static int getRandomIn(int min,int max){
		return min;// SKELETON
	}

	public static void drawString(Graphics g,String s,int x,int y,int anchor){
	}

	public static void drawPartImg(Graphics g,Image img,int x,int y,int sx,int sy,int w,int h,int transform){
	}

	/**
	 * Lines of a UTF-8 text resource, without blank lines and '#' comments; null when absent.
	 */
	public static String[] readLines(String path){
		return null;// SKELETON
	}

	/**
	 * Splits s at every sep.
	 */
	public static String[] split(String s,char sep){
		return null;// SKELETON
	}
}
