/*
 * Sub campaign record mapped to the database by its public field names: channel and video ids, the
 * ordered count, the current sub count, timeR and three time fields. The time fields are Object,
 * so createCampaign can pass ServerValue.TIMESTAMP and a reader gets back the stored Long. The
 * full constructor is used when creating a campaign; the empty one lets the database rebuild
 * instances from snapshots.
 */
package cymelio.sub4sub.model;

/** A sub campaign: subscribers for a channel, found through one of its videos. */
public class Campaign2 {
    public String key, ownId, channelId, videoId;
    /**
     * createCampaign writes finTime as -1 for a running campaign, and the detail adapter casts
     * both creTime and finTime to Long.
     */
    public Object creTime, lasTime, finTime;
    public int order, curSub, timeR;
    public boolean ip;

    /**
     * curSub always starts at 0 and ip at true.
     */
    public Campaign2(String key, String ownId, String channelId, String videoId, int order, int timeR, Object creTime, Object lasTime, Object finTime) {
        this.key = key;
        this.ownId = ownId;
        this.channelId = channelId;
        this.videoId = videoId;
        this.order = order;
        this.timeR = timeR;
        this.creTime = creTime;
        this.lasTime = lasTime;
        this.finTime = finTime;
        this.curSub = 0;
        this.ip = true;
    }

    public String getChannelId() {
        return channelId;
    }

    public Object getCreTime() {
        return creTime;
    }

    public int getCurSub() {
        return curSub;
    }

    public Object getFinTime() {
        return finTime;
    }

    public String getKey() {
        return key;
    }

    public Object getLasTime() {
        return lasTime;
    }

    public int getOrder() {
        return order;
    }

    public String getOwnId() {
        return ownId;
    }

    public int getTimeR() {
        return timeR;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isIp() {
        return ip;
    }

    public Campaign2() {
    }
}
