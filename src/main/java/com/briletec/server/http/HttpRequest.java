package com.briletec.server.http;

import android.net.Uri;

import com.briletec.server.CacheManager;
import com.briletec.server.Request;
import com.briletec.server.ResponseInfo;
import com.briletec.server.data.JsResult;
import com.briletec.server.data.JsonSerializer;
import com.briletec.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A call to a URL. The params go as a UTF-8 query string, or as a form body with POST; a null value
 * is sent as an empty one. The answer is JSON with Status, Message and Result.
 */
public class HttpRequest extends Request {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private int timeout = 0;
	private String httpMethod = "GET";
	private final Map<String, String> headers = new HashMap<>();

	public HttpRequest(String url) {
		super(url);
	}

	public HttpRequest setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public HttpRequest setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
		return this;
	}

	public HttpRequest addHeader(String name, String value) {
		headers.put(name, value);
		return this;
	}

	/**
	 * With a cache key, a successful answer is stored. Within the cache period a stored answer is
	 * returned without asking the server; within the offline period it stands in for a failed call.
	 * Never returns null.
	 */
	@Override
	public JsResult call() {
		CacheManager cache = CacheManager.getInstance();
		byte[] body = cache.get(getCacheKey(), getCachePeriod());
		if (body != null) return parseResponse(new ResponseInfo(body));
		try {
			body = load();
		} catch (IOException e) {
			body = cache.get(getCacheKey(), getOfflinePeriod());
			return body != null ? parseResponse(new ResponseInfo(body)) : JsResult.connectionError();
		}
		JsResult result = parseResponse(new ResponseInfo(body));
		if (result.isSuccess()) cache.put(getCacheKey(), body);
		return result;
	}

	private byte[] load() throws IOException {
		String params = serializeParams();
		boolean post = "POST".equals(httpMethod);
		String url = post || params.isEmpty() ? getAction() : getAction() + "?" + params;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod(httpMethod);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				try {
					out.write(params.getBytes(UTF8));
				} finally {
					out.close();
				}
			}
			return Utils.readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected String serializeParams() {
		StringBuilder params = new StringBuilder();
		if (getParams() instanceof Map) {
			for (Map.Entry<?, ?> param : ((Map<?, ?>) getParams()).entrySet()) {
				if (params.length() > 0) params.append('&');
				params.append(Uri.encode(String.valueOf(param.getKey()))).append('=');
				if (param.getValue() != null) params.append(Uri.encode(String.valueOf(param.getValue())));
			}
		}
		return params.toString();
	}

	@Override
	protected JsResult parseResponse(ResponseInfo info) {
		JsResult result = JsonSerializer.fromJson(new String(info.getBody(), UTF8), JsResult.class);
		return result != null ? result : JsResult.create(JsResult.ERROR);
	}
}
