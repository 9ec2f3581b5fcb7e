package com.brarinix.zoemob.api.db;

/**
 * Database entity holding the visit type information
 */
public final class VisitTypeEntity extends VisitRecord {

	/**
	 * All fields and accessors come from VisitRecord.
	 */
	public VisitTypeEntity(){
		//default constructor
	}
}
