/*
 * Gives a string a stable int, which TraceContext puts after the service URL in the spec header.
 */
package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class HashUtil {
    /** The CRC-32 of the text's UTF-8 bytes, the same in every process. */
    public static int hash(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes(StandardCharsets.UTF_8));
        // getValue holds the CRC unsigned in a long; the cast keeps the low 32 bits, so 0xFFFFFFFF
        // becomes -1.
        return (int) crc.getValue();
    }
}
