/*
 * Stores file records by handing each operation to a FileDao fetched anew from DaoFactory with the
 * held Context; every method calls getDao, then open, then one DAO operation. updateStatus changes
 * all rows with one status in a single statement, while deleteByStatus removes matching rows one
 * at a time along with their files on disk.
 */
package com.brarinix.zoemob.api.files;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.FileDao;
import com.brarinix.zoemob.api.db.FileExtensions;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.Logger;

import java.io.File;
import java.util.List;

public final class FileStoreImpl implements FileStore {

    private Context context;

    public FileStoreImpl(Context context) {
        this.context = context;
    }

    @Override
    public long insert(FileExtensions file) {
        FileDao dao = getDao();

        dao.open();

        return dao.save(file);
    }

    @Override
    public boolean deleteById(long id) {
        FileDao dao = getDao();

        dao.open();

        // A count above zero means at least one row was removed; a count of zero gives false.
        return dao.deleteById(id) > 0;
    }

    @Override
    public List<FileExtensions> getAll() {
        FileDao dao = getDao();

        dao.open();

        return dao.getAll();
    }

    @Override
    public List<FileExtensions> getByStatus(String status) {
        FileDao dao = getDao();

        dao.open();

        return dao.getByStatus(status);
    }

    @Override
    public FileExtensions getByS3Key(String s3Key){
        FileDao dao = getDao();

        dao.open();

        return dao.getByS3Key(s3Key);
    }

    @Override
    public void updateStatus(String oldStatus, String newStatus){

        FileDao dao = getDao();

        dao.open();

        // One SQL statement changes every row in the files table whose _status equals oldStatus,
        // so the number of rows affected is not reported back.
        dao.rawQuery("UPDATE files SET _status = '" + newStatus + "' WHERE _status = '" + oldStatus + "'", null );
    }

    @Override
    public void deleteByStatus(String status){

        FileDao dao = getDao();

        dao.open();

        List<FileExtensions> files = dao.getByStatus(status);
        // An empty list skips the loop; each row is deleted from the database before its file on
        // disk, and a disk error is only logged, so that row stays deleted.
        if(files.size() > 0){
            //Delete file
            for (FileExtensions file:files) {
                dao.deleteById(file.getId());
                try {
                    File f = new File(file.getPath());
                    // A path with no file behind it is passed over without logging; only an
                    // exception thrown here reaches the catch below.
                    if(f.exists()) f.delete();
                } catch (Exception e) {
                    Logger.error(this.getClass().getSimpleName(), "Error to delete file from disk: "+file.getPath());
                }
            }
        }
    }

    /**
     * Returns null if DaoFactory throws ZmFactoryAccessDeniedException, after logging the failure
     * under this class's full name.
     */
    private FileDao getDao() {
        FileDao dao = null;

        try {

            dao = DaoFactory.getFileDao(context);
        } catch (ZmFactoryAccessDeniedException e) {

            Logger.error(getClass().getName(), "Could not get DAO from factory");
        }

        return dao;
    }
}
