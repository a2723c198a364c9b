/*
 * Exercises the Like tab. openLikeTab seeds one like campaign owned by another user, switches
 * MainActivity to the tab and keeps the fragment's root view in likeTab. likeAfter taps the like
 * button, stops the activity, advances the clock and resumes it, which stands in for the user
 * leaving to watch the video. The tests then check the campaign counter, the log entry, the coin
 * display and the stored list of liked campaigns, or else the dialog and empty states shown when
 * nothing can be credited.
 */
package cymelio.sub4sub.like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cymelio.sub4sub.AppTestBase;
import cymelio.sub4sub.R;
import cymelio.sub4sub.activity.MainActivity;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.Prefs;
import cymelio.sub4sub.model.Campaign;
import cymelio.sub4sub.model.VideoStats;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** Job 4: earning coins by liking. */
public class LikeTabTest extends AppTestBase {

    /**
     * Root view of the fragment tagged "three", set by openLikeTab; it is null until that method
     * runs.
     */
    private View likeTab;

    private ActivityController<MainActivity> openLikeTab() throws Exception {
        signIn("u1", "Ann");
        db("campaigns_like/l1").setValue(new Campaign("l1", "owner", "vid00000003", 10, 20, 60, 1L, 1L, -1));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Thread.sleep(650); // the bottom bar takes one tab change in 600 ms
        ((BottomNavigationView) main.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_like);
        idle();
        likeTab = main.get().getSupportFragmentManager().findFragmentByTag("three").getView();
        return main;
    }

    private void likeAfter(ActivityController<MainActivity> main, long millis) {
        likeTab.findViewById(R.id.btnLike).performClick();
        // The time the activity spends stopped is what gets measured: 65 000 ms is credited, while
        // 10 000 ms brings up the khongduthoigianxem dialog and writes nothing.
        main.pause().stop();
        idleFor(millis);
        main.restart().resume();
        idle();
    }

    @Test
    public void likeAfterFullWatchIsRecordedAndCredited() throws Exception {
        ActivityController<MainActivity> main = openLikeTab();
        assertEquals(View.VISIBLE, likeTab.findViewById(R.id.page_like_content_layout).getVisibility());
        likeAfter(main, 65_000);
        // The counter goes from 0 to 1, and the log entry records the liker's id and the 80 coins
        // credited, which the coin view also shows.
        assertEquals(1L, read("campaigns_like/l1/curLike"));
        Map<?, ?> entry = (Map<?, ?>) ((Map<?, ?>) read("log_like/l1")).values().iterator().next();
        assertEquals("u1", entry.get("likeId"));
        assertEquals(80L, entry.get("coin"));
        assertEquals("80", ((TextView) main.get().findViewById(R.id.coin)).getText().toString());
        // The liked campaign key is kept in preferences, and campaignLikedTodayIsSkipped shows
        // that a key stored on the same day hides the campaign.
        assertEquals("l1", Prefs.getString(Prefs.likedVideosKey, ""));
    }

    @Test
    public void earlyReturnCreditsNothing() throws Exception {
        ActivityController<MainActivity> main = openLikeTab();
        likeAfter(main, 10_000);
        assertEquals(0L, read("campaigns_like/l1/curLike"));
        assertNull(read("log_like/l1"));
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(main.get().getString(R.string.khongduthoigianxem), title.getText().toString());
    }

    @Test
    public void campaignLikedTodayIsSkipped() throws Exception {
        // Stamping today's date in AppUtils.dateFormat makes the stored key count as liked today
        // rather than as an old list.
        Prefs.putString(Prefs.likedDayKey, new SimpleDateFormat(AppUtils.dateFormat).format(new Date()));
        Prefs.putString(Prefs.likedVideosKey, "l1");
        openLikeTab();
        // Five seconds give the tab time to load and skip its only campaign, leaving the empty
        // layout shown.
        idleFor(5000);
        assertEquals(View.VISIBLE, likeTab.findViewById(R.id.no_campaign_layout).getVisibility());
        assertEquals(View.INVISIBLE, likeTab.findViewById(R.id.page_like_content_layout).getVisibility());
    }

    @Test
    public void dailyLimitShowsNoCampaignLayout() throws Exception {
        signIn("u1", "Ann");
        // Today's stats record holds 20 in its third field and the current time; with it the tab
        // must show like_limitation instead of a campaign.
        db("users/u1/today").setValue(new VideoStats(0, 0, 20, System.currentTimeMillis(), 0L));
        ActivityController<MainActivity> main = openLikeTab();
        assertEquals(View.VISIBLE, likeTab.findViewById(R.id.no_campaign_layout).getVisibility());
        assertEquals(main.get().getString(R.string.like_limitation),
                ((TextView) likeTab.findViewById(R.id.txtNoPage)).getText().toString());
    }
}
