package com.mirerel.recovmy.model;

/**
 * Pairs a file path with a checked state. The path is fixed at construction; only the selection
 * can change afterwards.
 */
public class SelectableItem {

    String path;

    boolean selected;

    public SelectableItem(String path, boolean selected){
        this.path = path;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

}
