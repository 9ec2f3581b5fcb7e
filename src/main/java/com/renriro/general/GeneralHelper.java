package com.renriro.general;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zlifecare.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens: units and formatting, keyboard, network, geocoding, map
 * markers, intents, and a few values kept per planned visit in the settings.
 */
public final class GeneralHelper {

    private static final String TAG = "GeneralHelper";

    /**
     * Settings key prefixes for the values kept per planned visit (followed by its row id).
     */
    private static final String KEY_VISIT_TYPE_ID = "plannedVisitTypeId_";
    private static final String KEY_VISIT_ETA = "plannedVisitEta_";

    private GeneralHelper() {
    }

    // ------------------------------------------------------------------------------------------
    // Units and screen
    // ------------------------------------------------------------------------------------------

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dpToPx(final int dp, final Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * {width, height} of the display in pixels.
     */
    public static int[] getScreenSize(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Widest item of the adapter, measured unconstrained; used as a popup's content width.
     */
    public static int measureAdapterMaxWidth(final Context context, final ListAdapter adapter) {
        int maxWidth = 0;
        if (adapter == null) {
            return maxWidth;
        }
        final FrameLayout parent = new FrameLayout(context);
        final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        View itemView = null;
        int itemType = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int type = adapter.getItemViewType(i);
            if (type != itemType) {
                itemType = type;
                itemView = null;
            }
            itemView = adapter.getView(i, itemView, parent);
            itemView.measure(unspecified, unspecified);
            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
        }
        return maxWidth;
    }

    /**
     * Tints the background (the underline) of an input.
     */
    public static void tintBackground(final EditText editText, final int color) {
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
    }

    // ------------------------------------------------------------------------------------------
    // Keyboard, network, locale, app
    // ------------------------------------------------------------------------------------------

    /**
     * Hides the soft keyboard shown for the window of the token.
     */
    public static void hideKeyboard(final Context context, final IBinder windowToken) {
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && windowToken != null) {
            manager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Hides the soft keyboard of the activity's focused view (or its window).
     */
    public static void hideKeyboardFromActivity(final Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null && activity.getWindow() != null) {
            view = activity.getWindow().getDecorView();
        }
        if (view != null) {
            hideKeyboard(activity, view.getWindowToken());
        }
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Same check as CommonUtils.isValidEmail.
     */
    public static boolean isValidEmail(final String email) {
        return CommonUtils.isValidEmail(email);
    }

    /**
     * The locale the app's resources are shown in.
     */
    public static Locale getLocale(final Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    /**
     * The application's label.
     */
    public static String getAppName(final Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void dialPhone(final Context context, final String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber.trim()));
        startActivity(context, intent);
    }

    /**
     * Opens an e-mail app with the recipients filled in.
     */
    public static void sendEmail(final Context context, final String[] recipients) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        startActivity(context, intent);
    }

    private static void startActivity(final Context context, final Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logError(TAG, "No activity for " + intent.getAction());
        }
    }

    // ------------------------------------------------------------------------------------------
    // Text and numbers
    // ------------------------------------------------------------------------------------------

    /**
     * The value, or " - " when it is empty or the text "null".
     */
    public static String valueOrDash(final String value) {
        if (TextUtils.isEmpty(value) || value.equalsIgnoreCase("null")) {
            return " - ";
        }
        return value;
    }

    /**
     * The number padded with leading zeros to at least the given count of digits.
     */
    public static String formatTwoDigits(final int value, final int digits) {
        if (digits <= 0) {
            return String.valueOf(value);
        }
        return String.format(Locale.US, "%0" + digits + "d", value);
    }

    /**
     * Seconds as "HH:mm:ss" (withSeconds) or "HH:mm"; hours are not wrapped at 24.
     */
    public static String formatDuration(final int seconds, final boolean withSeconds) {
        final long total = Math.abs((long) seconds);
        final long hours = total / 3600;
        final long minutes = (total % 3600) / 60;
        final long secs = total % 60;
        final String text = withSeconds
                ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%02d:%02d", hours, minutes);
        return seconds < 0 ? "-" + text : text;
    }

    /**
     * Great-circle (haversine) distance in kilometres.
     */
    public static double calculateDistanceKm(final double lat1, final double lon1,
                                             final double lat2, final double lon2) {
        final double earthRadiusKm = 6371.0;
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return earthRadiusKm * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------------------------------
    // Dates
    // ------------------------------------------------------------------------------------------

    /**
     * Parses date with inPattern and formats it with outPattern; the input is returned unchanged
     * when it cannot be parsed.
     */
    public static String reformatDate(final String date, final String inPattern, final String outPattern,
                                      final Locale locale) {
        if (date == null) {
            return "";
        }
        try {
            final Date parsed = new SimpleDateFormat(inPattern, locale).parse(date);
            return new SimpleDateFormat(outPattern, locale).format(parsed);
        } catch (ParseException | IllegalArgumentException e) {
            return date;
        }
    }

    /**
     * Day and month in the locale's order, e.g. "31/12" or "12/31".
     */
    public static String formatDayMonth(final String date, final String inPattern, final Locale locale) {
        return reformatDate(date, inPattern,
                android.text.format.DateFormat.getBestDateTimePattern(locale, "ddMM"), locale);
    }

    /**
     * Short month and year, e.g. "Dec 2024" (the same text as reformatDate with "MMM yyyy").
     */
    public static String formatMonthYear(final String date, final String inPattern, final Locale locale) {
        return reformatDate(date, inPattern, "MMM yyyy", locale);
    }

    // ------------------------------------------------------------------------------------------
    // Addresses
    // ------------------------------------------------------------------------------------------

    /**
     * The first geocoder address at the position, or null. Blocking: call it off the UI thread.
     */
    public static Address getAddressFromLatLng(final Context context, final LatLng position) {
        if (position == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            final List<Address> addresses = new Geocoder(context, getLocale(context))
                    .getFromLocation(position.latitude, position.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.logError(TAG, "Geocoder error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Address text of the location: the whole address (fullAddress) or its first line; null
     * when nothing is found. Blocking: call it off the UI thread.
     */
    public static String getAddress(final Context context, final Location location, final boolean fullAddress) {
        if (location == null) {
            return null;
        }
        final Address address = getAddressFromLatLng(context, new LatLng(location.getLatitude(), location.getLongitude()));
        if (address == null) {
            return null;
        }
        if (fullAddress) {
            return formatAddress(address);
        }
        return address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : formatAddress(address);
    }

    /**
     * Same as getAddress.
     */
    public static String getAddressFromLocation(final Context context, final Location location, final boolean fullAddress) {
        return getAddress(context, location, fullAddress);
    }

    /**
     * The address lines joined with ", ", or its parts when it has no lines.
     */
    public static String formatAddress(final Address address) {
        final StringBuilder text = new StringBuilder();
        if (address.getMaxAddressLineIndex() >= 0) {
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                append(text, address.getAddressLine(i));
            }
        } else {
            String street = address.getThoroughfare();
            if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(address.getSubThoroughfare())) {
                street += ", " + address.getSubThoroughfare();
            }
            append(text, street);
            append(text, address.getSubLocality());
            append(text, address.getLocality() != null ? address.getLocality() : address.getSubAdminArea());
            append(text, getStateAbbreviation(address));
            append(text, address.getPostalCode());
            append(text, address.getCountryName());
        }
        return text.toString();
    }

    private static void append(final StringBuilder text, final String part) {
        if (TextUtils.isEmpty(part)) {
            return;
        }
        if (text.length() > 0) {
            text.append(", ");
        }
        text.append(part);
    }

    private static final Map<String, String> BRAZILIAN_STATES = new HashMap<String, String>();

    static {
        final String[][] states = {
                {"acre", "AC"}, {"alagoas", "AL"}, {"amapa", "AP"}, {"amazonas", "AM"},
                {"bahia", "BA"}, {"ceara", "CE"}, {"distrito federal", "DF"},
                {"espirito santo", "ES"}, {"goias", "GO"}, {"maranhao", "MA"},
                {"mato grosso", "MT"}, {"mato grosso do sul", "MS"}, {"minas gerais", "MG"},
                {"para", "PA"}, {"paraiba", "PB"}, {"parana", "PR"}, {"pernambuco", "PE"},
                {"piaui", "PI"}, {"rio de janeiro", "RJ"}, {"rio grande do norte", "RN"},
                {"rio grande do sul", "RS"}, {"rondonia", "RO"}, {"roraima", "RR"},
                {"santa catarina", "SC"}, {"sao paulo", "SP"}, {"sergipe", "SE"},
                {"tocantins", "TO"}
        };
        for (String[] state : states) {
            BRAZILIAN_STATES.put(state[0], state[1]);
        }
    }

    /**
     * Two-letter code after " - " or ", " in an address line, e.g. "São Paulo - SP, 01310-200".
     */
    private static final Pattern STATE_IN_LINE = Pattern.compile("(?:-|,)\\s([A-Z]{2})(?=,|\\s|$)");

    /**
     * The state (admin area) as its short code: a code already given, a Brazilian state's code,
     * or a two-letter code found in the address line; otherwise the admin area as it is.
     */
    public static String getStateAbbreviation(final Address address) {
        final String adminArea = address.getAdminArea();
        if (adminArea != null && adminArea.trim().length() > 0 && adminArea.trim().length() <= 3) {
            return adminArea.trim().toUpperCase(Locale.US);
        }
        if (adminArea != null) {
            final String key = Normalizer.normalize(adminArea.trim(), Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "").toLowerCase(Locale.US);
            final String code = BRAZILIAN_STATES.get(key);
            if (code != null) {
                return code;
            }
        }
        if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
            final Matcher matcher = STATE_IN_LINE.matcher(address.getAddressLine(0));
            String code = null;
            while (matcher.find()) {
                code = matcher.group(1);
            }
            if (code != null) {
                return code;
            }
        }
        return adminArea;
    }

    // ------------------------------------------------------------------------------------------
    // Map markers
    // ------------------------------------------------------------------------------------------

    /**
     * Round marker in the given colour with the visit's sequence number in it (no number when
     * null).
     */
    public static BitmapDescriptor createPlannedVisitMarker(final Context context, final Integer number,
                                                            final Integer color) {
        final int size = dpToPx(30, context);
        final float stroke = dpToPx(2, context);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color != null ? color : ContextCompat.getColor(context, R.color.primary));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - stroke, fill);

        final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(stroke);
        border.setColor(0xFFFFFFFF);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - stroke, border);

        if (number != null) {
            final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(0xFFFFFFFF);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    number > 99 ? 10 : 13, context.getResources().getDisplayMetrics()));
            final float baseline = size / 2f - (text.descent() + text.ascent()) / 2f;
            canvas.drawText(String.valueOf(number), size / 2f, baseline, text);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Speech-bubble marker (point at the bottom centre) with the user's name and the time of the
     * reading (with the date when it is not from today).
     */
    public static Bitmap createTimeMarkerBitmap(final Context context, final PanelAccess user, final Reading2 reading) {
        final String name = user != null && !TextUtils.isEmpty(user.getName()) ? user.getName() : "";
        String time = "";
        if (reading != null && reading.getTimestamp() > 0) {
            final Date date = new Date(CommonUtils.secondsToMillis(reading.getTimestamp()));
            time = android.text.format.DateFormat.getTimeFormat(context).format(date);
            if (!CommonUtils.isToday(reading.getTimestamp())) {
                time = android.text.format.DateFormat.getDateFormat(context).format(date) + " " + time;
            }
        }

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        namePaint.setColor(0xFFFFFFFF);
        namePaint.setTypeface(Typeface.DEFAULT_BOLD);
        namePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
        final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setColor(0xFFFFFFFF);
        timePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, metrics));

        final int padding = dpToPx(6, context);
        final int pointer = dpToPx(8, context);
        final float nameHeight = namePaint.descent() - namePaint.ascent();
        final float timeHeight = timePaint.descent() - timePaint.ascent();
        final int width = (int) Math.ceil(Math.max(Math.max(namePaint.measureText(name), timePaint.measureText(time)),
                2 * pointer)) + 2 * padding;
        final int bubbleHeight = (int) Math.ceil(nameHeight + timeHeight) + 2 * padding;

        final Bitmap bitmap = Bitmap.createBitmap(width, bubbleHeight + pointer, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(ContextCompat.getColor(context, R.color.primary));
        final float radius = dpToPx(4, context);
        canvas.drawRoundRect(new RectF(0, 0, width, bubbleHeight), radius, radius, fill);
        final Path tip = new Path();
        tip.moveTo(width / 2f - pointer, bubbleHeight);
        tip.lineTo(width / 2f + pointer, bubbleHeight);
        tip.lineTo(width / 2f, bubbleHeight + pointer);
        tip.close();
        canvas.drawPath(tip, fill);

        canvas.drawText(name, padding, padding - namePaint.ascent(), namePaint);
        canvas.drawText(time, padding, padding + nameHeight - timePaint.ascent(), timePaint);
        return bitmap;
    }

    // ------------------------------------------------------------------------------------------
    // Values kept per planned visit, and onboarding marks
    // ------------------------------------------------------------------------------------------

    /**
     * Keeps the visit type chosen for the planned visit (null removes it).
     */
    public static void savePlannedVisitTypeId(final Context context, final String plannedVisitId, final Long typeId) {
        final SettingsStore settings = SettingsFactory.create(context);
        if (typeId == null) {
            settings.delete(KEY_VISIT_TYPE_ID + plannedVisitId);
        } else {
            settings.putValue(KEY_VISIT_TYPE_ID + plannedVisitId, String.valueOf(typeId));
        }
    }

    /**
     * The visit type kept for the planned visit, or -1.
     */
    public static Long getPlannedVisitTypeId(final Context context, final String plannedVisitId) {
        final String value = SettingsFactory.create(context).getValue(KEY_VISIT_TYPE_ID + plannedVisitId);
        if (TextUtils.isEmpty(value)) {
            return -1L;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Forgets the visit type kept for the planned visit.
     */
    public static void clearPlannedVisitTypeId(final Context context, final String plannedVisitId) {
        savePlannedVisitTypeId(context, plannedVisitId, null);
    }

    /**
     * Keeps the travel estimate (a distance matrix result) of the planned visit as JSON text,
     * with its class name; null removes it.
     */
    public static void savePlannedVisitEta(final Context context, final String plannedVisitId, final Object eta) {
        final SettingsStore settings = SettingsFactory.create(context);
        if (eta == null) {
            settings.delete(KEY_VISIT_ETA + plannedVisitId);
            return;
        }
        try {
            final JSONObject stored = new JSONObject();
            stored.put("type", eta.getClass().getName());
            stored.put("value", new Gson().toJson(eta));
            settings.putValue(KEY_VISIT_ETA + plannedVisitId, stored.toString());
        } catch (JSONException e) {
            Logger.logError(TAG, "Could not save the ETA of planned visit " + plannedVisitId);
        }
    }

    /**
     * The travel estimate kept for the planned visit, as the type it was saved with, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T loadPlannedVisitEta(final Context context, final String plannedVisitId) {
        final String text = SettingsFactory.create(context).getValue(KEY_VISIT_ETA + plannedVisitId);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            final JSONObject stored = new JSONObject(text);
            final Class<?> type = Class.forName(stored.getString("type"));
            return (T) new Gson().fromJson(stored.getString("value"), type);
        } catch (JSONException | ClassNotFoundException | RuntimeException e) {
            Logger.logError(TAG, "Could not read the ETA of planned visit " + plannedVisitId);
            return null;
        }
    }

    /**
     * Marks an onboarding step of the dashboard as done for the company and app user.
     */
    public static void markDashboardOnboard(final Context context, final long companyId, final long appUserId,
                                            final String step) {
        SettingsFactory.create(context).putValue(step + "_" + companyId + "_" + appUserId, "true");
    }
}
