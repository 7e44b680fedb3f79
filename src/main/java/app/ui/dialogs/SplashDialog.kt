/*
 * Presents a splash panel with a dismiss button and three action buttons, and reports the chosen
 * action to a SplashActions callback after closing. The focusOnFirst flag decides where focus
 * lands on show. It also decides whether a focus hint and custom left/right routing are set up. An
 * optional background pattern from UserInterface is loaded with Glide and tiled behind the
 * content. When there is no pattern, the background view is hidden.
 */
package app.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import app.ui.databinding.SplashBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import ua.lormelor.androidtv.old.R
import ua.lormelor.common.models.UserInterface

class SplashDialog(context: Context,
                   private val focusOnFirst: Boolean,
                   private val userInterface: UserInterface?,
                   private val callback: SplashActions) : Dialog(context, R.style.MyDialogTheme) {
    private val binding = SplashBinding.inflate(LayoutInflater.from(context))

    init {
        binding.dismissButton.setOnClickListener(::onDismissClick)
        binding.firstButton.setOnClickListener(::onFirstClick)
        binding.secondButton.setOnClickListener(::onSecondClick)
        binding.thirdButton.setOnClickListener(::onThirdClick)
        setupFocus()
        loadSplashPattern()
        setContentView(binding.root)
    }

    private fun onDismissClick(view: View) {
        dismiss()
    }

    /**
     * Dismisses before calling back, so the callback runs while the dialog is already closing. The
     * second and third buttons follow the same order.
     */
    private fun onFirstClick(view: View) {
        dismiss()
        callback.onFirst()
    }

    private fun onSecondClick(view: View) {
        dismiss()
        callback.onSecond()
    }

    private fun onThirdClick(view: View) {
        dismiss()
        callback.onThird()
    }

    /**
     * Applies only when focus does not start on the first button: the hint is shown, and both left
     * and right from the first button lead to R.id.card_thirty.
     */
    private fun setupFocus() {
        if (focusOnFirst) return
        binding.focusHint.visibility = View.VISIBLE
        binding.firstButton.nextFocusLeftId = R.id.card_thirty
        binding.firstButton.nextFocusRightId = R.id.card_thirty
    }

    private fun loadSplashPattern() {
        // The elvis branch runs only when userInterface or splashPattern is null, because
        // otherwise let returns the non-null Glide target.
        userInterface?.splashPattern?.let {
            Glide.with(context)
                .asBitmap()
                .load(it)
                .into(object : SimpleTarget<Bitmap>() {
                    // Repeating tile mode on both axes fills the view with the bitmap pattern
                    // instead of stretching it. The view becomes visible only once the image has
                    // loaded.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val drawable = BitmapDrawable(context.resources, resource)
                        drawable.tileModeX = Shader.TileMode.REPEAT
                        drawable.tileModeY = Shader.TileMode.REPEAT
                        binding.splashBackground.background = drawable
                        binding.splashBackground.visibility = View.VISIBLE
                    }
                })
        } ?: run {
            binding.splashBackground.visibility = View.GONE
        }
    }

    override fun show() {
        super.show()
        if (focusOnFirst) {
            binding.firstButton.requestFocus()
        } else {
            binding.dismissButton.requestFocus()
        }
        Handler(Looper.getMainLooper()).postDelayed(this::onShowSettled, 100)
    }

    private fun onShowSettled() {
    }

    interface SplashActions {
        fun onFirst()
        fun onSecond()
        fun onThird()
    }
}
