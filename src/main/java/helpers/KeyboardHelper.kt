package helpers

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Showing and hiding views (with an optional fade) and the on-screen keyboard.
 */
object KeyboardHelper {
    @JvmStatic
    fun show(view: View) {
        view.animate().cancel()
        view.alpha = 1f
        view.visibility = View.VISIBLE
    }

    /**
     * Fades the view in over duration ms.
     */
    @JvmStatic
    fun show(view: View, duration: Long) {
        view.animate().cancel()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(duration).start()
    }

    /**
     * Hides the view, keeping its place in the layout.
     */
    @JvmStatic
    fun hide(view: View) {
        view.animate().cancel()
        view.visibility = View.INVISIBLE
    }

    /**
     * Fades the view out over duration ms, then hides it and runs onHidden.
     */
    @JvmStatic
    fun hide(view: View, duration: Long, onHidden: () -> Unit) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(duration).withEndAction {
            view.visibility = View.INVISIBLE
            view.alpha = 1f
            onHidden()
        }.start()
    }

    @JvmStatic
    fun setVisible(view: View) {
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun setGone(view: View) {
        view.visibility = View.GONE
    }

    /**
     * True when the list shows at least one item that can take the focus.
     */
    @JvmStatic
    fun canFocusItems(grid: RecyclerView): Boolean {
        for (i in 0 until grid.childCount) {
            if (grid.getChildAt(i).isFocusable) return true
        }
        return false
    }

    /**
     * Keeps the keyboard closed when the dialog opens.
     */
    @JvmStatic
    fun prepareForShow(dialog: Dialog) {
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    @JvmStatic
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
