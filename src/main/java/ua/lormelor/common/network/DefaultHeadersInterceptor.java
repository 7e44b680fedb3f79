/*
 * An interceptor that stamps each request with the client's user agent, a language taken from the
 * default locale at call time, and a fixed dark theme, replacing any headers with the same names.
 */
package ua.lormelor.common.network;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import api.ApiAuth;

public class DefaultHeadersInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder()
                .header("User-Agent", ApiAuth.getUserAgent())
                .header("Accept-Language", ApiAuth.getLanguage(Locale.getDefault()))
                .header("User-Theme", "dark")
                .build());
    }
}
