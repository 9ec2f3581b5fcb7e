/*
 * Lists customers for selection, sorted by CustomerInfo's natural ordering, with a search filter
 * on code, name and formatted address. The constructor keeps the full list plus a sorted copy in
 * filteredCustomers; rows bind from the copy, and CustomerFilter replaces it on each run. A tap
 * puts the clicked customer in the row view's tag and passes the view to the listener given to the
 * constructor. The row whose id equals that of CustomersSelectActivity.selectedCustomer shows a
 * tinted icon.
 */
package com.renriro.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.ui.activities.CustomersSelectActivity;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CustomerSelectAdapter extends RecyclerView.Adapter implements Filterable {

   public final class CustomerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      TextView nameText;
      TextView addressText;
      ImageView selectedIcon;

      public CustomerViewHolder(View itemView) {
         super(itemView);

         itemView.setOnClickListener(this);

         nameText = itemView.findViewById(R.id.tvCustomerName);
         addressText = itemView.findViewById(R.id.tvCustomerAddress);
         selectedIcon = itemView.findViewById(R.id.ivCustomerSelected);
      }

      @Override
      public void onClick(View v) {
         // The customer is looked up in filteredCustomers at tap time, so the tag matches the row
         // as shown after filtering.
         v.setTag(filteredCustomers.get(getAdapterPosition()));
         itemClickListener.onClick(v);
      }
   }

   final class CustomerFilter extends Filter {

      @Override
      protected FilterResults performFiltering(CharSequence filterStr) {
         String str = filterStr.toString().toLowerCase();
         FilterResults result = new FilterResults();
         List<CustomerInfo> filtered = new ArrayList<>();

         for (CustomerInfo customer : customers) {
            // An empty query keeps every customer; otherwise a lowercase substring match on code,
            // name or address keeps it.
            if ((filterStr.length() <= 0) || (!TextUtils.isEmpty(customer.getForeignCode()) && customer.getForeignCode().toLowerCase().contains(str)) || customer.getName().toLowerCase().contains(str) || customer.formatAddress(context).toLowerCase().contains(str)) {
               filtered.add(customer);
            }
         }

         result.values = filtered;
         result.count = filtered.size();
         return result;
      }

      @Override
      protected void publishResults(CharSequence filterInput, FilterResults results) {
         if (results.count > 0) {
            filteredCustomers.clear();
            filteredCustomers.addAll((ArrayList<CustomerInfo>)results.values);
         } else {
            filteredCustomers.clear();
         }
         // Re-sorted because filtering follows the order of customers, which only the
         // constructor's copy had sorted.
         java.util.Collections.sort(filteredCustomers);
         notifyDataSetChanged();
      }
   }

   private Activity activity;
   private Context context = null;
   private List<CustomerInfo> customers;
   private List<CustomerInfo> filteredCustomers;

   private LayoutInflater inflater;
   private View.OnClickListener itemClickListener;


   @Override
   public Filter getFilter() {
      return new CustomerFilter();
   }

   @Override
   public int getItemCount() {
      return filteredCustomers.size();
   }

   @Override
   public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View rowListItem = inflater.inflate(R.layout.customer_item_row, parent, false);
      return new CustomerViewHolder(rowListItem);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      CustomerInfo customer = filteredCustomers.get(position);
      String code = customer.getForeignCode();
      String name = customer.getName();
      String address = customer.formatAddress(context);

      String ldName = "";
      if (!TextUtils.isEmpty(code)) {
         ldName = code + " - ";
      }
      ldName += name;

      CustomerViewHolder myViewHolder = (CustomerViewHolder) holder;
      myViewHolder.nameText.setText(ldName);
      myViewHolder.addressText.setText(address);

      // Selection is read from the activity's static field on every bind. INVISIBLE keeps the
      // icon's space in the layout, whereas GONE would not.
      if (CustomersSelectActivity.selectedCustomer != null && customer.getId() == CustomersSelectActivity.selectedCustomer.getId()) {
         myViewHolder.selectedIcon.setColorFilter(ContextCompat.getColor(context, R.color.primary));
         myViewHolder.selectedIcon.setVisibility(View.VISIBLE);
      } else {
         myViewHolder.selectedIcon.clearColorFilter();
         myViewHolder.selectedIcon.setVisibility(View.INVISIBLE);
      }
   }

   public CustomerSelectAdapter(Activity activity, View.OnClickListener listener, List<CustomerInfo> items) {
      this.customers = items;
      // A copy, so clearing and refilling it during filtering leaves customers intact.
      this.filteredCustomers = new ArrayList<CustomerInfo>(customers);
      this.activity = activity;
      this.context = activity;
      this.inflater = LayoutInflater.from(this.activity);
      this.itemClickListener = listener;
      Collections.sort(filteredCustomers);
   }
}
