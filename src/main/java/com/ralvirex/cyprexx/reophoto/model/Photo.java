/*
 * ORMLite-stored record of one captured photo, linked to a Job and optionally to a Task, with its
 * type, timestamp text, file location, server id, url and coordinates. toJson builds the upload
 * request in order. It reformats the timestamp, maps the type to a category name, picks the Task
 * or the Job as parent, and then reads the image file, re-encodes it as JPEG and embeds it as
 * Base64. When the image cannot be read it returns null. Equality and the hash code use only the
 * database id.
 */
package com.ralvirex.cyprexx.reophoto.model;

import android.graphics.Bitmap;
import android.util.Base64;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvirex.cyprexx.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Photo {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Job job;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Task task;

    /**
     * Compared with TMApplication.DURING and TMApplication.AFTER in toJson. Any other value is
     * sent as the before category.
     */
    @DatabaseField
    private int type;

    /**
     * Stored as text. toJson parses it with the pattern MM/dd/yyyy hh:mm:ss a z.
     */
    @DatabaseField
    private String timestamp;

    @DatabaseField
    private String filename;

    /**
     * May be null. In that case toJson looks the path up through Util and keeps the result on this
     * object.
     */
    @DatabaseField
    private String path;

    @DatabaseField
    private int serverId;

    @DatabaseField
    private String url;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    public Photo () {

    }

    public Photo (int type, String timestamp, String filename, String path,
                  Job job){
        this.type = type;
        this.timestamp = timestamp;
        this.filename = filename;
        this.path = path;
        this.job = job;
    }

    /**
     * Leaves filename and path null, so toJson has to resolve the path before it can read the
     * image.
     */
    public Photo (int type, String timestamp, Job job) {
        this.type = type;
        this.timestamp = timestamp;
        this.job = job;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setServerId (int id){serverId =id;}

    public Job getJob() {
        return job;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public int getServerId() {
        return serverId;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString(){

        String toReturn = "";

        toReturn += "ID: " + id;
        toReturn += "; Filename: "+ filename;
        toReturn += "; Type: "+ type;
        toReturn += "; Timestamp: " + timestamp;

        return toReturn;
    }

    @Override
    public boolean equals(Object o) {
        // If the object is compared with itself then return true
        boolean isEqual = true;
        if (this == o) {
            isEqual = true;
        } else if (o == null || getClass() != o.getClass()) {
            isEqual = false;
        } else {
            Photo photo = (Photo) o;

            // Only the ids are compared, so two photos whose id is still 0 count as equal.
            if (id != photo.id) isEqual = false;
        }
        return isEqual;
    }

    /**
     * Follows equals: the database id alone.
     */
    @Override
    public int hashCode() {
        return id;
    }

    public JSONObject toJson (){
        final String CATEGORY_BEFORE = "before";
        final String CATEGORY_DURING = "during";
        final String CATEGORY_AFTER = "after";

        final String CONTENT_TYPE = "image/jpg";
        final String RESPONSE_FORMAT = "json";

        //Object passed back to server will always contain a photo object
        JSONObject jsonPhoto = new JSONObject();
        //The top-level object wraps the photo object together with the response format and the action for the server to take
        JSONObject totalObject = new JSONObject();

        String base64Thumb = "";
        String formattedTime = "";

        Date photoTimestamp = new Date();
        try {
            // Turns the stored 12-hour text with its zone name into 24-hour time with a numeric
            // offset. If parsing fails, formattedTime stays empty and the error is only printed.
            photoTimestamp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a z").parse(timestamp);
            formattedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(photoTimestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            // Starts as before and changes only for the DURING and AFTER types.
            String category = CATEGORY_BEFORE;

            if(type == TMApplication.DURING)
                category = CATEGORY_DURING;
            else if (type == TMApplication.AFTER)
                category = CATEGORY_AFTER;

            jsonPhoto.put("title", filename);
            jsonPhoto.put("image_content_type", CONTENT_TYPE);
            jsonPhoto.put("category", category);
            jsonPhoto.put("timestamp", formattedTime);
            jsonPhoto.put("latitude", latitude);
            jsonPhoto.put("longitude", longitude);

            //The parent is the Task if there is one, otherwise the Job
            if (task != null) {
                // With a task, its server id is the parent id. Without one, the job's getId value
                // is sent, so job must be set in that case.
                jsonPhoto.put("parent_id", task.getServerId());
                jsonPhoto.put("parent_type", "Task");
            } else {
                jsonPhoto.put("parent_id", job.getId());
                jsonPhoto.put("parent_type", "Job");
            }

            //Code for getting the Base64-encoded compressed image
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] imageBytes;

            // Assigns the field itself, so later calls on this object skip the lookup.
            if (path == null) {
                path = Util.getPathFromPhoto(this);
            }
            Bitmap fullImage = Util.readPhoto(path);
            if (fullImage != null) {
                // Quality 100 is the highest JPEG setting, and compress does not scale the bitmap.
                // The bitmap is recycled right after because only the bytes are needed from here
                // on.
                fullImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                fullImage.recycle();
                imageBytes = baos.toByteArray();
                baos.close();
                // The DEFAULT flag wraps the encoded text into lines.
                base64Thumb = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                jsonPhoto.put("image_data", base64Thumb);

                //Code for setting the top-level object
                totalObject.put("image", jsonPhoto);
                totalObject.put("format", RESPONSE_FORMAT);
                totalObject.put("action", "create");

            } else {
                //If the image can't be read we don't want to upload it
                totalObject = null;
            }
        } catch (JSONException e) {
            // A JSONException or IOException is only printed. The result is then an empty or
            // partly filled object rather than null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //Will return null if the image could not be read
        return totalObject;
    }

}
