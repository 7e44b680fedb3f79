package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the app's backend (the real one can't be had): an HTTP server on this machine
 * with in-memory data (BackendData), answering the endpoints the app calls as the app's Retrofit
 * interfaces describe them. Each area registers its endpoints in a routes class of its own
 * (CoreRoutes, SessionRoutes, ...) through route(method, pattern, handler); {name} in a pattern
 * matches one path segment. Every answer carries a Date header from the server's clock
 * (BackendData.now(), which a test may set off; NanoHTTPD serves, since the JDK's server always
 * dates its answers with this machine's clock).
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.BackendServer
 */
public final class BackendServer {
    /**
     * Dates travel as ISO 8601, as the app's ApiClient reads them.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").serializeNulls().create();

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String pattern;
        final Pattern regex;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(pattern);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(pattern.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(pattern.substring(last)));
            this.regex = Pattern.compile(regex.toString());
        }
    }

    public final BackendData data = new BackendData();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Reply> failures = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private final int port;
    private final AtomicInteger active = new AtomicInteger();
    private volatile long lastAnswerAt;
    private final NanoHTTPD server;

    public BackendServer(int port) {
        this.port = port;
        server = new NanoHTTPD("localhost", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return dispatch(session);
            }

            @Override
            protected boolean useGzipWhenAccepted(Response response) {
                return false;
            }
        };
        CoreRoutes.register(this);
        SessionRoutes.register(this);
        MainRoutes.register(this);
        AuthRoutes.register(this);
        PlansRoutes.register(this);
        SettingsRoutes.register(this);
        StreamRoutes.register(this);
    }

    /**
     * Adds an endpoint; pattern is the path without its leading slash, e.g. "program/full/{channel}".
     */
    public void route(String method, String pattern, Handler handler) {
        for (Route r : routes) {
            if (r.method.equals(method) && r.pattern.equals(pattern)) {
                throw new IllegalStateException("Route registered twice: " + method + " " + pattern);
            }
        }
        routes.add(new Route(method, pattern, handler));
    }

    /**
     * From now on, the endpoint answers with this HTTP status and an error body (for error paths);
     * status 0 makes it answer normally again.
     */
    public synchronized void fail(String method, String pattern, int status) {
        fail(method, pattern, status == 0 ? null : Reply.error(status, "Failure set by the test"));
    }

    /**
     * From now on, the endpoint answers with this reply (an error body not the backend's own, as a
     * proxy in front of it gives); null makes it answer normally again.
     */
    public synchronized void fail(String method, String pattern, Reply reply) {
        if (reply == null) {
            failures.remove(method + " " + pattern);
        } else {
            failures.put(method + " " + pattern, reply);
        }
    }

    /**
     * How many requests the endpoint has had.
     */
    public synchronized int hits(String method, String pattern) {
        return hits.getOrDefault(method + " " + pattern, 0);
    }

    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    public BackendServer start() throws IOException {
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return this;
    }

    public void stop() {
        server.stop();
    }

    /**
     * True while a request is being answered or was answered within the last quietMillis.
     */
    public boolean busy(long quietMillis) {
        return active.get() > 0 || System.currentTimeMillis() - lastAnswerAt < quietMillis;
    }

    private NanoHTTPD.Response dispatch(NanoHTTPD.IHTTPSession session) {
        active.incrementAndGet();
        try {
            Reply reply;
            try {
                reply = answer(session);
            } catch (Reply.Failure failure) {
                reply = failure.reply;
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.error(500, "Internal error: " + e);
            }
            NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(status(reply.status), reply.contentType,
                    new ByteArrayInputStream(reply.body), reply.body.length);
            response.addHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(data.now()).atZone(ZoneOffset.UTC)));
            return response;
        } finally {
            lastAnswerAt = System.currentTimeMillis();
            active.decrementAndGet();
        }
    }

    private Reply answer(NanoHTTPD.IHTTPSession session) throws Exception {
        String method = session.getMethod().name();
        String path = session.getUri().substring(1);
        for (Route route : routes) {
            Matcher m = route.regex.matcher(path);
            if (!route.method.equals(method) || !m.matches()) {
                continue;
            }
            Reply failure;
            synchronized (this) {
                hits.merge(method + " " + route.pattern, 1, Integer::sum);
                failure = failures.get(method + " " + route.pattern);
            }
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < route.names.size(); i++) {
                vars.put(route.names.get(i), m.group(i + 1));
            }
            // The body is read first, so that a failure leaves none of it on the connection.
            Request request = new Request(this, session, vars);
            if (failure != null) {
                return failure;
            }
            return route.handler.handle(request);
        }
        return Reply.error(404, "No such endpoint: " + method + " /" + path);
    }

    private static NanoHTTPD.Response.IStatus status(int code) {
        return new NanoHTTPD.Response.IStatus() {
            @Override
            public String getDescription() {
                return code + " " + (code < 400 ? "OK" : "Error");
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        };
    }

    /**
     * One request: path variables, query, headers, body and the session its Bearer token names.
     */
    public static final class Request {
        public final BackendServer server;
        public final String method;
        private final NanoHTTPD.IHTTPSession session;
        private final Map<String, String> vars;
        public final String body;

        Request(BackendServer server, NanoHTTPD.IHTTPSession session, Map<String, String> vars) throws IOException {
            this.server = server;
            this.session = session;
            this.method = session.getMethod().name();
            this.vars = vars;
            String length = session.getHeaders().get("content-length");
            byte[] bytes = new byte[length != null ? Integer.parseInt(length) : 0];
            InputStream in = session.getInputStream();
            for (int read = 0; read < bytes.length; ) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        public String var(String name) {
            return vars.get(name);
        }

        public int intVar(String name) {
            return Integer.parseInt(vars.get(name));
        }

        public String query(String name) {
            List<String> values = session.getParameters().get(name);
            return values != null && !values.isEmpty() ? values.get(0) : null;
        }

        public String header(String name) {
            return session.getHeaders().get(name.toLowerCase());
        }

        public JsonElement json() {
            return GSON.fromJson(body, JsonElement.class);
        }

        /**
         * A JSON body {"key": "value", ...}.
         */
        public String field(String name) {
            JsonElement value = json().getAsJsonObject().get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        /**
         * A JSON body [1, 2, 3].
         */
        public List<Integer> ids() {
            List<Integer> ids = new ArrayList<>();
            for (JsonElement e : json().getAsJsonArray()) {
                ids.add(e.getAsInt());
            }
            return ids;
        }

        public String bearer() {
            String authorization = header("Authorization");
            return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        }

        /**
         * The session of the Bearer token, or null without one. A token that is unknown, revoked or
         * expired gives 401, as the real server answers a bad JWT.
         */
        public BackendData.Session session() {
            String token = bearer();
            if (token == null) {
                return null;
            }
            BackendData.Session session = server.data.session(token);
            if (session == null || session.expired) {
                throw new Reply.Failure(Reply.error(401, "Token is invalid or expired"));
            }
            session.device.update = new Date(server.data.now());
            return session;
        }

        /**
         * The session of the Bearer token; 401 without one.
         */
        public BackendData.Session requireSession() {
            BackendData.Session session = session();
            if (session == null) {
                throw new Reply.Failure(Reply.error(401, "Unauthenticated"));
            }
            return session;
        }

        /**
         * This server's address as the client reached it, for links to itself.
         */
        public String baseUrl() {
            String host = header("Host");
            return host != null ? "http://" + host + "/" : server.baseUrl();
        }
    }

    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object body) {
            return json(200, body);
        }

        public static Reply json(int status, Object body) {
            return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(String contentType, String body) {
            return new Reply(200, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * 200 with an empty body.
         */
        public static Reply ok() {
            return new Reply(200, "application/json", new byte[0]);
        }

        /**
         * The backend's error body: {"status_code": status, "message": message}.
         */
        public static Reply error(int status, String message) {
            return json(status, BackendData.obj("status_code", status, "message", message));
        }

        /**
         * Thrown by a handler to answer at once.
         */
        public static final class Failure extends RuntimeException {
            final Reply reply;

            public Failure(Reply reply) {
                super(null, null, false, false);
                this.reply = reply;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8765"));
        new BackendServer(port).start();
        System.out.println("Backend stand-in on http://localhost:" + port + "/ (test user "
                + BackendData.TEST_EMAIL + " / " + BackendData.TEST_PASSWORD + ")");
        Thread.currentThread().join();
    }
}
