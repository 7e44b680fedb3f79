package ua.lormelor.common.models.vod;

/**
 * What a plan offers of the VOD service.
 */
public class PlanVod {
    private String splash;
    private String description;

    public String getSplash() {
        return splash;
    }

    public String getDescription() {
        return description;
    }
}
