/*
 * Draws ids from the calling thread's ThreadLocalRandom; an id can be any long, negative ones
 * included.
 */
package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {
    public static long next() {
        return ThreadLocalRandom.current().nextLong();
    }
}
