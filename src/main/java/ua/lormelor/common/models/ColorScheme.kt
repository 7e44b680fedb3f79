/*
 * Gson model of a visual theme from the API. It holds image fields, font and background colour
 * strings and a title. pattern and default may be null. clip, splash and default are vars, so they
 * can change after parsing.
 */
package ua.lormelor.common.models

import com.google.gson.annotations.SerializedName

data class ColorScheme(
    @SerializedName("id") val id: Int,
    @SerializedName("theme_title") val title: String,
    @SerializedName("description") val description: String,
    @SerializedName("clip") var clip: String,
    @SerializedName("logo") val logo: String,
    @SerializedName("splash") var splash: String,
    @SerializedName("pattern") val pattern: String?,
    @SerializedName("primary_color") val primaryColor: String,
    @SerializedName("primary_font_color") val primaryFontColor: String,
    @SerializedName("secondary_font_color") val secondaryFontColor: String,
    @SerializedName("bg_color") val bgColor: String,
    @SerializedName("bg_color_additional") val bgColorAdd: String,
    @SerializedName("default") var default: Boolean?
)
