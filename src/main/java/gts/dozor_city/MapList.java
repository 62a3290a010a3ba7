package gts.dozor_city;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Items in insertion order, each under a key. Putting an item under a key already held replaces
 * that item in place, keeping its position.
 */
public class MapList<K, V> implements Iterable<V> {
    protected final List<K> keys = new ArrayList<>();
    protected final List<V> items = new ArrayList<>();
    private final Map<K, V> map = new HashMap<>();

    public void put(K key, V item) {
        if (map.containsKey(key)) {
            items.set(keys.indexOf(key), item);
        } else {
            keys.add(key);
            items.add(item);
        }
        map.put(key, item);
    }

    /**
     * Returns null when no item is under key.
     */
    public V getByKey(K key) {
        return map.get(key);
    }

    public void removeByKey(K key) {
        int index = keys.indexOf(key);
        if (index >= 0) {
            keys.remove(index);
            items.remove(index);
            map.remove(key);
        }
    }

    public V get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        keys.clear();
        items.clear();
        map.clear();
    }

    /**
     * A copy in order, to loop over while items are removed.
     */
    public V[] toArray(V[] array) {
        return items.toArray(array);
    }

    /**
     * The iterator cannot remove: use removeByKey.
     */
    @Override
    public Iterator<V> iterator() {
        return Collections.unmodifiableList(items).iterator();
    }
}
