/*
 * ORMLite table whose row points to the current Job, Task and Photo through foreign keys. Because
 * foreignAutoRefresh is set, reading a row also loads those three objects.
 */
package com.ralvirex.cyprexx.reophoto.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CurrentModels {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Job currentJob;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Task currentTask;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Photo currentPhoto;

    /**
     * Required by ORMLite to build rows read from the database.
     */
    public CurrentModels () {

    }

    /**
     * Sets only the job, so the task and photo stay null until their setters are called.
     */
    public CurrentModels(Job currentJob){

        this.currentJob = currentJob;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
    }

    public Job getCurrentJob() {
        return currentJob;
    }

    public void setCurrentJob(Job currentJob) {
        this.currentJob = currentJob;
    }

    public Photo getCurrentPhoto() {
        return currentPhoto;
    }

    public void setCurrentPhoto(Photo currentPhoto) {
        this.currentPhoto = currentPhoto;
    }
}
