/*
 * Stand-in for the chat site http://chat.example/ (its PHP scripts, their database and its images),
 * which can't be had here. It keeps the users and posts in memory while it runs, and listens on
 * 127.0.0.1 only: the program reaches it through the JVM's HTTP proxy setting.
 *
 * Start: java stubs/ChatServer.java 8765
 *
 * Every value on the wire is a fresh.Score token (URL-encoded text); the site stores and returns
 * the tokens as they come. Each line it answers holds tokens separated by spaces.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ChatServer {
	/** user token -> "loggedin date time", in the order first synced. */
	private final Map<String, String[]> users = new LinkedHashMap<>();
	/** "user room message date time" lines, oldest first. */
	private final List<String> posts = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ChatServer site = new ChatServer();
		server.createContext("/", site::handle);
		server.start();
		System.out.println("Stand-in chat site listening on 127.0.0.1:" + port);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = readForm(ex);
		String[] now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).split(" ");
		StringBuilder out = new StringBuilder();
		switch (path) {
		case "/java/scripts/rows.php":
			String table = URLDecoder.decode(form.getOrDefault("table", ""), StandardCharsets.UTF_8);
			out.append(table.equals("users") ? users.size() : table.equals("chat") ? posts.size() : 0).append('\n');
			break;
		case "/java/scripts/writeToUsers.php":
			users.put(form.get("user"), new String[] { form.get("loggedin"), now[0], now[1] });
			out.append("OK\n");
			break;
		case "/java/scripts/readActiveUsers.php":
			for (Map.Entry<String, String[]> u : users.entrySet())
				if (u.getValue()[0].equals("T"))
					out.append(u.getKey()).append(' ').append(u.getValue()[1]).append(' ').append(u.getValue()[2]).append('\n');
			break;
		case "/java/scripts/writeToChat.php":
			posts.add(String.join(" ", form.get("user"), form.get("room"), form.get("message"), now[0], now[1]));
			out.append("OK\n");
			break;
		case "/java/scripts/readChat.php":
			for (String post : posts)
				out.append(post).append('\n');
			break;
		case "/images/JavaCup.gif":
			send(ex, "image/gif", square(Color.LIGHT_GRAY));
			return;
		case "/images/JavaCupInverted.gif":
			send(ex, "image/gif", square(Color.DARK_GRAY));
			return;
		case "/java/chat.jar":
			Path jar = Path.of("target", "chat.jar");
			if (Files.isRegularFile(jar)) {
				send(ex, "application/java-archive", Files.readAllBytes(jar));
				return;
			}
		default:
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		send(ex, "text/plain", out.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/** The URL-decoded fields of a POST form: each a Score token. */
	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
		for (String field : body.split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** A blank 16x16 placeholder icon of one colour. */
	private static byte[] square(Color color) throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 16, 16);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", bytes);
		return bytes.toByteArray();
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(200, head ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (!head)
				os.write(body);
		}
	}
}
