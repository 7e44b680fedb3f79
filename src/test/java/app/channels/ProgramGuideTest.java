/*
 * Checks the guide's two sources. The full programmes of channel 101 must answer the current,
 * on-air, next and archive-neighbour questions with the very objects of the loaded list. The lite
 * programmes must cover every channel with a guide, stop asking after a failed request, and be
 * fetched again only once their ttl has run out.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.AppRule;
import ua.lormelor.androidtv.App;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.Program;

@RunWith(RobolectricTestRunner.class)
public class ProgramGuideTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void fullProgrammesAnswerCurrentNextOnAirAndArchiveNeighbours() {
        app.start();
        app.runUntil("app ready", App::isReady);
        Channel news = ChannelRepository.getChannelById(101);
        List<Program> loaded = new ArrayList<>();
        ProgramRepository.requestPrograms(app.context, news, new ProgramRepository.ProgramsListener() {
            @Override
            public void onProgramsLoaded(ArrayList<Program> programs, Channel channel) {
                loaded.addAll(programs);
            }

            @Override
            public void onProgramsFailed(Channel channel) {
            }
        }, true);
        app.runUntil("programmes", () -> !loaded.isEmpty());
        // The first FullProgramsUpdated broadcast must name channel 101 in its ChannelID extra; 0
        // is the default if the extra is missing.
        assertEquals(101, app.broadcasts("lormelor.Broadcast.FullProgramsUpdated").get(0)
                .getIntExtra("lormelor.Broadcast.Extra.ChannelID", 0));

        Program current = ProgramRepository.getCurrentProgram(news);
        Date now = new Date();
        assertTrue(current.getStart().before(now) && current.getStop().after(now));
        // assertSame is used because Program does not override equals, so these checks also prove
        // that the repository hands back the loaded objects themselves.
        assertSame(current, ProgramRepository.getOnAirProgram(news));
        int index = loaded.indexOf(current);
        // These lookups assume the current programme is neither first nor last in the list; at
        // index 0, get(index - 1) would throw.
        assertSame(loaded.get(index + 1), ProgramRepository.getNextProgram(news));
        assertSame(loaded.get(index - 1), ProgramRepository.getPreviousArchiveProgram(current, news));
        assertSame(loaded.get(index + 1), ProgramRepository.getNextArchiveProgram(current, news));

        Program last = loaded.get(loaded.size() - 1);
        assertSame(loaded.get(loaded.size() - 2), ProgramRepository.getPreviousArchiveProgram(last, news));
        // The last programme still has a previous neighbour but no next one, so the next lookup
        // returns null.
        assertNull(ProgramRepository.getNextArchiveProgram(last, news));
    }

    @Test
    public void liteProgrammesAnswerEveryChannelAndBackOffAfterAFailure() {
        app.start();
        app.runUntil("app ready", App::isReady);
        app.runUntil("lite programmes", () -> app.sent("lormelor.Broadcast.LiteProgramUpdated"));
        for (Channel channel : ChannelRepository.getChannels()) {
            if (channel.hasEpg()) {
                assertNotNull(LiteProgramCache.findCurrentProgram(channel));
                assertTrue(LiteProgramCache.findUpcomingProgram(channel).getStart().after(new Date()));
            }
        }

        app.backend.fail("POST", "program/lite", 500);
        LiteProgramCache.reset();
        LiteProgramCache.refreshLitePrograms(app.context);
        app.settle();
        // After the 500, the count is taken. A second refresh must add no request, showing the
        // cache backs off after the failure, and channel 101 is left with no current programme.
        int requests = app.backend.hits("POST", "program/lite");
        LiteProgramCache.refreshLitePrograms(app.context);
        app.settle();
        assertEquals(requests, app.backend.hits("POST", "program/lite"));
        assertNull(LiteProgramCache.findCurrentProgram(ChannelRepository.getChannelById(101)));
    }

    @Test
    public void liteProgrammesAreFetchedAgainOnlyOnceTheyExpire() {
        app.start();
        app.runUntil("lite programmes", () -> app.sent("lormelor.Broadcast.LiteProgramUpdated"));
        // This is the count after the first fetch; a refresh while the ttl is still ahead must not
        // raise it.
        int requests = app.backend.hits("POST", "program/lite");
        LiteProgramCache.refreshLitePrograms(app.context);
        app.settle();
        assertEquals(requests, app.backend.hits("POST", "program/lite"));

        // A zero ttl makes the data fetched next expire at once. The refresh after the reset adds
        // one request, and the following refresh adds another, which gives requests + 2.
        app.backend.data.liteTtlMillis = 0;
        LiteProgramCache.reset();
        int updates = app.broadcasts("lormelor.Broadcast.LiteProgramUpdated").size();
        LiteProgramCache.refreshLitePrograms(app.context);
        app.runUntil("expired lite programmes", () -> app.broadcasts("lormelor.Broadcast.LiteProgramUpdated").size() > updates);
        LiteProgramCache.refreshLitePrograms(app.context);
        app.runUntil("refetch", () -> app.backend.hits("POST", "program/lite") == requests + 2);
    }
}
