/*
 * Google Play services stand-in: a stand-in for a sign-in/storage service (Google Drive) that is not
 * rebuilt here, written for this app from its only caller (BackupPhotoActivity), not from the library.
 * It connects at once and keeps what is "created" in memory (see Drive.CREATED).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * The calls reached through Drive.DriveApi.
 */
public interface DriveApi {

    DriveFolder getRootFolder(GoogleApiClient client);

    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client);

    DriveFolder getFolder(GoogleApiClient client, DriveId id);

    /**
     * Holds new, empty contents to write a file's bytes into.
     */
    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }
}
