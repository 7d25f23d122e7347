package valvadex.spring3_2;

import valvadex.agent.Configure;

/**
 * Settings of the RestTemplate weaving.
 */
public class WeaveConf {
    /** On: an interceptor on each template records the calls; off: RestTemplate.execute does. */
    public static boolean trace_resttemplate_interceptor_enabled = Configure.getInstance().getBoolean("trace_resttemplate_interceptor_enabled", false);
    /** Interceptor mode only: the raw query is appended to the recorded url. */
    public static boolean trace_resttemplate_query_string_enabled = Configure.getInstance().getBoolean("trace_resttemplate_query_string_enabled", false);
}
