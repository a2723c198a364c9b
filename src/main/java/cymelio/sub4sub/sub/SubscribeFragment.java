/*
 * Runs the subscribe-exchange screen. It loads the user's daily counters and already-subscribed
 * channels, picks a campaign from the database, sends the user to YouTube with a countdown
 * service, and on return compares a scraped subscriber count with a baseline before crediting
 * coins. Control flows from loadUserStats to loadSubscribedChannels; its listeners call
 * checkSubscribeLimit, which calls loadNextChannel and then showNoCampaignState to display a
 * campaign and take the baseline. Shared counters and the VIP flag live in UChannelApplication,
 * the subscribed list is mirrored in Prefs and the database, and Unity Ads supplies rewarded
 * videos.
 */
package cymelio.sub4sub.sub;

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
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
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
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.linhtinh.Prefs;
import cymelio.sub4sub.linhtinh.TimeTracker;
import cymelio.sub4sub.model.Campaign2;
import cymelio.sub4sub.model.CoinReward;
import cymelio.sub4sub.model.SubscriberInfo;
import cymelio.sub4sub.model.VideoStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The host must implement OnFragmentInteractionListener, or onAttach throws. The fragment is also
 * the click handler for every button and the Unity Ads initialization listener.
 */
public class SubscribeFragment extends Fragment implements View.OnClickListener, IUnityAdsInitializationListener {

    private OnFragmentInteractionListener listener;

    private String argParam1;
    private String argParam2;
    private Button likeButton;

    private ImageView channelLogo;
    private ImageView videoThumb;
    private TextView channelNameText;
    private ProgressDialog loadingDialog;
    private ProgressDialog checkingDialog;
    private Context appContext;
    private RelativeLayout noCampaignLayout;
    private RelativeLayout pageLikeContent;
    private TextView noPageText;
    private TextView instructionText;
    private CardView channelInfoLayout;
    private Button seeOtherButton;
    private LinearLayout likePageButtonLayout;
    private AdView adView;

    private String savedUserId;
    /**
     * Set just before the user leaves for YouTube; onResume consumes it once to decide whether the
     * user is coming back from a campaign.
     */
    private boolean waitingForVideo = false;
    /**
     * Cooldown length in seconds; startCooldownTimer works in milliseconds, so 10 gives a 10,000
     * ms window.
     */
    private int countdownSeconds = 10;
    private Button earnCoinButton;
    private Button earnCoinNoChannelButton;
    private RelativeLayout instructionLayout;
    private RelativeLayout countdownLayout;
    private TextView countdownText;
    private CountDownTimer cooldownTimer;

    private CountDownTimer dailyLimitTimer;
    private TextView noChannelExtraText;
    private Button reloadButton;
    /**
     * Stamped with TimeTracker time each time a campaign query starts.
     */
    private long lastChannelRequestTime = 0;
    private Campaign2 currentChannel;

    /**
     * Becomes true once the subscribed list has been checked against the remote count. Until then,
     * checkSubscribeLimit reloads the list instead of fetching a campaign.
     */
    boolean channelListLoaded = false;
    /**
     * Channel ids the user has already subscribed to. loadNextChannel skips campaigns for these
     * channels, and openSubscribeTarget uses the list size for the touch-blocking pref.
     */
    ArrayList<String> channelIds;

    /**
     * TimeTracker time at which the campaign video was opened. A value of zero makes the
     * watch-time check in onResume pass.
     */
    private Long videoStartTime = 0l;
    private int pendingCheck = 0;
    private View rootView;

    /**
     * Only a successful load sets unityAdLoaded; showAd reads the flag and clears it.
     */
    private IUnityAdsLoadListener unityLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            unityAdLoaded = true;
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            Log.e("UnityAdsExample", "Unity Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);
        }
    };
    /**
     * Reloads the placement after every finished or failed show so the next showAd has an ad
     * ready. Only a COMPLETED state pays the reward.
     */
    private IUnityAdsShowListener unityShowListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            UnityAds.load(placementId, unityLoadListener);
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
            UnityAds.load(placementId, unityLoadListener);
            Log.v("UnityAdsExample", "onUnityAdsShowComplete: " + placementId);
            if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                grantVideoReward();
            }
        }
    };
    /**
     * Set by unityLoadListener and cleared by showAd before each show, so one loaded ad is shown
     * at most once.
     */
    boolean unityAdLoaded = false;
    private BannerView.IListener bannerListener = new BannerView.IListener() {
        @Override
        public void onBannerLoaded(BannerView bannerAdView) {
            /**
             * Callback method called once ad content has been loaded into container
             *
             * @param bannerAdView BannerView instance that has been loaded
             *
             * @see BannerView
             */
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
            /**
             * Callback method called if ad content fails to load into container
             *
             * @param bannerAdView BannerView instance for which content could not be loaded
             * @param errorInfo Information about load error
             *
             * @see BannerView
             * @see BannerErrorInfo
             */
            Log.e("UnityAdsExample", "Unity Ads failed to load banner for " + bannerAdView.getPlacementId() + " with error: [" + errorInfo.errorCode + "] " + errorInfo.errorMessage);
        }

        @Override
        public void onBannerClick(BannerView bannerAdView) {
            /**
             * Callback method called when Unity Ads opens an ad over current application activity as a result of user clicking on ad banner
             *
             * @param bannerAdView BannerView instance on which user clicked
             *
             * @see BannerView
             */
            Log.v("UnityAdsExample", "onBannerClick: " + bannerAdView.getPlacementId());
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerAdView) {
            Log.v("UnityAdsExample", "onBannerLeftApplication: " + bannerAdView.getPlacementId());
        }
    };

    /**
     * Receives the count scraped after the visit. A reading of -1 (fetch or parse failed) or a
     * count above lastSubscriberCount goes to onSubscribeConfirmed. Example: a baseline of 120 and
     * 121 afterwards confirms, while 120 or lower opens the retry dialog. With no baseline (-1),
     * any reading of 0 or more confirms.
     */
    final void showUnsubscribedDialog(int subCountAfter) {
        boolean is_cheating=true;
        if (subCountAfter>-1) {
            if (subCountAfter <= lastSubscriberCount) {
                is_cheating=false;
            }
        }
        if (is_cheating) {
            onSubscribeConfirmed();
        } else {
            String message = getString(R.string.chua_dang_ky),
                    tinnhan = getString(R.string.chuadangkychitiet),
                    dangkylai = getString(R.string.dangkylai);

            try {
                new androidx.appcompat.app.AlertDialog.Builder(appContext)
                        .setTitle(message)
                        .setMessage(tinnhan)
                        .setPositiveButton(dangkylai, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reopens the same campaign with willCountTowards false, which
                                // zeroes the countdown and videoStartTime. The next onResume
                                // therefore skips the watch-time dialog and goes straight to the
                                // count check.
                                openSubscribeTarget(false);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.xem_cai_khac), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Skipping moves on to another campaign, still subject to the
                                // daily limit.
                                checkSubscribeLimit();
                                dialog.dismiss();
                            }
                        }).create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Baseline subscriber count scraped when the campaign was shown; -1 means no value has been
     * read.
     */
    int lastSubscriberCount = -1;
    /**
     * Holds the same ids as channelIds, newest first, joined with "~", and is saved in Prefs under
     * a key that includes the user id.
     */
    String channelIdsString = "";
    /**
     * Consecutive campaign lookups that produced nothing usable; loadNextChannel gives up at 10.
     */
    private int retryCount = 0;
    private int pendingCount = 0;
    private boolean pendingFlag = false;


    /**
     * Seeds channelIds from the Prefs copy, then reads the remote count so RemoteSizeListener can
     * decide whether the whole remote list must be downloaded. Without a current-user ref it
     * returns and changes nothing.
     */
    private void loadSubscribedChannels() {
        if (FirebaseRefs.getCurrentUserRef() == null) {
            return;
        }
        channelIdsString = Prefs.getString(Prefs.channelIdsKey + FirebaseRefs.currentUserId(), "");
        backupChannelIdsString = Prefs.getString(Prefs.channelIdsBackupKey + FirebaseRefs.currentUserId(), "");
        // Splitting an empty string returns one empty element, so with nothing stored the list
        // starts with size 1.
        channelIds = new ArrayList<String>(Arrays.asList(channelIdsString.split("~")));
        DatabaseReference remoteSizeRef = FirebaseRefs.subscribedCountRef();
        remoteSizeRef.addListenerForSingleValueEvent(new RemoteSizeListener(this, remoteSizeRef));

    }
    private String backupChannelIdsString="";

    /**
     * Fills UChannelApplication.todayStats only while it is null, then continues to
     * loadSubscribedChannels on every path, including read errors. A null todayCountRef is handled
     * as signed out.
     */
    private void loadUserStats() {
        if (FirebaseRefs.todayCountRef() == null) {
            notifyLoginRequired();
            return;
        }
        if (UChannelApplication.todayStats == null) {
            FirebaseRefs.todayCountRef().addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {
                        UChannelApplication.todayStats = dataSnapshot.getValue(VideoStats.class);
                        // Stored stats older than 20 hours (72,000,000 ms) are replaced with zero
                        // counts, passing the current time. For example, stats stamped 21 hours
                        // ago are discarded.
                        if (TimeTracker.getInstance().getDate().getTime() - ((Long) UChannelApplication.todayStats.getTime()) > 1000 * 60 * 60 * 20) {
                            UChannelApplication.todayStats = new VideoStats(0l, 0l, 0l, TimeTracker.getInstance().getDate().getTime(), 0l);
                        }
                    } else {
                        // With no record, every field is zero, including the time.
                        // startDailyLimitTimer then computes a negative remainder and clamps it to
                        // zero.
                        UChannelApplication.todayStats = new VideoStats(0l, 0l, 0l, 0l, 0l);
                    }
                    // Counters held in pendingStats are merged by taking the larger value for each
                    // of view, like and sub, and the pending copy is then dropped.
                    if (UChannelApplication.pendingStats != null) {
                        UChannelApplication.todayStats.setView(Math.max(UChannelApplication.todayStats.getView(), UChannelApplication.pendingStats.getView()));
                        UChannelApplication.todayStats.setLike(Math.max(UChannelApplication.todayStats.like, UChannelApplication.pendingStats.getLike()));
                        UChannelApplication.todayStats.setSub(Math.max(UChannelApplication.todayStats.getSub(), UChannelApplication.pendingStats.getSub()));

                        UChannelApplication.pendingStats = null;
                    }
                    loadSubscribedChannels();
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                    // On a read error the day starts from zeros, followed by the same pending
                    // merge.
                    UChannelApplication.todayStats = new VideoStats(0l, 0l, 0l, 0l, 0l);

                    if (UChannelApplication.pendingStats != null) {
                        UChannelApplication.todayStats.setView(Math.max(UChannelApplication.todayStats.getView(), UChannelApplication.pendingStats.getView()));
                        UChannelApplication.todayStats.setLike(Math.max(UChannelApplication.todayStats.like, UChannelApplication.pendingStats.getLike()));
                        UChannelApplication.todayStats.setSub(Math.max(UChannelApplication.todayStats.getSub(), UChannelApplication.pendingStats.getSub()));

                        UChannelApplication.pendingStats = null;
                    }
                    loadSubscribedChannels();
                }
            });
        } else {
            loadSubscribedChannels();
        }
    }

    /**
     * Lets checkSubscribeLimit ignore calls that arrive less than one second after the last
     * accepted one.
     */
    private long lastActionTime = 0;

    /**
     * Scrapes the campaign's video page on a one-off background thread; the result returns on the
     * main thread through SubscriberCountParser. showDialog true is the after-visit check and
     * keeps a non-cancelable loading dialog up; false takes a silent baseline and closes the
     * dialog.
     */
    private void fetchSubscriberCount(final boolean showDialog) {
        if (loadingDialog != null) {
            if (showDialog) {
                showLoadingDialog(getString(R.string.dangky_kenh), getString(R.string.dangky_kenh_tinhan), false);
            } else {
                dismissLoadingDialog();
            }
        }
        String url = "https://www.youtube.com/watch?v=" + currentChannel.getVideoId();
        long startTime = System.currentTimeMillis();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        long executeTime = System.currentTimeMillis();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new ChannelPageFetcher(this, url, handler, showDialog, startTime, executeTime));
        // shutdown lets the queued fetch finish and then ends the thread, so each call's executor
        // winds itself down.
        executor.shutdown();

    }

    /**
     * Guarded so it can run after onDestroy has nulled the dialog; exceptions from dismissing are
     * printed, not thrown.
     */
    final void dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the post-subscribe cooldown from the timestamp saved in Prefs, so it survives view
     * recreation. Example: a subscribe 4,000 ms ago with a 10-second window gives a 6,000 ms
     * timer. An elapsed time of 10,000 ms or more, including a saved value of 0, runs nothing.
     */
    private void startCooldownTimer() {

        Long savedTime = Prefs.getLong("time_counter_subscribed",0l);
        Long timeParsed = System.currentTimeMillis() - savedTime;
        if (timeParsed > 0 && timeParsed < countdownSeconds * 1000) {
            cooldownTimer = new CountDownTimer(countdownSeconds * 1000 - timeParsed, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows whole seconds left; 5,400 ms displays as 5.
                    countdownText.setText(String.valueOf((int) (millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    earnCoinButton.setVisibility(View.INVISIBLE);
                    countdownLayout.setVisibility(View.INVISIBLE);
                    likePageButtonLayout.setVisibility(View.VISIBLE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    // nextInt(99) yields 0–98, so 35 of 99 values offer a rewarded ad. This only
                    // happens for non-VIP users who already have more than two subs or more than
                    // two likes today.
                    if (new Random().nextInt(99) < 35 && !UChannelApplication.isVip) {
                        if (UChannelApplication.todayStats != null && (UChannelApplication.todayStats.getSub() > 2||UChannelApplication.todayStats.getLike() > 2)) {
                            requestRewardAd();
                        }
                    }
                    // Clearing the timestamp stops a later startCooldownTimer from restarting the
                    // countdown.
                    Prefs.putLong("time_counter_subscribed",0l);
                }
            }.start();
            // While counting down, the earn-coin button and counter replace the subscribe
            // controls.
            earnCoinButton.setVisibility(View.VISIBLE);
            countdownLayout.setVisibility(View.VISIBLE);
            likePageButtonLayout.setVisibility(View.INVISIBLE);
            instructionLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counts down to 20 hours after todayStats' time and refreshes the limit message every second.
     * Example: stats stamped 15 hours ago give 18,000,000 ms; a stamp older than 20 hours gives a
     * negative value, clamped to 0, so the timer finishes at once. Requires todayStats to be set.
     */
    private void startDailyLimitTimer() {
        long time = 1000 * 60 * 60 * 20 - TimeTracker.getInstance().getDate().getTime() + ((Long) UChannelApplication.todayStats.getTime());
        if (time < 0) {
            time = 0;
        }
        // Cancelling the old timer first leaves only one ticking when checkSubscribeLimit runs
        // again.
        if (dailyLimitTimer != null) dailyLimitTimer.cancel();
        dailyLimitTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    // Splits the remainder into hours, minutes and seconds: 3,725 s gives 1 h, 2
                    // min, 5 s.
                    long second = millisUntilFinished / 1000;
                    long hour = second / 3600;
                    long minute = (second % 3600) / 60;
                    second = second % 3600;
                    second = second % 60;
                    // Ticks can arrive after the fragment is detached; without an activity there
                    // is no string resource to format, so the tick is skipped.
                    if(getActivity()==null){
                        return;
                    }
                    // The count shown is today's subs, or the IP-wide count when that is above the
                    // remote-config IP cap. The VIP wording is used only when the IP cap is not
                    // what stopped the user.
                    long realLimit = UChannelApplication.todayStats.getSub();
                    boolean limitedByIp=false;
                    if (com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("subchat_is_enable_limit_ip")&&UChannelApplication.countTodayIp!=null) {
                        if (UChannelApplication.countTodayIp.getSub()>com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("subchat_limit_sub_ip")) {
                            limitedByIp=true;
                            realLimit = UChannelApplication.countTodayIp.getSub();
                        }
                    }
                    String timeRemain;
                    if (UChannelApplication.isVip&&!limitedByIp) {
                        timeRemain = String.format(getActivity().getString(R.string.subscribe_daily_limitation_extra_for_vip), realLimit, (int) hour, (int) minute, (int) second);
                    } else {
                        timeRemain = String.format(getActivity().getString(R.string.subscribe_daily_limitation_extra), realLimit, (int) hour, (int) minute, (int) second);

                    }
                    SpannableString ss1 = new SpannableString(timeRemain);
                    // Enlarges the final nine characters of the formatted text to twice the normal
                    // size.
                    ss1.setSpan(new RelativeSizeSpan(2f), ss1.length() - 9, ss1.length(), 0); // set size
                    noChannelExtraText.setText(ss1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinish() {
                // When the timer ends a new day may have begun, so stale stats are reset before
                // the limit is checked again.
                if (TimeTracker.getInstance().getDate().getTime() - ((Long) UChannelApplication.todayStats.getTime()) > 1000 * 60 * 60 * 20) {
                    UChannelApplication.todayStats = new VideoStats(0l, 0l, 0l, TimeTracker.getInstance().getDate().getTime(), 0l);
                }
                checkSubscribeLimit();
            }
        }.start();
    }

    /**
     * Linear scan with exact string matching over channelIds.
     */
    private Boolean containsChannel(String idParam) {
        for (int i = 0; i < channelIds.size(); i++) {
            if (channelIds.get(i).equals(idParam)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reward amount comes from remote config. The toast is skipped when detached, but the
     * reward record is written either way.
     */
    private void grantVideoReward() {
        try {
            if (getContext() != null) {
                Toast.makeText(getContext(), String.format(getString(R.string.nhan_duoc_coin), com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward")), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        FirebaseRefs.logAdsRewardRef().setValue(new CoinReward(com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward"), ServerValue.TIMESTAMP));
    }

    /**
     * Re-entry point after most steps: loads stats when missing, otherwise either shows the limit
     * screen or fetches the next campaign. Calls within one second of the last accepted one are
     * dropped, so a second tap inside that window does nothing.
     */
    final void checkSubscribeLimit() {
        if (UChannelApplication.todayStats == null) {
            loadUserStats();
            return;
        }

        if (System.currentTimeMillis() - lastActionTime < 1000) {
            return;
        }
        lastActionTime = System.currentTimeMillis();
        try {
            // Daily cap from remote config, raised by 10 for VIP users; for example, a cap of 20
            // becomes 30.
            long realLimit = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("subchat_limit_sub");
            if (UChannelApplication.isVip) {
                realLimit = realLimit + 10;
            }
            boolean limitedByIp=false;
            // The IP limit applies only when remote config enables it and an IP count exists, and
            // only when that count is strictly above the IP cap.
            if (com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("subchat_is_enable_limit_ip")&&UChannelApplication.countTodayIp!=null) {
                if (UChannelApplication.countTodayIp.getSub()>com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("subchat_limit_sub_ip")) {
                    limitedByIp=true;
                }
            }
            // At or over the cap, the campaign is cleared and the no-campaign layout shows the
            // limit text with a countdown. VIP users lose the reload button; others see it
            // relabelled as upgrade.
            if (UChannelApplication.todayStats == null || UChannelApplication.todayStats.getSub() >= realLimit||limitedByIp) {
                startDailyLimitTimer();
                if (UChannelApplication.isVip) {
                    reloadButton.setVisibility(View.GONE);
                } else {
                    reloadButton.setText(getString(R.string.upgrade));
                }
                currentChannel = null;
                noCampaignLayout.setVisibility(View.VISIBLE);
                pageLikeContent.setVisibility(View.INVISIBLE);
                noPageText.setText(getString(R.string.subscribe_limitation));
            } else {
                // The list must be loaded before a campaign is chosen so already-subscribed
                // channels can be skipped; otherwise the list loaders call back here when done.
                if (channelListLoaded) {
                    currentChannel = null;
                    retryCount = 0;
                    loadNextChannel();
                } else {
                    loadSubscribedChannels();
                }
            }
        } catch (IllegalStateException exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Credits the current campaign: saves the cooldown start, adds the channel to the skip list,
     * records the subscription locally and remotely, then moves on. With no current campaign only
     * an error toast appears, though the cooldown timestamp is still saved.
     */
    private void onSubscribeConfirmed() {
        Prefs.putLong("time_counter_subscribed",System.currentTimeMillis());
        if (currentChannel != null) {
            if (channelIds == null) {
                channelIds = new ArrayList<String>();
            }
            channelIds.add(currentChannel.getChannelId());
            recordSubscription(currentChannel);
            checkSubscribeLimit();
        } else {
            try {
                Toast.makeText(getActivity(), getString(R.string.dang_ky_loi_tin_nhan), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        if(!UChannelApplication.isVip){
            // VIP users get no cooldown. For others it starts 500 ms later, reading the timestamp
            // saved at the top of this method.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCooldownTimer();

                }
            },500);
        }
    }

    /**
     * Queries the single campaign with the smallest value under the child named by
     * FirebaseRefs.lastTimeKey. A usable campaign gets its lasTime set to the server time and
     * becomes currentChannel. Unusable results retry after retryDelayMs through
     * scheduleNextChannel, and after 10 failed tries the method stops and shows the empty layout.
     */
    private void loadNextChannel() {
        // A cancelable loading dialog covers the lookup; showNoCampaignState dismisses it on both
        // of its paths.
        showLoadingDialog("", "", true);
        if (retryCount >= 10) {
            currentChannel = null;
            showNoCampaignState();
            return;
        }

        lastChannelRequestTime = TimeTracker.getInstance().getDate().getTime();
        FirebaseRefs.subCampaignsRef().orderByChild(FirebaseRefs.lastTimeKey).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                // Only a "Permission denied" error is handled: it shows a non-cancelable notice
                // whose OK button finishes the activity. Other errors leave the screen as it is.
                if (databaseError == null) {
                    return;
                }
                if (databaseError.getMessage().equals("Permission denied")) {
                    try {
                        android.app.AlertDialog ad = new android.app.AlertDialog.Builder(appContext)
                                .setTitle(getString(R.string.ungdungdangbaotri))
                                .setMessage(getString(R.string.app_under_maintain_message))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().finish();
                                    }
                                })
                                .create();
                        ad.setCancelable(false);
                        ad.show();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot campaignSnapshot : dataSnapshot.getChildren()) {
                        Campaign2 campaignRead = null;
                        try {
                            campaignRead = campaignSnapshot.getValue(Campaign2.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (campaignRead != null) {
                            // Records without a key, with the key "wrongkey", or without a channel
                            // id are deleted from the database and count as a failed try.
                            if (campaignRead.getKey() == null || campaignRead.getKey().equals("wrongkey") || campaignRead.getChannelId() == null || campaignRead.getChannelId().equals("")) {
                                campaignSnapshot.getRef().removeValue();
                                retryCount++;
                                scheduleNextChannel();
                                return;
                            }

                            DatabaseReference lasRem = FirebaseRefs.subCampaignsRef().child(campaignRead.getKey()).child("lasTime");
                            int order = campaignRead.getOrder();
                            // A campaign whose curSub has reached its order gets lasTime set to
                            // Long.MAX_VALUE. retryCount is forced to 10, so the rescheduled call
                            // stops at once and shows the empty layout.
                            if (campaignRead.getCurSub() >= order) {
                                if (((Long) campaignRead.getLasTime()) < Long.MAX_VALUE) {
                                    lasRem.setValue(Long.MAX_VALUE);
                                }
                                retryCount = 10;
                                scheduleNextChannel();
                                return;
                            } else {
                                lasRem.setValue(ServerValue.TIMESTAMP);
                            }
                            // A channel not yet subscribed becomes currentChannel, and continue
                            // just ends the one-item loop. A channel already in the list counts as
                            // a failed try and triggers a retry.
                            if (!containsChannel(campaignRead.getChannelId())) {
                                currentChannel = campaignRead;
                                retryCount = 0;
                                continue;
                            } else {
                                retryCount++;
                                scheduleNextChannel();
                                return;
                            }
                        }

                    }
                } else {
                    showNoCampaignState();
                    return;
                }
                // Reached after the loop: this displays the chosen campaign when one is set and
                // its isIp flag is true, and otherwise shows the empty layout.
                showNoCampaignState();
            }
        });
    }

    /**
     * Posts to the main-thread handler, so retries are spaced by retryDelayMs rather than running
     * back to back.
     */
    private void scheduleNextChannel() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNextChannel();
            }
        }, retryDelayMs);
    }

    /**
     * Applies a confirmed subscription everywhere: campaign progress, the user's log and coins,
     * today's counters and both copies of the subscribed list. An empty key or "wrongkey" stops it
     * before any write.
     */
    private void recordSubscription(final Campaign2 target) {
        if (target == null) {
            return;
        }
        if (target.getKey().equals("")) {
            return;
        }
        if (target.getKey().equals("wrongkey")) {
            return;
        }
        final DatabaseReference remoteOrder = FirebaseRefs.subCampaignsRef().child(target.getKey()).child("lasTime");
        final DatabaseReference finishTime = FirebaseRefs.subCampaignsRef().child(target.getKey()).child("finTime");
        final DatabaseReference ipLimiterRef = FirebaseRefs.subCampaignsRef().child(target.getKey()).child("ip");
        final int order = target.getOrder();

        // The transaction raises curSub by one. When the new value reaches order, lasTime is set
        // to Long.MAX_VALUE, finTime is stamped and ip is set to false; otherwise lasTime gets the
        // server time. A null curSub is returned unchanged. Example: order 50 with curSub 49
        // closes the campaign.
        FirebaseRefs.subCampaignsRef().child(target.getKey()).child("curSub").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer curSub = mutableData.getValue(Integer.class);

                if (curSub == null) {
                    return Transaction.success(mutableData);
                }

                Integer tmp = curSub + 1;
                if (tmp >= order) {
                    remoteOrder.setValue(Long.MAX_VALUE);
                    finishTime.setValue(ServerValue.TIMESTAMP);
                    ipLimiterRef.setValue(false);
                } else {
                    remoteOrder.setValue(ServerValue.TIMESTAMP);
                }
                mutableData.setValue(tmp);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(com.google.firebase.database.DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
            }
        });

        // Coins paid are the campaign's timeR plus the remote-config rate; for example, timeR 30
        // and rate 5 pay 35.
        long timeR = target.getTimeR() + com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("subchat_sub_coin_rate");

        saveSubscriptionRecord(target, timeR);
        // todayStats must be set here; checkSubscribeLimit only leads to a campaign once it has
        // been loaded.
        UChannelApplication.todayStats.setSub(UChannelApplication.todayStats.getSub() + 1);
        if (com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("subchat_is_enable_limit_ip")&&UChannelApplication.countTodayIp!=null) {
            UChannelApplication.countTodayIp.setSub(UChannelApplication.countTodayIp.getSub()+1);

        }

        // Prepending keeps the string newest-first, the same order ChannelIdsLoadListener produces
        // when it rebuilds it.
        if (channelIdsString.equals("")) {
            channelIdsString = target.getChannelId();
        } else {
            channelIdsString = target.getChannelId() + "~" + channelIdsString;
        }
        Prefs.putString(Prefs.channelIdsKey + FirebaseRefs.currentUserId(), channelIdsString);
        // Pushing to the list and atomically incrementing the remote count together keep the two
        // equal. RemoteSizeListener compares them to decide whether to download the list again.
        FirebaseRefs.subscribedListRef().push().setValue(target.getChannelId());

        FirebaseRefs.subscribedCountRef().setValue(ServerValue.increment(1L));
        FirebaseRefs.subscribedCountTodayRef().setValue(ServerValue.increment(1L));
        try {
            notifyCoinsEarned(timeR);
            Toast.makeText(getContext(), String.format(getString(R.string.nhan_duoc_coin), timeR), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Prefs.putBoolean(Prefs.pendingAdKey, false);

    }

    /**
     * Appends a SubscriberInfo entry under the campaign key with the user's uid, the coin amount
     * and the server time. A signed-out user triggers the login callback instead.
     */
    private void saveSubscriptionRecord(final Campaign2 target, long timeR) {
        if (target == null) {
            return;
        }
        if (target.getKey().equals("")) {
            return;
        }
        if (target.getKey().equals("wrongkey")) {
            return;
        }
        savedUserId = Prefs.getString(Prefs.savedUserIdKey, "");
        com.google.firebase.auth.FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            notifyLoginRequired();
            return;
        }
        FirebaseRefs.logSubRef().child(target.getKey()).push().setValue(new SubscriberInfo(currentUser.getUid(), timeR, ServerValue.TIMESTAMP));

    }

    private void requestRewardAd() {
        showAd();
    }

    /**
     * Does nothing if the dialog is already showing, so a visible dialog's title and message are
     * never replaced. A non-cancelable dialog becomes cancelable after 10 seconds. While
     * checkingDialog is visible, the loading dialog is configured but not shown.
     */
    private void showLoadingDialog(String s1, String s2, boolean enableCancel) {
        try {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitle(s1);
                loadingDialog.setMessage(s2);
                loadingDialog.setCancelable(enableCancel);
                if (!enableCancel) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.setCancelable(true);
                            }
                        }
                    }, 10000);
                }

                if (checkingDialog != null && checkingDialog.isShowing()) {
                } else {
                    loadingDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delay between campaign retries in milliseconds. The field is static, so every instance
     * shares it.
     */
    private static int retryDelayMs = 400;

    /**
     * Runs the same curSub transaction as recordSubscription without crediting the user. A null
     * key or one shorter than 10 characters is skipped.
     */
    private void incrementRemoteCurSub(final Campaign2 target) {
        if (target == null) {
            return;
        }
        if (target.getKey()==null||target.getKey().length()<10) {
            return;
        }
        final DatabaseReference remoteOrder = FirebaseRefs.subCampaignsRef().child(target.getKey()).child("lasTime");
        final DatabaseReference finishTime = FirebaseRefs.subCampaignsRef().child(target.getKey()).child("finTime");
        final DatabaseReference ipLimiterRef = FirebaseRefs.subCampaignsRef().child(target.getKey()).child("ip");
        final int order = target.getOrder();

        FirebaseRefs.subCampaignsRef().child(target.getKey()).child("curSub").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer curSub = mutableData.getValue(Integer.class);

                if (curSub == null) {
                    return Transaction.success(mutableData);
                }

                Integer tmp = curSub + 1;
                if (tmp >= order) {
                    remoteOrder.setValue(Long.MAX_VALUE);
                    finishTime.setValue(ServerValue.TIMESTAMP);
                    ipLimiterRef.setValue(false);
                } else {
                    remoteOrder.setValue(ServerValue.TIMESTAMP);
                }
                mutableData.setValue(tmp);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(com.google.firebase.database.DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
            }
        });
    }


    /**
     * Sends the user to YouTube for the current campaign. With no video id, the channel page opens
     * and no countdown service starts. With a video id on API 23 or higher, overlay permission
     * comes first: if it is missing, only the permission screen opens and waitingForVideo is left
     * unchanged.
     */
    private void openSubscribeTarget(final boolean willCountTowards) {
        if (currentChannel == null) {
            return;
        }
        long timeR = currentChannel.getTimeR() + com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("subchat_sub_coin_rate");
        if (currentChannel.getVideoId() == null || currentChannel.getVideoId().equals("")) {
            waitingForVideo = true;
            openChannelPage(currentChannel.getChannelId());
        } else {

            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(getContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getContext().getPackageName()));
                    getContext().startActivity(intent);
                } else {
                    try {
                        waitingForVideo = true;

                        videoStartTime = TimeTracker.getInstance().getDate().getTime();
                        // The countdown is timeR plus 0–4 extra seconds; for example, timeR 30
                        // gives 30 to 34. willCountTowards false zeroes both this and
                        // videoStartTime.
                        int realTimeCountdown = new Random().nextInt(5) + currentChannel.getTimeR();
                        if (!willCountTowards) {
                            videoStartTime = 0l;
                            realTimeCountdown = 0;
                        }
                        openVideoPage(currentChannel.getVideoId());


                        Intent timeIntent = new Intent(getActivity(), DemNguocThoiGianServices.class);

                        // The countdown and coin values go both into the service intent and into
                        // Prefs, together with the campaign type.
                        timeIntent.putExtra(AppUtils.campaignTimeExtra, realTimeCountdown);
                        timeIntent.putExtra(AppUtils.campaignCoinExtra, timeR);

                        Prefs.putInt(AppUtils.campaignTimeExtra, realTimeCountdown);
                        Prefs.putLong(AppUtils.campaignCoinExtra, timeR);
                        Prefs.putInt(AppUtils.campaignTypeExtra, AppUtils.typeSub);
                        // With more than 10 known channel ids the is_need_block_touch pref is set
                        // to true, otherwise to false.
                        if (channelIds.size() > 10) {
                            Prefs.putBoolean("is_need_block_touch", true);
                        } else {
                            Prefs.putBoolean("is_need_block_touch", false);
                        }
                        getActivity().startService(timeIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If starting the service fails, the video still opens with the watch-time
                        // clock running but without a countdown service.
                        waitingForVideo = true;
                        videoStartTime = TimeTracker.getInstance().getDate().getTime();
                        openVideoPage(currentChannel.getVideoId());
                    }
                }

            } else {
                // Below API 23 no overlay permission is requested; the steps otherwise match the
                // branch above.
                try {
                    waitingForVideo = true;

                    videoStartTime = TimeTracker.getInstance().getDate().getTime();
                    int realTimeCountdown = new Random().nextInt(5) + currentChannel.getTimeR();
                    if (!willCountTowards) {
                        videoStartTime = 0l;
                        realTimeCountdown = 0;
                    }
                    openVideoPage(currentChannel.getVideoId());

                    Intent timeIntent = new Intent(getActivity(), DemNguocThoiGianServices.class);

                    timeIntent.putExtra(AppUtils.campaignTimeExtra, realTimeCountdown);
                    timeIntent.putExtra(AppUtils.campaignCoinExtra, timeR);
                    Prefs.putInt(AppUtils.campaignTimeExtra, realTimeCountdown);
                    Prefs.putLong(AppUtils.campaignCoinExtra, timeR);
                    Prefs.putInt(AppUtils.campaignTypeExtra, AppUtils.typeSub);
                    if (channelIds.size() > 10) {
                        Prefs.putBoolean("is_need_block_touch", true);
                    } else {
                        Prefs.putBoolean("is_need_block_touch", false);
                    }
                    getActivity().startService(timeIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    waitingForVideo = true;
                    videoStartTime = TimeTracker.getInstance().getDate().getTime();
                    openVideoPage(currentChannel.getVideoId());
                }
            }
        }
    }

    /**
     * Shows the current campaign when one is set and its isIp flag is true: it shows the thumbnail
     * and instructions and takes a silent baseline subscriber count. In every other case it shows
     * the empty layout and closes the loading dialog.
     */
    private void showNoCampaignState() {
        try {
            showLoadingDialog("", "", true);

            if (currentChannel != null && currentChannel.isIp()) {
                dismissLoadingDialog();
                if (noCampaignLayout.getVisibility() == View.VISIBLE) {
                    noCampaignLayout.setVisibility(View.GONE);
                }
                if (pageLikeContent.getVisibility() != View.VISIBLE) {
                    pageLikeContent.setVisibility(View.VISIBLE);
                }
                // nextInt(10) % 2 picks either instruction text with even odds, since five of the
                // ten values are even.
                if (new Random().nextInt(10) % 2 == 0) {
                    instructionText.setText(getString(R.string.sub_huong_dan));
                } else {
                    instructionText.setText(getString(R.string.huongdandanky2));
                }
                // When the debug flag is on, the campaign's fields replace the instruction text.
                if (AppUtils.debugCampaignInfo) {
                    instructionText.setText(" key: " + currentChannel.getKey() + " own: " + currentChannel.getOwnId() + " order: " + currentChannel.getOrder() + " curSub: " + currentChannel.getCurSub() + " channelId: " + currentChannel.getChannelId());
                }

                videoThumb.setVisibility(View.VISIBLE);
                channelLogo.setVisibility(View.GONE);
                channelNameText.setVisibility(View.GONE);
                try {
                    // A bad video id can make Picasso throw IllegalArgumentException; it is caught
                    // so the rest of the setup still runs.
                    String url = "https://img.youtube.com/vi/" + currentChannel.getVideoId() + "/0.jpg";
                    Picasso.get().load(url).into(videoThumb);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Silent fetch: the scraped count becomes lastSubscriberCount, the baseline
                // compared after the user returns.
                fetchSubscriberCount(false);
            } else {
                noCampaignLayout.setVisibility(View.VISIBLE);
                pageLikeContent.setVisibility(View.INVISIBLE);
                dismissLoadingDialog();
            }
        } catch (IllegalStateException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Tries the YouTube app first and falls back to any app that handles the URL when the app is
     * not installed.
     */
    private void openChannelPage(String id) {
        String youtubeUrl = "https://www.youtube.com/channel/" + id;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(youtubeUrl));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(youtubeUrl));
            startActivity(intent);
        }
    }

    /**
     * Uses the same app-then-fallback order as openChannelPage, for the watch URL.
     */
    private void openVideoPage(String id) {
        String youtubeUrl = "https://www.youtube.com/watch?v=" + id;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(youtubeUrl));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(youtubeUrl));
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argParam1 = getArguments().getString("param1");
            argParam2 = getArguments().getString("param2");
        }
        // appContext is captured here and used later to build dialogs from listener callbacks.
        appContext = getContext();
        savedUserId = Prefs.getString(Prefs.savedUserIdKey, "");
    }

    /**
     * Binds views, starts both ad SDKs, shows a checking dialog for 2.5 seconds, resumes any
     * cooldown and starts the stats-to-channels-to-campaign chain. channelIds and loadingDialog
     * are created before loadUserStats so that later callbacks find them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Tam", "sub4subFragment oncreate");
        rootView = inflater.inflate(R.layout.fragment_subcheo, container, false);
        channelLogo = (ImageView) rootView.findViewById(R.id.channel_logo);
        videoThumb = (ImageView) rootView.findViewById(R.id.video_thumb);
        channelNameText = (TextView) rootView.findViewById(R.id.txtChannelName);
        likeButton = (Button) rootView.findViewById(R.id.btnLike);
        seeOtherButton = (Button) rootView.findViewById(R.id.btnSeeOther);
        pageLikeContent = (RelativeLayout) rootView.findViewById(R.id.page_like_content_layout);
        noCampaignLayout = (RelativeLayout) rootView.findViewById(R.id.no_campaign_layout);
        noPageText = (TextView) rootView.findViewById(R.id.txtNoPage);
        noChannelExtraText = (TextView) rootView.findViewById(R.id.txt_no_channel_extra);
        instructionText = (TextView) rootView.findViewById(R.id.txt_instruction);
        instructionLayout = (RelativeLayout) rootView.findViewById(R.id.instruction_layout);
        countdownLayout = (RelativeLayout) rootView.findViewById(R.id.countdown_layout);
        countdownText = (TextView) rootView.findViewById(R.id.textview_countdown);
        likePageButtonLayout = (LinearLayout) rootView.findViewById(R.id.like_page_button_layout);
        channelInfoLayout = (CardView) rootView.findViewById(R.id.channelInfoLayout);
        earnCoinButton = (Button) rootView.findViewById(R.id.btn_earn_coin);
        earnCoinNoChannelButton = (Button) rootView.findViewById(R.id.btn_earn_coin_no_channel);
        reloadButton = (Button) rootView.findViewById(R.id.btn_reload);
        adView = (AdView) rootView.findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Passing this fragment as the listener means onInitializationComplete loads the rewarded
        // placement.
        UnityAds.initialize(getContext(), AppUtils.UNITY_GAME_ID, AppUtils.UNITY_TEST_MODE, this);

        channelInfoLayout.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        seeOtherButton.setOnClickListener(this);
        earnCoinButton.setOnClickListener(this);
        earnCoinNoChannelButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        videoThumb.setOnClickListener(this);

        loadingDialog = new ProgressDialog(getContext());
        channelIds = new ArrayList<>();
        checkingDialog = new ProgressDialog(getContext());
        checkingDialog.setTitle(getString(R.string.kiemtra_dangky));
        checkingDialog.setMessage(getString(R.string.kiemtra_dangky_tinnhan));
        checkingDialog.setCancelable(false);
        // While this dialog is visible, showLoadingDialog does not show the loading dialog; it is
        // dismissed after 2,500 ms.
        checkingDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    if (checkingDialog != null && checkingDialog.isShowing()) {
                        checkingDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
        }, 2500);
        startCooldownTimer();
        loadUserStats();
        initEmptyState();

        return rootView;
    }


    private void initEmptyState() {

    }
    /**
     * Cancels both timers so their callbacks stop touching views, and nulls loadingDialog so later
     * null checks skip it.
     */
    @Override
    public void onDestroy() {
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
            cooldownTimer = null;
        }
        if (dailyLimitTimer != null) dailyLimitTimer.cancel();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Does nothing once onDetach has cleared the listener.
     */
    public void notifyLoginRequired() {
        if (listener != null) {
            listener.onLoginRequired();
        }
    }

    @Override
    public void onDestroyView() {
        dismissLoadingDialog();
        super.onDestroyView();
    }

    /**
     * Clearing the listener turns notifyCoinsEarned and notifyLoginRequired into no-ops after
     * detachment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Hides the banner only when it is currently visible; it is called for VIP users on every
     * resume.
     */
    public void hideAdView() {
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the rewarded ad only when one is marked loaded, clearing the flag first. Otherwise it
     * requests a load if the SDK is initialized, and the user must tap again once the ad arrives.
     */
    public void showAd() {

        if (unityAdLoaded) {
            unityAdLoaded = false;
            UnityAds.show(getActivity(), AppUtils.UNITY_REWARDED_PLACEMENT_ID, new UnityAdsShowOptions(), unityShowListener);
        } else {
            if (UnityAds.isInitialized()) {
                UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, unityLoadListener);
            }
        }
    }

    /**
     * Stops the countdown service on every return. If a campaign visit was pending, it then checks
     * the watch time before verifying the subscription.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            Intent timeIntent = new Intent(getActivity(), DemNguocThoiGianServices.class);
            getActivity().stopService(timeIntent);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        if (waitingForVideo) {
            waitingForVideo = false;

            final long currentTime = TimeTracker.getInstance().getDate().getTime();
            // Returning too early shows a dialog: for example, timeR 30 and 20 seconds elapsed
            // gives 20,000 < 30,000 ms. Campaigns without a video id skip this check.
            if (currentChannel != null && (currentChannel.getVideoId() != null) && (currentTime - videoStartTime < currentChannel.getTimeR() * 1000)) {
                try {
                    new androidx.appcompat.app.AlertDialog.Builder(appContext)

                            .setTitle(getString(R.string.khongduthoigianxem))
                            .setMessage(String.format(getString(R.string.khongduthoigianxemchodangky), currentChannel.getTimeR()))
                            .setPositiveButton(getString(R.string.xemlai), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    waitingForVideo = true;
                                    // Watch again runs the full countdown and resets the
                                    // watch-time start.
                                    openSubscribeTarget(true);

                                }
                            })
                            .setNegativeButton(getString(R.string.kenh_khong_tim_thay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reporting the channel missing advances curSub only when the
                                    // campaign is older than order × 360,000 ms. For example,
                                    // order 10 needs more than 3,600,000 ms (one hour) since
                                    // creTime.
                                    if (TimeTracker.getInstance().getDate().getTime() - ((Long) currentChannel.getCreTime()) > currentChannel.getOrder() * 60L * 60L * 100L) {
                                        incrementRemoteCurSub(currentChannel);
                                    }
                                    checkSubscribeLimit();
                                    dialog.dismiss();
                                }
                            }).create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Enough time has passed: after 500 ms the page is scraped again with showDialog
                // true, which ends in showUnsubscribedDialog.
                showLoadingDialog(getString(R.string.dangky_kenh), getString(R.string.dangky_kenh_tinhan), false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fetchSubscriberCount(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);


            }
        }
        // VIP users have the banner hidden on every resume.
        if (UChannelApplication.isVip) {
            hideAdView();
        }
    }


    /**
     * Does nothing once onDetach has cleared the listener.
     */
    public void notifyCoinsEarned(long coinsEarned) {
        if (listener != null) {
            listener.onCoinsEarned(coinsEarned);
        }
    }

    /**
     * Dispatches on view id; the card and thumbnail are registered but fall through to the default
     * case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnLike:
                openSubscribeTarget(true);
                break;
            case R.id.btnSeeOther:
                checkSubscribeLimit();
                break;
            case R.id.btn_earn_coin_no_channel:
            case R.id.btn_earn_coin:
                requestRewardAd();
                break;
            case R.id.btn_reload:
                // Compares only today's subs with the daily cap (raised by 10 for VIP). Under the
                // cap it reloads; otherwise, or when todayStats is null, it opens the purchase
                // screen with the VIP extra.
                long realLimit = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("subchat_limit_sub");
                if (UChannelApplication.isVip) {
                    realLimit = realLimit + 10;
                }

                if (UChannelApplication.todayStats != null && UChannelApplication.todayStats.getSub() < realLimit) {
                    checkSubscribeLimit();
                } else {
                    Intent intent = new Intent(getActivity(), MuaHangActivity.class);
                    intent.putExtra(AppUtils.vipAccountExtra, true);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loading right after initialization means showAd usually finds an ad ready on the first tap.
     */
    @Override
    public void onInitializationComplete() {
        Log.v("UnityAdsExample", "onInitializationComplete: ");
        UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, unityLoadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        Log.e("UnityAdsExample", "Unity Ads initialization failed with error: [" + error + "] " + message);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Throws immediately unless the host context implements OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Callbacks to the host activity: coins credited for a subscription, and a request to sign in
     * when no user is available.
     */
    public interface OnFragmentInteractionListener {
        void onCoinsEarned(long coins);
        void onLoginRequired();
    }
}
