package com.brarinix.zoemob.api.transfer;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.brarinix.zoemob.api.db.FileExtensions;
import com.brarinix.zoemob.api.files.FileStore;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.transfer.s3.S3Clients;
import com.brarinix.zoemob.api.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks transfers through the FileStore status: "n" pending, "q" queued with a start time, "a"
 * completed.
 */
public final class S3TransferManager implements TransferManager {
    private Context             context;
    /**
     * Replaced on each syncPending call with the entries that call queues.
     */
    private List<FileExtensions> pendingTransfers = new ArrayList<FileExtensions>();
    
    private FileStore taskDao;
    
    public S3TransferManager(Context context) {
        super();
        this.context = context;
        this.taskDao = FileStoreFactory.create(context);
    }
    
    /**
     * Sync pending transfers
     */
    @Override
    public void syncPending() {
        boolean hasPendingTransfers = false;
        
        if (taskDao != null) {
            List<FileExtensions> list = taskDao.getByStatus("q");
            
            /* Before start sync queue look for any files that are in queue already.
             *  If the file has no timestamp or has been in the queue for 3 minutes, we will move it back to pending status.
             */
            int nowInSec = CommonUtils.longMillisToSeconds(System.currentTimeMillis());
            if (list != null && list.size() > 0) {
                for (FileExtensions file : list) {
                    if (file != null) {
                        // A queued entry with no timestamp, or one stamped 180 s or more ago, goes
                        // back to "n"; at nowInSec 1000, timestamps up to 820 are reset.
                        int timestamp = file.getSyncTime();
                        if (timestamp <= 0) {
                            file.setStatus("n");
                            taskDao.insert(file);
                        } else if (timestamp <= (nowInSec - (3 * 60))) {
                            file.setSyncTime(0);
                            file.setStatus("n");
                            taskDao.insert(file);
                        }
                    }
                }
            }
            
            /* After applied the changes in previews pending files on queue,
             *  get the all files that are pending and start the sync.
             */
            pendingTransfers = taskDao.getByStatus("n");
            if(pendingTransfers != null && pendingTransfers.size() > 0)
                hasPendingTransfers = true;
        }
        
        /* Let's start the files sync */
        if (!hasPendingTransfers)
            return;
        
        // All entries are marked "q" with the current time before any transfer starts, so a later
        // syncPending skips them until the 3-minute reset.
        if (pendingTransfers != null && pendingTransfers.size() > 0) {
            for (FileExtensions item : pendingTransfers) {
                item.setStatus("q");
                item.setSyncTime(CommonUtils.longMillisToSeconds(System.currentTimeMillis()));
                taskDao.insert(item);
            }
        }
        
        TransferUtility transferUtility = S3Clients.getTransferUtility(context);
        
        // An entry whose local file is gone is deleted; left alone it would be queued and reset on
        // every sync.
        for (FileExtensions file : pendingTransfers) {
            File fi = new File(file.getPath());
            if(!fi.exists()) {
                taskDao.deleteById(file.getId());
                continue;
            }
            // Each transfer gets its own listener keyed by the entry key, which it uses to look
            // the entry up again.
            transferUtility.upload("example-bucket", file.getS3Key(), fi).setTransferListener(new TransferTaskListener(file.getS3Key()));
        }
    }
    
    /**
     * Starts the download of the file and returns the path it is written to.
     */
    @Override
    public String downloadFile(String key, String path, String typeKey, TransferListener listener) {
        // Find the content type
        String extension = S3Clients.getS3Client(context)
        .getObject(new GetObjectRequest("example-bucket", key)).getObjectMetadata().getContentType();
        
        // The file name is typeKey plus the extension matching the remote content type; the caller
        // controls only the base name.
        String fileName = typeKey + "." + CommonUtils.getExtensionFromMimeType(extension);
        
        // Initiate the download
        File file = new File(path, fileName);
        TransferUtility transferUtility = S3Clients.getTransferUtility(context);
        TransferObserver observer = transferUtility.download("example-bucket", key, file);
        if (listener != null) {
            observer.setTransferListener(listener);
        }
        
        return file.getPath();
    }
    
    /**
     * Entries are looked up by key on each callback; if one was deleted meanwhile, the callback
     * does nothing.
     */
    final class TransferTaskListener implements TransferListener {
        private String transferKey;
        
        public TransferTaskListener(String transferKey) {
            this.transferKey = transferKey;
        }
        
        @Override
        public void onStateChanged(int id, TransferState state) {
            FileExtensions file;
            
            // States not listed here leave the entry in "q" until the 3-minute reset.
            if (state.equals(TransferState.COMPLETED)) {
                // The upload has completed
                file = taskDao.getByS3Key(transferKey);
                if (file != null) {
                    // File sync was finished with success, update its status
                    file.setStatus("a");
                    taskDao.insert(file);
                }
            } else if (state.equals(TransferState.CANCELED) ||
                    state.equals(TransferState.FAILED) ||
                    state.equals(TransferState.UNKNOWN) ||
                    state.equals(TransferState.PENDING_CANCEL) ||
                    state.equals(TransferState.PENDING_NETWORK_DISCONNECT)) {

                file = taskDao.getByS3Key(transferKey);
                if (file != null) {
                    // File sync was cancel / fail | Let's change the status to new, so it can try to sync again!
                    file.setStatus("n");
                    taskDao.insert(file);
                }
            }
        }
        
        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }
        
        @Override
        public void onError(int id, Exception e) {
            // Update the status of the task
            FileExtensions file = taskDao.getByS3Key(transferKey);
            if (file != null) {
                // File sync was finished with fail!
                // We will change the status to new again, so it can try to sync later
                file.setStatus("n");
                taskDao.insert(file);
            }
        }
    }
}
