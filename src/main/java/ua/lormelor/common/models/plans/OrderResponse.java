/*
 * Holds the order id that Gson reads from a response's "data" field, returned by LormeLorApi's
 * order calls.
 */
package ua.lormelor.common.models.plans;

import com.google.gson.annotations.SerializedName;

public class OrderResponse {
    @SerializedName("data") private int orderId;

    public OrderResponse(int orderId) {
        this.orderId = orderId;
    }

    public int getOrderId() {
        return orderId;
    }
}
