/*
 * Drives the app's startup through AppRule against its backend and checks the static caches it
 * fills: the provider's UI colour, channels and categories, top banners, plans and current
 * programmes. Each test calls app.start() and then waits with app.runUntil on a named condition,
 * so loading is waited for rather than assumed. A failing or stopped backend must end in an error
 * broadcast instead, with App.isReady() still false.
 */
package ua.lormelor.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.channels.ChannelRepository;
import app.channels.IspManager;
import app.channels.LiteProgramCache;
import app.channels.PlanRepository;
import app.channels.TopBannerCache;
import testing.AppRule;
import ua.lormelor.common.models.ChannelCategory;
import ua.lormelor.common.models.plans.PaymentGateway;
import ua.lormelor.common.models.plans.Plan;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void startLoadsSettingsChannelsPlansBannersAndProgrammesUntilReady() {
        app.start();
        app.runUntil("app ready", App::isReady);
        assertTrue(app.sent("lormelor.Broadcast.AppStateChanged"));
        assertEquals("#1E88E5", IspManager.getCurrentUi().getPrimaryColor());

        // Every channel of the provider's playlist, under the built-in and the server's categories.
        assertEquals(7, ChannelRepository.getChannels().size());
        List<Long> categoryIds = new ArrayList<>();
        for (ChannelCategory category : ChannelRepository.getCategories()) {
            categoryIds.add(category.getId());
        }
        // Three built-in categories, 90001 to 90003, come first, then the server's ids 1 to 6;
        // subList keeps any later categories out of the comparison.
        assertEquals(List.of(90001L, 90002L, 90003L, 1L, 2L, 3L, 4L, 5L, 6L), categoryIds.subList(0, 9));
        assertEquals(1, ChannelRepository.getCategoryChannels(ChannelRepository.getCategoryById(3), app.context).size());

        assertFalse(TopBannerCache.getTopBannerList().isEmpty());
        // Plans can still be null when the app is ready, so they get their own wait instead of an
        // assert right after readiness.
        app.runUntil("plans", () -> PlanRepository.getPlans() != null);
        for (Plan plan : PlanRepository.getPlans()) {
            for (PaymentGateway gateway : plan.getPaymentGateways()) {
                // Every gateway kept on a plan must be of the Android or web type, and plan 1
                // keeps two.
                assertTrue(gateway.getType() == PaymentGateway.Type.ANDROID || gateway.getType() == PaymentGateway.Type.WEB);
            }
        }
        assertEquals(2, PlanRepository.findPlanById(1).getPaymentGateways().size());
        // Programmes for channel 101 also arrive after readiness, hence another wait.
        app.runUntil("lite programmes", () -> LiteProgramCache.findCurrentProgram(ChannelRepository.getChannelById(101)) != null);
    }

    @Test
    public void withTheClockOffTheAppIsReadyWithoutBanners() {
        // A 20-minute offset between the backend's clock and the device makes
        // IspManager.isTimeCorrect() false; the app still becomes ready and loads channels, but
        // the banner list stays null, not empty.
        app.backend.data.clockOffsetMillis = TimeUnit.MINUTES.toMillis(20);
        app.start();
        app.runUntil("app ready", App::isReady);
        assertFalse(IspManager.isTimeCorrect());
        assertNull(TopBannerCache.getTopBannerList());
        assertNotNull(ChannelRepository.getChannels());
    }

    @Test
    public void aBackendErrorIsShownAndTheAppStaysNotReady() {
        // Only the start request fails, with HTTP 500.
        app.backend.fail("GET", "start", 500);
        app.start();
        app.runUntil("error shown", this::errorShown);
        assertFalse(App.isReady());
    }

    @Test
    public void anUnreachableBackendIsShownAndTheAppStaysNotReady() {
        // With the backend stopped, no request is answered at all.
        app.backend.stop();
        app.start();
        app.runUntil("error shown", this::errorShown);
        assertFalse(App.isReady());
    }

    /**
     * MainActivity shows GlobalError's text, or its no-connection screen: which one depends on
     * whether the connection probe (ping) reaches the internet from this machine.
     */
    private boolean errorShown() {
        return app.sent("lormelor.Broadcast.GlobalError") || app.sent("lormelor.Broadcast.NoConnection");
    }
}
