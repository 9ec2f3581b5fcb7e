/*
 * Offers the navigation apps installed on the device and opens the chosen one on a customer's
 * coordinates. onCreateDialog asks PackageManager about each of five known packages, hides the
 * rows whose package is missing and shows the app's own icon on the rest. Each row then gets a
 * click handler that builds that app's URI and pins the intent to its package. The name and
 * coordinates come from the fragment arguments in onActivityCreated, and onResume sizes the
 * window.
 */
package com.renriro.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renriro.general.GeneralHelper;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

public class GpsAppDialog extends androidx.fragment.app.DialogFragment {

    private Context context;
    /**
     * Coordinates and name are filled from the argument keys customerName, customerLat and
     * customerLon.
     */
    private Double customerLat;

    /**
     * Boxed like customerLat, so both stay null until the arguments are read.
     */
    private Double customerLon;

    private String customerName;

    public GpsAppDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        context = getContext();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View main = View.inflate(getContext(), R.layout.dialog_choose_gps_app, null);
        dialog.setContentView(main);

        RelativeLayout rlWaze = main.findViewById(R.id.rlWaze);
        RelativeLayout rlGoogleMaps = main.findViewById(R.id.rlGoogleMaps);
        RelativeLayout rlHere = main.findViewById(R.id.rlHere);
        RelativeLayout rlSygicAura = main.findViewById(R.id.rlSygicAura);
        RelativeLayout rlSygicCar = main.findViewById(R.id.rlSygicCar);

        ImageView ivWaze = main.findViewById(R.id.ivWaze);
        ImageView ivGoogleMaps = main.findViewById(R.id.ivGoogleMaps);
        ImageView ivHere = main.findViewById(R.id.ivHere);
        ImageView ivSygicAura = main.findViewById(R.id.ivSygicAura);
        ImageView ivSygicCar = main.findViewById(R.id.ivSygicCar);

        // Visibility is decided once, when the dialog is built; installing or removing an app
        // while it is open does not change the rows.
        PackageManager pm = context.getPackageManager();

        // Each check below hides the row whose package is not installed, so a visible row has an
        // installed target.
        if (!isAppInstalled(pm, "com.google.android.apps.maps")) { rlGoogleMaps.setVisibility(View.GONE); }
        else {
            rlGoogleMaps.setVisibility(View.VISIBLE);
            ivGoogleMaps.setImageDrawable(getAppIcon(pm,"com.google.android.apps.maps"));
        }
        if (!isAppInstalled(pm, "com.here.app.maps")) { rlHere.setVisibility(View.GONE); }
        else {
            rlHere.setVisibility(View.VISIBLE);
            ivHere.setImageDrawable(getAppIcon(pm,"com.here.app.maps"));
        }
        if (!isAppInstalled(pm, "com.waze")) { rlWaze.setVisibility(View.GONE); }
        else {
            rlWaze.setVisibility(View.VISIBLE);
            ivWaze.setImageDrawable(getAppIcon(pm,"com.waze"));
        }

        if (!isAppInstalled(pm, "com.sygic.aura")) { rlSygicAura.setVisibility(View.GONE); }
        else {
            rlSygicAura.setVisibility(View.VISIBLE);
            ivSygicAura.setImageDrawable(getAppIcon(pm,"com.sygic.aura"));
        }
        if (!isAppInstalled(pm, "com.sygic.incar")) { rlSygicCar.setVisibility(View.GONE); }
        else {
            rlSygicCar.setVisibility(View.VISIBLE);
            ivSygicCar.setImageDrawable(getAppIcon(pm,"com.sygic.incar"));
        }

        rlSygicAura.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // This coordinate URI puts longitude before latitude and ends with drive, e.g. lat
                // 41.15 and lon -8.61 give ...coordinate|-8.61|41.15|drive.
                String url="com.sygic.aura://coordinate|"+String.valueOf(customerLon)+"|"+String.valueOf(customerLat)+"|drive";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage("com.sygic.aura");
                startActivity(intent);
            }
        });

        rlSygicCar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Same coordinate URI as the previous row; only the target package differs.
                String url="com.sygic.aura://coordinate|"+String.valueOf(customerLon)+"|"+String.valueOf(customerLat)+"|drive";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage("com.sygic.incar");
                startActivity(intent);
            }
        });

        rlWaze.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Plain geo URI with latitude first, e.g. geo:41.15,-8.61; the customer name is
                // not passed.
                String url = "geo:"+String.valueOf(customerLat)+","+String.valueOf(customerLon);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // setPackage limits resolution to this one package, so no chooser appears and the
                // row's own app receives the intent.
                intent.setPackage("com.waze");
                startActivity(intent);
            }
        });

        rlHere.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Navigation query URI with latitude first, pinned to this row's package.
                String url = "google.navigation:q="+String.valueOf(customerLat)+","+String.valueOf(customerLon);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage("com.here.app.maps");
                startActivity(intent);
            }
        });

        rlGoogleMaps.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // geo:0,0 with a q parameter searches the given point, and the text in parentheses
                // serves as the place label, e.g. geo:0,0?q=41.15,-8.61 ( Name ).
                String url="geo:0,0?q="+String.valueOf(customerLat)+","+String.valueOf(customerLon)+" ( "+customerName+" )";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            }
        });

        return dialog;
    }

    /**
     * The returned info is unused; presence is decided only by whether NameNotFoundException is
     * thrown. A null PackageManager counts as not installed.
     */
    private boolean isAppInstalled(PackageManager pm, String string) {
        if (pm == null) return false;
        try {
            pm.getPackageInfo(string, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(this.getClass().getName(),"Error to load some info from packageManager");
            return false;
        }
        return true;
    }

    /**
     * Returns null for a missing package or a null PackageManager, which setImageDrawable takes as
     * no image.
     */
    private static Drawable getAppIcon(PackageManager pm, String string) {
        if (pm == null) return null;
        try {
            return pm.getApplicationIcon(string);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void show(androidx.fragment.app.FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle params = getArguments();
        if (params != null) {
            // Defaults apply per key: a missing name becomes Nome and a missing coordinate 0.
            // Without any arguments the fields keep their previous values.
            this.customerName = params.getString("customerName", "Nome");
            this.customerLat = params.getDouble("customerLat", 0);
            this.customerLon = params.getDouble("customerLon", 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        // 250dp wide converted to pixels, height following the content, on a transparent
        // background.
        window.setLayout(GeneralHelper.dpToPx(250,context), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme);
    }
}
