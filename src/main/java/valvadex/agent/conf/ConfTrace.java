/*
 * Holds the ignored header keys as a StringSet built once at class load, with entries trimmed and
 * blank ones dropped.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringSet;

public class ConfTrace {
    /** Header keys whose values are not recorded, comma-separated. */
    public static StringSet trace_http_header_ignore_keys = new StringSet(Configure.getInstance().getValue("trace_http_header_ignore_keys", ""));
}
