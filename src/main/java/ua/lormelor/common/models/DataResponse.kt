/*
 * Generic Gson envelope that wraps a payload under "data" with an optional ttl Date that defaults
 * to null.
 */
package ua.lormelor.common.models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class DataResponse<T>(
    @SerializedName("data")
    val data: T,
    @SerializedName("ttl")
    val ttl: Date? = null
)
