package ua.lormelor.common.models

import com.google.gson.annotations.SerializedName

/**
 * data maps keys to string values, and only "cost" is read here.
 */
data class CostCalculationResponse(
    @SerializedName("data")
    val data: Map<String, String>
) {
    fun getCost(): Float {
        val costString = data["cost"]
        // A missing key and a value that is not a number both give 0f, for example "12.5" gives
        // 12.5f and "abc" gives 0f.
        return if (costString != null) {
            costString.toFloatOrNull() ?: 0f
        } else {
            0f
        }
    }
}
