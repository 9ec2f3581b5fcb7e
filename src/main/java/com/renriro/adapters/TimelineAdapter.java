/*
 * Shows a timeline of Notification2 events using two row kinds picked by event type: customer sync
 * rows and new app user install rows. getItemViewType maps the event type to 0 or 1, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder then dispatches on the
 * holder's class, filling the title, message and time from the notification's JSON payload. Sync
 * rows also receive the customer and app user stores, a sync state, and tags holding the app user
 * and customer ids. setItems replaces the list and redraws.
 */
package com.renriro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.customers.CustomerInfoViewHolder;
import com.renriro.adapters.customers.CustomerSyncViewHolder;
import com.renriro.ui.activities.MainActivity;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Notification2;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;
    private Context context;
    private List<Notification2> items = null;
    private DateFormat timeFormat;
    private DateFormat dateFormat;
    private CustomerStore dataManager;
    private AppUserStore settingsManager;

    public TimelineAdapter(MainActivity activity, List<Notification2> items) {
        this.context = activity;
        this.activity = activity;
        this.items = items;
        // Both stores are created once here and passed to every sync row holder.
        this.dataManager = CustomerStoreFactory.create(this.context);
        this.settingsManager = AppUserStoreFactory.create(this.context);
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(this.context);
        this.dateFormat = android.text.format.DateFormat.getDateFormat(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only returns 0 or 1, so one of the branches below always assigns vh.
        RecyclerView.ViewHolder vh = null;
        if (viewType == 0) {
            FrameLayout lastCustomerView = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.customer_update_row, parent, false);
            vh = new CustomerSyncViewHolder(dateFormat, timeFormat, activity, dataManager, settingsManager, lastCustomerView);
        } else if (viewType == 1) {
            FrameLayout newAppUserInstallView = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_app_user_install_row, parent, false);
            vh = new CustomerInfoViewHolder(dateFormat, timeFormat, newAppUserInstallView);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Notification2 item = getItem(position);
        if (holder instanceof CustomerSyncViewHolder) {
            CustomerSyncViewHolder castHolder = (CustomerSyncViewHolder) holder;
            castHolder.setIcon(FontAwesome.Icon.faw_briefcase);

            // A missing key yields "", so the title and message are never null.
            String title = getPayloadString(item.getJsonData(),"title");
            String message = getPayloadString(item.getJsonData(),"msg");
            castHolder.setTitle(title);
            castHolder.setMessage(message);
            // Sync rows show the sync time, while install rows use the notification timestamp.
            castHolder.setTimestamp(item.getSyncTime());
            // A sync time of 1 or less marks the row as needing sync: 0 gives true, and any larger
            // time gives false.
            boolean doesNeedSync = item.getSyncTime() <= 1;
            castHolder.setSyncState(doesNeedSync);
            String customerId = getPayloadString(item.getJsonData(), "zfCustomerId");
            // The app user id goes first and the customer id second, both read from the payload.
            castHolder.bindSyncTag(getPayloadString(item.getJsonData(),"zfAppUserId"), customerId);
            castHolder.setCustomerTag(customerId);
        } else if (holder instanceof CustomerInfoViewHolder) {
            CustomerInfoViewHolder castHolder = (CustomerInfoViewHolder) holder;
            castHolder.setIcon(GoogleMaterial.Icon.gmd_person);

            String title = getPayloadString(item.getJsonData(),"title");
            String message = getPayloadString(item.getJsonData(),"msg");
            castHolder.setTitle(title);
            castHolder.setMessage(message);
            castHolder.setTimestamp(item.getTimestamp());
        }
    }

    @Override
    public int getItemCount() {
        // Without a list the count is 0, so getItem is never reached on it.
        return items != null ? items.size() : 0;
    }

    private Notification2 getItem(int position) {
        return items.get(position);
    }

    // 0: customer sync row (also the fallback), 1: new app user install row
    @Override
    public int getItemViewType(int position) {
        Notification2 notification = getItem(position);
        // equalsIgnoreCase lets any letter case match, and unrecognized event types fall back to
        // the sync row.
        if (notification.getEventType().equalsIgnoreCase("cmdSyncZfCustomer")) {
            return 0;
        } else if (notification.getEventType().equalsIgnoreCase("cmdNewZfAppUserInstall")) {
            return 1;
        }
        return 0;
    }


    public void setItems(List<Notification2> items) {
        this.items = items;
        // Redraws everything, since the new list may differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * Returns "" when the JSON is null, the key is absent or reading fails. org.json's getString
     * converts non-string values to text.
     */
    private String getPayloadString(JSONObject json, String key) {
        String value = "";
        if (json != null) {
            try {
                if (json.has(key)) {
                    value = json.getString(key);
                }
            } catch (JSONException e) {
                // Only the key is logged, and the value stays "".
                Logger.error(getClass().getName(), "Error to read property from payload, with key: " + key);
            }
        }
        return value;
    }
}
