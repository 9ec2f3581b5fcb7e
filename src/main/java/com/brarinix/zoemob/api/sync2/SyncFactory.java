package com.brarinix.zoemob.api.sync2;

import android.content.Context;

import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.sync.AccomplishedVisitsSync;
import com.brarinix.zoemob.api.sync.AlertsSync;
import com.brarinix.zoemob.api.sync.AppUsersSync;
import com.brarinix.zoemob.api.sync.AppVersionSync;
import com.brarinix.zoemob.api.sync.CheckInOutSync;
import com.brarinix.zoemob.api.sync.CompanySyncManager;
import com.brarinix.zoemob.api.sync.CustomerSyncTask;
import com.brarinix.zoemob.api.sync.VisitsOverviewSync;
import com.brarinix.zoemob.api.util.PackageVerifier;

/**
 * Hands out a new sync of each kind. Every getter first checks the caller's package name with
 * PackageVerifier, like DaoFactory. The getter names don't say what they return: see each one.
 */
public final class SyncFactory {

    /**
     * Planned visits, check-ins and their uploads.
     */
    public static PlannedVisitSync getSettingsSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new PlannedVisitSync(context);
    }

    /**
     * Companies of the device and their configuration.
     */
    public static CompanySyncManager getStatusSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new CompanySyncManager(context);
    }

    /**
     * This device's record and avatar.
     */
    public static DeviceSync getDataSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new DeviceSync(context);
    }

    /**
     * The mandatory app version.
     */
    public static AppVersionSync getEventSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new AppVersionSync(context);
    }

    /**
     * The company's app users.
     */
    public static AppUsersSync getBatterySync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new AppUsersSync(context);
    }

    /**
     * Geofence alerts.
     */
    public static AlertsSync getDeviceSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new AlertsSync(context);
    }

    public static ReadingSync getReadingSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new ReadingSync(context);
    }

    public static StatisticSync getStatisticSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new StatisticSync(context);
    }

    /**
     * Device communications (server settings sent to this device).
     */
    public static DeviceCommSync getConfigSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new DeviceCommSync(context);
    }

    /**
     * Device information sent to the server.
     */
    public static DeviceInfoSync getCacheSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new DeviceInfoSync(context);
    }

    /**
     * Customers and their contacts.
     */
    public static CustomerSyncTask getFileSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new CustomerSyncTask(context);
    }

    /**
     * Finished visits.
     */
    public static AccomplishedVisitsSync getPingSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new AccomplishedVisitsSync(context);
    }

    /**
     * Answered forms.
     */
    public static QuizAnswersSync getTypeSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new QuizAnswersSync(context);
    }

    /**
     * The visits overview of a company's app user over a time range.
     */
    public static VisitsOverviewSync getGpsSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new VisitsOverviewSync(context);
    }

    /**
     * Check-ins, check-outs and answered tasks.
     */
    public static CheckInOutSync getWifiSync(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        return new CheckInOutSync(context);
    }
}
