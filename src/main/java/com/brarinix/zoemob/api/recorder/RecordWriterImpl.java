package com.brarinix.zoemob.api.recorder;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Record;
import com.brarinix.zoemob.api.db.StatisticsDao;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.Logger;

/**
 * Writes the records to the statistics table.
 */
final class RecordWriterImpl implements RecordWriter {

    private final Context context;

    RecordWriterImpl(final Context context) {
        this.context = context;
    }

    @Override
    public long write(final Record record) {
        try {
            final StatisticsDao dao = DaoFactory.getStatisticsDao(context);
            dao.open();
            return dao.insertRecord(record);
        } catch (final ZmFactoryAccessDeniedException e) {
            Logger.error(getClass().getName(), "Could not get DAO from factory");
            return -1;
        }
    }
}
