package com.mirerel.recovmy.model;

/**
 * One image file of the gallery. It starts with an empty path, zero size and zero last-modified
 * time, and is not selected.
 */
public class ScanStatus {

    String path = "";
    long size = 0l;
    boolean selected = false;
    long lastModified = 0l;
    public ScanStatus() {
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The message passed in is not stored.
     */
    public void logMessage(String message) {

    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public long getSize() {
        return size;
    }

}
