/*
 * Declares Retrofit suspend calls for SMS sign-in, registration, code confirmation, phone password
 * reset and the user's device list. Every method returns the Retrofit Response, so non-2xx replies
 * reach the caller as data rather than exceptions. Request maps are serialized by whichever
 * converter the client is built with.
 */
package ua.lormelor.common.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import ua.lormelor.common.models.AuthSmsSendResponse
import ua.lormelor.common.models.DataResponse
import ua.lormelor.common.models.DeviceResponse
import ua.lormelor.common.models.TokenResponse

interface NewApi {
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
     * Same request as the header-less overload, but the passed string is sent unchanged as the
     * Authorization header for this call only.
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
