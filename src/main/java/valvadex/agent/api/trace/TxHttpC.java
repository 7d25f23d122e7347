/*
 * Brackets an outgoing HTTP call. startHttpCall captures the calling thread's context and its
 * elapsed time in an HttpcContext, and endHttpCall turns that capture and the call's outcome into
 * one HttpcStep. The step goes into the captured context's profile, so the end does not look up
 * the thread's context again.
 */
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStep;

public class TxHttpC {
    /** Null when the thread has no context. */
    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        return ctx == null ? null : new HttpcContext(ctx, spec);
    }

    /** Adds the call as one step to its context's profile. */
    public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
        // A call started without a context has nothing to record, so ending it does nothing.
        if (hctx == null) {
            return;
        }
        HttpcStep step = new HttpcStep();
        step.driver = hctx.spec.driver;
        step.url = hctx.spec.url;
        step.host = hctx.spec.host;
        step.port = hctx.spec.port;
        step.parameter = hctx.spec.parameter;
        step.stepId = hctx.spec.stepId;
        step.start_time = hctx.start_time;
        // Both values are offsets from the transaction's start: a call started at 120 ms and ended
        // at 185 ms gives start_time 120 and elapsed 65.
        step.elapsed = hctx.ctx.getElapsedTime() - hctx.start_time;
        step.status = status;
        step.reason = reason;
        step.error = thr;
        hctx.ctx.profile.add(step);
    }
}
