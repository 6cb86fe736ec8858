// Stand-in for the market's API server (data.market-api.example, m.market-site.example) and the
// hosts of its files (img./dl./pan.market-files.example), reached as the JVM's HTTP proxy.
package market;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MarketServer {
	static final String API_HOST = "data.market-api.example", SITE_HOST = "m.market-site.example";
	static final String IMG_URL = "http://img.market-files.example/", DL_URL = "http://dl.market-files.example/";

	private final HttpServer http;
	private final ExecutorService pool;
	private final MarketApi api;
	/** host + path of every file the data links to → its bytes (PNGs made when first asked for). */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** host + path of every image the data links to. */
	private final Map<String, Boolean> images = new ConcurrentHashMap<>();
	/** host + path of net-disk files → the file name they are sent under. */
	private final Map<String, String> fileNames = new HashMap<>();

	private MarketServer(int port) throws IOException, JSONException {
		Path path = Path.of("stubs/server/market-data.json");
		if (!Files.exists(path) && System.getProperty("market.data") != null) {
			path = Path.of(System.getProperty("market.data"));
		}
		JSONObject data = new JSONObject(Files.readString(path, StandardCharsets.UTF_8));
		makeFiles(data);
		api = new MarketApi(data);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "market-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on port (0: any free port) with the data of market-data.json. */
	public static MarketServer start(int port) {
		try {
			return new MarketServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("market-data.json", e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Serves bytes at url too, as a file the data links to. */
	public void putFile(String url, byte[] bytes) {
		files.put(key(url), bytes);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Serves on the port given as first argument (default 8080) until the process is ended. */
	public static void main(String[] args) throws InterruptedException {
		MarketServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("market server stand-in on 127.0.0.1:" + server.port()
				+ " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port() + ")");
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = (host != null ? host : String.valueOf(ex.getRequestURI().getHost())).replaceFirst(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getPath();
			if (host.equals(API_HOST) || host.equals(SITE_HOST) && path.equals("/CheckUpdate.aspx")) {
				Map<String, String> params = new HashMap<>();
				form(ex.getRequestURI().getRawQuery(), params);
				form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
				JSONObject reply = api.call(path.substring(1), params);
				if (reply != null) {
					send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
			} else if (files.containsKey(host + path) || images.containsKey(host + path)) {
				sendFile(ex, host + path);
				return;
			}
			send(ex, 404, "text/plain", ("not found: " + host + path).getBytes(StandardCharsets.UTF_8));
		} catch (JSONException | RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Whole file (200), or from the start of a "bytes=a-" / "bytes=a-b" Range (206, or 416 past the end). */
	private void sendFile(HttpExchange ex, String key) throws IOException {
		byte[] body = images.containsKey(key) ? files.computeIfAbsent(key, MarketServer::png) : files.get(key);
		String type = key.endsWith(".png") ? "image/png" : key.endsWith(".apk") ? "application/vnd.android.package-archive"
				: key.endsWith(".zip") ? "application/zip" : key.contains(".market-files.example/s/") ? "text/html; charset=utf-8"
				: "application/octet-stream";
		if (fileNames.containsKey(key)) {
			ex.getResponseHeaders().set("Content-Disposition",
					"attachment; filename=\"" + URLEncoder.encode(fileNames.get(key), StandardCharsets.UTF_8) + "\"");
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.trim().startsWith("bytes=")) {
			send(ex, 200, type, body);
			return;
		}
		String[] se = range.trim().substring(6).split("-", -1);
		// A "bytes=-N" range is read here as bytes 0 to N, not as the last N bytes that HTTP range
		// requests mean. A list of ranges such as "bytes=0-9,20-29" is not split either: its
		// middle part "9,20" fails to parse, so the reply is a 500 rather than the parts or the
		// whole file.
		long start = se[0].isEmpty() ? 0 : Long.parseLong(se[0].trim());
		long end = se.length > 1 && !se[1].trim().isEmpty() ? Math.min(Long.parseLong(se[1].trim()), body.length - 1) : body.length - 1;
		if (start >= body.length || end < start) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			send(ex, 416, type, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
		byte[] part = new byte[(int) (end - start + 1)];
		System.arraycopy(body, (int) start, part, 0, part.length);
		send(ex, 206, type, part);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static void form(String raw, Map<String, String> into) {
		for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	// ---- the files the data links to ----

	/**
	 * Makes every app's apk and data zip (fitting Size and DataSize), its net-disk pages and file (the apk, or for an app
	 * with a data package its data zip with the apk beside the data), and notes the images.
	 */
	private void makeFiles(JSONObject data) throws IOException, JSONException {
		for (JSONObject a : MarketApi.list(data, "Apps")) {
			String pkg = a.getString("PackageName");
			byte[] zip = a.optString("FileData").isEmpty() ? null : dataZip(pkg, a.getInt("VersionCode"), a.getInt("DataSize"), null);
			byte[] apk = apk(pkg, a.getInt("VersionCode"), a.optString("Version"), a.getInt("Size") * 1024 - (zip == null ? 0 : zip.length));
			putLinks(a.optString("FileLink"), apk);
			if (zip != null) {
				putLinks(a.getString("FileData"), zip);
			}
			if (!a.optString("NetDisk").isEmpty()) {
				String file = DL_URL + "pan/" + a.getLong("AppId") + "/" + (zip != null ? "data.zip" : "app.apk");
				byte[] disk = zip != null ? dataZip(pkg, a.getInt("VersionCode"), a.getInt("DataSize"), apk) : apk;
				byte[] page = ("<html><head><meta charset=\"utf-8\"><title>" + a.getString("FileName") + "</title></head><body><a href=\""
						+ file + "\">下载 " + a.getString("FileName") + "</a></body></html>").getBytes(StandardCharsets.UTF_8);
				putLinks(a.getString("NetDisk"), page);
				putLinks(file, disk);
				fileNames.put(key(file), a.getString("FileName"));
				a.put("NetSize", (disk.length + 1023) / 1024);
			}
		}
		JSONObject latest = data.getJSONObject("Latest");
		putLinks(latest.getString("Message"), apk("cn.raltelio.market", latest.getInt("Code"), latest.getString("Title"), 64 * 1024));
		noteImages(data);
	}

	private void noteImages(Object o) throws JSONException {
		if (o instanceof JSONObject) {
			for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext();) {
				noteImages(((JSONObject) o).get(it.next()));
			}
		} else if (o instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) o).length(); i++) {
				noteImages(((JSONArray) o).get(i));
			}
		} else if (o instanceof String) {
			for (String link : ((String) o).split("\\|")) {
				if (link.startsWith(IMG_URL)) {
					images.put(key(link), true);
				}
			}
		}
	}

	/** Each "Label#URL" or "URL" of a "|"-separated list names bytes. */
	private void putLinks(String links, byte[] bytes) {
		for (String link : links.split("\\|")) {
			String url = link.substring(link.lastIndexOf('#') + 1);
			if (url.startsWith("http")) {
				files.put(key(url), bytes);
			}
		}
	}

	private static String key(String url) {
		URI u = URI.create(url);
		return u.getHost().toLowerCase() + u.getPath();
	}

	/** A small zip standing for an apk, padded with stored bytes to about size bytes. */
	private static byte[] apk(String pkg, int versionCode, String version, int size) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
			// The manifest is written as plain-text XML and the zip is never signed. A real
			// Android package stores its manifest as binary XML and must be signed before Android
			// installs it, so tools that read or install packages will reject these files.
			entry(zip, "AndroidManifest.xml", ("<manifest package=\"" + pkg + "\" versionCode=\"" + versionCode + "\" versionName=\""
					+ version + "\"/>\n").getBytes(StandardCharsets.UTF_8), false);
			// This entry holds only the first bytes of a dex header, unlike a real classes.dex,
			// which carries a full header, checksum and code.
			entry(zip, "classes.dex", "dex\n035\0".getBytes(StandardCharsets.US_ASCII), false);
			entry(zip, "assets/payload.bin", noise(pkg, Math.max(16, size - 600)), true);
		}
		return bytes.toByteArray();
	}

	/** A data zip (GBK entry names) whose entries, in Android/obb/pkg/, hold dataSize KB in all; and apk, if any, at the top as pkg.apk. */
	private static byte[] dataZip(String pkg, int versionCode, int dataSize, byte[] apk) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes, Charset.forName("GBK"))) {
			String dir = "Android/obb/" + pkg + "/";
			byte[] note = ("数据包：" + pkg + "，版本 " + versionCode + "\r\n").getBytes(Charset.forName("GBK"));
			for (String d : new String[] {"Android/", "Android/obb/", dir}) {
				zip.putNextEntry(new ZipEntry(d));
				zip.closeEntry();
			}
			entry(zip, dir + "说明.txt", note, false);
			entry(zip, dir + "main." + versionCode + "." + pkg + ".obb", noise(pkg + ".obb", dataSize * 1024 - note.length), true);
			if (apk != null) {
				entry(zip, pkg + ".apk", apk, true);
			}
		}
		return bytes.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, byte[] content, boolean stored) throws IOException {
		ZipEntry e = new ZipEntry(name);
		if (stored) {
			CRC32 crc = new CRC32();
			crc.update(content);
			e.setMethod(ZipEntry.STORED);
			e.setSize(content.length);
			e.setCompressedSize(content.length);
			e.setCrc(crc.getValue());
		}
		zip.putNextEntry(e);
		zip.write(content);
		zip.closeEntry();
	}

	private static byte[] noise(String seed, int length) {
		byte[] b = new byte[Math.max(0, length)];
		new Random(seed.hashCode()).nextBytes(b);
		return b;
	}

	/** A PNG for an image key: a tile in a colour taken from the path, sized by its folder. */
	private static byte[] png(String key) {
		int w = key.contains("/shot/") ? 240 : key.contains("/thumb/") ? 90 : key.contains("/banner/") || key.contains("/cover/") ? 480 : 96;
		int h = key.contains("/shot/") ? 400 : key.contains("/thumb/") ? 150 : key.contains("/banner/") ? 200 : key.contains("/cover/") ? 240 : 96;
		int rgb = 0x404040 | (key.hashCode() & 0xBFBFBF);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean inner = Math.abs(x - w / 2) < w / 4 && Math.abs(y - h / 2) < h / 4;
				img.setRGB(x, y, inner ? 0xFFFFFF : rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
