/*
 * Binds one customer sync row in a RecyclerView and turns its two kinds of tap into actions.
 * Tapping the row reads the customer id string from the row's tag. It either opens the activity's
 * screen 10005 or shows a CustomerMainFragment for that id. Tapping the update button reads a
 * SyncTag, loads the PanelAccess through customerRepository, and asks screenNavigator to sync
 * either the whole account or one foreign id. Before any tap, the adapter must call setCustomerTag
 * and bindSyncTag, and must call setSyncState(true) so the update button gets its listener.
 */
package com.renriro.adapters.customers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.customer.CustomerMainFragment;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.Date;

public final class CustomerSyncViewHolder extends RecyclerView.ViewHolder {

	/**
	 * This listener is declared before the collaborator fields, but it only reads them when
	 * clicked, after the constructor has set them.
	 */
	private View.OnClickListener syncClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View syncClickListener) {
			SyncTag params = (SyncTag) syncClickListener.getTag();

			if (params == null) {
				return;
			}

			try {
				// An empty customerId always ends the click. A customerId with no syncId syncs all
				// customers of the account, and both ids present syncs just that foreign id. For
				// example, syncId "" and customerId "42" calls syncAllCustomers.
				if (TextUtils.isEmpty(params.syncId) || TextUtils.isEmpty(params.customerId)) {
					if (TextUtils.isEmpty(params.customerId)) {
                        return;
                    }

					// A non-numeric id throws NumberFormatException, and the catch below only logs
					// it.
					Long customerId = Long.valueOf(params.customerId);

					PanelAccess customer = customerRepository.getById(customerId);

					// An unknown customer id ends the click silently, with no sync request.
					if (customer == null) return;

					screenNavigator.syncAllCustomers(customer.getAccountId(), customer.getAppUserId(), null);
				} else {
					Long syncId = Long.valueOf(params.syncId);
					Long customerId = Long.valueOf(params.customerId);

					PanelAccess customer = customerRepository.getById(customerId);

					if (customer == null) return;

					screenNavigator.syncByForeignId(customer.getAccountId(), syncId, null);
				}
			} catch (Exception ex) {
				Logger.error(getClass().getName(), "Error to sync customer!");
			}
		}
	};

	public View.OnClickListener customerClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View customerClickListener) {
			String customerIdStr = (String) customerClickListener.getTag();

			if (TextUtils.isEmpty(customerIdStr)) {
				// Rows without a customer id hand off to the activity's screen 10005
				activity.openScreen(10005L);
			} else {
				try {
					// Non-numeric tag text throws here and is only logged, so nothing opens.
					Long customerId = Long.valueOf(customerIdStr);

					Bundle bundle = new Bundle();
					bundle.putLong("customerId", customerId);

					CustomerMainFragment fragment = new CustomerMainFragment();
					fragment.loadArguments(bundle);

					activity.showFragment(fragment);
				} catch (Exception ex) {
					Logger.error(getClass().getName(),
							"Error to open customer on clicked. onCustomerClickedListener()");
				}
			}
		}
	};

	private CustomerStore screenNavigator;
	private AppUserStore customerRepository;
	private Context context;
	private DateFormat dateFormat, timeFormat;
	private MainActivity activity;
	private View itemView;
	private ImageView iconImage, updateOkImage;
	private Button updateButton;
	private TextView titleText, messageText, dataText;

	public CustomerSyncViewHolder(DateFormat dateFormat, DateFormat timeFormat,
								  MainActivity activity, CustomerStore screenNavigator, AppUserStore customerRepository,
								  View view) {
		super(view);

		this.screenNavigator = screenNavigator;
		this.customerRepository = customerRepository;
		this.context = view.getContext();
		this.activity = activity;
		this.dateFormat = dateFormat;
		this.timeFormat = timeFormat;
		this.itemView = view;
		this.iconImage = view.findViewById(R.id.ivIcon);
		this.updateOkImage = (ImageView) view.findViewById(R.id.ivUpdateOk);
		this.updateButton = view.findViewById(R.id.btnUpdate);
		this.titleText = view.findViewById(R.id.tvTitle);
		this.messageText = (TextView) view.findViewById(R.id.tvMsg);
		this.dataText = (TextView) view.findViewById(R.id.tvData);

		// The row listener is attached once here. Between binds only the row's tag changes.
		itemView.setOnClickListener(customerClickListener);
	}

	public final void setIcon(IIcon newIcon) {
		iconImage.setImageDrawable(new IconicsDrawable(context).icon(newIcon).paddingDp(7).colorRes(R.color.primary).sizeDp(35));
	}

	public final void setTimestamp(int ts) {
		if (ts <= 0) {
			dataText.setText("- ");
			return;
		}

		Date data = new Date();
		data.setTime(CommonUtils.secondsToMillis(ts));

		String dataTxt = dateFormat.format(data) + " - " + timeFormat.format(data);

		dataText.setText(dataTxt);
	}

	public final void setTitle(String title) {
		titleText.setText(title);
	}

	public final void setMessage(String msg) {
		messageText.setText(msg);
	}

	public final void setSyncState(boolean isSync) {
		if (isSync) {
			updateOkImage.setVisibility(View.GONE);
			updateButton.setVisibility(View.VISIBLE);
			// The listener is attached only in this branch. The false branch hides the button but
			// leaves any earlier listener on it.
			updateButton.setOnClickListener(syncClickListener);
		} else {
			updateButton.setVisibility(View.GONE);
			updateOkImage.setVisibility(View.VISIBLE);
		}
	}

	public final void bindSyncTag(String customerId, String syncId) {
		SyncTag tagInfo = new SyncTag();
		tagInfo.customerId = customerId;
		tagInfo.syncId = syncId;

		// syncClickListener reads this tag back on each tap, so it must be rebound for every item
		// the holder shows.
		updateButton.setTag(tagInfo);
	}

	public final void setCustomerTag(String customerId) {
		itemView.setTag(customerId);
	}

	/**
	 * Holds the two id strings read by syncClickListener. Either one may be null or empty, and the
	 * click handler checks both.
	 */
	public final class SyncTag {
		public String syncId, customerId;
	}
}
