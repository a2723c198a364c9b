/*
 * Plain record of one like entry: an id, a coin amount and a time typed as Object, plus a name and
 * photo. The two-argument-plus-time constructor fills only id, coin and time.
 */
package cymelio.sub4sub.model;

public class LikerInfo {
    public String likeId;
    public Object time;
    public long coin;

    /**
     * Reached only through the setters, since no constructor assigns them; they stay null until
     * set.
     */
    private String name, photo;

    public long getCoin() {
        return coin;
    }

    public String getLikeId() {
        return likeId;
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

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public void setLikeId(String likeId) {
        this.likeId = likeId;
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

    public LikerInfo(String likeId, long coin, Object time) {
        this.likeId = likeId;
        this.time = time;
        this.coin = coin;
    }

    public LikerInfo() {
    }
}
