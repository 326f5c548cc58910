/*
 * Drives requests against the recording server on a separate canvas and checks the body sent for
 * each action number, the error text shown for each kind of failure, plain GETs, raw requests, the
 * battle pinger and UTF-8 coding; id=T1 matches the session field of the harness's default reply.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** Requests of a started game, on a canvas of the test's own so that the game's pings don't touch it. */
public class ServerRequestTest
{
	private static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception
	{
		canvas = new GameCanvas(Harness.boot(true).midlet);
		canvas.serverBaseUrl = Harness.base;
	}

	/**
	 * The join returns only after the reply is handled; the latest body is taken because earlier
	 * tests may already have sent the same script.
	 */
	private static String post(final int action, final String script) throws InterruptedException
	{
		new ServerRequest(canvas, action).join();
		final List<String[]> sent = Harness.sent(script);
		return sent.get(sent.size() - 1)[5];
	}

	@Test
	public void actionsPostTheirScriptAndParameters() throws Exception
	{
		canvas.loginName = "neo";
		canvas.password = "pw";
		assertEquals("¦id=T1¦login=neo¦pass=pw¦productid=01020303¦build=5.4.3¦model=no60v2", post(3, "login.pl"));
		assertFalse(canvas.requestPending);
		assertTrue(canvas.lines.contains("login.pl"));

		canvas.submitEntries.addElement(new String[] {"1", "2", ""});
		canvas.submitEntries.addElement(new String[] {"3", "4", "5"});
		// An empty third field is left out, so the first entry yields t1 and a1 without e1, while
		// the second yields t2, a2 and e2.
		assertEquals("¦id=T1¦t1=1¦a1=2¦t2=3¦a2=4¦e2=5", post(26, "submit.pl"));

		canvas.challengeInfo = new String[] {"", "", "rival"};
		canvas.challengeAccepted = 1;
		assertEquals("¦id=T1¦name=rival¦accept=1", post(23, "chalreceive.pl"));
		assertEquals("¦id=T1¦name=rival", post(51, "friendadd.pl"));

		for (int action = 30; action <= 32; action++) {
			// The action number minus 29 becomes idx, so 30 gives idx=1 and 32 gives idx=3.
			assertEquals("¦id=T1¦idx=" + (action - 29) + "¦productid=01020303¦model=no60v2", post(action, "pmessages.pl"));
		}
		canvas.classId = 7;
		assertEquals("¦id=T1¦classID=1", post(40, "herosksp.pl"));

		canvas.headId = "9";
		post(36, "customget.pl");
		assertEquals("¦id=T1¦headid=0", post(37, "headlist.pl"));

		// Action 99 with no script name sends only the session id.
		assertEquals("¦id=T1", post(99, ""));
	}

	@Test
	public void failuresShowTheirError() throws Exception
	{
		// A reply of ¦-2 is shown as Error: sto.
		Harness.reply("herostats.pl", 200, "¦-2", 1);
		post(39, "herostats.pl");
		assertEquals("Error: sto", canvas.lines.elementAt(0));

		// Four busy replies are queued; the test expects exactly four attempts before Error: rsp
		// is shown.
		Harness.reply("flee.pl", 200, "busy", 4);
		post(27, "flee.pl");
		assertEquals(4, Harness.sent("flee.pl").size());
		assertEquals("Error: rsp", canvas.lines.elementAt(0));

		Harness.reply("fightresult.pl", 500, "fail", 4);
		post(28, "fightresult.pl");
		// After four 500 replies the error names the status and the action number.
		assertEquals("Error: 500 r28", canvas.lines.elementAt(0));

		// This canvas throws from handleResponse; the expected net(r46) text shows the exception
		// is reported with the action number.
		final GameCanvas failing = new GameCanvas(canvas.midlet)
		{
			public void handleResponse(final int type, final String resp)
			{
				throw new IllegalStateException();
			}
		};
		failing.serverBaseUrl = Harness.base;
		new ServerRequest(failing, 46).join();
		assertEquals("Error: net(r46)", failing.lines.elementAt(0));
	}

	@Test
	public void fireAndForgetGets() throws Exception
	{
		// The one-argument form sends a GET to the given URL.
		new ServerRequest(Harness.base + "news.txt").join();
		assertEquals("GET", Harness.sent("news.txt").get(0)[0]);
	}

	@Test
	public void rawRequestSendsItsUrlAndParametersAfterTheSession() throws Exception
	{
		// Type 100 appends its raw parameters after the session id, and index 4 confirms the
		// X-User-Agent header was sent.
		new ServerRequest(canvas, 100, Harness.base + "stat.pl", "¦x=1").join();
		assertEquals("¦id=T1¦x=1", Harness.sent("stat.pl").get(0)[5]);
		assertNotNull(Harness.sent("stat.pl").get(0)[4]);
	}

	@Test
	public void battlePingerPingsUntilStopped() throws Exception
	{
		// handlePrimaryResponse never clears requestPending, so it should still be true after the
		// battle pings.
		canvas.requestPending = true;
		final StatusPinger pinger = new StatusPinger(canvas, 2);
		Harness.await(() -> canvas.lines.contains("battleping.pl"));
		pinger.stop();
		assertTrue(canvas.requestPending);
		assertEquals("¦id=T1", Harness.sent("battleping.pl").get(0)[5]);
		final int pings = Harness.sent("battleping.pl").size();
		// After four seconds the count must be unchanged, showing no ping follows stop.
		Thread.sleep(4000);
		assertEquals(pings, Harness.sent("battleping.pl").size());
	}

	@Test
	public void utf8()
	{
		// The mix gives two-byte and three-byte UTF-8 characters, ¦ and é against €.
		final String text = "a¦é€";
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), ServerRequest.encodeUtf8(text));
		assertEquals(text, ServerRequest.decodeUtf8(ServerRequest.encodeUtf8(text)));
	}
}
