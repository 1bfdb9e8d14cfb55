package com.mirerel.recovmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirerel.recoverpics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void startsWithVersionHeaderAndOurApps() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RuntimeEnvironment.getApplication() instanceof RecoverPicsApp);
        TextView version = activity.findViewById(R.id.appVersion);
        assertEquals("Photos recovery 1.0", version.getText().toString());
        RecyclerView apps = activity.findViewById(R.id.ourApps);
        assertEquals(3, apps.getAdapter().getItemCount());
    }
}
