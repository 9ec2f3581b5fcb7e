/*
 * Downloads a company's logotype on a background thread and records the saved path as that
 * company's avatar. CompanySyncManager creates one for each company with a logotype and starts it
 * on a new Thread. run fetches the file through the transfer manager taken from the sync manager's
 * context, then reloads the company by the id it was given, sets the returned path as its avatar
 * and stores it again.
 */
package com.brarinix.zoemob.api.sync;

import com.brarinix.zoemob.api.company2.CompanyStore;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.transfer.TransferManagerFactory;
import com.brarinix.zoemob.api.util.Logger;

import java.io.File;

final class AvatarDownloader implements Runnable {
    final CompanySyncManager syncManager;
    final String avatarUrl;
    final File avatarFile;
    final String avatarName;
    final CompanyStore companyStore;
    final long companyId;

    AvatarDownloader(CompanySyncManager syncManager, String avatarUrl, File avatarFile, String avatarName, CompanyStore companyStore, long companyId) {
        this.syncManager = syncManager;
        this.avatarUrl = avatarUrl;
        this.avatarFile = avatarFile;
        this.avatarName = avatarName;
        this.companyStore = companyStore;
        this.companyId = companyId;
    }

    @Override
    public final void run() {
        try {
            final String path = TransferManagerFactory.getTransferManager(syncManager.context).downloadFile(avatarUrl, avatarFile.getPath() , avatarName, null);
            Logger.logError("MarcoAvatar", "the name of file is: " + path);
            // The company is read only after the download returns, so the avatar is written onto
            // its state at that moment.
            Company2 company = companyStore.getById(companyId);
            company.setAvatar(path);
            companyStore.add(company);
        } catch (Exception e) {
            // Any exception from the download, lookup or save ends the run here after logging, and
            // nothing is retried.
            Logger.logException(e);
            Logger.logError(getClass().getName(), "Error denied access to download company avatar");
        }
    }
}
