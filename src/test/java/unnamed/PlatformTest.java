/*
 * Starts the game with extra jad lines naming a relay on the recording server, a partner, and a
 * user id and key, then checks how these reach the server: the relay path with the script's URL in
 * a header, extra register parameters, and identical bodies when a request is retried.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** The app properties that reach the server: Relay, Partner, muUserId and muUserKey. */
public class PlatformTest
{
	private static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception
	{
		canvas = Harness.boot(true, "Relay: $BASE/relay", "Partner: P1", "muUserId: u1", "muUserKey: k1");
	}

	@Test
	public void relayGetsTheRequestWithItsUrlInAHeader()
	{
		final String[] version = Harness.sent("version.pl").get(0);
		// Index 2 is the path the request hit and index 3 the X-relay-url header, so the relay
		// receives the call while the header names version.pl.
		assertEquals("/relay", version[2]);
		assertEquals(Harness.base + "version.pl", version[3]);
	}

	@Test
	public void registerSendsPartnerAndPlatformParameters() throws Exception
	{
		canvas.loginName = "neo";
		canvas.password = "pw";
		new ServerRequest(canvas, 4).join();
		// The login name goes out as nickname and the password as reqpass, followed by partner and
		// the two platform values.
		assertEquals("¦id=T1¦nickname=neo¦reqpass=pw¦productid=01020303¦build=5.4.3¦model=no60v2¦partner=P1¦muUserId=u1¦muUserKey=k1",
				Harness.sent("register.pl").get(0)[5]);
	}

	@Test
	public void retrySendsTheSameBody() throws Exception
	{
		// One queued 500 makes the first attempt fail, so the last two recorded bodies are the
		// failed try and its retry.
		Harness.reply("version.pl", 500, "fail", 1);
		new ServerRequest(canvas, 34).join();
		final List<String[]> sent = Harness.sent("version.pl");
		final String second = sent.get(sent.size() - 1)[5];
		assertTrue(second.endsWith("¦muUserId=u1¦muUserKey=k1"));
		assertEquals(sent.get(sent.size() - 2)[5], second);
	}
}
