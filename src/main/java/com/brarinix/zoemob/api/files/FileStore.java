/*
 * Declares storage operations for FileExtensions records: insert, list all or by status, find by
 * S3 key, change a status across records, and delete by id or status.
 */
package com.brarinix.zoemob.api.files;

import com.brarinix.zoemob.api.db.FileExtensions;

import java.util.List;

public interface FileStore {

    long insert(FileExtensions file);

    List<FileExtensions> getAll();

    List<FileExtensions> getByStatus(String status);

    void updateStatus(String oldStatus, String newStatus);

    boolean deleteById(long id);

    FileExtensions getByS3Key(String s3Key);

    void deleteByStatus(String status);
}
