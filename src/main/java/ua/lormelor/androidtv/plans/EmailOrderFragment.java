package ua.lormelor.androidtv.plans;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.leanback.app.g_2;
import androidx.leanback.widget.u_2;
import androidx.leanback.widget.z_2;

import com.afollestad.materialdialogs.b_2;
import com.afollestad.materialdialogs.f_2.d_2;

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

/**
 * Creates an order, then asks the server to email its payment link to the "email" argument. A 200
 * reply moves on to PaymentLinkSentFragment.
 */
public class EmailOrderFragment extends PlanPriceSelectionBaseFragment {

    private String email;

    @Override
    public void t2(List<u_2> actions, Bundle savedInstanceState) {
        actions.add(new u_2.a_2(t()).m(-1).s("Loading...").n(true).t());
    }

    @Override
    public z_2 u2() {
        return new z_2() {
            @Override
            public int H() {
                return R.layout.wizard_plans_loading_layout;
            }
        };
    }

    @Override
    public void x0(Bundle savedInstanceState) {
        super.x0(savedInstanceState);
        if (y() != null) {
            // The email is read here, before r0, because r0 needs it to decide whether to request
            // an order.
            email = y().getString("email");
        }
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        if (plan != null && selectedPrice != null) {
            String period;
            String price = "";
            if (!TextUtils.isEmpty(selectedPrice.specialValue)) {
                price += selectedPrice.getSpecialValue();
            } else {
                price += selectedPrice.getValue();
            }
            period = selectedPrice.getPeriodDisplay() + " за " + price + " " + selectedPrice.getCurrencyDisplay();

            String description = period + "\n\n" + a0(R.string.eula_auth_notice_sub);
            descriptionTextView.setText(description);
        }

        // Without an email no order is created, and the screen goes back with an error toast.
        if (email != null && !TextUtils.isEmpty(email)) {
            ApiClient.createOrder(selectedPrice.getId(), new Callback<OrderResponse>() {
                @Override
                public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                    final OrderResponse body = response.body();
                    if (body != null) {
                        int orderId = body.getOrderId();
                        // The link request is addressed by order id, so it can only be sent after
                        // the order exists.
                        submitEmailOrder(orderId, email);

                    } else {
                        ApiError error = ApiErrorParser.parseError(response);
                        if (error != null) {
                            if (error.getMessage() != null && error.getMessage().length() > 0) {
                                showErrorDialog(error.getMessage());
                            } else {
                                showErrorDialog(a0(R.string.some_api_error));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderResponse> call, Throwable t) {
                    if (t.getMessage() != null && t.getMessage().length() > 0) {
                        showErrorDialog(t.getMessage());
                    } else {
                        showErrorDialog(a0(R.string.some_api_error));
                    }
                }
            });
        } else {
            exitOnError(true);
        }
    }

    /**
     * Goes back one step. Any exception thrown here, for example when no activity is attached, is
     * swallowed.
     */
    private void exitOnError(boolean showError) {
        if (showError) {
            Toast.makeText(t(), "Error", Toast.LENGTH_LONG).show();
        }
        try {
            t().onBackPressed();
        } catch (Exception ignore) {

        }
    }

    private void submitEmailOrder(int orderId, String email) {
        HashMap<String, String> body = new HashMap<>();
        body.put("email", email);

        ApiClient.sendPaymentLink(body, orderId, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Only exactly 200 counts as success. Other codes, including other 2xx such as
                // 204, go back with the error toast.
                if (response.code() == 200) {
                    PaymentLinkSentFragment fragment = new PaymentLinkSentFragment();
                    g_2.R1(I(), fragment);
                } else {
                    exitOnError(true);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A transport failure gets the same toast and back step as a non-200 reply, with
                // no dialog.
                exitOnError(true);
            }
        });
    }

    /**
     * Dismissing the dialog in any way also shows the "Error" toast and goes back.
     */
    private void showErrorDialog(String message) {
        new d_2(y1())
                .n(R.string.error)
                .e(message)
                .k(R.string.button_ok)
                .f(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        exitOnError(true);
                    }
                })
                .m()
                .e(b_2.POSITIVE)
                .requestFocus();
    }
}
