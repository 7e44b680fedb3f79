/*
 * Gson model of an API error body. It holds a status code, a message and optional per-field
 * errors, and it joins these into one text to show the user.
 */
package ua.lormelor.common.models

import com.google.gson.annotations.SerializedName

data class ApiError(
    @SerializedName("status_code")
    val status: Int,
    @SerializedName("message")
    val message: String,
) {
    /**
     * Declared outside the constructor, so it is left out of equals, hashCode and toString. Gson
     * fills it from the "errors" key.
     */
    var errors: Map<String, String>? = null

    val errorMessage: String
        get() {
            var errorMessage = ""
            if (errors != null) {
                for (field in errors!!.keys) {
                    val fieldError = errors!![field]
                    // Field errors are joined in map iteration order, for example
                    // {"email":"Invalid","phone":"Required"} gives "Invalid. Required". With no
                    // field errors the result falls back to message.
                    if (errorMessage.isEmpty()) {
                        fieldError?.let {
                            errorMessage = fieldError
                        }
                    } else {
                        errorMessage += ". $fieldError"
                    }
                }
            }
            if (errorMessage.isEmpty()) {
                errorMessage = message
            }

            return errorMessage
        }
}
