package app.channels

import api.ApiClient
import api.ApiResult
import ua.lormelor.common.models.AuthSmsSendResponse
import ua.lormelor.common.models.DataResponse
import ua.lormelor.common.models.TokenResponse

/**
 * SMS-based authentication provider.
 */
object AuthProvider {

    /** Send SMS code to phone number */
    suspend fun sendSmsCode(phone: String): ApiResult<DataResponse<AuthSmsSendResponse>> {
        // Each body key is sent as a request field name.
        val body = HashMap<String, String>().apply { put("phone", phone) }
        // The request runs inside ApiResult.safeCall, and its outcome is returned as an ApiResult.
        return ApiResult.safeCall { ApiClient.newApi.postSmsSend(body) }
    }

    /** Confirm SMS code for phone number */
    suspend fun smsCodeConfirm(phone: String, code: String): ApiResult<TokenResponse> {
        val body = HashMap<String, String>().apply {
            put("phone", phone)
            put("code", code)
        }
        return ApiResult.safeCall { ApiClient.newApi.postSmsCodeConfirm(body) }
    }

    /** Register by phone number, password is sent only when given */
    suspend fun smsRegister(phone: String, password: String?): ApiResult<TokenResponse> {
        val body = HashMap<String, String>().apply {
            put("phone", phone)
            // A null password leaves the key out of the body entirely, so the request then carries
            // only the phone.
            password?.let { put("password", it) }
        }
        return ApiResult.safeCall { ApiClient.newApi.postSmsRegister(body) }
    }
}
