/*
 * Adapts a Reactor Netty server request to the agent's Request interface. Headers, method, path
 * and remote address are read from the wrapped request on each call, while the query string and
 * its parameter map are parsed once in the constructor. Attributes and character encoding are not
 * supported.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestReact implements Request {
	HttpServerRequest req;
	String queryString;
	Map<String,String> parameters;
	/**
	 * Shared by all instances; only the first ten parse failures are logged.
	 */
	static int parseErrorCount = 10;
	public RequestReact(HttpServerRequest req) {
		this.req = req;
        String uri = this.req.uri();
        int qIndex = uri.indexOf("?");
        this.queryString =null;
        // A '?' at index 0 does not count, so "?a=1" leaves queryString null, as does a uri with
        // no '?'.
        if (qIndex > 0) {
            this.queryString = uri.substring(qIndex + 1);
        }

		try {
			if (this.queryString != null && (parameters == null || parameters.size() == 0)) {
				Map<String,String> parameters = new HashMap<>();
				char[] chars = this.queryString.toCharArray();
				StringBuilder sb = new StringBuilder();
				boolean isKey = true;
				String key = null;
				String val = null;
				
				// A key ends at '=' and its value at '&', so "a=1&b=2" gives a=1 and b=2. An empty
				// value such as "a=&b=2" still pairs correctly; a key with no '=' is dropped.
				for (int i = 0; i < chars.length; i++) {
					switch (chars[i]) {
					case '&':
					case '=':
						if (isKey) {
							key = sb.toString();
							sb = new StringBuilder();
							
						} else {
							val = sb.toString();
							sb = new StringBuilder();
							parameters.put(key, val);
						}
						// After a key, '=' enters value mode but '&' stays in key mode, so in
						// "flag&b=2" the key flag is overwritten by b; after a value, either
						// delimiter returns to key mode.
						isKey = !isKey || chars[i] == '&';
						break;
					default:
						sb.append(chars[i]);
					}
				}
				// The text after the last delimiter is stored under the last key read when it is a
				// value; a trailing key without '=', as in "a=1&flag", stores nothing.
				if (sb.toString() != null) {
					val = sb.toString();
					if (key !=null && val != null && !isKey) {
						parameters.put(key,val);
					}
				}
				// A parse failure skips this, leaving parameters null so the parameter getters
				// return nothing.
				this.parameters = parameters;
			}
		} catch (Throwable t) {
			if (parseErrorCount-- > 0) {
				Logger.println("Spring Boot 3", "queryString parsing error", t);
			}
		}
	}

	@Override
	public Enumeration getHeaderNames() {
		Set<String> names = req.requestHeaders().names();
		return new IteratorEnumeration(names.iterator());
	}

	@Override
	public Enumeration getParameterNames() {
		if (parameters == null) {
			return new EmptyEnumeration();
		}
		return new IteratorEnumeration(parameters.keySet().iterator());
	}

	@Override
	public String getHeader(String key) {
		return req.requestHeaders().get(key);
	}

	@Override
	public String getParameter(String key) {
		if (parameters != null) {
			return parameters.get(key);
		}
		return null;
	}

	@Override
	public String getRequestURI() {
		try {
			// Any failure falls back to safePath, which rebuilds the path from the raw uri.
			return "/" + req.path();
		} catch (Throwable t) {
			return safePath();
		}
	}

	@Override
	public StringBuffer getRequestURL() {
		try {
			return new StringBuffer("/" + req.path());
		} catch (Throwable t) {
			return new StringBuffer(safePath());
		}
	}

	/**
	 * Strips the query and ensures a leading slash: "api/x?y=1" gives "/api/x", while "?y=1" or a
	 * null uri gives "/".
	 */
	private String safePath() {
		String uri = req.uri();
		if (uri == null) return "/";

		int qIndex = uri.indexOf('?');
		if (qIndex >= 0) {
			uri = uri.substring(0, qIndex);
		}
		if (uri.isEmpty()) return "/";
		return uri.charAt(0) == '/' ? uri : "/" + uri;
	}

	@Override
	public String getMethod() {
		return req.method().name();
	}

	@Override
	public void setCharacterEncoding(String enc) {
	}

	@Override
	public String getContentType() {
		return this.getHeader("Content-Type");
	}

	@Override
	public boolean isSupportAttr() {
		// With no attribute support, getAttribute returns null and setAttribute discards its
		// value.
		return false;
	}

	@Override
	public Object getAttribute(String key) {
		return null;
	}

	@Override
	public void setAttribute(String key, Object value) {
	}

	@Override
	public String getQueryString() {
		return queryString;
	}

	@Override
	public String getRemoteAddr() {
		InetSocketAddress addr = req.remoteAddress();
		// A missing remote address is reported as 0.0.0.0.
		return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
	}
}
