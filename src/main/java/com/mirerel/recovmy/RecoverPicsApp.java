/*
 * Installs MultiDex as the base context is attached, so later code can load classes from secondary
 * dex files.
 */
package com.mirerel.recovmy;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class RecoverPicsApp extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
