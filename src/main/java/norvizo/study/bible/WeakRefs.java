/*
 * Wraps an object in a new WeakReference, which doesn't keep it reachable.
 */
package norvizo.study.bible;

import java.lang.ref.WeakReference;

public class WeakRefs {

    public static WeakReference<Object> holdWeakly(Object target) {
        return new WeakReference<>(target);
    }

}
