/*
 * Declares storage for Alert2 fence records: sync, clear, save, lookup by id or name, and all as a
 * SparseArray.
 */
package com.brarinix.zoemob.api.fence;

import android.util.SparseArray;

import com.brarinix.zoemob.api.db.Alert2;

public interface FenceStore {
	void sync();
	void clear();

	long save(Alert2 alert);

	Alert2 getById(long id);
	SparseArray<Alert2> getAll();
	Alert2 getByName(String name);
	Alert2 findByName(String name);
}
