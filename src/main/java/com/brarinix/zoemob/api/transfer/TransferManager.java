package com.brarinix.zoemob.api.transfer;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;

public interface TransferManager {
    
    /**
     * Starts the download of the file with the given key into the given directory.
     *
     * @param key      key of the object in the bucket
     * @param path     directory the file is written to
     * @param typeKey  base name of the file, the extension is taken from the content type
     * @param listener not used
     * @return path of the file being downloaded
     */
    String downloadFile(String key, String path, String typeKey, TransferListener listener);
    
    /**
     * Moves stale queued entries back to pending, then starts a transfer for every pending entry
     * whose file still exists.
     */
    void syncPending();
    
}
