/*
 * Tests Webinar end to end against PlatformStub, which is started on a free local port before each
 * test and stopped after it, so no webinar carries over between tests. Each call goes through the
 * real signing and multipart code, and the data helper asserts code 200 in the reply and returns
 * its data field. Most tests create webinars, change them with start, update or stop, then read
 * them back. reportAsArray also runs a second server that always returns one fixed reply, to check
 * the formatting Webinar applies to it.
 */
package pelvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class WebinarTest {

	private HttpServer stub;

	@Before
	public void startStub() throws Exception {
		// Port 0 lets the system choose a free port; the key and secret must match what client()
		// sends, or every call is refused.
		stub = PlatformStub.start(0, "test_key", "test_secret");
	}

	@After
	public void stopStub() {
		stub.stop(0);
	}

	private static Webinar client(int port, String secretKey) {
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.put("request_domain", "http://127.0.0.1:" + port);
		config.put("app_key", "test_key");
		config.put("secret_key", secretKey);
		return new Webinar(config);
	}

	private Webinar client() {
		return client(stub.getAddress().getPort(), "test_secret");
	}

	/**
	 * Arguments alternate key and value, e.g. param("webinar_id", 5, "type", 3) gives
	 * {webinar_id=5, type=3}; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static HashMap<String, Object> param(Object... pairs) {
		HashMap<String, Object> param = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			param.put(pairs[i].toString(), pairs[i + 1]);
		}
		return param;
	}

	/** 检查 code 为 200 并返回 data */
	private static Object data(String answer) {
		JSONObject json = new JSONObject(answer);
		// The whole reply is the failure message, so a refused call shows its msg.
		assertEquals(answer, 200, json.getInt("code"));
		return json.get("data");
	}

	private static int create(Webinar webinar, String subject) throws Exception {
		return ((JSONObject) data(webinar.create(param("subject", subject, "start_time", 1440664427)))).getInt("id");
	}

	@Test
	public void lifecycle() throws Exception {
		Webinar webinar = client();
		// A non-ASCII subject checks that UTF-8 text survives signing, the multipart body and the
		// reply.
		int first = create(webinar, "第一场直播");
		int second = create(webinar, "second");
		assertNotEquals(first, second);

		JSONObject started = (JSONObject) data(webinar.start(param("webinar_id", first)));
		assertEquals(first, started.getInt("id"));
		assertFalse(started.getString("live_token").isEmpty());

		JSONObject fetched = (JSONObject) data(webinar.fetch(param("webinar_id", first)));
		assertEquals("第一场直播", fetched.getString("subject"));
		assertEquals(started.getInt("room_id"), fetched.getInt("room_id"));
		// Type 3 is expected after start, 4 after stop.
		assertEquals(3, ((JSONObject) data(webinar.state(param("webinar_id", first)))).getInt("type"));

		// Only the first webinar was started, so a list filtered by type 3 must hold exactly it;
		// list rows carry the id as text, hence the String comparison.
		JSONObject living = (JSONObject) data(webinar.list(param("type", 3)));
		assertEquals(1, living.getJSONArray("data").length());
		assertEquals(String.valueOf(first), living.getJSONArray("data").getJSONObject(0).getString("id"));

		data(webinar.update(param("webinar_id", second, "subject", "renamed")));
		assertEquals("renamed", ((JSONObject) data(webinar.fetch(param("webinar_id", second)))).getString("subject"));

		data(webinar.stop(param("webinar_id", first)));
		assertEquals(4, ((JSONObject) data(webinar.state(param("webinar_id", first)))).getInt("type"));

		data(webinar.delete(param("webinar_id", second)));
		// After delete, fetch still returns a reply, with code 404 in the body instead of an
		// exception.
		assertEquals(404, new JSONObject(webinar.fetch(param("webinar_id", second))).getInt("code"));
	}

	@Test
	public void activeimage() throws Exception {
		Webinar webinar = client();
		int id = create(webinar, "image");
		try {
			// The missing file must make activeimage throw with this exact message.
			webinar.activeimage(param("webinar_id", id, "image", "/no/such/file.png"));
			fail("a missing file must throw");
		} catch (Exception e) {
			assertEquals("文件不存在", e.getMessage());
		}
		File image = File.createTempFile("preview", ".png");
		image.deleteOnExit();
		// Only the file's existence and name matter here; the assertion checks the returned image
		// name, not the bytes.
		Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff});
		JSONObject answer = (JSONObject) data(webinar.activeimage(param("webinar_id", id, "image", image.getPath())));
		// The returned image name is expected to end with the uploaded file's name.
		assertTrue(answer.getString("image").endsWith(image.getName()));
	}

	@Test
	public void wrongSecretIsRefused() throws Exception {
		// A wrong secret gives a bad sign, reported in the reply body rather than thrown.
		JSONObject answer = new JSONObject(client(stub.getAddress().getPort(), "wrong").list(param()));
		assertNotEquals(200, answer.getInt("code"));
		assertEquals("sign is wrong", answer.getString("msg"));
	}

	@Test
	public void reportAsArray() throws Exception {
		Webinar webinar = client();
		// With the second argument true, the test expects list as a JSON array and totals as
		// integers, even though PlatformStub sends "0" strings.
		JSONObject empty = (JSONObject) data(webinar.report(param("webinar_id", create(webinar, "report")), true));
		assertEquals(0, empty.getJSONArray("list").length());
		assertEquals(0, empty.get("total_watch_duration"));

		// A recorded server answer with a list keyed by id
		final String[] path = new String[1];
		HttpServer recorded = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorded.createContext("/", exchange -> {
			path[0] = exchange.getRequestURI().getPath();
			// Counts are a mix of strings and numbers and list is an object keyed by webinar id,
			// so the assertions below show how the flag reshapes such a reply.
			byte[] body = ("{\"code\":200,\"data\":{\"total_attendee_number\":\"1\",\"total_watch_number\":5,"
					+ "\"total_watch_times\":\"6\",\"total_watch_duration\":\"83\",\"list\":{\"68071146\":"
					+ "{\"watch_times\":\"1\",\"watch_duration\":\"23\",\"watch_number\":5}}},\"msg\":\"ok\"}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		recorded.start();
		try {
			JSONObject data = (JSONObject) data(client(recorded.getAddress().getPort(), "test_secret")
					.report(param("webinar_id", 68071146), true));
			// Confirms that report posts to a path ending in webinar/report.
			assertTrue(path[0], path[0].endsWith("/webinar/report"));
			assertEquals(83, data.get("total_watch_duration"));
			assertEquals(1, data.get("total_attendee_number"));
			// The id-keyed list object is expected as an array whose first entry holds the watch
			// figures as integers.
			JSONObject entry = data.getJSONArray("list").getJSONObject(0);
			assertEquals(1, entry.get("watch_times"));
			assertEquals(23, entry.get("watch_duration"));
			assertEquals(5, entry.get("watch_number"));
		} finally {
			recorded.stop(0);
		}
	}

	@Test
	public void batchFormatted() throws Exception {
		Webinar webinar = client();
		int started = create(webinar, "started");
		int waiting = create(webinar, "waiting");
		data(webinar.start(param("webinar_id", started)));
		// webinar_ids is sent as JSON array text.
		HashMap<String, Object> ids = param("webinar_ids", "[" + started + "," + waiting + "]");

		// With the flag, the test expects one flat row per webinar instead of the history_max and
		// info object that otherCallsAnswer reads unformatted.
		JSONArray rows = (JSONArray) data(webinar.concurrencyBatch(ids, true));
		assertEquals(2, rows.length());
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			assertEquals(0, row.get("top_online_num"));
			assertEquals(0, row.get("last_top_online_num"));
			if (row.getInt("webinar_id") == started) {
				// The started webinar has a real start time, and its empty end time is expected as
				// 0000-00-00 00:00:00.
				assertFalse(row.getString("last_start_time").startsWith("0000"));
				assertEquals("0000-00-00 00:00:00", row.getString("last_end_time"));
			} else {
				assertEquals(waiting, row.get("webinar_id"));
				// The webinar that was never started has an empty start time, which the formatted
				// row is expected to omit.
				assertFalse(row.has("last_start_time"));
			}
		}

		// The formatted state is expected as an object keyed by webinar id; 2 is the type a
		// webinar has between create and start.
		JSONObject state = ((JSONObject) data(webinar.instantStateBatch(ids, true))).getJSONObject("state");
		assertEquals(3, state.get(String.valueOf(started)));
		assertEquals(2, state.get(String.valueOf(waiting)));
	}

	@Test
	public void otherCallsAnswer() throws Exception {
		Webinar webinar = client();
		int id = create(webinar, "others");
		HashMap<String, Object> byId = param("webinar_id", id);
		String ids = "[" + id + "]";
		int roomId = ((JSONObject) data(webinar.start(byId))).getInt("room_id");

		// PlatformStub reports no audience, so these counts are 0 and the last option time is
		// empty.
		assertEquals(0, data(webinar.currentOnlineNumber(byId)));
		assertEquals(0, data(webinar.onlineTopNumber(byId)));
		assertEquals("", data(webinar.lastOptionTime(byId)));
		assertEquals(PlatformStub.ONLINE_LIMIT, ((JSONObject) data(webinar.getOnlineLimit(param("webinar_id", id, "start_time", 1440664427)))).getInt("online_num"));
		assertTrue(((JSONObject) data(webinar.wholeAuthUrl(param("room_id", roomId)))).getString("audience").contains(String.valueOf(roomId)));
		// pay and appPay answer with null data, which org.json exposes as JSONObject.NULL.
		assertEquals(JSONObject.NULL, data(webinar.pay(param("webinar_id", id, "type", 1, "is_open", 1, "pid", 2088))));
		assertEquals(JSONObject.NULL, data(webinar.appPay(param("webinar_id", id, "type", 1, "is_open", 0, "alipay_account", "a@b.c"))));
		assertEquals(id, ((JSONObject) data(webinar.topOnlineByTimes(byId))).getInt("id"));
		// The copied webinar's id comes back as a string and works as webinar_id for fetch.
		String copy = ((JSONObject) data(webinar.createWebinarFromRecord(param("webinar_id", id, "start_time", 1477989600, "subject", "copy", "temp_id", "t1")))).getString("id");
		assertEquals("copy", ((JSONObject) data(webinar.fetch(param("webinar_id", copy)))).getString("subject"));
		// Without the flag the report keeps the string counts as PlatformStub sends them.
		assertEquals("0", ((JSONObject) data(webinar.report(byId))).getString("total_watch_times"));
		assertEquals(id, ((JSONArray) data(webinar.infoBatch(param("webinar_ids", ids)))).getJSONObject(0).getInt("webinar_id"));
		assertEquals(String.valueOf(id), ((JSONObject) data(webinar.concurrencyBatch(param("webinar_ids", ids)))).getJSONArray("history_max").getJSONObject(0).getString("webinar_id"));
		assertEquals(3, ((JSONObject) data(webinar.instantStateBatch(param("webinar_ids", ids)))).getJSONArray("state").getJSONObject(0).getInt("type"));
		// assistantStartData answers only for started webinars, with the id as a string.
		assertEquals(String.valueOf(id), ((JSONArray) data(webinar.assistantStartData(param("webinar_ids", ids)))).getJSONObject(0).getString("webinar_id"));
	}
}
