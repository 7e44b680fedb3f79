package ua.lormelor.common.models.plans;

import java.util.ArrayList;

import ua.lormelor.common.models.Channel;

/**
 * The channels a plan holds, under one heading.
 */
public class ChannelGroup {
    private String name;
    private ArrayList<Channel> channels;

    public String getName() {
        return name;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }
}
