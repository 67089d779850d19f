/*
 * Adapts Google Mobile Ads to the AdMediatorBridgeHelper base class. Each override creates or
 * drives an AdMob object and reports its outcome through the base class's On... callbacks rather
 * than through return values. Initialize starts MobileAds; once an adapter reports READY and the
 * GDPR status has left Initializing, FinishSDKInitialization passes consent to partner networks,
 * starts those configured by manifest meta-data, and signals OnSDKInitializedNative. The object
 * each Load method returns (an AdView, an InterstitialAd or a RewardedVideoAdInstance wrapper) is
 * the adInstance later passed back to the matching Is, Show, Reload and Unload methods, which cast
 * it to that type.
 */
package com.torverel.ivorysdk.admob;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.torverel.ivorysdk.core.AdMediatorBridgeHelper;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.monet.bidder.AppMonet;
import com.monet.bidder.AppMonetConfiguration;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.privacy.PersonalInfoManager;
import com.my.target.common.MyTargetPrivacy;
import com.smaato.sdk.core.Config;
import com.smaato.sdk.core.SmaatoSdk;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdMobAdMediatorBridgeHelper extends AdMediatorBridgeHelper {
    private static final String LOG_TAG = "ivorysdk_admob";

    /**
     * Pairs a RewardedAd with the ad unit id it was built for, because ReloadRewardedVideo builds
     * a fresh RewardedAd and needs that id. This wrapper, not the RewardedAd, is what the base
     * class receives and hands back.
     */
    private static final class RewardedVideoAdInstance {
        RewardedVideoAdInstance(String adUnitId, RewardedAd rewardedAd) {
            this.adUnitId = adUnitId;
            this.rewardedAd = rewardedAd;
        }

        String adUnitId;
        RewardedAd rewardedAd;
    }

    /**
     * Returns true as soon as MobileAds.initialize is called. Success or failure reaches the base
     * class later, from the completion listener, as FinishSDKInitialization or
     * OnSDKInitializeFailedNative.
     */
    @Override
    protected boolean Initialize(final Activity activity, String sdkAppId) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                final Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                boolean hasOneReady = false;
                // One READY adapter is enough. With an empty status map, or with none READY,
                // hasOneReady stays false and initialization is reported as failed.
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    if (status.getInitializationState() == AdapterStatus.State.READY) {
                        hasOneReady = true;
                    }
                }
                if (hasOneReady) {
                    // While the GDPR status is still Initializing, finishing waits for the
                    // status-initialized event, so the consent flags read in
                    // FinishSDKInitialization come from the settled status. Any other status
                    // finishes at once.
                    if (PlatformHelper.Instance.GetSubjectToGDPRStatus() == PlatformHelper.SubjectToGDPRStatus.Initializing) {
                        Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized, new Ivory_Java.OneTimeListener() {
                            @Override
                            public void invoke(String event, String data) {
                                FinishSDKInitialization();
                            }
                        });
                    }
                    else
                    {
                        FinishSDKInitialization();
                    }
                } else {
                    AdMobAdMediatorBridgeHelper.this.OnSDKInitializeFailedNative("AdMob failed to initialize. This should never happen.");
                }
            }
        });
        return true;
    }

    @Override
    protected void UnloadBanner(View adInstance)
    {
        ((AdView)adInstance).destroy();
    }

    /**
     * sdkAppId is used as the ad unit id. Width and height are truncated to int, so 320.9 by 50.5
     * requests a 320 by 50 size. The AdView is returned immediately, before loading finishes, and
     * load results arrive through the listener.
     */
    @Override
    protected View LoadBanner(Activity activity, String sdkAppId, float width, float height, String placementTag, JSONObject extras) {
        final AdView adView = new AdView(activity);
        adView.setAdSize(new AdSize((int) width, (int) height));
        adView.setAdUnitId(sdkAppId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdMobAdMediatorBridgeHelper.this.OnBannerLoaded(adView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Maps the four known AdRequest error codes to readable text and any other code to
                // the generic message. It then reports the failure with the same adView that
                // LoadBanner returned.
                String reason;
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        reason = "Something happened internally; for instance, an invalid response was received from the ad server.";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        reason = "The ad request was invalid; for instance, the ad unit ID was incorrect.";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        reason = "The ad request was unsuccessful due to network connectivity.";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        reason = "The ad request was successful, but no ad was returned due to lack of ad inventory.";
                        break;
                    default:
                        reason = "There was an unknown error.";
                }
                AdMobAdMediatorBridgeHelper.this.OnBannerLoadFailed(adView, reason);
            }

            @Override
            public void onAdOpened() {
                AdMobAdMediatorBridgeHelper.this.OnBannerModalShown(adView);
            }

            @Override
            public void onAdClosed() {
                AdMobAdMediatorBridgeHelper.this.OnBannerModalHidden(adView);
            }

            // Leaving the application is not forwarded to the base class.
            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClicked() {
                AdMobAdMediatorBridgeHelper.this.OnBannerModalClicked(adView);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * Reuses the existing AdView, whose listener from LoadBanner stays attached, so the new
     * request's result is reported through OnBannerLoaded or OnBannerLoadFailed. The true return
     * only means the request was issued.
     */
    @Override
    protected boolean ReloadBanner(View adInstance) {
        AdView adView = (AdView) adInstance;
        adView.loadAd(new AdRequest.Builder().build());
        return true;
    }

    @Override
    public Object LoadInterstitial(Activity activity, String sdkAppId, String placementTag, JSONObject extras) {
        // Like LoadBanner, returns the InterstitialAd before it has loaded and reports the outcome
        // through the listener.
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(sdkAppId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdMobAdMediatorBridgeHelper.this.OnInterstitialLoaded(interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String reason;
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        reason = "Something happened internally; for instance, an invalid response was received from the ad server.";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        reason = "The ad request was invalid; for instance, the ad unit ID was incorrect.";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        reason = "The ad request was unsuccessful due to network connectivity.";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        reason = "The ad request was successful, but no ad was returned due to lack of ad inventory.";
                        break;
                    default:
                        reason = "There was an unknown error.";
                }

                AdMobAdMediatorBridgeHelper.this.OnInterstitialLoadFailed(interstitialAd, reason);
            }

            // AdMob gives a single opened event, so the will-show and shown callbacks are raised
            // back to back from it. onAdClosed does the same for the hide pair.
            @Override
            public void onAdOpened() {
                AdMobAdMediatorBridgeHelper.this.OnInterstitialWillShow(interstitialAd);
                AdMobAdMediatorBridgeHelper.this.OnInterstitialShown(interstitialAd);
            }

            @Override
            public void onAdClosed() {
                AdMobAdMediatorBridgeHelper.this.OnInterstitialWillHide(interstitialAd);
                AdMobAdMediatorBridgeHelper.this.OnInterstitialHidden(interstitialAd);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClicked() {
                AdMobAdMediatorBridgeHelper.this.OnInterstitialClicked(interstitialAd);
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    @Override
    public boolean IsInterstitialLoaded(Object adInstance) {
        InterstitialAd interstitialAd = (InterstitialAd) adInstance;
        return interstitialAd.isLoaded();
    }

    /**
     * Returns false without showing when the ad has not finished loading. A true return only means
     * show() was called; the actual opening is reported through onAdOpened.
     */
    @Override
    public boolean ShowInterstitial(Object adInstance) {
        InterstitialAd interstitialAd = (InterstitialAd) adInstance;
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }

        return false;
    }

    /**
     * Reloads into the same InterstitialAd, so the listener set in LoadInterstitial reports the
     * result.
     */
    @Override
    public boolean ReloadInterstitial(Object adInstance) {
        InterstitialAd interstitialAd = (InterstitialAd) adInstance;
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return true;
    }

    /**
     * Clearing the listener stops any later AdMob events for this ad from reaching the base class.
     */
    @Override
    public void UnloadInterstitial(Object adInstance) {
        InterstitialAd interstitialAd = (InterstitialAd) adInstance;
        interstitialAd.setAdListener(null);
    }


    /**
     * The RewardedAd is built with the platform helper's current activity. The wrapper is returned
     * at once while loading continues.
     */
    @Override
    public Object LoadRewardedVideo(String sdkAppId) {
        final RewardedAd ad = new RewardedAd(PlatformHelper.Instance.GetActivity(), sdkAppId);
        final RewardedVideoAdInstance wrapper = new RewardedVideoAdInstance(sdkAppId, ad);
        ad.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                AdMobAdMediatorBridgeHelper.this.OnRewardedVideoLoadedNative(wrapper);
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                String reason;
                switch (errorCode) {
                    // Any other code gets the generic text.
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        reason = "The ad request was invalid.";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        reason = "No ad was returned due to lack of ad inventory.";
                        break;
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        reason = "Something happened internally.";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        reason = "The ad request was unsuccessful due to network connectivity.";
                        break;
                    default:
                        reason = "There was an unknown error.";
                }

                // Failure is reported with the wrapper this method returned, so the base class can
                // match it to the pending load.
                AdMobAdMediatorBridgeHelper.this.OnRewardedVideoLoadFailedNative(wrapper, reason);
            }
        });

        return wrapper;
    }

    @Override
    public boolean IsRewardedVideoLoaded(Object adInstance) {
        RewardedVideoAdInstance wrapper = (RewardedVideoAdInstance) adInstance;
        return wrapper.rewardedAd.isLoaded();
    }
    /**
     * Builds a new RewardedAd and a new wrapper for the same ad unit id instead of reloading the
     * old one. Both load callbacks report the new wrapper, not adInstance, and the method returns
     * true rather than the wrapper, so the new instance reaches the base class only through those
     * callbacks.
     */
    @Override
    public boolean ReloadRewardedVideo(Object adInstance) {
        final RewardedVideoAdInstance instance = (RewardedVideoAdInstance) adInstance;
        final RewardedAd ad = new RewardedAd(PlatformHelper.Instance.GetActivity(), instance.adUnitId);
        final RewardedVideoAdInstance wrapper = new RewardedVideoAdInstance(instance.adUnitId, ad);

        ad.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                AdMobAdMediatorBridgeHelper.this.OnRewardedVideoLoadedNative(wrapper);
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                String reason;
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        reason = "The ad request was invalid.";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        reason = "No ad was returned due to lack of ad inventory.";
                        break;
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        reason = "Something happened internally.";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        reason = "The ad request was unsuccessful due to network connectivity.";
                        break;
                    default:
                        reason = "There was an unknown error.";
                }

                AdMobAdMediatorBridgeHelper.this.OnRewardedVideoLoadFailedNative(wrapper, reason);
            }
        });

        return true;
    }
    /**
     * Returns false without showing unless the wrapped ad has loaded. The show callback is created
     * for each call and forwards open, close, reward and show-failure events with the same
     * wrapper.
     */
    @Override
    public boolean ShowRewardedVideo(Object adInstance) {
        final RewardedVideoAdInstance wrapper = (RewardedVideoAdInstance) adInstance;
        if (wrapper.rewardedAd.isLoaded())
        {
            RewardedAdCallback adCallback = new RewardedAdCallback()
            {
                @Override
                public void onRewardedAdOpened() {
                    AdMobAdMediatorBridgeHelper.this.OnRewardedVideoWillShowNative(wrapper);
                    AdMobAdMediatorBridgeHelper.this.OnRewardedVideoShownNative(wrapper);
                }

                @Override
                public void onRewardedAdClosed() {
                    AdMobAdMediatorBridgeHelper.this.OnRewardedVideoWillHideNative(wrapper);
                    AdMobAdMediatorBridgeHelper.this.OnRewardedVideoHiddenNative(wrapper);
                }

                // Packs the reward into a JSON string; for example, type "coins" with amount 5
                // gives {"type":"coins","amount":5}. If building it throws JSONException, the
                // stack trace is printed and no reward event is forwarded.
                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    try {
                        JSONObject details = new JSONObject();
                        details.put("type", reward.getType());
                        details.put("amount", reward.getAmount());
                        AdMobAdMediatorBridgeHelper.this.OnRewardedVideoRewardedNative(wrapper, details.toString());
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // The reason text is chosen by the numeric error code passed to
                    // onRewardedAdFailedToShow. Any code outside the four listed cases gets the
                    // generic text.
                    String reason;
                    switch (errorCode) {
                        case 1:
                            reason = "The rewarded ad has already been shown.";
                            break;
                        case 3:
                            reason = "The ad can not be shown when the app is not in foreground.";
                            break;
                        case 0:
                            reason = "Something happened internally.";
                            break;
                        case 2:
                            reason = "The ad has not been successfully loaded.";
                            break;
                        default:
                            reason = "There was an unknown error.";
                    }

                    AdMobAdMediatorBridgeHelper.this.OnRewardedVideoPlayFailedNative(wrapper, reason);
                }
            };
            wrapper.rewardedAd.show(PlatformHelper.Instance.GetActivity(), adCallback);
           return true;
        }

        return false;
    }

    /**
     * Left empty, so unloading a rewarded video does not touch the wrapped RewardedAd.
     */
    @Override
    public void UnloadRewardedVideo(Object adInstance) {
    }

    /**
     * Does nothing when there is no activity or it is finishing. Otherwise it opens the AdMob
     * debug menu for sdkAppId through runOnUiThread, so the menu opens on the UI thread even when
     * the caller is on another thread.
     */
    public void OpenDebugMenu(final String sdkAppId) {
        final Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobileAds.openDebugMenu(activity, sdkAppId);
            }
        });
    }

    /**
     * Uses the same activity guard and UI-thread hop as OpenDebugMenu, but launches the mediation
     * test suite instead.
     */
    public void ShowMediationTestSuite()
    {
        final Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediationTestSuite.launch(activity);
            }
        });
    }

    /**
     * With no live activity, it returns before OnSDKInitializedNative, so the base class then
     * hears neither success nor failure from this path. After the guard, the steps run in order:
     * the lifecycle hook, then each partner network, then the success signal.
     */
    private void FinishSDKInitialization() {
        final Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Forwards every activity resume and pause in the application to IronSource, not only the
        // current activity's. The other lifecycle callbacks are left empty.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                IronSource.onResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                IronSource.onPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // Both flags are read once here and shared by every network below. A consent flag is
        // passed to a network only when the user is subject to GDPR and has consented; in any
        // other case, no consent call is made.
        boolean isSubjectToGDPR = PlatformHelper.Instance.GetSubjectToGDPRStatus() == PlatformHelper.SubjectToGDPRStatus.SubjectToGDPR;
        boolean gdprConsent = PlatformHelper.Instance.HasGDPRConsent();

        //applovin
        AppLovinSdk.initializeSdk(activity);
        // AppLovin is started unconditionally; only its consent setting depends on the flags.
        if (isSubjectToGDPR && gdprConsent)
        {
            AppLovinPrivacySettings.setHasUserConsent(true,activity);
        }

        //appmonet
        String applicationId = null;
        // The AppMonet application id comes from the manifest meta-data key AppMonetApplicationId.
        // If the key is absent, the id stays null; if the package lookup throws, the error is
        // logged. Either way, AppMonet is not started.
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Object v = ai.metaData.get("AppMonetApplicationId");
            if (v != null)
            {
                applicationId = v.toString();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(LOG_TAG, e.getMessage());
            applicationId = null;
        }

        // An empty string is treated the same as a missing id.
        if (applicationId != null && !applicationId.isEmpty())
        {
            final AppMonetConfiguration config = new AppMonetConfiguration.Builder()
                    .applicationId(applicationId)
                    .build();

            AppMonet.init(PlatformHelper.Instance.GetApplication(), config);
        }

        //fyber
        if (isSubjectToGDPR && gdprConsent)
        {
            InneractiveAdManager.setGdprConsent(true);
        }

        //inmobi
        if (isSubjectToGDPR && gdprConsent)
        {
            // A JSONException while filling the object is only printed, and updateGDPRConsent
            // still runs with whatever fields were put.
            JSONObject consentObject = new JSONObject();
            try {
                consentObject.put("gdpr_consent_available", true);
                consentObject.put("gdpr", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            InMobiConsent.updateGDPRConsent(consentObject);
        }

        //ironsource
        if (isSubjectToGDPR && gdprConsent)
        {
            IronSource.setConsent(true);
        }

        //mopub
        if (!MoPub.isSdkInitialized())
        {
            // Reuses applicationId for the MoPubAdUnitId meta-data value, which SdkConfiguration
            // receives as its ad unit id. The whole block is skipped when MoPub already reports
            // itself initialized.
            applicationId = null;
            try {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Object v = ai.metaData.get("MoPubAdUnitId");
                if (v != null)
                {
                    applicationId = v.toString();
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(LOG_TAG, e.getMessage());
                applicationId = null;
            }

            if (applicationId != null && !applicationId.isEmpty()) {
                final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(applicationId).build();
                // Consent is granted only after initializeSdk is called, and only if MoPub returns
                // a personal information manager.
                MoPub.initializeSdk(activity, sdkConfiguration, null);
                if (isSubjectToGDPR && gdprConsent) {
                    final PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
                    if (personalInformationManager != null) {
                        personalInformationManager.grantConsent();
                    }
                }
            }
        }

        //mytarget
        if (isSubjectToGDPR && gdprConsent)
        {
            MyTargetPrivacy.setUserConsent(true);
        }

        //smaato
        applicationId = null;
        // Smaato follows the AppMonet pattern with the SmaatoPublisherId key, starting with a
        // default config only when a non-empty id is found.
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Object v = ai.metaData.get("SmaatoPublisherId");
            if (v != null)
            {
                applicationId = v.toString();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(LOG_TAG, e.getMessage());
            applicationId = null;
        }

        if (applicationId != null && !applicationId.isEmpty()) {
            final Config.ConfigBuilder builder = Config.builder();
            SmaatoSdk.init(activity.getApplication(), builder.build(), applicationId);
        }

        //unity ads
        if (isSubjectToGDPR && gdprConsent)
        {
            // The gdpr.consent key is stored through Unity Ads MetaData and only takes effect
            // after commit().
            MetaData metaData = new MetaData(activity);
            metaData.set("gdpr.consent", true);
            metaData.commit();
        }

        //vungle
        if (isSubjectToGDPR && gdprConsent)
        {
            VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
        }


        // Reached only after the activity guard passed, and reported regardless of which optional
        // networks were actually started.
        this.OnSDKInitializedNative();
    }
}
