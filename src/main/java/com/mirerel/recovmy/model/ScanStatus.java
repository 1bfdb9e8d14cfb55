package com.mirerel.recovmy.model;

import java.util.ArrayList;

/**
 * Progress record for a scan. It starts with an empty message, zero bytes and zero elapsed time,
 * and is not finished.
 */
public class ScanStatus {

    String message = "";
    long totalBytes = 0l;
    boolean finished = false;
    long elapsedMillis = 0l;
    public ScanStatus() {
        new ArrayList<>();
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public void setElapsedMillis(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    /**
     * The message passed in is not stored, so getMessage() still returns whatever setMessage()
     * last set.
     */
    public void logMessage(String message) {

    }

    /**
     * A reader should check this flag before treating totalBytes and elapsedMillis as final.
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getMessage() {
        return message;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isFinished() {
        return finished;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

}
