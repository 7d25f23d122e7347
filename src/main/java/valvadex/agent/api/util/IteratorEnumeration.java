/*
 * Adapts an Iterator to the Enumeration type that Request's name methods return. Each call goes
 * straight to the wrapped iterator, and the iterator is held, not copied.
 */
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration<T> implements Enumeration<T> {
    private final Iterator<T> iterator;

    public IteratorEnumeration(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    /**
     * Past the end this throws whatever the iterator's next throws, which the Iterator contract
     * makes NoSuchElementException.
     */
    public T nextElement() {
        return iterator.next();
    }
}
