package ua.lormelor.common.models;

/**
 * The last signed-in session kept on the device: its token and user.
 */
public class UserProfile {
    private final String jwt;
    private final User user;

    public UserProfile(String jwt, User user) {
        this.jwt = jwt;
        this.user = user;
    }

    public String getJwt() {
        return jwt;
    }

    public User getUser() {
        return user;
    }
}
