/*
 * Adds channel 102 to favourites and then removes it. Each time it checks the broadcast sent, the
 * local favourites category and, after waiting, the backend user's favourite list. The local
 * checks run straight after each call, while the server side is awaited, since the server record
 * changes later.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendData;
import testing.AppRule;
import ua.lormelor.androidtv.App;
import ua.lormelor.common.models.Channel;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void addingAndRemovingUpdatesTheServerAndTheFavouritesCategory() {
        app.signIn();
        app.start();
        app.runUntil("app ready", App::isReady);
        // The backend's record of the signed-in test user, whose favourites list is polled below.
        BackendData.User viewer = app.backend.data.findUser(BackendData.TEST_EMAIL, null);

        Channel sport = ChannelRepository.getChannelById(102);
        ChannelRepository.addToFavorites(app.context, sport);
        assertTrue(app.sent("lormelor.Broadcast.ChannelAddedToFavorites"));
        // The favourites category holds one channel right after adding, before the server has
        // saved it.
        assertEquals(1, ChannelRepository.getCategoryChannelCount(ChannelRepository.getFavoriteCategory(app.context), app.context));
        app.runUntil("saved on the server", () -> viewer.favorites.contains(102));

        ChannelRepository.removeFromFavorites(app.context, sport);
        assertTrue(app.sent("lormelor.Broadcast.ChannelRemovedFromFavorites"));
        assertTrue(ChannelRepository.getFavoriteChannels().isEmpty());
        app.runUntil("removed on the server", () -> !viewer.favorites.contains(102));
        assertFalse(ChannelRepository.isChannelInCategory(sport, ChannelRepository.getFavoriteCategory(app.context), app.context));
    }
}
