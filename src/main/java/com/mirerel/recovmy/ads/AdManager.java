/*
 * Loads and shows Google Mobile Ads through one shared instance: a native ad placed into a dialog,
 * a banner, and a primary and a backup interstitial. Every request first reads "ads_preference"
 * from the default shared preferences; when it equals "NON_PERSONALIZED", an AdMob extras bundle
 * with "npa"="1" is attached, and otherwise a plain request is built. An interstitial must be
 * requested with its load method before its show method can return true. The backup interstitial
 * requests a new ad each time one is closed, while the primary one does not.
 */
package com.mirerel.recovmy.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.mirerel.recoverpics.R;

public class AdManager {

    /**
     * Created by the first getInstance call; the context from that call is the one kept, and
     * contexts passed to later calls are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static AdManager instance;

    /**
     * The context from the first getInstance call; showNativeAd builds its AdLoader with it rather
     * than with the dialog.
     */
    private Context appContext;
    /**
     * Read again on every request, so a change to "ads_preference" applies to the next load
     * without rebuilding the manager.
     */
    private SharedPreferences prefs;

    /**
     * The latest native ad shown in a dialog; the previous one is destroyed when a new one
     * arrives.
     */
    private UnifiedNativeAd nativeAd;
    /**
     * Null until loadInterstitial runs; each call replaces it with a new object, dropping any ad
     * already loaded.
     */
    private InterstitialAd interstitialAd;
    private InterstitialAd backupInterstitialAd;

    private AdManager(Context context){
        this.appContext = context;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Runs only once per process, because the constructor is reached only while instance
            // is null.
            MobileAds.initialize(context);
    }

    public static AdManager getInstance(Context context){

        if (instance == null) {
            instance = new AdManager(context);
        }

        return instance;
    }

    /**
     * Registers each child view of the ad layout with the ad view first, then fills it from the
     * ad's assets, so the layout must contain every one of the eight ids. A missing optional asset
     * leaves its view INVISIBLE, which keeps its space, except the icon, which becomes GONE. The
     * headline is always set.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called last, after the asset views are registered and filled, so the ad view is tied to
        // views that already show this ad's content.
        adView.setNativeAd(nativeAd);

    }

    /**
     * Needs an Activity because the InterstitialAd is built with it; the result is checked later
     * with showInterstitial.
     */
    public void loadInterstitial(Activity activity){

        interstitialAd = new InterstitialAd(activity);
        Log.v("kml_ad", "request");
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        AdRequest adRequest;

        // A missing key yields "UNKNOWN", so anything other than exactly "NON_PERSONALIZED" leads
        // to a personalized request.
        boolean nonPersonalized = prefs.getString("ads_preference", "UNKNOWN").equals("NON_PERSONALIZED");

        if (nonPersonalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            Log.v("kml_eu", "npa");

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = builder.build();

        } else {
            adRequest = new AdRequest.Builder().build();
            Log.v("kml_eu", "pa");
        }

        interstitialAd.loadAd(adRequest);

        // These callbacks only log; nothing here requests a new ad after onAdClosed, so another ad
        // needs another loadInterstitial call.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.v("kml_ad", "failed:" +i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.v("kml_ad", "loaded");
            }
        });

    }

    /**
     * The dialog must contain p_yes, p_no, loading and fl_adplaceholder. The yes and no buttons
     * are hidden while the progress bar shows, and both the loaded callback and the failure
     * callback restore them, so the dialog's choices come back whether or not an ad arrives.
     */
    public void showNativeAd(Dialog dialogStart){

        Button yes = dialogStart.findViewById(R.id.p_yes);
        Button no = dialogStart.findViewById(R.id.p_no);

        ProgressBar progressBar = dialogStart.findViewById(R.id.loading);
        progressBar.setVisibility(View.VISIBLE);
        yes.setVisibility(View.INVISIBLE);
        no.setVisibility(View.INVISIBLE);

        AdLoader.Builder builder = new AdLoader.Builder(appContext, "YOUR_NATIVE_AD_UNIT_ID");

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {

                Log.v("kml_app", "native");

                // The earlier native ad is released with destroy() before it is replaced, so only
                // one is held at a time.
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
                nativeAd = ad;

                FrameLayout frameLayout =
                        dialogStart.findViewById(R.id.fl_adplaceholder);

                // Inflated with no parent and then added to the placeholder; removeAllViews runs
                // first, so repeated calls leave just one ad view in the frame.
                UnifiedNativeAdView adView = (UnifiedNativeAdView) dialogStart.getLayoutInflater()
                        .inflate(R.layout.ad_unified, null);

                populateNativeAdView(ad, adView);

                frameLayout.removeAllViews();
                frameLayout.addView(adView);

                yes.setVisibility(View.VISIBLE);
                no.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            }
        });

        // Video content in the native ad starts muted.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        // As for the other ads, a non-personalized choice adds the extra "npa"="1".
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        if (prefs.getString("ads_preference", "UNKNOWN").equals("NON_PERSONALIZED")) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        // On failure the placeholder is left as it was, and only the buttons and progress bar are
        // reset; build() and loadAd() are chained after the listener so the request uses the
        // preference read just above.
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {

                yes.setVisibility(View.VISIBLE);
                no.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.v("kml_app", "native error:"+errorCode);

            }
        }).build().loadAd(requestBuilder.build());

    }

    /**
     * The banner stays at its current visibility until a callback sets it: VISIBLE on
     * onAdLoaded(), GONE on a failure.
     */
    public void loadBannerAd(AdView adView){

        AdRequest adRequest;

        // Same rule as the interstitial: only the exact string "NON_PERSONALIZED" adds the npa
        // extra.
        boolean nonPersonalized = prefs.getString("ads_preference", "UNKNOWN").equals("NON_PERSONALIZED");

        if (nonPersonalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            Log.v("kml_eu", "npa");

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = builder.build();

        } else {
            adRequest = new AdRequest.Builder().build();
            Log.v("kml_eu", "pa");
        }

        adView.loadAd(adRequest);

        // The listener is attached after loadAd is called on the same AdView; on failure GONE
        // removes the banner's space from the layout.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Returns false when no interstitial has been requested or isLoaded() is false, so the caller
     * can choose a fallback such as showBackupInterstitial().
     */
    public boolean showInterstitial(){

        // show() is reached only when the ad object exists and reports itself loaded, so calling
        // this before loadInterstitial simply returns false.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Works like loadInterstitial but fills backupInterstitialAd with its own unit id; the
     * activity is captured by the listener so each close starts a new request with the same
     * activity.
     */
    public void loadBackupInterstitial(Activity activity){

        backupInterstitialAd = new InterstitialAd(activity);
        Log.v("kml_ad", "request");
        backupInterstitialAd.setAdUnitId("YOUR_BACKUP_INTERSTITIAL_AD_UNIT_ID");

        AdRequest adRequest;

        boolean nonPersonalized = prefs.getString("ads_preference", "UNKNOWN").equals("NON_PERSONALIZED");

        if (nonPersonalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            Log.v("kml_eu", "npa");

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = builder.build();

        } else {
            adRequest = new AdRequest.Builder().build();
            Log.v("kml_eu", "pa");
        }

        backupInterstitialAd.loadAd(adRequest);

        backupInterstitialAd.setAdListener(new AdListener() {

            // Each reload replaces backupInterstitialAd with a new object, so the closed ad is
            // dropped and showBackupInterstitial returns false until the new one finishes loading.
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                // reload so the next show has an ad ready
                loadBackupInterstitial(activity);

            }

            // A failed load only logs and does not retry, so showBackupInterstitial stays false
            // until loadBackupInterstitial is called again.
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.v("kml_ad", "failed:" +i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.v("kml_ad", "loaded");
            }

        });

    }

    /**
     * Returns false when the backup was never requested or has not finished loading.
     */
    public boolean showBackupInterstitial(){

        if (backupInterstitialAd != null && backupInterstitialAd.isLoaded()) {
            backupInterstitialAd.show();
            return true;
        } else {
            return false;
        }

    }

}
