package com.brarinix.zoemob.api.sync2;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.ReadingsDao;
import com.brarinix.zoemob.api.http.HttpRequesterFactory;
import com.brarinix.zoemob.api.http.RequestSender;
import com.brarinix.zoemob.api.http.ResponseHandler;
import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Sends this device's unsent location readings ("n") to readingsURL. They are queued ("q") while
 * the post is out, become sent ("s") when the server takes them and go back to "n" when it fails.
 */
public final class ReadingSync extends BaseSync {

    public ReadingSync(final Context context) {
        super(context);
    }

    /**
     * Puts back in line the readings that an interrupted sync left queued.
     */
    public final void prepare() {
        final ReadingsDao dao = getDao();
        if (dao != null) {
            dao.open();
            dao.resetQueuedReadings();
        }
    }

    @Override
    public void sync() {
        final ReadingsDao dao = getDao();
        if (dao == null) {
            return;
        }
        dao.open();
        final List<Reading2> readings = dao.getUnsentReadings("100");
        if (readings.isEmpty()) {
            return;
        }
        try {
            final JSONArray array = new JSONArray();
            for (final Reading2 reading : readings) {
                final JSONObject item = new JSONObject();
                item.put("deviceId", reading.getDeviceId());
                item.put("timestamp", reading.getTimestamp());
                item.put("readings", reading.getReadings());
                array.put(item);
                reading.setStatus("q");
                dao.saveReading(reading);
            }
            final RequestSender http = HttpRequesterFactory.create(context, settings.getValue("readingsURL"));
            http.setHandler(new ReadingsCallback(dao, readings));
            http.addParam("cmd", "POST");
            http.addParam("data", new JSONObject().put("readings", array).toString());
            if (enabled) {
                http.sendAsync();
            } else {
                http.send();
            }
        } catch (final Exception e) {
            Logger.error(getClass().getName(), "Error to send readings: " + e.getMessage());
            dao.resetQueuedReadings();
        }
    }

    private ReadingsDao getDao() {
        try {
            return DaoFactory.getReadingsDao(context);
        } catch (final Exception e) {
            Logger.error(getClass().getName(), "Could not get DAO from factory");
            return null;
        }
    }

    private static final class ReadingsCallback extends ResponseHandler {
        private final ReadingsDao dao;
        private final List<Reading2> readings;

        ReadingsCallback(final ReadingsDao dao, final List<Reading2> readings) {
            this.dao = dao;
            this.readings = readings;
        }

        @Override
        public void onSuccess() {
            for (final Reading2 reading : readings) {
                reading.setStatus("s");
                dao.saveReading(reading);
            }
        }

        @Override
        public void onError() {
            dao.resetQueuedReadings();
        }
    }
}
