/*
 * Mutable holder grouping one Visit, the CustomerInfo kept in the form field, and a list of Form
 * entries. Setters store references as given, and each getter returns null until its setter runs.
 */
package com.brarinix.zoemob.api.formdao;

import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.Visit;

import java.util.List;

public final class VisitFormBundle {
	private Visit getVisit;
	private CustomerInfo form;
	private List<Form> entries;
	
	public final Visit getVisit() {
		return getVisit;
	}
	
	public final void setVisit(Visit visit) {
		getVisit = visit;
	}
	
	public final CustomerInfo getForm() {
		return form;
	}
	
	public final void setForm(CustomerInfo form) {
		this.form = form;
	}
	
	public final List<Form> getEntries() {
		return entries;
	}
	
	public final void setEntries(List<Form> entries) {
		this.entries = entries;
	}
}
