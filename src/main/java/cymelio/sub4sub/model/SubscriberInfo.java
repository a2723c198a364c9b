/*
 * Plain record of one subscription entry: an id, a coin amount and a time typed as Object, plus a
 * name and photo. Its constructor mirrors LikerInfo, filling id, coin and time only.
 */
package cymelio.sub4sub.model;

public class SubscriberInfo {
    public String subId;
    public Object time;
    public long coin;

    /**
     * Not set by any constructor, so these stay null until the setters run.
     */
    private String name, photo;

    public long getCoin() {
        return coin;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getSubId() {
        return subId;
    }

    public Object getTime() {
        return time;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public void setTime(Object time) {
        this.time = time;
    }

    public SubscriberInfo(String subId, long coin, Object time) {
        this.subId = subId;
        this.time = time;
        this.coin = coin;
    }

    public SubscriberInfo() {
    }
}
