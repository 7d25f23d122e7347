/*
 * Holds one transaction's state: random ids drawn at construction, caller fields written by the
 * set methods, and steps added to the profile. Each transfer method builds a string that the
 * matching set method parses on the receiving side into mtid, mdepth and the mcaller fields.
 * getElapsedTime supplies the millisecond offsets that steps store.
 */
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

/**
 * One transaction: its ids, what its caller sent, and its profile. The transfer methods write the
 * values of the trace headers, and the set methods read them back on the receiving side.
 */
public class TraceContext {
    /**
     * Drawn once when the class initializes, so every context in the process sends the same id.
     */
    private static final String POID = Long.toHexString(KeyGen.next());

    public final String serviceUrl;
    public final long txid = KeyGen.next();
    private final long startTime = System.currentTimeMillis();
    /** The profile: the transaction's steps in order. */
    public final List<Step> profile = new ArrayList<>();

    /** The id shared by the transactions of one multi-service trace; 0 while there is none. */
    public long mtid;
    /**
     * Set once an mtid decision is made, either from a received header or by TraceHttpc, so no
     * later draw replaces it.
     */
    public boolean mtid_build_checked;
    /**
     * 0 for a transaction that no caller started; a receiver stores the caller's depth plus one.
     */
    public int mdepth;
    public long mcaller_txid;
    public long mcaller_stepId;
    public String mcaller_poid;
    public String mcaller_spec;
    public int mcaller_url;
    /** The trace id of an incoming traceparent, kept for the outgoing one. */
    public String mcallerTraceparentValue;

    public TraceContext(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /** Milliseconds since the transaction started. */
    public int getElapsedTime() {
        // The int cast holds until about 24.8 days, when the difference passes 2^31 - 1 ms.
        return (int) (System.currentTimeMillis() - startTime);
    }

    /** This agent's own id, made once per process. */
    public static String transferPOID() {
        return POID;
    }

    public void setCallerPOID(String poid) {
        this.mcaller_poid = poid;
    }

    /** The spec, here the service URL, and the hash of the service URL. */
    public String transferSPEC_URL1() {
        // Example: serviceUrl "/wrap" gives "/wrap," followed by the signed CRC-32 from HashUtil,
        // which setTransferSPEC_URL1 splits apart again.
        return serviceUrl + "," + HashUtil.hash(serviceUrl);
    }

    public void setTransferSPEC_URL1(String value) {
        // Splitting at the last comma keeps any commas inside the URL in the spec. A value with no
        // comma makes substring(0, -1) throw, and a tail that is not an int throws
        // NumberFormatException.
        int comma = value.lastIndexOf(',');
        this.mcaller_spec = value.substring(0, comma);
        this.mcaller_url = Integer.parseInt(value.substring(comma + 1));
    }

    /** mtid,depth,txid,stepId */
    public String transferMTID_CALLERTX(long stepId) {
        // Example: mtid 5, depth 0, txid 9 and step 3 give "5,0,9,3", from which the receiver
        // stores mtid 5, depth 1, caller txid 9 and caller step 3.
        return mtid + "," + mdepth + "," + txid + "," + stepId;
    }

    public void setTransferMTID_CALLERTX(String value) {
        // Needs at least four parts, or an ArrayIndexOutOfBoundsException is thrown; negative ids
        // survive the round trip because Long.parseLong reads the minus sign.
        String[] parts = value.split(",");
        this.mtid = Long.parseLong(parts[0]);
        this.mtid_build_checked = true;
        this.mdepth = Integer.parseInt(parts[1]) + 1;
        this.mcaller_txid = Long.parseLong(parts[2]);
        this.mcaller_stepId = Long.parseLong(parts[3]);
    }

    /**
     * A W3C traceparent whose trace id ends in the mtid, or keeps the caller's trace id, and whose
     * parent id is the step id. Null while there is no mtid.
     */
    public String transferMTID_TRACEPARENT(long stepId) {
        if (mtid == 0) {
            return null;
        }
        // An incoming trace id is reused as it is. Otherwise %032x writes the mtid as unsigned
        // 64-bit hex padded with zeros, so mtid 255 gives 30 zeros followed by "ff".
        String traceId = mcallerTraceparentValue != null ? mcallerTraceparentValue : String.format("%032x", mtid);
        // The step id takes 16 hex digits the same way, so trace id T with stepId 16 gives
        // "00-T-0000000000000010-01".
        return String.format("00-%s-%016x-01", traceId, stepId);
    }

    public static long getNextCallerStepId() {
        return KeyGen.next();
    }
}
