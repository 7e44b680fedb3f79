package ua.lormelor.common.models;

/**
 * The user's internet provider; its playlist is the address of the M3U of its channels.
 */
public class InternetServiceProvider {
    private final int id;
    private final String name;
    private final String playlist;

    public InternetServiceProvider(int id, String name, String playlist) {
        this.id = id;
        this.name = name;
        this.playlist = playlist;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPlaylist() {
        return playlist;
    }

    @Override
    public String toString() {
        return "ISP " + id + " " + name;
    }
}
