/*
 * Like campaign record mapped to the database by its public field names. The time fields are
 * Object so a writer can pass a server timestamp placeholder and a reader gets back the stored
 * number. The full constructor builds a new campaign; the empty one lets the database rebuild
 * instances from snapshots.
 */
package cymelio.sub4sub.model;

/** A like campaign. */
public class Campaign {
    public String key, ownId, videoId;
    public long coin;
    public Object creTime, lasTime, finTime;
    public int order, curLike, timeR;
    public boolean ip;

    /**
     * curLike always starts at 0 and ip at true.
     */
    public Campaign(String key, String ownId, String videoId, int order, long coin, int timeR, Object creTime, Object lasTime, Object finTime) {
        this.key = key;
        this.ownId = ownId;
        this.videoId = videoId;
        this.order = order;
        this.coin = coin;
        this.timeR = timeR;
        this.creTime = creTime;
        this.lasTime = lasTime;
        this.finTime = finTime;
        this.curLike = 0;
        this.ip = true;
    }

    public Object getCreTime() {
        return creTime;
    }

    public int getCurLike() {
        return curLike;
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

    public int getTimeR() {
        return timeR;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isIp() {
        return ip;
    }

    /**
     * Needed by the database's deserializer, which fills the public fields after construction.
     */
    public Campaign() {
    }
}
