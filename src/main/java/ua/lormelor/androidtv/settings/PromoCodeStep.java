/*
 * Shows a wait screen while sending the promo code from the arguments to the server. On success it
 * toasts the server's message, refreshes plans, sets RESULT_OK on the activity and finishes the
 * guided steps. On failure it pops itself and pushes a MessageDialogFragment whose text is chosen
 * from the HTTP status, or it shows a toast when no fragment manager is left. The loading flag,
 * shared by onStart and the callbacks, stops a second request from starting while one is pending.
 */
package ua.lormelor.androidtv.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.ApiError;
import ua.lormelor.common.models.PromoCodeResponse;

import app.channels.PlanRepository;

import api.ApiClient;
import api.ApiErrorParser;

public class PromoCodeStep extends ProgressFragment {

    /**
     * Set when a request starts and cleared when its callback finishes, so onStart sends no second
     * request while one is running.
     */
    boolean loading = false;

    private void hideProgress() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The message ends with the status in brackets, so an error text X with status 404 becomes "X
     * (404)", and 0 marks a connection failure. This step is popped before the dialog is added, so
     * the dialog takes its place on the stack.
     */
    private void showError(String error, int status) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("arg_title", getString(R.string.promocode_error_title));
        args.putString("arg_message", error + " (" +status + ")");
        dialog.setArguments(args);
        hideProgress();
        if (getFragmentManager() != null) {
            GuidedStepSupportFragment.add(getFragmentManager(), dialog);
        } else {
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        }
    }

    private void requestPromoCode() {
        loading = true;
        String code = getArguments().getString("PROMO_CODE_ARG", "");
        // An empty code closes the step without a request. loading stays true, so onStart on this
        // instance will not retry.
        if (TextUtils.isEmpty(code)) {
            hideProgress();
            return;
        }

        // The screen may be gone when the answer comes; the application context is not.
        final Context context = requireContext().getApplicationContext();
        ApiClient.usePromoCode(code, new Callback<PromoCodeResponse>() {
            @Override
            public void onResponse(Call<PromoCodeResponse> call, Response<PromoCodeResponse> response) {
                // A non-null body means the code was accepted. Show the server message, refresh
                // plans and, while the screen is still there, mark the activity result OK.
                PromoCodeResponse promoResponse = response.body();
                if (promoResponse != null) {
                    Toast.makeText(context, promoResponse.message, Toast.LENGTH_LONG).show();
                    PlanRepository.updatePlans(context);
                    if (getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_OK);
                        // Per leanback, this closes every guided step in the flow, or finishes the
                        // activity when the steps are its own content.
                        finishGuidedStepSupportFragments();
                    }
                } else if (getActivity() != null) {
                    ApiError error = ApiErrorParser.parse(response);
                    // A parsed status of 423 uses the server's own message instead of the per-code
                    // texts below. It returns early, so the switch is skipped.
                    if (error != null && error.getStatus() == 423) {
                        showError(error.getMessage(), error.getStatus());
                        loading = false;
                        return;
                    }
                    int messageResId;
                    // Maps the HTTP code to a local text. 403, 406 and 409 (which share one text),
                    // 404 and 429 each have their own message, and any other code gets the generic
                    // promo error.
                    switch(response.code()) {
                        case 403:
                            messageResId = R.string.promocode_used;
                            break;
                        case 406:
                        case 409:
                            messageResId = R.string.promocode_unacceptably;
                            break;
                        case 404:
                            messageResId = R.string.promocode_not_found;
                            break;
                        case 429:
                            messageResId = R.string.promocode_to_many_request;
                            break;
                        default:
                            messageResId = R.string.promocode_error;
                    }
                    // The raw HTTP code is appended, so a 404 reply shows the not-found text
                    // followed by "(404)".
                    showError(getString(messageResId), response.code());
                }
                loading = false;
            }

            @Override
            public void onFailure(Call<PromoCodeResponse> call, Throwable t) {
                // With no activity the error is dropped, but loading is still cleared below.
                if (getActivity() != null) {
                    showError(getString(R.string.no_connection_message), 0);
                }
                loading = false;
            }
        });
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.login_with_email);
    }

    @Override
    protected String getMessageText() {
        return getString(R.string.dialog_auth);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart can run again on the same instance. The flag limits it to one request at a time.
        if (!loading) {
            requestPromoCode();
        }
    }
}
