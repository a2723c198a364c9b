/*
 * Covers sign-in through DangNhapActivity, the main screen's start-up bookkeeping, and the
 * drawer's logout, rate and share items. signInScreenAfterGoogle taps sign-in, captures the intent
 * started for a result and answers it with a chosen result code and data. Tests check user nodes
 * read through AppTestBase.read, shown texts, toasts, dialogs and started intents.
 * ShadowPlayServicesPresent makes Play services report as available for the one test that needs
 * the channel lookup.
 */
package cymelio.sub4sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import cymelio.sub4sub.activity.DangNhapActivity;
import cymelio.sub4sub.activity.MainActivity;
import cymelio.sub4sub.activity.MoiBanBeActivity;
import cymelio.sub4sub.linhtinh.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 12 and 14: sign-in, the main screen's start-up and the drawer. */
public class SignInTest extends AppTestBase {

    /**
     * Taps the sign-in button, takes the intent it started for a result, and returns the given
     * code and data to the activity.
     */
    private DangNhapActivity signInScreenAfterGoogle(int resultCode, Intent result) {
        DangNhapActivity signIn = Robolectric.buildActivity(DangNhapActivity.class).setup().get();
        signIn.findViewById(R.id.sign_in_button).performClick();
        Intent google = shadowOf(signIn).getNextStartedActivityForResult().intent;
        // receiveResult delivers the result as the framework would, through onActivityResult.
        shadowOf(signIn).receiveResult(google, resultCode, result);
        idle();
        return signIn;
    }

    /**
     * Does not sign in: callers that need a user call signIn first, and without one the screen
     * redirects.
     */
    private MainActivity mainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Calls the selection listener directly instead of opening the drawer and tapping it.
     */
    private void selectDrawerItem(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
        idle();
    }

    @Test
    public void signInOpensMainScreenWithUserAndBookkeeping() throws Exception {
        DangNhapActivity signIn = signInScreenAfterGoogle(Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", googleAccount("u1", "Ann")));
        assertTrue(signIn.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ann", read("users/u1/name"));
        // The photo is the picture claim that idToken put into the token.
        assertEquals("https://example.com/u1.png", read("users/u1/photo"));

        MainActivity main = mainScreen();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Ann", ((TextView) nav.getHeaderView(0).findViewById(R.id.drawer_header_textview_username)).getText().toString());
        assertEquals("u1@example.com", ((TextView) nav.getHeaderView(0).findViewById(R.id.drawer_header_textview_email)).getText().toString());
        assertNotNull(read("users/u1/lastActive"));
        // The main screen records version 95 under the user's info node.
        assertEquals(95L, read("users/u1/info/version"));
        assertEquals(false, read("users/u1/vip"));
        // The coin balance follows the database.
        db("users/u1/coin").setValue(1200);
        idle();
        assertEquals("1200", ((TextView) main.findViewById(R.id.coin)).getText().toString());
        // Without Google Play services, the channel lookup ends at their own dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.getClass() == android.app.AlertDialog.class && d.isShowing()));
    }

    /** A device with Google Play services up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServicesPresent {
        /**
         * Replaces GoogleApiAvailability's check, so every availability check in a test using this
         * shadow reports SUCCESS.
         */
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Runs with the Play services shadow, so the channel lookup gets past the availability check.
     */
    @Test
    @Config(shadows = ShadowPlayServicesPresent.class)
    public void channelIdIsReadFromDatabaseOrFetchedFromYouTube() throws Exception {
        signIn("u1", "Ann");
        // The permission and a Google account give the lookup an account to use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("u1@example.com", "com.google"));
        db("users/u1/channelId").setValue("UCstored");
        mainScreen();
        // A channel id stored in the database is copied into the preferences.
        assertEquals("UCstored", Prefs.getString(Prefs.KEY_CHANNEL_ID, ""));

        // None stored: the YouTube lookup runs, and offline it ends in its cancelled path.
        Prefs.putString(Prefs.KEY_CHANNEL_ID, "");
        // With both the preference and the node cleared, a new main screen has to fetch the id.
        db("users/u1/channelId").removeValue();
        mainScreen();
        ProgressDialog fetching = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.get_channel_info), shadowOf(fetching).getTitle());
        // Polls up to 400 times at 50 ms, about 20 seconds, for the offline fetch to fail and
        // dismiss its progress dialog.
        idleUntil(() -> !fetching.isShowing());
        assertFalse(fetching.isShowing());
        // The cancelled fetch leaves the preference empty.
        assertEquals("", Prefs.getString(Prefs.KEY_CHANNEL_ID, ""));
    }

    @Test
    public void cancelledSignInStaysOnSignInScreen() {
        DangNhapActivity signIn = signInScreenAfterGoogle(Activity.RESULT_CANCELED, new Intent());
        assertFalse(signIn.isFinishing());
        // No Firebase user exists, because a cancelled result never reaches the credential
        // sign-in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(signIn.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedOutMainScreenSendsToSignIn() {
        // With nobody signed in, the main screen finishes and opens the sign-in screen.
        MainActivity main = mainScreen();
        assertTrue(main.isFinishing());
        assertEquals(DangNhapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutSignsOutAndReturnsToSignIn() throws Exception {
        signIn("u1", "Ann");
        MainActivity main = mainScreen();
        selectDrawerItem(main, R.id.nav_logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
        Intent next;
        // Skips started intents without a component, such as implicit ones, until it reaches the
        // explicit one.
        do next = shadowOf(main).getNextStartedActivity(); while (next != null && next.getComponent() == null);
        assertEquals(DangNhapActivity.class.getName(), next.getComponent().getClassName());
    }

    private RatingBar openRatingDialog(MainActivity main) {
        selectDrawerItem(main, R.id.nav_rate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rating bar is looked up in the dialog most recently shown, which is the one the
        // drawer item opened.
        return dialog.findViewById(R.id.rating_bar);
    }

    @Test
    public void highRatingOpensStoreAndLowRatingThanks() throws Exception {
        signIn("u1", "Ann");
        MainActivity main = mainScreen();
        // Clears the rated flag that the base set-up turns on, so this test can watch a high
        // rating set it again.
        Prefs.putBoolean(Prefs.KEY_RATED, false);
        // setRating fires the bar's change listener; five stars open the store page.
        openRatingDialog(main).setRating(5);
        assertEquals("market://details?id=cymelio.sub4sub", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(Prefs.getBoolean(Prefs.KEY_RATED, false));

        // Cleared so the next check sees only what a three-star rating starts.
        shadowOf(main).clearNextStartedActivities();
        openRatingDialog(main).setRating(3);
        // Three stars start nothing and show a thank-you toast instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.cam_on_vi_danh_gia), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteSharesTheStoreLink() throws Exception {
        signIn("u1", "Ann");
        MainActivity main = mainScreen();
        selectDrawerItem(main, R.id.nav_share);
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(MoiBanBeActivity.class.getName(), invite.getComponent().getClassName());
        MoiBanBeActivity share = Robolectric.buildActivity(MoiBanBeActivity.class, invite).setup().get();
        // The started intent is a chooser, and the send intent is inside it under EXTRA_INTENT.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=cymelio.sub4sub"));
    }
}
