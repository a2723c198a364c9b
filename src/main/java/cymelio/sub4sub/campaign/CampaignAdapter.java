/*
 * Shows each campaign as a list row and fills it with live data from the Firebase Realtime
 * Database. For each row, onBindViewHolder picks the database node that matches the campaign's
 * type string (view, sub or like). It fetches that node's record once and passes the decoded model
 * to the OnCampaignActionListener, which draws the row. The same bind attaches tap and long-press
 * handlers that open the type's detail screen or, after the user confirms, delete the campaign
 * from three nodes. setActivity must be called before any row is tapped, because the handlers use
 * that activity for intents, popups and string resources.
 */
package cymelio.sub4sub.campaign;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import cymelio.sub4sub.R;
import cymelio.sub4sub.like.LikeChiTietChienDichActivity;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.model.Campaign;
import cymelio.sub4sub.model.Campaign2;
import cymelio.sub4sub.model.CampaignBase;
import cymelio.sub4sub.model.VideoTask;
import cymelio.sub4sub.sub.SubChiTietChienDichActivity;
import cymelio.sub4sub.view.ViewChiTietChienDichActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Each position maps to one Pair from the list. The type string decides which of three detail
 * activities and database node sets the row uses, and a type matching none of them gets no fetch
 * and no click handler.
 */
public class CampaignAdapter extends RecyclerView.Adapter<CampaignViewHolder> {
    /**
     * Tag passed to Log.e when one of the single-value reads is cancelled.
     */
    private final String logTag = "Vinh";
    /**
     * Pair.first is the child key under campaignsRef() and is used only when deleting.
     * Pair.second.getKey() is the key shared by the typed campaign node and its log node, and it
     * is also sent as the detail-screen extra.
     */
    private List<Pair<String, CampaignBase>> campaigns;
    /**
     * Callback that receives the decoded model for a bound row, so the adapter does no view
     * filling of its own.
     */
    private OnCampaignActionListener listener;
    /**
     * Remains null until setActivity is called, and every click, popup and dialog in
     * onBindViewHolder reads it.
     */
    private FragmentActivity activity;

    /**
     * A non-empty list is kept as the same object, so later changes made through the caller's
     * reference show up here. A null or empty list becomes a new ArrayList, so getItemCount
     * returns 0 instead of failing.
     */
    public CampaignAdapter(List<Pair<String, CampaignBase>> list, OnCampaignActionListener actionListener) {
        if (list != null && !list.isEmpty()) {
            this.campaigns = list;
        } else {
            this.campaigns = new ArrayList<>();
        }
        this.listener = actionListener;
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return this.campaigns.size();
    }

    @Override
    public void onBindViewHolder(final CampaignViewHolder holder, int position) {

        // Holders are reused, so the previous row's handler is cleared first, and a row whose type
        // matches no branch does not keep another campaign's click behaviour.
        holder.setItemClickListener(null);
        // The type string is compared with equals against three FirebaseRefs keys in turn, and a
        // null type from the model would throw here.
        if (campaigns.get(position).second.getType().equals(FirebaseRefs.viewCampaignsKey)) {

            // The record lives at viewCampaignsRef()/<key>, where key is the CampaignBase key and
            // not Pair.first.
            DatabaseReference query = FirebaseRefs.viewCampaignsRef().child(campaigns.get(position).second.getKey());
            ValueEventListener listener = new ValueEventListener() {

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(logTag, "Error occurred: " + databaseError.getMessage());
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The snapshot is decoded into VideoTask. A missing node gives null, and the
                    // row is then left without stats because the callback is skipped.
                    VideoTask videoTask = dataSnapshot.getValue(VideoTask.class);
                    if (videoTask == null) {
                        return;
                    }
                    // Only the VideoTask slot is filled, which tells the receiver that this is a
                    // view campaign.
                    CampaignAdapter.this.listener.onItemAction(holder, null, videoTask, null);
                }
            };

            // Kept on the holder so onViewRecycled() can hand this exact query and listener pair to
            // holder.query.removeEventListener.
            query.addListenerForSingleValueEvent(listener);
            holder.query = query;
            holder.listener = listener;

            // The position handed to these callbacks shadows the bind position, so the handlers
            // read the list at the position the holder reports when the click happens.
            holder.setItemClickListener(new CampaignViewHolder.ItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    Intent intent = new Intent(activity, ViewChiTietChienDichActivity.class);
                    // The detail screen gets the campaign key under campaignPathExtra and loads
                    // the record itself.
                    intent.putExtra(AppUtils.campaignPathExtra, campaigns.get(position).second.getKey());
                    activity.startActivity(intent);
                }

                @Override
                public void onItemLongClick(View itemView, int position) {

                    PopupMenu popup = new PopupMenu(activity, itemView);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu, popup.getMenu());
                    // Any item chosen from popup_menu opens the same delete confirmation, because
                    // the MenuItem is never checked.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            AlertDialog.Builder builder
                                    = new AlertDialog.Builder(
                                    new ContextThemeWrapper(activity, R.style.myDialog));
                            // The AlertDialog is themed through a ContextThemeWrapper around the
                            // activity, which gives it the myDialog style.
                            builder
                                    .setTitle(activity.getResources().getString(R.string.xoachiendich))
                                    .setMessage(activity.getResources().getString(R.string.xoa_chien_dich_explain))
                                    .setNegativeButton(activity.getResources().getString(R.string.huy_bo),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            }
                                    )
                                    .setPositiveButton(activity.getResources().getString(R.string.xoa),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {

                                                    // Three independent removeValue calls delete the
                                                    // index entry under campaigns/<Pair.first>, the
                                                    // typed record and its log. None waits for another,
                                                    // so one can succeed while another fails.
                                                    FirebaseRefs.campaignsRef().child(campaigns.get(position).first).removeValue();

                                                    FirebaseRefs.viewCampaignsRef().child(campaigns.get(position).second.getKey()).removeValue();
                                                    FirebaseRefs.logViewRef().child(campaigns.get(position).second.getKey()).removeValue();
                                                }
                                            }
                                    ).show();
                            // Returning true marks the menu click as handled.
                            return true;
                        }
                    });
                    popup.show();

                }

            });


        } else if (campaigns.get(position).second.getType().equals(FirebaseRefs.subCampaignsKey)) {


            // Same flow as the view branch, except the record is read from subCampaignsRef() and
            // decoded as Campaign2.
            DatabaseReference query = FirebaseRefs.subCampaignsRef().child(campaigns.get(position).second.getKey());
            ValueEventListener listener = new ValueEventListener() {

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(logTag, "Error occurred: " + databaseError.getMessage());
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Campaign2 campaign2 = dataSnapshot.getValue(Campaign2.class);
                    if (campaign2 == null) {
                        return;
                    }
                    // Only the Campaign2 slot is non-null, which marks this as a sub campaign for
                    // the receiver.
                    CampaignAdapter.this.listener.onItemAction(holder, campaign2, null, null);
                }
            };

            // Same holder bookkeeping as the view branch, so onViewRecycled() can detach this listener.
            query.addListenerForSingleValueEvent(listener);
            holder.query = query;
            holder.listener = listener;

            // A tap opens SubChiTietChienDichActivity. A long press and confirmation deletes the
            // sub record and its log under logSubRef().
            holder.setItemClickListener(new CampaignViewHolder.ItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    Intent intent = new Intent(activity, SubChiTietChienDichActivity.class);
                    intent.putExtra(AppUtils.campaignPathExtra, campaigns.get(position).second.getKey());
                    activity.startActivity(intent);
                }

                @Override
                public void onItemLongClick(View itemView, int position) {

                    PopupMenu popup = new PopupMenu(activity, itemView);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            AlertDialog.Builder builder
                                    = new AlertDialog.Builder(
                                    new ContextThemeWrapper(activity, R.style.myDialog));
                            builder
                                    .setTitle(activity.getResources().getString(R.string.xoachiendich))
                                    .setMessage(activity.getResources().getString(R.string.xoa_chien_dich_explain))
                                    .setNegativeButton(activity.getResources().getString(R.string.huy_bo),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            }
                                    )
                                    .setPositiveButton(activity.getResources().getString(R.string.xoa),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {

                                                    FirebaseRefs.campaignsRef().child(campaigns.get(position).first).removeValue();

                                                    // Deletion targets the sub node and the sub log,
                                                    // which must match the node this branch read from.
                                                    FirebaseRefs.subCampaignsRef().child(campaigns.get(position).second.getKey()).removeValue();
                                                    FirebaseRefs.logSubRef().child(campaigns.get(position).second.getKey()).removeValue();
                                                }
                                            }
                                    ).show();
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        } else if (campaigns.get(position).second.getType().equals(FirebaseRefs.likeCampaignsKey)) {

            // Like campaigns are read from likeCampaignsRef() and decoded as Campaign.
            DatabaseReference query = FirebaseRefs.likeCampaignsRef().child(campaigns.get(position).second.getKey());
            ValueEventListener listener = new ValueEventListener() {

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(logTag, "Error occurred: " + databaseError.getMessage());
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Campaign campaign = dataSnapshot.getValue(Campaign.class);
                    if (campaign == null) {
                        return;
                    }
                    // Only the last slot, Campaign, is filled for like campaigns.
                    CampaignAdapter.this.listener.onItemAction(holder, null, null, campaign);
                }
            };

            // As in the other branches, the holder records the pair so that onViewRecycled can
            // detach it.
            query.addListenerForSingleValueEvent(listener);
            holder.query = query;
            holder.listener = listener;

            // A tap opens LikeChiTietChienDichActivity. A confirmed delete removes the like record
            // and its log under logLikeRef().
            holder.setItemClickListener(new CampaignViewHolder.ItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    Intent intent = new Intent(activity, LikeChiTietChienDichActivity.class);
                    intent.putExtra(AppUtils.campaignPathExtra, campaigns.get(position).second.getKey());
                    activity.startActivity(intent);
                }

                @Override
                public void onItemLongClick(View itemView, int position) {

                    PopupMenu popup = new PopupMenu(activity, itemView);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            AlertDialog.Builder builder
                                    = new AlertDialog.Builder(
                                    new ContextThemeWrapper(activity, R.style.myDialog));
                            builder
                                    .setTitle(activity.getResources().getString(R.string.xoachiendich))
                                    .setMessage(activity.getResources().getString(R.string.xoa_chien_dich_explain))
                                    .setNegativeButton(activity.getResources().getString(R.string.huy_bo),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            }
                                    )
                                    .setPositiveButton(activity.getResources().getString(R.string.xoa),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {

                                                    FirebaseRefs.campaignsRef().child(campaigns.get(position).first).removeValue();

                                                    // Deletes the like record and its log entry, keyed
                                                    // by the same CampaignBase key that the fetch used.
                                                    FirebaseRefs.likeCampaignsRef().child(campaigns.get(position).second.getKey()).removeValue();
                                                    FirebaseRefs.logLikeRef().child(campaigns.get(position).second.getKey()).removeValue();
                                                }
                                            }
                                    ).show();
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }

    }

    @Override
    public CampaignViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Every type shares one row layout, and the view is inflated without attaching because
        // RecyclerView adds it itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.danh_sach_chien_dich_item, viewGroup, false);
        return new CampaignViewHolder(v);
    }

    @Override
    public void onViewRecycled(CampaignViewHolder holder) {
        super.onViewRecycled(holder);
        // Remove listeners to prevent memory leaks
        holder.query.removeEventListener(holder.listener);
    }

    /**
     * For each call made by this adapter, exactly one of campaign2, videoTask or campaign is
     * non-null, and it names the campaign type.
     */
    public interface OnCampaignActionListener {
        void onItemAction(CampaignViewHolder holder, Campaign2 campaign2, VideoTask videoTask, Campaign campaign);
    }
}
