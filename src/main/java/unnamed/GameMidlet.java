package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: shows the main canvas, starts the status pinger and checks the
 * version with the server.
 */
public final class GameMidlet extends MIDlet
{
	private GameCanvas canvas;
	private StatusPinger pinger;

	protected void startApp()
	{
		// startApp runs again on every resume, so the canvas, the pinger and the version check
		// (request 34) are made only the first time.
		if (canvas == null)
		{
			canvas = new GameCanvas(this);
			canvas.serverBaseUrl = getAppProperty("Server-URL");
			pinger = new StatusPinger(canvas, 1);
			new ServerRequest(canvas, 34);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	public void destroyApp(final boolean unconditional)
	{
		pinger.stop();
		notifyDestroyed();
	}
}
