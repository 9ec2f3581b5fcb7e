/*
 * Shows a text-only report of stored readings fetched with the "desc" key, followed by the total
 * row count of the readings table. The report is rebuilt on every resume, so it reflects the
 * store's state each time the screen comes back.
 */
package com.renriro.ui.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brarinix.zoemob.api.db.BaseDao;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MapDebugLocationsActivity extends AppCompatActivity {

    private ReadingStore readingStore;

    private DateFormat dateFormat;
    private DateFormat timeFormat;

    private TextView totalReadingsView;
    private TextView discardedLocationsView;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_debug_locations);

        this.context = this;
        // These use the default locale, so the output is day/month/year and 24-hour time, such as
        // 05/03/2024 and 14:07:09.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        discardedLocationsView = findViewById(R.id.tvDescardedLocations);
        totalReadingsView = findViewById(R.id.tvTotalReadings);
    }

    @Override
    protected void onResume() {
        super.onResume();

        StringBuffer sb = new StringBuffer();

        // A new store is created on each resume rather than once in onCreate.
        readingStore = ReadingStoreFactory.create(this);
        List<Reading2> discardedLocations = readingStore.getReadingsByKey("desc", true);
        if (discardedLocations != null && discardedLocations.size() > 0) {

            // Entries are numbered from 1 in list order, for example "1 - 05/03/2024 - 14:07:09 -
            // gps".
            int i = 1;
            for (Reading2 location : discardedLocations) {

                Date date = new Date();
                // The stored timestamp is passed through secondsToMillis before setTime, which
                // expects milliseconds since the epoch.
                long timeInMilliseconds = CommonUtils.secondsToMillis(location.getTimestamp());
                date.setTime(timeInMilliseconds);

                android.location.Location loc = location.getLocation();

                sb.append(i + " - " + dateFormat.format(date) + " - " + timeFormat.format(date) + " - " + loc.getProvider() + "\n");
                sb.append("Status: " + location.getStatus() + " - Visibility: " + location.getVisibility() + "\n");
                sb.append("Act: " + location.getDetectedActivityType() + " - " + location.getDetectedActivityConfidence() + "\n");
                sb.append("Lat: " + loc.getLatitude() + ", " + loc.getLongitude() + " - Accur: " + loc.getAccuracy() + "\n");
                sb.append("\n");

                i++;
            }
        } else {
            // A null or empty list shows this fixed text instead of entries.
            sb.append("Sem Locations");
        }

        discardedLocationsView.setText(sb);

        BaseDao dao = new BaseDao(context);

        // COUNT always returns one row, so the error branch is reached only if rawQuery returns
        // null or an empty cursor.
        String sql = "select count(_id) as total from readings";

        Cursor cursor = dao.rawQuery(sql, (String[]) null);
        if (cursor != null && cursor.getCount() > 0) {
            // moveToFirst is required because a fresh cursor starts before the first row.
            cursor.moveToFirst();
            int total = cursor.getInt(cursor.getColumnIndex("total"));
            totalReadingsView.setText("Total readings: " + total);
            cursor.close();
        } else {
            totalReadingsView.setText("ERROR: total readings");
            // The cursor is closed on both branches whenever it exists.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
