/*
 * Drives campaign creation from the Campaigns tab to the stored record. creationScreen signs in
 * with a chosen coin balance, taps the add button and a type option, enters a link in
 * ChonVideoActivity and launches whichever creation activity its Next intent names. Each test then
 * picks amounts with pick, confirms with btn_order_done, and reads the stored campaign and u1's
 * list entry back, or checks how duplicate, channel, coin and link problems are refused.
 */
package cymelio.sub4sub.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cymelio.sub4sub.AppTestBase;
import cymelio.sub4sub.R;
import cymelio.sub4sub.activity.ChonVideoActivity;
import cymelio.sub4sub.activity.MainActivity;
import cymelio.sub4sub.activity.MuaHangActivity;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 7, 8 and 9: creating view, like and sub campaigns. */
public class CreateCampaignTest extends AppTestBase {

    /** From the Campaigns tab's add button and type dialog, through the video screen, to the creation screen. */
    private Activity creationScreen(int typeView, String link, long coins) throws Exception {
        signIn("u1", "Ann");
        // The coin balance decides whether the order can be paid: 100 000 covers every order in
        // these tests, while 100 is refused in notEnoughCoinsCreatesNothing.
        db("users/u1/coin").setValue(coins);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Thread.sleep(650); // the bottom bar takes one tab change in 600 ms
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_campaign);
        idleFor(600);
        main.findViewById(R.id.fab).performClick();
        // The option clicked in the type dialog decides which creation screen ChonVideoActivity
        // starts next.
        ShadowDialog.getLatestDialog().findViewById(typeView).performClick();
        Intent choose = shadowOf(main).getNextStartedActivity();
        ChonVideoActivity chooser = Robolectric.buildActivity(ChonVideoActivity.class, choose).setup().get();
        ((EditText) chooser.findViewById(R.id.video_link)).setText(link);
        chooser.findViewById(R.id.btn_next).performClick();
        Intent create = shadowOf(chooser).getNextStartedActivity();
        // The class is read from the intent, so one helper serves the view, like and sub screens
        // alike.
        Activity screen = Robolectric.buildActivity(Class.forName(create.getComponent().getClassName()).asSubclass(Activity.class), create)
                .setup().get();
        idle();
        return screen;
    }

    private static void pick(Activity screen, int button, int index) {
        // The last argument is the NumberPicker index, not the amount: index 3 on the view picker
        // gives an order of 100, and index 2 on the like picker gives 20.
        screen.findViewById(button).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(index);
        picker.findViewById(R.id.btnSelect).performClick();
    }

    private static Map<?, ?> onlyCampaign(String collection) {
        // read returns the collection as a map keyed by generated push keys; anything other than
        // exactly one record fails the test.
        Map<?, ?> all = (Map<?, ?>) read(collection);
        assertEquals(1, all.size());
        return (Map<?, ?>) all.values().iterator().next();
    }

    private static void assertListed(Map<?, ?> campaign, String type) {
        // Uses the first entry of u1's campaign list in iteration order, so the check is only
        // meaningful while the list holds one entry.
        Map<?, ?> entry = (Map<?, ?>) ((Map<?, ?>) read("users/u1/campaigns")).values().iterator().next();
        assertEquals(campaign.get("key"), entry.get("key"));
        assertEquals(type, entry.get("type"));
    }

    @Test
    public void viewCampaignIsCreatedWithPickedNumbers() throws Exception {
        // Each test feeds a different link form (watch?v=, youtu.be, shorts or a bare id), and
        // each one must produce the same 11-character videoId.
        Activity screen = creationScreen(R.id.view_type, "https://www.youtube.com/watch?v=vid00000004", 100_000);
        pick(screen, R.id.btn_number_view, 3);
        screen.findViewById(R.id.btn_order_done).performClick();
        idle();
        Map<?, ?> campaign = onlyCampaign("campaigns_view");
        assertEquals("vid00000004", campaign.get("videoId"));
        // The order of 100 comes from picker index 3.
        assertEquals(100L, campaign.get("order"));
        assertEquals(60L, campaign.get("timeR"));
        assertListed(campaign, "campaigns_view");
        // After a successful creation the screen finishes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void likeCampaignIsCreatedAndDuplicateRefused() throws Exception {
        Activity screen = creationScreen(R.id.like_type, "https://youtu.be/vid00000005", 100_000);
        pick(screen, R.id.btn_number_like, 2);
        screen.findViewById(R.id.btn_order_done).performClick();
        // Unlike the view screen, the like screen asks for confirmation first, and nothing is
        // written until the positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Map<?, ?> campaign = onlyCampaign("campaigns_like");
        assertEquals(20L, campaign.get("order"));
        assertEquals(20L, campaign.get("coin"));
        assertListed(campaign, "campaigns_like");

        // The list now runs a campaign for this video: a second one is refused.
        Activity again = creationScreen(R.id.like_type, "vid00000005", 100_000);
        again.findViewById(R.id.btn_order_done).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(again.getString(R.string.tao_chien_dich_bi_trung_lap), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The refusal must leave the collection with its single first record.
        assertEquals(1, ((Map<?, ?>) read("campaigns_like")).size());
    }

    @Test
    public void subCampaignIsCreatedForOwnChannelAndRunningChannelRefused() throws Exception {
        // The campaign's channelId comes from this stored preference, while the link supplies only
        // the videoId.
        Prefs.putString(Prefs.KEY_CHANNEL_ID, "UCmine");
        Activity screen = creationScreen(R.id.sub_type, "https://www.youtube.com/shorts/vid00000006", 100_000);
        // No picker is used and no confirmation is shown, so the stored order of 10 is the
        // screen's default.
        screen.findViewById(R.id.btn_order_done).performClick();
        idle();
        Map<?, ?> campaign = onlyCampaign("campaigns_sub");
        assertEquals("UCmine", campaign.get("channelId"));
        assertEquals("vid00000006", campaign.get("videoId"));
        assertEquals(10L, campaign.get("order"));
        assertListed(campaign, "campaigns_sub");

        // A different video from the same channel UCmine is refused, because the running campaign
        // is matched by channel rather than by video.
        Activity again = creationScreen(R.id.sub_type, "vid00000007", 100_000);
        again.findViewById(R.id.btn_order_done).performClick();
        idle();
        assertEquals(again.getString(R.string.tao_chien_dich_kenh_trung_lap), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, ((Map<?, ?>) read("campaigns_sub")).size());
    }

    @Test
    public void notEnoughCoinsCreatesNothing() throws Exception {
        Activity screen = creationScreen(R.id.view_type, "vid00000004", 100);
        screen.findViewById(R.id.btn_order_done).performClick();
        idle();
        assertNull(read("campaigns_view"));
        // On a shortfall the screen shows a toast and opens MuaHangActivity instead of writing
        // anything.
        assertEquals(screen.getString(R.string.not_enough_coin), ShadowToast.getTextOfLatestToast());
        assertEquals(MuaHangActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrUnreadableLinkIsRefused() {
        // The chooser is started directly with a type extra, skipping MainActivity, since only the
        // link check is under test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChonVideoActivity.class)
                .putExtra(AppUtils.createCampaignType, AppUtils.typeView);
        ChonVideoActivity chooser = Robolectric.buildActivity(ChonVideoActivity.class, intent).setup().get();
        for (String link : new String[]{"", "not a video"}) {
            ((EditText) chooser.findViewById(R.id.video_link)).setText(link);
            chooser.findViewById(R.id.btn_next).performClick();
            // getNextStartedActivity consumes the intent it returns, so null in each pass shows
            // that this particular click started nothing.
            assertNull(shadowOf(chooser).getNextStartedActivity());
            assertEquals(chooser.getString(R.string.video_link_invalid), ShadowToast.getTextOfLatestToast());
        }
    }
}
