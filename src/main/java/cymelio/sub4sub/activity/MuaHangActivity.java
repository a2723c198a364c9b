/*
 * Builds one disabled button per product id, connects a BillingClient and queries prices for those
 * ids. Each button whose price comes back is enabled, and a tap launches that product's billing
 * flow. Coin mode lists the five coin packages plus, when a promotion index is given, one promo
 * package; VIP mode lists the subscription. Results arrive in onPurchasesUpdated, which passes
 * each purchase to the running MainActivity and closes the screen.
 */
package cymelio.sub4sub.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import cymelio.sub4sub.R;
import cymelio.sub4sub.linhtinh.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sells the coin packages, with the promotion's package when opened from its card (promoPackageExtra),
 * or the VIP subscription when opened with vipAccountExtra. A purchase is
 * handed to the main screen, which handles it as it handles its own.
 */
public class MuaHangActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    static final String VIP_SKU = "subchat.vipaccount";
    /**
     * The index is 1-based: 0 or a missing extra means no promotion, and 1 to 3 picks entries 0 to
     * 2 of PROMO_SKUS.
     */
    static final String promoPackageExtra = "promo_package_index";
    static final String promoCoinExtra = "promo_coin_text";
    private static final List<String> PROMO_SKUS = Arrays.asList("subchat.minipromopackage",
            "subchat.largepromopackage", "subchat.maxpromopackage");
    private static final List<String> COIN_SKUS = Arrays.asList("subchat.minipackage", "subchat.smallpackage",
            "subchat.largepackage", "subchat.hugepackage", "subchat.maxpackage");
    /**
     * Remote Config keys for the coin amount shown on each package, in the same order as
     * COIN_SKUS, so key i labels button i.
     */
    private static final List<String> COIN_KEYS = Arrays.asList("subchat_purchase_mini_new", "subchat_purchase_small_new",
            "subchat_purchase_lager_new", "subchat_purchase_huge_new", "subchat_purchase_max_new");
    private BillingClient billingClient;
    private LinearLayout packageList;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mua_hang);
        findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());
        packageList = findViewById(R.id.package_list);
        statusText = findViewById(R.id.purchase_status);
        final boolean vip = getIntent().getBooleanExtra(AppUtils.vipAccountExtra, false);
        // A new ArrayList is needed because the promo id may be appended, and lists from
        // Arrays.asList cannot grow.
        final List<String> skus = new ArrayList<>(vip ? Arrays.asList(VIP_SKU) : COIN_SKUS);
        int promoPackageIndex = getIntent().getIntExtra(promoPackageExtra, 0);
        // With promotion index 2, skus becomes the five coin ids followed by
        // subchat.largepromopackage at position 5.
        if (promoPackageIndex > 0) skus.add(PROMO_SKUS.get(promoPackageIndex - 1));
        for (int i = 0; i < skus.size(); i++) {
            Button button = new Button(this);
            button.setTag(skus.get(i));
            // The label is the VIP text in VIP mode. At index 5, just past the coin packages, it
            // is the promo coin text passed by the caller. Otherwise it is the coin amount read
            // from Remote Config for that package.
            button.setText(vip ? getString(R.string.vip_account)
                    : i == COIN_SKUS.size() ? getIntent().getStringExtra(promoCoinExtra)
                    : getString(R.string.mua_coin, FirebaseRemoteConfig.getInstance().getLong(COIN_KEYS.get(i))));
            // Buttons stay disabled until showPrice has SkuDetails for them, since launching a
            // billing flow needs those details.
            button.setEnabled(false);
            packageList.addView(button);
        }
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Subscriptions and one-time products must be queried with their matching SkuType,
                // so VIP mode asks for SUBS and coin mode for INAPP.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus)
                        .setType(vip ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(params, (result, detailsList) -> {
                    // A button whose id the store does not return keeps its disabled state and
                    // plain label.
                    for (SkuDetails details : detailsList) showPrice(details);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /** Puts the price on the package's button, which then launches the billing flow. */
    private void showPrice(SkuDetails details) {
        // The button is found through the product id that was set as its tag when the list was
        // built.
        Button button = packageList.findViewWithTag(details.getSku());
        button.setText(button.getText() + " - " + details.getPrice());
        button.setEnabled(true);
        button.setOnClickListener(v -> billingClient.launchBillingFlow(this,
                BillingFlowParams.newBuilder().setSkuDetails(details).build()));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed flow, or an OK result with no purchase list, keeps the screen open
        // and shows a status message.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            statusText.setText(R.string.purchase_not_completed);
            return;
        }
        for (Purchase purchase : purchases) {
            // Each purchase goes to the instance held in MainActivity.running; when that is null,
            // nothing here handles the purchase.
            if (MainActivity.running != null) MainActivity.running.handlePurchase(purchase);
        }
        finish();
    }
}
