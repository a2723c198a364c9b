/*
 * Plain record of one view entry: an id, a coin amount, a time typed as Object, a name and a
 * photo. Unlike LikerInfo and SubscriberInfo, time and coin are private, so code outside this
 * class must use the getters and setters.
 */
package cymelio.sub4sub.model;

public class ViewerInfo {
    public String viewerId;
    private Object time;
    private long coin;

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

    public Object getTime() {
        return time;
    }

    public String getViewerId() {
        return viewerId;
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

    public void setTime(Object time) {
        this.time = time;
    }

    public void setViewerId(String viewerId) {
        this.viewerId = viewerId;
    }

    public ViewerInfo(String viewerId, long coin, Object time) {
        this.viewerId = viewerId;
        this.time = time;
        this.coin = coin;
    }

    public ViewerInfo() {
    }
}
