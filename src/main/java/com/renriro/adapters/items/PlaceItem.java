/*
 * An immutable place record holding an id, title, int type, address, LatLng coordinate and int
 * status. The constructor sets all of them and they are only read back, so a changed place means a
 * new PlaceItem.
 */
package com.renriro.adapters.items;

import com.google.android.gms.maps.model.LatLng;

public final class PlaceItem {
	private long id;
	private String title;
	private int type;

	private String address;
	private LatLng location;
	private int status;

	public PlaceItem(long id, String title, int type, String address, LatLng location, int status) {
		this.id = id;
		this.title = title;
		this.type = type;

		this.address = address;
		this.location = location;
		this.status = status;
	}

	public final long getId() {
		return id;
	}

	public final String getTitle() {
		return title;
	}

	public final int getType() {
		return type;
	}

	public final String getAddress() {
		return address;
	}

	public final LatLng getLocation() {
		return location;
	}

	public final int getStatus() {
		return status;
	}


}
