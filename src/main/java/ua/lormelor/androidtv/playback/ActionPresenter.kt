/*
 * Renders leanback playback-control actions as either a text button or an icon inside a focusable
 * frame. onCreateViewHolder inflates the item layout, and ActionViewHolder looks up its three
 * child views once. onBindViewHolder then sets the accessibility description, the focusability and
 * which child is shown, and onUnbindViewHolder clears the icon. The same click listener goes on
 * both the frame and the button.
 */
package ua.lormelor.androidtv.playback

import actions.PlayPauseAction
import actions.FocusLockSwitchAction
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.leanback.widget.Action
import androidx.leanback.widget.Presenter
import ua.lormelor.androidtv.old.R

internal class ActionPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder = ActionViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.playback_control_action_item, parent, false))

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        with(viewHolder as ActionViewHolder) {
            with(item as Action) {
                // label2 wins when set: an action with label1 "Play" and label2 "Pause" is
                // described as "Pause", and with an empty label2 it is described as "Play".
                val currentDescription: CharSequence = if (TextUtils.isEmpty(label2)) label1 else label2
                // The accessibility event is sent only when the description actually changes, so
                // binding the same action again does not announce it again.
                if (!TextUtils.equals(container.contentDescription, currentDescription)) {
                    container.contentDescription = currentDescription
                    container.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                }
                // A recycled container may have been made unfocusable by an earlier action.
                container.isFocusable = true
                // A LabelAction shows label1 as button text and hides the icon, and every other
                // action shows its icon and hides the button.
                if (this is LabelAction) {
                    actionButton.visibility = View.VISIBLE
                    viewHolder.icon.visibility = View.GONE
                    actionButton.text = label1
                } else {
                    actionButton.visibility = View.GONE
                    viewHolder.icon.visibility = View.VISIBLE
                    // Both focus checks run in this order, so an action of both types ends with
                    // the PlayPauseAction result.
                    if (this is FocusLockSwitchAction) {
                        container.isFocusable = this.isFocusAllowed()
                    }
                    if (this is PlayPauseAction) {
                        container.isFocusable = this.isFocusEnabled()
                    }
                    viewHolder.icon.setImageDrawable(this.icon)
                }
            }
        }
    }

    /**
     * Dropping the drawable leaves the recycled holder with no reference to the previous action's
     * icon.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) = (viewHolder as ActionViewHolder).let {
        it.icon.setImageDrawable(null)
        Unit
    }

    /**
     * Both children get the listener because a LabelAction is clicked through its visible button,
     * while other actions show only the frame.
     */
    override fun setOnClickListener(viewHolder: ViewHolder?, listener: View.OnClickListener?) = (viewHolder as ActionViewHolder).let {
        it.container.setOnClickListener(listener)
        it.actionButton.setOnClickListener(listener)
        Unit
    }

    internal class ActionViewHolder(view: View) : ViewHolder(view) {
        val container: FrameLayout = view.findViewById(R.id.container)
        val icon: ImageView = view.findViewById(R.id.icon)
        val actionButton: Button = view.findViewById(R.id.lb_action_button)
    }

}
