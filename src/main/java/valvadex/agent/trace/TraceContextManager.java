/*
 * startTrace creates a context and stores it in a ThreadLocal. Code on the same thread then finds
 * it through getLocalContext until endTrace removes it.
 */
package valvadex.agent.trace;

/**
 * Binds a transaction's context to the thread that runs it.
 */
public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext startTrace(String serviceUrl) {
        TraceContext ctx = new TraceContext(serviceUrl);
        // Overwrites any context already bound to this thread without ending it.
        local.set(ctx);
        return ctx;
    }

    public static TraceContext endTrace() {
        TraceContext ctx = local.get();
        // Removing the entry stops a pooled thread from carrying the context into its next task;
        // endTrace returns null when nothing was started.
        local.remove();
        return ctx;
    }
}
