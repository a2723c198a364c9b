/*
 * Drives the store screen and the main screen's promotion card. BillingClient gets test products
 * with prices and is told whether purchase flows complete. Each test signs in through mainScreen,
 * and buy opens the store and taps the button tagged with the product's SKU. Results are checked
 * in button labels, toasts, the purchases and users nodes, and UChannelApplication.isVip. The
 * promotion tests pin TimeTracker's date before the main screen is built, because whether the card
 * shows depends on that date.
 */
package cymelio.sub4sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import cymelio.sub4sub.activity.MainActivity;
import cymelio.sub4sub.activity.MuaHangActivity;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.TimeTracker;
import cymelio.sub4sub.view.ViewTaoChienDichActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

/** Job 10: buying coins and VIP, and the promotion card. */
public class PurchaseTest extends AppTestBase {

    /**
     * Signs in as u1 and builds the main screen; idle lets its database callbacks finish before
     * the test goes on.
     */
    private MainActivity mainScreen() throws Exception {
        signIn("u1", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Opens the store screen and taps the package's button. */
    private MuaHangActivity buy(boolean vip, String sku) {
        // The VIP flag reaches the store screen through the vipAccountExtra intent extra.
        return buy(new Intent(RuntimeEnvironment.getApplication(), MuaHangActivity.class).putExtra(AppUtils.vipAccountExtra, vip), sku);
    }

    /**
     * Takes an explicit intent so a test can open the store with the intent another screen
     * started, extras included.
     */
    private MuaHangActivity buy(Intent intent, String sku) {
        MuaHangActivity store = Robolectric.buildActivity(MuaHangActivity.class, intent).setup().get();
        idle();
        // Package buttons carry their SKU as the view tag.
        Button button = ((LinearLayout) store.findViewById(R.id.package_list)).findViewWithTag(sku);
        // Fails here if the button is disabled, rather than clicking a button that would do
        // nothing.
        assertTrue(button.isEnabled());
        button.performClick();
        // Lets the purchase callbacks and database writes finish before the caller asserts.
        idle();
        return store;
    }

    @Test
    public void unpaidFlowChangesNothing() throws Exception {
        mainScreen();
        // completeFlowsWithPurchase is not called, so the flow ends without a purchase.
        BillingClient.addTestProduct("subchat.minipackage", BillingClient.SkuType.INAPP, "$0.99");
        MuaHangActivity store = buy(false, "subchat.minipackage");
        // The label joins the package's coins with the price registered for the product.
        assertEquals("1000 coins - $0.99", ((Button) store.findViewById(R.id.package_list).findViewWithTag("subchat.minipackage")).getText().toString());
        assertEquals(store.getString(R.string.purchase_not_completed), ((TextView) store.findViewById(R.id.purchase_status)).getText().toString());
        // Null means nothing at all was written under purchases.
        assertNull(read("purchases"));
        assertFalse(UChannelApplication.isVip);
    }

    @Test
    public void coinPurchaseIsConsumedAndRecordedWithItsCoins() throws Exception {
        mainScreen();
        BillingClient.addTestProduct("subchat.largepackage", BillingClient.SkuType.INAPP, "$4.99");
        // From here on, the billing flow ends with a completed purchase.
        BillingClient.completeFlowsWithPurchase(true);
        MuaHangActivity store = buy(false, "subchat.largepackage");
        // The store closes itself after a successful purchase.
        assertTrue(store.isFinishing());
        // Records sit under generated keys in purchases/u1; the test takes the only one.
        Map<?, ?> record = (Map<?, ?>) ((Map<?, ?>) read("purchases/u1")).values().iterator().next();
        assertEquals("subchat.largepackage", record.get("sku"));
        assertEquals(6000L, record.get("coin"));
        assertEquals("Purchase complete: 6000 coins", ShadowToast.getTextOfLatestToast());
        assertFalse(UChannelApplication.isVip);
    }

    @Test
    public void vipPurchaseMakesUserVipWithTheCampaignDiscount() throws Exception {
        mainScreen();
        // The VIP package is registered as a subscription, not an in-app product.
        BillingClient.addTestProduct("subchat.vipaccount", BillingClient.SkuType.SUBS, "$9.99");
        BillingClient.completeFlowsWithPurchase(true);
        buy(true, "subchat.vipaccount");
        assertTrue(UChannelApplication.isVip);
        assertEquals(true, read("users/u1/vip"));
        assertEquals("subchat.vipaccount", read("users/u1/vipPurchase/sku"));

        Activity create = Robolectric.buildActivity(ViewTaoChienDichActivity.class).setup().get();
        // For a VIP user, the campaign screen's total cost button reads 2700.
        assertEquals("2700", ((Button) create.findViewById(R.id.btn_total_cost)).getText().toString());
    }

    @Test
    public void promotionCardShowsByDateUntilClosed() throws Exception {
        Calendar wednesdayInJanuary = Calendar.getInstance();
        // A fixed weekday at 10:00 local time; the seconds are set, but Calendar keeps the current
        // milliseconds.
        wednesdayInJanuary.set(2026, Calendar.JANUARY, 7, 10, 0, 0);
        TimeTracker.getInstance().setDate(wednesdayInJanuary.getTime());
        BillingClient.addTestProduct("subchat.largepromopackage", BillingClient.SkuType.INAPP, "$1.99");
        MainActivity main = mainScreen();
        View card = main.findViewById(R.id.promotion_package_layout);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("12000 coins", ((TextView) main.findViewById(R.id.txtCoinPromotionPackage)).getText().toString());
        assertEquals("6000 coins", ((TextView) main.findViewById(R.id.txtCoinBasePackage)).getText().toString());
        assertEquals("$1.99", ((TextView) main.findViewById(R.id.price_promotion_package)).getText().toString());
        // The pattern accepts 13 or 14 hours followed by two-digit minutes and seconds.
        assertTrue(((TextView) main.findViewById(R.id.txt_promotion_package_countdown)).getText().toString().matches("Ends in 1[34]:\\d\\d:\\d\\d"));

        main.findViewById(R.id.close_promote_package_image_view).performClick();
        assertEquals(View.GONE, card.getVisibility());
        // A new MainActivity also hides the card, so closing it is remembered beyond the instance
        // where the user tapped it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.promotion_package_layout).getVisibility());
    }

    @Test
    public void promotionCardSellsItsPackageWithThePromotionCoins() throws Exception {
        Calendar fridayInJanuary = Calendar.getInstance();
        // Pins the clock to another fixed day and time at which this promotion package is offered.
        fridayInJanuary.set(2026, Calendar.JANUARY, 2, 18, 30, 16);
        TimeTracker.getInstance().setDate(fridayInJanuary.getTime());
        BillingClient.addTestProduct("subchat.maxpromopackage", BillingClient.SkuType.INAPP, "$19.99");
        BillingClient.completeFlowsWithPurchase(true);
        MainActivity main = mainScreen();
        main.findViewById(R.id.promotion_package_layout).performClick();
        // The card's click starts the store; the test builds the store from that started intent so
        // it gets the card's extras.
        MuaHangActivity store = buy(shadowOf(main).getNextStartedActivity(), "subchat.maxpromopackage");
        assertEquals("37500 coins - $19.99", ((Button) store.findViewById(R.id.package_list).findViewWithTag("subchat.maxpromopackage")).getText().toString());
        Map<?, ?> record = (Map<?, ?>) ((Map<?, ?>) read("purchases/u1")).values().iterator().next();
        assertEquals("subchat.maxpromopackage", record.get("sku"));
        // The purchase record holds the promotion's 37500 coins, the same figure as the button
        // label.
        assertEquals(37500L, record.get("coin"));
    }
}
