package gts.dozor_city;

/**
 * A MapList under int keys, such as route or vehicle ids.
 */
public class HashList<T> extends MapList<Integer, T> {

    /**
     * Puts every item of other under its key in other, in other's order.
     */
    public void addAll(HashList<T> other) {
        for (int i = 0; i < other.size(); i++) {
            put(other.keys.get(i), other.items.get(i));
        }
    }
}
