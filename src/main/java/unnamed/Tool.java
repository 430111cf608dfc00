/*
 * Static helpers used across the game: image loading, width-based text wrapping, record store
 * access with an int-array format on top, outlined text, random ranges, and reading and splitting
 * text resources such as scripts. All record store access goes through rwDOC; readData and
 * writeData build on it. Failures come back as null or are swallowed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 工具
 */
public class Tool {
	private static Random random = new Random();// 随机数

	public static Image getImage(String path){
		// 最后一段没有扩展名时补上.png
		if(path.indexOf('.', path.lastIndexOf('/') + 1) == -1)
			path = path + ".png";
		try{
			return Image.createImage(path);
		}catch(Exception e){
			return null;
		}
	}

	public static String[] cutString(Font font,String text,int width){
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for(int i = 0;i < text.length();i++){
			char ch = text.charAt(i);
			if(ch == '\n'){
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(ch);
			// 放不下就换行 (中文没有空格, 按字换行)
			if(lineWidth + w > width && line.length() > 0){
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(ch);
			lineWidth += w;
		}
		lines.addElement(line.toString());
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static byte[] rwDOC(boolean read,byte data[],String name){
		byte result[] = null;
		try{
			// A read opens the store without creating it, so an absent store throws and yields
			// null. A write adds record 1 to a new store and replaces it later. Writes always
			// return null.
			RecordStore rs = RecordStore.openRecordStore(name, !read);
			if(read){
				result = rs.getRecord(1);
			}else if(rs.getNumRecords() == 0){
				rs.addRecord(data, 0, data.length);
			}else{
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		}catch(Exception e){
		}
		return result;
	}

	public static int[] readData(String name){
		byte data[] = rwDOC(true, null, name);
		if(data == null)
			return null;
		try{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// The layout matches writeData: an int count followed by that many ints; short or bad
			// data gives null.
			int result[] = new int[dis.readInt()];
			for(int i = 0;i < result.length;i++){
				result[i] = dis.readInt();
			}
			dis.close();
			return result;
		}catch(Exception e){
			return null;
		}
	}

	public static void writeData(String name,int data[]){
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(data.length);
			for(int i = 0;i < data.length;i++){
				dos.writeInt(data[i]);
			}
			dos.close();
			rwDOC(false, bos.toByteArray(), name);
		}catch(Exception e){
		}
	}

	public static int getRandomIn(int min,int max){
		// The result lies in [min, max): getRandomIn(2, 5) gives 2, 3 or 4.
		return min + random.nextInt(max - min);
	}

	public static void drawString(Graphics g,String s,int x,int y,int anchor){
		// 黑色描边
		g.setColor(0);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(0x00ffffff);
		g.drawString(s, x, y, anchor);
	}

	public static void drawPartImg(Graphics g,Image img,int x,int y,int sx,int sy,int w,int h,int transform){
		if(img == null)
			return;
		g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Lines of a UTF-8 text resource, without blank lines and '#' comments; null when absent.
	 */
	public static String[] readLines(String path){
		InputStream is = Tool.class.getResourceAsStream(path);
		if(is == null)
			return null;
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try{
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			int ch;
			while(true){
				ch = reader.read();
				// Carriage returns are dropped so CRLF files split like LF ones; a line holding
				// only spaces is still kept.
				if(ch == '\r')
					continue;
				if(ch == '\n' || ch == -1){
					if(line.length() > 0 && line.charAt(0) != '#')
						lines.addElement(line.toString());
					line.setLength(0);
					if(ch == -1)
						break;
				}else{
					line.append((char) ch);
				}
			}
			reader.close();
		}catch(Exception e){
			return null;
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Splits s at every sep.
	 */
	public static String[] split(String s,char sep){
		Vector parts = new Vector();
		int start = 0;
		int end;
		// Adjacent separators give empty parts, and the result always has at least one element: "a
		// b" split on ' ' yields a, an empty string, and b.
		while((end = s.indexOf(sep, start)) != -1){
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		String result[] = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
