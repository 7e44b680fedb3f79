/*
 * ButterKnife binding that looks up the activity's no-connection overlay.
 */
package ua.lormelor.androidtv.playback;

import android.view.View;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;

import butterknife.internal.Utils;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.widget.NoConnectionScreen;

public class VideoPlaybackActivity_ViewBinding implements Unbinder {

	public VideoPlaybackActivity_ViewBinding(VideoPlaybackActivity target, View source) {
		// Throws if no_connection is missing from source or is not a NoConnectionScreen.
		target.noConnectionScreen = Utils.findRequiredViewAsType(source, R.id.no_connection, "field 'noConnectionScreen'",
				NoConnectionScreen.class);
	}

	/**
	 * unbind is empty, so the reference stays set after unbinding.
	 */
	@Override
	@CallSuper
	public void unbind() {}
}
