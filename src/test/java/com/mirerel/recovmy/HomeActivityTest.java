/*
 * Checks HomeActivity's screen: its version text and first FA log entry, its app list, buttons,
 * drawer and menu, the ads consent dialog, the storage permission request and the TV launcher
 * entry. start builds and resumes a new HomeActivity and then idles the main looper. nextStarted
 * reduces the next started intent to a string, so each navigation can be compared with one
 * expected value. Preferences written during a test remain for later starts in the same test, and
 * the consent test relies on this.
 */
package com.mirerel.recovmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mirerel.recoverpics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    private HomeActivity start() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling lets work posted during setup, such as showing the consent dialog, run before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Explicit intents give their class name; others give action and data, so a share with no
        // data reads "android.intent.action.SEND null".
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void startShowsVersionAndLogsHome() {
        HomeActivity activity = start();
        assertTrue(app instanceof RecoverPicsApp);
        TextView version = activity.findViewById(R.id.appVersion);
        assertEquals("Photos recovery 1.0", version.getText().toString());
        // The first FA log entry must record a select_content event for the Home content type.
        String logged = ShadowLog.getLogsForTag("FA").get(0).msg;
        assertTrue(logged, logged.contains("select_content") && logged.contains("content_type=Home"));
    }

    @Test
    public void ourAppsRowsAndInstallButtonsOpenTheirStorePage() {
        RecyclerView apps = start().findViewById(R.id.ourApps);
        // The three rows and packages are listed in the same order; both a row and its install
        // button open the same store page.
        assertEquals(3, apps.getChildCount());
        String[] packages = {"com.mirerel.cleanerforwhatsapp", "com.mirerel.recoverpics", "com.mirerel.qrcodescanner"};
        for (int i = 0; i < 3; i++) {
            View row = apps.getChildAt(i);
            row.findViewById(R.id.itemLayout).performClick();
            assertEquals("android.intent.action.VIEW market://details?id=" + packages[i], nextStarted());
            row.findViewById(R.id.btInstall).performClick();
            assertEquals("android.intent.action.VIEW market://details?id=" + packages[i], nextStarted());
        }
        assertEquals("Photos recovery", ((TextView) apps.getChildAt(1).findViewById(R.id.appName)).getText());
    }

    @Test
    public void buttonsDrawerAndMenuNavigate() {
        HomeActivity activity = start();
        activity.findViewById(R.id.btnStart).performClick();
        assertEquals(ScanActivity.class.getName(), nextStarted());
        activity.findViewById(R.id.btnGallery).performClick();
        assertEquals(GalleryActivity.class.getName(), nextStarted());
        activity.findViewById(R.id.moreApps).performClick();
        assertTrue(nextStarted().startsWith("android.intent.action.VIEW https://play.google.com/store/apps/dev?id="));

        // Each drawer item is run with the drawer open, and the drawer must be closed afterwards.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_scan, R.id.nav_gallery, R.id.nav_apps, R.id.nav_share, R.id.nav_rate};
        // The share item sends no data, so its entry ends in null; the developer page id is
        // compared exactly as written.
        String[] expected = {ScanActivity.class.getName(), GalleryActivity.class.getName(),
                "android.intent.action.VIEW https://play.google.com/store/apps/dev?id=0000000000000000000",
                "android.intent.action.SEND null", "android.intent.action.VIEW market://details?id=com.mirerel.recoverpics"};
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(GravityCompat.START, false);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(expected[i], nextStarted());
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.mirerel.recoverpics"));
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("android.intent.action.VIEW market://details?id=com.mirerel.recoverpics", nextStarted());

        // Back with the drawer open only closes it; a second back finishes the activity.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static void settle(DrawerLayout drawer) {
        // Idles one second of clock time for the close animation; computeScroll then moves the
        // drawer on, and idle runs whatever that posts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartAsksConsentAndLaterStartsLoadAdsAtOnce() {
        HomeActivity activity = start();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        View banner = activity.findViewById(R.id.adViewHome);
        // The extra idle shows that the banner stays hidden while the consent dialog is
        // unanswered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        consent.findViewById(R.id.rad_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(consent.isShowing());
        // Refusing stores NON_PERSONALIZED and shows the banner, and the last logged ad request
        // carries npa=1.
        assertEquals("NON_PERSONALIZED", PreferenceManager.getDefaultSharedPreferences(app).getString("ads_preference", ""));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(lastAdRequest().contains("npa=1"));

        // The second start reads the stored choice, so no new dialog appears and the banner shows
        // at once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        HomeActivity later = start();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, later.findViewById(R.id.adViewHome).getVisibility());
    }

    @Test
    public void personalizedChoiceRequestsAdsWithoutNpa() {
        start();
        ShadowDialog.getLatestDialog().findViewById(R.id.rad_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PERSONALIZED", PreferenceManager.getDefaultSharedPreferences(app).getString("ads_preference", ""));
        assertFalse(lastAdRequest().contains("npa"));
    }

    private static String lastAdRequest() {
        // Throws IndexOutOfBoundsException if nothing was logged under Ads, since get is then
        // called with -1.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ads");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void eachResumeAsksForStoragePermissionWhileMissing() {
        HomeActivity activity = start();
        // Request code 1 carries both storage permissions.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Each start() is a new activity, so any request seen there was made by that start: with
        // only read granted it still asks, and with both granted it asks nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(1, shadowOf(start()).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void tvLauncherStartsTheTvScreen() {
        // Resolving the leanback launcher intent within this package must find TvActivity.
        Intent tv = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(tv, 0).get(0).activityInfo.name;
        assertEquals(TvActivity.class.getName(), name);
        TvActivity activity = Robolectric.buildActivity(TvActivity.class, tv).setup().get();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // The title is the first child of the first view in the content frame.
        TextView title = (TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("Photos recovery", title.getText().toString());
    }
}
