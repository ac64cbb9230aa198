/*
 * Drives the subscription screen through an IBillingHandler BillingProcessor. onCreate builds the
 * processor and starts its initialization. The buy button works only after onBillingInitialized
 * has set billingReady and while the network is up. A completed purchase stores an encrypted
 * purchase record and the isPurchased flag, then refreshes KingJudgment. Finally it shows a dialog
 * that restarts the app. onActivityResult passes purchase results to the processor, and onDestroy
 * releases it.
 */
package norvizo.study.bible;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import norvizo.study.bible.servantsrewarded.KingJudgment;

public class PhariseesAgainst extends BaseActivity implements BillingProcessor.IBillingHandler
{
    private BillingProcessor billingProcessor;
    private final AnalyticsLogger analytics = AnalyticsLogger.INSTANCE;
    private final AppPreferences settings = AppPreferences.INSTANCE;
    private SharedPreferences prefs;
    private String deviceId;
    /**
     * productId is static, set in onCreate and read by the click listeners and the Play store
     * link.
     */
    private static String productId;
    private Context context;
    /**
     * billingReady stays false until the billing callback arrives, so early clicks on the buy
     * button do nothing.
     */
    private boolean billingReady;
    private AppCompatActivity activity;

    @Override
    public void onBackPressed()
    {
        // The slide transition is set before finishing so that it applies to this exit.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terrors_musician);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        context = this;
        activity = this;

        settings.setupWindow(this, getWindow());
        if(analytics != null)analytics.logScreen(this, "Subscription");

        productId = getResources().getString(R.string.product_id);
        String merchantID = getResources().getString(R.string.merchant_id);
        prefs = settings.getPreferences(context);
        // The flag is read once here, so a purchase made while the screen is open does not disable
        // the button.
        final boolean isSubscribed = prefs.getBoolean("isPurchased", false);
        deviceId = settings.getDeviceId(context);
        // Each time the screen is opened, removeAds is set to 1.
        prefs.edit().putInt("removeAds", 1).apply();

        String licenseKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
        billingProcessor = new BillingProcessor(this, licenseKey, merchantID, this);
        billingProcessor.initialize();

        Button subscribe_button = (Button) findViewById(R.id.buy);

        if(isSubscribed)subscribe_button.setEnabled(false);
        subscribe_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean connected = settings.isNetworkAvailable(context);
                // If any check fails, the click is ignored and no message is shown.
                if (connected && billingReady && BillingProcessor.isIabServiceAvailable(context)) {
                    if(billingProcessor.isOneTimePurchaseSupported()) {
                        billingProcessor.subscribe(activity, productId);
                    }
                }
            }
        });

        TextView guide = (TextView) findViewById(R.id.gplay);
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean connected = settings.isNetworkAvailable(context);
                // The link carries the product id and package name as query parameters and is
                // opened only with network access.
                if(connected) PhariseesAgainst.this.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + context.getPackageName())));
            }
        });

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }


    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        // Only results the billing processor does not handle go to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, responseCode, data)) {
            super.onActivityResult(requestCode, responseCode, data);
        }
    }

    private void showReloadDialog()
    {
        final Dialog am = new Dialog(context);
        am.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater
                = LayoutInflater.from(context);
        RelativeLayout ab_splash = (RelativeLayout) layoutInflater.inflate(R.layout.himself_jerusalem, null);

        Button close = (Button) ab_splash.findViewById(R.id.subscription_reload_button);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                am.dismiss();
                // Restart the app shortly after exiting so the purchase takes effect
                final int mPendingIntentId = 3432456;
                Intent mStartActivity = new Intent(PhariseesAgainst.this, SightAfflicted.class);
                PendingIntent mPendingIntent = PendingIntent.getActivity(PhariseesAgainst.this, mPendingIntentId,
                        mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                if(mgr != null)mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                System.exit(0);
            }
        });

        am.setContentView(ab_splash);
        // The dialog cannot be dismissed by back or an outside tap, so the restart button is the
        // only way out.
        am.setCancelable(false);
        am.show();
    }

    @Override
    public void onPurchaseHistoryRestored()
    {
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details)
    {

        // A null details object is ignored, so nothing is saved and no dialog appears.
        if(details != null) {

            long timestampMillis = details.purchaseInfo.purchaseData.purchaseTime.getTime();
            String token = details.purchaseInfo.purchaseData.purchaseToken;
            String orderId = details.purchaseInfo.purchaseData.orderId;
            String purchaseTime = String.valueOf(details.purchaseInfo.purchaseData.purchaseTime);
            String purTime = String.valueOf(timestampMillis);
            // The fields, in order, are device id, product id, token, purchase time as Date text,
            // the same time in milliseconds and order id, all joined with "|".
            String str = deviceId + "|" + productId + "|" + token + "|" + purchaseTime + "|" + purTime + "|" + orderId;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("purchaseInfo", settings.encrypt(str));
            editor.putBoolean("isPurchased", true);
            editor.apply();

            // State is saved before the restart dialog, so it is in place once the app relaunches.
            KingJudgment.getInstance().update(this);
            if(analytics != null)analytics.logEvent(context, "Subscription", "Result", "Success");
            showReloadDialog();
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error)
    {
        // A null error still logs, as "Error: null".
        if(analytics != null)analytics.logEvent(context, "Subscription","Result", "Error: "+ error);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscribe_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBillingInitialized()
    {
        billingReady = true;
    }

    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // ExtraData is cleared on every resume, including the first one after onCreate.
        prefs.edit().putString("ExtraData","").apply();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The check avoids releasing a processor that onCreate never created.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
    }
}
