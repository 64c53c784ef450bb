/*
 * Creates a webinar, then starts, fetches and lists webinars through a Webinar built from the
 * three command-line values, printing each raw JSON reply.
 */
package pelvador;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 示例: 创建、开始、查看直播并列出直播
 * 参数: request_domain app_key secret_key
 */
public class Example {

	public static void main(String[] args) throws Exception {
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.put("request_domain", args[0]);
		config.put("app_key", args[1]);
		config.put("secret_key", args[2]);
		Webinar webinar = new Webinar(config);

		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("subject", "示例直播");
		// One hour from now, in epoch seconds.
		param.put("start_time", System.currentTimeMillis() / 1000 + 3600);
		String created = webinar.create(param);
		System.out.println("create: " + created);

		param = new HashMap<String, Object>();
		// The one map holding webinar_id serves both start and fetch; getJSONObject throws if data
		// in the create reply is not an object.
		param.put("webinar_id", new JSONObject(created).getJSONObject("data").get("id"));
		System.out.println("start: " + webinar.start(param));
		System.out.println("fetch: " + webinar.fetch(param));
		System.out.println("list: " + webinar.list(new HashMap<String, Object>()));
	}
}
