package cas;

import api.ApiClient;
import retrofit2.Call;
import retrofit2.Response;
import ua.lormelor.common.models.CasError;
import ua.lormelor.common.models.CasResponse;

/**
 * One request to a CAS address of the backend (a stream, an archive programme or a timeshift):
 * a GET through the app's API client, whose answer is the address to play or, when the backend
 * refuses, a CasError. The callback runs on the main thread, and not at all once cancelled.
 */
public class CasRequest {
    private final String url;
    private Call<CasResponse> call;

    /**
     * @param options callers pass null; nothing else is known of it.
     */
    public CasRequest(String url, Object options) {
        this.url = url;
    }

    public void execute(Callback callback) {
        call = ApiClient.getCasPlay(url, new retrofit2.Callback<CasResponse>() {
            @Override
            public void onResponse(Call<CasResponse> call, Response<CasResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                    return;
                }
                CasError error = null;
                try {
                    error = ApiClient.gson.fromJson(response.errorBody().charStream(), CasError.class);
                } catch (Exception ignored) {
                }
                if (error != null && error.type != null) {
                    callback.onError(error);
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<CasResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    callback.onFailure();
                }
            }
        });
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    public interface Callback {
        void onSuccess(CasResponse response);

        void onError(CasError error);

        void onFailure();
    }
}
