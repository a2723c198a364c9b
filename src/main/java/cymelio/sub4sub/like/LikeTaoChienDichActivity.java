/*
 * Lets the user configure and pay for a like campaign on a YouTube video. The user picks a like
 * count and a required time in a number-picker dialog, and the coin price is recomputed from these
 * plus a per-campaign cost taken from remote config. After the user confirms, createCampaign
 * checks login, the video id, duplicates against running campaigns and the coin balance before it
 * writes the campaign and an index entry to the realtime database. A live listener keeps the
 * displayed coin balance current until onDestroy removes it. Non-VIP users are shown a Unity
 * rewarded ad after the write completes, and a completed ad logs a coin reward.
 */
package cymelio.sub4sub.like;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.google.firebase.auth.FirebaseUser;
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
import cymelio.sub4sub.model.Campaign;
import cymelio.sub4sub.model.CampaignBase;
import cymelio.sub4sub.model.CoinReward;

import java.util.ArrayList;

public class LikeTaoChienDichActivity extends AppCompatActivity implements View.OnClickListener, IUnityAdsInitializationListener {

    /**
     * The default of 10 matches likePickerIndex 1, which shows "10" in the picker.
     */
    private int likeCount = 10;
    /**
     * The price checked against the user's balance in createCampaign. It is recomputed in
     * onCreate, in onResume and after each picker selection.
     */
    private long requiredCoins = 0;
    /**
     * The default of 60 matches timePickerIndex 2, which shows "60" because each step is 30.
     */
    private int timeRequired = 60;

    private CustomTextView coinText;
    private ValueEventListener coinListener;
    private ImageView btnBack;
    private Button likeButton;
    private Button viewButton;
    private Button timeButton;
    private Button totalCostButton;
    private Button orderDoneButton;
    private Button vipAccountButton;
    private Dialog pickerDialog;
    private ProgressDialog progressDialog;
    /**
     * For VIP users this holds the discount amount, a tenth of the full price, which is displayed
     * on the VIP button as a negative number.
     */
    private long totalCost;
    /**
     * The last picker position is kept so the dialog reopens on the current choice.
     */
    private int likePickerIndex = 1;
    private int timePickerIndex = 2;

    private ImageView video_thumb;
    private TextView txt_video_title;

    /**
     * Ids of videos that already have running campaigns, taken from the intent. createCampaign
     * refuses a videoId found in this list.
     */
    private ArrayList<String> existingVideoIds;
    String videoId;

    /**
     * Set by adLoadListener once a placement has loaded. showAd reads it to decide between showing
     * an ad and starting a load.
     */
    boolean adLoaded = false;
    private IUnityAdsLoadListener adLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            Log.v("UnityAdsExample", "onUnityAdsAdLoaded: " + true);
            adLoaded = true;
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            Log.e("UnityAdsExample", "Unity Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);
        }
    };
    private IUnityAdsShowListener adShowListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            // A new load is started after a failed show so that a later showAd call has an ad
            // ready.
            UnityAds.load(placementId,adLoadListener);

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
            // Each show consumes the loaded ad, so another is requested right away.
            UnityAds.load(placementId,adLoadListener);
            Log.v("UnityAdsExample", "onUnityAdsShowComplete: " + placementId);
            // Only a fully watched ad grants the reward, so skipped or otherwise ended ads give
            // nothing.
            if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                rewardCoins();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tao_chien_dich_like);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        coinText = findViewById(R.id.coin);
        btnBack = findViewById(R.id.toolbar_back);
        txt_video_title = findViewById(R.id.txt_video_title);
        video_thumb = findViewById(R.id.video_thumb);

        setSupportActionBar(toolbar);
        // This activity is the initialization listener, and onInitializationComplete starts the
        // first ad load.
        UnityAds.initialize(getApplicationContext(), AppUtils.UNITY_GAME_ID, AppUtils.UNITY_TEST_MODE, this);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        videoId = intent.getStringExtra(AppUtils.videoIdExtra);
        // The extra holds the video ids used for the duplicate check.
        existingVideoIds = intent.getStringArrayListExtra(AppUtils.runningCampaignPathExtra);
        totalCostButton = findViewById(R.id.btn_total_cost);
        vipAccountButton = findViewById(R.id.btn_vip_account);
        likeButton = findViewById(R.id.btn_number_like);
        viewButton = findViewById(R.id.btn_number_view);
        timeButton = findViewById(R.id.btn_time_required);
        orderDoneButton = findViewById(R.id.btn_order_done);

        likeButton.setOnClickListener(this);
        vipAccountButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        orderDoneButton.setOnClickListener(this);
        pickerDialog = new Dialog(this);
        pickerDialog.setContentView(R.layout.dialog_chon_layout);
        progressDialog = new ProgressDialog(this);
        // The price is likeCount times (timeRequired plus the remote per-campaign cost). With the
        // defaults and a config value of 5, that is 10 × (60 + 5) = 650. An unset remote config
        // key reads as 0, which makes the price likeCount × timeRequired.
        requiredCoins = likeCount * (timeRequired + FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost"));
        viewButton.setText(String.valueOf(likeCount));
        timeButton.setText(String.valueOf(timeRequired));
        totalCostButton.setText(String.valueOf(requiredCoins));
        // The registration is kept so that onDestroy can detach this listener.
        coinListener = FirebaseRefs.userSubCoinRef().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        // The balance is read as a long. A value of another type throws
                        // ClassCastException, which is caught, and the old text stays.
                        long updateCoins = (long) dataSnapshot.getValue();
                        coinText.setText(""+updateCoins);
                    } catch (ClassCastException e) {
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        Log.d("Bao", "Da luu thong tin video");

        // The thumbnail URL is built directly from the video id, and Picasso loads it into the
        // image view.
        String videoImgUrl = "https://img.youtube.com/vi/" + videoId + "/0.jpg";
        Picasso.get().load(videoImgUrl).into(video_thumb);

        Log.d("Bao", "Save Quota enable when get video info");
    }

    @Override
    public void onClick(View v) {
        // Only the VIP, time, like-count and order buttons register this listener, so viewButton
        // and totalCostButton clicks never reach it.
        switch (v.getId()) {
            case R.id.btn_vip_account:
                Intent intent = new Intent(LikeTaoChienDichActivity.this, MuaHangActivity.class);
                intent.putExtra(AppUtils.vipAccountExtra, true);
                startActivity(intent);
                break;
            case R.id.btn_time_required:
            case R.id.btn_number_like:
                // The button id is passed on so the dialog knows whether it is editing the like
                // count or the time.
                showPickerDialog(v.getId());
                break;
            case R.id.btn_order_done:
                showConfirmDialog();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is rechecked on every resume, so returning from the purchase screen after becoming
        // VIP updates the price. With 10 likes, 60 s and a config cost of 5, the full price is
        // 650, totalCost is 65 and requiredCoins is 585.
        if (UChannelApplication.isVip) {
            // VIP users see a 10% discount and pay 90% of the full cost
            totalCost = likeCount * (timeRequired + FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost")) / 10;
            // Multiplying by 90 before dividing by 100 keeps the long division exact wherever
            // possible. For example, 650 × 90 / 100 gives 585, while 650 / 100 × 90 would give
            // 540.
            requiredCoins = likeCount * (timeRequired + FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost")) * 90 / 100;
            vipAccountButton.setText("-" + String.valueOf(totalCost));
        } else {
            requiredCoins = likeCount * (timeRequired + FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost"));
            vipAccountButton.setText(getString(R.string.upgrade));
            vipAccountButton.setClickable(true);
        }
        timeButton.setText(String.valueOf(timeRequired));
        likeButton.setText(String.valueOf(likeCount));
        viewButton.setText(String.valueOf(likeCount));
        totalCostButton.setText(String.valueOf(requiredCoins));

    }

    /**
     * Shows the remote-config reward amount in a toast and writes a CoinReward with that amount
     * and a server timestamp to the ad reward log. setValue replaces whatever is stored at that
     * node.
     */
    private void rewardCoins() {
        Toast.makeText(this, String.format(getString(R.string.nhan_duoc_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward")), Toast.LENGTH_SHORT).show();
        FirebaseRefs.logAdsRewardRef().setValue(new CoinReward(FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward"), ServerValue.TIMESTAMP));
    }

    private void showPickerDialog(int selectedPicker) {

        final NumberPicker picker;
        TextView title;
        TextView detail;
        Button selectButton, cancelButton;

        // The dialog's current window attributes are copied and only the size is overridden. They
        // are applied after show() so that the displayed window spans the full width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(pickerDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        pickerDialog.show();

        pickerDialog.getWindow().setAttributes(lp);
        pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        title = pickerDialog.findViewById(R.id.txtPickerTitle);
        detail = pickerDialog.findViewById(R.id.txtPickerDetail);
        picker = pickerDialog.findViewById(R.id.number_picker);
        cancelButton = pickerDialog.findViewById(R.id.btnCancel);
        selectButton = pickerDialog.findViewById(R.id.btnSelect);

        if (selectedPicker == R.id.btn_number_like) {
            title.setText(getString(R.string.so_luot_thich));
            detail.setText(getString(R.string.so_luot_thich_chi_tiet));
            // The picker's internal values run from 1 to 19, and value v displays entry v-1 of the
            // array, so value 1 shows "10".
            picker.setMinValue(1);
            picker.setMaxValue(19);
            picker.setDisplayedValues(new String[]{"10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "200", "300", "400", "500", "600", "700", "800", "900", "1000"});
            picker.setValue(likePickerIndex);
        } else {
            title.setText(getString(R.string.thoi_gian_yeu_cau));
            detail.setText(getString(R.string.thoi_gian_yeu_cau));
            picker.setMinValue(1);
            picker.setMaxValue(19);
            // The time choices run from 30 to 570 in steps of 30, so picker value v displays v ×
            // 30.
            picker.setDisplayedValues(new String[]{"30", "60", "90", "120", "150", "180", "210", "240", "270", "300", "330", "360", "390", "420", "450", "480", "510", "540", "570"});
            picker.setValue(timePickerIndex);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog.dismiss();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedPicker == R.id.btn_number_like) {
                    // Indexes 1-9 map to 10..90, 10-19 map to 100..1000
                    likePickerIndex = picker.getValue();
                    if (likePickerIndex < 10) {
                        // For example, index 4 gives 40 likes.
                        likeCount = likePickerIndex * 10;
                    } else {
                        // For example, index 12 gives (12 - 9) × 100 = 300, which is the "300"
                        // shown at that position.
                        likeCount = (likePickerIndex - 9) * 100;
                    }
                } else {
                    timePickerIndex = picker.getValue();
                    // For example, index 4 gives 120, matching the displayed "120".
                    timeRequired = picker.getValue() * 30;
                }

                // Both the like button and the view button display the like count.
                likeButton.setText(String.valueOf(likeCount));
                viewButton.setText(String.valueOf(likeCount));
                timeButton.setText(String.valueOf(timeRequired));
                if (UChannelApplication.isVip) {
                    // This repeats the price formula from onResume, so any change to the pricing
                    // must be made in both places.
                    totalCost = likeCount * (timeRequired + FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost")) / 10;
                    requiredCoins = likeCount * (timeRequired + FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost")) * 90 / 100;
                    vipAccountButton.setText("-" + String.valueOf(totalCost));
                    // After a selection, VIP users cannot tap the VIP button.
                    vipAccountButton.setClickable(false);
                } else {
                    requiredCoins = likeCount * (timeRequired + FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost"));
                    vipAccountButton.setText(getString(R.string.upgrade));
                    vipAccountButton.setClickable(true);
                }
                totalCostButton.setText(String.valueOf(requiredCoins));

                // The dialog is dismissed only after the new values and price have been displayed.
                pickerDialog.dismiss();
            }
        });

    }

    /**
     * The dialog is shown only when it is not already visible, and any exception from show() is
     * printed instead of being thrown.
     */
    private void showProgress() {
        try {
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * A chain of checks, each of which hides the progress dialog and stops on failure. It then
     * reads the balance once, writes the campaign and, on success, writes an index entry and
     * finishes. numberOfLike comes from likeCount via the confirm dialog.
     */
    private void createCampaign(final int numberOfLike) {
        showProgress();
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(getApplicationContext(), R.string.user_logged_out_error, Toast.LENGTH_SHORT).show();
            dismissProgress();
            return;

        }
        // Check video ID
        if (videoId == null || videoId.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.video_khong_tim_thay, Toast.LENGTH_SHORT).show();
            dismissProgress();
            return;
        }
        // Check campaign with same videoID
        if (existingVideoIds != null) {
            // This is a linear scan. On a match the user gets an error dialog, and tapping OK
            // closes the whole screen.
            for (int i = 0; i < existingVideoIds.size(); i++) {
                if (videoId.equals(existingVideoIds.get(i))) {
                    dismissProgress();

                    new AlertDialog.Builder(LikeTaoChienDichActivity.this)
                            .setTitle(getString(R.string.tao_chien_dich_loi))
                            .setMessage(getString(R.string.tao_chien_dich_bi_trung_lap))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    LikeTaoChienDichActivity.this.finish();
                                }
                            })
                            .create()
                            .show();

                    return;
                }
            }
        }

        final DatabaseReference campaignRef = FirebaseRefs.likeCampaignsRef();
        final DatabaseReference allCampaignsRef = FirebaseRefs.campaignsRef();
        // The per-unit cost is turned into a string and parsed back, which yields the same long
        // value. This per-unit cost, not requiredCoins, is what gets stored in the campaign.
        final String coin = FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost") + "";
        final long coinCost = Long.parseLong(coin);
        FirebaseRefs.userSubCoinRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    long subCoins = (long) dataSnapshot.getValue();
                    // A zero or negative balance, or a like count under 10, is rejected with the
                    // not-enough-coin message.
                    if(subCoins <= 0 || numberOfLike < 10) {
                        dismissProgress();
                        Toast.makeText(getApplicationContext(),getString(R.string.not_enough_coin),Toast.LENGTH_SHORT).show();
                        return;
                    } else if (requiredCoins > subCoins) {
                        dismissProgress();
                        Toast.makeText(getApplicationContext(), getString(R.string.not_enough_coin),Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(LikeTaoChienDichActivity.this, MuaHangActivity.class);
                        intent.putExtra(AppUtils.vipAccountExtra, false);
                        startActivity(intent);
                        return;
                    }
                    // push() generates a unique key on the client. The same key is used both as
                    // the campaign's id field and as its child name.
                    final String key = campaignRef.push().getKey();
                    if (key == null || key.length() == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.create_campaign_error), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Both timestamp arguments are server-value placeholders that the database
                        // replaces with its own time when it writes the record.
                        Campaign campaign = new Campaign(key, user.getUid(), videoId, numberOfLike, coinCost, timeRequired, ServerValue.TIMESTAMP, ServerValue.TIMESTAMP, -1);
                        campaignRef.child(key).setValue(campaign, new DatabaseReference.CompletionListener() {
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseRef) {
                                // For non-VIP users the ad is attempted whether or not the write
                                // succeeded.
                                if(!UChannelApplication.isVip) {
                                    showAd();
                                }
                                if (databaseError != null) {
                                    try {
                                        Toast.makeText(getApplicationContext(), "Error create new campaign: ", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dismissProgress();
                                    return;
                                } else {
                                    // The index entry pairs the new campaign's key with
                                    // likeCampaignsKey, so the shared campaign list can locate the
                                    // record under the like-campaign node.
                                    CampaignBase base = new CampaignBase(databaseRef.getKey(), FirebaseRefs.likeCampaignsKey);
                                    allCampaignsRef.push().setValue(base);
                                    dismissProgress();
                                    try {
                                        Toast.makeText(getApplicationContext(), getText(R.string.create_campaign_success), Toast.LENGTH_SHORT).show();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // RESULT_OK tells the launching screen that a campaign was
                                    // created, and the screen closes 500 ms later.
                                    setResult(Activity.RESULT_OK);
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            LikeTaoChienDichActivity.this.finish();
                                        }
                                    }, 500);

                                }
                            }

                        });



                    }
                } else {
                    // A missing balance node is treated as having no coins.
                    dismissProgress();
                    Toast.makeText(getApplicationContext(),getString(R.string.not_enough_coin),Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled balance read only hides the progress dialog, and no campaign is
                // written.
                dismissProgress();
            }
        });

    }

    /**
     * createCampaign is reached only through this dialog's positive button, which passes the
     * current likeCount.
     */
    private void showConfirmDialog() {
        new AlertDialog.Builder(LikeTaoChienDichActivity.this)
                .setTitle(getString(R.string.canhbao))
                .setMessage(getString(R.string.tao_chien_dich_canh_bao))
                .setPositiveButton(getString(R.string.dongy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        createCampaign(likeCount);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.huy_bo), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();

    }

    /**
     * If no ad is loaded yet and the SDK is initialized, this call only starts a load, so nothing
     * is shown now and a later call can show it.
     */
    public void showAd() {
        if (adLoaded) {
            UnityAds.show(LikeTaoChienDichActivity.this,AppUtils.UNITY_REWARDED_PLACEMENT_ID,new UnityAdsShowOptions(),adShowListener);
        } else {
            if(UnityAds.isInitialized()) {
                UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID,adLoadListener);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onInitializationComplete() {
        Log.v("UnityAdsExample", "onInitializationComplete: ");
        // The first ad is loaded as soon as the SDK reports it is ready, so adLoaded can be true
        // by the time a campaign is created.
        UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID,adLoadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        Log.e("UnityAdsExample", "Unity Ads initialization failed with error: [" + error + "] " + message);

    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops balance updates from arriving at the views of a destroyed
        // activity.
        FirebaseRefs.userSubCoinRef().removeEventListener(coinListener);
        super.onDestroy();
    }
}
