/*
 * Shows one view campaign's details: the campaign path comes from the launching intent and keys
 * two one-shot Firebase reads, one for the campaign record and one for the latest 30 entries of
 * its view log. Both callbacks feed the same CampaignDetailAdapter and then ask it to redraw, so
 * the campaign and the viewers arrive separately and in either order. A failed read changes
 * nothing on screen.
 */
package cymelio.sub4sub.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import cymelio.sub4sub.R;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.model.VideoTask;
import cymelio.sub4sub.model.ViewerInfo;

import java.util.ArrayList;

/** Shows one view campaign and its latest viewers. */
public class ViewChiTietChienDichActivity extends AppCompatActivity {
    /**
     * Shared by both database callbacks; it is assigned before either listener is added, so
     * neither callback sees it null.
     */
    CampaignDetailAdapter adapter;

    /**
     * Makes the toolbar's up arrow act like the back key; returning true tells the framework the
     * navigation was handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This one path keys both the campaign node and the campaign's view log below.
        String campaignPath = getIntent().getStringExtra(AppUtils.campaignPathExtra);
        setContentView(R.layout.activity_view_chi_tiet_chien_dich);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.toolbar_back).setOnClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.campaign_detail_recycler_view);
        adapter = new CampaignDetailAdapter(getApplicationContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A single-value listener reads the campaign once, so later changes to the node do not
        // refresh the screen.
        FirebaseRefs.viewCampaignsRef().child(campaignPath).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                VideoTask campaign = dataSnapshot.getValue(VideoTask.class);
                // A missing node yields null, so the adapter is left without a campaign instead of
                // receiving an empty one.
                if (campaign == null) return;
                adapter.setCampaign(campaign);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Newest entries first
        FirebaseRefs.logViewRef().child(campaignPath).limitToLast(30).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With no view log yet, the method returns without touching the adapter.
                if (!dataSnapshot.exists()) return;
                ArrayList<ViewerInfo> viewers = new ArrayList<>();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // limitToLast returns children in ascending key order, and inserting each at
                    // index 0 reverses them: children a, b, c become the list c, b, a.
                    viewers.add(0, data.getValue(ViewerInfo.class));
                }
                adapter.setViewers(viewers);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}
