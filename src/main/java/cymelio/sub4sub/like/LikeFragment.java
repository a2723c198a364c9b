/*
 * Runs the like tab as a chain of asynchronous steps. loadUserStats fills
 * UChannelApplication.todayStats once per process, checkLikeLimit compares the day's likes with
 * the Remote Config limit, and loadNextCampaign takes the like campaign with the smallest
 * last-time value, skipping unreadable, full or already-liked ones through delayed retries.
 * openVideo stores the start time, opens YouTube and starts the countdown overlay, and onResume
 * then stops the overlay and either records the like or offers to watch again. The day's liked
 * keys live in Prefs as one string joined with ~, and a rewarded ad can be shown from the empty
 * state.
 */
package cymelio.sub4sub.like;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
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

import cymelio.sub4sub.R;
import cymelio.sub4sub.UChannelApplication;
import cymelio.sub4sub.dichvu.DemNguocThoiGianServices;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.linhtinh.Prefs;
import cymelio.sub4sub.linhtinh.TimeTracker;
import cymelio.sub4sub.model.Campaign;
import cymelio.sub4sub.model.CoinReward;
import cymelio.sub4sub.model.LikerInfo;
import cymelio.sub4sub.model.VideoStats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * The Like tab: shows the next like campaign, opens its video in YouTube and, when the user comes
 * back after the required time, records the like and credits the coins.
 */
public class LikeFragment extends Fragment implements View.OnClickListener, IUnityAdsInitializationListener {
    /**
     * Milliseconds between skipping one campaign and reading the next.
     */
    private static final int retryDelayMs = 400;
    private LikeListener listener;
    private RelativeLayout pageContent, noCampaignLayout;
    private ImageView videoThumb;
    private TextView noPageText, instructionText;
    private ProgressDialog loadingDialog;
    private Campaign currentCampaign;
    /**
     * Keys of the campaigns liked today, mirrored to Prefs so a restart on the same day still
     * skips them.
     */
    private ArrayList<String> likedVideoKeys;
    /**
     * Number of campaigns skipped in the current search; the search gives up at 10.
     */
    private int retryCount = 0;
    /**
     * Set by openVideo and cleared in onResume, so only the return from a video is checked, not
     * every resume.
     */
    private boolean waitingForVideo = false;
    private long videoStartTime = 0;
    /**
     * Set by the load listener and cleared in showAd before showing, so each loaded ad is shown
     * once.
     */
    boolean adLoaded = false;

    private final IUnityAdsLoadListener adLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            adLoaded = true;
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        }
    };
    private final IUnityAdsShowListener adShowListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            // A failed show starts a new load, so a later tap can find an ad ready.
            UnityAds.load(placementId, adLoadListener);
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            UnityAds.load(placementId, adLoadListener);
            // Only a fully watched ad logs the reward; a skipped one only reloads.
            if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                long reward = FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward");
                if (getContext() != null)
                    Toast.makeText(getContext(), String.format(getString(R.string.nhan_duoc_coin), reward), Toast.LENGTH_SHORT).show();
                // The reward is logged with the server's timestamp rather than the device clock.
                FirebaseRefs.logAdsRewardRef().setValue(new CoinReward(reward, ServerValue.TIMESTAMP));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_subcheo, container, false);
        pageContent = rootView.findViewById(R.id.page_like_content_layout);
        noCampaignLayout = rootView.findViewById(R.id.no_campaign_layout);
        videoThumb = rootView.findViewById(R.id.video_thumb);
        noPageText = rootView.findViewById(R.id.txtNoPage);
        instructionText = rootView.findViewById(R.id.txt_instruction);
        rootView.findViewById(R.id.channel_logo).setVisibility(View.GONE);
        rootView.findViewById(R.id.txtChannelName).setVisibility(View.GONE);
        ((Button) rootView.findViewById(R.id.btnLike)).setText(R.string.like);
        instructionText.setText(R.string.like_huong_dan);
        // One click handler serves all five views, and onClick tells them apart by id.
        for (int id : new int[]{R.id.btnLike, R.id.btnSeeOther, R.id.btn_earn_coin_no_channel, R.id.btn_reload, R.id.video_thumb}) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        ((AdView) rootView.findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        UnityAds.initialize(getContext(), AppUtils.UNITY_GAME_ID, AppUtils.UNITY_TEST_MODE, this);
        loadingDialog = new ProgressDialog(getContext());

        // The videos liked today, kept in Prefs for the day.
        String today = new SimpleDateFormat(AppUtils.dateFormat).format(TimeTracker.getInstance().getDate());
        // Dates are compared as strings formatted from TimeTracker's clock; when the stored day
        // differs, the liked list is emptied, so a video can be liked again the next day.
        if (!Prefs.getString(Prefs.likedDayKey, "").equals(today)) {
            Prefs.putString(Prefs.likedDayKey, today);
            Prefs.putString(Prefs.likedVideosKey, "");
        }
        String liked = Prefs.getString(Prefs.likedVideosKey, "");
        // Splitting an empty string would give one empty key, so an empty stored value becomes an
        // empty list instead.
        likedVideoKeys = liked.equals("") ? new ArrayList<>() : new ArrayList<>(Arrays.asList(liked.split("~")));
        loadUserStats();
        return rootView;
    }

    private void loadUserStats() {
        // Without a today-count reference, the host is asked for a login and nothing is loaded.
        if (FirebaseRefs.todayCountRef() == null) {
            if (listener != null) listener.onLoginRequired();
            return;
        }
        // Stats already loaded in this process are reused, so the database is read at most once
        // per process unless they are cleared.
        if (UChannelApplication.todayStats != null) {
            checkLikeLimit();
            return;
        }
        FirebaseRefs.todayCountRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                VideoStats stats = dataSnapshot.getValue(VideoStats.class);
                // Counts older than 20 hours belong to another day.
                if (stats == null || TimeTracker.getInstance().getDate().getTime() - (Long) stats.getTime() > 1000 * 60 * 60 * 20) {
                    // The 20-hour threshold is 72,000,000 ms. Stats saved 21 hours ago are
                    // replaced by zeros stamped with the current time, while stats saved 19 hours
                    // ago are kept. Missing stats also start from zero.
                    stats = new VideoStats(0L, 0L, 0L, TimeTracker.getInstance().getDate().getTime(), 0L);
                }
                UChannelApplication.todayStats = stats;
                checkLikeLimit();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a read error the like count starts from zero, so the limit check and the
                // campaign search can still run.
                UChannelApplication.todayStats = new VideoStats(0L, 0L, 0L, 0L, 0L);
                checkLikeLimit();
            }
        });
    }

    private void checkLikeLimit() {
        // VIP users get 10 more likes, so with a limit of 30 a VIP is stopped at 40.
        long limit = FirebaseRemoteConfig.getInstance().getLong("subchat_limit_like");
        if (UChannelApplication.isVip) {
            limit = limit + 10;
        }
        if (UChannelApplication.todayStats.getLike() >= limit) {
            // Clearing the campaign makes showCampaign show the empty layout with the limit
            // message.
            currentCampaign = null;
            noPageText.setText(R.string.like_limitation);
            showCampaign();
        } else {
            // Each new search starts with the skip counter at zero.
            retryCount = 0;
            loadNextCampaign();
        }
    }

    private void loadNextCampaign() {
        currentCampaign = null;
        // After 10 skips the search stops and shows the no-campaign text.
        if (retryCount >= 10) {
            noPageText.setText(R.string.no_campaign);
            showCampaign();
            return;
        }
        showLoading();
        // Ordering by the last-time child with limitToFirst(1) returns the campaign served least
        // recently. Each campaign read gets a new last time below, so the next read returns a
        // different one.
        FirebaseRefs.likeCampaignsRef().orderByChild(FirebaseRefs.lastTimeKey).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot campaignSnapshot : dataSnapshot.getChildren()) {
                    Campaign campaign = null;
                    try {
                        campaign = campaignSnapshot.getValue(Campaign.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Entries that cannot be read, or that have no usable key or video id, are
                    // deleted from the database before the search moves on.
                    if (campaign == null || campaign.getKey() == null || campaign.getKey().equals("wrongkey")
                            || campaign.getVideoId() == null || campaign.getVideoId().equals("")) {
                        campaignSnapshot.getRef().removeValue();
                        scheduleNextCampaign(retryCount + 1);
                        return;
                    }
                    DatabaseReference lastTimeRef = FirebaseRefs.likeCampaignsRef().child(campaign.getKey()).child(FirebaseRefs.lastTimeKey);
                    // A full campaign gets Long.MAX_VALUE as its last time, which sorts it after
                    // all others. Passing 10 ends the search on the next call, with the
                    // no-campaign text.
                    if (campaign.getCurLike() >= campaign.getOrder()) {
                        lastTimeRef.setValue(Long.MAX_VALUE);
                        scheduleNextCampaign(10);
                        return;
                    }
                    // The timestamp is set even when the campaign is skipped just below, so it
                    // moves to the back of the queue either way.
                    lastTimeRef.setValue(ServerValue.TIMESTAMP);
                    if (likedVideoKeys.contains(campaign.getKey())) {
                        scheduleNextCampaign(retryCount + 1);
                        return;
                    }
                    currentCampaign = campaign;
                }
                // Reached with a campaign chosen or with no child at all; the text only shows when
                // showCampaign displays the empty layout.
                noPageText.setText(R.string.no_campaign);
                showCampaign();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a read error currentCampaign is still null, so the empty layout is shown.
                showCampaign();
            }
        });
    }

    private void scheduleNextCampaign(int retries) {
        retryCount = retries;
        // Handler() binds to the calling thread's looper, and database callbacks run on the main
        // thread, so the retry runs there as well.
        new Handler().postDelayed(this::loadNextCampaign, retryDelayMs);
    }

    private void showCampaign() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        // A campaign whose ip flag is false is shown as no campaign; recordLike clears that flag
        // when a campaign fills.
        if (currentCampaign == null || !currentCampaign.isIp()) {
            noCampaignLayout.setVisibility(View.VISIBLE);
            pageContent.setVisibility(View.INVISIBLE);
            return;
        }
        noCampaignLayout.setVisibility(View.GONE);
        pageContent.setVisibility(View.VISIBLE);
        // The thumbnail comes from YouTube's public image URL for the video id.
        Picasso.get().load("https://img.youtube.com/vi/" + currentCampaign.getVideoId() + "/0.jpg").into(videoThumb);
    }

    private void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) loadingDialog.show();
    }

    private long coinReward() {
        // Coins for a like are the campaign's required seconds plus its coin field, so timeR 30
        // with coin 5 earns 35.
        return currentCampaign.getTimeR() + currentCampaign.coin;
    }

    private void openVideo() {
        if (currentCampaign == null) return;
        // Without the draw-over-other-apps permission, the settings page opens instead, and the
        // user must tap again after granting it.
        if (!Settings.canDrawOverlays(getContext())) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName())));
            return;
        }
        waitingForVideo = true;
        videoStartTime = TimeTracker.getInstance().getDate().getTime();
        String url = "https://www.youtube.com/watch?v=" + currentCampaign.getVideoId();
        try {
            // The YouTube app is tried first; when it is not installed, any app that can open the
            // URL is used.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.google.android.youtube"));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        // The overlay counts 0 to 4 random extra seconds past timeR (30 to 34 for timeR 30), while
        // onResume only requires timeR.
        int seconds = new Random().nextInt(5) + currentCampaign.getTimeR();
        Intent timeIntent = new Intent(getActivity(), DemNguocThoiGianServices.class);
        timeIntent.putExtra(AppUtils.campaignTimeExtra, seconds);
        timeIntent.putExtra(AppUtils.campaignCoinExtra, coinReward());
        Prefs.putInt(AppUtils.campaignTimeExtra, seconds);
        Prefs.putLong(AppUtils.campaignCoinExtra, coinReward());
        Prefs.putInt(AppUtils.campaignTypeExtra, AppUtils.typeLike);
        // Touch blocking turns on once more than 10 videos have been liked today.
        Prefs.putBoolean("is_need_block_touch", likedVideoKeys.size() > 10);
        getActivity().startService(timeIntent);
    }

    private void recordLike() {
        final Campaign target = currentCampaign;
        final DatabaseReference campaignRef = FirebaseRefs.likeCampaignsRef().child(target.getKey());
        // The count changes in a transaction, so likes from several users at the same time each
        // add one.
        campaignRef.child("curLike").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer curLike = mutableData.getValue(Integer.class);
                // A null value, which a local run can see before the server value is known, is
                // returned unchanged so the database can rerun the handler with the stored value.
                if (curLike == null) {
                    return Transaction.success(mutableData);
                }
                // When this like reaches the order, for example 49 + 1 with order 50, the campaign
                // is sent to the end of the queue, stamped with its finish time, and has its ip
                // flag cleared so it is no longer shown.
                if (curLike + 1 >= target.getOrder()) {
                    campaignRef.child(FirebaseRefs.lastTimeKey).setValue(Long.MAX_VALUE);
                    campaignRef.child("finTime").setValue(ServerValue.TIMESTAMP);
                    campaignRef.child("ip").setValue(false);
                } else {
                    campaignRef.child(FirebaseRefs.lastTimeKey).setValue(ServerValue.TIMESTAMP);
                }
                mutableData.setValue(curLike + 1);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
        // The campaign count above changes either way, but coins and the log entry need a
        // signed-in user.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            if (listener != null) listener.onLoginRequired();
            return;
        }
        long coin = coinReward();
        // Each like adds a log entry under the campaign key holding the user id, the coins and the
        // server time.
        FirebaseRefs.logLikeRef().child(target.getKey()).push().setValue(new LikerInfo(user.getUid(), coin, ServerValue.TIMESTAMP));
        // Only the in-memory day count rises here, which checkLikeLimit reads below.
        UChannelApplication.todayStats.setLike(UChannelApplication.todayStats.getLike() + 1);
        likedVideoKeys.add(target.getKey());
        // The list is saved at once, so a restart on the same day still skips this video.
        Prefs.putString(Prefs.likedVideosKey, String.join("~", likedVideoKeys));
        if (listener != null) listener.onCoinsEarned(coin);
        Toast.makeText(getContext(), String.format(getString(R.string.nhan_duoc_coin), coin), Toast.LENGTH_SHORT).show();
        // Checking the limit again either loads the next campaign or shows the limit message.
        checkLikeLimit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The countdown overlay is stopped on every resume, not only after a video.
        getActivity().stopService(new Intent(getActivity(), DemNguocThoiGianServices.class));
        if (!waitingForVideo || currentCampaign == null) return;
        waitingForVideo = false;
        // The time since openVideo is compared with timeR, so coming back after 20 s from a 30 s
        // campaign shows the dialog, and after 31 s it records the like.
        if (TimeTracker.getInstance().getDate().getTime() - videoStartTime < currentCampaign.getTimeR() * 1000L) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.khongduthoigianxem))
                    .setMessage(String.format(getString(R.string.khongduthoigianxemchothich), currentCampaign.getTimeR()))
                    .setPositiveButton(getString(R.string.xemlai), (dialog, which) -> openVideo())
                    .setNegativeButton(getString(R.string.xem_cai_khac), (dialog, which) -> checkLikeLimit())
                    .create().show();
        } else {
            recordLike();
        }
    }

    private void showAd() {
        // adLoaded is cleared before showing, so a second tap cannot show the same ad; with no ad
        // ready, a load starts and the tap shows nothing.
        if (adLoaded) {
            adLoaded = false;
            UnityAds.show(getActivity(), AppUtils.UNITY_REWARDED_PLACEMENT_ID, new UnityAdsShowOptions(), adShowListener);
        } else if (UnityAds.isInitialized()) {
            UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, adLoadListener);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLike || id == R.id.video_thumb) openVideo();
        else if (id == R.id.btnSeeOther || id == R.id.btn_reload) checkLikeLimit();
        else if (id == R.id.btn_earn_coin_no_channel) showAd();
    }

    @Override
    public void onInitializationComplete() {
        // The first ad is requested once the SDK reports it is ready.
        UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, adLoadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement LikeListener, because earned coins and login requests
        // are reported to it.
        if (!(context instanceof LikeListener)) {
            throw new RuntimeException(context + " must implement LikeListener");
        }
        listener = (LikeListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped on detach; every use checks it for null, so callbacks that
        // arrive later report nothing.
        listener = null;
    }

    public interface LikeListener {
        void onCoinsEarned(long coins);

        void onLoginRequired();
    }
}
