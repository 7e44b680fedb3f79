/*
 * Holds the plan list that Gson reads from the "data" field of the plans responses, and getPlans
 * returns that same list.
 */
package ua.lormelor.common.models.plans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PlansResponse {
    @SerializedName("data") private ArrayList<Plan> plans;

    public PlansResponse(ArrayList<Plan> plans) {
        this.plans = plans;
    }

    public ArrayList<Plan> getPlans() {
        return plans;
    }
}
