package api;

import android.content.Context;
import android.content.Intent;

import okhttp3.ResponseBody;
import retrofit2.Response;

import logging.DebugLog;
import ua.lormelor.common.R;
import ua.lormelor.common.models.ApiError;

/**
 * Reads the backend's error answers ({"status_code": 401, "message": "..."}) and tells the screens
 * about errors the user must see: the GlobalError broadcast (extra ErrorText) and the NoConnection
 * broadcast, which MainActivity listens for.
 */
public final class ApiErrorParser {
    public static final String GLOBAL_ERROR = "lormelor.Broadcast.GlobalError";
    public static final String NO_CONNECTION = "lormelor.Broadcast.NoConnection";
    public static final String EXTRA_ERROR_TEXT = "lormelor.Broadcast.Extra.ErrorText";

    private ApiErrorParser() {
    }

    public static boolean isUnauthorized(int code) {
        return code == 401;
    }

    public static boolean isUnauthorized(Response<?> response) {
        return isUnauthorized(response.code());
    }

    public static boolean isSessionExpired(int code) {
        return isUnauthorized(code);
    }

    /**
     * The session token is no longer accepted (401, or 403 for some endpoints): refreshing it may
     * help.
     */
    public static boolean isTokenExpired(Response<?> response) {
        return response.code() == 401 || response.code() == 403;
    }

    /**
     * The error the backend sent in the body, or null when there is none or it can't be read. The
     * error body can be read only once.
     */
    public static ApiError parseError(Response<?> response) {
        ResponseBody body = response.errorBody();
        if (body == null) {
            return null;
        }
        try {
            ApiError error = ApiClient.gson.fromJson(body.charStream(), ApiError.class);
            return error != null && error.getMessage() != null ? error : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like parseError, but never null: without a readable body the HTTP status and reason stand in.
     */
    public static ApiError parse(Response<?> response) {
        ApiError error = parseError(response);
        return error != null ? error : new ApiError(response.code(), response.message());
    }

    public static void handleError(Context context, Response<?> response, String request) {
        ApiError error = parseError(response);
        showError(context, error != null ? error.getErrorMessage() : null, response.code(), request);
    }

    /**
     * @param request what failed ("start", "playlist", "user", "token"), for the log
     */
    public static void showError(Context context, String message, int code, String request) {
        DebugLog.error("%s failed (%s): %s", request, code, message);
        if (message == null || message.isEmpty()) {
            message = context.getString(R.string.error_service_unavailable);
        }
        Intent intent = new Intent(GLOBAL_ERROR);
        intent.putExtra(EXTRA_ERROR_TEXT, message);
        context.sendBroadcast(intent);
    }

    public static void reportError(Context context, String message, int code, String request) {
        showError(context, message, code, request);
    }

    public static void showServerError(Context context) {
        showError(context, null, 500, "server");
    }

    public static void showNoConnection(Context context) {
        DebugLog.error("no connection");
        context.sendBroadcast(new Intent(NO_CONNECTION));
    }

    public static void showNoConnectionError(Context context) {
        showNoConnection(context);
    }

    public static void reportNoConnection(Context context) {
        showNoConnection(context);
    }
}
