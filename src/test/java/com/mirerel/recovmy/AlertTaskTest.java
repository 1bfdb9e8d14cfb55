/*
 * Checks the alert that HomeActivity fetches and shows. One test runs the stub alert server as a
 * separate python3 process and points the "alert_url" preference at it; the others hand replies
 * straight to AlertTask.onPostExecute through reply. Each reply is built from the ALERT template
 * with its own active flag, no-button label and all-user flag. The tests then check which dialog
 * appears, what its buttons start and whether the screen finishes. The server process is kept in a
 * field so that stopServer can end it after each test.
 */
package com.mirerel.recovmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AlertTaskTest {
    /**
     * Filled by alert in the order actif, no_btn, all_user; alert(1, "Later", 1) gives an active
     * alert for all users whose no button reads Later.
     */
    private static final String ALERT = "{\"actif\":%d,\"lien\":\"market://details?id=com.other\","
            + "\"message_dialog\":\"Try our new app\",\"yes_btn\":\"Go\",\"no_btn\":\"%s\",\"all_user\":%d}";
    /**
     * Set only by startServer and null in tests that never start one, which is why stopServer
     * checks it.
     */
    private Process server;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void stopServer() {
        if (server != null) server.destroy();
    }

    private static String alert(int actif, String no, int allUser) {
        return String.format(ALERT, actif, no, allUser);
    }

    /**
     * Writes the reply body to a temp file and passes its path to the script with the argument
     * "0". The port is the last space-separated word of the script's first output line, so a line
     * ending in " 8123" returns 8123, and readLine blocks until that line arrives.
     */
    private int startServer(String data) throws Exception {
        File file = File.createTempFile("alerts", ".json");
        Files.writeString(file.toPath(), data);
        server = new ProcessBuilder("python3", "stubs/alert-server/alert_server.py", "0", file.getPath()).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    @Test
    public void resumeShowsTheServersAlertForThisPackage() throws Exception {
        // The reply maps package names to alert lists; only the entry for this app's package holds
        // an alert.
        int port = startServer("{\"com.mirerel.recoverpics\": [" + alert(1, "Later", 1) + "], \"com.other\": []}");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("alert_url", "http://127.0.0.1:" + port + "/getAlertStat.php").apply();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The fetch completes outside the test's direct control, so the main looper is idled until
        // an AlertDialog is the latest dialog.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Try our new app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button must start an activity on the alert's "lien" link while the home
        // screen stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.other", link.getDataString());
        assertFalse(activity.isFinishing());
    }

    /** Feeds a server reply to onPostExecute; returns the alert that it shows, or null. */
    private AlertDialog reply(HomeActivity activity, String json) {
        // Counting beforehand means an older dialog is never taken for one this reply showed.
        int before = ShadowDialog.getShownDialogs().size();
        // A null constructor argument is enough here, because the reply is passed in directly and
        // no fetch runs.
        activity.new AlertTask(null).onPostExecute(json);
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        return shown.size() > before ? (AlertDialog) shown.get(shown.size() - 1) : null;
    }

    @Test
    public void alertShowsOnlyWhenActiveForAllUsersOrInstalledToday() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long today = System.currentTimeMillis();
        // Setting the install time two days back means all_user 0 alerts no longer count as
        // installed today.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .firstInstallTime = today - 2 * 24 * 3600 * 1000L;

        // Only actif 1 with all_user 1 shows; actif 0, all_user 0 and all_user 2 show nothing, and
        // an inactive first entry hides a later active one.
        assertTrue(reply(activity, "[" + alert(1, "Later", 1) + "]") != null);
        assertEquals(null, reply(activity, "[" + alert(0, "Later", 1) + "]"));
        assertEquals(null, reply(activity, "[" + alert(1, "Later", 0) + "]"));
        assertEquals(null, reply(activity, "[" + alert(1, "Later", 2) + "]"));
        assertEquals(null, reply(activity, "[" + alert(0, "Later", 1) + "," + alert(1, "Later", 1) + "]"));

        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .firstInstallTime = today;
        // With the install time set to now, an all_user 0 alert shows.
        assertTrue(reply(activity, "[" + alert(1, "Later", 0) + "]") != null);
    }

    @Test
    public void emptyOrMalformedRepliesShowNothing() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each case is also the assertion message, so a failure names the reply that showed a
        // dialog.
        for (String s : new String[]{"", "[]", "{\"actif\":1}", "[{\"actif\":1}]", "<html>error</html>"}) {
            assertEquals(s, null, reply(activity, s));
        }
    }

    @Test
    public void noLabelledExitClosesTheScreenAndAnyOtherOnlyTheDialog() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A no button labelled Later only dismisses the dialog; one labelled Exit also finishes
        // the activity.
        AlertDialog later = reply(activity, "[" + alert(1, "Later", 1) + "]");
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(later.isShowing());
        assertFalse(activity.isFinishing());

        reply(activity, "[" + alert(1, "Exit", 1) + "]").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
