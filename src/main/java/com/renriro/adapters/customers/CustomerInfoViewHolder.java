/*
 * Fills the views of one customer info row in a RecyclerView: an icon drawn from an icon font, a
 * title, a message, and a date-and-time line built from two formatters that the caller passes in.
 * The constructor looks up each view once, and every setter writes straight into it, so the same
 * holder can be rebound for any item.
 */
package com.renriro.adapters.customers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.Date;

public final class CustomerInfoViewHolder extends RecyclerView.ViewHolder {

	private Context context;
	/**
	 * Both formatters come from the caller, so every row built with the same pair shows dates and
	 * times alike.
	 */
	private DateFormat dateFormat, timeFormat;

	private ImageView iconImage;
	private TextView titleText, messageText, dataText;

	public CustomerInfoViewHolder(DateFormat dateFormat, DateFormat timeFormat, View view) {
		super(view);

		this.context = view.getContext();
		this.dateFormat = dateFormat;
		this.timeFormat = timeFormat;
		this.iconImage = view.findViewById(R.id.ivIcon);
		this.titleText = view.findViewById(R.id.tvTitle);
		this.messageText = (TextView) view.findViewById(R.id.tvMsg);
		this.dataText = (TextView) view.findViewById(R.id.tvData);
	}

	public final void setIcon(IIcon newIcon) {
		// The icon is tinted white at 35dp with 7dp padding, and each call replaces the previous
		// drawable.
		iconImage.setImageDrawable(new IconicsDrawable(context).icon(newIcon).paddingDp(7).colorRes(R.color.white).sizeDp(35));
	}

	public final void setTimestamp(int ts) {
		// A zero or negative timestamp shows "- " and never reaches the formatters. For example,
		// ts = 0 gives "- ".
		if (ts <= 0) {
			dataText.setText("- ");
			return;
		}

		Date data = new Date();
		data.setTime(CommonUtils.secondsToMillis(ts));

		// Both halves format the same instant, giving "<date> - <time>" in the caller's two
		// formats.
		String dataTxt = dateFormat.format(data) + " - " + timeFormat.format(data);

		dataText.setText(dataTxt);
	}

	public final void setTitle(String title) {
		titleText.setText(title);
	}

	public final void setMessage(String msg) {
		messageText.setText(msg);
	}
}
