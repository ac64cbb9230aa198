/*
 * Shows one onboarding slide out of six, choosing its title, text, icon and background from
 * parallel arrays by the position passed in its arguments. Taps on the icon or the allow button
 * turn into the matching permission request or settings screen. Results from EasyPermissions are
 * logged by request code, 25 for location and 35 for phone state. When a slide past the first
 * becomes visible, it runs the action it read from the application in onCreate, then saves its own
 * action there for slides created later.
 */
package norvizo.study.bible;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class IntroSliderFragment extends Fragment implements EasyPermissions.PermissionCallbacks, LocationTracker.LocationReceiver {
    /**
     * The four arrays run in step, six entries each, indexed by slide position, so position must
     * stay in 0 to 5. The title IDs also serve as action keys in onSlideAction, runPendingAction
     * and setUserVisibleHint.
     */
    private static final int[] backgroundIds;
    private static final int[] descriptionIds;
    private static final int[] iconIds;
    private static final int[] titleIds;
    private Context context;
    private final SafeHandler handler;
    private final AnalyticsLogger analytics;
    private final AppPreferences appPrefs;

    private LocationTracker locationTracker;

    /**
     * Holds the title resource ID of the action to run when this slide becomes visible; 0 matches
     * no case and does nothing.
     */
    private int pendingAction;
    private Runnable hideRunnable;
    private int position;
    /**
     * Stays null when getContext returned null in onCreate, which is why each write to it is
     * guarded.
     */
    private SharedPreferences prefs;

    static {
        titleIds = new int[]{R.string.permissions_subtitle, R.string.location_title, R.string.phone_state_title, R.string.overlay_title, R.string.autostart_title, R.string.finish_title};
        descriptionIds = new int[]{R.string.permissions_desc, R.string.location_desc, R.string.phone_state_desc, R.string.overlay_desc, R.string.autostart_desc, R.string.finish_desc};
        iconIds = new int[]{R.drawable.ic_list, R.drawable.ic_location, R.drawable.ic_phone_state, R.drawable.ic_overlay, R.drawable.ic_start, R.drawable.ic_checked};
        backgroundIds = new int[]{R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg};
    }

    /**
     * Nothing is asked when the permission is already held; request code 35 routes the answer to
     * the phone state branches of onPermissionsGranted and onPermissionsDenied.
     */
    private void requestPhonePermission() {
        if (!EasyPermissions.hasPermissions(context, "android.permission.READ_PHONE_STATE")) {
            EasyPermissions.requestPermissions(appPrefs.buildPermissionRequest(context, this, 35, "android.permission.READ_PHONE_STATE"));
        }
    }

    /**
     * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
     * creates the fragment.
     */
    private static class SafeHandler extends Handler {
        public SafeHandler(final IntroSliderFragment introSliderFragment) {
            new WeakReference<>(introSliderFragment);
        }
    }

    public IntroSliderFragment() {
        analytics = AnalyticsLogger.INSTANCE;
        appPrefs = AppPreferences.INSTANCE;
        pendingAction = 0;
        handler = new SafeHandler(this);
    }

    /**
     * Putting the position in the arguments Bundle keeps it across fragment re-creation; onCreate
     * reads slider-position back.
     */
    public static IntroSliderFragment newInstance(int position, int quantity) {
        IntroSliderFragment slideFragment = new IntroSliderFragment();
        Bundle slideBundle = new Bundle();
        slideBundle.putInt("slider-position", position);
        slideBundle.putInt("slider-quantity", quantity);
        slideFragment.setArguments(slideBundle);
        return slideFragment;
    }

    /**
     * When coarse location is already granted, updates start at once with this fragment as
     * receiver. Otherwise request code 25 is used, and onPermissionsGranted calls back here to
     * start them.
     */
    private void requestLocationPermission() {
        if (EasyPermissions.hasPermissions(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            locationTracker = LocationTracker.getInstance();
            locationTracker.startUpdates(context, this);
            return;
        }
        EasyPermissions.requestPermissions(appPrefs.buildPermissionRequest(context, this, 25, "android.permission.ACCESS_COARSE_LOCATION"));
    }

    /**
     * Does the same work as onSlideAction for a title ID saved by another slide, but it neither
     * clears handler callbacks nor logs an overlay grant; 0 and unknown IDs fall to default.
     */
    private void runPendingAction(int actionId) {
        switch (actionId) {
            case R.string.autostart_title:
                // Launches only the first intent that resolves to an activity and marks autostart
                // as done in both preference stores; if none resolves, nothing is launched or
                // saved.
                for (Intent intent : appPrefs.autostartIntents) {
                    if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                        if (prefs != null) {
                            prefs.edit().putInt("chinesePermission", 1).apply();
                        }
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                        return;
                    }
                }
                return;
            case R.string.location_title:
                requestLocationPermission();
                return;
            case R.string.overlay_title:
                appPrefs.requestOverlayPermission(context, this);
                return;
            case R.string.phone_state_title:
                requestPhonePermission();
                return;
            default:
                return;
        }
    }

    public void onPause() {
        super.onPause();
        handler.removeCallbacks(hideRunnable);
    }

    public void onStop() {
        super.onStop();
        // The tracker is one shared instance, so this ends whatever registration it currently
        // holds, not only one started here.
        if (locationTracker != null) {
            locationTracker.stopUpdates();
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackground(requireActivity().getDrawable(backgroundIds[position]));

        TextView subTitleTextView = view.findViewById(R.id.subTitle);
        TextView descriptionTextView = view.findViewById(R.id.description);
        ImageView logoIconView = view.findViewById(R.id.logoIcon);

        subTitleTextView.setText(titleIds[position]);
        descriptionTextView.setText(descriptionIds[position]);
        logoIconView.setImageResource(iconIds[position]);

        TextView allowButtonTextView = view.findViewById(R.id.allowButton);
        // The first slide has no action, so its button is hidden. The last slide relabels its
        // button, and the click handler tells the two modes apart by that label.
        if (allowButtonTextView != null) {
            if (titleIds[position] == R.string.permissions_subtitle) {
                allowButtonTextView.setVisibility(View.GONE);
            } else if (titleIds[position] == R.string.finish_title) {
                allowButtonTextView.setText(getString(R.string.never_permission));
            }
        }

        if (allowButtonTextView != null) {
            allowButtonTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View viewClick) {
                    // Compares the shown text, not the position, so only a button relabelled to
                    // never_permission opens the confirmation dialog.
                    if (allowButtonTextView.getText().toString().contentEquals(context.getText(R.string.never_permission))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.popupRationaleStyle);
                        builder.setTitle(context.getString(R.string.are_you_sure));
                        builder.setMessage(context.getString(R.string.never_permission_body));
                        // Because the dialog can't be cancelled, it closes only through Yes, which
                        // saves neverPermissions and logs it, or through No, which just dismisses
                        // it.
                        builder.setCancelable(false);
                        builder.setPositiveButton(context.getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (prefs != null)
                                    prefs.edit().putBoolean("neverPermissions", true).apply();
                                analytics.logEvent(context, "Intro", "Click", "Never permissions");
                            }
                        });
                        builder.setNegativeButton(context.getString(R.string.exit_no), null);
                        builder.show();
                    } else {
                        onSlideAction(position);
                    }
                }
            });
        }

        logoIconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewClick) {
                onSlideAction(position);
            }
        });
    }

    /**
     * Dispatches on the title ID at index, so index must be a valid position. The overlay branch
     * logs a grant only when requestOverlayPermission returns true.
     */
    public void onSlideAction(int index) {
        handler.removeCallbacks(hideRunnable);
        switch (titleIds[index]) {
            case R.string.autostart_title:
                for (Intent intent : appPrefs.autostartIntents) {
                    if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                        if (prefs != null) {
                            prefs.edit().putInt("chinesePermission", 1).apply();
                        }
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                        return;
                    }
                }
                return;
            case R.string.location_title:
                requestLocationPermission();
                return;
            case R.string.overlay_title:
                if (appPrefs.requestOverlayPermission(context, this)) {
                    analytics.logEvent(context, "Permission", "Overlay", "Granted");
                    return;
                }
                return;
            case R.string.phone_state_title:
                requestPhonePermission();
                return;
            default:
                return;
        }
    }

    /**
     * Logs only the two known request codes but shows the toast for every denial; for example,
     * code 25 logs Location/Denied and then shows the toast.
     */
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        String action;
        switch (requestCode) {
            case 25:
                action = "Location";
                break;
            case 35:
                action = "State";
                break;
            default:
                action = null;
                break;
        }
        if (action != null) {
            analytics.logEvent(context, "Permission", action, "Denied");
        }
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs for any activity result whatever its request code. On API 23 and above it shows the
     * toast while drawing overlays is still not allowed; below 23 it never shows it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context.getApplicationContext())) {
            Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLocationChanged(LocationResult locationResult) {
        if (locationResult != null)
            BibleApplication.lastLocation = locationResult.getLastLocation();
    }

    /**
     * For location, calling requestLocationPermission again now finds the permission held and
     * starts updates. Unknown codes return before anything is logged.
     */
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        String action;
        switch (requestCode) {
            case 25:
                requestLocationPermission();
                action = "Location";
                break;
            case 35:
                action = "State";
                break;
            default:
                return;
        }
        analytics.logEvent(context, "Permission", action, "Granted");
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        if (context != null)
            prefs = appPrefs.getPreferences(context);
        // This is a snapshot taken at creation; setUserVisibleHint runs this copy, not any value
        // the application receives later.
        pendingAction = ((BibleApplication) requireActivity().getApplication()).getPendingAction();
        if (getArguments() != null) {
            position = getArguments().getInt("slider-position");
        }
    }

    /**
     * EasyPermissions reports back through onPermissionsGranted or onPermissionsDenied with the
     * same request code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wherefore_measures, parent, false);
    }

    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(hideRunnable);
        // Clears the pending action both here and on the application, so a slide created
        // afterwards reads 0 and runs nothing.
        pendingAction = 0;
        ((BibleApplication) requireActivity().getApplication()).setPendingAction(0);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // position stays 0 until onCreate reads the arguments, so this guard also ignores calls
        // made before then; on the first slide nothing runs or is saved.
        if (isVisibleToUser && position > 0) {
            runPendingAction(pendingAction);
            // The visible slide saves its own title ID on the application; for example, the
            // location slide saves location_title. The finish slide falls to default and leaves
            // the saved value unchanged.
            switch (titleIds[position]) {
                case R.string.autostart_title:
                    ((BibleApplication) requireActivity().getApplication()).setPendingAction(R.string.autostart_title);
                    return;
                case R.string.location_title:
                    ((BibleApplication) requireActivity().getApplication()).setPendingAction(R.string.location_title);
                    return;
                case R.string.overlay_title:
                    ((BibleApplication) requireActivity().getApplication()).setPendingAction(R.string.overlay_title);
                    return;
                case R.string.phone_state_title:
                    ((BibleApplication) requireActivity().getApplication()).setPendingAction(R.string.phone_state_title);
                    return;
                default:
                    return;
            }
        }
    }
}
