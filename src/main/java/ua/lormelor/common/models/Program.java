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

    /**
     * In milliseconds.
     */
    public long getDuration() {
        return stop.getTime() - start.getTime();
    }
}
