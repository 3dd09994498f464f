/*
 * Asks the remote service which categories have news newer than the locally stored ones. One
 * request per category carries its id and last update time, and the service answers with the ids
 * to refresh.
 */
package by.dalviria.dayaz.android.news;

import android.util.Log;

import by.dalviria.dayaz.android.news.service.SyncException;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.NewsMetaListRequest;

import java.util.ArrayList;
import java.util.List;

public class CategoriesUpdater {

    public final static String TAG = CategoriesUpdater.class.getSimpleName();

    private RemoteFacade remoteFacade;

    public CategoriesUpdater(RemoteFacade remoteFacade) {
        this.remoteFacade = remoteFacade;
    }

    public List<String> getCategoryIDsToUpdate(List<Category> categories) throws SyncException {
        try {

            List<NewsMetaListRequest> requestList = new ArrayList<NewsMetaListRequest>();

            for (Category category : categories) {
                // A category with no update time sends -1 in place of its getTime() value.
                requestList.add(new NewsMetaListRequest(category.getCategoryId(),
                        category.getUpdated() != null ? category.getUpdated().getTime() : -1));
            }

            List<String> ids = remoteFacade.getCategoriesUpdate(requestList);
            return ids;
        }
        catch (Exception e) {
            // Any failure, including a null list or a remote error, is logged and rethrown as
            // SyncException with the cause kept.
            Log.e(TAG, e.getMessage(), e);
            throw new SyncException(e);
        }
    }
}
