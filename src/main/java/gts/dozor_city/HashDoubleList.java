package gts.dozor_city;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Items in insertion order, each under two int keys: a view's id and the index or id of what the
 * view shows, such as a city index or a route id.
 */
public class HashDoubleList<T> implements Iterable<T> {
    private final List<Integer> keysOne = new ArrayList<>();
    private final List<Integer> keysTwo = new ArrayList<>();
    private final List<T> items = new ArrayList<>();

    public void put(int keyOne, int keyTwo, T item) {
        keysOne.add(keyOne);
        keysTwo.add(keyTwo);
        items.add(item);
    }

    /**
     * Returns -1 when no item is under keyOne.
     */
    public int getKeyTwoByKeyOne(int keyOne) {
        int index = keysOne.indexOf(keyOne);
        return index >= 0 ? keysTwo.get(index) : -1;
    }

    /**
     * Returns null when no item is under keyTwo.
     */
    public T getByKeyTwo(int keyTwo) {
        int index = keysTwo.indexOf(keyTwo);
        return index >= 0 ? items.get(index) : null;
    }

    public void removeByKeyTwo(int keyTwo) {
        int index = keysTwo.indexOf(keyTwo);
        if (index >= 0) {
            keysOne.remove(index);
            keysTwo.remove(index);
            items.remove(index);
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        keysOne.clear();
        keysTwo.clear();
        items.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(items).iterator();
    }
}
