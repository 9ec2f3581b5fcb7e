package com.brarinix.zoemob.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brarinix.zoemob.api.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public final class PlannedVisitImageDao extends BaseDao {

    public PlannedVisitImageDao(Context context) {
        super(context);
        tableName = "planned_visits_images";
    }

    /**
     * Inserts a new photo or update a photo with the same id.
     *
     * @param photo object to save in to db
     * @return ID of the saved record
     */
    public final long save(VisitPhotoPath photo) {
        // An id of 1 or more is treated as an existing row; its stored file, thumbnail and status
        // time replace whatever the caller set, so those three columns cannot be changed through
        // this method. If no row is found, the caller's values are written as given.
        if (photo.getRowId() >= 1) {
            // Both file and thumbnail are loaded here so that the update does not blank them out.
            VisitPhotoPath vpp = this .findById(photo.getRowId(), true, true);
            if(vpp != null) {
                photo.setThumbnailUrl(vpp.getThumbnailUrl());
                photo.setLabel(vpp.getLabel());
                photo.setType(vpp.getType());
            }
        } else {
            // New photos get the current time in seconds. It must stay within int range, because
            // fromCursor reads it back with getInt.
            photo.setType(CommonUtils.longMillisToSeconds(System.currentTimeMillis()));
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("_visitId", photo.getParentId());
        initialValues.put("_status", photo.getName());
        initialValues.put("_type", photo.getPhotoId());
        initialValues.put("_visitType", photo.getCaption());
        initialValues.put("_description", photo.getMimeType());
        initialValues.put("_reading", photo.getRemoteUrl());
        initialValues.put("_statusTime", photo.getType());
        initialValues.put("_file", photo.getLabel());
        initialValues.put("_thumb", photo.getThumbnailUrl());
        initialValues.put("_filePath", photo.getFilePath());
        return super.saveRecord(initialValues, photo.getRowId());
    }

    /**
     * Gets all the photo objects which have the given visit id.
     *
     * @param visitId
     *            ID of the visit
     * @return List of images
     */
    public final List < VisitPhotoPath > getImagesByVisitId(final Long visitId) {
        List < VisitPhotoPath > imageList = new ArrayList < VisitPhotoPath > ();
        VisitPhotoPath image;
        Cursor cursor = queryByVisitId(visitId);
        if ((cursor != null)) {
            // On an empty cursor isAfterLast is true right after moveToFirst, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                image = fromCursor(cursor, true, true);
                // fromCursor returns null for an empty cursor, so null rows are skipped rather
                // than added.
                if ((image != null)) imageList.add(image);
                cursor.moveToNext();
            }
        }
        // The cursor is closed only after every row has been read. The returned list is never
        // null.
        if ((cursor != null)) cursor.close();
        return imageList;
    }

    
    /**
     * Gets all the photo objects which have the given visitId and status.
     *
     * @param visitId  ID of the visit
     * @param status   The status of the photo
     * @return ArrayList of photo objects
     */
    public final List < VisitPhotoPath > getImagesByVisitAndStatus(final Long visitId , final String status ) {
        List < VisitPhotoPath > imageList = new ArrayList < VisitPhotoPath > ();
        VisitPhotoPath image;
        // quotes are doubled so the value stays inside the SQL literal
        Cursor cursor = queryFull(null,
                "_visitId = " + visitId +
                " AND _status = '" + String.valueOf(status).replace("'", "''") + "' " , null, null, "_statusTime asc ", null);
        if ((cursor != null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                image = fromCursor(cursor, true, true);
                if ((image != null)) imageList.add(image);
                cursor.moveToNext();
            }
        }
        if ((cursor != null)) cursor.close();
        return imageList;
    }
    
    /**
     * Gets all the photo objects which have the given visitId and type.
     *
     * @param visitId  ID of the visit
     * @param type     The type of the photo
     * @return ArrayList of photo objects
     */
    public final List < VisitPhotoPath > getImagesByVisitAndType(final Long visitId , final String type ) {
        List < VisitPhotoPath > imageList = new ArrayList < VisitPhotoPath > ();
        VisitPhotoPath image;
        Cursor cursor = queryByVisitAndType(visitId, type);
        if ((cursor != null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                image = fromCursor(cursor, true, true);
                if ((image != null)) imageList.add(image);
                cursor.moveToNext();
            }
        }
        if ((cursor != null)) cursor.close();
        return imageList;
    }

    

    /**
     * Gets a photo object from db by it's id.
     *
     * @param id ID of the requested photo object
     * @return The photo object if found else null.
     */
    private VisitPhotoPath findById(final Long id, boolean withFile, boolean withThumb) {
        VisitPhotoPath image;
        Cursor cursor;
        cursor = queryById(id);
        if (cursor == null) return null;
        // An empty result is closed here because fromCursor would return null anyway and the
        // cursor would otherwise stay open.
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        image = fromCursor(cursor, true, withThumb);
        cursor.close();
        return image;
    }

    /**
     * Gets a photo object from db by it's id.
     *
     * @param id ID of the requested photo object
     * @return The photo object if found else null.
     */
    public final VisitPhotoPath getById(final Long id) {
        // Loads the file but leaves the thumbnail unset.
        return findById(id, true, false);
    }



    /**
     * Gets all the photo objects which have the given visit id, without the file.
     *
     * @param visitId
     *            ID of the visit
     * @return List of images
     */
    public final List < VisitPhotoPath > getImagesWithoutThumbsByVisitId(final Long visitId) {
        List < VisitPhotoPath > imageList = new ArrayList < VisitPhotoPath > ();
        VisitPhotoPath image;
        Cursor cursor = queryByVisitId(visitId);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The file column is skipped here, while the thumbnail is still loaded.
                image = fromCursor(cursor, false, true);
                if (image != null)
                    imageList.add(image);
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
        return imageList;
    }

    /**
     * Gets all the photo objects which have the given visitId and type without the file.
     *
     * @param visitId ID of the visit
     * @param type    The type of the photo
     * @return ArrayList of photo objects
     */
    public final List < VisitPhotoPath > getImagesWithoutThumbsByVisitAndType(final Long visitId, final String type) {
        List < VisitPhotoPath > imageList = new ArrayList < VisitPhotoPath > ();
        VisitPhotoPath image;
        Cursor cursor = queryByVisitAndType(visitId, type);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The file column is skipped here, while the thumbnail is still loaded.
                image = fromCursor(cursor, false, true);
                if (image != null)
                    imageList.add(image);
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
        return imageList;
    }

    
    /**
     * Gets all photos with status 'n' that belong to a visit, without the thumb.
     */
    public  final List<VisitPhotoPath> getWritableDb() {
        VisitPhotoPath image ;
        List<VisitPhotoPath> returnList = new ArrayList<VisitPhotoPath> ();
        // Selects rows with status 'n' and excludes rows whose _visitId is -1. The file is loaded
        // and the thumbnail is not.
        Cursor cursor = queryWhere( "_status = '" + "n" + "' " +
                " AND _visitId != -1" );
        if ((cursor != null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                image = fromCursor(cursor, true , false);
                if ((image != null)) returnList.add(image);
                cursor.moveToNext();
            }
        }
        if ((cursor != null)) cursor.close();
        return returnList;
    }
    

    /**
     * Query all images with a specific visit ID.
     *
     * @param visitId
     *            ID of the visit
     * @return the cursor
     */
    private Cursor queryByVisitId(final Long visitId) {
        // Results come oldest first by _statusTime, matching the other visit lists.
        return queryFull(null,
                "_visitId = " + visitId, null, null,
                "_statusTime asc ",
                null);
    }

    /**
     * Query all images with a specific visit ID and type.
     *
     * @param visitId  ID of the visit
     * @param type     The type of the images that will be loaded
     * @return the cursor
     */
    private Cursor queryByVisitAndType(final Long visitId , final String type ) {
        // quotes are doubled so the value stays inside the SQL literal
        return queryFull(null,"_visitId = " + visitId +
                " AND _visitType = '" + String.valueOf(type).replace("'", "''")  + "'", null, null, "_statusTime asc ", null);
    }


    /**
     * Creates a VisitPhotoPath object from a cursor. The cursor will not be moved here.
     *
     * @param c      Cursor to create the object from.
     * @param withFile   Should set the photo file.
     * @param withThumb  Should set the thumbnail.
     * @return          VisitPhotoPath object if it creates successfully else null.
     */
    private VisitPhotoPath fromCursor(final Cursor c, boolean withFile, boolean withThumb) {
        VisitPhotoPath image;
        // Reads the row at the cursor's current position. The caller must position the cursor,
        // because this method never moves it.
        if ((c == null) || (c.getCount() <= 0)) return null;
        image = new VisitPhotoPath();
        image.setRowId(c.getLong(c.getColumnIndex("_id")));
        image.setType(c.getInt(c.getColumnIndex("_statusTime")));
        image.setParentId(c.getLong(c.getColumnIndex("_visitId")));
        image.setPhotoId(c.getString(c.getColumnIndex("_type")));
        image.setCaption(c.getString(c.getColumnIndex("_visitType")));
        image.setMimeType(c.getString(c.getColumnIndex("_description")));
        image.setName(c.getString(c.getColumnIndex("_status")));
        image.setRemoteUrl(c.getString(c.getColumnIndex("_reading")));
        image.setFilePath(c.getString(c.getColumnIndex("_filePath")));
        // When a flag is false, the matching field keeps the value a fresh VisitPhotoPath starts
        // with.
        if (withFile) image.setLabel(c.getString(c.getColumnIndex("_file")));
        if (withThumb) image.setThumbnailUrl(c.getString(c.getColumnIndex("_thumb")));
        return image;
    }

}
