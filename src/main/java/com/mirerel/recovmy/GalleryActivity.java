/*
 * Shows the image files of the RecoverPics_photos folder in a three-column grid and lets the user
 * sort, select, share and delete them. onCreate wires the views and starts LoadImagesTask, which
 * reads the folder on a background thread, sorts the result by the stored "sort" preference and
 * hands the list to the adapter. The field loadTask stays set while a load runs, so it keeps a
 * second load from starting. onStop cancels an unfinished load and onRestart starts it again.
 * Selection mode swaps the main toolbar for the selection toolbar, which also picks the menu that
 * gets inflated, and DeleteTask removes selected files in the background before leaving selection
 * mode.
 */
package com.mirerel.recovmy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.mirerel.recoverpics.R;
import com.mirerel.recovmy.ads.AdManager;
import com.mirerel.recovmy.adapter.ImageGridAdapter;
import com.mirerel.recovmy.model.ScanStatus;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GalleryActivity extends AppCompatActivity {
    public Toolbar toolbar;
    public Toolbar selectionToolbar;
    public CheckBox selectAllCheckBox;
    ImageGridAdapter adapter;
    /**
     * List that the last finished load produced. doInBackground replaces it with a new list, and
     * onPostExecute then passes that list to the adapter.
     */
    ArrayList<ScanStatus> items;
    RecyclerView recyclerView;
    /**
     * Non-null while a LoadImagesTask runs. restartLoad checks it before starting a load, and
     * clearLoadTask resets it when a load ends.
     */
    AsyncTask loadTask;
    AdView adView;
    Button scanButton;
    TextView emptyView;
    LinearLayout galleryLayout;
    ProgressBar loadingBar;

    /**
     * Switches the activity between browsing and multi-select. Each branch calls
     * setSupportActionBar on the toolbar it shows, so AppCompat rebuilds the options menu and
     * onCreateOptionsMenu picks the menu that matches the visible toolbar. The call does nothing
     * before the adapter exists.
     */
    public void setSelectionMode(boolean selectionMode) {
        if(adapter != null) {
            adapter.selectionMode = selectionMode;
            if (selectionMode) {
                toolbar.setVisibility(View.GONE);
                selectionToolbar.setVisibility(View.VISIBLE);
                selectionToolbar.setTitle("");
                selectAllCheckBox.setChecked(false);
                // The counter label starts at zero selected items on each entry into selection
                // mode, and the select-all box is unchecked.
                selectAllCheckBox.setText(String.format(getResources().getString(R.string.nb_selection_infos_duplicate), 0));
                setSupportActionBar(selectionToolbar);
            } else {
                selectionToolbar.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // Redraws the grid so the cells show or hide their selection state for the new mode.
            adapter.refreshItems();
        }
    }

    public void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
    @Override
    public void onBackPressed() {
        if(selectionToolbar.getVisibility() == View.VISIBLE) {
            selectionToolbar.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            setSelectionMode(false);
        }
        else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // The interstitial is requested before the content views are looked up. Banner loading
        // happens at the end of onCreate.
        AdManager.getInstance(this).showBackupInterstitial();
        selectAllCheckBox = findViewById(R.id.selectAll);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.gallery_activity));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        selectionToolbar = findViewById(R.id.toolbarSelection);
        galleryLayout = findViewById(R.id.gallery_layout);

        loadingBar = findViewById(R.id.gallery_loading);
        emptyView = findViewById(R.id.nothing);
        scanButton = findViewById(R.id.scanBtn);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan button is only shown when the folder holds no images. It opens the scan
                // screen and finishes this one, so Back from the scan does not return to an empty
                // gallery.
                Intent i = new Intent(GalleryActivity.this,ScanActivity.class);
                startActivity(i);
                GalleryActivity.this.finish();
            }
        });
        // The adapter is built on this list at once, so it must exist before the first load
        // finishes. The load later swaps in its own list through setItems.
        if (items == null) {
            items = new ArrayList<>();
        }
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView = findViewById(R.id.gallery_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ImageGridAdapter(items, this);
        recyclerView.setAdapter(adapter);
        // Starts the first load only when none is running. onPreExecute shows the loading bar and
        // hides the grid until the result arrives.
        if (loadTask == null) {
            loadTask = new LoadImagesTask().execute();
        }
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking or unchecking the box in the selection toolbar marks or clears every
                // item through the adapter. A NullPointerException is logged and swallowed.
                try {
                    adapter.selectAll(isChecked);
                } catch (NullPointerException e) {
                    Log.v("kml_error", "en attendant de trouver une solution: " + e.getMessage());
                }
            }
        });
        adView = findViewById(R.id.adViewGallery);
        // The banner stays hidden here. AdManager receives the view and handles the load.
        adView.setVisibility(View.GONE);
        AdManager.getInstance(this).loadBannerAd(adView);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Visibility of the main toolbar is used as the selection-mode flag. menu_gallery is
        // inflated while browsing and menu_selection during multi-select.
        if(toolbar.getVisibility() == View.VISIBLE) {
            getMenuInflater().inflate(R.menu.menu_gallery, menu);
        }
        else{
            getMenuInflater().inflate(R.menu.menu_selection, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

          if (id == R.id.action_select) {
                if(adapter != null) {
                    setSelectionMode(true);
                }
                else{
                    Toast.makeText(this, R.string.nothing_to_select, Toast.LENGTH_LONG).show();
                }
                return true;
        }
        else if (id == R.id.action_sort) {
            String[] sortItems = getResources().getStringArray(R.array.media_sort);
            // The sort choice is stored as a 1-based string under "sort", and "1" is used when
            // nothing is stored yet.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GalleryActivity.this);
            String selectedSort = prefs.getString("sort", "1");
            int checkedItem = Integer.parseInt(selectedSort);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sort_media);
            // Dialog rows are 0-based, so the stored value is shifted by one each way. With "3"
            // stored, row 2 is preselected. Tapping row 1 stores "2". restartLoad then reloads and
            // re-sorts unless a load is already running.
            builder.setSingleChoiceItems(sortItems, checkedItem - 1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("sort", "" + (item + 1));
                    editor.apply();
                    restartLoad();
                    dialog.dismiss();
                }
            });
            AlertDialog sortDialog = builder.create();
            sortDialog.show();
        }
        else if (id == R.id.action_delete) {
            // The selected items are captured now. The same list is passed to DeleteTask once the
            // user confirms.
            final ArrayList<ScanStatus> selected = adapter.getSelectedItems();
            if(selected.size() > 0) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The move_to layout is reused as the confirmation dialog. Its delete_yes button
                // is made visible and the message is replaced with the delete question.
                dialog.setContentView(R.layout.move_to);
                final Button yes = dialog.findViewById(R.id.delete_yes);
                TextView tv = dialog.findViewById(R.id.msgTxt);
                tv.setText(R.string.sure_delete);
                yes.setVisibility(View.VISIBLE);
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("kml_ddd","checked:  " +selected.size());
                        new DeleteTask(GalleryActivity.this).execute(selected);
                        dialog.dismiss();
                    }
                });
                Button no = dialog.findViewById(R.id.move_no);
                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
            else{
                Toast.makeText(GalleryActivity.this, R.string.no_file_selected, Toast.LENGTH_LONG).show();
            }
            return true;
        }
      else  if (id == R.id.action_share) {
                final ArrayList<ScanStatus> selected = adapter.getSelectedItems();
                if(selected.size() > 0) {
                    try {
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        //preparation de la liste de uri des photos à partager
                        for (ScanStatus si : selected) {
                            // Stored paths may hold "%20" where the real file name has a space. It
                            // is turned back into a space before the File is built.
                            File f = new File(si.getPath().replace("%20", " "));
                            // FileProvider turns each file into a content URI under the app's
                            // provider authority. getUriForFile throws IllegalArgumentException
                            // for a file outside the provider's configured paths. Any exception
                            // here ends the share with only a stack trace.
                            Uri uri = FileProvider.getUriForFile(
                                    this,
                                    "com.mirerel.recoverpics.provider",
                                    f);
                            uris.add(uri);
                        }
                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        //ajout de la liste d'uri à l'intent de partage pour l'envoi multiple de fichiers (les photos)
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                        // The wildcard MIME type leaves the choice of receiving apps open, since
                        // the selection can mix jpg, png, bmp and gif files.
                        intent.setType("*/*");
                        startActivity(Intent.createChooser(intent, getString(R.string.share) + "..."));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else{
                    Toast.makeText(GalleryActivity.this, R.string.no_file_selected, Toast.LENGTH_LONG).show();
                }

                return true;
        }
       else if (id == android.R.id.home) {
            // The Up arrow follows the same path as Back, so in selection mode it leaves that mode
            // instead of closing the screen.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A load still running when the screen stops is cancelled. onRestart starts it again.
        cancelLoading();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The loading bar is still shown only when a load was cancelled before it ended.
        if (loadingBar.getVisibility() == View.VISIBLE) {
            loadTask = new LoadImagesTask().execute();
        }
    }

    /**
     * Called when a load ends. The next restartLoad or onRestart may then start a new load.
     */
    public void clearLoadTask() {
        loadTask = null;
    }

    /**
     * Does nothing while a load is running. If a sort change arrives during a load, the running
     * load reads the preference in onPostExecute, so it may still apply the new order.
     * refreshItems redraws the current list right away, and the new order shows when the load
     * finishes.
     */
    public void restartLoad() {
        if (loadTask == null) {
            loadTask = new LoadImagesTask().execute();
            adapter.refreshItems();
        }
    }

    /**
     * Loads image files from the recovery folder off the main thread, then sorts them by the
     * stored "sort" preference and shows them. The field loadTask stays non-null while this task
     * runs, and both onPostExecute and onCancelled clear it, the latter only while it still names
     * this task.
     */
    private class LoadImagesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Lists the folder, which sits on shared external storage below Android 10 (Q) and in the
         * app's own external files directory from Q on. Each kept file becomes an unselected
         * ScanStatus with its path, size and modification time.
         */
        private ArrayList<ScanStatus> loadImages() {

            ArrayList<ScanStatus> sis = new ArrayList<>();
            File dir;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RecoverPics_photos");
            } else {
                dir = new File(getExternalFilesDir(null) + "/RecoverPics_photos");
            }
            String path = dir.getAbsolutePath();
            File[] imgdir = new File(path).listFiles(new FileFilter() {
                private final List<String> extensions = Arrays.asList("jpeg", "jpg", "png", "bmp", "gif");

                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getPath();
                    // The extension is whatever follows the last dot, and matching is
                    // case-sensitive. "a.jpg" passes, "a.JPG" does not, and a name with no dot is
                    // compared whole.
                    String ext = name.substring(name.lastIndexOf(".") + 1);
                    if (extensions.contains(ext)) {
                        return true;
                    }
                    return false;
                }
            });
            Log.v("kml_debug", "taab:" + (imgdir == null ? 0 : imgdir.length));

            // listFiles returns null when the folder is missing or cannot be read. That case
            // yields an empty list, like a folder with no images.
            if (imgdir != null && imgdir.length > 0) {
                for (File f : imgdir) {
                    // Hidden files and empty files are left out, so a zero-byte "x.png" never
                    // appears in the grid.
                    if (!f.isHidden() && f.length() > 0) {
                        ScanStatus si = new ScanStatus();
                        si.logMessage(f.getName());
                        si.setPath(f.getAbsolutePath());
                        si.setSize(f.length());
                        si.setLastModified(f.lastModified());
                        si.setSelected(false);
                        sis.add(si);
                    }
                }
            }
            return sis;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread and only assigns the field. All view and adapter work waits
            // for onPostExecute on the UI thread.
            items = loadImages();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A non-empty result shows the grid and hides the empty message, the scan button and
            // the loading bar. An empty result does the reverse.
            if (items.size() > 0) {
                emptyView.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                galleryLayout.setVisibility(View.VISIBLE);

                String selectedSort = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("sort", "1");
                Comparator<ScanStatus> comparator;
                // Maps the stored sort preference ("1".."4") to a comparator index
                int s = 0;
                if (selectedSort != null) {
                    Log.v("kml_sort", "" + selectedSort);

                    switch (selectedSort) {
                        case "1":
                            s = 0;
                            break;
                        case "2":
                            s = 1;
                            break;
                        case "3":
                            s = 2;
                            break;
                        case "4":
                            s = 3;
                            break;
                        default:
                            s = -1;
                            break;
                    }
                }
                // Final mapping: "1" (s 0) sorts newest first by modification time, "2" oldest
                // first, "3" largest first and "4" smallest first. Any other stored value gives s
                // = -1, which reaches the default branch and also sorts smallest first.
                if (s != 0) {
                    switch (s) {
                        case 1:
                            comparator = new Comparator<ScanStatus>() {
                                @Override
                                public int compare(ScanStatus o1, ScanStatus o2) {
                                    // Ascending time, so the oldest file comes first. Files
                                    // stamped 100 and 200 sort as 100, 200.
                                    return Long.valueOf(o1.getLastModified()).compareTo(o2.getLastModified());
                                }
                            };
                            break;
                        case 2:
                            comparator = new Comparator<ScanStatus>() {
                                @Override
                                public int compare(ScanStatus o1, ScanStatus o2) {

                                    // The arguments are swapped, so the order is descending. Sizes
                                    // 5 and 9 sort as 9, 5.
                                    return Long.valueOf(o2.getSize()).compareTo(o1.getSize());
                                }

                            };
                            break;
                        case 3:
                            comparator = new Comparator<ScanStatus>() {
                                @Override
                                public int compare(ScanStatus o1, ScanStatus o2) {

                                    return Long.valueOf(o1.getSize()).compareTo(o2.getSize());
                                }

                            };
                            break;
                        default:
                            comparator = new Comparator<ScanStatus>() {
                                @Override
                                public int compare(ScanStatus o1, ScanStatus o2) {
                                    return Long.valueOf(o1.getSize()).compareTo(o2.getSize());
                                }
                            };
                            break;
                    }

                } else {
                    comparator = new Comparator<ScanStatus>() {
                        @Override
                        public int compare(ScanStatus o1, ScanStatus o2) {
                            // Default when "1" is stored or nothing is set: descending time,
                            // newest file first.
                            return Long.valueOf(o2.getLastModified()).compareTo(o1.getLastModified());
                        }
                    };
                }

                Collections.sort(items, comparator);

                // The adapter gets the sorted list, which replaces the list it held from onCreate.
                // refreshItems then redraws the grid.
                adapter.setItems(items);
                adapter.refreshItems();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                scanButton.setVisibility(View.VISIBLE);
                galleryLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
            }
            clearLoadTask();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // After cancel, onPostExecute is not called, so the list and views keep their previous
            // state. A load that onRestart started meanwhile stays in the field.
            if (loadTask == this) clearLoadTask();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The visible loading bar also marks a load as unfinished, which onRestart checks to
            // decide whether to start a new one.
            loadingBar.setVisibility(View.VISIBLE);
            galleryLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Deletes the chosen files one by one on a worker thread and reports progress in a
     * ProgressDialog. Each deleted item is removed from the grid as it goes, and the dialog can be
     * cancelled.
     */
    private class DeleteTask extends AsyncTask<ArrayList<ScanStatus>, Long, Long> {
        Activity activity;
        ProgressDialog progressDialog;
        long totalCount;
        private DeleteTask(Activity a) {
            this.progressDialog = new ProgressDialog(GalleryActivity.this);
            this.activity = a;
            this.totalCount = 0;
        }

        /**
         * Returns whether File.delete succeeded, and exceptions count as failure. The media scan
         * in finally runs in every case, so the system media index drops a file that is gone or
         * keeps one that remains.
         */
        private boolean deleteFile(File f) {
            boolean b = false;
            try{
                b = f.delete();
                Log.v("kml_delete","kml>>>ok:"+b+">>>"+f.exists());
            }catch (Exception e) {
                Log.v("kml_error", e.getMessage());
            }
            finally {
                // Let the media store know the file is gone
                MediaScannerConnection.scanFile(GalleryActivity.this, new String[]{f.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.v("kml_ExternalStorage", "Scanned " + path + ":");
                        Log.v("kml_ExternalStorage", "-> uri=" + uri);
                    }
                });
            }
            return b;
        }
        @Override
        protected Long doInBackground(ArrayList<ScanStatus>... params) {
            ArrayList<ScanStatus> files = params[0];
            // Stored for onProgressUpdate, which shows the current count against this total.
            this.totalCount = files.size();
            for (int i = 0; i < files.size(); i++) {

                try {
                    File f = new File(files.get(i).getPath());
                    // Progress is 1-based. With three files the dialog steps through 1, 2 and 3
                    // against a total of 3, before each delete.
                    publishProgress((long) i + 1);
                    Thread.sleep(10);
                    // Only files that were actually deleted leave the grid. A failed delete keeps
                    // its cell.
                    if (deleteFile(f)) {
                        // The list that the grid reads is changed, and the grid told, on the UI
                        // thread.
                        final ScanStatus deleted = files.get(i);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter's list is shared with the UI, so it is changed only
                                // on the UI thread through runOnUiThread, never from this worker.
                                adapter.items.remove(deleted);
                                adapter.refreshItems();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.v("kml_err", e.getMessage());
                }
                // Checked after each file, so a cancel from the dialog stops the loop before the
                // next delete. Files already deleted stay deleted.
                if (isCancelled()) break;
            }
            return 0L;
        }
        @Override
        protected void onPostExecute(Long result) {
            try {
                // The dialog may already be gone, for example after cancellation or if the window
                // closed. Errors here are ignored and the reference is dropped either way.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }
            try {
                // Leaving selection mode clears the selection toolbar and redraws the grid without
                // the deleted cells.
                setSelectionMode(false);
            } catch (NullPointerException e) {
                adapter.refreshItems();
            }
            Toast.makeText(activity, R.string.delete_ok, Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onProgressUpdate(Long... values) {
            try {
                // Fills dialog_deleting_var with the 1-based index and totalCount, for example 2
                // and 5 while the second of five files is deleted.
                progressDialog.setMessage(getString(R.string.dialog_deleting_var, values[0], totalCount));
            }catch(Exception e){ Log.v("kml_error",e.getMessage()); }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.dialog_deleting));
            this.progressDialog.show();
            // Cancelling the dialog, for example with Back, cancels the task. The loop then stops
            // at its next isCancelled check. onPostExecute does not run after a cancel, so this
            // listener leaves selection mode and shows the cancel message itself.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    setSelectionMode(false);
                    Toast.makeText(getApplicationContext(), R.string.delete_canceled , Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
