/*
 * Plain record of one purchase: who bought it, the order and package identifiers, the product sku,
 * the purchase token, the purchase time and the coin amount. Every field is public and also has a
 * getter and setter. The seven-argument constructor fills all of them; the empty one leaves the
 * strings and purchaseTime null and coin 0.
 */
package cymelio.sub4sub.model;

public class PurchaseRecord {
    public String ownID, orderID, packageName, sku, token;
    /**
     * Boxed Long, unlike coin, so it can be null; unboxing it into a long while null throws
     * NullPointerException.
     */
    public Long purchaseTime;
    public long coin;

    public PurchaseRecord(String ownID, String orderID, String packageName, String sku, Long purchaseTime, String token, long coin) {
        this.ownID = ownID;
        this.orderID = orderID;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.token = token;
        this.coin = coin;
    }

    public long getCoin() {
        return coin;
    }

    public String getOrderID() {
        return orderID;
    }

    public String getOwnID() {
        return ownID;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getPurchaseTime() {
        return purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public void setOwnID(String ownID) {
        this.ownID = ownID;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPurchaseTime(Long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public PurchaseRecord() {

    }
}
