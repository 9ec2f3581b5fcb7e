/*
 * A key/value form field with a required flag that can be written to and rebuilt from an Android
 * Parcel. The private Parcel constructor must read fields in the same order writeToParcel writes
 * them: key, value, then required as one byte (1 for true, 0 for false).
 */
package com.renriro.adapters.items;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactFormItem implements Parcelable {
	private String key;
	private String value;
	private boolean required;

	public ContactFormItem(String key, String value, boolean required) {
		this.key = key;
		this.value = value;
		this.required = required;
	}

	private ContactFormItem(Parcel parcel) {
		key = parcel.readString();
		value = parcel.readString();
		// Any nonzero byte reads back as true, matching the 1 written for true.
		required = (parcel.readByte() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int i) {
		dest.writeString(key);
		dest.writeString(value);
		dest.writeByte((byte) (required ? 1 : 0));
	}

	public static final Parcelable.Creator<ContactFormItem> CREATOR = new Parcelable.Creator() {
		@Override
		public final Object createFromParcel(Parcel parcel) {
			return new ContactFormItem(parcel);
		}

		@Override
		public final Object[] newArray(int size) {
			return new ContactFormItem[size];
		}
	};

	public final String getKey() {
		return key;
	}

	public final String getValue() {
		return value;
	}
}
