// Stand-in for the launcher's update server, which can't be had here: it serves FILE at /save.bw
// and {"md5": "<MD5 of FILE>"} at /api/md5, on 127.0.0.1, and prints each request it gets.
// Run: java stubs/UpdateServer.java PORT FILE   (PORT 0 takes a free port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		byte[] jar = Files.readAllBytes(Path.of(args[1]));
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(jar));
		byte[] json = ("{\"md5\": \"" + md5 + "\"}").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/md5", ex -> send(ex, "application/json", json));
		server.createContext("/save.bw", ex -> send(ex, "application/java-archive", jar));
		server.start();
		System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + " (MD5 " + md5 + ")");
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

}
