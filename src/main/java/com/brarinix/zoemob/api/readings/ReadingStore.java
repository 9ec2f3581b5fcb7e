package com.brarinix.zoemob.api.readings;

import com.brarinix.zoemob.api.db.Reading2;

import java.util.List;

/**
 * The shown implementation returns null, never an empty list, from both list queries.
 */
public interface ReadingStore {
	public Reading2 getReading(String readingId);
	public List<Reading2> getReadingsForDate(int year, int month, int day);
	public List<Reading2> getReadingsByKey(String key, boolean fullTransference); 
	public void flush();
	public void addReading(Reading2 reading);
	/**
	 * Asks the server to join this device to the accounts registered under the email; true when
	 * it answers OK. It blocks, so it runs off the main thread; a company sync then loads them.
	 */
	public boolean updateAccounts(String email);
}
