/*
 * Entry point. The one MainCanvas is created on the first start and made current on every start,
 * while pause and destroy do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
	private MainCanvas canvas;// 主画布

	protected void startApp(){
		// The canvas is made once; a resume after pauseApp shows the same one again.
		if(canvas == null)
			canvas = new MainCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp(){
	}

	protected void destroyApp(boolean unconditional){
	}
}
