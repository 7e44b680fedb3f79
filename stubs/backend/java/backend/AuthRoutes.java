package backend;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import static backend.BackendData.obj;

/**
 * Sign-up and the other ways of signing in: registration by e-mail or by phone (with a 4-digit
 * code), the Firebase ID token of a Google account, and the QR code that a signed-in phone
 * confirms for the TV that shows it.
 */
public final class AuthRoutes {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern KEY_PART = Pattern.compile("name=\"key\"\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL);
    /**
     * How long auth/code/{code}/login waits for the phone: longer than the app's 60 s, so that the
     * app's wait times out and it asks for a new code.
     */
    public static volatile long codeWaitMillis = 90000;

    /**
     * A QR sign-in code: the key the TV proves itself with, and the account once a phone confirmed it.
     */
    static final class QrCode {
        final String key = UUID.randomUUID().toString();
        volatile BackendData.User user;
    }

    private AuthRoutes() {
    }

    static void register(BackendServer server) {
        BackendData data = server.data;
        Map<String, String> pendingPasswords = new ConcurrentHashMap<>();
        Map<String, QrCode> qrCodes = new ConcurrentHashMap<>();

        // {"email" | "phone", "password", "password_confirmation"}: by e-mail, the account and its
        // token; by phone, 201 and a code sent to the phone, which auth/register/phone/confirm takes.
        server.route("POST", "auth/register", request -> {
            String email = request.field("email");
            String phone = request.field("phone");
            String password = request.field("password");
            if (password == null || password.length() < 6 || !password.equals(request.field("password_confirmation"))) {
                return fieldError("password", "The password needs 6 characters and its confirmation");
            }
            if (email != null) {
                if (!EMAIL.matcher(email).matches() || data.findUser(email, null) != null) {
                    return fieldError("email", "The email is invalid or has already been taken.");
                }
                BackendData.User user = data.addUser(email, null, password);
                return Reply.json(201, obj("token", signIn(data, user, request).token));
            }
            if (phone == null || !phone.matches("\\d{12}") || data.findUser(null, phone) != null) {
                return fieldError("phone", "The phone is invalid or has already been taken.");
            }
            pendingPasswords.put(phone, password);
            data.newSmsCode(phone);
            return Reply.json(201, obj());
        });

        // {"phone", "password"}: a new code for a registration waiting for one.
        server.route("POST", "auth/register/phone/resend", request -> {
            String phone = request.field("phone");
            if (phone == null || !request.field("password").equals(pendingPasswords.get(phone))) {
                return Reply.error(422, "No registration waits for this phone");
            }
            data.newSmsCode(phone);
            return Reply.json(201, obj());
        });

        // {"phone", "code"} -> {"token"}: the registration's account, once the code matches.
        server.route("POST", "auth/register/phone/confirm", request -> {
            String phone = request.field("phone");
            String password = pendingPasswords.get(phone);
            if (password == null || !data.smsCodes.remove(phone, request.field("code"))) {
                return Reply.error(422, "Wrong code");
            }
            pendingPasswords.remove(phone);
            BackendData.User user = data.addUser(null, phone, password);
            return Reply.json(obj("token", signIn(data, user, request).token));
        });

        // {"token": Firebase ID token} -> {"token"}: the Google account's user, made on first sign-in.
        server.route("POST", "auth/login/firebase/jwt", request -> {
            String token = request.field("token");
            if (token == null || !token.startsWith("firebase:")) {
                return Reply.error(401, "Firebase token is invalid");
            }
            String email = token.substring("firebase:".length());
            BackendData.User user = data.findUser(email, null);
            if (user == null) {
                user = data.addUser(email, null, UUID.randomUUID().toString());
            }
            return Reply.json(obj("token", signIn(data, user, request).token));
        });

        server.route("GET", "auth/code/new", request -> {
            String code;
            do {
                code = String.format("%06d", (int) (Math.random() * 1000000));
            } while (qrCodes.putIfAbsent(code, new QrCode()) != null);
            return Reply.json(obj("data", obj("code", code, "key", qrCodes.get(code).key)));
        });

        // Body: the code read from the QR image, sent by a signed-in phone.
        server.route("POST", "auth/code/confirm", request -> {
            BackendData.User user = request.requireSession().user;
            QrCode qrCode = qrCodes.get(request.body.trim());
            if (qrCode == null) {
                return Reply.error(404, "No such code");
            }
            qrCode.user = user;
            return Reply.json(obj("message", "Confirmed"));
        });

        // Multipart "key": waits for a phone to confirm the code, then signs this device in.
        server.route("POST", "auth/code/{code}/login", request -> {
            QrCode qrCode = qrCodes.get(request.var("code"));
            Matcher key = KEY_PART.matcher(request.body);
            if (qrCode == null || !key.find() || !qrCode.key.equals(key.group(1))) {
                return Reply.error(404, "No such code");
            }
            long deadline = System.currentTimeMillis() + codeWaitMillis;
            while (qrCode.user == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            if (qrCode.user == null) {
                return Reply.error(408, "The code was not confirmed in time");
            }
            qrCodes.remove(request.var("code"));
            return Reply.json(obj("token", signIn(data, qrCode.user, request).token));
        });
    }

    /**
     * 422 with the field's messages as Laravel-style validation sends them: {"errors": {field: [..]}}.
     */
    private static Reply fieldError(String field, String message) {
        return Reply.json(422, obj("status_code", 422, "message", message, "errors", obj(field, new String[]{message})));
    }

    private static BackendData.Session signIn(BackendData data, BackendData.User user, Request request) {
        return data.signIn(user, request.header("Device-Uuid"), request.header("User-Agent"));
    }
}
