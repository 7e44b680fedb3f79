/*
 * Handles the reply to a full program-guide request for one channel. On success it stores the
 * programs under the channel id, hands them to the listener and broadcasts with the channel id. On
 * an expired token it refreshes the session and repeats the request through
 * FullProgramsTokenListener; otherwise it reports failure.
 */
package app.channels;

import android.content.Context;
import android.content.Intent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.Programs;

import api.ApiErrorParser;

/**
 * Keeps the request arguments so FullProgramsTokenListener can repeat the same request.
 */
class FullProgramsCallback implements Callback<Programs> {

	final Channel channel;
	final int channelId;
	final ProgramRepository.ProgramsListener listener;
	final Context context;

	FullProgramsCallback(Channel channel, int channelId, ProgramRepository.ProgramsListener listener, Context context) {
		this.channel = channel;
		this.channelId = channelId;
		this.listener = listener;
		this.context = context;
	}

	@Override
	public void onResponse(Call<Programs> call, Response<Programs> response) {
		// Removed before anything else so the channel can be requested again, including from the
		// listener or the token-refresh retry, which updateFullPrograms would otherwise skip.
		ProgramRepository.channelsLoading.remove(channel);
		Programs programs = response.body();
		if (programs != null) {
			ProgramRepository.programsByChannel.put(channelId, programs);

			if (listener != null) {
				listener.onProgramsLoaded(programs.getData(), channel);
			}

			Intent intent = new Intent("lormelor.Broadcast.FullProgramsUpdated");
			intent.putExtra("lormelor.Broadcast.Extra.ChannelID", channel.getId());
			if (context != null) {
				context.sendBroadcast(intent);
			}

			return;
		}

		if (ApiErrorParser.isTokenExpired(response)) {
			//refresh the session, then repeat the request
			SessionManager.refreshTokenWithCallback(context, new FullProgramsTokenListener(this));
		} else {
			if (listener != null) {
				listener.onProgramsFailed(channel);
			}
		}
	}

	@Override
	public void onFailure(Call<Programs> call, Throwable t) {
		// Removed first, as in onResponse, so a request started from onProgramsFailed here is not
		// dropped.
		ProgramRepository.channelsLoading.remove(channel);
		if (listener != null) {
			listener.onProgramsFailed(channel);
		}
	}
}
