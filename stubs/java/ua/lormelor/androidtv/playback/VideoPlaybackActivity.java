/*
 * Placeholder so that the main screen compiles before issue 5 brings the real file of the first
 * commit into the build. Delete this file when that file's exclude line leaves pom.xml.
 */
package ua.lormelor.androidtv.playback;

import ua.lormelor.androidtv.ChannelListActivity;

public class VideoPlaybackActivity extends ChannelListActivity {
}
