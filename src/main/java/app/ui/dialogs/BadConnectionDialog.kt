/*
 * Shows a short-lived notice about poor connection quality, with the given bitrate formatted into
 * a string resource, and closes itself after five seconds unless it is closed sooner. Opening and
 * closing both run a 250 ms slide animation on the container view. The real dismissal happens only
 * once the hide animation ends. A single main-thread handler holds the auto-close timer, and the
 * dismiss, cancel and detach paths each clear it.
 */
package app.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import app.ui.databinding.BadConnectionBinding
import ua.lormelor.androidtv.old.R

class BadConnectionDialog(
    context: Context,
    private val bitrate: Long
) : Dialog(context, R.style.MyDialogTheme_WithoutAnimation) {
    private val binding = BadConnectionBinding.inflate(LayoutInflater.from(context))
    private val handler = Handler(Looper.getMainLooper())

    init {
        // Posted during construction, so the five-second countdown starts when the dialog is
        // created, not when show() is called.
        handler.postDelayed(this::dismissFromHandler, 5000)
        val message = context.getString(R.string.bad_connection_message)
        binding.message.text = String.format(message, bitrate)
        setOnDismissListener(this::cancelPendingDismiss)
        setOnCancelListener(this::cancelPendingCancel)
        setContentView(binding.root)
    }

    private fun dismissFromHandler() {
        dismiss()
    }

    private fun cancelPendingDismiss(dialogInterface: DialogInterface) {
        handler.removeCallbacksAndMessages(null)
    }

    private fun cancelPendingCancel(dialogInterface: DialogInterface) {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * This does not close the dialog at once: super.dismiss() runs from the end-of-animation
     * listener, so the dismiss listener and its handler cleanup fire only after the 250 ms hide
     * animation.
     */
    override fun dismiss() {
        val animation = AnimationUtils.loadAnimation(context, R.anim.hide_ttb)
        animation.duration = 250
        animation.setAnimationListener(AnimationEndListener { super.dismiss() })
        binding.container.startAnimation(animation)
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    override fun show() {
        super.show()
        val animation = AnimationUtils.loadAnimation(context, R.anim.show_btt)
        animation.duration = 250
        binding.container.startAnimation(animation)
    }

    /**
     * Adapts a lambda to Animation.AnimationListener and reacts only to the end event.
     */
    private class AnimationEndListener(private val callback: () -> Unit) :
        Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {
        }

        override fun onAnimationEnd(animation: Animation) {
            callback.invoke()
        }

        override fun onAnimationStart(animation: Animation) {
        }

    }

}
