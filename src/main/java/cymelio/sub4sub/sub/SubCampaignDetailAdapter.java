/*
 * RecyclerView adapter for one sub campaign's details: position 0 is a header bound from the
 * Campaign2 given to setCampaign, and positions from 1 on show the list given to setSubscribers,
 * shifted by one. Neither setter notifies the view, so callers call refresh afterwards to rebind
 * everything. Subscriber rows give their time relative to TimeTracker's current date and fill in
 * name and photo from per-user database nodes, storing what they read in the SubscriberInfo so
 * later binds reuse it.
 */
package cymelio.sub4sub.sub;

import android.app.Activity;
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
import cymelio.sub4sub.model.Campaign2;
import cymelio.sub4sub.model.SubscriberInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows a sub campaign as one header row at position 0 followed by one row per subscriber.
 */
public class SubCampaignDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    private Campaign2 campaign;
    private ArrayList<SubscriberInfo> subscribers;
    /**
     * Stays null if the pattern from resources fails to parse; formatTime then falls back to the
     * raw milliseconds.
     */
    private SimpleDateFormat dateFormat;

    public SubCampaignDetailAdapter(Context context, Activity activity) {
        this.context = context;
        this.inflater = LayoutInflater.from(activity);
        // A malformed simple_date_format pattern makes SimpleDateFormat throw
        // IllegalArgumentException, which is caught here and only printed.
        try {
            dateFormat = new SimpleDateFormat(context.getString(R.string.simple_date_format));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCampaign(Campaign2 campaign) {
        this.campaign = campaign;
    }

    public void setSubscribers(ArrayList<SubscriberInfo> subscribers) {
        this.subscribers = subscribers;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The header row is always counted, so a null or empty list still yields one item.
        return subscribers == null ? 1 : subscribers.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.view_chi_tiet_chien_dich_header : R.layout.chi_tiet_chien_dich_nguoi_dung_item;
        // An empty anonymous subclass, because ViewHolder is abstract; binding looks its views up
        // by id on itemView each time.
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {
        };
    }

    private String formatTime(Long time) {
        // Unboxing the Long means a null time throws NullPointerException.
        return dateFormat != null ? dateFormat.format(new Date(time)) : "" + time;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (position == 0) {
            // Before setCampaign has been called, the header is left unbound.
            if (campaign == null) return;
            Picasso.get().load("https://img.youtube.com/vi/" + campaign.getVideoId() + "/0.jpg")
                    .into((ImageView) view.findViewById(R.id.imgVideoThumb));
            ((TextView) view.findViewById(R.id.create_timestamp)).setText(formatTime((Long) campaign.getCreTime()));
            Long finishTime = (Long) campaign.getFinTime();
            // A finish time of -1 marks a running campaign.
            if (finishTime == -1) {
                ((TextView) view.findViewById(R.id.finished_time_textView)).setText(context.getString(R.string.in_progress));
                ((TextView) view.findViewById(R.id.finish_timestamp)).setText("");
            } else {
                ((TextView) view.findViewById(R.id.finish_timestamp)).setText(formatTime(finishTime));
            }
            // Singular text for 0 or 1 subscriber and plural above that; both take the current and
            // the ordered count as format arguments.
            int status = campaign.getCurSub() <= 1 ? R.string.progress_sub : R.string.progress_subs;
            ((TextView) view.findViewById(R.id.txtStatusProgress)).setText(context.getString(status, campaign.getCurSub(), campaign.getOrder()));
            // A list of 30 or more entries switches the title to the "last people" text.
            if (subscribers != null) {
                ((TextView) view.findViewById(R.id.txt_people_viewed_title)).setText(context.getString(
                        subscribers.size() >= 30 ? R.string.last_people_subscribed : R.string.people_subscribed));
            }
            ((ProgressBar) view.findViewById(R.id.campaign_progress)).setProgress(campaign.getCurSub() * 100 / campaign.getOrder());
            ((ImageView) view.findViewById(R.id.imageViewStatus)).setImageResource(
                    campaign.getCurSub() >= campaign.getOrder() ? R.drawable.ic_done : R.drawable.ic_in_progress);
            return;
        }
        // Rows start at position 1, so the list index is the position minus one.
        final SubscriberInfo subscriber = subscribers.get(position - 1);
        final TextView nameView = view.findViewById(R.id.txtUserName);
        final ImageView avatarView = view.findViewById(R.id.author_icon);
        Long time = (Long) subscriber.getTime();
        // Age in whole seconds from the tracker's current time; a subscription 5000 s old shows as
        // 1 hour ago, since 5000/3600 = 1.
        long age = (TimeTracker.getInstance().getDate().getTime() - time) / 1000;
        TextView timeView = view.findViewById(R.id.txtUserTimeStamp);
        // The thresholds 60, 3600 and 86400 seconds choose seconds, minutes or hours ago; anything
        // a day old or older shows the formatted date.
        if (age < 60) timeView.setText(context.getString(R.string.seconds_ago, age));
        else if (age < 3600) timeView.setText(context.getString(R.string.minutes_ago, age / 60));
        else if (age < 86400) timeView.setText(context.getString(R.string.hours_ago, age / 3600));
        else timeView.setText(formatTime(time));
        // Name and photo are read once and kept in the subscriber.
        if (subscriber.getName() == null) {
            // Reads users/<subId>/name once and stores it in the subscriber, so later binds of
            // this entry skip the lookup unless the stored name is still null.
            FirebaseRefs.getUserNameRef(subscriber.getSubId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    subscriber.setName(dataSnapshot.getValue(String.class));
                    nameView.setText(subscriber.getName());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } else nameView.setText(subscriber.getName());
        // Works like the name lookup, but the image loads only for a non-null value; a missing
        // photo node leaves the avatar as it was, and the next bind looks it up again.
        if (subscriber.getPhoto() == null) {
            FirebaseRefs.getUserPhotoRef(subscriber.getSubId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    subscriber.setPhoto(dataSnapshot.getValue(String.class));
                    if (subscriber.getPhoto() != null)
                        Picasso.get().load(subscriber.getPhoto()).transform(new CircleTransform()).into(avatarView);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } else Picasso.get().load(subscriber.getPhoto()).transform(new CircleTransform()).into(avatarView);
    }
}
