/*
 * Shows one verse as an image card over a background, with an ad slot below it, and lets the user
 * share the card as a picture. onCreate takes the verse from intent extras, then saved state, then
 * a random row from BibleDatabase, draws it, and starts an ad chain chosen by the ads type. Each
 * ad loader passes to another one on failure, counting steps in adAttempts, and all of them fall
 * back to a web banner once the count passes six. The share buttons render the card to a bitmap,
 * save it through AppPreferences and send it through a chooser, asking for storage permission
 * first through EasyPermissions. The lifecycle methods pause, resume and release the ad views and
 * cancel the posted layout runnable.
 */
package norvizo.study.bible;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Implements PermissionCallbacks so EasyPermissions can report storage-permission results to
 * onPermissionsGranted and onPermissionsDenied, using the request codes 12 to 15 that afterClick
 * assigns to its four share buttons.
 */
public class VerseImageActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private final AnalyticsLogger analytics = AnalyticsLogger.INSTANCE;
    private final AppPreferences appUtils = AppPreferences.INSTANCE;
    /**
     * Set to this at the start of onCreate, so every method and ad callback that reads it assumes
     * onCreate has already run.
     */
    private Context context;
    /**
     * Ad slot below the verse card. The ad loaders add their views here, and the layout runnable
     * reads its measured height to pick the ad layouts and the text size.
     */
    private LinearLayout afterAdsLayout;
    private int chapterCount;
    private String verseText;
    private String bookName;
    private int verseNumber;
    private int chapterNumber;
    private int bookId;
    private String referrer;
    /**
     * True only when onCreate drew the verse at random from the database. It is not written to
     * saved state, so an instance restored from a Bundle sees false.
     */
    private boolean fromDatabase;
    private RelativeLayout verseImageLayout;
    /**
     * Resource key passed to appUtils.getBackgroundDrawable. It comes from the "imgBg" extra or
     * saved state, or from the stored preference when the verse comes from the database.
     */
    private int backgroundId;
    /**
     * Text such as "bookName 3:16", built in onCreate and passed to saveImage when sharing.
     */
    private String verseReference;

    private AdView admobBannerView;
    private UnifiedNativeAdView unifiedAdView;
    private MediaView admobMediaView;
    /**
     * Starts at 1 and rises on most failed or skipped ad steps. Each loader runs only while the
     * count is at most 6 and otherwise loads the web banner, which ends the chain.
     */
    private int adAttempts = 1;
    /**
     * The defaults set in onCreate match the 150 to 190 dp case of layoutRunnable. Once the
     * runnable runs, it replaces them with the layout for the measured slot height.
     */
    private int unifiedAdLayoutId;
    private int textSizeSp;

    /**
     * Posted to afterAdsLayout so it runs after layout, when the slot height is known. onPause and
     * onDestroy remove it if it has not run yet.
     */
    private Runnable layoutRunnable;
    /**
     * Base name for the saved share image. It is set in onCreate from the verse location.
     */
    private String shareFileName;
    private WebView bannerWebView;

    private com.facebook.ads.MediaView facebookIconView;
    private com.facebook.ads.MediaView facebookMediaView;
    private NativeAdLayout facebookAdContainer;
    private LinearLayout facebookAdView;
    private int facebookAdLayoutId;
    private NativeAdListener facebookAdListener;
    /**
     * Kept as fields so onDestroy can destroy the ad and drop the listener.
     */
    private NativeAd facebookNativeAd;

    /**
     * Sends the toolbar up arrow through onBackPressed so it gets the same referrer-based
     * navigation. Returning true marks the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Turns the screen width from pixels into dp for the adaptive anchored banner. For example,
     * 1080 px at density 3.0 gives 360 dp.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void incrementAdAttempts() {
        adAttempts++;
    }

    /**
     * Builds the EasyPermissions request with the app's rationale text, button labels and popup
     * style. The permCode it carries comes back to onPermissionsGranted or onPermissionsDenied.
     */
    private PermissionRequest createPermissionRationale(int permCode, String permName) {
        PermissionRequest.Builder builder =
                new PermissionRequest.Builder(this, permCode, permName);
        builder.setRationale(context.getString(R.string.no_permission));
        builder.setPositiveButtonText(context.getString(R.string.exit_yes));
        builder.setNegativeButtonText(context.getString(R.string.exit_no));
        builder.setTheme(R.style.popupRationaleStyle);
        return builder.build();
    }

    /**
     * First step of the ad chain. On an error it counts a step and moves to AdMob native. If the
     * Facebook app is missing, the network is disabled or the slot is absent, it also counts a
     * step and moves on.
     */
    private void loadFacebookNativeAd() {
        if (adAttempts <= 6) {
            // All three must hold for the Facebook network to be tried at all.
            if (appUtils.isFacebookInstalled(this) && BibleApplication.facebookEnabled && afterAdsLayout != null) {
                //Initialize Facebook Native Ad
                facebookNativeAd = new NativeAd(this, getString(R.string.fb_native));
                facebookAdListener = new NativeAdListener() {

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Logs the error and removes any view left from an earlier inflate, then
                        // counts the failure so the chain keeps moving toward the cap.
                        analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        afterAdsLayout.removeView(facebookAdView);
                        incrementAdAttempts();
                        loadAdmobNativeAd();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // The ad field can be cleared by onDestroy before the callback arrives.
                        if (facebookNativeAd != null) {
                            // Unbinds any earlier registration before the fresh views are bound to
                            // the ad again.
                            facebookNativeAd.unregisterView();
                            // The ad is shown in its own container, not in afterAdsLayout; the
                            // layout is inflated from facebookAdLayoutId as the layout runnable
                            // last set it.
                            facebookAdContainer = findViewById(R.id.native_banner_ad_container);
                            facebookAdContainer.setVisibility(View.VISIBLE);

                            // Add the Ad view into the ad container.
                            LayoutInflater inflater = LayoutInflater.from(VerseImageActivity.this);
                            // Inflate the Ad view.
                            facebookAdView = (LinearLayout) inflater.inflate(facebookAdLayoutId, facebookAdContainer, false);
                            // Inflation or lookup may yield null, and in that case nothing is
                            // added or registered.
                            if (facebookAdView != null && facebookAdContainer != null) {
                                facebookAdContainer.addView(facebookAdView);

                                // Create native UI using the ad metadata.
                                facebookIconView = facebookAdView.findViewById(R.id.native_ad_icon);
                                TextView nativeAdTitle = facebookAdView.findViewById(R.id.native_ad_title);
                                TextView nativeAdBody = facebookAdView.findViewById(R.id.native_ad_body);
                                facebookMediaView = facebookAdView.findViewById(R.id.native_ad_media);
                                Button nativeAdCallToAction = facebookAdView.findViewById(R.id.native_ad_call_to_action);

                                // Set the Text.
                                nativeAdTitle.setText(facebookNativeAd.getAdvertiserName());
                                nativeAdBody.setText(facebookNativeAd.getAdBodyText());
                                nativeAdCallToAction.setText(facebookNativeAd.getAdCallToAction());

                                // Add adChoices icon
                                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                // The options view is tied to this ad and its layout, and is
                                // tinted with the app's primary color.
                                AdOptionsView adOptionsView = new AdOptionsView(VerseImageActivity.this, facebookNativeAd, facebookAdContainer);

                                adOptionsView.setIconColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(15);

                                // Cleared first so the choices container never holds more than one
                                // options icon.
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                // Register the icon, title, body and CTA button to listen for clicks.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(facebookIconView);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                // Only the four listed views respond to clicks. The media and icon
                                // views are passed so the SDK can fill them.
                                facebookNativeAd.registerViewForInteraction(facebookAdView, facebookMediaView, facebookIconView, clickableViews);
                            }
                        } else {
                            // The ad object was gone by the time it loaded. This branch moves to
                            // AdMob native without counting a step.
                            analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            afterAdsLayout.removeView(facebookAdView);
                            loadAdmobNativeAd();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }
                };

                // Request an ad
                facebookNativeAd.loadAd(
                        facebookNativeAd.buildLoadAdConfig()
                                .withAdListener(facebookAdListener)
                                .build());
            } else {
                // Skipping Facebook counts a step too, so repeated skips still reach the cap.
                incrementAdAttempts();
                loadAdmobNativeAd();
            }
        } else {
            // The count passed 6, so the chain stops at the web banner.
            loadWebBanner();
        }

    }

    /**
     * Binds the asset views of the inflated AdMob native layout to the loaded ad. setNativeAd
     * comes last so every asset view is registered before the ad is attached.
     */
    private void populateAdmobNativeAd(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        // Locate the media view
        admobMediaView = adView.findViewById(R.id.admobnativead_media);
        adView.setMediaView(admobMediaView);

        // add assets
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        // set icon
        if (unifiedNativeAd.getIcon() == null) {
            // get icon from images
            List<com.google.android.gms.ads.formats.NativeAd.Image> imageList = unifiedNativeAd.getImages();
            // With no icon, the first ad image is used instead. With no images either, the icon
            // view keeps what the layout gave it.
            if (imageList.size() > 0) {
                ((ImageView) adView.getIconView()).setImageDrawable(imageList.get(0).getDrawable());
            }
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
        }

        // set headline and body
        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

        if (unifiedNativeAd.getBody() == null) {
            // INVISIBLE, not GONE, keeps the body's space, so the ad layout does not shift.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        }

        // set callToAction
        if (unifiedNativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        }

        // Media content is set on the media view registered above and scaled to fit inside it.
        admobMediaView.setMediaContent(unifiedNativeAd.getMediaContent());
        admobMediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        adView.setNativeAd(unifiedNativeAd);
    }

    /**
     * End of every ad chain. Only with a network connection, it shows the WebView in the layout
     * and loads a banner page named after the app package.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if (appUtils.isNetworkAvailable(this)) {
            bannerWebView = findViewById(R.id.iframe_view);
            // The layout may not contain the WebView, and then no banner is shown.
            if (bannerWebView != null) {

                bannerWebView.setVisibility(View.VISIBLE);

                //set layer type
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Hardware layer on API 19 and up, software layer below.
                    bannerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    bannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                //get url
                String bannerUrl = getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html";

                //enable webview settings
                WebSettings webSettings = bannerWebView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies have to be switched on per WebView from API 21 onward.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(bannerWebView, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                bannerWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Web and store links go to appUtils.openUrl, and returning true stops the
                        // WebView from loading them. Other schemes return false, so the WebView
                        // loads them itself.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            appUtils.openUrl(context, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                //load url in webView
                bannerWebView.loadUrl(bannerUrl);
            }
        }
    }

    /**
     * AdMob anchored banner step. A failure counts a step and goes back to Facebook native. With
     * AdMob disabled or no slot, it goes to Facebook native without counting, and that step then
     * counts if Facebook is skipped too.
     */
    private void loadAdmobBanner() {
        if (adAttempts <= 6) {
            if (BibleApplication.admobEnabled && afterAdsLayout != null) {
                // Built with the application context and sized by createAdSize for the current
                // orientation.
                admobBannerView = new AdView(getApplicationContext());
                admobBannerView.setAdSize(createAdSize());
                admobBannerView.setAdUnitId(context.getString(R.string.admob_banner));
                afterAdsLayout.setGravity(Gravity.CENTER);
                AdRequest.Builder adBuilder = new AdRequest.Builder();
                // The last known location, when there is one, is attached to the request.
                if (BibleApplication.lastLocation != null) {
                    adBuilder.setLocation(BibleApplication.lastLocation);
                }
                // The view is added to the slot before the load, so a failure handler can remove
                // it again.
                afterAdsLayout.addView(admobBannerView);
                admobBannerView.loadAd(adBuilder.build());

                // The listener is set after loadAd. The load result is delivered through a later
                // callback, which reaches this listener.
                admobBannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        afterAdsLayout.removeView(admobBannerView);
                        analytics.logEvent(context, "Admob", "Banner", "Error: " + errorCode.toString());
                        incrementAdAttempts();
                        loadFacebookNativeAd();
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(context, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdOpened() {
                    }
                });
            } else {
                loadFacebookNativeAd();
            }
        } else {
            loadWebBanner();
        }
    }

    @SuppressLint("InflateParams")
    private void loadAdmobNativeAd() {
        if (adAttempts <= 6) {
            if (BibleApplication.admobEnabled && afterAdsLayout != null) {
                // Native mode 1 enables AdMob native ads; any other value sends this step straight
                // to the banner.
                if (appUtils.getNativeAdMode(context) == 1) {
                    // Fetch Admob Native Ad only if it is enabled
                    AdLoader adLoader = new AdLoader.Builder(getApplicationContext(), context.getString(R.string.admob_native))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    // Show the ad.
                                    unifiedAdView = (UnifiedNativeAdView) getLayoutInflater().inflate(unifiedAdLayoutId, null);
                                    populateAdmobNativeAd(unifiedNativeAd, unifiedAdView);
                                    afterAdsLayout.addView(unifiedAdView);
                                }
                            }).withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError errorCode) {
                                    // Handle the failure by logging, altering the UI, and so on.
                                    afterAdsLayout.removeView(unifiedAdView);
                                    analytics.logEvent(context, "Admob", "Native", "Error: " + errorCode.toString());
                                    incrementAdAttempts();
                                    // Worked chain with every load failing, from a count of 1:
                                    // Facebook to 2, native to 3, banner to 4, Facebook to 5,
                                    // native to 6, banner to 7. The next Facebook call sees 7 and
                                    // loads the web banner.
                                    loadAdmobBanner();
                                }

                                @Override
                                public void onAdClicked() {
                                    analytics.logEvent(context, "Admob", "Native", "Click");
                                }

                                @Override
                                public void onAdClosed() {
                                    analytics.logEvent(context, "Admob", "Native", "Closed");
                                }
                            }).withNativeAdOptions(new NativeAdOptions.Builder()
                                    // Methods in the NativeAdOptions.Builder class can be
                                    // used here to specify individual options settings.
                                    .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                                    .build())
                            .build();

                    AdRequest.Builder adBuilder = new AdRequest.Builder();
                    if (BibleApplication.lastLocation != null) {
                        adBuilder.setLocation(BibleApplication.lastLocation);
                    }
                    adLoader.loadAd(adBuilder.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                // With AdMob disabled or no slot, the step counts and passes to Facebook.
                incrementAdAttempts();
                loadFacebookNativeAd();
            }
        } else {
            loadWebBanner();
        }

    }

    /**
     * Click handler for the card's buttons, wired from the layout. Share buttons return early and
     * never reach the transition at the end; reload and home set the animations used there.
     */
    public void afterClick(View view) {
        int viewId = view.getId();
        int enterAnim = 0, exitAnim = 0;
        switch (viewId) {

            case R.id.btn_share:
                // With storage permission, the card is shared at once with shouldClose true.
                // Otherwise a permission request is made, and the callback shares with shouldClose
                // false.
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "all");
                } else {
                    // Request codes 12 to 15 map to "all", "fb", "wp" and "ig", and both
                    // permission callbacks use the same mapping.
                    EasyPermissions.requestPermissions(createPermissionRationale(12, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                return;

            case R.id.btn_face:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "fb");
                } else {
                    EasyPermissions.requestPermissions(createPermissionRationale(13, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                return;

            case R.id.btn_whats:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "wp");
                } else {
                    EasyPermissions.requestPermissions(createPermissionRationale(14, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                return;

            case R.id.btn_ig:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "ig");
                } else {
                    EasyPermissions.requestPermissions(createPermissionRationale(15, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                return;

            case R.id.btn_reload:
                // Starts a fresh instance of this screen and finishes the current one.
                Intent intent = new Intent(VerseImageActivity.this, VerseImageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A random verse sends no extras, so the new instance draws another random verse.
                // Otherwise the same verse is passed with the background id now stored in
                // preferences.
                if (!fromDatabase) {
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("v_text", verseText);
                    intent.putExtra("b_name", bookName);
                    intent.putExtra("v_number", verseNumber);
                    intent.putExtra("c_number", chapterNumber);
                    intent.putExtra("b_id", bookId);
                    intent.putExtra("imgBg", appUtils.getBackgroundId(context));
                }
                startActivity(intent);
                finish();
                enterAnim = android.R.anim.fade_in;
                exitAnim = android.R.anim.fade_out;
                break;
            // Tapping the title or the verse image opens HomeActivity without finishing this
            // screen.
            case R.id.bibleName:
            case R.id.imgVerse:
                Intent chapterIntent = new Intent(VerseImageActivity.this, HomeActivity.class);
                startActivity(chapterIntent);
                enterAnim = R.anim.slide_in_left;
                exitAnim = R.anim.slide_out_right;

                break;
            // Other ids do nothing and get no transition.
            default:
                return;
        }

        overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        analytics.logEvent(context, "Permission", "Write external", "Denied");
        switch (requestCode) {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        analytics.logEvent(context, "Permission", "Write external", "Granted");
        switch (requestCode) {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With no referrer, or an empty one, this screen was not opened from inside the app flow,
        // so HomeActivity is started in a new or cleared task before this one finishes.
        if (referrer == null || referrer.equals("")) {
            Intent intent = new Intent(VerseImageActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature cannot be applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        // API 21 and up use themselves_these; older versions use abraham_cometh.
        setContentView(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.themselves_these : R.layout.abraham_cometh);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        appUtils.setupWindow(context, getWindow());

        verseImageLayout = findViewById(R.id.verseImg);
        afterAdsLayout = findViewById(R.id.afterAds);
        ((TextView) findViewById(R.id.pkgName)).setText(context.getPackageName());
        VerseTextView verseTextView = findViewById(R.id.verseTitle);
        TextView verseNumberView = findViewById(R.id.verseNumber);
        unifiedAdLayoutId = R.layout.ebedmelech_higher;
        facebookAdLayoutId = R.layout.people_thereof;
        textSizeSp = 15;

        if (actionBar != null)
            actionBar.hide();

        if (analytics != null)
            analytics.logScreen(VerseImageActivity.this, "After");

        SharedPreferences preferences = appUtils.getPreferences(context);
        // Either flag stored in preferences turns off all ads on this screen.
        boolean isPurchased = preferences.getBoolean("isPurchased", false);
        boolean noBanner = preferences.getBoolean("noBanner", false);

        // Ads load only with a network connection and neither flag set. Type 0 clears the slot and
        // then starts the same way as type 1; an unknown type loads nothing.
        if (appUtils.isNetworkAvailable(context) && !noBanner && !isPurchased) {
            int adsType = appUtils.getAdsType(VerseImageActivity.this);
            switch (adsType) {
                case 0:
                    if (afterAdsLayout != null) {
                        afterAdsLayout.removeAllViews();
                    }
                    loadFacebookNativeAd();
                    break;
                case 1:
                    loadFacebookNativeAd();
                    break;
                case 2:
                    loadAdmobNativeAd();
                    break;
                case 3:
                    loadWebBanner();
                    break;
            }
        }

        // Intent extras win over saved state. The keys match the ones written in
        // onSaveInstanceState and by the reload button.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            verseText = bundle.getString("v_text");
            bookName = bundle.getString("b_name");
            verseNumber = bundle.getInt("v_number");
            chapterNumber = bundle.getInt("c_number");
            bookId = bundle.getInt("b_id");
            chapterCount = bundle.getInt("ChapQuant");
            backgroundId = bundle.getInt("imgBg");
            referrer = bundle.getString("ref");
        } else if (savedInstanceState != null) {
            verseText = savedInstanceState.getString("v_text");
            bookName = savedInstanceState.getString("b_name");
            verseNumber = savedInstanceState.getInt("v_number");
            chapterNumber = savedInstanceState.getInt("c_number");
            bookId = savedInstanceState.getInt("b_id");
            chapterCount = savedInstanceState.getInt("ChapQuant");
            backgroundId = savedInstanceState.getInt("imgBg");
            referrer = savedInstanceState.getString("ref");
        } else {
            // With neither source, a random verse comes from the database. The list is read by
            // position: 0 verse, 1 book id, 2 chapter, 3 book name, 4 text.
            fromDatabase = true;

            BibleDatabase db = new BibleDatabase(context);
            db.openDatabase();
            // Getting Random Blessing
            ArrayList<String> selectedBlessing = db.getRandomBlessing();
            // An empty result leaves the text and name null and the numbers 0.
            if (selectedBlessing.size() > 0) {
                verseText = selectedBlessing.get(4);
                bookName = selectedBlessing.get(3);
                verseNumber = Integer.parseInt(selectedBlessing.get(0));
                chapterNumber = Integer.parseInt(selectedBlessing.get(2));
                bookId = Integer.parseInt(selectedBlessing.get(1));
                chapterCount = db.getChapterCount(bookId);
                backgroundId = appUtils.getBackgroundId(context);
            }
            db.closeDatabase();
        }

        // The numbers are joined with no separator. For example, book 1, chapter 2, verse 3 gives
        // "<package>_123".
        shareFileName = this.getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        verseImageLayout.setBackground(appUtils.getBackgroundDrawable(context, backgroundId));

        // Animate layout on view
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        verseImageLayout.startAnimation(animation);

        final String verseWithQuotes = "\"" + verseText + "\"";
        verseReference = bookName + " " + chapterNumber + ":" + verseNumber;
        // Size comes from appUtils.getTextSize using the base sp and the quoted text. The layout
        // runnable sets it again once the slot height is known.
        verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, appUtils.getTextSize(textSizeSp, verseWithQuotes));
        verseTextView.setText(verseWithQuotes);
        verseNumberView.setText(verseReference);

        // The text and the reference both open the verse's chapter through appUtils.openChapter.
        verseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appUtils.openChapter(context, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        verseNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appUtils.openChapter(context, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        // Pick ad layouts and text size by the height of the ad area
        layoutRunnable = new Runnable() {
            public void run() {
                // The slot height is converted to dp and sets three values: the AdMob and Facebook
                // layout ids and the base text size.
                int height = appUtils.pxToDp(context, afterAdsLayout.getHeight());
                // Worked example: 170 dp lands in the second band and gives ebedmelech_higher,
                // people_thereof and 12 sp. 150 dp or less gives 9 sp, up to 200 dp gives 13 sp,
                // and anything taller gives 17 sp.
                if (height <= 150) {
                    unifiedAdLayoutId = R.layout.zerubbabel_according;
                    facebookAdLayoutId = R.layout.therefore_sorrow;
                    textSizeSp = 9;
                } else if (height > 150 && height <= 190) {
                    unifiedAdLayoutId = R.layout.ebedmelech_higher;
                    facebookAdLayoutId = R.layout.people_thereof;
                    textSizeSp = 12;
                } else if (height > 190 && height <= 200) {
                    unifiedAdLayoutId = R.layout.jimnites_beholding;
                    facebookAdLayoutId = R.layout.depart_beginning;
                    textSizeSp = 13;
                } else {
                    textSizeSp = 17;
                    unifiedAdLayoutId = R.layout.jerusalem_another;
                    facebookAdLayoutId = R.layout.people_uttermost;
                }
                verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, appUtils.getTextSize(textSizeSp, verseWithQuotes));
            }
        };
        // Runs on the UI thread after the current layout pass. Ad views inflated before it runs
        // use the defaults set above.
        afterAdsLayout.post(layoutRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (unifiedAdView != null) {
            unifiedAdView.destroy();
        }

        if (admobBannerView != null) {
            admobBannerView.destroy();
        }

        if (bannerWebView != null) {
            bannerWebView.destroy();
        }

        if (admobMediaView != null) {
            admobMediaView.removeAllViews();
        }

        if (afterAdsLayout != null) {
            afterAdsLayout.removeCallbacks(layoutRunnable);
        }

        if (afterAdsLayout != null) {
            afterAdsLayout.removeAllViews();
        }

        // The field is set to null afterwards so a late onAdLoaded takes the null branch.
        if (facebookNativeAd != null) {
            facebookNativeAd.destroy();
            facebookNativeAd.unregisterView();
            facebookNativeAd = null;
        }

        if (facebookAdContainer != null) {
            facebookAdContainer.removeAllViews();
            facebookAdContainer = null;
        }

        if (facebookAdListener != null) {
            facebookAdListener = null;
        }

        if (facebookIconView != null) {
            facebookIconView.destroy();
        }

        if (facebookMediaView != null) {
            facebookMediaView.destroy();
        }
    }

    @Override
    public void onPause() {
        if (appUtils.isNetworkAvailable(this) && bannerWebView != null) {
            bannerWebView.onPause();
        }

        if (admobBannerView != null) {
            admobBannerView.pause();
        }

        if (afterAdsLayout != null) {
            afterAdsLayout.removeCallbacks(layoutRunnable);
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        if (admobBannerView != null) {
            admobBannerView.resume();
        }
        if (appUtils.isNetworkAvailable(this) && bannerWebView != null) {
            bannerWebView.onResume();
        }
        super.onResume();
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("ChapQuant", chapterCount);
        savedInstanceState.putString("v_text", verseText);
        savedInstanceState.putString("b_name", bookName);
        savedInstanceState.putInt("v_number", verseNumber);
        savedInstanceState.putInt("c_number", chapterNumber);
        savedInstanceState.putInt("b_id", bookId);
        savedInstanceState.putInt("imgBg", backgroundId);
        savedInstanceState.putString("ref", referrer);
    }

    /**
     * Renders the card view to a bitmap and saves it through appUtils.saveImage, then sends the
     * returned Uri as a JPEG share. When saveImage returns null, no share is started.
     */
    private void shareImage(View verseLayout, boolean shouldClose, String network) {
        Bitmap layoutBitmap = appUtils.getBitmapFromView(verseLayout);
        Uri resultUri = appUtils.saveImage(this.context, layoutBitmap, shouldClose, verseReference, verseText, shareFileName, "", true);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");
        if (resultUri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, resultUri);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
            String shareAppPackage = "";
            // "all", or any value without a case, leaves the intent open to every app that accepts
            // it.
            switch (network) {
                case "wp":
                    try {
                        if (appUtils.isWhatsAppInstalled(context)) {
                            if (analytics != null)
                                analytics.logEvent(context, "After", "Share image", "Whatsapp");
                            shareAppPackage = "com.whatsapp";
                            sendIntent.setPackage(shareAppPackage);
                        }
                    } catch (ActivityNotFoundException e) {
                        // the chooser below is shown either way
                    }
                    break;
                case "ig":
                    try {
                        if (appUtils.isInstagramInstalled(context)) {
                            if (analytics != null)
                                analytics.logEvent(context, "After", "Share image", "Instagram");
                            shareAppPackage = "com.instagram.android";
                            sendIntent.setPackage(shareAppPackage);
                        }
                    } catch (ActivityNotFoundException e) {
                        // the chooser below is shown either way
                    }
                    break;
                case "fb":
                    if (appUtils.isFacebookInstalled(context)) {
                        if (analytics != null)
                            analytics.logEvent(context, "After", "Share image", "Facebook");
                        // Use the first installed Facebook app, if any
                        if (appUtils.isPackageInstalled(context, shareAppPackage = "com.facebook.katana"));
                        else if (appUtils.isPackageInstalled(context, shareAppPackage = "com.facebook.orca"));
                        else if (appUtils.isPackageInstalled(context, shareAppPackage = "com.facebook.android"));
                        else if (appUtils.isPackageInstalled(context, shareAppPackage = "com.facebook.lite"));
                        else shareAppPackage = "";
                        if (!"".equals(shareAppPackage)) {
                            sendIntent.setPackage(shareAppPackage);
                        }
                    }
                    break;
            }

            // The chooser is shown even when a package is set; with a package, the choice is
            // narrowed to that app.
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
        }
    }
}
