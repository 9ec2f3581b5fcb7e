/*
 * Declares contact operations: adding a contact, and listing or counting contacts by customer id.
 */
package com.brarinix.zoemob.api.contact;

import com.brarinix.zoemob.api.db.Contact2;

import java.util.List;

public interface ContactStore {
	
	/**
	 * Add a contact
	 * @param contact
	 */
    long add(Contact2 contact);
    
    List<Contact2> listByCustomer(long customerId);
    
    int countByCustomer(long customerId);
    
    int countAll(long customerForeignId);
    
}
