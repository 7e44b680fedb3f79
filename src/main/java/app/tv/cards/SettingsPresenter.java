/*
 * Builds image cards for CardData settings entries, each with a highlight behind the icon that
 * fades in on focus. The background drawable starts at alpha 0. Focus changes animate it over 200
 * ms to 255 on gain and to 0 on loss. Binding fills the title, subtitle and a circle-cropped
 * image.
 */
package app.tv.cards;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.leanback.widget.ImageCardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import ua.lormelor.androidtv.old.R;

public class SettingsPresenter extends ThemedCardPresenter {
    public SettingsPresenter(Context context) {
        super(context, R.style.SettingsCardTheme);
    }

    private void fadeBackground(final Drawable background, boolean fadeIn) {
        if (fadeIn) {
            // The check only skips an animation that would change nothing. Otherwise the animation
            // always starts from the far end, so a half-faded highlight jumps there first.
            if (background.getAlpha() != 255) {
                ObjectAnimator.ofInt(background, "alpha", 0, 255).setDuration(200).start();
            }
        } else {
            if (background.getAlpha() != 0) {
                ObjectAnimator.ofInt(background, "alpha", 255, 0).setDuration(200).start();
            }
        }
    }

    @Override
    protected ImageCardView createView() {
        ImageCardView cardView = super.createView();
        final ImageView imageView = cardView.getMainImageView();
        imageView.setBackgroundResource(R.drawable.icon_focused);
        // Starts hidden, so only a focused card shows the highlight.
        imageView.getBackground().setAlpha(0);
        cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                fadeBackground(imageView.getBackground(), hasFocus);
            }
        });
        return cardView;
    }

    @Override
    public void bindItem(Object item, ImageCardView view) {
        CardData data = (CardData) item;
        if (data == null) return;

        view.setTag(data);
        view.setTitleText(data.getTitle());
        view.setContentText(data.getSubtitle());

        // Loads only when an icon resource is set. The URL is tried first and the icon serves as
        // the error drawable. A zero resource skips loading, so a recycled card keeps its previous
        // image.
        if (data.getIconResource() > 0)
            Glide.with(getContext())
                    .load(data.getImageUrl())
                    .error(data.getIconResource())
                    .apply(new RequestOptions().circleCrop())
                    .into(view.getMainImageView());
    }
}
