/*
 * Inflates the splash layout on its own and looks up the dismiss button, the three choice buttons,
 * a focus hint and the background once, so the dialog code works with fields instead of repeated
 * lookups.
 */
package app.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;

import ua.lormelor.androidtv.old.R;

/**
 * View binding of the layout splash (the trial dialog), as the build tools would generate it.
 */
public final class SplashBinding {
    private final View root;
    public final View dismissButton;
    public final View firstButton;
    public final View secondButton;
    public final View thirdButton;
    public final View focusHint;
    public final View splashBackground;

    /**
     * A field stays null when the layout has no view with that id, so a caller using a missing
     * view gets a NullPointerException.
     */
    private SplashBinding(View root) {
        this.root = root;
        dismissButton = root.findViewById(R.id.dismiss_button);
        firstButton = root.findViewById(R.id.first_button);
        secondButton = root.findViewById(R.id.second_button);
        thirdButton = root.findViewById(R.id.third_button);
        focusHint = root.findViewById(R.id.focus_hint);
        splashBackground = root.findViewById(R.id.splash_background);
    }

    public View getRoot() {
        return root;
    }

    public static SplashBinding inflate(LayoutInflater inflater) {
        return new SplashBinding(inflater.inflate(R.layout.splash, null, false));
    }
}
