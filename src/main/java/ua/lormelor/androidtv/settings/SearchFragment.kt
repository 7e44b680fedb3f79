/*
 * Lists channels whose name or searchHelp contains the typed text, ignoring case, under a search
 * input row. The rows adapter holds the search row at index 0. performSearch refills one reusable
 * results row and adds it at index 1 when there are matches, or removes it when the query is
 * empty. Typing stores the query and posts performSearch after 300 ms. Clicking a channel asks
 * MainActivity to play it in the all-channels category.
 */
package ua.lormelor.androidtv.settings

import android.os.Bundle
import android.os.Handler
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import app.channels.ChannelRepository
import java.util.Locale
import app.tv.cards.ChannelCardPresenter
import app.tv.cards.SearchPresenter
import ua.lormelor.androidtv.MainActivity
import ua.lormelor.androidtv.old.R
import ua.lormelor.common.models.Channel

internal class SearchFragment : RowsSupportFragment() {

    private var query = ""

    private lateinit var rowsAdapter: ArrayObjectAdapter
    private lateinit var resultRow: ListRow
    private lateinit var resultAdapter: ArrayObjectAdapter

    private val handler = Handler()
    private val searchRunnable = Runnable { performSearch() }

    private fun setupResultsAdapter() {
        val presenter = ChannelCardPresenter()
        // resultRow wraps this adapter once, so each search changes the row's items instead of
        // building a new row.
        resultAdapter = ArrayObjectAdapter(presenter).also { resultRow = ListRow(null, it) }
    }

    private fun performSearch() {
        resultAdapter.clear()

        if (query.isNotEmpty()) {
            // Both sides are uppercased with Locale.ROOT, so matching does not depend on the
            // device locale: query "news" matches a channel named "World News". A null repository
            // result counts as no matches.
            val channels: List<Channel>? = ChannelRepository.getChannels()?.filter { channel ->
                channel.name.uppercase(Locale.ROOT).contains(query.uppercase(Locale.ROOT)) || channel.searchHelp.uppercase(Locale.ROOT).contains(query.uppercase(Locale.ROOT))
            }

            // With no matches, a results row already shown stays in place but empty, because
            // resultAdapter was cleared above.
            if (!channels.isNullOrEmpty()) {
                channels.forEach {
                    resultAdapter.add(it)
                }

                // Size 1 means only the search row is present, which keeps resultRow from being
                // added twice.
                if (rowsAdapter.size() == 1) {
                    rowsAdapter.add(resultRow)
                }
            }
        } else {
            if (rowsAdapter.size() > 1) {
                // Drop the results row, keeping the search input row
                rowsAdapter.removeItems(1, 1)
            }
        }
    }

    private fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Any?) {
        if (item is Channel) {
            openChannel(item)
        }
    }

    private fun openChannel(channel: Channel) {
        (requireActivity() as MainActivity).playChannel(channel, ChannelRepository.ALL_CHANNELS_CATEGORY_ID)
    }

    private fun setupSearch() {
        val searchPresenter = SearchPresenter().apply {
            setCallback(object : SearchPresenter.SearchQueryListener {
                override fun onSearchQueryChanged(text: String) {
                    query = text

                    handler.postDelayed(searchRunnable, 300L)
                }
            })
        }
        // Single placeholder item that shows the search input
        val searchAdapter = ArrayObjectAdapter(searchPresenter).apply { add(Any()) }
        rowsAdapter.add(ListRow(null, searchAdapter))
    }

    override fun setAlignment(state: Int) {
        super.setAlignment(state)
        // Layout tuning applies only when getVerticalGridView() returns a view.
        if (getVerticalGridView() != null) {
            // WINDOW_ALIGN_NO_EDGE keeps the focused row at the search_input_top offset, even at
            // the ends of the list.
            getVerticalGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_NO_EDGE)
            getVerticalGridView().setWindowAlignmentOffset(resources.getDimension(R.dimen.search_input_top).toInt())
            val paddingStart = resources.getDimension(R.dimen.search_start_padding).toInt()
            getVerticalGridView().setPadding(paddingStart, 0, 0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val presenterSelector = ClassPresenterSelector()
        val rowPresenter = ListRowPresenter(1).apply { setSelectEffectEnabled(false) }
        presenterSelector.addClassPresenter(ListRow::class.java, rowPresenter)
        rowsAdapter = ArrayObjectAdapter(presenterSelector)

        // setupSearch must run first so the search row sits at index 0, which the size checks in
        // performSearch rely on.
        setupSearch()
        setupResultsAdapter()

        setAdapter(rowsAdapter)
        setOnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row -> onItemClicked(itemViewHolder, item, rowViewHolder, row) }
    }

}
