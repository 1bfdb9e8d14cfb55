/*
 * Walks through HomeActivity's rate prompt. startAfterScan stores the "scanned" and "rated" flags
 * and then builds a new HomeActivity, and the prompt shows only when scanned is true and rated is
 * false. From the first message, yes leads to the store prompt and no to the feedback prompt. In
 * either of those, yes opens the store or a mail app and no hides the prompt, and both set rated.
 * yesOpensOnlyWhenAnAppTakesIt presses that second yes first with no app to take its intent, then
 * with one.
 */
package com.mirerel.recovmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.mirerel.recoverpics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
    private Application app;
    private SharedPreferences prefs;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void startAfterScan(boolean scanned, boolean rated) {
        // apply runs before the activity is built, so its setup reads these values.
        prefs.edit().putBoolean("scanned", scanned).putBoolean("rated", rated).apply();
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.rate_msg)).getText().toString();
    }

    private int layoutVisibility() {
        return activity.findViewById(R.id.rate_layout).getVisibility();
    }

    /**
     * With no app to take its intent, yes leaves the prompt and "rated" as they were; with one, it
     * starts the intent, which is returned.
     */
    private Intent yesOpensOnlyWhenAnAppTakesIt() {
        String prompt = message();
        // With checking on and no activity registered for the intent, the start fails; the prompt
        // must keep its message and leave rated false.
        shadowOf(app).checkActivities(true);
        click(R.id.rate_yes);
        assertFalse(prefs.getBoolean("rated", false));
        assertEquals(prompt, message());

        // With checking off, the start goes through and is recorded, so getNextStartedActivity
        // returns it.
        shadowOf(app).checkActivities(false);
        click(R.id.rate_yes);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void afterAScanYesYesOpensTheStoreWhenAnAppTakesItAndMarksRated() {
        startAfterScan(true, false);
        assertEquals(View.VISIBLE, layoutVisibility());
        assertEquals(app.getString(R.string.enjoy_rate), message());
        // The first yes only swaps the message and the yes label; nothing is started.
        click(R.id.rate_yes);
        assertEquals(app.getString(R.string.playstore_rate), message());
        assertEquals(app.getString(R.string.ok_rate), ((TextView) activity.findViewById(R.id.rate_yes)).getText().toString());
        Intent store = yesOpensOnlyWhenAnAppTakesIt();
        assertEquals("market://details?id=com.mirerel.recoverpics", store.getDataString());
        assertTrue(prefs.getBoolean("rated", false));
    }

    @Test
    public void promptShowsOnlyAfterAScanAndBeforeRating() {
        startAfterScan(false, false);
        assertEquals(View.GONE, layoutVisibility());
        // Both cases start a new activity, the second with rated already true.
        startAfterScan(true, true);
        assertEquals(View.GONE, layoutVisibility());
    }

    @Test
    public void noLeadsToFeedbackWhoseYesSendsMailOnlyWhenAnAppTakesIt() {
        startAfterScan(true, false);
        click(R.id.rate_no);
        assertEquals(app.getString(R.string.feedback_rate), message());
        assertEquals(View.VISIBLE, layoutVisibility());

        Intent mail = yesOpensOnlyWhenAnAppTakesIt();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        assertTrue(prefs.getBoolean("rated", false));
    }

    @Test
    public void decliningTheStoreOrFeedbackPromptHidesItForGood() {
        startAfterScan(true, false);
        // Yes then no declines the store prompt, and the second round declines feedback with no
        // twice; either way the prompt hides and rated is set, so the prompt does not return.
        click(R.id.rate_yes);
        click(R.id.rate_no);
        assertEquals(View.GONE, layoutVisibility());
        assertTrue(prefs.getBoolean("rated", false));

        startAfterScan(true, false);
        click(R.id.rate_no);
        click(R.id.rate_no);
        assertEquals(View.GONE, layoutVisibility());
        assertTrue(prefs.getBoolean("rated", false));
    }
}
