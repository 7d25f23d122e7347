/*
 * A boxed int that lambdas can change, unlike a captured local.
 */
package valvadex.lang.ref;

/** A mutable int that an inner class can set. */
public class INT {
    public int value;
}
