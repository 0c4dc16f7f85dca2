/*
 * MIDlet that builds a MatchCanvas in its constructor and publishes itself through the static
 * instance. startApp shows that canvas on first launch and re-shows the current screen on resume.
 * pauseApp pauses the game, and exit tears everything down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Tennis extends MIDlet {
	private boolean running;

	protected MatchCanvas canvas;

	protected Display dispatcher;

	public static Tennis instance;

	public void pauseApp() {
		if (null != canvas)
			canvas.pauseGame();
	}

	public void startApp() {
		// The running flag separates first launch, which shows the canvas, from a resume after
		// pause, which restores whatever screen was current.
		if (!running) {
			running = true;
			dispatcher = Display.getDisplay(this);
			setScreen(canvas);
		} else {
			dispatcher = Display.getDisplay(this);
			setScreen(dispatcher.getCurrent());
		}
	}

	/**
	 * Blanks the display, releases the canvas resources and clears the static instance; exit then
	 * calls notifyDestroyed.
	 */
	public void destroyApp(boolean unconditional) {
		running = false;
		if (null != dispatcher) {
			dispatcher.setCurrent(null);
			dispatcher = null;
		} else {
			Display.getDisplay(this).setCurrent(null);
		}

		if (null != canvas) {
			canvas.releaseResources();
			canvas = null;
		}

		if (null != instance)
			instance = null;
	}

	public void exit() {
		destroyApp(false);
		notifyDestroyed();
	}

	public Tennis() {
		instance = this;
		running = false;
		dispatcher = null;
		canvas = new MatchCanvas();
	}

	/**
	 * Falls back to Display.getDisplay when dispatcher is null, as before the first startApp or
	 * after destroyApp.
	 */
	public void setScreen(Displayable displayable) {
		if (null != dispatcher)
			dispatcher.setCurrent(displayable);
		else
			Display.getDisplay(this).setCurrent(displayable);
	}

	public Displayable getScreen() {
		if (null != dispatcher)
			return dispatcher.getCurrent();

		return Display.getDisplay(this).getCurrent();
	}

}
