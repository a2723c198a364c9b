package cymelio.sub4sub.linhtinh;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {
    public static final String vipAccountExtra = "vip_account";
    public static final String campaignTimeExtra = "campaign_time";
    public static final String campaignCoinExtra = "campaign_coin";
    public static final String campaignTypeExtra = "campaign_type";
    public static final String campaignPathExtra = "campaign_path";
    public static final String createCampaignType = "create_campaign_type";
    public static final String runningCampaignPathExtra = "running_campaign_path";
    public static final String videoIdExtra = "video_id";
    /** Campaign types: sub, view, like. */
    public static final int typeSub = 1, typeView = 2, typeLike = 3;
    /** Unity Ads game id, test mode and placements. */
    public static final String UNITY_GAME_ID = "sub4sub";
    public static final boolean UNITY_TEST_MODE = false;
    public static final String UNITY_REWARDED_PLACEMENT_ID = "Rewarded_Android";
    public static final String UNITY_BANNER_PLACEMENT_ID = "Banner_Android";
    /** The pattern of a day, as the daily view list stores it. */
    public static final String dateFormat = "yyyyMMdd";
    /** When true, the Sub tab shows the campaign's fields instead of the instructions. */
    public static final boolean debugCampaignInfo = false;

    /**
     * First run of digits, which may hold commas and one decimal part, then an optional unit word.
     * Matching ignores case, so "K" and "Million" both count.
     */
    private static final Pattern COUNT = Pattern.compile("(\\d[\\d,]*(?:\\.\\d+)?)\\s*(k|m|b|thousand|million|billion)?",
            Pattern.CASE_INSENSITIVE);

    /** The count in a label such as "1,234 subscribers", "1.2K subscribers" or "3.4 million subscribers"; -1 without one. */
    public static int parseNumberFromText(String text) {
        // Null text is read as empty, so it gives -1.
        Matcher m = COUNT.matcher(text == null ? "" : text);
        if (!m.find()) return -1;
        // Commas are dropped as thousands separators: "1,234" gives 1234.
        double number = Double.parseDouble(m.group(1).replace(",", ""));
        String unit = m.group(2) == null ? "" : m.group(2).toLowerCase(Locale.ROOT);
        // Only the unit's first letter counts, so "k" and "thousand" both scale: "1.2K" gives
        // 1200, "3.4 million" gives 3400000.
        if (unit.startsWith("k") || unit.startsWith("t")) number *= 1e3;
        else if (unit.startsWith("m")) number *= 1e6;
        else if (unit.startsWith("b")) number *= 1e9;
        // Rounds to the nearest whole number: "1.25K" gives 1250.
        return (int) Math.round(number);
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
