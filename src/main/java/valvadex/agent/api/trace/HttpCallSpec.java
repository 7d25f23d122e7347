/*
 * Plain holder that the client's instrumentation fills; TxHttpC copies each field unchanged into
 * the HttpcStep.
 */
package valvadex.agent.api.trace;

/** What an instrumented client tells of an outgoing HTTP call. */
public class HttpCallSpec {
    public String driver;
    public String url;
    public String host;
    public int port;
    public String parameter;
    public long stepId;
}
