package images;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * Glide options shared by the screens that load images.
 */
public class GlideSizeUtils {
    /**
     * Cross-fade from the previous image over the given time.
     */
    public static DrawableTransitionOptions crossFade(int durationMillis) {
        return DrawableTransitionOptions.withCrossFade(durationMillis);
    }
}
