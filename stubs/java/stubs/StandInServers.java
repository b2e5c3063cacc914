package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * Starter of the stand-in servers for the hosts the app and the app-union code reach by name
 * (stubs/hosts maps them to 127.0.0.1): one HTTP server on 127.0.0.1:80 hands each request by
 * its Host header to BackendServer (app.lifeclock.example), WeatherServer (m.weather.com.cn) or
 * UnionServer (ads.example, stat.example). Any path ending in ".png" (a face, an avatar, an icon)
 * or ".apk" is answered on every host with a small file made here from the path. The data files
 * are read from stubs/data/ under the working directory.
 *
 * One server per JVM: a copy of this class loaded by another class loader (a Robolectric sandbox)
 * hands every call to the copy of the system class loader, which owns the server and its state.
 */
public class StandInServers implements HttpHandler {

	private static HttpServer server;
	private static BackendServer backend;
	private static WeatherServer weather;
	private static UnionServer union;
	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	/** Starts the servers once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (home() != StandInServers.class) {
			forward("start");
			return;
		}
		if (server != null)
			return;
		backend = new BackendServer();
		weather = new WeatherServer();
		union = new UnionServer();
		// started from a daemon thread, so the server's threads do not keep the JVM alive
		Thread t = new Thread() {
			public void run() {
				try {
					HttpServer s = HttpServer.create(new InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), 80), 50);
					s.createContext("/", new StandInServers());
					s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r, "stand-in server");
							t.setDaemon(true);
							return t;
						}
					}));
					s.start();
					server = s;
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
		}
		if (server == null)
			throw new IllegalStateException("stand-in servers could not listen on 127.0.0.1:80");
	}

	/** Posts a message from user fromId (e.g. a seeded runner) to user toId on the backend. */
	public static void say(int fromId, int toId, String text) {
		if (home() != StandInServers.class) {
			forward("say", fromId, toId, text);
			return;
		}
		start();
		backend.say(fromId, toId, text);
	}

	/** The answering mode of "backend" and "union": "up" unless set otherwise. */
	private static final Map<String, String> modes = new ConcurrentHashMap<String, String>();

	/**
	 * How the backend answers from now on: "up" as usual, "down" with 503 (no network), "hold"
	 * keeping each request waiting (up to 10 s) until the mode changes, to see what a screen shows
	 * meanwhile.
	 */
	public static void backend(String mode) {
		if (home() != StandInServers.class) {
			forward("backend", mode);
			return;
		}
		setMode("backend", mode);
	}

	/**
	 * How the app-union service answers from now on: "up" as usual, "down" with 503 (no network),
	 * "hold" sending only the first half of each of its .apk files until the mode changes (up to
	 * 10 s: a slow download), "bad" serving its .apk files one byte off (their md5 differs).
	 */
	public static void union(String mode) {
		if (home() != StandInServers.class) {
			forward("union", mode);
			return;
		}
		setMode("union", mode);
	}

	private static synchronized void setMode(String service, String mode) {
		modes.put(service, mode);
		StandInServers.class.notifyAll();
	}

	private static String mode(String service) {
		String mode = modes.get(service);
		return mode == null ? "up" : mode;
	}

	/** Waits while the service's mode is "hold", up to 10 s. */
	private static void holdWhile(String service) throws InterruptedException {
		synchronized (StandInServers.class) {
			for (long end = System.currentTimeMillis() + 10000; mode(service).equals("hold")
					&& System.currentTimeMillis() < end;)
				StandInServers.class.wait(100);
		}
	}

	/** Copies of the backend's users (keys as in BackendServer) */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> users() {
		if (home() != StandInServers.class)
			return (List<Map<String, Object>>) forward("users");
		start();
		return backend.users();
	}

	/** Copies of the backend's messages (from_uid, to_uid, from_realname, msg, now, delivered) */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> messages() {
		if (home() != StandInServers.class)
			return (List<Map<String, Object>>) forward("messages");
		start();
		return backend.messages();
	}

	/** What the app-union report addresses received, in order: "path?para=decoded para" */
	@SuppressWarnings("unchecked")
	public static List<String> unionReports() {
		if (home() != StandInServers.class)
			return (List<String>) forward("unionReports");
		start();
		return union.reports();
	}

	private static Class<?> home() {
		try {
			return ClassLoader.getSystemClassLoader().loadClass(StandInServers.class.getName());
		} catch (ClassNotFoundException e) {
			return StandInServers.class;
		}
	}

	private static Object forward(String name, Object... args) {
		try {
			for (java.lang.reflect.Method m : home().getMethods())
				if (m.getName().equals(name))
					return m.invoke(null, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			if (path.endsWith(".png") || path.endsWith(".png/")) {
				send(ex, 200, "image/png", file(path.replaceAll("/$", "")));
			} else if (path.endsWith(".apk")) {
				apk(ex, file(path), host.equals("ads.example") ? mode("union") : "up");
			} else if (host.equals("m.weather.com.cn")) {
				weather.handle(ex, path);
			} else if (host.equals("ads.example") || host.equals("stat.example")) {
				if (mode("union").equals("down"))
					send(ex, 503, "text/plain", new byte[0]);
				else
					union.handle(ex, path, query(ex));
			} else {
				holdWhile("backend");
				if (mode("backend").equals("down"))
					send(ex, 503, "text/plain", new byte[0]);
				else
					backend.handle(ex, path, query(ex));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void apk(HttpExchange ex, byte[] b, String mode) throws Exception {
		if (mode.equals("bad")) {
			b = b.clone();
			b[b.length - 1] ^= 1;
		}
		if (!mode.equals("hold")) {
			send(ex, 200, "application/vnd.android.package-archive", b);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(200, b.length);
		try {
			ex.getResponseBody().write(b, 0, b.length / 2);
			ex.getResponseBody().flush();
			holdWhile("union");
			ex.getResponseBody().write(b, b.length / 2, b.length - b.length / 2);
		} catch (IOException e) {
			// the download was given up
		}
		ex.close();
	}

	// ---- helpers for the three stand-ins ----

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// a value with a stray '%' is kept as it came
			}
			q.put(k, v);
		}
		return q;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static void sendJson(HttpExchange ex, int code, String json) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	static String data(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs", "data", name)), StandardCharsets.UTF_8);
	}

	/** The served file for a .png or .apk path: made from the path, the same on every call. */
	static byte[] file(String path) throws IOException {
		byte[] b = files.get(path);
		if (b != null)
			return b;
		int h = path.hashCode();
		if (path.endsWith(".png")) {
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(h & 0xffffff));
			g.fillRect(0, 0, 48, 48);
			g.setColor(Color.WHITE);
			g.fillOval(12, 12, 24, 24);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			b = out.toByteArray();
		} else {
			StringBuilder sb = new StringBuilder();
			while (sb.length() < 2048 + (h & 0xfff))
				sb.append("stand-in apk ").append(path).append('\n');
			b = sb.toString().getBytes(StandardCharsets.UTF_8);
		}
		files.put(path, b);
		return b;
	}

	static String md5(byte[] b) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(b))
			sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
