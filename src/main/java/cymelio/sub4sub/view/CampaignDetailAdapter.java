/*
 * Fills a RecyclerView with one header row that describes a video campaign, followed by one row
 * per viewer of that campaign. getItemViewType gives position 0 type 0, onCreateViewHolder
 * inflates the header or viewer layout for that type, and onBindViewHolder fills the row, reading
 * viewer index position - 1. The caller supplies the data through setCampaign and setViewers, and
 * the adapter keeps those references. Viewer rows without a cached name or photo read it once from
 * Firebase, show it only if the row still shows that viewer, and store it back on the shared
 * ViewerInfo so later binds skip the lookup.
 */
package cymelio.sub4sub.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import cymelio.sub4sub.R;
import cymelio.sub4sub.linhtinh.TimeTracker;
import cymelio.sub4sub.linhtinh.CircleTransform;
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.model.ViewerInfo;
import cymelio.sub4sub.model.VideoTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CampaignDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate both layouts, read the date pattern and resolve every display string.
     */
    private Context context;

    /*
    This adapter will show the details of the campaign with associated progress.
    Below it is the part that shows users who have interacted with this campaign with relevant informations.
    */

    private VideoTask campaign; //The detail information of the campaign.
    /**
     * Stays null until setViewers is called, and then only the header row exists. List index i is
     * drawn at adapter position i + 1.
     */
    private ArrayList<ViewerInfo> viewers;  //The arraylist that contains the people who interacted with the campaign.

    /**
     * Stays null if reading the pattern in the constructor fails, and the header then shows raw
     * millisecond values instead of dates.
     */
    private SimpleDateFormat dateFormat; //The formatter of the date.
    HashMap<Integer, Boolean> checkedPositions = new HashMap<>();

    /**
     * Reads the date pattern from a string resource. A failure is caught and printed so the
     * adapter is still built, with dateFormat left null.
     */
    public CampaignDetailAdapter(Context context){       //The constructor to the class.
        this.context = context;
        try{
            dateFormat = new SimpleDateFormat(this.context.getResources().getString(R.string.simple_date_format));       //Initialise the formatter.
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Finds every header view once, so binding only sets values.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {        //The holder of the campaign informations.
        private TextView titleView;
        private ImageView thumbView;
        private TextView createTimeView;
        private TextView finishTimeView;
        private TextView finishTimeLabelView;
        private TextView statusProgressView;
        private TextView peopleViewedTitle;
        private ProgressBar progressBar;
        private ImageView statusImage;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.txtVideoTitle);
            thumbView = itemView.findViewById(R.id.imgVideoThumb);
            createTimeView = itemView.findViewById(R.id.create_timestamp);
            // Label view that switches between the in-progress and finished-at texts, while
            // finishTimeView holds the finish date itself.
            finishTimeLabelView = itemView.findViewById(R.id.finished_time_textView);
            finishTimeView = itemView.findViewById(R.id.finish_timestamp);
            peopleViewedTitle = itemView.findViewById(R.id.txt_people_viewed_title);
            statusProgressView = itemView.findViewById(R.id.txtStatusProgress);
            progressBar = itemView.findViewById(R.id.campaign_progress);
            statusImage = itemView.findViewById(R.id.imageViewStatus);
        }
    }

    public class ViewerViewHolder extends RecyclerView.ViewHolder { //This will hold the users who interacted with the current campaign.
        private ImageView authorIconView;
        private TextView userNameView;
        private TextView timeStampView;
        public ViewerViewHolder(View itemView) {
            super(itemView);

            userNameView = itemView.findViewById(R.id.txtUserName);
            timeStampView = itemView.findViewById(R.id.txtUserTimeStamp);
            authorIconView = itemView.findViewById(R.id.author_icon);
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Type 0 comes from getItemViewType only for position 0, so exactly one header is inflated
        // per list.
        if (viewType == 0) {
            // Inflate layout for the first item
            v = inflater.inflate(R.layout.view_chi_tiet_chien_dich_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            // Inflate layout for items other than the first
            v = inflater.inflate(R.layout.chi_tiet_chien_dich_nguoi_dung_item, parent, false);
            return new ViewerViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (position == 0) {
            // Bind data for the item at position 0 here
            final HeaderViewHolder header = (HeaderViewHolder) holder;
            // With no campaign set the header is left as inflated or recycled, and nothing is
            // filled in.
            if(campaign != null){
                //Just add values to the holder.
                Long creTime = (Long) campaign.getCreTime();
                Long finTime = (Long) campaign.getFinTime();
                // Thumbnail URL is built from the video id on YouTube's public image host.
                final String thumb = "https://img.youtube.com/vi/"+campaign.getVideoId()+"/0.jpg";
                Picasso.get().load(thumb).into(header.thumbView);
                // An empty title hides the view rather than leaving a blank line; getTitle must
                // not return null here.
                if(campaign.getTitle().isEmpty()){
                    header.titleView.setVisibility(View.GONE);
                }else{
                    header.titleView.setVisibility(View.VISIBLE);
                    header.titleView.setText(campaign.getTitle());
                }
                if(dateFormat != null){
                    header.createTimeView.setText(dateFormat.format(new Date(creTime)));
                    // A finish time of -1 marks a campaign still running: the label becomes the
                    // in-progress text and the date is cleared.
                    if(finTime == -1){
                        header.finishTimeLabelView.setText(context.getString(R.string.in_progress));
                        header.finishTimeView.setText("");
                    }else{
                        header.finishTimeLabelView.setText(context.getString(R.string.finished_at));
                        header.finishTimeView.setText(dateFormat.format(new Date(finTime)));
                    }
                }else{
                    // Fallback when no formatter exists: the millisecond values are shown as plain
                    // numbers.
                    header.createTimeView.setText(creTime+"");
                    if(finTime == -1){
                        header.finishTimeLabelView.setText(context.getString(R.string.in_progress));
                        header.finishTimeView.setText("");
                    }else{
                        header.finishTimeLabelView.setText(context.getString(R.string.finished_at));
                        header.finishTimeView.setText(finTime+"");
                    }
                }
                // Singular string for 0 or 1 current views, plural otherwise; both formats take
                // the current count and the ordered count.
                if(campaign.getCurView() <= 1){
                    header.statusProgressView.setText(String.format(context.getString(R.string.progress_view),campaign.getCurView(),campaign.getOrder()));
                }else {
                    header.statusProgressView.setText(String.format(context.getString(R.string.progress_views),campaign.getCurView(),campaign.getOrder()));
                }
                // Without a viewer list the title depends on age: 86,400,000 ms is 24 hours on the
                // TimeTracker clock, so a campaign created 3 hours ago gets the normal title and
                // an older one gets the explanation text.
                if(viewers == null){
                    Long now = TimeTracker.getInstance().getDate().getTime();
                    if (creTime > (now-86400000))
                    {
                        header.peopleViewedTitle.setText(context.getString(R.string.nguoi_da_xem));
                    }
                    else
                    {
                        header.peopleViewedTitle.setText(context.getString(R.string.no_people_view_explain));
                    }
                }else{
                    // At 30 or more viewers the title switches to the limitation message.
                    if(viewers.size()>=30){
                        header.peopleViewedTitle.setText(context.getString(R.string.people_viewed_limitation));
                    }else{
                        header.peopleViewedTitle.setText(context.getString(R.string.nguoi_da_xem));
                    }
                }
                // Integer percentage, truncated: 7 of 20 gives 700 / 20 = 35, and 1 of 3 gives 33.
                int progress = (campaign.getCurView()*100) / campaign.getOrder();
                header.progressBar.setProgress(progress);
                // The done icon appears once current views reach or pass the order, even when they
                // overshoot it.
                if(campaign.getCurView() >= campaign.getOrder()){
                    header.statusImage.setImageResource(R.drawable.ic_done);
                }else{
                    header.statusImage.setImageResource(R.drawable.ic_in_progress);
                }
            }

        } else {
            // Any failure in a viewer row is printed and sent to Crashlytics instead of stopping
            // the bind.
            try {
                // Items other than the first item should be placed here
                final ViewerViewHolder viewerHolder = (ViewerViewHolder) holder;

                // Subtracting 1 skips the header at position 0.
                final ViewerInfo viewer = viewers.get(position - 1);

                Long time = (Long) viewer.getTime();
                // Marks whom this row shows, so a late lookup for an earlier viewer leaves it alone.
                viewerHolder.itemView.setTag(viewer);
                // Elapsed time is measured against the TimeTracker date, not the device clock.
                Long timeStamp = TimeTracker.getInstance().getDate().getTime();
                Long ti = (timeStamp - time) / 1000;     //Convert the elapsed milliseconds to seconds.
                // Under 60 s shows seconds, under 3,600 s minutes, under 86,400 s hours, and older
                // views show the full date. For example 150,000 ms gives 150 s, which shows as 150
                // / 60 = 2 minutes, and 7,200 s shows as 2 hours.
                if(ti < 60){
                    viewerHolder.timeStampView.setText(String.format(context.getString(R.string.seconds_ago),ti));
                } else if (ti < 3600) {
                    viewerHolder.timeStampView.setText(String.format(context.getString(R.string.minutes_ago),(ti/60)));
                } else if (ti < 3600*24) {
                    viewerHolder.timeStampView.setText(String.format(context.getString(R.string.hours_ago),(ti/3600)));
                } else {
                    viewerHolder.timeStampView.setText(dateFormat.format(new Date(time)));
                }
                //Perform a callback to get the name and photo url of the user
                if(viewer.getName() == null){
                    // Cleared first so a recycled row never shows the previous viewer's name while
                    // the lookup is pending.
                    viewerHolder.userNameView.setText("");
                    // Reads the name once rather than keeping a listener attached.
                    FirebaseRefs.getUserNameRef(viewer.getViewerId()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try{
                                // The tag check writes to the view only if the holder still shows
                                // this viewer. The name is cached on the ViewerInfo either way, so
                                // the next bind shows it without a lookup.
                                if (viewerHolder.itemView.getTag() == viewer)
                                    viewerHolder.userNameView.setText(dataSnapshot.getValue(String.class));
                                viewer.setName(dataSnapshot.getValue(String.class));
                                // Stores the object back at the index captured when this row was
                                // bound.
                                viewers.set(position-1,viewer);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        // A cancelled read leaves the name null, so the next bind of this viewer
                        // starts a new lookup.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }else {
                    viewerHolder.userNameView.setText(viewer.getName());
                }
                if(viewer.getPhoto() == null){
                    // Stops any Picasso load still aimed at this recycled ImageView and clears it,
                    // so an earlier viewer's avatar cannot appear here.
                    Picasso.get().cancelRequest(viewerHolder.authorIconView);
                    viewerHolder.authorIconView.setImageDrawable(null);
                    FirebaseRefs.getUserPhotoRef(viewer.getViewerId()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try{
                                // Same identity check as the name lookup; the URL is cached even
                                // when the row has moved on.
                                if (viewerHolder.itemView.getTag() == viewer)
                                    Picasso.get()
                                        .load(dataSnapshot.getValue(String.class))
                                        .transform(new CircleTransform())
                                        .into(viewerHolder.authorIconView);
                                viewer.setPhoto(dataSnapshot.getValue(String.class));
                                viewers.set(position-1,viewer);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        // A cancelled read leaves the photo null, so it is looked up again on a
                        // later bind.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }else {
                    // A cached URL is loaded straight away and cropped to a circle like a fetched
                    // one.
                    Picasso.get()
                            .load(viewer.getPhoto())
                            .transform(new CircleTransform())
                            .into(viewerHolder.authorIconView);
                }

            } catch (Exception ex){
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header; every other position is a viewer row.
        if (position == 0){
            // If HeaderViewHolder will be placed at position 0, return 0
            return 0;
        }
        // Return 1 for ViewHolders except HeaderViewHolder
        return 1;
    }

    @Override
    public int getItemCount() {
        // The header is always counted, so the list has at least one row even before viewers are
        // set.
        if (viewers == null){
            return 1;
        }
        return viewers.size() + 1;
    }
    /**
     * Stores the reference only; the header shows it the next time position 0 is bound.
     */
    public void setCampaign(VideoTask task){
        this.campaign = task;
    }

    /**
     * Keeps the caller's list itself, and the lookup callbacks write names and photos into this
     * same list.
     */
    public void setViewers(ArrayList<ViewerInfo> viewers) {
        this.viewers = viewers;
    }
}
