package com.mirerel.recovmy.model;

/**
 * Pairs a name with a checked state. The name is fixed at construction; only the selection can
 * change afterwards.
 */
public class SelectableItem {

    String name;

    boolean selected;

    public SelectableItem(String name, boolean selected){
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

}
