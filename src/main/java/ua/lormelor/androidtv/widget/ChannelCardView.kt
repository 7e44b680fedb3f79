/*
 * A focusable card that inflates the channel_card layout and loads a channel banner into its image
 * with Glide. setChannel stores the channel and starts loading at once. setIsSelected only toggles
 * the selector overlay and is independent of focus. Glide caches on disk with
 * DiskCacheStrategy.ALL and shows the same placeholder while loading, for a null model and on
 * failure.
 */
package ua.lormelor.androidtv.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import ua.lormelor.androidtv.old.R
import ua.lormelor.common.models.Channel

class ChannelCardView(context: Context) : FrameLayout(context) {
    private var channel: Channel? = null

    private val image: ImageView
    private val selector: View

    init {
        LayoutInflater.from(context).inflate(R.layout.channel_card, this, true)

        image = findViewById(R.id.image)
        selector = findViewById(R.id.selector)

        isFocusable = true
        isFocusableInTouchMode = true
    }

    private fun loadBanner() {
        // Does nothing until setChannel has run, since channel starts as null.
        channel?.let {
            Glide.with(context)
                .load(it.banner)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.channel_placeholder)
                .fallback(R.drawable.channel_placeholder)
                .error(R.drawable.channel_placeholder)
                .into(image)
        }
    }

    fun setChannel(channel: Channel) {
        this.channel = channel
        loadBanner()
    }

    fun setIsSelected(isSelected: Boolean) {
        if (isSelected) {
            selector.visibility = View.VISIBLE
        } else {
            selector.visibility = View.GONE
        }
    }
}
