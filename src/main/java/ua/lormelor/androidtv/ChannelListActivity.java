/*
 * Starts video playback for a chosen channel, sending adult channels through either a confirmation
 * dialog or a PIN dialog first. It also calls refresh methods for lite programs, the session token
 * and top banners. The time tick receiver is registered in onResume and removed in onPause, so
 * these refreshes run each minute only while the activity is resumed, plus once on every resume.
 */
package ua.lormelor.androidtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.channels.LiteProgramCache;
import app.channels.SessionManager;
import app.channels.TopBannerCache;
import app.ui.dialogs.AlertDialogBuilder;
import app.ui.dialogs.PinCodeDialog;
import app.connection.AppUtils;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.playback.VideoPlaybackActivity;
import ua.lormelor.androidtv.settings.ParentActivity;
import ua.lormelor.common.models.Channel;

public class ChannelListActivity extends FragmentActivity {

	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ACTION_TIME_TICK is in the filter, so any other action falls through with no
			// effect.
			switch (intent.getAction()) {
				case Intent.ACTION_TIME_TICK:
					updateTimeDependentViews();
					break;
			}
		}
	};

	private void launchPlaybackFromDialog(Intent intent, View buttonView) {
		// Same request code as every other playback start in this class.
		startActivityForResult(intent, 12032);
	}

	private void launchPlayback(Intent intent) {
		startActivityForResult(intent, 12032);
	}

	private void registerTimeTickReceiver() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		AppUtils.registerReceiver(this, timeTickReceiver, intentFilter);
	}

	private void updateTimeDependentViews() {
		LiteProgramCache.refreshLitePrograms(this);
		SessionManager.refreshTokenIfStale(this);
		TopBannerCache.updateTopBanners(this);
	}

	public void playChannel(Channel item, Long categoryId) {
		Intent intent = new Intent(this, VideoPlaybackActivity.class);
		intent.putExtra("VideoPlaybackActivity", item.getId());
		intent.putExtra("VideoPlaybackActivityCategory", categoryId);

		String pin = ParentActivity.getStoredPin(this);

		// launch without pin check and show dialog
		if (pin.length() == 0 && item.isAdult()) {
			// Without a stored PIN, an adult channel asks for confirmation only when
			// consumeAgeFlag returns true; otherwise playback starts at once.
			if (ParentActivity.consumeAgeFlag(this)) {
				new AlertDialogBuilder(ChannelListActivity.this)
						.setMessage(R.string.parent_age_message)
						.addButton(R.string.button_yes, view -> launchPlaybackFromDialog(intent, view))
						.addButton(R.string.button_no, null).show();
			} else {
				startActivityForResult(intent, 12032);
			}
		// launch with pin check
		} else if (pin.length() > 0 && item.isAdult()) {
			// With a stored PIN, playback starts only when the dialog reports the PIN as
			// confirmed.
			PinCodeDialog dialog = new PinCodeDialog(this, pin);
			dialog.setOnPinConfirmed(() -> launchPlayback(intent));
			dialog.show();
		} else {
			startActivityForResult(intent, 12032);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; it is swallowed so that pausing cannot fail here.
			unregisterReceiver(timeTickReceiver);
		} catch (IllegalArgumentException ignored) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerTimeTickReceiver();
		updateTimeDependentViews();
	}
}
