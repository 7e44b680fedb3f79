package backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import static backend.BackendData.obj;

/**
 * The stream side: the CAS endpoints the channels and programmes name (cas/play/{channel},
 * cas/archive/{programme}, cas/timeshift/{programme}), each answering the address to play, or a
 * CasError {type, message} for the channels a test set up in BackendData.casErrors; and the HLS
 * they point at: a master playlist of two qualities, whose media playlists are made from the clock
 * (live: a sliding window of the last minute; timeshift: from the programme's start to now; archive:
 * the whole programme, with ENDLIST). Every segment is the test clip of its quality
 * (src/test/resources/stream/{quality}.ts, 6 s of H.264 in MPEG-TS), each after a discontinuity, so
 * its own timestamps restart.
 */
final class StreamRoutes {
    static final long SEGMENT = 6000;
    private static final int LIVE_SEGMENTS = 10;
    private static final String[][] QUALITIES = {{"240", "426x240", "400000"}, {"360", "640x360", "800000"}};

    private StreamRoutes() {
    }

    static void register(BackendServer server) {
        BackendData data = server.data;

        server.route("GET", "cas/play/{channel}", request -> {
            request.session();
            String error = data.casErrors.get(request.intVar("channel"));
            if (error != null) {
                return Reply.json(403, obj("type", error, "message", "Refused: " + error));
            }
            return playback(request, "live/" + request.var("channel"));
        });
        server.route("GET", "cas/archive/{programme}", request -> {
            request.session();
            return playback(request, "archive/" + request.var("programme"));
        });
        server.route("GET", "cas/timeshift/{programme}", request -> {
            request.session();
            return playback(request, "timeshift/" + request.var("programme"));
        });

        server.route("GET", "hls/{kind}/{id}/master.m3u8", request -> {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
            for (String[] quality : QUALITIES) {
                m3u8.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(quality[2]).append(",RESOLUTION=").append(quality[1])
                        .append(",CODECS=\"avc1.42c01e\"\n").append(quality[0]).append(".m3u8\n");
            }
            return Reply.text("application/x-mpegURL", m3u8.toString());
        });

        server.route("GET", "hls/{kind}/{id}/{quality}.m3u8", request -> {
            long now = data.now();
            long first;
            long end;
            String kind = request.var("kind");
            if (kind.equals("live")) {
                end = now / SEGMENT;
                first = end - LIVE_SEGMENTS;
            } else {
                long start = data.programmeStart(request.intVar("id"));
                first = start / SEGMENT;
                end = kind.equals("archive") ? (start + BackendData.SLOT) / SEGMENT : now / SEGMENT;
            }
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n")
                    .append(kind.equals("archive") ? "#EXT-X-PLAYLIST-TYPE:VOD\n" : "")
                    .append("#EXT-X-MEDIA-SEQUENCE:").append(first)
                    .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(first).append('\n');
            for (long n = first; n < end; n++) {
                m3u8.append(n > first ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:6.0,\n/hls/segment/")
                        .append(request.var("quality")).append('/').append(n).append(".ts\n");
            }
            return Reply.text("application/x-mpegURL", m3u8.append(kind.equals("archive") ? "#EXT-X-ENDLIST\n" : "").toString());
        });

        server.route("GET", "hls/segment/{quality}/{n}.ts", request -> new Reply(200, "video/MP2T", clip(request.var("quality"))));
    }

    private static Reply playback(Request request, String path) {
        return Reply.json(obj("playbackUrl", request.baseUrl() + "hls/" + path + "/master.m3u8"));
    }

    private static final Map<String, byte[]> CLIPS = new ConcurrentHashMap<>();

    private static byte[] clip(String quality) {
        return CLIPS.computeIfAbsent(quality, q -> {
            try (InputStream in = StreamRoutes.class.getResourceAsStream("/stream/" + q + ".ts")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            } catch (Exception e) {
                throw new IllegalStateException("No test clip for quality " + q, e);
            }
        });
    }
}
