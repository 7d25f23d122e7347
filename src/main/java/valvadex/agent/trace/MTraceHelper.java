/*
 * Decides which incoming header gives a receiving transaction its mtid and caller: the caller
 * header first, then the traceparent, then the custom header. Both methods write the context
 * directly and set mtid_build_checked, so TraceHttpc later keeps the received mtid instead of
 * drawing its own.
 */
package valvadex.agent.trace;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import valvadex.util.StringUtil;

public class MTraceHelper {
    /** The caller named by a traceparent stands unless a caller header has set the caller. */
    public static void applyTraceparentCaller(TraceContext ctx, long stepId, long mtid) {
        // mcaller_txid becomes nonzero through setTransferMTID_CALLERTX, so the caller header must
        // be applied before this call if it is to win.
        if (ctx.mcaller_txid != 0) {
            return;
        }
        // A value of 0 counts as absent: each part is taken only when present, so a traceparent
        // without an mtid leaves the context's id alone.
        if (mtid != 0) {
            ctx.mtid = mtid;
            ctx.mtid_build_checked = true;
        }
        if (stepId != 0) {
            ctx.mcaller_stepId = stepId;
        }
    }

    /**
     * When neither a caller header nor a traceparent gave the mtid, the custom header's value
     * gives it, so transactions that carry the same value share one.
     */
    public static void applyCustomTrace(TraceContext ctx, String value, boolean hasCallerTx, long traceparentMtid) {
        if (StringUtil.isEmpty(value) || hasCallerTx || traceparentMtid != 0) {
            return;
        }
        // nameUUIDFromBytes hashes the bytes into a name-based UUID, so the same header value
        // gives the same top 64 bits, and so the same mtid, in every process.
        ctx.mtid = UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        ctx.mtid_build_checked = true;
    }
}
