/*
 * Gets a one-time panel token for a user and opens the panel in a browser with that token. Builder
 * checks its inputs, defaults the path to LOCATION_LIVE and the browser to Custom Tabs, and
 * switches to the external browser when Chrome offers no Custom Tabs service. requestToken
 * registers this object on the default EventBus and sends the request. The response or error
 * listener turns the reply into a TokenResult event, and onMessageEvent unregisters, reports to
 * the Listener and launches the sign URL. requestToken is the only place that registers, so each
 * call expects one result event before the next call.
 */
package com.brarinix.zoemob.api.account;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarinix.zoemob.api.AppResourceIds;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.sync.SyncBase;
import com.brarinix.zoemob.api.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides a indirect way to log the user in the panel.
 *
 * This class receives and navigation, or tab location, path and a userId to requests
 * a token from the backend to authorize the sign to the online panel. Then it indicate the
 * user browser to navigate to the specific panel path.
 *
 */
public final class ZmTokenLogin extends SyncBase {

    /**
     * Represents the url path to the panel. Add this constant to the query parameter
     * in the #sign url.
     */
    public enum Path {
        /**
         * Each entry pairs an id with the fragment appended after the token in the sign URL. Ids
         * are not in declaration order: FORMS is 23 but is declared after NEW_CUSTOMER at 28.
         */
        LOCATION_LIVE(0, "#location/live"), LOCATION_HISTORY(1, "#location/history"), VISITS_MANAGER_CONTRIBUTORS(2, "#visits/manager/calendar"), VISITS_MANAGER_CUSTOMERS(3, "#visits/manager/customerCalendar"), VISITS_MANAGER_MAP(4, "#visits/manager/map"), VISITS_MANAGER_RECYCLE_VISITS(5, "#visits/recycler"),
        REPORTS_OVERVIEW(6, "#reports/visits/overview"), REPORTS_BUSY_RATE(7, "#reports/visits/plannedbusyrate"), REPORTS_BUSY_RATE_AUDIT(8, "#reports/visits/accomplishedbusyrate"), REPORTS_PORTFOLIO_COVERAGE(9, "#reports/portfoliocoverage"), REPORTS_TYPE_REASON_RESULT(10, "#reports/visits/typereasonresult"),
        REPORTS_CUSTOM(11, "#reports/custom"), REPORTS_PLANNED_VISITS(12, "#reports/visits/planned"), REPORTS_ACCOMPLISHED_VISITS(13, "#reports/visits/accomplished"), REPORTS_RESEARCHES(14, "#reports/visits/research"),
        SETTINGS_USERS(15, "#users"), SETTINGS_USERS_HIERARCHY(16, "#team"), SETTINGS_PROFILES(17, "#profiles"), SETTINGS_VISIT_TYPES(18, "#visits/types"), SETTINGS_VISIT_RESULTS(19, "#visits/results"), SETTINGS_VISIT_CANCEL_REASONS(20, "#visits/cancelreasons"),
        SETTINGS_CUSTOMERS_TYPES(21, "#customers/types"), SETTINGS_CUSTOMERS_STAGES(22, "#customers/stages"),
        CUSTOMERS(24, "#customers"),

        NEW_CUSTOMER(28, "#customers/new"),

        FORMS(23, "#visits/researches/quizzes"),
        CONTRIBUTORS(25, "#contributors"),
        CONTRIBUTORS_HISTORY(26, "#contributors/history"),
        COVERAGE_AREA(27, "#areas/manager");
        /**
         * internal id;
         */
        private int mPathLocation;
        private String mUri;

        Path(int value, String uriPath){
            this.mPathLocation = value;
            this.mUri = uriPath;
        }
    }

    public enum BrowserType {
        EXTERNAL, CUSTOM_TABS;
    }

    /**
     * onError receives 1 for a network error, 3 for a response that could not be read, and 2 when
     * no activity could open the external browser URL.
     */
    public interface Listener{
        void onNavigate(Path path);
        void onError(int errorCode);
    }

    /**
     * Carries one request outcome over the EventBus. Status 0 means token, userId and validUntil
     * were filled from the response; any higher value is an error code passed to the Listener.
     */
    final class TokenResult {
        private int status;
        private String token;
        private long userId;
        private int validUntil;

        TokenResult(int status) {
            this.status = status;
        }
    }

    private long userId;
    private Path path;
    private BrowserType browserType;
    private ZmTokenLogin subscriber;
    private Listener listener;
    private String baseUrl;
    private int toolbarColor;
    /**
     * Extra text from Builder.setUrl, appended as is after the path fragment.
     */
    private String query;

    /**
     * Field initializers run after the superclass constructor returns, so this reads the inherited
     * context as super(builder.context) left it.
     */
    private SettingsStore preferences = SettingsFactory.create(context);

    public static final class Builder {
        private Context context;
        private long userId;
        private  Path path;
        private BrowserType browserType;
        private Listener listener;
        private String url;

        public Builder(Context context){
            this.context = context;
        }

        public final Builder setUserId(long userId){
            this.userId = userId;
            return this;
        }

        public final Builder setPath(Path path){
            this.path = path;
            return this;
        }

        public final Builder setUrl(String url){
            this.url = url;
            return this;
        }

        public final Builder setBrowserType(BrowserType browserType){
            this.browserType = browserType;
            return this;
        }

        public final Builder setListener(Listener listener){
            this.listener = listener;
            return this;
        }

        /**
         * Throws for a null context or a negative userId; an unset userId stays 0 and passes.
         */
        public final ZmTokenLogin build(){
            if(this.context == null){
                throw new IllegalArgumentException("Context cannot be null!");
            }
            if(this.userId < 0){
                throw new IllegalArgumentException("Need an exist userId.");
            }
            this.path = this.path == null ? Path.LOCATION_LIVE : this.path;
            this.browserType = this.browserType == null ? BrowserType.CUSTOM_TABS : this.browserType;
            // Fall back to the external browser when Chrome offers no Custom Tabs service
            if(this.browserType == BrowserType.CUSTOM_TABS) {
                Intent customTabServiceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
                customTabServiceIntent.setPackage("com.android.chrome");
                PackageManager packageManager = context.getPackageManager();
                // Queries for the Custom Tabs service inside the Chrome package only, so on a
                // device without it the type becomes EXTERNAL.
                List<ResolveInfo> packages = packageManager.queryIntentServices(customTabServiceIntent, 0);
                if ((packages == null) || (packages.isEmpty())) {
                    browserType = BrowserType.EXTERNAL;
                }
            }

            return new ZmTokenLogin(this);
        }
    }

    /**
     * Creates a login from the builder's settings.
     */
    private ZmTokenLogin(Builder builder){
        super(builder.context);
        this.userId = builder.userId;
        this.path = builder.path;
        this.browserType = builder.browserType;
        this.listener = builder.listener;
        this.query = builder.url;
        // The app's package name selects the panel host and toolbar color; any other package gets
        // the second host and the primary color.
        if(this.context.getPackageName().equalsIgnoreCase("com.example.fieldteam")){
            this.baseUrl = "https://panel.brand-one.example";
            this.toolbarColor = androidx.core.content.ContextCompat.getColor(context, AppResourceIds.ColorIds.colorAccent);
        } else {
            this.baseUrl = "https://panel.brand-two.example";
            this.toolbarColor = androidx.core.content.ContextCompat.getColor(context, AppResourceIds.ColorIds.colorPrimary);
        }
        // The EventBus register and unregister calls use this reference.
        this.subscriber = this;
    }

    /**
     * Sends the same request as requestToken, including forceLogout 1, but without EventBus
     * registration. Both callbacks discard their input, so no Listener method is called.
     */
    public final void logout(){
        String URL = preferences.getValue("zfTokenLoginURL");
        // The default URL is written back to settings, so later calls read it from there.
        if(URL == null || URL.length() <= 0){
            URL = "https://api.service-one.example/attendants/zfPanelToken.php";
            preferences.putValue("zfTokenLoginURL", URL);
        }

        JSONObject dataObject = new JSONObject();

        try {
            dataObject.put("userId", this.userId);
            dataObject.put("forceLogout", 1);
        }catch (Exception e){
            Logger.log(this.getClass().getName(), "Error to put userId on data!");
        }

        // The request carries two string parameters: cmd, and data holding JSON text such as
        // {"userId":42,"forceLogout":1}.
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "POST");
        params.put("data", dataObject.toString());

        this.sendRequest(URL, params, new Response.Listener(){
            @Override
            public final void onResponse(Object response){
                // The response is ignored
            }
        }, new Response.ErrorListener(){
            @Override
            public final void onErrorResponse(VolleyError error) {
                // Errors are ignored
            }
        });
    }

    /**
     * Perform the request token.
     */
    public final void requestToken(){
        //Register the subscribe to listen an event
        EventBus.getDefault().register(this.subscriber);
        String URL = preferences.getValue("zfTokenLoginURL");
        if(URL == null || URL.length() <= 0){
            URL = "https://api.service-one.example/attendants/zfPanelToken.php";
            preferences.putValue("zfTokenLoginURL", URL);
        }

        JSONObject dataObject = new JSONObject();

        try {
            dataObject.put("userId", this.userId);
            dataObject.put("forceLogout", 1);
        }catch (Exception e){
            Logger.log(this.getClass().getName(), "Error to put userId on data!");
        }

        Map<String, String> params = new HashMap<>();
        params.put("cmd", "POST");
        params.put("data", dataObject.toString());

        // Uses the field listeners, whose outcome comes back through the EventBus to
        // onMessageEvent.
        this.sendRequest(URL, params, responseListener, errorListener);
    }

    /**
     * Processes the response
     */
    private Response.Listener<String> responseListener = new Response.Listener(){
        @Override
        public final void onResponse(Object res) {
            // The reply is cast to String, and an empty body is reported as status 3.
            String response = (String) res;
            if(TextUtils.isEmpty(response)){
                EventBus.getDefault().post(new TokenResult(3));
                return;
            }

            Logger.log("QuintusTokenLogin", "Response received");
            //Get the object data
            long userId;
            int validUntil;
            String token;

            try{
                // The expected shape is {"data":[{"token":...,"validUntil":...,"userId":...}]}.
                // Only the first array element is read, and any deviation, including a malformed
                // body or a missing field, posts status 3.
                JSONObject jsonResponse = new JSONObject(response);
                if(!jsonResponse.has("data")){
                    EventBus.getDefault().post(new TokenResult(3));
                    return;
                }
                Object data = jsonResponse.get("data");
                if(!(data instanceof JSONArray)){
                    EventBus.getDefault().post(new TokenResult(3));
                    return;
                }
                if(((JSONArray) data).length() <= 0){
                    EventBus.getDefault().post(new TokenResult(3));
                    return;
                }
                JSONObject dataObject = ((JSONArray) data).getJSONObject(0);
                token = dataObject.getString("token");
                validUntil = dataObject.getInt("validUntil");
                // userId is read as a string and parsed, so a non-numeric value also lands in the
                // catch.
                userId = Long.valueOf(dataObject.getString("userId"));
            }catch (Exception error){
                Logger.log(this.getClass().getName(), "Error getting token information from server response!");
                EventBus.getDefault().post(new TokenResult(3));
                return;
            }

            TokenResult result = new TokenResult(0);
            result.userId = userId;
            result.validUntil = validUntil;
            result.token = token;

            EventBus.getDefault().post(result);
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener(){
        @Override
        public final void onErrorResponse(VolleyError error) {
            // Every error delivered to this callback becomes status 1.
            EventBus.getDefault().post(new TokenResult(1));
        }
    };

    /**
     * Listen for a token result and redirect.
     * @param result The token result posted by the response listeners.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(TokenResult result){
        //Unregister the subscribe
        EventBus.getDefault().unregister(this.subscriber);
        // MAIN delivery runs this on the main thread, where the browser is launched. Unregistering
        // first means a later result is delivered only after another requestToken call. Any status
        // above zero ends here with onError.
        if(result.status > 0){
            if(this.listener != null){
                this.listener.onError(result.status);
            }
            return;
        }

        String token = result.token;
        // For example, token abc with LOCATION_LIVE and no query gives baseUrl +
        // "/?tfa=abc#location/live"; a query is appended after the fragment.
        String signUrl = this.baseUrl + "/";
        signUrl += "?tfa=" + token;
        signUrl += this.path.mUri;
        if(!TextUtils.isEmpty(query)){
            signUrl += query;
        }
        Uri url = Uri.parse(signUrl);

        // The log line leaves out the token.
        Logger.log("QuintusZmTokenLogin", "sign url: " + this.baseUrl + "/" + this.path.mUri);

        //notify the listener
        if(this.listener != null){
            // onNavigate fires before the browser opens, so when the external launch fails the
            // listener sees onNavigate and then onError(2).
            this.listener.onNavigate(this.path);
        }

        //Handle the BrowserType to open the url
        if(this.browserType == BrowserType.EXTERNAL){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e){
                if(this.listener != null){
                    this.listener.onError(2);
                }
            }
        } else if(this.browserType == BrowserType.CUSTOM_TABS) {
            // The tab uses the toolbar color chosen in the constructor, shows the page title,
            // disables instant apps and keeps the URL bar from hiding while scrolling.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(this.toolbarColor);
            builder.setShowTitle(true);
            builder.setInstantAppsEnabled(false);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", false);
            customTabsIntent.launchUrl(context, url);
        }
    }
}
