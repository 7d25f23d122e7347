/*
 * Decides, once per context, whether a transaction that got no mtid from its caller starts one
 * before trace headers go out.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class TraceHttpc {
    /**
     * Before trace headers go out, a context without an mtid gets one, once. A new id is kept for
     * mtrace_rate percent of the transactions, or for all with mtrace_alltx_enabled.
     */
    public static void setRatedMtraceKey(TraceContext ctx) {
        if (ctx.mtid_build_checked) {
            return;
        }
        // The flag is set before the decision, so a transaction that is not chosen stays without
        // an mtid for its whole life.
        ctx.mtid_build_checked = true;
        long next = KeyGen.next();
        // next / 100 % 100 takes two middle decimal digits of the random key: 123456 gives 34,
        // which is kept when mtrace_rate is above 34, and -123456 gives -34, which abs turns into
        // 34. With the default of 100, every draw passes.
        if (ctx.mtid == 0 && ConfMTrace.mtrace_rate > 0
                && (ConfMTrace.mtrace_alltx_enabled || Math.abs(next / 100 % 100) < ConfMTrace.mtrace_rate)) {
            ctx.mtid = next;
        }
    }
}
