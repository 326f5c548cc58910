/*
 * Starts the game pointed at a just-closed port so its version check cannot connect, then checks
 * the message this leaves on screen and that a type 100 request is dropped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game started with no server to answer it. */
public class NoNetworkTest
{
	private static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception
	{
		canvas = Harness.boot(false);
	}

	@Test
	public void noAnswerEverShowsPhoneNotSetup()
	{
		assertEquals("Phone is not setup", canvas.lines.elementAt(0));
	}

	@Test
	public void type100IsDroppedWithoutSession() throws Exception
	{
		// The URL names the running recording server, so an empty request list shows nothing was
		// sent at all, not even the version check, and no session was obtained.
		new ServerRequest(canvas, 100, Harness.base + "stat.pl", "").join();
		assertTrue(Harness.requests.isEmpty());
	}
}
