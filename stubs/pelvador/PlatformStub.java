/*
 * Stand-in for the webinar platform's HTTP API, for running the library and its tests here.
 * It keeps webinars in memory and answers each call that Webinar makes from that state. Nobody
 * watches through it, so its audience figures are zeros, empty text and empty lists.
 */
package pelvador;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 直播平台接口的替身服务
 */
public class PlatformStub implements HttpHandler {

	/** 替身账号的在线人数限制 */
	public static final int ONLINE_LIMIT = 40;

	/** 替身账号的主播用户ID */
	public static final int LIVE_USER_ID = 575574808;

	private static final String LATIN = "ISO-8859-1";

	/** 各接口的必填参数 */
	private static final Map<String, String[]> REQUIRED = new HashMap<String, String[]>();

	static {
		String[] webinarId = {"webinar_id"};
		for (String method : new String[] {"start", "fetch", "state", "update", "stop", "delete", "currentOnlineNumber",
				"onlineTopNumber", "lastOptionTime", "topOnlineByTimes", "report"}) {
			REQUIRED.put(method, webinarId);
		}
		for (String method : new String[] {"infoBatch", "concurrencyBatch", "instantStateBatch"}) {
			REQUIRED.put(method, new String[] {"webinar_ids"});
		}
		REQUIRED.put("activeimage", new String[] {"webinar_id", "image"});
		REQUIRED.put("create", new String[] {"subject", "start_time"});
		REQUIRED.put("list", new String[0]);
		REQUIRED.put("getOnlineLimit", new String[] {"webinar_id", "start_time"});
		REQUIRED.put("wholeAuthUrl", new String[] {"room_id"});
		REQUIRED.put("pay", new String[] {"webinar_id", "type", "is_open"});
		REQUIRED.put("appPay", new String[] {"webinar_id", "type", "is_open"});
		REQUIRED.put("createWebinarFromRecord", new String[] {"webinar_id", "start_time", "subject", "temp_id"});
		REQUIRED.put("assistantStartData", new String[0]);
	}

	private final String appKey;

	private final String secretKey;

	private final Map<String, JSONObject> webinars = new LinkedHashMap<String, JSONObject>();

	private final Map<String, byte[]> images = new HashMap<String, byte[]>();

	private int nextId = 57949;

	private int nextRoomId = 1440669357;

	public PlatformStub(String appKey, String secretKey) {
		this.appKey = appKey;
		this.secretKey = secretKey;
	}

	/**
	 * 启动替身服务, port 为 0 时取空闲端口
	 */
	public static HttpServer start(int port, String appKey, String secretKey) throws IOException {
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.put("request_domain", "");
		config.put("app_key", appKey);
		config.put("secret_key", secretKey);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(new Webinar(config).requestDomain + "webinar/", new PlatformStub(appKey, secretKey));
		server.start();
		return server;
	}

	/**
	 * 参数: port app_key secret_key
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Platform stand-in on http://localhost:" + server.getAddress().getPort());
	}

	/** 拒绝请求, 以 code 和 msg 回答 */
	private static class Refused extends Exception {
		final int code;

		Refused(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		JSONObject answer = new JSONObject();
		try {
			Map<String, String> param = new TreeMap<String, String>();
			Map<String, String> fileNames = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			readForm(exchange, param, fileNames, files);
			check(method, param, files);
			Object data = answer(method, param, fileNames, files, exchange.getRequestHeaders().getFirst("Host"));
			answer.put("code", 200).put("data", data == null ? JSONObject.NULL : data).put("msg", "ok");
		} catch (Refused e) {
			answer.put("code", e.code).put("data", JSONObject.NULL).put("msg", e.getMessage());
		} catch (RuntimeException e) {
			answer.put("code", 400).put("data", JSONObject.NULL).put("msg", "bad parameter: " + e.getMessage());
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** 解析 multipart/form-data: 文本字段入 param, 文件字段入 fileNames 和 files */
	private static void readForm(HttpExchange exchange, Map<String, String> param, Map<String, String> fileNames,
			Map<String, byte[]> files) throws IOException, Refused {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
			throw new Refused(400, "multipart/form-data expected");
		}
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			body.write(buffer, 0, n);
		}
		String[] parts = body.toString(LATIN).split("--" + type.substring(type.indexOf("boundary=") + 9), -1);
		for (int i = 1; i < parts.length - 1; i++) {
			String part = parts[i].substring(2, parts[i].length() - 2);
			int split = part.indexOf("\r\n\r\n");
			String head = part.substring(0, split);
			String name = headValue(head, "name");
			String fileName = headValue(head, "filename");
			byte[] content = part.substring(split + 4).getBytes(LATIN);
			if (fileName == null) {
				param.put(name, new String(content, "UTF-8"));
			} else {
				fileNames.put(name, new String(fileName.getBytes(LATIN), "UTF-8"));
				files.put(name, content);
			}
		}
	}

	private static String headValue(String head, String key) {
		int start = head.indexOf("; " + key + "=\"");
		if (start == -1) {
			return null;
		}
		start += key.length() + 4;
		return head.substring(start, head.indexOf('"', start));
	}

	/** 校验 app_key、签名、必填参数和 webinar_id */
	private void check(String method, Map<String, String> param, Map<String, byte[]> files) throws Refused {
		if (!appKey.equals(param.get("app_key"))) {
			throw new Refused(401, "app_key is wrong");
		}
		StringBuilder text = new StringBuilder(secretKey);
		for (Map.Entry<String, String> entry : param.entrySet()) {
			if (!entry.getKey().equals("sign")) {
				text.append(entry.getKey()).append(entry.getValue());
			}
		}
		text.append(secretKey);
		if (!md5(text.toString()).equals(param.get("sign"))) {
			throw new Refused(401, "sign is wrong");
		}
		if (!REQUIRED.containsKey(method)) {
			throw new Refused(404, "unknown method " + method);
		}
		for (String name : REQUIRED.get(method)) {
			if (!param.containsKey(name) && !files.containsKey(name)) {
				throw new Refused(400, name + " is required");
			}
		}
		if ((method.equals("pay") || method.equals("appPay")) && !param.containsKey("pid")
				&& !param.containsKey("alipay_account")) {
			throw new Refused(400, "pid or alipay_account is required");
		}
		if (param.containsKey("webinar_id") && !webinars.containsKey(param.get("webinar_id"))) {
			throw new Refused(404, "webinar " + param.get("webinar_id") + " not found");
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 按接口名回答, 返回 data */
	private Object answer(String method, Map<String, String> param, Map<String, String> fileNames,
			Map<String, byte[]> files, String host) {
		JSONObject webinar = webinars.get(param.get("webinar_id"));
		JSONObject data = new JSONObject();
		long now = System.currentTimeMillis() / 1000;
		switch (method) {
		case "create":
			return data.put("id", add(param).getInt("id"));
		case "createWebinarFromRecord":
			return data.put("id", String.valueOf(add(param).put("temp_id", param.get("temp_id")).getInt("id")));
		case "start":
			webinar.put("type", 3).put("room_id", nextRoomId++).put("live_user_id", LIVE_USER_ID)
					.put("live_token", UUID.randomUUID().toString().replace("-", ""))
					.put("last_start_time", time(now)).put("last_end_time", "").put("started_at", now);
			return data.put("id", webinar.getInt("id")).put("room_id", webinar.getInt("room_id"))
					.put("live_user_id", LIVE_USER_ID).put("live_token", webinar.getString("live_token"));
		case "stop":
			webinar.put("type", 4).put("last_end_time", time(now)).put("duration", now - webinar.optLong("started_at", now));
			return null;
		case "update":
			for (String name : new String[] {"subject", "create_chat"}) {
				if (param.containsKey(name)) {
					webinar.put(name, param.get(name));
				}
			}
			if (param.containsKey("start_time")) {
				webinar.put("start_time", time(Long.parseLong(param.get("start_time"))));
			}
			return null;
		case "delete":
			webinars.remove(param.get("webinar_id"));
			return null;
		case "fetch":
			return webinar;
		case "state":
			return data.put("id", webinar.getInt("id")).put("type", webinar.getInt("type"));
		case "list":
			return list(param);
		case "activeimage":
			String image = webinar.getInt("id") + "_" + fileNames.get("image");
			images.put(image, files.get("image"));
			webinar.put("image", image);
			return data.put("image", image);
		case "currentOnlineNumber":
		case "onlineTopNumber":
			return 0;
		case "lastOptionTime":
			return "";
		case "getOnlineLimit":
			return data.put("online_num", ONLINE_LIMIT).put("use_external_code", 0);
		case "wholeAuthUrl":
			String room = "http://" + host + "/room/" + param.get("room_id") + "?role=";
			return data.put("admin", room + "admin").put("play", room + "play").put("audience", room + "audience");
		case "pay":
		case "appPay":
			for (String name : new String[] {"type", "is_open", "pid", "alipay_account"}) {
				if (param.containsKey(name)) {
					data.put(name, param.get(name));
				}
			}
			webinar.put(method, data);
			return null;
		case "topOnlineByTimes":
			return data.put("id", webinar.getInt("id")).put("top_worth", 0).put("today", 0).put("initial_num", 0)
					.put("true_praise_num", 0);
		case "report":
			return data.put("total_attendee_number", "0").put("total_watch_number", "0").put("total_watch_times", "0")
					.put("total_watch_duration", "0").put("list", new JSONArray());
		default:
			return batch(method, param);
		}
	}

	/** create 和 createWebinarFromRecord: 新增一个预告中的直播 */
	private JSONObject add(Map<String, String> param) {
		JSONObject webinar = new JSONObject().put("id", nextId++).put("subject", param.get("subject"))
				.put("start_time", time(Long.parseLong(param.get("start_time")))).put("type", 2).put("create_chat", "1");
		webinars.put(webinar.get("id").toString(), webinar);
		return webinar;
	}

	/** 直播列表, type: 0 全部 2 预告 3 直播中 4 结束, 新的在前 */
	private JSONObject list(Map<String, String> param) {
		int page = param.containsKey("page") ? Integer.parseInt(param.get("page")) : 1;
		int pageSize = param.containsKey("page_size") ? Integer.parseInt(param.get("page_size")) : 20;
		int type = param.containsKey("type") ? Integer.parseInt(param.get("type")) : 0;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject webinar : webinars.values()) {
			if (type == 0 || webinar.getInt("type") == type) {
				found.add(0, webinar);
			}
		}
		JSONArray rows = new JSONArray();
		for (int i = (page - 1) * pageSize; i >= 0 && i < found.size() && i < page * pageSize; i++) {
			JSONObject webinar = found.get(i);
			rows.put(new JSONObject().put("id", webinar.get("id").toString()).put("start_time", webinar.get("start_time"))
					.put("status", webinar.get("type").toString()).put("subject", webinar.get("subject")));
		}
		JSONObject paging = new JSONObject().put("page", String.valueOf(page)).put("cnt", found.size())
				.put("total", rows.length());
		return new JSONObject().put("paging", paging).put("data", rows);
	}

	/** 批量接口: 回答 webinar_ids 中存在的直播 */
	private Object batch(String method, Map<String, String> param) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (param.containsKey("webinar_ids")) {
			for (Object id : new JSONArray(param.get("webinar_ids"))) {
				if (webinars.containsKey(id.toString())) {
					found.add(webinars.get(id.toString()));
				}
			}
		} else {
			found.addAll(webinars.values());
		}
		JSONArray rows = new JSONArray();
		JSONArray history = new JSONArray();
		for (JSONObject webinar : found) {
			String id = webinar.get("id").toString();
			String started = webinar.optString("last_start_time");
			if (method.equals("infoBatch")) {
				long duration = webinar.optLong("duration");
				rows.put(new JSONObject().put("webinar_id", webinar.getInt("id")).put("start_time", webinar.get("start_time"))
						.put("duration", String.format("%02d:%02d:%02d", duration / 3600, duration / 60 % 60, duration % 60))
						.put("pv", 0).put("uv", 0));
			} else if (method.equals("concurrencyBatch")) {
				if (!started.equals("")) {
					history.put(new JSONObject().put("webinar_id", id).put("top_online_num", "0").put("start_time", started)
							.put("end_time", webinar.optString("last_end_time")).put("last_top_online_num", "0"));
				}
				rows.put(new JSONObject().put("webinar_id", id).put("last_top_online_num", "0")
						.put("last_start_time", started).put("last_end_time", webinar.optString("last_end_time")));
			} else if (method.equals("instantStateBatch")) {
				rows.put(new JSONObject().put("id", webinar.getInt("id")).put("type", webinar.getInt("type")));
			} else if (webinar.getInt("type") == 3) {
				rows.put(new JSONObject().put("record_id", "").put("live_user_id", String.valueOf(LIVE_USER_ID))
						.put("live_token", webinar.getString("live_token")).put("webinar_id", id));
			}
		}
		if (method.equals("concurrencyBatch")) {
			return new JSONObject().put("history_max", history).put("info", rows);
		}
		if (method.equals("instantStateBatch")) {
			return new JSONObject().put("curr_online_num", "").put("state", rows);
		}
		return rows;
	}

	private static String time(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
	}
}
