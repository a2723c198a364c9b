/*
 * Shows the detail of one like campaign, located by a campaign path passed in the launching
 * intent. Two independent one-shot reads from the realtime database run in parallel. One fetches
 * the campaign record and the other fetches its latest like log entries, and each result is handed
 * to the same adapter. Because the two reads can finish in either order, each callback updates
 * only its own part of the adapter and then refreshes the whole list.
 */
package cymelio.sub4sub.like;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import cymelio.sub4sub.R;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.model.Campaign;
import cymelio.sub4sub.model.LikerInfo;

public class LikeChiTietChienDichActivity extends AppCompatActivity {
    LikeAdapter adapter;
    RecyclerView recyclerView;

    String campaignPath;
    private ImageView btnBack;
    
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The path is used unchanged as the child key under both the like-campaign reference and
        // the like-log reference below.
        campaignPath = intent.getStringExtra(AppUtils.campaignPathExtra);

        setContentView(R.layout.activity_view_chi_tiet_chien_dich);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.toolbar_back);
        setSupportActionBar(toolbar);
                btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.campaign_detail_recycler_view);
        // A single adapter receives both the campaign and the liker list, and it draws them
        // together in one RecyclerView.
        adapter = new LikeAdapter(getApplicationContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        FirebaseRefs.likeCampaignsRef().child(campaignPath).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Campaign thisCampaign = dataSnapshot.getValue(Campaign.class);
                // A missing node, or one that does not map to Campaign, leaves the adapter without
                // a campaign and skips the refresh.
                if(thisCampaign == null) return;
                adapter.setCampaign(thisCampaign);
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Newest entries first
        FirebaseRefs.logLikeRef().child(campaignPath).limitToLast(30).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With no log entries the adapter is left untouched, so no liker rows appear.
                if(dataSnapshot.exists()){
                    ArrayList<LikerInfo> likerInfos = new ArrayList<>();
                    for(DataSnapshot data: dataSnapshot.getChildren()){
                        // limitToLast(30) yields the newest 30 children in ascending key order,
                        // and inserting each at index 0 reverses them. For example, keys a, b, c
                        // become the list c, b, a.
                        likerInfos.add(0,data.getValue(LikerInfo.class));
                    }
                    adapter.setLikes(likerInfos);
                    adapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }
}
