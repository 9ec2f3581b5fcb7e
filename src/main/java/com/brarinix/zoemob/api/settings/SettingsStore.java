package com.brarinix.zoemob.api.settings;

/**
 * Key/value settings kept in the database. A key that was never written reads as null.
 */
public interface SettingsStore {

    String getValue(String key);

    void putValue(String key, String value);

    /**
     * Same as getValue.
     */
    String get(String key);

    /**
     * Same as getValue.
     */
    String getString(String key);

    /**
     * Same as putValue.
     */
    void put(String key, String value);

    /**
     * Same as putValue.
     */
    void putString(String key, String value);

    void delete(String key);

    /**
     * @return how many settings are kept
     */
    int count();
}
