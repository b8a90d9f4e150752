package com.ralvirex.cyprexx.reophoto.model;

/**
 * Holds the bytes of one captured JPEG and whether it is selected in the camera gallery. It is not
 * stored as a database table.
 */
public class ImageDataHolder {

    private byte[] imageData;
    private boolean selected;

    public byte[] getImageData() {
        return imageData;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
