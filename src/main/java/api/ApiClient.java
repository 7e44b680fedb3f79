/*
 * Builds one Retrofit setup in init and wraps each backend call in a static method that enqueues
 * it. init must run first: until then api, retrofit, baseUrl, newApi and vodApi are null, and
 * every call wrapper throws NullPointerException. The three service interfaces share one
 * OkHttpClient with 15 s connect and 30 s read timeouts. Every wrapper except getCasPlay returns
 * nothing and reports only through its Callback. requestToken alone derives a separate client with
 * its own read timeout.
 */
package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ua.lormelor.common.R;
import ua.lormelor.common.models.CasResponse;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.LitePrograms;
import ua.lormelor.common.models.Programs;
import ua.lormelor.common.models.PromoCodeResponse;
import ua.lormelor.common.models.QrCodeResponse;
import ua.lormelor.common.models.SettingsResponse;
import ua.lormelor.common.models.TopBanners;
import ua.lormelor.common.models.TopCategoriesResponse;
import ua.lormelor.common.models.TopChannels;
import ua.lormelor.common.models.UserInfoResponse;
import ua.lormelor.common.models.plans.OrderResponse;
import ua.lormelor.common.models.plans.PlansResponse;
import ua.lormelor.common.network.ApiHeadersInterceptor;
import ua.lormelor.common.network.DefaultHeadersInterceptor;
import ua.lormelor.common.network.LormeLorApi;
import ua.lormelor.common.network.NewApi;
import ua.lormelor.common.network.VodApi;

/**
 * The backend's Retrofit services and one method per call the app makes. The base URL is the
 * api_base_url resource. Every request carries the headers of ApiHeadersInterceptor and
 * DefaultHeadersInterceptor, and callbacks run on the main thread.
 */
public final class ApiClient {
    /**
     * Dates travel as ISO 8601 ("2024-05-01T18:30:00Z").
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * Shared by the Gson converter and ApiErrorParser, so request bodies, responses and error
     * bodies all read dates the same way.
     */
    public static final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

    /**
     * These are set by init and stay null before it, like the private fields below.
     */
    public static NewApi newApi;
    public static VodApi vodApi;
    private static LormeLorApi api;
    /**
     * Kept so that requestToken can derive a copy with a different read timeout.
     */
    private static Retrofit retrofit;
    /**
     * Kept for getPaymentUrl, which appends order paths to the raw string.
     */
    private static String baseUrl;

    private ApiClient() {
    }

    /**
     * Calling init again replaces every service with new instances built from the current base URL
     * resource.
     */
    public static void init(Context context) {
        baseUrl = context.getString(R.string.api_base_url);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Retrofit hands each callback to this executor, which posts it to the main looper, so
        // callbacks may touch views directly.
        Executor mainThread = mainHandler::post;
        // Application interceptors run in the order they are added, so DefaultHeadersInterceptor
        // sees each request before ApiHeadersInterceptor does.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new DefaultHeadersInterceptor())
                .addInterceptor(new ApiHeadersInterceptor())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // Retrofit tries converter factories in order, so the scalars converter claims String and
        // primitive types before Gson gets them.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(mainThread)
                // Plain strings (the playlist, the purchase) go as text, everything else as JSON.
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        api = retrofit.create(LormeLorApi.class);
        newApi = retrofit.create(NewApi.class);
        vodApi = retrofit.create(VodApi.class);
    }

    /**
     * Base64 of the value's bytes (as the MAC address headers are sent).
     */
    public static String encode(String value) {
        // Base64.DEFAULT ends the output with a newline and wraps long output, so "ab" becomes
        // "YWI=\n".
        return Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
    }

    /**
     * The web page where an order is paid, opened in the browser.
     */
    public static String getPaymentUrl(int orderId) {
        // This is plain string concatenation, not URL resolution: for order 7 the result is the
        // base URL followed by "order/7/pay".
        return baseUrl + "order/" + orderId + "/pay";
    }

    // region Session
    public static void login(Map<String, String> credentials, Callback<Map<String, String>> callback) {
        // Each wrapper returns at once. The outcome, HTTP errors included, arrives only in the
        // callback on the main thread.
        api.getLogin(credentials).enqueue(callback);
    }

    public static void loginWithFirebase(Map<String, String> token, Callback<Map<String, String>> callback) {
        api.postFirebaseToken(token).enqueue(callback);
    }

    /**
     * Registration by phone and resending a code answer with no body (Void), while the other
     * session calls return the backend's string map.
     */
    public static void register(Map<String, String> params, Callback<Void> callback) {
        api.getRegisterPhone(params).enqueue(callback);
    }

    public static void registerWithEmail(Map<String, String> params, Callback<Map<String, String>> callback) {
        api.getRegister(params).enqueue(callback);
    }

    public static void confirmPhone(Map<String, String> params, Callback<Map<String, String>> callback) {
        api.confirmPhone(params).enqueue(callback);
    }

    public static void resendCode(Map<String, String> params, Callback<Void> callback) {
        api.resendCode(params).enqueue(callback);
    }

    public static void requestQrCode(Callback<QrCodeResponse> callback) {
        api.getCode().enqueue(callback);
    }

    /**
     * Waits up to timeoutSeconds for the QR code to be confirmed on another device.
     */
    public static void requestToken(int timeoutSeconds, String code, RequestBody key, Callback<Map<String, String>> callback) {
        // The cast holds because init gave Retrofit an OkHttpClient. The copy keeps the
        // interceptors and connect timeout and only lengthens the read wait, so waiting for
        // confirmation isn't cut off at 30 s.
        OkHttpClient client = ((OkHttpClient) retrofit.callFactory()).newBuilder()
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        // A one-off Retrofit and service are built for each call, so the shared api keeps its 30 s
        // read timeout.
        retrofit.newBuilder().client(client).build().create(LormeLorApi.class)
                .getCodeToken(code, key).enqueue(callback);
    }

    public static void getUserInfo(Callback<UserInfoResponse> callback) {
        api.getUserInfo().enqueue(callback);
    }

    public static void refreshToken(Callback<Map<String, String>> callback) {
        api.getRefreshToken().enqueue(callback);
    }

    public static void logout(int userId, Callback<Void> callback) {
        api.logout(userId).enqueue(callback);
    }

    /**
     * The authorization value comes from the caller and is not read from ApiAuth here.
     */
    public static void deleteDevice(String authorization, String deviceUuid, Callback<Void> callback) {
        api.delDevice(authorization, deviceUuid).enqueue(callback);
    }
    // endregion

    // region Channels and programmes
    public static void getSettings(Callback<SettingsResponse> callback) {
        api.getSettings().enqueue(callback);
    }

    /**
     * @param playlist the Base64 of the provider's M3U playlist
     */
    public static void getChannels(String playlist, Callback<Map<String, ArrayList<Channel>>> callback) {
        api.getPlaylist(playlist).enqueue(callback);
    }

    public static void getTopChannels(Set<Integer> channelIds, Callback<TopChannels> callback) {
        api.getTopPlaylist(channelIds).enqueue(callback);
    }

    public static void getTopCategories(Set<Integer> channelIds, Callback<TopCategoriesResponse> callback) {
        api.getTopCategories(channelIds).enqueue(callback);
    }

    public static void getTopBanners(Set<Integer> channelIds, Callback<TopBanners> callback) {
        api.getTopBanners(channelIds).enqueue(callback);
    }

    public static void addFavorite(int channelId, Callback<Void> callback) {
        api.putChannelToFavorites(channelId).enqueue(callback);
    }

    public static void removeFavorite(int channelId, Callback<Void> callback) {
        api.deleteChannelFromFavorites(channelId).enqueue(callback);
    }

    public static void getLitePrograms(Set<Integer> channelIds, Callback<LitePrograms> callback) {
        api.getLitePrograms(channelIds).enqueue(callback);
    }

    public static void getFullPrograms(int channelId, Callback<Programs> callback) {
        api.getFullPrograms(channelId).enqueue(callback);
    }

    /**
     * A CAS address (absolute) asked for the address to play; the call can be cancelled.
     */
    public static Call<CasResponse> getCasPlay(String url, Callback<CasResponse> callback) {
        // The call is enqueued before it is returned. A caller that cancels it gets onFailure in
        // the callback rather than no answer.
        Call<CasResponse> call = api.getCasPlay(url);
        call.enqueue(callback);
        return call;
    }
    // endregion

    // region Plans and orders
    public static void getPlans(Callback<PlansResponse> callback) {
        api.getPlans().enqueue(callback);
    }

    public static void createOrder(int priceId, Callback<OrderResponse> callback) {
        api.putOrder(priceId).enqueue(callback);
    }

    public static void sendPaymentLink(Map<String, String> email, int orderId, Callback<Void> callback) {
        api.postEmailPayOrder(email, orderId).enqueue(callback);
    }

    /**
     * @param orderData the Base64 of the purchase JSON
     */
    public static void confirmPurchase(String orderData, Callback<Void> callback) {
        api.postValidateAndroidIap(orderData).enqueue(callback);
    }

    public static void usePromoCode(String code, Callback<PromoCodeResponse> callback) {
        api.postPromoCode(code).enqueue(callback);
    }

    public static void cancelSubscription(int subscriptionId, Callback<Void> callback) {
        api.deleteSubscription(subscriptionId).enqueue(callback);
    }
    // endregion
}
