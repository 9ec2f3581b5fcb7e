/*
 * A mutable pair linking a CustomerVisitInfo record to an int position. Both are set through
 * setters and start as 0 and null.
 */
package com.renriro.adapters.items;

import com.brarinix.zoemob.api.db.CustomerVisitInfo;

public final class ItemEntry {
	private int position;
	private CustomerVisitInfo entry;

	public final int getPosition() {
		return position;
	}

	public final void setPosition(int position) {
		this.position = position;
	}

	public final CustomerVisitInfo getEntry() {
		return entry;
	}

	public final void setEntry(CustomerVisitInfo entry) {
		this.entry = entry;
	}

}
