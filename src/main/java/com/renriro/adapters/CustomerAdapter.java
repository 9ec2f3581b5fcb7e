/*
 * Shows customers in a filterable list, each row holding "foreign code - name" (or just the name)
 * above the formatted address. The constructor keeps its own copy of the full list in customers,
 * while ArrayAdapter's list holds what is displayed. The filter always searches the full copy and
 * replaces the displayed rows with the matches, so each query starts from every customer rather
 * than from the previous result. convertResultToString makes the customer's name the text used for
 * a chosen result.
 */
package com.renriro.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CustomerAdapter extends ArrayAdapter<CustomerInfo> {
    List<CustomerInfo> customers;
    private boolean selectable = false;

    public CustomerAdapter(Context context, List<CustomerInfo> list, boolean selectable) {
        super(context, 0, list);
        this.selectable = selectable;
        // The separate copy matters because publishResults calls clear(), which empties the
        // displayed list; without it the next query would have nothing to search.
        this.customers = new ArrayList(list.size());
        this.customers.addAll(list);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // View lookups happen only when a row is inflated; recycled rows take their cached views
        // from the tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.simple_customer_portfolio_row, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.tvCustomerName);
            holder.addressView = convertView.findViewById(R.id.tvCustomerAddress);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        CustomerInfo customerInfo = this.getItem(position);
        String title = customerInfo.getName();
        String foreignCode = customerInfo.getForeignCode();
        // Example: foreign code "C12" and name "Acme" give "C12 - Acme"; a null or empty code
        // leaves "Acme".
        if(!TextUtils.isEmpty(((CharSequence)foreignCode))) {
            title = foreignCode + " - " + title;
        }

        holder.nameView.setText(((CharSequence)title));
        holder.addressView.setText(((CharSequence)customerInfo.formatAddress(this.getContext())));
        return convertView;
    }

    public Filter getFilter() {
        return this.customerFilter;
    }

    static final class ViewHolder {
        public TextView addressView;
        public TextView nameView;
    }

    Filter customerFilter = new Filter() {
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            // A null constraint leaves count 0 and values null, so publishResults clears the list
            // and shows nothing.
            if (constraint != null) {
                // Matching is a case-insensitive substring test on name, foreign code or address;
                // "acm" matches "Acme" or "C12" only if "c12" contains it.
                String query = constraint.toString().toLowerCase();
                ArrayList matches = new ArrayList<Object>();
                Iterator<CustomerInfo> iterator = customers.iterator();
                while (iterator.hasNext()) {
                    CustomerInfo customer = iterator.next();
                    try {
                        Context context = CustomerAdapter.this.getContext();
                        String address = customer.formatAddress(context);
                        if ((customer.getName().toLowerCase().contains(((CharSequence) query))) ||
                                 (!TextUtils.isEmpty(customer.getForeignCode()) && (customer.getForeignCode().toLowerCase().contains(((CharSequence) query)))) ||
                                 (!TextUtils.isEmpty(address)) && (address.toLowerCase().contains(((CharSequence) query)))) {
                            matches.add(customer);
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                        Logger.logError(this.getClass().getSimpleName(), "Error to load customer id: " + customer.getId());
                    }
                }

                results.values = matches;
                results.count = matches.size();
            }

            return results;
        }

        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // performFiltering runs on a worker thread and this method on the UI thread, so only
            // this method changes the adapter's rows.
            CustomerAdapter.this.clear();
            if (results != null && results.count > 0) {
                CustomerAdapter.this.addAll((ArrayList) results.values);
            }

            CustomerAdapter.this.notifyDataSetChanged();
        }

        public CharSequence convertResultToString(Object resultValue) {
            return ((CustomerInfo) resultValue).getName();
        }
    };
}
