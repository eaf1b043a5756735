/*
 * Holds one call's method, URL, header map, Basic auth user and JSON body for HttpClient. For
 * methods other than POST, params are appended to the URL as a query string; POST ignores them, so
 * its data must travel in the body.
 */
package jp.lanrador.http;

import android.util.Base64;

import java.util.Map;

import org.json.JSONObject;

public class Request {

	public enum HttpMethod {
		GET, POST, DELETE, HEAD, PUT
	};
	private String authUser;
	private Map<String, String> headers;

	private final HttpMethod method;
	private String url;
	private JSONObject body;

	public Request(HttpMethod method, String url, Param[] params,
			String authUser, Map<String, String> headers, JSONObject body) {
		this.method = method;
		this.authUser = authUser;
		this.headers = headers;
		// A GET to u with params a=1 gets the URL u?a=1; null or empty params leave the URL
		// unchanged.
		if (method == HttpMethod.POST || params == null || params.length == 0) {
			this.url = url;
		} else {
			this.url = url + "?" + HttpUtil.toQueryString(params);
		}
		this.body = body;
	}

	HttpMethod getMethod() {
		return this.method;
	}

	/**
	 * 接続URL文字列
	 *
	 * @return URL文字列
	 */
	synchronized String getUrl() {
		return this.url;
	}

	JSONObject getBody() {
		return body;
	}

	/**
	 * Builds the Basic auth header from authUser, which is expected to be in "user:password" form.
	 */
	String getAuthorization() {
		if (authUser != null) {
			// getBytes uses the platform default charset; NO_WRAP keeps the encoded value on one
			// header line.
			String auth = Base64.encodeToString(authUser.getBytes(),
					Base64.NO_WRAP);
			return "Basic " + auth;
		}
		return null;
	}

	Map<String, String> getHeaders() {
		return headers;
	}
}
