package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The backend stand-in's in-memory data: the provider's channels and their guide (made from the
 * clock), plans, banners, the VOD configuration, and the accounts with their sessions, favourites
 * and devices. Tests change it directly (e.g. clockOffsetMillis, a user's subscriptions).
 */
public final class BackendData {
    public static final String TEST_EMAIL = "viewer@example.com";
    public static final String TEST_PASSWORD = "secret";
    public static final String TEST_PHONE = "+380501112233";
    static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
    static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Every programme is a half-hour slot.
     */
    static final long SLOT = 30 * MINUTE;

    /**
     * How far the server's clock (its Date header and everything it dates) is from this machine's.
     */
    public volatile long clockOffsetMillis;
    /**
     * The VOD configuration's cache version and lifetime in seconds.
     */
    public volatile String vodCache = "1";
    public volatile int vodTtl = 300;
    public volatile int unreadNotifications = 1;
    /**
     * The provider's primary colour in the settings' user interface.
     */
    public volatile String primaryColor = "#1E88E5";
    /**
     * How long the lite programmes the server sends stay valid.
     */
    public volatile long liteTtlMillis = 15 * MINUTE;
    /**
     * Channels whose CAS request is refused, with the CasError type the refusal names.
     */
    public final Map<Integer, String> casErrors = new ConcurrentHashMap<>();
    /**
     * Channels sent with no category list.
     */
    public final Set<Integer> uncategorised = ConcurrentHashMap.newKeySet();

    public static final class Category {
        public final int id;
        public final int order;
        public final String name;

        Category(int id, int order, String name) {
            this.id = id;
            this.order = order;
            this.name = name;
        }
    }

    public static final class Channel {
        public final int id;
        public final String name;
        public final Category category;
        public final boolean adult;
        public final boolean hasEpg;
        public final boolean hasArchive;
        final String[] titles;

        Channel(int id, String name, Category category, boolean adult, boolean hasEpg, boolean hasArchive, String... titles) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.adult = adult;
            this.hasEpg = hasEpg;
            this.hasArchive = hasArchive;
            this.titles = titles;
        }
    }

    public static final class Subscription {
        public int id;
        public int planId;
        public String name;
        public Date expiresAt;
        public String expiresAtTitle;
        public boolean recurrent;

        public Subscription(int id, int planId, String name, Date expiresAt) {
            this.id = id;
            this.planId = planId;
            this.name = name;
            this.expiresAt = expiresAt;
            this.expiresAtTitle = "Until " + expiresAt;
            this.recurrent = true;
        }
    }

    public static final class Device {
        public final String uuid;
        public final String name;
        public Date update;

        Device(String uuid, String name, Date update) {
            this.uuid = uuid;
            this.name = name;
            this.update = update;
        }
    }

    public static final class User {
        public final int id;
        public String email;
        public String name;
        public String phone;
        public String avatar;
        public Date trialStartedAt;
        public final List<Subscription> subscriptions = new ArrayList<>();
        transient String password;
        /**
         * Favourite channel ids in the order they were added.
         */
        public final transient Set<Integer> favorites = new LinkedHashSet<>();
        public final transient Map<String, Device> devices = new LinkedHashMap<>();

        User(int id, String email, String phone, String password) {
            this.id = id;
            this.email = email;
            this.phone = phone;
            this.password = password;
        }
    }

    public static final class Session {
        public final String token;
        public final User user;
        public final Device device;
        /**
         * An expired token is refused by every endpoint but auth/token/refresh.
         */
        public volatile boolean expired;

        Session(String token, User user, Device device) {
            this.token = token;
            this.user = user;
            this.device = device;
        }
    }

    public final List<Category> categories = Arrays.asList(
            new Category(1, 1, "News"), new Category(2, 2, "Sport"), new Category(3, 3, "Kids"),
            new Category(4, 4, "Movies"), new Category(5, 5, "Music"), new Category(6, 9, "Adult"));
    public final List<Channel> channels = Arrays.asList(
            new Channel(101, "News One", categories.get(0), false, true, true, "Morning News", "World Report", "Weather", "Interview"),
            new Channel(102, "Sport Arena", categories.get(1), false, true, false, "Football", "Tennis", "Sport News"),
            new Channel(103, "Kids Planet", categories.get(2), false, true, true, "Cartoons", "Fairy Tales", "Science for Kids"),
            new Channel(104, "Movie Max", categories.get(3), false, true, true, "Comedy", "Drama", "Thriller"),
            new Channel(105, "Night Club", categories.get(5), true, true, false, "Late Show", "After Midnight"),
            new Channel(106, "Music Box", categories.get(4), false, false, false),
            // One of the channels the player's code lists as refusing forward seeking.
            new Channel(399, "Sport Replay", categories.get(1), false, true, true, "Match Replay", "Highlights"));
    /**
     * The ranking of playlist/top, most watched first.
     */
    public final List<Integer> topChannelIds = Arrays.asList(103, 101, 104, 102, 105, 106);

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /**
     * SMS codes sent, by phone (what the user would read on the phone).
     */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int nextUserId = 1;

    BackendData() {
        User viewer = addUser(TEST_EMAIL, TEST_PHONE, TEST_PASSWORD);
        viewer.name = "Test Viewer";
        viewer.trialStartedAt = new Date(now() - 30 * DAY);
        viewer.subscriptions.add(new Subscription(71, 1, "Base", new Date(now() + 20 * DAY)));
        User family = addUser("family@example.com", "+380509998877", TEST_PASSWORD);
        family.name = "Big Family";
        family.trialStartedAt = new Date(now() - 2 * DAY);
        for (int i = 1; i <= 5; i++) {
            family.devices.put("family-tv-" + i, new Device("family-tv-" + i, "TV " + i, new Date(now() - i * DAY)));
        }
    }

    public long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    public synchronized User addUser(String email, String phone, String password) {
        User user = new User(nextUserId++, email, phone, password);
        users.put(user.id, user);
        return user;
    }

    public synchronized User findUser(String email, String phone) {
        for (User user : users.values()) {
            if ((email != null && email.equalsIgnoreCase(user.email)) || (phone != null && phone.equals(user.phone))) {
                return user;
            }
        }
        return null;
    }

    /**
     * Signs the user in on a device: a new token, and the device added to the account's list.
     */
    public synchronized Session signIn(User user, String deviceUuid, String deviceName) {
        String uuid = deviceUuid == null || deviceUuid.isEmpty() ? UUID.randomUUID().toString() : deviceUuid;
        Device device = user.devices.get(uuid);
        if (device == null) {
            device = new Device(uuid, deviceName, new Date(now()));
            user.devices.put(uuid, device);
        }
        Session session = new Session(UUID.randomUUID().toString(), user, device);
        sessions.put(session.token, session);
        return session;
    }

    public synchronized Session session(String token) {
        return sessions.get(token);
    }

    public synchronized void revoke(String token) {
        sessions.remove(token);
    }

    public synchronized String newSmsCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, code);
        return code;
    }

    public Channel channel(int id) {
        for (Channel channel : channels) {
            if (channel.id == id) {
                return channel;
            }
        }
        return null;
    }

    /**
     * A channel as the app reads it, with the user's favourite flag.
     */
    public Map<String, Object> channelJson(Channel channel, User user, String baseUrl) {
        int favoriteOrder = 0;
        if (user != null) {
            synchronized (this) {
                favoriteOrder = new ArrayList<>(user.favorites).indexOf(channel.id) + 1;
            }
        }
        return obj("id", channel.id, "name", channel.name,
                "image", baseUrl + "img/channel/" + channel.id + ".png",
                "banner", baseUrl + "img/channel/" + channel.id + "-banner.png",
                "url", baseUrl + "stream/" + channel.id + ".m3u8",
                "source", obj("stream", obj("type", "YOUTVC", "url", baseUrl + "cas/play/" + channel.id)),
                "categories", uncategorised.contains(channel.id) ? null
                        : List.of(obj("id", channel.category.id, "order", channel.category.order, "name", channel.category.name)),
                "adult", channel.adult, "favorite", favoriteOrder > 0, "favoriteOrder", favoriteOrder,
                "hasEpg", channel.hasEpg, "hasArchive", channel.hasArchive,
                "searchHelp", channel.category.name);
    }

    /**
     * The channel's programmes: half-hour slots from hoursBefore before now to hoursAfter after.
     */
    public List<Map<String, Object>> programmes(Channel channel, int hoursBefore, int hoursAfter, String baseUrl) {
        List<Map<String, Object>> programmes = new ArrayList<>();
        if (!channel.hasEpg) {
            return programmes;
        }
        long now = now();
        long first = (now / SLOT) * SLOT - hoursBefore * 2L * SLOT;
        for (long start = first; start < now + hoursAfter * 2L * SLOT; start += SLOT) {
            int index = (int) ((start / SLOT) % 100000);
            int id = channel.id * 100000 + index;
            programmes.add(obj("id", id, "channelId", channel.id,
                    "title", channel.titles[index % channel.titles.length],
                    "start", new Date(start), "stop", new Date(start + SLOT),
                    "hasArchive", channel.hasArchive && start + SLOT < now,
                    "url", baseUrl + "cas/archive/" + id, "timeshiftUrl", baseUrl + "cas/timeshift/" + id));
        }
        return programmes;
    }

    /**
     * The start of a programme by its id (as programmes() numbers them: the channel's id * 100000
     * plus the index of its slot): the slot of that index nearest to now.
     */
    public long programmeStart(int programmeId) {
        long current = now() / SLOT;
        long slot = current - Math.floorMod(current - programmeId % 100000, 100000L);
        if (current - slot > 50000) {
            slot += 100000;
        }
        return slot * SLOT;
    }

    /**
     * An ordered JSON object: obj("a", 1, "b", 2).
     */
    public static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
