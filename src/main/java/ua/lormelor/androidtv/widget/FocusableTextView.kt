/*
 * A bold, centred, white, 14sp TextView with a button selector background that can take focus.
 * This makes it usable as a button with D-pad or touch input.
 */
package ua.lormelor.androidtv.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import ua.lormelor.androidtv.old.R

@SuppressLint("AppCompatCustomView")
class FocusableTextView constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundResource(R.drawable.bg_button_selector)
        gravity = Gravity.CENTER
        setTypeface(null, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTextColor(Color.WHITE)
    }
}
