package app.tv.cards;

/**
 * Plain holder with no validation; any value, including a negative index, is kept as given.
 */
public class CardData {
    private int index;
    /**
     * Both start empty, so getTitle and getSubtitle return non-null unless a caller sets null.
     */
    private String title = "", subtitle = "";
    /**
     * 0 means no icon; SettingsPresenter loads an image only when this is positive.
     */
    private int iconResource = 0;
    /**
     * Unlike title and subtitle, this stays null until set.
     */
    private String imageUrl;
    private int id;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public enum CardType {
        MOVIE_COMPLETE,
        MOVIE,
        MOVIE_BASE,
        ICON,
        SQUARE_BIG,
        SINGLE_LINE,
        GAME,
        SQUARE_SMALL,
        DEFAULT,
        SIDE_INFO,
        SIDE_INFO_TEST_1,
        TEXT,
        CHARACTER,
        GRID_SQUARE,
        VIDEO_GRID,
    }


    /**
     * Subtitle of CardData
     *
     * @return
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Index of CardData
     *
     * @return
     */
    public int getIndex() {
        return index;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getIconResource() {
        return iconResource;
    }

    /**
     * Title of CardData
     *
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * Accepts a type for CardData; the type is not stored.
     *
     * @param cardType
     */
    public void setType(CardType cardType) {

    }

    /**
     * Set subtitle of CardData
     *
     * @param subtitle
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Set index value of CardData
     *
     * @param index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Set imgUrl of CardData
     *
     * @param imageUrl
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Set icon resource for CardData
     *
     * @param resId
     */
    public void setIconResource(int resId) {
        this.iconResource = resId;
    }

    /**
     * Set title of CardData
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
