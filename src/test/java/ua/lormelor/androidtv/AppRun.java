package ua.lormelor.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.ChannelCategory;
import ua.lormelor.common.models.Program;
import ua.lormelor.common.models.TopBanner;
import ua.lormelor.common.models.plans.Plan;

/**
 * Runs the program (not a test; surefire runs it only when named): the backend stand-in, then
 * the app under Robolectric as the launcher starts it, until it is ready; prints what it shows.
 * mvn -q test -Dtest=AppRun -Dtest.redirect=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void run() {
        System.out.println("Backend stand-in on " + app.backend.baseUrl());
        app.start();
        app.runUntil("app ready", App::isReady);
        app.settle();
        System.out.println("Ready: " + App.isReady() + ", provider " + IspManager.getCurrentProvider());
        for (ChannelCategory category : ChannelRepository.getCategories()) {
            System.out.println("Category " + category.getId() + " " + category.getName() + ": "
                    + ChannelRepository.getCategoryChannelCount(category, app.context) + " channels");
        }
        for (Channel channel : ChannelRepository.getChannels2()) {
            Program now = LiteProgramCache.findCurrentProgram(channel);
            System.out.println(channel + (now != null ? ", on air: " + now.getTitle() : ""));
        }
        for (Plan plan : PlanRepository.getPlans()) {
            System.out.println("Plan " + plan.getId() + " " + plan.getName() + ", gateways " + plan.getPaymentGateways().size());
        }
        for (TopBanner banner : TopBannerCache.getTopBannerList()) {
            System.out.println("Banner " + banner.getTitle() + " -> " + banner.getAction());
        }
        for (Intent intent : shadowOf(app.context).getBroadcastIntents()) {
            System.out.println("Broadcast " + intent.getAction());
        }
    }
}
