/*
 * Placeholder so that the main screen compiles before issue 7 brings the real file of the first
 * commit into the build. Delete this file when that file's exclude line leaves pom.xml.
 */
package ua.lormelor.androidtv.settings;

import androidx.fragment.app.FragmentActivity;

public class LogInActivity extends FragmentActivity {
}
