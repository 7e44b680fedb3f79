package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import static backend.BackendData.DAY;
import static backend.BackendData.MINUTE;
import static backend.BackendData.obj;

/**
 * The endpoints of the app's start and data core: settings, the provider's playlist, channels,
 * top lists, the programme guide, banners, favourites, plans and the VOD configuration.
 */
final class CoreRoutes {
    private static final Pattern M3U_ID = Pattern.compile("tvg-id=\"(\\d+)\"");

    private CoreRoutes() {
    }

    static void register(BackendServer server) {
        BackendData data = server.data;

        server.route("GET", "start", request -> {
            request.session();
            String base = request.baseUrl();
            return Reply.json(obj(
                    "isp", obj("id", 1, "name", "Lormelor Net", "playlist", base + "isp/1/playlist.m3u"),
                    "ui", obj("primaryColor", data.primaryColor, "logo", base + "img/isp/1/logo.png",
                            "splashPattern", base + "img/isp/1/pattern.png", "showPoweredBy", true),
                    "support", obj(),
                    "notifications", obj("unread", data.unreadNotifications)));
        });

        // The provider's own M3U playlist, naming the channels by tvg-id.
        server.route("GET", "isp/{id}/playlist.m3u", request -> {
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            for (BackendData.Channel channel : data.channels) {
                m3u.append("#EXTINF:-1 tvg-id=\"").append(channel.id).append("\" group-title=\"")
                        .append(channel.category.name).append("\",").append(channel.name).append('\n')
                        .append(request.baseUrl()).append("stream/").append(channel.id).append(".m3u8\n");
            }
            return Reply.text("audio/x-mpegurl", m3u.toString());
        });

        // The app posts the Base64 of the provider's M3U and gets the channels it names.
        server.route("POST", "playlist", request -> {
            BackendData.Session session = request.session();
            String m3u = new String(Base64.getDecoder().decode(request.body.trim()), StandardCharsets.UTF_8);
            List<Object> channels = new ArrayList<>();
            Matcher m = M3U_ID.matcher(m3u);
            while (m.find()) {
                BackendData.Channel channel = data.channel(Integer.parseInt(m.group(1)));
                if (channel != null) {
                    channels.add(data.channelJson(channel, session != null ? session.user : null, request.baseUrl()));
                }
            }
            return Reply.json(obj("data", channels));
        });

        server.route("POST", "playlist/top", request -> {
            request.session();
            List<Integer> asked = request.ids();
            List<Integer> top = new ArrayList<>();
            for (int id : data.topChannelIds) {
                if (asked.contains(id)) {
                    top.add(id);
                }
            }
            return Reply.json(obj("data", top, "ttl", new Date(data.now() + 10 * MINUTE)));
        });

        server.route("POST", "playlist/categories/top", request -> {
            BackendData.Session session = request.session();
            List<Integer> asked = request.ids();
            List<Object> categories = new ArrayList<>();
            String[][] lists = {{"Popular now", "103", "101"}, {"For the evening", "104", "102"}};
            for (String[] list : lists) {
                List<Object> channels = new ArrayList<>();
                for (int i = 1; i < list.length; i++) {
                    int id = Integer.parseInt(list[i]);
                    if (asked.contains(id)) {
                        channels.add(data.channelJson(data.channel(id), session != null ? session.user : null, request.baseUrl()));
                    }
                }
                categories.add(obj("name", list[0], "channels", channels));
            }
            return Reply.json(obj("data", categories));
        });

        server.route("POST", "program/lite", request -> {
            request.session();
            Map<String, Object> byChannel = new LinkedHashMap<>();
            for (int id : request.ids()) {
                BackendData.Channel channel = data.channel(id);
                if (channel != null && channel.hasEpg) {
                    byChannel.put(String.valueOf(id), data.programmes(channel, 0, 1, request.baseUrl()));
                }
            }
            return Reply.json(obj("data", byChannel, "ttl", new Date(data.now() + data.liteTtlMillis)));
        });

        server.route("GET", "program/full/{channel}", request -> {
            request.session();
            BackendData.Channel channel = data.channel(request.intVar("channel"));
            if (channel == null) {
                return Reply.error(404, "No such channel");
            }
            return Reply.json(obj("data", data.programmes(channel, 3, 3, request.baseUrl()),
                    "ttl", new Date(data.now() + 30 * MINUTE)));
        });

        // Promotions for the channels posted: a programme on air, a plan offer, a VOD title and a
        // programme that is over.
        server.route("POST", "banners/top", request -> {
            request.session();
            List<Integer> asked = request.ids();
            String base = request.baseUrl();
            long now = data.now();
            List<Object> banners = new ArrayList<>();
            if (asked.contains(101)) {
                banners.add(banner(1, 2, "Evening news live", "lormelor://play/News One", 101, now - 10 * MINUTE, now + 50 * MINUTE, base));
            }
            banners.add(banner(2, 1, "Premium for less", "lormelor://plans/4", 0, now - DAY, now + 7 * DAY, base));
            banners.add(banner(3, 3, "New films", "lormelor://vod/12", 0, now - DAY, now + 7 * DAY, base));
            if (asked.contains(102)) {
                banners.add(banner(4, 2, "Cup final", "lormelor://play/Sport Arena", 102, now - 3 * 60 * MINUTE, now - 5 * MINUTE, base));
            }
            return Reply.json(obj("data", banners, "ttl", new Date(now + 10 * MINUTE)));
        });

        server.route("PUT", "favorite/{channel}", request -> {
            BackendData.User user = request.requireSession().user;
            synchronized (data) {
                user.favorites.add(request.intVar("channel"));
            }
            return Reply.ok();
        });

        server.route("DELETE", "favorite/{channel}", request -> {
            BackendData.User user = request.requireSession().user;
            synchronized (data) {
                user.favorites.remove(request.intVar("channel"));
            }
            return Reply.ok();
        });

        server.route("GET", "plans", request -> {
            request.session();
            return Reply.json(obj("data", plans(data, request.baseUrl())));
        });

        // The VOD service's configuration, in its envelope.
        server.route("GET", "configuration", request -> {
            BackendData.Session session = request.session();
            Object paid = null;
            if (session != null) {
                for (BackendData.Subscription subscription : session.user.subscriptions) {
                    paid = obj("expires", subscription.expiresAt);
                }
            }
            return Reply.json(obj("data", obj("cache", data.vodCache, "ttl", data.vodTtl, "user", obj("paid", paid))));
        });
    }

    /**
     * The plans: Free cannot be bought; Base and Premium have prices per payment gateway (Premium's
     * web price has a second, special value).
     */
    static List<Map<String, Object>> plans(BackendData data, String base) {
        List<Map<String, Object>> plans = new ArrayList<>();
        plans.add(plan(data, 0, "Free", 0, new int[]{101, 106}, new Object[0], base));
        plans.add(plan(data, 1, "Base", 1, new int[]{101, 102, 103, 104, 106}, new Object[]{
                gateway(11, "1", "Card", price(111, "99", null, "base.web.month")),
                gateway(12, "3", "Google Play", price(121, "99", null, "base.android.month")),
                gateway(13, "2", "App Store", price(131, "109", null, "base.apple.month")),
                gateway(14, "7", "iPay", price(141, "99", null, "base.ipay.month"))}, base));
        plans.add(plan(data, 4, "Premium", 1, new int[]{101, 102, 103, 104, 105, 106}, new Object[]{
                gateway(41, "1", "Card", price(411, "199", "149", "premium.web.month")),
                gateway(42, "3", "Google Play", price(421, "199", null, "premium.android.month")),
                gateway(43, "2", "App Store", price(431, "219", null, "premium.apple.month"))}, base));
        return plans;
    }

    private static Map<String, Object> banner(int id, int type, String title, String action, int channelId, long start, long stop, String base) {
        return obj("id", id, "type", type, "title", title, "image", base + "img/banner/" + id + ".png",
                "banner", base + "img/banner/" + id + "-wide.png", "action", action, "channelId", channelId,
                "start", new Date(start), "stop", new Date(stop));
    }

    private static Map<String, Object> plan(BackendData data, int id, String name, int type, int[] channelIds, Object[] gateways, String base) {
        // One channel group per category, named as the category.
        Map<String, List<Object>> channels = new LinkedHashMap<>();
        for (int channelId : channelIds) {
            BackendData.Channel channel = data.channel(channelId);
            channels.computeIfAbsent(channel.category.name, key -> new ArrayList<>()).add(data.channelJson(channel, null, base));
        }
        List<Object> groups = new ArrayList<>();
        channels.forEach((group, list) -> groups.add(obj("name", group, "channels", list)));
        return obj("id", id, "name", name, "subtitle", channelIds.length + " channels", "description", name + " plan",
                "canBuy", gateways.length > 0, "button", "Subscribe",
                "channels", groups,
                "paymentGateways", List.of(gateways), "footer", "", "type", type,
                "numberOfAllChannels", String.valueOf(channelIds.length), "numberOfHdChannels", "2", "numberOfMovies", "0");
    }

    private static Map<String, Object> gateway(int id, String type, String name, Object... prices) {
        return obj("id", id, "type", type, "name", name, "recurrent", true, "prices", List.of(prices));
    }

    private static Map<String, Object> price(int id, String value, String specialValue, String pgPriceId) {
        return obj("id", id, "value", value, "specialValue", specialValue, "currencyCode", "UAH", "currencyDisplay", "₴",
                "periodDisplay", "month", "periodDisplayShort", "mo", "description", "", "pgPriceId", pgPriceId,
                "periodInDays", 30, "isTopSales", false);
    }
}
