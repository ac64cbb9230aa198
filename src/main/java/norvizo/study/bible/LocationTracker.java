/*
 * Keeps one shared tracker that requests high-accuracy fused location updates and hands each
 * result both to the current receiver and to BibleApplication.lastLocation. startUpdates first
 * ends any earlier request, and stopUpdates removes the request and drops the receiver.
 */
package norvizo.study.bible;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationTracker extends LocationCallback {

    public interface LocationReceiver {
        void onLocationChanged(LocationResult locationResult);
    }

    private  LocationCallback callback;
    private  FusedLocationProviderClient fusedClient;
    private LocationReceiver listener;

    private static LocationTracker instance;

    /**
     * Created on the first call and reused after that, so every caller shares the same receiver
     * slot.
     */
    public static LocationTracker getInstance() {
        if (instance == null)
            instance = new LocationTracker();
        return instance;
    }

    /**
     * Asks for an update about every 20 s, accepts updates as often as every 5 s, and allows
     * delivery to be batched for up to 30 s.
     */
    private LocationRequest createRequest() {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setFastestInterval(5 * 1000);
        request.setMaxWaitTime(30 * 1000);
        request.setInterval(20 * 1000);
        return request;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (listener != null)
            listener.onLocationChanged(locationResult);
        if (locationResult != null)
            BibleApplication.lastLocation = locationResult.getLastLocation();
    }

    public void stopUpdates() {
        if (fusedClient != null) {
            try {
                fusedClient.removeLocationUpdates(callback);
                fusedClient = null;
            } catch (SecurityException unused) {}
            listener = null;
        }
    }

    @SuppressLint("MissingPermission")
    public void startUpdates(Context context, LocationReceiver listener) {
        stopUpdates();
        this.listener = listener;
        callback = new TrackerLocationCallback(this);
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        // The caller must already hold location permission, since the lint check is suppressed
        // here.
        fusedClient.requestLocationUpdates(createRequest(), callback, null);
    }
}
