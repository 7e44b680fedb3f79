/*
 * Binds the splash and no-connection views to MainActivity's fields by id, failing if either view
 * is missing or of the wrong type. unbind does nothing, so the fields keep their views.
 */
package ua.lormelor.androidtv;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.widget.NoConnectionScreen;
import ua.lormelor.androidtv.widget.SplashScreen;

public class MainActivity_ViewBinding implements Unbinder {
    public MainActivity_ViewBinding(MainActivity activity, View view) {
        activity.splash = Utils.findRequiredViewAsType(view, R.id.splash, "field 'splash'", SplashScreen.class);
        activity.noConnectionScreen = Utils.findRequiredViewAsType(view, R.id.no_connection, "field 'noConnectionScreen'", NoConnectionScreen.class);
    }

    @Override
    public void unbind() {
    }
}
