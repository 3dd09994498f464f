/*
 * Implements RemoteFacade by sending requests through a JSONRemoteClient and binding the JSON
 * replies to bean classes with a Jackson ObjectMapper. Read calls send a request object or map to
 * a path under BASE_URI and bind either the whole reply or the array under its "items" or "ids"
 * node. postComment takes a different route: it posts a URL-encoded form to an https address built
 * from Config, attaches login cookies from the current Android account and strips a callback
 * wrapper from the reply. Failures surface as RemoteException wrapping the cause.
 */
package by.dalviria.dayaz.android.remote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.Html;

import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.auth.LoginService;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.remote.beans.BreakingNews;
import by.dalviria.dayaz.android.remote.beans.CategoryRemote;
import by.dalviria.dayaz.android.remote.beans.Comment;
import by.dalviria.dayaz.android.remote.beans.CommentsRequest;
import by.dalviria.dayaz.android.remote.beans.NewsArticle;
import by.dalviria.dayaz.android.remote.beans.NewsDataRemote;
import by.dalviria.dayaz.android.remote.beans.NewsMetaList;
import by.dalviria.dayaz.android.remote.beans.NewsMetaListRequest;
import by.dalviria.dayaz.android.remote.beans.NewsMetaRemote;
import by.dalviria.dayaz.android.remote.beans.NotificationRemote;
import by.dalviria.dayaz.android.remote.beans.PostCommentRequest;
import by.dalviria.dayaz.android.remote.beans.PostCommentResponse;
import by.dalviria.dayaz.android.remote.beans.SearchRequest;
import by.dalviria.dayaz.android.remote.beans.SearchResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class JsonRemoteFacade implements RemoteFacade {
	
	/**
	 * Prefix for every read path; for example, categories come from /tutby/news/categories.
	 */
	private static final String BASE_URI = "/tutby/news";
	public static final String NEWS2_BASE_URI = BASE_URI;
	public static final String NEWS2_BASE_URI_KZ = "/nurkz/news";
	/**
	 * The client and the mapper are the only state, and each call builds its own request and reads
	 * its own reply.
	 */
	private JSONRemoteClient jsonClient;
	private ObjectMapper objectMapper;
	
	public JsonRemoteFacade(JSONRemoteClient jsonClient) {
		this.jsonClient = jsonClient;
		this.objectMapper = ObjectMapperFactory.createObjectMapper();
	}

	/**
	 * Builds the comment-posting address from the json.host, post.comment.port and
	 * post.comment.path settings, always over https. Its checked exceptions propagate to
	 * postComment, which wraps them.
	 */
	private static URI getAuthURI() throws MalformedURLException,
			URISyntaxException {
		final URL url = new URL("https", Config.getProperty("json.host"), Config.getIntProperty("post.comment.port"), Config.getProperty("post.comment.path"));
		return url.toURI();
	}
	
	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#getAllCategories()
	 */
	@Override
	public List<CategoryRemote> getAllCategories() throws RemoteException {
		return this.getAllCategoriesInternal(false);
	}
	
	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#getAllVideoCategories()
	 */
	@Override
	public List<CategoryRemote> getAllVideoCategories() throws RemoteException {
		return this.getAllCategoriesInternal(true);
	}

	/**
	 * Both public category calls end up here. The flag picks the path and is also copied into
	 * every result. Only IOException is wrapped here, so unlike the other calls, runtime
	 * exceptions pass through unchanged.
	 */
	private List<CategoryRemote> getAllCategoriesInternal(final boolean isVideo) throws RemoteException {
		try {
			final JsonNode parentNode;
			if (isVideo) {
				parentNode = objectMapper.readTree(jsonClient.sendToServer("", BASE_URI + "/video_categories"));
			} else {
				parentNode = objectMapper.readTree(jsonClient.sendToServer("", BASE_URI + "/categories"));
			}
			final List<CategoryRemote> categories = objectMapper.readValue(parentNode.path("items"), new TypeReference<List<CategoryRemote>>(){});
			// The order follows the position in the server's array: a reply with three categories
			// gets orders 0, 1 and 2.
			int i = 0;
			for (CategoryRemote category: categories) {
				category.order = i++;
				category.isVideo = isVideo;
			}
			return categories;
		} catch (IOException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#getMetaList(by.dalviria.dayaz.android.remote.beans.NewsMetaListRequest)
	 */
	@Override
	public NewsMetaList getMetaList(NewsMetaListRequest filterRequest)
			throws RemoteException {
		try {
			// The whole reply binds to NewsMetaList, without unwrapping an items node.
			NewsMetaList newsList = objectMapper.readValue(jsonClient.sendToServer(filterRequest, BASE_URI + "/meta_list"), NewsMetaList.class);
			return newsList;
		} catch (Exception e) {
			throw new RemoteException(e);
		} 
	}

	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#getMeta(java.lang.String)
	 */
	@Override
	public NewsMetaRemote getMeta(String newsId) throws RemoteException {
		try {
			// The id is sent as the only entry, under the newsId key.
			Map<String, String> request = new HashMap<String, String>();
			request.put("newsId", newsId);
			String response = jsonClient.sendToServer(request, BASE_URI + "/meta");
			NewsMetaRemote meta = objectMapper.readValue(response, NewsMetaRemote.class);
			return meta;
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#getData(java.util.List)
	 */
	@Override
	public List<NewsDataRemote> getData(List<String> ids) throws RemoteException {
		try {
			// The ids go under one "ids" key. The reply's items array is bound in the order the
			// server sends it.
			Map<String, List<String>> request = new HashMap<String, List<String>>();
			request.put("ids", ids);
			String response = jsonClient.sendToServer(request, BASE_URI + "/data");
			JsonNode rootNode = objectMapper.readTree(response);
			List<NewsDataRemote> news = objectMapper.readValue(rootNode.path("items"), new TypeReference<List<NewsDataRemote>>(){});
			return news;
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#getNewsArticle(java.lang.String)
	 */
	@Override
	public NewsArticle getNewsArticle(String newsId) throws Exception {
		// Although this method is declared to throw Exception, every failure leaves it as
		// RemoteException.
		try {
			final Map<String,String> request = new HashMap<String, String>();
			// This call uses the key "id", while getMeta and getNotifications use "newsId".
			request.put("id", newsId);
			final String response = jsonClient.sendToServer(request, BASE_URI + "/article");
			final NewsArticle newsArticle = objectMapper.readValue(response, NewsArticle.class);
			return newsArticle;
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#getBreakingNews()
	 */
	@Override
	public BreakingNews getBreakingNews() throws RemoteException {
		try {
			final String response = jsonClient.sendToServer("", BASE_URI + "/breaking_news");
			final BreakingNews breakingNews = objectMapper.readValue(response, BreakingNews.class);
			return breakingNews;
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#getComments(java.lang.String, long, int)
	 */
	@Override
	public List<Comment> getComments(String newsId, long order, int count) throws RemoteException {
		try {
			// The order and count are passed unchanged to the server inside CommentsRequest.
			final CommentsRequest request = new CommentsRequest(newsId, order, count);
			final String response = jsonClient.sendToServer(request, BASE_URI + "/comments");
			final JsonNode node = objectMapper.readTree(response);
			final List<Comment> comments = objectMapper.readValue(node.path("items"), new TypeReference<List<Comment>>(){});
			// A null list is returned as it is. Otherwise each comment's HTML text is also parsed
			// into a Spanned and kept beside the raw text.
			if (comments != null) {
				for (Comment comment : comments) {
					comment.spannedText = Html.fromHtml(comment.text);
				}
			}
			return comments;
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#postComment(by.dalviria.dayaz.android.remote.beans.PostCommentRequest, android.content.Context)
	 */
	@Override
	public PostCommentResponse postComment(PostCommentRequest request, final Context ctx) throws RemoteException {
		try {
			// Stays empty unless an account is signed in and the request has no username, so a
			// post that carries a username sends no login cookies.
			String cookie = "";
			final Account acc = LoginService.get().getCurrentAccount(ctx);
			if ((acc != null) && (request.username == null)) {
				AccountManager am = AccountManager.get(ctx);
				String eq;
				// The cookie-name suffix depends on the configured site: TUTBY uses plain names,
				// NURKZ adds _kz and any other site adds _az. For example, on NURKZ the first pair
				// reads user_login_kz=<userLogin value>.
				if (Config.isTUTBY()) {
					eq = "=";
				} else if (Config.isNURKZ()) {
					eq = "_kz=";
				} else {
					eq = "_az=";
				}
				cookie= "user_login" + eq + am.getUserData(acc, "userLogin") + "; " + 
						"unic_login" + eq + am.getUserData(acc, "unicLogin") + "; " + 
						"session_id_login" + eq + am.getUserData(acc, "sessionIDLogin") + "; " + 
						"session_num" + eq + am.getUserData(acc, "sessionNum"); 
			}
			final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Asks for the reply wrapped as data(...), which is unwrapped after the call.
			params.add(new BasicNameValuePair("jsoncallback", "data"));
			params.add(new BasicNameValuePair("nid", request.newsId));
			params.add(new BasicNameValuePair("Body", request.text));
			// The anonymous name is sent only outside TUTBY, and only when the request carries
			// one.
			if (!Config.isTUTBY() && (request.username != null)) {
				params.add(new BasicNameValuePair("anonymous", request.username));
			}
			
			final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");
			// The unwrapping below needs a ')' in the reply. Without one, lastIndexOf returns -1,
			// substring throws, and the catch turns that into RemoteException.
			final String responseString = jsonClient.sendFormToServer(formEntity, getAuthURI(), cookie);
			// The JSON runs from "data(" to the last ")", so a ")" inside it stays; the reply ends
			// with ")" or ");".
			final String responseJson = responseString.substring(responseString.indexOf('(') + 1, responseString.lastIndexOf(')'));
			
			final PostCommentResponse response = objectMapper.readValue(responseJson, PostCommentResponse.class);
			return response;
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#getNotifications(java.lang.String)
	 */
	@Override
	public List<NotificationRemote> getNotifications(String newsId) throws RemoteException {
		try {
			final Map<String, String> request = new HashMap<String, String>();
			// Uses the same newsId key as getMeta. The notifications come from the reply's items
			// array.
			request.put("newsId", newsId);
			final String response = jsonClient.sendToServer(request, BASE_URI + "/notification");
			final JsonNode node = objectMapper.readTree(response);
			final List<NotificationRemote> notifications = objectMapper.readValue(node.path("items"), new TypeReference<List<NotificationRemote>>(){});
			return notifications;
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#getCategoriesUpdate(java.util.List)
	 */
	@Override
	public List<String> getCategoriesUpdate(List<NewsMetaListRequest> request)
			throws RemoteException {
		try {
			// The per-category requests are sent together under a single items key, and the
			// reply's ids array comes back as plain strings.
			final Map<String, List<NewsMetaListRequest>> metaListRequestsList = new HashMap<String, List<NewsMetaListRequest>>();
			metaListRequestsList.put("items", request);
			final String response = jsonClient.sendToServer(metaListRequestsList, BASE_URI + "/updates_check");
			final JsonNode rootNode = objectMapper.readTree(response);
			final List<String> ids = objectMapper.readValue(rootNode.path("ids"), new TypeReference<List<String>>(){});
			return ids;
		} catch (Exception e) {
			throw new RemoteException(e);
		} 
	}

	/**
	 * @see by.dalviria.dayaz.android.remote.RemoteFacade#searchNews(by.dalviria.dayaz.android.remote.beans.SearchRequest)
	 */
	@Override
	public SearchResult searchNews(SearchRequest request) throws RemoteException {
		try {
			// The SearchRequest is sent as it is, and the whole reply binds to SearchResult.
			final String response = jsonClient.sendToServer(request, BASE_URI + "/search");
			final SearchResult result = objectMapper.readValue(response, SearchResult.class);
			return result;
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}
}
