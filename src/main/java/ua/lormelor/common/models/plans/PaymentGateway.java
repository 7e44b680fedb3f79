/*
 * Describes one way to pay for a plan: its kind, display name, whether it renews, and its list of
 * Price options. Plan scans these lists when it derives minimum prices, keeping only WEB gateways,
 * or WEB and ANDROID ones.
 */
package ua.lormelor.common.models.plans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PaymentGateway {
    /**
     * Gson maps the serialized names "1", "2", "3" and "7" to these constants, and getValue
     * returns the same number for code that needs it as an int.
     */
    public enum Type {
        @SerializedName("1") WEB(1),
        @SerializedName("2") APPLE(2),
        @SerializedName("3") ANDROID(3),
        @SerializedName("7") IPAY(7);

        private final int value;

        Type(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public final int id;
    public final Type type;
    public final String name;
    public final boolean recurrent;
    /**
     * Not final, unlike the other fields, so the price list can be replaced after construction.
     */
    public ArrayList<Price> prices;

    public PaymentGateway(int id, Type type, String name, boolean recurrent, ArrayList<Price> prices) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.recurrent = recurrent;
        this.prices = prices;
    }

    public int getId() {
        return id;
    }

    public boolean isRecurrent() {
        return recurrent;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Price> getPrices() {
        return prices;
    }

    public Type getType() {
        return type;
    }
}
