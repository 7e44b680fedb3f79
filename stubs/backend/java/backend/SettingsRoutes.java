package backend;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer.Reply;

import static backend.BackendData.obj;

/**
 * The settings screens' endpoints: promo codes (a known code gives the user a subscription to its
 * plan) and cancelling the automatic renewal of a subscription.
 */
public final class SettingsRoutes {
    /**
     * Known codes: gives 30 days of Premium; used already; past its date; locked by the provider;
     * for the Base plan (which the test user holds).
     */
    public static final String CODE_PREMIUM = "PREMIUM30";
    public static final String CODE_USED = "USED2020";
    public static final String CODE_EXPIRED = "SUMMER2020";
    public static final String CODE_LOCKED = "LOCKED1";
    public static final String CODE_BASE = "BASE30";
    /**
     * Unknown codes a user may try before every code is refused with 429.
     */
    static final int MAX_FAILED_TRIES = 5;

    private SettingsRoutes() {
    }

    private static final class PromoCode {
        final int planId;
        final String planName;
        final long validUntil;
        final boolean locked;
        boolean used;

        PromoCode(int planId, String planName, long validUntil, boolean locked, boolean used) {
            this.planId = planId;
            this.planName = planName;
            this.validUntil = validUntil;
            this.locked = locked;
            this.used = used;
        }
    }

    static void register(BackendServer server) {
        BackendData data = server.data;
        long year = 365 * BackendData.DAY;
        Map<String, PromoCode> codes = new HashMap<>();
        codes.put(CODE_PREMIUM, new PromoCode(4, "Premium", data.now() + year, false, false));
        codes.put(CODE_USED, new PromoCode(4, "Premium", data.now() + year, false, true));
        codes.put(CODE_EXPIRED, new PromoCode(4, "Premium", data.now() - year, false, false));
        codes.put(CODE_LOCKED, new PromoCode(4, "Premium", data.now() + year, true, false));
        codes.put(CODE_BASE, new PromoCode(1, "Base", data.now() + year, false, false));
        Map<Integer, Integer> failedTries = new HashMap<>();

        // -> {"message"}: the code's plan for 30 days; 403 used, 404 unknown, 406 past its date,
        // 409 the plan is held already, 423 locked, 429 after too many unknown codes.
        server.route("POST", "order/promo/{code}", request -> {
            BackendData.User user = request.requireSession().user;
            synchronized (data) {
                if (failedTries.getOrDefault(user.id, 0) >= MAX_FAILED_TRIES) {
                    return Reply.error(429, "Too many attempts");
                }
                PromoCode code = codes.get(request.var("code").toUpperCase());
                if (code == null) {
                    failedTries.merge(user.id, 1, Integer::sum);
                    return Reply.error(404, "No such promo code");
                }
                if (code.locked) {
                    return Reply.error(423, "This promo code is locked by the provider");
                }
                if (code.used) {
                    return Reply.error(403, "The promo code was used");
                }
                if (code.validUntil < data.now()) {
                    return Reply.error(406, "The promo code is out of date");
                }
                for (BackendData.Subscription held : user.subscriptions) {
                    if (held.planId == code.planId && held.expiresAt.getTime() > data.now()) {
                        return Reply.error(409, "The plan is active already");
                    }
                }
                code.used = true;
                int id = 1;
                for (BackendData.Subscription held : user.subscriptions) {
                    id = Math.max(id, held.id + 1);
                }
                BackendData.Subscription subscription = new BackendData.Subscription(id, code.planId,
                        code.planName, new Date(data.now() + 30 * BackendData.DAY));
                subscription.recurrent = false;
                user.subscriptions.add(subscription);
                return Reply.json(obj("message", code.planName + " is yours for 30 days"));
            }
        });

        // Turns off the automatic renewal of one of the user's recurrent subscriptions.
        server.route("DELETE", "user/subscription/{id}", request -> {
            BackendData.User user = request.requireSession().user;
            synchronized (data) {
                for (BackendData.Subscription subscription : user.subscriptions) {
                    if (subscription.id == request.intVar("id")) {
                        if (!subscription.recurrent) {
                            return Reply.error(409, "The subscription does not renew");
                        }
                        subscription.recurrent = false;
                        return Reply.ok();
                    }
                }
            }
            return Reply.error(404, "No such subscription");
        });
    }
}
