/*
 * Inflates the settings_dialog layout and keeps the views the video settings dialog uses: the
 * close control, background and foreground, the title, height and bitrate texts, and the settings
 * list.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ua.lormelor.androidtv.old.R;

/**
 * View binding of the layout settings_dialog: its root and the views VideoSettingsDialog uses.
 */
public final class SettingsDialogBinding {

    private final View rootView;
    public final View space;
    public final View close;
    public final View background;
    public final View settingsForeground;
    public final TextView title;
    public final TextView height;
    public final TextView bitrate;
    public final RecyclerView settingsList;

    private SettingsDialogBinding(View rootView) {
        this.rootView = rootView;
        space = rootView.findViewById(R.id.space);
        close = rootView.findViewById(R.id.close);
        background = rootView.findViewById(R.id.background);
        settingsForeground = rootView.findViewById(R.id.settings_foreground);
        title = rootView.findViewById(R.id.title);
        height = rootView.findViewById(R.id.height);
        bitrate = rootView.findViewById(R.id.bitrate);
        settingsList = rootView.findViewById(R.id.settings_list);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Unlike the other bindings, this one takes a parent. With attachToParent true, LayoutInflater
     * adds the layout to parent and returns parent itself, so the root is the parent and each
     * lookup searches its whole tree. With false, parent only supplies layout parameters.
     */
    public static SettingsDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new SettingsDialogBinding(inflater.inflate(R.layout.settings_dialog, parent, attachToParent));
    }
}
