/*
 * A holder whose value lambdas can change, unlike a captured local.
 */
package valvadex.lang.ref;

/** A mutable reference that an inner class can set. */
public class OBJECT<T> {
    public T value;
}
