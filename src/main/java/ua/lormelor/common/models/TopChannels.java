package ua.lormelor.common.models;

import java.util.Date;
import java.util.List;

/**
 * The most watched channel ids, best first, valid until ttl.
 */
public class TopChannels {
    private List<Integer> data;
    private Date ttl;

    public List<Integer> getData() {
        return data;
    }

    public Date getTtl() {
        return ttl;
    }
}
