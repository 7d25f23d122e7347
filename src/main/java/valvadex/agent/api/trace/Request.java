/*
 * Servlet-style read access to an incoming request, so the agent reads headers, parameters, URI,
 * method and remote address the same way whatever the server. Lists of names come back as raw
 * Enumerations.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

/** The agent's view of an incoming request, whatever server received it. */
public interface Request {
    Enumeration getHeaderNames();

    Enumeration getParameterNames();

    String getHeader(String key);

    String getParameter(String key);

    String getRequestURI();

    StringBuffer getRequestURL();

    String getMethod();

    void setCharacterEncoding(String enc);

    String getContentType();

    boolean isSupportAttr();

    Object getAttribute(String key);

    void setAttribute(String key, Object value);

    String getQueryString();

    String getRemoteAddr();
}
