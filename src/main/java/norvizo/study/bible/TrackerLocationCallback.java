/*
 * Forwards each batch of locations reported to this callback to the LocationTracker given at
 * construction, so the tracker handles results without extending LocationCallback itself.
 */
package norvizo.study.bible;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

// Hands the locations the system reports to the tracker.
public class TrackerLocationCallback extends LocationCallback {

    private final LocationTracker tracker;

    public TrackerLocationCallback(LocationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        tracker.onLocationResult(locationResult);
    }
}
