package app.channels;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import logging.DebugLog;
import ua.lormelor.common.models.plans.PaymentGateway;
import ua.lormelor.common.models.plans.Plan;
import ua.lormelor.common.models.plans.PlansResponse;
import ua.lormelor.common.models.plans.Price;

import api.ApiClient;
import api.ApiErrorParser;

/**
 * Keeps the subscription plans from the API in static state and offers lookups of plans, prices
 * and gateways. updatePlans fetches the plans, strips gateways whose type is not in
 * supportedGatewayTypes, stores the result, refreshes ChannelRepository, recomputes the
 * special-offer flag and broadcasts. setSupportedGatewayTypes must be called with a non-empty list
 * before a response arrives, or filterPaymentGateways throws AssertionError. Before the first
 * successful load, findPlanById and findPriceById return null and getMainPlans returns an empty
 * list.
 */
public class PlanRepository {
    /**
     * Blocks overlapping requests, and both callbacks clear it.
     */
    private static boolean updatingPlans = false;
    /**
     * Null until the first successful response.
     */
    private static ArrayList<Plan> plans;
    private static List<PaymentGateway.Type> supportedGatewayTypes;
    /**
     * Result of the last detectSpecialOffer run.
     */
    private static boolean hasSpecialOffer = false;
    static void checkSpecialOffers() {
        detectSpecialOffer();
    }

    private static void sendPlansBroadcast(Context context) {
        context.sendBroadcast(new Intent("lormelor.Broadcast.PlansUpdated"));
    }

    private static void detectSpecialOffer() {
        // Reset first; with exactly two plans it stays false and nothing is scanned.
        hasSpecialOffer = false;
        if (plans.size()==2){
            return;
        }
        Outer:
        for (Plan plan : plans) {
            Iterator<PaymentGateway> gatewayIterator = plan.paymentGateways.iterator();
            while (gatewayIterator.hasNext()) {
                for (Price nextPrice : gatewayIterator.next().prices) {
                    if (nextPrice.specialValue == null) {
                        continue;
                    }
                    try {
                        DebugLog.log("special value %s", nextPrice.specialValue);
                        // A special value such as "1" or "1.0" counts, "0.5" does not, and a
                        // non-numeric value is logged and skipped.
                        if (Float.parseFloat(nextPrice.getSpecialValue()) == 1) {
                            hasSpecialOffer = true;
                            // The labelled break leaves all three loops at the first match.
                            break Outer;
                        }
                    } catch (NumberFormatException e) {
                        DebugLog.log("NumberFormatException %s", nextPrice.specialValue);
                        e.printStackTrace();
                    }
                }
            }
        }

        DebugLog.log("checkHasSpecialOffer %s", hasSpecialOffer);
    }

    /**
     * Changes each plan in place, replacing its gateway list, and returns the same list. With
     * supported types [A], gateways of type A, null and B leave only A.
     */
    public static ArrayList<Plan> filterPaymentGateways(ArrayList<Plan> planList) {
        if (supportedGatewayTypes == null) {
            throw new AssertionError("mSupportedPaymentGatewayTypes cannot be null");
        }

        if (supportedGatewayTypes.size() < 1) {
            throw new AssertionError("mSupportedPaymentGatewayTypes cannot be empty");
        }

        for (Plan plan : planList) {
            ArrayList<PaymentGateway> validGateways = new ArrayList<>();
            for (PaymentGateway nextGateway : plan.getPaymentGateways()) {
                if (nextGateway.getType() == null) {
                    continue;
                }
                if (supportedGatewayTypes.contains(nextGateway.getType())) {
                    validGateways.add(nextGateway);
                }
            }
            plan.paymentGateways = validGateways;
        }
        return planList;
    }

    /**
     * Returns the first gateway whose prices include one with the same id as price, or null when
     * price is null or no gateway matches.
     */
    public static PaymentGateway findGatewayByPrice(Price price) {
        PaymentGateway gateway = null;

        for (Plan plan : plans) {
            ArrayList<PaymentGateway> gateways = plan.getPaymentGateways();
            if (gateways == null || price == null) {
                continue;
            }
            for (PaymentGateway nextGateway : gateways) {
                ArrayList<Price> prices = nextGateway.getPrices();
                if (prices == null) continue;
                for (Price nextPrice : prices) {
                    if (nextPrice.getId() == price.getId()) {
                        gateway = nextGateway;
                        break;
                    }
                }
                if (gateway != null) {
                    return gateway;
                }
            }
        }
        return gateway;
    }

    /**
     * Scans plans, then gateways, then prices, and stops at the first price with the id.
     */
    public static Price findPriceById(int id) {
        Price result = null;
        if (plans != null) {
            for (Plan plan : plans) {
                ArrayList<PaymentGateway> gateways = plan.getPaymentGateways();
                if (gateways == null) {
                    continue;
                }
                for (PaymentGateway nextGateway : gateways) {
                    ArrayList<Price> prices = nextGateway.getPrices();
                    if (prices == null) {
                        continue;
                    }
                    for (Price nextPrice : prices) {
                        if (nextPrice.getId() == id) {
                            result = nextPrice;
                            break;
                        }
                    }
                    if (result != null) break;
                }

                if (result != null) break;
            }
        }
        return result;
    }

    public static Plan findPlanById(int id) {
        Plan result = null;
        if (plans != null) {
            for (Plan plan : plans) {
                if (plan.getId() == id) {
                    result = plan;
                    break;
                }
            }
        }

        return result;
    }

    public static ArrayList<Plan> getPlans() {
        return plans;
    }

    /**
     * Keeps only the plans with one of six fixed ids, in server order, in a new list each call.
     */
    public static ArrayList<Plan> getMainPlans() {
        if (plans == null) {
            return new ArrayList<>();
        }
        ArrayList<Plan> result = new ArrayList<>();

        for (Plan plan : plans) {
            if (plan.id == 0 || plan.id == 1 || plan.id == 4 || plan.id == 17 || plan.id == 16 || plan.id == 14) {
                result.add(plan);
            }
        }
        return result;
    }

    public static void setSupportedGatewayTypes(List<PaymentGateway.Type> supportedGatewayTypes) {
        PlanRepository.supportedGatewayTypes = supportedGatewayTypes;
    }

    public static void updatePlans(final Context context) {
        if (updatingPlans) {
            return;
        }
        DebugLog.log("updatePlans");
        updatingPlans = true;
        ApiClient.getPlans(new Callback<PlansResponse>() {
            @Override
            public void onResponse(Call<PlansResponse> call, Response<PlansResponse> response) {
                updatingPlans = false;
                PlansResponse plansResponse = response.body();

                if (plansResponse != null) {
                    DebugLog.log("onResponse");
                    // Filtered before storing, so every lookup sees only supported gateways.
                    plans = filterPaymentGateways(plansResponse.getPlans());

                    // These steps run after plans is replaced, so they and the broadcast receivers
                    // work on the new list.
                    ChannelRepository.refreshChannels();
                    ChannelRepository.updateTopCategoriesAvailability();
                    checkSpecialOffers();
                    sendPlansBroadcast(context);
                } else if (ApiErrorParser.isTokenExpired(response)) {
                    SessionManager.refreshToken(context);
                }
            }

            @Override
            public void onFailure(Call<PlansResponse> call, Throwable t) {
                // A failure only releases the guard, and nothing is retried.
                updatingPlans = false;

            }
        });
    }
}
