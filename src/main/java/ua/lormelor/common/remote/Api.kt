/*
 * Retrofit declarations for the main backend: user info and start settings, channel playlists and
 * program guides, plans, color schemes and token refresh. They also cover top categories, channels
 * and banners, favorite channels, startup popups, arbitrary URLs, logout, and the SMS auth and
 * device calls NewApi also declares. Most replies are parsed into a DataResponse envelope. The
 * refresh, token and device calls use their own shapes, and three methods return nothing.
 */
package ua.lormelor.common.remote

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url
import ua.lormelor.common.models.AuthSmsSendResponse
import ua.lormelor.common.models.CasResponse
import ua.lormelor.common.models.Channel
import ua.lormelor.common.models.ColorScheme
import ua.lormelor.common.models.DataResponse
import ua.lormelor.common.models.DeviceResponse
import ua.lormelor.common.models.PlaylistCollection
import ua.lormelor.common.models.Program
import ua.lormelor.common.models.ProgramAdditional
import ua.lormelor.common.models.StartupPopup
import ua.lormelor.common.models.StartupPopupChain
import ua.lormelor.common.models.TokenResponse
import ua.lormelor.common.models.TopBanner
import ua.lormelor.common.models.TopCategory
import ua.lormelor.common.models.User
import ua.lormelor.common.models.UserSettings
import ua.lormelor.common.models.plans.Plan

interface Api {
    @GET("user/info")
    suspend fun getUserInfo(): Response<DataResponse<User>>

    @GET("start")
    suspend fun getSettings(): Response<DataResponse<UserSettings>>

    /**
     * The declared Content-Type replaces whatever media type the converter would give the String
     * body, so it goes out labelled as UTF-8 plain text.
     */
    @Headers("Content-Type: text/plain; charset=UTF-8")
    @POST("playlist")
    suspend fun getChannels(@Body request: String?): Response<DataResponse<List<Channel>>>

    /**
     * The body is a list of Int ids; the reply maps each Int key to a list of programs, as parsed
     * by the converter.
     */
    @POST("program/lite")
    suspend fun getLitePrograms(@Body channels: List<Int>): Response<DataResponse<Map<Int, List<Program>>>>

    @GET("program/full/{channel_id}")
    suspend fun getFullPrograms(@Path("channel_id") channelId: Int): Response<DataResponse<List<Program>>>

    /**
     * Both ids fill path segments, e.g. channel 3 and program 900 give
     * program/full/3/900/additional.
     */
    @GET("program/full/{channel_id}/{program_id}/additional")
    suspend fun getProgramAdd(
        @Path("channel_id") channelId: Int,
        @Path("program_id") programId: Long
    ): Response<DataResponse<ProgramAdditional>>

    @GET("plans")
    suspend fun getPlans(): Response<DataResponse<List<Plan>>>

    @GET("device/schemes")
    suspend fun getSchemes(): Response<DataResponse<List<ColorScheme>>>

    @PUT("device/schemes/{id}")
    suspend fun putScheme(@Path("id") schemeId: Int): Response<Unit>

    /**
     * Parsed straight into a string map, without the DataResponse envelope most other calls here
     * use.
     */
    @GET("auth/token/refresh")
    suspend fun getRefreshToken(): Response<Map<String, String>>

    /**
     * The Content-Type header is fixed to JSON for the list body, overriding the converter's media
     * type.
     */
    @Headers("Content-Type: application/json")
    @POST("playlist/categories/top")
    suspend fun getTopCategories(@Body data: List<Int>?): Response<DataResponse<List<TopCategory>>>

    @POST("playlist/top")
    suspend fun getTopChannels(@Body data: List<Int>?): Response<DataResponse<List<Int>>>

    /**
     * No return type: the status is not returned, and a non-2xx reply is thrown as an
     * HttpException.
     */
    @POST("favorites/order")
    suspend fun postFavoritesOrder(@Body data: List<Int>)

    @POST("banners/top")
    suspend fun getTopBanners(@Body data: List<Int>?): Response<DataResponse<List<TopBanner>>>

    @GET("banners/vod/{module_id}")
    suspend fun getTopBannersForVod(
        @Path("module_id") moduleId: Int
    ): Response<DataResponse<List<TopBanner>>>

    /**
     * Like postFavoritesOrder and deleteChannelFromFavorites, this returns nothing, so failures
     * reach the caller only as thrown exceptions.
     */
    @PUT("favorite/{channel}")
    suspend fun putChannelToFavorites(@Path("channel") channelId: Int)

    @DELETE("favorite/{channel}")
    suspend fun deleteChannelFromFavorites(@Path("channel") channelId: Int)

    @GET("popups")
    suspend fun getStartupPopup(): Response<DataResponse<List<StartupPopup>>>

    @GET("popups/chains")
    suspend fun getStartupPopupsChains(): Response<DataResponse<List<StartupPopupChain>>>

    @PUT("popups/{id}/view")
    suspend fun putStartupPopup(@Path("id") id: Int): Response<Void>

    @PUT("popups/{id}/close")
    suspend fun closeStartupPopup(@Path("id") id: Int): Response<Void>

    @GET
    suspend fun getResponse(@Url url: String): Response<ResponseBody>

    /**
     * The play string is sent unchanged as the Authorization header, and the address is taken
     * whole from url, as in getResponse.
     */
    @GET
    suspend fun getPlay(@Header("Authorization") play: String, @Url url: String): Response<CasResponse>

    @GET("playlist/collections")
    suspend fun getPlaylistCollections(): Response<DataResponse<List<PlaylistCollection>>>

    @GET("auth/logout/{user_id}")
    suspend fun logout(@Path("user_id") user: Int): Response<Unit>

    @POST("auth/sms/send")
    suspend fun postSmsSend(@Body body: Map<String, String>): Response<DataResponse<AuthSmsSendResponse>>

    @POST("auth/sms/register")
    suspend fun postSmsRegister(@Body body: Map<String, String>): Response<TokenResponse>

    @POST("auth/sms/confirm")
    suspend fun postSmsCodeConfirm(@Body body: Map<String, String>): Response<TokenResponse>

    @POST("auth/password/phone/reset/confirm")
    suspend fun postResetConfirmation(@Body body: Map<String, String>): Response<TokenResponse>

    @GET("user/devices")
    suspend fun getDevices(): Response<DeviceResponse>

    /**
     * Sends an explicit Authorization value for this one request; the header-less overload
     * declares no such header.
     */
    @GET("user/devices")
    suspend fun getDevices(@Header("Authorization") token: String): Response<DeviceResponse>

    @DELETE("user/devices/{uuid}")
    suspend fun delDevice(@Path("uuid") uuid: String): Response<Unit>

    @DELETE("user/devices/{uuid}")
    suspend fun delDevice(
        @Header("Authorization") token: String,
        @Path("uuid") uuid: String
    ): Response<Unit>
}
