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
 * A folder to create folders and files in.
 */
public interface DriveFolder {

    DriveId getDriveId();

    PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet);

    PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents);

    /**
     * Holds the folder created.
     */
    interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    /**
     * Tells whether the file was created.
     */
    interface DriveFileResult extends Result {
    }
}
