/*
 * Asks the Android media scanner to scan one file: the constructor connects, the connected
 * callback requests a scan of the file's absolute path with no MIME type, and the completion
 * callback disconnects.
 */
package com.mirerel.recovmy.scanner;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection connection;
    private File file;

    public MediaScanner(Context context, File file){
        this.file = file;
        this.connection = new MediaScannerConnection(context, this);
        this.connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        this.connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String s, Uri uri) {
        this.connection.disconnect();
    }

}
