/*
 * The routes share BackendData's users, sessions and SMS codes. Password and code sign-in both end
 * in signIn, which ties the session to the Device-Uuid and User-Agent headers. The SMS flow needs
 * auth/sms/send before confirm or register, and a code is removed only on the way to a token, so a
 * wrong code can be retried. Refresh revokes the old token and issues a new one, while logout only
 * revokes it.
 */
package backend;

import java.util.ArrayList;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import static backend.BackendData.obj;

/**
 * Accounts and sessions: sign-in (password and SMS code), the token refresh, sign-out, the user's
 * details and the devices signed in to the account.
 */
final class SessionRoutes {
    private SessionRoutes() {
    }

    static void register(BackendServer server) {
        BackendData data = server.data;

        // {"email" or "phone", "password"} -> {"token"}
        server.route("POST", "auth/login", request -> {
            BackendData.User user = data.findUser(request.field("email"), request.field("phone"));
            if (user == null || !user.password.equals(request.field("password"))) {
                return Reply.error(401, "Wrong login or password");
            }
            return Reply.json(obj("token", signIn(data, user, request).token));
        });

        // A new token for the session (also for an expired one); the old one stops working.
        server.route("GET", "auth/token/refresh", request -> {
            String token = request.bearer();
            BackendData.Session session = token != null ? data.session(token) : null;
            if (session == null) {
                return Reply.error(401, "Token is invalid");
            }
            data.revoke(token);
            return Reply.json(obj("token", data.signIn(session.user, session.device.uuid, session.device.name).token));
        });

        server.route("GET", "auth/logout/{user_id}", request -> {
            BackendData.Session session = request.requireSession();
            if (session.user.id != request.intVar("user_id")) {
                return Reply.error(403, "Not your session");
            }
            data.revoke(session.token);
            return Reply.ok();
        });

        server.route("GET", "user/info", request -> Reply.json(obj("data", request.requireSession().user)));

        server.route("GET", "user/devices", request -> {
            BackendData.User user = request.requireSession().user;
            synchronized (data) {
                return Reply.json(obj("data", new ArrayList<>(user.devices.values())));
            }
        });

        server.route("DELETE", "user/devices/{uuid}", request -> {
            BackendData.User user = request.requireSession().user;
            synchronized (data) {
                if (user.devices.remove(request.var("uuid")) == null) {
                    return Reply.error(404, "No such device");
                }
            }
            return Reply.ok();
        });

        // {"phone"}: a code is "sent" (kept in data.smsCodes).
        server.route("POST", "auth/sms/send", request -> {
            String phone = request.field("phone");
            if (phone == null || !phone.matches("\\+?\\d{10,15}")) {
                return Reply.error(422, "Wrong phone number");
            }
            data.newSmsCode(phone);
            return Reply.json(obj("data", obj("codeLength", 4, "ttl", 60)));
        });

        // {"phone", "code"} -> {"token"}; 422 when no account has the phone (the app then registers).
        server.route("POST", "auth/sms/confirm", request -> {
            String phone = request.field("phone");
            String code = request.field("code");
            if (code == null || !code.equals(data.smsCodes.get(phone))) {
                return Reply.error(401, "Wrong code");
            }
            BackendData.User user = data.findUser(null, phone);
            if (user == null) {
                return Reply.error(422, "No account has this phone number");
            }
            data.smsCodes.remove(phone);
            return Reply.json(obj("token", signIn(data, user, request).token));
        });

        // {"phone", "password"?} -> {"token"}: a new account for a phone that was sent a code.
        server.route("POST", "auth/sms/register", request -> {
            String phone = request.field("phone");
            if (!data.smsCodes.containsKey(phone)) {
                return Reply.error(422, "Confirm the phone number first");
            }
            if (data.findUser(null, phone) != null) {
                return Reply.error(422, "This phone number is taken");
            }
            data.smsCodes.remove(phone);
            BackendData.User user = data.addUser(null, phone, request.field("password"));
            user.trialStartedAt = new java.util.Date(data.now());
            return Reply.json(obj("token", signIn(data, user, request).token));
        });
    }

    private static BackendData.Session signIn(BackendData data, BackendData.User user, Request request) {
        return data.signIn(user, request.header("Device-Uuid"), request.header("User-Agent"));
    }
}
