package app.connection

import kotlinx.coroutines.CancellationException
import retrofit2.Response
import ua.lormelor.common.models.vod.VodResponse

/**
 * A value being loaded from the backend: loading, loaded, or failed with a status (0 when no
 * answer came) and a message. Not sealed: screens that never see Loading handle only Success and
 * Error.
 */
abstract class Resource<out T> {
    data class Success<out T>(val data: T) : Resource<T>()

    data class Error(val status: Int, val message: String) : Resource<Nothing>()

    data class Loading(val loading: Boolean) : Resource<Nothing>()

    companion object {
        fun <T> success(data: T): Resource<T> = Success(data)

        fun error(status: Int, message: String): Resource<Nothing> = Error(status, message)

        fun unknownError(): Resource<Nothing> = Error(-1, "Unknown error")

        fun loading(loading: Boolean): Resource<Nothing> = Loading(loading)

        /**
         * Runs a VOD call and unwraps the data of its envelope.
         */
        suspend fun <T> request(call: suspend () -> Response<VodResponse<T>>): Resource<T> {
            return try {
                val response = call()
                val data = response.body()?.data
                if (response.isSuccessful && data != null) Success(data)
                else Error(response.code(), response.message())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Error(0, e.message ?: e.toString())
            }
        }
    }
}
