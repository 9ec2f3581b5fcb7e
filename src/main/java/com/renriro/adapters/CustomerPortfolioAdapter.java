/*
 * Shows a customer or patient portfolio in a RecyclerView, with optional alphabet section headers,
 * a text search and several filters. The constructor copies the full list into displayedCustomers,
 * which is what the rows bind from. PortfolioFilter rebuilds that copy from the full list using
 * the search text and the city, state, region and distance criteria stored by the setters. The
 * setters only store values, which are read when the filter next runs. Letter headers depend on
 * the sectionPositions map supplied by the caller and on showLetters, which filtering turns off
 * whenever any criterion is active. Tapping a row opens the customer or patient screen for the id
 * stored in the row's tag.
 */
package com.renriro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.thirdparty.FastScrollRecyclerView.SectionIndexProvider;
import com.renriro.ui.activities.MainActivity;
import com.renriro.ui.fragments.customer.CustomerMainFragment;
import com.renriro.ui.fragments.patient.PatientMainFragment;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CustomerPortfolioAdapter extends RecyclerView.Adapter implements Filterable, SectionIndexProvider {

   /**
    * performFiltering runs on Filter's worker thread and builds a new list; publishResults runs on
    * the UI thread and copies that list into displayedCustomers.
    */
   private final class PortfolioFilter extends Filter {


      /**
       * Used only in distance mode. In that mode every kept customer had its distance set during
       * filtering, so the values compared here are non-null.
       */
      final class DistanceComparator implements Comparator {

         @Override
         public int compare(Object lhs, Object rhs) {
            CustomerInfo obj1 = (CustomerInfo) lhs;
            CustomerInfo obj2 = (CustomerInfo) rhs;
            return Double.compare(obj1.getDistance(), obj2.getDistance());
         }

      }

      @Override
      protected FilterResults performFiltering(CharSequence filterStr) {
         // A null query is treated as empty, and an empty query skips the text check entirely.
         String str = filterStr != null ? filterStr.toString().toLowerCase() : "";

         FilterResults result = new FilterResults();
         List<CustomerInfo> filtered = new ArrayList<>();

         for (CustomerInfo customer : customers) {

            try {
               boolean include = true;
               // Reset for each customer and cleared by any active criterion. After the loop it is
               // therefore false whenever a query or filter is active, provided the list has at
               // least one customer.
               showLetters = true;
               String customerAddress = customer.formatAddress(context);

               if (!TextUtils.isEmpty(str) && str.length() > 0) {
                  showLetters = false;

                  // Matches on code, name or formatted address, each as a lowercase substring.
                  // Example: the query "mar" keeps a customer named "Marina Shop".
                  include = (!TextUtils.isEmpty(customer.getForeignCode()) && customer.getForeignCode().toLowerCase().contains(str)) ||
                              customer.getName().toLowerCase().contains(str) ||
                              (!TextUtils.isEmpty(customerAddress) && customerAddress.toLowerCase().contains(str));
               }

               // Each criterion below can only clear include, so a customer is kept only if it
               // passes every active criterion. A customer lacking the compared value is dropped
               // whenever that filter is set.
               if (!TextUtils.isEmpty(filterCity)) {
                  showLetters = false;

                  // The city filter is compared case-insensitively with getExternalId, the state
                  // filter with getExternalKey and the region filter with getAddressCity.
                  String customerCity = customer.getExternalId();

                  if (TextUtils.isEmpty(customerCity) || !customerCity.equalsIgnoreCase(filterCity)) {
                     include = false;
                  }
               }

               if (!TextUtils.isEmpty(filterState)) {
                  showLetters = false;

                  String customerState = customer.getExternalKey();

                  if (TextUtils.isEmpty(customerState) || !customerState.equalsIgnoreCase(filterState)) {
                     include = false;
                  }
               }

               if (!TextUtils.isEmpty(filterRegion)) {
                  showLetters = false;

                  String customerRegion = customer.getAddressCity();

                  if (TextUtils.isEmpty(customerRegion) || !customerRegion.equalsIgnoreCase(filterRegion)) {
                     include = false;
                  }
               }

               // A null maxDistance or one below 1 turns off distance filtering. The else branch
               // then clears any distance stored by an earlier pass, so onBindViewHolder hides the
               // distance row.
               if (maxDistance != null && maxDistance >= Float.valueOf(1.0f)) {
                  showLetters = false;

                  double distanceKm = 0;

                  String latStr = customer.getLocationLatitude();
                  String lonStr = customer.getLocationLongitude();

                  // In distance mode a customer is excluded if its coordinates are missing or
                  // unparsable, if there is no provider, or if the provider has no current
                  // location.
                  if (!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(lonStr)) {
                     double latDouble = 0;
                     double lonDouble = 0;

                     boolean isValidCoordinate = true;

                     try {
                        // Latitude
                        latDouble = Double.valueOf(latStr);
                     } catch (Exception e) {
                        isValidCoordinate = false;
                        Logger.error(getClass().getName(), "Error to convert String to double (Customer location)!");
                     }

                     if (isValidCoordinate) {
                        try {
                           // Longitude
                           lonDouble = Double.valueOf(lonStr);
                        } catch (Exception e2) {
                           isValidCoordinate = false;
                           Logger.error(getClass().getName(), "Error to convert String to double (Customer location)!");
                        }
                     }

                     if (isValidCoordinate && locationProvider != null) {
                        Location myLocation = locationProvider.getLocation();

                        if (myLocation != null) {
                           // Example: with maxDistance 5, a customer 3.2 km away is kept and its
                           // distance set to 3.2, while one 7.0 km away is dropped.
                           distanceKm = GeneralHelper.calculateDistanceKm(myLocation.getLatitude(), myLocation.getLongitude(), latDouble, lonDouble);

                           if (distanceKm <= CustomerPortfolioAdapter.this.maxDistance) {
                              customer.setDistance(Double.valueOf(distanceKm));
                           } else {
                              include = false;
                           }
                        } else {
                           include = false;
                        }
                     } else {
                        include = false;
                     }
                  } else {
                     include = false;
                  }
               } else {
                  customer.setDistance((Double) null);
               }

               if (include) {
                  filtered.add(customer);
               }
            } catch (Exception e) {
               Logger.logException(e);
               Logger.error(getClass().getSimpleName(), "Error to load customer with id: " + customer.getForeignId());
            }

         }

         // Distance sorting happens only when the distance filter is active.
         if (maxDistance != null && maxDistance >= Float.valueOf(1.0f)) {
            java.util.Collections.sort(filtered, new DistanceComparator());
         }

         result.values = filtered;
         result.count = filtered.size();
         return result;
      }

      @Override
      protected void publishResults(CharSequence filterInput, FilterResults results) {
         // Both branches clear the list and only non-empty results are copied in. The list is then
         // sorted with CustomerInfo's natural ordering before the RecyclerView is refreshed.
         if (results.count > 0) {
            displayedCustomers.clear();
            displayedCustomers.addAll((ArrayList<CustomerInfo>)results.values);
         } else {
            displayedCustomers.clear();
         }
         java.util.Collections.sort(displayedCustomers);
         notifyDataSetChanged();
      }
   }

   public static final class PortfolioViewHolder extends RecyclerView.ViewHolder {

      /**
       * This listener is a field initializer, so it exists before the constructor assigns
       * activity. It reads activity only when a click happens, by which time activity has been
       * assigned.
       */
      public View.OnClickListener cardClickListener = new View.OnClickListener() {

         @Override
         public void onClick(View v) {

            // The clicked customer
            Long id = (Long) v.getTag();

            if (id == null) {
               return;
            }

            Bundle args = new Bundle();

            // The bundle goes to the fragment class's static argument loader before showFragment.
            // The id is stored under "customerId" in customer mode and under "patientId" in
            // patient mode.
            args.putBoolean("isFromAdapter", true);

            if (!ZmApplication.isPatientMode(activity)) {
               args.putLong("customerId", id);
               CustomerMainFragment customerMainFragment = new CustomerMainFragment();
               CustomerMainFragment.loadArguments(args);
               activity.showFragment(customerMainFragment);
            } else {
               args.putLong("patientId", id);
               PatientMainFragment patientMainFragment = new PatientMainFragment();
               PatientMainFragment.readArguments(args);
               activity.showFragment(patientMainFragment);
            }

         }
      };
      public TextView nameText;
      public TextView addressText;
      public TextView typeStageText;
      public TextView letterText;
      public LinearLayout letterLayout;
      public LinearLayout itemLayout;
      public LinearLayout distanceLayout;
      public TextView distanceText;
      public ImageView distanceIcon;
      private MainActivity activity;


      public PortfolioViewHolder(MainActivity activity, LinearLayout itemLayout) {
         super(itemLayout);

         this.itemLayout = itemLayout;
         letterLayout = itemLayout.findViewById(R.id.llLetter);
         distanceLayout = itemLayout.findViewById(R.id.llDistanceContent);
         nameText = itemLayout.findViewById(R.id.tvCustomerName);
         addressText = itemLayout.findViewById(R.id.tvCustomerAddress);
         distanceText = itemLayout.findViewById(R.id.tvCustomerDistance);
         distanceIcon = itemLayout.findViewById(R.id.ivDistanceIcon);
         typeStageText = itemLayout.findViewById(R.id.tvCustomerTypeStage);
         letterText = itemLayout.findViewById(R.id.tvLetter);
         this.itemLayout.setOnClickListener(cardClickListener);
         this.activity = activity;

      }
   }

   private Context context = null;
   private MainActivity activity = null;
   private List<CustomerInfo> customers;
   private List<CustomerInfo> displayedCustomers;

   private HashMap<String, Integer> sectionPositions;
   private String filterCity = null;
   private String filterState = null;
   private String filterRegion = null;
   private Float maxDistance = null;
   private Reading2 locationProvider = null;
   // Letter headers are only shown while no search or filter is applied
   private boolean showLetters = true;
   /**
    * Keeps at most two decimals; for example, 3.456 is formatted as "3.46".
    */
   private DecimalFormat distanceFormat;
   private Drawable distanceIcon;


   /**
    * Builds text such as "3.46 km - " followed by the straight-line label. If formatting throws,
    * for example on a null distance, it returns "-".
    */
   private String formatDistance(Double distance) {
      String str = "-";

      try {
         str = distanceFormat.format(distance) + " km";
         str += " - " + context.getString(R.string.straight_line);
      } catch (Exception e) {
         Logger.error(getClass().getName(), "Error format distance.");
      }

      return str;
   }

   /**
    * Null or empty turns this criterion off; the value takes effect on the next getFilter().filter
    * call.
    */
   public void setFilterCity(String city) {
      this.filterCity = city;
   }

   public void setFilterState(String filterState) {
      this.filterState = filterState;
   }

   public void setFilterRegion(String filterRegion) {
      this.filterRegion = filterRegion;
   }

   /**
    * Values below 1, or null, turn off distance filtering and clear the stored distances on the
    * next filter run.
    */
   public void setMaxDistance(Float maxDistance) {
      this.maxDistance = maxDistance;
   }

   public void setLocationProvider(Reading2 locationProvider) {
      this.locationProvider = locationProvider;
   }

   @Override
   public int getItemCount() {
      // Counts the filtered copy, not the full list.
      return displayedCustomers.size();
   }

   @Override
   public Filter getFilter() {
      // A new filter instance is made on each call; the criteria it uses live in the adapter's
      // fields.
      return new PortfolioFilter();
   }

   @Override
   public PortfolioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LinearLayout rowListItem = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_portfolio_row, parent, false);
      PortfolioViewHolder myViewHolder = new PortfolioViewHolder(activity, rowListItem);
      // distanceIcon is null when the adapter was built with a null activity, in which case the
      // layout's own image is kept.
      if (distanceIcon != null) {
         myViewHolder.distanceIcon.setImageDrawable(distanceIcon);
      }
      return myViewHolder;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      PortfolioViewHolder myViewHolder = (PortfolioViewHolder) holder;

      CustomerInfo customer = displayedCustomers.get(position);
      String code = customer.getForeignCode();
      String name = customer.getName();

      // The section title is the first character of the name, with any digit mapped to "#".
      // Example: "3D Prints" gives "#" and "anna" gives "a".
      String sectionTitle = name.substring(0, 1);

      if (sectionTitle.matches(".*\\d+.*")) { //Here we matches the String-Number
         sectionTitle = "#";
      }

      String ldName = "";
      if (!TextUtils.isEmpty(code)) {
         ldName = code + " - ";
      }
      ldName += name;

      // Show/hide letters
      if (showLetters) {

         // Display letter
         if (isSectionStart(sectionTitle, position)) {
            myViewHolder.letterLayout.setVisibility(View.VISIBLE);
            myViewHolder.letterText.setText(sectionTitle);

         } else {
            myViewHolder.letterLayout.setVisibility(View.GONE);
         }

      } else {
         myViewHolder.letterLayout.setVisibility(View.GONE);
      }

      // Bottom text
      String bottomText = "";

      // Stage and type are joined with " - ". A single value appears alone, and none hides the
      // text.
      String externalId = customer.getExternalId();
      String externalKey = customer.getExternalKey();

      String separator = " - ";

      if (!TextUtils.isEmpty(externalId)) {
         bottomText += externalId;
      }

      if (!TextUtils.isEmpty(externalKey)) {
         if (!TextUtils.isEmpty(bottomText)) {
            bottomText += separator;
         }
         bottomText += externalKey;
      }


      if (!TextUtils.isEmpty(bottomText)) {
         myViewHolder.typeStageText.setText(bottomText);
         myViewHolder.typeStageText.setVisibility(View.VISIBLE);
      } else {
         myViewHolder.typeStageText.setText("");
         myViewHolder.typeStageText.setVisibility(View.GONE);
      }

      //Distance
      if (customer.getDistance() != null && customer.getDistance() > 0.0) {
         myViewHolder.distanceLayout.setVisibility(View.VISIBLE);
         myViewHolder.distanceText.setText(formatDistance(customer.getDistance()));
      } else {
         myViewHolder.distanceLayout.setVisibility(View.GONE);
      }

      myViewHolder.nameText.setText(ldName);
      myViewHolder.addressText.setText(customer.formatAddress(context));

      // The click listener reads this tag as a Long; a null tag makes the click do nothing.
      myViewHolder.itemLayout.setTag(customer.getId());
   }

   public CustomerPortfolioAdapter(MainActivity activity, List<CustomerInfo> items, HashMap<String, Integer> sectionPositions) {
      this.context = activity;
      this.activity = activity;
      this.customers = items;
      this.sectionPositions = sectionPositions;
      // A separate copy, so clearing and refilling it during filtering leaves customers unchanged.
      this.displayedCustomers = new ArrayList<CustomerInfo>(items);
      this.distanceFormat = new DecimalFormat("#.##");

      if (context != null) {
         this.distanceIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_linear_scale).colorRes(R.color.primary).sizeDp(20);
      }
   }

   /**
    * Returns true when sectionPositions has a key equal to the title (ignoring case) whose
    * position equals this row. Example: with {"B"=4}, row 4 titled "b" starts a section and row 5
    * does not. A null map gives no headers, and every entry is scanned.
    */
   private boolean isSectionStart(String title, int position) {
      if (sectionPositions == null) {
         return false;
      }
      boolean isSectionStart = false;

      final Iterator<Map.Entry<String, Integer>> iterator = sectionPositions.entrySet().iterator();
      while (iterator.hasNext()) {
         final Map.Entry<String, Integer> entry = iterator.next();
         final String key = entry.getKey();
         final int value = entry.getValue();
         if (key != null && title.equalsIgnoreCase(key) && value == position) {
            isSectionStart = true;
         }
      }
      return isSectionStart;
   }

   /**
    * Gives the fast-scroll view the same letter-to-position map that decides where headers appear.
    */
   @Override
   public HashMap<String, Integer> getSectionPositions() {
      return sectionPositions;
   }

}
