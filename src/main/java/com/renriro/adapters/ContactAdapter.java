/*
 * Shows contact items in a RecyclerView, one inflated row per item with its name and label texts.
 * The list is kept by reference and may be null, which gives zero rows. setContacts only swaps the
 * reference, so the caller has to notify the adapter for the view to refresh.
 */
package com.renriro.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.items.ContactItem;
import com.zlifecare.R;

import java.util.ArrayList;

/**
 * Adapter used to display a list of contacts.
 */
public final class ContactAdapter
    extends RecyclerView.Adapter {

    private ArrayList<ContactItem> contacts;

    public ContactAdapter(ArrayList<ContactItem> contacts) {
        this.contacts = contacts;
    }

    public void setContacts(ArrayList<ContactItem> contacts) {
        this.contacts = contacts;
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty view rather than a crash.
        return (contacts == null) ? 0 : contacts.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(
        ViewGroup parent,
        int viewType
    ) {
        // The cast requires the row layout's root to be a LinearLayout, since the holder's
        // constructor takes one.
        LinearLayout itemView = (LinearLayout) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_contact_item, parent, false);
        return new ContactViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(
        RecyclerView.ViewHolder viewHolder,
        int position
    ) {
        final ContactViewHolder contactHolder = (ContactViewHolder) viewHolder;
        // A null list or a null entry leaves the holder's texts as they were.
        ContactItem contact = (this.contacts == null) ? null : this.contacts.get(position);

        if (contact != null) {
            contactHolder.nameView.setText(contact.getName());
            contactHolder.positionView.setText(contact.getLabel());
        }
    }

    /**
     * View holder used to display contact details.
     */
    public static final class ContactViewHolder extends RecyclerView.ViewHolder {

        /**
         * Contact name.
         */
        private TextView nameView;

        /**
         * Contact position.
         */
        private TextView positionView;

        public ContactViewHolder(final LinearLayout view) {
            super(view);
            this.nameView = view.findViewById(R.id.tvRowName);
            this.positionView = view.findViewById(R.id.tvRowPosition);
        }

    }

}
