// Server replacement, news part: answers the /tutby/news/* actions of the JSON API and takes the
// comments posted through /exports/comments.php, all from the data file (see StubServer).
package stubserver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

class NewsActions {

    private final JsonNode data;
    /** The data file's comments plus the posted ones. */
    private final ArrayNode comments;

    NewsActions(JsonNode data) {
        this.data = data;
        this.comments = (ArrayNode) data.path("comments");
    }

    JsonNode answer(String action, JsonNode request) {
        switch (action) {
            case "/tutby/news/categories":
                return categories(data.path("categories"));
            case "/tutby/news/video_categories":
                return categories(data.path("videoCategories"));
            case "/tutby/news/meta_list":
                return metaList(StubServer.text(request, "categoryId"));
            case "/tutby/news/updates_check":
                return updatesCheck(request.path("items"));
            case "/tutby/news/data":
                return newsData(request.path("ids"));
            case "/tutby/news/meta":
                return meta(StubServer.text(request, "newsId"));
            case "/tutby/news/article":
                return article(StubServer.text(request, "id"));
            case "/tutby/news/breaking_news":
                return breakingNews();
            case "/tutby/news/comments":
                return commentsPage(StubServer.text(request, "newsId"), request.path("startFrom").isNumber() ? request.path("startFrom").asLong() : -1,
                        request.path("maxResults").asInt(10));
            case "/tutby/news/search":
                return search(StubServer.text(request, "text"), request.path("categories"));
            case "/tutby/news/notification":
                return notifications(StubServer.text(request, "newsId"));
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /**
     * A posted comment joins the news' comments. The author is the signed-in user (cookie) unless an
     * anonymous name is given. The reply's keys are status ("OK" on success) and message.
     */
    ObjectNode postComment(String newsId, String body, String anonymous, JsonNode user) {
        JsonNode news = news(newsId);
        String author = anonymous != null ? anonymous : user != null ? user.path("name").asText() : null;
        String error = null;
        if (news == null) {
            error = "No such news";
        } else if (news.path("commentsOff").asBoolean()) {
            error = "Comments are closed for this news (archived); no new ones are taken";
        } else if (author == null || author.trim().isEmpty()) {
            error = "Please sign in or give a name";
        } else if (body == null || body.trim().isEmpty()) {
            error = "The comment is empty";
        }
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        if (error != null) {
            reply.put("status", "ERROR");
            reply.put("message", error);
            return reply;
        }
        long id = 0;
        for (JsonNode comment : comments) {
            id = Math.max(id, comment.path("id").asLong());
        }
        ObjectNode comment = comments.addObject();
        comment.put("id", id + 1);
        comment.put("newsId", newsId);
        comment.put("author", author.trim());
        comment.put("text", body.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\r", "").replace("\n", "<br>"));
        comment.put("date", Instant.now().toString());
        reply.put("status", "OK");
        reply.put("message", "Your comment has been added");
        return reply;
    }

    private ObjectNode categories(JsonNode list) {
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode items = reply.putArray("items");
        for (JsonNode category : list) {
            ObjectNode item = items.addObject();
            item.put("categoryId", category.path("categoryId").asText());
            item.put("name", category.path("name").asText());
            item.put("display_type", category.path("display_type").asInt());
        }
        return reply;
    }

    /** The whole current list of the category, newest first, with the category's updated. */
    private ObjectNode metaList(String categoryId) {
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode items = reply.putArray("items");
        for (JsonNode news : newsIn(categoryId)) {
            putMeta(items.addObject(), news);
        }
        reply.put("updated", updated(categoryId));
        return reply;
    }

    /** Ids of the asked categories that have news and whose updated differs from the given one. */
    private ObjectNode updatesCheck(JsonNode asked) {
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode ids = reply.putArray("ids");
        for (JsonNode item : asked) {
            String categoryId = StubServer.text(item, "categoryId");
            long updated = updated(categoryId);
            if (updated != 0 && updated != item.path("updated").asLong()) {
                ids.add(categoryId);
            }
        }
        return reply;
    }

    private ObjectNode newsData(JsonNode ids) {
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode items = reply.putArray("items");
        for (JsonNode id : ids) {
            JsonNode news = news(id.asText());
            if (news == null) {
                continue;
            }
            ObjectNode item = items.addObject();
            item.put("id", news.path("id").asText());
            item.put("title", news.path("title").asText());
            item.put("shortUrl", news.path("shortUrl").asText());
            item.put("summary", news.path("summary").asText());
            item.put("commentCount", commentCount(news));
            item.put("frontImageUrl", news.path("frontImageUrl").asText());
        }
        return reply;
    }

    private ObjectNode meta(String newsId) {
        JsonNode news = news(newsId);
        if (news == null) {
            return null;
        }
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        putMeta(reply, news);
        return reply;
    }

    private ObjectNode article(String newsId) {
        JsonNode news = news(newsId);
        if (news == null) {
            return null;
        }
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        reply.put("htmlText", news.path("htmlText").asText());
        reply.put("commentCount", commentCount(news));
        reply.put("author", news.path("author").asText());
        reply.put("source", news.path("source").asText());
        ArrayNode images = reply.putArray("images");
        for (JsonNode image : news.path("images")) {
            ObjectNode item = images.addObject();
            item.put("title", image.path("title").asText());
            item.put("url", image.path("url").asText());
            item.put("video", StubServer.text(image, "video"));
        }
        ArrayNode last = reply.putArray("lastComments");
        List<JsonNode> newest = commentsOf(news);
        for (JsonNode comment : newest.subList(0, Math.min(3, newest.size()))) {
            putComment(last.addObject(), comment);
        }
        ArrayNode links = reply.putArray("links");
        for (JsonNode link : news.path("links")) {
            ObjectNode item = links.addObject();
            item.put("url", link.path("url").asText());
            item.put("newsId", link.path("newsId").asText());
        }
        return reply;
    }

    private ObjectNode breakingNews() {
        JsonNode news = news(StubServer.text(data, "breakingNews"));
        if (news == null) {
            return null;
        }
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        reply.put("newsId", news.path("id").asText());
        reply.put("region", news.path("region").asInt());
        reply.put("categoryId", news.path("categoryId").asText());
        reply.put("pubDate", StubServer.millis(news.path("pubDate")));
        reply.put("title", news.path("title").asText());
        reply.put("summary", news.path("summary").asText());
        reply.put("frontImageUrl", news.path("frontImageUrl").asText());
        return reply;
    }

    /** Newest first; -1 starts at the top, else the comments after the one with that id. */
    private ObjectNode commentsPage(String newsId, long startFrom, int maxResults) {
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode items = reply.putArray("items");
        JsonNode news = news(newsId);
        if (news == null) {
            return reply;
        }
        for (JsonNode comment : StubServer.pageAfter(commentsOf(news), startFrom, maxResults)) {
            putComment(items.addObject(), comment);
        }
        return reply;
    }

    /** News of the given categories whose title, summary or text contains the query, newest first. */
    private ObjectNode search(String text, JsonNode categories) {
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode items = reply.putArray("items");
        String query = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return reply;
        }
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode categoryId : categories) {
            for (JsonNode news : newsIn(categoryId.asText())) {
                String body = news.path("htmlText").asText().replaceAll("<[^>]*>", " ");
                String all = (news.path("title").asText() + "\n" + news.path("summary").asText() + "\n" + body)
                        .toLowerCase(Locale.ROOT);
                if (all.contains(query)) {
                    found.add(news);
                }
            }
        }
        found.sort(Comparator.comparingLong((JsonNode news) -> StubServer.millis(news.path("pubDate"))).reversed());
        for (JsonNode news : found) {
            ObjectNode item = items.addObject();
            item.put("categoryId", news.path("categoryId").asText());
            putMeta(item, news);
        }
        return reply;
    }

    /** Notifications after the one with the given newsId, oldest first ("-1": all of them). */
    private ObjectNode notifications(String lastNewsId) {
        ObjectNode reply = StubServer.MAPPER.createObjectNode();
        ArrayNode items = reply.putArray("items");
        List<JsonNode> all = new ArrayList<>();
        data.path("notifications").forEach(all::add);
        int from = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).path("newsId").asText().equals(lastNewsId)) {
                from = i + 1;
            }
        }
        for (JsonNode notification : all.subList(from, all.size())) {
            ObjectNode item = items.addObject();
            item.put("newsId", notification.path("newsId").asText());
            item.put("shortDescription", notification.path("shortDescription").asText());
            item.put("title", notification.path("title").asText());
            item.put("serviceId", notification.path("serviceId").asText());
        }
        return reply;
    }

    private JsonNode news(String id) {
        for (JsonNode news : data.path("news")) {
            if (news.path("id").asText().equals(id)) {
                return news;
            }
        }
        return null;
    }

    /** The category's news, newest first. */
    private List<JsonNode> newsIn(String categoryId) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode news : data.path("news")) {
            if (news.path("categoryId").asText().equals(categoryId)) {
                list.add(news);
            }
        }
        list.sort(Comparator.comparingLong((JsonNode news) -> StubServer.millis(news.path("pubDate"))).reversed());
        return list;
    }

    /** Epoch ms of the category's newest news; 0 when it has none. */
    private long updated(String categoryId) {
        List<JsonNode> list = newsIn(categoryId);
        return list.isEmpty() ? 0 : StubServer.millis(list.get(0).path("pubDate"));
    }

    /** The news' comments, newest first (date, then id). */
    private List<JsonNode> commentsOf(JsonNode news) {
        List<JsonNode> list = new ArrayList<>();
        if (news.path("commentsOff").asBoolean()) {
            return list;
        }
        for (JsonNode comment : comments) {
            if (comment.path("newsId").asText().equals(news.path("id").asText())) {
                list.add(comment);
            }
        }
        list.sort(Comparator.comparingLong((JsonNode comment) -> StubServer.millis(comment.path("date")))
                .thenComparingLong(comment -> comment.path("id").asLong()).reversed());
        return list;
    }

    /** The number of comments, or -1 when comments are off for that news. */
    private int commentCount(JsonNode news) {
        return news.path("commentsOff").asBoolean() ? -1 : commentsOf(news).size();
    }

    private static void putMeta(ObjectNode item, JsonNode news) {
        item.put("id", news.path("id").asText());
        item.put("pubDate", StubServer.millis(news.path("pubDate")));
        item.put("region", news.path("region").asInt());
    }

    private static void putComment(ObjectNode item, JsonNode comment) {
        item.put("id", comment.path("id").asLong());
        item.put("newsId", comment.path("newsId").asText());
        item.put("author", comment.path("author").asText());
        item.put("text", comment.path("text").asText());
        item.put("date", StubServer.millis(comment.path("date")));
    }
}
