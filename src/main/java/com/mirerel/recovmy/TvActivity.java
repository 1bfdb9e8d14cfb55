/*
 * Displays the activity_tv layout as a plain screen, with no state, input handling or other logic.
 */
package com.mirerel.recovmy;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mirerel.recoverpics.R;

public class TvActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);
    }
}
