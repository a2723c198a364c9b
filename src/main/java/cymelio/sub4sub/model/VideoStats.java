/*
 * Holds three running counts for subscriptions, views and likes, along with two time values typed
 * as Object. The empty constructor gives a zeroed starting state, unlike the other model classes,
 * whose times default to null.
 */
package cymelio.sub4sub.model;

public class VideoStats {
    public long sub, view, like;
    public Object time, lastTime;

    public VideoStats(long sub, long view, long like, Object time, Object lastTime) {
        this.sub = sub;
        this.view = view;
        this.like = like;
        this.time = time;
        this.lastTime = lastTime;
    }

    public Object getLastTime() {
        return lastTime;
    }

    public long getLike() {
        return like;
    }

    public long getSub() {
        return sub;
    }

    public Object getTime() {
        return time;
    }

    public long getView() {
        return view;
    }

    public void setLastTime(Object lastTime) {
        this.lastTime = lastTime;
    }

    public void setLike(long like) {
        this.like = like;
    }

    public void setSub(long sub) {
        this.sub = sub;
    }

    public void setTime(Object time) {
        this.time = time;
    }

    public void setView(long view) {
        this.view = view;
    }

    @Override
    public String toString() {
        // Lists the three counts only, e.g. sub 2, view 5, like 1 gives "Sub: 2 : view: 5 like:
        // 1".
        return "Sub: " + sub + " : view: " + view + " like: " + like;
    }

    public VideoStats() {
        this.sub = 0;
        this.view = 0;
        this.like = 0;
        // Stored as a boxed Long zero, so code casting time or lastTime to Long works on a fresh
        // instance.
        this.time = 0L;
        this.lastTime = 0L;
    }
}
