/*
 * Card view for a top banner. It inflates its layout, sizes the main image to the screen scaled
 * down by the extra-small zoom factor, and shows a focus marker only while focused. bindBanner
 * fills in the title, the images and a start-time label. When the same banner object arrives
 * again, it skips the full rebind and refreshes only the time. Banners of type 2, or with a
 * positive channel id, show the banner image and the channel icon. Others show the plain image and
 * hide the icon. The label shows the formatted start time, and after the start has passed it shows
 * the on-air text.
 */
package app.tv.cards;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.FocusHighlight;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.channels.ChannelRepository;
import formatters.TimeFormatter;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.TopBanner;

public class TopProgramCardView extends BaseCardView {
    private TopBanner banner;

    /**
     * Makes the views the TextSwitcher alternates between. It must be set before any setText or
     * setCurrentText call.
     */
    private ViewSwitcher.ViewFactory timeFactory = new ViewSwitcher.ViewFactory() {
        @Override
        public View makeView() {
            return LayoutInflater.from(getContext()).inflate(R.layout.top_program_time_textview, null);
        }
    };

    public TopProgramCardView(Context context) {
        super(context, null, R.style.TopProgramCardImageStyle);

        LayoutInflater.from(getContext()).inflate(R.layout.top_program_card, this);
        final ImageView mainImage = findViewById(R.id.main_image);

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocused) {
                // Looked up on each focus change. When hidden it is INVISIBLE, so it keeps its
                // space in the layout.
                View selected = findViewById(R.id.selected);
                if (hasFocused) {
                    selected.setVisibility(View.VISIBLE);
                } else {
                    selected.setVisibility(View.INVISIBLE);
                }
            }
        });

        setFocusable(true);

        TextSwitcher time = findViewById(R.id.time);
        time.setFactory(timeFactory);

        Animation animIn = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_in);
        Animation animOut = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out);
        // Only setText cross-fades with these animations. setCurrentText swaps the text instantly.
        time.setInAnimation(animIn);
        time.setOutAnimation(animOut);

        // Size the main image to the screen, scaled down by the extra-small focus zoom factor
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // A fraction with base 1 gives the raw factor. Example: a factor of 1.05 on a 1920x1080
        // screen gives 1829x1029, so the card scaled back up by that factor matches the screen
        // size.
        float zoomFactor = context.getResources().getFraction(zoomFractionRes(FocusHighlight.ZOOM_FACTOR_XSMALL), 1, 1);
        int scaledWidth = Math.round(width / zoomFactor);
        int scaledHeight = Math.round(height / zoomFactor);

        ViewGroup.LayoutParams params = mainImage.getLayoutParams();
        params.width = scaledWidth;
        params.height = scaledHeight;
        mainImage.setLayoutParams(params);
    }

    /**
     * Only type 2 banners get a label. Other types leave the switcher's text as it was. reset
     * chooses the animated setText over the instant setCurrentText.
     */
    private void updateTime(TopBanner banner, boolean reset) {
        TimeFormatter timeFormatter = new TimeFormatter();
        TextSwitcher time = findViewById(R.id.time);

        if (banner == null || time == null) return;

        if (banner.getType() == 2) {
            String timeText;
            // A start already in the past shows the on-air string, and a future start shows its
            // formatted time.
            if (System.currentTimeMillis() > banner.getStart().getTime()) {
                timeText = getContext().getResources().getString(R.string.on_air);
            } else {
                timeText = timeFormatter.formatTime(banner.getStart());
            }

            if (reset) {
                time.setText(timeText);
            } else {
                time.setCurrentText(timeText);
            }
        }
    }

    public TopBanner getProgram() {
        return this.banner;
    }

    public void bindBanner(TopBanner banner) {
        // For the same object, only the time is refreshed, with animation, so a repeat bind after
        // the start fades to on-air without reloading images. For null, updateTime returns at
        // once.
        if (banner == null || banner == this.banner) {
            this.updateTime(banner, true);
            return;
        }

        this.banner = banner;
        // A recycled card drops the time of the banner it showed before.
        ((TextSwitcher) findViewById(R.id.time)).setCurrentText(null);

        final ImageView mainImage = findViewById(R.id.main_image);
        final ImageView channelIcon = findViewById(R.id.channel_icon);

        ((TextView) this.findViewById(R.id.title)).setText(banner.getTitle());

        String mainImageUrl;
        // Example: a type 1 banner with channel id 0 shows getImage and no icon. Channel id 5 with
        // any type shows getBanner and the icon, but gets a time label only when it is type 2.
        if (this.banner.getType() == 2 || this.banner.getChannelId() > 0) {
            this.updateTime(banner, false);
            mainImageUrl = this.banner.getBanner();

            channelIcon.setVisibility(View.VISIBLE);
            Channel channel = ChannelRepository.getChannelById(banner.getChannelId());
            // If the repository has no such channel, the icon stays visible and keeps whatever it
            // showed before.
            if (channel != null) {
                Glide.with(getContext())
                        .load(channel.getImage())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerInside()
                        .into(channelIcon);
            }
        } else {
            mainImageUrl = this.banner.getImage();
            channelIcon.setVisibility(View.GONE);
        }

        // The placeholder covers loading, a null URL and a failed load. dontAnimate stops a
        // transition when a recycled card swaps images.
        Glide.with(getContext())
                .load(mainImageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .dontAnimate()
                .placeholder(R.drawable.top_program_placeholder)
                .fallback(R.drawable.top_program_placeholder)
                .error(R.drawable.top_program_placeholder)
                .into(mainImage);
    }

    static int zoomFractionRes(int lbZoomFactor) {
        switch (lbZoomFactor) {
            case FocusHighlight.ZOOM_FACTOR_SMALL: return R.fraction.lb_focus_zoom_factor_small;
            case FocusHighlight.ZOOM_FACTOR_MEDIUM: return R.fraction.lb_focus_zoom_factor_medium;
            case FocusHighlight.ZOOM_FACTOR_LARGE: return R.fraction.lb_focus_zoom_factor_large;
            case FocusHighlight.ZOOM_FACTOR_XSMALL: return R.fraction.lb_focus_zoom_factor_xsmall;

            // Any other value returns 0, which is not a resource id.
            default: return 0;
        }
    }
}
