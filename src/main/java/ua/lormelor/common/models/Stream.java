package ua.lormelor.common.models;

/**
 * Where a channel's stream is asked for (a CAS address of the backend).
 */
public class Stream {
    public enum Type {
        YOUTVC
    }

    private Type type;
    private String url;

    public Type getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
