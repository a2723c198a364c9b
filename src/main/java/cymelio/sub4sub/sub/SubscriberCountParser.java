/*
 * Runs on the main thread with the page downloaded by ChannelPageFetcher and extracts a subscriber
 * number from its inline scripts; any failure, including a null document, yields -1. Depending on
 * the fetcher's showDialog flag, the value either becomes the fragment's baseline in
 * lastSubscriberCount or goes to showUnsubscribedDialog for the after-visit check. The loading
 * dialog is closed either way.
 */
package cymelio.sub4sub.sub;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cymelio.sub4sub.linhtinh.AppUtils;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

class SubscriberCountParser implements Runnable {

    final ChannelPageFetcher fetcher;
    final Document doc;

    SubscriberCountParser(ChannelPageFetcher channelPageFetcher, Document doc) {
        fetcher=channelPageFetcher;
        this.doc=doc;
    }

    @Override
    public void run() {
        int subscribers;
        try {
            Elements scripts = doc.select("script");
            // result starts as "-1", so a page without the marker is parsed from that text.
            String result = "-1", find = "subscriberCountText";
            for (int i = 0; i < scripts.size(); i++) {
                String script = scripts.get(i).data();
                // Only the first script containing the marker is used, and within it the last
                // occurrence. The text from eight characters past "label" up to the next double
                // quote goes to AppUtils.parseNumberFromText.
                if (script.contains(find)) {
                    int start = script.lastIndexOf(find);
                    result = script.substring(start);
                    start = result.indexOf("label") + 8;
                    result = result.substring(start);
                    start = result.indexOf("\"");
                    result = result.substring(0, start);
                    break;
                }
            }
            subscribers = AppUtils.parseNumberFromText(result);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // A missing index makes substring throw, so a malformed page ends here as -1 and is
            // also recorded in Crashlytics.
            subscribers = -1;
        }

        // showDialog true comes from the after-visit fetch in onResume; false comes from the
        // silent baseline fetch in showNoCampaignState.
        if (fetcher.showDialog) {
            fetcher.fragment.showUnsubscribedDialog(subscribers);
        } else {
            fetcher.fragment.lastSubscriberCount = subscribers;
        }

        try {
            fetcher.fragment.dismissLoadingDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
