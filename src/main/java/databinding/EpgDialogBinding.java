/*
 * Inflates the epg_dialog layout, whose root is a BrowseConstraingLayout. It looks up the
 * category, channel and programme grids, the two empty-list hints and the progress bar, and keeps
 * them as fields for the dialog.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.widget.BrowseConstraingLayout;

/**
 * View binding of the layout epg_dialog: its root and the views EpgDialog uses.
 */
public final class EpgDialogBinding {

    private final BrowseConstraingLayout rootView;
    public final BrowseConstraingLayout browseLayout;
    public final VerticalGridView gridCategories;
    public final VerticalGridView gridChannels;
    public final VerticalGridView gridPrograms;
    public final TextView noProgramHint;
    public final TextView noChannelsHint;
    public final ProgressBar progressBar;

    private EpgDialogBinding(BrowseConstraingLayout rootView) {
        this.rootView = rootView;
        // The root itself is exposed as browseLayout, so both fields name the same view.
        browseLayout = rootView;
        gridCategories = rootView.findViewById(R.id.grid_categories);
        gridChannels = rootView.findViewById(R.id.grid_channels);
        gridPrograms = rootView.findViewById(R.id.grid_programs);
        noProgramHint = rootView.findViewById(R.id.no_program_hint);
        noChannelsHint = rootView.findViewById(R.id.no_channels_hint);
        progressBar = rootView.findViewById(R.id.progress_bar);
    }

    public View getRoot() {
        return rootView;
    }

    public static EpgDialogBinding inflate(LayoutInflater inflater) {
        // The cast needs the layout's root to be a BrowseConstraingLayout; any other root throws
        // ClassCastException here.
        return new EpgDialogBinding((BrowseConstraingLayout) inflater.inflate(R.layout.epg_dialog, null, false));
    }
}
