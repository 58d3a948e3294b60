// Stand-in for the Google Mobile Ads SDK class RewardedAd.
// load() always succeeds, delivered by a post to the main looper. show() posts, in order,
// onAdShowedFullScreenContent, onUserEarnedReward (amount 1, first show of this ad only) and
// onAdDismissedFullScreenContent. The FullScreenContentCallback is read when each post runs, so
// one set right after show() (as WallpaperDetails does) still hears them.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean rewardGranted;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        RewardedAd ad = new RewardedAd();
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(ad));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            FullScreenContentCallback cb = fullScreenContentCallback;
            if (cb != null) {
                cb.onAdShowedFullScreenContent();
            }
        });
        boolean grant = !rewardGranted;
        rewardGranted = true;
        if (grant && listener != null) {
            RewardItem item = new RewardItem() {
                @Override
                public int getAmount() {
                    return 1;
                }

                @Override
                public String getType() {
                    return "reward";
                }
            };
            handler.post(() -> listener.onUserEarnedReward(item));
        }
        handler.post(() -> {
            FullScreenContentCallback cb = fullScreenContentCallback;
            if (cb != null) {
                cb.onAdDismissedFullScreenContent();
            }
        });
    }
}
