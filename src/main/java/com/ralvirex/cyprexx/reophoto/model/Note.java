/*
 * Holds one note's text, time, job and optional task as an ORMLite row, and builds the JSON body
 * the server takes for a note; the local id comes from the database and the server id from
 * setServerId.
 */
package com.ralvirex.cyprexx.reophoto.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ORMLite table for a text note. It always belongs to a job, and to a task when task is set.
 */
@DatabaseTable
public class Note {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Holds TMApplication.NOSERVERID until setServerId records the id the server gave this note.
     */
    @DatabaseField
    private int serverId = TMApplication.NOSERVERID;

    @DatabaseField
    private Date timestamp;

    @DatabaseField
    private String message;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Job job;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Task task;

    public Note() {}

    /**
     * Leaves task null and id at 0; ORMLite assigns the id when the note is created in its table.
     */
    public Note(Date timestamp, String message, Job job) {
        this.timestamp = timestamp;
        this.message = message;
        this.job = job;
    }

    public int getId() {
        return id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Job getJob() {
        return job;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    /**
     * The message is sent as "text", the key the server uses for notes.
     */
    public JSONObject toJson()
    {
        // Only the message is sent; if put throws a JSONException, the object comes back empty.
        JSONObject result = new JSONObject();
        try {
            result.put("text", message);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
