/*
 * Exposes the user's profile fields and subscriptions as public mutable fields, with small helpers
 * that look up a subscription by id and test which text fields are filled in.
 */
package ua.lormelor.common.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import ua.lormelor.common.models.plans.Subscription;

/**
 * The signed-in user (GET user/info).
 */
public class User {
    public int id;
    public String email;
    public String name;
    public String phone;
    public String avatar;
    /**
     * The trial lasts 7 days from here (SessionManager.isInTrial).
     */
    public Date trialStartedAt;
    public ArrayList<Subscription> subscriptions;

    public ArrayList<Subscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Searches the list in order and returns the first subscription whose id matches. It returns
     * null when the list is null or holds no match, so callers must check the result.
     */
    public Subscription findSubscriptionById(int subscriptionId) {
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if (subscription.getId() == subscriptionId) {
                    return subscription;
                }
            }
        }
        return null;
    }

    /**
     * An empty string and null both count as missing, because TextUtils.isEmpty returns true for
     * either.
     */
    public boolean hasEmail() {
        return !TextUtils.isEmpty(email);
    }

    public boolean hasName() {
        return !TextUtils.isEmpty(name);
    }

    public boolean hasPhone() {
        return !TextUtils.isEmpty(phone);
    }

    public boolean hasAvatar() {
        return !TextUtils.isEmpty(avatar);
    }
}
