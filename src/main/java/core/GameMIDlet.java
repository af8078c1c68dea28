/*
 * MIDlet entry point: the first startApp records the static instance, takes the Display and builds
 * MainCanvas; quit releases Resources before signalling destruction.
 */
package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.Resources;

public class GameMIDlet extends MIDlet {

	public static GameMIDlet instance;
	public Display display;

	public GameMIDlet() {
	}

	public void startApp() {
		// display doubles as a first-start flag, so a resume after pauseApp builds no second
		// canvas.
		if (null == display) {
			instance = this;
			display = Display.getDisplay(this);
			new MainCanvas();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void quit() {
		Resources.shutdown();
		Resources.releaseResources();
		destroyApp(true);
		notifyDestroyed();
	}
}
