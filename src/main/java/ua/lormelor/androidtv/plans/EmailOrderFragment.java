/*
 * Creates an order for the selected price and asks the server to email its payment link to the
 * address in the "email" argument, with a loading row on screen meanwhile. onCreate reads the
 * address, and onActivityCreated writes the price line and calls createOrder. The returned order
 * id feeds submitEmailOrder. A 200 reply pushes PaymentLinkSentFragment with the same arguments.
 * Any other outcome leaves the screen, either at once or when an error dialog is dismissed. Three
 * of the four network callbacks return early once the fragment is no longer added.
 */
package ua.lormelor.androidtv.plans;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.ApiError;
import ua.lormelor.common.models.plans.OrderResponse;

import api.ApiClient;
import api.ApiErrorParser;

public class EmailOrderFragment extends PlanPriceSelectionBaseFragment {

    /**
     * Address that receives the payment link; if the argument is absent it stays null, and
     * onActivityCreated then goes straight back.
     */
    private String email;

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // A single info-only row with id -1, drawn with the loading layout by the stylist below;
        // there is nothing to click.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The email is read here, before onActivityCreated, because onActivityCreated needs it to decide whether to request
            // an order.
            email = getArguments().getString("email");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (plan != null && selectedPrice != null) {
            String period;
            String price = "";
            if (!TextUtils.isEmpty(selectedPrice.specialValue)) {
                price += selectedPrice.getSpecialValue();
            } else {
                price += selectedPrice.getValue();
            }
            period = selectedPrice.getPeriodDisplay() + " за " + price + " " + selectedPrice.getCurrencyDisplay();

            String description = period + "\n\n" + getString(R.string.eula_auth_notice_sub);
            descriptionTextView.setText(description);
        }

        // A missing or empty address sends no request; for example, an email of "" goes directly
        // to exitOnError(true).
        if (email != null && !TextUtils.isEmpty(email)) {
            ApiClient.createOrder(selectedPrice.getId(), new Callback<OrderResponse>() {
                @Override
                public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                    // The reply can arrive after the user has left, and getString and the dialog
                    // both need the fragment to be attached.
                    if (!isAdded())
                        return;
                    final OrderResponse body = response.body();
                    // A null body means an unsuccessful or empty reply. The dialog shows the
                    // parsed ApiError message when it is non-empty, and the generic some_api_error
                    // text otherwise.
                    if (body != null) {
                        int orderId = body.getOrderId();
                        submitEmailOrder(orderId, email);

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
                    // The Throwable's own message is shown as it is; a null or empty message falls
                    // back to the generic string.
                    if (t.getMessage() != null && t.getMessage().length() > 0) {
                        showErrorDialog(t.getMessage());
                    } else {
                        showErrorDialog(getString(R.string.some_api_error));
                    }
                }
            });
        } else {
            exitOnError(true);
        }
    }

    /**
     * Shows an "Error" toast when asked, then goes back as if the back key were pressed. Any
     * exception, such as the NullPointerException when getActivity() returns null, is swallowed.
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

    private void submitEmailOrder(int orderId, String email) {
        // The request body is a one-entry map, {"email": address}; the order id is passed to
        // sendPaymentLink separately.
        HashMap<String, String> body = new HashMap<>();
        body.put("email", email);

        ApiClient.sendPaymentLink(body, orderId, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!isAdded())
                    return;
                // Only status 200 counts as sent; any other code, even another 2xx such as 204,
                // exits with the error toast.
                if (response.code() == 200) {
                    PaymentLinkSentFragment fragment = new PaymentLinkSentFragment();
                    // The same arguments bundle, holding price, plan and email, is passed on to
                    // the confirmation step unchanged.
                    fragment.setArguments(getArguments());
                    GuidedStepSupportFragment.add(getFragmentManager(), fragment);
                } else {
                    exitOnError(true);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                exitOnError(true);
            }
        });
    }

    private void showErrorDialog(String message) {
        // Any dismissal of the dialog runs exitOnError, so an error dialog always ends by leaving
        // this step. Focus moves to OK so the remote can press it at once.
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
