package ua.lormelor.common.models;

/**
 * Why the backend refused a stream, and what to tell the user.
 */
public class CasError {
    public enum Type {
        SIMPLE_TEXT, AUTH_TO_SUBSCRIBE, AUTH_FOR_TRIAL, SUBSCRIBE_TO_WATCH, TRIAL_ENDED
    }

    public Type type;
    public String message;
}
