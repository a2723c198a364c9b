/*
 * Runs a watch-to-earn screen. It picks a video campaign from the Firebase Realtime Database,
 * shows its thumbnail, reward and required time, and opens the video in YouTube. It grants coins
 * when the countdown finishes, or when the user comes back after watching long enough. Daily view
 * counts live in the shared static UChannelApplication.countToday and countTodayIp; they are
 * checked against Remote Config limits before each search and raised after each reward, while
 * viewed campaign keys are kept per day in Prefs as one "~"-joined string. Start-up runs
 * onCreateView, then loadCountToday, which fills countToday and calls queryDatabase, then
 * queryNextCampaign, then updateCampaignUi, while Unity Ads rewarded videos are shown on request
 * and, for non-VIP users, after a set number of credited videos.
 */
package cymelio.sub4sub.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;

import cymelio.sub4sub.R;
import cymelio.sub4sub.UChannelApplication;
import cymelio.sub4sub.activity.MuaHangActivity;
import cymelio.sub4sub.dichvu.DemNguocThoiGianServices;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.CountdownTimer;
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.linhtinh.Prefs;
import cymelio.sub4sub.linhtinh.TimeTracker;
import cymelio.sub4sub.model.CoinReward;
import cymelio.sub4sub.model.VideoStats;
import cymelio.sub4sub.model.VideoTask;
import cymelio.sub4sub.model.ViewerInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

/**
 * Fragment that also acts as the Unity Ads initialization listener; onAttach requires the host
 * context to implement CoinRewardListener.
 */
public class ViewVideoFragment extends Fragment implements IUnityAdsInitializationListener {
    /**
     * Starting length in seconds of the countdown built by createCountdownTimer; updateCampaignUi
     * later replaces the duration per campaign through setMillisInFuture.
     */
    private int countdownSeconds = 60;
    private ImageView videoThumb;
    private Button watchOtherButton;
    private ImageButton playButton;
    private TextView noVideoTitleText;
    private RelativeLayout mainLayout;
    private RelativeLayout limitLayout;
    private Button reloadButton;
    private ProgressBar progressBar;
    /**
     * Timer shown on the limit screen; only one runs at a time because startViewLimitTimer cancels
     * the old one before creating another.
     */
    private CountDownTimer viewLimitTimer;

    private TextView coinRewardText;
    private TextView timeRequiredText;
    private TextView noVideoDetailText;
    private Button earnCoinButton;

    private CountdownTimer countdownTimer;
    private SwitchCompat autoPlaySwitch;

    /**
     * Created in onCreateView; showProgressDialog and hideProgressDialog both check it for null
     * before use.
     */
    private ProgressDialog progressDialog;

    /**
     * In-memory list of campaign keys viewed today, parsed from viewedVideoKeysString in
     * onCreateView; its size also counts toward the daily limit in queryDatabase and raises the
     * view count in loadCountToday.
     */
    private ArrayList<String> viewedVideoKeys;
    /**
     * The same keys persisted in Prefs as one string joined with "~", newest first; it is emptied
     * when the stored day differs from today.
     */
    private String viewedVideoKeysString;

    /**
     * Day string last saved under Prefs.viewedDayKey, compared in onCreateView with today's date
     * formatted by AppUtils.dateFormat.
     */
    private String lastViewedDayString;
    /**
     * Delay in milliseconds before scheduleNextQuery runs queryNextCampaign again.
     */
    private static int retryDelayMs = 1000;
    private boolean isLimitReached = false;

    /**
     * Campaign currently offered. Null means none, so updateCampaignUi shows the limit layout and
     * the play, credit and save methods return early.
     */
    private VideoTask currentCampaign;

    /**
     * Context captured in onCreateView; used to read the date format inside database callbacks and
     * to build the VIP dialog.
     */
    private Context appContext;
    // Property and listener objects
    private IUnityAdsLoadListener adLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            adReady = true;
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            UnityAds.load(placementId, this);
            Log.e("UnityAdsExample", "Unity Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);
        }
    };
    /**
     * Handles rewarded-ad playback. Only a COMPLETED show grants the reward, while every
     * completion queues loading of the next ad.
     */
    private IUnityAdsShowListener adShowListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            Log.e("UnityAdsExample", "Unity Ads failed to show ad for " + placementId + " with error: [" + error + "] " + message);
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
            Log.v("UnityAdsExample", "onUnityAdsShowStart: " + placementId);
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
            Log.v("UnityAdsExample", "onUnityAdsShowClick: " + placementId);
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            // Reloads before checking the state, so the next showAd call can find an ad whatever
            // the outcome of this one.
            UnityAds.load(placementId, adLoadListener);
            Log.v("UnityAdsExample", "onUnityAdsShowComplete: " + placementId);
            if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                onVideoRewardEarned();
            }

        }
    };
    /**
     * True while a loaded rewarded ad is waiting. adLoadListener sets it, and showAd clears it
     * before showing, so one load is shown at most once.
     */
    boolean adReady = false;
    private BannerView.IListener bannerListener = new BannerView.IListener() {
        @Override
        public void onBannerLoaded(BannerView bannerView) {

        }

        @Override
        public void onBannerClick(BannerView bannerView) {
            Log.v("UnityAdsExample", "onBannerClick: " + bannerView.getPlacementId());
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
            Log.e("UnityAdsExample", "Unity Ads failed to load banner for " + bannerView.getPlacementId() + " with error: [" + errorInfo.errorCode + "] " + errorInfo.errorMessage);
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {
            Log.v("UnityAdsExample", "onBannerLeftApplication: " + bannerView.getPlacementId());
        }
    };

    /**
     * Reports a finished rewarded ad. The toast shows the Remote Config subchat_video_reward
     * amount, and a CoinReward with that amount and a server timestamp is written to the ads
     * reward log. Only the toast is guarded, because getString throws once the fragment is
     * detached; the database write runs either way.
     */
    private void onVideoRewardEarned() {
        try {
            if (getContext() != null)
                Toast.makeText(getContext(), String.format(getString(R.string.nhan_duoc_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward")), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // setValue replaces whatever is stored at this reference instead of adding a child.
        FirebaseRefs.logAdsRewardRef().setValue(new CoinReward(FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward"), ServerValue.TIMESTAMP));

    }

    /**
     * Consecutive failed picks in the current search; queryNextCampaign ends the search once it
     * reaches 10.
     */
    private int queryFailCount = 0;

    /**
     * Checks before picking a campaign. It makes sure today's counts are loaded, ignores calls
     * less than one second after the last accepted one, and compares today's views and viewed keys
     * with the daily limit. Under the limit it starts a fresh search; otherwise it shows the limit
     * layout and starts the timer that re-runs this method.
     */
    private void queryDatabase() {
        FirebaseCrashlytics.getInstance().setCustomKey("ViewVideoFragment", "Begin queryDatabase: ");

        // With counts not loaded yet, loadCountToday fetches them and calls back into this method,
        // so the rest never runs with a null count.
        if (UChannelApplication.countToday == null) {
            loadCountToday();
            return;
        }
        // lastQueryTime is set only when a search actually starts, so a call blocked by the limit
        // does not throttle the next one.
        if (System.currentTimeMillis() - lastQueryTime < 1000) {
            Log.d("Tam", "query too fast");
            return;
        }
        // VIP users get ten more views per day; a Remote Config limit of 50 becomes 60.
        long limit = FirebaseRemoteConfig.getInstance().getLong("subchat_limit_view");
        if (UChannelApplication.isVip) {
            limit = limit + 10;
        }

        Log.d("tam", "viewQuerry: countToday: " + UChannelApplication.countToday.toString());
        boolean isLimitedByIP = false;

        // The IP limit applies only when the Remote Config switch is on and IP counts are loaded.
        // It blocks once the IP count is strictly above subchat_limit_view_ip.
        if (FirebaseRemoteConfig.getInstance().getBoolean("subchat_is_enable_limit_ip")) {
            if (UChannelApplication.countTodayIp != null &&
                    UChannelApplication.countTodayIp.getView() > FirebaseRemoteConfig.getInstance().getLong("subchat_limit_view_ip")) {
                isLimitedByIP = true;
            }
        }
        Log.d("tam", "viewQuery: : isLimitedByIP: " + isLimitedByIP);
        // The stored view count and the number of keys viewed today must both be under the limit,
        // so either one reaching it blocks the search.
        if (UChannelApplication.countToday != null &&
                UChannelApplication.countToday.getView() < limit &&
                viewedVideoKeys.size() < limit &&
                !isLimitedByIP) {
            lastQueryTime = System.currentTimeMillis();
            currentCampaign = null; // reset & query
            queryFailCount = 0;
            queryNextCampaign();
        } else {
            hideProgressDialog();
            // startViewLimitTimer reads countToday, which the null check at the top of this method
            // guarantees.
            startViewLimitTimer();
            //đã về số lượng view tối đa
            try {
                Log.d("Tam", "Reached Limit Like Today: " + UChannelApplication.countToday.getView());
                currentCampaign = null; // no campaign
                limitLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.INVISIBLE);
                noVideoTitleText.setText(getString(R.string.gioi_han_luot_xem));
                // For VIP users the reload button is hidden. For others it is relabelled, and its
                // click handler opens MuaHangActivity when its own limit check fails.
                if (UChannelApplication.isVip) {
                    reloadButton.setVisibility(View.GONE);
                } else {
                    reloadButton.setText(getString(R.string.upgrade));
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        FirebaseCrashlytics.getInstance().setCustomKey("ViewVideoFragment", "End queryDatabase: ");

    }

    /**
     * Fetches the one campaign with the smallest FirebaseRefs.lastTimeKey value and decides
     * whether to offer it. An invalid, already viewed or full campaign leads to a retry after
     * retryDelayMs through scheduleNextQuery. Once queryFailCount reaches ten, the search ends
     * with no campaign and updateCampaignUi shows the limit layout.
     */
    private void queryNextCampaign() {
        // Stops the previous campaign's countdown, so it cannot finish and credit a view while a
        // new campaign is being chosen.
        if (countdownTimer != null)
            countdownTimer.cancel();
        showProgressDialog();
        Log.d("Tam", "numerQueryFail: " + queryFailCount);
        showProgressDialog();
        if (queryFailCount >= 10) {
            currentCampaign = null;
            updateCampaignUi();
            return;
        }
        // Blanks the reward and time labels until updateCampaignUi fills them for the new pick.
        coinRewardText.setText("");
        timeRequiredText.setText("");
        FirebaseRefs.viewCampaignsRef()
                .orderByChild(FirebaseRefs.lastTimeKey).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Because of limitToFirst(1), this loop sees at most one child.
                if (dataSnapshot.exists()) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        VideoTask campaign = null;
                        try {
                            campaign = ds.getValue(VideoTask.class);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        // A child that cannot be mapped to VideoTask is skipped. With a single
                        // child, the code then goes on to updateCampaignUi with currentCampaign
                        // unchanged.
                        if (campaign == null) continue;
                        // A campaign with no key, the key "wrongkey" or no video id is deleted
                        // from the database and counted as a failure, so the next retry sees a
                        // different first child.
                        if (campaign.getKey() == null || campaign.getKey().equals("wrongkey") || campaign.getVideoId() == null || campaign.getVideoId().equals("")) {
                            Log.d("Tam", "query remove wrong campaign");
                            ds.getRef().removeValue();
                            queryFailCount = queryFailCount + 1;
                            scheduleNextQuery();
                            return;
                        }
                        SimpleDateFormat simpleDateFormat = null;
                        try {
                            simpleDateFormat = new SimpleDateFormat(appContext.getResources().getString(R.string.simple_date_format));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final DatabaseReference lastTimeRef = FirebaseRefs.viewCampaignsRef()
                                .child(campaign.getKey()).child("lasTime");
                        // A campaign that already has its ordered number of views gets lasTime set
                        // to the largest long, written only if not already there. queryFailCount
                        // becomes 10, so the scheduled retry ends the search at once with no
                        // campaign.
                        if (campaign.getCurView() >= campaign.getOrder()) {
                            if ((Long) campaign.getLasTime() < Long.MAX_VALUE)
                                lastTimeRef.setValue(Long.MAX_VALUE);
                            queryFailCount = 10;
                            scheduleNextQuery();
                            return;
                        }
                        // Stamps lasTime with the server time before the viewed check, so every
                        // campaign that reaches this point gets a new timestamp, including one
                        // this user already watched.
                        lastTimeRef.setValue(ServerValue.TIMESTAMP);

                        // An accepted campaign resets the failure count. One already viewed counts
                        // as a failure and triggers another fetch after the delay.
                        if (!isCampaignViewed(campaign.getKey())) {
                            currentCampaign = campaign;
                            queryFailCount = 0;

                        } else {
                            queryFailCount = queryFailCount + 1;
                            scheduleNextQuery();
                            return;
                        }
                    }
                    updateCampaignUi();
                } else {
                    updateCampaignUi();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read only the dialog is hidden; no retry is made and the layout
                // stays as it was.
                hideProgressDialog();
            }
        });
    }

    /**
     * Retries the fetch after retryDelayMs (1000 ms) on a Handler bound to the calling thread,
     * which here is the main thread where Realtime Database delivers its callbacks.
     */
    private void scheduleNextQuery() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryNextCampaign();
            }
        }, retryDelayMs);
    }


    /**
     * Credits one watched view of currentCampaign. It records the key locally, raises today's
     * counts, increments the campaign's curView in a transaction, computes the coins from the
     * updated count, tells the host and writes a viewer log entry. The countdown's onFinish and
     * onResume's long-enough branch both call it, each followed by queryDatabase.
     */
    private void onVideoWatched() {
        if (currentCampaign == null) return;
        if (currentCampaign.getKey().equals("")) return;
        // Counts credited videos since the last automatic rewarded ad; updateCampaignUi compares
        // it with subchat_number_video_to_show_ads.
        adWatchCount = adWatchCount + 1;
        // New keys go in front, so keys A then B are stored as "B~A"; onCreateView splits the
        // string back on "~".
        if (viewedVideoKeysString.equals("")) {
            viewedVideoKeysString = currentCampaign.getKey();
        } else {
            viewedVideoKeysString = currentCampaign.getKey() + "~" + viewedVideoKeysString;
        }

        Prefs.putString(Prefs.viewedVideosKey, viewedVideoKeysString);
        viewedVideoKeys.add(currentCampaign.getKey());
        // countToday must be non-null here; loadCountToday sets it before any campaign can be
        // offered.
        UChannelApplication.countToday.setView(UChannelApplication.countToday.getView() + 1);
        if (FirebaseRemoteConfig.getInstance().getBoolean("subchat_is_enable_limit_ip")) {
            if (UChannelApplication.countTodayIp != null)
                UChannelApplication.countTodayIp.setView(UChannelApplication.countTodayIp.getView() + 1);
        }

        final DatabaseReference lastTimeRef = FirebaseRefs.viewCampaignsRef()
                .child(currentCampaign.getKey()).child("lasTime");
        final DatabaseReference finTimeRef = FirebaseRefs.viewCampaignsRef()
                .child(currentCampaign.getKey()).child("finTime");
        final DatabaseReference ipRef = FirebaseRefs.viewCampaignsRef()
                .child(currentCampaign.getKey()).child("ip");

        final DatabaseReference curViewRef = FirebaseRefs.viewCampaignsRef()
                .child(currentCampaign.getKey()).child("curView");

        final int order = currentCampaign.getOrder();
        // The transaction reads curView on the server and writes curView + 1. A missing value is
        // committed unchanged, and then none of the other three fields are written either.
        // Reaching order closes the campaign: lasTime becomes the largest long, finTime the server
        // time and ip false, and updateCampaignUi does not show a campaign whose isIp() is false.
        curViewRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer curView = mutableData.getValue(Integer.class);
                if (curView == null) {
                    return Transaction.success(mutableData);
                }
                Integer newCurView = curView + 1;

                // With order 100 and curView 99, newCurView is 100, so the campaign closes; with
                // curView 50 only lasTime is refreshed.
                if (newCurView >= order) {
                    lastTimeRef.setValue(Long.MAX_VALUE);
                    finTimeRef.setValue(ServerValue.TIMESTAMP);
                    ipRef.setValue(false);

                } else lastTimeRef.setValue(ServerValue.TIMESTAMP);
                // update value and return
                mutableData.setValue(newCurView);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed,
                          DataSnapshot dataSnapshot) {

            }

        });

        long user_visit_limit = FirebaseRemoteConfig.getInstance().getLong("subchat_limit_view");
        if (UChannelApplication.isVip) {
            user_visit_limit = user_visit_limit + 10;
        }
        // k is a percentage that falls as today's views grow, in bands of tenths of the daily
        // limit, with bounds from integer division. With limit 50 and 18 views, 18 is above 15
        // (30%) and at most 20 (40%), so k is 95. playCampaignVideo and updateCampaignUi use the
        // same table, but here the count already includes this video.
        long k = 100;
        if (UChannelApplication.countToday.getView() > 10 * (user_visit_limit) / 100)
            if (UChannelApplication.countToday.getView() <= 20 * user_visit_limit / 100) k = 99;
            else if (UChannelApplication.countToday.getView() <= 30 * user_visit_limit / 100) k = 97;
            else if (UChannelApplication.countToday.getView() <= 40 * user_visit_limit / 100) k = 95;
            else if (UChannelApplication.countToday.getView() <= 50 * user_visit_limit / 100) k = 92;
            else if (UChannelApplication.countToday.getView() <= 60 * user_visit_limit / 100) k = 89;
            else if (UChannelApplication.countToday.getView() <= 70 * user_visit_limit / 100) k = 85;
            else if (UChannelApplication.countToday.getView() <= 80 * user_visit_limit / 100) k = 80;
            else if (UChannelApplication.countToday.getView() <= 90 * user_visit_limit / 100) k = 75;
            else k = 70;
        // Coins are timeR times the Remote Config rate times k, divided by 10000 with truncation.
        // For timeR 60, rate 100 and k 95 that is 570000 / 10000 = 57.
        long coin = (currentCampaign.getTimeR() * FirebaseRemoteConfig.getInstance().getLong("subchat_view_coin_rate") * k) / 10000;

        // The host activity receives the amount through CoinRewardListener while it is attached.
        notifyCoinReward(coin);

        // Guarded because getString throws when the fragment is no longer attached.
        try {
            Toast.makeText(getContext(), String.format(getString(R.string.nhan_duoc_coin), coin), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        saveCoinReward(coin);


    }

    /**
     * Runs the full limit check and campaign search, subject to queryDatabase's one-second
     * throttle.
     */
    private void onWatchOtherClicked(boolean showDialog) {
        queryDatabase();
    }

    private void onEarnCoinClicked() {
        showAd();
    }

    /**
     * Shows the shared progress dialog only if the activity exists and is not finishing, and only
     * if the dialog is not already visible. Failures are recorded to Crashlytics instead of
     * thrown.
     */
    private void showProgressDialog() {
        try {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }


    /**
     * Starts watching the current campaign. It ensures the overlay permission on Android 6.0 and
     * later, computes the reward, notes the start time, opens the video and starts
     * DemNguocThoiGianServices with the required seconds and coins. onResume later stops that
     * service and checks how long the user was away.
     */
    private void playCampaignVideo() {
        if (currentCampaign == null || currentCampaign.getVideoId().equals("")) return;
        if (countdownTimer == null) createCountdownTimer();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without permission to draw over other apps, the settings screen is opened and
                // nothing else happens; the user has to tap play again after granting it.
                if (UChannelApplication.getAppContext() != null && !Settings.canDrawOverlays(UChannelApplication.getAppContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getContext().getPackageName()));
                    getContext().startActivity(intent);
                    return;
                }
            }
            // Same reward table as onVideoWatched, computed with today's count before this video.
            // A missing countToday leaves the multiplier at 100.
            long giatien = 100;
            long user_visit_limit = FirebaseRemoteConfig.getInstance().getLong("subchat_limit_view");
            if (UChannelApplication.isVip) {
                user_visit_limit = user_visit_limit + 10;
            }
            if (UChannelApplication.countToday != null && UChannelApplication.countToday.getView() > 10 * (user_visit_limit) / 100)
                if (UChannelApplication.countToday.getView() <= 20 * user_visit_limit / 100)
                    giatien = 99;
                else if (UChannelApplication.countToday.getView() <= 30 * user_visit_limit / 100)
                    giatien = 97;
                else if (UChannelApplication.countToday.getView() <= 40 * user_visit_limit / 100)
                    giatien = 95;
                else if (UChannelApplication.countToday.getView() <= 50 * user_visit_limit / 100)
                    giatien = 92;
                else if (UChannelApplication.countToday.getView() <= 60 * user_visit_limit / 100)
                    giatien = 89;
                else if (UChannelApplication.countToday.getView() <= 70 * user_visit_limit / 100)
                    giatien = 85;
                else if (UChannelApplication.countToday.getView() <= 80 * user_visit_limit / 100)
                    giatien = 80;
                else if (UChannelApplication.countToday.getView() <= 90 * user_visit_limit / 100)
                    giatien = 75;
                else giatien = 70;
            long coin = (currentCampaign.getTimeR() *
                    FirebaseRemoteConfig.getInstance().getLong("subchat_view_coin_rate") * giatien) / 10000;

            // onResume uses isWatchingVideo and watchStartTime to decide whether to credit the
            // view.
            isWatchingVideo = true;
            watchStartTime = TimeTracker.getInstance().getDate().getTime();
            openVideoInYoutube();
            // nextInt(4) + 1 adds 1 to 4 extra seconds, so with timeR 30 the service gets between
            // 31 and 34 seconds.
            int second = new Random().nextInt(4 - 1 + 1) + 1;
            second = second + currentCampaign.getTimeR();
            // The seconds, coins and type are written both into the intent extras and into Prefs
            // under the same keys.
            Intent intent = new Intent(getActivity(), DemNguocThoiGianServices.class);
            intent.putExtra(AppUtils.campaignTimeExtra, second);
            intent.putExtra(AppUtils.campaignCoinExtra, coin);
            Prefs.putInt(AppUtils.campaignTimeExtra, second);
            Prefs.putLong(AppUtils.campaignCoinExtra, coin);
            Prefs.putInt(AppUtils.campaignTypeExtra, AppUtils.typeView);
            // Sets the is_need_block_touch preference once more than ten keys were viewed today,
            // and clears it otherwise.
            if (viewedVideoKeys.size() > 10)
                Prefs.putBoolean("is_need_block_touch", true);
            else {
                Prefs.putBoolean("is_need_block_touch", false);

            }
            getActivity().startService(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    /**
     * Shows either the limit layout or the current campaign. A campaign is shown only if it
     * exists, isIp() is true and it has a video id. Then the thumbnail, a slightly shortened
     * required time and the reward are filled in, auto-play may start the video two seconds later,
     * and non-VIP users may be sent to a rewarded ad.
     */
    private void updateCampaignUi() {
        FirebaseCrashlytics.getInstance().setCustomKey("ViewVideoFragment", "Begin UpdateCampaign: ");

        hideProgressDialog();
        if (currentCampaign == null || !currentCampaign.isIp() ||
                currentCampaign.getVideoId() == null || currentCampaign.getVideoId().equals("")) {
            limitLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.INVISIBLE);
        } else {
            if (limitLayout.getVisibility() == View.VISIBLE)
                limitLayout.setVisibility(View.GONE);
            if (mainLayout.getVisibility() != View.VISIBLE)
                mainLayout.setVisibility(View.VISIBLE);

            try {
                if (currentCampaign.getVideoId().length() > 0)
                    try {
                        // The thumbnail comes from YouTube's public image host, using the video
                        // id.
                        final String imageUrl = "https://img.youtube.com/vi/" + currentCampaign.getVideoId() + "/0.jpg";
                        try {
                            Picasso.get().load(imageUrl)
                                    .into(videoThumb);
                        } catch (IllegalArgumentException ignored) {
                            ignored.printStackTrace();
                        }
                        // Auto-play needs the switch on, a VIP account and an attached fragment;
                        // playCampaignVideo then runs 2000 ms later.
                        if (isAdded() && autoPlayEnabled && UChannelApplication.isVip) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playCampaignVideo();
                                }
                            }, 2000);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                // k is 0 to 4. Times under 100 seconds lose k seconds, and longer ones lose k
                // percent with truncation: timeR 60 with k 4 gives 56, and timeR 120 with k 3
                // gives 120 - 360 / 100 = 117. The shortened value sets the countdown and the
                // shown time, while onResume compares against the full timeR minus three seconds.
                int k = new Random().nextInt(4 - 0 + 1) + 0;
                int temp = currentCampaign.getTimeR();
                if (currentCampaign.getTimeR() < 100) {
                    temp = currentCampaign.getTimeR() - k;
                } else {
                    temp = currentCampaign.getTimeR() - (currentCampaign.getTimeR() * k) / 100;
                }
                if (countdownTimer == null) createCountdownTimer();
                // temp is in seconds, so it is converted to milliseconds for the timer.
                countdownTimer.setMillisInFuture((temp) * 1000);
                long giatien = 100;
                long user_visit_limit = FirebaseRemoteConfig.getInstance().getLong("subchat_limit_view");
                if (UChannelApplication.isVip) {
                    user_visit_limit = user_visit_limit + 10;
                }
                if (UChannelApplication.countToday != null && UChannelApplication.countToday.getView() > 10 * (user_visit_limit) / 100)
                    if (UChannelApplication.countToday.getView() <= 20 * user_visit_limit / 100)
                        giatien = 99;
                    else if (UChannelApplication.countToday.getView() <= 30 * user_visit_limit / 100)
                        giatien = 97;
                    else if (UChannelApplication.countToday.getView() <= 40 * user_visit_limit / 100)
                        giatien = 95;
                    else if (UChannelApplication.countToday.getView() <= 50 * user_visit_limit / 100)
                        giatien = 92;
                    else if (UChannelApplication.countToday.getView() <= 60 * user_visit_limit / 100)
                        giatien = 89;
                    else if (UChannelApplication.countToday.getView() <= 70 * user_visit_limit / 100)
                        giatien = 85;
                    else if (UChannelApplication.countToday.getView() <= 80 * user_visit_limit / 100)
                        giatien = 80;
                    else if (UChannelApplication.countToday.getView() <= 90 * user_visit_limit / 100)
                        giatien = 75;
                    else giatien = 70;
                long coin = (currentCampaign.getTimeR() * FirebaseRemoteConfig.getInstance().getLong("subchat_view_coin_rate") * giatien) / 10000;

                coinRewardText.setText(String.valueOf(coin));
                timeRequiredText.setText(String.valueOf(temp));
                // After every subchat_number_video_to_show_ads credited videos, a non-VIP user is
                // sent through showAd and the counter restarts at zero. showAd only shows an ad if
                // one is already loaded.
                if (!UChannelApplication.isVip && adWatchCount >= FirebaseRemoteConfig.getInstance().getLong("subchat_number_video_to_show_ads")) {
                    adWatchCount = 0;
                    onEarnCoinClicked();
                }

                FirebaseCrashlytics.getInstance().setCustomKey("ViewVideoFragment", "End UpdateCampaign: ");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
    }

    /**
     * Opens the video in the YouTube app. If that app is missing, the ActivityNotFoundException
     * path sends the same URL to any app that handles it, such as a browser.
     */
    private void openVideoInYoutube() {
        if (currentCampaign == null || currentCampaign.getVideoId() == null || currentCampaign.getVideoId().equals(""))
            return;
        Log.d("Tam", "visitVideo: " + currentCampaign.getVideoId());
        String videoUrl = "https://www.youtube.com/watch?v=" + currentCampaign.getVideoId();
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW);
            appIntent.setPackage("com.google.android.youtube");
            appIntent.setData(Uri.parse(videoUrl));
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(videoUrl));
            startActivity(webIntent);
        }
    }

    /**
     * Logs this view under the campaign key as a new pushed child holding the user's uid, the
     * coins and a server timestamp. getCurrentUser() returns null when nobody is signed in; the
     * resulting NullPointerException is caught, and no entry is written.
     */
    private void saveCoinReward(long coin) {
        if (currentCampaign == null) return;
        if (currentCampaign.getKey().equals("")) return;
        try {

            Prefs.getString(Prefs.savedRewardKey, "");
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            FirebaseRefs.logViewRef()
                    .child(currentCampaign.getKey()).push()
                    .setValue(new ViewerInfo(currentUser.getUid(), coin, ServerValue.TIMESTAMP));


        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure UChannelApplication.countToday holds today's counts, then calls queryDatabase. A
     * missing count is read once from the database; otherwise only the viewed-key count is folded
     * in. A null reference returns without querying.
     */
    private void loadCountToday() {
        if (FirebaseRefs.todayCountRef() == null) {
            return;
        }
        showProgressDialog();
        if (UChannelApplication.countToday == null)
            FirebaseRefs.todayCountRef()
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if (dataSnapshot.exists()) {
                                UChannelApplication.countToday =
                                        dataSnapshot.getValue(VideoStats.class);
                                Log.d("tam", "viewvideo countToday: " + UChannelApplication.countToday);
                                // A stored count whose time is more than 72000000 ms (20 hours)
                                // old is replaced by zeros stamped with the current time; a count
                                // from 21 hours ago resets.
                                long ltime = TimeTracker.getInstance().getDate().getTime();
                                long lastTime = (Long) UChannelApplication.countToday.getTime();
                                long timeR = ltime - lastTime;
                                if (timeR > 72000000) {
                                    UChannelApplication.countToday =
                                            new VideoStats(0, 0, 0,
                                                    TimeTracker.getInstance().getDate().getTime(), 0L);
                                    Log.d("tam", "refresh countToday: " + UChannelApplication.countToday);
                                }
                            } else {
                                UChannelApplication.countToday = new VideoStats(0, 0, 0, 0L, 0L);
                            }
                            // Raises the view count to the number of keys viewed today on this
                            // device, so it is never below what the device recorded.
                            if (viewedVideoKeys != null && viewedVideoKeys.size() > UChannelApplication.countToday.getView()) {
                                UChannelApplication.countToday.setView(viewedVideoKeys.size());
                            }

                            // A savedCountToday is merged field by field with Math.max and then
                            // cleared, so each saved snapshot is applied once; 3 views here and 5
                            // saved give 5.
                            if (UChannelApplication.savedCountToday != null) {
                                Log.d("tam", "check savedCountToday: "
                                        + UChannelApplication.savedCountToday + " / countToday: " + UChannelApplication.countToday);

                                UChannelApplication.countToday.setView(Math.max(UChannelApplication.countToday.getView(), UChannelApplication.savedCountToday.getView()));
                                UChannelApplication.countToday.setLike(Math.max(UChannelApplication.countToday.like, UChannelApplication.savedCountToday.getLike()));
                                UChannelApplication.countToday.setSub(Math.max(UChannelApplication.countToday.getSub(), UChannelApplication.savedCountToday.getSub()));
                                Log.d("tam", "updated CountToday: " + UChannelApplication.countToday);

                                UChannelApplication.savedCountToday = null;
                            }
                            // countToday is now set, so this call goes on to the limit check.
                            queryDatabase();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // On a failed read the counts start from zero, with the same device
                            // and saved-count merges as the success path.
                            UChannelApplication.countToday = new VideoStats(0, 0, 0, 0L, 0L);
                            if (viewedVideoKeys != null && viewedVideoKeys.size() > UChannelApplication.countToday.getView()) {
                                UChannelApplication.countToday.setView(viewedVideoKeys.size());
                            }

                            if (UChannelApplication.savedCountToday != null) {
                                Log.d("tam", "check savedCountToday: "
                                        + UChannelApplication.savedCountToday + " / countToday: " + UChannelApplication.countToday);

                                UChannelApplication.countToday.setView(Math.max(UChannelApplication.countToday.getView(), UChannelApplication.savedCountToday.getView()));
                                UChannelApplication.countToday.setLike(Math.max(UChannelApplication.countToday.like, UChannelApplication.savedCountToday.getLike()));
                                UChannelApplication.countToday.setSub(Math.max(UChannelApplication.countToday.getSub(), UChannelApplication.savedCountToday.getSub()));
                                Log.d("tam", "updated CountToday: " + UChannelApplication.countToday);
                                UChannelApplication.savedCountToday = null;
                            }
                            queryDatabase();

                        }
                    });
        else {
            // With the count already loaded, only the device key count is folded in before
            // querying.
            if (viewedVideoKeys != null && viewedVideoKeys.size() > UChannelApplication.countToday.getView())
                UChannelApplication.countToday.setView(viewedVideoKeys.size());
            queryDatabase();
        }
    }

    /**
     * Counterpart of showProgressDialog: dismisses only when the dialog is visible and the
     * activity is still usable.
     */
    private void hideProgressDialog() {
        try {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


    }

    /**
     * Builds the countdown with countdownSeconds (60 s at first) and one-second ticks. Each tick
     * shows the seconds left and the remaining share as progress. Finishing credits the view and
     * looks for the next campaign.
     */
    private void createCountdownTimer() {
        countdownTimer = new CountdownTimer(countdownSeconds * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                timeRequiredText.setText(String.valueOf((int) (millisUntilFinished / 1000)));
                if (currentCampaign != null) {
                    // Progress is the remaining share of the full duration: 30000 ms left of 60000
                    // gives 50.
                    int progress = (int) (millisUntilFinished * 100 / countdownTimer.getMillisInFuture());
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onFinish() {
                Log.d("Tam", "mCountDownTimer finish");
                onVideoWatched();
                queryDatabase();

            }
        };
    }

    /**
     * Counts down to the end of the 72000000 ms window that starts at countToday's time, showing
     * the remaining hours, minutes and seconds in the limit text. A window already passed gives
     * zero. countToday must be non-null here.
     */
    private void startViewLimitTimer() {
        long ltime = TimeTracker.getInstance().getDate().getTime();
        long lastTime = (Long) UChannelApplication.countToday.getTime();
        // A count stamped 15 hours ago leaves 72000000 - 54000000 = 18000000 ms, which is 5 hours.
        long leftTime = 72000000 - ltime + lastTime;

        if (leftTime < 0) {
            leftTime = 0;
        }
        if (viewLimitTimer != null) viewLimitTimer.cancel();
        viewLimitTimer = new CountDownTimer(leftTime, 1000) {

            public void onTick(long millisUntilFinished) {
                try {
                    // 3723000 ms left is 3723 s, shown as 1 hour, 2 minutes and 3 seconds.
                    long hours = (millisUntilFinished / 1000) / 3600;
                    long minutes = (millisUntilFinished / 1000) % 3600 / 60;
                    long seconds = ((millisUntilFinished / 1000) % 3600) % 60;
                    long number = UChannelApplication.countToday.getView();
                    boolean limitByIP = false;
                    // When the IP limit is on and exceeded, the IP view count replaces the user's
                    // and the VIP wording is used.
                    if (FirebaseRemoteConfig.getInstance().getBoolean("subchat_is_enable_limit_ip")) {
                        if (UChannelApplication.countTodayIp != null &&
                                UChannelApplication.countTodayIp.getView() > FirebaseRemoteConfig.getInstance().getLong("subchat_limit_view_ip")) {
                            limitByIP = true;
                            number = UChannelApplication.countTodayIp.getView();
                        }
                    }
                    String message;
                    if (UChannelApplication.isVip || limitByIP)
                        message = String.format(getString(R.string.gioi_han_luot_xem_chi_tiet_vip), number, (int) hours, (int) minutes, (int) seconds);
                    else
                        message = String.format(getString(R.string.gioi_han_luot_xem_chi_tiet), number, (int) hours, (int) minutes, (int) seconds);

                    SpannableString spannableMessage = new SpannableString(message);
                    // Doubles the size of the last nine characters of the formatted message. A
                    // shorter message makes setSpan throw, and the catch records that.
                    spannableMessage.setSpan(new RelativeSizeSpan(2), message.length() - 9, message.length(), 0);
                    noVideoDetailText.setText(spannableMessage);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

            public void onFinish() {
                try {
                    long ltime = TimeTracker.getInstance().getDate().getTime();
                    long lastTime = (Long) UChannelApplication.countToday.getTime();
                    long timeR = ltime - lastTime;
                    // Resets today's counts only if the window has really passed, then re-runs
                    // queryDatabase, which either offers a campaign or restarts this timer.
                    if (timeR > 72000000) {
                        UChannelApplication.countToday =
                                new VideoStats(0, 0, 0,
                                        TimeTracker.getInstance().getDate().getTime(), (long) 0);
                        Log.d("tam", "refresh countToday: " + UChannelApplication.countToday);
                    }
                    queryDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        }.start();

    }


    /**
     * Linear search through today's viewed keys. key must not be null; queryNextCampaign checks
     * that before calling.
     */
    private boolean isCampaignViewed(String key) {
        for (int i = 0; i < viewedVideoKeys.size(); i++) {
            if (key.equals(viewedVideoKeys.get(i))) return true;
        }
        return false;
    }


    /**
     * Binds the views, wires the auto-play switch and the buttons, and starts Unity Ads. It
     * restores today's viewed keys and finally starts the count load that leads to the first
     * campaign search.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xem_video, container, false);
        Log.d("Tam", "ViewVideoFragment: oncreate");
        FirebaseCrashlytics.getInstance().setCustomKey("ViewVideoFragment", "Begin onCreateView: ");
        videoThumb = (ImageView) view.findViewById(R.id.video_thumb);
        watchOtherButton = (Button) view.findViewById(R.id.btnWatchOther);

        playButton = (ImageButton) view.findViewById(R.id.btn_play);
        coinRewardText = (TextView) view.findViewById(R.id.txt_coin_reward);
        timeRequiredText = (TextView) view.findViewById(R.id.txt_time_required);

        noVideoTitleText = (TextView) view.findViewById(R.id.no_video_title);
        mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
        limitLayout = (RelativeLayout) view.findViewById(R.id.limit_layout);
        noVideoDetailText = (TextView) view.findViewById(R.id.no_video_detail);
        earnCoinButton = (Button) view.findViewById(R.id.btn_earn_coin);
        reloadButton = (Button) view.findViewById(R.id.btn_reload);
        progressBar = (ProgressBar) view.findViewById(R.id.view_video_progressbar);
        autoPlaySwitch = (SwitchCompat) view.findViewById(R.id.auto_play_switch);

        autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning auto-play on works only for VIP users; for others the switch is turned
                // back off and a dialog offers the upgrade.
                if (isChecked) {
                    if (UChannelApplication.isVip)
                        autoPlayEnabled = true;
                    else {
                        autoPlaySwitch.setChecked(false);
                        Dialog dialog = new AlertDialog.Builder(appContext)
                                .setTitle(getString(R.string.vip_account))
                                .setMessage(getString(R.string.vip_account_upgrade_for_auto_play)).
                                        setPositiveButton(getString(R.string.upgrade), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent(getContext(), MuaHangActivity.class);
                                                intent.putExtra(AppUtils.vipAccountExtra, true);
                                                startActivity(intent);
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(getString(R.string.huy_bo), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).create();

                        try {
                            dialog.show();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }

                    }
                } else {
                    autoPlayEnabled = false;
                }

            }
        });
        // The switch is hidden when the Remote Config value subchat_rate_play_video_on_youtube is
        // 0.
        if (FirebaseRemoteConfig.getInstance().getLong("subchat_rate_play_video_on_youtube") == 0)
            autoPlaySwitch.setVisibility(View.GONE);
        // Initialization reports back to onInitializationComplete, which loads the first rewarded
        // ad.
        UnityAds.initialize(getContext(), AppUtils.UNITY_GAME_ID, AppUtils.UNITY_TEST_MODE, this);
        appContext = getContext();
        viewedVideoKeysString = Prefs.getString(Prefs.viewedVideosKey, "");
        lastViewedDayString = Prefs.getString(Prefs.viewedDayKey, "");
        Date now = TimeTracker.getInstance().getDate();
        String todayString = new SimpleDateFormat(AppUtils.dateFormat).format(now);
        Log.d("Tam", "mVideoViewedLastDayString: " + lastViewedDayString + " / " + todayString);

        // On a new day the stored viewed keys are wiped and the day is saved, so the per-day list
        // starts empty.
        if (!lastViewedDayString.equals(todayString)) {
            lastViewedDayString = todayString;
            viewedVideoKeysString = "";
            Prefs.putString(Prefs.viewedVideosKey, "");
            Prefs.putString(Prefs.viewedDayKey, todayString);
        }
        // Splitting "" on "~" would give one empty key, so an empty string maps to an empty list
        // instead.
        if (viewedVideoKeysString.equals("")) {
            viewedVideoKeys = new ArrayList<>();
        } else {
            viewedVideoKeys = new ArrayList<>(Arrays.asList(viewedVideoKeysString.split("~")));
        }

        Log.d("Tam", "mVideoViewedLastDayString: " + lastViewedDayString + " / " + todayString);
        progressDialog = new ProgressDialog(getContext());
        watchOtherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWatchOtherClicked(true);
            }
        });

        videoThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playCampaignVideo();
            }
        });


        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playCampaignVideo();
            }
        });

        earnCoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEarnCoinClicked();
            }
        });
        // Reload runs queryDatabase only while views are below the limit plus 100 and viewed keys
        // are below the limit; otherwise it opens MuaHangActivity with the VIP extra.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long limit = FirebaseRemoteConfig.getInstance().getLong("subchat_limit_view");
                if (UChannelApplication.isVip) {
                    limit = limit + 10;
                }
                Log.d("tam", "viewQuerry: countToday: " + UChannelApplication.countToday);
                if (UChannelApplication.countToday != null &&
                        UChannelApplication.countToday.getView() < (limit + 100) &&
                        (viewedVideoKeys != null && viewedVideoKeys.size() < limit)) {
                    queryDatabase();
                } else {
                    Intent intent = new Intent(getActivity(), MuaHangActivity.class);
                    intent.putExtra(AppUtils.vipAccountExtra, true);
                    startActivity(intent);
                }
            }
        });

        // Creates the timer up front; updateCampaignUi and playCampaignVideo also rebuild it if it
        // is null.
        createCountdownTimer();
        loadCountToday();

        FirebaseCrashlytics.getInstance().setCustomKey("ViewVideoFragment", "End onCreateView: ");
        return view;
    }


    /**
     * Cancels both timers so neither fires after the fragment is gone. The countdown is also
     * cleared, so a later call builds a new one.
     */
    @Override
    public void onDestroy() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (viewLimitTimer != null) viewLimitTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that notifyCoinReward does nothing after the host is detached.
        coinRewardListener = null;
    }


    /**
     * Passes a reward amount to the host activity when one is attached.
     */
    public void notifyCoinReward(long coinReward) {
        if (coinRewardListener != null) {
            coinRewardListener.onCoinsEarned(coinReward);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Shows a loaded rewarded ad once. If none is loaded but the SDK is ready, it only requests
     * one, so the user must try again after it loads; before initialization nothing happens.
     */
    public void showAd() {
        if (adReady) {
            adReady = false;
            UnityAds.show(getActivity(), AppUtils.UNITY_REWARDED_PLACEMENT_ID, new UnityAdsShowOptions(), adShowListener);
        } else if (UnityAds.isInitialized()) {
            UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, adLoadListener);
        }
    }

    /* Fragment Override */

    private long pausedAt = 0;

    @Override
    public void onResume() {
        super.onResume();
        pausedAt = System.currentTimeMillis();
        try {
            // The countdown service started in playCampaignVideo is stopped whenever the fragment
            // resumes.
            Intent intent = new Intent(getActivity(), DemNguocThoiGianServices.class);
            getActivity().stopService(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // On return from a video, the view counts only if the time away reached timeR seconds
        // minus three. With timeR 60 that needs 57000 ms; returning after 50 s gives no reward and
        // turns auto-play off.
        if (isWatchingVideo) {
            isWatchingVideo = false;
            long ltime = TimeTracker.getInstance().getDate().getTime();

            if (currentCampaign != null &&
                    !currentCampaign.getVideoId().equals("") &&
                    ltime - watchStartTime < (currentCampaign.getTimeR() * 1000L - 3000L)) {
                if (autoPlayEnabled)
                    autoPlaySwitch.setChecked(false);

            } else {
                onVideoWatched();
                queryDatabase();
            }

        }

    }

    /**
     * Videos credited since the last automatic rewarded ad.
     */
    private long adWatchCount = 0;
    /**
     * Time of the last accepted search, used by queryDatabase's one-second throttle.
     */
    private long lastQueryTime = 0;
    private boolean autoPlayEnabled = false;
    /**
     * Set when a video is opened and cleared on the next onResume, so each opening is judged once.
     */
    private boolean isWatchingVideo = false;
    /**
     * TimeTracker time in milliseconds when the video was opened.
     */
    private long watchStartTime = 0;

    @Override
    public void onInitializationComplete() {
        Log.v("UnityAdsExample", "onInitializationComplete: ");
        UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, adLoadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        Log.e("UnityAdsExample", "Unity Ads initialization failed with error: [" + error + "] " + message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement CoinRewardListener; otherwise attaching fails with a
        // RuntimeException.
        if (!(context instanceof CoinRewardListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        coinRewardListener = (CoinRewardListener) context;
    }

    private CoinRewardListener coinRewardListener;

    /**
     * Implemented by the host activity to receive the coins credited for each watched video.
     */
    public interface CoinRewardListener {
        void onCoinsEarned(long coinReward);
    }


}
