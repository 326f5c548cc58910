package unnamed;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the game in MicroEmulator's headless host against a recording HTTP server. */
final class Harness
{
	/** each request received: method, script, path, X-relay-url, X-User-Agent, body */
	static final List<String[]> requests = new CopyOnWriteArrayList<>();
	/** replies queued by script, {status, body}; without one a script gets "¦0¦T1¦<script>" */
	private static final Map<String, Queue<Object[]>> replies = new ConcurrentHashMap<>();
	/**
	 * The recording server's URL from the latest boot. Each boot starts a new server and
	 * overwrites it.
	 */
	static String base;

	/**
	 * Starts the recording server and the game, with client.jad's lines pointed at that server (or
	 * at a closed port) and the extra lines, where $BASE/ stands for the server's URL. Returns the
	 * game's canvas once it shows the outcome of the version check.
	 */
	static GameCanvas boot(final boolean serverUp, final String... jadLines) throws Exception
	{
		// Port 0 lets the system pick a free port, and base is built from that port.
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", Harness::answer);
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		String serverUrl = base;
		if (!serverUp) {
			// A free port is bound and closed at once, so nothing listens there and every
			// connection to it fails.
			try (ServerSocket closed = new ServerSocket(0)) {
				serverUrl = "http://localhost:" + closed.getLocalPort() + "/";
			}
		}
		final StringBuilder jad = new StringBuilder(Files.readString(Path.of("client.jad")).replace("http://localhost:8080/", serverUrl));
		for (final String line : jadLines) jad.append(line.replace("$BASE/", base)).append('\n');
		final Path jadFile = Files.writeString(Files.createTempFile("client", ".jad"), jad);
		// The system class loader loads the game, so its GameCanvas is the same class that the
		// cast below uses.
		Headless.main(new String[] {"--usesystemclassloader", "unnamed.GameMidlet", "--propertiesjad", jadFile.toString()});
		// Both values stay null until the emulator has run startApp and set the canvas.
		await(() -> MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
		final GameCanvas canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		// lines stays empty until the version check's reply, or its error, has been shown.
		await(() -> !canvas.lines.isEmpty());
		return canvas;
	}

	/** Answers the script's next requests with this status and body. */
	static void reply(final String script, final int status, final String body, final int times)
	{
		// Each request takes one queued reply, so times counts attempts, retries included.
		for (int i = 0; i < times; i++) replies.computeIfAbsent(script, s -> new ConcurrentLinkedQueue<>()).add(new Object[] {status, body});
	}

	/** the requests received for the script, oldest first */
	static List<String[]> sent(final String script)
	{
		// requests is never cleared across boots in one JVM, so callers take the last entry for
		// the newest request.
		return requests.stream().filter(r -> r[1].equals(script)).collect(Collectors.toList());
	}

	/** Waits up to 40 seconds for the condition, then asserts it. */
	static void await(final BooleanSupplier condition) throws InterruptedException
	{
		// The loop allows 400 waits of 100 ms, which is 40 s. The final assert fails the test if
		// the condition still does not hold.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	private static void answer(final HttpExchange ex) throws IOException
	{
		final String relayUrl = ex.getRequestHeaders().getFirst("X-relay-url");
		final String path = ex.getRequestURI().getPath();
		// A relayed request names its script in X-relay-url. Only the last segment counts:
		// ".../version.pl" gives "version.pl".
		final String target = relayUrl != null ? relayUrl : path;
		final String script = target.substring(target.lastIndexOf('/') + 1);
		requests.add(new String[] {ex.getRequestMethod(), script, path, relayUrl, ex.getRequestHeaders().getFirst("X-User-Agent"),
				new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
		// getOrDefault stores no queue, so an unknown script just finds nothing to poll.
		Object[] reply = replies.getOrDefault(script, new ConcurrentLinkedQueue<>()).poll();
		// The default reply ends with the script's name, which tests then look for in
		// canvas.lines.
		if (reply == null) reply = new Object[] {200, "¦0¦T1¦" + script};
		final byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders((Integer) reply[0], body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
