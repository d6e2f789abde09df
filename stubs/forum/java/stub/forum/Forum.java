/*
 * Part of the forum stand-in (see ForumStub): the forum's data, held in memory and seeded from
 * forum.tsv, and the pages rendered from it with the markup the app's parsers read. ForumStub
 * handles each request while holding this object's lock.
 */
package stub.forum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Forum {
	static final int TOPICS_PER_PAGE = 3;
	static final int POSTS_PER_PAGE = 2;

	static class User {
		int uid, credits, prestige;
		String name, password, avatar, signature;
	}

	static class Group {
		String name;
		boolean archive;
		List<Board> boards = new ArrayList<>();
	}

	static class Board {
		int fid, moderator;
		String name, description;
		Group group;
	}

	static class Topic {
		int tid, fid, author;
		String title, chapter;
		List<Post> posts = new ArrayList<>();

		String lastTime() {
			return posts.get(posts.size() - 1).time;
		}
	}

	static class Post {
		int pid, tid, author;
		String time, body;
		List<String[]> ratings = new ArrayList<>();
		List<Attachment> attachments = new ArrayList<>();
	}

	static class Attachment {
		int aid;
		String title;
		byte[] content;
	}

	final Map<Integer, User> users = new LinkedHashMap<>();
	final List<Group> groups = new ArrayList<>();
	final Map<Integer, Board> boards = new LinkedHashMap<>();
	final Map<Integer, Topic> topics = new LinkedHashMap<>();
	final Map<Integer, Post> posts = new LinkedHashMap<>();
	final Map<Integer, Attachment> attachments = new LinkedHashMap<>();
	final List<String> pictures = new ArrayList<>();

	static Forum load(InputStream in) throws IOException {
		Forum f = new Forum();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null;) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] c = line.split("\t", -1);
			switch (c[0]) {
			case "user":
				User u = new User();
				u.uid = Integer.parseInt(c[1]);
				u.name = c[2];
				u.password = c[3];
				u.avatar = c[4];
				u.credits = Integer.parseInt(c[5]);
				u.prestige = Integer.parseInt(c[6]);
				u.signature = c[7];
				f.users.put(u.uid, u);
				break;
			case "group":
				Group g = new Group();
				g.name = c[1];
				g.archive = "archive".equals(c[2]);
				f.groups.add(g);
				break;
			case "forum":
				Board b = new Board();
				b.fid = Integer.parseInt(c[1]);
				b.name = c[2];
				b.moderator = Integer.parseInt(c[3]);
				b.description = c[4];
				b.group = f.groups.get(f.groups.size() - 1);
				b.group.boards.add(b);
				f.boards.put(b.fid, b);
				break;
			case "thread":
				f.addTopic(Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]), c[4], c[5]);
				break;
			case "post":
				f.addPost(Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]), c[4], c[5]);
				break;
			case "rate":
				f.posts.get(Integer.parseInt(c[1])).ratings.add(new String[] {
						f.users.get(Integer.parseInt(c[2])).name, c[3], c[4], c[5] });
				break;
			case "attach":
				Attachment a = new Attachment();
				a.aid = Integer.parseInt(c[1]);
				a.title = c[3];
				a.content = c[4].getBytes(StandardCharsets.UTF_8);
				f.posts.get(Integer.parseInt(c[2])).attachments.add(a);
				f.attachments.put(a.aid, a);
				break;
			case "picture":
				f.pictures.add(c[1]);
				break;
			default:
				throw new IOException("unknown record: " + line);
			}
		}
		return f;
	}

	Topic addTopic(int tid, int fid, int author, String title, String chapter) {
		Topic t = new Topic();
		t.tid = tid;
		t.fid = fid;
		t.author = author;
		t.title = title;
		t.chapter = chapter;
		topics.put(tid, t);
		return t;
	}

	Post addPost(int pid, int tid, int author, String time, String body) {
		Post p = new Post();
		p.pid = pid;
		p.tid = tid;
		p.author = author;
		p.time = time;
		p.body = body;
		topics.get(tid).posts.add(p);
		posts.put(pid, p);
		return p;
	}

	/** Stores a new topic with its first post, as a user's POST to newthread does. */
	void newTopic(int fid, int author, String subject, String message) {
		int tid = topics.keySet().stream().max(Integer::compare).orElse(0) + 1;
		addTopic(tid, fid, author, subject, "");
		reply(tid, author, message);
	}

	void reply(int tid, int author, String message) {
		int pid = posts.keySet().stream().max(Integer::compare).orElse(0) + 1;
		addPost(pid, tid, author, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), message);
	}

	/** Topics of a forum, the latest post first. */
	private List<Topic> topicsOf(int fid) {
		List<Topic> list = new ArrayList<>();
		for (Topic t : topics.values()) {
			if (t.fid == fid) {
				list.add(t);
			}
		}
		// Order is by last post time alone, whereas a Discuz forum lists pinned topics ahead of
		// the rest.
		list.sort((a, b) -> b.lastTime().compareTo(a.lastTime()));
		return list;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
	}

	/** The p_bar with the ›› link, while a page follows this one. */
	private static String pager(String url, int page, int count, int perPage) {
		if (page * perPage >= count) {
			return "";
		}
		// Only a next-page link is given, where a Discuz page bar also links the page numbers.
		return "<div class=\"p_bar\"><a class=\"p_redirect\" href=\"" + url + "&amp;page=" + (page + 1)
				+ "\">&rsaquo;&rsaquo;</a></div>";
	}

	private String userLink(int uid) {
		return "<a href=\"space.php?uid=" + uid + "\">" + esc(users.get(uid).name) + "</a>";
	}

	String index(User user) {
		StringBuilder sb = new StringBuilder();
		if (user != null) {
			sb.append("<div id=\"creditlist_menu\"><div class=\"popupmenu_option\">积分: ").append(user.credits)
					.append("<br>威望: ").append(user.prestige).append("</div></div>");
		}
		sb.append("<div class=\"maintable\">");
		for (Group g : groups) {
			sb.append("<div class=\"spaceborder\"><table><tbody><tr><td colspan=\"4\"><div class=\"subtable\">")
					.append("<a href=\"index.php\">").append(esc(g.name)).append("</a></div></td></tr></tbody><tbody>");
			for (Board b : g.boards) {
				List<Topic> list = topicsOf(b.fid);
				int postCount = 0;
				for (Topic t : list) {
					postCount += t.posts.size();
				}
				sb.append("<tr class=\"row\"><td class=\"subject\"><a href=\"forumdisplay.php?fid=").append(b.fid)
						.append("\">").append(esc(b.name)).append("</a><div><span class=\"smalltxt\">")
						.append(esc(b.description)).append("</span>");
				if (!list.isEmpty()) {
					Topic latest = list.get(0);
					Post last = latest.posts.get(latest.posts.size() - 1);
					sb.append("<br><a href=\"viewthread.php?tid=").append(latest.tid).append("\">")
							.append(esc(latest.title)).append("</a> by ").append(userLink(last.author))
							.append(" <span class=\"smalltxt\">").append(last.time).append("</span>");
				}
				sb.append("</div></td><td>").append(list.size()).append("</td><td>").append(postCount)
						.append("</td><td>").append(esc(users.get(b.moderator).name)).append("</td></tr>");
			}
			sb.append("</tbody></table></div>");
		}
		sb.append("</div>");
		return page("首页", sb.toString());
	}

	/** A forum's topic list; null when there is no such forum. */
	String forumDisplay(int fid, int page) {
		Board b = boards.get(fid);
		if (b == null) {
			return null;
		}
		List<Topic> list = topicsOf(fid);
		StringBuilder sb = new StringBuilder("<form name=\"moderate\"><div class=\"spaceborder\"><table><tbody>");
		sb.append("<tr class=\"header\"><td colspan=\"6\">").append(esc(b.name)).append("</td></tr>");
		for (Topic t : list.subList(Math.min((page - 1) * TOPICS_PER_PAGE, list.size()),
				Math.min(page * TOPICS_PER_PAGE, list.size()))) {
			String link = "<a href=\"viewthread.php?tid=" + t.tid + "\">" + esc(t.title) + "</a>";
			if (b.group.archive) {
				sb.append("<tr class=\"altbg2\"><td class=\"bold subject\">").append(link)
						.append("</td></tr><tr class=\"smalltxt\"><td>").append(esc(t.chapter)).append("</td></tr>");
			} else {
				sb.append("<tr><td class=\"f_folder\"></td><td class=\"f_icon\"></td><td class=\"f_title\">")
						.append(link).append("</td><td class=\"f_author\">").append(userLink(t.author))
						.append("</td><td class=\"f_views\">").append(t.posts.size() - 1)
						.append("</td><td class=\"f_last\"><span class=\"smalltxt\">").append(t.lastTime())
						.append("</span></td></tr>");
			}
		}
		sb.append("</tbody></table></div></form>")
				.append(pager("forumdisplay.php?fid=" + fid, page, list.size(), TOPICS_PER_PAGE))
				.append("<div id=\"newspecialfooter\"><a href=\"post.php?action=newthread&amp;fid=").append(fid)
				.append("\">发新话题</a></div>");
		return page(b.name, sb.toString());
	}

	/** A page of a thread's posts; null when there is no such thread. */
	String viewThread(int tid, int page) {
		Topic t = topics.get(tid);
		if (t == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<form name=\"delpost\">");
		int first = (page - 1) * POSTS_PER_PAGE;
		for (int i = first; i < Math.min(first + POSTS_PER_PAGE, t.posts.size()); i++) {
			Post p = t.posts.get(i);
			User u = users.get(p.author);
			sb.append("<div class=\"spaceborder\"><table class=\"t_row\"><tbody><tr><td class=\"t_user\">")
					.append("<span class=\"username\">").append(esc(u.name)).append("</span>")
					.append("<div class=\"avatar\"><img src=\"").append(u.avatar).append("\"></div>")
					.append("<a href=\"space.php?uid=").append(u.uid).append("\" title=\"UID ").append(u.uid)
					.append("\">UID ").append(u.uid).append("</a></td><td class=\"t_msg\">")
					.append("<div class=\"t_number\">").append(i + 1).append("#</div>")
					.append("<div class=\"postinfo\">发表于 ").append(p.time).append(" <a href=\"space.php?uid=")
					.append(u.uid).append("\">资料</a></div><div id=\"message").append(p.pid)
					.append("\" class=\"t_msgfont\">").append(p.body).append("</div></td></tr>")
					.append("<tr><td class=\"t_msg\" colspan=\"2\">");
			for (Attachment a : p.attachments) {
				sb.append("<div class=\"t_attachlist\"><a href=\"attachment.php?aid=").append(a.aid).append("\">")
						.append(esc(a.title)).append("</a><span class=\"smalltxt\">(")
						.append(a.content.length).append(" Bytes)</span></div>");
			}
			if (!p.ratings.isEmpty()) {
				sb.append("<fieldset class=\"subject\"><legend>评分</legend><div><table><tbody>");
				for (String[] r : p.ratings) {
					sb.append("<tr>");
					for (String cell : r) {
						sb.append("<td>").append(esc(cell)).append("</td>");
					}
					sb.append("</tr>");
				}
				sb.append("</tbody></table></div></fieldset>");
			}
			sb.append("<div class=\"t_signature\">").append(u.signature).append("</div>")
					.append("<div class=\"altbg2\"><a href=\"post.php?action=reply&amp;tid=").append(tid)
					.append("&amp;repquote=").append(p.pid).append("\">引用</a></div></td></tr></tbody></table></div>");
		}
		sb.append("</form>").append(pager("viewthread.php?tid=" + tid, page, t.posts.size(), POSTS_PER_PAGE))
				.append("<div class=\"right\"><a href=\"post.php?action=reply&amp;tid=").append(tid)
				.append("\">回复</a></div><div id=\"newspecialfooter\"><a href=\"post.php?action=newthread&amp;fid=")
				.append(t.fid).append("\">发新话题</a></div>");
		return page(t.title, sb.toString());
	}

	/** An author's space: the threads they replied to and the threads they started. */
	String space(int uid) {
		User u = users.get(uid);
		if (u == null) {
			return null;
		}
		StringBuilder replies = new StringBuilder();
		StringBuilder threads = new StringBuilder();
		for (Topic t : topics.values()) {
			String link = "<a href=\"viewthread.php?tid=" + t.tid + "\">" + esc(t.title) + "</a>";
			if (t.author == uid) {
				threads.append("<div class=\"center_subject\">").append(link).append("</div>")
						.append("<div class=\"center_info\"><a href=\"forumdisplay.php?fid=").append(t.fid).append("\">")
						.append(esc(boards.get(t.fid).name)).append("</a> <a href=\"viewthread.php?tid=").append(t.tid)
						.append("\">").append(t.lastTime()).append("</a></div>")
						.append("<div class=\"center_message\">").append(t.posts.get(0).body).append("</div>")
						.append("<div class=\"center_views\">回复: <a href=\"viewthread.php?tid=").append(t.tid)
						.append("\">").append(t.posts.size() - 1).append("</a></div>");
			}
			for (Post p : t.posts.subList(1, t.posts.size())) {
				if (p.author == uid) {
					replies.append("<li>").append(link).append("</li>");
					break;
				}
			}
		}
		return page(u.name + "的个人空间", "<div class=\"outer\"><table class=\"main\"><tr>"
				+ "<td id=\"main_layout0\"><table class=\"module\"><tr><td><div id=\"module_myreplies\"><ul>"
				+ replies + "</ul></div></td></tr></table></td>"
				+ "<td id=\"main_layout1\"><table class=\"module\"><tr><td><div id=\"module_mythreads\">"
				+ threads + "</div></td></tr></table></td></tr></table></div>");
	}

	static String message(String title, String text) {
		return page(title, "<div class=\"alert_info\">" + esc(text) + "</div>");
	}
}
