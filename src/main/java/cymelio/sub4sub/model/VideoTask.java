/*
 * Describes one video job: owner, video id and record key, three time values typed as Object, a
 * target count, a current view count, a time length and a flag. The full constructor and the empty
 * one give different starting states, so new code must pick the right one. All fields are public,
 * with getters and setters for each.
 */
package cymelio.sub4sub.model;

public class VideoTask {
    public String ownId, videoId, key;
    public Object creTime, lasTime, finTime;
    /**
     * The constructor starts curView at 0; timeR is filled from the constructor parameter named
     * time.
     */
    public int order, curView, timeR;
    public String title;
    public boolean ip;

    /**
     * Stores the time argument in timeR, starts curView at 0 and sets ip to true.
     */
    public VideoTask(String key, String ownId, String videoId, String title, int order, int time, Object creTime, Object lasTime, Object finTime) {
        this.ownId = ownId;
        this.videoId = videoId;
        this.creTime = creTime;
        this.lasTime = lasTime;
        this.finTime = finTime;
        this.order = order;
        this.timeR = time;
        this.title = title;
        this.curView = 0;
        this.key = key;
        this.ip = true;
    }

    public Object getCreTime() {
        return creTime;
    }

    public int getCurView() {
        return curView;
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

    public String getTitle() {
        return title;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isIp() {
        return ip;
    }

    public void setCreTime(Object creTime) {
        this.creTime = creTime;
    }

    public void setCurView(int curView) {
        this.curView = curView;
    }

    public void setFinTime(Object finTime) {
        this.finTime = finTime;
    }

    public void setIp(boolean ip) {
        this.ip = ip;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLasTime(Object lasTime) {
        this.lasTime = lasTime;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setOwnId(String ownId) {
        this.ownId = ownId;
    }

    public void setTimeR(int timeR) {
        this.timeR = timeR;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Leaves ip false, the numbers 0 and the references null, which differs from the full
     * constructor's ip of true.
     */
    public VideoTask() {
    }
}
