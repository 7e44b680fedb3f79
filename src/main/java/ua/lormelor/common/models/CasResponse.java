package ua.lormelor.common.models;

/**
 * The backend's answer to a stream request: the address to play.
 */
public class CasResponse {
    private String playbackUrl;

    public String getPlaybackUrl() {
        return playbackUrl;
    }
}
