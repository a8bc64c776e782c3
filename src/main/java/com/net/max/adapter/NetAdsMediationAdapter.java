/*
 * Bridges the AppLovin MAX mediation framework to the NetAdSDK for interstitial, rewarded and
 * banner ad formats. MAX calls initialize to start the SDK with the app id from the server
 * parameters. It then calls the load methods, which each build a Net ad object for the placement
 * id, keep it in an instance field and attach a listener that turns each Net callback into the
 * matching MAX listener call. The show methods act only on the object the last load stored, so a
 * load must come before its show on the same adapter instance. Net error codes pass through
 * toMaxError, and onDestroy releases whatever ad objects remain.
 */
package com.net.max.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.net.api.NetAdError;
import com.net.api.NetAdSDK;
import com.net.api.NetBannerAdListener;
import com.net.api.NetBannerView;
import com.net.api.NetInterstitialAd;
import com.net.api.NetInterstitialAdListener;
import com.net.api.NetRewardVideoAd;
import com.net.api.NetRewardVideoAdListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetAdsMediationAdapter extends MediationAdapterBase implements MaxInterstitialAdapter, MaxRewardedAdapter
        , MaxAdViewAdapter {

    /**
     * Static, so one guard is shared by every adapter instance in the process; the SDK's
     * initialize runs at most once unless a failed attempt resets the flag.
     */
    private final static AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Keys read from the MAX server parameter bundle; only a missing app id stops initialization,
     * while channel and debug are read from the same bundle.
     */
    private final static String APP_KEY = "app_id";
    private final static String CHANNEL_KEY = "channel";
    private final static String DEBUG_KEY = "debug";

    /**
     * Static so a repeat initialize on a new adapter instance can report the result of the call
     * that ran setup; it is null before the first call.
     */
    private static InitializationStatus status;

    /**
     * Set by the matching load method and read by show and onDestroy; a later load on the same
     * instance replaces the stored reference.
     */
    private NetInterstitialAd interstitialAd;
    private NetRewardVideoAd rewardedAd;
    private NetBannerView bannerView;

    public NetAdsMediationAdapter(AppLovinSdk appLovinSdk) {
        super(appLovinSdk);
    }

    // Maps NetAds error codes onto MAX adapter errors, keeping the original code and message.
    private static MaxAdapterError toMaxError(int errorCode, String errorMessage) {
        MaxAdapterError adapterError = MaxAdapterError.UNSPECIFIED;

        // Only 1005, 1004 and 1002 get a specific class. Any other code, such as the 1003 sent for
        // an empty interstitial slot, becomes UNSPECIFIED, while 1003 and its message still travel
        // as the mediated code and message.
        switch (errorCode) {
            case 1005:
                adapterError = MaxAdapterError.BAD_REQUEST;
                break;
            case 1004:
                adapterError = MaxAdapterError.NOT_INITIALIZED;
                break;
            case 1002:
                adapterError = MaxAdapterError.NO_FILL;
                break;
        }

        return new MaxAdapterError(adapterError.getErrorCode(), adapterError.getErrorMessage(), errorCode, errorMessage);
    }

    @Override
    public String getAdapterVersion() {
        return "3.7.6.4";
    }

    @Override
    public String getSdkVersion() {
        return NetAdSDK.getInstance().getSDKVersion();
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener onCompletionListener) {
        // Only the first call in the process wins this swap; the flag stays true once setup runs,
        // so later calls never repeat it. A call that fails for want of an app id or an activity
        // clears it again.
        if (initialized.compareAndSet(false, true)) {
            status = InitializationStatus.INITIALIZING;

            getWrappingSdk().getConfiguration().getConsentDialogState();
            Bundle serverParameters = parameters.getServerParameters();
            String appId = serverParameters.getString(APP_KEY);
            // TextUtils.isEmpty counts both an absent key (null) and an empty value as missing.
            if (TextUtils.isEmpty(appId)) {
                status = InitializationStatus.INITIALIZED_FAILURE;
                initialized.set(false);
                onCompletionListener.onCompletion(status, "Empty app id.");
                return;
            }
            String channelId = serverParameters.getString(CHANNEL_KEY);
            // Only the exact lowercase string "true" turns debug on; null, "TRUE" or "1" all give
            // false.
            boolean debugMode = "true".equals(serverParameters.getString(DEBUG_KEY));
            log("Initializing NM ads SDK with app id: " + appId);
            if (null == activity) {
                e("Failed to init nm ads sdk due to empty activity.");
                status = InitializationStatus.INITIALIZED_FAILURE;
                initialized.set(false);
                onCompletionListener.onCompletion(status, "Empty activity.");
                return;
            }
            // Passing the application context gives the SDK a context that lives as long as the
            // process rather than one tied to this activity.
            NetAdSDK.getInstance().initialize(activity.getApplicationContext(), appId);
            // Success is recorded as soon as the SDK call returns, without waiting on any SDK
            // callback.
            status = MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS;
        } else {
            this.log("NM ads sdk attempted initialization already - marking initialization as completed");
        }

        // Repeat calls reach here straight from the else branch and report whatever status the
        // call that ran setup stored.
        onCompletionListener.onCompletion(status, null);
    }


    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat adFormat, Activity activity, MaxAdViewAdapterListener listener) {
        final String bidResponse = parameters.getBidResponse();
        final String slot_id = parameters.getThirdPartyAdPlacementId();

        // An empty slot is reported with code 1002, which toMaxError maps to NO_FILL, unlike the
        // interstitial and rewarded paths, which use 1003.
        if (TextUtils.isEmpty(slot_id)) {
            if (listener != null) {
                listener.onAdViewAdLoadFailed(toMaxError(1002, "empty adView slot display ad."));
            }
            return;
        }

        // A bid response only changes the log wording; the banner is requested by placement id
        // alone.
        log("Loading " + (AppLovinSdkUtils.isValidString(bidResponse) ? "bidding " : "") + adFormat.getLabel() + " ad for slot id \"" + slot_id + "\"...");
        NetBannerView nmBannerView = new NetBannerView(activity);
        // Stored before loading so onDestroy can release the view even if the load never finishes.
        bannerView = nmBannerView;
        nmBannerView.setPlacementId(slot_id);
        nmBannerView.setBannerAdListener(new NetBannerAdListener() {
            @Override
            public void onAdLoaded(String s) {
                // The loaded view itself is handed to MAX as the ad to display.
                listener.onAdViewAdLoaded(nmBannerView);
            }

            @Override
            public void adImpression() {
                listener.onAdViewAdDisplayed();
            }

            @Override
            public void adClicked() {
                listener.onAdViewAdClicked();
            }

            @Override
            public void onError(NetAdError netAdError) {
                // Every banner error, whenever it arrives, is reported to MAX as a load failure.
                listener.onAdViewAdLoadFailed(toMaxError(netAdError.getErrorCode(), netAdError.getErrorMsg()));
            }
        });
        nmBannerView.loadAd();
    }


    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener interstitialAdapterListener) {
        final String thirdPartyAdPlacementId = parameters.getThirdPartyAdPlacementId();

        // An empty placement id yields code 1003, which toMaxError turns into UNSPECIFIED while
        // keeping 1003 as the mediated code.
        if (TextUtils.isEmpty(thirdPartyAdPlacementId)) {
            if (interstitialAdapterListener != null) {
                interstitialAdapterListener.onInterstitialAdLoadFailed(toMaxError(1003, "empty interstitial slot."));
            }
            return;
        }

        final String bidResponse = parameters.getBidResponse();
        final boolean isBiddingAd = AppLovinSdkUtils.isValidString(bidResponse);
        log("Loading " + (isBiddingAd ? "bidding " : "") + "interstitial ad with slot id " + thirdPartyAdPlacementId);

        // Each load builds a new ad object bound to this activity; the placement id is also
        // captured by the listener for its log lines.
        interstitialAd = new NetInterstitialAd(activity, thirdPartyAdPlacementId);
        interstitialAd.setNMInterstitialAdListener(getNMInterstitialAdListener(thirdPartyAdPlacementId, interstitialAdapterListener));
        interstitialAd.load();
    }

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener rewardedAdapterListener) {
        final String thirdPartyAdPlacementId = parameters.getThirdPartyAdPlacementId();

        // Same rule as the interstitial path: an empty slot fails at once with code 1003 and no ad
        // object is created.
        if (TextUtils.isEmpty(thirdPartyAdPlacementId)) {
            if (rewardedAdapterListener != null) {
                rewardedAdapterListener.onRewardedAdLoadFailed(toMaxError(1003, "empty reward video slot."));
            }
            return;
        }

        final String bidResponse = parameters.getBidResponse();
        final boolean isBiddingAd = AppLovinSdkUtils.isValidString(bidResponse);
        log("Loading " + (isBiddingAd ? "bidding " : "") + "rewarded ad with slot id " + thirdPartyAdPlacementId);

        // The listener is attached before load so the loaded or failed callback cannot be missed.
        rewardedAd = new NetRewardVideoAd(activity, thirdPartyAdPlacementId);
        rewardedAd.setMNRewardVideoAdListener(getNMRewardVideoAdListener(thirdPartyAdPlacementId, rewardedAdapterListener));
        rewardedAd.load();
    }


    @Override
    public void onDestroy() {
        // Each object is destroyed and then nulled, so a second onDestroy call finds only nulls
        // and does nothing.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
            log("Destroy interstitial ad.");
        }
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
            log("Destroy reward video ad.");
        }
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
            log("Destroy banner ad.");
        }
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener interstitialAdapterListener) {
        // isReady covers both a load that has not finished and one that failed; either way MAX
        // gets code 1002, which maps to NO_FILL.
        if (null != interstitialAd && interstitialAd.isReady()) {
            log("Showing interstitial ad with slot id " + parameters.getThirdPartyAdPlacementId());

            interstitialAd.showAd(activity);
        } else {
            if (interstitialAdapterListener != null) {
                interstitialAdapterListener.onInterstitialAdDisplayFailed(toMaxError(1002, "empty interstitial display ad."));
            }
        }
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener rewardedAdapterListener) {
        if (null != rewardedAd && rewardedAd.isReady()) {
            log("Showing rewarded ad for slot id " + parameters.getThirdPartyAdPlacementId());
            // Reward settings are taken from the parameters before the ad plays, ahead of the
            // close callback that reads them through getReward.
            configureReward(parameters);
            rewardedAd.showAd(activity);
        } else {
            if (rewardedAdapterListener != null) {
                rewardedAdapterListener.onRewardedAdDisplayFailed(toMaxError(1002, "empty reward video display ad."));
            }

        }
    }

    /**
     * Builds the listener that forwards rewarded-video events to MAX; the placement id is captured
     * only for log messages.
     */
    private NetRewardVideoAdListener getNMRewardVideoAdListener(String thirdPartyAdPlacementId, MaxRewardedAdapterListener rewardedAdapterListener) {
        // A one-element array lets the anonymous listener change a flag; each load gets its own
        // listener, so each ad starts with no reward granted.
        final boolean[] hasGrantedReward = new boolean[1];

        return new NetRewardVideoAdListener() {

            @Override
            public void onRewardedVideoAdLoaded() {
                log("Rewarded ad loaded: " + thirdPartyAdPlacementId);
                rewardedAdapterListener.onRewardedAdLoaded();
            }

            @Override
            public void onRewardedVideoAdFailed(NetAdError netAdError) {
                MaxAdapterError adapterError = toMaxError(netAdError.getErrorCode(), netAdError.getErrorMsg());
                log("Rewarded ad (" + thirdPartyAdPlacementId + ") failed to load with error: " + adapterError);
                rewardedAdapterListener.onRewardedAdLoadFailed(adapterError);
            }

            @Override
            public void onRewardedVideoAdPlayStart() {
                log("Rewarded ad displayed: " + thirdPartyAdPlacementId);
                // One play-start event drives two MAX callbacks, display first and then video
                // start.
                rewardedAdapterListener.onRewardedAdDisplayed();
                rewardedAdapterListener.onRewardedAdVideoStarted();
            }

            @Override
            public void onRewardedVideoAdPlayFailed(NetAdError netAdError) {
                MaxAdapterError adapterError = toMaxError(netAdError.getErrorCode(), netAdError.getErrorMsg());
                log("Rewarded ad failed to display: " + thirdPartyAdPlacementId);
                rewardedAdapterListener.onRewardedAdDisplayFailed(adapterError);
            }

            @Override
            public void onRewardedVideoAdPlayEnd() {
                log("Rewarded ad video completed: " + thirdPartyAdPlacementId);
                rewardedAdapterListener.onRewardedAdVideoCompleted();

                log("Rewarded user with reward.");
                // Playing to the end only marks the reward; the user is paid on close, so MAX
                // receives onUserRewarded before onRewardedAdHidden.
                hasGrantedReward[0] = true;
            }

            @Override
            public void onRewardedVideoAdClosed() {
                log("Rewarded ad hidden: " + thirdPartyAdPlacementId);
                // Example: a user who closes before the video ends leaves the flag false, so no
                // reward is sent unless shouldAlwaysRewardUser returns true; the hidden callback
                // fires in both cases.
                if (hasGrantedReward[0] || shouldAlwaysRewardUser()) {
                    MaxReward reward = getReward();

                    log("Rewarded user with reward: " + reward);
                    rewardedAdapterListener.onUserRewarded(reward);
                }

                rewardedAdapterListener.onRewardedAdHidden();
            }

            @Override
            public void onRewardedVideoAdPlayClicked() {
                log("Rewarded ad clicked: " + thirdPartyAdPlacementId);

                rewardedAdapterListener.onRewardedAdClicked();
            }

            @Override
            public void onReward() {

            }
        };
    }

    /**
     * Builds the listener that forwards interstitial events to MAX; the placement id is captured
     * only for log messages.
     */
    private NetInterstitialAdListener getNMInterstitialAdListener(String thirdPartyAdPlacementId, MaxInterstitialAdapterListener interstitialAdapterListener) {
        return new NetInterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded() {
                log("Interstitial ad loaded: " + thirdPartyAdPlacementId);
                interstitialAdapterListener.onInterstitialAdLoaded();

            }

            @Override
            public void onInterstitialAdLoadFail(NetAdError netAdError) {
                MaxAdapterError adapterError = toMaxError(netAdError.getErrorCode(), netAdError.getErrorMsg());
                log("Interstitial ad (" + thirdPartyAdPlacementId + ") failed to load with error: " + adapterError);

                interstitialAdapterListener.onInterstitialAdLoadFailed(adapterError);
            }

            @Override
            public void onInterstitialAdVideoStart() {

            }

            @Override
            public void onInterstitialAdVideoEnd() {

            }

            @Override
            public void onInterstitialAdShow() {
                // The SDK's show event is taken as the impression and reported to MAX as
                // displayed.
                log("NM ads interstitial ad impression.");
                interstitialAdapterListener.onInterstitialAdDisplayed();
            }

            @Override
            public void onInterstitialAdClicked() {
                log("NM ads interstitial ad clicked.");
                interstitialAdapterListener.onInterstitialAdClicked();
            }

            @Override
            public void onInterstitialAdClose() {
                log("NM ads interstitial ad closed.");
                // Closing maps to hidden, which is MAX's signal that the full-screen ad has been
                // dismissed.
                interstitialAdapterListener.onInterstitialAdHidden();
            }

            @Override
            public void onInterstitialAdVideoError(NetAdError netAdError) {
                // Errors during video playback are reported as display failures, not load
                // failures, since the ad had already loaded.
                interstitialAdapterListener.onInterstitialAdDisplayFailed(toMaxError(netAdError.getErrorCode(), netAdError.getErrorMsg()));
            }
        };
    }
}
