/*
 * Shows the flat row list built by the plan card. Channel items become icon rows (view type 0),
 * and every other item becomes a section header (type 1), bound by casting it to String. Icons
 * load through Glide with rounded corners and a placeholder. A load is skipped while the adapter's
 * context is an activity that is finishing or destroyed. Header rows hide their content area only
 * for an empty string.
 */
package ua.lormelor.androidtv.plans;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Channel;

public class PlanChannelsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The same list the card's span lookup reads, so its positions must not change behind the
     * adapter's back.
     */
    private ArrayList<?> items;

    public PlanChannelsListAdapter(Context context, ArrayList<?> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 0 for Channel, 1 for anything else; onCreateViewHolder and onBindViewHolder depend on this
     * split.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Channel) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts rely on getItemViewType having picked the holder type for the same position,
        // so any non-Channel item must be a String.
        if (items.get(position) instanceof Channel) {
            ((ChannelViewHolder) holder).bind((Channel)items.get(position));
        } else {
            ((SectionViewHolder) holder).bind((String)items.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View channelView = LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_channels_list_item, parent, false);
            return new ChannelViewHolder(channelView);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_channels_list_section_header, parent, false);
            return new SectionViewHolder(view);
        }
    }

    /**
     * Inner rather than static so loadIcon can reach the adapter's context.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.channel_icon)
        ImageView channelIcon;

        private Channel channel;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

        }

        /**
         * When the channel or its banner is null, a fixed fallback string is passed instead, so
         * Glide always gets a non-null model and ends up on the error drawable or the loaded
         * image.
         */
        private void loadIcon() {
            String icon = channel != null && channel.getBanner() != null ? channel.getBanner() : "http://";
            // Glide.with refuses to start a load for a destroyed activity, so the load is skipped
            // before that call is reached.
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
            }
            // Any exception from the load is printed and swallowed, and the icon still gets made
            // unfocusable below.
            try {
                Glide.with(context)
                        .load(icon)
                        .transform(new CenterCrop(), new RoundedCorners(2))
                        .placeholder(R.drawable.ic_tv_placeholder)
                        .error(R.drawable.ic_tv_placeholder)
                        .into(channelIcon);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Keeps D-pad focus on the card instead of single icons.
            channelIcon.setFocusable(false);
        }

        public void bind(Channel channel) {
            this.channel = channel;
            loadIcon();
        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.content_container)
        View content;

        SectionViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * An empty name hides the content container; the " " filler row is not empty, so it stays
         * visible.
         */
        public void bind(String name) {
            title.setText(name);
            if (name.equals("")) {
                content.setVisibility(View.GONE);
            } else {
                content.setVisibility(View.VISIBLE);
            }
        }
    }
}
