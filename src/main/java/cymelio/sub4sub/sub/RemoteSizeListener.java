package cymelio.sub4sub.sub;

import com.google.firebase.database.a;
import com.google.firebase.database.b;
import com.google.firebase.database.d;
import com.google.firebase.database.q;

import cymelio.sub4sub.linhtinh.FirebaseRefs;

class RemoteSizeListener implements q {

    final SubscribeFragment fragment;
    final d ref;

    RemoteSizeListener(SubscribeFragment fragment, d subscribedCountRef) {
        this.fragment = fragment;
        ref = subscribedCountRef;
    }

    @Override
    public void a(b databaseError) {

    }

    @Override
    public void b(final a dataSnapshot) {
        int remoteSize = 0;
        if (dataSnapshot.b()) {
            remoteSize = dataSnapshot.g(Integer.class);
        }
        if (fragment.channelIds.size() < remoteSize) {
            d subscribedListRef = FirebaseRefs.subscribedListRef();
            subscribedListRef.b(new ChannelIdsLoadListener(this, subscribedListRef));
        } else {
            fragment.channelListLoaded = true;
            fragment.checkSubscribeLimit();
        }

    }
}
