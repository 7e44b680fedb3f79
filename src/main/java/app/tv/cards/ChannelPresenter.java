/*
 * Binds Channel items to image cards themed by ChannelCardTheme. The card keeps the channel as its
 * tag, shows the channel name, and loads the banner through Glide.
 */
package app.tv.cards;

import android.content.Context;

import androidx.leanback.widget.ImageCardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Channel;

public class ChannelPresenter extends ThemedCardPresenter {
    public ChannelPresenter(Context context) {
        super(context, R.style.ChannelCardTheme);
    }

    @Override
    public void bindItem(Object item, ImageCardView view) {
        // Any other item type throws here. A null item returns early, so a recycled card keeps its
        // old content.
        Channel channel = (Channel) item;
        if (channel == null) return;

        view.setTag(channel);
        view.setTitleText(channel.getName());
        // The placeholder covers loading, a null banner and a failed load.
        Glide.with(getContext())
                .load(channel.getBanner())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.channel_placeholder)
                .fallback(R.drawable.channel_placeholder)
                .error(R.drawable.channel_placeholder)
                .into(view.getMainImageView());
    }
}
