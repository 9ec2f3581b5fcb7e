package com.brarinix.zoemob.api.db;

import android.content.Context;

/**
 * Performs CRUD operations on the local statistics table.
 */
public final class StatisticsDao extends BaseDao {

    public StatisticsDao(final Context context) {
        super(context);
        tableName = "statistics";
    }
}
