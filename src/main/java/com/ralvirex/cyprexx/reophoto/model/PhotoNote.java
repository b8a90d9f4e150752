/*
 * ORMLite-stored note pinned to a Photo, with a text, a color int, and a rectangle whose position
 * and size are fractions of the photo's width and height. getScaledRect turns those fractions into
 * pixel coordinates for a given image size. toJson sends them as percentages with the color mapped
 * to a server name. Equality and the hash code use only the database id.
 */
package com.ralvirex.cyprexx.reophoto.model;

import android.graphics.RectF;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class PhotoNote {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int serverId = TMApplication.NOSERVERID;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Photo photo;

    @DatabaseField
    private String note;

    @DatabaseField
    private int color;

    /**
     * Left edge as a fraction of the photo's width. yRat is the top edge as a fraction of its
     * height, and both toJson and getScaledRect rely on this scale.
     */
    @DatabaseField
    private float xRat;

    @DatabaseField
    private float yRat;

    /**
     * Width as a fraction of the photo's width, not in pixels. rectHeight is likewise a fraction
     * of the height.
     */
    @DatabaseField
    private float rectWidth;

    @DatabaseField
    private float rectHeight;

    public PhotoNote () {

    }

    /**
     * The four floats come in the order x, y, width, height, all as fractions. serverId keeps its
     * default.
     */
    public PhotoNote (String note, int color, float xRat, float yRat, float rectWidth,
                      float rectHeight, Photo photo){
        this.note = note;
        this.color = color;
        this.xRat = xRat;
        this.yRat = yRat;
        this.rectWidth = rectWidth;
        this.rectHeight = rectHeight;
        this.photo = photo;
    }

    public int getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public float getRectWidth() {
        return rectWidth;
    }

    public float getRectHeight() {
        return rectHeight;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getxRat() {
        return xRat;
    }

    public void setxRat(float xRat) {
        this.xRat = xRat;
    }

    public float getyRat() {
        return yRat;
    }

    public void setyRat(float yRat) {
        this.yRat = yRat;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public void setRectWidth(float rectWidth) {
        this.rectWidth = rectWidth;
    }

    public void setRectHeight(float rectHeight) {
        this.rectHeight = rectHeight;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getServerId() {
        return serverId;
    }

    @Override
    public String toString(){

        String toReturn = "";

        toReturn += "; ID: " + id;
        toReturn += "; X Ratio: " + xRat;
        toReturn += "; Y Ratio: " + yRat;
        toReturn += "; Width: " + rectWidth;
        toReturn += "; Height: " + rectHeight;
        toReturn += "; Note: " + note + ".";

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
            PhotoNote photoNote = (PhotoNote) o;

            // Only the generated id is compared, so two notes that both have id 0 are equal
            // whatever their content.
            if (id != photoNote.id) isEqual = false;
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

    public JSONObject toJson(){
        JSONObject jsonPn = new JSONObject();

        try {
            String jsonColor = "";

            //Colors used by photo notes
            final int COLOR_RED = TMApplication.REORED;
            final int COLOR_BLUE = TMApplication.REOBLUE;
            final int COLOR_YELLOW = TMApplication.REOYELLOW;
            final int COLOR_GREEN = TMApplication.REOGREEN;

            //Color names sent to the server
            final String SERVER_RED = "red";
            final String SERVER_BLUE = "blue";
            final String SERVER_YELLOW = "yellow";
            final String SERVER_GREEN = "green";

            // A color that matches none of the four constants leaves jsonColor empty, and that
            // empty value is what gets sent.
            if(color == COLOR_RED)
                jsonColor = SERVER_RED;
            else if (color == COLOR_BLUE)
                jsonColor = SERVER_BLUE;
            else if ((color == COLOR_YELLOW))
                jsonColor = SERVER_YELLOW;
            else if ((color == COLOR_GREEN))
                jsonColor = SERVER_GREEN;

            //Position and size are sent as percentages of the photo
            jsonPn.put("x", xRat * 100);
            // For example, xRat 0.25 becomes x 25.0 and yRat 0.5 becomes y 50.0. Width and height
            // follow the same rule.
            jsonPn.put("y", yRat * 100);
            jsonPn.put("w", rectWidth * 100);
            jsonPn.put("h", rectHeight * 100);
            jsonPn.put("note", note);
            jsonPn.put("color", jsonColor);

        } catch (JSONException e) {
            // The exception is only printed, and the object is returned with whatever keys were
            // already put.
            e.printStackTrace();
        }
        return jsonPn;
    }

    /**
     * Multiplies the fractions by srcWidth and srcHeight; right and bottom are left and top plus
     * the scaled width and height. Example: fractions 0.25, 0.5, 0.1 and 0.2 on an 800 by 600
     * image give left 200, top 300, right 280 and bottom 420.
     */
    public RectF getScaledRect (float srcWidth, float srcHeight){
        return new RectF(xRat * srcWidth, yRat * srcHeight, xRat * srcWidth + rectWidth * srcWidth,
                yRat * srcHeight + rectHeight * srcHeight);
    }
}
