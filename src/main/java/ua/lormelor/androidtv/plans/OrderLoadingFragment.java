/*
 * Turns the price id from the "price" argument into an order and starts payment for it, with a
 * single loading row on screen. onStart looks up the Price and its PaymentGateway in
 * PlanRepository. For the ANDROID gateway it creates an order and hands the order id to the host's
 * startPurchase. For the WEB gateway it creates an order and opens its payment URL through a view
 * intent. Two flags tie the flow to the lifecycle: paused keeps a later onStart from starting
 * another order, and webPaymentLaunched finishes the activity on return. Failures end in
 * exitOnError, either directly or when the error dialog is dismissed.
 */
package ua.lormelor.androidtv.plans;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import app.channels.PlanRepository;
import logging.DebugLog;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.ApiError;
import ua.lormelor.common.models.plans.OrderResponse;
import ua.lormelor.common.models.plans.PaymentGateway;
import ua.lormelor.common.models.plans.Price;

import api.ApiClient;
import api.ApiErrorParser;

public class OrderLoadingFragment extends PlanPriceSelectionBaseFragment {

    /**
     * Set in onPause and never cleared, so once the fragment has paused, every later onStart skips
     * the lookup and creates no further order.
     */
    private boolean paused = false;

    /**
     * Set just before the payment page is opened; the next onStart sees it and finishes the host
     * activity.
     */
    private boolean webPaymentLaunched = false;

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Coming back after the web payment intent closes the whole activity. The paused check
        // below then returns, because leaving for that intent paused the fragment.
        if (webPaymentLaunched) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        if (paused) {
            return;
        }

        Price price = null;
        if (getArguments() != null) {
            // getInt returns 0 when the key is missing, and that 0 is looked up like any other id.
            int priceId = getArguments().getInt("price");
            price = PlanRepository.findPriceById(priceId);
        }

        if (price == null) {
            exitOnError(true);
            return;
        }

        PaymentGateway gateway = PlanRepository.findGatewayByPrice(price);
        if (gateway == null) {
            exitOnError(true);
            return;
        }

        // Gateway types other than ANDROID and WEB start nothing, and the loading row stays on
        // screen.
        if (gateway.getType() == PaymentGateway.Type.ANDROID) {
            DebugLog.log("Price: " + price);
            DebugLog.log("PaymentGateway: " + gateway);
            payWithAndroidGateway(price);
        } else if (gateway.getType() == PaymentGateway.Type.WEB) {
            createWebOrder(price);
        }
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity()).id(-1).title("Loading...").infoOnly(true).build());
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new GuidedActionsStylist() {
            @Override
            public int onProvideItemLayoutId() {
                return R.layout.wizard_plans_loading_layout;
            }
        };
    }

    /**
     * Same steps as in EmailOrderFragment: an optional toast, then back, with any exception from a
     * detached fragment swallowed.
     */
    private void exitOnError(boolean showError) {
        try {
            if (showError) {
                Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
            }
            getActivity().onBackPressed();
        } catch (Exception ignore) {

        }
    }

    private void payWithAndroidGateway(Price price) {
        // startPurchase belongs to PlanPriceSelectionActivity, so under any other host no order is
        // created and nothing is shown.
        if (getActivity() == null || !(getActivity() instanceof PlanPriceSelectionActivity)) {
            return;
        }

        // The activity is captured now, so the later callback uses it without calling getActivity
        // again.
        final PlanPriceSelectionActivity activity = (PlanPriceSelectionActivity) getActivity();

        ApiClient.createOrder(price.getId(), new Callback<OrderResponse>() {
            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                final OrderResponse body = response.body();
                // The success branch runs whether or not the fragment is still added and uses the
                // captured activity. Only the error branch, which needs a context for getString
                // and the dialog, checks isAdded.
                if (body != null) {
                    int orderId = body.getOrderId();
                    activity.startPurchase(price.getPgPriceId(), orderId);

                } else if (isAdded()) {
                    // An error body that cannot be parsed into an ApiError gets the generic error
                    // text.
                    ApiError error = ApiErrorParser.parseError(response);
                    if (error != null) {
                        if (error.getMessage() != null && error.getMessage().length() > 0) {
                            showErrorDialog(error.getMessage());
                        } else {
                            showErrorDialog(getString(R.string.some_api_error));
                        }
                    } else {
                        showErrorDialog(getString(R.string.some_api_error));
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {
                if (!isAdded())
                    return;
                if (t.getMessage() != null && t.getMessage().length() > 0) {
                    showErrorDialog(t.getMessage());
                } else {
                    showErrorDialog(getString(R.string.some_api_error));
                }
            }
        });
    }

    private void createWebOrder(Price price) {
        ApiClient.createOrder(price.getId(), new Callback<OrderResponse>() {
            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                // Unlike payWithAndroidGateway, the whole reply is ignored once the fragment is
                // detached, success included.
                if (!isAdded())
                    return;
                final OrderResponse body = response.body();
                if (body != null) {
                    int orderId = body.getOrderId();
                    openWebPayment(orderId);
                } else {
                    ApiError error = ApiErrorParser.parseError(response);
                    if (error != null) {
                        if (error.getMessage() != null && error.getMessage().length() > 0) {
                            showErrorDialog(error.getMessage());
                        } else {
                            showErrorDialog(getString(R.string.some_api_error));
                        }
                    } else {
                        showErrorDialog(getString(R.string.some_api_error));
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {
                if (!isAdded())
                    return;
                if (t.getMessage() != null && t.getMessage().length() > 0) {
                    showErrorDialog(t.getMessage());
                } else {
                    showErrorDialog(getString(R.string.some_api_error));
                }
            }
        });
    }

    private void openWebPayment(int orderId) {
        // The flag is set before startActivity, so it is already true when onStart runs on return.
        webPaymentLaunched = true;
        String url = ApiClient.getPaymentUrl(orderId);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void showErrorDialog(String message) {
        // Any dismissal of the dialog runs exitOnError, so an error always ends this step. Focus
        // goes to OK for the remote.
        new MaterialDialog.Builder(requireContext())
                .title(R.string.error)
                .content(message)
                .positiveText(R.string.button_ok)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        exitOnError(true);
                    }
                })
                .show()
                .getActionButton(DialogAction.POSITIVE)
                .requestFocus();
    }


}
