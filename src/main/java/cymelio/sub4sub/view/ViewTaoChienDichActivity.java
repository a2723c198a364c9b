/*
 * Lets the user set up a paid view campaign for one video, whose ID arrives as an intent extra, by
 * choosing a view count and a required watch time in minutes. Each choice in the shared picker
 * dialog updates a coin cost. The cost is views times minutes, and VIP users pay 90% of it. On
 * submit, the coin balance is read once from Firebase. If it covers the cost, a VideoTask is
 * written under a new push key and a CampaignBase index entry pointing at it is pushed to the
 * campaigns node. Non-VIP users are then shown a Unity rewarded ad, and a completed ad writes a
 * coin reward record.
 */
package cymelio.sub4sub.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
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

import cymelio.sub4sub.R;
import cymelio.sub4sub.UChannelApplication;
import cymelio.sub4sub.activity.MuaHangActivity;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.CustomTextView;
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.model.CampaignBase;
import cymelio.sub4sub.model.CoinReward;
import cymelio.sub4sub.model.VideoTask;

public class ViewTaoChienDichActivity extends AppCompatActivity implements View.OnClickListener, IUnityAdsInitializationListener {
    private Button submitButton, durationButton, viewCountButton, totalCostButton,
            vipButton;

    private CustomTextView coinText;
    String videoId;
    private ImageView backImage, thumbImage;
    private Dialog pickerDialog;
    /**
     * Defaults agree with each other: 50 views × 60 minutes = 3000 coins. The two indices are
     * 1-based NumberPicker positions, so position 2 shows "50" in the view list and "60" in the
     * minutes list.
     */
    private int viewCount = 50, requiredMinutes = 60, totalCost = 3000
            , viewCountIndex = 2, durationIndex = 2;
    private ProgressDialog progressDialog;
    /**
     * Kept so that onDestroy can detach exactly this listener from the user's coin node.
     */
    private ValueEventListener coinListener;
    /**
     * isCreating is set for the whole balance read and campaign write. onClick ignores submit
     * presses while it is true.
     */
    private boolean isBusy = false,
            isCreating = false;

    /**
     * Set to true only by adLoadListener once a rewarded ad has loaded; showAd reads it to decide
     * between showing and loading.
     */
    boolean isAdLoaded = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_order_done:
                // Blocks a second createCampaign while the first is still waiting on Firebase, so
                // one press cannot create duplicate campaigns.
                if (!isCreating) {
                    createCampaign();
                }

                break;
            case R.id.btn_number_view: {
                showPicker(1);
                break;
            }
            case R.id.btn_time_required: {
                showPicker(2);
                break;
            }
            case R.id.btn_vip_account: {
                // The VIP button opens the purchase screen with the VIP extra set to true.
                // onResume later recomputes the prices in case VIP status changed there.
                Intent intent = new Intent(ViewTaoChienDichActivity.this, MuaHangActivity.class);
                intent.putExtra(AppUtils.vipAccountExtra, true);
                startActivity(intent);
                break;
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_tao_chien_dich);
        Toolbar toolbar = findViewById(R.id.toolbar);
        coinText = findViewById(R.id.coin);
        backImage = findViewById(R.id.toolbar_back);
        thumbImage = findViewById(R.id.video_thumb);
        setSupportActionBar(toolbar);

        // Passing this as the listener means onInitializationComplete runs afterwards and starts
        // the first ad load.
        UnityAds.initialize(getApplicationContext(), AppUtils.UNITY_GAME_ID, AppUtils.UNITY_TEST_MODE, this);


        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The video ID is used twice: for the thumbnail URL and for the VideoTask written on
        // submit.
        videoId = getIntent().getStringExtra(AppUtils.videoIdExtra);
        totalCostButton = findViewById(R.id.btn_total_cost);
        viewCountButton = findViewById(R.id.btn_number_view);
        durationButton = findViewById(R.id.btn_time_required);
        submitButton = findViewById(R.id.btn_order_done);
        vipButton = findViewById(R.id.btn_vip_account);

        viewCountButton.setOnClickListener(this);
        durationButton.setOnClickListener(this);
        vipButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // One Dialog instance serves both the view-count and the minutes picker; showPicker
        // refills its views on every open.
        pickerDialog = new Dialog(this);
        pickerDialog.setContentView(R.layout.dialog_chon_layout);


        progressDialog = new ProgressDialog(this);

        // Shows the defaults before any picker has been used; totalCost starts as the non-VIP
        // price until onResume recomputes it.
        viewCountButton.setText(String.valueOf(viewCount));
        durationButton.setText(String.valueOf(requiredMinutes));
        totalCostButton.setText(String.valueOf(totalCost));


        // Builds the thumbnail URL from the video ID. An IllegalArgumentException from Picasso is
        // printed instead of crashing onCreate.
        try {
            String url = "https://img.youtube.com/vi/" + videoId + "/0.jpg";
            Picasso.get()
                    .load(url)
                    .into(thumbImage);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Keeps the coin balance in the toolbar up to date
        coinListener = FirebaseRefs.userSubCoinRef().addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        // The balance is expected to be a whole number stored as a long. Any other
                        // stored type throws ClassCastException, which closes the screen.
                        long coinVal = ((long) dataSnapshot.getValue());
                        coinText.setText(String.valueOf(coinVal));
                    } catch (ClassCastException e) {
                        finish();
                    }
                }
            }
        });
        // The progress dialog stays for a fixed 2000 ms, regardless of whether the coin value has
        // arrived.
        showProgress();

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        }, 2000L);

    }

    private void showProgress() {
        progressDialog.show();
    }

    /**
     * Safe to call whether or not the dialog is showing. The catch covers dismiss throwing when
     * the dialog's window is no longer attached.
     */
    private void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the shared picker for views (type 1) or minutes (any other type). On Select, it
     * converts the chosen position into a real value and refreshes the cost labels.
     */
    private void showPicker(final int type) {
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the current window attributes so that only width and height change. They are
        // applied after show(), once the dialog's window is set up.
        lp.copyFrom(pickerDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        pickerDialog.show();
        pickerDialog.getWindow().setAttributes(lp);
        pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView txtTitle = pickerDialog.findViewById(R.id.txtPickerTitle);
        final TextView txtDetail = pickerDialog.findViewById(R.id.txtPickerDetail);
        final NumberPicker numberPicker = pickerDialog.findViewById(R.id.number_picker);
        Button btnCancel = pickerDialog.findViewById(R.id.btnCancel), btnSelect = pickerDialog.findViewById(R.id.btnSelect);
        if (type == 1) {
            txtTitle.setText(getString(R.string.soluotxem));
            txtDetail.setText(getString(R.string.so_luot_xem_chi_tiet));
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(20);
            // Twenty labels for positions 1 to 20; the labels are only displayed, and the Select
            // handler computes the matching number itself.
            String[] data = new String[]{"10", "50", "100", "150", "200", "250", "300", "350", "400", "450", "500", "550", "600", "650", "700", "750", "800", "850", "900", "1000"};
            numberPicker.setDisplayedValues(data);
            // Reopens the picker at the last confirmed position rather than at the minimum.
            numberPicker.setValue(viewCountIndex);

        } else {
            txtTitle.setText(getString(R.string.thoi_gian_yeu_cau));
            txtDetail.setText(getString(R.string.thoi_gian_yeu_cau));
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(20);
            String[] data = new String[]{"45", "60", "90", "120", "150", "180", "210", "240", "270", "300", "330", "360", "390", "420", "450", "480", "510", "540", "570", "600"};
            numberPicker.setDisplayedValues(data);
            numberPicker.setValue(durationIndex);

        }

        // setOnClickListener replaces the previous handler on each open, so the Select handler
        // always sees the type of the current picker.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog.dismiss();
            }
        });
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 1) {
                    viewCountIndex = numberPicker.getValue();
                    // Position 1 means 10 views and position 20 means 1000 views. Any other
                    // position p gives (p − 1) × 50, so position 3 gives 100 and position 19 gives
                    // 900, matching the labels.
                    switch (numberPicker.getValue()) {
                        case 1:
                            viewCount = 10;
                            break;

                        case 20:
                            viewCount = 1000;
                            break;
                        default:
                            viewCount = (numberPicker.getValue() - 1) * 50;
                            break;
                    }
                } else {
                    durationIndex = numberPicker.getValue();
                    // Position 1 means 45 minutes. Any other position p gives 30 × p, so position
                    // 2 gives 60 and position 20 gives 600.
                    switch (numberPicker.getValue()) {
                        case 1:
                            requiredMinutes = 45;

                            break;

                        default:
                            requiredMinutes = 30 * numberPicker.getValue();
                            break;
                    }
                }

                // VIP example with 100 views and 90 minutes: the base is 9000, vipCost (the
                // discount shown as "-900") is 900, and the total is 8100. Non-VIP pays the full
                // 9000. Integer division truncates. The largest base, 1000 × 600, times 9 still
                // fits in an int.
                if (UChannelApplication.isVip) {
                    vipCost = viewCount * requiredMinutes / 10;
                    totalCost = viewCount * requiredMinutes * 9 / 10;
                    vipButton.setText("-" + String.valueOf(vipCost));
                } else {
                    totalCost = viewCount * requiredMinutes;
                    vipButton.setText(getString(R.string.upgrade));
                    vipButton.setClickable(true);
                }
                durationButton.setText(String.valueOf(requiredMinutes));
                viewCountButton.setText(String.valueOf(viewCount));
                totalCostButton.setText(String.valueOf(totalCost));
                pickerDialog.dismiss();
            }
        });

    }

    /**
     * Only an initial value; it holds the VIP discount amount once the picker or onResume
     * recomputes it.
     */
    private int vipCost = 100;


    /**
     * Submits the campaign. Each failure path before the push key clears isCreating and hides the
     * progress dialog. Success finishes the activity with RESULT_OK.
     */
    private void createCampaign() {
        isCreating = true;
        showProgress();
        // Without a signed-in user the per-user coin and campaign references cannot be used, so
        // submission stops here.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Toast.makeText(getApplicationContext(), R.string.user_logged_out_error, Toast.LENGTH_SHORT).show();
            isCreating = false;
            hideProgress();
            return;
        }
        final DatabaseReference viewCampaignsRef = FirebaseRefs.viewCampaignsRef();
        final DatabaseReference rootRef = FirebaseRefs.campaignsRef();
        // Reads the balance once, not with a lasting listener, so the check uses the value current
        // at submit time.
        FirebaseRefs.userSubCoinRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot coinSnapshot) {
                if (coinSnapshot.exists()) {
                    long coinCount = ((long) coinSnapshot.getValue());
                    // A zero or negative balance, or fewer than 10 views, counts as not enough
                    // coins.
                    if (coinCount > 0 && viewCount >= 10) {
                        if (UChannelApplication.isVip) {
                            // Recomputes the VIP price instead of using totalCost. With 3000 as
                            // the base, 2700 coins is enough, but 2699 opens the purchase screen
                            // with the VIP extra false.
                            if (viewCount * requiredMinutes * 9 / 10 <= coinCount) {

                            } else {


                                isCreating = false;
                                hideProgress();
                                Toast.makeText(getApplicationContext(), getString(R.string.not_enough_coin), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(ViewTaoChienDichActivity.this, MuaHangActivity.class);
                                intent.putExtra(AppUtils.vipAccountExtra, false);
                                startActivity(intent);
                                return;

                            }
                        } else {
                            if (viewCount * requiredMinutes <= coinCount) {

                            } else {


                                isCreating = false;
                                hideProgress();
                                Toast.makeText(getApplicationContext(), getString(R.string.not_enough_coin), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(ViewTaoChienDichActivity.this, MuaHangActivity.class);
                                intent.putExtra(AppUtils.vipAccountExtra, false);
                                startActivity(intent);
                                return;
                            }
                        }


                        // push() makes a unique key on the client, so the VideoTask can store its
                        // own ID before it is written.
                        String campaignPushKey = viewCampaignsRef.push().getKey();
                        if (campaignPushKey == null || campaignPushKey.length() == 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.create_campaign_error), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces
                        // with its own time in milliseconds when it applies the write.
                        VideoTask videoTask = new VideoTask(campaignPushKey,
                                FirebaseRefs.currentUserId(),
                                videoId,
                                "",
                                viewCount,
                                requiredMinutes,
                                ServerValue.TIMESTAMP,
                                ServerValue.TIMESTAMP,
                                -1);

                        viewCampaignsRef
                                .child(campaignPushKey)
                                .setValue(videoTask, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                        // For non-VIP users the ad is started before the write
                                        // result is checked, so it runs even if the write failed.
                                        if(!UChannelApplication.isVip)
                                        {
                                            showAd();

                                        }
                                        if (databaseError != null) {
                                            isCreating = false;
                                            hideProgress();
                                            Log.w("Bao", "Error create new campaign: " + databaseError.getMessage());
                                        } else {
                                            // Pairs the new task's key with the view-campaigns
                                            // key. The entry is pushed without a completion
                                            // listener, so its result is not waited for.
                                            CampaignBase campaignBase = new CampaignBase(databaseReference.getKey()
                                                    , FirebaseRefs.viewCampaignsKey);
                                            rootRef.push().setValue(campaignBase);
                                            hideProgress();

                                            try {
                                                Toast.makeText(getApplicationContext(), getText(R.string.create_campaign_success), Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                            // Tells the calling screen that a campaign was created
                                            // before closing.
                                            setResult(RESULT_OK);
                                            finish();


                                        }
                                    }
                                });
                    } else {
                        // Reached when the balance is zero or negative, or fewer than 10 views are
                        // chosen.
                        isCreating = false;
                        hideProgress();
                        Toast.makeText(getApplicationContext(), getString(R.string.not_enough_coin), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A user with no coin node at all is treated like one without enough coins.
                    isCreating = false;
                    hideProgress();
                    Toast.makeText(getApplicationContext(), getString(R.string.not_enough_coin), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The read was cancelled, for example by denied permission, so the busy flag is
                // cleared to allow another try.
                isCreating = false;
                Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        });


    }

    /**
     * Shows the ad only if one has already loaded. Otherwise it only starts a load, provided the
     * SDK is initialized, and nothing is shown this time.
     */
    public void showAd() {
        if (isAdLoaded) {
            UnityAds.show(this, AppUtils.UNITY_REWARDED_PLACEMENT_ID, new UnityAdsShowOptions(), adShowListener);
        }

        else if (UnityAds.isInitialized()) {
            UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, adLoadListener);
        }


    }

    @Override
    public void onInitializationComplete() {
        Log.v("UnityAdsExample", "onInitializationComplete: ");
        // First load after SDK start-up; success sets isAdLoaded through adLoadListener.
        UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, adLoadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        Log.e("UnityAdsExample", "Unity Ads initialization failed with error: [" + error + "] " + message);

    }

    /**
     * Load failures are only logged and isAdLoaded is left as it was.
     */
    private IUnityAdsLoadListener adLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            Log.v("UnityAdsExample", "onUnityAdsAdLoaded: true");
            isAdLoaded = true;
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            Log.e("UnityAdsExample", "Unity Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);
        }
    };
    private IUnityAdsShowListener adShowListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            // Starts loading the next ad after each show, whether it completed or failed.
            UnityAds.load(placementId, adLoadListener);
            Log.v("UnityAdsExample", "onUnityAdsShowComplete: " + placementId);
            // Only a fully watched ad (COMPLETED) earns the reward; a skipped one does not.
            if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                rewardCoins();
            }
        }

        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            UnityAds.load(placementId, adLoadListener);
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
    };

    /**
     * Takes the reward amount from the remote config key "subchat_video_reward". It shows that
     * amount in a toast and stores it with a server timestamp as a CoinReward.
     */
    private void rewardCoins() {
        Toast.makeText(this, String.format(getString(R.string.nhan_duoc_coin),
                Long.valueOf(FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward"))), Toast.LENGTH_SHORT).show();

        // setValue replaces whatever is stored at logAdsRewardRef with this single record.
        FirebaseRefs.logAdsRewardRef().
                setValue(new CoinReward(FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward"), ServerValue.TIMESTAMP));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same pricing as the picker's Select handler, rerun on every resume. A VIP status gained
        // on the purchase screen is reflected as soon as the user returns.
        if(UChannelApplication.isVip)
        {
            vipCost = viewCount * requiredMinutes / 10;
            totalCost = viewCount * requiredMinutes * 9 / 10;
            vipButton.setText("-" + String.valueOf(vipCost));
        }
        else {
            totalCost = viewCount * requiredMinutes;
            vipButton.setText(getString(R.string.upgrade));
            vipButton.setClickable(true);
        }
        durationButton.setText(String.valueOf(requiredMinutes));
        viewCountButton.setText(String.valueOf(viewCount));
        totalCostButton.setText(String.valueOf(totalCost));
    }

    @Override
    protected void onDestroy() {
        // Detaches the coin listener so that later balance changes no longer update views of a
        // destroyed activity.
        FirebaseRefs.userSubCoinRef().removeEventListener(coinListener);
        super.onDestroy();
    }
}
