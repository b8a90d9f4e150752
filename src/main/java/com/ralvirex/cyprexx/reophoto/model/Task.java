/*
 * Maps a task row through ORMLite annotations. Each row has a generated local id, a server id that
 * stays TMApplication.NOSERVERID until one is set, an integer status and a name. It also holds
 * foreign links to a parent task and to its Job, both refreshed automatically when a task is
 * loaded. equals and hashCode use the local id alone, and toJson sends only the name.
 */
package com.ralvirex.cyprexx.reophoto.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Task {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int serverId = TMApplication.NOSERVERID;

    @DatabaseField
    private int status;

    @DatabaseField
    private String name;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Task parentTask;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Job job;

    /**
     * ORMLite builds rows through this no-argument constructor before filling the fields from the
     * database.
     */
    public Task() {}

    public Task(int status, String name, Job job) {
        this.status = status;
        this.name = name;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Task getParentTask() { return parentTask; }

    public void setParentTask(Task task) { parentTask = task; }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    /**
     * Only the generated id is compared, so two tasks not yet stored, both still holding id 0,
     * count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Task task = (Task) o;

        if (id != task.id) return false;

        return true;
    }

    /**
     * Follows equals: the database id alone.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        // Calls job.getName(), so the job must be set before this is called.
        String name = "";
        name = name + "ID: " + id + ";";
        name = name + " Server Id: " + serverId + ";";
        name = name + " Name: " + this.name + ";";
        name = name + " Parent Job Name:" + job.getName();
        return name;
    }

    public boolean isComplete() {
        return this.status == TMApplication.COMPLETE;
    }

    /**
     * The name goes out under the key "description"; a JSONException is logged and the object is
     * returned as it stands.
     */
    public JSONObject toJson()
    {
        JSONObject result = new JSONObject();
        try {
            result.put("description",name);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
