/*
 * Hosts the growing list of contacts built in AddContactActivity and hands that list back to its
 * own caller. The floating button and the placeholder layout both start AddContactActivity with
 * request code 1. onActivityResult takes each contact that comes back with result code 9, appends
 * it to the list the adapter shows, and swaps the placeholder for the list through
 * refreshEmptyState. The result is set again after every addition, so the caller receives the
 * whole list so far.
 */
package com.renriro.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.ContactAdapter;
import com.renriro.adapters.items.ContactItem;
import com.renriro.app.ZmActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.zlifecare.R;

import java.util.ArrayList;

/**
 * Lists the contacts returned by AddContactActivity and shows a placeholder while there are none.
 * The list goes back to the caller under "contacts" with RESULT_OK once it holds one.
 */
public class AddContactListActivity extends ZmActivity {
    private Context context;
    private Activity activity;
    /**
     * This is the same list object the adapter is built with, so appending here and notifying the
     * adapter is enough to show a new contact.
     */
    private ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();

    private ContactAdapter adapter;
    private RecyclerView contactList;
    private LinearLayout emptyLayout;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        this.context = this;
        this.activity = this;

        setContentView(R.layout.add_contact_list_activity);

        // This is the same view as addContactLayout below, so the placeholder is itself the tap
        // target for adding the first contact.
        this.emptyLayout = findViewById(R.id.llAddContact);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(getString(R.string.contacts));
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);

        // Icons
        IconicsDrawable iconBg = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_group)
                .colorRes(R.color.primary_text_light).sizeDp(200);

        ImageView contactBg = findViewById(R.id.ivContactBg);
        contactBg.setImageDrawable(iconBg);

        IconicsDrawable iconAdd = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_person_add)
                .colorRes(R.color.white).sizeDp(40);

        ImageView addContact = findViewById(R.id.ivAddContact);
        addContact.setImageDrawable(iconAdd);

        TextView contactText = findViewById(R.id.tvAddContact);
        contactText.setText(getString(R.string.click_here_add_contact));

        IconicsDrawable icon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_add)
                .colorRes(R.color.white).sizeDp(25);

        FloatingActionButton addContactBtn = findViewById(R.id.fabAddContact);
        addContactBtn.setImageDrawable(icon);

        LinearLayout addContactLayout = findViewById(R.id.llAddContact);

        addContactBtn.setOnClickListener(this.addClickListener);
        // The button and the placeholder share one listener, so either one starts the same
        // request.
        addContactLayout.setOnClickListener(this.addClickListener);

        // Start Contact List
        this.adapter = new ContactAdapter(this.contacts);
        this.contactList = findViewById(R.id.rvContacts);
        this.contactList.setLayoutManager(new LinearLayoutManager(this.context));
        this.contactList.setAdapter(adapter);

        this.refreshEmptyState();
	}

    /*------------------------------------------------------------------
     * Helper Methods
     ------------------------------------------------------------------*/
    private void refreshEmptyState() {
        // The list is shown only when it holds at least one contact; an empty or null list shows
        // the placeholder instead.
        if (this.contacts != null && this.contacts.size() > 0) {
            this.emptyLayout.setVisibility(View.GONE);
            this.contactList.setVisibility(View.VISIBLE);
        } else {
            this.emptyLayout.setVisibility(View.VISIBLE);
            this.contactList.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The activity is about to become visible.
    }

    /**
     * Refreshing on every resume keeps the placeholder in step when returning from another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The activity has become visible (it is now "resumed").
        this.refreshEmptyState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Another activity is taking focus (this activity is about to be "paused").
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The activity is no longer visible (it is now "stopped")
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The activity is about to be destroyed.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1 with result code 9 and a non-null "contactSaved" contact is accepted. Any
        // other case, including a cancelled AddContactActivity, changes nothing.
        if(requestCode == 1) {
            if(resultCode == 9) {
                if(data != null) {
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        ContactItem contact = bundle.getParcelable("contactSaved");

                        if(contact != null) {
                            this.contacts.add(contact);
                            // setContacts receives the same list again before the adapter is told
                            // that all of its data changed.
                            this.adapter.setContacts(this.contacts);
                            this.adapter.notifyDataSetChanged();

                            this.refreshEmptyState();
                            // The result carries the whole list, not just the new contact: after
                            // two saves, "contacts" holds both. RESULT_OK is set only once at
                            // least one contact has arrived.
                            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("contacts", this.contacts));
                        }
                    }
                }
            }
        }
    }

    /*------------------------------------------------------------------
	 * Listeners
	 ------------------------------------------------------------------*/
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent nextScreen = new Intent(context, AddContactActivity.class);
            // Request code 1 is the value onActivityResult checks for.
            startActivityForResult(nextScreen, 1);
        }
    };
}
