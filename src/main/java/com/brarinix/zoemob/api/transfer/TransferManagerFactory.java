package com.brarinix.zoemob.api.transfer;

import android.content.Context;

import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;

public final class TransferManagerFactory {
    private static TransferManager instance;
    
    /**
     * Lazily creates one shared instance; the context of the first call is kept for all later
     * calls.
     */
    public static TransferManager getTransferManager(Context context) throws ZmFactoryAccessDeniedException {
        if (instance == null)
        {
            instance = new S3TransferManager(context);
        }
        return instance;
    }
}
