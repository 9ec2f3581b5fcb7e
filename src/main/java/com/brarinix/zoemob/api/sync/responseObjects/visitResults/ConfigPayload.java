/*
 * Wraps the configPayload object of a visit result and holds the visit types listed under
 * visitTypesRestriction; the list stays null when that key is missing.
 */
package com.brarinix.zoemob.api.sync.responseObjects.visitResults;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigPayload {

	@SerializedName("visitTypesRestriction")
	@Expose
	private List<String> visitTypesRestriction = null;

	public List<String> getVisitTypesRestriction() {
		return visitTypesRestriction;
	}

	public void setVisitTypesRestriction(List<String> visitTypesRestriction) {
		this.visitTypesRestriction = visitTypesRestriction;
	}

}
