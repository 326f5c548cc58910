package unnamed;

/**
 * Simple status pinger - pings after a given interval with the current
 * online status
 */
public final class StatusPinger implements Runnable
{

	/** the main client */
	private final GameCanvas client;
	
	private final int mode;
	
	/** are we running? */
	private volatile boolean running;
	
	private final String scriptName;
	private final String queryPrefix;

	/**
	 * Constructor
	 *
	 * @param client          the main client object
	 * @param mode            2 pings the battle script, other values the status script
	 */
	public StatusPinger(GameCanvas client, final int mode)
	{
		this.client = client;
		this.mode = mode;
		running = false;
		switch (mode) {
			case 2:
				scriptName = "battleping.pl";
				queryPrefix = "";
				break;

			default:
				scriptName = "ping.pl";
				queryPrefix = "\u00a6onlinestatus=";
				break;
		}
		if( !running )
		{
			running = true;
			// The thread starts as soon as the object is built, so the pinger never needs a
			// separate start call; running is always false here.
			new Thread( this ).start();
		}
	}

	public final void run()
	{
		while( running )
		{
			try
			{
				int sleep = 10000;
				// State 41 takes precedence over mode, so even a battle pinger waits 5 seconds
				// then instead of 3.
				if (client.state == 41) {
					sleep = 5000;
				} else if (mode == 2) {
					sleep = 3000;
				}
				Thread.sleep(sleep);
				// Checked again after sleeping so a stop() during the wait sends no further ping.
				if (running) {
					// The request is joined, so pings never overlap and each interval starts after
					// the previous reply.
					final StringBuffer pingBuffer = new StringBuffer(client.serverBaseUrl);
					pingBuffer.append(scriptName);
					// only mode 1 sends the current online status along
					new ServerRequest( client, (mode == 2 ? 1 : 0), pingBuffer.toString(), (mode == 1 ? queryPrefix+client.onlineStatus : queryPrefix) ).join();

				} else return;
			}
			catch ( final Exception e )
			{
				// Failures are only reported; the loop keeps pinging.
				client.reportError( "ping", e );
			}
		}
	}

	/**
	 * stop the pinger thread - from the outside
	 */
	public final void stop()
	{
		running = false;
	}
}
