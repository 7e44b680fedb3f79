/*
 * Leanback presenter for a single search input row. It inflates the input, forwards every text
 * change as a string to one registered listener, and hides the keyboard on any editor action.
 * Binding and unbinding do nothing, so the field keeps whatever text it holds.
 */
package app.tv.cards

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.SearchEditText
import helpers.KeyboardHelper
import ua.lormelor.androidtv.old.R

class SearchPresenter : Presenter() {
    interface SearchQueryListener {
        fun onSearchQueryChanged(query: String)
    }

    /**
     * Only one listener is held, and setCallback replaces it. Until one is set, text changes are
     * dropped.
     */
    private var callback: SearchQueryListener? = null

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.search_input_item, parent, false)

        val editText = view.findViewById<SearchEditText>(R.id.search_text_editor)

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // This fires after every edit, including clearing the field; a null Editable is
                // sent as an empty string.
                callback?.onSearchQueryChanged(s?.toString() ?: "")

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        editText.setOnEditorActionListener { v, actionId, event ->
            handleEditorAction(editText, v, actionId, event)
        }

        return ViewHolder(view)
    }

    fun setCallback(callback: SearchQueryListener) {
        this.callback = callback
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {}

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}

    /**
     * Every editor action, whatever its id or key event, hides the keyboard and returns true, so
     * the action counts as handled.
     */
    private fun handleEditorAction(searchEditText: SearchEditText,
                                   textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        KeyboardHelper.hideKeyboard(searchEditText)
        return true
    }
}
