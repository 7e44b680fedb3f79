/*
 * ButterKnife view binding for ChannelsPlaybackFragment. It looks up the surface, background,
 * shutter, progress, channel info, clock and radio-image views in the given source view and
 * assigns them to the fragment's fields.
 */
package ua.lormelor.androidtv.playback;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;

import butterknife.internal.Utils;
import ua.lormelor.androidtv.old.R;

public class ChannelsPlaybackFragment_ViewBinding implements Unbinder {

	public ChannelsPlaybackFragment_ViewBinding(ChannelsPlaybackFragment target, View source) {
		// Each findRequired call throws if the id is absent from source, and the AsType variant
		// also throws if the view has the wrong type. The quoted field name only appears in that
		// error message.
		target.mVideoSurfaceView = Utils.findRequiredViewAsType(source, R.id.surface_view, "field 'mVideoSurfaceView'",
				SurfaceView.class);
		target.mBackgroundView = Utils.findRequiredView(source, R.id.playback_fragment_background,
				"field 'mBackgroundView'");
		target.mShutterView = Utils.findRequiredView(source, R.id.shutter, "field 'mShutterView'");
		target.mProgressView = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressView'",
				ProgressBar.class);
		target.infoContainer = Utils.findRequiredViewAsType(source, R.id.info_container, "field 'infoContainer'",
				LinearLayout.class);
		target.channelIcon = Utils.findRequiredViewAsType(source, R.id.channel_icon, "field 'channelIcon'",
				ImageView.class);
		target.currentProgramTitle = Utils.findRequiredViewAsType(source, R.id.current_program_title,
				"field 'currentProgramTitle'", TextView.class);
		target.nextProgramTitle = Utils.findRequiredViewAsType(source, R.id.next_program_title, "field 'nextProgramTitle'",
				TextView.class);
		target.mClock = Utils.findRequiredViewAsType(source, R.id.clock, "field 'mClock'", TextView.class);
		target.imageRadio = Utils.findRequiredViewAsType(source, R.id.image_radio, "field 'imageRadio'",
				ImageView.class);
	}

	/**
	 * unbind does nothing, so the fragment's fields keep their view references after unbinding.
	 */
	@Override
	@CallSuper
	public void unbind() {}
}
