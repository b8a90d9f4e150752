/*
 * Google Play services stand-in: a stand-in for a sign-in/storage service (Google Drive) that is not
 * rebuilt here, written for this app from its only caller (BackupPhotoActivity), not from the library.
 * It connects at once and keeps what is "created" in memory (see Drive.CREATED).
 */
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * The in-memory Drive behind Drive.DriveApi: every call succeeds, records what it creates in
 * Drive.CREATED and delivers its result on the main thread.
 */
class StandInDrive implements DriveApi {

    @Override
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new Folder(new DriveId(null));
    }

    @Override
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new Done<DriveContentsResult>(new Outcome(null, new Contents()));
    }

    @Override
    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return new Folder(id);
    }

    /** A folder known by its DriveId. */
    private static class Folder implements DriveFolder {
        private final DriveId id;

        Folder(DriveId id) {
            this.id = id;
        }

        @Override
        public DriveId getDriveId() {
            return id;
        }

        @Override
        public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
            Drive.CREATED.add(new Drive.Created(changeSet.title, id.title, null, null));
            return new Done<DriveFolderResult>(new Outcome(new Folder(new DriveId(changeSet.title)), null));
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
            byte[] bytes = ((Contents) contents).bytes.toByteArray();
            Drive.CREATED.add(new Drive.Created(changeSet.title, id.title, changeSet.mimeType, bytes));
            return new Done<DriveFileResult>(new Outcome(null, null));
        }
    }

    /** Contents kept in memory. */
    private static class Contents implements DriveContents {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public OutputStream getOutputStream() {
            return bytes;
        }
    }

    /** A successful result of any of the calls. */
    private static class Outcome implements DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult, DriveContentsResult {
        private final DriveFolder folder;
        private final DriveContents contents;

        Outcome(DriveFolder folder, DriveContents contents) {
            this.folder = folder;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }

        @Override
        public DriveFolder getDriveFolder() {
            return folder;
        }

        @Override
        public DriveContents getDriveContents() {
            return contents;
        }
    }

    /** A result already there, handed to the callback on the main thread. */
    private static class Done<R extends com.google.android.gms.common.api.Result> implements PendingResult<R> {
        private final R result;

        Done(R result) {
            this.result = result;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }
}
