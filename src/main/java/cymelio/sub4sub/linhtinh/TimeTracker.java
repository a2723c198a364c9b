/*
 * Keeps one shared Date that callers set once and that then moves forward with the monotonic
 * SystemClock.elapsedRealtime clock, so later reads advance from the given moment and ignore
 * changes to the device wall clock.
 */
package cymelio.sub4sub.linhtinh;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeTracker {
    private static final TimeTracker instance = new TimeTracker();
    private long elapsedBase;
    private Date date;

    public static TimeTracker getInstance() {
        return instance;
    }

    public Date getDate() {
        // Before any setDate call this returns the device's current time.
        if (date == null) {
            return Calendar.getInstance(Locale.ENGLISH).getTime();
        }

        // Adds the time elapsed since the last set or read: set at 1000 ms, read at 4000 ms moves
        // the stored Date 3000 ms ahead, then returns that same mutated object.
        date.setTime(date.getTime() + (SystemClock.elapsedRealtime() - elapsedBase));
        elapsedBase = SystemClock.elapsedRealtime();
        return date;
    }

    public void setDate(Date date) {
        this.elapsedBase = SystemClock.elapsedRealtime();

        this.date = date;
    }
}
