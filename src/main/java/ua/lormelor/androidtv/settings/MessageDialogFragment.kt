/*
 * Shows a one-button message dialog whose title and breadcrumb come from the arg_title and
 * arg_message arguments. Pressing OK pops the fragment back stack.
 */
package ua.lormelor.androidtv.settings

import android.os.Bundle
import androidx.leanback.widget.GuidedAction

class MessageDialogFragment : SetupFragment() {

    companion object {
        private const val MENU_ITEM_OK = 1020L
    }

    /**
     * With no arguments, or no arg_title, the title is empty, while a missing arg_message gives a
     * null breadcrumb instead.
     */
    override fun getTitleText(): String = arguments?.getString("arg_title", "") ?: ""

    override fun getBreadcrumb(): String? = arguments?.getString("arg_message", null)

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(GuidedAction.Builder(activity).title("OK").id(MENU_ITEM_OK).build())
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        if (action != null) {
            when (action.id) {
                // OK does nothing when fragmentManager is null.
                MENU_ITEM_OK -> fragmentManager?.popBackStack()
            }
        }
    }

}
