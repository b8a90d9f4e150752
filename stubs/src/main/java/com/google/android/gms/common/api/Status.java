/*
 * Google Play services stand-in: a stand-in for a sign-in/storage service (Google Drive) that is not
 * rebuilt here, written for this app from its only caller (BackupPhotoActivity), not from the library.
 * It connects at once and keeps what is "created" in memory (see Drive.CREATED).
 */
package com.google.android.gms.common.api;

/**
 * The status of a Result; code 0 is success.
 */
public final class Status {

    public static final Status SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }
}
