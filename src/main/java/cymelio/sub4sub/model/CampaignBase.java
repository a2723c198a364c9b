package cymelio.sub4sub.model;

/** An entry of the user's campaign list: the campaign's key and the collection it is in. */
public class CampaignBase {
    /**
     * type is one of the FirebaseRefs collection keys, such as "campaigns_sub".
     */
    public String key, type;

    public CampaignBase(String key, String type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public CampaignBase() {
    }
}
