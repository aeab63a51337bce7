/*
 * Runs the game as a MIDP MIDlet. The constructor stores itself in instance, and the first
 * startApp creates the Display and GameCanvas and starts the canvas thread. Later code reaches the
 * app through the static fields.
 */
package com.zalsavel.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class DoMidlet extends MIDlet {

	public static DoMidlet instance;

	public static GameCanvas canvas;

	public static Display display;

	public boolean started;

	public DoMidlet() {
		instance = this;
	}

	protected void startApp() {
		// This guard stops a resume after a pause from building a second canvas.
		if (!started) {
			started = true;
			display = Display.getDisplay(this);
			canvas = new GameCanvas(display);
			display.setCurrent(canvas);
			canvas.startThread();
		}
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void shutdown() {
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean openUrl(String url) {
	    try {
	        // platformRequest returns true when the MIDlet must exit before the request can be
	        // handled.
	        return instance.platformRequest(url);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}
}
