package com.brarinix.zoemob.api.recorder;

import com.brarinix.zoemob.api.db.Record;

/**
 * Keeps usage statistics until StatisticSync sends them.
 */
public interface RecordWriter {

    /**
     * Stores the record; returns its row id, or -1 when it could not be stored.
     */
    long write(Record record);
}
