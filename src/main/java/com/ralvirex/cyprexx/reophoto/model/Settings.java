/*
 * Maps a table of user preferences and sync bookkeeping through ORMLite, one column per annotated
 * field. The constructor gives a new object its defaults, and the getters and setters only read
 * and write fields, so a change reaches the database only when a caller saves the object through
 * its data layer.
 */
package com.ralvirex.cyprexx.reophoto.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class Settings {

    /**
     * ORMLite assigns this key when the row is first created, so it stays 0 on an object that has
     * never been saved.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int photoLong;

    @DatabaseField
    private int photoShort;

    @DatabaseField
    private boolean timeStamp;

    @DatabaseField
    private boolean autoUpdate;

    @DatabaseField
    private boolean autoLogin;

    @DatabaseField
    private boolean autoFileName;

    /**
     * The default is the epoch, not null, so a caller that reads it before any sync has happened
     * still gets a usable Date.
     */
    @DatabaseField
    private Date lastSync;

    @DatabaseField
    private int changeNumber;

    @DatabaseField
    private String sendingString;

    @DatabaseField
    private boolean multiShot;

    @DatabaseField
    private String processingString;

    /**
     * LONG_STRING stores the text in a long text column instead of the default string width. The
     * constructor sets no value, so this field is null on a new object, and so is changeDate.
     */
    @DatabaseField (dataType = DataType.LONG_STRING)
    private String changesJson;

    @DatabaseField
    private Date changeDate;

    /**
     * ORMLite builds the rows it reads through this no-argument constructor and then overwrites
     * these defaults with the stored column values. Only brand-new rows keep the defaults.
     */
    public Settings(){
        this.photoLong = 640;
        this.photoShort = 480;
        this.timeStamp = true;
        this.autoUpdate = true;
        this.autoLogin = true;
        this.autoFileName = true;
        this.lastSync = new Date(0);
        this.changeNumber = 0;
        this.sendingString = "";
        this.multiShot = true;
        this.processingString = "";
    }

    public int getPhotoLong() {
        return photoLong;
    }

    public void setPhotoLong(int photoLong) {
        this.photoLong = photoLong;
    }

    public int getPhotoShort() {
        return photoShort;
    }

    public void setPhotoShort(int photoShort) {
        this.photoShort = photoShort;
    }

    public boolean isTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(boolean timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    /**
     * These two methods read and write the autoFileName column. The column name, not the method
     * name, is what gets persisted.
     */
    public boolean isImageBackup() {
        return autoFileName;
    }

    public void setImageBackup(boolean backup) {
        this.autoFileName = backup;
    }

    public Date getLastSync() {
        return lastSync;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }

    public String getChangesJson() {
        return changesJson;
    }

    public void setChangesJson(String changesJson) {
        this.changesJson = changesJson;
    }

    public int getChangeNumber() {
        return changeNumber;
    }

    public void setChangeNumber(int changeNumber) {
        this.changeNumber = changeNumber;
    }

    public String getSendingString() {
        return sendingString;
    }

    public void setSendingString(String sendingString) {
        this.sendingString = sendingString;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

    public boolean isMultiShot() {
        return multiShot;
    }

    public void setMultiShot(boolean multiShot) {
        this.multiShot = multiShot;
    }

    public String getProcessingString() {
        return processingString;
    }

    public void setProcessingString(String processingString) {
        this.processingString = processingString;
    }

}
