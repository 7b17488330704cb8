// Stand-in for the attendance base service's Tuple: a key and a value.
package kd.wtc.wtbs.common.util;

public class Tuple<K, V> {

    private final K key;

    private final V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
