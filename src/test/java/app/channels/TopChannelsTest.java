/*
 * Checks ChannelRepository's top channels and categories as loaded from the test backend after
 * AppRule.start(): the broadcasts, the ranked order, the category contents, and that a second
 * update within the cache's lifetime sends no request. A second test marks one channel as having
 * no categories and checks it appears only in the full channel list.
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

import testing.AppRule;
import ua.lormelor.androidtv.App;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.ChannelCategory;

@RunWith(RobolectricTestRunner.class)
public class TopChannelsTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void topChannelsAndCategoriesAreLoadedCachedAndBroadcast() {
        app.start();
        // The two lists load separately, so the wait holds until both broadcasts have been seen.
        app.runUntil("top lists", () -> app.sent("lormelor.Broadcast.TopChannelsUpdated")
                && app.sent("lormelor.Broadcast.TopCategoryUpdated"));
        List<Integer> top = new ArrayList<>();
        for (Channel channel : ChannelRepository.getTopChannelList()) {
            top.add(channel.getId());
        }
        // The expected ids are not in ascending order, so this checks the order as loaded, not a
        // sorted one.
        assertEquals(List.of(103, 101, 104, 102, 105, 106), top);

        ChannelCategory popular = ChannelRepository.getCategoryById(200000);
        assertEquals("Popular now", popular.getName());
        assertEquals(2, ChannelRepository.getCategoryChannels(popular, app.context).size());
        assertTrue(ChannelRepository.getCategoryChannels(ChannelRepository.getCategoryById(200001), app.context)
                .contains(ChannelRepository.getChannelById(104)));

        // Within the TTL the cached list stands.
        app.settle();
        ChannelRepository.updateTopChannels(app.context);
        app.settle();
        // hits counts requests per method and path; one request means the second update used the
        // cached list.
        assertEquals(1, app.backend.hits("POST", "playlist/top"));
    }

    @Test
    public void aChannelWithNoCategoriesIsInAllChannelsOnly() {
        // Channel 106 is marked before start so the app's first load already sees it without
        // categories.
        app.backend.data.uncategorised.add(106);
        app.start();
        app.runUntil("app ready", App::isReady);
        // Category 1 holds exactly channel 101, so 106 is not in it.
        assertEquals(List.of(ChannelRepository.getChannelById(101)),
                ChannelRepository.getCategoryChannels(ChannelRepository.getCategoryById(1), app.context));
        assertTrue(ChannelRepository.getChannels().contains(ChannelRepository.getChannelById(106)));
    }
}
