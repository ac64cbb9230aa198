package norvizo.study.bible;

import java.lang.ref.WeakReference;

import c.c.b.f_2;

public class WeakRefs {

    public static void holdWeakly(f_2 target) {
        new WeakReference<>(target);
    }

}
