/*
 * Google Play services stand-in: a stand-in for a sign-in/storage service (Google Drive) that is not
 * rebuilt here, written for this app from its only caller (BackupPhotoActivity), not from the library.
 * It connects at once and keeps what is "created" in memory (see Drive.CREATED).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Drive entry points, and the in-memory record of every folder and file created.
 */
public final class Drive {

    public static final Api<?> API = new Api<Object>();
    public static final Scope SCOPE_FILE = new Scope();
    public static final DriveApi DriveApi = new StandInDrive();

    /** Every folder and file created, in order (a test may read or clear it). */
    public static final List<Created> CREATED = Collections.synchronizedList(new ArrayList<Created>());

    private Drive() {
    }

    /**
     * One created folder (bytes null) or file: its title, the title of the folder it was created in
     * (null for the root), its MIME type and, for a file, its bytes.
     */
    public static final class Created {
        public final String title;
        public final String parent;
        public final String mimeType;
        public final byte[] bytes;

        Created(String title, String parent, String mimeType, byte[] bytes) {
            this.title = title;
            this.parent = parent;
            this.mimeType = mimeType;
            this.bytes = bytes;
        }
    }
}
