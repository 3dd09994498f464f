// Server replacement, TV part: answers the /tutby/tvInfo/* and /tutby/tv/* actions of the JSON API
// from the data file (see StubServer). Billing is a stand-in that answers unpaid: only
// StubServer.grantPackage gives a subscriber time on a package.
package stubserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

class TvActions {

    private final JsonNode data;
    /** Subscriber id → package id → end of access (epoch ms). */
    private final Map<String, Map<Long, Long>> grants = new HashMap<>();

    TvActions(JsonNode data) {
        this.data = data;
    }

    JsonNode answer(String action, JsonNode request) {
        switch (action) {
            case "/tutby/tvInfo/channels":
                return channels();
            case "/tutby/tvInfo/packages":
                return packages();
            case "/tutby/tvInfo/validate":
                return validate(request.path("items"), StubServer.text(request, "subscriber_id"));
            case "/tutby/tvInfo/payService":
                // Answers as a payment service that has taken no payment.
                return StubServer.MAPPER.createObjectNode();
            case "/tutby/tv/tvprogram":
                return programme(request.path("id").asInt(), request.path("date").asLong());
            case "/tutby/tv/videos":
                return videos(request.path("id").asInt(), request.path("fromId").isNumber() ? request.path("fromId").asLong() : -1,
                        request.path("maxResults").asInt(10));
            case "/tutby/tv/video":
                return video(request.path("id").asInt());
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    void grant(String subscriberId, long packageId) {
        JsonNode pack = find(data.path("packages"), packageId);
        if (pack == null) {
            throw new IllegalArgumentException("no package " + packageId);
        }
        Map<Long, Long> mine = grants.computeIfAbsent(subscriberId, k -> new HashMap<>());
        long from = Math.max(System.currentTimeMillis(), mine.getOrDefault(packageId, 0L));
        mine.put(packageId, from + pack.path("actionTime").asLong());
    }

    private ObjectNode channels() {
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode items = reply.putArray("items");
        for (JsonNode channel : data.path("channels")) {
            ObjectNode item = items.addObject();
            item.put("id", channel.path("id").asInt());
            item.put("title", channel.path("title").asText());
            item.put("description", channel.path("description").asText());
            item.put("imageUrl", channel.path("imageUrl").asText());
            item.put("hasGuide", channel.path("hasGuide").asBoolean());
            item.put("adult", channel.path("adult").asBoolean());
            item.put("videoFeed", channel.path("videoFeed").asBoolean());
        }
        return reply;
    }

    private ObjectNode packages() {
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode items = reply.putArray("items");
        for (JsonNode pack : data.path("packages")) {
            ObjectNode item = items.addObject();
            item.put("id", pack.path("id").asLong());
            item.put("title", pack.path("title").asText());
            item.put("description", pack.path("description").asText());
            item.put("imageUrl", pack.path("imageUrl").asText());
            ArrayNode channels = item.putArray("channels");
            for (JsonNode channelId : pack.path("channels")) {
                channels.add(channelId.asInt());
            }
            item.put("price", pack.path("price").asLong());
            item.put("currency", pack.path("currency").asInt());
            item.put("actionTime", pack.path("actionTime").asLong());
            item.put("serviceName", pack.path("serviceName").asText());
            item.put("smsNumber", pack.path("smsNumber").asLong());
        }
        return reply;
    }

    /** Every asked package id with the ms of access the subscriber has left (0 if none). */
    private ObjectNode validate(JsonNode ids, String subscriberId) {
        Map<Long, Long> mine = grants.getOrDefault(subscriberId, Map.of());
        long now = System.currentTimeMillis();
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode items = reply.putArray("items");
        for (JsonNode id : ids) {
            ObjectNode item = items.addObject();
            item.put("id", id.asLong());
            item.put("timeLeft", Math.max(0, mine.getOrDefault(id.asLong(), 0L) - now));
        }
        return reply;
    }

    /** The channel's daily schedule placed on the calendar day (default time zone) containing date. */
    private ObjectNode programme(int channelId, long date) {
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode items = reply.putArray("items");
        JsonNode channel = find(data.path("channels"), channelId);
        if (channel == null) {
            return reply;
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = Instant.ofEpochMilli(date).atZone(zone).toLocalDate();
        for (JsonNode show : channel.path("programme")) {
            ObjectNode item = items.addObject();
            LocalTime time = LocalTime.parse(show.path("time").asText());
            item.put("date", day.atTime(time).atZone(zone).toInstant().toEpochMilli());
            item.put("name", show.path("name").asText());
        }
        return reply;
    }

    /** The channel's videos newest first; -1 starts at the top, else those after the video fromId. */
    private ObjectNode videos(int channelId, long fromId, int maxResults) {
        List<JsonNode> all = new ArrayList<>();
        for (JsonNode video : data.path("videos")) {
            if (video.path("channelId").asInt() == channelId) {
                all.add(video);
            }
        }
        all.sort(Comparator.comparingLong((JsonNode video) -> StubServer.millis(video.path("date")))
                .thenComparingLong(video -> video.path("id").asLong()).reversed());
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode items = reply.putArray("items");
        for (JsonNode video : StubServer.pageAfter(all, fromId, maxResults)) {
            ObjectNode item = items.addObject();
            item.put("id", video.path("id").asInt());
            item.put("url", video.path("url").asText());
            item.put("preview", video.path("preview").asText());
            item.put("shortDescription", video.path("shortDescription").asText());
            item.put("date", StubServer.millis(video.path("date")));
            item.put("length", video.path("length").asLong());
        }
        return reply;
    }

    private ObjectNode video(int videoId) {
        JsonNode video = find(data.path("videos"), videoId);
        if (video == null) {
            return null;
        }
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        reply.put("description", video.path("description").asText());
        return reply;
    }

    private static JsonNode find(JsonNode list, long id) {
        for (JsonNode item : list) {
            if (item.path("id").asLong() == id) {
                return item;
            }
        }
        return null;
    }
}
