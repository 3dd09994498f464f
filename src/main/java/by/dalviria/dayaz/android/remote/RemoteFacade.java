/*
 * Declares the calls the app makes to the news server: categories, news metadata and bodies,
 * articles, breaking news, comments, notifications, update checks and search. Each reports
 * failures as RemoteException, except getNewsArticle, which may throw any Exception.
 */
package by.dalviria.dayaz.android.remote;

import android.content.Context;

import by.dalviria.dayaz.android.remote.beans.BreakingNews;
import by.dalviria.dayaz.android.remote.beans.CategoryRemote;
import by.dalviria.dayaz.android.remote.beans.Comment;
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

import java.util.List;

/**
 * Remote facade to access server API
 */
public interface RemoteFacade {

	/**
	 * Returns list of news categories
	 * @throws RemoteException
	 */
	List<CategoryRemote> getAllCategories() throws RemoteException;

	/**
	 * Returns the same list shape as getAllCategories, for video categories.
	 */
	List<CategoryRemote> getAllVideoCategories() throws RemoteException;
	
	NewsMetaList getMetaList(NewsMetaListRequest filterRequest) throws RemoteException;

	/**
	 * Fetches the metadata of a single news item by its server-side id.
	 */
	NewsMetaRemote getMeta(String newsId) throws RemoteException;

	List<NewsDataRemote> getData(List<String> ids) throws RemoteException;

	/**
	 * Declared with a broad Exception, so callers must catch more than RemoteException.
	 */
	NewsArticle getNewsArticle(String newsId) throws Exception;

	BreakingNews getBreakingNews() throws RemoteException;

	List<Comment> getComments(String newsId, long order, int count) throws RemoteException;

	/**
	 * Takes a Context so the signed-in account can be read to build login cookies.
	 */
	PostCommentResponse postComment(PostCommentRequest request, Context ctx) throws RemoteException;

	List<NotificationRemote> getNotifications(String newsId) throws RemoteException;

	/**
	 * Takes one request per category and returns the ids that the server reports back.
	 */
	List<String> getCategoriesUpdate(List<NewsMetaListRequest> categoriesList) throws RemoteException;
	
	SearchResult searchNews(SearchRequest request) throws RemoteException;

}
