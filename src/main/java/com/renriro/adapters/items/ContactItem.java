/*
 * A named contact entry with a label, a hint and an ordered list of ContactFormItem fields, made
 * parcelable so it can pass between Android components. writeToParcel writes name, label, hint,
 * then the list, and the Parcel constructor reads them back in that same order. ContactFormItem's
 * class loader is used to rebuild the list elements. Form fields are edited by index through
 * putFormItem, removeFormItem and getFormItem, while getForms hands out the live list itself, so
 * changes made through it show up here.
 */
package com.renriro.adapters.items;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactItem implements Parcelable {
	private String name;
	private String label;

	private String hint;
	private ArrayList<ContactFormItem> forms = new ArrayList<>();

	public ContactItem() {}

	public ContactItem(Parcel parcel) {
		name = parcel.readString();
		label = parcel.readString();
		hint = parcel.readString();

		forms = new ArrayList<>();
		parcel.readList(forms, ContactFormItem.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int i) {
		dest.writeString(name);
		dest.writeString(label);
		dest.writeString(hint);
		dest.writeList(forms);
	}

	public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
		@Override
		public final ContactItem createFromParcel(Parcel parcel) {
			return new ContactItem(parcel);
		}

		@Override
		public final ContactItem[] newArray(int size) {
			return new ContactItem[size];
		}
	};

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final void setHint(String hint) {
		this.hint = hint;
	}

	/**
	 * A null index appends. A valid index replaces in place. An out-of-range index makes set
	 * throw, and the catch appends instead; for example, with two items, index 5 adds the item as
	 * the third.
	 */
	public final void putFormItem(Integer index, ContactFormItem item) {
		if (index != null) {
			try {
				forms.set(index, item);
				return;
			} catch (Exception e) {
				forms.add(item);
				return;
			}
		}

		forms.add(item);
	}

	public final void removeFormItem(Integer index) {
		if (index == null) {
			return;
		}

		// An empty list returns here before get, which would otherwise throw for any index.
		if ((forms != null) && (forms.size() <= 0)) {
			return;
		}

		ContactFormItem item = forms.get(index);
		if (item == null) {
			return;
		}

		// remove(Object) drops the first occurrence of that item in the list, not necessarily the
		// entry at index.
		forms.remove(item);
	}

	public final ContactFormItem getFormItem(Integer index) {
		if (index == null) {
			return null;
		}

		// An out-of-range index throws from ArrayList.get.
		return forms.get(index);
	}

	public final int getFormItemCount() {
		return (forms != null) ? forms.size() : 0;
	}

	public final ArrayList<ContactFormItem> getForms() {
		return forms;
	}
}
