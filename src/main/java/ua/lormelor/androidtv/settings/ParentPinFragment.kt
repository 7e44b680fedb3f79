/*
 * Shows a guided setup step with one editable numeric action where the parent types a PIN, and
 * passes the typed text to the hosting ParentActivity when any action is clicked. The breadcrumb
 * changes with the activity's isPinEnabled state. Once the view exists, every EditText in its tree
 * is capped at 4 characters. The fragment must be hosted by a ParentActivity, because
 * getParentActivity casts requireActivity and a ClassCastException follows otherwise.
 */
package ua.lormelor.androidtv.settings

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.leanback.widget.GuidedAction
import logging.DebugLog
import ua.lormelor.androidtv.old.R

class ParentPinFragment : SetupFragment() {
    /**
     * Never reassigned, so it is both the id given to the PIN action in onCreateActions and the id
     * looked up again in onGuidedActionClicked.
     */
    private var actionId = 0L

    /**
     * Limits the length of every EditText in the view tree to 4 characters
     */
    private fun limitEditTextLength(parentView: View) {
        DebugLog.log("view " + parentView.javaClass.simpleName)
        if (parentView is ViewGroup) {
            for (i in 0 until parentView.childCount) {
                val child = parentView.getChildAt(i)
                DebugLog.log("child " + child.javaClass.simpleName)
                if (child is EditText) {
                    child.filters = arrayOf(InputFilter.LengthFilter(4))
                }
                // Recurses into every child, EditText or not, so nested layouts are reached; a
                // non-ViewGroup child only logs and returns.
                limitEditTextLength(child)
            }
        }
    }

    private fun getParentActivity(): ParentActivity {
        return requireActivity() as ParentActivity
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        if (action == null)
            return

        var enteredPin = ""
        // The clicked action is not used past the null check; the PIN is always read from the
        // editable action, whose description holds the typed text.
        val pinAction = findActionById(actionId)
        if (pinAction != null) {
            val pinText = pinAction.description
            if (pinText != null) {
                enteredPin = pinText.toString()
            }
        }

        // Submits an empty string when the action is missing or its description is null.
        getParentActivity().submitPin(enteredPin)
    }

    override fun getBreadcrumb(): String {
        return if (getParentActivity().isPinEnabled()) {
            getString(R.string.parent_description_on)
        } else {
            getString(R.string.parent_description_off)
        }
    }

    override fun getTitleText(): String {
        return getString(R.string.parent_title)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Posted so the child views exist when the filters are applied
        view.post { limitEditTextLength(view) }
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Number input type is set for both display and edit, so the on-screen keyboard offers
        // digits only.
        val pin = GuidedAction.Builder(requireContext())
            .title(R.string.parent_input)
            .id(actionId)
            .descriptionEditable(true)
            .descriptionInputType(InputType.TYPE_CLASS_NUMBER)
            .descriptionEditInputType(InputType.TYPE_CLASS_NUMBER)
            .build()

        actions.add(pin)
    }
}
