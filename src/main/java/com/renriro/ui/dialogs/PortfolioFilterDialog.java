/*
 * Builds a portfolio filter from phase, type, city and distance spinners, and on Apply passes the
 * chosen values plus the device's stored reading to a listener. setArguments must run before
 * creation, because its accountId drives the three CustomerStore lookups and its values are the
 * selections to restore. Each text spinner puts a localized "all" label first, mapped to an
 * empty-string item, so an empty string means no filter on that field. Distance is offered only
 * when a device reading exists and is no more than 1800 seconds old. Picking a positive distance
 * resets and disables the city spinner.
 */
package com.renriro.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renriro.adapters.ColoredSpinnerAdapter;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.activities.MainActivity;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This dialog shows the user the available filter options, which are then applied
 * to the portfolio.
 */
public class PortfolioFilterDialog extends DialogFragment {
    private Context context;
    private MainActivity activity;
    /**
     * Previous selections, matched case-insensitively against the spinner labels to restore the
     * position.
     */
    private String phase;
    private String type;
    private String city;
    private List<String> phaseOptions;
    private List<String> typeOptions;
    private List<String> cityOptions;
    private Spinner citySpinner;
    private Spinner distanceSpinner;
    private List<String> distanceLabels;
    private Spinner phaseSpinner;
    private Spinner typeSpinner;
    /**
     * Previous distance in km; -1 means none, and it is forced to -1 whenever the distance row is
     * hidden.
     */
    private Float distance;
    private PortfolioFilterListener filterListener;
    /**
     * The stored reading for the "deviceId" setting; it is passed to the listener unchanged and
     * may be null.
     */
    private Reading2 deviceRecord = null;
    /**
     * Set only through setArguments; -1 when the key is missing.
     */
    private long accountId;

    public void setFilterListener(PortfolioFilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public interface PortfolioFilterListener {
        void onFilterApply(String phaseSelected, String typeSelected, String citySelected, Float distanceSelected, Reading2 deviceRecord);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        context = getActivity();
        activity = (MainActivity) getActivity();

        SettingsStore settingsStore = SettingsFactory.create(context);
        String deviceId = settingsStore.getValue("deviceId");
        this.deviceRecord = ReadingStoreFactory.create(context).getReading(deviceId);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(getActivity(), R.layout.dialog_portfolio_search_filter, null);
        dialog.setContentView(view);

        CustomerStore customerStore = CustomerStoreFactory.create(context);
        phaseOptions = customerStore.getNamesByForeignId(accountId);
        // The items copy is taken before the "all" label is inserted. Both lists then get an entry
        // at index 0, so labels and items stay aligned position for position. The store's list is
        // modified in place and must be mutable.
        List<String> phaseIndex = new ArrayList<>(phaseOptions);
        int phaseSelection = -1;
        phaseOptions.add(0, getString(R.string.all));
        phaseIndex.add(0, "");
        // The search runs over the labels including the "all" entry, so the index equals the
        // spinner position. Example: [All, North, South] with phase "south" gives 2.
        if (!TextUtils.isEmpty(phase)) {
            int i = 0;
            for (String phaseOption : phaseOptions) {
                if (phaseOption.equalsIgnoreCase(phase)) {
                    phaseSelection = i;
                    break;
                }
                i++;
            }
        }

        phaseSpinner = view.findViewById(R.id.spPhases);
        ColoredSpinnerAdapter phaseAdapter = new ColoredSpinnerAdapter(context);
        phaseAdapter.setLabels(phaseOptions);
        phaseAdapter.setItems(phaseIndex);
        phaseAdapter.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
        phaseAdapter.setTextSize(16);
        phaseSpinner.setAdapter(phaseAdapter);

        if (phaseSelection >= 0) {
            phaseSpinner.setSelection(phaseSelection);
        }
        // The distance listener calls citySpinner, which is only assigned by setupCitySpinner.
        setupTypeSpinner(customerStore, view);
        setupDistanceSpinner(view);
        setupCitySpinner(customerStore, view);

        view.findViewById(R.id.btnApplyFilters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filterListener != null) {
                    // Items, not labels, are read back: "" stands for all, and -1f stands for no
                    // distance.
                    String selectedPhase = (String) phaseSpinner.getSelectedItem();
                    String selectedType = (String) typeSpinner.getSelectedItem();
                    String selectedCity = (String) citySpinner.getSelectedItem();
                    Float selectedDistance = (Float) distanceSpinner.getSelectedItem();
                    filterListener.onFilterApply(selectedPhase, selectedType, selectedCity, selectedDistance, deviceRecord);
                }
                dismiss();
            }
        });

        return dialog;
    }

    private void setupDistanceSpinner(View view) {
        distanceSpinner = view.findViewById(R.id.spDistance);
        TextView distanceText = view.findViewById(R.id.tvDistance);
        distanceLabels = new ArrayList<>();
        // These labels run parallel to distanceIndex, and -1f backs the prompt entry.
        distanceLabels.add(getString(R.string.select_an_option));
        distanceLabels.add("1 km");
        distanceLabels.add("3 km");
        distanceLabels.add("5 km");
        distanceLabels.add("10 km");

        List<Float> distanceIndex = new ArrayList<>();
        distanceIndex.add(-1f);
        distanceIndex.add(1f);
        distanceIndex.add(3f);
        distanceIndex.add(5f);
        distanceIndex.add(10f);

        int selectedDistance = -1;

        // Float.equals needs an exact value: 3f selects position 2, while a value not in the list,
        // such as 2f, leaves the prompt selected.
        if (distance != null) {
            int i = 0;
            for (Float d : distanceIndex) {
                if (d.equals(distance)) {
                    selectedDistance = i;
                    break;
                }
                i++;
            }
        }

        final ColoredSpinnerAdapter distanceAdapter = new ColoredSpinnerAdapter(context);
        distanceAdapter.setLabels(distanceLabels);
        distanceAdapter.setItems(distanceIndex);
        distanceAdapter.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
        distanceAdapter.setTextSize(16);
        distanceSpinner.setAdapter(distanceAdapter);

        if (selectedDistance >= 0) {
            distanceSpinner.setSelection(selectedDistance);
        }

        distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                Float selectedDistance = (Float) adapterView.getItemAtPosition(pos);
                // A positive distance resets the city to "all" and disables it, so a distance and
                // a city are never applied together. The prompt greys the distance text and
                // re-enables the city spinner.
                if (selectedDistance != null && selectedDistance > 0f) {
                    distanceAdapter.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
                    citySpinner.setSelection(0);
                    citySpinner.setEnabled(false);
                } else {
                    distanceAdapter.setTextColor(ContextCompat.getColor(context, R.color.text_disabled));
                    citySpinner.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Without a reading there is no position to measure from, so the distance filter is hidden
        // and reset to the prompt.
        if (deviceRecord == null) {
            distance = -1f;
            distanceSpinner.setSelection(0);
            distanceSpinner.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        }

        //Check if device has been contacted recently
        int devicePeriod = 1800; //30min
        Reading2 currentDeviceRecord = deviceRecord;
        // The reading's timestamp is compared in seconds. Example: now 3000 with timestamp 1000
        // gives 1000 < 1200, so the distance row is hidden as stale.
        long now = CommonUtils.longMillisToSeconds(System.currentTimeMillis());
        if (currentDeviceRecord != null && currentDeviceRecord.getTimestamp() < now - devicePeriod) {
            distance = -1f;
            distanceSpinner.setSelection(0);
            distanceSpinner.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as the phase spinner: "all" and "" are inserted at index 0 of parallel lists,
     * and the saved type is matched case-insensitively.
     */
    private void setupTypeSpinner(CustomerStore customerStore, View view) {
        typeOptions = customerStore.getNamesByCustomer(accountId);
        List<String> typeIndex = new ArrayList<>(typeOptions);
        int typeSelected = -1;
        typeOptions.add(0, getString(R.string.all));
        typeIndex.add(0, "");
        if (!TextUtils.isEmpty(type)) {
            int i = 0;
            for (String t : typeOptions) {
                if (t.equalsIgnoreCase(type)) {
                    typeSelected = i;
                    break;
                }
                i++;
            }
        }
        typeSpinner = view.findViewById(R.id.spTypes);
        ColoredSpinnerAdapter typesAdapter = new ColoredSpinnerAdapter(context);
        typesAdapter.setLabels(typeOptions);
        typesAdapter.setItems(typeIndex);
        typesAdapter.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
        typesAdapter.setTextSize(16);
        typeSpinner.setAdapter(typesAdapter);
        if (typeSelected >= 0) {
            typeSpinner.setSelection(typeSelected);
        }
    }

    /**
     * Same pattern for cities. A positive distance selection later resets this spinner to position
     * 0 and disables it.
     */
    private void setupCitySpinner(CustomerStore customerStore, View view) {
        cityOptions = customerStore.getNamesByAccount(accountId);
        List<String> cityIndex = new ArrayList<>(cityOptions);
        int citySelected = -1;
        cityOptions.add(0, getString(R.string.all));
        cityIndex.add(0, "");
        if (!TextUtils.isEmpty(city)) {
            int i = 0;
            for (String t : cityOptions) {
                if (t.equalsIgnoreCase(city)) {
                    citySelected = i;
                    break;
                }
                i++;
            }
        }
        citySpinner = view.findViewById(R.id.spCities);
        ColoredSpinnerAdapter cityAdapter = new ColoredSpinnerAdapter(context);
        cityAdapter.setLabels(cityOptions);
        cityAdapter.setItems(cityIndex);
        cityAdapter.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
        cityAdapter.setTextSize(16);
        citySpinner.setAdapter(cityAdapter);
        if (citySelected >= 0) {
            citySpinner.setSelection(citySelected);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // Width is 300dp converted to pixels and height wraps the content. This is applied in
        // onResume, once the dialog window exists.
        window.setLayout(GeneralHelper.dpToPx(300, context), LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(0));
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setStyle(2, android.R.style.Theme);
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        if (arguments != null) {
            this.accountId = arguments.getLong("accountId", -1L);
            this.phase = arguments.getString("phase", null);
            this.type = arguments.getString("type", null);
            this.city = arguments.getString("city", null);
            // getFloat returns -1 when the key is absent, so distance is never null after
            // arguments are set.
            this.distance = arguments.getFloat("distance", -1f);
        }
    }
}
