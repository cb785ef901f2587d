// Stands in for the comic service the app calls through ApiUrls (http://service.example:8087/m/*.jhtml
// and http://service.example/cartoon_new/cartoonfile//<id>/...): a small JDK-only HTTP server on
// 127.0.0.1 ports 8087 and 80 that computes every answer from a data folder (see stubs/data).
// Run: java stubs/server/ComicServer.java stubs/data (port 80 needs root); the app's JVM reaches it with
// -Djdk.net.hosts.file=stubs/hosts. Data folder: service.properties (version.number, version.desc,
// loading.flag, sms.number), loading.png, upgrade.apk, cartoons/<id>/cartoon.properties (title, author,
// desc) with icon.png, cover.png, pages/<n>.png, cartoonists/<id>/cartoonist.properties (name, uri,
// uri-html, desc) with avatar.png. Posted comments live in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.function.Function;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ComicServer implements HttpHandler {
	private final File dir;
	/** Comments per cartoon id, newest first: {content, date}. */
	private final Map<Integer, List<String[]>> comments = new HashMap<>();

	public ComicServer(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		if (!start(new File(args.length > 0 ? args[0] : "stubs/data"))) {
			System.err.println("ComicServer: port 8087 or 80 already in use");
			System.exit(1);
		}
		System.out.println("ComicServer: 127.0.0.1:8087 and 127.0.0.1:80");
	}

	/**
	 * Binds 127.0.0.1:8087 and 127.0.0.1:80 and returns true; returns false when a port is taken (an
	 * already running server can then be used).
	 */
	public static boolean start(File dataDir) throws IOException {
		ComicServer handler = new ComicServer(dataDir);
		for (int port : new int[] { 8087, 80 }) {
			HttpServer server;
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (BindException e) {
				return false;
			}
			server.createContext("/", handler);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		return true;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			q.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null ? "service.example:8087" : host);
			String path = ex.getRequestURI().getPath();
			List<String> seg = new ArrayList<>();
			for (String s : path.split("/"))
				if (!s.isEmpty())
					seg.add(s);
			String name = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
			if (seg.size() == 2 && seg.get(0).equals("m"))
				api(ex, name, q, base);
			else if (seg.size() == 4 && seg.get(0).equals("cartoon_new") && seg.get(1).equals("cartoonfile"))
				cartoonFile(ex, Integer.parseInt(seg.get(2)), name);
			else if (seg.size() == 2 && seg.get(0).equals("cartoonist") && name.endsWith(".html"))
				cartoonistPage(ex, name.substring(0, name.length() - 5));
			else
				file(ex, path);
		} catch (FileNotFoundException | UncheckedIOException e) {
			send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private void api(HttpExchange ex, String name, Map<String, String> q, String base) throws IOException {
		Properties service = props("service.properties");
		String xml;
		switch (name) {
		case "pushcartoonslist.jhtml":
			xml = paged("cartoon-list", ids("cartoons"), q, id -> {
				Properties p = props("cartoons/" + id + "/cartoon.properties");
				return "<cartoon>" + el("id", id) + el("title", p.getProperty("title"))
						+ el("author", p.getProperty("author")) + el("desc", p.getProperty("desc"))
						+ el("icon-uri", base + "/cartoons/" + id + "/icon.png") + "</cartoon>";
			});
			break;
		case "cartoonsDetail.jhtml": {
			int id = Integer.parseInt(q.get("id"));
			Properties p = props("cartoons/" + id + "/cartoon.properties");
			xml = "<cartoon-detail>" + el("id", id) + el("author", p.getProperty("author"))
					+ el("maxindex", pages(id).size()) + el("cover-uri", base + "/cartoons/" + id + "/cover.png")
					+ el("size", size(content(id).length)) + "</cartoon-detail>";
			break;
		}
		case "cartoonistweiborecommendlist.jhtml":
			xml = paged("cartoonist-list", ids("cartoonists"), q, id -> {
				Properties p = props("cartoonists/" + id + "/cartoonist.properties");
				return "<cartoonist>" + el("id", id) + el("name", p.getProperty("name"))
						+ el("desc", p.getProperty("desc")) + el("uri", p.getProperty("uri"))
						+ el("uri-html", p.getProperty("uri-html"))
						+ el("avatar-uri", base + "/cartoonists/" + id + "/avatar.png") + "</cartoonist>";
			});
			break;
		case "cartoonscommentlist.jhtml":
			synchronized (comments) {
				xml = paged("comment-list", new ArrayList<>(comments(q)), q,
						c -> "<comment>" + el("content", c[0]) + el("date", c[1]) + "</comment>");
			}
			break;
		case "cartoonscomment.jhtml": {
			String[] c = { q.getOrDefault("content", ""), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) };
			synchronized (comments) {
				comments(q).add(0, c);
			}
			xml = "<comment>" + el("content", c[0]) + el("date", c[1]) + "</comment>";
			break;
		}
		case "cartoonsVersion.jhtml":
			xml = "<version>" + el("number", service.getProperty("version.number"))
					+ el("desc", service.getProperty("version.desc")) + el("url", base + "/upgrade.apk") + "</version>";
			break;
		case "cartoonLoadPicture.jhtml":
			xml = "<loading>" + el("icon_uri", base + "/loading.png") + el("flag", service.getProperty("loading.flag"))
					+ "</loading>";
			break;
		case "shortMessageNum.jhtml":
			if (service.getProperty("sms.number") == null)
				throw new FileNotFoundException(name); // no number to give: not found, as for everything else
			send(ex, 200, "text/plain; charset=UTF-8", service.getProperty("sms.number").getBytes(UTF_8));
			return;
		default:
			throw new FileNotFoundException(name);
		}
		send(ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(UTF_8));
	}

	/** A page <n>.jpg (the n-th page file) or content.dat, which honours "Range: bytes=from-[to]". */
	private void cartoonFile(HttpExchange ex, int id, String name) throws IOException {
		if (name.endsWith(".jpg")) {
			List<File> pages = pages(id);
			int n = Integer.parseInt(name.substring(0, name.length() - 4));
			if (n < 1 || n > pages.size())
				throw new FileNotFoundException(name);
			send(ex, 200, "image/png", Files.readAllBytes(pages.get(n - 1).toPath()));
			return;
		}
		if (!name.equals("content.dat"))
			throw new FileNotFoundException(name);
		byte[] b = content(id);
		int from = 0, to = b.length - 1, code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			from = Integer.parseInt(r[0].trim());
			if (!r[1].trim().isEmpty())
				to = Math.min(to, Integer.parseInt(r[1].trim()));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		send(ex, code, "application/octet-stream", Arrays.copyOfRange(b, from, to + 1));
	}

	private void cartoonistPage(HttpExchange ex, String id) throws IOException {
		Properties p = props("cartoonists/" + Integer.parseInt(id) + "/cartoonist.properties");
		String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(p.getProperty("name"))
				+ "</title></head><body><img src=\"/cartoonists/" + id + "/avatar.png\"><h1>"
				+ esc(p.getProperty("name")) + "</h1><p>" + esc(p.getProperty("desc")) + "</p></body></html>";
		send(ex, 200, "text/html; charset=UTF-8", html.getBytes(UTF_8));
	}

	/** Any file of the data folder (icons, covers, avatars, loading.png, upgrade.apk). */
	private void file(HttpExchange ex, String path) throws IOException {
		File f = new File(dir, path);
		if (!f.isFile() || !f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
			throw new FileNotFoundException(path);
		String type = path.endsWith(".png") ? "image/png"
				: path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	private List<String[]> comments(Map<String, String> q) throws FileNotFoundException {
		int id = Integer.parseInt(q.get("cartoonId"));
		if (!new File(dir, "cartoons/" + id).isDirectory())
			throw new FileNotFoundException("cartoon " + id);
		return comments.computeIfAbsent(id, k -> new ArrayList<>());
	}

	/** The page files pages/<n>.png of a cartoon, ordered by n. */
	private List<File> pages(int id) throws FileNotFoundException {
		File[] files = new File(dir, "cartoons/" + id + "/pages").listFiles((d, n) -> n.matches("\\d+\\.png"));
		if (files == null)
			throw new FileNotFoundException("cartoon " + id);
		Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt(f.getName().replace(".png", ""))));
		return Arrays.asList(files);
	}

	/** Every page as a 4-byte little-endian length followed by its bytes (what RecordFiles reads). */
	private byte[] content(int id) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (File f : pages(id)) {
			byte[] b = Files.readAllBytes(f.toPath());
			out.write(new byte[] { (byte) b.length, (byte) (b.length >> 8), (byte) (b.length >> 16), (byte) (b.length >> 24) });
			out.write(b);
		}
		return out.toByteArray();
	}

	/** Numeric sub-folder names of a data folder, ascending. */
	private List<Integer> ids(String folder) {
		List<Integer> ids = new ArrayList<>();
		File[] files = new File(dir, folder).listFiles(f -> f.isDirectory() && f.getName().matches("\\d+"));
		for (File f : files == null ? new File[0] : files)
			ids.add(Integer.parseInt(f.getName()));
		ids.sort(null);
		return ids;
	}

	private Properties props(String path) {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, path)), UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return p;
	}

	/** The page pageNo (from 1) of pageSize items, after the total count; no whitespace anywhere. */
	private static <T> String paged(String root, List<T> all, Map<String, String> q, Function<T, String> item) {
		int size = Integer.parseInt(q.getOrDefault("pageSize", "10"));
		int from = Math.max(0, (Integer.parseInt(q.getOrDefault("pageNo", "1")) - 1) * size);
		StringBuilder sb = new StringBuilder("<" + root + "><total-count>" + all.size() + "</total-count>");
		for (int i = from; i < Math.min(all.size(), from + size); i++)
			sb.append(item.apply(all.get(i)));
		return sb.append("</" + root + ">").toString();
	}

	private static String size(long n) {
		return n >= 1 << 20 ? String.format(Locale.ROOT, "%.1fMB", n / 1048576.0)
				: String.format(Locale.ROOT, "%.1fKB", n / 1024.0);
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + esc(value == null ? "" : value.toString()) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String kv : s.split("&"))
				if (!kv.isEmpty()) {
					int i = kv.indexOf('=');
					m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
							i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
				}
		return m;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
