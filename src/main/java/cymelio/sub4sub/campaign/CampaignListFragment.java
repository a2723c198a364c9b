/*
 * Lists the user's campaigns from the campaigns node in Firebase and lets the user start a new
 * one. onCreateView builds the views and calls loadCampaigns. That method keeps a value listener
 * on the node and rebuilds a new CampaignAdapter each time the data arrives. As rows bind, the
 * adapter calls bindCampaignItem, which draws thumbnail and stats, records video ids in Prefs, and
 * gathers the channel and video ids that showTypeDialog later passes to ChonVideoActivity. The
 * floating button only works once the loaded flag is set, and it enforces a campaign limit of 5,
 * or 10 for VIP users. Pull to refresh reloads at most once every 30 seconds.
 */
package cymelio.sub4sub.campaign;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import cymelio.sub4sub.R;
import cymelio.sub4sub.UChannelApplication;
import cymelio.sub4sub.activity.ChonVideoActivity;
import cymelio.sub4sub.linhtinh.AppUtils;
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.linhtinh.Prefs;
import cymelio.sub4sub.model.Campaign;
import cymelio.sub4sub.model.Campaign2;
import cymelio.sub4sub.model.CampaignBase;
import cymelio.sub4sub.model.VideoTask;

import java.util.ArrayList;
import java.util.List;

public class CampaignListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    CampaignAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays false until 500 ms after the first data delivery, and the floating button refuses to
     * open the type dialog before then.
     */
    private boolean loaded = false;
    private String param1;
    private String param2;
    private OnFragmentInteractionListener listener;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private RelativeLayout noCampaignLayout;
    private Dialog typeDialog;
    /**
     * Channel ids of sub campaigns whose isIp() is true, collected only as rows bind and their
     * one-shot fetch returns. They are sent to ChonVideoActivity under runningCampaignPathExtra.
     */
    private ArrayList<String> subChannelIds;
    /**
     * Video ids of like campaigns with isIp() true, collected the same way and sent along when a
     * like campaign is created.
     */
    private ArrayList<String> likeVideoIds;
    /**
     * Starting at 0 makes the first pull-to-refresh always reload, because the current time is far
     * past 30 s after epoch.
     */
    private long lastRefreshTime = 0;

    /**
     * dismiss can throw IllegalArgumentException, which is caught and printed rather than allowed
     * to crash the fragment.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * The listener stays registered after its first delivery, so each later change to the
     * campaigns node runs onDataChange again and replaces the adapter. Each call to this method
     * registers one more listener.
     */
    private void loadCampaigns() {

        showProgress();

        FirebaseRefs.campaignsRef().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The id lists are emptied here and refilled only by bindCampaignItem as rows
                // bind, so they reflect the newly built adapter.
                subChannelIds.clear();
                likeVideoIds.clear();
                List<Pair<String, CampaignBase>> itemList = new ArrayList<>();
                for (DataSnapshot noteSnapshot : dataSnapshot.getChildren()) {

                    CampaignBase item = noteSnapshot.getValue(CampaignBase.class);
                    // Entries that fail to decode, or that have an empty key or the key
                    // "wrongkey", are dropped. An entry with a null key would throw on equals.
                    if (item == null || item.getKey().equals("") || item.getKey().equals("wrongkey")) {
                        continue;
                    }
                    // The snapshot's own child key goes in first, because the adapter needs it to
                    // delete the entry under campaigns/.
                    Pair<String, CampaignBase> pair = new Pair<>(noteSnapshot.getKey(), item);
                    itemList.add(pair);

                }
                // Each delivery builds a fresh adapter, and the callback sends every fetched model
                // to bindCampaignItem.
                adapter = new CampaignAdapter(itemList, new CampaignAdapter.OnCampaignActionListener() {
                    @Override
                    public void onItemAction(CampaignViewHolder holder, Campaign2 campaign2, VideoTask videoTask, Campaign campaign) {
                        bindCampaignItem(holder, campaign2, videoTask, campaign);

                    }
                });

                adapter.setActivity(getActivity());

                recyclerView.setAdapter(adapter);
                // getItemCount comes from the filtered list, so if every entry is skipped the
                // empty-state layout is shown.
                if (adapter.getItemCount() == 0) {

                    noCampaignLayout.setVisibility(View.VISIBLE);

                } else {

                    noCampaignLayout.setVisibility(View.GONE);

                }

                dismissProgress();


                // Stopping the spinner is posted to the layout's queue, so it runs after the
                // setRefreshing(true) that onCreateView posted.
                swipeRefreshLayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                swipeRefreshLayout.setRefreshing(false);
                                            }
                                        }

                );

                // The delay means a tap on the floating button just after the first load still
                // gets the "please wait" toast.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Mark loading as finished after 0.5 seconds
                        loaded = true;
                    }
                }, 500);
            }

            // On cancel, the progress dialog and spinner are stopped, but loaded is left false, so
            // the floating button stays blocked.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgress();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Prepends the id to a "~"-joined string in Prefs. For example, with "b~c" stored, "a" gives
     * "a~b~c". An empty id returns without writing. The presence test is a substring check, so an
     * id found inside a longer stored one counts as already present.
     */
    private void saveVideoId(String videoId) {

        String old_ids = Prefs.getString(Prefs.videoIdsKey, "");
        if (videoId.equals("")) {
            return;
        }
        if (!old_ids.contains(videoId)) {
            String news_id;
            if (!old_ids.equals("")) {
                news_id = videoId + "~" + old_ids;
            } else {
                news_id = videoId;
            }
            Prefs.putString(Prefs.videoIdsKey, news_id);
        }
    }

    /**
     * The adapter fills exactly one model argument, so only one branch runs. Each branch builds
     * the thumbnail URL from the video id and shows the current count against the ordered total.
     */
    private void bindCampaignItem(CampaignViewHolder holder, Campaign2 campaign2, VideoTask videoTask, Campaign campaign) {
        if (campaign2 != null) {
            // Only flagged sub campaigns add their channel id, so ChonVideoActivity receives just
            // those as running.
            if (campaign2.isIp()) {
                subChannelIds.add(campaign2.getChannelId());
            }
            holder.loadThumbnail("https://img.youtube.com/vi/" + campaign2.getVideoId() + "/0.jpg", AppUtils.typeSub, getContext());
            holder.bindStats(campaign2.getCurSub(), campaign2.getOrder(), AppUtils.typeSub);
            saveVideoId(campaign2.getVideoId());

        } else if (videoTask != null) {
            holder.loadThumbnail("https://img.youtube.com/vi/" + videoTask.getVideoId() + "/0.jpg", AppUtils.typeView, getContext());
            holder.bindStats(videoTask.getCurView(), videoTask.getOrder(), AppUtils.typeView);
            saveVideoId(videoTask.getVideoId());

        } else if (campaign != null) {
            if (campaign.isIp()) {
                likeVideoIds.add(campaign.getVideoId());
            }
            holder.loadThumbnail("https://img.youtube.com/vi/" + campaign.getVideoId() + "/0.jpg", AppUtils.typeLike, getContext());
            holder.bindStats(campaign.getCurLike(), campaign.getOrder(), AppUtils.typeLike);
            saveVideoId(campaign.getVideoId());
        }
    }

    private void showTypeDialog() {
        // The window attributes are copied and widened to full width. They are applied after
        // show() so that the shown window takes them.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(typeDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        typeDialog.show();
        typeDialog.getWindow().setAttributes(lp);
        // ColorDrawable(0) is a fully transparent background, so only the dialog layout's own
        // drawing shows.
        typeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        LinearLayout subLayout = typeDialog.findViewById(R.id.sub_type);
        LinearLayout viewLayout = typeDialog.findViewById(R.id.view_type);
        LinearLayout likeLayout = typeDialog.findViewById(R.id.like_type);
        Button btnCancel = typeDialog.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeDialog.dismiss();
            }
        });

        // Each option opens ChonVideoActivity with the campaign type under createCampaignType and
        // dismisses the dialog right after starting it.
        subLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChonVideoActivity.class);
                if (subChannelIds != null) {
                    // The running sub channel ids collected by bindCampaignItem go along with this
                    // option.
                    intent.putStringArrayListExtra(AppUtils.runningCampaignPathExtra, subChannelIds);
                }
                intent.putExtra(AppUtils.createCampaignType, AppUtils.typeSub);
                startActivity(intent);
                typeDialog.dismiss();
            }
        });
        viewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChonVideoActivity.class);
                intent.putExtra(AppUtils.createCampaignType, AppUtils.typeView);
                startActivity(intent);
                typeDialog.dismiss();
            }
        });
        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChonVideoActivity.class);
                if (likeVideoIds != null) {
                    // The like option passes the running like video ids in the same extra that the
                    // sub option uses.
                    intent.putStringArrayListExtra(AppUtils.runningCampaignPathExtra, likeVideoIds);
                }
                intent.putExtra(AppUtils.createCampaignType, AppUtils.typeLike);
                startActivity(intent);
                typeDialog.dismiss();
            }
        });

    }

    /**
     * Requires onCreateView to have created progressDialog first.
     */
    private void showProgress() {
        progressDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // param1 and param2 are read only when getArguments() is non-null; otherwise both stay null.
        if (getArguments() != null) {
            this.param1 = getArguments().getString("param1");
            this.param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_sub_chien_dich, viewGroup, false);
        FloatingActionButton subFabButton = rootView.findViewById(R.id.fab);
        subFabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blocks the dialog until the 500 ms after the first load, so the count checked
                // below comes from a built adapter.
                if (!loaded) {
                    Toast.makeText(getActivity(), getString(R.string.xin_vui_long_doi_tai_chien_dich), Toast.LENGTH_SHORT).show();
                    return;

                }

                // Standard users may hold 5 campaigns and VIP users 10. With 5 rows listed, a
                // standard user gets the limit alert, with 5 formatted into its text, instead of
                // the type dialog.
                int maxNumOfCampaigns = 5;

                if (UChannelApplication.isVip) {
                    maxNumOfCampaigns = 10;
                }
                // If the adapter is null the limit check is skipped, but loaded can only be true
                // after an adapter has been set.
                if (adapter != null && adapter.getItemCount() >= maxNumOfCampaigns) {
                    try {
                        AppUtils.showAlert(getContext(), getString(R.string.gioi_han_chien_dich), String.format(getString(R.string.chi_tiet_gioi_han_chien_dich), maxNumOfCampaigns));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        showTypeDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


            }
        });


        // Every view, dialog and list is created before loadCampaigns, because its callback uses
        // all of them.
        recyclerView = rootView.findViewById(R.id.my_recycler_view);
        progressDialog = new ProgressDialog(getContext());

        noCampaignLayout = rootView.findViewById(R.id.no_campaign_layout);

        typeDialog = new Dialog(getContext());
        typeDialog.setContentView(R.layout.dialog_chon_loai_chien_dich);

        subChannelIds = new ArrayList<>();
        likeVideoIds = new ArrayList<>();

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark
        );
        // Posting defers the spinner until the layout is attached, which is needed for it to show
        // on first display.
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(true);
                                    }
                                }

        );
        // Load campaigns
        loadCampaigns();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // The debug tag here differs in case from the adapter's logTag.
        Log.d("vinh", " onRefresh");
        long currentTime = System.currentTimeMillis();
        // For example, a pull 10 s after the last reload gives 10000 < 30000, so no reload happens
        // and only the spinner stops, after 1 s.
        if (currentTime - lastRefreshTime < 30 * 1000) {
            // Allow at most one reload every 30 seconds; just stop the spinner otherwise
            swipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        } else {
            // The time is recorded before the reload, so repeated pulls during a slow load are
            // still throttled.
            lastRefreshTime = currentTime;
            loadCampaigns();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // With reverse layout, the last pair in the list is drawn first, at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        this.recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // throws a RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    public interface OnFragmentInteractionListener {
    }
}
