package ua.lormelor.common.models;

import java.util.Date;

/**
 * A programme of a channel's guide.
 */
public class Program {
    private int id;
    private int channelId;
    private String title;
    private Date start;
    private Date stop;
    private boolean hasArchive;
    /**
     * The CAS addresses of the recording and of the live stream from the programme's start.
     */
    private String url;
    private String timeshiftUrl;

    public int getId() {
        return id;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public Date getStart() {
        return start;
    }

    public Date getStop() {
        return stop;
    }

    public boolean isHasArchive() {
        return hasArchive;
    }

    public String getUrl() {
        return url;
    }

    public String getTimeshiftUrl() {
        return timeshiftUrl;
    }

    /**
     * In milliseconds.
     */
    public long getDuration() {
        return stop.getTime() - start.getTime();
    }
}
