/*
 * Drives ScanActivity under Robolectric against files written into the emulated external storage,
 * and checks each outcome through the screen's views, its log lines, toasts, dialogs, broadcasts
 * and default SharedPreferences. The setup queues the AsyncTasks that the screen starts, so each
 * test decides when a scan or a restore runs, and one test runs the walk on a thread of its own to
 * cancel it midway. Scanned paths are read back from the kml_scan log, and each written file holds
 * its own relative path, so restored copies can be traced to their sources. The ad stubs answer on
 * the main looper, which the tests idle to see the result dialog and the interstitial.
 */
package com.mirerel.recovmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirerel.recoverpics.R;
import com.mirerel.recovmy.adapter.ScanResultAdapter;
import com.mirerel.recovmy.model.SelectableItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

/**
 * The screen's AsyncTasks are queued here and run when the test says, so that a scan can be
 * caught while it runs. Robolectric's default graphics mode reports image bounds for any existing
 * file, so these tests check the scan's own rules, not the decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private List<Runnable> queued;
    private Application app;
    private File root;
    private ScanActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // Must come before start(), because the scan is queued from the moment the screen is set
        // up; once queued, it stays pending until runQueued.
        queued = TestSupport.queueAsyncTasks();
        app = RuntimeEnvironment.getApplication();
        // The scan walks this folder: the tests write into it and strip its path from what the
        // scan reports.
        root = Environment.getExternalStorageDirectory();
    }

    private void write(String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // Each file's content is its own relative path, such as "DCIM/one.jpg", so a restored copy
        // shows which source it came from.
        Files.write(file.toPath(), path.getBytes());
    }

    private void start() {
        // setup() takes the screen through create, start and resume, but the scan only waits in
        // the queue until runQueued.
        activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    private void runQueued() {
        TestSupport.runQueued(queued);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.scan_result_list);
    }

    private TreeSet<String> found() {
        TreeSet<String> names = new TreeSet<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("kml_scan")) {
            // With root "/sdcard", the message "data:/sdcard/a/top.webp" becomes "a/top.webp";
            // lines without the prefix are skipped.
            if (item.msg.startsWith("data:")) names.add(item.msg.substring(("data:" + root.getPath() + "/").length()));
        }
        return names;
    }

    @Test
    public void scanListsImagesInAThreeColumnGridAndMarksScanned() throws Exception {
        write("DCIM/photo.jpg");
        write("Pictures/a.png");
        write("notes.txt");
        start();
        // The scan is queued but has not run yet, so cancel is still offered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel_scan).getVisibility());
        runQueued();
        assertEquals(3, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        // notes.txt is not shown, so only the jpg and the png fill the grid.
        assertEquals(2, grid().getChildCount());
        assertEquals("2 files found", text(R.id.nb_files_found));
        assertEquals(app.getString(R.string.scan_finished), text(R.id.scanning));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_progress).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cancel_scan).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("scanned", false));
    }

    @Test
    public void scanSkipsListedExtensionsCaseSensitivelyAndWalksNestedFolders() throws Exception {
        // Twelve extensions, each of which the scan must leave out.
        for (String ext : new String[]{"exo", "mp3", "mp4", "pdf", "apk", "txt", "doc", "exi", "dat", "m4a", "json", "chck"}) {
            write("skip/file." + ext);
        }
        write("a/b/c/d/deep.gif");
        write("a/top.webp");
        // Kept, because the upper-case TXT does not match the lower-case "txt" in the skip list.
        write("Upper.TXT");
        // A name without a dot is not skipped, and Robolectric reports bounds for it as for any
        // file.
        write("no_extension");
        start();
        runQueued();
        assertEquals(new TreeSet<>(Arrays.asList("Upper.TXT", "a/b/c/d/deep.gif", "a/top.webp", "no_extension")), found());
    }

    /**
     * The walk runs on its own thread and is held at its first find, by the log line that follows
     * it, until the test has pressed cancel.
     */
    @Test
    public void cancelStopsTheWalkAndKeepsWhatItFound() throws Exception {
        for (int i = 0; i < 5; i++) write("DCIM/photo" + i + ".jpg");
        start();
        CountDownLatch found = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Robolectric writes each log line through this stream on the thread that logged it, so
        // the walk itself blocks here.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                // Only the first find blocks; later lines, and lines of other tags, pass straight
                // through.
                if (!line.contains("kml_scan: data:") || found.getCount() == 0) return;
                found.countDown();
                // cancel(true) interrupts this wait, which goes on until the test lets it go.
                while (cancelled.getCount() > 0) {
                    try {
                        cancelled.await();
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        // The queued scan is taken out and run on a new thread, not through runQueued, so that
        // this thread stays free to press cancel while the walk is held.
        Thread walk = new Thread(queued.remove(0));
        try {
            walk.start();
            found.await();
            // The list that the grid reads changes on the main thread only.
            assertEquals(0, activity.adapter.getItemCount());
            activity.findViewById(R.id.cancel_scan).performClick();
            cancelled.countDown();
            // Waits for the walk to end, so that everything it posted is in the main looper before
            // idle() runs it.
            walk.join();
        } finally {
            // Done in finally, so that a failed assertion does not leave a blocking stream in
            // place for later tests.
            ShadowLog.stream = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
        // One of five photos: the walk stopped right after its first find.
        assertEquals(1, found().size());
        assertEquals(app.getString(R.string.scan_canceled), text(R.id.scanning));
        assertEquals("1 files found", text(R.id.nb_files_found));
        assertEquals(1, grid().getChildCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cancel_scan).getVisibility());
        // The default is true, so false here means the cancel stored false, not that the key was
        // absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("scanned", true));
    }

    @Test
    public void restoreCopiesTickedFilesAndShowsTheResultWithItsAd() throws Exception {
        write("DCIM/one.jpg");
        write("DCIM/two.jpg");
        write("DCIM/three.jpg");
        // Non-personalized consent should make the native ad request carry npa=1, which is checked
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ads_preference", "NON_PERSONALIZED").apply();
        start();
        runQueued();
        activity.findViewById(R.id.restoreBtn).performClick();
        // Pressing restore with nothing ticked only raises this toast and starts no copy.
        assertEquals(app.getString(R.string.nothing), ShadowToast.getTextOfLatestToast());

        ((CheckBox) grid().getChildAt(0).findViewById(R.id.checkItem)).performClick();
        // Clicking the card ticks a row just as the checkbox does, so two of the three rows end up
        // ticked.
        grid().getChildAt(2).findViewById(R.id.cardItem).performClick();
        TreeSet<String> ticked = new TreeSet<>();
        for (SelectableItem item : activity.adapter.getCheckedItems()) {
            ticked.add(item.getPath().substring(root.getPath().length() + 1));
        }
        assertEquals(2, ticked.size());
        activity.findViewById(R.id.restoreBtn).performClick();
        runQueued();

        File[] copies = new File(app.getExternalFilesDir(null), "RecoverPics_photos").listFiles();
        Arrays.sort(copies);
        assertEquals(2, copies.length);
        List<String> sources = new ArrayList<>();
        for (File copy : copies) {
            // A timestamp followed by one digit, 0 or 1, then ".png", whatever the source's
            // extension.
            assertTrue(copy.getName(), copy.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d[01]\\.png"));
            sources.add(new String(Files.readAllBytes(copy.toPath())));
        }
        assertEquals(ticked, new TreeSet<>(sources));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The names sort the same way as the files were copied, so the last broadcast is for the
        // second copy.
        assertEquals(Uri.fromFile(copies[1]), broadcasts.get(broadcasts.size() - 1).getData());

        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, result.findViewById(R.id.p_yes).getVisibility());
        assertEquals("Test ad", ((TextView) result.findViewById(R.id.ad_headline)).getText().toString());
        // The stub ad gives a headline and a call to action but no body.
        assertEquals(View.INVISIBLE, result.findViewById(R.id.ad_body).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.loading).getVisibility());
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("Ads");
        String nativeRequest = ads.get(ads.size() - 1).msg;
        assertTrue(nativeRequest, nativeRequest.startsWith("native ") && nativeRequest.contains("npa=1"));
        // After a copy that succeeds, every tick is cleared.
        for (int i = 0; i < 3; i++) {
            assertFalse(((CheckBox) grid().getChildAt(i).findViewById(R.id.checkItem)).isChecked());
        }
        result.findViewById(R.id.p_yes).performClick();
        assertFalse(result.isShowing());
        // Confirming the result closes the dialog and opens the gallery.
        assertEquals(GalleryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedCopyIsReportedAndKeepsTheSelection() throws Exception {
        write("DCIM/gone.jpg");
        start();
        runQueued();
        grid().getChildAt(0).findViewById(R.id.cardItem).performClick();
        // The source is deleted after it is ticked, so its copy fails.
        new File(root, "DCIM/gone.jpg").delete();
        activity.findViewById(R.id.restoreBtn).performClick();
        runQueued();
        assertEquals(app.getString(R.string.restore_failed, 1), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed item stays ticked, so the restore can be tried again.
        assertEquals(1, activity.adapter.getCheckedItems().size());
    }

    /** A recycled row whose box is ticked is bound again before the grid knows its position. */
    @Test
    public void rebindingARowOfUnknownPositionKeepsTheItemsFlag() throws Exception {
        write("DCIM/photo.jpg");
        start();
        runQueued();
        // A holder made outside the grid has no position, as a recycled row does before layout.
        ScanResultAdapter.ScanViewHolder row = activity.adapter.onCreateViewHolder(grid(), 0);
        CheckBox box = row.itemView.findViewById(R.id.checkItem);
        // Stands for the tick left over from the row's last use.
        box.setChecked(true);
        activity.adapter.onBindViewHolder(row, 0);
        // Binding takes the state from item 0, which is unticked, and the box's old tick does not
        // reach the item.
        assertFalse(box.isChecked());
        assertEquals(0, activity.adapter.getCheckedItems().size());
    }

    private AlertDialog confirm(Runnable leave) {
        leave.run();
        // The dialog is shown through the main looper, so it only exists once the looper has been
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void leavingAsksThenCancelsTheScanAndShowsTheInterstitial() throws Exception {
        write("DCIM/photo.jpg");
        start();
        // Home opens the same dialog as back, and its negative button keeps the screen open.
        confirm(() -> shadowOf(activity).clickMenuItem(android.R.id.home)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        confirm(activity::onBackPressed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The scan had not run before leaving; running it now shows it was cancelled, and that the
        // ad was shown once the screen left.
        runQueued();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.scan_canceled), text(R.id.scanning));
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("Ads");
        assertTrue(ads.get(ads.size() - 1).msg.startsWith("interstitial shown"));
    }
}
