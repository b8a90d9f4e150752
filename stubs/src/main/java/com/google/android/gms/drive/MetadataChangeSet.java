/*
 * Google Play services stand-in: a stand-in for a sign-in/storage service (Google Drive) that is not
 * rebuilt here, written for this app from its only caller (BackupPhotoActivity), not from the library.
 * It connects at once and keeps what is "created" in memory (see Drive.CREATED).
 */
package com.google.android.gms.drive;

/**
 * The title and MIME type of a folder or file to create (the star is taken and not kept).
 */
public final class MetadataChangeSet {

    final String title;
    final String mimeType;

    MetadataChangeSet(Builder b) {
        title = b.title;
        mimeType = b.mimeType;
    }

    /**
     * Collects the metadata.
     */
    public static class Builder {
        private String title;
        private String mimeType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
