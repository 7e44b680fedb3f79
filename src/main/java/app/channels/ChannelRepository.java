/*
 * Keeps the in-memory channel catalogue and the category lists built from it, and answers lookups
 * by id, URL and category. loadChannels fetches the channel list and marks each channel by whether
 * the user's plans include it. It then builds the adult-free copy and the category list,
 * broadcasts, and starts the top-channels request and, when AppFlags.enabled, the top-categories
 * request; each of these broadcasts again when done. All state lives in static fields shared by
 * every caller, and the syncing flag keeps loadChannels and updateTopChannels from overlapping.
 * Favorites are changed locally and broadcast at once, while the server call runs without its
 * result being used.
 */
package app.channels;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.lormelor.common.R;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.ChannelCategory;
import ua.lormelor.common.models.TopCategoriesResponse;
import ua.lormelor.common.models.TopCategory;
import ua.lormelor.common.models.TopChannels;
import ua.lormelor.common.models.plans.ChannelGroup;
import ua.lormelor.common.models.plans.Plan;

import api.ApiClient;
import api.ApiErrorParser;
import app.connection.AppFlags;
import app.connection.ConnectionQualityManager;
import logging.DebugLog;

public class ChannelRepository {

    /**
     * Full list from the last successful loadChannels, taken from the response's "data" entry;
     * null before the first load or after reset.
     */
    private static ArrayList<Channel> channels;
    /**
     * Copy of channels without adult ones, rebuilt by refreshChannels; getActiveChannels returns
     * it instead of channels when hideAdult is set.
     */
    private static ArrayList<Channel> filteredChannels;
    /**
     * Built-in categories plus those found on channels, sorted by order; updateTopCategories
     * appends one entry per top category after that sort.
     */
    private static ArrayList<ChannelCategory> categories;
    /**
     * Server top categories; a category's position in this list is what its id encodes, so the
     * list must not be reordered while those ids are in use.
     */
    private static List<TopCategory> topCategories;
    /**
     * Ordered top-channel ids with an expiry time; set to null on each channel load so the next
     * updateTopChannels does not skip on TTL.
     */
    private static TopChannels topChannels;
    /**
     * Built-in categories are created on first request and then reused, so their titles come from
     * the Context used that first time and survive reset.
     */
    private static ChannelCategory allChannelsCategory;
    private static ChannelCategory topCategory;
    private static ChannelCategory favoriteCategory;
    private static boolean hideAdult;

    /**
     * Set while a channel-list or top-channels request runs; both loadChannels and
     * updateTopChannels return early while it is true.
     */
    private static boolean syncing;

    /**
     * Fixed ids for the built-in categories, matched first in getCategoryChannels; all lie below
     * TOP_CATEGORY_SHIFT_ID, so they are never read as top categories.
     */
    public static final long ALL_CHANNELS_CATEGORY_ID = 90001;
    public static final long FAVORITE_CATEGORY_ID = 90002;
    static final long TOP_CATEGORY_ID = 90003;
    /**
     * Top categories get ids from this value upward by list position: index 2 gets 200002.
     * getCategoryChannels subtracts it back to a position, so while top categories are loaded, any
     * other category id at or above it is read as a top category.
     */
    static final long TOP_CATEGORY_SHIFT_ID = 200000;

    private static final long UPDATE_REMOTE_DELAY = TimeUnit.SECONDS.toMillis(5);
    /**
     * Raised when loadChannels starts and lowered only in the top-channels request callbacks.
     */
    public static AtomicBoolean channelSyncRunning = new AtomicBoolean(false);

    /**
     * Marks every channel inside the loaded top categories as available or not for the user, using
     * the same plan lookup as refreshChannels. It does nothing until both main plans and top
     * categories are loaded, so it is run again after each top-categories response.
     */
    static void updateTopCategoriesAvailability() {
        //user can have plans or not to watch channel, so properly update top categories
        if (PlanRepository.getMainPlans() == null) return;
        if (topCategories == null) return;
        for (TopCategory category : topCategories) {
            for (Channel channel : category.getChannels()) {
                channel.setUserAvailable(isInPlan(channel));
            }
        }
    }

    /**
     * Linear search through every available plan and its channel groups for a channel with the
     * same id. The cost grows with plans times groups times channels, and it runs once per channel
     * of the list being updated.
     */
    private static boolean isInPlan(Channel channel) {
        for (Plan plan : SessionManager.getAvailablePlans()) {
            for (ChannelGroup group : plan.getChannels()) {
                for (Channel channelInGroup : group.getChannels()) {
                    if (channelInGroup.getId() == channel.getId()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears the favorite flag at once and broadcasts the removal with the channel id before the
     * server answers; both server callbacks are empty, so the local flag stays cleared even if the
     * request fails.
     */
    public static void removeFromFavorites(Context context, Channel channel) {
        channel.setFavorite(false);

        ApiClient.removeFavorite(channel.getId(), new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });

        Intent intent = new Intent("lormelor.Broadcast.ChannelRemovedFromFavorites");
        intent.putExtra("lormelor.Broadcast.Extra.ChannelID", channel.getId());
        context.sendBroadcast(intent);
    }

    /**
     * Starts one channel-list download for the playlist; a second call while one is running
     * returns at once without being queued.
     */
    public static void loadChannels(final Context context, String playlist) {
        if (syncing) {
            return;
        }
        channelSyncRunning.set(true);
        syncing = true;

        ApiClient.getChannels(playlist, new Callback<Map<String, ArrayList<Channel>>>() {
            @Override
            public void onResponse(Call<Map<String, ArrayList<Channel>>> call, Response<Map<String, ArrayList<Channel>>> response) {
                Map<String, ArrayList<Channel>> body = response.body();
                // A null body means an error response: an expired token triggers a session refresh
                // without retrying here, and any other error goes to the shared error handler.
                if (body != null) {
                    channels = body.get("data");
                    // refreshChannels runs before the categories are built and the broadcast is
                    // sent, so availability flags and the adult-free copy match the new list when
                    // listeners read it.
                    refreshChannels();
                    // Dropping the old top channels makes updateTopChannels fetch fresh ones even
                    // if the previous TTL has not passed.
                    topChannels = null;
                    categories = extractCategories(context, channels);

                    Intent intent = new Intent("lormelor.Broadcast.ChannelsUpdated");
                    context.sendBroadcast(intent);

                    // Cleared before updateTopChannels because that method returns at once while
                    // syncing is true; it then sets the flag again for its own request.
                    syncing = false;
                    updateTopChannels(context);
                    if (AppFlags.enabled) {
                        updateTopCategories(context);
                    }
                } else {
                    if (ApiErrorParser.isTokenExpired(response)) {
                        SessionManager.refreshToken(context);
                    } else {
                        ApiErrorParser.handleError(context, response, "playlist");
                    }
                }
                syncing = false;
            }

            // Decides which message the user sees after a network failure: a reachable network
            // means the server failed, otherwise the device has no connection.
            private static void handleConnectionCheck(Context context, boolean hasConnection) {
                DebugLog.log("checkHasConnection %s", hasConnection);

                if (hasConnection) {
                    ApiErrorParser.showServerError(context);
                } else {
                    ApiErrorParser.showNoConnection(context);
                }
            }

            @Override
            public void onFailure(Call<Map<String, ArrayList<Channel>>> call, Throwable t) {
                syncing = false;
                // syncing is cleared before the probe, so a new loadChannels call is accepted even
                // before the probe answers.
                ConnectionQualityManager.checkConnection(hasConnection -> handleConnectionCheck(context, hasConnection));
            }
        });
    }

    /**
     * Recomputes each channel's availability from the user's plans and rebuilds the adult-free
     * copy. It returns without changes until main plans and channels are both loaded, so
     * filteredChannels can stay null until then.
     */
    public static void refreshChannels() {
        if (PlanRepository.getMainPlans() == null) return;
        if (channels == null) return;

        for (Channel channel : channels) {
            channel.setUserAvailable(isInPlan(channel));
        }
        filteredChannels = withoutAdult(channels);
    }

    /**
     * Asks the server for top categories limited to the channels currently visible, gives each an
     * id derived from its position, and copies EPG flags from the full list.
     */
    public static void updateTopCategories(final Context context) {
        List<Channel> allChannels = getChannels();
        if (allChannels == null) return;

        // LinkedHashSet keeps the list's order and drops repeated ids.
        Set<Integer> channelIds = new LinkedHashSet<>();
        for (Channel channel : allChannels) {
            channelIds.add(channel.getId());
        }

        ApiClient.getTopCategories(channelIds, new Callback<TopCategoriesResponse>() {

            @Override
            public void onFailure(Call<TopCategoriesResponse> call, Throwable t) {
                // Broadcast even on failure, so screens waiting for top categories stop waiting;
                // the stored topCategories stay as they were.
                Intent intent = new Intent("lormelor.Broadcast.TopCategoryUpdated");
                context.sendBroadcast(intent);
            }

            @Override
            public void onResponse(Call<TopCategoriesResponse> call, Response<TopCategoriesResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // This local list shadows the field of the same name, which is replaced only
                    // at the end through the class-qualified assignment.
                    List<TopCategory> topCategories = response.body().getData();
                    if (topCategories != null) {
                        for (int i = 0; i < topCategories.size(); i++) {
                            TopCategory category = response.body().getData().get(i);
                            // Example: the third entry (i = 2) gets id 200002, and
                            // getCategoryChannels maps that back to index 2.
                            long id = i + TOP_CATEGORY_SHIFT_ID;
                            category.setId(id);
                            if (categories != null) {
                                // Order 1000 is given, but these entries are appended after
                                // extractCategories sorted the list, so they stay at its end. When
                                // categories is null, the top categories are still stored but get
                                // no category entry.
                                ChannelCategory channelCategory = new ChannelCategory(id, 1000, category.getName(), null, null);
                                categories.add(channelCategory);
                            }
                        }
                    }

                    if (topCategories != null) {
                        // Top-category channels come from this response, not from the channel
                        // list. Each one therefore takes its EPG flag from the matching entry in
                        // the full list, not the adult-free copy, and channels with no match keep
                        // their own value. ProgramRepository.requestProgramsDelayed reports
                        // failure at once for a channel whose flag is off.
                        if (channels != null) {
                            for (TopCategory topCategory : topCategories) {
                                for (Channel topChannel : topCategory.getChannels()) {
                                    for (Channel allChannel : channels) {
                                        //take the EPG flag from the full channel list
                                        if (allChannel.getId() == topChannel.getId()) {
                                            topChannel.setHasEpg(allChannel.hasEpg());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }


                    // Stored before the availability pass, which reads this field.
                    ChannelRepository.topCategories = topCategories;
                    updateTopCategoriesAvailability();
                }
                Intent intent = new Intent("lormelor.Broadcast.TopCategoryUpdated");
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Fetches the ordered top-channel ids for the visible channels, unless another request is
     * running, nothing is loaded, or the cached data is still usable.
     */
    public static void updateTopChannels(Context context) {
        if (syncing) return;
        final List<Channel> allChannels = getChannels();
        if (allChannels == null) return;

        // With data already cached, a wrong device clock would make the TTL comparison below
        // unreliable, so the cached list is kept; with nothing cached, the request still goes out.
        if ((topChannels != null) && !IspManager.isTimeCorrect()) {
            DebugLog.log("Will not update top channels. Client has wrong date settings");
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Example: a TTL one minute ahead of the current time keeps the cached list; once the
        // current time passes it, a new request is made.
        if (topChannels != null && topChannels.getTtl().getTime() > currentTime) {
            DebugLog.log("Will not update top channels. Ttl has not exipred");
            return;
        }

        syncing = true;
        Set<Integer> channelIds = new LinkedHashSet<>();
        for (Channel channel : allChannels) {
            channelIds.add(channel.getId());
        }

        DebugLog.log("Will update top channels");
        ApiClient.getTopChannels(channelIds, new Callback<TopChannels>() {
            @Override
            public void onResponse(Call<TopChannels> call, Response<TopChannels> response) {
                // A null body (error response) leaves the previous top channels in place; the
                // flags are cleared either way.
                TopChannels topChannels = response.body();
                if (topChannels != null) {
                    ChannelRepository.topChannels = topChannels;
                    context.sendBroadcast(new Intent("lormelor.Broadcast.TopChannelsUpdated"));
                    DebugLog.log("Top channels updated. Next update after: %s", ChannelRepository.topChannels.getTtl());
                }
                syncing = false;
                channelSyncRunning.set(false);
            }

            @Override
            public void onFailure(Call<TopChannels> call, Throwable t) {
                syncing = false;
                channelSyncRunning.set(false);
            }
        });
    }

    public static void addToFavorites(Context context, Channel channel) {
        channel.setFavorite(true);

        ApiClient.addFavorite(channel.getId(), new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });

        Intent intent = new Intent("lormelor.Broadcast.ChannelAddedToFavorites");
        intent.putExtra("lormelor.Broadcast.Extra.ChannelID", channel.getId());
        context.sendBroadcast(intent);
    }

    /**
     * Returns a new list without adult channels; the argument list is copied first, so it is not
     * modified, while the Channel objects themselves are shared.
     */
    public static ArrayList<Channel> withoutAdult(ArrayList<Channel> channels) {
        ArrayList<Channel> newChannels = new ArrayList<>(channels);
        for (Iterator<Channel> iterator = newChannels.iterator(); iterator.hasNext(); ) {
            Channel channel = iterator.next();
            if (channel.isAdult()) {
                iterator.remove();
            }
        }
        return newChannels;
    }

    public static ArrayList<Channel> getChannels() {
        return getActiveChannels();
    }

    /**
     * Id, URL, favorite, custom-category and top-channel lookups go through here, so with
     * hideAdult set, adult channels are invisible to them.
     */
    private static ArrayList<Channel> getActiveChannels() {
        return hideAdult ? filteredChannels : channels;
    }

    /**
     * Builds the full channel list for the category and checks membership with the list's
     * contains, so the cost is that of getCategoryChannels plus a linear scan.
     */
    public static boolean isChannelInCategory(Channel channel, ChannelCategory channelCategory, Context context) {
        ArrayList<Channel> categoryChannels = getCategoryChannels(channelCategory, context);
        if (categoryChannels != null && categoryChannels.size() > 0) {
            return categoryChannels.contains(channel);
        } else {
            return false;
        }
    }

    /**
     * Clears loaded data but keeps the three built-in category objects, hideAdult and the syncing
     * flags.
     */
    public static void reset() {
        channels = null;
        filteredChannels = null;
        topChannels = null;
        topCategories = null;
        categories = null;
    }

    /**
     * Builds the category list with the three built-in categories first, then each distinct
     * category found on the channels; the first object seen for an id is kept and null entries are
     * skipped.
     */
    public static ArrayList<ChannelCategory> extractCategories(Context context, ArrayList<Channel> channels) {
        ArrayList<ChannelCategory> categories = new ArrayList<>();
        DebugLog.log("extractCategories %s", context.getResources().getConfiguration().locale);

        categories.add(ChannelRepository.getAllChannelsCategory(context));
        categories.add(ChannelRepository.getFavoriteCategory(context));
        categories.add(ChannelRepository.getTopCategory(context));
        if (channels != null) {
            for (Channel channel : channels) {
                ArrayList<ChannelCategory> channelCategories = channel.getCategories();
                if (channelCategories != null) {
                    for (ChannelCategory category : channelCategories) {
                        if (category != null) {
                            boolean includeCategory = true;
                            // Also checks the built-in entries, so a server category reusing one
                            // of their ids is dropped.
                            for (ChannelCategory existingCategory : categories) {
                                if ((existingCategory != null) && (category.getId() == existingCategory.getId())) {
                                    includeCategory = false;
                                    break;
                                }
                            }
                            if (includeCategory) {
                                categories.add(category);

                            }
                        }
                    }
                }
            }
        }

        // Collections.sort is stable, so categories with equal order keep insertion order: All,
        // Favorites and Top (all order 0) stay ahead of server categories that also have order 0.
        Collections.sort(categories, new Comparator<ChannelCategory>() {
            @Override
            public int compare(ChannelCategory a, ChannelCategory b) {
                return a.getOrder() - b.getOrder();
            }
        });

        return categories;
    }

    /**
     * Linear scan of the current category list, which includes top-category entries once
     * updateTopCategories has added them; null when nothing is loaded or the id is unknown.
     */
    public static ChannelCategory getCategoryById(long id) {
        ArrayList<ChannelCategory> categories = getCategories();
        if (categories != null) {
            for (ChannelCategory category : categories) {
                if (category.getId() == id) {
                    return category;
                }
            }
        }
        return null;
    }

    public static Channel getChannelById(int id) {
        if (getActiveChannels() != null) {
            for (Channel channel : getActiveChannels()) {
                if (channel.getId() == id) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * url must not be null, since equals is called on it; channels whose URL is null never match.
     */
    public static Channel getChannelByUrl(String url) {
        if (getActiveChannels() != null) {
            for (Channel channel : getActiveChannels()) {
                if (url.equals(channel.getUrl())) {
                    return channel;
                }
            }
        }
        return null;
    }

    public static ChannelCategory getAllChannelsCategory(Context context) {
        if (allChannelsCategory == null) {
            allChannelsCategory = new ChannelCategory(ALL_CHANNELS_CATEGORY_ID, 0, context.getString(R.string.all_channels_category_title), null, null);
        }
        return allChannelsCategory;
    }

    public static ChannelCategory getTopCategory(Context context) {
        if (topCategory == null) {
            topCategory = new ChannelCategory(TOP_CATEGORY_ID, 0, context.getString(R.string.top_channel_category_title), null, null);
        }
        return topCategory;
    }

    public static ChannelCategory getFavoriteCategory(Context context) {
        if (favoriteCategory == null) {
            favoriteCategory = new ChannelCategory(FAVORITE_CATEGORY_ID, 0, context.getString(R.string.favorite_channels_category_title), null, null);
        }
        return favoriteCategory;
    }

    public static long getAllChannelsCategoryId() {
        return ALL_CHANNELS_CATEGORY_ID;
    }

    public static ArrayList<ChannelCategory> getCategories() {
        return categories;
    }

    /**
     * Resolves a category's channels by id. Built-in ids map to all, favorite or top channels; ids
     * from the shift upward map to the stored top-category list; any other id maps to the active
     * channels carrying that category.
     */
    public static ArrayList<Channel> getCategoryChannels(ChannelCategory channelCategory, Context context) {
        if (channelCategory.getId() == ALL_CHANNELS_CATEGORY_ID) {
            return getChannels();

        } else if (channelCategory.getId() == FAVORITE_CATEGORY_ID) {
            return getFavoriteChannels();

        } else if (channelCategory.getId() == TOP_CATEGORY_ID) {
            return getTopChannelList();
        } else if (channelCategory.getId() >= TOP_CATEGORY_SHIFT_ID && topCategories != null) {
            // Position is the id minus the shift, so 200002 becomes index 2. topCategories must
            // still be the list whose positions produced the id.
            int position = (int) (channelCategory.getId() - ChannelRepository.TOP_CATEGORY_SHIFT_ID);
            // The top-category list comes straight from the server response, so it is not filtered
            // through getActiveChannels.
            TopCategory category = topCategories.get(position);
            return category.getChannels();
        } else {
            // Each channel is added once even if it lists the same category twice, and order
            // follows the active list.
            ArrayList<Channel> filtered = new ArrayList<>();
            if (getActiveChannels() != null) {
                for (Channel channel : getActiveChannels()) {
                    if (channel.getCategories() == null) continue;
                    for (ChannelCategory category : channel.getCategories()) {
                        if (category.getId() == channelCategory.getId()) {
                            if (!filtered.contains(channel)) {
                                filtered.add(channel);
                            }
                        }
                    }
                }
            }
            return filtered;
        }
    }

    /**
     * A null list counts as zero channels.
     */
    public static int getCategoryChannelCount(ChannelCategory channelCategory, Context context) {
        ArrayList<Channel> categoryChannels = getCategoryChannels(channelCategory, context);
        if (categoryChannels != null) {
            return categoryChannels.size();
        } else {
            return 0;
        }
    }

    /**
     * Maps the stored ids to channels through getChannelById, keeping the server's order; ids not
     * in the active list, such as adult channels while hideAdult is set, are skipped.
     */
    public static ArrayList<Channel> getTopChannelList() {
        ArrayList<Channel> topChannelList = new ArrayList<>();
        if (topChannels != null && topChannels.getData() != null) {
            for (Integer id : topChannels.getData()) {
                Channel channel = getChannelById(id);
                if (channel != null) {
                    topChannelList.add(channel);
                }
            }
        }
        return topChannelList;
    }

    /**
     * Collects flagged favorites from the active list and sorts them: channels with an explicit
     * favorite order come first, then the rest by id.
     */
    public static ArrayList<Channel> getFavoriteChannels() {
        ArrayList<Channel> filtered = new ArrayList<>();
        if (getActiveChannels() != null) {
            for (Channel channel : getActiveChannels()) {
                if (channel.isFavorite()) {
                    filtered.add(channel);
                }
            }
        }

        // Example: a has order 3, while b has order 0 and id 42, so b's key is 100042 and a comes
        // first; two unordered channels with ids 5 and 9 compare as 100005 and 100009.
        Collections.sort(filtered, new Comparator<Channel>() {
            final int OFFSET = 100000;
            @Override
            public int compare(Channel a, Channel b) {
                int aOrder = a.getFavoriteOrder();
                if (aOrder == 0) {
                    //favorites without an order go last, sorted by id
                    aOrder = a.getId() + OFFSET;
                }
                int bOrder = b.getFavoriteOrder();
                if (bOrder == 0) {
                    bOrder = b.getId() + OFFSET;
                }
                return aOrder - bOrder;
            }
        });

        return filtered;
    }
}
