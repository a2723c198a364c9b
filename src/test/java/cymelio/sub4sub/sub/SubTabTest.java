/*
 * Exercises the Sub tab. openSubTab seeds one sub campaign for another owner's channel and
 * switches MainActivity to the tab; subscribeAfter taps the action button, stops the activity,
 * advances the clock and resumes it. The main test follows a credited subscription into the log,
 * the campaign and user counters, the subscribed list, the in-memory todayStats, the stored
 * channel ids and the coin view. Other tests cover a short watch, a subscriber count that did not
 * rise, a channel already known, and trimming of a long subscribed list.
 */
package cymelio.sub4sub.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cymelio.sub4sub.AppTestBase;
import cymelio.sub4sub.R;
import cymelio.sub4sub.UChannelApplication;
import cymelio.sub4sub.activity.MainActivity;
import cymelio.sub4sub.linhtinh.Prefs;
import cymelio.sub4sub.model.Campaign2;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 3: earning coins by subscribing. */
public class SubTabTest extends AppTestBase {

    private ActivityController<MainActivity> openSubTab() throws Exception {
        signIn("u1", "Ann");
        db("campaigns_sub/s1").setValue(new Campaign2("s1", "owner", "UCchannel1", "vid00000002", 10, 60, 1L, 1L, -1));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Thread.sleep(650); // the bottom bar takes one tab change in 600 ms
        ((BottomNavigationView) main.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_sub);
        idle();
        return main;
    }

    private SubscribeFragment fragment(MainActivity main) {
        // The cast fails if the fragment tagged "two" is not the SubscribeFragment.
        return (SubscribeFragment) main.getSupportFragmentManager().findFragmentByTag("two");
    }

    private void subscribeAfter(ActivityController<MainActivity> main, long millis) {
        // The sub page reuses the like page's layout, so its button keeps the btnLike id and is
        // looked up inside page_like_content_layout.
        main.get().findViewById(R.id.page_like_content_layout).findViewById(R.id.btnLike).performClick();
        main.pause().stop();
        idleFor(millis);
        main.restart().resume();
        idle();
    }

    private static String dialogTitle(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void subscriptionAfterFullWatchIsRecordedAndCredited() throws Exception {
        ActivityController<MainActivity> main = openSubTab();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.page_like_content_layout).getVisibility());
        subscribeAfter(main, 65_000);
        idleFor(600);
        // The channel page can't be fetched here, which the check reads as no count (-1).
        idleUntil(() -> read("log_sub/s1") != null);
        Map<?, ?> entry = (Map<?, ?>) ((Map<?, ?>) read("log_sub/s1")).values().iterator().next();
        assertEquals("u1", entry.get("subId"));
        assertEquals(90L, entry.get("coin"));
        assertEquals(1L, read("campaigns_sub/s1/curSub"));
        // Each counter goes from 0 to 1 after this single subscription.
        assertEquals(1L, read("users/u1/subscribedCount"));
        assertEquals(1L, read("users/u1/today/sub"));
        assertEquals("UCchannel1", ((Map<?, ?>) read("users/u1/subscribed")).values().iterator().next());
        assertEquals(1, UChannelApplication.todayStats.getSub());
        // The channel id is appended to u1's stored list, which is what
        // alreadySubscribedChannelIsSkipped relies on.
        assertTrue(Prefs.getString(Prefs.channelIdsKey + "u1", "").contains("UCchannel1"));
        assertEquals("90", ((TextView) main.get().findViewById(R.id.coin)).getText().toString());
    }

    @Test
    public void earlyReturnAsksToWatchLonger() throws Exception {
        ActivityController<MainActivity> main = openSubTab();
        subscribeAfter(main, 10_000);
        assertEquals(main.get().getString(R.string.khongduthoigianxem), dialogTitle(ShadowDialog.getLatestDialog()));
        assertNull(read("log_sub/s1"));
    }

    @Test
    public void subscriberCountThatDidNotRiseShowsNotSubscribed() throws Exception {
        ActivityController<MainActivity> main = openSubTab();
        SubscribeFragment fragment = fragment(main.get());
        // The stored count before subscribing is 1234, and the page below also reads "1,234
        // subscribers"; since the count did not rise, the chua_dang_ky dialog is expected.
        fragment.lastSubscriberCount = 1234;
        String page = "<html><script>var ytInitialData = {\"subscriberCountText\":{\"accessibility\":{\"accessibilityData\":"
                + "{\"label\":\"1,234 subscribers\"}},\"simpleText\":\"1.2K subscribers\"}};</script></html>";
        ChannelPageFetcher fetcher = new ChannelPageFetcher(fragment, "https://www.youtube.com/watch?v=vid00000002",
                new Handler(Looper.getMainLooper()), true, 0, 0);
        // The parser runs at once on the given document, so no page is fetched; idle() then runs
        // whatever it queues on the main looper.
        new SubscriberCountParser(fetcher, Jsoup.parse(page)).run();
        idle();
        assertEquals(main.get().getString(R.string.chua_dang_ky), dialogTitle(ShadowDialog.getLatestDialog()));
        assertNull(read("log_sub/s1"));
    }

    @Test
    public void alreadySubscribedChannelIsSkipped() throws Exception {
        // With the channel id already stored for u1, the tab's only campaign must be skipped.
        Prefs.putString(Prefs.channelIdsKey + "u1", "UCchannel1");
        ActivityController<MainActivity> main = openSubTab();
        idleFor(5000);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.no_campaign_layout).getVisibility());
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.page_like_content_layout).getVisibility());
    }

    @Test
    public void subscribedListIsTrimmedToItsLastThirdPast1000() throws Exception {
        signIn("u1", "Ann");
        List<String> channels = new ArrayList<>();
        for (int i = 0; i < 1500; i++) channels.add("UC" + i);
        db("users/u1/subscribed").setValue(channels);
        db("users/u1/subscribedCount").setValue(1500);
        openSubTab();
        assertEquals(500L, read("users/u1/subscribedCount"));
        List<?> kept = (List<?>) read("users/u1/subscribed");
        assertEquals(500, kept.size());
        assertEquals("UC1000", kept.get(0));
    }
}
