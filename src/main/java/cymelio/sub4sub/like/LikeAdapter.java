/*
 * Fills a RecyclerView with one header row about a campaign, followed by one row for each liker.
 * The caller supplies the data through setCampaign and setLikes. Position 0 is the header and
 * position n is likes entry n-1; getItemViewType and onCreateViewHolder use this to choose the
 * layout. When a liker row has no name or photo, it starts a one-off database read and stores the
 * result in that liker, so later binds reuse it. Timestamps use a date pattern from resources, and
 * raw millisecond numbers are shown when that pattern could not be built.
 */
package cymelio.sub4sub.like;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import cymelio.sub4sub.R;
import cymelio.sub4sub.linhtinh.CircleTransform;
import cymelio.sub4sub.linhtinh.FirebaseRefs;
import cymelio.sub4sub.linhtinh.TimeTracker;
import cymelio.sub4sub.model.Campaign;
import cymelio.sub4sub.model.LikerInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("rawtypes")
public class LikeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private Campaign campaign;
    private ArrayList<LikerInfo> likes;
    private SimpleDateFormat dateFormat;
    public LikeAdapter(Context context) {
        super();
        this.context = context;
        try {
            // If building the formatter throws, dateFormat stays null and every bind below falls
            // back to printing raw millisecond values.
            dateFormat = new SimpleDateFormat(this.context.getResources().getString(R.string.simple_date_format));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // one extra row for the campaign header
        if (likes == null) return 1;
        return likes.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0){
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            if (campaign != null) {
                // Both stored times are cast to Long. A finish time of -1 marks a campaign that is
                // still running, so no finish date is shown.
                Long createTime = (Long) campaign.getCreTime();
                Long finishTime = (Long) campaign.getFinTime();
                // The header thumbnail is loaded from the video id, which is placed into a fixed
                // image URL pattern.
                String url = "https://img.youtube.com/vi/" + campaign.getVideoId() + "/0.jpg";
                Picasso.get().load(url).into(headerViewHolder.thumbView);
                if (dateFormat != null) {
                    headerViewHolder.createTimeView.setText(dateFormat.format(new Date(createTime)));
                    if (finishTime == -1) {
                        headerViewHolder.finishTimeLabelView.setText(context.getString(R.string.in_progress));
                        headerViewHolder.finishTimeView.setText("");
                    } else {
                        headerViewHolder.finishTimeLabelView.setText(context.getString(R.string.finished_at));
                        headerViewHolder.finishTimeView.setText(dateFormat.format(new Date(finishTime)));
                    }
                }else {
                    headerViewHolder.createTimeView.setText(""+createTime);
                    if (finishTime == -1) {
                        headerViewHolder.finishTimeLabelView.setText(context.getString(R.string.in_progress));
                        headerViewHolder.finishTimeView.setText("");
                    } else {
                        headerViewHolder.finishTimeLabelView.setText(context.getString(R.string.finished_at));
                        headerViewHolder.finishTimeView.setText(""+finishTime);
                    }
                }
                // The singular string is used for 0 or 1 likes and the plural one above that; both
                // get the current count and the ordered total.
                if (campaign.getCurLike() <= 1)
                    headerViewHolder.statusView.setText(String.format(context.getString(R.string.progress_like), campaign.getCurLike(), campaign.getOrder()));
                else
                    headerViewHolder.statusView.setText(String.format(context.getString(R.string.progress_likes), campaign.getCurLike(), campaign.getOrder()));
                // With likes still null, the people title keeps whatever text it already had. At
                // 30 or more entries, the "last people" wording is chosen.
                if (likes != null)
                    if (likes.size()>=30) headerViewHolder.peopleTitleView.setText(context.getString(R.string.last_people_liked));
                    else headerViewHolder.peopleTitleView.setText(context.getString(R.string.people_liked));
                // Integer math truncates the result: 7 of 20 gives 700/20 = 35, and 1 of 3 gives
                // 33.
                int percent = campaign.getCurLike() * 100 / campaign.getOrder();
                headerViewHolder.progressView.setProgress(percent);
                // The done icon shows once the current count reaches or passes the ordered count.
                if (campaign.getCurLike() >= campaign.getOrder()){
                    headerViewHolder.statusIconView.setImageResource(R.drawable.ic_done);
                }else {
                    headerViewHolder.statusIconView.setImageResource(R.drawable.ic_in_progress);
                }
            }
        }else {
            final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            // Subtracting one skips the header, so row 1 shows likes entry 0.
            final LikerInfo liker = likes.get(position - 1);
            final Long time = (Long) liker.getTime();
            // Marks whom this row shows, so a late lookup for an earlier liker leaves it alone.
            itemViewHolder.itemView.setTag(liker);
            // Seconds between TimeTracker's date and the like time pick the unit. For example, 150
            // s falls under 3600 and shows 150/60 = 2 minutes, while 90000 s is at least 86400 and
            // shows the full date.
            Long lastActive =  (TimeTracker.getInstance().getDate().getTime()-time)/1000;
            if (lastActive < 60 )
                itemViewHolder.timeView.setText(String.format(context.getString(R.string.seconds_ago),lastActive));
            else if (lastActive < 60*60)
                itemViewHolder.timeView.setText(String.format(context.getString(R.string.minutes_ago),lastActive/60));
            else if (lastActive < 60*60*24)
                itemViewHolder.timeView.setText(String.format(context.getString(R.string.hours_ago),lastActive/3600));
            else if (dateFormat != null ) itemViewHolder.timeView.setText(dateFormat.format(new Date(time)));
                else itemViewHolder.timeView.setText(""+time);
            // With no stored name, the value read under userNameRef is shown and cached in the
            // liker, so later binds of this row skip the read. Until it comes the row shows no name.
            if (liker.getName()==null || liker.getName().equals("")) {
                itemViewHolder.nameView.setText("");
                // The listener keeps the holder, the liker and the bind position, so the reply can
                // be matched against whatever the row shows by then.
                FirebaseRefs.getUserNameRef(liker.getLikeId()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A value that is not a String or a failed update is only printed, and the
                        // row stays without a name.
                        try {
                            if (itemViewHolder.itemView.getTag() == liker)
                                itemViewHolder.nameView.setText(dataSnapshot.getValue(String.class));
                            liker.setName(dataSnapshot.getValue(String.class));
                            // The same liker object is written back into the slot at the position
                            // captured when the read began.
                            likes.set(position - 1, liker);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }else itemViewHolder.nameView.setText(liker.getName());
                if (liker.getPhoto()==null || liker.getPhoto().equals("")) {
                    // The pending Picasso load for this recycled avatar is cancelled and the image
                    // cleared, so an earlier liker's photo does not stay visible while the lookup
                    // runs.
                    Picasso.get().cancelRequest(itemViewHolder.avatarView);
                    itemViewHolder.avatarView.setImageDrawable(null);
                    FirebaseRefs.getUserPhotoRef(liker.getLikeId()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            try {
                                // This uses the same tag check as the name: the photo loads only
                                // if the row still shows this liker, but the URL is cached in the
                                // liker either way.
                                if (itemViewHolder.itemView.getTag() == liker)
                                    Picasso.get().load(dataSnapshot.getValue(String.class)).transform(new CircleTransform()).into(itemViewHolder.avatarView);
                                liker.setPhoto(dataSnapshot.getValue(String.class));
                                likes.set(position - 1, liker);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }else Picasso.get().load(liker.getPhoto()).transform(new CircleTransform()).into(itemViewHolder.avatarView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 a liker row; onCreateViewHolder branches on these same
        // values.
        if (position == 0) return 0;
        else return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (viewType == 0){
            // Inflating with attachToRoot false leaves it to the RecyclerView to add the view to
            // the parent.
            View view = layoutInflater.inflate(R.layout.view_chi_tiet_chien_dich_header,parent,false);
            return new HeaderViewHolder(view);
        }else{
            View view = layoutInflater.inflate(R.layout.chi_tiet_chien_dich_nguoi_dung_item,parent,false);
            return new ItemViewHolder(view);
        }
    }

    public void setCampaign(Campaign campaign) {
        // Only the reference is stored; no change notification is sent from here.
        this.campaign = campaign;
    }

    public void setLikes(ArrayList<LikerInfo> likes) {
        // The list is kept by reference, and the name and photo lookups write their results back
        // into it.
        this.likes = likes;
    }

    /**ViewHolders*/
    public class HeaderViewHolder extends RecyclerView.ViewHolder{
        private TextView titleView;
        private ImageView thumbView;
        private TextView createTimeView, finishTimeLabelView, finishTimeView, peopleTitleView;
        private TextView statusView;
        private ProgressBar progressView;
        private ImageView statusIconView;
        /**
         * Each header child view is looked up once here, so binds reuse the fields.
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txtVideoTitle);
            thumbView = itemView.findViewById(R.id.imgVideoThumb);
            createTimeView = itemView.findViewById(R.id.create_timestamp);
            finishTimeLabelView = itemView.findViewById(R.id.finished_time_textView);
            finishTimeView = itemView.findViewById(R.id.finish_timestamp);
            peopleTitleView = itemView.findViewById(R.id.txt_people_viewed_title);
            statusView = itemView.findViewById(R.id.txtStatusProgress);
            progressView = itemView.findViewById(R.id.campaign_progress);
            statusIconView = itemView.findViewById(R.id.imageViewStatus);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder{
        private TextView nameView, timeView;
        private ImageView avatarView;

        /**
         * The name, time and avatar views are resolved once for each recycled row.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txtUserName);
            timeView = itemView.findViewById(R.id.txtUserTimeStamp);
            avatarView = itemView.findViewById(R.id.author_icon);
        }
    }
}
