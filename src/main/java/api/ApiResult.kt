/*
 * Turns a suspend Retrofit call into a result: a successful response with a body becomes Success,
 * and anything else becomes Error through ApiErrorParser.parse.
 */
package api

import kotlinx.coroutines.CancellationException
import retrofit2.Response
import ua.lormelor.common.models.ApiError

/**
 * The outcome of a suspend backend call: the body, or the backend's error (status 0 when no
 * answer came).
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()

    data class Error(val error: ApiError) : ApiResult<Nothing>()

    companion object {
        fun <T> success(data: T): ApiResult<T> = Success(data)

        suspend fun <T> safeCall(call: suspend () -> Response<T>): ApiResult<T> {
            return try {
                val response = call()
                val body = response.body()
                // A successful status with a null body, such as 204, is also an Error.
                if (response.isSuccessful && body != null) Success(body)
                else Error(ApiErrorParser.parse(response))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Error(ApiError(0, e.message ?: e.toString()))
            }
        }
    }
}
