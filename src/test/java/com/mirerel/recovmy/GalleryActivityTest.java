/*
 * Drives GalleryActivity over image files written into the RecoverPics_photos folder under the
 * app's external files directory. write sets each file's size and age, and start builds the
 * activity and runs the AsyncTasks queued during setup. The tests then read the adapter's items,
 * the grid's child views, started intents, toasts, dialogs and the "Ads" log. Tasks run only when
 * runQueued or a test thread calls them, so every step that expects a new list must drain the
 * queue first. Selection is made by tapping and long-pressing the grid's item layouts, and the
 * select-all text then reports the count and total size.
 */
package com.mirerel.recovmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirerel.recoverpics.R;
import com.mirerel.recovmy.model.ScanStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The gallery's AsyncTasks are queued here and run when the test says. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /**
     * Filled with the app's AsyncTask work once setUp has installed the queue; runQueued drains
     * it.
     */
    private List<Runnable> queued;
    private Application app;
    private File folder;
    private GalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        queued = TestSupport.queueAsyncTasks();
        app = RuntimeEnvironment.getApplication();
        // This is the folder the gallery lists; mkdirs creates it even when a test writes no file,
        // which the empty-folder test needs.
        folder = new File(app.getExternalFilesDir(null), "RecoverPics_photos");
        folder.mkdirs();
    }

    /** Makes a file of the given size, modified the given number of days ago. */
    private File write(String name, int size, int daysAgo) throws Exception {
        File file = new File(folder, name);
        // The content is all zero bytes; only its length matters to the gallery.
        java.nio.file.Files.write(file.toPath(), new byte[size]);
        // The day count is multiplied by a long constant, so 30 days gives 2,592,000,000 ms
        // without overflowing past the int limit of 2,147,483,647.
        file.setLastModified(System.currentTimeMillis() - daysAgo * 86_400_000L);
        return file;
    }

    private void start() {
        // setup() only queues the load; the list fills once runQueued runs it.
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        runQueued();
    }

    private void runQueued() {
        TestSupport.runQueued(queued);
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // Names come out in adapter order, which is the order the grid shows.
        for (ScanStatus item : activity.adapter.items) names.add(new File(item.getPath()).getName());
        return names;
    }

    private View item(int position) {
        RecyclerView grid = activity.findViewById(R.id.gallery_list);
        // The child index equals the adapter position because the few items in these tests all fit
        // and are laid out from the top.
        return grid.getChildAt(position).findViewById(R.id.llActItem);
    }

    private void tap(int position) {
        item(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longPress(int position) {
        // Idles before the press as well, so that pending work from a previous step has reached
        // the grid.
        shadowOf(Looper.getMainLooper()).idle();
        item(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String selectAllText() {
        return activity.selectAllCheckBox.getText().toString();
    }

    @Test
    public void loadShowsVisibleNonEmptyImagesWithTheirSize() throws Exception {
        // The files accepted here are one to five days old, so the default order lists them from
        // a.jpg to e.jpeg, newest first.
        write("a.jpg", 3, 1);
        write("b.png", 1536, 2);
        write("c.gif", 2 * 1024 * 1024, 3);
        write("d.bmp", 10, 4);
        write("e.jpeg", 10, 5);
        write("f.txt", 10, 6);
        write("g.JPG", 10, 7);
        write(".hidden.png", 10, 8);
        write("empty.jpg", 0, 9);
        start();
        // The upper-case g.JPG, f.txt, the dot-file and the zero-byte file are all left out.
        assertEquals(Arrays.asList("a.jpg", "b.png", "c.gif", "d.bmp", "e.jpeg"), shown());
        RecyclerView grid = activity.findViewById(R.id.gallery_list);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scanBtn).getVisibility());
        // Sizes use steps of 1024, so 1536 B is 1.5 kB and 2 * 1024 * 1024 B is 2 MB.
        String[] sizes = {"3 B", "1.5 kB", "2 MB"};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], ((TextView) grid.getChildAt(i).findViewById(R.id.sizeInfos)).getText().toString());
        }
    }

    @Test
    public void emptyFolderOffersAScanThatReplacesTheGallery() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nothing).getVisibility());
        // The scan button starts ScanActivity and finishes the gallery.
        activity.findViewById(R.id.scanBtn).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sortStoresTheChoiceAndReloadsInItsOrder() throws Exception {
        // Ages of 30, 1 and 10 days and sizes of 100, 200 and 300 B give each sort choice a
        // distinct order.
        write("old_small.png", 100, 30);
        write("new_mid.png", 200, 1);
        write("mid_big.png", 300, 10);
        start();
        // The index is the sort choice: 0 newest first, 1 oldest first, 2 largest first, 3
        // smallest first.
        String[][] orders = {
                {"new_mid.png", "mid_big.png", "old_small.png"},
                {"old_small.png", "mid_big.png", "new_mid.png"},
                {"mid_big.png", "new_mid.png", "old_small.png"},
                {"old_small.png", "new_mid.png", "mid_big.png"}};
        assertEquals(Arrays.asList(orders[0]), shown());
        String[] choices = app.getResources().getStringArray(R.array.media_sort);
        int stored = 0;
        // Visiting the choices in the order 2, 1, 3, 0 checks that the dialog marks whichever
        // choice was stored last, starting from the default 0.
        for (int choice : new int[]{2, 1, 3, 0}) {
            shadowOf(activity).clickMenuItem(R.id.action_sort);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(stored, dialog.getListView().getCheckedItemPosition());
            stored = choice;
            assertEquals(4, dialog.getListView().getCount());
            assertEquals(choices[choice], dialog.getListView().getItemAtPosition(choice));
            dialog.getListView().performItemClick(null, choice, choice);
            runQueued();
            // The preference holds the choice plus one as a string, so choice 2 stores "3".
            assertEquals("" + (choice + 1), PreferenceManager.getDefaultSharedPreferences(app).getString("sort", ""));
            assertEquals(Arrays.asList(orders[choice]), shown());
        }
        // An unknown stored value loads in the same order as choice 3.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sort", "9").apply();
        activity.restartLoad();
        runQueued();
        assertEquals(Arrays.asList(orders[3]), shown());
    }

    @Test
    public void aLoadStoppedBeforeItEndsRunsAgainOnReturn() throws Exception {
        write("a.png", 10, 1);
        ActivityController<GalleryActivity> screen = Robolectric.buildActivity(GalleryActivity.class).setup();
        activity = screen.get();
        // Pausing and stopping before the queue runs stops the first load before it ends; the
        // resume must queue another load that fills the list.
        screen.pause().stop();
        runQueued();
        screen.restart().resume();
        runQueued();
        assertEquals(Arrays.asList("a.png"), shown());
        assertEquals(View.GONE, activity.findViewById(R.id.gallery_loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_layout).getVisibility());
    }

    @Test
    public void selectionModeTogglesItemsSelectsAllAndLeaves() throws Exception {
        write("a.png", 1024, 1);
        write("b.png", 2048, 2);
        start();
        shadowOf(activity).clickMenuItem(R.id.action_select);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.selectionToolbar.getVisibility());
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        // In selection mode a tap selects a.png. Select-all then adds b.png for 1024 + 2048 = 3072
        // B, shown as 3 kB, and a second click clears everything.
        tap(0);
        assertEquals("1 selected (1 kB)", selectAllText());
        activity.selectAllCheckBox.performClick();
        assertEquals("2 selected (3 kB)", selectAllText());
        activity.selectAllCheckBox.performClick();
        assertEquals(0, activity.adapter.getSelectedItems().size());

        // A long press enters selection mode with that item selected; tapping the only selected
        // item again leaves the mode.
        longPress(1);
        assertEquals("1 selected (2 kB)", selectAllText());
        assertEquals(View.VISIBLE, activity.selectionToolbar.getVisibility());
        tap(1);
        assertEquals(View.GONE, activity.selectionToolbar.getVisibility());
        assertFalse(activity.adapter.selectionMode);

        longPress(0);
        // Back while selecting leaves selection mode instead of finishing the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertFalse(activity.adapter.selectionMode);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deleteAsksThenRemovesTheSelectedFiles() throws Exception {
        File a = write("a.png", 10, 1);
        File b = write("b.png", 10, 2);
        File c = write("c.png", 10, 3);
        start();
        // With nothing selected, the delete menu item only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertEquals(app.getString(R.string.no_file_selected), ShadowToast.getTextOfLatestToast());

        // Selects a.png and c.png; b.png must survive.
        longPress(0);
        tap(2);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sure_delete), ((TextView) ask.findViewById(R.id.msgTxt)).getText().toString());
        ask.findViewById(R.id.delete_yes).performClick();
        // The queued delete work runs on a thread of its own, off the main thread, and join waits
        // for it to finish.
        Thread delete = new Thread(queued.remove(0));
        delete.start();
        delete.join();
        // The list that the grid reads changes on the main thread only.
        assertEquals(3, activity.adapter.getItemCount());
        // Idling lets the posted update remove both files from the list and the grid.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertFalse(c.exists());
        assertEquals(Arrays.asList("b.png"), shown());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.gallery_list)).getChildCount());
        // The deleted path must be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(a.toString()));
        assertEquals(app.getString(R.string.delete_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsContentUrisOfTheSelection() throws Exception {
        write("a.png", 10, 1);
        write("b.jpg", 10, 2);
        start();
        // As with delete, sharing with nothing selected only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(app.getString(R.string.no_file_selected), ShadowToast.getTextOfLatestToast());

        longPress(0);
        tap(1);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Both files must arrive as content URIs of the app's provider inside a chooser, in the
        // order they were selected.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        assertEquals("com.mirerel.recoverpics.provider", uris.get(0).getAuthority());
        assertTrue(uris.get(1).getPath().endsWith("/b.jpg"));
    }

    @Test
    public void tapOpensTheImageByContentUriAndType() throws Exception {
        write("a.png", 10, 1);
        start();
        tap(0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertEquals("com.mirerel.recoverpics.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // getMimeType works from the file extension and returns null when there is none.
        assertEquals("audio/opus", activity.adapter.getMimeType("/x/song.opus"));
        assertEquals("image/jpeg", activity.adapter.getMimeType("/x/photo.jpg"));
        assertNull(activity.adapter.getMimeType("/x/noextension"));
    }

    @Test
    public void openingShowsTheBackupInterstitialLoadedAtHomeAndReloadsIt() {
        // Choosing personalized ads in the home screen's consent dialog lets the interstitial load
        // there before the gallery opens.
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.rad_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        start();
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("Ads");
        // Keeps the last index of the shown message; a shownAt above 0 proves that an earlier Ads
        // entry came before it.
        int shownAt = -1;
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).msg.equals("interstitial shown YOUR_BACKUP_INTERSTITIAL_AD_UNIT_ID")) shownAt = i;
        }
        assertTrue(shownAt > 0);
        // The last Ads entry must be a new load of the same unit, made after showing.
        assertTrue(ads.get(ads.size() - 1).msg.startsWith("interstitial YOUR_BACKUP_INTERSTITIAL_AD_UNIT_ID"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewGallery).getVisibility());
    }
}
