/*
 * Compares the remote count of subscribed channels with the size of the locally cached list. If
 * the remote side has more, it starts ChannelIdsLoadListener to download the full list; otherwise
 * it accepts the local list and continues to checkSubscribeLimit. The count reference is kept so
 * the list loader can rewrite it after trimming.
 */
package cymelio.sub4sub.sub;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import cymelio.sub4sub.linhtinh.FirebaseRefs;

class RemoteSizeListener implements ValueEventListener {

    final SubscribeFragment fragment;
    final DatabaseReference ref;

    RemoteSizeListener(SubscribeFragment fragment, DatabaseReference subscribedCountRef) {
        this.fragment = fragment;
        ref = subscribedCountRef;
    }

    /**
     * A cancelled read does nothing, which leaves channelListLoaded false.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    @Override
    public void onDataChange(final DataSnapshot dataSnapshot) {
        // A missing count is treated as 0, so any cached list is accepted. Example: 12 cached ids
        // and a remote count of 15 start the full download; 15 and 15 do not.
        int remoteSize = 0;
        if (dataSnapshot.exists()) {
            remoteSize = dataSnapshot.getValue(Integer.class);
        }
        if (fragment.channelIds.size() < remoteSize) {
            DatabaseReference subscribedListRef = FirebaseRefs.subscribedListRef();
            subscribedListRef.addListenerForSingleValueEvent(new ChannelIdsLoadListener(this, subscribedListRef));
        } else {
            fragment.channelListLoaded = true;
            fragment.checkSubscribeLimit();
        }

    }
}
