/*
 * Downloads one YouTube page with Jsoup off the main thread and posts a SubscriberCountParser for
 * the result to the given main-thread Handler. A failed download passes a null document, which the
 * parser turns into a count of -1. It also carries the fragment and the showDialog flag that the
 * parser reads; startTime and executeTime are only stored.
 */
package cymelio.sub4sub.sub;

import android.os.Handler;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

class ChannelPageFetcher implements Runnable {

    final SubscribeFragment fragment;
    private final String url;
    private final Handler handler;
    private final long startTime;
    private final long executeTime;
    final boolean showDialog;

    ChannelPageFetcher(SubscribeFragment fragment, String link, Handler handler,
                       boolean showDialog, long currentTimeMillis,
                       long executeTime) {
        this.fragment = fragment;
        this.url = link;
        this.handler = handler;
        this.showDialog = showDialog;
        this.startTime = currentTimeMillis;
        this.executeTime = executeTime;
    }

    @Override
    public void run() {
        Document doc = null;
        try {
            doc = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The parser is posted even when the download failed, so the fragment always receives a
        // count and its loading dialog is always dismissed.
        handler.post(new SubscriberCountParser(this, doc));
    }
}
