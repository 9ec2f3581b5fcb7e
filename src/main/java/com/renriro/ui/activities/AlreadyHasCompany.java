package com.renriro.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.renriro.app.ZmActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zlifecare.R;

/**
 * Opened with a "phone" extra to ask whether the user's company already exists; without that extra
 * the screen closes at once.
 */
public class AlreadyHasCompany extends ZmActivity {

    private Context context = null;
    private FirebaseAnalytics analytics = null;
    private AlertDialog notRegisteredDialog = null;

    //inputs
    private String phone = null;

    //buttons
    private AppCompatButton newCompanyButton = null;
    private AppCompatButton alreadyHasCompanyButton = null;

    private View.OnClickListener hasCompanyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //Analytics
            analytics.logEvent("hasCompanyScreen_btnHasCompany__A__clk", null);

            //phone not registered in the system
            if (notRegisteredDialog == null){
                // Built once on the first tap, with phone substituted into the |phone|
                // placeholder. Later taps reuse it and skip show() while it is visible.
                AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.customAlertDialogStyle);

                String message = getString(R.string.phone_not_registered_desc).replace("|phone|",phone);

                builder.setTitle(getString(R.string.phone_not_registered_title));
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.got_it), new DismissListener(AlreadyHasCompany.this));
                notRegisteredDialog = builder.create();
            }

            if (notRegisteredDialog != null){
                if (!notRegisteredDialog.isShowing())
                    notRegisteredDialog.show();
            }
        }
    };

    private View.OnClickListener newCompanyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //Analytics
            analytics.logEvent("hasCompanyScreen_btnNewCompany__A__clk", null);

            Intent newCompanyIntent = new Intent(context,NewCompanyActivity.class);
            newCompanyIntent.putExtra("phone",phone);

            // Clearing the task means back from the new-company screen does not return here.
            newCompanyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(newCompanyIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;
        analytics = FirebaseAnalytics.getInstance(this);

        //set the layout
        setContentView(R.layout.activity_has_company);

        //initializing the button
        alreadyHasCompanyButton = findViewById(R.id.btnAlreadyHasCompany);
        // Attached before the extras are checked; a missing phone finishes the activity right
        // after.
        alreadyHasCompanyButton.setOnClickListener(hasCompanyClickListener);

        //reading the extras
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        if (!bundle.containsKey("phone")) {
            finish();
            return;
        }

        //Screen opened
        analytics.logEvent("hasCompanyScreen_actSelf__A__open", null);

        //filling the inputs
        phone = bundle.getString("phone");

        //new company button
        newCompanyButton = findViewById(R.id.btnNewCompany);
        newCompanyButton.setOnClickListener(newCompanyClickListener);
    }

    static final class DismissListener implements DialogInterface.OnClickListener {
        final AlreadyHasCompany company;

        DismissListener(AlreadyHasCompany company) {
            this.company = company;
        }

        /**
         * Only dismisses, leaving the user on the company choice screen.
         */
        @Override
        public final void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }
}
