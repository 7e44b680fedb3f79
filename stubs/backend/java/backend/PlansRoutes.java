/*
 * Keeps orders and used purchase tokens in memory for the server's lifetime. PUT order/{price}
 * searches the plans CoreRoutes.plans builds for the price id and files an Order numbered 1001
 * upward by map size. The pay page and the e-mail route read the order back. Android validation
 * decodes Base64 JSON and requires the purchase to match the order's gateway type and product,
 * have state 0 and an unseen token; it then marks the order paid and adds a subscription lasting
 * the price's periodInDays.
 */
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import backend.BackendServer.Reply;

import static backend.BackendData.DAY;
import static backend.BackendData.obj;

/**
 * The purchase endpoints: orders for a price of the plans (CoreRoutes.plans), the web payment page
 * of an order, its payment link sent by e-mail, and the validation of a store purchase against its
 * order, which gives the user a subscription to the plan.
 */
final class PlansRoutes {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private PlansRoutes() {
    }

    private static final class Order {
        final int id;
        final int userId;
        final Map<String, Object> plan;
        final Map<String, Object> gateway;
        final Map<String, Object> price;
        boolean paid;

        Order(int id, int userId, Map<String, Object> plan, Map<String, Object> gateway, Map<String, Object> price) {
            this.id = id;
            this.userId = userId;
            this.plan = plan;
            this.gateway = gateway;
            this.price = price;
        }
    }

    static void register(BackendServer server) {
        BackendData data = server.data;
        Map<Integer, Order> orders = new HashMap<>();
        Set<String> usedPurchaseTokens = new HashSet<>();

        // -> {"data": order id}; 404 for a price no plan has.
        server.route("PUT", "order/{price}", request -> {
            BackendData.User user = request.requireSession().user;
            int priceId = request.intVar("price");
            for (Map<String, Object> plan : CoreRoutes.plans(data, request.baseUrl())) {
                for (Map<String, Object> gateway : list(plan.get("paymentGateways"))) {
                    for (Map<String, Object> price : list(gateway.get("prices"))) {
                        if (price.get("id").equals(priceId)) {
                            synchronized (orders) {
                                Order order = new Order(1000 + orders.size() + 1, user.id, plan, gateway, price);
                                orders.put(order.id, order);
                                return Reply.json(obj("data", order.id));
                            }
                        }
                    }
                }
            }
            return Reply.error(404, "No such price");
        });

        // The page the browser opens to pay an order on the web.
        server.route("GET", "order/{order}/pay", request -> {
            Order order;
            synchronized (orders) {
                order = orders.get(request.intVar("order"));
            }
            if (order == null) {
                return Reply.error(404, "No such order");
            }
            return Reply.text("text/html; charset=UTF-8", "<html><body><h1>Order " + order.id + "</h1><p>"
                    + order.plan.get("name") + ", " + order.price.get("periodDisplay") + ": " + amount(order)
                    + " " + order.price.get("currencyDisplay") + (order.paid ? " (paid)" : "") + "</p></body></html>");
        });

        // {"email"} -> 200 once the link to the payment page is sent; 422 for an invalid address.
        server.route("POST", "order/{order}/emailpaymentlink", request -> {
            Order order = usersOrder(orders, request);
            String email = request.field("email");
            // No mail is sent here: besides checking the address, the reply only tells whether the
            // order is still unpaid.
            if (email == null || !EMAIL.matcher(email).matches()) {
                return Reply.error(422, "The email must be a valid email address.");
            }
            return order.paid ? Reply.error(409, "The order is paid") : Reply.ok();
        });

        // Base64 of {"signed_data": the store's purchase JSON, "order_id"}: 200 when the purchase is
        // of the order's product, paid, and not seen before; the user then holds the plan.
        server.route("POST", "payment/android/validate", request -> {
            JsonObject params = BackendServer.GSON.fromJson(new String(Base64.getDecoder().decode(request.body.trim()),
                    StandardCharsets.UTF_8), JsonObject.class);
            BackendData.User user = request.requireSession().user;
            Order order = usersOrder(orders, params.get("order_id").getAsInt(), user);
            JsonObject purchase = BackendServer.GSON.fromJson(params.get("signed_data").getAsString(), JsonObject.class);
            String token = purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : "";
            synchronized (orders) {
                if (order.paid || !"3".equals(order.gateway.get("type")) || token.isEmpty()
                        || !order.price.get("pgPriceId").equals(purchase.get("productId").getAsString())
                        || purchase.get("purchaseState").getAsInt() != 0 || !usedPurchaseTokens.add(token)) {
                    return Reply.error(422, "The purchase does not pay this order");
                }
                order.paid = true;
            }
            synchronized (data) {
                user.subscriptions.add(new BackendData.Subscription(order.id, (Integer) order.plan.get("id"),
                        (String) order.plan.get("name"), new Date(data.now() + (Integer) order.price.get("periodInDays") * DAY)));
            }
            return Reply.ok();
        });
    }

    private static Order usersOrder(Map<Integer, Order> orders, BackendServer.Request request) {
        return usersOrder(orders, request.intVar("order"), request.requireSession().user);
    }

    private static Order usersOrder(Map<Integer, Order> orders, int id, BackendData.User user) {
        Order order;
        synchronized (orders) {
            order = orders.get(id);
        }
        if (order == null || order.userId != user.id) {
            throw new Reply.Failure(Reply.error(404, "No such order"));
        }
        return order;
    }

    private static String amount(Order order) {
        Object special = order.price.get("specialValue");
        return special != null ? (String) special : (String) order.price.get("value");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return (List<Map<String, Object>>) value;
    }
}
