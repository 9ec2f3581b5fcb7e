package com.brarinix.zoemob.api.sync2;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Record;
import com.brarinix.zoemob.api.db.StatisticsDao;
import com.brarinix.zoemob.api.http.HttpRequesterFactory;
import com.brarinix.zoemob.api.http.RequestSender;
import com.brarinix.zoemob.api.http.ResponseHandler;
import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Sends the usage statistics not sent yet ("n") to statisticsURL and deletes them once the server
 * takes them.
 */
public final class StatisticSync extends BaseSync {

    public StatisticSync(final Context context) {
        super(context);
    }

    @Override
    public void sync() {
        try {
            final StatisticsDao dao = DaoFactory.getStatisticsDao(context);
            dao.open();
            final List<Record> records = dao.findByStatus("n");
            if (records.isEmpty()) {
                return;
            }
            final JSONArray array = new JSONArray();
            for (final Record record : records) {
                array.put(new JSONObject()
                        .put("timestamp", record.getTimestamp())
                        .put("event", record.getEvent())
                        .put("action", record.getAction())
                        .put("from", record.getFrom())
                        .put("content", record.getContent()));
            }
            final RequestSender http = HttpRequesterFactory.create(context, settings.getValue("statisticsURL"));
            http.setHandler(new ResponseHandler() {
                @Override
                public void onSuccess() {
                    for (final Record record : records) {
                        dao.deleteById(record.getId());
                    }
                }
            });
            http.addParam("cmd", "POST");
            http.addParam("data", new JSONObject().put("statistics", array).toString());
            if (enabled) {
                http.sendAsync();
            } else {
                http.send();
            }
        } catch (final Exception e) {
            Logger.error(getClass().getName(), "Error to send statistics: " + e.getMessage());
        }
    }
}
