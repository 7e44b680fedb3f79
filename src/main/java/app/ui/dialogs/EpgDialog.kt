/*
 * Shows a full-screen program guide dialog with three side-by-side lists: channel categories, the
 * channels of one category, and the programs of one channel grouped under day headers. setData
 * seeds the initial category, channel and program, builds the category and channel lists, and
 * starts a program request whose answer comes back through onProgramsLoaded or onProgramsFailed.
 * Moving focus onto a new category or channel is debounced by 500 ms, and navigation stays locked
 * until the list that depends on it is rebuilt. focusSearch moves focus between the lists, using
 * focusArea as its state. A click reports the pick to EpgListener and dismisses the dialog.
 */
package app.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.channels.ChannelRepository
import app.channels.LiteProgramCache
import app.channels.ProgramRepository
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import databinding.EpgDialogBinding
import helpers.KeyboardHelper
import logging.DebugLog
import ua.lormelor.androidtv.old.R
import ua.lormelor.androidtv.widget.BrowseConstraingLayout
import ua.lormelor.androidtv.widget.SeekBar
import ua.lormelor.common.models.Channel
import ua.lormelor.common.models.ChannelCategory
import ua.lormelor.common.models.Program
import java.util.Calendar
import java.util.Date

/**
 * Acts as its own ProgramRepository listener, so every program request made here answers into
 * onProgramsLoaded or onProgramsFailed on this instance.
 */
class EpgDialog(context: Context) : Dialog(context, R.style.MyDialogTheme),
    ProgramRepository.ProgramsListener {

    /**
     * Records which of the three lists holds focus; focusSearch reads and changes it, and
     * showWithFocus sets it once the dialog is shown.
     */
    private enum class FocusArea {
        CAT, CHANNEL, PROGRAM
    }

    private var listener: EpgListener? = null
    private val binding: EpgDialogBinding = EpgDialogBinding.inflate(LayoutInflater.from(context))
    /**
     * The initial values come from setData and stay fixed; the selected values follow focus.
     * initialChannel and initialProgram pick which program is highlighted and where the program
     * list scrolls.
     */
    private var initialCategory: ChannelCategory? = null
    private var selectedCategory: ChannelCategory? = null
    private var initialChannel: Channel? = null
    private var selectedChannel: Channel? = null
    private var initialProgram: Program? = null
    /**
     * Stays false while a category change is waiting out its debounce, and focusSearch won't move
     * right from the category list until it is true again.
     */
    private var categorySelected = true
    /**
     * Set while a category or channel debounce is pending; focusSearch then keeps focus where it
     * is, so the user can't reach a list that is about to be rebuilt.
     */
    private var navLocked = false
    /**
     * Separate handlers let a new channel focus cancel only the pending channel load, and a new
     * category focus cancel only the pending category rebuild. Both are cleared in
     * onDetachedFromWindow.
     */
    private val channelDebounceHandler = Handler(Looper.getMainLooper())
    private val categoryDebounceHandler = Handler(Looper.getMainLooper())
    /**
     * Set to false when a new channel gets focus and back to true only in updateProgramsGrid, so
     * focus can move right into the programs only after a list has loaded.
     */
    private var programsFocusable = true
    /**
     * Starts true and is recomputed by each updateChannelsGrid. While it is true, focusSearch
     * returns the focused view for every direction.
     */
    private var channelsEmpty: Boolean = true
    private val favoriteCategoryIds = listOf(ChannelRepository.FAVORITE_CATEGORY_ID, ChannelRepository.ALL_CHANNELS_CATEGORY_ID)
    private val channelListener: ChannelsAdapter.ChannelListener
    private val programListener: ProgramsAdapter.ProgramListener
    /**
     * Starts as CHANNEL, which matches showWithFocus when the selected category has channels.
     */
    private var focusArea = FocusArea.CHANNEL
    /**
     * Last focused view that had a tag. The focus listener compares it with the new view to pick
     * the backgrounds for both.
     */
    private var focusedView: View? = null


    private fun hideNoProgramHint() {
        DebugLog.log("hideNoProgramHint")
        KeyboardHelper.hide(binding.noProgramHint)
    }

    interface EpgListener {
        fun onChannelPicked(category: ChannelCategory, channel: Channel)
        fun onProgramPicked (
            category: ChannelCategory,
            channel: Channel,
            program: Program
        )
    }

    /**
     * Builds the category list once. It returns early if the repository has no categories.
     */
    private fun setupCategoriesGrid() {
        val categories = ChannelRepository.getCategories() ?: return
        DebugLog.log("setupCategoriesGrid ${categories.size}")
        // The callback runs on both focus and click. It ignores a category that is already
        // selected, so focusing the same item again neither restarts the debounce nor rebuilds the
        // channel list.
        binding.gridCategories.adapter = CategoriesAdapter(categories) { cat ->
            if (cat != selectedCategory) {
                DebugLog.log("select cat ${cat.name}")
                categorySelected = false
                selectedCategory = cat
                navLocked = true
                // Removing earlier callbacks restarts the 500 ms window on each new category, so
                // only the last one the user rests on rebuilds the channel list.
                categoryDebounceHandler.removeCallbacksAndMessages(null)
                categoryDebounceHandler.postDelayed({
                    // The channel list is rebuilt inside the callback passed to
                    // KeyboardHelper.hide. The lock is lifted and categorySelected is set only
                    // after the rebuild.
                    KeyboardHelper.hide(binding.gridChannels, 100L) {
                        onCategorySettled()
                        KeyboardHelper.show(binding.gridChannels, 200L)
                        categorySelected = true
                        navLocked = false
                    }
                }, 500L)
            }
        }
        // Selects the row whose id matches the initial category. With no initial category it
        // compares against id 0.
        for (i in 0 until categories.size) {
            if (categories[i].id == (initialCategory?.id ?: 0L))
                binding.gridCategories.setSelectedPosition(i)
        }
    }

    /**
     * Shows the progress state and asks the repository for the selected channel's programs. The
     * answer arrives later through the listener methods, which drop it if the user has moved to
     * another channel by then.
     */
    private fun loadProgramsForSelectedChannel() {
        DebugLog.log("loadProgramsForSelectedChannelChannel ${selectedChannel?.name}")
        if (null == selectedChannel) return
        startLoading()
        ProgramRepository.requestProgramsDelayed(context, selectedChannel!!, this, true, 0)
    }

    private fun onChannelSettled() {
        loadProgramsForSelectedChannel()
    }

    private fun onCategorySettled() {
        updateChannelsGrid()
    }

    /**
     * Sends focus searches in the browse layout to focusSearch, and updates item backgrounds
     * whenever a child gains focus.
     */
    private fun setupFocusListeners() {
        binding.browseLayout.setOnFocusSearchListener { focused, direction ->
            focusSearch(focused, direction)
        }

        binding.browseLayout.setOnChildFocusListener(object : BrowseConstraingLayout.ChildFocusListener {
            override fun onRequestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean { return false }
            // Picks backgrounds from the tag of the old and the new focused view. A category or
            // channel that loses focus to the list on its right keeps a selected background. A
            // channel that loses focus to another channel or to the categories goes back to
            // normal. Pairs not listed leave both backgrounds as they are.
            override fun onChildFocus(child: View?, focused: View?) {
                DebugLog.log("onRequestChildFocus oldFocus ${focusedView?.tag}, focused ${focused?.tag}" )

                if (focusedView?.tag == "item_epg_category" && focused?.tag == "item_epg_category") {
                    focusedView?.setBackgroundResource(0)
                    focused?.setBackgroundResource(R.drawable.bg_epg_cat_focused)
                }
                else if (focusedView?.tag == "item_epg_category" && (focused?.tag == "epg_channel_card" || focused?.tag == "epg_program_card"))
                {
                    focusedView?.setBackgroundResource(R.drawable.bg_epg_cat_selected)
                    focused?.setBackgroundResource(R.drawable.bg_epg_channel_focused)
                }
                else if (focusedView?.tag == "epg_channel_card" && focused?.tag == "epg_channel_card") {
                    focusedView?.setBackgroundResource(R.drawable.bg_epg_channel_normal)
                    focused?.setBackgroundResource(R.drawable.bg_epg_channel_focused)
                }
                else if (focusedView?.tag == "epg_channel_card" && focused?.tag == "item_epg_category") {
                    focusedView?.setBackgroundResource(R.drawable.bg_epg_channel_normal)
                    focused?.setBackgroundResource(R.drawable.bg_epg_cat_focused)
                }
                else if (focusedView?.tag == "epg_channel_card" && focused?.tag == "epg_program_card") {
                    // The program card's own background is left untouched here; only the channel
                    // being left is marked as selected.
                    focusedView?.setBackgroundResource(R.drawable.bg_epg_channel_selected)
                }
                else if (focusedView?.tag == "epg_program_card" && focused?.tag == "epg_channel_card") {
                    focused?.setBackgroundResource(R.drawable.bg_epg_channel_focused)
                }

                // Views without a tag don't replace the tracked view, so the next transition is
                // still judged from the last tagged item.
                if (null != focused?.tag) focusedView = focused
            }
        })

    }

    /**
     * Moves focus between the three lists, going right from categories to channels to programs and
     * left back again. Any case not matched, including up and down, falls through to returning the
     * focused view.
     */
    private fun focusSearch(
        focused: View,
        direction: Int
    ) : View? {
        DebugLog.log("FocusSearch: navLocked $navLocked; state $focusArea, catSelected $categorySelected")
        var result: View? = null
        if (navLocked || channelsEmpty) return focused

        // Going right from categories needs categorySelected, so focus can't enter a channel list
        // that is still waiting on the debounce.
        if (direction == View.FOCUS_RIGHT && focusArea == FocusArea.CAT && categorySelected) {
            focusArea = FocusArea.CHANNEL
            KeyboardHelper.show(binding.gridPrograms)
            result = binding.gridChannels
        } else if (direction == View.FOCUS_RIGHT && focusArea == FocusArea.CHANNEL && programsFocusable) {
            // Moves only if the program list has items that can take focus. Otherwise result stays
            // null and the focused view is returned.
            if (KeyboardHelper.canFocusItems(binding.gridPrograms)) {
                focusArea = FocusArea.PROGRAM
                return binding.gridPrograms
            }
        } else if (direction == View.FOCUS_LEFT && focusArea == FocusArea.PROGRAM) {
            focusArea = FocusArea.CHANNEL
            result = binding.gridChannels
        } else if (direction == View.FOCUS_LEFT && focusArea == FocusArea.CHANNEL) {
            focusArea = FocusArea.CAT
            hideNoProgramHint()
            stopLoading()
            KeyboardHelper.hide(binding.gridPrograms)
            result = binding.gridCategories
        }

        return result ?: focused
    }

    /**
     * Rebuilds the channel list for selectedCategory. Without a selected or initial category it
     * dismisses the dialog instead.
     */
    private fun updateChannelsGrid() {

        val selected = selectedCategory
        if (null == selected || null == initialCategory) {
            DebugLog.log("setupChannelsGrid selected ${selectedCategory == null} or current cat ${initialCategory == null} is null ")
            dismiss()
            return
        }
        DebugLog.log("setupChannelsGrid: selected ${selectedChannel?.name}, cur ${initialChannel?.name}")
        val items = ArrayList<EpgChannelItem>()
        val channels = ChannelRepository.getCategoryChannels(selected, context)
        // A null channel list is treated the same as an empty one.
        if (null == channels || channels.isEmpty()) {
            // Only the favourites category shows the no_fav_channels text when empty. Other empty
            // categories show no hint.
            if (selected.id == ChannelRepository.FAVORITE_CATEGORY_ID) {
                binding.noChannelsHint.setText(R.string.no_fav_channels)
                KeyboardHelper.setVisible(binding.noChannelsHint)
            }
            else {
                KeyboardHelper.setGone(binding.noChannelsHint)
            }
        } else {
            KeyboardHelper.setGone(binding.noChannelsHint)
        }



        // The adapter keeps a reference to items, so the rows added inside apply after it is built
        // are the ones it shows. Row 0 is always the category name header and channels start at
        // row 1.
        binding.gridChannels.adapter = ChannelsAdapter(items, channelListener).apply {
            channelsEmpty = null == channels || channels.isEmpty()
            items.add(EpgChannelItem(ChannelsAdapter.VIEW_TYPE_CATEGORY, selected.name, null))
            if (null != channels) {
                for (i in 0 until channels.size) {
                    items.add(EpgChannelItem(ChannelsAdapter.VIEW_TYPE_CHANNEL, selected.name, channels[i]))
                }
            }
        }
        // Finds the selected channel through data-class equality on type, category name and
        // channel. If the channel is not in this category, indexOf gives -1.
        binding.gridChannels.setSelectedPosition(items.indexOf(EpgChannelItem(ChannelsAdapter.VIEW_TYPE_CHANNEL, selected.name, selectedChannel)))
    }

    /**
     * Turns a program list into rows with a divider before each new day label. For example,
     * programs starting yesterday 23:00, today 01:00 and today 03:00 give [Yesterday, p1, Today,
     * p2, p3].
     */
    private fun updateProgramsGrid(list: List<Program?>) {
        DebugLog.log("setupProgramsGrid ${list.size}")
        val result: MutableList<EpgProgramItem?> = ArrayList<EpgProgramItem?>()
        val yesterday = context.getString(R.string.date_diff_yesterday)
        val today = context.getString(R.string.date_diff_today)
        val tomorrow = context.getString(R.string.date_diff_tomorrow)
        var currentDayLabel = ""
        val now = Date()

        // split programs into days, add header items
        for (program in list) {
            val flags = DateUtils.FORMAT_SHOW_DATE
            // Every element is assumed to be non-null; a null program throws here.
            val dateMillis = program!!.getStart().time
            val dayOffset = daysBetween(now, program.getStart())
            // -20 is a type for any day other than yesterday, today or tomorrow, and it selects
            // the formatted date label in the when below.
            var type = -20
            if (dayOffset == -1) type = -1
            else if (dayOffset == 0) type = 0
            else if (dayOffset == 1) type = 1

            val dayLabel = when (type) {
                -1 -> {
                    yesterday
                }

                0 -> {
                    today
                }

                1 -> {
                    tomorrow
                }


                else -> {
                    DateUtils.formatDateTime(context, dateMillis, flags)
                }
            }

            // A divider is added only when the label differs from the one before, so consecutive
            // programs on the same day share one header.
            if (dayLabel != currentDayLabel) {
                result.add(EpgProgramItem(ProgramsAdapter.VIEW_TYPE_DIVIDER, null, dayLabel))
            }
            result.add(EpgProgramItem(ProgramsAdapter.VIEW_TYPE_PROGRAM, program, null))
            currentDayLabel = dayLabel
        }

        // The initial program is highlighted only if it belongs to the initial channel. Otherwise
        // the on-air program of the initial channel is used. The adapter uses Program's equals to
        // find which row to show at full opacity.
        val current =
            if (initialProgram?.channelId == initialChannel?.id) initialProgram
            else ProgramRepository.getOnAirProgram(initialChannel)
        binding.gridPrograms.adapter = ProgramsAdapter(result, current, programListener)
        // Scrolls to the initial program if it is in the list. Otherwise it scrolls to the
        // selected channel's on-air program.
        var index = result.indexOf(EpgProgramItem(ProgramsAdapter.VIEW_TYPE_PROGRAM, initialProgram, null))
        if (index == -1)
            index = result.indexOf(EpgProgramItem(ProgramsAdapter.VIEW_TYPE_PROGRAM, ProgramRepository.getOnAirProgram(selectedChannel), null))
        binding.gridPrograms.scrollToPosition(index)
        programsFocusable = true
    }

    /**
     * Must run before the lists mean anything. It sets the initial and selected values, then
     * builds the categories and channels and starts the program load, in that order, so the
     * channel list can find its selected row.
     */
    fun setData(category: ChannelCategory?, channel: Channel?, program: Program?) {

        DebugLog.log("setData")
        this.initialCategory = category
        this.initialChannel = channel
        this.initialProgram = program
        selectedCategory = category
        selectedChannel = channel
        setupCategoriesGrid()
        updateChannelsGrid()
        loadProgramsForSelectedChannel()
    }

    /**
     * Used when a program request fails. It replaces both the progress bar and the program list
     * with the hint.
     */
    private fun showNoProgramHint() {
        DebugLog.log("showNoProgramHint")
        KeyboardHelper.show(binding.noProgramHint)
        KeyboardHelper.hide(binding.progressBar)
        KeyboardHelper.hide(binding.gridPrograms)
    }

    private fun startLoading() {
        DebugLog.log("startLoading")
        KeyboardHelper.show(binding.progressBar)
        KeyboardHelper.hide(binding.gridPrograms)
        KeyboardHelper.hide(binding.noProgramHint)
    }

    private fun stopLoading() {
        DebugLog.log("stopLoading")
        KeyboardHelper.hide(binding.progressBar)
    }

    /**
     * Checks that the answer is for the selected channel. The defaults -1 and -2 differ, so a null
     * on either side never counts as a match.
     */
    override fun onProgramsLoaded(programs: ArrayList<Program?>?, forChannel: Channel?) {
        // ignore responses for stale channels
        DebugLog.log("onProgram; selectedChannel ${selectedChannel?.name}, forChannel ${forChannel?.name}, programsSize ${programs?.size}")
        if ((selectedChannel?.id ?: -1) != (forChannel?.id ?: -2)) return
        // A null list is shown as an empty one. The program list is shown again only if focus is
        // not in the categories, because going left to the categories hides it.
        updateProgramsGrid(programs ?: emptyList())
        hideNoProgramHint()
        stopLoading()
        if (focusArea != FocusArea.CAT)
            KeyboardHelper.show(binding.gridPrograms)
    }

    override fun onProgramsFailed(forChannel: Channel?) {
        // Uses the same stale-channel check as onProgramsLoaded, with the sides swapped.
        if ((forChannel?.id ?: -1) != (selectedChannel?.id ?: -2)) return
        DebugLog.log("onProgramFailed")
        showNoProgramHint()
    }

    /**
     * Cancels pending debounced work, so no list is rebuilt after the dialog has left the window.
     */
    override fun onDetachedFromWindow() {
        channelDebounceHandler.removeCallbacksAndMessages(null)
        categoryDebounceHandler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    /**
     * Focus setup is delayed by 300 ms so it runs after super.show() and after the lists have had
     * time to lay out their rows.
     */
    override fun show() {
        Handler(Looper.getMainLooper()).postDelayed({
            showWithFocus()
        }, 300L)
        KeyboardHelper.prepareForShow(this)
        super.show()
    }

    /**
     * Focuses the channel list when the selected category has channels and marks the selected
     * category. Otherwise it focuses the category list. Backgrounds are set by hand because the
     * focus listener only reacts to later focus changes.
     */
    private fun showWithFocus() {
        DebugLog.log("show")
        val cat = selectedCategory
        if (null != cat)
        {
            val channels = ChannelRepository.getCategoryChannels(cat, context)
            if (null != channels && !channels.isEmpty()) {
                focusArea = FocusArea.CHANNEL
                binding.gridChannels.requestFocus()
                // findViewHolderForAdapterPosition gives null for a row that is not laid out, and
                // in that case no background is set.
                val channelHolder = binding.gridChannels.findViewHolderForAdapterPosition(binding.gridChannels.selectedPosition)
                channelHolder?.itemView?.setBackgroundResource(R.drawable.bg_epg_channel_focused)

                val catHolder = binding.gridCategories.findViewHolderForAdapterPosition(binding.gridCategories.selectedPosition)
                catHolder?.itemView?.setBackgroundResource(R.drawable.bg_epg_cat_selected)
                return
            }
        }

        focusArea =  FocusArea.CAT
        binding.gridCategories.requestFocus()

        val holder = binding.gridCategories.findViewHolderForAdapterPosition(binding.gridCategories.selectedPosition)
        holder?.itemView?.setBackgroundResource(R.drawable.bg_epg_cat_focused)
    }

    init {
        // init animations
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.duration = 250
        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.duration = 250

        // setup click controls
        binding.browseLayout.setOnClickListener { dismiss() }
        // Content is set before setupFocusListeners, which reaches the browse layout through
        // binding.
        setContentView(binding.root)

        setupFocusListeners()


        // Sets selectedChannel at once but loads its programs only after 500 ms without another
        // channel focus. Rapid scrolling cancels the earlier posts, so only the channel the user
        // stops on is requested.
        channelListener = object : ChannelsAdapter.ChannelListener {
            override fun onChannelFocused(channel: Channel) {
                DebugLog.log("onChennelSelected ${channel.name}")
                if (selectedChannel != channel) {
                    selectedChannel = channel
                    // first lock UI for given time
                    programsFocusable = false
                    navLocked = true
                    channelDebounceHandler.removeCallbacksAndMessages(null)
                    channelDebounceHandler.postDelayed({
                        onChannelSettled()
                        navLocked = false
                    }, 500)
                }

            }

            // Reports the clicked channel with the currently selected category and closes the
            // dialog.
            override fun onChannelClicked(channel: Channel) {
                DebugLog.log("onChennelClicked ${channel.name}")
                listener?.onChannelPicked(selectedCategory!!, channel)
                dismiss()
            }
        }

        programListener = object : ProgramsAdapter.ProgramListener {
            override fun onProgramSelected(program: Program) {
                DebugLog.log("onProgramSelected ${program.title}")
            }

            // A program on air now switches to its channel. A program that has started, is not on
            // air and has an archive opens as a recording. Any other program, such as a future
            // one, does nothing.
            override fun onProgramClicked(program: Program) {
                DebugLog.log("onProgramClicked ${program.title}")
                val now = Date()
                if (isOnAir(program))
                {
                    dismiss()
                    // The dialog is dismissed before this check, so a missing channel or category
                    // closes it without reporting a pick.
                    if (null == selectedChannel || null == selectedCategory) return
                    listener?.onChannelPicked(selectedCategory!!, selectedChannel!!)
                }
                else if (program.isHasArchive && program.getStart().before(now))
                {
                    dismiss()
                    listener?.onProgramPicked(selectedCategory!!, selectedChannel!!, program)
                }
            }
        }
    }

    /**
     * One row of the program list: a program with type VIEW_TYPE_PROGRAM, or day text with
     * VIEW_TYPE_DIVIDER. Data-class equality lets updateProgramsGrid find a program's row with
     * indexOf.
     */
    data class EpgProgramItem(val type: Int, val program: Program?, val divider: String?)

    /**
     * Shows day dividers and program cards. selectedProgram is passed to each program holder so it
     * can show that card at full opacity.
     */
    class ProgramsAdapter(
        private val items: List<EpgProgramItem?>,
        private val selectedProgram: Program?,
        private val listener: ProgramListener,
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        interface ProgramListener {
            fun onProgramSelected(program: Program)
            fun onProgramClicked(program: Program)
        }

        override fun getItemViewType(position: Int): Int {
            // Items are assumed non-null; the nullable element type is not used for real gaps.
            return items[position]!!.type
        }

        /**
         * Any view type other than VIEW_TYPE_DIVIDER is inflated as a program card.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_DIVIDER) {
                DividerViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.epg_divider_card, parent, false)
                )
            } else {
                ProgramViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.epg_program_card,
                            parent,
                            false
                        ), selectedProgram, listener
                )
            }
        }

        /**
         * Each holder type reads only its own field: program for program rows, divider text for
         * divider rows.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ProgramViewHolder) {
                holder.bind(items[position]!!.program!!)
            } else if (holder is DividerViewHolder) {
                holder.bind(items[position]!!.divider!!)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        class ProgramViewHolder(
            itemView: View,
            program: Program?,
            private val listener: ProgramListener,
        ) :
            RecyclerView.ViewHolder(itemView) {
            private val selectedProgram: Program?

            private fun onFocusChanged(program: Program, view: View?, focused: Boolean) {
                if (focused) listener.onProgramSelected(program)
            }

            private fun onClicked(program: Program, view: View?) {
                listener.onProgramClicked(program)
            }

            /**
             * Sets the look of a card from the program's times compared with now. Past programs
             * are dimmed to 0.4 and show a play icon only if they have an archive. The on-air
             * program is at 0.65 with an icon and a progress bar. Future programs are at 0.65 with
             * no icon. The selected program is then raised to full opacity.
             */
            fun bind(program: Program) {
                val icon = itemView.findViewById<ImageView>(R.id.playback_icon)
                val time = itemView.findViewById<TextView>(R.id.time)
                val title = itemView.findViewById<TextView>(R.id.name)
                val seekbar = itemView.findViewById<SeekBar?>(R.id.seekbar)!!
                seekbar.setProgressColor(Color.WHITE)
                time.setText(
                    DateFormat.getTimeFormat(itemView.context).format(
                        program.getStart()
                    )
                )
                title.setText(program.title)

                val now = Date()

                // past program
                if (program.getStop().before(now)) {
                    icon.setAlpha(0.4f)
                    time.setAlpha(0.4f)
                    title.setAlpha(0.4f)
                    if (program.isHasArchive) {
                        icon.setVisibility(View.VISIBLE)
                        icon.setImageResource(R.drawable.play_triangle)
                    } else icon.setVisibility(View.INVISIBLE)
                    KeyboardHelper.setGone(seekbar)
                }
                // on air program
                else if (program.getStart().before(now) && program.getStop().after(now)) {
                    icon.setAlpha(0.65f)
                    time.setAlpha(0.65f)
                    title.setAlpha(0.65f)
                    icon.setVisibility(View.VISIBLE)
                    icon.setImageResource(R.drawable.ic_on_air)
                    // Bar length is the program length in milliseconds and progress is the time
                    // elapsed. For example, a one-hour program started 15 minutes ago gives max
                    // 3,600,000 and progress 900,000.
                    seekbar.setMax((program.getStop().time - program.getStart().time).toInt())
                    seekbar.setProgress((now.time - program.getStart().time).toInt())
                    KeyboardHelper.setVisible(seekbar)
                } else {
                    icon.setAlpha(0.65f)
                    time.setAlpha(0.65f)
                    title.setAlpha(0.65f)
                    icon.setVisibility(View.INVISIBLE)
                    KeyboardHelper.setGone(seekbar)
                }

                if (program == selectedProgram) {
                    icon.setAlpha(1.0f)
                    time.setAlpha(1.0f)
                    title.setAlpha(1.0f)
                }

                // Listeners are set again on each bind because holders are recycled, and the
                // lambdas capture this row's program.
                itemView.setOnFocusChangeListener { view: View?, hasFocus: Boolean -> onFocusChanged(program, view, hasFocus) }
                itemView.setOnClickListener { view: View? -> onClicked(program, view) }
            }

            init {
                this.selectedProgram = program
            }
        }

        /**
         * Sets the day label text of a divider row.
         */
        class DividerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(dividerText: String) {
                itemView.findViewById<TextView>(R.id.title).setText(dividerText)
            }
        }

        /**
         * VIEW_TYPE_DIVIDER equals 0 and VIEW_TYPE_PROGRAM equals 1. onCreateViewHolder checks
         * only for the divider value.
         */
        companion object {
            @JvmField
            val VIEW_TYPE_PROGRAM: Int = 1
            @JvmField
            val VIEW_TYPE_DIVIDER: Int = 0
        }
    }

    fun setListener(listener: EpgListener) {
        this.listener = listener
    }

    /**
     * One row of the channel list: the category name header or a channel. Data-class equality lets
     * updateChannelsGrid find the selected channel's row.
     */
    data class EpgChannelItem(val type: Int, val catName: String?, val channel: Channel?)

    /**
     * Shows the category header at row 0, followed by channel cards. Focus and click are sent to
     * the dialog's channel listener.
     */
    private class ChannelsAdapter(
        private val items: MutableList<EpgChannelItem>,
        private val listener: ChannelListener,
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        interface ChannelListener {
            fun onChannelFocused(channel: Channel)
            fun onChannelClicked(channel: Channel)
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_CATEGORY) {
                CategoryNameViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.epg_category_name, parent, false)
                )
            } else {
                ChannelViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.epg_channel_card, parent, false), listener
                )
            }
        }

        /**
         * The `!!` calls depend on updateChannelsGrid building channel rows with a channel and
         * header rows with a name.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ChannelViewHolder) {
                holder.bind(items[position].channel!!)
            } else if (holder is CategoryNameViewHolder) {
                holder.bind(items[position].catName!!)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        class ChannelViewHolder(itemView: View, private val listener: ChannelListener) :
            RecyclerView.ViewHolder(itemView) {
            private fun onFocusChanged(channel: Channel, view: View?, focused: Boolean) {
                if (focused) listener.onChannelFocused(channel)
            }

            private fun onClicked(channel: Channel, view: View?) {
                listener.onChannelClicked(channel)
            }

            /**
             * Loads the logo with Glide, using the placeholder while it loads and when it is
             * missing or fails. With no image, clear cancels any load still running for this
             * recycled view before the placeholder is set.
             */
            fun bind(channel: Channel) {
                val icon = itemView.findViewById<ImageView>(R.id.channel_icon)
                val name = itemView.findViewById<TextView>(R.id.channel_name)
                val program = itemView.findViewById<TextView>(R.id.program_name)
                if (channel.image != null) {
                    Glide.with(itemView.context).load(channel.image)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.channel_placeholder)
                        .fallback(R.drawable.channel_placeholder).error(R.drawable.channel_placeholder).into(icon)
                } else {
                    Glide.with(itemView.context).clear(icon)
                    icon.setImageResource(R.drawable.channel_placeholder)
                }

                name.setText(channel.name)
                // The line under the channel name shows the current program from LiteProgramCache.
                // When there is none, the line is hidden and emptied so a recycled row shows no
                // stale title.
                val current: Program? = LiteProgramCache.findCurrentProgram(channel)
                if (null != current) {
                    program.setVisibility(View.VISIBLE)
                    program.setText(current.title)
                } else {
                    program.setVisibility(View.GONE)
                    program.setText("")
                }

                // The lock icon is hidden for every channel in this list.
                itemView.findViewById<ImageView>(R.id.channel_locked)
                    .setVisibility(View.GONE)

                itemView.setOnFocusChangeListener { view: View?, hasFocus: Boolean -> onFocusChanged(channel, view, hasFocus) }

                itemView.setOnClickListener { view: View? -> onClicked(channel, view) }
            }
        }

        /**
         * Sets the category name text of the header row.
         */
        class CategoryNameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(name: String?) {
                itemView.findViewById<TextView>(R.id.cat_name).setText(name)
            }
        }

        companion object {
            /**
             * The same values as the program adapter: 0 for the header row and 1 for a content
             * row.
             */
            const val VIEW_TYPE_CHANNEL: Int = 1
            const val VIEW_TYPE_CATEGORY: Int = 0
        }
    }

    /**
     * Shows one row per category with its name and channel count. Both focus and click call the
     * dialog's selection callback.
     */
    private class CategoriesAdapter(
        private val items: MutableList<ChannelCategory>,
        private val onCatSelected: (ChannelCategory) -> Unit
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return CategoryViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_epg_category, parent, false),
                onCatSelected)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as CategoryViewHolder).bind(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        class CategoryViewHolder(itemView: View, private val onCatSelected: (ChannelCategory) -> Unit) :
            RecyclerView.ViewHolder(itemView) {
            private fun onItemFocused(item: ChannelCategory, view: View?, focused: Boolean) {
                if (focused) onCatSelected(item)

            }

            private fun onItemClicked(item: ChannelCategory, view: View?) {
                onCatSelected(item)
            }

            /**
             * The channel count is asked from ChannelRepository again on every bind.
             */
            fun bind(item: ChannelCategory) {
                itemView.setOnClickListener { view: View? -> onItemClicked(item, view) }
                itemView.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
                    onItemFocused(
                        item,
                        view,
                        hasFocus
                    )
                }
                itemView.findViewById<TextView>(R.id.cat_name).setText(item.name)
                itemView.findViewById<TextView>(R.id.channels_count).setText(
                    ChannelRepository.getCategoryChannelCount(item, itemView.context).toString()
                )
            }
        }
    }

    companion object {
        /**
         * Both bounds are strict, so a program is not on air at the exact millisecond it starts or
         * stops.
         */
        fun isOnAir(program: Program): Boolean{
            val now = Date()
            return now.after(program.getStart()) && now.before(program.getStop())
        }
        /**
         * Returns a Calendar in the default time zone set to midnight of the given date's day.
         * daysBetween steps it one day at a time.
         */
        fun startOfDay(date: Date): Calendar {
            val cal = Calendar.getInstance()
            cal.time = date
            cal[Calendar.HOUR_OF_DAY] = 0
            cal[Calendar.MINUTE] = 0
            cal[Calendar.SECOND] = 0
            cal[Calendar.MILLISECOND] = 0

            return cal
        }

        /**
         * Counts whole calendar days between the two dates' midnights in the default time zone, so
         * the time of day is ignored. For example, now at 23:50 and a start at 00:10 the next day
         * gives 1, and a start at 00:10 the day before gives -1. Dates more than 10 days apart in
         * either direction return 11 or -11.
         */
        fun daysBetween(startDate: Date, endDate: Date): Int {
            // Both dates are cut to midnight first, so only the calendar day matters. The mutable
            // start calendar is moved one day per step until it reaches end.
            val start = startOfDay(startDate)
            val end = startOfDay(endDate)

            var days = 0
            var maxIter = 10 // 10 days
            if (start.before(end)) {
                while (start.before(end)) {
                    start.add(Calendar.DATE, 1)
                    days++
                    if (days > maxIter) return days
                }
            } else if (start.after(end)) {
                while (start.after(end)) {
                    start.add(Calendar.DATE, -1)
                    days--
                    if (days < -maxIter) return days
                }
            }
            return days
        }
    }
}
