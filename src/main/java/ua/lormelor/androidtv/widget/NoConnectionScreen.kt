/*
 * A full-screen overlay with a retry button that is shown and hidden with a 250 ms fade. The click
 * listener on the root consumes clicks so they do not reach the views underneath. A retry tap
 * calls the listener set through setClickCallback, and nothing happens if none is set.
 */
package ua.lormelor.androidtv.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import ua.lormelor.androidtv.old.R

class NoConnectionScreen : ConstraintLayout {
    interface RetryListener {
        fun onRetry()
    }

    private val retryButton: TextView
    private var retryListener: RetryListener? = null

    /**
     * The only constructor requires an AttributeSet, which fits inflation from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.no_connection_screen, this, true)

        setBackgroundColor(resources.getColor(R.color.colorPrimary))
        setOnClickListener { ignoreClick(it) }
        retryButton = findViewById(R.id.btn_retry)
        retryButton.setOnClickListener{ notifyRetry(it) }
    }

    private fun ignoreClick(v: View) {}

    private fun notifyRetry(v: View) {
        retryListener?.onRetry()
    }

    fun setClickCallback(callback: RetryListener) {
        retryListener = callback
    }

    fun hide() {
        // The early return stops a second hide from replaying the fade on a view that is already
        // gone.
        if (visibility == View.GONE) return

        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.duration = 250
        startAnimation(fadeOut)
        visibility = View.GONE
    }

    fun show() {
        if (visibility == View.VISIBLE) return

        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.duration = 250
        startAnimation(fadeIn)
        visibility = View.VISIBLE
        // Moves focus to retry so a remote user can press it straight away.
        retryButton.requestFocus()
    }
}
