/*
 * MIDlet entry point: the constructor builds the GCanvas and immediately starts the game thread.
 * run increments gameIndex, repaints, and sleeps so each frame lasts at least sleepTime ms.
 * destroyApp clears thread, which ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet implements Runnable {
	static Runtime runtime = Runtime.getRuntime();
	static int gameIndex;
	static short sleepTime = 50;
	static GMIDlet instance;
	GCanvas displayable;
	volatile Thread thread;
	long frameTime;
	long lastTime, curTime;
	static long delay, lastDelay;

	public GMIDlet() {
		GMIDlet.instance = this;
		displayable = new GCanvas();
		thread = new Thread(this);
		thread.start();
	}

	public void download() {
		try {
			platformRequest(displayable.msg.qqsms.getGameCenterUrl());
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	public void download(int index){
		try {
			// The property key is built from index, so index 0 reads "Tj1Url".
			platformRequest(getAppProperty("Tj"+(index+1)+"Url"));
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(displayable);
	}

	public void pauseApp() {
		displayable.showNotify();
	}

	public void destroyApp(final boolean unconditional) {
		thread = null;
	}

	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void run() {
		// The loop ends once destroyApp sets thread to null.
		while (thread != null) {
			try {
				gameIndex++;
				displayable.repaint();
				curTime = System.currentTimeMillis();
				frameTime = curTime - lastTime;
				lastTime = curTime;
				// Example: sleepTime 50 with a 20 ms frame sleeps 30 ms, and lastTime is moved
				// forward 30 ms so the next frame is measured from after the sleep.
				if (frameTime < GMIDlet.sleepTime) {
					thread.sleep((GMIDlet.sleepTime - frameTime));
					lastTime += GMIDlet.sleepTime - frameTime;
				}
				lastDelay = delay;
				delay = lastTime;

			} catch (Exception e) {

			}
		}
	}
}
