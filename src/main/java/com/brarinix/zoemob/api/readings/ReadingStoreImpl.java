/*
 * Keeps location readings in a local database through a DAO and filters each new reading before
 * saving it. Each query method gets the DAO from its factory and opens it. It returns null for an
 * empty result or a missing DAO. addReading keeps the last accepted timestamp in the settings
 * store, so successive calls share that state and a reading is kept only if it is later than that
 * timestamp. flush hands readings to the sync component, and updateAccounts sends one request to a
 * URL held in settings.
 */
package com.brarinix.zoemob.api.readings;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.ReadingDto;
import com.brarinix.zoemob.api.db.ReadingsDao;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.http.HttpRequesterFactory;
import com.brarinix.zoemob.api.http.RequestSender;
import com.brarinix.zoemob.api.http.ResponseHandler;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.sync2.ReadingSync;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import java.util.Calendar;
import java.util.List;

final class ReadingStoreImpl implements ReadingStore  {
	private Context context;

	/**
	 * Minimum gap in seconds a new reading must exceed past the last accepted one; a gap of
	 * exactly 30 is still dropped.
	 */
	private Integer minIntervalSeconds = 30;

	/**
	 * Largest distance in seconds allowed between a reading's timestamp and the device clock
	 * before the timestamp is replaced by the current time.
	 */
	private Integer maxDriftSeconds = 600;

	ReadingStoreImpl(final Context context) {
		this.context = context;
	}

	@Override
	public final List<Reading2> getReadingsForDate(final int year, final int month, final int day) {
		ReadingsDao dao = getDao();
		if (dao != null) {
			Calendar cal = Calendar.getInstance();
			// Calendar months are zero-based, so the 1-based month is shifted; the window runs
			// from 00:00:00 to 23:59:59 in the default time zone.
			cal.set(year, month - 1, day, 0, 0, 0);
			int dateStart = CommonUtils.calendarToSeconds(cal);
			cal.set(year, month - 1, day, 23, 59, 59);
			int dateEnd = CommonUtils.calendarToSeconds(cal);

			dao.open();
			List<Reading2> readings = dao.findReadingsBetween(dateStart, dateEnd);

			// An empty result is reported as null, the same as a missing DAO, so callers need to
			// test only for null.
			if (readings.size() == 0) {
				return null;
			}

			return readings;
		}

		return null;
	}

	@Override
	public final Reading2 getReading(final String readingId) {
		ReadingsDao dao = getDao();
		if (dao != null) {
			dao.open();
			return dao.findLatestReading(readingId);
		}

		return null;
	}

	@Override
	public final List<Reading2> getReadingsByKey(final String key, final boolean fullTransference) {
		ReadingsDao dao = getDao();
		if (dao != null) {
			dao.open();
			List<Reading2> readings = dao.findAllReadings(key, fullTransference);
			if (readings.size() == 0) {
				Logger.error(this.getClass().getName(), "readings.size() = 0; returning null");
				return null;
			}
			return readings;
		}

		Logger.error(this.getClass().getName(), "Received DAO = null");
		return null;
	}

	@Override
	public final void addReading(final Reading2 reading) {
		Boolean updateIdentifier = false;
		Boolean updateLatLng = false;

		Logger.debug(this.getClass().getName(), "Begin addReading");

		ReadingsDao dao = getDao();

		if (dao != null) {
			SettingsStore settings = SettingsFactory.create(context);

			// Defaults are written through a ReadingDto cast, so a reading lacking status or
			// device id must be a ReadingDto.
			if (reading.getStatus() == null) {
				((ReadingDto) reading).setStatus("n");
			}

			if (reading.getDeviceId() == null) {
				((ReadingDto) reading).setDeviceId(settings.getValue("deviceId"));
			}

			// With no stored value the floor is 0, so the first reading only needs a timestamp
			// above minIntervalSeconds.
			Integer latestReadingTimestamp = 0;
			if (settings.getValue("latestReadingAddedTimestamp") != null) {
				latestReadingTimestamp = Integer.valueOf(settings.getValue("latestReadingAddedTimestamp"));
			}

			Integer nowInSeconds = CommonUtils.longMillisToSeconds(Long.valueOf(System.currentTimeMillis()));
			Integer readingTimestamp = reading.getTimestamp();
			if (readingTimestamp.intValue() <= latestReadingTimestamp.intValue()) {
				Logger.debug("ZmLocationEngine(ReadingsImpl)", "Descartando reading: (" + readingTimestamp + " <= " + latestReadingTimestamp + ")");
				return;
			}

			// Example: with 1000 last accepted, a reading at 1030 gives a gap of 30, which is not
			// above 30, so it is dropped; 1031 is kept.
			if ((!updateLatLng || !updateIdentifier) && (readingTimestamp.intValue() - latestReadingTimestamp.intValue() <= minIntervalSeconds)) {
				Logger.debug("ZmLocationEngine(ReadingsImpl)", "Descartando reading: ((" + readingTimestamp + " - " + latestReadingTimestamp + ") <= " + minIntervalSeconds + "))");
				return;
			} else {
				// Replace timestamps too far from the device clock with the current time
				if ((readingTimestamp.intValue() > nowInSeconds + maxDriftSeconds) || (readingTimestamp.intValue() < (nowInSeconds - maxDriftSeconds))) {
					// Example: with now at 5000, a timestamp of 5700 exceeds 5600 and becomes
					// 5000; the ordering checks above used the original value.
					reading.setTimestamp(nowInSeconds);

					readingTimestamp = nowInSeconds;
				}

				reading.setCTime(nowInSeconds);

				settings.putValue("latestReadingAddedCtime", String.valueOf(nowInSeconds));
				// The stored floor is the possibly replaced timestamp, which the next call
				// compares against.
				settings.putValue("latestReadingAddedTimestamp", String.valueOf(readingTimestamp));
			}

			Logger.debug("ZmLocationEngine(ReadingsImpl)", "Salvando reading: " + reading.toString());

			dao.open();
			dao.saveReading(reading);
		}
	}

	@Override
	public final void flush() {
		ReadingSync readingSync;

		try {
			// prepare runs before sync; an exception from either is logged and swallowed, so
			// callers get no failure signal.
			readingSync = SyncFactory.getReadingSync(context);

			readingSync.prepare();
			readingSync.sync();
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Error: " + e.getMessage());
		}

	}

	/**
	 * Returns null when the factory throws, and each public method treats that as no data.
	 */
	private ReadingsDao getDao() {
		try {
			ReadingsDao dao = DaoFactory.getReadingsDao(context);

			return dao;
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not get DAO from factory");
			return null;
		}
	}

	@Override
	public final boolean updateAccounts(final String email) {
		// A one-element array lets the anonymous handler write the status back; it stays -1 if the
		// handler never runs.
		final int[] code = {-1};
		RequestSender request;
		try {
			request = HttpRequesterFactory.create(context, SettingsFactory.create(context).getValue("zfCompaniesURL"));
		} catch (ZmFactoryAccessDeniedException e) {
			Logger.error(this.getClass().getName(), "updateAccounts() - " + e.getMessage());
			return false;
		}
		request.addParam("cmd", "UPDATE");
		request.addParam("email", email);
		request.setHandler(new ResponseHandler() {
			@Override
			public void run() {
				code[0] = getStatusCode();
			}
		});
		request.send();
		// The status is read right after send(), so the result is true only if the handler has
		// already run with HTTP 200.
		return code[0] == 200;
	}
}
