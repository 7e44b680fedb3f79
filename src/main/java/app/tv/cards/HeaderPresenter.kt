/*
 * Draws Leanback navigation headers for PageRow items from the row_header layout. Binding sets the
 * name, then picks the icon and top margin from the header id. The profile header gets the user's
 * avatar, cropped to a circle through Glide, or a fallback icon; the search header gets a search
 * icon; the all-channels category gets an offset. Changes in select level fade the text and tint
 * the card background with a color read once at construction.
 */
package app.tv.cards

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import app.channels.ChannelRepository
import app.channels.SessionManager
import ua.lormelor.androidtv.MainFragment
import ua.lormelor.androidtv.old.R

@SuppressLint("RestrictedApi")
class HeaderPresenter(private val context: Context) : RowHeaderPresenter(R.layout.row_header, false) {
    /**
     * The color is read once, when the presenter is built, and reused for every header.
     */
    private val activeColor = context.resources.getColor(R.color.colorButtonRed)

    /**
     * Copies the loaded bitmap into a new bitmap of the same size as a filled circle. The radius
     * is half the width, so a 100x100 image gives a circle touching all four edges, with
     * transparent corners.
     */
    private class CircleImageTarget(val view: ImageView) : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val output = Bitmap.createBitmap(resource.width, resource.height, Bitmap.Config.ARGB_8888)
            val shader = BitmapShader(resource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val paint = Paint()
            paint.shader = shader
            paint.isAntiAlias = true

            Canvas(output).drawCircle(
                    resource.width / 2f, resource.height / 2f,
                    resource.width / 2f, paint
            )
            view.setImageBitmap(output)
        }

        // The target keeps nothing else, so clearing leaves the last image on the view.
        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }

    private fun loadCircularImage(imageView: ImageView, url: String) {
        val target = CircleImageTarget(imageView)
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(target)
    }

    override fun onBindViewHolder(holder: Presenter.ViewHolder?, item: Any?) {
        super.onBindViewHolder(holder, item)
        if (holder == null) return

        val view = holder.view
        // Every bound item must be a PageRow; any other type throws ClassCastException here.
        val header = (item as PageRow).headerItem
        (view.findViewById<TextView>(R.id.text)).text = header.name
        val imageView = view.findViewById<ImageView>(R.id.image)
        // Margin changes are written into the view's existing layout params object.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        // A recycled view drops the icon and offset of the row it showed before.
        imageView.visibility = View.GONE
        params.topMargin = 0
        when (header.id) {
            MainFragment.PROFILE_ROW_ID -> {
                // Set profile image
                imageView.visibility = View.VISIBLE
                // The avatar is read at bind time; a missing user or avatar falls back to the
                // outline icon.
                val profileUrl = SessionManager.getUser()?.avatar

                if (profileUrl != null)
                    loadCircularImage(imageView, profileUrl)
                else
                    imageView.setImageResource(R.drawable.ic_person_outline)

                // The dimension is in pixels and is truncated by toInt.
                params.topMargin = context.resources.getDimension(R.dimen.profile_top).toInt()
            }
            MainFragment.SEARCH_ROW_ID -> {
                // Set the search image
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.ic_search)
            }
            ChannelRepository.ALL_CHANNELS_CATEGORY_ID -> {
                params.topMargin = context.resources.getDimension(R.dimen.all_channel_top).toInt()
            }
        }
    }

    override fun onUnbindViewHolder(holder: Presenter.ViewHolder?) {
        if (holder == null) {
            // A null holder is still passed to super.
            super.onUnbindViewHolder(holder)
            return
        }

        (holder.view.findViewById<TextView>(R.id.text)).text = null
        // The text is cleared before the base unbind runs.
        super.onUnbindViewHolder(holder)
    }

    override fun onSelectLevelChanged(holder: RowHeaderPresenter.ViewHolder?) {
        super.onSelectLevelChanged(holder)
        if (holder == null) return

        val container = holder.view.findViewById<CardView>(R.id.container)

        val textView = holder.view.findViewById<TextView>(R.id.text)
        // The text is fully opaque only at exactly 1.0; every partial level, including 0, shows it
        // at 0.6.
        textView.alpha = if (holder.selectLevel == 1.0f)
            1.0f
        else
            0.6f

        // Fully selected: solid color; unselected: transparent; in between: faded by select level
        val color = if (holder.selectLevel == 1.0f)
            activeColor
        else if (holder.selectLevel == 0.0f)
            0
        else
            ColorUtils.setAlphaComponent(activeColor, (holder.selectLevel * 100).toInt())

        // For selectLevel 0.5 the alpha is (0.5 * 100).toInt() = 50 out of 255. Partial levels
        // therefore stay at alpha 99 or less, and the color jumps to full only at exactly 1.0.
        container.setCardBackgroundColor(color)
    }
}
