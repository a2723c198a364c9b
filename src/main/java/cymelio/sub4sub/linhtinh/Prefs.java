/*
 * Static wrapper over the private SharedPreferences file named sub4sub. init must run with a
 * Context before any getter or putter, since prefs stays null until then. Each put opens its own
 * editor and commits with apply, which updates memory at once and writes to disk in the
 * background.
 */
package cymelio.sub4sub.linhtinh;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, in one SharedPreferences file. */
public class Prefs {
    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_RATED = "rated";
    public static final String channelIdsKey = "channel_ids_";
    public static final String channelIdsBackupKey = "channel_ids_backup_";
    public static final String pendingAdKey = "pending_ad";
    public static final String savedRewardKey = "saved_reward";
    public static final String savedUserIdKey = "saved_user_id";
    public static final String videoIdsKey = "video_ids";
    public static final String viewedDayKey = "viewed_day";
    public static final String viewedVideosKey = "viewed_videos";
    public static final String likedDayKey = "liked_day";
    public static final String likedVideosKey = "liked_videos";
    /**
     * Shared by every static method and replaced on each init call.
     */
    private static SharedPreferences prefs;

    /**
     * The Context serves only to open the file; calling init again fetches the same file.
     */
    public static void init(Context context) {
        prefs = context.getSharedPreferences("sub4sub", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply reports no failure, and a getString right after it already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
