/*
 * Builds event records and passes them to a RecordWriter, stamping each with the current time,
 * status "n" and the name of the selected app user. logEvent and logEventWithException pack an
 * optional message and stack trace into a JSON object, and saveStatistic turns event, action and
 * that JSON into a Record. The user name is looked up again on every save from the
 * "appUserSelected" setting through the app-user store. Every public method returns without
 * writing anything when the context is null.
 */
package com.renriro.general;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Record;
import com.brarinix.zoemob.api.recorder.RecordWriter;
import com.brarinix.zoemob.api.recorder.RecordWriterFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStatisticLogger {
    // PROPERTIES
    private Context context;
    /**
     * Read on every save to find the selected user id.
     */
    private SettingsStore preferences;
    /**
     * Resolves that id to the user whose name fills the record's from field.
     */
    private AppUserStore userDao;

    public DeviceStatisticLogger(Context context) {
        this.context = context;

        preferences = SettingsFactory.create(this.context);

        this.userDao = AppUserStoreFactory.create(this.context);
    }

    public final void logEvent(String event, String action, String localId) {
        // Passing null skips the stack-trace step, so only the message is stored.
        logEventWithException(event, action, localId, null);
    }

    public final void logEventWithException(String event, String action, String localId, Exception exception) {
        if (context == null) {
            return;
        }

        try {
            JSONObject content = new JSONObject();

            // Null or empty ids are left out, so the JSON can end up with no keys at all.
            if (!TextUtils.isEmpty(localId)){
                content.put("msg", localId);
            }

            if (exception != null) {
                StringWriter errors = new StringWriter();
                // printStackTrace into a StringWriter captures the whole trace, causes included,
                // as one string.
                exception.printStackTrace(new PrintWriter(errors));

                content.put("stacktrace", errors.toString());
            }

            saveStatistic(event, action, content);

        } catch (JSONException ex) {
            // If building the JSON fails, no record is written and only this line is logged.
            Log.e(context.getClass().getSimpleName(), "Error to saveDeviceStatistic!");
        }
    }

    /**
     * The parameter named context is the JSON content and shadows the field; this.context is the
     * Android context.
     */
    public final void saveStatistic(String event, String action, JSONObject context) {
        if (this.context == null) {
            return;
        }

        RecordWriter rw = RecordWriterFactory.create(this.context);

        Record record = new Record();
        // The timestamp is stored as a string of epoch milliseconds.
        record.setTimestamp("" + System.currentTimeMillis());
        record.setStatus("n");
        record.setEvent(event);
        record.setAction(action);
        record.setFrom(getAppUserName());

        // An empty JSON object (length 0) leaves the content unset instead of storing "{}".
        if (context.length() > 0) {
            record.setContent(context.toString());
        }

        rw.write(record);
    }

    /**
     * @return the name of the selected app user, or an empty string
     */
    private String getAppUserName() {
        // Starting from an empty string means every path that finds no user returns "" rather than
        // null.
        String name = "";
        String appUserSelected;

        if (context != null && preferences != null && userDao != null) {
            appUserSelected = preferences.getValue("appUserSelected");

            if (TextUtils.isEmpty(appUserSelected)) {
                return name;

            } else {
                try {
                    // Long.valueOf throws on a non-numeric setting; the catch below turns that,
                    // and any store error, into an empty name.
                    PanelAccess panelAccess = userDao.getById(Long.valueOf(appUserSelected));

                    if (panelAccess != null) {
                        name += panelAccess.getName();
                    }

                } catch (Exception e) {

                    Log.e(this.getClass().getSimpleName(), "Error to load getFrom()");
                }
            }
        }

        return name;
    }
}
