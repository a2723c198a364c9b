/*
 * Shows one sub campaign and its recent subscribers. The campaign id comes from the launching
 * intent, the list is backed by an adapter, and two one-time Firebase reads keyed by that id fill
 * it: the campaign record and the last 30 log entries. Each result goes into the adapter, which is
 * then refreshed. The two reads may finish in either order.
 */
package cymelio.sub4sub.sub;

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

import cymelio.sub4sub.R;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.model.Campaign2;
import cymelio.sub4sub.model.SubscriberInfo;

import java.util.ArrayList;

public class SubChiTietChienDichActivity extends AppCompatActivity {

  RecyclerView campaignDetailRecycler;
  SubCampaignDetailAdapter adapter;
  String campaignId;
  private ImageView backButton;

  @Override
  public boolean onSupportNavigateUp() {
    this.onBackPressed();
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both Firebase queries below use this id as the child key.
    campaignId = getIntent().getStringExtra(AppUtils.campaignPathExtra);

    setContentView(R.layout.activity_chi_tiet_chien_dich_sub);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    backButton = (ImageView) findViewById(R.id.toolbar_back);
    setSupportActionBar(toolbar);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    campaignDetailRecycler = (RecyclerView) findViewById(R.id.campaign_detail_recycler_view);

    // The adapter gets both the application context and this activity.
    adapter = new SubCampaignDetailAdapter(getApplicationContext(), this);
    campaignDetailRecycler.setAdapter(adapter);
    campaignDetailRecycler.setLayoutManager(new LinearLayoutManager(this));

    // This is a single read, not a live listener. If no record exists at the id, getValue gives
    // null and the adapter keeps whatever it had.
    FirebaseRefs.subCampaignsRef().child(campaignId).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        Campaign2 ca = dataSnapshot.getValue(Campaign2.class);
        if (ca == null) return;
        adapter.setCampaign(ca);
        adapter.refresh();
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {

      }
    });

    // Up to 30 children, taken from the end of the query's ordering, so the snapshot arrives
    // oldest first. For example, keys k1, k2, k3 become the list k3, k2, k1.
    FirebaseRefs.logSubRef().child(campaignId).limitToLast(30).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        // When the campaign has no log yet, the adapter's subscriber list is never set.
        if(dataSnapshot.exists()){
          ArrayList<SubscriberInfo> list = new ArrayList<>();

          // Insert at the front so the list shows the snapshot's entries in reverse order
          for(DataSnapshot child : dataSnapshot.getChildren()){
            list.add(0, child.getValue(SubscriberInfo.class));
          }
          adapter.setSubscribers(list);
          adapter.refresh();
        }
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {

      }
    });
  }
}
