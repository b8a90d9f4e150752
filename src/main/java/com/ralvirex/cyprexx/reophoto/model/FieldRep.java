package com.ralvirex.cyprexx.reophoto.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The logged-in field rep: the table holds at most one row, and a stored row means logged in.
 * authLevel is 101, 102 or 103 (free, lite, pro).
 */
@DatabaseTable
public class FieldRep {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String username;

    /**
     * Stored as given.
     */
    @DatabaseField
    private String password;

    @DatabaseField
    private String udid;

    @DatabaseField
    private String authToken;

    @DatabaseField
    private int authLevel;

    /**
     * Needed by ORMLite to build rows when reading.
     */
    public FieldRep() {}

    public FieldRep(String username, String password, String udid, String authToken, int authLevel) {
        this.username = username;
        this.password = password;
        this.udid = udid;
        this.authToken = authToken;
        this.authLevel = authLevel;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getAuthLevel() {
        return authLevel;
    }

    public void setAuthLevel(int authLevel) {
        this.authLevel = authLevel;
    }
}
