/*
 * Record adds nothing to SyncRecord; it is its final concrete subtype.
 */
package com.brarinix.zoemob.api.db;

public final class Record extends SyncRecord {

}
