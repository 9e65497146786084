/*
 * Starts the program: the constructor stores the one instance statically and builds MainCanvas,
 * and quitApp destroys and releases that instance.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class
 */
public class GMIDlet extends MIDlet {
	static GMIDlet instance;

	public GMIDlet() {
		super();
		instance = this; // 赋值自身
		new MainCanvas();
	}

	public void startApp() {
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quitApp() {
		instance.destroyApp(true);
		((MIDlet) instance).notifyDestroyed();
		instance = null;
	}
}
