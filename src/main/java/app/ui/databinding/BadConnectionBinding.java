/*
 * Inflates the bad_connection layout without a parent and keeps its root, container and message
 * views as fields, so a caller reaches them without looking them up again.
 */
package app.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ua.lormelor.androidtv.old.R;

/**
 * View binding of the layout bad_connection: its root and the views BadConnectionDialog uses.
 */
public final class BadConnectionBinding {

    private final View rootView;
    public final View container;
    public final TextView message;

    private BadConnectionBinding(View rootView) {
        this.rootView = rootView;
        container = rootView.findViewById(R.id.container);
        message = rootView.findViewById(R.id.message);
    }

    public View getRoot() {
        return rootView;
    }

    public static BadConnectionBinding inflate(LayoutInflater inflater) {
        // With no parent and no attaching, the root comes back detached for the caller to place.
        return new BadConnectionBinding(inflater.inflate(R.layout.bad_connection, null, false));
    }
}
