package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs CRUD operations on the local tags table, the task types planned for each visit.
 */
public final class TagDao extends BaseDao {

    public TagDao(final Context context) {
        super(context);
        tableName = "tags";
    }

    public final long insertTag(final Tag tag) {
        final ContentValues cv = new ContentValues();
        cv.put("_companyId", tag.getCompanyId());
        cv.put("_visitId", tag.getVisitId());
        cv.put("_tag", tag.getTag());
        return insert(cv);
    }

    public final List<Tag> findByCompanyId(final long companyId) {
        return readTags(queryWhere("_companyId = " + companyId));
    }

    public final List<Tag> findByVisitId(final long visitId) {
        return readTags(queryWhere("_visitId = " + visitId));
    }

    /**
     * Reads every row of the cursor and closes it. The list is empty, never null.
     */
    private List<Tag> readTags(final Cursor cursor) {
        final List<Tag> tags = new ArrayList<Tag>();
        if (cursor == null) {
            return tags;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final Tag tag = new Tag();
            tag.setId(cursor.getLong(cursor.getColumnIndex(getHelper().KEY_ROWID)));
            tag.setCompanyId(cursor.getLong(cursor.getColumnIndex("_companyId")));
            tag.setVisitId(cursor.getLong(cursor.getColumnIndex("_visitId")));
            tag.setTag(cursor.getString(cursor.getColumnIndex("_tag")));
            tags.add(tag);
            cursor.moveToNext();
        }
        cursor.close();
        return tags;
    }
}
