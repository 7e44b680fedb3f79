package formatters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the screens show them, in the device's time zone.
 */
public class TimeFormatter {
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * The time of day, e.g. "18:30".
     */
    public String formatTime(Date date) {
        return timeFormat.format(date);
    }

    /**
     * The date and time, e.g. "01.05.2024 18:30"; "" for no date.
     */
    public static String format(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
    }
}
