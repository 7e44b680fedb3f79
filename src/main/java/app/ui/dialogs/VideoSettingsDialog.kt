/*
 * A dialog that lists the video heights offered by an ExoPlayer DefaultTrackSelector and lets the
 * user choose one or an auto entry, keeping that choice in the default SharedPreferences. The host
 * passes in the selector with setTrackSelector and then feeds every Tracks update to
 * onTracksChanged. That call rebuilds the height table and, when the playing heights differ from
 * the saved choice, applies the nearest override through applyTrackOverride. show builds a fresh
 * view and opens only when at least two heights are known. A click on a list row saves the choice,
 * applies it and slides the panel out, and animateOut dismisses the dialog once its background
 * animation ends.
 */
package app.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Tracks

import databinding.SettingsDialogBinding

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

import com.google.android.exoplayer2.util.MimeTypes

import ua.lormelor.androidtv.old.R

import logging.DebugLog

/**
 * The theme takes no window animation; animateIn and animateOut move the content views instead.
 */
class VideoSettingsDialog(context: Context) :
    Dialog(context, R.style.MyDialogTheme_WithoutAnimation) {

    private lateinit var binding: SettingsDialogBinding
    private var trackSelector: DefaultTrackSelector? = null
    private var settingsShown: Boolean = false
    /**
     * Stays -1 until onTracksChanged finds a video renderer, and applyTrackOverride targets this
     * index.
     */
    private var videoRendererIndex: Int = -1
    private var height: Int = 0
    private var bitrate: Long = 0
    /**
     * Maps a format index inside a video track group to that format's height in pixels, and is
     * refilled on every onTracksChanged.
     */
    private val trackHeights: HashMap<Int, Int> = hashMapOf()
    private val trackIndexByHeight: HashMap<Int, Int> = hashMapOf()
    /**
     * Holds the list item id last chosen, either a trackHeights key or -1 for auto.
     */
    private var selectedTrackIndex: Int = -1
    /**
     * Cleared by populateList, and onBackPressed reads it when settingsShown is false.
     */
    private var dismissOnBack: Boolean = true
    /**
     * The saved height in pixels, with 0 meaning auto; onTracksChanged measures the playing
     * heights against it.
     */
    private var userSelectedQuality: Int = 0

    init {
        // Loaded at construction so onTracksChanged can compare against it before the dialog has
        // ever been shown.
        loadUserQuality()
    }

    @SuppressLint("SetTextI18n")
    private fun buildView() {
        // A new binding is inflated on each show, so header text comes from the height and bitrate
        // fields and not from an earlier view.
        binding = SettingsDialogBinding.inflate(LayoutInflater.from(context), null, false)
        binding.space.setOnClickListener { onBackClicked(it) }
        binding.close.setOnClickListener { onCloseClicked(it) }
        // For example, a height of 720 shows "720p" and a bitrate of 2500 shows "2500kbps".
        binding.height.text = "${height}p"
        binding.bitrate.text = "${bitrate}kbps"
        setContentView(binding.root)
    }

    private fun onBackClicked(view: View) {
        animateOut()
    }

    private fun onCloseClicked(view: View) {
        animateOut()
    }

    override fun show() {
        DebugLog.log("show")
        buildView()
        // Needs at least two trackHeights entries; a stream with only one 1080 format gets the
        // toast and no dialog, though buildView has already run.
        if (trackHeights.size >= 2) {
            settingsShown = true
            populateList()
            animateIn()
            super.show()
        } else {
            Toast.makeText(context, "There are no setting", Toast.LENGTH_SHORT).show()
        }
    }

    private fun animateIn() {
        // Moves on X from one own-width to the right back to the resting position, with no change
        // on Y.
        val slideIn = TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f)
        slideIn.setAnimationListener(object: Animation.AnimationListener {

            override fun onAnimationEnd(animation: Animation?) {
                // Once the slide finishes, focus moves into the list so key input reaches its
                // rows.
                binding.settingsList.requestFocus()
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })
        // Moves on Y from one own-height above the resting position down to it.
        val slideDown = TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f)
        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.duration = 300

        // AnimationSet(true) shares one interpolator, and the duration set on the set is pushed to
        // every child.
        val slideInAndFadeIn = AnimationSet(true).apply {
            addAnimation(slideIn) // X-axis sliding
            addAnimation(fadeIn)
            duration = 300 // Same duration for both animations
        }

        val slideDownAndFadeIn = AnimationSet(true).apply {
            addAnimation(fadeIn)
            addAnimation(slideDown)
            duration = 300 // Same duration for both animations
        }

        // Runs three animations at once: the background slides in from the side, the space view
        // fades, and the foreground drops from above.
        binding.background.startAnimation(slideInAndFadeIn)
        binding.space.startAnimation(fadeIn)
        binding.settingsForeground.startAnimation(slideDownAndFadeIn)
    }

    private fun animateOut() {
        // The mirror of animateIn: it slides out to the right by one own-width, fades to 0 and
        // moves up by one own-height.
        val slideOut = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f)
        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.duration = 300
        val slideUp = TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f)
        val slideOutAndFadeOut = AnimationSet(true).apply {
            addAnimation(slideOut) // X-axis sliding
            addAnimation(fadeOut)
            duration = 300 // Same duration for both animations
        }
        // Only the background set has a listener, so dismiss happens when that set ends.
        slideOutAndFadeOut.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                dismiss()
            }

            override fun onAnimationStart(animation: Animation?) {

            }

        })
        val slideUpAndFadeOut = AnimationSet(true).apply {
            addAnimation(fadeOut)
            addAnimation(slideUp)
            duration = 300 // Same duration for both animations
        }
        binding.background.startAnimation(slideOutAndFadeOut)
        binding.space.startAnimation(fadeOut)
        binding.settingsForeground.startAnimation(slideUpAndFadeOut)
    }

    /**
     * Uses the same threshold as show, since size > 1 equals size >= 2.
     */
    fun hasMultipleQualities(): Boolean = trackHeights.size > 1

    private fun populateList() {
        // Adds the auto entry first, then one entry for each trackHeights key, and marks the row
        // whose id equals selectedTrackIndex.
        dismissOnBack = false
        val list: MutableList<SettingsItem> = mutableListOf()
        val autoString: String = context.getString(R.string.video_settings_auto)
        // Item id -1 is the auto entry. selectedTrackIndex holds an item id, meaning a trackHeights
        // key or -1, not a height value.
        list.add(SettingsItem(-1, autoString, selectedTrackIndex == -1))
        // Sorts by height, highest first; for example {0:480, 1:1080, 2:720} gives 1080, 720, 480
        // under the auto row.
        val heights = trackHeights.toList().sortedWith(compareByDescending { it.second })
        heights.forEach { (index, height) ->
            val description: String = getQualityLabel(height)
            list.add(SettingsItem(index, description, index == selectedTrackIndex))
        }
        binding.title.setText(R.string.video_settings_video)
        binding.settingsList.adapter = SettingsAdapter(list) { item ->
            selectedTrackIndex = item.id
            // Auto stores 0; any other row stores the height behind its key, or 0 if the key is
            // gone.
            userSelectedQuality = if (item.id != -1) trackHeights[item.id] ?: 0 else 0
            saveUserQuality()
            applyTrackOverride(videoRendererIndex, item.id)
            animateOut()
        }
        // Sizes the list to fit every row, including auto.
        resizeList(list.size)
    }

    private fun resizeList(count: Int) {
        // In landscape the list keeps its layout height and is not resized.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return
        }
        val itemHeight: Int = context.resources.getDimension(R.dimen.video_settings_item_height).toInt()
        val params: LinearLayout.LayoutParams = binding.settingsList.layoutParams as LinearLayout.LayoutParams
        // For example, 4 rows at an item height of 48px give a list height of 192px.
        params.height = itemHeight * count
        binding.settingsList.layoutParams = params
    }

    fun setHeight(height: Int) {
        this.height = height
        // The isShowing check means binding is only touched after show has inflated it; the field
        // still holds the value for the next buildView.
        if (isShowing) binding.height.text = "${height}p"
    }

    fun setBitrate(bitrate: Long) {
        this.bitrate = bitrate
        if (isShowing) binding.bitrate.text = "${bitrate}kbps"
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun onTracksChanged(tracks: Tracks) {
        DebugLog.log("onTracksChanged")
        // Cleared first so that formats from earlier tracks drop out.
        trackHeights.clear()
        // Nothing below runs unless setTrackSelector was called and currentMappedTrackInfo is non-null; trackHeights
        // then stays empty.
        trackSelector?.currentMappedTrackInfo?.let { mappedTrackInfo ->
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                DebugLog.log("type ${mappedTrackInfo.getRendererType(rendererIndex)}")
                // When more than one renderer is of video type, videoRendererIndex keeps the last
                // one.
                if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO) {
                    videoRendererIndex = rendererIndex
                    for (trackIndex in 0 until trackGroups.length) {
                        // get specified trackGroup
                        val trackGroup = trackGroups.get(trackIndex)

                        // for each format in this trackGroup
                        for (formatIndex in 0 until trackGroup.length) {
                            val format: Format = trackGroup.getFormat(formatIndex)
                            // Formats with no positive height, such as Format.NO_VALUE, are left
                            // out of the table.
                            if (format.height > 0) {
                                trackHeights[formatIndex] = format.height
                                trackIndexByHeight[format.height] = formatIndex
                            }
                        }
                    }
                }

            }
            // Gathers the height of every video track in tracks.groups, whether selected or not,
            // using getTrackType to classify each format.
            val availableHeights: MutableList<Int> = mutableListOf()
            for (trackGroup in tracks.groups) {
                for (trackIndex in 0 until trackGroup.length) {
                    val format: Format = trackGroup.getTrackFormat(trackIndex) // Get the format for the current track in the group
                    val trackType = getTrackType(format)
                    if (trackType == C.TRACK_TYPE_VIDEO && format.height > 0) {
                        availableHeights.add(format.height)
                    }
                }
            }
            // With exactly one height playing, the header label shows it.
            if (availableHeights.size == 1) {
                setHeight(availableHeights[0])
            }
            availableHeights.forEach { DebugLog.log("available height $it") }
            // current selection is broken
            if (availableHeights.isEmpty()) {
                DebugLog.log("something went wrong")
                return
            }

            // user selected auto and current selection is the same
            if (availableHeights.size > 1 && userSelectedQuality == 0) {
                DebugLog.log("current selection is auto and user selected auto")
                return
            }

            // the only variant is the one the user selected
            if (availableHeights.size == 1 && availableHeights[0] == userSelectedQuality) {
                DebugLog.log("current selection is the same as user selected")
                return
            }
            // Reached with one height that differs from the saved one, including the case of one
            // height while auto (0) is saved.
            DebugLog.log("correcting selection")
            // try find suitable quality and select it
            val filteredVideo = trackHeights.filter { it.value <= userSelectedQuality }
            filteredVideo.forEach { (_, height) -> DebugLog.log("filteredVideo $height") }
            // With filtered heights, the tallest wins (key 1 for 720 in the example); with none,
            // as for 360 saved or auto saved, the lowest wins (key 2 for 480).
            val selectedByUser = if (filteredVideo.isEmpty()) {
                // there isn't suitable quality so take min quality
                DebugLog.log("there isn't suitable quality so take min quality")
                val minQuality = trackHeights.minOf { it.value }
                trackHeights.filter { it.value == minQuality }.keys.toList()[0]
            } else {
                // get max quality from filtered
                DebugLog.log("get max quality from filtered")
                val maxQuality = filteredVideo.maxOf { it.value }
                trackHeights.filter { it.value == maxQuality }.keys.toList()[0]
            }
            // Storing the key keeps the check mark in the next populateList in line with the
            // override.
            selectedTrackIndex = selectedByUser
            applyTrackOverride(videoRendererIndex, selectedByUser)
        }
    }

    /**
     * Checks run in order and the first match wins: the two MimeTypes checks on format.codecs come first,
     * then whether width/height or channelCount/sampleRate are set.
     */
    private fun getTrackType(format: Format): Int {
        return when {
            MimeTypes.getVideoMediaMimeType(format.codecs) != null -> C.TRACK_TYPE_VIDEO
            MimeTypes.getAudioMediaMimeType(format.codecs) != null -> C.TRACK_TYPE_AUDIO
            // Only reached when codecs give neither a video nor an audio type; a width or height
            // alone marks the format as video.
            format.width != Format.NO_VALUE || format.height != Format.NO_VALUE -> C.TRACK_TYPE_VIDEO
            format.channelCount != Format.NO_VALUE || format.sampleRate != Format.NO_VALUE -> C.TRACK_TYPE_AUDIO
            else -> C.TRACK_TYPE_UNKNOWN
        }
    }

    private fun getQualityLabel(quality: Int): String {
        // Returns the first quality string that contains the height's digits as text, or an empty
        // string when none does.
        return context.resources.getStringArray(R.array.video_settions_quality_values).firstOrNull { it.contains(quality.toString())
        } ?: ""
    }

    override fun onBackPressed() {
        // settingsShown is set by show, so after any successful show Back animates out no matter
        // what dismissOnBack holds.
        if (settingsShown) {
            animateOut()
        } else if (dismissOnBack) {
            animateOut()
        }
    }

    /**
     * id is -1 for auto, or else a trackHeights key.
     */
    data class SettingsItem(val id: Int, val title: String, val isChecked: Boolean)

    class SettingsAdapter(
        private val list: List<SettingsItem>,
        private val onClick: (SettingsItem) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Each bind sets the title, shows the check only on the checked item, and adds a click
         * listener that passes that item to onClick.
         */
        class ItemViewHolder(itemView: View, private val onClick: (SettingsItem) -> Unit) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: SettingsItem) {
                val title: TextView = itemView.findViewById(R.id.title)
                val check: ImageView = itemView.findViewById(R.id.check)
                title.text = item.title
                check.visibility = if (item.isChecked) View.VISIBLE else View.GONE
                itemView.setOnClickListener { onClick(item) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video_settings, parent, false)
            return ItemViewHolder(view, onClick)
        }

        /**
         * Every holder comes from onCreateViewHolder, which makes the cast hold.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ItemViewHolder).bind(list[position])
        }

        override fun getItemCount(): Int = list.size
    }

    /**
     * Does nothing when no selector is set or it has no mapped track info yet.
     */
    private fun applyTrackOverride(rendererIndex: Int, selectedTrackIndex: Int) {
        DebugLog.log("updateParameters key $rendererIndex, val $selectedTrackIndex")
        trackSelector?.currentMappedTrackInfo?.let { mappedTrackInfo ->
            // Create an override to select the desired track group
            trackSelector?.parameters?.let { parameters ->
                val override = parameters.buildUpon()
                // For -1 (auto) setSelectionOverride is skipped, so only the clearSelectionOverrides call is applied to the renderer.
                override.clearSelectionOverrides(rendererIndex)
                if (selectedTrackIndex >= 0) {
                    // The override always points into group 0, so key 1 means track 1 of the first
                    // group of the video renderer.
                    override.setSelectionOverride(
                        rendererIndex,
                        mappedTrackInfo.getTrackGroups(rendererIndex),
                        DefaultTrackSelector.SelectionOverride(0, selectedTrackIndex)
                    )
                }
                // Passing the builder makes the selector build and apply the new parameters.
                trackSelector?.setParameters(override)
            }
        }
    }

    companion object {
        private const val PREFS_KEY_USER_SELECTED_QUALITY = "ua.lormelor.androidtv.user_selected_quality"
    }

    private fun loadUserQuality() {
        // When nothing is saved, the current value, 0 or auto, is kept.
        userSelectedQuality = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREFS_KEY_USER_SELECTED_QUALITY, userSelectedQuality)
    }

    private fun saveUserQuality() {
        // apply() writes in the background without blocking the click handler.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREFS_KEY_USER_SELECTED_QUALITY, userSelectedQuality).apply()
    }

    /**
     * Must be called before onTracksChanged; a null selector leaves trackHeights empty, so show
     * only displays the toast.
     */
    fun setTrackSelector(trackSelector: DefaultTrackSelector?) {
        this.trackSelector = trackSelector
    }
}
