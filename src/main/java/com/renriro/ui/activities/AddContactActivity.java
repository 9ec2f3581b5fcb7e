/*
 * Builds one contact from a name field, a position field and a list of key/value forms, then
 * returns it to the caller. The text watchers copy each change into the shared contact field. The
 * form dialog writes added or edited forms back into that same contact through dialogListener.
 * Rows are never patched one by one: every add, edit or delete ends in refreshForms, which
 * rebuilds all rows from the contact and tags each with its index, so the edit and delete
 * listeners can find their form again. Saving checks name, then position, then the form count, and
 * finishes with result code 9 and the contact under "contactSaved".
 */
package com.renriro.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.renriro.adapters.items.ContactFormItem;
import com.renriro.adapters.items.ContactItem;
import com.renriro.app.ZmActivity;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.dialogs.ContactFormDialog;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.zlifecare.R;

import java.util.ArrayList;

public class AddContactActivity extends ZmActivity {
    private Context context;
    private Activity activity;
    /**
     * The one contact this screen edits. Listeners read this field at call time, so replacing it
     * in onRestoreInstanceState also points every watcher and listener at the restored object.
     */
    ContactItem contact = new ContactItem();

    private LinearLayout formsLayout, saveLayout;
    private EditText nameEdit, positionEdit;
    private TextView addContactText;

    private LayoutInflater inflater;
    /**
     * Built once in onCreate and shared by the edit and delete icons of every form row.
     */
    private Drawable editIcon, deleteIcon;

    /**
     * Last toast shown, kept so showToast can cancel it before showing the next one.
     */
    private Toast toast;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        this.context = this;
        this.activity = this;

    	// Must be set before any row is built, because createFormRow returns null while it is null
    	// and then no rows appear.
    	this.inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.add_contact_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(getString(R.string.add_contact));
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);

        this.formsLayout = findViewById(R.id.llContactForms);
        this.saveLayout = (LinearLayout) findViewById(R.id.llSaveContact);
        this.nameEdit = findViewById(R.id.etContactName);
        this.positionEdit = (EditText) findViewById(R.id.etContactPosition);
        this.addContactText = findViewById(R.id.tvAddContact);

        GeneralHelper.tintBackground(nameEdit, ContextCompat.getColor(context, R.color.primary));
        GeneralHelper.tintBackground(positionEdit, ContextCompat.getColor(context, R.color.primary));

        addContactText.setOnClickListener(addContactClickListener);

        // Icons
        IconicsDrawable iconEdit = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_mode_edit)
                .sizeDp(20).colorRes(R.color.white);
        this.editIcon = iconEdit;

        IconicsDrawable iconDelete = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_delete)
                .sizeDp(20).colorRes(R.color.white);
        this.deleteIcon = iconDelete;

        // From here on every edit to the two fields is written straight into contact, so saving
        // reads the contact rather than the EditTexts.
        this.nameEdit.addTextChangedListener(this.nameWatcher);
        this.positionEdit.addTextChangedListener(this.positionWatcher);
        this.saveLayout.setOnClickListener(this.saveClickListener);
	}

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        // The whole contact, forms included, is kept under "contact", so forms added through the
        // dialog survive recreation of the activity.
        savedState.putParcelable("contact", this.contact);

        super.onSaveInstanceState(savedState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // This runs after onCreate and before onResume, so the refreshForms call in onResume draws
        // the restored forms.
        if(savedState != null && savedState.containsKey("contact")) {
            this.contact = savedState.getParcelable("contact");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rows are rebuilt on every resume, which covers both the first display and a restored
        // contact.
        refreshForms();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no menu items are added here.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if(item == null) return true;
		
		final int id = item.getItemId();

		// The up arrow closes the screen without setting result code 9, so the caller receives no
		// contact.
		if (id == android.R.id.home) {
            finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	/*------------------------------------------------------------------
	 * Helper Methods
	 ------------------------------------------------------------------*/
    private void showFormDialog(Integer position, String formKey, String formValue) {
        // A null position marks a new form from the add button, and an index marks an edit; the
        // dialog hands that same value back to dialogListener.onSave. A null or empty key or value
        // reaches the dialog as "".
        ContactFormDialog dialog = new ContactFormDialog();
        dialog.position = position;
        dialog.formKey = TextUtils.isEmpty(formKey) ? "" : formKey;
        dialog.formValue = TextUtils.isEmpty(formValue) ? "" : formValue;

        dialog.setFormSaveListener(this.dialogListener);
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    public void refreshForms() {
        // Rebuilds every row from scratch: old rows are removed, then one row per form is added
        // with its list index as the tag. For forms A, B and C, deleting index 1 and rebuilding
        // gives A tag 0 and C tag 1, so the tags always match the current indices. A null forms
        // list leaves the existing rows untouched.
        ArrayList<ContactFormItem> forms = contact.getForms();
        if(forms == null) return;

        if(this.formsLayout != null) {
            this.formsLayout.removeAllViews();
        }

        int i = 0;

        for(ContactFormItem form : forms) {
            // Only the counter is used here; each row reads its form back from the contact by
            // index.
            this.addFormRow(i++);
        }
    }

    private void addFormRow(int position) {
        if(this.formsLayout == null) return;

        ContactFormItem formItem = contact.getFormItem(position);

        RelativeLayout formRow = this.createFormRow();
        if(formRow == null) return;

        TextView formType = formRow.findViewById(R.id.tvContactType);
        TextView formInfo = formRow.findViewById(R.id.tvContactInfo);

        formInfo.setText(formItem.getValue());
        formType.setText(formItem.getKey());
        // This index tag is how the edit and delete listeners map a tapped icon back to its form.
        formRow.setTag(position);

        this.formsLayout.addView(formRow);
    }

    private RelativeLayout createFormRow() {
        if(this.inflater == null) return null;

        // Inflated without a parent; addFormRow attaches it to formsLayout afterwards.
        RelativeLayout formRow = (RelativeLayout) this.inflater.inflate(R.layout.add_contact_form_row, null, false);

        ImageView editIcon = formRow.findViewById(R.id.ivContactFormEdit);
        ImageView deleteIcon = formRow.findViewById(R.id.ivContactFormDelete);

        editIcon.setImageDrawable(this.editIcon);
        deleteIcon.setImageDrawable(this.deleteIcon);

        // One listener serves every row, and each row is told apart by its tag, not by the
        // listener.
        editIcon.setOnClickListener(this.editClickListener);
        deleteIcon.setOnClickListener(this.deleteClickListener);

        return formRow;
    }

    private void showToast(String msg) {
        // Cancelling the previous toast keeps rapid messages from queueing up behind one another.
        if (this.toast != null) this.toast.cancel();

        this.toast = Toast.makeText(this.context, msg, Toast.LENGTH_SHORT);
        this.toast.show();
    }

    /*------------------------------------------------------------------
 	 * Listeners
 	 ------------------------------------------------------------------*/
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run in a fixed order and stop at the first failure: empty name, then empty
            // position (stored as the label), then zero forms.
            if(contact == null) return;

            if(TextUtils.isEmpty(contact.getName())) {
                showToast(getString(R.string.verify_contact_name));

                return;
            }

            if(TextUtils.isEmpty(contact.getLabel())) {
                showToast(getString(R.string.verify_contact_position));

                return;
            }

            int formItemCount = contact.getFormItemCount();

            // Zero forms does not block saving. It asks for confirmation and, on yes, returns the
            // contact just as the normal path below does.
            if(formItemCount <= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context,
                        R.style.customAlertDialogStyle);
                builder.setTitle(getString(R.string.no_contact_forms));
                builder.setMessage(getString(R.string.save_no_contact_forms));
                // With cancelling off here and outside touches off below, neither the back key nor
                // a tap outside closes the prompt, so only yes or no ends it.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("contactSaved", contact);

                        Intent intent = new Intent();
                        intent.putExtras(bundle);

                        // Result code 9 and the "contactSaved" key are exactly what the calling
                        // list screen checks for.
                        setResult(9, intent);
                        finish();
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();

                return;
            }

            Bundle bundle = new Bundle();
            bundle.putParcelable("contactSaved", contact);

            Intent intent = new Intent();
            intent.putExtras(bundle);

            setResult(9, intent);
            finish();
        }
    };

    private TextWatcher nameWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
            // Copies the full field text into the contact after each change. An empty field stores
            // an empty string, which the save check treats as missing.
            String name = editable != null ? editable.toString() : null;

            contact.setName(name);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    private TextWatcher positionWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
            // Works like nameWatcher, except the position field is stored as the contact's label.
            String label = editable != null ? editable.toString() : null;

            contact.setLabel(label);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    private TextWatcher extraWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
            String hint = editable != null ? editable.toString() : null;

            contact.setHint(hint);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    private View.OnClickListener addContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All nulls open the dialog blank, for a new form.
            showFormDialog(null, null, null);
        }
    };

    private ContactFormDialog.FormSaveListener dialogListener = new ContactFormDialog.FormSaveListener() {
        @Override
        public void onSave(Integer position, String formKey, String formValue) {
            if(contact == null) return;

            // The saved key and value are stored at the position the dialog was opened with. All
            // rows are then rebuilt, so the display and the tags match the contact.
            ContactFormItem formItem = new ContactFormItem(formKey, formValue, true);
            contact.putFormItem(position, formItem);

            refreshForms();

            showToast(getString(R.string.contact_added));
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The icon is expected two levels below the row root of add_contact_form_row. Changing
            // that nesting breaks this cast and the tag lookup.
            RelativeLayout formRow = (RelativeLayout) v.getParent().getParent();

            Integer position = (Integer) formRow.getTag();
            if(position == null) return;

            ContactFormItem formItem = contact.getFormItem(position);

            // Opens the dialog prefilled with this form's key and value; the save comes back
            // through dialogListener with this same index.
            showFormDialog(position, formItem.getKey(), formItem.getValue());

            showToast(getString(R.string.contact_edited));
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RelativeLayout formRow = (RelativeLayout) v.getParent().getParent();

            Integer position = (Integer) formRow.getTag();
            if(position == null) return;

            // Removing a form shifts every later form down by one, so the full rebuild below is
            // what keeps each remaining row's tag correct.
            contact.removeFormItem(position);

            refreshForms();

            showToast(getString(R.string.contact_deleted));
        }
    };
}
