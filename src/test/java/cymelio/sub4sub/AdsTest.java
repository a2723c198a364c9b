/*
 * Checks that a rewarded ad, reached from the drawer item or from the earn-coin button, writes a
 * 50-coin reward for the signed-in user, and that the top banner is visible. Each test builds the
 * main screen signed in, drives the UI, then drains the main looper before reading the database.
 */
package cymelio.sub4sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.navigation.NavigationView;

import cymelio.sub4sub.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: rewarded ads for coins, and the banners. */
public class AdsTest extends AppTestBase {

    /**
     * Signs in before building the activity so it starts as user u1; idle lets the pending
     * database callbacks run.
     */
    private MainActivity mainScreen() throws Exception {
        signIn("u1", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void drawerWatchAdWritesTheRewardAndBannerShows() throws Exception {
        MainActivity main = mainScreen();
        assertEquals(View.VISIBLE, main.findViewById(R.id.topBanner).getVisibility());
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_xem_quang_cao));
        idle();
        // Firebase returns whole numbers as Long, hence the 50L.
        assertEquals(50L, read("users/u1/adReward/coin"));
        assertEquals("You earned 50 coins", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabEarnCoinButtonWritesTheReward() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.btn_earn_coin).performClick();
        idle();
        assertEquals(50L, read("users/u1/adReward/coin"));

        // A second tap before the next ad has loaded loads one instead of showing the used ad.
        main.findViewById(R.id.btn_earn_coin).performClick();
        // The two clicks run with no idle between them, so the second arrives while the next ad is
        // still loading.
        main.findViewById(R.id.btn_earn_coin).performClick();
        idle();
        // Passes only when no message under the ad log tag reports a failure to show.
        assertTrue(ShadowLog.getLogsForTag("UnityAdsExample").stream().noneMatch(log -> log.msg.contains("failed to show")));
    }
}
