/*
 * Gson model of the reply to an SMS code request, holding the expected code length and a ttl
 * value.
 */
package ua.lormelor.common.models

import com.google.gson.annotations.SerializedName

data class AuthSmsSendResponse(
    @SerializedName("codeLength")
    val codeLength: Int,
    @SerializedName("ttl")
    val ttl: Int,
)
