/*
 * Holds one immutable channel category: an id, a sort order, a name and two image addresses, all
 * set once by the constructor. Equality and hashing use only the id, so two categories with the
 * same id but different names count as one in sets and maps.
 */
package ua.lormelor.common.models;

public class ChannelCategory {
    private final long id;
    private final int order;
    private final String name;
    private final String image;
    private final String banner;

    public ChannelCategory(long id, int order, String name, String image, String banner) {
        this.id = id;
        this.order = order;
        this.name = name;
        this.image = image;
        this.banner = banner;
    }

    public long getId() {
        return id;
    }

    public int getOrder() {
        return order;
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

    @Override
    public boolean equals(Object o) {
        return o instanceof ChannelCategory && ((ChannelCategory) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
