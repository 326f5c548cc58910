/*
 * Starts the game against the recording server and checks the startup version check, a POST with
 * client, build and model plus an X-User-Agent header whose reply appears on screen, and then that
 * the status ping carries the session id and online status.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startChecksVersionShowsReplyAndPingsWithSession() throws Exception
	{
		final GameCanvas canvas = Harness.boot(true);
		final String[] version = Harness.sent("version.pl").get(0);
		assertEquals("POST", version[0]);
		assertEquals("¦client=03010502¦build=5.4.3¦model=no60v2", version[5]);
		assertNotNull(version[4]);
		assertTrue(canvas.lines.contains("version.pl"));

		canvas.onlineStatus = 2;
		Harness.await(() -> canvas.lines.contains("ping.pl"));
		assertEquals("¦id=T1¦onlinestatus=2", Harness.sent("ping.pl").get(0)[5]);
	}
}
