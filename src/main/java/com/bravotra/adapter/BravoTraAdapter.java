/*
 * Connects the Google Mobile Ads mediation interfaces to BravotraSDK, covering banner,
 * interstitial, rewarded and native ads in one class. Each request method first stores its
 * mediation listener or callback in a field. It then reads the invh value and passes
 * child-directed, demographic and location settings to BravotraSDK's static setters. Next it
 * creates an SDK ad object with an anonymous listener and starts the load. Those listeners turn
 * SDK events into mediation callbacks through the stored fields. Fields such as invh, mAppCtx and
 * bannerFrame are shared across formats, and onDestroy releases the SDK ad objects.
 */
package com.bravotra.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.utils.AdMobUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance can serve several formats, and each format keeps its own SDK object and listener
 * field. The rewarded path drives an MFXInterstitial through the same create, load, show and
 * release calls as the interstitial path, but its events go to the rewarded callback instead of
 * the interstitial listener.
 */
public class BravoTraAdapter extends Adapter
        implements MediationAdapter, MediationBannerAdapter, MediationInterstitialAdapter, MediationRewardedAd, CustomEventNative {
    /**
     * getVersionInfo parses this and needs exactly four dot-separated integers. Fewer parts throw
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    private static final String ADAPTER_VERSION = "4.3.2.0";
    /**
     * getSDKVersionInfo parses this and needs at least three dot-separated integers. Any part
     * after the third is ignored.
     */
    private static final String SDK_VERSION = "4.3.2";
    private static final String TAG = "BravotraSDK";
    /**
     * Appears in every log line. It is also passed to the SDK as the adapter name on each of the
     * four kinds of ad object before its load starts.
     */
    private static final String ADAPTER_NAME = "admob";
    private static final String MOPUB_NETWORK_NAME = "bravotra";
    /**
     * Server-parameter key read only by loadRewardedAd. Banner and interstitial requests read
     * "pubid" through getInventoryHash, and native requests receive their value as a plain string
     * argument.
     */
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";
    private static final String BANNER_FACILITY = "AdMobBannerAdapter";
    private static final String INTERSTITIAL_FACILITY = "AdMobInterstitialAdapter";

    /**
     * Only requestBannerAd and requestNativeAd assign this. It supplies the banner frame's context
     * and the resources for native image drawables. onPause and onResume pass whatever it holds,
     * which is null before either request and after onDestroy.
     */
    private Context mAppCtx;
    /**
     * Built only inside onBannerLoaded, so it stays null until a banner has actually loaded. The
     * banner and native requests reset it to null at their start.
     */
    private FrameLayout bannerFrame = null;
    private MediationRewardedAdConfiguration adConfiguration;
    /**
     * Obtained from onSuccess when the rewarded ad loads. The shown, closed, clicked and finished
     * handlers check it for null, so those events are dropped if they fire before a successful
     * load.
     */
    private MediationRewardedAdCallback mMediationRewardedAdCallback;

    /**
     * Each is overwritten at the start of a request of its format. The SDK listener callbacks and
     * the tryReport helpers read it when an event fires, so they report to the listener of the
     * latest request.
     */
    MediationBannerListener mAdMobBannerListener;
    MediationInterstitialListener mAdMobInterstitialListener;
    CustomEventNativeListener mAdMobNativeListener;

    /**
     * Each field holds the SDK object created by the latest request of its format. onDestroy
     * releases each one and sets the field to null.
     */
    BravotraSDK.MFXBanner mBravotraBannerAd;
    BravotraSDK.MFXInterstitial mBravotraInterstitialAd;
    BravotraSDK.MFXNative mBravotraNativeAd;
    /**
     * Created by createInterstitial like the interstitial object, but kept in its own field so a
     * rewarded load and an interstitial load can coexist on one adapter.
     */
    BravotraSDK.MFXInterstitial mBravotraRewardedAd;
    /**
     * Holds the value read by the latest request of any format. The rewarded path reads it from
     * "parameter", banner and interstitial from "pubid", and native from the string argument. It
     * is passed to the SDK create call.
     */
    String invh;
    /**
     * Only requestBannerAd writes these, and they give the size passed to createBanner.
     */
    int width;
    int height;

    boolean rewardedInitialized = false;




    /**
     * Returns null for a null bundle, and also null when "pubid" is absent, because
     * Bundle.getString returns null for a missing key. It returns an empty string only if the read
     * throws. Callers treat null and empty the same, as an invalid request.
     */
    private String getInventoryHash(Bundle pubId) {
        String invhtag = null;

        if (pubId == null)
            return invhtag;

        try {
            invhtag =  pubId.getString("pubid");
        } catch (Exception ex)  {
            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> no invh available");
            invhtag =  "";
        }
        return invhtag;
    }

    /**
     * The report happens only once requestBannerAd has stored a listener; before that the failure
     * is silently dropped. The same guard is used by the interstitial and native helpers below.
     */
    private void tryReportBannerError(int resultCode) {
        if (mAdMobBannerListener != null) {
            mAdMobBannerListener.onAdFailedToLoad(this, resultCode);
        }
    }

    private void tryReportInterstitialError(int resultCode) {
        if (mAdMobInterstitialListener != null)
            mAdMobInterstitialListener.onAdFailedToLoad(this, resultCode);
    }

    /**
     * Unlike the banner and interstitial helpers, the native listener's failure call takes no
     * adapter argument.
     */
    private void tryReportNativeError(int resultCode) {
        if (mAdMobNativeListener != null)
            mAdMobNativeListener.onAdFailedToLoad(resultCode);
    }



    @Override
    public View getBannerView() {
        Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> getBannerView");

        // mAppCtx is cleared in onDestroy, so a banner asked for after destruction reports an
        // invalid request instead of returning a stale view.
        if (mBravotraBannerAd == null || mAppCtx == null) {
            tryReportBannerError(AdRequest.ERROR_CODE_INVALID_REQUEST);
            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> bravoTra mBravotraBannerAd returned null");
            return null;
        }

        // This can still be null when the banner object exists but has not finished loading,
        // because bannerFrame is only created in onBannerLoaded.
        return bannerFrame;
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> getSDKVersionInfo");
        // The regex escapes the dot, since split takes a pattern. Example: "4.3.2" gives the parts
        // 4, 3 and 2.
        String[] splits = SDK_VERSION.split("\\.");

        int major = Integer.parseInt(splits[0]);
        int minor = Integer.parseInt(splits[1]);
        int micro = Integer.parseInt(splits[2]);

        return new VersionInfo(major, minor, micro);
    }

    @Override
    public VersionInfo getVersionInfo() {
        Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> getVersionInfo");
        String[] splits = ADAPTER_VERSION.split("\\.");

        int major = Integer.parseInt(splits[0]);
        int minor = Integer.parseInt(splits[1]);
        // micro and patch parts are folded into one number
        int micro = Integer.parseInt(splits[2])*100 + Integer.parseInt(splits[3]);

        return new VersionInfo(major, minor, micro);
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> adapter initialize");

        // An Application or other non-Activity context fails initialization at once. The SDK is
        // not initialized and the configuration list is never read.
        if (!(context instanceof Activity)) {
            Log.e(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> BravoTra SDK requires an Activity context to initialize");
            initializationCompleteCallback.onInitializationFailed("BravoTra SDK requires an Activity context to initialize");
            return;
        }

        // Rewarded configurations are only logged here. The value each rewarded load uses is read
        // from its own server parameters in loadRewardedAd.
        for (MediationConfiguration configuration : list) {
            if (configuration.getFormat() == AdFormat.REWARDED) {
                Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> configuration...");
            }
        }

        // Success is reported as soon as init returns. If init throws, the exception propagates
        // and neither callback is called.
        BravotraSDK.init(context);

        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration adConfiguration,
                               MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mAdLoadCallback) {
        Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> adapter loadRewardedAd");
        // Both are kept in fields because the SDK listener created below reports load success or
        // failure through mAdLoadCallback when its events fire.
        this.adConfiguration = adConfiguration;
        this.mAdLoadCallback = mAdLoadCallback;

        // The early returns below each call onFailure once and start no load. They run in this
        // order: OS version, server bundle, a non-empty "parameter" value, then an Activity
        // context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.e(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> too old OS");
            this.mAdLoadCallback.onFailure("BravoTra "+ADAPTER_NAME +" Adapter >> too old OS");
            return;
        }

        Bundle serverParameters = adConfiguration.getServerParameters();
        if (serverParameters == null) {
            Log.e(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> no serverParameters");
            this.mAdLoadCallback.onFailure("BravoTra "+ADAPTER_NAME +" Adapter >> no serverParameters");
            return;
        }

        // TextUtils.isEmpty treats a missing key, which gives null, and an empty string alike as
        // having no value.
        String invhtag = serverParameters.getString(SAMPLE_AD_UNIT_KEY);
        if (TextUtils.isEmpty(invhtag)) {
            Log.w(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> No hash code");
            this.mAdLoadCallback.onFailure("BravoTra "+ADAPTER_NAME +" Adapter >> No hash code");
            return;
        }
        invh = invhtag;

        // The load's own context is checked, not the one given to initialize. A non-Activity
        // context fails here even if initialize succeeded.
        Context context = adConfiguration.getContext();
        if (!(context instanceof Activity)) {
            Log.e(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> no context");
            this.mAdLoadCallback.onFailure("BravoTra "+ADAPTER_NAME +" Adapter >> no context");
            return;
        }


        // init runs again with this load's Activity, so the rewarded path does not depend on
        // initialize having run first.
        BravotraSDK.init(context);
        // The SDK events map as follows. Loaded goes to onSuccess and load-failed to onFailure.
        // Shown goes to opened, video start and impression. Clicked goes to reportAdClicked,
        // finished to video complete plus reward, and closed to onAdClosed.
        mBravotraRewardedAd = BravotraSDK.createInterstitial(context, invh, new BravotraSDK.MFXInterstitialListener() {
            @Override
            public void onInterstitialLoaded(BravotraSDK.MFXInterstitial interstitial) {
                Log.e(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> on rewarded video loaded");
                // onSuccess returns the callback used for every later event of this ad. Storing it
                // is what lets the shown, clicked, closed and finished handlers report anything.
                mMediationRewardedAdCallback = BravoTraAdapter.this.mAdLoadCallback.onSuccess(BravoTraAdapter.this);
            }

            @Override
            public void onInterstitialLoadFailed(BravotraSDK.MFXInterstitial interstitial, String error) {
                String adError = "BravoTra "+ADAPTER_NAME+" Adapter >> on rewarded video load failed: " + error;
                Log.e(TAG, adError);
                BravoTraAdapter.this.mAdLoadCallback.onFailure(adError);
            }

            @Override
            public void onInterstitialShown(BravotraSDK.MFXInterstitial interstitial) {
                Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> on rewarded video shown");
                if (mMediationRewardedAdCallback != null) {
                    mMediationRewardedAdCallback.onAdOpened();
                    mMediationRewardedAdCallback.onVideoStart();
                    mMediationRewardedAdCallback.reportAdImpression();
                }
            }

            @Override
            public void onInterstitialClosed(BravotraSDK.MFXInterstitial interstitial) {
                if (mMediationRewardedAdCallback != null) {
                    Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> on rewarded video closed");
                    mMediationRewardedAdCallback.onAdClosed();
                }
            }

            @Override
            public void onInterstitialClicked(BravotraSDK.MFXInterstitial interstitial, String url) {
                if (mMediationRewardedAdCallback != null) {
                    Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> on rewarded video clicked");
                    mMediationRewardedAdCallback.reportAdClicked();
                }
            }

            @Override
            public void onInterstitialFinished(BravotraSDK.MFXInterstitial interstitial) {
                if (mMediationRewardedAdCallback != null) {
                    Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> on rewarded video finished");
                    mMediationRewardedAdCallback.onVideoComplete();
                    // Each finished rewarded view grants exactly one BravoTraRewardItem, with an
                    // empty type and an amount of 1.
                    mMediationRewardedAdCallback.onUserEarnedReward(new BravoTraRewardItem());
                }
            }
        });



        // The child-directed flag and demographic values are applied only when mediation extras
        // exist. With null extras, none of these setters is called for this load.
        Bundle mediationExtras = adConfiguration.getMediationExtras();

        if (mediationExtras != null) {

            // The platform returns 1 for child-directed, 0 for not child-directed and -1 for
            // unspecified. Only 0 and 1 match a case, so an unspecified value leaves setCOPPA
            // uncalled.
            int coppa = adConfiguration.taggedForChildDirectedTreatment();
            switch(coppa){
                case 0:
                    BravotraSDK.setCOPPA(false);
                    break;
                case 1:
                    BravotraSDK.setCOPPA(true);
                    break;
            }

            if (mediationExtras.containsKey("r_floor")) {
                // This reads a float value; the string-parsing block further down applies a
                // "r_floor" given as a string.
                BravotraSDK.setInterstitialFloorPrice(mBravotraRewardedAd, mediationExtras.getFloat("r_floor"));
            }

            if (mediationExtras.containsKey("demo_age")) {
                BravotraSDK.setDemoAge( mediationExtras.getString("demo_age"));
            }

            if (mediationExtras.containsKey("demo_gender")) {
                BravotraSDK.setDemoGender( mediationExtras.getString("demo_gender"));
            }

            if (mediationExtras.containsKey("demo_keywords")) {
                BravotraSDK.setDemoKeywords( mediationExtras.getString("demo_keywords"));
            }

        }

        // location
        if (adConfiguration != null) {
            // With no location on the configuration, latitude and longitude are explicitly set to
            // 0.0 rather than skipped.
            if (adConfiguration.getLocation() != null) {
                Location l = adConfiguration.getLocation();
                BravotraSDK.setLatitude(l.getLatitude());
                BravotraSDK.setLongitude(l.getLongitude());
            } else {
                BravotraSDK.setLatitude(0.0);
                BravotraSDK.setLongitude(0.0);
            }
        }

        // This runs after the float read above. Example: a string "r_floor" of "1.5" first gets
        // 0.0 from getFloat, because Bundle returns its default for a value of the wrong type.
        // Float.valueOf then sets 1.5 here. A float "r_floor" gives null from getString and is
        // skipped. A blank or non-numeric string keeps the floor from the float read.
        if (mediationExtras != null) {
            if (mediationExtras.containsKey("r_floor")) {
                String value = mediationExtras.getString("r_floor");
                if (value != null && value.length() > 0) {
                    try {
                        float floorprice = Float.valueOf(value);
                        BravotraSDK.setInterstitialFloorPrice(mBravotraRewardedAd, floorprice);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }


        BravotraSDK.setInterstitialAdapterName(mBravotraRewardedAd, ADAPTER_NAME);

        // The storage flag and rewardedInitialized are set just before loading, after every
        // failure return above, so they are only set when a load is actually started.
        MFXStorage.sharedInstance(context).setPrefString("v_rewarded", "1");
        rewardedInitialized = true;
        BravotraSDK.loadInterstitial(mBravotraRewardedAd);
    }

    @Override
    public void onDestroy() {
        // The container's child views are removed before it is dropped. Each SDK object is then
        // released, and the rewarded one goes through releaseInterstitial because it is an
        // MFXInterstitial.
        if (bannerFrame != null) {
            bannerFrame.removeAllViews();
            bannerFrame = null;
        }

        if (mBravotraBannerAd != null) {
            BravotraSDK.releaseBanner(mBravotraBannerAd);
            mBravotraBannerAd = null;
        }
        if (mBravotraInterstitialAd != null) {
            BravotraSDK.releaseInterstitial(mBravotraInterstitialAd);
            mBravotraInterstitialAd = null;
        }
        if (mBravotraNativeAd != null) {
            BravotraSDK.releaseNative(mBravotraNativeAd);
            mBravotraNativeAd = null;
        }
        if (mBravotraRewardedAd != null) {
            BravotraSDK.releaseInterstitial(mBravotraRewardedAd);
            mBravotraRewardedAd = null;
        }

        // After this, onPause and onResume pass a null context to the SDK until a new banner or
        // native request sets it again.
        mAppCtx = null;
    }

    @Override
    public void onPause() {
        // Passes the context stored by the latest banner or native request. Interstitial and
        // rewarded requests never set it.
        BravotraSDK.onPause(mAppCtx);
    }

    @Override
    public void onResume() {
        BravotraSDK.onResume(mAppCtx);
    }

    @Override
    public void requestBannerAd(Context context, MediationBannerListener mediationBannerListener, Bundle serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest, Bundle mediationExtras) {
        // The listener is stored before any check, so every failure path below can report to it,
        // including the OS check that calls it directly.
        mAdMobBannerListener = mediationBannerListener;

        // No fill is reported below KitKat, before any other state is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mAdMobBannerListener.onAdFailedToLoad(this, AdRequest.ERROR_CODE_NO_FILL);
            return;
        }

        // Resetting bannerFrame keeps getBannerView from returning the container of an earlier
        // banner while this one is loading.
        this.mAppCtx = context;
        bannerFrame = null;

        try {
            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> requestBannerAd ");


            // A null size is rejected before the SDK is initialized or any other setting is
            // touched.
            if (adSize == null) {
                tryReportBannerError(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }

            BravotraSDK.init(context);

            // parseAdSize is consulted only when neither dimension is positive, and a null result
            // falls back to 320x50. If either dimension is positive, the size is used as given, so
            // a 320 by 0 size goes to createBanner unchanged.
            if (adSize.getWidth() <= 0 && adSize.getHeight() <= 0) {
                Point p = AdMobUtils.parseAdSize(adSize);
                if (p == null) {
                    width = 320;
                    height = 50;
                } else {
                    width = p.x;
                    height = p.y;
                }
            } else {
                width = adSize.getWidth();
                height = adSize.getHeight();
            }
            // Example: a server bundle whose "pubid" is "" gives an empty invh. That is reported
            // as an invalid request before any extras are read or any banner object is created.
            invh = getInventoryHash(serverParameter);
            if (invh == null || invh.isEmpty()) {
                tryReportBannerError(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }

            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> init mBravotraBannerAd h:"+invh+" w:"+width+" h:"+height);


            // The child-directed flag is read from mediationAdRequest, but only when extras are
            // non-null. If the request is null while the extras are not, the call throws and the
            // catch below reports an invalid request.
            if (mediationExtras != null) {

                int coppa = mediationAdRequest.taggedForChildDirectedTreatment();
                switch(coppa){
                    case 0:
                        BravotraSDK.setCOPPA(false);
                        break;
                    case 1:
                        BravotraSDK.setCOPPA(true);
                        break;
                }

                if (mediationExtras.containsKey("demo_age")) {
                    BravotraSDK.setDemoAge( mediationExtras.getString("demo_age"));
                }

                if (mediationExtras.containsKey("demo_gender")) {
                    BravotraSDK.setDemoGender( mediationExtras.getString("demo_gender"));
                }
            }

            // location
            if (mediationAdRequest != null) {
                if (mediationAdRequest.getLocation() != null) {
                    Location l = mediationAdRequest.getLocation();
                    BravotraSDK.setLatitude(l.getLatitude());
                    BravotraSDK.setLongitude(l.getLongitude());
                } else {
                    BravotraSDK.setLatitude(0.0);
                    BravotraSDK.setLongitude(0.0);
                }

                // The request's keywords are a Set, passed in its toString form. For example, a
                // set of news and sports becomes a string like "[news, sports]".
                if (mediationAdRequest.getKeywords() != null) {
                    BravotraSDK.setDemoKeywords(mediationAdRequest.getKeywords().toString());
                }
            }



            // The listener reads mBravotraBannerAd, mAppCtx and mAdMobBannerListener from the
            // fields when an event fires, not from values captured here.
            mBravotraBannerAd = BravotraSDK.createBanner(context, width, height, invh, new BravotraSDK.MFXBannerListener() {
                @Override
                public void onBannerLoaded(BravotraSDK.MFXBanner banner) {
                    // onAdLoaded is reported only after addBannerViewTo has placed the SDK view
                    // into this new container, so a getBannerView call after the load gets the
                    // filled frame.
                    bannerFrame = new FrameLayout(mAppCtx);
                    FrameLayout.LayoutParams params =
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                    bannerFrame.setLayoutParams(params);


                    BravotraSDK.addBannerViewTo(mBravotraBannerAd, bannerFrame);

                    if (mAdMobBannerListener != null) {
                        mAdMobBannerListener.onAdLoaded(BravoTraAdapter.this);
                    }
                }

                @Override
                public void onBannerLoadFailed(BravotraSDK.MFXBanner banner, String error) {
                    Log.e(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> Banner error "+error);
                    // The SDK's error text is only logged. The mediation layer receives the
                    // generic internal-error code.
                    tryReportBannerError(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                }

                @Override
                public void onBannerShown(BravotraSDK.MFXBanner mfxBanner) {
                }

                @Override
                public void onBannerClicked(BravotraSDK.MFXBanner banner, String url) {
                    // A click is reported both as a click and as leaving the application, in that
                    // order.
                    Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> Banner clicked");
                    if (mAdMobBannerListener != null) {
                        mAdMobBannerListener.onAdClicked(BravoTraAdapter.this);
                        mAdMobBannerListener.onAdLeftApplication(BravoTraAdapter.this);
                    }
                }

                @Override
                public void onBannerFinished(BravotraSDK.MFXBanner banner) {
                    Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> Banner finished");
                }

                @Override
                public void onBannerClosed(BravotraSDK.MFXBanner banner) {
                    Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> Banner closed");
                    if (mAdMobBannerListener != null) {
                        mAdMobBannerListener.onAdClosed(BravoTraAdapter.this);
                    }
                }
            });

            // The floor is set after createBanner because the setter needs the banner object. Only
            // a string "r_floor" is applied here; a float value gives null from getString and is
            // skipped.
            if (mediationExtras != null) {
                if (mediationExtras.containsKey("r_floor")) {
                    String value = mediationExtras.getString("r_floor");
                    if (value != null && value.length() > 0) {
                        try {
                            float floorprice = Float.valueOf(value);
                            BravotraSDK.setBannerFloorPrice(mBravotraBannerAd, floorprice);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }


            BravotraSDK.setBannerAdapterName(mBravotraBannerAd, ADAPTER_NAME);
            BravotraSDK.setBannerRefresh(mBravotraBannerAd, 0);
            BravotraSDK.loadBanner(mBravotraBannerAd);
        } catch (Exception e) {
            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> error in request: "+e.getMessage());
            tryReportBannerError(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    @Override
    public void requestInterstitialAd(Context context, MediationInterstitialListener mediationInterstitialListener, Bundle serverParameter,
                                      MediationAdRequest mediationAdRequest, Bundle mediationExtras) {
        mAdMobInterstitialListener = mediationInterstitialListener;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mAdMobInterstitialListener.onAdFailedToLoad(this, AdRequest.ERROR_CODE_NO_FILL);
            return;
        }

        try {
            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> requestInterstitialAd");
            // Unlike the banner path, the "pubid" value is checked before BravotraSDK.init. An
            // empty value therefore fails without initializing the SDK.
            invh = getInventoryHash(serverParameter);
            if (invh == null || invh.isEmpty()) {
                tryReportInterstitialError(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }

            BravotraSDK.init(context);

            if (mediationExtras != null) {
                // As in the banner path, the child-directed flag is read only when extras are
                // present, and a null request then throws into the catch.
                int coppa = mediationAdRequest.taggedForChildDirectedTreatment();
                switch(coppa){
                    case 0:
                        BravotraSDK.setCOPPA(false);
                        break;
                    case 1:
                        BravotraSDK.setCOPPA(true);
                        break;
                }

                if (mediationExtras.containsKey("demo_age")) {
                    BravotraSDK.setDemoAge( mediationExtras.getString("demo_age"));
                }

                if (mediationExtras.containsKey("demo_gender")) {
                    BravotraSDK.setDemoGender( mediationExtras.getString("demo_gender"));
                }
            }

            // location
            if (mediationAdRequest != null) {
                if (mediationAdRequest.getLocation() != null) {
                    Location l = mediationAdRequest.getLocation();
                    BravotraSDK.setLatitude(l.getLatitude());
                    BravotraSDK.setLongitude(l.getLongitude());
                } else {
                    BravotraSDK.setLatitude(0.0);
                    BravotraSDK.setLongitude(0.0);
                }

                if (mediationAdRequest.getKeywords() != null) {
                    BravotraSDK.setDemoKeywords(mediationAdRequest.getKeywords().toString());
                }
            }



            // The SDK events map as follows. Loaded goes to onAdLoaded and shown to onAdOpened.
            // Closed goes to onAdClosed, and clicked to onAdClicked plus onAdLeftApplication.
            // Finished is only logged.
            mBravotraInterstitialAd = BravotraSDK.createInterstitial(context, invh, new BravotraSDK.MFXInterstitialListener() {
                @Override
                public void onInterstitialLoaded(BravotraSDK.MFXInterstitial interstitial) {
                    Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> on mBravotraInterstitialAd loaded");
                    if (mAdMobInterstitialListener != null) {
                        mAdMobInterstitialListener.onAdLoaded(BravoTraAdapter.this);
                    }
                }

                @Override
                public void onInterstitialLoadFailed(BravotraSDK.MFXInterstitial interstitial, String error) {
                    Log.e(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> on mBravotraInterstitialAd failed: "+error);
                    // SDK load failures are reported as internal errors, while setup problems in
                    // this method are invalid requests.
                    tryReportInterstitialError(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                }

                @Override
                public void onInterstitialShown(BravotraSDK.MFXInterstitial interstitial) {
                    Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> on mBravotraInterstitialAd shown");
                    if (mAdMobInterstitialListener != null) {
                        mAdMobInterstitialListener.onAdOpened(BravoTraAdapter.this);
                    }
                }

                @Override
                public void onInterstitialClosed(BravotraSDK.MFXInterstitial interstitial) {
                    Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> on mBravotraInterstitialAd closed");
                    if (mAdMobInterstitialListener != null) {
                        mAdMobInterstitialListener.onAdClosed(BravoTraAdapter.this);
                    }
                }

                @Override
                public void onInterstitialClicked(BravotraSDK.MFXInterstitial interstitial, String url) {
                    Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> on mBravotraInterstitialAd clicked");
                    if (mAdMobInterstitialListener != null) {
                        mAdMobInterstitialListener.onAdClicked(BravoTraAdapter.this);
                        mAdMobInterstitialListener.onAdLeftApplication(BravoTraAdapter.this);
                    }
                }

                @Override
                public void onInterstitialFinished(BravotraSDK.MFXInterstitial interstitial) {
                    Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> on mBravotraInterstitialAd finished");
                }
            });

            // Only a non-empty string "r_floor" that parses as a float sets the floor. Any other
            // value leaves the interstitial with no floor set by this request.
            if (mediationExtras != null) {
                if (mediationExtras.containsKey("r_floor")) {
                    String value = mediationExtras.getString("r_floor");
                    if (value != null && value.length() > 0) {
                        try {
                            float floorprice = Float.valueOf(value);
                            BravotraSDK.setInterstitialFloorPrice(mBravotraInterstitialAd, floorprice);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }


            BravotraSDK.setInterstitialAdapterName(mBravotraInterstitialAd, ADAPTER_NAME);
            // The load starts only after the floor price and adapter name have been set on the new
            // object.
            BravotraSDK.loadInterstitial(mBravotraInterstitialAd);
        } catch (Exception e) {
            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> error in request");
            tryReportInterstitialError(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    @Override
    public void requestNativeAd(Context context, CustomEventNativeListener customEventNativeListener, String serverParameter,
                                NativeMediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // The native listener reports failures without an adapter argument, matching the
        // CustomEventNativeListener signature.
        mAdMobNativeListener = customEventNativeListener;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mAdMobNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            return;
        }

        // mAppCtx is needed here because the image drawables built in onNativeImagesReady take
        // their resources from it.
        this.mAppCtx = context;
        bannerFrame = null;

        try {
            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> requestNativeAd(" + serverParameter +")");

            // The server parameter string itself becomes invh, with no bundle lookup.
            invh = serverParameter;
            if (invh == null || invh.isEmpty()) {
                tryReportNativeError(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }

            BravotraSDK.init(context);

            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> init mBravotraNativeAd");



            // mediationAdRequest is dereferenced here before the null check below, so a null
            // request ends in the catch block and an invalid request.
            int coppa = mediationAdRequest.taggedForChildDirectedTreatment();
            switch(coppa){
                case 0:
                    BravotraSDK.setCOPPA(false);
                    break;
                case 1:
                    BravotraSDK.setCOPPA(true);
                    break;
            }

            // location
            if (mediationAdRequest != null) {
                if (mediationAdRequest.getLocation() != null) {
                    Location l = mediationAdRequest.getLocation();
                    BravotraSDK.setLatitude(l.getLatitude());
                    BravotraSDK.setLongitude(l.getLongitude());
                } else {
                    BravotraSDK.setLatitude(0.0);
                    BravotraSDK.setLongitude(0.0);
                }

                if (mediationAdRequest.getKeywords() != null) {
                    BravotraSDK.setDemoKeywords(mediationAdRequest.getKeywords().toString());
                }
            }



            // Loading takes two steps. onNativeLoaded asks the SDK to fetch images, and onAdLoaded
            // is only called from onNativeImagesReady once the mapper is built. A load failure
            // reports an internal error, and a click goes straight to onAdClicked.
            mBravotraNativeAd = BravotraSDK.createNative(context,
                    invh,
                    new BravotraSDK.MFXNativeListener() {
                        @Override
                        public void onNativeLoaded(BravotraSDK.MFXNative mfxNative) {
                            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> native loaded");
                            BravotraSDK.loadNativeImages(mfxNative);
                        }

                        @Override
                        public void onNativeLoadFailed(BravotraSDK.MFXNative mfxNative, String error) {
                            Log.e(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> Native error "+error);
                            tryReportNativeError(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        }

                        @Override
                        public void onNativeClicked(BravotraSDK.MFXNative mfxNative) {
                            Log.e(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> Native clicked");
                            mAdMobNativeListener.onAdClicked();
                        }

                        @Override
                        public void onNativeImagesReady(BravotraSDK.MFXNative mfxNative) {
                            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> native images ready");

                            if (mAdMobNativeListener != null) {
                                UnifiedNativeAdMapper mapper = new UnifiedNativeAdMapper();

                                // The three maps are read once from the mBravotraNativeAd field
                                // and captured by the image objects below. Those objects consult
                                // the maps again each time the mediation layer asks for a drawable
                                // or URI.
                                final Map<String, String> texts = BravotraSDK.getNativeTexts(mBravotraNativeAd);
                                final Map<String, String> urls = BravotraSDK.getNativeImageUrls(mBravotraNativeAd);
                                final Map<String, Bitmap> bmps = BravotraSDK.getNativeImageBitmaps(mBravotraNativeAd);

                                // Map.get returns null for a missing key, so an absent "title",
                                // "desc", "sponsored" or "ctatext" passes null to the matching
                                // setter.
                                mapper.setHeadline(texts.get("title"));
                                mapper.setBody(texts.get("desc"));
                                // A missing or non-numeric "rating" leaves the ad without stars.
                                try {
                                    mapper.setStarRating(Double.valueOf(texts.get("rating")));
                                } catch (NullPointerException | NumberFormatException e) {
                                }
                                mapper.setAdvertiser(texts.get("sponsored"));
                                mapper.setCallToAction(texts.get("ctatext"));

                                // The icon is set only when the URL map is non-empty and has an
                                // "icon" key. Each getDrawable call wraps bmps.get("icon") in a
                                // new BitmapDrawable.
                                if (urls.size() > 0) {

                                    if (urls.containsKey("icon")) {
                                        mapper.setIcon(new NativeAd.Image () {
                                            @Override
                                            public Drawable getDrawable() {
                                                return new BitmapDrawable(mAppCtx.getResources(), bmps.get("icon"));
                                            }
                                            @Override
                                            public Uri getUri() {
                                                return Uri.parse(urls.get("icon"));
                                            }
                                            @Override
                                            public double getScale() {
                                                return 0;
                                            }
                                        });
                                    }
                                }

                                // The main image is wrapped in a one-element list. Without a
                                // "main" URL, setImages is never called and the ad has no images.
                                if (urls.containsKey("main")) {
                                    ArrayList<NativeAd.Image> images = new ArrayList<NativeAd.Image>();
                                    images.add(new NativeAd.Image () {
                                        @Override
                                        public Drawable getDrawable() {
                                            return new BitmapDrawable(mAppCtx.getResources(), bmps.get("main"));
                                        }
                                        @Override
                                        public Uri getUri() {
                                            return Uri.parse(urls.get("main"));
                                        }
                                        @Override
                                        public double getScale() {
                                            return 0;
                                        }
                                    });
                                    mapper.setImages(images);
                                }
                                mAdMobNativeListener.onAdLoaded (mapper);
                            }
                        }
                    }
            );

                // These extras are applied after the native object is created and before
                // loadNative starts. Each key is applied only if present.
                if (customEventExtras != null) {
                    if (customEventExtras.containsKey("r_floor")) {
                        BravotraSDK.setInterstitialFloorPrice(mBravotraInterstitialAd, customEventExtras.getFloat("r_floor"));
                    }

                    if (customEventExtras.containsKey("demo_age")) {
                        BravotraSDK.setDemoAge(customEventExtras.getString("demo_age"));
                    }

                    if (customEventExtras.containsKey("demo_gender")) {
                        BravotraSDK.setDemoGender( customEventExtras.getString("demo_gender"));
                    }

                    if (customEventExtras.containsKey("demo_keywords")) {
                        BravotraSDK.setDemoKeywords( customEventExtras.getString("demo_keywords"));
                    }
                }

            BravotraSDK.setNativeAdapterName(mBravotraNativeAd, ADAPTER_NAME);
            BravotraSDK.loadNative(mBravotraNativeAd);
        } catch (Exception e) {
            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> error in request");
            tryReportNativeError(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    /**
     * Shows the rewarded object created by the latest rewarded load. If none exists, the call does
     * nothing and no callback fires.
     */
    @Override
    public void showAd(Context context) {
        if (mBravotraRewardedAd != null) {
            BravotraSDK.showInterstitial(mBravotraRewardedAd);
        }
    }

    @Override
    public void showInterstitial() {
        // Opening, closing and clicks are then reported through the listener created in
        // requestInterstitialAd.
        if (mBravotraInterstitialAd != null) {
            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> showInterstitial");
            BravotraSDK.showInterstitial(mBravotraInterstitialAd);
        } else {
            // Calling showInterstitial with no interstitial created reports a load failure as an
            // internal error.
            tryReportInterstitialError(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            Log.i(TAG, "BravoTra "+ADAPTER_NAME+" Adapter >> bravoTra showInterstitial Interstitial null");
        }
    }


    /**
     * Set by loadRewardedAd and read by its SDK listener for onSuccess and onFailure. It is an
     * ordinary instance field even though it is declared after the methods.
     */
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mAdLoadCallback;


    /**
     * Being an inner class, each reward item holds a reference to the adapter that created it.
     */
    public class BravoTraRewardItem implements RewardItem {

        @Override
        public String getType() {
            return "";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    }
}
