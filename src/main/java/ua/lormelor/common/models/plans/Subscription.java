package ua.lormelor.common.models.plans;

import java.util.Date;

/**
 * A plan the user has paid for, watchable until expiresAt.
 */
public class Subscription {
    private int id;
    private int planId;
    private String name;
    private Date expiresAt;
    /**
     * The backend's wording of the expiry, e.g. "Renews on 1 June".
     */
    private String expiresAtTitle;
    private boolean recurrent;

    public int getId() {
        return id;
    }

    public int getPlanId() {
        return planId;
    }

    public String getName() {
        return name;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public String getExpiresAtTitle() {
        return expiresAtTitle;
    }

    public boolean isRecurrent() {
        return recurrent;
    }
}
