package ua.lormelor.common.models;

import java.util.ArrayList;
import java.util.Date;

/**
 * A channel of the provider's playlist as the backend describes it (POST playlist).
 */
public class Channel {
    private int id;
    private String name;
    private String image;
    private String banner;
    private String url;
    private Source source;
    private ArrayList<ChannelCategory> categories;
    private boolean adult;
    private boolean favorite;
    private int favoriteOrder;
    private boolean hasEpg;
    private boolean hasArchive;
    /**
     * The hours the channel may be watched; null when it has no limit.
     */
    private Date startsAt;
    private Date stopsAt;
    private String searchHelp;
    /**
     * Whether one of the user's plans holds the channel; worked out on the device.
     */
    private transient boolean userAvailable;

    public static class Source {
        private Stream stream;

        public Stream getStream() {
            return stream;
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getBanner() {
        return banner;
    }

    public String getUrl() {
        return url;
    }

    public Source getSource() {
        return source;
    }

    public ArrayList<ChannelCategory> getCategories() {
        return categories;
    }

    public boolean isAdult() {
        return adult;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getFavoriteOrder() {
        return favoriteOrder;
    }

    public boolean hasEpg() {
        return hasEpg;
    }

    public void setHasEpg(boolean hasEpg) {
        this.hasEpg = hasEpg;
    }

    public boolean isHasArchive() {
        return hasArchive;
    }

    public Date getStartsAtDate() {
        return startsAt;
    }

    public Date getStopsAtDate() {
        return stopsAt;
    }

    /**
     * Whether the channel may be watched now, within its hours.
     */
    public boolean isAvailable() {
        Date now = new Date();
        return (startsAt == null || !now.before(startsAt)) && (stopsAt == null || now.before(stopsAt));
    }

    public void setUserAvailable(boolean userAvailable) {
        this.userAvailable = userAvailable;
    }

    public String getSearchHelp() {
        return searchHelp != null ? searchHelp : "";
    }

    /**
     * The key under which the player keeps this channel's zoom.
     */
    public String getZoomPreferencesKey() {
        return "channel.zoom." + id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Channel && ((Channel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Channel " + id + " " + name;
    }
}
