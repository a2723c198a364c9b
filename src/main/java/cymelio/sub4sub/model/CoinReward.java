/*
 * Plain holder pairing a coin amount with a time value typed as Object, so any timestamp form
 * fits; the no-argument constructor leaves coin at 0 and time null.
 */
package cymelio.sub4sub.model;

public class CoinReward {
    public Object time;
    public long coin;

    public long getCoin() {
        return coin;
    }

    public Object getTime() {
        return time;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public void setTime(Object time) {
        this.time = time;
    }

    public CoinReward(long coin, Object time) {
        this.time = time;
        this.coin = coin;
    }

    public CoinReward() {
    }
}
