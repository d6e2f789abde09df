/*
 * Stand-in for the Discuz-style forum at http://bbs.yys5.com and for the picture site of
 * assets/tab_infos.xml, which no machine here reaches. It is a small HTTP server on 127.0.0.1
 * that the app reaches as its proxy: it answers absolute-form requests for any host by path.
 * Pages are rendered in GBK from the data in Forum (the picture site in UTF-8); logins, new
 * topics and replies change that data in memory.
 */
package stub.forum;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ForumStub {
	static final int PICTURES_PER_PAGE = 2;

	private final ServerSocket mServer;
	private final Forum mForum;
	private final String mFormHash = UUID.randomUUID().toString().substring(0, 8);
	private final Map<String, Forum.User> mSessions = new HashMap<>();

	private static class Response {
		int status = 200;
		String type = "text/html; charset=GBK";
		byte[] body;
		String cookie;

		Response(String html) {
			body = html.getBytes(java.nio.charset.Charset.forName("GBK"));
		}

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private ForumStub(int port) throws IOException {
		mForum = Forum.load(ForumStub.class.getResourceAsStream("/forum.tsv"));
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "forum-stub");
		t.setDaemon(true);
		t.start();
	}

	/** Starts the stand-in on the given port of 127.0.0.1; 0 takes any free port. */
	public static ForumStub start(int port) throws IOException {
		return new ForumStub(port);
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public void stop() throws IOException {
		mServer.close();
	}

	private void accept() {
		while (!mServer.isClosed()) {
			try {
				Socket s = mServer.accept();
				new Thread(() -> handle(s)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0) {
				throw new IOException("connection closed");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private void handle(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String h; !(h = readLine(in)).isEmpty();) {
				int colon = h.indexOf(':');
				headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			// Only a body with a Content-Length is read. A chunked request body, which an HTTP/1.1
			// server must accept, is not decoded here.
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			URI uri = URI.create(request[1]);
			Map<String, String> query = parse(uri.getRawQuery(), "GBK");
			String type = headers.getOrDefault("content-type", "");
			Map<String, String> form = parse(new String(body, StandardCharsets.ISO_8859_1),
					type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "GBK");
			Response r;
			synchronized (mForum) {
				r = route(request[0], uri.getRawPath(), query, form, session(headers.get("cookie")));
			}
			OutputStream out = s.getOutputStream();
			StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : " Error"))
					.append("\r\nContent-Type: ").append(r.type)
					.append("\r\nContent-Length: ").append(r.body.length)
					.append("\r\nConnection: close\r\n");
			if (r.cookie != null) {
				head.append("Set-Cookie: ").append(r.cookie).append("\r\n");
			}
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(r.body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			// a broken request gets no answer
		}
	}

	private static Map<String, String> parse(String encoded, String charset) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return map;
	}

	private Forum.User session(String cookieHeader) {
		if (cookieHeader != null) {
			for (String c : cookieHeader.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("auth")) {
					return mSessions.get(kv[1]);
				}
			}
		}
		return null;
	}

	private static int number(Map<String, String> query, String key, int def) {
		try {
			return Integer.parseInt(query.get(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private Response route(String method, String path, Map<String, String> query, Map<String, String> form,
			Forum.User user) throws IOException {
		String html = null;
		switch (path) {
		case "":
		case "/":
		case "/index.php":
			html = mForum.index(user);
			break;
		case "/forumdisplay.php":
			html = mForum.forumDisplay(number(query, "fid", 0), number(query, "page", 1));
			break;
		case "/viewthread.php":
			html = mForum.viewThread(number(query, "tid", 0), number(query, "page", 1));
			break;
		case "/space.php":
			html = mForum.space(number(query, "uid", 0));
			break;
		case "/logging.php":
			return "POST".equals(method) ? login(form) : new Response(loginForm());
		case "/post.php":
			return "POST".equals(method) ? post(query, form, user) : postForm(query, user);
		case "/attachment.php":
			return attachment(number(query, "aid", 0), user);
		case "/pics":
			return pictures(number(query, "page", 0));
		default:
			if (path.startsWith("/img/")) {
				InputStream in = ForumStub.class.getResourceAsStream(path);
				if (in != null) {
					return new Response(200, "image/png", in.readAllBytes());
				}
			}
		}
		return html == null ? new Response(404, "text/html", Forum.message("404", "页面不存在").getBytes("GBK"))
				: new Response(html);
	}

	private String loginForm() {
		return "<html><body><form method=\"post\" action=\"logging.php?action=login\">"
				+ "<input type=\"hidden\" name=\"formhash\" value=\"" + mFormHash + "\">"
				+ "<input name=\"username\"><input type=\"password\" name=\"password\"></form></body></html>";
	}

	/** A right formhash, name and password set an auth cookie that lasts the posted cookietime. */
	private Response login(Map<String, String> form) {
		for (Forum.User u : mForum.users.values()) {
			if (mFormHash.equals(form.get("formhash")) && u.name.equals(form.get("username"))
					&& u.password.equals(form.get("password"))) {
				String token = UUID.randomUUID().toString();
				mSessions.put(token, u);
				Response r = new Response(Forum.message("登录", "欢迎您回来，" + u.name));
				r.cookie = "auth=" + token + "; path=/";
				if (form.containsKey("cookietime")) {
					SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
					df.setTimeZone(TimeZone.getTimeZone("GMT"));
					long ms = System.currentTimeMillis() + Long.parseLong(form.get("cookietime")) * 1000;
					r.cookie += "; expires=" + df.format(new Date(ms));
				}
				return r;
			}
		}
		return new Response(Forum.message("登录", "登录失败，用户名或密码错误"));
	}

	/** The post form of a new topic or a reply, for a logged-in user only. */
	private Response postForm(Map<String, String> query, Forum.User user) {
		int fid = number(query, "fid", 0);
		if ("reply".equals(query.get("action")) && mForum.topics.containsKey(number(query, "tid", 0))) {
			fid = mForum.topics.get(number(query, "tid", 0)).fid;
		}
		if (user == null || !mForum.boards.containsKey(fid)) {
			return new Response(Forum.message("提示信息", "您无权进行当前操作，请先登录"));
		}
		String action = "post.php?action=" + Forum.esc(query.get("action"))
				+ ("reply".equals(query.get("action")) ? "&amp;tid=" + query.get("tid") : "&amp;fid=" + fid);
		return new Response("<html><body><form id=\"postform\" method=\"post\" action=\"" + action + "\">"
				+ "<input type=\"hidden\" name=\"formhash\" value=\"" + mFormHash + "\">"
				+ "<input type=\"hidden\" id=\"fid\" name=\"fid\" value=\"" + fid + "\">"
				+ "<input name=\"subject\"><textarea name=\"message\"></textarea></form></body></html>");
	}

	/** Stores a new topic or a reply when the cookie and formhash are right. */
	private Response post(Map<String, String> query, Map<String, String> form, Forum.User user) throws IOException {
		String message = form.getOrDefault("message", "");
		if (user == null || !mFormHash.equals(form.get("formhash")) || message.trim().isEmpty()) {
			return new Response(403, "text/html", Forum.message("提示信息", "发表失败").getBytes("GBK"));
		}
		if ("reply".equals(query.get("action")) && mForum.topics.containsKey(number(query, "tid", 0))) {
			// Messages are stored HTML-escaped, with any BBCode left as plain text, whereas a
			// Discuz forum turns BBCode such as [quote] into markup when it shows a post.
			mForum.reply(number(query, "tid", 0), user.uid, Forum.esc(message));
		} else if ("newthread".equals(query.get("action")) && mForum.boards.containsKey(number(form, "fid", 0))
				&& !form.getOrDefault("subject", "").trim().isEmpty()) {
			mForum.newTopic(number(form, "fid", 0), user.uid, form.get("subject"), Forum.esc(message));
		} else {
			return new Response(404, "text/html", Forum.message("提示信息", "主题不存在").getBytes("GBK"));
		}
		return new Response(Forum.message("提示信息", "发表成功"));
	}

	/** The file for a logged-in user; otherwise a refusal page. */
	private Response attachment(int aid, Forum.User user) throws IOException {
		Forum.Attachment a = mForum.attachments.get(aid);
		if (a == null) {
			return new Response(404, "text/html", Forum.message("提示信息", "附件不存在").getBytes("GBK"));
		}
		if (user == null) {
			return new Response(Forum.message("提示信息", "您无权进行当前操作，请先登录"));
		}
		return new Response(200, "application/octet-stream", a.content);
	}

	/** A list page of the picture site, in UTF-8; 404 past the last page. */
	private Response pictures(int page) {
		int first = page * PICTURES_PER_PAGE;
		if (first >= mForum.pictures.size()) {
			return new Response(404, "text/html", "<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder sb = new StringBuilder("<html><body><div class=\"pics\">");
		for (String p : mForum.pictures.subList(first, Math.min(first + PICTURES_PER_PAGE, mForum.pictures.size()))) {
			sb.append("<img src=\"").append(p).append("\">");
		}
		return new Response(200, "text/html", sb.append("</div></body></html>").toString()
				.getBytes(StandardCharsets.UTF_8));
	}
}
