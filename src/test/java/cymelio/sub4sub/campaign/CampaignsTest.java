/*
 * Exercises the Campaigns tab and the three campaign detail screens under Robolectric, against the
 * database reached through the AppTestBase helpers db, read, signIn, idle and idleFor. Most tests
 * first seed campaign records and user u1's index entries, then open MainActivity on the Campaigns
 * tab or start a detail activity directly. They then click, long-click or bind rows and assert on
 * the rendered text or on records read back. The row and findList helpers locate the views to act
 * on: a list row by its kind label, or a popup menu inside a window.
 */
package cymelio.sub4sub.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cymelio.sub4sub.AppTestBase;
import cymelio.sub4sub.R;
import cymelio.sub4sub.activity.MainActivity;
import cymelio.sub4sub.like.LikeAdapter;
import cymelio.sub4sub.like.LikeChiTietChienDichActivity;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.model.Campaign;
import cymelio.sub4sub.model.Campaign2;
import cymelio.sub4sub.model.CampaignBase;
import cymelio.sub4sub.model.LikerInfo;
import cymelio.sub4sub.model.SubscriberInfo;
import cymelio.sub4sub.model.VideoTask;
import cymelio.sub4sub.model.ViewerInfo;
import cymelio.sub4sub.sub.SubChiTietChienDichActivity;
import cymelio.sub4sub.view.CampaignDetailAdapter;
import cymelio.sub4sub.view.ViewChiTietChienDichActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 5 and 6: the user's campaign list and the campaign details. A tall screen keeps every row in view on promotion days. */
@Config(qualifiers = "h1000dp")
public class CampaignsTest extends AppTestBase {

    /**
     * Seeds one campaign of each kind for u1, with progress 3, 2 and 5 against targets of 10, 10
     * and 20; the list tests expect exactly "3 / 10", "2 / 10" and "5 / 20" from these values.
     */
    private void writeThreeCampaigns() throws Exception {
        signIn("u1", "Ann");
        VideoTask view = new VideoTask("k1", "u1", "vid00000001", "My video", 10, 60, 1L, 1L, -1);
        view.setCurView(3);
        db("campaigns_view/k1").setValue(view);
        Campaign2 sub = new Campaign2("s1", "u1", "UCmine", "vid00000002", 10, 60, 1L, 1L, -1);
        sub.curSub = 2;
        db("campaigns_sub/s1").setValue(sub);
        Campaign like = new Campaign("l1", "u1", "vid00000003", 20, 20, 60, 1L, 1L, -1);
        like.curLike = 5;
        db("campaigns_like/l1").setValue(like);
        // Each index entry pairs a campaign key with the collection that holds it; the tab's rows
        // come from these entries, and the row clicked later sends the campaign key (s1), not the
        // index key (c2).
        db("users/u1/campaigns/c1").setValue(new CampaignBase("k1", "campaigns_view"));
        db("users/u1/campaigns/c2").setValue(new CampaignBase("s1", "campaigns_sub"));
        db("users/u1/campaigns/c3").setValue(new CampaignBase("l1", "campaigns_like"));
    }

    private MainActivity openCampaignTab() throws Exception {
        // setup() runs the activity through create, start and resume, and idle() then drains the
        // work those steps queue before the tab is switched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Thread.sleep(650); // the bottom bar takes one tab change in 600 ms
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_campaign);
        // Runs the looper 600 ms further so the tab's list is filled and laid out before callers
        // count or read its rows.
        idleFor(600);
        return main;
    }

    private static String text(View row, int id) {
        // Throws a ClassCastException if the id is not a TextView, and a NullPointerException if
        // the row has no such view.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list shows the newest entry on top, so the rows run from c3 up to c1. */
    private static View row(MainActivity main, String kind) {
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        // Only rows that are laid out are children, so a kind that is missing or off screen gives
        // null, and the callers' text() or performClick() then fails with a NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.campaign_kind).equals(kind)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void listShowsEachCampaignWithItsProgressAndOpensDetails() throws Exception {
        writeThreeCampaigns();
        MainActivity main = openCampaignTab();
        // getChildCount counts only attached rows, so this check depends on the tall screen
        // keeping all three rows laid out.
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.my_recycler_view)).getChildCount());
        assertEquals("3 / 10", text(row(main, "Views"), R.id.campaign_progress_text));
        assertEquals("2 / 10", text(row(main, "Subscribers"), R.id.campaign_progress_text));
        assertEquals("5 / 20", text(row(main, "Likes"), R.id.campaign_progress_text));
        // With at least one entry in the list, the empty-state layout must stay gone.
        assertEquals(View.GONE, main.findViewById(R.id.no_campaign_layout).getVisibility());

        row(main, "Subscribers").performClick();
        // getNextStartedActivity returns the intent the row click queued, without launching the
        // activity.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(SubChiTietChienDichActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("s1", detail.getStringExtra(AppUtils.campaignPathExtra));
    }

    @Test
    public void confirmedDeleteRemovesEntryCampaignAndLog() throws Exception {
        writeThreeCampaigns();
        // A viewer log entry is seeded so the test can prove that deleting the campaign also
        // deletes its log.
        db("log_view/k1").push().setValue(new ViewerInfo("u2", 60, System.currentTimeMillis()));
        MainActivity main = openCampaignTab();
        // The long-click menu opens in its own window rather than as a dialog, so it is found
        // through the shadow window manager, where the most recently added view is taken to be the
        // menu.
        row(main, "Views").performLongClick();
        idle();
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        ListView menu = findList(windows.getViews().get(windows.getViews().size() - 1));
        // performItemClick needs a row view, so one is built from the adapter; index 0 is the
        // entry that leads to the delete confirmation.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Index entry, campaign record and log must all be gone, while the other campaigns stay
        // untouched.
        assertNull(read("users/u1/campaigns/c1"));
        assertNull(read("campaigns_view/k1"));
        assertNull(read("log_view/k1"));
        assertNotNull(read("campaigns_sub/s1"));
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found under the view, or null when
        // there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void sixthCampaignIsRefusedWithLimitAlert() throws Exception {
        signIn("u1", "Ann");
        for (int i = 1; i <= 5; i++) {
            // "vid0000000" + i gives the ids vid00000001 to vid00000005, so five view campaigns
            // are listed for u1 before the add button is pressed.
            db("campaigns_view/k" + i).setValue(new VideoTask("k" + i, "u1", "vid0000000" + i, "", 10, 60, 1L, 1L, -1));
            db("users/u1/campaigns/c" + i).setValue(new CampaignBase("k" + i, "campaigns_view"));
        }
        MainActivity main = openCampaignTab();
        main.findViewById(R.id.fab).performClick();
        idle();
        // alertTitle is the AppCompat id of an alert dialog's title view; the expected title shows
        // that the add button opened the limit alert and not the type chooser.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(main.getString(R.string.gioi_han_chien_dich), title.getText().toString());
    }

    private RecyclerView openDetail(Class<? extends Activity> screen, String key) {
        // The detail screen finds its campaign only through the campaignPathExtra key, so the key
        // given here must match a seeded record.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(AppUtils.campaignPathExtra, key);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        idleFor(100);
        // In the returned list, child 0 is the campaign header and each later child is one user
        // from the log.
        return activity.findViewById(R.id.campaign_detail_recycler_view);
    }

    @Test
    public void detailScreensShowHeaderAndRecentUsers() throws Exception {
        writeThreeCampaigns();
        // Log entries carry only user ids; the detail rows show "Bob", so the name is read from
        // users/u2/name.
        db("users/u2/name").setValue("Bob");
        // 330 000 ms is 5 minutes 30 seconds; the rows show "5 minutes ago", so the age is cut
        // down to whole minutes, and the extra 30 seconds leave slack for the time the test itself
        // takes.
        long fiveMinutesAgo = System.currentTimeMillis() - 330_000;
        db("log_view/k1").push().setValue(new ViewerInfo("u2", 60, fiveMinutesAgo));
        db("log_sub/s1").push().setValue(new SubscriberInfo("u2", 90, fiveMinutesAgo));
        db("log_like/l1").push().setValue(new LikerInfo("u2", 80, fiveMinutesAgo));

        RecyclerView view = openDetail(ViewChiTietChienDichActivity.class, "k1");
        // The header joins the seeded progress and target with the campaign's unit: 3 and 10
        // become "3 / 10 views".
        assertEquals("3 / 10 views", text(view.getChildAt(0), R.id.txtStatusProgress));
        assertEquals("My video", text(view.getChildAt(0), R.id.txtVideoTitle));
        assertEquals("In progress", text(view.getChildAt(0), R.id.finished_time_textView));
        assertEquals("Bob", text(view.getChildAt(1), R.id.txtUserName));
        assertEquals("5 minutes ago", text(view.getChildAt(1), R.id.txtUserTimeStamp));

        RecyclerView sub = openDetail(SubChiTietChienDichActivity.class, "s1");
        assertEquals("2 / 10 subscribers", text(sub.getChildAt(0), R.id.txtStatusProgress));
        assertEquals("Bob", text(sub.getChildAt(1), R.id.txtUserName));
        assertEquals("5 minutes ago", text(sub.getChildAt(1), R.id.txtUserTimeStamp));

        RecyclerView like = openDetail(LikeChiTietChienDichActivity.class, "l1");
        assertEquals("5 / 20 likes", text(like.getChildAt(0), R.id.txtStatusProgress));
        assertEquals("Bob", text(like.getChildAt(1), R.id.txtUserName));
        assertEquals("5 minutes ago", text(like.getChildAt(1), R.id.txtUserTimeStamp));
    }

    /** A row rebound before its name lookup answers keeps the name of the user it now shows. */
    @Test
    public void lateNameLookupLeavesARecycledRowAlone() {
        // Bob is stored so that a late lookup for u2 would yield a name different from Cy, making
        // any overwrite visible.
        db("users/u2/name").setValue("Bob");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        LikerInfo liker = new LikerInfo("u3", 80, now);
        liker.setName("Cy");
        LikeAdapter likes = new LikeAdapter(RuntimeEnvironment.getApplication());
        likes.setLikes(new ArrayList<>(Arrays.asList(new LikerInfo("u2", 80, now), liker)));
        // Positions start at 1 because position 0 holds the header, so binding positions 1 and 2
        // shows first u2, who has no name and needs a lookup, and then u3, whose name Cy is
        // preset.
        RecyclerView.ViewHolder likeRow = likes.onCreateViewHolder(parent, 1);
        likes.onBindViewHolder(likeRow, 1);
        likes.onBindViewHolder(likeRow, 2);

        ViewerInfo viewer = new ViewerInfo("u3", 60, now);
        viewer.setName("Cy");
        CampaignDetailAdapter viewers = new CampaignDetailAdapter(RuntimeEnvironment.getApplication());
        viewers.setViewers(new ArrayList<>(Arrays.asList(new ViewerInfo("u2", 60, now), viewer)));
        RecyclerView.ViewHolder viewRow = viewers.onCreateViewHolder(parent, 1);
        viewers.onBindViewHolder(viewRow, 1);
        viewers.onBindViewHolder(viewRow, 2);
        // Running the looper lets the u2 lookup answer after the holder has been rebound; the
        // asserts then require that the answer was ignored.
        idle();
        assertEquals("Cy", text(likeRow.itemView, R.id.txtUserName));
        assertEquals("Cy", text(viewRow.itemView, R.id.txtUserName));
    }
}
