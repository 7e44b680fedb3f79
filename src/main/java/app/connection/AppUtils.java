package app.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;

public final class AppUtils {
    private AppUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The colour fraction of the way from one colour to the other, each channel alpha included.
     */
    public static int interpolateColor(int from, int to, float fraction) {
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }

    /**
     * Dark when its perceived brightness (ITU-R BT.601 luma) is below half.
     */
    public static boolean isDarkColor(int color) {
        double luma = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luma < 128;
    }

    /**
     * Registers a receiver that only the app's own and the system's broadcasts reach: not exported
     * from Android 13 (Android 14 requires the flag), and behind the app's signature permission
     * (the manifest's) before.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * A deep link's host followed by its path segments: "lormelor://play/News/42" gives
     * [play, News, 42].
     */
    public static ArrayList<String> parseDeepLink(String link) {
        ArrayList<String> parts = new ArrayList<>();
        if (link == null) {
            return parts;
        }
        Uri uri = Uri.parse(link);
        if (uri.getHost() != null) {
            parts.add(uri.getHost());
        }
        parts.addAll(uri.getPathSegments());
        return parts;
    }
}
