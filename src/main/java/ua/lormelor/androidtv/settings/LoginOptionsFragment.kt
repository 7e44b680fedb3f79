/*
 * Offers four guided actions: log in or register, each by phone or by email. A click pushes the
 * matching guided step. Each action carries a companion-object id, and onGuidedActionClicked maps
 * that id to a new step fragment. That fragment is added through the host activity's support
 * fragment manager, not this fragment's own manager.
 */
package ua.lormelor.androidtv.settings

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidedAction
import ua.lormelor.androidtv.old.R

internal class LoginOptionsFragment : SetupFragment() {

    companion object {
        /**
         * These ids must stay distinct because onGuidedActionClicked dispatches on them. An unknown id does nothing.
         */
        private const val MENU_ITEM_PHONE_LOGIN = 1012L
        private const val MENU_ITEM_EMAIL_LOGIN = 1013L
        private const val MENU_ITEM_PHONE_REGISTER = 1014L
        private const val MENU_ITEM_EMAIL_REGISTER = 1015L
    }

    override fun getTitleText(): String = getString(R.string.login_with_pass_title)

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Actions appear in the order they are added: phone login, email login, phone
        // registration, email registration. The numeric ids do not need to follow that order.
        actions.add(GuidedAction.Builder(activity).title(resources.getString(R.string.login_with_phone)).hasNext(true).id(MENU_ITEM_PHONE_LOGIN).build())
        actions.add(GuidedAction.Builder(activity).title(resources.getString(R.string.login_with_email)).hasNext(true).id(MENU_ITEM_EMAIL_LOGIN).build())
        actions.add(GuidedAction.Builder(activity).title(resources.getString(R.string.register_with_phone)).hasNext(true).id(MENU_ITEM_PHONE_REGISTER).build())
        actions.add(GuidedAction.Builder(activity).title(resources.getString(R.string.register_with_email)).hasNext(true).id(MENU_ITEM_EMAIL_REGISTER).build())
    }

    /**
     * Here action is non-null, unlike the nullable override in the other setup fragments. Each
     * branch creates a fresh step instance on every click.
     */
    override fun onGuidedActionClicked(action: GuidedAction) {
        when (action.id) {
            MENU_ITEM_EMAIL_LOGIN -> GuidedStepSupportFragment.add(requireActivity().supportFragmentManager, EmailLoginFragment())
            MENU_ITEM_EMAIL_REGISTER -> GuidedStepSupportFragment.add(requireActivity().supportFragmentManager, EmailRegistrationStep())
            MENU_ITEM_PHONE_LOGIN -> GuidedStepSupportFragment.add(requireActivity().supportFragmentManager, PhoneLoginFragment())
            MENU_ITEM_PHONE_REGISTER -> GuidedStepSupportFragment.add(requireActivity().supportFragmentManager, PhoneRegistrationStep())
        }
    }

}
