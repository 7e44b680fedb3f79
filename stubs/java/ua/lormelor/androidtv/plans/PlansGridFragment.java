/*
 * Placeholder so that the main screen compiles before issue 9 brings the real file of the first
 * commit into the build. Delete this file when that file's exclude line leaves pom.xml.
 */
package ua.lormelor.androidtv.plans;

import androidx.leanback.app.RowsSupportFragment;

public class PlansGridFragment extends RowsSupportFragment {
}
