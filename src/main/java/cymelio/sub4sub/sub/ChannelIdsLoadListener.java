package cymelio.sub4sub.sub;

import android.widget.Toast;

import com.google.firebase.database.a;
import com.google.firebase.database.b;
import com.google.firebase.database.d;
import com.google.firebase.database.q;

import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.linhtinh.Prefs;

import java.util.ArrayList;

class ChannelIdsLoadListener implements q {

    final RemoteSizeListener parent;
    final d ref;

    ChannelIdsLoadListener(RemoteSizeListener remoteSizeListener, d subscribedListRef) {
        parent = remoteSizeListener;
        ref=subscribedListRef;
    }

    @Override
    public void a(b databaseError) {
        try {
            Toast.makeText(parent.fragment.C(), databaseError.h(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void b(a dataSnapshot) {
        parent.fragment.channelListLoaded = true;
        parent.fragment.channelIds.clear();
        for (a chanSnap : dataSnapshot.c()) {
            parent.fragment.channelIds.add(chanSnap.f().toString());
        }

        if (parent.fragment.channelIds.size() > 1000) {
            try {
                // keep only the last third of the list
                parent.fragment.channelIds = new ArrayList<String>(parent.fragment.channelIds.subList(2*parent.fragment.channelIds.size()/3,parent.fragment.channelIds.size()));
                ref.s(parent.fragment.channelIds);
                parent.ref.s(parent.fragment.channelIds.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        parent.fragment.channelIdsString = "";
        for (String i : parent.fragment.channelIds) {
            if (parent.fragment.channelIdsString.equals("")) {
                parent.fragment.channelIdsString = i;
            } else {
                parent.fragment.channelIdsString = i + "~" + parent.fragment.channelIdsString;
            }
        }
        Prefs.putString(Prefs.channelIdsKey + FirebaseRefs.currentUserId(), parent.fragment.channelIdsString);
        parent.fragment.checkSubscribeLimit();


    }
}
