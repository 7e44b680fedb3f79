package ua.lormelor.androidtv.settings

import android.os.Bundle
import androidx.leanback.widget.GuidedAction

class MessageDialogFragment : BaseGuidedStepFragment() {

    companion object {
        private const val MENU_ITEM_OK = 1020L
    }

    /**
     * The title falls back to an empty string when the arguments or "arg_title" are missing. The
     * message may be null.
     */
    override fun getTitleText(): String = y()?.getString("arg_title", "") ?: ""

    override fun getBreadcrumb(): String? = y()?.getString("arg_message", null)

    override fun t2(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(GuidedAction.Builder(activity).s("OK").id(MENU_ITEM_OK).build())
    }

    override fun A2(action: GuidedAction?) {
        if (action != null) {
            when (action.id) {
                // OK does nothing when I() returns null.
                MENU_ITEM_OK -> I()?.a1()
            }
        }
    }

}
