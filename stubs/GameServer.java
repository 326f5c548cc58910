// Stand-in for the game's server, which is not part of this project: it lets the client run.
// It issues session ids and echoes the parameters it received; there is no game behind it.
// Run: java stubs/GameServer.java [port]   (port 8080 by default, on localhost)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class GameServer
{
	private static final Set<String> sessions = new HashSet<>();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", GameServer::handle);
		server.start();
		System.out.println("stand-in game server on http://localhost:" + port + "/");
	}

	private static synchronized void handle(HttpExchange ex) throws IOException
	{
		String relayUrl = ex.getRequestHeaders().getFirst("X-relay-url");
		String path = relayUrl != null ? relayUrl : ex.getRequestURI().getPath();
		String script = path.substring(path.lastIndexOf('/') + 1);
		String userAgent = ex.getRequestHeaders().getFirst("X-User-Agent");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(ex.getRequestMethod() + " " + script
				+ (userAgent != null ? " X-User-Agent=" + userAgent : "")
				+ (relayUrl != null ? " X-relay-url=" + relayUrl : "") + " " + body);

		String reply;
		if (!ex.getRequestMethod().equals("POST")) {
			reply = "ok\n";
		} else {
			String id = null;
			StringBuilder echo = new StringBuilder();
			for (String param : body.split("\u00a6")) {
				if (param.isEmpty()) continue;
				if (param.startsWith("id=")) id = param.substring(3);
				echo.append('\u00a6').append(param);
			}
			if (id == null) {
				id = "S" + (sessions.size() + 1);
				sessions.add(id);
			}
			reply = sessions.contains(id) ? "\u00a60\u00a6" + id + "\u00a6" + script + echo : "\u00a6-2";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}
}
