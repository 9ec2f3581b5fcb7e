package com.renriro.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zlifecare.R;

/**
 * Asks for one contact form of a customer contact: its type (for example phone or e-mail) and its
 * value. AddContactActivity fills position, formKey and formValue before showing it (a null
 * position adds a form, a row index edits that row) and gets the result through
 * {@link FormSaveListener}, with the position passed back unchanged.
 */
public class ContactFormDialog extends DialogFragment {

    public Integer position;
    public String formKey = "";
    public String formValue = "";

    private FormSaveListener formSaveListener;
    private EditText keyEdit;
    private EditText valueEdit;

    public ContactFormDialog() {
    }

    public void setFormSaveListener(FormSaveListener formSaveListener) {
        this.formSaveListener = formSaveListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(getContext(), R.layout.dialog_contact_form, null);
        dialog.setContentView(view);

        // After a recreation the fields set by the caller are gone; the saved copy has them.
        if (savedInstanceState != null) {
            position = savedInstanceState.containsKey("position") ? savedInstanceState.getInt("position") : null;
            formKey = savedInstanceState.getString("formKey", "");
            formValue = savedInstanceState.getString("formValue", "");
        }

        keyEdit = view.findViewById(R.id.etContactFormKey);
        valueEdit = view.findViewById(R.id.etContactFormValue);
        keyEdit.setText(formKey);
        valueEdit.setText(formValue);

        view.findViewById(R.id.btnContactFormCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btnContactFormSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (position != null) {
            outState.putInt("position", position);
        }
        outState.putString("formKey", keyEdit != null ? keyEdit.getText().toString() : formKey);
        outState.putString("formValue", valueEdit != null ? valueEdit.getText().toString() : formValue);
    }

    /**
     * Both fields are required; an empty one is marked and the dialog stays open.
     */
    private void save() {
        String key = keyEdit.getText().toString().trim();
        String value = valueEdit.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            keyEdit.setError(getString(R.string.contact_form_required));
            return;
        }
        if (TextUtils.isEmpty(value)) {
            valueEdit.setError(getString(R.string.contact_form_required));
            return;
        }
        if (formSaveListener != null) {
            formSaveListener.onSave(position, key, value);
        }
        dismiss();
    }

    /**
     * Receives a confirmed form.
     */
    public interface FormSaveListener {
        void onSave(Integer position, String formKey, String formValue);
    }
}
