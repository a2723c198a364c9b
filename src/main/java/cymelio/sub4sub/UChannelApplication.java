package cymelio.sub4sub;

import android.app.Application;
import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import cymelio.sub4sub.linhtinh.Prefs;
import cymelio.sub4sub.model.VideoStats;

import java.util.Collections;

/**
 * Holds the state the screens share: VIP status, today's counts (per user and per IP), the
 * signed-in user and the YouTube credential.
 */
public class UChannelApplication extends Application {
    /**
     * Read and written by screens across the app; onCreate resets all of them to false and null
     * when the process starts.
     */
    public static boolean isVip;
    public static GoogleAccountCredential credential;
    public static VideoStats countTodayIp, todayStats, pendingStats, countToday, savedCountToday;
    public static String previousUser, currentUser;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so it can be held in a static
        // without tying it to any one screen.
        appContext = getApplicationContext();
        // A new process starts with nothing counted yet.
        isVip = false;
        countTodayIp = todayStats = pendingStats = countToday = savedCountToday = null;
        // Prefs must be ready before any screen reads or writes it.
        Prefs.init(this);
        // Sets the defaults before any screen reads a remote key, so reads have a value before the
        // first fetch.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // Asks only for read-only YouTube access. Failed requests are retried with growing delays.
        credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(YouTubeScopes.YOUTUBE_READONLY))
                .setBackOff(new ExponentialBackOff());
    }
}
