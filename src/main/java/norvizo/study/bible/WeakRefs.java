package norvizo.study.bible;

import java.lang.ref.WeakReference;

public class WeakRefs {

    public static void holdWeakly(Object target) {
        new WeakReference<>(target);
    }

}
