/*
 * Caches program guides per channel id and answers which program is on now, next, or before or
 * after a given one. requestPrograms checks the cache, optionally answers from it, and schedules a
 * fetch on the main thread when data is missing or its TTL has passed. updateFullPrograms starts
 * the request, and FullProgramsCallback fills the cache and clears the loading mark.
 * channelsLoading holds channels with a request in flight, so the same channel is not fetched
 * twice at once.
 */
package app.channels;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import logging.DebugLog;

import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.Program;
import ua.lormelor.common.models.Programs;

public class ProgramRepository {
    public interface ProgramsListener {
        void onProgramsLoaded(ArrayList<Program> programs, Channel channel);
        void onProgramsFailed(Channel channel);
    }

    /**
     * Keyed by channel id; written by FullProgramsCallback on success.
     */
    static Map<Integer, Programs> programsByChannel = new HashMap<>();
    /**
     * Channels with a request in flight; added in updateFullPrograms and removed by
     * FullProgramsCallback on both response and failure.
     */
    static ArrayList<Channel> channelsLoading = new ArrayList<>();

    /**
     * Same as requestProgramsDelayed with a one-second delay.
     */
    public static void requestPrograms(final Context context, final Channel channel, final ProgramsListener listener, boolean callListenerIfDataIsAvailable) {
        requestProgramsDelayed(context, channel, listener, callListenerIfDataIsAvailable, 1000);
    }
    
    /**
     * Channels without EPG fail at once. Cached data goes to the listener only when
     * callListenerIfDataIsAvailable is set, and a refresh is scheduled only if its TTL is before
     * now. Missing or null entries always schedule a fetch, while cached data with no TTL is never
     * refreshed from here.
     */
    public static void requestProgramsDelayed(final Context context, final Channel channel, final ProgramsListener listener, boolean callListenerIfDataIsAvailable, int delay) {
        if (!channel.hasEpg()) {
            if (listener != null) {
                listener.onProgramsFailed(channel);
            }
            return;
        }

        if (programsByChannel.containsKey(channel.getId())) {
            Programs programs = programsByChannel.get(channel.getId());
            if (programs != null) {
                if (callListenerIfDataIsAvailable && listener != null) {
                    listener.onProgramsLoaded(programs.getData(), channel);
                }
                Date ttl = programs.getTtl();
                if (ttl != null) {
                    Date now = new Date();
                    boolean needsUpdate = ttl.before(now);
                    if (needsUpdate) {
                        scheduleFullProgramsUpdate(context, channel, listener, delay);
                    }
                }
            } else {
                scheduleFullProgramsUpdate(context, channel, listener, delay);
            }
        } else {
            scheduleFullProgramsUpdate(context, channel, listener, delay);
        }
    }
    
    /**
     * Finds the current program by id (the last match wins, as the scan does not stop) and returns
     * the next one in list order. Example: a match at index 4 of 10 returns index 5, and a match
     * at index 9 returns null.
     */
    public static Program getNextArchiveProgram(Program currentProgram, Channel channel) {
        DebugLog.log("getNextArchiveProgram");
        if (programsByChannel == null) return null;

        if (currentProgram == null) return null;
        if (channel == null) return null;
        Programs programs = programsByChannel.get(channel.getId());
        if (programs == null) return null;

        int currentProgramIndex = -1;
        for (int i = 0; i < programs.getData().size(); i++) {
            Program program = programs.getData().get(i);
            if (program.getId() == currentProgram.getId()) {
                currentProgramIndex = i;
            }
        }
        if (currentProgramIndex == -1) return null;

        currentProgramIndex += 1;

        if (currentProgramIndex >= programs.getData().size()) return null;

        return programs.getData().get(currentProgramIndex);
    }

    /**
     * Works like getNextArchiveProgram but steps back one, so a match at index 0 gives null.
     */
    public static Program getPreviousArchiveProgram(Program currentProgram, Channel channel) {
        if (programsByChannel == null) return null;

        if (currentProgram == null) return null;
        if (channel == null) return null;
        Programs programs = programsByChannel.get(channel.getId());
        if (programs == null) return null;

        int currentProgramIndex = -1;
        for (int i = 0; i < programs.getData().size(); i++) {
            Program program = programs.getData().get(i);
            if (program.getId() == currentProgram.getId()) {
                currentProgramIndex = i;
            }
        }
        if (currentProgramIndex == -1) return null;

        currentProgramIndex -= 1;

        if (currentProgramIndex < 0) return null;

        return programs.getData().get(currentProgramIndex);
    }


    /**
     * Returns the first program, in list order, that starts after now; channel must not be null,
     * and channels without EPG give null.
     */
    public static Program getNextProgram(Channel channel) {
        if (programsByChannel == null) {
            return null;
        }

        Programs programs = programsByChannel.get(channel.getId());
        if (programs == null) {
            return null;
        }

        ArrayList<Program> data = programs.getData();

        Date now = new Date();
        if (channel.hasEpg()) {
            for (Program program : data) {
                if (program.getStart().after(now) && program.getStop().after(now)) {
                    return program;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Returns the first program whose start is before now and whose stop is after it; the bounds
     * are strict, so a program starting exactly now is not yet current. Unlike getOnAirProgram it
     * does not check the channel's EPG flag, but it does handle a null program list.
     */
    public static Program getCurrentProgram(Channel channel) {
        if ((channel != null) && (programsByChannel != null)) {
            Programs programs = programsByChannel.get(channel.getId());
            if (programs == null) return null;
            if (programs.getData() == null) return null;

            Date now = new Date();
            for (Program program : programs.getData()) {
                if (program.getStart().before(now)) {
                    if (program.getStop().after(now)) {
                        return program;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same search as getCurrentProgram, but returns null for channels without EPG.
     */
    public static Program getOnAirProgram(Channel channel) {
        if (programsByChannel == null) {
            return null;
        }

        if (channel == null) {
            return null;
        }

        Programs programs = programsByChannel.get(channel.getId());
        if (programs == null) {
            return null;
        }

        ArrayList<Program> data = programs.getData();

        Date now = new Date();
        if (channel.hasEpg()) {
            for (Program program : data) {
                if (program.getStart().before(now)) {
                    if (program.getStop().after(now)) {
                        return program;
                    }
                }
            }
        } else {
            return null;
        }

        return null;
    }


    /**
     * Called by the scheduler and by FullProgramsTokenListener; the channel is marked loading
     * before the call, so overlapping requests for it return early.
     */
    static void updateFullPrograms(final Context context, final Channel channel, final ProgramsListener listener) {
        if (channelsLoading.contains(channel)) {
            return;
        }

        //skip the request while the device time is wrong
        if (!IspManager.isTimeCorrect()) {
            return;
        }
        DebugLog.log("OkHttp, Will updateFullProgramsFromRemote");
        channelsLoading.add(channel);
        final int channelId = channel.getId();
        ApiClient.getFullPrograms(channelId, new FullProgramsCallback(channel, channelId, listener, context));
    }

    private static void scheduleFullProgramsUpdate(final Context context, final Channel channel, final ProgramsListener listener, int delayMsec) {
        if (channelsLoading.contains(channel)) {
            return;
        }

        // Runs on the main thread after the delay; updateFullPrograms checks channelsLoading again
        // because the channel may have started loading in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateFullPrograms(context, channel, listener);
            }
        }, delayMsec);
    }
}
