/*
 * Writes one line per error to System.err: VALVADEX, the id, an optional message and the
 * throwable's toString. The three shorter overloads all pass into the last one, with 0 seconds and
 * a null message where these are left out. The throttle keeps, for each id, the time of its last
 * printed line, and all callers using that id share it.
 */
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Prints the agent's errors to standard error. With a number of seconds, a repeat of the same id
 * within that time is not printed again.
 */
public class Logger {
    private static final Map<String, Long> lastPrinted = new ConcurrentHashMap<>();

    public static void println(String id, Throwable t) {
        println(id, 0, null, t);
    }

    public static void println(String id, int seconds, Throwable t) {
        println(id, seconds, null, t);
    }

    public static void println(String id, String message, Throwable t) {
        println(id, 0, message, t);
    }

    public static void println(String id, int seconds, String message, Throwable t) {
        long now = System.currentTimeMillis();
        Long last = lastPrinted.get(id);
        // With seconds 0 the window is empty, so the line prints unless the clock has moved
        // backwards. Example: with seconds 60 and a line printed at 0 s, a call at 30 s is dropped
        // and a call at 61 s prints.
        if (last != null && now - last < seconds * 1000L) {
            return;
        }
        // Only printed lines update the time, so the window runs from the last print, not from the
        // last call.
        lastPrinted.put(id, now);
        System.err.println("VALVADEX " + id + (message == null ? "" : " " + message) + ": " + t);
    }
}
