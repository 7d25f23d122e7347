/*
 * ExampleApp prints the desc of each such step under KAFKA-HEADERS.
 */
package valvadex.lang.step;

/** A text step; hash names its title in DataTextAgent.MESSAGE. */
public class MessageStep extends Step {
    public int hash;
    public String desc;
}
