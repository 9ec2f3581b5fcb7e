/*
 * Maps rows of the customers table to CustomerInfo objects and back, and names the customers
 * content URI as the change notification target. save works as an upsert keyed by the customer
 * foreign id: it looks up a stored row, takes over its id and, if needed, its portfolio, then
 * passes a ContentValues set to the inherited saveRecord. Each list and single-row read builds a
 * selection string, picks columns with getProjection, turns rows into objects with toCustomer and
 * closes the cursor. The flag given to getProjection and to toCustomer must be the same, since the
 * short projection leaves out the portfolio and extra-field columns that toCustomer reads when the
 * flag is false.
 */
package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.gms.common.util.ArrayUtils;
import com.brarinix.zoemob.api.data.providers.CustomersContract;

import java.util.ArrayList;
import java.util.List;

public final class CustomerDao extends BaseDao {

	public CustomerDao(final Context paramContext) {
		super(paramContext);
		// Both inherited fields are set before any other call, because queryDistinct builds its
		// SQL from tableName directly.
		tableName = getHelper().CUSTOMERS_TABLENAME;
		notifyUri = new CustomersContract(appContext).getContentUri();
	}

	/**
	 * @category Save Record
	 */
	public long save(final CustomerInfo paramCustomer) {
		// check by customer foreign Id
		if (paramCustomer.getForeignId() >= Long.valueOf("0")) {
			// The lookup runs only for a foreign id of 0 or more; a customer with foreign id -1
			// skips it and is saved under whatever id it already carries.
			final CustomerInfo localCustomerByCustomerForeignId = getByCustomerForeignId(paramCustomer.getForeignId());
			// there is already a record with same CustomerForeignId
			if (localCustomerByCustomerForeignId != null) {
				// override the record id
				paramCustomer.setId(localCustomerByCustomerForeignId.getId());

				// keep the stored portfolio when the given one is empty
				if (TextUtils.isEmpty(paramCustomer.getPortfolio())) {
					// Only a null or empty incoming portfolio is replaced, so a sync that sends no
					// portfolio keeps the stored one, while a non-empty one overwrites it.
					final String localPortfolio = localCustomerByCustomerForeignId.getPortfolio();
					if (!TextUtils.isEmpty(localPortfolio)) paramCustomer.setPortfolio(localPortfolio);
				}
			}
		}
		// Every column is written on each save, so a null field in the object is written as null
		// rather than leaving the stored value in place, except the portfolio handled above.
		final ContentValues localContentValues = new ContentValues();
		localContentValues.put(getHelper().COL_CUST_CUSTOMERFOREIGNID, Long.valueOf(paramCustomer.getForeignId()));
		localContentValues.put(getHelper().COL_CUST_STATUS, paramCustomer.getStatus());
		// The external id goes into the stage column and the external key into the type column;
		// toCustomer reads them back in the same pairing, so both sides must change together.
		localContentValues.put(getHelper().COL_CUST_STAGE, paramCustomer.getExternalId());
		localContentValues.put(getHelper().COL_CUST_TYPE, paramCustomer.getExternalKey());
		localContentValues.put(getHelper().COL_CUST_ACCOUNTID, Long.valueOf(paramCustomer.getAccountId()));
		localContentValues.put(getHelper().COL_CUST_NAME, paramCustomer.getName());
		localContentValues.put(getHelper().COL_CUST_ADDRESS, paramCustomer.getAddress());
		localContentValues.put(getHelper().COL_CUST_ADDRESSAREA, paramCustomer.getAddressArea());
		localContentValues.put(getHelper().COL_CUST_ADDRESSCITY, paramCustomer.getAddressCity());
		localContentValues.put(getHelper().COL_CUST_ADDRESSCOMP, paramCustomer.getAddressComp());
		localContentValues.put(getHelper().COL_CUST_ADDRESSCOUNTRY, paramCustomer.getAddressCountry());
		localContentValues.put(getHelper().COL_CUST_ADDRESSCOUNTRYCODE, paramCustomer.getAddressCountryCode());
		localContentValues.put(getHelper().COL_CUST_ADDRESSNUMBER, paramCustomer.getAddressNumber());
		localContentValues.put(getHelper().COL_CUST_ADDRESSSTATE, paramCustomer.getAddressState());
		localContentValues.put(getHelper().COL_CUST_ADDRESSZIPCODE, paramCustomer.getAddressZipCode());
		localContentValues.put(getHelper().COL_CUST_LOCATIONLATITUDE, paramCustomer.getLocationLatitude());
		localContentValues.put(getHelper().COL_CUST_LOCATIONLONGITUDE, paramCustomer.getLocationLongitude());
		localContentValues.put(getHelper().COL_CUST_WEIGHT, Integer.valueOf(paramCustomer.getWeight()));
		localContentValues.put(getHelper().COL_CUST_EXTRAFIELDS, paramCustomer.getExtraFields());
		localContentValues.put(getHelper().COL_CUST_PORTFOLIO, paramCustomer.getPortfolio());
		localContentValues.put(getHelper().COL_CUST_FOREIGNCODE, paramCustomer.getForeignCode());
		localContentValues.put(getHelper().COL_CUST_CATEGORIES, paramCustomer.getCategories());
		// After the merge above, the id passed here is the stored row's id when a row with the
		// same foreign id was found.
		return super.saveRecord(localContentValues, paramCustomer.getId());
	}

	/**
	 * @category Get Data
	 */

	// retrieve all customers by given accountId
	public List<CustomerInfo> getByAccount(final long paramLong, boolean paramflag) {
		// Results are sorted by name ascending; a null cursor or a query with no rows gives an
		// empty list, never null.
		final List<CustomerInfo> localArrayList = new ArrayList<CustomerInfo>();
		final String selection = getHelper().COL_CUST_ACCOUNTID + " = " + paramLong;
		final String sortOrder = getHelper().COL_CUST_NAME + " asc ";

		final Cursor localCursor = query(getProjection(paramflag), selection, null, null, sortOrder);
		if (localCursor == null) return localArrayList;
		if (localCursor.getCount() <= 0) {
			localCursor.close();
			return localArrayList;
		}
		localCursor.moveToFirst();
		while (!localCursor.isAfterLast()) {
			localArrayList.add(toCustomer(localCursor, paramflag));
			localCursor.moveToNext();
		}
		localCursor.close();
		return localArrayList;
	}

	// the big fields are left out when paramflag is set
	private String[] getProjection(boolean paramflag) {
		// Both arrays are built on each call from the helper's column names.
		final String[] COMMON_FIELDS = new String[] { getHelper().COL_cID, getHelper().COL_CUST_STATUS, getHelper().COL_CUST_ACCOUNTID, getHelper().COL_CUST_CUSTOMERFOREIGNID, getHelper().COL_CUST_NAME,
				getHelper().COL_CUST_WEIGHT, getHelper().COL_CUST_STAGE, getHelper().COL_CUST_TYPE, getHelper().COL_CUST_FOREIGNCODE, getHelper().COL_CUST_ADDRESS, getHelper().COL_CUST_LOCATIONLATITUDE,
				getHelper().COL_CUST_LOCATIONLONGITUDE, getHelper().COL_CUST_ADDRESSNUMBER, getHelper().COL_CUST_ADDRESSCOMP, getHelper().COL_CUST_ADDRESSAREA, getHelper().COL_CUST_ADDRESSCITY,
				getHelper().COL_CUST_ADDRESSSTATE, getHelper().COL_CUST_ADDRESSCOUNTRY, getHelper().COL_CUST_ADDRESSCOUNTRYCODE, getHelper().COL_CUST_ADDRESSZIPCODE, getHelper().COL_CUST_CATEGORIES };
		final String[] BIG_FIELDS = new String[] { getHelper().COL_CUST_EXTRAFIELDS, getHelper().COL_CUST_PORTFOLIO };

		// With the flag set this returns the 21 common columns; without it the two big columns are
		// appended, giving 23.
		return (paramflag ? COMMON_FIELDS : ArrayUtils.concat(new String[][] { COMMON_FIELDS, BIG_FIELDS }));

	}

	// retrieve all cities
	public List<String> getCities(final long paramLong) {
		return queryDistinct(getHelper().COL_CUST_ADDRESSCITY, paramLong);
	}

	// retrieve all stages
	public List<String> getStages(final long paramLong) {
		return queryDistinct(getHelper().COL_CUST_STAGE, paramLong);
	}

	// retrieve all types
	public List<String> getTypes(final long paramLong) {
		return queryDistinct(getHelper().COL_CUST_TYPE, paramLong);
	}

	/**
	 * Gives the distinct non-null values of one column among active rows of one account; the three
	 * public getters only choose the column.
	 */
	private List<String> queryDistinct(final String paramString, final long paramLong) {
		final List<String> localArrayList = new ArrayList<String>();
		// For the city column and account 7 this returns each non-null city once, from rows of
		// account 7 whose status is 'a', in ascending order; empty strings are not filtered out.
		final String strSQL = "SELECT DISTINCT " + paramString + " as value " + " FROM " + tableName + " WHERE " + paramString + " IS NOT NULL " + " AND " + getHelper().COL_CUST_ACCOUNTID + " = "
				+ paramLong + " AND " + getHelper().COL_CUST_STATUS + " = 'a'" + " ORDER BY " + paramString;
		final Cursor localCursor = rawQuery(strSQL, null);
		if (localCursor == null) return localArrayList;
		if (localCursor.getCount() <= 0) {
			localCursor.close();
			return localArrayList;
		}
		localCursor.moveToFirst();
		while (!localCursor.isAfterLast()) {
			// The column is aliased to "value" so this loop reads the same name whatever column
			// was asked for.
			localArrayList.add(localCursor.getString(localCursor.getColumnIndex("value")));
			localCursor.moveToNext();
		}
		localCursor.close();
		return localArrayList;
	}

	// get customers by account and status
	public List<CustomerInfo> getByAccountAndStatus(final long paramLong, final String paramString, boolean paramflag) {
		final List<CustomerInfo> localArrayList = new ArrayList<CustomerInfo>();
		// Single quotes are doubled so a value like O'Neil becomes 'O''Neil' inside the literal; a
		// null status becomes the text "null" through String.valueOf and matches only that text.
		final String selection = getHelper().COL_CUST_ACCOUNTID + " = " + paramLong + " AND " + getHelper().COL_CUST_STATUS + " = '" + String.valueOf(paramString).replace("'", "''") + "'";
		// No sort order is given here, unlike getByAccount.
		final Cursor localCursor = query(getProjection(paramflag), selection, null, null, null);

		if (localCursor == null) return localArrayList;
		if (localCursor.getCount() <= 0) {
			localCursor.close();
			return localArrayList;
		}
		localCursor.moveToFirst();
		while (!localCursor.isAfterLast()) {
			localArrayList.add(toCustomer(localCursor, paramflag));
			localCursor.moveToNext();
		}
		localCursor.close();
		return localArrayList;
	}

	// get customers by status
	public List<CustomerInfo> getByStatus(final String paramString, boolean paramflag) {
		final List<CustomerInfo> localArrayList = new ArrayList<CustomerInfo>();
		// Unlike getByAccountAndStatus there is no account filter, so matching customers of every
		// account are returned.
		final String selection = getHelper().COL_CUST_STATUS + " = '" + String.valueOf(paramString).replace("'", "''") + "'";
		final Cursor localCursor = query(getProjection(paramflag), selection, null, null, null);
		if (localCursor == null) return localArrayList;
		if (localCursor.getCount() <= 0) {
			localCursor.close();
			return localArrayList;
		}
		localCursor.moveToFirst();
		while (!localCursor.isAfterLast()) {
			localArrayList.add(toCustomer(localCursor, paramflag));
			localCursor.moveToNext();
		}
		localCursor.close();
		return localArrayList;
	}

	// get one customer by Id
	public CustomerInfo getById(final long paramLong) {
		final Cursor localCursor = queryById(paramLong);
		if (localCursor == null) return null;
		if (localCursor.getCount() <= 0) {
			localCursor.close();
			return null;
		}
		// The flag is false, so the portfolio and extra-field columns are read as well.
		final CustomerInfo localCustomer = toCustomer(localCursor, false);
		localCursor.close();
		return localCustomer;
	}

	// get one customer by customerForeignId
	public CustomerInfo getByCustomerForeignId(final long paramLong) {
		final String selection = getHelper().COL_CUST_CUSTOMERFOREIGNID + " = " + paramLong;
		// Returns a single customer even when several rows share the foreign id; save relies on
		// this to find the row to overwrite.
		final Cursor localCursor = query(null, selection, getHelper().COL_CUST_CUSTOMERFOREIGNID, null, null);
		if (localCursor == null) return null;
		if (localCursor.getCount() <= 0) {
			localCursor.close();
			return null;
		}
		final CustomerInfo localCustomer = toCustomer(localCursor, false);
		localCursor.close();
		return localCustomer;
	}

	/**
	 * Reads the cursor's current row by column name into a new object, or returns null for a null
	 * or empty cursor.
	 */
	private CustomerInfo toCustomer(Cursor paramCursor, boolean paramflag) {
		if (paramCursor == null || paramCursor.getCount() <= 0) return null;

		final CustomerInfo localCustomer = new CustomerInfo();
		localCustomer.setId(paramCursor.getLong(paramCursor.getColumnIndex(getHelper().COL_cID)));
		localCustomer.setForeignId(paramCursor.getLong(paramCursor.getColumnIndex(getHelper().COL_CUST_CUSTOMERFOREIGNID)));
		localCustomer.setForeignCode(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_FOREIGNCODE)));
		localCustomer.setName(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_NAME)));
		localCustomer.setAccountId(paramCursor.getLong(paramCursor.getColumnIndex(getHelper().COL_CUST_ACCOUNTID)));
		localCustomer.setStatus(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_STATUS)));
		localCustomer.setExternalId(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_STAGE)));
		localCustomer.setExternalKey(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_TYPE)));
		localCustomer.setAddress(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_ADDRESS)));
		localCustomer.setAddressArea(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_ADDRESSAREA)));
		localCustomer.setAddressCity(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_ADDRESSCITY)));
		localCustomer.setAddressComp(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_ADDRESSCOMP)));
		localCustomer.setAddressCountry(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_ADDRESSCOUNTRY)));
		localCustomer.setAddressCountryCode(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_ADDRESSCOUNTRYCODE)));
		localCustomer.setAddressNumber(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_ADDRESSNUMBER)));
		localCustomer.setAddressState(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_ADDRESSSTATE)));
		localCustomer.setAddressZipCode(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_ADDRESSZIPCODE)));
		localCustomer.setLocationLatitude(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_LOCATIONLATITUDE)));
		localCustomer.setLocationLongitude(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_LOCATIONLONGITUDE)));
		localCustomer.setWeight(paramCursor.getInt(paramCursor.getColumnIndex(getHelper().COL_CUST_WEIGHT)));
		localCustomer.setCategories(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_CATEGORIES)));
		// These two columns are read only on the full projection, matching getProjection, because
		// getColumnIndex would not find them in the short one.
		if (!paramflag) {
			localCustomer.setPortfolio(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_PORTFOLIO)));
			localCustomer.setExtraFields(paramCursor.getString(paramCursor.getColumnIndex(getHelper().COL_CUST_EXTRAFIELDS)));
		}
		return localCustomer;
	}
}
