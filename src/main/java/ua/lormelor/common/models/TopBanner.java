package ua.lormelor.common.models;

import java.util.Date;

/**
 * A promotion on the main screen. Type 2 announces a programme of a channel (channelId) between
 * start and stop; action is what opening it does (a deep link).
 */
public class TopBanner {
    private int id;
    private int type;
    private String title;
    private String image;
    private String banner;
    private String action;
    private int channelId;
    private Date start;
    private Date stop;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getBanner() {
        return banner;
    }

    public String getAction() {
        return action != null ? action : "";
    }

    public int getChannelId() {
        return channelId;
    }

    public Date getStart() {
        return start;
    }

    public Date getStop() {
        return stop;
    }
}
