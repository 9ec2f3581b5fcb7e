/*
 * Hands out one cached DAO per table, created lazily on first request and kept in static fields
 * for the rest of the process. Every getter first passes the caller's package name to
 * PackageVerifier.verify, so verification happens before any instance is created or returned, and
 * it is repeated on every call, not just the first. After creation the context argument is used
 * only for that check, and the instance keeps whatever context it was built with.
 */
package com.brarinix.zoemob.api.db;

import android.content.Context;

import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.PackageVerifier;

/**
 * All state lives in static fields, so the getters are called without an instance.
 */
public final class DaoFactory {

	/**
	 * Each field stays null until its getter is first called and from then on holds that single
	 * instance.
	 */
	private static SettingsDao settingsDao = null;
	private static DeviceDao deviceDao = null;
	private static NotificationTable notificationTable = null;
	private static AlertTable alertTable = null;
	private static ContactDao contactDao = null;
	private static CustomerDao customerDao = null;
	private static PlannedVisitsDao plannedVisitsDao = null;
	private static AppUserDao appUserDao = null;
	private static CompanyDao companyDao = null;
	private static NotificationDao notificationDao = null;
	private static VisitResultDao visitResultDao = null;
	private static FileDao fileDao = null;
	private static PlannedVisitImageDao plannedVisitImageDao = null;
	private static VisitTypeDao visitTypeDao = null;
	private static FormDao formDao = null;
	private static VisitCancelReasonDao visitCancelReasonDao = null;
	private static ListTable listTable = null;
	private static ListItemTable listItemTable = null;
	private static AccomplishedVisitTable accomplishedVisitTable = null;
	private static TagDao tagDao = null;
	private static TaskDao taskDao = null;
	private static StatisticsDao statisticsDao = null;
	/**
	 * It has no explicit initializer, but as a static reference it starts null like the others.
	 */
	private static ReadingsDao readingsDao;

	public static ReadingsDao getReadingsDao(final Context context) throws ZmFactoryAccessDeniedException {
		// Called before the null check, so the verification runs on every request, including those
		// served from the cache.
		PackageVerifier.verify(context.getPackageName());
		if (readingsDao == null) {
			// The context passed on this first call is the one the new instance is built with;
			// later calls with another context still return this same instance.
			readingsDao = new ReadingsDao(context);
		}
		return readingsDao;
	}


    public static SettingsDao getSettingsDao(final Context context) throws ZmFactoryAccessDeniedException {
        PackageVerifier.verify(context.getPackageName());
        if (settingsDao == null) {
            settingsDao = new SettingsDao(context);
        }
        return settingsDao;
    }

	public static DeviceDao getDeviceDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (deviceDao == null) {
			deviceDao = new DeviceDao(context);
		}
		return deviceDao;
	}

	public static AlertTable getAlertTable(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (alertTable == null) {
			alertTable = new AlertTable(context);
		}
		return alertTable;
	}

	public static NotificationTable getNotificationTable(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (notificationTable == null) {
			notificationTable = new NotificationTable(context);
		}
		return notificationTable;
	}

	public static NotificationDao getNotificationDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (notificationDao == null) {
			notificationDao = new NotificationDao(context);
		}
		return notificationDao;
	}

	public static ContactDao getContactDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (contactDao == null) {
			contactDao = new ContactDao(context);
		}
		return contactDao;
	}

	public static CustomerDao getCustomerDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (customerDao == null) {
			customerDao = new CustomerDao(context);
		}
		return customerDao;
	}

	public static PlannedVisitsDao getPlannedVisitsDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (plannedVisitsDao == null) {
			plannedVisitsDao = new PlannedVisitsDao(context);
		}
		return plannedVisitsDao;
	}

	public static AppUserDao getAppUserDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (appUserDao == null) {
			appUserDao = new AppUserDao(context);
		}
		return appUserDao;
	}

	public static CompanyDao getCompanyDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (companyDao == null) {
			companyDao = new CompanyDao(context);
		}
		return companyDao;
	}

	public static VisitResultDao getVisitResultDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (visitResultDao == null) {
			// Construction binds the DAO to the visit result table and stores the context in
			// BaseDao's shared static field.
			visitResultDao = new VisitResultDao(context);
		}
		return visitResultDao;
	}

	public static FileDao getFileDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (fileDao == null) {
			fileDao = new FileDao(context);
		}
		return fileDao;
	}

	public static PlannedVisitImageDao getPlannedVisitImageDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (plannedVisitImageDao == null) {
			plannedVisitImageDao = new PlannedVisitImageDao(context);
		}
		return plannedVisitImageDao;
	}

	public static VisitTypeDao getVisitTypeDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (visitTypeDao == null) {
			// Construction binds the DAO to the visit type table and, like every BaseDao-based
			// DAO, replaces the shared static context.
			visitTypeDao = new VisitTypeDao(context);
		}
		return visitTypeDao;
	}

	public static FormDao getFormDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (formDao == null) {
			formDao = new FormDao(context);
		}
		return formDao;
	}

	public static VisitCancelReasonDao getVisitCancelReasonDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (visitCancelReasonDao == null) {
			visitCancelReasonDao = new VisitCancelReasonDao(context);
		}
		return visitCancelReasonDao;
	}

	public static ListTable getListTable(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (listTable == null) {
			listTable = new ListTable(context);
		}
		return listTable;
	}

	public static ListItemTable getListItemTable(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (listItemTable == null) {
			listItemTable = new ListItemTable(context);
		}
		return listItemTable;
	}

	public static AccomplishedVisitTable getAccomplishedVisitTable(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (accomplishedVisitTable == null) {
			accomplishedVisitTable = new AccomplishedVisitTable(context);
		}
		return accomplishedVisitTable;
	}

	public static TagDao getTagDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (tagDao == null) {
			tagDao = new TagDao(context);
		}
		return tagDao;
	}

	public static TaskDao getTaskDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (taskDao == null) {
			taskDao = new TaskDao(context);
		}
		return taskDao;
	}

	public static StatisticsDao getStatisticsDao(final Context context) throws ZmFactoryAccessDeniedException {
		PackageVerifier.verify(context.getPackageName());
		if (statisticsDao == null) {
			statisticsDao = new StatisticsDao(context);
		}
		return statisticsDao;
	}

}
