// Stands in for the unavailable jsalibrary utility library: collection helpers.
package nz.co.jsalibrary.android.util;

import java.util.ArrayList;
import java.util.Collection;

public class JSAArrayUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** The items for which filterFunction returns true, in their order. */
    public static <T> ArrayList<T> filter(Collection<T> items, FilterFunction<T> filterFunction) {
        ArrayList<T> kept = new ArrayList<>();
        for (T item : items) {
            if (filterFunction.filter(item)) kept.add(item);
        }
        return kept;
    }

    public interface FilterFunction<T> {
        boolean filter(T item);
    }
}
