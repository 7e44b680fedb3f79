package ua.lormelor.common.models;

import java.util.ArrayList;

/**
 * A ranked group of channels (POST playlist/categories/top); the app gives it its id.
 */
public class TopCategory {
    private long id;
    private String name;
    private ArrayList<Channel> channels;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }
}
