/*
 * Static log calls under one tag at info, debug or error level. Each call builds its text with
 * format, which leaves a message without arguments as it is and falls back to the message plus its
 * arguments when they don't fit.
 */
package logging;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The app's log. Messages are format strings with %s-style arguments (Kotlin callers pass
 * templates without arguments, which are logged as they are).
 */
public final class DebugLog {
    private static final String TAG = "Lormelor";

    private DebugLog() {
    }

    public static void log(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void error(Throwable throwable) {
        // String.valueOf gives the exception's class and message, or "null" when there is no
        // throwable.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void error(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }

    public static void logError(Throwable throwable, String message) {
        error(throwable, message);
    }

    private static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            // Locale.US keeps numbers in the same form whatever the device language.
            return String.format(Locale.US, message, args);
        } catch (IllegalFormatException e) {
            // For example, "Done %d" with "x" cannot be formatted, so the log reads "Done %d [x]".
            return message + " " + Arrays.toString(args);
        }
    }
}
