/*
 * Runs the main screen after sign-in: a bottom bar switches four tab fragments in one container, a
 * side drawer offers store, ad, share, feedback, rating and logout actions, and the toolbar shows
 * the coin balance kept live from Firebase. onCreate sets this up in order: it records the user's
 * activity in Firebase, builds the fragments, decides today's promotional coin offer, starts Unity
 * Ads, then listens to the balance, builds the Play Billing client, restores subscriptions and
 * loads the user's channel id. Purchases from the billing listener or the subscription query go to
 * handlePurchase, which either consumes a coin package or acknowledges a subscription and sets
 * VIP. For a consumed package, onConsumeResponse works out the coin amount from Remote Config and
 * savePurchase records it. State is shared through static fields of UChannelApplication (isVip,
 * credential, countTodayIp, the current user) and through Prefs keys such as the cached channel id
 * and the promo and IP timestamps.
 */
package cymelio.sub4sub.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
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
import com.unity3d.services.banners.UnityBannerSize;

import cymelio.sub4sub.R;
import cymelio.sub4sub.UChannelApplication;
import cymelio.sub4sub.campaign.CampaignListFragment;
import cymelio.sub4sub.like.LikeFragment;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.CircleTransform;
import cymelio.sub4sub.linhtinh.CustomTextView;
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.linhtinh.Prefs;
import cymelio.sub4sub.linhtinh.TimeTracker;
import cymelio.sub4sub.model.CoinReward;
import cymelio.sub4sub.model.PurchaseRecord;
import cymelio.sub4sub.model.VideoStats;
import cymelio.sub4sub.sub.SubscribeFragment;
import cymelio.sub4sub.view.ViewVideoFragment;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Implements the fragment listener interfaces as well as the Unity Ads initialization and drawer
 * callbacks, so events such as onCoinsEarned and onLoginRequired are delivered straight to this
 * screen.
 */
public class MainActivity extends AppCompatActivity implements
        IUnityAdsInitializationListener,
        NavigationView.OnNavigationItemSelectedListener,
        CampaignListFragment.OnFragmentInteractionListener,
        LikeFragment.LikeListener,
        SubscribeFragment.OnFragmentInteractionListener,
        ViewVideoFragment.CoinRewardListener {


    /**
     * Created in onCreate and closed by dismissProgressDialog once a purchase is saved;
     * FetchChannelTask keeps a separate dialog of its own.
     */
    private ProgressDialog progressDialog;

    /**
     * Built only on the signed-in path of onCreate, so queryPromoSkus and handlePurchase depend on
     * that path having run first.
     */
    private BillingClient billingClient;
    /**
     * The four tab fragments are made once per onCreate and added to the container the first time
     * their tab is chosen, under the tags "one" to "four"; after that replaceContent only shows
     * and hides them.
     */
    private CampaignListFragment campaignFragment;
    private FragmentManager fragmentManager;
    private SubscribeFragment subFragment;
    private LikeFragment likeFragment;
    private ViewVideoFragment viewFragment;
    /**
     * Displays the balance; it is written both by the Firebase balance listener and by
     * onCoinsEarned.
     */
    private CustomTextView coinText;
    private FirebaseAuth firebaseAuth;
    private TextView usernameText;
    private TextView emailText;
    private ImageView userIcon;
    private Dialog ratingDialog;

    /**
     * Local copy of the balance: each Firebase update overwrites it, and onCoinsEarned adds to it
     * between updates so the display moves at once.
     */
    private long coinCount = 0;
    /** The main screen while it exists; the store screen hands it the purchases it makes. */
    static MainActivity running;
    /**
     * Sets unityAdLoaded so that showUnityAd knows a rewarded ad is ready; a failed load only logs
     * and leaves the flag false, so the next showUnityAd call asks for another load.
     */
    private final IUnityAdsLoadListener unityLoadListener = new IUnityAdsLoadListener() {

        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            Log.v("UnityAdsExample", "onUnityAdsAdLoaded: " + true);
            unityAdLoaded = true;
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            Log.e("UnityAdsExample", "Unity Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);
        }
    };
    private final IUnityAdsShowListener unityShowListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowClick(String placementId) {
            Log.v("UnityAdsExample", "onUnityAdsShowClick: " + placementId);
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            // Loads a new ad as soon as a show ends, because a shown ad cannot be played again and
            // showUnityAd has already cleared the ready flag.
            UnityAds.load(placementId, unityLoadListener);
            Log.v("UnityAdsExample", "onUnityAdsShowComplete: " + placementId);
            // Only a fully watched ad grants the reward; a skipped ad still triggers the reload
            // above but pays nothing.
            if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                showVideoReward();
            }
        }

        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            // Reloads after a failed show as well, since the ready flag was cleared before the
            // show began and would otherwise stay false.
            UnityAds.load(placementId, unityLoadListener);
            Log.e("UnityAdsExample", "Unity Ads failed to show ad for " + placementId + " with error: [" + error + "] " + message);
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
            Log.v("UnityAdsExample", "onUnityAdsShowStart: " + placementId);
        }
    };
    /**
     * True from a successful load until the next showUnityAd call consumes the ad.
     */
    boolean unityAdLoaded = false;
    private final BannerView.IListener bannerListener = new BannerView.IListener() {
        @Override
        public void onBannerClick(BannerView bannerView) {
            Log.v("UnityAdsExample", "onBannerClick: " + bannerView.getPlacementId());
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
            Log.e("UnityAdsExample", "Unity Ads failed to load banner for " + bannerView.getPlacementId() + " with error: [" + errorInfo.errorCode + "] " + errorInfo.errorMessage);
            // Hides the banner slot when no banner could be loaded, so no empty strip stays at the
            // top of the screen.
            if (topBannerLayout != null)
                topBannerLayout.setVisibility(View.GONE);
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {
            Log.v("UnityAdsExample", "onBannerLeftApplication: " + bannerView.getPlacementId());
        }

        @Override
        public void onBannerLoaded(BannerView bannerView) {
            // Reveals the slot only for non-VIP users, because VIP status can change while the
            // banner is still loading.
            if (topBannerLayout != null && !UChannelApplication.isVip)
                topBannerLayout.setVisibility(View.VISIBLE);
        }
    };
    /**
     * The VIP offer card; it is made visible only by queryPromoSkus, for non-VIP users, on days
     * when the coin promotion is not chosen.
     */
    CardView vipPromoCard;
    ImageView closeVipPromoImage;
    CardView promotionPackageCard;
    ImageView closePromotionImage;
    TextView txtCoinPromotion;
    TextView pricePromotionText;
    TextView promotionCountdownText;
    TextView txtCoinBase;
    /**
     * Which promotional package is offered today: 0 means none, 1 the mini, 2 the large and 3 the
     * max promo SKU; queryPromoSkus uses it to pick the price and the store screen receives it.
     */
    int promoPackageIndex = 0;
    /**
     * Remote Config switch read once in onCreate; when false, neither promo card is set up.
     */
    boolean promoEnabled = false;
    /**
     * Set when today's date calculation in onCreate chooses a package.
     */
    boolean promoShown = false;
    /**
     * Set when the promotion window is open but no package was chosen today; it lets the VIP card
     * appear in its place.
     */
    boolean vipPromoHidden = false;
    /**
     * Cancelled in onDestroy so that ticks stop touching the views of a destroyed screen.
     */
    private CountDownTimer countDownTimer;
    /**
     * Maps the bottom tab ids to screen indices 1 to 4 for replaceContent; the return value
     * decides whether the tab becomes selected.
     */
    private final NavigationBarView.OnItemSelectedListener navigationListener = new NavigationBarView.OnItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            try {

                switch (item.getItemId()) {
                    case R.id.navigation_view:
                        return replaceContent(1);
                    case R.id.navigation_sub:
                        return replaceContent(2);
                    case R.id.navigation_like:
                        return replaceContent(3);
                    case R.id.navigation_campaign:
                        return replaceContent(4);
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from a fragment transaction, for example one committed
                // after the state was saved, is recorded, and the item stays unselected.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }


            return false;
        }
    };
    /**
     * Time of the last accepted tab switch; it starts at 0 so the first switch made from onCreate
     * always passes the 600 ms guard.
     */
    private long lastReplaceTime = 0;
    private final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
            // Response code 0 is OK; cancelled or failed purchases, and their null lists, are
            // ignored here.
            if (billingResult.getResponseCode() == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    };
    /**
     * Holds the banner; onCreate assigns it, and it is hidden whenever the user is VIP.
     */
    RelativeLayout topBannerLayout;
    /**
     * Created in onCreate but loaded and attached only in queryPromoSkus, after subscriptions have
     * shown whether the user is VIP.
     */
    BannerView bannerView;
    /**
     * Only logs the acknowledgement result; a failed acknowledgement is not retried here.
     */
    private final AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            Log.d("devPurchase", "onAcknowledgePurchaseResponse: " + billingResult);
        }
    };
    /**
     * Counts queryPromoSkus calls; reconnecting after a disconnect stops once this reaches 10, so
     * at most ten connection attempts are made.
     */
    int retryCount = 0;

    /**
     * Records a consumed coin package and confirms it to the user, but only when someone is signed
     * in; with no user nothing is stored and no toast appears.
     */
    private void savePurchase(Purchase purchase, long coinAmount) {
        FirebaseUser account = FirebaseAuth.getInstance().getCurrentUser();
        if (account == null) return;
        DatabaseReference purchaseRef = FirebaseRefs.getPurchaseHistoryRef();

        try {

            // The record is keyed by user id and then purchase time, so processing the same
            // purchase twice overwrites one entry instead of adding a second; only the first SKU
            // of the purchase is stored.
            purchaseRef.child(account.getUid()).child("" + purchase.getPurchaseTime()).setValue(new PurchaseRecord(account.getUid(),
                    purchase.getOrderId(), "cymelio.sub4sub", purchase.getSkus().get(0), purchase.getPurchaseTime(), purchase.getPurchaseToken(), coinAmount));
            // Posts the toast and the dialog dismissal to the main thread, whatever thread the
            // consume callback arrived on.
            runOnUiThread(() -> showPurchaseSuccess(coinAmount));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    private void shareApp() {
        Intent it = new Intent(MainActivity.this,
                MoiBanBeActivity.class);
        startActivity(it);
    }

    /**
     * Shows the Play Services repair dialog only for errors the user can resolve; any other status
     * ends the channel lookup silently.
     */
    private void checkGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int statusCode = apiAvailability.isGooglePlayServicesAvailable(MainActivity.this);
        if (apiAvailability.isUserResolvableError(statusCode)) {
            showPlayServicesError(statusCode);
        }
    }

    /**
     * The annotation makes EasyPermissions call this method again once permission request 1003 is
     * granted, via the forwarding in onRequestPermissionsResult.
     */
    @AfterPermissionGranted(1003)
    private void pickAccount() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                // Uses the Firebase sign-in email as the YouTube account, so the API calls run as
                // the same person who signed in.
                UChannelApplication.credential.setSelectedAccountName(firebaseUser
                        .getEmail());
                // If the credential did not accept that email as an account name, the user is
                // logged out and has to sign in again rather than being asked to pick another
                // account.
                if (UChannelApplication.credential.getSelectedAccountName() != null) {
                    loadChannelData();
                } else {
                    logoutAndSignIn();
                }
            } else {
                // With no Firebase user, the account chooser is shown; request code 1000 is
                // handled in onActivityResult, which sets the account and retries loadChannelData.
                startActivityForResult(UChannelApplication.credential.newChooseAccountIntent(), 1000);
            }
        } else {
            EasyPermissions.requestPermissions(this,
                    "This app needs to access your Google account (via Contacts).",
                    1003,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    private void sendFeedback() {
        // Opens a mailto chooser whose subject and body are pre-filled, the body carrying the
        // diagnostic text from FirebaseRefs.getFeedbackInfo.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.email_phai_hoi)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tieu_de_phan_hoi));
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.feedback_text), FirebaseRefs.getFeedbackInfo()));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.email_phai_hoi)));
    }

    /**
     * Checks its preconditions in order: Play Services, account, network, then the Remote Config
     * quota flags. A failing check either starts a repair whose result re-enters this method
     * (codes 1002, 1000 and 1001) or stops. Only when every check passes and no channel id is
     * cached does it read the stored id from Firebase, falling back to the YouTube API.
     */
    private void loadChannelData() {
        if (!isPlayServicesAvailable()) {
            checkGooglePlayServices();
        } else if (UChannelApplication.credential.getSelectedAccountName() == null) {
            pickAccount();
        } else if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "No network connection available.", Toast.LENGTH_SHORT).show();
        } else if (FirebaseRemoteConfig.getInstance().getBoolean("subchat_save_quota_enable")
                || FirebaseRemoteConfig.getInstance().getBoolean("subchat_youtube_api_removed")) {
            Log.d("Dev", "Save Quota enable when get channel info");
        } else {
            // An empty cached id means none is known; logoutAndSignIn resets it to empty so the
            // next user's channel is looked up again.
            if (Prefs.getString(Prefs.KEY_CHANNEL_ID, "").equals("")) { //Read from fire base else fetch
                FirebaseRefs.getChannelIdRef().addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }

                    @Override
                    public void onDataChange(@Nullable DataSnapshot dataSnapshot) {
                        // An id already stored in Firebase is cached locally and saves an API
                        // call; only a missing entry starts FetchChannelTask, which writes the id
                        // back to both places.
                        if (dataSnapshot.exists()) {
                            String channelID = dataSnapshot.getValue(String.class);
                            Prefs.putString(Prefs.KEY_CHANNEL_ID, channelID);
                            Log.d("Dev", "channelId save on firebase: " + channelID);
                        } else {
                            new FetchChannelTask(MainActivity.this, UChannelApplication.credential).execute();
                        }
                    }
                });
            }
        }

    }

    /**
     * Stores the user's public IP in Firebase, and when the Remote Config limit is on, loads the
     * per-IP daily counters into UChannelApplication.countTodayIp. Calls are throttled to one
     * every 2 hours unless forced: onCreate forces it and onResume does not. For example, with a
     * last fetch at 10:00, a call at 11:30 finds 5,400,000 ms < 7,200,000 ms and returns.
     */
    private void fetchIpAddress(boolean forceGetIP) {
        Log.e("dev", "GET IP forceGetIP: " + forceGetIP);
        //Get new each 2 hours or force get
        long currentTime = System.currentTimeMillis();
        long lastGetTime = Prefs.getLong("last_time_get_ip", 0L);
        if (currentTime - lastGetTime < 1000 * 60 * 60 * 2 && !forceGetIP) {
            return;
        }
        // The timestamp is saved before the request is sent, so a failed request still counts
        // toward the 2-hour throttle.
        Prefs.putLong("last_time_get_ip", System.currentTimeMillis());
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://ipinfo.io/ip";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A new queue is made for every call, so it is stopped after its single
                        // response or error to release its threads.
                        queue.stop();
                        response = response.replace('.', '-');
                        Log.e("dev", "GET IP : " + response);
                        String userIP = response;
                        if (FirebaseRefs.getCurrentUserRef() != null && userIP.length() > 0) {
                            FirebaseRefs.getCurrentUserRef().child(FirebaseRefs.INFO_NODE)
                                    .child(FirebaseRefs.IP_NODE).setValue(userIP);
                            // lastGetTime holds the time of the previous fetch, so on a forced
                            // call made within 2 hours the counters are reloaded only if they were
                            // never loaded.
                            if (FirebaseRemoteConfig.getInstance().getBoolean("subchat_is_enable_limit_ip")
                                    && ((System.currentTimeMillis() - lastGetTime) > 1000 * 60 * 60 * 2 || UChannelApplication.countTodayIp == null)    //refresh each 2 hour
                            ) {
                                //Get countTodayIP from server
                                FirebaseRefs.getIpCountRef(userIP)
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@Nullable DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.exists()) {
                                                    UChannelApplication.countTodayIp = dataSnapshot.getValue(VideoStats.class);
                                                    Log.e("dev", "countTodayIP: " + UChannelApplication.countTodayIp);
                                                    long currentTime = TimeTracker.getInstance()
                                                            .getDate()
                                                            .getTime();
                                                    // Counters whose time is more than 20 hours old
                                                    // (72,000,000 ms) are replaced by zeroed counters
                                                    // stamped with the current TimeTracker time, which
                                                    // starts a new day's count.
                                                    if (currentTime - (Long) UChannelApplication.countTodayIp.getTime() > 1000 * 3600 * 20) {
                                                        UChannelApplication.countTodayIp = new VideoStats(0L, 0L, 0L, TimeTracker.getInstance().getDate().getTime(), 0L);
                                                        Log.d("dev", "refresh countTodayIP: " + UChannelApplication.countTodayIp);
                                                    }
                                                } else {
                                                    // An IP with no record starts with all counters and
                                                    // its time at zero.
                                                    UChannelApplication.countTodayIp = new VideoStats(0L, 0L, 0L, 0L, 0L);
                                                    Log.e("dev", "getCountTodayIP !snapshot.exists(): " + UChannelApplication.countTodayIp);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError error) {

                                            }
                                        });
                            }

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Dismisses only while the screen is not finishing and the dialog is showing; any exception
     * from the window is recorded instead of crashing.
     */
    private void dismissProgressDialog() {
        try {
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Counts down once per second to the end of the offer and hides the promo card when time runs
     * out.
     */
    private void startPromoCountdown(long secondsLeft) {
        countDownTimer = new CountDownTimer(secondsLeft * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                promotionCountdownText.setText(String.valueOf((int) (millisUntilFinished / 1000)));

                // Splits the remaining time into h:m:s; for example, 19,785,000 ms gives 5 hours,
                // 329 % 60 = 29 minutes and 19785 % 60 = 45 seconds.
                int seconds = (int) (millisUntilFinished / 1000) % 60;
                int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                int hours = (int) (millisUntilFinished / (1000 * 60 * 60));
                promotionCountdownText.setText(String.format(getString(R.string.end_in), hours, minutes, seconds
                ));
            }

            public void onFinish() {
                promotionPackageCard.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * The eight coin package SKUs, five regular and three promotional, are consumable so they can
     * be bought again; any other SKU is handled as a subscription in handlePurchase. Only the
     * first SKU of a purchase is checked.
     */
    private boolean isConsumablePurchase(Purchase purchase) {
        String sku = purchase.getSkus().get(0);
        if (sku.equals("subchat.hugepackage") || sku.equals("subchat.largepackage") ||
                sku.equals("subchat.maxpackage") || sku.equals("subchat.minipackage") ||
                sku.equals("subchat.smallpackage") || sku.equals("subchat.minipromopackage")
                || sku.equals("subchat.largepromopackage") || sku.equals("subchat.maxpromopackage")) {
            Log.d("devPurchase", "isConsumePurchase: " + true);
            return true;
        }
        Log.d("devPurchase", "isConsumePurchase: " + false);
        return false;

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private boolean isPlayServicesAvailable() {
        final int connectionStatusCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.this);
        // Any status other than SUCCESS, including one the user could resolve, counts as
        // unavailable; checkGooglePlayServices then decides whether to offer a fix.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Confirms the coins granted and closes the purchase progress dialog.
     */
    private void showPurchaseSuccess(long coinAmount) {
        Toast.makeText(getApplicationContext(),
                String.format(getString(R.string.mua_thanh_cong), coinAmount),
                Toast.LENGTH_SHORT)
                .show();
        dismissProgressDialog();
    }

    /**
     * Grants coins only after a successful consume (code 0). The amount per SKU comes from Remote
     * Config: the mini and large promos give twice their base package, and the max promo gives
     * 125% using integer division, so a base of 999 gives 124875 / 100 = 1248. These multipliers
     * match the amounts shown on the promo card in onCreate.
     */
    private void onConsumeResponse(Purchase purchase, BillingResult billingResult, String purchaseToken) {
        Log.d("devPurchase", "billingResult: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == 0) {
            Log.d("devPurchase", "onConsumeResponse: " + purchase.getSkus());
            if (purchase.getSkus().get(0).equals("subchat.minipackage")) {
                savePurchase(purchase, FirebaseRemoteConfig.getInstance().getLong(
                        "subchat_purchase_mini_new"));
            } else if (purchase.getSkus().get(0).equals("subchat.smallpackage")) {
                savePurchase(purchase, FirebaseRemoteConfig.getInstance().getLong(
                        "subchat_purchase_small_new"));
            } else if (purchase.getSkus().get(0).equals("subchat.largepackage")) {
                savePurchase(purchase, FirebaseRemoteConfig.getInstance().getLong(
                        "subchat_purchase_lager_new"));
            } else if (purchase.getSkus().get(0).equals("subchat.hugepackage")) {
                savePurchase(purchase, FirebaseRemoteConfig.getInstance().getLong(
                        "subchat_purchase_huge_new"));
            } else if (purchase.getSkus().get(0).equals("subchat.maxpackage")) {
                savePurchase(purchase, FirebaseRemoteConfig.getInstance().getLong(
                        "subchat_purchase_max_new"));
            } else if (purchase.getSkus().get(0).equals("subchat.minipromopackage")) {
                savePurchase(purchase, 2 * FirebaseRemoteConfig.getInstance().getLong(
                        "subchat_purchase_mini_new"));

            } else if (purchase.getSkus().get(0).equals("subchat.largepromopackage")) {
                savePurchase(purchase, 2 * FirebaseRemoteConfig.getInstance().getLong(
                        "subchat_purchase_lager_new"));
            } else if (purchase.getSkus().get(0).equals("subchat.maxpromopackage")) {
                savePurchase(purchase, FirebaseRemoteConfig.getInstance().getLong(
                        "subchat_purchase_max_new") * 125 / 100);
            }
            // After any successful consume, the close time is refreshed, so onCreate keeps both
            // promo cards hidden for the next 2 hours.
            Prefs.putLong("last_close_promote_time", System.currentTimeMillis());
        }
    }

    /**
     * Confirms the reward amount from Remote Config and writes a reward record with a server
     * timestamp. The toast has its own try block so that a failure to show it cannot stop the
     * record from being written.
     */
    private void showVideoReward() {
        try {
            Toast.makeText(MainActivity.this,
                    String.format(getString(R.string.nhan_duoc_coin),
                            FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward")),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        FirebaseRefs.logAdsRewardRef().setValue(new CoinReward(FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward"),
                ServerValue.TIMESTAMP));
    }

    /**
     * Launches the given app if it is installed; otherwise it opens its store page through a
     * market: URI, falling back to the web store page when no app handles market links.
     */
    private void openAppByPackage(String packageName) {
        Intent tikfansIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (tikfansIntent == null) {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            tikfansIntent = new Intent(Intent.ACTION_VIEW, uri);
            // The flags are separate bits, so adding two of them gives the same value as OR-ing
            // them.
            tikfansIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK + Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(tikfansIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            }
        } else {
            // NEW_TASK opens the other app in its own task rather than on top of this screen.
            tikfansIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(tikfansIntent);
        }

    }

    /**
     * Shows a full-width rating dialog with a transparent background. Whatever the rating,
     * KEY_RATED is then set, so the random prompt never offers the dialog again, although the
     * drawer item still can.
     */
    private void showRatingDialog() {
        try {
            ratingDialog = new Dialog(MainActivity.this);
            ratingDialog.setContentView(R.layout.dialog_danh_gia_layout);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(ratingDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            try {
                // A BadTokenException, raised when the window is gone, is swallowed here, so the
                // rating listener below is still attached.
                ratingDialog.show();
                ratingDialog.getWindow().setAttributes(params);
                ratingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
            RatingBar ratingBar = ratingDialog.findViewById(R.id.rating_bar);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating,
                                            boolean fromUser) {
                    // Only a rating above 4.5, such as a full five stars, leads to the store page;
                    // any lower rating just thanks the user.
                    if (rating > 4.5) {
                        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK + Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        }
                    } else {
                        try {
                            Toast.makeText(getApplicationContext(), getString(R.string.cam_on_vi_danh_gia), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                    Prefs.putBoolean(Prefs.KEY_RATED, true);
                    ratingDialog.dismiss();
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // Shows the fragment of the selected tab (adding it on first use) and hides the other tabs.
    // Within 600 ms of the last switch it does nothing and returns false, so the tab stays unselected.
    private boolean replaceContent(int screenIndex) {
        // The begin and end keys show in a crash report whether the crash happened inside a tab
        // switch.
        FirebaseCrashlytics.getInstance().setCustomKey("MainActivity", "Begin replaceContent: ");
        if (System.currentTimeMillis() - lastReplaceTime < 600) {
            return false;
        } else {
            lastReplaceTime = System.currentTimeMillis();
        }
        // onCreate assigns the manager; fetching it here covers a call that arrives before that.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        // Index 1 is the video-view tab, 2 subscribe, 3 like and 4 campaign. Each case shows the
        // chosen fragment, or adds it on first use, and then hides the other three, each step in
        // its own commit.
        switch (screenIndex) {
            case 1:
                try {
                    // Fragments are hidden rather than replaced, so a fragment keeps its view and
                    // state when the user comes back to its tab.
                    if (fragmentManager.findFragmentByTag("one") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("one"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.show(viewV).commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .add(R.id.fragment_container, viewFragment, "one").commit();
                    }
                    if (fragmentManager.findFragmentByTag("two") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("two"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }
                    if (fragmentManager.findFragmentByTag("three") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("three"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }
                    if (fragmentManager.findFragmentByTag("four") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("four"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            case 2:
                try {
                    if (fragmentManager.findFragmentByTag("two") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("two"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.show(viewV).commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .add(R.id.fragment_container, subFragment, "two").commit();
                    }
                    if (fragmentManager.findFragmentByTag("one") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("one"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }
                    if (fragmentManager.findFragmentByTag("three") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("three"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }
                    if (fragmentManager.findFragmentByTag("four") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("four"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            case 3:
                try {
                    if (fragmentManager.findFragmentByTag("three") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("three"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.show(viewV).commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .add(R.id.fragment_container, likeFragment, "three").commit();
                    }
                    if (fragmentManager.findFragmentByTag("one") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("one"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }
                    if (fragmentManager.findFragmentByTag("two") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("two"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }
                    if (fragmentManager.findFragmentByTag("four") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("four"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            case 4:
                try {
                    if (fragmentManager.findFragmentByTag("four") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("four"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.show(viewV).commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .add(R.id.fragment_container, campaignFragment, "four").commit();
                    }
                    if (fragmentManager.findFragmentByTag("one") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("one"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }
                    if (fragmentManager.findFragmentByTag("two") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("two"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }
                    if (fragmentManager.findFragmentByTag("three") != null) {
                        Fragment viewV = Objects.requireNonNull(fragmentManager.findFragmentByTag("three"));
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(viewV).commit();
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
        }
        FirebaseCrashlytics.getInstance().setCustomKey("MainActivity", "End replaceContent: ");
        // Returns true even when a transaction threw and was caught above, so the tab is marked
        // selected in that case too.
        return true;

    }

    /**
     * Runs on every resume and randomly shows at most one prompt. nextInt(99) gives 0 to 98, and %
     * 8 leads to case 0 for 13 of those 99 values (rating dialog, if not yet rated) and to case 3
     * for 12 values (the local-app offer); the other values show nothing.
     */
    private void checkLocalAppPrompt() {
        try {
            Random random = new Random();
            int lowLimit = 0;
            int highLimit = 99;
            int value = random.nextInt(highLimit) + lowLimit;
            value = value % 8;
            Log.d("Dev", "case: " + value);
            boolean ratingShown = Prefs.getBoolean(Prefs.KEY_RATED, false);
            switch (value) {
                case 0:
                    if (!ratingShown) {
                        showRatingDialog();
                    }

                    break;
                case 3:
                    // Skipped when this app is itself the package that Remote Config names.
                    if (!getPackageName().equals(FirebaseRemoteConfig.getInstance().getString("subchat_local_package_app")))
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.tenungdung))
                                .setMessage(getString(R.string.usub_local_app))
                                .setNegativeButton(getString(R.string.huy_bo), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).setPositiveButton(getString(R.string.caidat), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                openAppByPackage(FirebaseRemoteConfig.getInstance().getString("subchat_local_package_app"));
                            }
                        }).create().show();
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Saves the current user as the previous one, then signs out of Firebase and of the Google
     * sign-in client so the account choice is offered again. It clears the cached channel id
     * before opening the sign-in screen and closing this one.
     */
    private void logoutAndSignIn() {
        UChannelApplication.previousUser = UChannelApplication.currentUser;
        UChannelApplication.currentUser = null;
        if (firebaseAuth != null) {
            firebaseAuth.signOut();
        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(MainActivity.this, gso);
        mGoogleSignInClient.signOut();
        Prefs.putString(Prefs.KEY_CHANNEL_ID, "");
        startActivity(new Intent(getApplication(), DangNhapActivity.class));
        finish();
    }

    /**
     * Connects to billing, then reads the prices of the three promo SKUs and the user's active
     * subscriptions. Subscriptions restore VIP through handlePurchase, and VIP decides whether the
     * banner is loaded. Each call raises retryCount.
     */
    private void queryPromoSkus() {
        retryCount++;
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                Log.d("devPurchase", "billingResult: " + billingResult.getResponseCode());
                List<String> skuList = new ArrayList<>();
                skuList.add("subchat.minipromopackage");
                skuList.add("subchat.largepromopackage");
                skuList.add("subchat.maxpromopackage");
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                Log.d("devPurchase", "billingResult: " + billingResult.getResponseCode());
                                try {
                                    // Only the SKU that matches promoPackageIndex writes its
                                    // localized price into the promo card; a null list from a
                                    // failed query ends up in the catch below.
                                    for (int i = 0; i < skuDetailsList.size(); i++) {
                                        SkuDetails skuDetails = skuDetailsList.get(i);
                                        String price = skuDetails.getPrice();
                                        if (skuDetails.getSku().equals("subchat.minipromopackage")
                                                && promoPackageIndex == 1) {
                                            // Posting to the view puts the text update on the main
                                            // thread.
                                            pricePromotionText.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pricePromotionText.setText(price);
                                                }
                                            });
                                        }

                                        if (skuDetails.getSku().equals("subchat.largepromopackage")
                                                && promoPackageIndex == 2) {
                                            pricePromotionText.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pricePromotionText.setText(price);
                                                }
                                            });
                                        }
                                        if (skuDetails.getSku().equals("subchat.maxpromopackage")
                                                && promoPackageIndex == 3) {
                                            pricePromotionText.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pricePromotionText.setText(price);
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }

                            }

                        });
                // Only subscriptions are queried here, so this restores VIP and does not touch
                // coin packages.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        Log.d("devPurchase", "billingResult: " + billingResult.getResponseCode());
                        for (Purchase thisPurchase : list) {
                            handlePurchase(thisPurchase);
                        }
                        try {
                            // isVip now reflects the loop above, because onCreate reset it to
                            // false before this query.
                            if (UChannelApplication.isVip) {
                                Log.d("dev", "vip account: hide banner");
                                topBannerLayout.setVisibility(View.GONE);
                                vipPromoCard.setVisibility(View.GONE);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bannerView.setListener(bannerListener);
                                        bannerView.load();
                                        // Detaches the banner from any earlier parent first, since
                                        // adding a view that already has a parent throws; this
                                        // matters when a reconnect runs this code again.
                                        if (bannerView.getParent() != null) {
                                            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                                        }
                                        topBannerLayout.addView(bannerView);
                                        // For non-VIP users, the VIP card appears only on days
                                        // when the window was open but no coin promotion was
                                        // chosen.
                                        if (vipPromoHidden) {
                                            vipPromoCard.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                if (retryCount < 10) {
                    // Tries to reconnect until retryCount reaches 10; after that, billing stays
                    // disconnected until the screen is created again.
                    queryPromoSkus();
                }
            }
        });
    }

    public void showUnityAd() {
        if (unityAdLoaded) {
            // If the ad is loaded, show it. A shown ad is used up until the next load.
            unityAdLoaded = false;
            UnityAds.show(this, AppUtils.UNITY_REWARDED_PLACEMENT_ID, new UnityAdsShowOptions(), unityShowListener);
        } else {
            // When no ad is ready, a load is requested only once the SDK is initialised; nothing
            // is shown automatically when it arrives, so the user has to ask again.
            if (UnityAds.isInitialized()) {
                UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, unityLoadListener);
            }
        }
    }

    @Override
    public void onCoinsEarned(long coinAmount) {
        try {
            coinCount += coinAmount;
        } catch (Exception e) {
            coinCount = 0;
        }
        coinText.setText(coinCount + "");
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_vip_account) {
            // Both store entries open the same screen; the boolean extra decides whether it offers
            // the VIP subscription or coin packages.
            Intent muaHangActivity = new Intent(MainActivity.this, MuaHangActivity.class);
            muaHangActivity.putExtra(AppUtils.vipAccountExtra, true);
            startActivity(muaHangActivity);
        } else if (id == R.id.nav_buy_coin) {
            Intent muaHangActivity = new Intent(MainActivity.this, MuaHangActivity.class);
            muaHangActivity.putExtra(AppUtils.vipAccountExtra, false);
            startActivity(muaHangActivity);
        } else if (id == R.id.nav_xem_quang_cao) {
            Log.d("Dev", "showads");

            // Plays a rewarded ad if one is ready; the reward is granted in the show listener.
            showUnityAd();
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_faq) {
            startActivity(new Intent(this, HoiDapActivity.class));
        } else if (id == R.id.nav_send) {
            sendFeedback();
        } else if (id == R.id.nav_rate) {
            showRatingDialog();
        } else if (id == R.id.nav_tikfans) {
            // The package to open comes from Remote Config, and openAppByPackage falls back to its
            // store page when it is not installed.
            openAppByPackage(FirebaseRemoteConfig.getInstance().getString("tikfans_package"));
        } else if (id == R.id.nav_logout) {
            logoutAndSignIn();
        } else if (id == R.id.private_policy) {
            // Opening the policy page is guarded, so a device without a browser does not crash.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://policy.example/privacy"));
                startActivity(browserIntent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onLoginRequired() {
        logoutAndSignIn();
    }

    /**
     * Handles a purchase from either the billing listener or the subscription query. Pending
     * purchases are skipped; only completed ones grant coins or VIP.
     */
    void handlePurchase(Purchase purchase) {
        Log.d("devPurchase", "handlePurchase: " + purchase.getSkus());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // Coins are granted in the consume callback, so a purchase whose consume fails is not
            // credited here.
            if (isConsumablePurchase(purchase)) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {

                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                        MainActivity.this.onConsumeResponse(purchase, billingResult, purchaseToken);
                    }
                };
                Log.d("devPurchase", "billingClient.consumeAsync(consumeParams, listener);");
                billingClient.consumeAsync(consumeParams, listener);
            } else {
                // Google Play refunds non-consumed purchases left unacknowledged for three days,
                // so each new subscription is acknowledged once.
                if (!purchase.isAcknowledged()) {
                    // Acknowledge the purchase
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                }
                //Save purchase
                FirebaseUser account = FirebaseAuth.getInstance().getCurrentUser();
                // VIP is set even with no signed-in user, but the purchase record is written only
                // for a signed-in user. A restore rewrites the same record and status each time.
                UChannelApplication.isVip = true;
                if (account != null)
                    FirebaseRefs.getVipPurchaseRef().setValue(new PurchaseRecord(account.getUid(),
                            purchase.getOrderId(), "cymelio.sub4sub", purchase.getSkus().get(0), purchase.getPurchaseTime(), purchase.getPurchaseToken(), 0L));
                Log.d("Dev", "updated to VIP account subscription:" + purchase.getSkus());
                FirebaseRefs.getVipStatusRef().setValue(UChannelApplication.isVip);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1002 comes from the Play Services dialog, 1000 from the account chooser
        // and 1001 from an authorization request. Each success retries loadChannelData.
        switch (requestCode) {
            case 1002:
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(getApplicationContext(), "This app requires Google Play Services. Please install " +
                            "Google Play Services on your device and relaunch this app.", Toast.LENGTH_SHORT).show();
                } else {
                    loadChannelData();
                }
                break;
            case 1000:
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The chosen account is also saved in this screen's private preferences
                        // under "accountName", in addition to being set on the shared credential.
                        SharedPreferences settings =
                                getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("accountName", accountName);
                        editor.apply();
                        UChannelApplication.credential.setSelectedAccountName(accountName);
                        loadChannelData();
                    }
                }
                break;
            case 1001:
                if (resultCode == RESULT_OK) {
                    loadChannelData();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                // An IllegalStateException from the back-stack pop, as when the state has already
                // been saved, is swallowed.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Dev", "MainActivity onCreate");
        super.onCreate(savedInstanceState);
        // Kept until onDestroy, which clears it only if it still points to this instance.
        running = this;
        setContentView(R.layout.activity_man_hinh_chinh);
        // The user reference is null when nobody is signed in, which sends the user to the sign-in
        // screen.
        if (FirebaseRefs.getCurrentUserRef() != null) {
            // Records a server-timestamp last-active time, the VIP flag as it stands before the
            // reset below, and a fixed version value.
            FirebaseRefs.getCurrentUserRef().child(FirebaseRefs.LAST_ACTIVE_NODE).setValue(ServerValue.TIMESTAMP);
            FirebaseRefs.getVipStatusRef().setValue(UChannelApplication.isVip);
            FirebaseRefs.getCurrentUserRef().child(FirebaseRefs.INFO_NODE)
                    .child(FirebaseRefs.VERSION_NODE)
                    .setValue(95);
            // Forces the IP lookup on each creation, skipping the 2-hour throttle.
            fetchIpAddress(true);
        } else {
            logoutAndSignIn();
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        coinText = findViewById(R.id.coin);
        setSupportActionBar(toolbar);
        FirebaseCrashlytics.getInstance().setCustomKey("MainActivity", "begin onCreate: ");
        likeFragment = new LikeFragment();
        campaignFragment = new CampaignListFragment();
        subFragment = new SubscribeFragment();
        viewFragment = new ViewVideoFragment();
        fragmentManager = getSupportFragmentManager();
        // VIP is reset on every creation and set again only by subscriptions found in
        // queryPromoSkus.
        UChannelApplication.isVip = false;
        closePromotionImage = findViewById(R.id.close_promote_package_image_view);
        promotionPackageCard = findViewById(R.id.promotion_package_layout);
        pricePromotionText = findViewById(R.id.price_promotion_package);
        txtCoinPromotion = findViewById(R.id.txtCoinPromotionPackage);
        txtCoinBase = findViewById(R.id.txtCoinBasePackage);
        promotionCountdownText = findViewById(R.id.txt_promotion_package_countdown);
        promoEnabled = FirebaseRemoteConfig.getInstance().getBoolean("subchat_enable_promote_package");
        promotionPackageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent muaHangActivity = new Intent(MainActivity.this, MuaHangActivity.class);
                muaHangActivity.putExtra(AppUtils.vipAccountExtra, false);
                // Passes the package index and the coin text shown on the card, so the store
                // screen can present the same offer.
                muaHangActivity.putExtra(MuaHangActivity.promoPackageExtra, promoPackageIndex);
                muaHangActivity.putExtra(MuaHangActivity.promoCoinExtra, txtCoinPromotion.getText().toString());
                startActivity(muaHangActivity);
            }
        });
        closePromotionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promotionPackageCard.setVisibility(View.GONE);
                // Closing either card starts a 2-hour period during which onCreate shows neither
                // promo card.
                Prefs.putLong("last_close_promote_time", System.currentTimeMillis());
            }
        });
        //Vip offer
        vipPromoCard = findViewById(R.id.promotion_vipaccount_layout);
        closeVipPromoImage = findViewById(R.id.close_promote_vip_account_image_view);
        vipPromoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent muaHangActivity = new Intent(MainActivity.this, MuaHangActivity.class);
                muaHangActivity.putExtra(AppUtils.vipAccountExtra, true);
                startActivity(muaHangActivity);
            }
        });
        closeVipPromoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vipPromoCard.setVisibility(View.GONE);
                Prefs.putLong("last_close_promote_time", System.currentTimeMillis());
            }
        });
        long lastCloseTime = Prefs.getLong("last_close_promote_time", 0L);
        // The promotion is considered only when Remote Config enables it and more than 7,200,000
        // ms (2 hours) have passed since a card was closed or a package was bought.
        if (promoEnabled && System.currentTimeMillis() - lastCloseTime > 1000 * 60 * 60 * 2) {
            Date date = TimeTracker.getInstance().getDate();
            // Date.getMonth gives 0 to 11 and getDay gives the weekday, 0 (Sunday) to 6. So calc
            // is (month + weekday) % 15; for example, March (2) on a Friday (5) gives 7, which
            // selects the mini package.
            int month = date.getMonth();
            int day = date.getDay();
            int hour = date.getHours();
            int minute = date.getMinutes();
            int second = date.getSeconds();
            Log.d("dev", day + " / " + month + " : " + hour + ":" + minute + ":" + second);
            int calc = (month + day) % 15;

            // calc 3, 9 or 13 offers the large package at twice its base coins, 5 or 11 offers the
            // max package at 125%, and 1 or 7 offers the mini package at twice its base coins; any
            // other value offers nothing.
            if (calc == 3 || calc == 9 || calc == 13) {
                promoShown = true;
                promoPackageIndex = 2;
                txtCoinPromotion.setText(String.format(
                        getString(R.string.mua_coin),
                        FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_lager_new") * 2));

                txtCoinBase.setText(String.format(
                        getString(R.string.mua_coin),
                        FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_lager_new")));
            }
            if (calc == 5 || calc == 11) {
                promoShown = true;
                promoPackageIndex = 3;
                txtCoinPromotion.setText(String.format(
                        getString(R.string.mua_coin),
                        FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_max_new") * 125 / 100));

                txtCoinBase.setText(String.format(
                        getString(R.string.mua_coin),
                        FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_max_new")));

            }
            if (calc == 1 || calc == 7) {
                promoShown = true;
                promoPackageIndex = 1;
                txtCoinPromotion.setText(String.format(
                        getString(R.string.mua_coin),
                        FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_mini_new") * 2));

                txtCoinBase.setText(String.format(
                        getString(R.string.mua_coin),
                        FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_mini_new")));
            }


            if (promoShown) {
                promotionPackageCard.setVisibility(View.VISIBLE);
                // Seconds left until midnight by the TimeTracker clock, so the offer ends at the
                // end of that day.
                startPromoCountdown(86400
                        - (60 * 60 * hour
                        + 60 * minute
                        + second));
            } else {
                // With no package chosen, this card stays hidden and the VIP card may appear
                // instead once queryPromoSkus runs.
                promotionPackageCard.setVisibility(View.GONE);
                vipPromoHidden = true;
            }
        }

        //#Init Adds
        UnityAds.initialize(this.getApplicationContext(), AppUtils.UNITY_GAME_ID, AppUtils.UNITY_TEST_MODE, this);
        // The banner is created here but not loaded until the subscription query has shown that
        // the user is not VIP.
        bannerView = new BannerView(this, AppUtils.UNITY_BANNER_PLACEMENT_ID, new UnityBannerSize(320, 50));

        topBannerLayout = findViewById(R.id.topBanner);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(navigationListener);
        // Selecting the first tab runs the navigation listener, which adds the video-view fragment
        // at startup; the 600 ms guard passes because lastReplaceTime is still 0.
        navigation.setSelectedItemId(R.id.navigation_view);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        firebaseAuth = FirebaseAuth.getInstance();
        progressDialog = new ProgressDialog(this);
        coinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent muaHangActivity = new Intent(MainActivity.this, MuaHangActivity.class);
                muaHangActivity.putExtra(AppUtils.vipAccountExtra, false);
                startActivity(muaHangActivity);
            }
        });
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a user, setup stops here, before any balance listener or billing client is
        // created.
        if (currentUser == null) {
            logoutAndSignIn();
            return;
        } else {
            // A persistent listener, so every change to the stored balance updates the display and
            // coinCount.
            FirebaseRefs.userSubCoinRef().addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.d("devTestLab", "begin CoinRef onCancelled");
                    try {
                        // A "Permission denied" error is treated as maintenance: a dialog that
                        // cannot be cancelled is shown, and its OK button closes the screen.
                        if (error.getMessage().equals("Permission denied")) {
                            AlertDialog.Builder underMaintainDialogBuilder = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(getString(R.string.ungdungdangbaotri))
                                    .setMessage(getString(R.string.app_under_maintain_message))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                        }
                                    });
                            AlertDialog underMaintainDialog = underMaintainDialogBuilder.create();
                            underMaintainDialog.setCancelable(false);
                            try {
                                underMaintainDialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }

                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Shows the raw stored value and then copies it into coinCount; a null
                        // value is caught and leaves coinCount unchanged.
                        coinText.setText("" + dataSnapshot.getValue());
                        try {
                            coinCount = dataSnapshot.getValue(long.class);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else {
                        coinText.setText("0");
                    }
                }
            });
            Log.d("devTestLab", "End CoinRef");
            // Clears any ad reward record left over from an earlier session.
            FirebaseRefs.logAdsRewardRef().removeValue();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            View header = navigationView.getHeaderView(0);
            usernameText = header.findViewById(R.id.drawer_header_textview_username);
            emailText = header.findViewById(R.id.drawer_header_textview_email);
            userIcon = header.findViewById(R.id.drawer_header_user_icon);
            usernameText.setText(currentUser.getDisplayName());
            emailText.setText(currentUser.getEmail());
            Picasso.get().load(currentUser.getPhotoUrl()).transform(new CircleTransform()).into(userIcon);


            // The billing library requires enablePendingPurchases before the client can be built;
            // pending purchases are then ignored by handlePurchase until they complete.
            billingClient = BillingClient.newBuilder(getApplicationContext())
                    .setListener(purchaseListener)
                    .enablePendingPurchases()
                    .build();

            // Runs after the billing client exists, because queryPromoSkus connects it straight
            // away.
            queryPromoSkus();
            loadChannelData();
        }
        FirebaseCrashlytics.getInstance().setCustomKey("MainActivity", "End onCreate: ");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compares before clearing, so destroying an older instance does not erase a newer
        // screen's reference.
        if (running == this) running = null;
        // Stops the promo countdown so it does not tick against views that no longer exist.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    @Override
    public void onInitializationComplete() {
        Log.v("UnityAdsExample", "onInitializationComplete: ");
        // Preloads a rewarded ad as soon as the SDK is ready, so the first drawer request can show
        // it without waiting.
        UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, unityLoadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
        Log.e("UnityAdsExample", "Unity Ads initialization failed with error: [" + unityAdsInitializationError + "] " + s);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions rerun the @AfterPermissionGranted pickAccount
        // once the permission is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        FirebaseCrashlytics.getInstance().setCustomKey("MainActivity", "Begin OnResume: ");
        super.onResume();
        // Not forced, so the IP is refreshed at most once every 2 hours while resuming.
        fetchIpAddress(false);
        // Hides the ad and VIP offer again on each resume, since a subscription may have been
        // bought on the store screen in the meantime.
        if (UChannelApplication.isVip) {
            topBannerLayout.setVisibility(View.GONE);
            vipPromoCard.setVisibility(View.GONE);
        }
        //Check to show local app
        checkLocalAppPrompt();
    }

    /**
     * The dialog's result comes back as request code 1002, which retries loadChannelData on
     * success.
     */
    void showPlayServicesError(int code) {
        GoogleApiAvailability.getInstance().getErrorDialog(MainActivity.this,
                code, 1002).show();
    }

    /**
     * Fetches the signed-in user's YouTube channel and stores its id.
     */
    private class FetchChannelTask extends AsyncTask<Void, Void, Channel> {
        private final Context context;
        /**
         * Its own dialog, created with the task and set to null in onCancelled; the activity's
         * purchase dialog is separate.
         */
        private ProgressDialog progressDialog;

        private YouTube youTubeService = null;
        /**
         * Holds the failure from doInBackground so that onCancelled can choose a recovery step for
         * it.
         */
        private Exception exception = null;

        /**
         * Builds the YouTube client up front with the shared account credential, so doInBackground
         * only has to send the request.
         */
        FetchChannelTask(Context context, GoogleAccountCredential credential) {
            this.context = context;

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youTubeService = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(getString(R.string.tenungdung))
                    .build();
            progressDialog = new ProgressDialog(context);
        }

        /**
         * Background task to call YouTube Data API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected Channel doInBackground(Void... params) {
            // Any failure is stored and the task is cancelled, so onCancelled runs instead of
            // onPostExecute and can try to recover.
            try {
                return fetchChannel();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                exception = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Fetches the channel of the signed-in account.
         *
         * @return the first channel, or null if the response has no items.
         * @throws IOException
         */
        private Channel fetchChannel() throws IOException {
            // Asks for the snippet part of the channels owned by the authorized account.
            Map<String, String> params = new HashMap<String, String>();
            params.put("part", "snippet");
            params.put("mine", "true");

            YouTube.Channels.List listVideosRequest =
                    youTubeService.channels().list(params.get("part"));

            // String literals are interned, so with this fixed map both checks pass and mine is
            // set to true.
            if (params.containsKey("mine") && (params.get("mine") != "")) {
                listVideosRequest.setMine((params.get("mine") == "true") ? true : false);
            }

            ChannelListResponse listResponse = listVideosRequest.execute();

            List<Channel> videoList = listResponse.getItems();
            Log.d("Dev", "getDataFrom API: " + listResponse);
            // Returns the first channel of the account; a response with no item list returns null
            // and nothing is stored.
            if (videoList != null) {
                return videoList.get(0);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Channel channel) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Saves the id both locally and in Firebase, so later loadChannelData calls find it
            // without calling the API again.
            if (channel != null) {
                Prefs.putString(Prefs.KEY_CHANNEL_ID, channel.getId());
                FirebaseRefs.getChannelIdRef().setValue(channel.getId());
            }
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if (exception != null) {
                Log.d("Dev", "getDataFrom API: cancelled " + exception);
                // Three failure types lead to recovery: a Play Services problem shows the repair
                // dialog (code 1002), and both authorization types start the consent screen (code
                // 1001). Each success re-runs loadChannelData, and any other failure is only
                // logged.
                if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(
                            ((GooglePlayServicesAvailabilityIOException) exception)
                                    .getConnectionStatusCode());
                } else if (exception instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) exception).getIntent(),
                            1001);
                } else if (exception instanceof UserRecoverableAuthException) {
                    startActivityForResult(
                            ((UserRecoverableAuthException) exception).getIntent(),
                            1001);
                }
            }


        }

        @Override
        protected void onPreExecute() {

            // Shows a loading dialog that cannot be cancelled while the channel is fetched.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.get_channel_info));
                progressDialog.setMessage(getString(R.string.tai_thong_tin_kenh_message));
                progressDialog.show();
            }
        }
    }
}
