package cymelio.sub4sub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;

import cymelio.sub4sub.linhtinh.Prefs;
import cymelio.sub4sub.linhtinh.TimeTracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Plays the host's part for every test: Picasso's provider, overlay permission, a clock that tests move. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void setUpHost() {
        // Picasso gets its context through this provider, so it is registered by hand before any
        // screen loads images.
        Robolectric.setupContentProvider(PicassoProvider.class, "cymelio.sub4sub.com.squareup.picasso");
        // The countdown overlay tests rely on this permission being granted.
        ShadowSettings.setCanDrawOverlays(true);
        // The app's clock starts at the real time; tests that need a given weekday set their own
        // date afterwards.
        TimeTracker.getInstance().setDate(new Date());
        Prefs.putBoolean(Prefs.KEY_RATED, true); // keeps the random rating prompt out of the tests
    }

    /** A Google id token, unsigned, with the claims Google puts in one. */
    public static String idToken(String uid, String name) throws Exception {
        JSONObject claims = new JSONObject().put("sub", uid).put("name", name).put("email", uid + "@example.com")
                .put("picture", "https://example.com/" + uid + ".png");
        // These are the URL-safe, unwrapped and unpadded segments of the JWT layout.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(), flags) + ".c2ln";
    }

    /** The account Google Play services hands back after a sign-in. */
    public static GoogleSignInAccount googleAccount(String uid, String name) throws Exception {
        // Long.MAX_VALUE / 2000 is about 4.6e15, far in the future, and it stays within a long
        // even when multiplied by 1000.
        return GoogleSignInAccount.zab(new JSONObject().put("id", uid).put("tokenId", idToken(uid, name))
                .put("email", uid + "@example.com").put("displayName", name).put("expirationTime", Long.MAX_VALUE / 2000)
                .put("obfuscatedIdentifier", uid).put("grantedScopes", new org.json.JSONArray()).toString());
    }

    public static void signIn(String uid, String name) throws Exception {
        // The task is not awaited; idle() lets its main-thread callbacks run before the caller
        // goes on.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(uid, name), null));
        idle();
    }

    public static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** Reads a node as the app would, through a single-value listener. */
    public static Object read(String path) {
        // The slot stays null for a missing node and also when the read is cancelled.
        AtomicReference<Object> value = new AtomicReference<>();
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // The result is only set if the listener fired during idle(); otherwise this returns null,
        // like a missing node.
        return value.get();
    }

    public static void idle() {
        // This runs everything already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on, running what falls due, as time passing on a device would. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work done on a background thread (such as a failed network fetch) to come back. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 checks 50 ms apart, about 20 s, then it returns whatever the state; callers
        // assert the outcome themselves.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
