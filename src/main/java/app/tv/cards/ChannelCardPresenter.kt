/*
 * Shows Channel items as ChannelCardView cards in Leanback rows. On unbind the card's selection is
 * cleared, so a recycled card does not show up as already selected; a null parent yields no
 * holder.
 */
package app.tv.cards

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import ua.lormelor.androidtv.widget.ChannelCardView
import ua.lormelor.common.models.Channel

class ChannelCardPresenter : Presenter() {
    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        (viewHolder?.view as ChannelCardView).setChannel(item as Channel)
    }

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder? {
        val ctx = (parent ?: return null).context
        return ViewHolder(ChannelCardView(ctx))
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        (viewHolder?.view as ChannelCardView).setIsSelected(false)
    }

}
