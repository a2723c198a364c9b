package cymelio.sub4sub.sub;

import com.google.firebase.crashlytics.g;

import cymelio.sub4sub.linhtinh.AppUtils;

import org.jsoup.nodes.f;
import org.jsoup.select.c;

class SubscriberCountParser implements Runnable {

    final ChannelPageFetcher fetcher;
    final f doc;

    SubscriberCountParser(ChannelPageFetcher channelPageFetcher, f finalDoc) {
        fetcher=channelPageFetcher;
        doc=finalDoc;
    }

    @Override
    public void run() {
        int subscribers;
        try {
            c scripts = doc.r0("script");
            String result = "-1", find = "subscriberCountText";
            for (int i = 0; i < scripts.size(); i++) {
                String script = scripts.get(i).m0();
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
            g.a().c(e);
            subscribers = -1;
        }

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
