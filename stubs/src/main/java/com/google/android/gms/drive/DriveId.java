/*
 * Google Play services stand-in: a stand-in for a sign-in/storage service (Google Drive) that is not
 * rebuilt here, written for this app from its only caller (BackupPhotoActivity), not from the library.
 * It connects at once and keeps what is "created" in memory (see Drive.CREATED).
 */
package com.google.android.gms.drive;

/**
 * Identifies a folder; here it carries the folder's title (null for the root).
 */
public class DriveId {

    final String title;

    DriveId(String title) {
        this.title = title;
    }
}
