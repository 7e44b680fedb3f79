/*
 * Checks that VodConfigProvider broadcasts VodConfigUpdated only when the configuration it fetches
 * differs from the one it holds. The test counts broadcasts after the first load, then triggers
 * one update against an unchanged backend and one after the backend's vodCache changes.
 */
package app.channels;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.AppRule;

@RunWith(RobolectricTestRunner.class)
public class VodConfigTest {
    private static final String UPDATED = "lormelor.Broadcast.VodConfigUpdated";

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void aNewConfigurationIsBroadcastAndTheSameOneIsNot() {
        VodConfigProvider.clearAndUpdate(app.context);
        app.runUntil("configuration loaded", () -> app.sent(UPDATED));
        app.settle();
        // Broadcast count after the first load, used as the baseline for both later checks.
        int broadcasts = app.broadcasts(UPDATED).size();

        int requests = app.backend.hits("GET", "configuration");
        VodConfigProvider.updateConfig(app.context);
        // Waiting on the request count shows the second update really asked the backend before the
        // unchanged broadcast count is checked.
        app.runUntil("asked again", () -> app.backend.hits("GET", "configuration") > requests);
        app.settle();
        assertEquals(broadcasts, app.broadcasts(UPDATED).size());

        // Changing vodCache makes the fetched configuration differ, so the next update must
        // broadcast again.
        app.backend.data.vodCache = "2";
        VodConfigProvider.updateConfig(app.context);
        app.runUntil("changed configuration", () -> app.broadcasts(UPDATED).size() > broadcasts);
    }
}
