/*
 * Declares customer operations: adding and saving records, lookups by local id, foreign id,
 * account and status, lists of names, counts, a delete of all rows, and syncs that take an Android
 * Handler.
 */
package com.brarinix.zoemob.api.customer;

import android.os.Handler;

import com.brarinix.zoemob.api.db.CustomerInfo;

import java.util.List;

public interface CustomerStore {
	
	/**
	 * Insert a new customer to the DB
	 * @param c
	 * @return newId
	 */
    long add(CustomerInfo c);
    
    long save(CustomerInfo c, boolean flush);
    
    CustomerInfo getById(long id);
    
    List<CustomerInfo> listByAccountAndStatus(long accountId, String status, boolean flush);

    List<CustomerInfo> listByAccount(long accountId, boolean flush); 

    List<CustomerInfo> listByStatus(String status, boolean flush); 

    int countByAccount(long accountId);
    
    int countByForeignId(long customerForeignId);
    
    int countByStatus(String status);
    
    CustomerInfo getByForeignId(long id);
    
    List<String> getNamesByAccount(long id);
    
    List<String> getNamesByForeignId(long id);
    
    List<String> getNamesByCustomer(long id);
    
    void syncAll();
    
  	/**
  	 * In the shown implementation, the client id, account id and Handler are passed on to the file
  	 * sync's customer page pull.
  	 */
  	void syncAllCustomers(long clientId, long accountId, Handler loadCustomersHandler);
  	
  	void syncByForeignId(long clientId, long foreignId, Handler customerHandler);
  	
  	void deleteAll();

}
