/*
 * Handles the one-time read of the user's full subscribed-channel list, which RemoteSizeListener
 * requests when the local copy is shorter than the remote count. It replaces the fragment's
 * channelIds with the remote values and trims the list both locally and remotely once it passes
 * 1,000 entries. It then rebuilds the "~"-joined string, saves it to Prefs under the user's key,
 * and hands control back to checkSubscribeLimit.
 */
package cymelio.sub4sub.sub;

import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.linhtinh.Prefs;

import java.util.ArrayList;

class ChannelIdsLoadListener implements ValueEventListener {

    /**
     * Gives access to the fragment being filled and, through parent.ref, to the remote count node
     * that is rewritten after a trim.
     */
    final RemoteSizeListener parent;
    final DatabaseReference ref;

    ChannelIdsLoadListener(RemoteSizeListener remoteSizeListener, DatabaseReference subscribedListRef) {
        parent = remoteSizeListener;
        ref=subscribedListRef;
    }

    /**
     * A cancelled read only shows the error message; channelListLoaded stays false, so the next
     * checkSubscribeLimit call tries loading again.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
        try {
            Toast.makeText(parent.fragment.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Set before parsing so that the checkSubscribeLimit call at the end goes on to choose a
        // campaign instead of starting another load.
        parent.fragment.channelListLoaded = true;
        parent.fragment.channelIds.clear();
        for (DataSnapshot chanSnap : dataSnapshot.getChildren()) {
            parent.fragment.channelIds.add(chanSnap.getValue().toString());
        }

        // Above 1,000 ids only the last third is kept: for example, 1,500 entries keep indices
        // 1,000–1,499 (500 ids). The trimmed list replaces the remote list and the remote count is
        // set to its size, so the two stay equal.
        if (parent.fragment.channelIds.size() > 1000) {
            try {
                // keep only the last third of the list
                parent.fragment.channelIds = new ArrayList<String>(parent.fragment.channelIds.subList(2*parent.fragment.channelIds.size()/3,parent.fragment.channelIds.size()));
                ref.setValue(parent.fragment.channelIds);
                parent.ref.setValue(parent.fragment.channelIds.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The rebuild prepends each id, so the string holds the ids in reverse order of
        // channelIds. The first id fills the empty string without a separator.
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
