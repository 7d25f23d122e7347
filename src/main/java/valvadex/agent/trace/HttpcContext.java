/*
 * Pairs a call's spec with its transaction and with the transaction's elapsed time at
 * construction, which TxHttpC.endHttpCall subtracts to get the call's duration.
 */
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

/** An HTTP call in progress. */
public class HttpcContext {
    public final TraceContext ctx;
    public final HttpCallSpec spec;
    public final int start_time;

    public HttpcContext(TraceContext ctx, HttpCallSpec spec) {
        this.ctx = ctx;
        this.spec = spec;
        this.start_time = ctx.getElapsedTime();
    }
}
