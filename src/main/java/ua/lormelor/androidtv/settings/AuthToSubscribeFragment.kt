/*
 * Shows a guided-step prompt that asks the user to sign in, with a sign-in action and a cancel
 * action. onCreateActions builds both actions with the companion-object ids, and
 * onGuidedActionClicked maps the clicked id back to a result. Both actions finish the host
 * activity, and sign-in also starts LogInActivity.
 */
package ua.lormelor.androidtv.settings

import android.content.Intent
import android.os.Bundle
import androidx.leanback.widget.GuidedAction
import logging.DebugLog
import ua.lormelor.androidtv.old.R

internal class AuthToSubscribeFragment : SetupFragment() {

    private companion object {
        /**
         * These ids only need to differ from each other, since onGuidedActionClicked dispatches on them.
         */
        private const val MENU_ITEM_SIGN_IN = 10000L
        private const val MENU_ITEM_CANCEL = 10001L
    }

    override fun getTitleText(): String = getString(R.string.auth_to_subscribe_dialog_title)

    override fun getBreadcrumb(): String = getString(R.string.auth_to_subscribe_dialog_message)

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        DebugLog.log("onCreateActions")

        // The order of the adds sets the on-screen order: sign-in first, then cancel.
        actions.add(GuidedAction.Builder(activity).title(resources.getString(R.string.menu_item_login)).hasNext(true).id(MENU_ITEM_SIGN_IN).build())
        actions.add(GuidedAction.Builder(activity).title(resources.getString(R.string.cancel)).hasNext(true).id(MENU_ITEM_CANCEL).build())
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        // Clicks are ignored when the action is null or fragmentManager returns null.
        if (fragmentManager == null || action == null) return

        when (action.id) {
            MENU_ITEM_SIGN_IN -> {
                DebugLog.log("MENU_ITEM_SIGN_IN clicked")
                // The prompt's activity is finished before LogInActivity starts, so backing out of
                // the login screen does not return to this prompt.
                requireActivity().finish()
                startActivity(Intent(requireActivity(), LogInActivity::class.java))
            }
            MENU_ITEM_CANCEL -> {
                DebugLog.log("MENU_ITEM_CANCEL clicked")
                requireActivity().finish()
            }
        }
    }

}
