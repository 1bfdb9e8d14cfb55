/*
 * Walks external storage on a background task, shows each file that decodes as an image in a
 * three-column grid, and copies the checked items into a RecoverPics_photos folder. onCreate wires
 * the views and starts ScanTask straight away. ScanTask's onPreExecute creates the foundFiles list
 * and the adapter that the restore button later reads. Found paths go from the worker thread
 * through publishProgress to onProgressUpdate, which appends them on the UI thread. RestoreTask
 * copies the checked items off the UI thread, then reports either a failure count or a result
 * dialog that can open GalleryActivity.
 */
package com.mirerel.recovmy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mirerel.recoverpics.R;
import com.mirerel.recovmy.ads.AdManager;
import com.mirerel.recovmy.adapter.ScanResultAdapter;
import com.mirerel.recovmy.model.SelectableItem;
import com.mirerel.recovmy.scanner.MediaScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScanActivity extends AppCompatActivity {
    RecyclerView resultList;
    ImageView cancelButton;
    ProgressBar progressBar;
    TextView scanningText;
    TextView foundCountText;
    /**
     * Holds the "scanned" flag: it is written false when a scan starts and true only when a scan
     * finishes without being cancelled.
     */
    SharedPreferences preferences;
    /**
     * Created in ScanTask.onPreExecute over foundFiles; both the restore click handler and
     * RestoreTask read it.
     */
    ScanResultAdapter adapter;
    AdView adView;
    FloatingActionButton restoreButton;
    @Override
    public void onBackPressed() {
        Log.v("kml_back","pressed");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both end callbacks of the scan hide the cancel button, so a visible button means
                // the scan is still running and is cancelled before the activity finishes.
                if (cancelButton.getVisibility() == View.VISIBLE)
                    cancelButton.performClick();
                AdManager.getInstance(ScanActivity.this).showInterstitial();
                // Calls the superclass directly, because calling this activity's onBackPressed
                // would show the confirmation dialog again.
                ScanActivity.super.onBackPressed();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        setTitle(R.string.scan_title);

        Toolbar myToolbar = findViewById(R.id.toolbarScan);
        setSupportActionBar(myToolbar);

        // getSupportActionBar can return null; the empty catch then skips the up-button setup
        // instead of crashing.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (NullPointerException npe) {
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AdManager.getInstance(this).loadInterstitial(this);
        resultList = findViewById(R.id.scan_result_list);
        scanningText = findViewById(R.id.scanning);
        foundCountText = findViewById(R.id.nb_files_found);
        progressBar = findViewById(R.id.scan_progress);
        cancelButton = findViewById(R.id.cancel_scan);
        restoreButton=findViewById(R.id.restoreBtn);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("kml_menu","click: "+adapter.getCheckedItems().size());
                // A restore starts only when at least one item is checked; otherwise a toast is
                // shown and no task is created.
                if(adapter.getCheckedItems().size()>0){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new RestoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getCheckedItems());
                    else new RestoreTask().execute(adapter.getCheckedItems());
                }else Toast.makeText(ScanActivity.this,R.string.nothing,Toast.LENGTH_LONG).show();

            }
        });

        Log.v("kml_scan", "start scan");
        // executeOnExecutor runs onPreExecute synchronously on this thread, so the adapter exists
        // before the restore button can be clicked. The task is kept in a final local so the
        // cancel listener can reach it.
        final AsyncTask<Void, String, Long> scanTask = new ScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(true) may interrupt the worker thread. scanDirectory also polls
                // isCancelled, and onCancelled then runs instead of onPostExecute.
                scanTask.cancel(true);
            }
        });
        adView=findViewById(R.id.adViewScan);
        adView.setVisibility(View.GONE);
        AdManager.getInstance(this).loadBannerAd(adView);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the menu first keeps repeated calls from adding the same items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through the same confirmation dialog as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Copies the checked items in list order and returns how many copies threw an IOException.
     * Each task creates its own progress dialog when it is constructed.
     */
    private class RestoreTask extends AsyncTask<ArrayList<SelectableItem>,Long,Long> {
        ProgressDialog progressDialog = new ProgressDialog(ScanActivity.this);
        long copiedBytes = 0L;
        /**
         * Builds a dialog with no title from result_dialog. Its yes button closes it and opens
         * GalleryActivity; its no button only closes it.
         */
        private void showResultDialog(){
            final Dialog dialog = new Dialog(ScanActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.result_dialog);
            AdManager.getInstance(ScanActivity.this).showNativeAd(dialog);
            Button yesBtn = dialog.findViewById(R.id.p_yes);
            Button noBtn = dialog.findViewById(R.id.p_no);
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    Intent i=new Intent(ScanActivity.this,GalleryActivity.class);
                    startActivity(i);
                }
            });

            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        @Override
        protected Long doInBackground(ArrayList<SelectableItem>... params) {

            // Only the first argument is read; the click handler always passes a single list.
            ArrayList<SelectableItem> checkedItems=params[0];
            long failed = 0;
            Log.v("kml_scan_resore","selected:"+checkedItems.size());
            for(int i=0;i<checkedItems.size();i++)
            {
                File sourceFile = new File(checkedItems.get(i).getPath());
                File desDir;
                File desFile;
                // Below Android Q the copies go to a folder at the root of shared external
                // storage. From Q on they go to the app's own external files directory.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    desDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/RecoverPics_photos");
                    desFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/RecoverPics_photos/" + generateFileName(i));
                }else {
                    desDir = new File(getExternalFilesDir(null)+"/RecoverPics_photos");
                    desFile = new File(getExternalFilesDir(null)+"/RecoverPics_photos/" + generateFileName(i));
                }
                try {
                    // mkdirs returns false without error when the folder already exists, so
                    // calling it before each new file is harmless.
                    if (!desFile.exists()) {
                        desDir.mkdirs();

                    }
                    // An IOException from one file is caught below. It is logged and counted, and
                    // the loop goes on to the next selected item.
                    copyFile(sourceFile,desFile);
                    // The media-scanner broadcast and the MediaScanner object are only reached
                    // after copyFile returns, so a copy that throws is never announced.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(Uri.fromFile(desFile));
                        ScanActivity.this.sendBroadcast(mediaScanIntent);
                    }
                    new MediaScanner(ScanActivity.this,desFile);


                } catch (IOException e) {
                    e.printStackTrace();
                    Log.v("kml_debug","error: "+e.getMessage());
                    failed++;
                }
            }
            return failed;
        }

        /**
         * The name is a second-resolution timestamp followed directly by the item index, always
         * ending in ".png". Index 3 gives "yyyy-MM-dd_HH-mm-ss3.png". The index keeps names
         * distinct within the same second.
         */
        public String generateFileName(int i)
        {
            Date date=new Date();
            String format="yyyy-MM-dd_HH-mm-ss";
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            return sdf.format(date) + i + ".png";
        }
        /**
         * Copies the whole source with FileChannel.transferTo from offset 0; opening the output
         * stream creates destFile or truncates it. Both channels are closed in finally even when
         * the transfer throws, and the IOException still reaches doInBackground.
         */
        public void copyFile(File sourceFile, File destFile)
                throws IOException {
            FileChannel source = null;
            FileChannel destination = null;
            try {
                source = new FileInputStream(sourceFile).getChannel();
                destination = new FileOutputStream(destFile).getChannel();
                Log.v("kml_debug",sourceFile.getPath()+">>"+destFile.getPath());
                source.transferTo(0, source.size(), destination);
            } finally {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            }

        }
        @Override
        protected void onPostExecute(Long failed) {
           progressDialog.dismiss();
           // A failed copy is reported instead of the result, and the selection stays.
           if (failed > 0) {
               Toast.makeText(ScanActivity.this, getString(R.string.restore_failed, failed), Toast.LENGTH_LONG).show();
               return;
           }
           // Checks are cleared only after every copy succeeded, and notifyDataSetChanged redraws
           // the grid without them.
           showResultDialog();
           adapter.uncheckAll();
           adapter.notifyDataSetChanged();

        }

        @Override
        protected void onProgressUpdate(Long... values) {
            progressDialog.setMessage(getString(R.string.dialog_restoring_var,values[0],copiedBytes));

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts; onPostExecute dismisses the
            // dialog.
            progressDialog.setMessage(getString(R.string.dialog_restoring));
            progressDialog.show();
        }
    }
    /**
     * Walks external storage recursively on a worker thread and sends each image path to the UI
     * thread. It ends in either onPostExecute or onCancelled.
     */
    private class ScanTask extends AsyncTask<Void, String, Long> {

        /**
         * The adapter's backing list. It is created in onPreExecute and, in this class, only
         * changed from UI-thread callbacks.
         */
        private ArrayList<SelectableItem> foundFiles;
        /**
         * Incremented on the worker thread. Its value before the increment is the count sent with
         * each update, so the first image found sends 0.
         */
        int fileCount = 0;

        @Override
        protected Long doInBackground(Void... voids) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();

            scanDirectory(listChildFiles(root));

            // The return value is not read by onPostExecute.
            return 0L;

        }

        @Override
        protected void onPostExecute(Long aLong) {
            adapter.notifyDataSetChanged();
            foundCountText.setText(getString(R.string.nb_files_found, foundFiles.size()));
            scanningText.setText(R.string.scan_finished);
            progressBar.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            // Only a completed scan sets "scanned" to true; a cancelled scan leaves the false
            // written in onPreExecute.
            preferences.edit().putBoolean("scanned", true).apply();
            Log.v("kml", "finished");
        }

        public void scanDirectory(File[] childs) {
            // listChildFiles returns null for a non-directory, and listFiles returns null when a
            // folder can't be read, so null ends this branch quietly.
            if (childs == null)
                return;
            for (File child : childs) {
                // A cancelled scan stops walking at the next file.
                if (isCancelled())
                    return;
                if (child.isDirectory()) {
                    scanDirectory(listChildFiles(child.getPath()));
                } else {
                    // inJustDecodeBounds reads only the image header, so no pixel memory is
                    // allocated. outWidth and outHeight stay -1 when the file can't be decoded as
                    // an image.
                    BitmapFactory.Options options= new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(child.getPath(),options);
                    // A file counts only if it decoded and its path ends with none of the listed
                    // extensions. endsWith is case-sensitive, so a path ending in ".MP4" is not
                    // excluded by this check.
                    if (options.outWidth != -1 && options.outHeight != -1  && !child.getPath().endsWith(".exo") && !child.getPath().endsWith(".mp3") && !child.getPath().endsWith(".mp4") && !child.getPath().endsWith(".pdf")
                            && !child.getPath().endsWith(".apk") && !child.getPath().endsWith(".txt") && !child.getPath().endsWith(".doc") && !child.getPath().endsWith(".exi") && !child.getPath().endsWith(".dat") && !child.getPath().endsWith(".m4a")
                            && !child.getPath().endsWith(".json") && !child.getPath().endsWith(".chck"))
                    {
                        int count = fileCount++;
                        // The progress string has the form "count;0", followed by the path, which
                        // onProgressUpdate adds on the UI thread to the list that the adapter reads.
                        publishProgress(count + ";0", child.getPath());
                        Log.e("kml_scan", "--" + count);
                        Log.v("kml_scan", "data:" + child.getPath());
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            Log.v("kml_p", "progress:" + values[0]);
            // The number before ';' is used only for logging; values[1] carries the path.
            int fileCounter = Integer.parseInt(values[0].split(";")[0]);
            foundFiles.add(new SelectableItem(values[1], false));
            scanningText.setText(R.string.scanning);
            foundCountText.setText(getString(R.string.nb_files_found, foundFiles.size()));

            // An exception from the adapter refresh is logged and swallowed, so later progress
            // updates still run.
            try {
                adapter.notifyDataSetChanged();
                Log.v("kml_pnotify",""+fileCounter);
            }catch (Exception e){Log.v("kml_perror",e.getMessage());}
        }

        public File[] listChildFiles(String parent) {
            File mParent = new File(parent);
            if (!mParent.isDirectory())
                return null;
            return mParent.listFiles();
        }

        @Override
        protected void onCancelled() {
            adapter.notifyDataSetChanged();
            foundCountText.setText(getString(R.string.nb_files_found, foundFiles.size()));
            scanningText.setText(R.string.scan_canceled);
            progressBar.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            Log.v("kml", "canceled");
        }

        @Override
        protected void onPreExecute() {
            foundFiles = new ArrayList<>();
            // Runs on the UI thread before the walk starts, so the list and adapter exist before
            // the first progress update arrives.
            resultList.setLayoutManager(new GridLayoutManager(ScanActivity.this, 3));
            adapter = new ScanResultAdapter(ScanActivity.this, foundFiles);
            resultList.setAdapter(adapter);
            scanningText.setText(R.string.initializing);
            foundCountText.setText("");
            preferences.edit().putBoolean("scanned", false).apply();
            Log.v("kml_scan", "scan stared");
        }
    }

}
