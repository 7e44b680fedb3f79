/*
 * An OkHttp interceptor that copies identification and auth values from ApiAuth onto every
 * outgoing request before passing it on. Accept, Device-Uuid and ApplicationId are always set.
 * Authorization and Device-Sign are set only when ApiAuth returns a non-null value.
 */
package ua.lormelor.common.network;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import api.ApiAuth;

public class ApiHeadersInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder()
                .header("Accept", "application/vnd.lormelor.v9+json")
                .header("Device-Uuid", ApiAuth.getDeviceUuid())
                .header("ApplicationId", ApiAuth.getApplicationId());
        String token = ApiAuth.getAccessToken();
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }

        if (ApiAuth.getDeviceSign() != null) {
            builder.header("Device-Sign", ApiAuth.getDeviceSign());
        }

        // Custom headers are applied last, and header() replaces any earlier value with the same
        // name, so an entry here overrides the standard headers above.
        Map<String, String> customHeaders = ApiAuth.getCustomHeaders();
        if (customHeaders != null) {
            for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }

        return chain.proceed(builder.build());
    }
}
