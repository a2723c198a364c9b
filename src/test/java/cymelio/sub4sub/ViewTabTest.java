/*
 * Exercises earning coins on MainActivity's view tab and the countdown overlay. A campaign is
 * written under campaigns_view; pressing play starts DemNguocThoiGianServices; the activity is
 * paused and stopped, the looper clock is moved on, and the activity comes back. With the same
 * campaign, 65 seconds away credits coins and logs the view, while 10 seconds credits nothing.
 * Other tests cover finished campaigns, the daily limit layout, a reload before today's counts
 * arrive, and the overlay window the service adds and removes.
 */
package cymelio.sub4sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cymelio.sub4sub.activity.MainActivity;
import cymelio.sub4sub.dichvu.DemNguocThoiGianServices;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.Prefs;
import cymelio.sub4sub.model.VideoStats;
import cymelio.sub4sub.model.VideoTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Map;

/** Jobs 2 and 13: earning coins by watching, and the countdown overlay. */
public class ViewTabTest extends AppTestBase {

    /**
     * Writes each campaign under its key before the activity is built, so the tab's first read
     * sees them.
     */
    private ActivityController<MainActivity> openViewTab(VideoTask... campaigns) throws Exception {
        signIn("u1", "Ann");
        for (VideoTask campaign : campaigns) db("campaigns_view").child(campaign.getKey()).setValue(campaign);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** Plays the video, leaves the app for YouTube and comes back after the given time. */
    private void watchFor(ActivityController<MainActivity> main, long millis) {
        // Pressing play must start the countdown service; the assertion fails otherwise.
        main.get().findViewById(R.id.btn_play).performClick();
        assertEquals(DemNguocThoiGianServices.class.getName(),
                shadowOf(main.get()).getNextStartedService().getComponent().getClassName());
        // Pause then stop is the app going to the background; restart then resume is the return.
        main.pause().stop();
        // Moves the main looper's clock so work the app and the service scheduled in that time
        // runs.
        idleFor(millis);
        main.restart().resume();
        idle();
    }

    @Test
    public void fullWatchCreditsCoinsAndRecordsTheView() throws Exception {
        // The 60 here is the reward shown on the tab and credited after a full watch.
        ActivityController<MainActivity> main = openViewTab(new VideoTask("k1", "owner", "vid00000001", "", 10, 60, 1L, 1L, -1));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.main_layout).getVisibility());
        assertEquals("60", ((TextView) main.get().findViewById(R.id.txt_coin_reward)).getText().toString());

        watchFor(main, 65_000);
        assertEquals(1L, read("campaigns_view/k1/curView"));
        Map<?, ?> log = (Map<?, ?>) read("log_view/k1");
        // The log entry sits under a generated key, so the test takes the only one.
        Map<?, ?> entry = (Map<?, ?>) log.values().iterator().next();
        assertEquals("u1", entry.get("viewerId"));
        assertEquals(60L, entry.get("coin"));
        // The day's view count lives in a static field on UChannelApplication, so the app's own
        // state is checked as well as the database.
        assertEquals(1, UChannelApplication.countToday.getView());
        // The balance goes from 0 to the campaign's 60 coins.
        assertEquals("60", ((TextView) main.get().findViewById(R.id.coin)).getText().toString());
        // Returning to the app stops the countdown service.
        assertTrue(shadowOf(main.get()).getNextStoppedService() != null);
    }

    @Test
    public void earlyReturnCreditsNothing() throws Exception {
        ActivityController<MainActivity> main = openViewTab(new VideoTask("k1", "owner", "vid00000001", "", 10, 60, 1L, 1L, -1));
        // Ten seconds away is too short, so no view is counted, no log is written and no coins are
        // paid.
        watchFor(main, 10_000);
        assertEquals(0L, read("campaigns_view/k1/curView"));
        assertNull(read("log_view/k1"));
        assertEquals("0", ((TextView) main.get().findViewById(R.id.coin)).getText().toString());
    }

    @Test
    public void lastViewFinishesTheCampaign() throws Exception {
        VideoTask almostDone = new VideoTask("k1", "owner", "vid00000001", "", 10, 60, 1L, 1L, -1);
        // Nine views already done, so a single full watch brings the count to 10.
        almostDone.setCurView(9);
        ActivityController<MainActivity> main = openViewTab(almostDone);
        watchFor(main, 65_000);
        assertEquals(10L, read("campaigns_view/k1/curView"));
        // Reaching 10 views sets lasTime to Long.MAX_VALUE and ip to false.
        assertEquals(Long.MAX_VALUE, read("campaigns_view/k1/lasTime"));
        assertEquals(false, read("campaigns_view/k1/ip"));
    }

    @Test
    public void finishedCampaignIsSkipped() throws Exception {
        VideoTask finished = new VideoTask("k1", "owner", "vid00000001", "", 10, 60, 1L, 1L, -1);
        finished.setCurView(10);
        ActivityController<MainActivity> main = openViewTab(finished);
        // Runs the work that comes due within 1.1 seconds, which is when the tab moves past the
        // finished campaign.
        idleFor(1100);
        assertEquals(Long.MAX_VALUE, read("campaigns_view/k1/lasTime"));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.limit_layout).getVisibility());
        // The main layout becomes INVISIBLE, not GONE, while the limit layout shows.
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void dailyLimitShowsLimitLayoutWithCountdown() throws Exception {
        signIn("u1", "Ann");
        // Today's stats record 30 views, with the current time as their timestamp.
        db("users/u1/today").setValue(new VideoStats(0, 30, 0, System.currentTimeMillis(), 0L));
        ActivityController<MainActivity> main = openViewTab(new VideoTask("k1", "owner", "vid00000001", "", 10, 60, 1L, 1L, -1));
        idleFor(1000);
        MainActivity activity = main.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.limit_layout).getVisibility());
        assertEquals(activity.getString(R.string.gioi_han_luot_xem), ((TextView) activity.findViewById(R.id.no_video_title)).getText().toString());
        // At the limit, the reload button's label becomes the upgrade text.
        assertEquals(activity.getString(R.string.upgrade), ((Button) activity.findViewById(R.id.btn_reload)).getText().toString());
        // Only the prefix through the minutes is checked, so the seconds may vary.
        assertTrue(((TextView) activity.findViewById(R.id.no_video_detail)).getText().toString().startsWith("You watched 30 videos today. Come back in 19:59:"));
    }

    @Test
    public void reloadBeforeTodaysCountIsLoadedDoesNotCrash() throws Exception {
        signIn("u1", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test passes if the click and idle throw nothing with the count missing.
        UChannelApplication.countToday = null; // as before the read of today's counts has answered
        main.findViewById(R.id.btn_reload).performClick();
        idle();
    }

    @Test
    public void overlayCountsDownAndIsRemoved() {
        // The preference is set before the service starts; the test then expects a full-width
        // overlay.
        Prefs.putBoolean("is_need_block_touch", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemNguocThoiGianServices.class)
                .putExtra(AppUtils.campaignTimeExtra, 5).putExtra(AppUtils.campaignCoinExtra, 60L);
        ServiceController<DemNguocThoiGianServices> service = Robolectric.buildService(DemNguocThoiGianServices.class, intent)
                .create().startCommand(0, 1);
        // The window manager's shadow lists the views added to it, which is how the overlay is
        // found.
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        TextView overlay = (TextView) windows.getViews().get(0);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        idleFor(2000);
        // Two seconds into five, the text shows 3 or 4 seconds left, depending on when the tick
        // falls.
        assertTrue(overlay.getText().toString().matches("[34] s · 60 coins"));
        idleFor(5000);
        // Seven seconds in total is past the end, so the text changes to the ready message.
        assertEquals("60 coins are ready: go back to the app", overlay.getText().toString());
        service.destroy();
        // Destroying the service removes its overlay from the window manager.
        assertTrue(windows.getViews().isEmpty());
    }
}
