/*
 * Decides, for each new Reading2, whether an alert should be sent now by checking the reading
 * against the stored Alert2 fences. shouldSendNow loads all fences through FenceStore, then runs
 * four passes in order: polygon enter/leave, distance to points, speed, and battery. In each pass
 * a fence's triggered flag flips between 0 and 1 when its condition starts or stops holding, the
 * change is saved at once through setState, and the pass stops at the first fence that changed. A
 * positive result is then throttled by a minimum interval kept in a static field that all
 * instances share, and an unthrottled call releases the fence cache before returning.
 */
package com.brarinix.zoemob.api.fence.alerts;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.SparseArray;

import com.brarinix.zoemob.api.db.Alert2;
import com.brarinix.zoemob.api.db.AlertBase;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.fence.FenceStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

public final class AlertsHandler {
    private final Context context;
    /**
     * Read only for alertTriggerMinInterval, when a positive result needs throttling.
     */
    private SettingsStore settings;

    /**
     * Alert type names, grouped by the check that handles them.
     */
    public static final String[] ALERT_TYPES = {
            "alertIn", "alertOut", "alertInOut"
    };

    /**
     * Types handled by the point-distance pass; like the other groups, they are matched
     * case-insensitively.
     */
    public static final String[] DISTANCE_TYPES = {
            "getAway", "getClose", "getCloseAway"
    };

    public static final String[] SPEED_TYPES = {
            "overSpeed", "underSpeed"
    };

    public static final String[] BATTERY_TYPES = {
            "lowBattery"
    };

    public static final String[] SIGNAL_TYPES = {
            "lowSignal"
    };

    public static final String[] SMS_TYPES = {
            "smsWords"
    };

    /**
     * Last alert time.
     */
    private static int lastAlertTime = 0;

    /**
     * Alerts cache.
     */
    private SparseArray<Alert2> fences;

    /**
     * Cached number of fences.
     */
    private int fenceCount;

    /**
     * Fences start empty; they are loaded fresh at the start of each shouldSendNow call rather
     * than here.
     */
    public AlertsHandler(Context context) {
        fences = null;
        fenceCount = 0;
        this.context = context;
        settings = SettingsFactory.create(this.context);
    }

    /**
     * Check if a string property exists in string array.
     */
    private static boolean containsIgnoreCase(String property, String[] list) {
        // A null type or a null list never matches, so fences with no type are skipped by every
        // pass.
        if (property == null) {
            return false;
        }

        if (list == null) {
            return false;
        }

        for (String value : list) {
            if (property.equalsIgnoreCase(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false at once for a reading without a location, before any fence is loaded, so
     * battery alerts are not evaluated for such readings either.
     */
    public final boolean shouldSendNow(Reading2 reading) {
        boolean shouldSend = false;
        Location loc = reading.getLocation();

        if (loc == null) {
            return false;
        }

        // Reloaded on every call so that states saved by setState in earlier calls are seen;
        // getAll returns null when there are no fences.
        fences = FenceStoreFactory.create(context).getAll();

        if (fences != null) {
            fenceCount = fences.size();
        }

        /**
         * Iterate through geo-fences and check geo-fences with alertIn, alertOut,
         * and alertInOut.
         */
        if (fences != null && fenceCount > 0) {
            // keyAt and get walk the SparseArray by index, which visits fences in ascending key
            // order.
            for (int i = 0; i < fenceCount; i++) {
                int id = fences.keyAt(i);
                Alert2 fence = fences.get(id);
                String type = fence.getType();

                if (!containsIgnoreCase(type, ALERT_TYPES)) {
                    continue;
                }

                Polygon polygon = fence.getPolygon();

                if (polygon == null) {
                    continue;
                }

                String status = fence.getStatus();
                // Only status "a", in any case, takes part; the distance and battery passes do not
                // check status.
                if (status == null || !status.equalsIgnoreCase("a")) {
                    continue;
                }

                boolean deepBreak = false;
                // Triggered values other than 0 and 1 match neither branch, so such a fence is
                // left unchanged.
                if (fence.getTriggered() == 0) {
                    // not triggered yet
                    if (polygon.containsLocation(loc)) {
                        setState(fence, 1);
                        shouldSend = true;
                        deepBreak = true;
                    }
                } else if (fence.getTriggered() == 1) {
                    // report inside->outside
                    if (!polygon.containsLocation(loc)) {
                        setState(fence, 0);
                        shouldSend = true;
                        deepBreak = true;
                    }
                }

                // Ends this pass after the first state change, so at most one polygon fence flips
                // per reading; the later passes still run.
                if (deepBreak) {
                    break;
                }
            }
        }

        /**
         * Iterate through geo-fences and check geo-fences with getAway, getClose,
         * and getCloseAway.
         */
        if (fences != null && fenceCount > 0) {
            for (int i = 0; i < fenceCount; i++) {
                int id = fences.keyAt(i);
                Alert2 fence = fences.get(id);
                String type = fence.getType();

                if (!containsIgnoreCase(type, DISTANCE_TYPES)) {
                    continue;
                }

                /**
                 * for away/close - we just want to make sure we have at least one position
                 */
                List<Location> points = fence.getPoints();
                if (points == null || points.size() == 0) {
                    continue;
                }

                // Location.distanceTo gives meters, and each distance is compared against this
                // threshold.
                float meters = fence.getDistanceThreshold();
                int c = points.size();

                /**
                 * for away/close check each position for side effects, break out for first match
                 */
                boolean deepBreak = false;
                boolean near = false;
                boolean far = false;
                // When triggered, the fence clears only when every non-null point is farther than
                // meters.
                for (int j = 0; j < c; j++) {
                    Location point = points.get(j);

                    if (point == null) {
                        continue;
                    }

                    float distance = loc.distanceTo(point);
                    // Untriggered: the first point within meters triggers the fence and ends both
                    // loops.
                    if (fence.getTriggered() == 0) {
                        // not triggered yet
                        if (distance <= meters) {
                            setState(fence, 1);
                            shouldSend = true;
                            deepBreak = true;
                        }
                    } else if (fence.getTriggered() == 1) {
                        // report inside->outside
                        if (distance <= meters) {
                            // Triggered example: with meters 100 and points at 150 m then 80 m,
                            // far is set by the first point and near by the second, so the fence
                            // stays triggered.
                            near = true;
                            break;
                        }
                        far = true;
                    }

                    if (deepBreak) {
                        break;
                    }
                }

                // A list holding only null points leaves far false, so a triggered fence with no
                // usable point never clears.
                if (!deepBreak && far && !near) {
                    setState(fence, 0);
                    shouldSend = true;
                    deepBreak = true;
                }

                if (deepBreak) {
                    break;
                }
            }
        }

        /**
         * Speed alerts.
         */
        if (fences != null && fenceCount > 0) {
            for (int i = 0; i < fenceCount; i++) {
                int id = fences.keyAt(i);
                Alert2 fence = fences.get(id);
                String type = fence.getType();

                if (!containsIgnoreCase(type, SPEED_TYPES)) {
                    continue;
                }

                double speed = 0;
                // A missing or empty speed parameter leaves the limit at 0, so any positive speed
                // triggers; the value -1 disables the fence.
                String value = fence.getInfo("parameters", "speed");
                if (value != null && !TextUtils.isEmpty(value)) {
                    speed = Float.parseFloat(value);
                }

                if (speed == -1) {
                    continue;
                }

                String status = fence.getStatus();
                if (status == null || !status.equalsIgnoreCase("a")) {
                    continue;
                }

                boolean deepBreak = false;
                // Location.getSpeed is in meters per second and reports 0 when the location has no
                // speed, which never exceeds a limit of 0 or more.
                if (fence.getTriggered() == 0) {
                    // not triggered yet
                    if (loc.getSpeed() > speed) {
                        setState(fence, 1);
                        shouldSend = true;
                        deepBreak = true;
                    }
                } else if (fence.getTriggered() == 1) {
                    // condition cleared
                    if (loc.getSpeed() <= speed) {
                        setState(fence, 0);
                        shouldSend = true;
                        deepBreak = true;
                    }
                }

                if (deepBreak) {
                    break;
                }
            }
        }

        /**
         * Battery alerts.
         */
        if (fences != null && fenceCount > 0) {
            for (int i = 0; i < fenceCount; i++) {
                int id = fences.keyAt(i);
                Alert2 fence = fences.get(id);
                String type = fence.getType();

                if (!containsIgnoreCase(type, BATTERY_TYPES)) {
                    continue;
                }

                // An empty or missing threshold becomes -1 and, like any value of 0 or below,
                // skips the fence.
                String value = fence.getInfo("parameters", "batteryThreshold");
                float threshold = 0f;
                if (!TextUtils.isEmpty(value)) {
                    threshold = Float.parseFloat(value);
                } else {
                    threshold = -1f;
                }

                if (threshold <= 0) {
                    continue;
                }

                // A battery value of 0 or below skips the fence, so such a reading can neither
                // trigger nor clear it.
                float battery = reading.getBattery();
                if (battery <= 0) {
                    continue;
                }

                boolean deepBreak = false;
                // With threshold 15, a battery of 12 triggers the fence; once triggered, 16 clears
                // it, while exactly 15 keeps it triggered.
                if (fence.getTriggered() == 0) {
                    // not triggered yet
                    if (battery <= threshold) {
                        setState(fence, 1);
                        shouldSend = true;
                        deepBreak = true;
                    }
                } else if (fence.getTriggered() == 1) {
                    // condition cleared
                    if (battery > threshold) {
                        setState(fence, 0);
                        shouldSend = true;
                        deepBreak = true;
                    }
                }

                if (deepBreak) {
                    break;
                }
            }
        }

        /**
         * Throttle alerts to one per minimum interval (30 unless the
         * alertTriggerMinInterval setting holds another value).
         */
        int now = CommonUtils.longMillisToSeconds(System.currentTimeMillis());

        if (shouldSend) {
            // now is in epoch seconds, the unit that lastAlertTime and the interval share. A
            // missing or non-integer setting keeps 30 seconds.
            String limit = settings.getValue("alertTriggerMinInterval");
            int interval = 30;

            if (CommonUtils.isInteger(limit)) {
                interval = Integer.parseInt(limit);
            }

            // With interval 30 and lastAlertTime 1000, now 1025 is too soon (1000 >= 995) and now
            // 1031 passes (1000 < 1001); the initial 0 lets the first positive call through.
            // States already saved by setState stay saved when this returns false.
            if (lastAlertTime >= (now - interval)) {
                Logger.debug(getClass().getName(), "ZmAlertsHandler: shouldBeSendNow: positive, but too soon: " + lastAlertTime + " >= (" + now + " - " + interval + ")");
                return false;
            }

            // Updated only when an alert actually goes out, so throttled calls do not extend the
            // wait.
            lastAlertTime = now;
        }

        Logger.debug(getClass().getName(), "ZmAlertsHandler: shouldBeSendNow: " + shouldSend);

        // Drops the cache so that fences are reread on the next call.
        if (fences != null) {
            fenceCount = 0;
            fences.clear();
            fences = null;
        }

        return shouldSend;
    }

    /**
     * Casts to AlertBase to set the flag, then saves through a new FenceStore; a save that returns
     * -1 because no DAO is available is ignored.
     */
    private void setState(Alert2 alert, int state) {
        ((AlertBase) alert).setTriggered(state);

        FenceStoreFactory.create(context).save(alert);
    }

}
