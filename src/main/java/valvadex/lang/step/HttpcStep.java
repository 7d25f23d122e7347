/*
 * Filled by TxHttpC.endHttpCall: spec fields are copied as given, status, reason and error come
 * from the call, and elapsed is in milliseconds.
 */
package valvadex.lang.step;

/** An outgoing HTTP call. */
public class HttpcStep extends Step {
    public String driver;
    public String url;
    public String host;
    public int port;
    public String parameter;
    public long stepId;
    public int elapsed;
    public int status;
    public String reason;
    public Throwable error;
}
