package app.connection;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Small helpers of the screens: sizes, colours and deep links.
 */
public class AppUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A deep link as its host followed by its path segments: "app://play/news/12" gives
     * [play, news, 12].
     */
    public static ArrayList<String> parseDeepLink(String link) {
        Uri uri = Uri.parse(link);
        ArrayList<String> parts = new ArrayList<>();
        if (uri.getHost() != null) parts.add(uri.getHost());
        parts.addAll(uri.getPathSegments());
        return parts;
    }

    /**
     * Each channel, alpha included, goes linearly from one colour to the other.
     */
    public static int interpolateColor(int from, int to, float fraction) {
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }

    /**
     * Dark when the perceived brightness is below half.
     */
    public static boolean isDarkColor(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 128;
    }
}
