/*
 * Stand-in for the Wi-Fi camera's web server, which cannot be had here. Run it with
 *   java stubs/CameraWebServer.java --root FOLDER [--log FILE] [--port 80] ADDRESS...
 * on loopback addresses only (127.x.x.x or ::1). It serves what the app asks of a camera:
 *   GET  /p                        a fresh JPEG frame
 *   GET  /files/, /dir/PATH/       an HTML listing of the SD card (FOLDER), ten entries a page;
 *        /dir/PATH/?N/             the page that ends at entry N (N = 10 is the first page)
 *   GET  /file/PATH                the file (more than 1 MB at about 3 MB/s)
 *   POST /update                   framed firmware; SUCCESS when the frame is whole, and the
 *                                  firmware is kept as firmware.bin in the working folder
 *   POST /setsta /setrun /setap /setdev   200 when their name="..." fields are there
 *   POST /restart
 * Every request is logged, with its fields, to FILE (or standard output).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Each request passes through one synchronized handler that reads the whole body and routes GET to
 * get and POST to post, so the frame counter and the log are touched by one request at a time even
 * when several addresses are served. Frames are drawn in memory, with the orange bar shifted 16
 * pixels for each counter step, and encoded to JPEG. Listings, file reads and directory paging
 * pass through resolve, which answers null for any canonical path outside the root; a page query N
 * selects page N/10 - 1. Form posts are split into fields by a regex before their required names
 * are checked. Every reply leaves through send, which writes 64 KB chunks and sleeps 20 ms after
 * each one when the body is over 1 MB.
 */
public class CameraWebServer {
	private static final int PAGE = 10;
	private static final int CHUNK = 64 * 1024;
	private static final String HEAD = "boundary=AaB03x\r\n ----AaB03x\r\n\r\n";
	private static final String TAIL = "----AaB03x";
	private static final Pattern FIELD = Pattern.compile("name=\"([^\"]+)\"\r\n\r\n([^\r\n]*)\r\n");
	private static final Map<String, List<String>> REQUIRED = Map.of(
			"/setsta", List.of("ssid_name", "password"),
			"/setrun", List.of("run_mode"),
			"/setap", List.of("ssid_name", "encrypt_mode", "password", "channel"),
			"/setdev", List.of("dev_name"));

	private final File root;
	private final PrintWriter log;
	private int frameNo;

	CameraWebServer(File root, PrintWriter log) {
		this.root = root;
		this.log = log;
	}

	public static void main(String[] args) throws IOException {
		File root = null;
		PrintWriter log = new PrintWriter(System.out, true);
		int port = 80;
		List<String> addresses = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--root"))
				root = new File(args[++i]);
			else if (args[i].equals("--log"))
				log = new PrintWriter(new FileWriter(args[++i], true), true);
			else if (args[i].equals("--port"))
				port = Integer.parseInt(args[++i]);
			else
				addresses.add(args[i]);
		}
		if (root == null || addresses.isEmpty()) {
			System.err.println("usage: java CameraWebServer.java --root FOLDER [--log FILE] [--port 80] ADDRESS...");
			System.exit(2);
		}
		CameraWebServer camera = new CameraWebServer(root, log);
		for (String address : addresses) {
			InetAddress ip = InetAddress.getByName(address);
			if (!ip.isLoopbackAddress())
				throw new IllegalArgumentException("loopback addresses only: " + address);
			HttpServer server = HttpServer.create(new InetSocketAddress(ip, port), 16);
			server.createContext("/", camera::handle);
			server.start();
			log.println("listening on " + address + ":" + port);
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		byte[] body = ex.getRequestBody().readAllBytes();
		try {
			if (method.equals("GET"))
				get(ex, path, query);
			else if (method.equals("POST"))
				post(ex, path, body);
			else
				send(ex, 405, "text/plain", "method not allowed");
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void get(HttpExchange ex, String path, String query) throws IOException {
		if (path.equals("/p")) {
			byte[] jpeg = frame();
			java.util.zip.CRC32 crc = new java.util.zip.CRC32();
			crc.update(jpeg);
			log.println("GET /p frame " + (frameNo - 1) + ", " + jpeg.length + " bytes, crc32 " + Long.toHexString(crc.getValue()));
			send(ex, 200, "image/jpeg", jpeg);
			return;
		}
		log.println("GET " + path + (query != null ? "?" + query : ""));
		if (path.startsWith("/files/")) {
			listing(ex, "/", 0);
		} else if (path.startsWith("/dir/")) {
			String dir = decode(path.substring("/dir".length()));
			int end = 0;
			if (query != null)
				end = Integer.parseInt(query.replace("/", ""));
			listing(ex, dir, Math.max(end / PAGE - 1, 0));
		} else if (path.startsWith("/file/")) {
			File file = resolve(decode(path.substring("/file".length())));
			if (file == null || !file.isFile())
				send(ex, 404, "text/plain", "not found");
			else
				send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	private void post(HttpExchange ex, String path, byte[] body) throws IOException {
		if (path.equals("/update")) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			boolean whole = text.startsWith(HEAD) && text.endsWith(TAIL) && body.length > HEAD.length() + TAIL.length();
			log.println("POST /update " + body.length + " bytes, frame " + (whole ? "whole" : "broken"));
			if (whole) {
				Files.write(new File("firmware.bin").toPath(),
						Arrays.copyOfRange(body, HEAD.length(), body.length - TAIL.length()));
			}
			send(ex, 200, "text/plain", whole ? "SUCCESS" : "FAIL");
			return;
		}
		Map<String, String> fields = new LinkedHashMap<>();
		Matcher m = FIELD.matcher(new String(body, StandardCharsets.UTF_8));
		while (m.find())
			fields.put(m.group(1), m.group(2));
		log.println("POST " + path + " " + fields);
		if (path.equals("/restart")) {
			send(ex, 200, "text/plain", "OK");
		} else if (REQUIRED.containsKey(path)) {
			boolean ok = fields.keySet().containsAll(REQUIRED.get(path));
			send(ex, ok ? 200 : 400, "text/plain", ok ? "OK" : "missing fields");
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	/** A 640*480 frame with a moving bar and the frame number. */
	private byte[] frame() throws IOException {
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(30, 60, 90));
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.ORANGE);
		g.fillRect((frameNo * 16) % 640, 0, 40, 480);
		g.setColor(Color.WHITE);
		g.drawString("frame " + frameNo++, 20, 40);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private void listing(HttpExchange ex, String dir, int page) throws IOException {
		File folder = resolve(dir);
		if (folder == null || !folder.isDirectory()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		if (!dir.endsWith("/"))
			dir += "/";
		File[] entries = folder.listFiles();
		Arrays.sort(entries);
		StringBuilder html = new StringBuilder("<html><body>\n");
		html.append("<a href=\"/dir").append(dir).append("..\">..</a><br>\n");
		int from = page * PAGE, to = Math.min(from + PAGE, entries.length);
		for (int i = from; i < to; i++) {
			String name = entries[i].getName();
			if (entries[i].isDirectory())
				html.append("<a href=\"/dir").append(dir).append(name).append("/\">").append(name).append("</a><br>\n");
			else
				html.append("<a href=\"/file").append(dir).append(name).append("\">").append(name).append("</a> ")
						.append(entries[i].length()).append("<br>\n");
		}
		if (page > 0)
			html.append("<a href=\"/dir").append(dir).append("?").append(page * PAGE).append("/\">prev</a><br>\n");
		if (to < entries.length)
			html.append("<a href=\"/dir").append(dir).append("?").append((page + 2) * PAGE).append("/\">next</a><br>\n");
		html.append("</body></html>\n");
		send(ex, 200, "text/html", html.toString());
	}

	/** The file under the root, or null for a path that leaves it. */
	private File resolve(String path) throws IOException {
		File file = new File(root, path).getCanonicalFile();
		return file.toPath().startsWith(root.getCanonicalFile().toPath()) ? file : null;
	}

	private static String decode(String s) {
		return java.net.URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Large bodies go out at about 3 MB/s, as from a camera's SD card over Wi-Fi. */
	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			for (int off = 0; off < data.length; off += CHUNK) {
				out.write(data, off, Math.min(CHUNK, data.length - off));
				if (data.length > CHUNK * 16)
					pause();
			}
		}
	}

	private static void pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
