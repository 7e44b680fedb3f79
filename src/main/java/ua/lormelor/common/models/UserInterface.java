package ua.lormelor.common.models;

/**
 * The provider's look of the app: its colour ("#RRGGBB"), logo and splash background image.
 */
public class UserInterface {
    private String primaryColor;
    private String logo;
    private String splashPattern;
    private boolean showPoweredBy;

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getLogo() {
        return logo;
    }

    public String getSplashPattern() {
        return splashPattern;
    }

    public boolean isShowPoweredBy() {
        return showPoweredBy;
    }
}
