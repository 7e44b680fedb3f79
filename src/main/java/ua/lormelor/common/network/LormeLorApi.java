/*
 * A Retrofit interface listing the backend's HTTP endpoints: auth and QR-code login, startup
 * settings, channels, programs, banners, devices, favorites, popups, plans, orders and card
 * payments. Retrofit builds the implementation, and each method returns a Call that the caller
 * executes. Paths resolve against the configured base URL and bodies are encoded by the configured
 * converter. Call<Void> methods discard the response body, ResponseBody methods hand the raw body
 * to the caller to read and close, and the rest parse into model classes such as PlansResponse and
 * OrderResponse.
 */
package ua.lormelor.common.network;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Url;

import ua.lormelor.common.models.CasResponse;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.CostCalculationResponse;
import ua.lormelor.common.models.DeviceResponse;
import ua.lormelor.common.models.IpayAddCardResponse;
import ua.lormelor.common.models.IpayPayResponse;
import ua.lormelor.common.models.LitePrograms;
import ua.lormelor.common.models.PaymentCardResponse;
import ua.lormelor.common.models.Programs;
import ua.lormelor.common.models.PromoCodeResponse;
import ua.lormelor.common.models.QrCodeResponse;
import ua.lormelor.common.models.SettingsResponse;
import ua.lormelor.common.models.StartupPopupResponse;
import ua.lormelor.common.models.StartupPopupsChainsResponse;
import ua.lormelor.common.models.TopBanners;
import ua.lormelor.common.models.TopCategoriesResponse;
import ua.lormelor.common.models.TopChannels;
import ua.lormelor.common.models.TopPrograms;
import ua.lormelor.common.models.UserInfoResponse;
import ua.lormelor.common.models.plans.OrderResponse;
import ua.lormelor.common.models.plans.PlansResponse;

public interface LormeLorApi {
    // region Auth
    @GET("user/info")
    Call<UserInfoResponse> getUserInfo();

    @GET("auth/logout/{user_id}")
    Call<Void> logout(@Path("user_id") int userId);

    /**
     * Auth requests send their fields as a flat string map, and the calls that return data read
     * the reply back into a string map too.
     */
    @POST("auth/register/phone/confirm")
    Call<Map<String, String>> confirmPhone(@Body Map<String, String> body);

    @POST("auth/register/phone/resend")
    Call<Void> resendCode(@Body Map<String, String> body);

    @GET("auth/token/refresh")
    Call<Map<String, String>> getRefreshToken();

    @POST("auth/password/new")
    Call<Void> getPasswordNew(@Body Map<String, String> body);

    @POST("auth/password/phone/new")
    Call<Void> getPhonePasswordNew(@Body Map<String, String> body);

    @POST("auth/password/reset")
    Call<Void> getPasswordReset(@Body Map<String, String> body);

    @POST("auth/password/phone/reset/confirm")
    Call<Map<String, String>> resetConfirmPhone(@Body Map<String, String> body);

    @POST("auth/login")
    Call<Map<String, String>> getLogin(@Body Map<String, String> body);

    @POST("auth/login/firebase/jwt")
    Call<Map<String, String>> postFirebaseToken(@Body Map<String, String> body);

    /**
     * Both the provider and the token or code are path values, so Retrofit URL-encodes them as
     * path segments.
     */
    @GET("auth/{provider}/callback/token/{token}")
    Call<Map<String, String>> getOAuthCallback(@Path("provider") String provider, @Path("token") String token);

    @GET("auth/{provider}/callback/authcode/{code}")
    Call<Map<String, String>> getOAuthCodeCallback(@Path("provider") String provider, @Path("code") String code);

    /**
     * Uses the same endpoint as getRegister, but this variant ignores the response body while
     * getRegister parses it into a map.
     */
    @POST("auth/register")
    Call<Void> getRegisterPhone(@Body Map<String, String> body);

    @POST("auth/register")
    Call<Map<String, String>> getRegister(@Body Map<String, String> body);
    // endregion

    // region Qr Code
    @POST("auth/code/confirm")
    Call<Map<String, String>> postCode(@Body RequestBody key);

    /**
     * The leading slash makes Retrofit resolve this path from the host root rather than under the
     * base URL's path, unlike the other relative paths here.
     */
    @GET("/auth/code/new")
    Call<QrCodeResponse> getCode();

    /**
     * A multipart request that sends key as a part named "key" while the code travels in the path.
     */
    @Multipart
    @POST("auth/code/{code}/login")
    Call<Map<String, String>> getCodeToken(@Path("code") String code, @Part("key") RequestBody key);
    // endregion

    @GET("start")
    @Headers("Connection: close")
    Call<SettingsResponse> getSettings();

    /**
     * Channel id sets go as the request body through the converter, and using a Set means no id
     * appears twice.
     */
    @POST("program/top")
    Call<TopPrograms> getTopPrograms(@Body Set<Integer> channels);

    /**
     * These banner, playlist and category calls declare a JSON content type explicitly, whereas
     * program/top and program/lite leave it to the converter.
     */
    @POST("banners/top")
    @Headers("Content-Type: application/json")
    Call<TopBanners> getTopBanners(@Body Set<Integer> channelIds);

    @GET("banners/vod/{module_id}")
    Call<TopBanners> getTopBannersForVod(@Path(value = "module_id") int moduleId);

    @POST("playlist/top")
    @Headers("Content-Type: application/json")
    Call<TopChannels> getTopPlaylist(@Body Set<Integer> channelIds);

    @POST("playlist/categories/top")
    @Headers("Content-Type: application/json")
    Call<TopCategoriesResponse> getTopCategories(@Body Set<Integer> channelIds);

    /**
     * The playlist body is a raw string marked as UTF-8 plain text. The result maps string keys to
     * channel lists, the same shape that Plan stores through setChannelCats.
     */
    @POST("playlist")
    @Headers("Content-Type: text/plain; charset=UTF-8")
    Call<Map<String, ArrayList<Channel>>> getPlaylist(@Body String body);

    @GET
    Call<CasResponse> getCasPlay(@Url String url);

    @GET
    Call<Void> getCasTick(@Url String url);

    @POST("program/lite")
    Call<LitePrograms> getLitePrograms(@Body Set<Integer> channels);

    @GET("program/full/{channel}")
    Call<Programs> getFullPrograms(@Path(value = "channel") int channel);

    @GET("user/devices")
    Call<DeviceResponse> getDevices();

    /**
     * This overload sends an Authorization value chosen by the caller for this one request, while
     * the overload below sends none itself.
     */
    @DELETE("user/devices/{uuid}")
    Call<Void> delDevice(@Header("Authorization") String authorization, @Path(value = "uuid") String deviceUuid);

    @DELETE("user/devices/{uuid}")
    Call<Void> delDevice(@Path(value = "uuid") String deviceUuid);

    /**
     * The order sent is the set's iteration order, so the Set implementation the caller passes
     * decides the saved order.
     */
    @POST("favorites/order")
    Call<Void> postFavoritesOrder(@Body Set<Integer> channels);

    /**
     * Adding and removing a favorite use the same path, with PUT and DELETE respectively.
     */
    @PUT("favorite/{channel}")
    Call<Void> putChannelToFavorites(@Path(value = "channel") int channel);

    @DELETE("favorite/{channel}")
    Call<Void> deleteChannelFromFavorites(@Path(value = "channel") int channel);

    @GET("popups")
    Call<StartupPopupResponse> getStartupPopup();

    /**
     * Viewing and closing a popup are separate PUTs on the popup id, each with no request body and
     * no response body read.
     */
    @PUT("popups/{id}/view")
    Call<Void> putStartupPopup(@Path(value = "id") int id);

    @GET("popups/chains")
    Call<StartupPopupsChainsResponse> getStartupPopupsChains();

    @PUT("popups/{id}/close")
    Call<Void> closeStartupPopup(@Path(value = "id") int id);

    /**
     * Both plan lists parse into PlansResponse, whose data field holds the Plan objects.
     */
    @GET("plans")
    Call<PlansResponse> getPlans();

    /**
     * Sends the purchase data as a raw string body; only the status matters because the reply body
     * is discarded.
     */
    @POST("payment/android/validate")
    Call<Void> postValidateAndroidIap(@Body String orderData);

    @GET("user/subscription/{subscription_id}/plans")
    Call<PlansResponse> getPlansForSubscription(@Path(value = "subscription_id") int subscriptionId);

    @GET("payment/portmone/cards")
    Call<PaymentCardResponse> getPaymentCards();

    @DELETE("payment/portmone/cards/{alias}")
    Call<Void> delPaymentCard(@Path(value = "alias") String alias);

    /**
     * The order calls return OrderResponse, and its int id fits the order path value used by
     * payWithCard, getIpayPay and postEmailPayOrder.
     */
    @PUT("payment/portmone/{subscription_id}/{price_id}/{card_alias}")
    Call<OrderResponse> putSubscriptionOrder(@Path(value = "subscription_id") int subscriptionId, @Path(value = "price_id") int priceId, @Path(value = "card_alias") String cardAlias);

    /**
     * Two ints in the path select the subscription and the price whose cost is calculated.
     */
    @GET("user/subscription/{subscription_id}/{price_id}/cost-calculation")
    Call<CostCalculationResponse> getCostCalculation(@Path(value = "subscription_id") int subscriptionId, @Path(value = "price_id") int priceId);

    @POST("order/{order}/emailpaymentlink")
    Call<Void> postEmailPayOrder(@Body Map<String, String> email, @Path(value = "order") int order);

    /**
     * The promo code is a path segment and is URL-encoded by Retrofit.
     */
    @POST("order/promo/{code}")
    Call<PromoCodeResponse> postPromoCode(@Path(value = "code") String code);

    @DELETE("user/subscription/{subscription}")
    Call<Void> deleteSubscription(@Path(value = "subscription") int subscription);

    @PUT("order/{price}")
    Call<OrderResponse> putOrder(@Path(value = "price") int price);

    @PUT("payment/portmone/order/{price}/{alias}")
    Call<OrderResponse> putCardOrder(@Path(value = "price") int price, @Path(value = "alias") String alias);

    @GET("payment/portmone/pay/{order}/{alias}")
    Call<Void> payWithCard(@Path(value = "order") int order, @Path(value = "alias") String alias);

    /**
     * A form-encoded POST that sends alias as a form field to the same path that getPaymentCards
     * reads with GET.
     */
    @FormUrlEncoded
    @POST("payment/portmone/cards")
    Call<ResponseBody> addCard(@Field("alias") String alias);

    /**
     * The iPay calls that return ResponseBody leave parsing to the caller, who must also close the
     * body.
     */
    @POST("payment/ipay/card")
    Call<IpayAddCardResponse> addIpayCard();

    @GET("payment/ipay/check")
    Call<ResponseBody> getIpayCheck();

    @GET("payment/ipay/pay/{order}/{alias}")
    Call<IpayPayResponse> getIpayPay(@Path(value = "order") int order, @Path(value = "alias") String alias);

    /**
     * Takes a raw string body, like postValidateAndroidIap.
     */
    @POST("payment/ipay/verification/otp")
    Call<ResponseBody> postIpayOTPVerification(@Body String orderData);

    /**
     * Removes an iPay card with a DELETE on its alias, as delPaymentCard does on the portmone card
     * path.
     */
    @DELETE("payment/ipay/card/{alias}")
    Call<ResponseBody> delIpayCard(@Path(value = "alias") String alias);
}
