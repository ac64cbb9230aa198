/*
 * One instance is shared by every caller of getInstance and is built on the first call.
 */
package norvizo.study.bible;

import android.text.method.LinkMovementMethod;

// Makes the links of a commentary clickable.
public class LinkMovementHelper extends LinkMovementMethod {

    private static LinkMovementHelper instance;

    public static LinkMovementHelper getInstance() {
        if (instance == null)
            instance = new LinkMovementHelper();
        return instance;
    }
}
