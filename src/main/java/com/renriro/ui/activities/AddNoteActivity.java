package com.renriro.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.renriro.app.ZmActivity;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.zlifecare.R;

/**
 * Edits a free-text note and returns it to the caller under "note" with RESULT_OK. The header
 * shows either a custom name and address or a stored customer.
 */
public class AddNoteActivity extends ZmActivity {

    private Context context = null;

    private ActionBar actionBar = null;
    private LinearLayout saveNoteButton = null;
    private RelativeLayout customerInfoWrapper = null;

    private TextView customerNameText = null;
    private TextView noteDescText = null;
    private TextView starTitleText = null;
    private TextView customerAddressText = null;
    private EditText commentInput = null;

    private boolean evolutionMode = false;

    private String noteText = null;

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Empty text is still returned as a note, with RESULT_OK.
            if (commentInput == null)
                return;

            GeneralHelper.hideKeyboard(context, commentInput.getWindowToken());
            String noteText = commentInput.getText().toString();

            Intent returnIntent = new Intent();

            //adding the note
            Bundle bundle = new Bundle();
            bundle.putString("note", noteText);
            returnIntent.putExtras(bundle);

            setResult(RESULT_OK, returnIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        evolutionMode = ZmApplication.isPatientMode(context);

        //Getting our ActionBar
        actionBar = getSupportActionBar();
        // Patient mode switches titles and hints from comment wording to patient-evolution
        // wording.
        if (!evolutionMode){
            actionBar.setTitle(getString(R.string.comment));
        }else {
            actionBar.setTitle(getString(R.string.patient_evolution));
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

        //inflating the view
        setContentView(R.layout.add_note_activity);

        //getting the views
        customerInfoWrapper = findViewById(R.id.rlCustomerInfoWrapper);

        saveNoteButton = findViewById(R.id.llSaveNoteButton);
        saveNoteButton.setOnClickListener(saveClickListener);

        commentInput = findViewById(R.id.etComment);
        customerNameText = findViewById(R.id.tvCustomerName);
        noteDescText = findViewById(R.id.tvNoteDesc);
        starTitleText = findViewById(R.id.tvStarTitle);
        customerAddressText = findViewById(R.id.tvCustomerAddress);

        //Custom customer info
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                String customCustomerName = bundle.getString("customCustomerName");
                String customCustomerAddress = bundle.getString("customCustomerAddress");

                // A non-empty custom name takes precedence; the custom address is only shown
                // alongside it.
                if (!TextUtils.isEmpty(customCustomerName)) {
                    customerNameText.setText(customCustomerName);

                    if (!TextUtils.isEmpty(customCustomerAddress))
                        customerAddressText.setText(customCustomerAddress);

                } else {
                    //We have the attached customer here
                    Long customerForeignId = bundle.getLong("customerForeignId");

                    // getLong yields 0 when the key is missing, so the lookup then runs with
                    // foreign id 0.
                    if (customerForeignId != null) {

                        //getting the customer
                        CustomerInfo info = CustomerStoreFactory.create(context).getByForeignId(customerForeignId.longValue());

                        if (info != null) {
                            String value = info.getName();
                            String foreignId = info.getForeignCode();
                            String customerName = value;

                            //append if it has the value
                            if (!TextUtils.isEmpty(foreignId))
                                customerName = foreignId + " - " + customerName;

                            // Shown as "foreignId - name" when the customer has a foreign id, else
                            // the name alone.
                            customerNameText.setText(customerName);
                            customerAddressText.setText(info.formatAddress(context));

                            if (ZmApplication.isPatientMode(context))
                                starTitleText.setVisibility(View.VISIBLE);
                            else
                                starTitleText.setVisibility(View.GONE);
                        }

                    }
                }
            }
        }

        //Normal note
        Intent intent2 = getIntent();
        if (intent2 != null) {
            Bundle bundle2 = intent2.getExtras();
            if (bundle2 != null) {
                String note = bundle2.getString("note");

                if (!TextUtils.isEmpty(note))
                    commentInput.setText(note);

                // A checked-out visit makes the note read-only and hides the save button.
                Boolean alreadyCheckout = bundle2.getBoolean("alreadyCheckout", false);

                if (alreadyCheckout) {
                    commentInput.setEnabled(false);
                    saveNoteButton.setVisibility(View.GONE);
                    noteDescText.setText(context.getString(R.string.comment));
                    if (!evolutionMode) {
                        noteDescText.setText(context.getString(R.string.comment));
                    }else{
                        noteDescText.setText(context.getString(R.string.patient_evolution));
                    }
                } else {
                    commentInput.setEnabled(true);
                    // SHOW_IMPLICIT only asks for the keyboard; the system may not show it.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
                    saveNoteButton.setVisibility(View.VISIBLE);

                    if (!evolutionMode) {
                        noteDescText.setText(context.getString(R.string.enter_your_comment));
                    }else{
                        noteDescText.setText(context.getString(R.string.enter_patient_evolution));
                    }

                }

                // Runs after the checkout branch, so a question overrides that branch's
                // description text. The question becomes the title and the customer header is
                // hidden.
                String question = bundle2.getString("question", null);
                if (!TextUtils.isEmpty(question)) {
                    actionBar.setTitle(question);
                    noteDescText.setText(getString(R.string.type_below));
                    customerInfoWrapper.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
