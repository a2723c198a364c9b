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
import com.google.firebase.crashlytics.g;
import com.google.firebase.database.a;
import com.google.firebase.database.d;
import com.google.firebase.database.k;
import com.google.firebase.database.n;
import com.google.firebase.database.p;
import com.google.firebase.database.q;
import com.squareup.picasso.t;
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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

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
    private boolean waitingForVideo = false;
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
    private long lastChannelRequestTime = 0;
    private Campaign2 currentChannel;

    boolean channelListLoaded = false;
    ArrayList<String> channelIds;

    private Long videoStartTime = 0l;
    private int pendingCheck = 0;
    private View rootView;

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
            String message = f0(R.string.chua_dang_ky),
                    tinnhan = f0(R.string.chuadangkychitiet),
                    dangkylai = f0(R.string.dangkylai);

            try {
                new androidx.appcompat.app.c.a(appContext)
                        .n(message)
                        .g(tinnhan)
                        .l(dangkylai, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openSubscribeTarget(false);
                                dialog.dismiss();
                            }
                        })
                        .i(f0(R.string.xem_cai_khac), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkSubscribeLimit();
                                dialog.dismiss();
                            }
                        }).a().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    int lastSubscriberCount = -1;
    String channelIdsString = "";
    private int retryCount = 0;
    private int pendingCount = 0;
    private boolean pendingFlag = false;


    private void loadSubscribedChannels() {
        if (FirebaseRefs.userRef() == null) {
            return;
        }
        channelIdsString = Prefs.getString(Prefs.channelIdsKey + FirebaseRefs.currentUserId(), "");
        backupChannelIdsString = Prefs.getString(Prefs.channelIdsBackupKey + FirebaseRefs.currentUserId(), "");
        channelIds = new ArrayList<String>(Arrays.asList(channelIdsString.split("~")));
        d remoteSizeRef = FirebaseRefs.subscribedCountRef();
        remoteSizeRef.b(new RemoteSizeListener(this, remoteSizeRef));

    }
    private String backupChannelIdsString="";

    private void loadUserStats() {
        if (FirebaseRefs.todayCountRef() == null) {
            notifyLoginRequired();
            return;
        }
        if (UChannelApplication.todayStats == null) {
            FirebaseRefs.todayCountRef().b(new q() {
                @Override
                public void b(a dataSnapshot) {

                    if (dataSnapshot.b()) {
                        UChannelApplication.todayStats = dataSnapshot.g(VideoStats.class);
                        if (TimeTracker.getInstance().getDate().getTime() - ((Long) UChannelApplication.todayStats.getTime()) > 1000 * 60 * 60 * 20) {
                            UChannelApplication.todayStats = new VideoStats(0l, 0l, 0l, TimeTracker.getInstance().getDate().getTime(), 0l);
                        }
                    } else {
                        UChannelApplication.todayStats = new VideoStats(0l, 0l, 0l, 0l, 0l);
                    }
                    if (UChannelApplication.pendingStats != null) {
                        UChannelApplication.todayStats.setView(Math.max(UChannelApplication.todayStats.getView(), UChannelApplication.pendingStats.getView()));
                        UChannelApplication.todayStats.setLike(Math.max(UChannelApplication.todayStats.like, UChannelApplication.pendingStats.getLike()));
                        UChannelApplication.todayStats.setSub(Math.max(UChannelApplication.todayStats.getSub(), UChannelApplication.pendingStats.getSub()));

                        UChannelApplication.pendingStats = null;
                    }
                    loadSubscribedChannels();
                }

                @Override
                public void a(com.google.firebase.database.b databaseError) {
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

    private long lastActionTime = 0;

    private void fetchSubscriberCount(final boolean showDialog) {
        if (loadingDialog != null) {
            if (showDialog) {
                showLoadingDialog(f0(R.string.dangky_kenh), f0(R.string.dangky_kenh_tinhan), false);
            } else {
                dismissLoadingDialog();
            }
        }
        String url = "https://www.youtube.com/watch?v=" + currentChannel.getVideoId();
        long startTime = System.currentTimeMillis();
        Executor executor = Executors.newSingleThreadExecutor();
        long executeTime = System.currentTimeMillis();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new ChannelPageFetcher(this, url, handler, showDialog, startTime, executeTime));

    }

    final void dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startCooldownTimer() {

        Long savedTime = Prefs.getLong("time_counter_subscribed",0l);
        Long timeParsed = System.currentTimeMillis() - savedTime;
        if (timeParsed > 0 && timeParsed < countdownSeconds * 1000) {
            cooldownTimer = new CountDownTimer(countdownSeconds * 1000 - timeParsed, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    countdownText.setText(String.valueOf((int) (millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    earnCoinButton.setVisibility(View.INVISIBLE);
                    countdownLayout.setVisibility(View.INVISIBLE);
                    likePageButtonLayout.setVisibility(View.VISIBLE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    if (new Random().nextInt(99) < 35 && !UChannelApplication.isVip) {
                        if (UChannelApplication.todayStats != null && (UChannelApplication.todayStats.getSub() > 2||UChannelApplication.todayStats.getLike() > 2)) {
                            requestRewardAd();
                        }
                    }
                    Prefs.putLong("time_counter_subscribed",0l);
                }
            }.start();
            earnCoinButton.setVisibility(View.VISIBLE);
            countdownLayout.setVisibility(View.VISIBLE);
            likePageButtonLayout.setVisibility(View.INVISIBLE);
            instructionLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void startDailyLimitTimer() {
        long time = 1000 * 60 * 60 * 20 - TimeTracker.getInstance().getDate().getTime() + ((Long) UChannelApplication.todayStats.getTime());
        if (time < 0) {
            time = 0;
        }
        dailyLimitTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    long second = millisUntilFinished / 1000;
                    long hour = second / 3600;
                    long minute = (second % 3600) / 60;
                    second = second % 3600;
                    second = second % 60;
                    if(v()==null){
                        return;
                    }
                    long realLimit = UChannelApplication.todayStats.getSub();
                    boolean limitedByIp=false;
                    if (com.google.firebase.remoteconfig.g.k().j("subchat_is_enable_limit_ip")&&UChannelApplication.ipStats!=null) {
                        if (UChannelApplication.ipStats.getSub()>com.google.firebase.remoteconfig.g.k().m("subchat_limit_sub_ip")) {
                            limitedByIp=true;
                            realLimit = UChannelApplication.ipStats.getSub();
                        }
                    }
                    String timeRemain;
                    if (UChannelApplication.isVip&&!limitedByIp) {
                        timeRemain = String.format(v().getString(R.string.subscribe_daily_limitation_extra_for_vip), realLimit, (int) hour, (int) minute, (int) second);
                    } else {
                        timeRemain = String.format(v().getString(R.string.subscribe_daily_limitation_extra), realLimit, (int) hour, (int) minute, (int) second);

                    }
                    SpannableString ss1 = new SpannableString(timeRemain);
                    ss1.setSpan(new RelativeSizeSpan(2f), ss1.length() - 9, ss1.length(), 0); // set size
                    noChannelExtraText.setText(ss1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinish() {
                if (TimeTracker.getInstance().getDate().getTime() - ((Long) UChannelApplication.todayStats.getTime()) > 1000 * 60 * 60 * 20) {
                    UChannelApplication.todayStats = new VideoStats(0l, 0l, 0l, TimeTracker.getInstance().getDate().getTime(), 0l);
                }
                checkSubscribeLimit();
            }
        }.start();
    }

    private Boolean containsChannel(String idParam) {
        for (int i = 0; i < channelIds.size(); i++) {
            if (channelIds.get(i).equals(idParam)) {
                return true;
            }
        }
        return false;
    }

    private void grantVideoReward() {
        try {
            if (C() != null) {
                Toast.makeText(C(), String.format(f0(R.string.nhan_duoc_coin), com.google.firebase.remoteconfig.g.k().m("subchat_video_reward")), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            g.a().c(e);
            e.printStackTrace();
        }
        FirebaseRefs.logAdsRewardRef().s(new CoinReward(com.google.firebase.remoteconfig.g.k().m("subchat_video_reward"), n.a));
    }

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
            long realLimit = com.google.firebase.remoteconfig.g.k().m("subchat_limit_sub");
            if (UChannelApplication.isVip) {
                realLimit = realLimit + 10;
            }
            boolean limitedByIp=false;
            if (com.google.firebase.remoteconfig.g.k().j("subchat_is_enable_limit_ip")&&UChannelApplication.ipStats!=null) {
                if (UChannelApplication.ipStats.getSub()>com.google.firebase.remoteconfig.g.k().m("subchat_limit_sub_ip")) {
                    limitedByIp=true;
                }
            }
            if (UChannelApplication.todayStats == null || UChannelApplication.todayStats.getSub() >= realLimit||limitedByIp) {
                startDailyLimitTimer();
                if (UChannelApplication.isVip) {
                    reloadButton.setVisibility(View.GONE);
                } else {
                    reloadButton.setText(f0(R.string.upgrade));
                }
                currentChannel = null;
                noCampaignLayout.setVisibility(View.VISIBLE);
                pageLikeContent.setVisibility(View.INVISIBLE);
                noPageText.setText(f0(R.string.subscribe_limitation));
            } else {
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
                Toast.makeText(v(), f0(R.string.dang_ky_loi_tin_nhan), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                g.a().c(e);
                e.printStackTrace();
            }
        }
        if(!UChannelApplication.isVip){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCooldownTimer();

                }
            },500);
        }
    }

    private void loadNextChannel() {
        showLoadingDialog("", "", true);
        if (retryCount >= 10) {
            currentChannel = null;
            showNoCampaignState();
            return;
        }

        lastChannelRequestTime = TimeTracker.getInstance().getDate().getTime();
        FirebaseRefs.subCampaignsRef().h(FirebaseRefs.lastTimeKey).f(1).b(new q() {

            @Override
            public void a(com.google.firebase.database.b databaseError) {
                if (databaseError == null) {
                    return;
                }
                if (databaseError.h().equals("Permission denied")) {
                    try {
                        android.app.AlertDialog ad = new android.app.AlertDialog.Builder(appContext)
                                .setTitle(f0(R.string.ungdungdangbaotri))
                                .setMessage(f0(R.string.app_under_maintain_message))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        v().finish();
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
            public void b(a dataSnapshot) {
                if (dataSnapshot.b()) {
                    for (a campaignSnapshot : dataSnapshot.c()) {
                        Campaign2 campaignRead = null;
                        try {
                            campaignRead = campaignSnapshot.g(Campaign2.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (campaignRead != null) {
                            if (campaignRead.getKey() == null || campaignRead.getKey().equals("wrongkey") || campaignRead.getChannelId() == null || campaignRead.getChannelId().equals("")) {
                                campaignSnapshot.e().p();
                                retryCount++;
                                scheduleNextChannel();
                                return;
                            }

                            d lasRem = FirebaseRefs.subCampaignsRef().l(campaignRead.getKey()).l("lasTime");
                            int order = campaignRead.getOrder();
                            if (campaignRead.getCurSub() >= order) {
                                if (((Long) campaignRead.getLasTime()) < Long.MAX_VALUE) {
                                    lasRem.s(Long.MAX_VALUE);
                                }
                                retryCount = 10;
                                scheduleNextChannel();
                                return;
                            } else {
                                lasRem.s(n.a);
                            }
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
                showNoCampaignState();
            }
        });
    }

    private void scheduleNextChannel() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNextChannel();
            }
        }, retryDelayMs);
    }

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
        final d remoteOrder = FirebaseRefs.subCampaignsRef().l(target.getKey()).l("lasTime");
        final d finishTime = FirebaseRefs.subCampaignsRef().l(target.getKey()).l("finTime");
        final d ipLimiterRef = FirebaseRefs.subCampaignsRef().l(target.getKey()).l("ip");
        final int order = target.getOrder();

        FirebaseRefs.subCampaignsRef().l(target.getKey()).l("curSub").q(new p.b() {
            @Override
            public p.c b(k mutableData) {
                Integer curSub = mutableData.c(Integer.class);

                if (curSub == null) {
                    return p.b(mutableData);
                }

                Integer tmp = curSub + 1;
                if (tmp >= order) {
                    remoteOrder.s(Long.MAX_VALUE);
                    finishTime.s(n.a);
                    ipLimiterRef.s(false);
                } else {
                    remoteOrder.s(n.a);
                }
                mutableData.d(tmp);
                return p.b(mutableData);
            }

            @Override
            public void a(com.google.firebase.database.b databaseError, boolean b, a dataSnapshot) {
            }
        });

        long timeR = target.getTimeR() + com.google.firebase.remoteconfig.g.k().m("subchat_sub_coin_rate");

        saveSubscriptionRecord(target, timeR);
        UChannelApplication.todayStats.setSub(UChannelApplication.todayStats.getSub() + 1);
        if (com.google.firebase.remoteconfig.g.k().j("subchat_is_enable_limit_ip")&&UChannelApplication.ipStats!=null) {
            UChannelApplication.ipStats.setSub(UChannelApplication.ipStats.getSub()+1);

        }

        if (channelIdsString.equals("")) {
            channelIdsString = target.getChannelId();
        } else {
            channelIdsString = target.getChannelId() + "~" + channelIdsString;
        }
        Prefs.putString(Prefs.channelIdsKey + FirebaseRefs.currentUserId(), channelIdsString);
        FirebaseRefs.subscribedListRef().o().s(target.getChannelId());

        FirebaseRefs.subscribedCountRef().s(n.c(1L));
        FirebaseRefs.subscribedCountTodayRef().s(n.c(1L));
        try {
            notifyCoinsEarned(timeR);
            Toast.makeText(C(), String.format(f0(R.string.nhan_duoc_coin), timeR), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Prefs.putBoolean(Prefs.pendingAdKey, false);

    }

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
        com.google.firebase.auth.p currentUser = FirebaseAuth.getInstance().d();
        if (currentUser == null) {
            notifyLoginRequired();
            return;
        }
        FirebaseRefs.logSubRef().l(target.getKey()).o().s(new SubscriberInfo(currentUser.t0(), timeR, n.a));

    }

    private void requestRewardAd() {
        showAd();
    }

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

    private static int retryDelayMs = 400;

    private void incrementRemoteCurSub(final Campaign2 target) {
        if (target == null) {
            return;
        }
        if (target.getKey()==null||target.getKey().length()<10) {
            return;
        }
        final d remoteOrder = FirebaseRefs.subCampaignsRef().l(target.getKey()).l("lasTime");
        final d finishTime = FirebaseRefs.subCampaignsRef().l(target.getKey()).l("finTime");
        final d ipLimiterRef = FirebaseRefs.subCampaignsRef().l(target.getKey()).l("ip");
        final int order = target.getOrder();

        FirebaseRefs.subCampaignsRef().l(target.getKey()).l("curSub").q(new p.b() {
            @Override
            public p.c b(k mutableData) {
                Integer curSub = mutableData.c(Integer.class);

                if (curSub == null) {
                    return p.b(mutableData);
                }

                Integer tmp = curSub + 1;
                if (tmp >= order) {
                    remoteOrder.s(Long.MAX_VALUE);
                    finishTime.s(n.a);
                    ipLimiterRef.s(false);
                } else {
                    remoteOrder.s(n.a);
                }
                mutableData.d(tmp);
                return p.b(mutableData);
            }

            @Override
            public void a(com.google.firebase.database.b databaseError, boolean b, a dataSnapshot) {
            }
        });
    }


    private void openSubscribeTarget(final boolean willCountTowards) {
        if (currentChannel == null) {
            return;
        }
        long timeR = currentChannel.getTimeR() + com.google.firebase.remoteconfig.g.k().m("subchat_sub_coin_rate");
        if (currentChannel.getVideoId() == null || currentChannel.getVideoId().equals("")) {
            waitingForVideo = true;
            openChannelPage(currentChannel.getChannelId());
        } else {

            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(C())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + C().getPackageName()));
                    C().startActivity(intent);
                } else {
                    try {
                        waitingForVideo = true;

                        videoStartTime = TimeTracker.getInstance().getDate().getTime();
                        int realTimeCountdown = new Random().nextInt(5) + currentChannel.getTimeR();
                        if (!willCountTowards) {
                            videoStartTime = 0l;
                            realTimeCountdown = 0;
                        }
                        openVideoPage(currentChannel.getVideoId());


                        Intent timeIntent = new Intent(v(), DemNguocThoiGianServices.class);

                        timeIntent.putExtra(AppUtils.campaignTimeExtra, realTimeCountdown);
                        timeIntent.putExtra(AppUtils.campaignCoinExtra, timeR);

                        Prefs.putInt(AppUtils.campaignTimeExtra, realTimeCountdown);
                        Prefs.putLong(AppUtils.campaignCoinExtra, timeR);
                        Prefs.putInt(AppUtils.campaignTypeExtra, AppUtils.typeFirst);
                        if (channelIds.size() > 10) {
                            Prefs.putBoolean("is_need_block_touch", true);
                        } else {
                            Prefs.putBoolean("is_need_block_touch", false);
                        }
                        v().startService(timeIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        waitingForVideo = true;
                        videoStartTime = TimeTracker.getInstance().getDate().getTime();
                        openVideoPage(currentChannel.getVideoId());
                    }
                }

            } else {
                try {
                    waitingForVideo = true;

                    videoStartTime = TimeTracker.getInstance().getDate().getTime();
                    int realTimeCountdown = new Random().nextInt(5) + currentChannel.getTimeR();
                    if (!willCountTowards) {
                        videoStartTime = 0l;
                        realTimeCountdown = 0;
                    }
                    openVideoPage(currentChannel.getVideoId());

                    Intent timeIntent = new Intent(v(), DemNguocThoiGianServices.class);

                    timeIntent.putExtra(AppUtils.campaignTimeExtra, realTimeCountdown);
                    timeIntent.putExtra(AppUtils.campaignCoinExtra, timeR);
                    Prefs.putInt(AppUtils.campaignTimeExtra, realTimeCountdown);
                    Prefs.putLong(AppUtils.campaignCoinExtra, timeR);
                    Prefs.putInt(AppUtils.campaignTypeExtra, AppUtils.typeFirst);
                    if (channelIds.size() > 10) {
                        Prefs.putBoolean("is_need_block_touch", true);
                    } else {
                        Prefs.putBoolean("is_need_block_touch", false);
                    }
                    v().startService(timeIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    waitingForVideo = true;
                    videoStartTime = TimeTracker.getInstance().getDate().getTime();
                    openVideoPage(currentChannel.getVideoId());
                }
            }
        }
    }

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
                if (new Random().nextInt(10) % 2 == 0) {
                    instructionText.setText(f0(R.string.sub_huong_dan));
                } else {
                    instructionText.setText(f0(R.string.huongdandanky2));
                }
                if (AppUtils.initialized) {
                    instructionText.setText(" key: " + currentChannel.getKey() + " own: " + currentChannel.getOwnId() + " order: " + currentChannel.getOrder() + " curSub: " + currentChannel.getCurSub() + " channelId: " + currentChannel.getChannelId());
                }

                videoThumb.setVisibility(View.VISIBLE);
                channelLogo.setVisibility(View.GONE);
                channelNameText.setVisibility(View.GONE);
                try {
                    String url = "https://img.youtube.com/vi/" + currentChannel.getVideoId() + "/0.jpg";
                    t.g().k(url).d(videoThumb);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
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

    private void openChannelPage(String id) {
        String youtubeUrl = "https://www.youtube.com/channel/" + id;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(youtubeUrl));
            Q1(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(youtubeUrl));
            Q1(intent);
        }
    }

    private void openVideoPage(String id) {
        String youtubeUrl = "https://www.youtube.com/watch?v=" + id;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(youtubeUrl));
            Q1(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(youtubeUrl));
            Q1(intent);
        }
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        super.B0(savedInstanceState);
        if (z() != null) {
            argParam1 = z().getString("param1");
            argParam2 = z().getString("param2");
        }
        appContext = C();
        savedUserId = Prefs.getString(Prefs.savedUserIdKey, "");
    }

    @Override
    public View F0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        com.google.android.gms.ads.g adRequest = new com.google.android.gms.ads.g.a().g();
        adView.b(adRequest);

        UnityAds.initialize(C(), AppUtils.appId, AppUtils.premiumFlag, this);

        channelInfoLayout.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        seeOtherButton.setOnClickListener(this);
        earnCoinButton.setOnClickListener(this);
        earnCoinNoChannelButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        videoThumb.setOnClickListener(this);

        loadingDialog = new ProgressDialog(C());
        channelIds = new ArrayList<>();
        checkingDialog = new ProgressDialog(C());
        checkingDialog.setTitle(f0(R.string.kiemtra_dangky));
        checkingDialog.setMessage(f0(R.string.kiemtra_dangky_tinnhan));
        checkingDialog.setCancelable(false);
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
    @Override
    public void G0() {
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
            cooldownTimer = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.G0();
    }

    public void notifyLoginRequired() {
        if (listener != null) {
            listener.onLoginRequired();
        }
    }

    @Override
    public void I0() {
        dismissLoadingDialog();
        super.I0();
    }

    @Override
    public void J0() {
        super.J0();
        listener = null;
    }

    @Override
    public void R0() {
        super.R0();
    }

    public void hideAdView() {
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
        }
    }

    public void showAd() {

        if (unityAdLoaded) {
            UnityAds.show(v(), AppUtils.rewardedVideoType, new UnityAdsShowOptions(), unityShowListener);
        } else {
            if (UnityAds.isInitialized()) {
                UnityAds.load(AppUtils.rewardedVideoType, unityLoadListener);
            }
        }
    }

    @Override
    public void W0() {
        super.W0();
        try {
            Intent timeIntent = new Intent(v(), DemNguocThoiGianServices.class);
            v().stopService(timeIntent);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        if (waitingForVideo) {
            waitingForVideo = false;

            final long currentTime = TimeTracker.getInstance().getDate().getTime();
            if (currentChannel != null && (currentChannel.getVideoId() != null) && (currentTime - videoStartTime < currentChannel.getTimeR() * 1000)) {
                try {
                    new androidx.appcompat.app.c.a(appContext)

                            .n(f0(R.string.khongduthoigianxem))
                            .g(String.format(f0(R.string.khongduthoigianxemchodangky), currentChannel.getTimeR()))
                            .l(f0(R.string.xemlai), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    waitingForVideo = true;
                                    openSubscribeTarget(true);

                                }
                            })
                            .i(f0(R.string.kenh_khong_tim_thay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (TimeTracker.getInstance().getDate().getTime() - ((Long) currentChannel.getCreTime()) > currentChannel.getOrder() * 60L * 60L * 100L) {
                                        incrementRemoteCurSub(currentChannel);
                                    }
                                    checkSubscribeLimit();
                                    dialog.dismiss();
                                }
                            }).a().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                showLoadingDialog(f0(R.string.dangky_kenh), f0(R.string.dangky_kenh_tinhan), false);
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
        if (UChannelApplication.isVip) {
            hideAdView();
        }
    }


    public void notifyCoinsEarned(long coinsEarned) {
        if (listener != null) {
            listener.onCoinsEarned(coinsEarned);
        }
    }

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
                long realLimit = com.google.firebase.remoteconfig.g.k().m("subchat_limit_sub");
                if (UChannelApplication.isVip) {
                    realLimit = realLimit + 10;
                }

                if (UChannelApplication.todayStats != null && UChannelApplication.todayStats.getSub() < realLimit) {
                    checkSubscribeLimit();
                } else {
                    Intent intent = new Intent(v(), MuaHangActivity.class);
                    intent.putExtra(AppUtils.vipAccountExtra, true);
                    Q1(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onInitializationComplete() {
        Log.v("UnityAdsExample", "onInitializationComplete: ");
        UnityAds.load(AppUtils.rewardedVideoType, unityLoadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        Log.e("UnityAdsExample", "Unity Ads initialization failed with error: [" + error + "] " + message);
    }

    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);
    }

    @Override
    public void y0(Context context) {
        super.y0(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public interface OnFragmentInteractionListener {
        void onCoinsEarned(long coins);
        void onLoginRequired();
    }
}
