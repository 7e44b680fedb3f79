/*
 * Checks what happens when a data call is refused with 401 after the session has expired. The
 * token is refreshed once, a JWT-updated broadcast is sent, and the call is repeated. The
 * programme request for channel 103 is hit twice and the refresh once, and the listener receives
 * programmes rather than a failure.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.ApiAuth;
import testing.AppRule;
import ua.lormelor.androidtv.App;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.Program;

@RunWith(RobolectricTestRunner.class)
public class ExpiredTokenTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void aDataCallRefusedFor401RefreshesTheTokenOnceAndIsRepeated() {
        app.signIn();
        app.start();
        app.runUntil("app ready", App::isReady);
        app.settle();
        // Marking the session of the current access token as expired makes the backend refuse the
        // next data call with 401.
        app.backend.data.session(ApiAuth.getAccessToken()).expired = true;

        // A channel whose programmes no earlier test has cached.
        Channel kids = ChannelRepository.getChannelById(103);
        List<Program> loaded = new ArrayList<>();
        ProgramRepository.requestPrograms(app.context, kids, new ProgramRepository.ProgramsListener() {
            @Override
            public void onProgramsLoaded(ArrayList<Program> programs, Channel channel) {
                loaded.addAll(programs);
            }

            @Override
            public void onProgramsFailed(Channel channel) {
                throw new AssertionError("programmes failed");
            }
        }, false);
        app.runUntil("programmes after the refresh", () -> !loaded.isEmpty());
        assertTrue(app.sent("lormelor.Broadcast.JWTUpdated"));
        assertEquals(1, app.backend.hits("GET", "auth/token/refresh"));
        // Two hits: the first request that was refused, and its repeat after the refresh.
        assertEquals(2, app.backend.hits("GET", "program/full/{channel}"));
    }
}
