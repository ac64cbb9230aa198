package norvizo.study.bible.servantsrewarded;

import android.content.Context;

import norvizo.study.bible.AppPreferences;
import norvizo.study.bible.BibleApplication;

// Applies a purchase to the running app: with it, no ad network is asked any more.
public class KingJudgment {

    private static KingJudgment instance;

    public static KingJudgment getInstance() {
        if (instance == null)
            instance = new KingJudgment();
        return instance;
    }

    public void update(Context context) {
        boolean purchased = AppPreferences.INSTANCE.getPreferences(context).getBoolean("isPurchased", false);
        BibleApplication.facebookEnabled = !purchased;
        BibleApplication.admobEnabled = !purchased;
    }
}
