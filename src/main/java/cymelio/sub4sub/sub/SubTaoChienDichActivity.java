/*
 * Screen that creates a sub campaign for the channel id saved in Prefs, promoted through the video
 * id passed in the intent. The user picks a subscriber count and the seconds required from one
 * shared NumberPicker dialog. updateCost turns those choices, a Remote Config rate and the VIP
 * flag into a coin price. On confirm, createCampaign checks sign-in, the channel id and running
 * duplicates, then reads the coin balance once. It then pushes a Campaign2 to the global sub
 * collection and a CampaignBase to the user's list. Non-VIP users are then shown a Unity rewarded
 * ad, and a completed ad writes a CoinReward.
 */
package cymelio.sub4sub.sub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import cymelio.sub4sub.linhtinh.Prefs;
import cymelio.sub4sub.model.Campaign2;
import cymelio.sub4sub.model.CampaignBase;
import cymelio.sub4sub.model.CoinReward;

import java.util.ArrayList;

/**
 * Creates a sub campaign: subscribers for the user's own channel, found through the chosen video.
 */
public class SubTaoChienDichActivity extends AppCompatActivity implements View.OnClickListener, IUnityAdsInitializationListener {
    /**
     * The defaults match picker index 1 (10 subscribers) and index 2 (60 seconds), so the dialog
     * opens on the current choice.
     */
    private int subCount = 10;
    private int timeRequired = 60;
    private int countPickerIndex = 1;
    private int timePickerIndex = 2;
    /**
     * Set only by updateCost; createCampaign compares it with the balance, so it must be computed
     * before ordering, which onResume does.
     */
    private long requiredCoins = 0;
    private CustomTextView coinText;
    /**
     * Kept so onDestroy can detach the live coin listener.
     */
    private ValueEventListener coinListener;
    private Button countButton, timeButton, totalCostButton, vipAccountButton;
    private Dialog pickerDialog;
    /**
     * Channel ids of the user's running sub campaigns, taken from the intent; null if the extra is
     * absent.
     */
    private ArrayList<String> runningChannelIds;
    String videoId;
    /**
     * Set true once a rewarded ad finishes loading; showAd checks it before showing.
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
            // A failed show starts a fresh load, so a later showAd has an ad to show.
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
            // Reloads first, so a new ad is ready whatever the completion state.
            UnityAds.load(placementId, adLoadListener);
            if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                // Only a fully watched ad pays, and Remote Config sets the amount: a config value
                // of 50 toasts and logs 50 coins.
                long reward = FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward");
                Toast.makeText(getApplicationContext(), String.format(getString(R.string.nhan_duoc_coin), reward), Toast.LENGTH_SHORT).show();
                // Writes the reward with a server timestamp to users/<uid>/adReward, replacing
                // that node rather than adding a child.
                FirebaseRefs.logAdsRewardRef().setValue(new CoinReward(reward, ServerValue.TIMESTAMP));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a count and a time are set here, so below the count title is relabelled for
        // subscriptions and the view-count row is hidden.
        setContentView(R.layout.activity_tao_chien_dich_like);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coinText = findViewById(R.id.coin);
        findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());
        // This activity is the init listener; onInitializationComplete starts the first ad load.
        UnityAds.initialize(getApplicationContext(), AppUtils.UNITY_GAME_ID, AppUtils.UNITY_TEST_MODE, this);

        videoId = getIntent().getStringExtra(AppUtils.videoIdExtra);
        runningChannelIds = getIntent().getStringArrayListExtra(AppUtils.runningCampaignPathExtra);
        ((TextView) findViewById(R.id.txt_number_like_title)).setText(R.string.so_luot_dang_ky);
        countButton = findViewById(R.id.btn_number_like);
        timeButton = findViewById(R.id.btn_time_required);
        totalCostButton = findViewById(R.id.btn_total_cost);
        vipAccountButton = findViewById(R.id.btn_vip_account);
        ((View) findViewById(R.id.btn_number_view).getParent()).setVisibility(View.GONE);
        // Total cost gets no listener; onClick treats every id other than VIP and done as the
        // count or time picker.
        for (View v : new View[]{countButton, timeButton, vipAccountButton, findViewById(R.id.btn_order_done)}) {
            v.setOnClickListener(this);
        }
        // One dialog serves both pickers, and showPickerDialog rewires its buttons each time it
        // opens.
        pickerDialog = new Dialog(this);
        pickerDialog.setContentView(R.layout.dialog_chon_layout);
        Picasso.get().load("https://img.youtube.com/vi/" + videoId + "/0.jpg").into((android.widget.ImageView) findViewById(R.id.video_thumb));
        // A live listener, so the coin label updates whenever users/<uid>/coin changes, until
        // onDestroy removes it.
        coinListener = FirebaseRefs.userSubCoinRef().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) coinText.setText(String.valueOf(dataSnapshot.getValue()));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so a change to the VIP flag or the config rate shows when
        // the user returns.
        updateCost();
    }

    /** Each subscriber costs the required seconds plus the coins the subscriber earns; VIP pays 90%. */
    private void updateCost() {
        // With 10 subscribers at 60 s and a rate of 5, the cost is 10 × 65 = 650 coins; a VIP pays
        // 585 and the button shows -65.
        long fullCost = subCount * (timeRequired + FirebaseRemoteConfig.getInstance().getLong("subchat_sub_coin_rate"));
        if (UChannelApplication.isVip) {
            requiredCoins = fullCost * 90 / 100;
            vipAccountButton.setText("-" + (fullCost / 10));
        } else {
            requiredCoins = fullCost;
            vipAccountButton.setText(getString(R.string.upgrade));
        }
        countButton.setText(String.valueOf(subCount));
        timeButton.setText(String.valueOf(timeRequired));
        totalCostButton.setText(String.valueOf(requiredCoins));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_vip_account) {
            startActivity(new Intent(this, MuaHangActivity.class).putExtra(AppUtils.vipAccountExtra, true));
        } else if (id == R.id.btn_order_done) {
            createCampaign();
        } else {
            // Any other clicked view is a picker button: true opens the count picker, false the
            // time picker.
            showPickerDialog(id == R.id.btn_number_like);
        }
    }

    private void showPickerDialog(final boolean countPicker) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Attributes are copied before show and applied after it, so the dialog spans the screen
        // width.
        lp.copyFrom(pickerDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        pickerDialog.show();
        pickerDialog.getWindow().setAttributes(lp);
        pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final NumberPicker picker = pickerDialog.findViewById(R.id.number_picker);
        ((TextView) pickerDialog.findViewById(R.id.txtPickerTitle)).setText(countPicker ? R.string.so_luot_dang_ky : R.string.thoi_gian_yeu_cau);
        ((TextView) pickerDialog.findViewById(R.id.txtPickerDetail)).setText(countPicker ? R.string.so_luot_dang_ky_chi_tiet : R.string.thoi_gian_yeu_cau);
        // The minimum is 1 so the index fits the mappings below; each picker has 19 values.
        picker.setMinValue(1);
        picker.setMaxValue(19);
        picker.setDisplayedValues(countPicker
                ? new String[]{"10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "200", "300", "400", "500", "600", "700", "800", "900", "1000"}
                : new String[]{"30", "60", "90", "120", "150", "180", "210", "240", "270", "300", "330", "360", "390", "420", "450", "480", "510", "540", "570"});
        // Reopens at the last chosen index for that picker.
        picker.setValue(countPicker ? countPickerIndex : timePickerIndex);
        pickerDialog.findViewById(R.id.btnCancel).setOnClickListener(v -> pickerDialog.dismiss());
        pickerDialog.findViewById(R.id.btnSelect).setOnClickListener(v -> {
            if (countPicker) {
                // Indexes 1-9 map to 10..90, 10-19 to 100..1000
                countPickerIndex = picker.getValue();
                // For example, index 12 gives (12 - 9) × 100 = 300.
                subCount = countPickerIndex < 10 ? countPickerIndex * 10 : (countPickerIndex - 9) * 100;
            } else {
                timePickerIndex = picker.getValue();
                // Indexes 1..19 give 30..570 seconds; index 4 gives 120.
                timeRequired = timePickerIndex * 30;
            }
            updateCost();
            pickerDialog.dismiss();
        });
    }

    private void createCampaign() {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // An empty default means no channel was saved, and that case is rejected below.
        final String channelId = Prefs.getString(Prefs.KEY_CHANNEL_ID, "");
        if (user == null) {
            Toast.makeText(getApplicationContext(), R.string.user_logged_out_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (channelId.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.channel_not_found_message, Toast.LENGTH_LONG).show();
            return;
        }
        // A running campaign for the same channel blocks a second one, and OK closes the screen.
        if (runningChannelIds != null && runningChannelIds.contains(channelId)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.tao_chien_dich_loi))
                    .setMessage(getString(R.string.tao_chien_dich_kenh_trung_lap))
                    .setPositiveButton("OK", (dialog, which) -> finish())
                    .create().show();
            return;
        }
        // A one-time read of the balance before spending, separate from the live listener on the
        // label.
        FirebaseRefs.userSubCoinRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node counts as zero coins; an existing value is cast to long, the type
                // the database returns for whole numbers.
                long coins = dataSnapshot.exists() ? (long) dataSnapshot.getValue() : 0;
                if (requiredCoins > coins) {
                    Toast.makeText(getApplicationContext(), getString(R.string.not_enough_coin), Toast.LENGTH_LONG).show();
                    // With too few coins, the purchase screen opens with the VIP extra set to
                    // false.
                    startActivity(new Intent(SubTaoChienDichActivity.this, MuaHangActivity.class).putExtra(AppUtils.vipAccountExtra, false));
                    return;
                }
                // push makes the new key on the client, so the campaign can store its own key
                // before it is written.
                final DatabaseReference campaignRef = FirebaseRefs.subCampaignsRef().push();
                // A finish time of -1 marks the campaign as running, as the detail adapter reads
                // it; the server fills in both timestamps.
                Campaign2 campaign = new Campaign2(campaignRef.getKey(), user.getUid(), channelId, videoId, subCount, timeRequired,
                        ServerValue.TIMESTAMP, ServerValue.TIMESTAMP, -1);
                // The callback runs once the server confirms the write or reports an error.
                campaignRef.setValue(campaign, (databaseError, databaseRef) -> {
                    // Non-VIP users get the ad whether or not the write succeeded.
                    if (!UChannelApplication.isVip) showAd();
                    if (databaseError != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.create_campaign_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The user's list gets a CampaignBase that points to the new key and names the
                    // sub collection; this write is not awaited.
                    FirebaseRefs.campaignsRef().push().setValue(new CampaignBase(databaseRef.getKey(), FirebaseRefs.subCampaignsKey));
                    Toast.makeText(getApplicationContext(), getText(R.string.create_campaign_success), Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells the caller a campaign was created.
                    setResult(RESULT_OK);
                    finish();
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void showAd() {
        // Without a loaded ad nothing is shown this time; if the SDK is ready, a load starts for
        // next time.
        if (adLoaded) {
            UnityAds.show(this, AppUtils.UNITY_REWARDED_PLACEMENT_ID, new UnityAdsShowOptions(), adShowListener);
        } else if (UnityAds.isInitialized()) {
            UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, adLoadListener);
        }
    }

    @Override
    public void onInitializationComplete() {
        // First load after SDK init; later loads come from the show listeners or from showAd.
        UnityAds.load(AppUtils.UNITY_REWARDED_PLACEMENT_ID, adLoadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
    }

    @Override
    protected void onDestroy() {
        // Detaches the live coin listener so it stops updating this destroyed screen.
        FirebaseRefs.userSubCoinRef().removeEventListener(coinListener);
        super.onDestroy();
    }
}
