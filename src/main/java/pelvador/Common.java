/*
 * Signs and sends API calls. createFunName stores the call path in funName, getRealParam returns a
 * signed copy of the parameters, and request posts that copy to requestDomain plus funName and
 * returns the reply text. funName is shared instance state, so the steps for one call must not
 * interleave with another call on the same object.
 */
package pelvador;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 接口公共部分: 签名、请求
 */
public class Common {

	protected String appKey;

	protected String secretKey;

	/** 接口地址前缀, 如 http://host/api/.../v2/ */
	protected String requestDomain;

	/** 当前调用的接口名, 如 webinar/create */
	protected String funName;

	/**
	 * 记录调用的接口名
	 * @param stack 接口方法中取得的调用栈, stack[1] 为接口方法
	 */
	protected void createFunName(StackTraceElement[] stack) {
		String className = stack[1].getClassName();
		// stack[1] is the method that captured the stack; for class pelvador.Webinar and method
		// create this gives "webinar/create".
		funName = className.substring(className.lastIndexOf('.') + 1).toLowerCase() + "/" + stack[1].getMethodName();
	}

	/**
	 * 加上 app_key、signed_at 和 sign 的参数
	 * @param param 调用参数
	 * @return 新的参数集合
	 * @throws Exception MD5 不可用
	 */
	protected HashMap<String, Object> getRealParam(HashMap<String, Object> param) throws Exception {
		// Working on a copy leaves the caller's map without app_key and sign, so it can be reused
		// for the next call, as Example does.
		HashMap<String, Object> realParam = new HashMap<String, Object>(param);
		realParam.put("app_key", appKey);
		realParam.put("signed_at", String.valueOf(System.currentTimeMillis() / 1000));
		// 签名: secretKey + 按键升序的 key value + secretKey, 上传的文件 image 不参与签名
		StringBuilder text = new StringBuilder(secretKey);
		// TreeMap orders keys by String comparison and values are appended by toString; with
		// secret s and {app_key=k, signed_at=100, subject=a} the hashed text is
		// "sapp_keyksigned_at100subjectas". sign is added afterwards, so it is never part of its
		// own input.
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(realParam).entrySet()) {
			if (!entry.getKey().equals("image")) {
				text.append(entry.getKey()).append(entry.getValue());
			}
		}
		text.append(secretKey);
		StringBuilder sign = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
			// For a byte, %02x prints its unsigned value, so each byte gives exactly two lowercase
			// hex digits and the sign is 32 characters.
			sign.append(String.format("%02x", b));
		}
		realParam.put("sign", sign.toString());
		return realParam;
	}

	/**
	 * 以 multipart/form-data POST 参数到 requestDomain + 接口名
	 * @param apiParam 带签名的参数, image 以文件上传
	 * @return 返回内容
	 * @throws Exception 请求失败
	 */
	protected String request(HashMap<String, Object> apiParam) throws Exception {
		String boundary = "----pelvador" + System.nanoTime();
		HttpURLConnection conn = (HttpURLConnection) new URL(requestDomain + funName).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, Object> entry : apiParam.entrySet()) {
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"";
			if (entry.getKey().equals("image")) {
				// The image value is taken as a file path; readAllBytes throws an IOException if
				// the file cannot be read.
				File file = new File(entry.getValue().toString());
				out.write((head + "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write(Files.readAllBytes(file.toPath()));
			} else {
				// Values become text by string concatenation, so a number is sent as its decimal
				// digits.
				out.write((head + "\r\n\r\n" + entry.getValue()).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		// HttpURLConnection throws an IOException here when the HTTP status is 400 or above, so
		// only answers with a success status come back as text.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	/**
	 * 转为 int, 服务端的数量可能是数字或数字字符串
	 */
	protected int parseInt(Object value) {
		// Both 83 and "83" give 83; null throws NullPointerException and "1.5" throws
		// NumberFormatException.
		return Integer.parseInt(value.toString());
	}
}
