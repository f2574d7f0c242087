/*
 * Stand-in for the HR base platform's concurrent map that takes null: putting a null value
 * removes the key, and looking up a null key finds nothing.
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.concurrent.ConcurrentHashMap;

public class NullableConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public NullableConcurrentHashMap(int initialCapacity, boolean nullable) {
        super(initialCapacity);
    }

    @Override
    public V put(K key, V value) {
        return value == null ? remove(key) : super.put(key, value);
    }

    @Override
    public V get(Object key) {
        return key == null ? null : super.get(key);
    }
}
