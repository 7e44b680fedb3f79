/*
 * Retrofit calls that fetch the next notification and delete notifications; the delete reply has a
 * Void body, so only the status matters.
 */
package ua.lormelor.common.network

import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.GET
import ua.lormelor.common.models.prosto.ProstoNotificationResponse

interface ProstoApi {
    @GET("notifications/next")
    suspend fun getNotification(): Response<ProstoNotificationResponse>

    @DELETE("notifications")
    suspend fun delNotifications(): Response<Void>
}
