/*
 * Abstract countdown base that holds a duration which can change and a fixed tick interval;
 * subclasses supply onTick and onFinish, and cancel clears every callback and message on a handler
 * bound to the main looper.
 */
package cymelio.sub4sub.linhtinh;

import android.os.Handler;
import android.os.Looper;

/** A countdown whose length can be set again before each run. */
public abstract class CountdownTimer {
    /**
     * Not final, so setMillisInFuture can change the length between runs.
     */
    private long millisInFuture;
    private final long countDownInterval;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CountdownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public long getMillisInFuture() {
        return millisInFuture;
    }

    public void setMillisInFuture(long millisInFuture) {
        this.millisInFuture = millisInFuture;
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
