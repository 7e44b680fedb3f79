/*
 * Caches short programme listings per channel id in static state and answers "now" and "next"
 * queries against the device clock. refreshLitePrograms decides whether to fetch, from the TTL of
 * cached data or from a 15-minute back-off when nothing is cached. fetchLitePrograms checks the
 * updating flag, IspManager's clock check and that the id set is not empty, then
 * LiteProgramsCallback stores the result and broadcasts, or refreshes an expired token and fetches
 * again. The updating flag, litePrograms and nextRefreshTime are shared by the callback and all
 * callers.
 */
package app.channels;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import logging.DebugLog;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.LitePrograms;
import ua.lormelor.common.models.Program;

import api.ApiClient;
import api.ApiErrorParser;

public class LiteProgramCache {
    /**
     * True from the start of a request until its callback, so overlapping fetches are dropped.
     */
    static boolean updating = false;
    static LitePrograms litePrograms = null;
    /**
     * Epoch millis before which refreshLitePrograms will not fetch while no data is cached; 0 lets
     * it fetch at once.
     */
    private static long nextRefreshTime = 0;

    static void sendUpdateBroadcast(Context context) {
        DebugLog.log("broadcastUpdate");
        context.sendBroadcast(new Intent("lormelor.Broadcast.LiteProgramUpdated"));
    }

    /**
     * Clearing all three lets the next refreshLitePrograms fetch at once.
     */
    public static void reset() {
        DebugLog.log("clear");
        litePrograms = null;
        updating = false;
        nextRefreshTime = 0;
    }

    static void fetchLitePrograms(final Context context, Set<Integer> channelIds) {
        DebugLog.log("updateLiteProgramsFromRemote: updating %s", updating);
        if (updating) {
            return;
        }
        // Skipped while the device clock is more than 15 minutes off, since the lookups compare
        // programme times with that clock.
        if(!IspManager.isTimeCorrect()){
            return;
        }
        int channelCount = channelIds.size();
        if(channelCount<1){
            return;
        }
        DebugLog.log("Will updateLiteProgramsFromRemote");
        updating = true;
        // Set before the request, so if a fetch at 10:00 leaves no data, refreshLitePrograms will
        // not try again before 10:15.
        nextRefreshTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15);
        ApiClient.getLitePrograms(channelIds, new LiteProgramsCallback(context, channelIds));
    }

   public static Program findUpcomingProgram(Channel channel) {
        // A local copy, so a callback replacing litePrograms cannot change the data during this
        // lookup.
        LitePrograms cached = litePrograms;
        if (cached != null && channel != null) {
            Map<Integer, ArrayList<Program>> data = cached.getData();
            int channelId = channel.getId();
            Date now = new Date();
            if (data.keySet().contains(channelId)) {
                for (Program program : data.get(channelId)) {
                    // Returns the first programme in list order that has not started yet, so it is
                    // the earliest one only if the list is sorted.
                    if (program.getStart().after(now) && program.getStop().after(now)) {
                        return program;
                    }
                }
            }
        }
        return null;
    }

    public static Program findCurrentProgram(Channel channel) {
        LitePrograms cached = litePrograms;
        if (cached != null && channel != null) {
            Map<Integer, ArrayList<Program>> data = cached.getData();
            int channelId = channel.getId();
            Date now = new Date();
            if (data.keySet().contains(channelId)) {
                for (Program program : data.get(channelId)) {
                    // The comparisons are strict, so a programme starting exactly now is neither
                    // current here nor upcoming above.
                    if (program.getStart().before(now) && program.getStop().after(now)) {
                        return program;
                    }
                }
            }
        }
        return null;
    }

    public static void refreshLitePrograms(Context context) {
        DebugLog.log("updateLitePrograms");
        List<Channel> channels = ChannelRepository.getChannels();
        if (channels == null) {
            return;
        }

        Date now = new Date();
        // Fetches when the cached data is past its TTL, or when nothing is cached and the back-off
        // has passed; cached data within its TTL never triggers a fetch.
        boolean shouldUpdate = (litePrograms != null && litePrograms.getTtl().before(now)) || (litePrograms == null && System.currentTimeMillis() > nextRefreshTime);
        if (shouldUpdate) {
            // LinkedHashSet drops duplicate channel ids and keeps the channel order.
            Set<Integer> channelIds = new LinkedHashSet<>();
            for (Channel channel : channels) {
                channelIds.add(channel.getId());
            }
            fetchLitePrograms(context, channelIds);
        }
    }

    static class LiteProgramsCallback implements Callback<LitePrograms> {
        final Context context;
        final Set<Integer> channelIds;

        LiteProgramsCallback(Context context, Set<Integer> channelIds) {
            this.context = context;
            this.channelIds = channelIds;
        }

        @Override
        public void onResponse(Call<LitePrograms> call, Response<LitePrograms> response) {
            // Cleared first, so the retry after a token refresh is not blocked.
            updating = false;
            LitePrograms programs = response.body();

            if (programs != null) {
                DebugLog.log("program != null");
                litePrograms = programs;
                sendUpdateBroadcast(context);
            } else {
                DebugLog.log("program == null");
                Date now = new Date();
                // On an empty response, data that is still within its TTL is kept, and only
                // expired data is dropped.
                if (litePrograms != null && litePrograms.getTtl().before(now)) {
                    DebugLog.log("lite = null");
                    litePrograms = null;
                }

                if (ApiErrorParser.isTokenExpired(response)) {
                    DebugLog.log("tokenExpired");
                    // After a refresh the same ids are fetched again; a failed refresh is only
                    // logged.
                    SessionManager.refreshTokenWithCallback(context, new LiteProgramsTokenListener());
                }
            }
        }

        @Override
        public void onFailure(Call<LitePrograms> call, Throwable t) {
            DebugLog.error(t.getLocalizedMessage());
            Date now = new Date();
            // As in onResponse, a failure drops the cache only when it has expired.
            if (litePrograms != null && litePrograms.getTtl().before(now)) {
                litePrograms = null;
            }

            updating = false;
        }

        // Retries the request once the session token has been refreshed
        class LiteProgramsTokenListener implements SessionManager.TokenCallback {

            @Override
            public void onTokenRefreshFailed() {
                DebugLog.log("onTokenRefreshFailed");
            }

            @Override
            public void onTokenRefreshed() {
                DebugLog.log("onTokenRefreshed");
                fetchLitePrograms(context, channelIds);
            }
        }
    }
}
