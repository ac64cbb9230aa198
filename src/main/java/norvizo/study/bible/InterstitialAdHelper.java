/*
 * Shows and loads a single interstitial ad held by one shared enum instance. loadAd builds a fresh
 * ad and attaches a listener that logs events, reloads after each dismissal and retries failed
 * loads. showAd displays the ad once it has loaded, unless the app preferences switch to the
 * alternative ad path.
 */
package norvizo.study.bible;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public enum InterstitialAdHelper {

    INSTANCE;

    public InterstitialAd interstitialAd;

    private final AnalyticsLogger analytics = AnalyticsLogger.INSTANCE;
    private final AppPreferences appPrefs = AppPreferences.INSTANCE;

    /**
     * Returns true whenever the alternative path is taken. Otherwise it returns the result of
     * show(), or false when no ad exists yet or it has not finished loading.
     */
    public boolean showAd(Context context) {
        if (appPrefs.useAlternativeAds(context)) {
            appPrefs.showAlternativeAd(context, "");
            return true;
        } else {
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                return interstitialAd.show();
            }
        }
        return false;
    }

    public void loadAd(Context activity) {
        // the ad and its listener outlive the screen: they keep the application, not the activity
        final Context context = activity.getApplicationContext();
        // The old ad is destroyed before the field is overwritten, because after that nothing
        // refers to it any more.
        if (interstitialAd != null) interstitialAd.destroy();
        interstitialAd = new InterstitialAd(context, context.getResources().getString(R.string.fb_inter));
        InterstitialAdListener listener = new InterstitialAdListener() {

            public void onInterstitialDisplayed(Ad ad) {}

            public void onInterstitialDismissed(Ad ad) {
                analytics.logEvent(context, "Facebook Ads", "Interstitial", "Closed");
                // Reloads the same ad object right after it is closed so a later showAd can find
                // it loaded, but only while the alternative path is off.
                if (!appPrefs.useAlternativeAds(context)) {
                    interstitialAd.loadAd();
                }
            }

            public void onError(Ad ad, AdError error) {
                // Retry loading a limited number of times.
                BibleApplication.interstitialRetryCount++;
                // If the shared counter starts at 0, the first and second errors each call loadAd
                // again, which replaces this ad; from the third error on, no reload is made.
                if (BibleApplication.interstitialRetryCount < 3)
                    loadAd(context);
                analytics.logEvent(context, "Facebook Ads", "Interstitial", "Error: " + error.getErrorMessage());
            }

            public void onAdLoaded(Ad ad) {}

            public void onAdClicked(Ad ad) {
                analytics.logEvent(context, "Facebook Ads", "Interstitial", "Click");
            }

            public void onLoggingImpression(Ad ad) {}
        };
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(listener).build());
    }
}
