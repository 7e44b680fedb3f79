package app.tv.cards;

import android.content.Context;

import androidx.leanback.widget.d0_2;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Channel;

public class ChannelPresenter extends ThemedCardPresenter {
    public ChannelPresenter(Context context) {
        super(context, R.style.ChannelCardTheme);
    }

    @Override
    public void bindItem(Object item, d0_2 view) {
        // Items of any other type throw ClassCastException here. Null passes the cast and returns
        // on the next line, leaving the view's previous content.
        Channel channel = (Channel) item;
        if (channel == null) return;

        view.setTag(channel);
        view.setTitleText(channel.getName());
        com.bumptech.glide.c_2.t(getContext())
                .s(channel.getBanner())
                .l(w0.a_2.a)
                .b0(R.drawable.channel_placeholder)
                .p(R.drawable.channel_placeholder)
                .o(R.drawable.channel_placeholder)
                .C0(view.getMainImageView());
    }
}
