/*
 * Displays one chapter as a list of verses loaded through a cursor loader (id 112). Each row can
 * be highlighted, bookmarked, annotated, copied, shared or read aloud, and the chapter can be
 * searched, spoken, or swapped for the previous or next one. onCreate reads the book and chapter
 * from the intent extras, builds the list and its row binder, and starts an ad chain that falls
 * from one provider to the next as loads fail. A selected verse's id, position, prior color,
 * number and text are parked in SharedPreferences so the mark sheet handler can act on it later.
 * Every mark or bookmark change restarts the loader so rows rebind from fresh data.
 */
package norvizo.study.bible;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// =============================================================
// CHAPTER ACTIVITY - ShallGeneration
// =============================================================
public class ShallGeneration extends BaseActivity implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Book id from the "Book" extra. The loader, the filter queries and prev/next navigation all
     * key on it, and navigation treats 1 and bookTotal as the first and last book.
     */
    private Integer bookId;
    /**
     * Chapter shown, from the "Chap" extra. It is compared with chapterQuant through equals
     * because both are boxed Integers.
     */
    private Integer chapterNumber;
    /**
     * Verse to scroll to and, for daily readings, to highlight. A missing "Ver" extra reads as 0,
     * and then no scroll is posted.
     */
    private Integer verseNumber;
    /**
     * Number of chapters in this book. Reaching it makes "next" move on to the following book.
     */
    private Integer chapterQuant;
    /**
     * Display name used in the title, the spoken headings and the share texts. It is also the
     * suffix of the "last" + name preference key that remembers the chapter last read.
     */
    private String bookName;
    /**
     * Book number returned by getBookNumberById. It is used instead of bookId when each row
     * fetches its subheading, commentary and note.
     */
    private Integer bookIndex;
    /**
     * Key passed with book names read from the database to utils.decrypt, before those names are
     * shown or used in preference keys.
     */
    private String decryptKey;
    private ImageView soundButton;
    private ImageView commentsButton;
    private ImageView notesButton;
    private ImageView numbersButton;
    /**
     * Created anew in each onResume and released by releaseSpeech on pause, stop, back and
     * destroy, so it can be null between those callbacks.
     */
    private TextToSpeech tts;
    /**
     * Adapter bound to the loader cursor. Its current cursor is also what speakChapter walks when
     * the whole chapter is read aloud.
     */
    private VerseCursorAdapter versesAdapter;
    private ListView versesList;
    private BibleDatabase bibleDb;
    /**
     * Same object as this, held so anonymous listeners can reach LoaderManager.getInstance without
     * qualifying the outer class.
     */
    private AppCompatActivity loaderOwner;
    private TextView titleView;
    /**
     * Value of the "Daily" extra. A value of 1 saves the reading position and highlights
     * verseNumber. Any non-zero value makes navigation finish this screen before opening the next.
     */
    private Integer isDaily;
    private SharedPreferences prefs;
    private LinearLayout topMenu;
    private LinearLayout adContainer;
    /**
     * Same object as this, assigned first thing in onCreate. Nearly every helper call and listener
     * below receives it.
     */
    private Context context;
    /**
     * Set true once the engine reports SUCCESS in onInit. Both speech methods ignore requests
     * until then.
     */
    private boolean ttsReady;
    /**
     * Full-screen white overlay with a spinner, added over the content in onCreate and hidden when
     * onLoadFinished delivers a cursor.
     */
    private RelativeLayout loadingLayout;
    /**
     * True while the search action view is expanded or a query is being typed. Speech is refused
     * then because the adapter holds a filtered cursor.
     */
    private boolean searchActive;
    private String ttsLanguage;
    private String ttsVoices;
    /**
     * Speech rate, read in onResume together with the pitch field below. A stored 0 maps to 1.1;
     * other values are divided by ten.
     */
    private double speechRate;
    /**
     * Counts counted ad failures, starting from 1. Each SDK loader checks it first, and once it
     * passes 6 the web banner replaces the SDK ads.
     */
    private int adStep = 1;

    /**
     * Release active TTS engine and listener.
     */
    private void releaseSpeech() {
        // stop() empties the queue before shutdown() frees the engine. Nulling the field lets
        // speakVerse and navigateChapter see that no engine is live.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        // The listener is dropped together with the engine because onResume always creates a new
        // engine and listener pair.
        if (speechListener != null) {
            speechListener = null;
        }
    }

    private double speechPitch;
    /**
     * Display flags read in onCreate, each with a default of true. The toggle methods write the
     * opposite value and recreate the activity, so these fields never change while an instance
     * lives.
     */
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    /**
     * Highest book id, read from the "bookTotal" preference with a default of 0. Next-navigation
     * stops past it, and the next arrow grays on its last chapter.
     */
    private int bookTotal;
    /**
     * User font size in sp, where 0 keeps the layout defaults. With 18, the verse number gets 20,
     * the header title 31, a subheading 21, and commentary and notes 14; with 0 the header alone
     * gets 34.
     */
    private int fontSize;
    /**
     * Ad objects and views kept in fields so onDestroy can destroy them, and so onPause and
     * onResume can pause and resume the banner and web view.
     */
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout nativeBannerContainer;
    private WebView bannerWebView;
    private AdView adView;
    private UnifiedNativeAdView admobNativeAdView;
    private LinearLayout nativeAdView;
    private MediaView mediaView;
    /**
     * Dialog helpers created as field initializers with this activity. They are only shown from
     * listeners set up after onCreate has filled the values passed to them.
     */
    private final FontSettingsDialog fontDialog = new FontSettingsDialog(this);
    private final ChapterPickerDialog chapterDialog = new ChapterPickerDialog(this);
    private final NoteDialog noteDialog = new NoteDialog(this);
    /**
     * Last mark sheet shown, kept so applyHighlightColor can dismiss it after handling a click
     * inside it.
     */
    private BottomSheetDialog bottomSheet;
    private SpeechProgressListener speechListener;

    /**
     * Colors resolved once in onCreate and reused by the row binder and the mark handlers.
     * colorWhite also serves as the "no mark" value when a row's background is read back.
     */
    private int colorYellow;
    private int colorMark;
    private int colorWhite;
    private int colorPrimary;
    private int colorBlack;

    /**
     * Background id from utils.getBackgroundId, forwarded as the "imgBg" extra when a verse is
     * shared as an image.
     */
    private int imageBackground;

    /**
     * Shared singleton helpers. analytics logs screens and events; utils supplies preferences,
     * messages, share texts, network and app checks, animations and ad settings.
     */
    private final AnalyticsLogger analytics = AnalyticsLogger.INSTANCE;
    private final AppPreferences utils = AppPreferences.INSTANCE;

    /**
     * Cursor columns and the row view ids they bind to, pair by pair: _id to ver_id, numero to
     * ver_numero, texto to ver_texto, mark to ver_mark, bis to ver_bis. getView later reads these
     * TextViews back to get each verse's data.
     */
    private final String[] cursorColumns = new String[]{"_id", "numero", "texto", "mark", "bis"};
    private final int[] columnViewIds = new int[]{R.id.ver_id, R.id.ver_numero, R.id.ver_texto, R.id.ver_mark, R.id.ver_bis};

    /**
     * Build an AdSize matching the current window width (used by Admob banner).
     */
    private AdSize buildAdSize() {
        // getMetrics on the default display gives the window size in physical pixels together with
        // the density factor.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float screenWidth = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Width in density-independent pixels. For example, a 1080 px screen at density 2.75 gives
        // (int) 392.7 = 392 dp, and the adaptive API then picks the banner height for the current
        // orientation.
        int adWidth = (int) ((screenWidth) / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Load the Facebook native banner; after six failed attempts the iframe banner is used instead.
     */
    private void loadFacebookBanner() {
        // Start of the fallback chain. Each counted failure advances adStep and passes to
        // loadAdmobNative, which can fall to loadAdmobBanner, which comes back here. With both
        // SDKs unavailable, adStep goes 2, 3 up to 7, and this method then opens loadIframeBanner.
        if (adStep > 6) {
            loadIframeBanner();
        } else {
            // Requires the app checked by isFacebookInstalled, the application-level switch, and
            // an ad container. Otherwise the else branch counts a failure and moves on.
            if (utils.isFacebookInstalled(this) && BibleApplication.facebookEnabled && adContainer != null) {
                nativeBannerAd = new NativeBannerAd(context.getApplicationContext(), getString(R.string.fb_native));
                NativeAdListener listener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // The ad is only bound while the field is non-null. The else branch logs
                        // the problem and tries AdMob native without counting a step.
                        if (nativeBannerAd != null) {
                            // Detaches views from any earlier registration before the new layout
                            // is registered at the end of this block.
                            nativeBannerAd.unregisterView();

                            nativeBannerContainer = findViewById(R.id.native_banner_ad_container);
                            nativeBannerContainer.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(ShallGeneration.this);
                            // Inflated with attachToRoot false and added by hand below, so it can
                            // be null-checked first.
                            nativeAdView = (LinearLayout) inflater.inflate(R.layout.brethren_struck, nativeBannerContainer, false);
                            if (nativeAdView != null && nativeBannerContainer != null) {
                                nativeBannerContainer.addView(nativeAdView);

                                com.facebook.ads.MediaView adIcon = nativeAdView.findViewById(R.id.native_ad_icon);
                                TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);

                                TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
                                Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);

                                nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());

                                nativeAdBody.setText(nativeBannerAd.getAdBodyText());
                                nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());

                                // The ad choices container is cleared before the AdOptionsView
                                // goes in at index 0, so repeated loads do not stack icons.
                                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                AdOptionsView adOptionsView = new AdOptionsView(ShallGeneration.this, nativeBannerAd, nativeBannerContainer);
                                adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                // Only these four views respond to ad clicks;
                                // registerViewForInteraction ties them and the icon view to the
                                // loaded ad.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(adIcon);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);

                                nativeBannerAd.registerViewForInteraction(nativeAdView, adIcon, clickableViews);
                            }
                        } else {
                            analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(nativeAdView);

                            loadAdmobNative();
                        }

                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Logs the SDK message and removes any partly built view. It then counts
                        // the failure before trying AdMob native.
                        analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(nativeAdView);

                        advanceAdStep();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                };

                // Loading is asynchronous. The listener above decides the next step when a result
                // or an error arrives.
                nativeBannerAd.loadAd(
                        nativeBannerAd.buildLoadAdConfig().withAdListener(listener).build());
            } else {
                // Counted as a failure, so the chain moves on and eventually reaches the web
                // banner.
                advanceAdStep();
                loadAdmobNative();
            }
        }
    }

    /**
     * Shows a web page in the iframe_banner WebView when a network is available. It ends the chain
     * because it never calls another loader, and onCreate also calls it directly for ad type 3.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadIframeBanner() {
        if (utils.isNetworkAvailable(this)) {
            bannerWebView = findViewById(R.id.iframe_banner);
            if (bannerWebView != null) {
                bannerWebView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bannerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    bannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }


                WebSettings bwSettings = bannerWebView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // setAcceptThirdPartyCookies exists per WebView from Lollipop on, so it is
                    // only called on those releases.
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptThirdPartyCookies(bannerWebView, true);
                }
                // Scripts, automatic window opening, DOM storage and multiple-window support are
                // switched on together for the banner page.
                bwSettings.setJavaScriptEnabled(true);
                bwSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                bwSettings.setLoadWithOverviewMode(true);
                bwSettings.setPluginState(WebSettings.PluginState.ON);
                bwSettings.setAppCacheEnabled(true);
                bwSettings.setDomStorageEnabled(true);
                bwSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                bwSettings.setSupportMultipleWindows(true);
                bannerWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // http, https and market links are handed to utils.openUrl, and true keeps
                        // the WebView from loading them. A null URL or any other scheme returns
                        // false and loads inside the banner.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            utils.openUrl(context, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // URL made of the server_url resource, the fixed "a/" segment, the package name
                // and ".banner.html". For example, package p.q gives
                // <server_url>a/p.q.banner.html.
                String bannerPath = getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html";
                bannerWebView.loadUrl(bannerPath);
            }
        }
    }

    /**
     * Second link of the chain. With AdMob enabled, it uses the unified native format only when
     * utils.getNativeAdMode returns 1; otherwise it goes straight to the banner without counting.
     * With AdMob disabled, it counts a step and returns to the Facebook loader.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if (adStep > 6) {
            loadIframeBanner();
        } else {
            if (BibleApplication.admobEnabled && adContainer != null) {

                if (utils.getNativeAdMode(context) != 1) {
                    loadAdmobBanner();
                } else {
                    AdLoader adLoader = new AdLoader.Builder(context.getApplicationContext(), getString(R.string.admob_native))
                            .forUnifiedNativeAd(
                                    new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

                                        @Override
                                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                            // Inflated without a parent and added to adContainer
                                            // only after populateNativeAd has bound it, so the
                                            // view is complete when it appears.
                                            admobNativeAdView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.thereof_believe, null);
                                            populateNativeAd(unifiedNativeAd, admobNativeAdView);
                                            adContainer.addView(admobNativeAdView);
                                        }
                                    }).withAdListener(new AdListener() {

                                @Override
                                public void onAdClicked() {
                                    analytics.logEvent(context, "Admob", "Native", "Click");
                                }

                                @Override
                                public void onAdClosed() {
                                    analytics.logEvent(context, "Admob", "Native", "Closed");
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError errorCode) {
                                    adContainer.removeView(admobNativeAdView);
                                    analytics.logEvent(context, "Admob", "Native", "Error: " + errorCode.toString());

                                    advanceAdStep();
                                    loadAdmobBanner();
                                }


                            })
                            .withNativeAdOptions(new NativeAdOptions.Builder().setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT).build())
                            .build();

                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    // A location is attached to the request only when
                    // BibleApplication.lastLocation is known. The banner loader does the same.
                    if (BibleApplication.lastLocation != null) {
                        adRequestBuilder.setLocation(BibleApplication.lastLocation);
                    }
                    adLoader.loadAd(adRequestBuilder.build());
                }
            } else {
                advanceAdStep();
                loadFacebookBanner();
            }
        }
    }

    /**
     * Only place adStep changes. Some hand-offs skip it: the banner loader's disabled branch and
     * the native loader's non-native mode pass control on without counting.
     */
    private void advanceAdStep() {
        adStep++;
    }

    /**
     * Binds a loaded unified native ad into the inflated template. It registers each asset view
     * with the ad view and fills them. It hides a missing body or call-to-action with INVISIBLE so
     * the layout keeps its size, then calls setNativeAd last, once every view is filled.
     */
    private void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Kept in a field so onDestroy can clear its children.
        mediaView = adView.findViewById(R.id.admobnativead_media);
        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        // Without an icon asset, the first image is shown in the icon slot. With neither, the icon
        // view keeps whatever the layout gives it.
        if (nativeAd.getIcon() == null) {
            List<NativeAd.Image> imgs = nativeAd.getImages();
            if (imgs.size() > 0) {
                ((ImageView) adView.getIconView()).setImageDrawable(imgs.get(0).getDrawable());
            }
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }


        adView.setNativeAd(nativeAd);
    }

    /**
     * Third link of the chain: an adaptive banner sized by buildAdSize. On a load failure it
     * removes the view, counts a step and returns to the Facebook loader. If AdMob is off, it
     * returns there without counting.
     */
    private void loadAdmobBanner() {
        if (adStep > 6) {
            loadIframeBanner();
        } else {
            if (BibleApplication.admobEnabled && adContainer != null) {

                adView = new AdView(context.getApplicationContext());
                adView.setAdSize(buildAdSize());
                adView.setAdUnitId(getString(R.string.admob_banner));
                adContainer.setGravity(Gravity.CENTER);

                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                if (BibleApplication.lastLocation != null) {
                    adRequestBuilder.setLocation(BibleApplication.lastLocation);
                }

                // The view is in the centered container before the request is sent, so loaded
                // content appears in place.
                adContainer.addView(adView);
                adView.loadAd(adRequestBuilder.build());
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(context, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        adContainer.removeView(adView);
                        analytics.logEvent(context, "Admob", "Banner", "Error: " + errorCode.toString());

                        advanceAdStep();
                        loadFacebookBanner();
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLoaded() {
                    }
                });

            } else {
                loadFacebookBanner();
            }
        }
    }

    /**
     * The action bar's up arrow behaves like the back key, including its transition and the speech
     * release.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Writes the inverse of showComments under "showComments" and recreates the activity, so
     * onCreate reads the new value; for example, true writes false. The color filter set here only
     * lasts until the new instance sets its own.
     */
    public void toggleComments() {
        boolean showCommentsNew = false;
        if (showComments) {
            commentsButton.setColorFilter(getResources().getColor(R.color.colorBlack));
        } else {
            showCommentsNew = true;
        }

        prefs.edit().putBoolean("showComments", showCommentsNew).apply();
        recreate();
    }

    // =============================================================
    // MARK OPTIONS DIALOG
    // =============================================================

    /**
     * Persist selection data and show the color selector bottom sheet for a verse.
     */
    public void showMarkSheet (String vid, int vposition, int vbackgroundColor, String vnumero, String vtext) {
        // These five keys hand the verse over to applyHighlightColor, which runs later from a
        // click inside the sheet. It reads them back with the defaults "1", "1", "", 0 and
        // colorWhite.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", vid);
        editor.putInt("ver_position_color", vposition);
        editor.putInt("ver_prior_color", vbackgroundColor);
        editor.putString("ver_number", vnumero);
        editor.putString("ver_text",vtext);
        editor.apply();

        // Lollipop and later get one sheet layout and older releases the other. Both must contain
        // the view ids that applyHighlightColor switches on.
        int layoutId = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                ? R.layout.sacrificed_johanan : R.layout.offering_assyrian;
        View markMenu = getLayoutInflater().inflate(layoutId, null);
        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setContentView(markMenu);
        bottomSheet.show();
    }

    /**
     * Show/hide verse numbers and refresh the view.
     */
    public void toggleNumbers() {
        // Same pattern as toggleComments, for the "showNumbers" key. Hidden numbers use INVISIBLE
        // in getView, so the row text keeps its position.
        boolean showNumbersNew = false;
        if (showNumbers) {
            numbersButton.setColorFilter(getResources().getColor(R.color.colorBlack));
        } else {
            showNumbersNew = true;
        }

        prefs.edit().putBoolean("showNumbers", showNumbersNew).apply();
        recreate();
    }

    /**
     * Same pattern for "showNotes". When the stored value is false, getView hides the note view of
     * every row.
     */
    public void toggleNotes() {
        boolean showNotesNew = false;
        if (showNotes) {
            notesButton.setColorFilter(getResources().getColor(R.color.colorBlack));
        } else {
            showNotesNew = true;
        }

        prefs.edit().putBoolean("showNotes", showNotesNew).apply();
        recreate();
    }

    // =============================================================
    // TTS (TEXT TO SPEECH)
    // =============================================================
    @SuppressWarnings("unchecked")
    public void speakChapter(Cursor cur) {
        if (analytics != null) {
            analytics.logEvent(context, "Chapter", "TTS", bookName + ' ' + chapterNumber);
        }

        // The low-volume warning is only a message and does not stop playback.
        if (utils.isVolumeLow(context)) {
            utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }

        // Speech is refused until the engine has initialized, and while a search is active, since
        // the cursor then holds only matching verses.
        if (ttsReady && !searchActive) {
            HashMap<String, String> utterHashMap = new HashMap<>();
            utterHashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");

            // A press while speaking stops the whole queue and restores the idle button color, so
            // the sound control acts as a toggle.
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                Integer textColumn;
                String verseText;
                soundButton.setColorFilter(getResources().getColor(R.color.colorBlack));
                // The queue gets the "book chapter" heading and a 1000 ms pause, then each verse
                // followed by an 800 ms pause. Only the verse utterances carry the "id" utterance
                // id in their params.
                tts.speak(bookName + ' ' + chapterNumber, TextToSpeech.QUEUE_ADD, null);
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);

                // A missing or closed cursor returns after the heading and its pause are already
                // queued.
                if (cur == null || cur.isClosed()) return;

                // Walks the cursor from its first row, so a 30-verse chapter queues 30 texts and
                // 30 pauses. An empty cursor queues nothing beyond the heading.
                if (cur.moveToFirst()) {
                    do {
                        textColumn = cur.getColumnIndex("texto");
                        verseText = cur.getString(textColumn);
                        tts.speak(verseText, TextToSpeech.QUEUE_ADD, utterHashMap);
                        tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);
                    } while (cur.moveToNext());
                }

            }
        }
    }

    /**
     * Runs for the first load and every restart. It hides the loading overlay and hands the new
     * cursor to the adapter; swapCursor does not close the previous cursor, which the loader owns.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c) {
        loadingLayout.setVisibility(View.INVISIBLE);
        versesAdapter.swapCursor(c);
    }

    /**
     * Speak the passed verse after announcing its reference.
     */
    public void speakVerse(String text, String number) {
        if (utils.isVolumeLow(context)) {
            utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }

        // Same gating and stop-toggle as speakChapter, but the spoken heading adds the verse
        // number. For example, chapter 3 and verse 16 give "<book> 3 16" before the text.
        if (ttsReady && !searchActive) {
            HashMap<String, String> utterHashMap = new HashMap<>();
            utterHashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");

            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else if (tts != null) {
                tts.speak(bookName + ' ' + chapterNumber + ' ' + number, TextToSpeech.QUEUE_ADD, null);
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                tts.speak(text, TextToSpeech.QUEUE_ADD, utterHashMap);
                soundButton.setColorFilter(getResources().getColor(R.color.colorBlack));
            }
        }
    }

    /**
     * Receives utterance progress from the engine. Only completion acts, returning the sound
     * button to its idle color.
     */
    public class SpeechProgressListener extends UtteranceProgressListener {

        @Override
        public void onDone(String s) {
            // Posted to the UI thread because the engine reports progress off the main thread, and
            // views may only be changed on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
            });
        }

        @Override
        public void onError(String s) {
        }

        @Override
        public void onStart(String s) {

        }
    }

    /**
     * Navigate to the next or previous chapter according to direction code.
     */
    public void navigateChapter(String direction) {
        Intent intent;
        String bookNextName;
        int bookNext;
        int exitAnim;
        int enterAnim;

        // Any direction other than "prev" or "next" returns before a transition is applied.
        switch (direction) {
            case "prev":
                // Speech is stopped before the next screen opens.
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                exitAnim = R.anim.slide_out_right;
                enterAnim = R.anim.slide_in_left;

                // At chapter 1, the target is the last chapter of the previous book; for example,
                // chapter 1 of book 5 opens book 4 at its chapter count. On book 1, bookNext is 0
                // and the method returns without starting anything.
                if (chapterNumber == 1) {
                    bookNext = bookId - 1;
                    if (bookNext == 0) {
                        return;
                    }
                    // Book names come from the database encrypted and are decrypted before being
                    // shown or used in a preference key.
                    bookNextName = bibleDb.getBookName(bookNext);
                    bookNextName = utils.decrypt(bookNextName, decryptKey);
                    int chapterCount = bibleDb.getChapterCount(bookNext);

                    // Records the chapter about to open, as a string, under "last" + that book's
                    // name.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookNextName, String.valueOf(chapterCount));
                    editor.apply();

                    intent = new Intent(ShallGeneration.this, ShallGeneration.class);
                    intent.putExtra("Book", bookNext);
                    intent.putExtra("Chap", chapterCount);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookNextName);
                    // A daily-reading screen finishes itself before opening the next chapter.
                    // Otherwise this screen stays on the back stack under the new one.
                    if (isDaily != 0)
                        finish();
                    startActivity(intent);
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
                    editor.apply();

                    intent = new Intent(ShallGeneration.this, ShallGeneration.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapterNumber - 1);
                    intent.putExtra("ChapQuant", chapterQuant);
                    intent.putExtra("BookName", bookName);
                    if (isDaily != 0)
                        finish();
                    startActivity(intent);
                }
                break;
            case "next":
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                exitAnim = R.anim.slide_out_left;
                enterAnim = R.anim.slide_in_right;

                // At the last chapter, next opens chapter 1 of the following book with that book's
                // chapter count. Past bookTotal nothing happens.
                if (chapterNumber.equals(chapterQuant)) {
                    bookNext = bookId + 1;
                    if (bookNext > bookTotal) {
                        return;
                    }
                    bookNextName = bibleDb.getBookName(bookNext);
                    bookNextName = utils.decrypt(bookNextName, decryptKey);
                    int chapterCount = bibleDb.getChapterCount(bookNext);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookNextName, String.valueOf(1));
                    editor.apply();

                    intent = new Intent(ShallGeneration.this, ShallGeneration.class);
                    intent.putExtra("Book", bookNext);
                    intent.putExtra("Chap", 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookNextName);
                    if (isDaily != 0)
                        finish();
                    startActivity(intent);
                } else {
                    // Inside a book only the chapter moves by one, and chapterQuant is passed
                    // along unchanged.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
                    editor.apply();

                    intent = new Intent(ShallGeneration.this, ShallGeneration.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapterNumber + 1);
                    intent.putExtra("ChapQuant", chapterQuant);
                    intent.putExtra("BookName", bookName);
                    if (isDaily != 0)
                        finish();
                    startActivity(intent);
                }
                break;
            default:
                return;
        }
        // Runs after startActivity, so the new screen slides in from the matching side: prev
        // enters from the left, next from the right.
        overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Handle a click in the mark bottom sheet: highlight colors and verse actions.
     */
    public void applyHighlightColor (View view) {
        // Reads back the verse parked by showMarkSheet, onContextItemSelected or the list item
        // click. The defaults apply if nothing was stored.
        String vid = prefs.getString("ver_id_color", "1");
        String vnumero = prefs.getString("ver_number", "1");
        String vtexto = prefs.getString("ver_text", "");
        int vposition = prefs.getInt("ver_position_color", 0);
        int vbackgroundColor = prefs.getInt("ver_prior_color", colorWhite);

        // Row view found at the stored list position. That position counts the header row, because
        // it was taken from the list itself.
        View verseToColor = utils.getViewByPosition(vposition, versesList);

        String shareText = utils.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), vnumero, vtexto);

        // Ten palette colors, each paired with one button id in the sheet layout.
        int gray = getResources().getColor(R.color.obondsAccording);
        int blue = getResources().getColor(R.color.ofilthinessMightest);
        int green = getResources().getColor(R.color.sworshipWords);
        int sky = getResources().getColor(R.color.fwastePerished);
        int marine = getResources().getColor(R.color.pfoolishlyGlorified);
        int pink = getResources().getColor(R.color.mequalityFountain);
        int yellow = getResources().getColor(R.color.kcoffinChrist);
        int orange = getResources().getColor(R.color.mcommunedGreatly);
        int violet = getResources().getColor(R.color.pcertainRighteous);
        int brown = getResources().getColor(R.color.wlifeSackcloth);

        // For a color button, toggleMark's result picks the animation direction. True fades from
        // the prior background to the color over 300 ms and shows a confirmation; false fades from
        // the color back to the prior background. The other buttons bookmark, open notes, share as
        // image, copy or share.
        switch (view.getId()) {
            case R.id.gray:
                if (bibleDb.toggleMark(vid, gray)) {
                    utils.animateBackground(context, verseToColor, vbackgroundColor, gray, 300, isDaily);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseToColor, gray, vbackgroundColor, 300, isDaily);
                }
                break;
            case R.id.blue:
                if (bibleDb.toggleMark(vid, blue)) {
                    utils.animateBackground(context, verseToColor, vbackgroundColor, blue, 300, isDaily);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseToColor, blue, vbackgroundColor, 300, isDaily);
                }
                break;
            case R.id.green:
                if (bibleDb.toggleMark(vid, green)) {
                    utils.animateBackground(context, verseToColor, vbackgroundColor, green, 300, isDaily);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseToColor, green, vbackgroundColor, 300, isDaily);
                }
                break;
            case R.id.skyblue:
                if (bibleDb.toggleMark(vid, sky)) {
                    utils.animateBackground(context, verseToColor, vbackgroundColor, sky, 300, isDaily);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseToColor, sky, vbackgroundColor, 300, isDaily);
                }
                break;
            case R.id.marineblue:
                if (bibleDb.toggleMark(vid, marine)) {
                    utils.animateBackground(context, verseToColor, vbackgroundColor, marine, 300, isDaily);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseToColor, marine, vbackgroundColor, 300, isDaily);
                }
                break;
            case R.id.pink:
                if (bibleDb.toggleMark(vid, pink)) {
                    utils.animateBackground(context, verseToColor, vbackgroundColor, pink, 300, isDaily);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseToColor, pink, vbackgroundColor, 300, isDaily);
                }
                break;
            case R.id.yellow:
                if (bibleDb.toggleMark(vid, yellow)) {
                    utils.animateBackground(context, verseToColor, vbackgroundColor, yellow, 300, isDaily);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseToColor, yellow, vbackgroundColor, 300, isDaily);
                }
                break;
            case R.id.orange:
                if (bibleDb.toggleMark(vid, orange)) {
                    utils.animateBackground(context, verseToColor, vbackgroundColor, orange, 300, isDaily);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseToColor, orange, vbackgroundColor, 300, isDaily);
                }
                break;
            case R.id.violet:
                if (bibleDb.toggleMark(vid, violet)) {
                    utils.animateBackground(context, verseToColor, vbackgroundColor, violet, 300, isDaily);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseToColor, violet, vbackgroundColor, 300, isDaily);
                }
                break;
            case R.id.brown:
                if (bibleDb.toggleMark(vid, brown)) {
                    utils.animateBackground(context, verseToColor, vbackgroundColor, brown, 300, isDaily);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseToColor, brown, vbackgroundColor, 300, isDaily);
                }
                break;
            case R.id.btn_favorites:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
                }
                // The bookmark is a toggle; its return value chooses between the added and removed
                // messages.
                if (bibleDb.toggleBookmark(vid)) {
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                break;
            case R.id.btn_note:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
                }
                // The stored verse id is parsed as an int; it comes from the numeric _id column.
                noteDialog.show(Integer.parseInt(vid));
                break;
            case R.id.btn_img:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share as img");
                }
                Intent shareImgIntent = new Intent(context, VerseImageActivity.class);
                shareImgIntent.putExtra("ChapQuant", chapterQuant);
                shareImgIntent.putExtra("v_text", vtexto);
                shareImgIntent.putExtra("b_name", bookName);
                // The verse number is sent as an int, so the stored number must be digits only or
                // parseInt throws.
                shareImgIntent.putExtra("v_number", Integer.parseInt(vnumero));
                shareImgIntent.putExtra("c_number", chapterNumber);
                shareImgIntent.putExtra("b_id", bookId);
                shareImgIntent.putExtra("imgBg", imageBackground);
                shareImgIntent.putExtra("ref", "Verses");
                shareImgIntent.putExtra("from", "verse");
                // An action string built from the current time makes this intent differ from
                // earlier share-image intents.
                shareImgIntent.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(shareImgIntent);
                break;
            case R.id.btn_copy:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Copies only the raw verse text here, while the context-menu copy puts the
                    // formatted share text on the clipboard.
                    clipboard.setText(vtexto);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                break;
            case R.id.btn_share:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share");
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share));
                startActivity(shareIntent);
                break;
        }
        // After any button, the loader restarts so rows rebind with the new mark or bookmark
        // state, and then the sheet is closed.
        view.setSelected(true);
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
        if (bottomSheet != null)
            bottomSheet.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The transition is set before super.onBackPressed finishes the screen, and speech is
        // released so it stops on leaving.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        releaseSpeech();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // Handles the menu built by onCreateContextMenu for a long-pressed list row.
        // info.targetView is that row's layout, and the id, number, text and mark are read from
        // its TextViews.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        Intent intent;
        RelativeLayout rl = (RelativeLayout) info.targetView;
        final TextView tvid = rl.findViewById(R.id.ver_id);
        final TextView tvnumero = rl.findViewById(R.id.ver_numero);
        final TextView tvtexto = rl.findViewById(R.id.ver_texto);
        final TextView tvmark = rl.findViewById(R.id.ver_mark);

        String markid = String.valueOf(tvmark.getText());
        final String vid = String.valueOf(tvid.getText());
        String vnumero = String.valueOf(tvnumero.getText());
        String vtexto = String.valueOf(tvtexto.getText());

        // Three share-text variants are built up front in the "FB", "Other" and "WA" formats, one
        // per sharing path below.
        String facebookText = utils.buildShareText(context, "FB", bookName, String.valueOf(chapterNumber), vnumero, vtexto);
        String shareText = utils.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), vnumero, vtexto);
        String whatsAppText = utils.buildShareText(context, "WA", bookName, String.valueOf(chapterNumber), vnumero, vtexto);

        switch (item.getItemId()) {
            case R.id.copy:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(shareText);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case R.id.note:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Notes");
                }
                noteDialog.show(Integer.parseInt(vid));
                return true;
            case R.id.fav:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Favorites");
                }
                if (bibleDb.toggleBookmark(vid)) {
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            case R.id.listen:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Listen");
                }
                String cleanText = tvtexto.getText().toString();
                String chapNumber = tvnumero.getText().toString();
                speakVerse(cleanText, chapNumber);
                return true;
            case R.id.mark:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Mark");
                }
                // The row's current background is its mark color. Reading it as a ColorDrawable
                // works because getView always sets the background with setBackgroundColor.
                int colorGrab = ((ColorDrawable) rl.getBackground()).getColor();
                // An unmarked row ("0") parks its data and opens the color sheet. A marked row is
                // cleared at once by toggleMark with 0 and faded from its color to white.
                if (markid.equals("0")) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ver_id_color", vid);
                    editor.putInt("ver_position_color", position);
                    editor.putInt("ver_prior_color", colorGrab);
                    editor.putString("ver_number", vnumero);
                    editor.putString("ver_text", vtexto);
                    editor.apply();

                    @SuppressLint("InflateParams") View markMenu = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? getLayoutInflater().inflate(R.layout.sacrificed_johanan, null)
                            : getLayoutInflater().inflate(R.layout.offering_assyrian, null));

                    bottomSheet = new BottomSheetDialog(this);
                    bottomSheet.setContentView(markMenu);
                    bottomSheet.show();

                } else {
                    bibleDb.toggleMark(vid, 0);
                    utils.animateBackground(context, rl, colorGrab, colorWhite, 300, 0);
                    utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            case R.id.share_as_img:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share with img");
                }
                intent = new Intent(context, VerseImageActivity.class);
                intent.putExtra("ChapQuant", chapterQuant);
                intent.putExtra("v_text", vtexto);
                intent.putExtra("b_name", bookName);
                intent.putExtra("v_number", Integer.parseInt(vnumero));
                intent.putExtra("c_number", chapterNumber);
                intent.putExtra("b_id", bookId);
                intent.putExtra("imgBg", imageBackground);
                intent.putExtra("ref", "Verses");
                intent.putExtra("from", "verse");
                intent.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(intent);
                return true;
            case R.id.face:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Facebook");
                }
                // The share dialog quotes the verse and links to the app's store listing, with
                // referral parameters built from the package name.
                ShareLinkContent.Builder shareDialog = new ShareLinkContent.Builder();
                shareDialog.setQuote(facebookText);
                shareDialog.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()));
                ShareLinkContent linkContent = shareDialog.build();
                ShareDialog facebookDialog = new ShareDialog(this);
                facebookDialog.show(linkContent);
                return true;
            case R.id.whats:
                // The intent goes straight to the messaging package only when
                // utils.isWhatsAppInstalled reports it. A missing activity is caught and ignored.
                if (utils.isWhatsAppInstalled(context)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                        }
                        Intent sendIntentWhats = new Intent();
                        sendIntentWhats.setAction(Intent.ACTION_SEND);
                        sendIntentWhats.setPackage("com.whatsapp");
                        sendIntentWhats.putExtra(Intent.EXTRA_TEXT, whatsAppText);
                        sendIntentWhats.setType("text/plain");
                        startActivity(sendIntentWhats);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            case R.id.share:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share");
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share));
                startActivity(shareIntent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the whole screen. Context, prefs and display flags are set before the ad chain and
     * the row binder use them, and the list, loader and database are set up only when intent
     * extras exist. The loader starts before bibleDb is opened; its rows arrive through
     * onCreateLoader and onLoadFinished.
     */
    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hundred_twenty);
        context = this;
        loaderOwner = this;
        ActionBar actionbar = getSupportActionBar();

        this.utils.setupWindow(context, getWindow());

        topMenu = findViewById(R.id.menuTop);

        adContainer = findViewById(R.id.adLayout);

        this.utils.setupActivity(this);
        imageBackground = utils.getBackgroundId(context);

        // Replaces the default title with a custom view. Its toolbar_title later shows "book
        // chapter" and opens the chapter picker when tapped.
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);

            @SuppressLint("InflateParams") View view = LayoutInflater.from(this).inflate(R.layout.thing_gentiles, null);
            titleView = view.findViewById(R.id.toolbar_title);
            actionbar.setCustomView(view);
            actionbar.setDisplayShowCustomEnabled(true);
        }

        prefs = utils.getPreferences(context);
        decryptKey = utils.getDecryptKey(context);
        // Preference defaults: fontSize 0 keeps layout sizes, bookTotal is 0, and comments, notes
        // and numbers are shown.
        fontSize = prefs.getInt("fontSize", 0);
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        boolean noBanner = prefs.getBoolean("noBanner", false);
        int modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        int shorcutInstalled = prefs.getInt("ShorcutInstalled", 0);

        // openCount rises on every chapter opening. From the second opening on,
        // utils.createShortcut runs when the stored shortcut version differs from
        // utils.getShortcutVersion and shortcuts are supported.
        if (++BibleApplication.openCount >= 2) {
            if (shorcutInstalled != utils.getShortcutVersion(context)) {
                if (utils.isShortcutSupported(context)) {
                    utils.createShortcut(context, analytics);
                }
            }
        }

        if (analytics != null) {
            analytics.logScreen(this, "Verses");
        }

        // The footer holds the ads, and the content parent is padded to leave room for it.
        final LinearLayout bottomAd = findViewById(R.id.footer);
        final LinearLayout parent = findViewById(R.id.contenido);

        // Ads load only with a network and without the noBanner or isPurchased flags. Type 0
        // empties and hides the footer but still starts the Facebook link. Type 1 starts with
        // Facebook, 2 with AdMob native, and 3 with the web banner; other values load nothing.
        if (utils.isNetworkAvailable(context) && !noBanner && !isPurchased) {
            int adType = utils.getAdsType(ShallGeneration.this);
            switch (adType) {
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        bottomAd.setVisibility(View.GONE);
                        parent.setPadding(0, 0, 0, 0);
                    }
                    loadFacebookBanner();
                    break;
                case 1:
                    loadFacebookBanner();
                    break;
                case 2:
                    loadAdmobNative();
                    break;
                case 3:
                    loadIframeBanner();
                    break;
            }
        }

        // Removing the footer and its padding lets the verse list use the full height.
        if (noBanner || isPurchased) {
            bottomAd.setVisibility(View.GONE);
            parent.setPadding(0, 0, 0, 0);
        }

        colorWhite = getResources().getColor(R.color.colorWhite);
        colorBlack = getResources().getColor(R.color.colorBlack);
        colorMark = getResources().getColor(R.color.colorMark);

        colorPrimary = getResources().getColor(R.color.colorPrimary);
        colorYellow = getResources().getColor(R.color.colorYellow);

        // Applies the stored night mode, which defaults to MODE_NIGHT_NO.
        AppCompatDelegate.setDefaultNightMode(modType);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // Missing int extras read as 0: no "Ver" means no scroll target, and no "Daily" means
            // a normal opening.
            bookId = extra.getInt("Book");
            chapterNumber = extra.getInt("Chap");
            verseNumber = extra.getInt("Ver");
            chapterQuant = extra.getInt("ChapQuant");
            bookName = extra.getString("BookName");
            isDaily = extra.getInt("Daily");
            // A daily opening stores this chapter under "last" + book name and the book under
            // "lastBook".
            if (isDaily == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNumber));
                editor.putInt("lastBook", bookId);
                editor.apply();
                // dismiss any daily reminder notification when opened from it
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(3010);
            }

            versesList = findViewById(android.R.id.list);
            versesList.setTextFilterEnabled(true);

            loadingLayout = new RelativeLayout(this);
            loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

            ProgressBar progressBar = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleLarge);

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            progressBar.setLayoutParams(lp);
            progressBar.setIndeterminate(true);
            // The spinner serves as the list's empty view and is also placed in the overlay, which
            // covers the content until onLoadFinished hides it.
            versesList.setEmptyView(progressBar);

            // The spinner box is 100 by 100 pixels, centered in the overlay.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(100, 100);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingLayout.addView(progressBar, rlp);

            ViewGroup vg = findViewById(android.R.id.content);
            vg.addView(loadingLayout);

            // Id 112 is the one every restartLoader call in this class uses; a different id there
            // would start a separate loader instead of refreshing this one.
            LoaderManager.getInstance(this).initLoader(112, null, this);

            bibleDb = new BibleDatabase(this);
            bibleDb.openDatabase();

            titleView.setText(bookName + ' ' + chapterNumber);

            bookIndex = bibleDb.getBookNumberById(bookId);

            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.VERTICAL);
            TextView tv = new TextView(this);
            tv.setText(bookName + ' ' + chapterNumber);
            // Header title size is fontSize + 13 when a size is set, or 34 otherwise; for example,
            // 20 gives 33.
            tv.setTextSize(fontSize > 0 ? fontSize + 13 : 34);
            tv.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv.setPadding(this.utils.dpToPx(context, 15), this.utils.dpToPx(context, 15), 0, this.utils.dpToPx(context, 15));
            tv.setGravity(Gravity.START);

            // A fresh LinearLayout has no layout params yet, so the else branch builds the
            // AbsListView.LayoutParams a list header needs.
            AbsListView.LayoutParams param = (AbsListView.LayoutParams) header.getLayoutParams();
            if (param != null) {
                param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            header.setPadding(0, this.utils.dpToPx(context, 10), 0, 0);
            header.setLayoutParams(param);

            header.addView(tv);
            // Passing false keeps the header out of item selection, but it still takes list
            // position 0, so verse rows start at position 1.
            versesList.addHeaderView(header, null, false);

            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    chapterDialog.show(bookId, chapterQuant, bookName);
                }
            });

            // Row binder. The base class fills the five mapped TextViews from the cursor, then
            // this override reads them back to fetch the subheading, commentary and note, apply
            // mark colors and fonts, and wire the row's controls. Rows are recycled, so each
            // branch sets visibility, colors and typeface explicitly.
            versesAdapter = new VerseCursorAdapter(this, R.layout.creepeth_forever, null, cursorColumns,
                    columnViewIds, 0) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    String verseNumberText;
                    int verseNumberInt;
                    final int verseId;
                    final TextView textView = view.findViewById(R.id.ver_id);
                    final TextView tvtexto = view.findViewById(R.id.ver_texto);
                    final TextView tvnumero = view.findViewById(R.id.ver_numero);
                    final TextView tvmark = view.findViewById(R.id.ver_mark);
                    final TextView tvbis = view.findViewById(R.id.ver_bis);
                    final TextView tvnotes = view.findViewById(R.id.ver_nota);
                    final TextView tvcommentary = view.findViewById(R.id.ver_com);
                    final TextView tvheader = view.findViewById(R.id.ver_head);
                    ImageView moreOptions = view.findViewById(R.id.ver_menu);
                    ImageView shareFb = view.findViewById(R.id.share_fb);

                    String vtexto = String.valueOf(tvtexto.getText());

                    // Stored verse text may contain HTML, which Html.fromHtml renders; the raw
                    // string is kept for the share text.
                    tvtexto.setText(Html.fromHtml(vtexto));
                    moreOptions.setColorFilter(getResources().getColor(R.color.colorPrimary));
                    shareFb.setColorFilter(getResources().getColor(R.color.colorFB));

                    String markId = String.valueOf(tvmark.getText());
                    String bisId = String.valueOf(tvbis.getText());

                    // Both numero and _id must parse as ints, or binding the row throws
                    // NumberFormatException.
                    verseNumberInt = Integer.parseInt(tvnumero.getText().toString());
                    verseId = Integer.parseInt(textView.getText().toString());

                    verseNumberText = String.valueOf(verseNumberInt);

                    // Built per row for this row's Facebook share button below.
                    String facebookText = utils.buildShareText(context, "FB", bookName, String.valueOf(chapterNumber), verseNumberText, vtexto);

                    // Subheadings, commentary and notes each depend on a string resource flag
                    // equal to "1". They are looked up by bookIndex, chapter and verse, and a null
                    // result hides the view.
                    if (getResources().getString(R.string.headers).equals("1")) {
                        String headersVersion = bibleDb.getSubheading(bookIndex, chapterNumber, verseNumberInt);
                        if (headersVersion != null) {
                            tvheader.setVisibility(View.VISIBLE);
                            tvheader.setText(headersVersion);
                            if (fontSize > 0) {
                                tvheader.setTextSize(fontSize + 3);
                            }
                        } else {
                            tvheader.setVisibility(View.GONE);
                        }
                    } else {
                        tvheader.setVisibility(View.GONE);
                    }

                    if (getResources().getString(R.string.commentaries).equals("1")) {
                        String commentText;

                        // A link movement method makes links inside the commentary HTML clickable.
                        tvcommentary.setMovementMethod(LinkMovementHelper.getInstance());

                        commentText = bibleDb.getCommentary(bookIndex, chapterNumber, verseNumberInt);

                        if (commentText != null && showComments) {
                            tvcommentary.setVisibility(View.VISIBLE);
                            tvcommentary.setText(Html.fromHtml(commentText));
                            if (fontSize > 0) {
                                tvcommentary.setTextSize(fontSize - 4);
                            }
                        } else {
                            tvcommentary.setVisibility(View.GONE);
                        }
                    } else {
                        tvcommentary.setVisibility(View.GONE);
                    }

                    String textNotaryRaw;
                    if (getResources().getString(R.string.notary).equals("1")) {
                        textNotaryRaw = bibleDb.getNote(bookIndex, chapterNumber, verseNumberInt);
                        if (textNotaryRaw != null && showNotes) {
                            tvnotes.setVisibility(View.VISIBLE);
                            // Only the text before the first "|" is shown; for example, "a
                            // note|extra" displays "a note".
                            String[] textNotarySplit = textNotaryRaw.split("\\|");
                            String textNotation = textNotarySplit[0];
                            tvnotes.setText(textNotation);
                            if (fontSize > 0) {
                                tvnotes.setTextSize(fontSize - 4);
                            }
                        } else {
                            tvnotes.setVisibility(View.GONE);
                        }
                    } else {
                        tvnotes.setVisibility(View.GONE);
                    }

                    // the verse a daily reading points to is highlighted unless it already has a mark
                    if (isDaily == 1 && verseNumberInt == verseNumber && markId.equals("0")) {
                        // The daily target verse is inverted: primary background, white text, and
                        // a yellow number and options icon.
                        view.setBackgroundColor(colorPrimary);
                        tvtexto.setTextColor(colorWhite);
                        tvnumero.setTextColor(colorYellow);
                        moreOptions.setColorFilter(colorYellow);
                        shareFb.setColorFilter(getResources().getColor(R.color.colorSoft));
                    } else {
                        // Other rows first reset to the default colors. Then the mark color
                        // replaces the white background when the row is marked.
                        view.setBackgroundColor(colorWhite);
                        tvtexto.setTextColor(colorBlack);
                        tvnumero.setTextColor(colorPrimary);
                        moreOptions.setColorFilter(colorPrimary);
                        shareFb.setColorFilter(getResources().getColor(R.color.colorFB));

                        int colornew;
                        // Mark values: "0" is unmarked and white, "1" uses colorMark, and any
                        // other value is parsed and used as the color int itself, such as a
                        // palette color passed to toggleMark.
                        int vcolor = Integer.parseInt(markId);
                        if (vcolor == 1) {
                            vcolor = colorMark;
                        }
                        colornew = vcolor;

                        view.setBackgroundColor(markId.equals("0") ? colorWhite : colornew);
                    }

                    // A bis value of "1" sets the verse in italics; any other value resets the
                    // typeface to normal on recycled rows.
                    if (bisId.equals("1")) {
                        tvtexto.setTypeface(null, Typeface.ITALIC);
                    } else {
                        tvtexto.setTypeface(null, Typeface.NORMAL);
                    }

                    if (fontSize > 0) {
                        tvnumero.setTextSize(fontSize + 2);
                        tvtexto.setTextSize(fontSize);
                    }

                    // INVISIBLE keeps the number's width, so the text column stays aligned.
                    // Because showNumbers is fixed for an instance, recycled rows never need
                    // resetting.
                    if (!showNumbers) {
                        tvnumero.setVisibility(View.INVISIBLE);
                    }

                    // verseId is final per bind, so each click opens the note dialog for the verse
                    // this row currently shows.
                    tvnotes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            noteDialog.show(verseId);
                        }
                    });

                    moreOptions.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            openContextMenu(view);
                        }
                    });

                    // Same share dialog as the context menu's Facebook item, quoting this row's
                    // prepared text.
                    shareFb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (analytics != null) {
                                analytics.logEvent(context, "Verse", "Menu", "Facebook");
                            }
                            ShareLinkContent.Builder shareDialog = new ShareLinkContent.Builder();
                            shareDialog.setQuote(facebookText);
                            shareDialog.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()));
                            ShareLinkContent linkContent = shareDialog.build();
                            ShareDialog shareFacebookDialog = new ShareDialog(ShallGeneration.this);
                            shareFacebookDialog.show(linkContent);
                        }
                    });

                    return view;
                }
            };
            versesList.setAdapter(versesAdapter);

            // Posted so the selection runs after the list is laid out. Because the header holds
            // position 0, setSelection(5) lands on the fifth verse row when verses are numbered
            // from 1 without gaps.
            if (verseNumber != 0) {
                versesList.post(new Runnable() {
                    public void run() {
                        versesList.setSelection(verseNumber);
                    }
                });
            }

            ImageView next, prev;
            ImageView home = findViewById(R.id.home);
            home.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(ShallGeneration.this, HomeActivity.class);
                    startActivity(intent);
                }
            });

            prev = findViewById(R.id.prev);
            next = findViewById(R.id.next);

            // prev grays on book 1 chapter 1, and next on the last chapter of book bookTotal,
            // which are the points where navigateChapter returns without moving.
            if ((bookId == 1) && chapterNumber.equals(1)) {
                prev.setColorFilter(getResources().getColor(R.color.colorGray));
            } else {
                prev.setColorFilter(getResources().getColor(R.color.colorPrimary));
            }

            if ((bookId == bookTotal) && chapterNumber.equals(chapterQuant)) {
                next.setColorFilter(getResources().getColor(R.color.colorGray));
            } else {
                next.setColorFilter(getResources().getColor(R.color.colorPrimary));
            }

            prev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    navigateChapter("prev");
                }
            });

            next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    navigateChapter("next");
                }
            });

            soundButton = findViewById(R.id.sound);
            soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));

            soundButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passes the adapter's current cursor; speakChapter itself refuses while a
                    // search is active.
                    Cursor c = versesAdapter.getCursor();
                    speakChapter(c);
                }
            });

            commentsButton = findViewById(R.id.comments);

            // When the commentaries resource flag is "0", the button is hidden and gets no
            // listener. The notes button follows the same rule with the notary flag.
            if(getResources().getString(R.string.commentaries).equals("0")){
                commentsButton.setVisibility(View.GONE);
            } else {
                if (showComments) {
                    commentsButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
                } else {
                    commentsButton.setColorFilter(getResources().getColor(R.color.colorBlack));
                }

                commentsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        toggleComments();
                    }
                });
            }

            notesButton = findViewById(R.id.notes);

            if(getResources().getString(R.string.notary).equals("0")){
                notesButton.setVisibility(View.GONE);
            } else {
                if (showNotes) {
                    notesButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
                } else {
                    notesButton.setColorFilter(getResources().getColor(R.color.colorBlack));
                }

                notesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        toggleNotes();
                    }
                });
            }

            numbersButton = findViewById(R.id.numbers);

            if (showNumbers) {
                numbersButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                numbersButton.setColorFilter(getResources().getColor(R.color.colorBlack));
            }

            numbersButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleNumbers();
                }
            });

            // The font button logs the click and opens the font dialog with the current position
            // and the daily flag.
            ImageView text = findViewById(R.id.text);
            text.setColorFilter(getResources().getColor(R.color.colorPrimary));

            text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Click", "Font");
                    }
                    fontDialog.show(verseNumber, bookId, chapterNumber, chapterQuant, bookName, isDaily);
                }
            });

            // Registration makes a long press on a row build onCreateContextMenu and dispatch to
            // onContextItemSelected.
            registerForContextMenu(versesList);

            // Tapping a row follows the context menu's mark logic. An unmarked row parks its data
            // and opens the color sheet; a marked row is unmarked at once and faded to white.
            versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, final View view, final int position, long id) {
                    RelativeLayout rl = view.findViewById(R.id.ver_holder);
                    final String vid = String.valueOf(((TextView) rl.findViewById(R.id.ver_id)).getText());
                    String markid = String.valueOf(((TextView) rl.findViewById(R.id.ver_mark)).getText());
                    final String vtexto = String.valueOf(((TextView) rl.findViewById(R.id.ver_texto)).getText());
                    final String vnumero = String.valueOf(((TextView) rl.findViewById(R.id.ver_numero)).getText());
                    // The tapped row's background is read as a ColorDrawable, as set by getView.
                    int colorGrab = ((ColorDrawable) view.getBackground()).getColor();

                    if (markid.equals("0")) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ver_id_color", vid);
                        editor.putInt("ver_position_color", position);
                        editor.putInt("ver_prior_color", colorGrab);
                        editor.putString("ver_number", vnumero);
                        editor.putString("ver_text", vtexto);
                        editor.apply();

                        @SuppressLint("InflateParams") View markMenu = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? getLayoutInflater().inflate(R.layout.sacrificed_johanan, null)
                                : getLayoutInflater().inflate(R.layout.offering_assyrian, null));

                        bottomSheet = new BottomSheetDialog(ShallGeneration.this);
                        bottomSheet.setContentView(markMenu);

                        bottomSheet.show();
                    } else {
                        bibleDb.toggleMark(vid, 0);
                        // Passes isDaily to the animation, where the context-menu path passes 0.
                        utils.animateBackground(context, rl, colorGrab, colorWhite, 300, isDaily);
                        utils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                    }
                    view.setSelected(true);
                    LoaderManager.getInstance(loaderOwner).restartLoader(112, null, ShallGeneration.this);
                }
            });
        }

        // Query used by the adapter's filter. Empty or one-character input returns the whole
        // chapter, and two or more characters run searchChapter; for example, "l" shows all
        // verses, while "lo" searches.
        versesAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence str) {

                if ((str == null) || (str.length() == 0)) {
                    return bibleDb.getChapterVerses(bookId, chapterNumber);
                } else if (str.length() > 1) {
                    return bibleDb.searchChapter(bookId, chapterNumber, str.toString());
                } else {
                    return bibleDb.getChapterVerses(bookId, chapterNumber);
                }
            }
        });

        // The custom title opens the chapter picker, as the header text in the list does.
        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chapterDialog.show(bookId, chapterQuant, bookName);
            }
        });

        // Swipe handling on the list: onSwipeLeft opens the next chapter and onSwipeRight the
        // previous one. onSwipeBottom shows the top menu bar and onSwipeTop hides it.
        versesList.setOnTouchListener(new SwipeGestureListener(this) {
            @Override
            public void onSwipeBottom() {
                topMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwipeLeft() {
                navigateChapter("next");
            }

            @Override
            public void onSwipeRight() {
                navigateChapter("prev");
            }

            @Override
            public void onSwipeTop() {
                topMenu.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Adjusts the inflated verse menu for the long-pressed row. Notes are hidden when the notary
     * flag is "0", and the messaging item shows only when installed. The bookmark item is renamed
     * when the verse is already bookmarked.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Integer colorGrab;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tabernacles_hearken, menu);
        MenuItem FavItem = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whatsMenuItem = menu.findItem(R.id.whats);
        MenuItem notesMenuItem = menu.findItem(R.id.note);
        RelativeLayout rl = (RelativeLayout) info.targetView;
        final TextView tvid = rl.findViewById(R.id.ver_id);
        final String vid = String.valueOf(tvid.getText());

        if(getResources().getString(R.string.notary).equals("0")) {
            notesMenuItem.setVisible(false);
        }

        if (utils.isWhatsAppInstalled(context)) {
            whatsMenuItem.setVisible(true);
        } else {
            whatsMenuItem.setVisible(false);
        }

        if (bibleDb.isBookmarked(vid)) {
            FavItem.setTitle(getResources().getText(R.string.fav_del));
        }

        // The mark title is chosen from the background: exactly colorWhite counts as unmarked. A
        // daily-highlighted row has the primary color, so it is offered for unmarking here even
        // when its mark column is "0".
        colorGrab = ((ColorDrawable) rl.getBackground()).getColor();
        if (colorGrab == colorWhite) {
            markItem.setTitle(getResources().getText(R.string.mark));
        } else {
            markItem.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    /**
     * Two menu resources are merged with group dividers. The search hint names this book and
     * chapter, query text reaches onQueryTextChange, and each display item takes its hide wording
     * when its flag is on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lord_spoke, menu);
        inflater.inflate(R.menu.benaiah_rent, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView =
                (SearchView) searchMenuItem.getActionView();

        searchView.setQueryHint(getResources().getString(R.string.search_verse) + " " + bookName + " " + chapterNumber + "...");

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }

        MenuItem comentsMenuItem = menu.findItem(R.id.comen);
        MenuItem notaMenuItem = menu.findItem(R.id.note);
        MenuItem numberMenuItem = menu.findItem(R.id.numbers);

        if (showComments) {
            comentsMenuItem.setTitle(getResources().getString(R.string.menu_hide_com));
        }

        if (showNotes) {
            notaMenuItem.setTitle(getResources().getString(R.string.menu_hide_note));
        }

        if (showNumbers) {
            numberMenuItem.setTitle(getResources().getString(R.string.hide_num));
        }

        // Expanding search disables speech and grays the sound button. Collapsing re-enables
        // speech and restarts the loader, so the full chapter replaces the filtered rows.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, ShallGeneration.this);
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Click", "Search");
                }
                searchActive = true;
                soundButton.setColorFilter(getResources().getColor(R.color.colorGray));
                return true; // Return true to expand action view
            }
        });
        return true;
    }

    /**
     * Releases speech, destroys each ad object that was created, clears the ad container and media
     * view, and closes the database opened in onCreate.
     */
    @Override
    public void onDestroy() {
        releaseSpeech();
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }

        if(admobNativeAdView != null) {
            admobNativeAdView.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }

        if (bannerWebView != null) {
            bannerWebView.destroy();
        }

        if(adContainer != null) {
            adContainer.removeAllViews();
        }

        if (mediaView != null) {
            mediaView.removeAllViews();
        }
        if (bibleDb != null) {
            bibleDb.closeDatabase();
        }
        super.onDestroy();
    }

    /**
     * Top menu actions: screens reached by intents, the font and chapter dialogs, whole-chapter
     * speech, and the three display toggles, each of which recreates the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case (R.id.init):
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Home");
                }
                intent = new Intent(ShallGeneration.this, HomeActivity.class);
                startActivity(intent);
                return true;
            case (R.id.highlighted):
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Highlighted");
                }
                intent = new Intent(ShallGeneration.this, HighlightedVersesActivity.class);
                startActivity(intent);
                return true;
            case (R.id.text_size):
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Text size");
                }

                fontDialog.show(verseNumber, bookId, chapterNumber, chapterQuant, bookName, isDaily);
                return true;
            case (R.id.favorites):
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Favorites");
                }
                intent = new Intent(ShallGeneration.this, ThroughIsrael.class);
                startActivity(intent);
                return true;
            case (R.id.comen):
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show comments");
                }
                toggleComments();
                return true;
            case (R.id.note):
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show notes");
                }
                toggleNotes();
                return true;
            case (R.id.notes):
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Notes");
                }
                intent = new Intent(ShallGeneration.this, NotesActivity.class);
                startActivity(intent);
                return true;
            case (R.id.chapters):
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Chap modal");
                }

                chapterDialog.show(bookId, chapterQuant, bookName);
                return true;
            case (R.id.listen):
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Listen");
                }

                Cursor c = versesAdapter.getCursor();
                speakChapter(c);
                return true;

            case (R.id.numbers):
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show numbers");
                }
                toggleNumbers();
                return true;
            case R.id.menu_ads:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Remove ads");
                }
                intent = new Intent(this, PhariseesAgainst.class);
                startActivity(intent);
                return true;
            case R.id.menu_settings:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Settings");
                }
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Speech ends whenever the screen is paused. The web banner is paused only when a network is
     * available, and the AdMob banner is paused whenever it exists.
     */
    @Override
    public void onPause() {
        releaseSpeech();

        if (utils.isNetworkAvailable(this)) {
            if (bannerWebView != null) {
                bannerWebView.onPause();
            }
        }

        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    /**
     * Resumes the ads, then reads the speech settings from the default SharedPreferences and
     * builds a new engine for the engine package passed as the last argument.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        if (utils.isNetworkAvailable(this)) {
            if (bannerWebView != null) {
                bannerWebView.onResume();
            }
        }

        SharedPreferences preferencesTTS = PreferenceManager.getDefaultSharedPreferences(this);
        ttsLanguage = preferencesTTS.getString("pref_audio_lang", getString(R.string.tts_lang));
        ttsVoices = preferencesTTS.getString("pref_audio_voices", null);
        speechRate = preferencesTTS.getInt("pref_audio_speed", 0);
        speechPitch = preferencesTTS.getInt("pref_audio_voice", 0);

        // Stored values are tenths: a rate of 15 becomes 1.5 and a pitch of 8 becomes 0.8. The
        // default of 0 gives 1.1 for rate and 0.8 for pitch.
        speechRate = speechRate == 0 ? 1.1 : (float) speechRate / 10f;
        speechPitch = speechPitch == 0 ? 0.8 : (float) speechPitch / 10f;

        // Built on the application context. onInit runs later, so ttsReady stays false until it
        // reports SUCCESS, and the language, pitch, voice and rate are applied there.
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                    try {
                        tts.setLanguage(new Locale(ttsLanguage));
                        tts.setPitch((float) speechPitch);
                        // stored voice format: name;locale;quality;latency;requiresNetwork;[features]
                        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) && ttsVoices != null && ttsVoices.contains(";")) {
                            // For example, "v1;en_US;400;200;false;[a,b]" gives name v1, locale
                            // en/US, quality 400, latency 200, no network requirement, and
                            // features {a, b} once the brackets are stripped. A voice name
                            // containing "male" also gets that feature added.
                            String[] vBundle = ttsVoices.split(";");
                            String[] vLocale = vBundle[1].split("_");
                            String[] vFeature = vBundle[5].substring(1, vBundle[5].length() - 1).split(",");
                            Set<String> vFeatures = new HashSet<>(Arrays.asList(vFeature));
                            if(vBundle[0].contains("male")) {
                                vFeatures.add("male");
                            } else if(vBundle[0].contains("female")) {
                                vFeatures.add("female");
                            }
                            Voice vVoices = new Voice(vBundle[0], new Locale(vLocale[0], vLocale[1]), Integer.parseInt(vBundle[2]), Integer.parseInt(vBundle[3]), Boolean.parseBoolean(vBundle[4]), vFeatures);
                            tts.setVoice(vVoices);
                        }
                        tts.setSpeechRate((float) speechRate);
                    } catch (NullPointerException ignored) {}
                }
            }
        }, "com.google.android.tts");

        // The listener is attached at once, before onInit has run, and replaces the one dropped by
        // the last releaseSpeech.
        speechListener = new SpeechProgressListener();
        tts.setOnUtteranceProgressListener(speechListener);
    }

    /**
     * Adds nothing to the base class; speech setup happens in onResume instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * releaseSpeech does nothing when tts and the listener are already null, so this call after
     * onPause has no further effect.
     */
    @Override
    protected void onStop() {
        releaseSpeech();
        super.onStop();
    }

    /**
     * Every change of the query text marks search as active and filters the adapter through the
     * FilterQueryProvider set in onCreate.
     */
    @Override
    public boolean onQueryTextChange(String str) {
        searchActive = true;
        versesAdapter.getFilter().filter(str);
        return true;
    }

    /**
     * Passes the chapter number in the selection slot and the book id in the sort-order slot, and
     * the provider behind OverchargeNaomi.versUri receives them in those positions. The id
     * argument is not read, so every id builds the same query.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CursorLoader(this, OverchargeNaomi.versUri, null, String.valueOf(chapterNumber), null, String.valueOf(bookId));
    }

    /**
     * Returning false leaves submission to the SearchView's default handling; filtering has
     * already happened on each change.
     */
    @Override
    public boolean onQueryTextSubmit(String str) {
        return false;
    }

    /**
     * Reset the loader to release cursor resources.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        versesAdapter.swapCursor(null);
    }
}
