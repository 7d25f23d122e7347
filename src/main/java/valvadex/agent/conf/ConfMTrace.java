/*
 * Reads the multi-trace switches once, at class load, from Configure into mutable static fields.
 * It also names the fixed header keys that carry a trace between services. TraceHttpc reads the
 * rate settings when it decides on an mtid.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringUtil;

/**
 * Settings of the trace headers that link a transaction to the calls it makes.
 */
public class ConfMTrace {
    /**
     * Declared first because static fields initialize in text order; below the flags it would
     * still be null when they read it.
     */
    private static final Configure conf = Configure.getInstance();

    public static boolean mtrace_enabled = conf.getBoolean("mtrace_enabled", true);
    public static boolean stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", true);
    public static boolean mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
    public static boolean mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
    /** Percent of the transactions, 0 to 100, that get an mtid. */
    public static int mtrace_rate = conf.getInt("mtrace_rate", 100);
    /**
     * When on, TraceHttpc keeps a new mtid for every transaction, whatever the rate, provided
     * mtrace_rate is above 0.
     */
    public static boolean mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
    public static String custom_trace_header_key = conf.getValue("custom_trace_header_key", "");
    /**
     * Computed once from the key at load time, so assigning custom_trace_header_key later leaves
     * it unchanged.
     */
    public static boolean _custom_trace_header_enabled = !StringUtil.isEmpty(custom_trace_header_key);

    /**
     * These names are fixed and not read from the configuration; the tests and ExampleApp look up
     * the sent headers by them.
     */
    public static String _trace_mtrace_poid_key = "x-valvadex-poid";
    public static String _trace_mtrace_spec_key1 = "x-valvadex-spec1";
    public static String _trace_mtrace_caller_key = "x-valvadex-caller";
    /**
     * traceparent is the W3C Trace Context header name.
     */
    public static String _trace_mtrace_traceparent_key = "traceparent";
}
