/*
 * Retrofit declarations for the video-on-demand backend: catalogue, collections, people, history,
 * favorites, ratings, search, streams, stats and orders. Most endpoints come in pairs that hit the
 * same path and differ only in the envelope the body is parsed into, VodResponse or DataResponse.
 * Callers must pick the variant that matches the reply's shape. Suspend methods returning Response
 * leave status handling to the caller, while searchSync returns a Call that runs nothing until it
 * is executed or enqueued.
 */
package ua.lormelor.common.network

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import ua.lormelor.common.models.DataResponse
import ua.lormelor.common.models.plans.OrderResponse
import ua.lormelor.common.models.vod.Category
import ua.lormelor.common.models.vod.Collection
import ua.lormelor.common.models.vod.Configuration
import ua.lormelor.common.models.vod.Digest
import ua.lormelor.common.models.vod.FilterResponse
import ua.lormelor.common.models.vod.MainCollections
import ua.lormelor.common.models.vod.Module
import ua.lormelor.common.models.vod.People
import ua.lormelor.common.models.vod.SeriesSeason
import ua.lormelor.common.models.vod.Stream
import ua.lormelor.common.models.vod.User
import ua.lormelor.common.models.vod.Video
import ua.lormelor.common.models.vod.Videos
import ua.lormelor.common.models.vod.VodResponse
import ua.lormelor.common.models.vod.VodSearch

interface VodApi {
    @GET("configuration")
    suspend fun getConfiguration(): Response<VodResponse<Configuration>>

    @GET("configuration")
    suspend fun getConfiguration2(): Response<DataResponse<Configuration>>

    @GET("user")
    suspend fun getUser(): Response<VodResponse<User>>

    @GET("filter")
    suspend fun getFilters(): Response<VodResponse<FilterResponse>>

    @GET("filter")
    suspend fun getFilters2(): Response<DataResponse<FilterResponse>>

    @GET("main")
    suspend fun getMain(): Response<DataResponse<MainCollections>>

    @GET("main")
    suspend fun main(): Response<VodResponse<MainCollections>>

    @GET("module")
    suspend fun getModule(@Query("id") id: Int): Response<VodResponse<Module>>

    @GET("module")
    suspend fun getModule2(@Query("id") id: Int): Response<DataResponse<Module>>

    /**
     * The String filters are non-null and always added as query keys, while typhlo and sign are
     * left out of the URL whenever they are null; offset and limit are sent as given.
     */
    @GET("collection")
    suspend fun getCollection(
        @Query("id") id: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("sort") sort: String,
        @Query("genre") genre: String,
        @Query("country") country: String,
        @Query("year") year: String,
        @Query("audio") audio: String,
        @Query("subtitle") subtitle: String,
        @Query("typhlo") typhlo: Int?,
        @Query("sign") sign: Int?
    ): Response<VodResponse<Collection>>

    /**
     * Same query keys as the first getCollection, parsed into a DataResponse instead.
     */
    @GET("collection")
    suspend fun getCollection2(
        @Query("id") id: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("sort") sort: String,
        @Query("genre") genre: String,
        @Query("country") country: String,
        @Query("year") year: String,
        @Query("audio") audio: String,
        @Query("subtitle") subtitle: String,
        @Query("typhlo") typhlo: Int?,
        @Query("sign") sign: Int?
    ): Response<DataResponse<Collection>>

    @GET("digest")
    suspend fun getDigest(@Query("id") id: Int): Response<VodResponse<Digest>>

    @GET("digest")
    suspend fun getDigest2(@Query("id") id: Int): Response<DataResponse<Digest>>

    /**
     * Takes the same filter set as getCollection, so a null typhlo or sign drops that key and
     * every String filter is still sent.
     */
    @GET("category")
    suspend fun getCategory(
        @Query("id") id: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("sort") sort: String,
        @Query("genre") genre: String,
        @Query("country") country: String,
        @Query("year") year: String,
        @Query("audio") audio: String,
        @Query("subtitle") subtitle: String,
        @Query("typhlo") typhlo: Int?,
        @Query("sign") sign: Int?
    ): Response<VodResponse<Category>>

    @GET("category")
    suspend fun getCategory2(
        @Query("id") id: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("sort") sort: String,
        @Query("genre") genre: String,
        @Query("country") country: String,
        @Query("year") year: String,
        @Query("audio") audio: String,
        @Query("subtitle") subtitle: String,
        @Query("typhlo") typhlo: Int?,
        @Query("sign") sign: Int?
    ): Response<DataResponse<Category>>

    /**
     * The slug is sent in place of the numeric id, which is how this overload differs from the
     * numeric one.
     */
    @GET("collection")
    suspend fun getCollection(
        @Query("slug") slug: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Response<VodResponse<Collection>>

    /**
     * Slug-based twin of the overload above, parsed into a DataResponse; no sort or filter keys
     * are sent.
     */
    @GET("collection")
    suspend fun getCollection2(
        @Query("slug") slug: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Response<DataResponse<Collection>>

    @GET("people")
    suspend fun getPeople(@Query("id") id: Long): Response<VodResponse<People>>

    @GET("people")
    suspend fun getPerson(@Query("id") id: Long): Response<DataResponse<People>>

    /**
     * A null module leaves out the module key, so the request then carries only list.
     */
    @GET("history")
    suspend fun history(
        @Query("list") list: String,
        @Query("module") module: Int?
    ): Response<VodResponse<Videos>>

    /**
     * Each nullable key is dropped when null, so list X with everything else null sends just
     * history?list=X.
     */
    @GET("history")
    suspend fun getHistory(
        @Query("list") list: String,
        @Query("module") module: Int?,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?
    ): Response<DataResponse<Videos>>

    /**
     * With a null id only the list key goes out on the DELETE; with an id both keys are sent.
     */
    @DELETE("history")
    suspend fun delHistory(
        @Query("list") list: String,
        @Query("id") id: Long?
    ): Response<Unit>

    /**
     * The argument is sent as the type query key.
     */
    @GET("favorites")
    suspend fun getFavorites(@Query("type") type: String): Response<VodResponse<Videos>>

    @GET("favorites")
    suspend fun getFavorite(@Query("type") type: String): Response<DataResponse<Videos>>

    /**
     * Removal and putToFavorites use the same favorites path and the same id and type keys, so the
     * HTTP verb alone, DELETE versus PUT, tells them apart.
     */
    @DELETE("favorites")
    suspend fun delFromFavorites(
        @Query("id") id: Long,
        @Query("type") type: String
    ): Response<Void>

    @PUT("favorites")
    suspend fun putToFavorites(
        @Query("id") id: Long,
        @Query("type") type: String
    ): Response<Void>

    /**
     * Sent as DELETE on rating with the same keys putLike sends with PUT, so the verb alone
     * carries the choice.
     */
    @DELETE("rating")
    suspend fun putDislike(
        @Query("id") id: Long,
        @Query("type") type: String
    ): Response<Void>

    @PUT("rating")
    suspend fun putLike(
        @Query("id") id: Long,
        @Query("type") type: String
    ): Response<Void>

    /**
     * Not a suspend function: the returned Call does nothing until execute() blocks the calling
     * thread or enqueue() runs it in the background. A Call can run only once, so clone() is
     * needed to repeat it.
     */
    @GET("search")
    fun searchSync(
        @Query("query") query: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Call<VodResponse<VodSearch>>

    /**
     * Coroutine form of searchSync with the same keys and envelope; getSearchResult below differs
     * only by parsing into DataResponse.
     */
    @GET("search")
    suspend fun search(
        @Query("query") query: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Response<VodResponse<VodSearch>>

    @GET("search")
    suspend fun getSearchResult(
        @Query("query") query: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Response<DataResponse<VodSearch>>

    @GET("trailer")
    suspend fun getProgramTrailer(@Query("id") id: Long): Response<VodResponse<Stream>>

    @GET("trailer")
    suspend fun getProgramTrailer2(@Query("id") id: Long): Response<DataResponse<Stream>>

    @GET("program")
    suspend fun getProgram(@Query("id") id: Long): Response<VodResponse<Video>>

    @GET("program")
    suspend fun getProgram2(@Query("id") id: Long): Response<DataResponse<Video>>

    @GET("episodes")
    suspend fun getSeriesSeason(@Query("id") id: Long): Response<VodResponse<SeriesSeason>>

    @GET("episodes")
    suspend fun getSeriesSeason2(@Query("id") id: Long): Response<DataResponse<SeriesSeason>>

    @GET("video")
    suspend fun getVideo(@Query("id") id: Long): Response<VodResponse<Video>>

    @GET("video")
    suspend fun getVideo2(@Query("id") id: Long): Response<DataResponse<Video>>

    /**
     * Declares no return type, so the status is not handed back and a non-2xx reply is thrown as
     * an HttpException. A null catchup leaves that key out; otherwise it is sent as true or false.
     */
    @GET("stats")
    suspend fun vodStats(
        @Query("id") id: Long,
        @Query("duration") duration: Long,
        @Query("catchup") catchup: Boolean?
    )

    @GET("stream")
    suspend fun getStream(
        @Query("id") id: Long,
        @Query("trailer") trailer: Boolean,
        @Query("audio") audio: String
    ): Response<VodResponse<Stream>>

    @GET("stream")
    suspend fun getStream2(
        @Query("id") id: Long,
        @Query("trailer") trailer: Boolean,
        @Query("audio") audio: String
    ): Response<DataResponse<Stream>>

    /**
     * The price fills the path segment, e.g. 150 gives order/150; the reply is parsed into
     * OrderResponse.
     */
    @PUT("order/{price}")
    suspend fun putOrder(@Path("price") price: Int): Response<OrderResponse>

    /**
     * The String goes through the client's converter before sending, so its exact encoding on the
     * wire depends on that converter.
     */
    @POST("payment/android/validate")
    suspend fun postValidateAndroidIap(@Body data: String): Response<Void>

    /**
     * The email map becomes the body and order fills the path, e.g. order 7 posts to
     * order/7/emailpaymentlink.
     */
    @POST("order/{order}/emailpaymentlink")
    suspend fun postEmailPayOrder(@Body email: Map<String, String>, @Path("order") order: Int): Response<Void>
}
