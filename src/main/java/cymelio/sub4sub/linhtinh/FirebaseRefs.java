/*
 * Builds Realtime Database references from the default instance's root in three groups: nodes
 * under users/<uid> for the signed-in account, name and photo nodes for any given uid, and global
 * campaign, log, IP-count and purchase collections. Every signed-in accessor goes through
 * getCurrentUserRef, so each returns null when FirebaseAuth has no current user, and callers must
 * check before using the result. References are built fresh on each call; none are cached.
 */
package cymelio.sub4sub.linhtinh;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Every database node the app uses. The signed-in user's nodes are null when nobody is signed in.
 */
public class FirebaseRefs {
    /**
     * Matches the public lasTime field of Campaign and Campaign2, which the database maps to a
     * child of the same name.
     */
    public static final String lastTimeKey = "lasTime";
    public static final String INFO_NODE = "info", IP_NODE = "ip", VERSION_NODE = "version", LAST_ACTIVE_NODE = "lastActive";
    /** The campaign collections, also the type a CampaignBase names. */
    public static final String viewCampaignsKey = "campaigns_view", subCampaignsKey = "campaigns_sub", likeCampaignsKey = "campaigns_like";

    private static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    public static String currentUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : user.getUid();
    }

    public static DatabaseReference getCurrentUserRef() {
        String uid = currentUserId();
        // Both user-scoped chains start here; with no uid this null passes unchanged through
        // userNode and subscribedCountTodayRef.
        return uid == null ? null : root().child("users").child(uid);
    }

    private static DatabaseReference userNode(String name) {
        DatabaseReference user = getCurrentUserRef();
        return user == null ? null : user.child(name);
    }

    /**
     * The coin balance that the create-campaign screen reads once and also listens to lives at
     * users/<uid>/coin.
     */
    public static DatabaseReference userSubCoinRef() {
        return userNode("coin");
    }

    /** Today's counts, a VideoStats. */
    public static DatabaseReference todayCountRef() {
        return userNode("today");
    }

    public static DatabaseReference subscribedCountTodayRef() {
        // Resolves to users/<uid>/today/sub, the sub count inside today's stats.
        DatabaseReference today = todayCountRef();
        return today == null ? null : today.child("sub");
    }

    public static DatabaseReference subscribedListRef() {
        return userNode("subscribed");
    }

    public static DatabaseReference subscribedCountRef() {
        return userNode("subscribedCount");
    }

    public static DatabaseReference getChannelIdRef() {
        return userNode("channelId");
    }

    public static DatabaseReference logAdsRewardRef() {
        return userNode("adReward");
    }

    public static DatabaseReference getVipStatusRef() {
        return userNode("vip");
    }

    public static DatabaseReference getVipPurchaseRef() {
        return userNode("vipPurchase");
    }

    /** The user's campaign list, CampaignBase entries. */
    public static DatabaseReference campaignsRef() {
        return userNode("campaigns");
    }

    /**
     * Takes any uid, not only the signed-in one, so it does not depend on the auth state.
     */
    public static DatabaseReference getUserNameRef(String uid) {
        return root().child("users").child(uid).child("name");
    }

    public static DatabaseReference getUserPhotoRef(String uid) {
        return root().child("users").child(uid).child("photo");
    }

    public static DatabaseReference getIpCountRef(String ip) {
        return root().child("ipCount").child(ip);
    }

    public static DatabaseReference getPurchaseHistoryRef() {
        return root().child("purchases");
    }

    /**
     * Campaign collections sit at the root, so every user's campaigns of one type share one list
     * keyed by push ids.
     */
    public static DatabaseReference viewCampaignsRef() {
        return root().child(viewCampaignsKey);
    }

    public static DatabaseReference subCampaignsRef() {
        return root().child(subCampaignsKey);
    }

    public static DatabaseReference likeCampaignsRef() {
        return root().child(likeCampaignsKey);
    }

    public static DatabaseReference logViewRef() {
        return root().child("log_view");
    }

    public static DatabaseReference logSubRef() {
        return root().child("log_sub");
    }

    public static DatabaseReference logLikeRef() {
        return root().child("log_like");
    }

    /** What a feedback mail tells about the sender. */
    public static String getFeedbackInfo() {
        // currentUserId is null when nobody is signed in, which gives the text "user: null".
        return "user: " + currentUserId();
    }
}
