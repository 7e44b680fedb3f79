package ua.lormelor.common.models;

import ua.lormelor.common.models.prosto.Notifications;
import ua.lormelor.common.models.prosto.Support;

/**
 * The settings the app starts with (GET start): the user's internet provider, the look it gives
 * the app, the support contacts and the user's notifications.
 */
public class SettingsResponse {
    private InternetServiceProvider isp;
    private UserInterface ui;
    private Support support;
    private Notifications notifications;

    public InternetServiceProvider getIsp() {
        return isp;
    }

    public UserInterface getUi() {
        return ui;
    }

    public Support getSupport() {
        return support;
    }

    public Notifications getNotifications() {
        return notifications;
    }
}
