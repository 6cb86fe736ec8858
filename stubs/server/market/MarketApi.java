// Stand-in for the market's HTTP JSON API server (the paths under Urls.baseUrl, and CheckUpdate.aspx of the
// site): answers computed from market-data.json and the state this instance keeps in memory.
package market;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches each request on its last path segment, and for Count.aspx and Post.aspx on the Act
 * parameter, to a handler that reads the JSON lists split out of data in the constructor. Most
 * replies carry Code and Message, with 0 for success and 1 or 2 for a refusal. List replies pass
 * through filterApps and sortApps, then page, and appOut, commentOut or giftOut shape each row.
 * Counters, comments, replies and claimed gift codes are written into those same loaded objects,
 * so they last only as long as this instance; call is synchronized, so these changes happen one
 * request at a time. The constructor seeds nextCommentId with the highest comment Id and handedOut
 * with the codes users already hold, so new comment ids and handed-out codes do not repeat
 * existing ones.
 */
final class MarketApi {
	private final JSONObject data;
	private final List<JSONObject> apps, types, albums, comments, gifts, users, ads;
	private final List<String> feedback = new ArrayList<>();
	private final Map<Long, Integer> finishedDownloads = new HashMap<>();
	private final Set<String> handedOut = new HashSet<>();
	private long nextCommentId;

	MarketApi(JSONObject data) throws JSONException {
		this.data = data;
		apps = list(data, "Apps");
		types = list(data, "Types");
		albums = list(data, "Albums");
		comments = list(data, "Comments");
		gifts = list(data, "Gifts");
		users = list(data, "Users");
		ads = list(data, "Ads");
		for (JSONObject c : comments) {
			nextCommentId = Math.max(nextCommentId, c.getLong("Id"));
		}
		for (JSONObject u : users) {
			for (JSONObject g : list(u, "Gifts")) {
				handedOut.add(g.getString("GiftCode"));
			}
		}
	}

	/** The reply to path (the last segment, e.g. "AppList.aspx"), or null for an unknown path. */
	synchronized JSONObject call(String path, Map<String, String> p) throws JSONException {
		switch (path) {
		case "Ad.aspx": {
			JSONArray rows = new JSONArray();
			for (JSONObject ad : ads) {
				rows.put(copy(ad));
			}
			return ok("").put("Data", rows);
		}
		case "AppList.aspx": {
			List<JSONObject> rows = filterApps(p, num(p, "TypeId", -1));
			sortApps(rows, str(p, "Sort"));
			return page(rows, p, data.optInt("PageSize", 20), a -> appOut(a, false));
		}
		case "AppView.aspx": {
			JSONObject a = app(num(p, "AppId", 0));
			return a == null ? reply(1, "应用不存在") : ok("").put("Data", appOut(a, true));
		}
		case "OtherList.aspx": return otherList(p);
		case "AppType.aspx": {
			JSONArray rows = new JSONArray();
			long classId = num(p, "ClassId", -1);
			for (JSONObject t : types) {
				if (classId > 0 && t.optLong("ClassId") != classId) {
					continue;
				}
				rows.put(new JSONObject().put("TypeId", t.getLong("TypeId")).put("TypeName", t.getString("TypeName"))
						.put("Icon", t.optString("Icon")).put("AppSum", filterApps(p, t.getLong("TypeId")).size()));
			}
			return ok("").put("Data", rows);
		}
		case "AlbumList.aspx": {
			List<JSONObject> rows = new ArrayList<>(albums);
			String sort = str(p, "Sort");
			rows.sort(sort.equalsIgnoreCase("Hot") ? byInt("Hits") : sort.equalsIgnoreCase("Love") ? byInt("Love")
					: Comparator.comparing((JSONObject o) -> o.optString("PostDate")).reversed());
			return page(rows, p, data.optInt("PageSize", 20), al -> new JSONObject().put("AlbumId", al.getLong("AlbumId"))
					.put("Icon", al.optString("Icon")).put("Title", al.optString("Title")).put("Total", al.getJSONArray("Apps").length()));
		}
		case "AlbumView.aspx": {
			JSONObject al = album(num(p, "AlbumId", 0));
			if (al == null) {
				return reply(1, "专题不存在");
			}
			List<JSONObject> rows = new ArrayList<>();
			JSONArray ids = al.getJSONArray("Apps");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject a = app(ids.getLong(i));
				if (a != null) {
					rows.add(a);
				}
			}
			JSONObject r = page(rows, p, data.optInt("PageSize", 20), a -> appOut(a, false));
			for (String k : new String[] {"Title", "Cover", "Content", "PostDate", "Author", "Hits", "Love"}) {
				r.put(k, al.get(k));
			}
			return r;
		}
		case "Comment.aspx": {
			long appId = num(p, "AppId", 0);
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject c : comments) {
				if (c.getLong("AppId") == appId) {
					rows.add(c);
				}
			}
			Comparator<JSONObject> newest = Comparator.comparing((JSONObject c) -> c.optString("PostDate"))
					.thenComparing(c -> c.optLong("Id")).reversed();
			rows.sort(str(p, "Sort").equalsIgnoreCase("Good") ? byInt("Good").thenComparing(newest) : newest);
			return page(rows, p, data.optInt("CommentPageSize", 10), this::commentOut).put("ClassId", rows.size());
		}
		case "Gift.aspx": {
			long appId = num(p, "AppId", 0);
			String key = str(p, "Key");
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject g : gifts) {
				if ((appId <= 0 || g.getLong("GameId") == appId) && g.getString("Name").contains(key)) {
					rows.add(g);
				}
			}
			return page(rows, p, data.optInt("PageSize", 20), g -> giftOut(g, null));
		}
		case "Gift_My.aspx": {
			JSONObject u = user(str(p, "UserId"));
			if (u == null) {
				return reply(1, "请先登录");
			}
			List<JSONObject> mine = list(u, "Gifts");
			return page(mine, p, data.optInt("PageSize", 20), m -> giftOut(gift(m.getLong("GiftId")), m.getString("GiftCode")));
		}
		case "AppUpdate.aspx": {
			// UpdateId is "appId|appId" (apps being installed) or "pkg,versionCode|..." with the
			// installed version codes (AppManager.getUpdateIds), so only a newer app is sent.
			JSONArray rows = new JSONArray();
			for (String item : str(p, "UpdateId").split("\\|")) {
				String[] pv = item.split(",");
				JSONObject a = pv.length == 2 ? appByPackage(pv[0]) : app(parse(item, 0));
				if (a != null && (pv.length != 2 || a.getInt("VersionCode") > parse(pv[1], 0))) {
					rows.put(appOut(a, true));
				}
			}
			return ok("").put("Data", rows);
		}
		case "AppUpdateFilter.aspx": return ok(data.optString("UpdateFilter"));
		case "CheckUpdate.aspx": return copy(data.getJSONObject("Latest"));
		case "GuestBook.aspx": {
			String content = str(p, "Content").trim();
			if (content.isEmpty()) {
				return reply(1, "请输入反馈内容");
			}
			feedback.add(content);
			return ok("感谢您的反馈");
		}
		case "Login.aspx": {
			if (p.containsKey("OpenId")) {
				String openId = str(p, "OpenId");
				for (JSONObject u : users) {
					if (!openId.isEmpty() && openId.equals(u.optString("OpenId"))) {
						return loggedIn(u);
					}
				}
				return reply(1, "该QQ尚未绑定帐号");
			}
			for (JSONObject u : users) {
				if (u.getString("UserName").equals(str(p, "UserName")) && u.getString("PassWord").equals(str(p, "PassWord"))) {
					return loggedIn(u);
				}
			}
			return reply(2, "用户名或密码错误");
		}
		case "Count.aspx": return count(str(p, "Act"), p);
		case "Post.aspx": return post(str(p, "Act"), p);
		default: return null;
		}
	}

	private JSONObject count(String act, Map<String, String> p) throws JSONException {
		if (act.equals("AlbumHits")) {
			JSONObject al = album(num(p, "AlbumId", 0));
			return al == null ? reply(1, "专题不存在") : inc(al, "Hits", "");
		}
		JSONObject a = app(num(p, "AppId", 0));
		if (act.equals("DownStart") && a != null) {
			inc(a, "DownSum", "");
		} else if (act.equals("DownEnd") && a != null) {
			finishedDownloads.merge(a.getLong("AppId"), 1, Integer::sum);
		} else if (!act.equals("DownStart") && !act.equals("DownEnd")) {
			return reply(1, "未知操作");
		}
		return ok("");
	}

	private JSONObject post(String act, Map<String, String> p) throws JSONException {
		switch (act) {
		case "LoveAlbum": {
			JSONObject al = album(num(p, "AlbumId", 0));
			return al == null ? reply(1, "专题不存在") : inc(al, "Love", "推荐成功");
		}
		case "Love": {
			JSONObject a = app(num(p, "AppId", 0));
			return a == null ? reply(1, "应用不存在") : inc(a, "Love", "推荐成功");
		}
		case "Good": {
			JSONObject c = comment(num(p, "Id", 0));
			return c == null ? reply(1, "评论不存在") : inc(c, "Good", "点赞成功");
		}
		case "AddComment": {
			JSONObject a = app(num(p, "AppId", 0));
			String content = str(p, "Content").trim();
			if (a == null) {
				return reply(1, "应用不存在");
			} else if (content.isEmpty()) {
				return reply(1, "请输入评论内容");
			}
			JSONObject c = new JSONObject().put("Id", ++nextCommentId).put("AppId", a.getLong("AppId")).put("UserId", str(p, "UserId"))
					.put("Star", Math.max(1, Math.min(5, (int) num(p, "Star", 5)))).put("Content", content).put("PostDate", now())
					.put("ComeFrom", str(p, "Phone")).put("Version", str(p, "Version")).put("Good", 0).put("Replies", new JSONArray());
			comments.add(c);
			return ok("评论成功").put("Data", commentOut(c));
		}
		case "AddReply": {
			JSONObject c = comment(num(p, "Id", 0));
			String content = str(p, "Content").trim();
			if (c == null) {
				return reply(1, "评论不存在");
			} else if (content.isEmpty()) {
				return reply(1, "请输入回复内容");
			}
			JSONObject r = new JSONObject().put("UserId", str(p, "UserId")).put("Content", content).put("PostDate", now());
			c.getJSONArray("Replies").put(r);
			return ok("回复成功").put("Data", replyOut(r));
		}
		case "GetReply": {
			JSONObject c = comment(num(p, "ReId", 0));
			if (c == null) {
				return reply(1, "评论不存在");
			}
			JSONArray rows = new JSONArray();
			for (JSONObject r : list(c, "Replies")) {
				rows.put(replyOut(r));
			}
			return ok("").put("Data", rows);
		}
		case "GetGiftCodeMessage":
		case "GetGiftCode": {
			JSONObject g = gift(num(p, "GiftId", 0));
			JSONObject u = user(str(p, "UserId"));
			if (g == null) {
				return reply(2, "礼包不存在");
			} else if (u == null) {
				return reply(2, "请先登录");
			}
			for (JSONObject m : list(u, "Gifts")) {
				if (m.getLong("GiftId") == g.getLong("GiftId")) {
					return reply(2, "您已领取过该礼包，兑换码：" + m.getString("GiftCode"));
				}
			}
			String code = null;
			for (int i = 0; code == null && i < g.getJSONArray("Codes").length(); i++) {
				String c = g.getJSONArray("Codes").getString(i);
				code = handedOut.contains(c) ? null : c;
			}
			if (code == null) {
				return reply(2, "礼包已领完");
			} else if (act.equals("GetGiftCodeMessage")) {
				return g.optString("Confirm").isEmpty() ? ok("") : reply(1, g.getString("Confirm"));
			}
			handedOut.add(code);
			u.getJSONArray("Gifts").put(new JSONObject().put("GiftId", g.getLong("GiftId")).put("GiftCode", code));
			return ok(code);
		}
		case "GetAppId": {
			JSONObject a = appByPackage(str(p, "PackageName"));
			return a == null ? reply(1, "未找到该应用") : ok("").put("AppId", a.getLong("AppId"));
		}
		case "GetAppUpdateCount": {
			JSONArray rows = new JSONArray();
			for (String item : str(p, "UpdateInfo").split("\\|")) {
				String[] pv = item.split(",");
				JSONObject a = pv.length == 2 ? appByPackage(pv[0]) : null;
				if (a != null && a.getInt("VersionCode") > parse(pv[1], Long.MAX_VALUE)) {
					rows.put(appOut(a, false));
				}
			}
			return ok("").put("Data", rows);
		}
		case "GetMessageTotal": {
			JSONObject u = user(str(p, "UserId"));
			return ok("").put("MessageTotal", u == null ? 0 : u.optInt("MessageTotal"));
		}
		case "GetNewApp": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject a : apps) {
				if (a.getString("PostDate").compareTo(str(p, "LastDateTime")) > 0) {
					rows.add(a);
				}
			}
			sortApps(rows, "new");
			StringBuilder titles = new StringBuilder();
			for (JSONObject a : rows) {
				titles.append(titles.length() > 0 ? "、" : "").append(a.getString("Title"));
			}
			return ok("").put("RowCount", rows.size()).put("Titles", titles.toString());
		}
		default: return reply(1, "未知操作");
		}
	}

	private JSONObject otherList(Map<String, String> p) throws JSONException {
		JSONObject self = app(num(p, "AppId", 0));
		long appId = num(p, "AppId", 0), viewId = num(p, "ViewId", self == null ? -1 : self.getLong("ViewId"));
		long typeId = num(p, "TypeId", self == null ? -1 : self.getLong("TypeId"));
		JSONArray rows = new JSONArray();
		List<JSONObject> others = new ArrayList<>(apps);
		sortApps(others, "hot");
		for (JSONObject a : others) {
			if (a.getLong("AppId") != appId && a.getLong("ViewId") == viewId) {
				rows.put(appOut(a, false).put("Type", 1));
			}
		}
		// Recommendations: the same category first, then the same class.
		others.sort(Comparator.comparing((JSONObject a) -> a.optLong("TypeId") != typeId));
		for (JSONObject a : others) {
			if (a.getLong("AppId") != appId && a.getLong("ViewId") != viewId && (a.getLong("TypeId") == typeId
					|| self != null && a.getLong("ClassId") == self.getLong("ClassId"))) {
				rows.put(appOut(a, false).put("Type", 2));
			}
		}
		return ok("").put("Data", rows);
	}

	/** Apps matching ClassId, Style, Language, Key and CPId of p, and typeId unless it is ≤ 0. */
	private List<JSONObject> filterApps(Map<String, String> p, long typeId) throws JSONException {
		long classId = num(p, "ClassId", -1), cpId = num(p, "CPId", 0);
		String style = data.getJSONObject("Styles").optString(str(p, "Style"), "");
		String lang = str(p, "Language"), key = str(p, "Key").trim().toLowerCase();
		lang = data.getJSONObject("Languages").optString(lang, lang);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject a : apps) {
			String words = (a.getString("Title") + " " + a.optString("Title_E") + " " + a.getString("PackageName") + " "
					+ typeName(a.getLong("TypeId")) + " " + a.optString("Author")).toLowerCase();
			if ((typeId <= 0 || a.getLong("TypeId") == typeId) && (classId <= 0 || a.getLong("ClassId") == classId)
					&& (style.isEmpty() || List.of(a.getString("Style").split("\\|")).contains(style))
					&& (lang.isEmpty() || a.getString("Language").equals(lang)) && words.contains(key)
					&& (cpId <= 0 || a.optLong("CPId") == cpId)) {
				rows.add(a);
			}
		}
		return rows;
	}

	/** new: latest first; hot: most downloaded; love: most recommended; fine: 精品 first, then love. */
	private static void sortApps(List<JSONObject> rows, String sort) {
		Comparator<JSONObject> newest = Comparator.comparing((JSONObject a) -> a.optString("PostDate")).reversed();
		Comparator<JSONObject> c = sort.equalsIgnoreCase("hot") ? byInt("DownSum") : sort.equalsIgnoreCase("love") ? byInt("Love")
				: sort.equalsIgnoreCase("fine") ? Comparator.comparing((JSONObject a) -> !a.optString("Style").contains("精品"))
						.thenComparing(byInt("Love")) : newest;
		rows.sort(c.thenComparing(newest).thenComparing(a -> a.optLong("AppId")));
	}

	private JSONObject appOut(JSONObject a, boolean detail) throws JSONException {
		JSONObject o = copy(a);
		long id = a.getLong("AppId");
		int commentSum = 0, otherSum = 0, giftSum = 0;
		for (JSONObject c : comments) {
			commentSum += c.getLong("AppId") == id ? 1 : 0;
		}
		for (JSONObject b : apps) {
			otherSum += b.getLong("AppId") != id && b.getLong("ViewId") == a.getLong("ViewId") ? 1 : 0;
		}
		for (JSONObject g : gifts) {
			giftSum += g.getLong("GameId") == id ? 1 : 0;
		}
		o.put("TypeName", typeName(a.getLong("TypeId"))).put("CommentSum", commentSum).put("OtherVersionSum", otherSum).put("GiftSum", giftSum);
		if (!detail) {
			// Lists leave the screenshots out, so the detail screen asks AppView for them.
			o.put("Thumbnail", "").put("Screenshot", "");
		}
		return o;
	}

	private JSONObject commentOut(JSONObject c) throws JSONException {
		List<JSONObject> replies = list(c, "Replies");
		int inline = Math.min(replies.size(), data.optInt("InlineReplies", 2));
		JSONObject o = new JSONObject().put("Id", c.getLong("Id"));
		author(o, c.optString("UserId"));
		o.put("Content", c.getString("Content")).put("PostDate", c.getString("PostDate")).put("Star", c.optInt("Star", 1))
				.put("ComeFrom", c.optString("ComeFrom")).put("Good", c.optInt("Good")).put("ReplySurplus", replies.size() - inline);
		if (inline > 0) {
			JSONArray shown = new JSONArray();
			for (JSONObject r : replies.subList(0, inline)) {
				shown.put(replyOut(r));
			}
			o.put("Reply", shown);
		}
		return o;
	}

	private JSONObject replyOut(JSONObject r) throws JSONException {
		return author(new JSONObject(), r.optString("UserId")).put("Content", r.getString("Content")).put("PostDate", r.getString("PostDate"));
	}

	private JSONObject author(JSONObject o, String userId) throws JSONException {
		JSONObject u = user(userId);
		JSONObject who = u != null ? u : data.getJSONObject("Guest");
		return o.put("Icon", who.optString("Icon")).put("Nickname", who.optString("Nickname"));
	}

	private JSONObject giftOut(JSONObject g, String code) throws JSONException {
		JSONObject game = app(g.getLong("GameId"));
		JSONArray codes = g.getJSONArray("Codes");
		int surplus = 0;
		for (int i = 0; i < codes.length(); i++) {
			surplus += handedOut.contains(codes.getString(i)) ? 0 : 1;
		}
		JSONObject o = new JSONObject().put("GiftId", g.getLong("GiftId")).put("GameId", g.getLong("GameId"))
				.put("Icon", game == null ? "" : game.optString("Icon")).put("Name", g.getString("Name"))
				.put("PackageName", game == null ? "" : game.getString("PackageName")).put("vContent", g.optString("vContent"))
				.put("Manuals", g.optString("Manuals")).put("ValidDate", g.optString("ValidDate")).put("Total", codes.length()).put("Surplus", surplus);
		return code == null ? o : o.put("GiftCode", code);
	}

	private JSONObject loggedIn(JSONObject u) throws JSONException {
		return ok("登录成功").put("Data", new JSONObject().put("UserId", u.getString("UserId")));
	}

	private interface Row {
		JSONObject out(JSONObject o) throws JSONException;
	}

	/** Page Page (1-based) of rows: Data, PageIndex and RowCount (the total). */
	private static JSONObject page(List<JSONObject> rows, Map<String, String> p, int size, Row row) throws JSONException {
		int page = (int) Math.max(1, num(p, "Page", 1));
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
			out.put(row.out(rows.get(i)));
		}
		return ok("").put("PageIndex", page).put("RowCount", rows.size()).put("Data", out);
	}

	private JSONObject inc(JSONObject o, String key, String message) throws JSONException {
		o.put(key, o.optInt(key) + 1);
		return ok(message);
	}

	private JSONObject app(long id) {
		return find(apps, a -> a.optLong("AppId") == id);
	}

	private JSONObject appByPackage(String pkg) {
		return find(apps, a -> a.optString("PackageName").equals(pkg));
	}

	private JSONObject album(long id) {
		return find(albums, a -> a.optLong("AlbumId") == id);
	}

	private JSONObject comment(long id) {
		return find(comments, c -> c.optLong("Id") == id);
	}

	private JSONObject gift(long id) {
		return find(gifts, g -> g.optLong("GiftId") == id);
	}

	private JSONObject user(String id) {
		return id.isEmpty() ? null : find(users, u -> u.optString("UserId").equals(id));
	}

	private String typeName(long typeId) {
		JSONObject t = find(types, o -> o.optLong("TypeId") == typeId);
		return t == null ? "其他游戏" : t.optString("TypeName");
	}

	private static JSONObject find(List<JSONObject> rows, Predicate<JSONObject> test) {
		return rows.stream().filter(test).findFirst().orElse(null);
	}

	private static Comparator<JSONObject> byInt(String key) {
		return Comparator.comparingInt((JSONObject o) -> o.optInt(key)).reversed();
	}

	static List<JSONObject> list(JSONObject o, String key) throws JSONException {
		JSONArray a = o.optJSONArray(key);
		List<JSONObject> rows = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			rows.add(a.getJSONObject(i));
		}
		return rows;
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	private static JSONObject ok(String message) throws JSONException {
		return reply(0, message);
	}

	private static JSONObject reply(int code, String message) throws JSONException {
		return new JSONObject().put("Code", code).put("Message", message);
	}

	private static String str(Map<String, String> p, String key) {
		return p.getOrDefault(key, "");
	}

	private static long num(Map<String, String> p, String key, long fallback) {
		return parse(p.get(key), fallback);
	}

	private static long parse(String s, long fallback) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
