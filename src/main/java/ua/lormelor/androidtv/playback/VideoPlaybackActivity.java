/*
 * Hosts channel playback: it sets the layout, places a ChannelPlayerFragment in the controls
 * container and binds a no-connection overlay whose retry button calls the fragment's retryFromUi.
 * The show and hide methods toggle that overlay.
 */
package ua.lormelor.androidtv.playback;

import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;

import logging.DebugLog;
import ua.lormelor.androidtv.ChannelListActivity;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.androidtv.widget.NoConnectionScreen;

public class VideoPlaybackActivity extends ChannelListActivity {

    /**
     * Assigned by ButterKnife.bind in onCreate. Calling show or hide before that would dereference
     * null.
     */
    @BindView(R.id.no_connection)
    NoConnectionScreen noConnectionScreen;

	public void hideNoConnectionScreen() {
        DebugLog.log("hideNoConnectionScreen");
        noConnectionScreen.hide();
    }

	public void showNoConnectionScreen() {
        DebugLog.log("showNoConnectionScreen");
        noConnectionScreen.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before ButterKnife.bind, because binding looks up no_connection
        // in this content view.
        setContentView(R.layout.activity_video_playback);
		ChannelPlayerFragment fragment = new ChannelPlayerFragment();
		// commit is asynchronous. The retry callback uses the captured fragment instance directly,
		// so it does not depend on the transaction having run.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.playback_controls_container, fragment)
				.commit();
        ButterKnife.bind(this);

        noConnectionScreen.setClickCallback(new NoConnectionScreen.RetryListener() {
            @Override
            public void onRetry() {
                fragment.retryFromUi();
            }
        });
    }


}
