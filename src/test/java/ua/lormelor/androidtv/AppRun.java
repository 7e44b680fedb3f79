/*
 * Starts MainActivity under Robolectric with AppRule, waits for the app to be ready, and prints
 * the categories, channels with their current programme, plans, banners and the broadcasts sent.
 * It then selects a row of the browse home, prints the visible texts and writes a PNG of the
 * window. The activity is built before app.start(), so the network event finds the activity
 * running, as it does when the launcher starts the app.
 */
package ua.lormelor.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
 * the app under Robolectric as the launcher starts it (MainActivity), until it is ready; prints what
 * it loaded, then moves to the first category of the browse home as the remote's Down key does,
 * prints the texts on screen and writes a picture of the screen to target/main-screen.png.
 * mvn -q test -Dtest=AppRun -Dtest.redirect=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AppRun {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void run() {
        System.out.println("Backend stand-in on " + app.backend.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.start();
        // Readiness arrives through network answers on the main looper, which runUntil keeps
        // running.
        app.runUntil("app ready", App::isReady);
        // settle lets the remaining requests, such as programmes and banners, finish before the
        // lists are printed.
        app.settle();
        System.out.println("Ready: " + App.isReady() + ", provider " + IspManager.getCurrentProvider());
        for (ChannelCategory category : ChannelRepository.getCategories()) {
            System.out.println("Category " + category.getId() + " " + category.getName() + ": "
                    + ChannelRepository.getCategoryChannelCount(category, app.context) + " channels");
        }
        for (Channel channel : ChannelRepository.getChannels()) {
            // A channel with no current programme prints without the on-air part.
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
        // The browse home can only be used once the splash view is gone.
        app.runUntil("browse home", () -> activity.splash.getVisibility() == View.GONE);
        // Selects row position 2 without a smooth scroll, so the fragment change is not held up by
        // an animation.
        activity.browseFragment.setSelectedPosition(2, false);
        // The main fragment is replaced asynchronously, so the test waits until it is a
        // ChannelCategoryFragment.
        app.runUntil("first category", () -> activity.browseFragment.getMainFragment() instanceof ChannelCategoryFragment);
        app.settle();
        printTexts(activity.getWindow().getDecorView());
        View screen = activity.getWindow().getDecorView();
        // The bitmap is the size of the decor view as laid out for the 960x540 dp television
        // configuration.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        System.out.println("Screen picture: target/main-screen.png");
    }

    /**
     * Walks the view tree depth first and prints every shown TextView with non-empty text, in
     * child order.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("On screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
