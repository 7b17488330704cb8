// Stand-in for the HR platform's NullableConcurrentHashSet: a synchronized set that takes null.
package kd.hr.hbp.common.util.concurrent;

import java.util.Collection;
import java.util.HashSet;

public class NullableConcurrentHashSet<E> extends HashSet<E> {

    public NullableConcurrentHashSet(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends E> items) {
        return super.addAll(items);
    }

    @Override
    public synchronized boolean contains(Object item) {
        return super.contains(item);
    }
}
