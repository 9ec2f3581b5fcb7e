/*
 * Shows an information screen about the web panel: a large computer icon, plus the panel address
 * chosen by the app's package name. It also records in settings that this screen has been shown.
 */
package com.renriro.ui.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.renriro.app.ZmActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.zlifecare.R;

public class TryPanelActivity extends ZmActivity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_try_panel);

        ImageView ivComputerIcon = findViewById(R.id.ivComputerIcon);
        // Builds the icon as a vector drawable at 140 dp, tinted with the primary color.
        Drawable computerIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_computer).colorRes(R.color.primary).sizeDp(140);
        ivComputerIcon.setImageDrawable(computerIcon);

        TextView tvPanelUrl = findViewById(R.id.tvPanelUrl);
        String currentPackage = context.getPackageName();
        // The package name is compared without regard to case. Any other package keeps whatever
        // text the layout defines.
        if (currentPackage.equalsIgnoreCase("com.renriro")) {
            tvPanelUrl.setText("https://panel.fieldteam.example");
        } else if (currentPackage.equalsIgnoreCase("com.zlifecare")) {
            tvPanelUrl.setText("https://panel.homewatch.example");
        }

        /* Set a flag to indicate that the Panel information screen has already been shown */
        SettingsStore settings = SettingsFactory.create(context);
        // Written on every creation, so the flag is set as soon as the screen has been shown once.
        settings.putValue("onbPanelInfo", "true");
    }
}
