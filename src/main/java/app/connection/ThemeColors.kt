/*
 * Parses fixed hex colors at object initialization and exposes the primary one.
 */
package app.connection

import android.graphics.Color

object ThemeColors {
    private var primaryColor = Color.parseColor("#F14330")
    private val textColor = Color.parseColor("#FFFFFF")

    @JvmStatic
    fun getPrimaryColor() = primaryColor
}
