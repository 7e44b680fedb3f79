/*
 * Reads the user from the response's data field through Gson's SerializedName.
 */
package ua.lormelor.common.models;

import com.google.gson.annotations.SerializedName;

public class UserInfoResponse {
    @SerializedName("data")
    private User user;

    public User getUser() {
        return user;
    }
}
