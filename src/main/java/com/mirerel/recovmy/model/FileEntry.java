/*
 * Holds one entry as an integer type plus a string label and value; fields start as 0 and null and
 * change only through their setters.
 */
package com.mirerel.recovmy.model;

public class FileEntry {

    private int type;

    private String label;
    private String value;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
