/*
 * Home screen that links the navigation drawer, the toolbar menu and the start buttons to the scan
 * and gallery screens, and to store, share and developer-page intents. onCreate builds the UI and
 * asks the consent library for the ad consent state; ads load only once that state is known,
 * either straight from its callback or after the user answers the consent dialog. Each onResume
 * checks storage permissions again, rebuilds the rating prompt from the "scanned" and "rated"
 * preferences, and starts an AlertTask that posts the package name to a configurable URL. The
 * task's JSON reply may open a dialog defined by the server, gated by an active flag and by
 * whether it targets all users or only those who installed the app today.
 */
package com.mirerel.recovmy;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirerel.recoverpics.R;
import com.mirerel.recovmy.adapter.AppInfoAdapter;
import com.mirerel.recovmy.ads.AdManager;
import com.mirerel.recovmy.model.FileEntry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Returns true when both storage permissions are held, or when the platform is below API 23,
     * where they are granted at install. Otherwise it asks for both at once with request code 1
     * and returns false at once, before the user answers. onResume calls it on each resume and
     * ignores the result, so the prompt comes back on each return while either permission is
     * missing.
     */
    public static boolean checkStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // One missing permission is enough to request both, so READ and WRITE are always asked
            // for together.
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                Log.v("kml_permission","Permission is revoked");
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
            else {
                Log.v("kml_permission","Permission is granted 1");
                return true;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("kml_permission","Permission is granted 2");
            return true;
        }
    }

    /**
     * Starts the activity or external intent for the chosen drawer item. It then closes the drawer
     * for every item, including ids not matched here, and returns true so the item shows as
     * selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Intent newIntent = null;
        int id = item.getItemId();
        if (id == R.id.nav_scan) {
            newIntent = new Intent(this, ScanActivity.class);
            startActivity(newIntent);
        } else if (id == R.id.nav_gallery) {
            newIntent = new Intent(this, GalleryActivity.class);
            startActivity(newIntent);
        } else if (id == R.id.nav_apps) {
            newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
            startActivity(newIntent);
        } else if (id == R.id.nav_share) {
            // The share text formats this app's package name into the share_text string, so the
            // recipient gets the app's id.
            newIntent= new Intent();
            newIntent.setAction(Intent.ACTION_SEND);
            newIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getPackageName()));
            newIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            newIntent.setType("text/plain");
            startActivity(newIntent);
        } else if (id == R.id.nav_rate) {
            // The "market:" URI opens this app's listing, by package name, in whatever store app
            // handles it.
            newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(newIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Back first closes an open drawer; only a press with the drawer already closed reaches the
     * default back behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * View fields. The rating and banner views are looked up again on every onResume; the others
     * are looked up once in onCreate.
     */
    Button btnStart, btnGallery, moreApps, btnBan;
    RecyclerView ourApps;
    LinearLayout bannerLayout, discoverApp;
    TextView appVersion, textBan, rateMsg;
    LinearLayout rateLayout;
    Button rateYes, rateNo;
    ImageView banner;
    AdView adView;

    /**
     * The banner view is hidden before it is handed to AdManager for a banner load, and a backup
     * interstitial is requested next. It is called only from the consent callback in onCreate and
     * from the consent dialog's buttons, so no ads load before a consent state is known.
     */
    private void loadAds() {
        adView = findViewById(R.id.adViewHome);
        adView.setVisibility(View.GONE);
        AdManager.getInstance(this).loadBannerAd(adView);
        AdManager.getInstance(this).loadBackupInterstitial(this);
    }


    /**
     * Shows a custom dialog without a title and with two buttons. Yes stores PERSONALIZED and No
     * stores NON_PERSONALIZED. Each button sets the status in the consent library, saves its enum
     * name (for example "PERSONALIZED") under "ads_preference" in the default preferences,
     * dismisses the dialog and then loads ads.
     */
    private void showConsentDialog(){
        final Dialog dialog = new Dialog(HomeActivity.this);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.grdp_dialog);

        Button rad_yes = dialog.findViewById(R.id.rad_yes);
        Button rad_no = dialog.findViewById(R.id.rad_no);

        //if button is clicked, close the custom dialog
        rad_yes.setOnClickListener((View view) -> {
            ConsentStatus newStatus = ConsentStatus.PERSONALIZED;
            Log.v("kml_eu","change consentStatut to:"+newStatus);
            ConsentInformation.getInstance(HomeActivity.this).setConsentStatus(newStatus);
            prefs.edit().putString("ads_preference", newStatus + "").apply();
            dialog.dismiss();
            loadAds();
        });
        rad_no.setOnClickListener((View view) -> {
            ConsentStatus newStatus = ConsentStatus.NON_PERSONALIZED;
            Log.v("kml_eu","change consentStatut to:"+newStatus);
            ConsentInformation.getInstance(HomeActivity.this).setConsentStatus(newStatus);
            prefs.edit().putString("ads_preference", newStatus + "").apply();
            dialog.dismiss();
            loadAds();
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Logs a SELECT_CONTENT event with content type "Home" on every creation, including a
        // recreation after a configuration change.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Home");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        //ourApps
        ourApps = findViewById(R.id.ourApps);
        ourApps.setLayoutManager(new LinearLayoutManager(this));
        //add data in array list first
        ArrayList<FileEntry> objects = new ArrayList<>();
        FileEntry e = new FileEntry();
        e.setType(R.drawable.wcleaner);
        e.setLabel("Cleaner for WhatsApp");
        e.setValue("com.mirerel.cleanerforwhatsapp");
        objects.add(e);
        e = new FileEntry();
        e.setType(R.drawable.recovpics);
        e.setLabel("Photos recovery");
        e.setValue("com.mirerel.recoverpics");
        objects.add(e);
        e = new FileEntry();
        e.setType(R.drawable.qrcode);
        e.setLabel("QR Code Scanner");
        e.setValue("com.mirerel.qrcodescanner");
        objects.add(e);

        //now created object of Adapter class
        AppInfoAdapter adapter = new AppInfoAdapter(this, objects);
        //set All of these in Adapter
        ourApps.setAdapter(adapter);


        //Started
        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newIntent = new Intent(HomeActivity.this, ScanActivity.class);
                startActivity(newIntent);
            }
        });

        //Gallery
        btnGallery = findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newIntent = new Intent(HomeActivity.this, GalleryActivity.class);
                startActivity(newIntent);
            }
        });

        //moreApps
        moreApps = findViewById(R.id.moreApps);
        moreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This opens the same developer page as the drawer's apps item.
                Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
                startActivity(viewIntent);
            }
        });


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation button to the drawer. syncState runs after the
        // listener is set, so the indicator is drawn for the drawer's current open or closed
        // state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The version label lives in the first header view of the drawer. If the package info
        // lookup fails, the plain app name is shown instead of the name with the version.
        appVersion = navigationView.getHeaderView(0).findViewById(R.id.appVersion);
        String version = "";
        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            appVersion.setText(getString(R.string.app_name_version,version));
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            appVersion.setText(getString(R.string.app_name));
        }

        // Asks the consent library for this publisher's consent state. The answer arrives in one
        // of the two listener methods, and ads are loaded from there.
        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        String[] publisherIds = {"pub-0000000000000000"};
        Log.v("kml_eu","oncreate");
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.v("kml_eu","updated: "+consentStatus);
                String statut;
                // Only requests from the EEA, or from an unknown location, need a choice. An
                // UNKNOWN status there opens the dialog and returns, leaving loadAds to the dialog
                // buttons. Any other status there, or any status outside, loads ads at once.
                if(ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown()){
                    if(consentStatus==ConsentStatus.UNKNOWN){
                        statut = "unknown";
                        Log.v("kml_eu",statut);
                        showConsentDialog();
                        Log.v("kml_eu","show");
                        // ads are loaded once the user has answered the dialog
                        return;
                    }else
                        statut = "already chose";
                }else
                    statut = "outside EU";

                Log.v("kml_eu",statut);
                loadAds();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {
                Log.v("kml_eu","failed: "+s);
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    /**
     * Builds the same share and rate intents as the drawer does. Any other item is passed to the
     * superclass and its result is returned, so only the two matched items reach startActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent newIntent;
        int itemId = item.getItemId();
        if (itemId == R.id.action_share) {
            newIntent= new Intent();
            newIntent.setAction(Intent.ACTION_SEND);
            newIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getPackageName()));
            newIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            newIntent.setType("text/plain");
        } else if (itemId == R.id.action_rate) {
            newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        }  else {
            return super.onOptionsItemSelected(item);
        }

        startActivity(newIntent);
        return true;
    }

    /**
     * Runs on each return to the screen, so the permission check, the alert request and the reset
     * of the rating prompt all repeat every time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkStoragePermission(this);

        final Map<String, String> params = new HashMap<>();
        params.put("pk", getPackageName());

        AlertTask task = new AlertTask(params);
        // A new AlertTask starts on every resume. Its URL is the "alert_url" preference, or the
        // built-in address when that key is absent, and its body is the JSON object {"pk": package
        // name}.
        task.execute(PreferenceManager.getDefaultSharedPreferences(this).getString("alert_url", "https://api.example/getAlertStat.php"));


        banner = findViewById(R.id.banner);
        bannerLayout = findViewById(R.id.bannerLayout);
        bannerLayout.setVisibility(View.GONE);


        discoverApp = findViewById(R.id.discover_app);
        btnBan = findViewById(R.id.btn_ban);
        textBan = findViewById(R.id.text_ban);


        rateLayout = findViewById(R.id.rate_layout);
        rateMsg = findViewById(R.id.rate_msg);
        rateYes = findViewById(R.id.rate_yes);
        rateNo = findViewById(R.id.rate_no);


        // Resets the prompt to its first question on every resume. The tag on rateYes holds the
        // prompt's step: empty for the first question, "store" after Yes, "feedback" after No.
        rateMsg.setText(R.string.enjoy_rate);
        rateYes.setText(R.string.yes_rate);
        rateNo.setText(R.string.no_rate);
        rateYes.setTag("");

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean scanned = prefs.getBoolean("scanned",false);
        boolean rated = prefs.getBoolean("rated", false);

        // The prompt shows only when "scanned" is true and "rated" is still false. Once any path
        // below sets "rated", later resumes keep it hidden.
        if(scanned && !rated)
            rateLayout.setVisibility(View.VISIBLE);
        else
            rateLayout.setVisibility(View.GONE);

        // Yes moves through the steps held in the tag. From the empty tag it switches to the store
        // question. At "store" it opens the store listing, and at "feedback" it opens an email
        // compose screen. When a launch succeeds, the tag goes back to empty and "rated" is set.
        // The layout stays on screen until the next onResume, which then hides it because "rated"
        // is true.
        rateYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = rateYes.getTag().toString();
                if(tag.equals("")){
                    //make rate in store
                    rateMsg.setText(R.string.playstore_rate);
                    rateYes.setText(R.string.ok_rate);
                    rateNo.setText(R.string.thanks_rate);
                    rateYes.setTag("store");
                }else if(tag.equals("store")){
                    Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    // As for feedback below, a device with no store leaves the tag and "rated"
                    // as they were.
                    try {
                        startActivity(newIntent);
                        rateYes.setTag("");
                        prefs.edit().putBoolean("rated", true).apply();
                    }catch (ActivityNotFoundException ex) {

                    }
                }else if(tag.equals("feedback")){
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:contact@app.example?subject=RecovMy Feedback")); // only email apps should handle this
                    try {
                        startActivity(intent);
                        rateYes.setTag("");
                        prefs.edit().putBoolean("rated", true).apply();
                    }catch (ActivityNotFoundException ex) {

                    }
                }
            }
        });

        // The second check uses tag as it was read at the start, not the tag just set. Trace: at
        // the first question, No sets the tag to "feedback" but the layout stays, because tag is
        // still empty. A second No, now at "feedback", hides the prompt and sets "rated". A No at
        // "store" does the same, so declining either offer ends the prompt on later resumes too.
        rateNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = rateYes.getTag().toString();
                if(tag.equals("")){
                    //ask for feedback
                    rateMsg.setText(R.string.feedback_rate);
                    rateYes.setText(R.string.ok_rate);
                    rateNo.setText(R.string.thanks_rate);
                    rateYes.setTag("feedback");
                }
                if(tag.equals("store") || tag.equals("feedback")) {
                    rateLayout.setVisibility(View.GONE);
                    prefs.edit().putBoolean("rated", true).apply();
                }
            }
        });
    }


    /**
     * A non-static inner task, so it uses HomeActivity.this for the dialog context, startActivity
     * and finish. It POSTs the params as JSON and expects a JSON array whose first object has the
     * fields actif, lien, message_dialog, yes_btn, no_btn and all_user.
     */
    public class AlertTask extends AsyncTask<String, Integer, String> {
        JSONObject params;
        /**
         * A null map leaves the params field null, and the request is then sent as a POST with no
         * body.
         */
        public AlertTask(Map<String,String> map){
            if (map != null) {
                params = new JSONObject(map);
            }
        }
        @Override
        protected String doInBackground(String... params) {
            this.publishProgress(1);
            String response = "";
            try {
                URL url = new URL(params[0]);
                Log.v("zed", "url==>" + url);
                HttpURLConnection urlConnection =
                        (HttpURLConnection) url.openConnection();

                //setDoOutput(true) để chuyển sang phương thức POST và sẵn sàng gửi dữ liệu
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");//Sets the request header field with the given key to the given value.
                // The method stays POST even when no body is written because this.params is null.
                urlConnection.setRequestMethod("POST");

                if(this.params!=null) {
                    OutputStreamWriter out = new OutputStreamWriter(
                            urlConnection.getOutputStream());
                    out.write(this.params.toString());
                    out.flush();

                    Log.v("zed", "pop>>>" + this.params.toString());
                }

                // getResponseCode sends the request and waits for the status. Any status other
                // than 200 publishes codes 3 and 7 and returns the empty string without reading
                // the body.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    this.publishProgress(3);
                    Log.v("zed", "Status code is not 200");
                    this.publishProgress(7);
                    return response;
                }

                InputStream is = new BufferedInputStream(urlConnection.getInputStream());

                // read inputstream

                try{
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    // readLine drops the line breaks, so a reply spread over several lines is
                    // joined into one. This does not change the meaning of JSON, where breaks
                    // between tokens are only whitespace.
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);

                    is.close();
                    response= responseStrBuilder.toString();
                    // Code 0 marks a finished read even when the body was empty; in that case code
                    // 7 follows below.
                    this.publishProgress(0);
                }catch(Exception ex){
                    this.publishProgress(2);
                    Log.e("zed", "Error converting result " + ex.toString());
                }
            } catch (IOException e) {
                Log.v("zed",e.getLocalizedMessage());
                this.publishProgress(4);
            }catch (Exception e){
                Log.v("zed",e.getLocalizedMessage());
                this.publishProgress(5);
            }
            if(response.length()==0)
                this.publishProgress(7);
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.v("zed","prgress: "+values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.v("zedddd",s+"___"+(!s.equals("") && !s.equals("[]")));

            if(!s.equals("") && !s.equals("[]")){
                try {
                    final JSONArray result = new JSONArray(s);
                    Context mContext = HomeActivity.this;
                    int actif = result.getJSONObject(0).getInt("actif");
                    final String link = result.getJSONObject(0).getString("lien");
                    String msg = result.getJSONObject(0).getString("message_dialog");
                    final String yesLabel = result.getJSONObject(0).getString("yes_btn");
                    final String noLabel = result.getJSONObject(0).getString("no_btn");
                    int allUser = result.getJSONObject(0).getInt("all_user");

                    // Both the install time and now are cut to local midnight, so they compare
                    // equal on any moment of the install day. Example: installed at 09:15 and
                    // opened at 22:40 the same day, both become that day's 00:00 and match; opened
                    // the next day, they differ by a day and do not.
                    long lFirsTime= mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;

                    Calendar installDay = Calendar.getInstance();
                    installDay.setTimeInMillis(lFirsTime);
                    installDay.set(Calendar.HOUR_OF_DAY, 0);
                    installDay.set(Calendar.MINUTE, 0);
                    installDay.set(Calendar.SECOND, 0);
                    installDay.set(Calendar.MILLISECOND, 0);

                    Calendar today = Calendar.getInstance();
                    today.setTimeInMillis(System.currentTimeMillis());
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);

                    Log.v("kml_date",allUser+" -- "+installDay.getTimeInMillis()+"=="+today.getTimeInMillis());
                    // actif must be 1. all_user 1 shows the dialog to every user. all_user 0 shows
                    // it only on the install day. Any other all_user value shows nothing. Example:
                    // actif 1, all_user 0, installed yesterday: no dialog.
                    if(actif==1 && (allUser==1 || (allUser==0 && installDay.getTimeInMillis()==today.getTimeInMillis()))){
                        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mContext);
                        dlgAlert.setMessage(msg);
                        // Not cancelable, so the dialog closes only through its two buttons.
                        dlgAlert.setCancelable(false);
                        dlgAlert.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                            // Opens the server's link with ACTION_VIEW; the dialog's default
                            // button handling closes it as well.
                            public void onClick(DialogInterface dialog, int which) {
                                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                                newIntent.setData(Uri.parse(link));
                                startActivity(newIntent);
                            }
                        });
                        dlgAlert.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                            // Finishes the activity only when the label, lowercased, equals
                            // "exit"; any other label just closes the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                                //dismiss the dialog
                                if(noLabel.toLowerCase().equals("exit"))
                                    finish();
                            }
                        });

                        dlgAlert.create().show();

                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }
}
