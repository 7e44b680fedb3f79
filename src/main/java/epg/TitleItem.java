/*
 * Holds one title string; the guide uses it for day-heading dividers.
 */
package epg;

public class TitleItem {

    private String title;

    public TitleItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
