/*
 * Holds the views of one campaign row: a thumbnail, a kind label, and a progress bar with its
 * text. It forwards click and long-click to an ItemClickListener along with the row's adapter
 * position. It also carries a database reference and its listener, which are package-visible for
 * the adapter.
 */
package cymelio.sub4sub.campaign;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import cymelio.sub4sub.R;
import cymelio.sub4sub.linhtinh.AppUtils;

/**
 * One row of the campaign list. The kind is AppUtils.typeSub, typeView or typeLike.
 */
public class CampaignViewHolder extends RecyclerView.ViewHolder {
    /** The node this row listens to, and the listener, so the adapter can detach it. */
    DatabaseReference query;
    /**
     * Paired with query; both are set and cleared from outside this class.
     */
    ValueEventListener listener;
    private final ImageView thumbView;
    private final TextView kindView, progressTextView;
    private final ProgressBar progressBar;
    private ItemClickListener itemClickListener;

    public CampaignViewHolder(View itemView) {
        super(itemView);
        thumbView = itemView.findViewById(R.id.campaign_thumb);
        kindView = itemView.findViewById(R.id.campaign_kind);
        progressTextView = itemView.findViewById(R.id.campaign_progress_text);
        progressBar = itemView.findViewById(R.id.campaign_progress);
        // The position is read at click time, not bind time, so it follows moves in the list;
        // during a layout change it can be RecyclerView.NO_POSITION.
        itemView.setOnClickListener(v -> {
            if (itemClickListener != null) itemClickListener.onItemClick(v, getAdapterPosition());
        });
        itemView.setOnLongClickListener(v -> {
            if (itemClickListener != null) itemClickListener.onItemLongClick(v, getAdapterPosition());
            // Returning true consumes the long press, so it does not also fire a click.
            return true;
        });
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void loadThumbnail(String url, int kind, Context context) {
        Picasso.get().load(url).into(thumbView);
    }

    public void bindStats(int current, int order, int kind) {
        // Any kind other than typeSub or typeView is labelled as a like campaign.
        int label = kind == AppUtils.typeSub ? R.string.campaign_kind_sub : kind == AppUtils.typeView ? R.string.campaign_kind_view : R.string.campaign_kind_like;
        kindView.setText(label);
        progressTextView.setText(itemView.getContext().getString(R.string.campaign_progress, current, order));
        // Integer division gives the percentage: 7 of 20 gives 35 and 3 of 7 gives 42, while an
        // order of 0 shows 0 instead of dividing by zero.
        progressBar.setProgress(order == 0 ? 0 : current * 100 / order);
    }

    public interface ItemClickListener {
        void onItemClick(View itemView, int position);

        void onItemLongClick(View itemView, int position);
    }
}
