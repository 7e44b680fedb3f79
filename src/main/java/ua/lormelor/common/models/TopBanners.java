/*
 * Pairs the list of top banners with a ttl date, as Programs does.
 */
package ua.lormelor.common.models;

import java.util.Date;
import java.util.List;

public class TopBanners {
    private List<TopBanner> data;
    private Date ttl;

    public List<TopBanner> getData() {
        return data;
    }

    public Date getTtl() {
        return ttl;
    }
}
