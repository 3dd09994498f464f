/*
 * Syncs the local database with the remote service for categories, for the news meta list of a
 * category, and for article bodies. Each sync fetches the remote list and has prepareMerge match
 * it by id against local rows. It then applies deletes, updates and inserts inside an ORMLite
 * transaction, so a failure rolls back the whole batch. Exceptions are wrapped in SyncException.
 * syncNextPortion only fills in data for meta rows already stored, so syncMetaInCategory has to
 * run first for a category.
 */
package by.dalviria.dayaz.android.news.service;

import android.util.Log;

import by.dalviria.dayaz.android.common.domain.SortedEntity;
import by.dalviria.dayaz.android.common.domain.SyncEntity;
import by.dalviria.dayaz.android.common.util.IdComparator;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.dao.NewsDataDao;
import by.dalviria.dayaz.android.orm.dao.NewsMetaDao;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.CategoryRemote;
import by.dalviria.dayaz.android.remote.beans.NewsDataRemote;
import by.dalviria.dayaz.android.remote.beans.NewsMetaList;
import by.dalviria.dayaz.android.remote.beans.NewsMetaListRequest;
import by.dalviria.dayaz.android.remote.beans.NewsMetaRemote;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class SyncWorker2 {

    public static final String TAG = SyncWorker2.class.getSimpleName();

    private RemoteFacade remoteFacade;

    private NewsMetaDao newsMetaDao;
    private NewsDataDao newsDataDao;
    private CategoryDao categoryDao;

    private TransactionManager transactionManager;

    /**
     * A SQLException while fetching DAOs is only logged, so those DAO fields stay null.
     */
    public SyncWorker2(DatabaseHelper dbHelper, RemoteFacade remoteFacade) {
        super();
        this.remoteFacade = remoteFacade;
        try {
            categoryDao = dbHelper.getCategoryDao();
            newsMetaDao = dbHelper.getNewsMetaDao();
            newsDataDao = dbHelper.getNewsDataDao();

        } catch (SQLException e) {
            Log.e(TAG, "Error initializing SyncWorker", e);
        }
        transactionManager = new TransactionManager(dbHelper.getConnectionSource());
    }
    
    /**
     * Mirrors the remote category list (video or regular) into the local table and returns the
     * computed merge.
     */
    public MergeResult2<Category, CategoryRemote> syncCategories(final boolean videoCategories) throws SyncException {
        try {
            final List<CategoryRemote> remoteList = videoCategories ? remoteFacade.getAllVideoCategories() : remoteFacade.getAllCategories();
            List<Category> localList;
            if (videoCategories) {
                localList = categoryDao.getAllVideo();
            } else {
                localList = categoryDao.getAll();
            }
            final MergeResult2<Category, CategoryRemote> mergeResult = prepareMerge(localList, remoteList, new IdComparator<Category, CategoryRemote>() {
                
                @Override
                public boolean equalsById(Category o1, CategoryRemote o2) {
                    // Two categories match when their ids are equal or both null.
                    return (o1.getCategoryId() == null && o2.categoryId == null ||
                            o1.getCategoryId() != null && o1.getCategoryId().equals(o2.categoryId));
                }
            });
            
            // Removals, then updates by category id, then inserts, all in one transaction.
            transactionManager.callInTransaction(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    if (mergeResult.toRemove != null && mergeResult.toRemove.size() > 0) {
                        categoryDao.delete(mergeResult.toRemove);
                    }
                    if (mergeResult.toUpdate != null && mergeResult.toUpdate.size() > 0) {
                        for (Map.Entry<Category, CategoryRemote> entry : mergeResult.toUpdate.entrySet()) {
                            categoryDao.updateFromRemote(entry.getKey().getCategoryId(), entry.getValue());
                        }
                    }
                    if (mergeResult.toAdd != null && mergeResult.toAdd.size() > 0) {
                        for (CategoryRemote categoryRemote : mergeResult.toAdd) {
                            categoryDao.insertFromRemote(categoryRemote);
                        }
                    }
                    return null;
                }
            });
            return mergeResult;
        } catch (Exception e) {
            throw new SyncException(e);
        }
    }
    
    /**
     * Returns false without merging when the server reports no change, and true after the meta
     * list is merged and, if a comparator is given, re-ordered. A category that has never been
     * updated sends -1 as its timestamp.
     */
    public boolean syncMetaInCategory(final Category category, final Comparator<NewsMeta> comparator) throws SyncException {
        try {
            final NewsMetaList newsMetaList = remoteFacade.getMetaList(new NewsMetaListRequest(category.getCategoryId(), 
                    category.getUpdated() != null ? category.getUpdated().getTime() : -1));
            // Example: a local updated time of 1000 and a server value of 1000 count as up to
            // date. An empty item list with server updated 0 also counts as up to date.
            boolean upToDate = category.getUpdated() != null && newsMetaList.updated == category.getUpdated().getTime();
            upToDate |= (newsMetaList.items == null || newsMetaList.items.size() == 0) && newsMetaList.updated == 0;
            if (upToDate) {
                // Even when nothing changed, the local check time is recorded.
                category.setUpdatedLocal(new Date());
                categoryDao.update(category);
                return false;
            }
            final List<NewsMetaRemote> remoteListTemp = newsMetaList.items != null ? newsMetaList.items : Collections.<NewsMetaRemote>emptyList();
            // Removes items with duplicate ids: a later item replaces the value but keeps the
            // first position, so a, b, a' becomes a', b.
            Map<String, NewsMetaRemote> remoteMap = new LinkedHashMap<String, NewsMetaRemote>();
            for (NewsMetaRemote newsMetaRemote : remoteListTemp) {
                remoteMap.put(newsMetaRemote.id, newsMetaRemote);
            }
            Collection<NewsMetaRemote> remoteList = remoteMap.values();
            List<NewsMeta> localList = newsMetaDao.getByCategory(category);
            final MergeResult2<NewsMeta, NewsMetaRemote> mergeResult = prepareMerge(localList, remoteList, 
                    new IdComparator<NewsMeta, NewsMetaRemote>() {

                        @Override
                        public boolean equalsById(NewsMeta o1, NewsMetaRemote o2) {
                            return (o1.getNewsId() == null && o2 == null ||
                                    o1.getNewsId() != null && o1.getNewsId().equals(o2.id));
                        }
                    });
            
            transactionManager.callInTransaction(new Callable<Object>() {
                
                @Override
                public Object call() throws Exception {
                    // A removed article with loaded data that is a favorite is kept and marked
                    // deleted, which hides it from category lists while news_favorite still shows
                    // it. The refresh loads the stored news_data row so isFavorite reads the real
                    // value.
                    for (NewsMeta newsMeta : mergeResult.toRemove) {
                        if (newsMeta.isDataLoaded()) {
                            newsDataDao.refresh(newsMeta.getNewsData());
                            if (newsMeta.getNewsData().isFavorite()) {
                                newsMeta.setDeleted(true);
                                newsMetaDao.update(newsMeta);
                            } else {
                                newsMetaDao.delete(newsMeta);
                            }
                        } else {
                            newsMetaDao.delete(newsMeta);
                        }
                    }
                    // Matched items only get their deleted flag cleared when the server lists them
                    // again; other remote fields are not written here.
                    for (Map.Entry<NewsMeta, NewsMetaRemote> entry : mergeResult.toUpdate.entrySet()) {
                        if (entry.getKey().isDeleted()) {
                            entry.getKey().setDeleted(false);
                            newsMetaDao.update(entry.getKey());
                        }
                    }
                    for (NewsMetaRemote meta : mergeResult.toAdd) {
                        // Remote items with a null or empty id cannot be stored and are skipped.
                        if (meta.id == null || meta.id.equals("")) {
                            Log.w(TAG, "NewsMetaRemote object does not contain news id, skipping.");
                            continue;
                        }
                        newsMetaDao.insertFromRemote(category, meta);
                    }
                    // The server timestamp is stored only inside this transaction, so if it rolls
                    // back the old timestamp remains and the next call fetches again.
                    category.setUpdated(new Date(newsMetaList.updated));
                    category.setUpdatedLocal(new Date());
                    categoryDao.update(category);
                    return null;
                }
            });
            // A second transaction re-sorts every stored meta row of the category and writes order
            // values 0, 1, 2, …. The comparator must also be a SortedEntity, because the cast
            // below throws ClassCastException otherwise, which is wrapped in SyncException.
            if (comparator != null) {
                transactionManager.callInTransaction(new Callable<Object>() {
    
                    @Override
                    public Object call() throws Exception {
                        List<NewsMeta> list = newsMetaDao.getByCategory(category);
                        Collections.sort(list, comparator);
                        int i = 0;
                        for (NewsMeta newsMeta : list) {
                            newsMeta.setOrder(i++);
                            newsMetaDao.update(newsMeta);
                        }
                        category.setSortType(((SortedEntity)comparator).getSortType());
                        category.setSortParams(((SortedEntity)comparator).getSortParams());
                        categoryDao.update(category);

                        return null;
                    }
                });
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw new SyncException(e);
        }
    }

    /**
     * Fetches bodies for the meta rows in the window [offset, offset+count) that have none. It
     * returns the window size minus the ids the server did not return. Example: 20 rows, 5 without
     * data, 3 returned, giving 20 - (5 - 3) = 18.
     */
    public int syncNextPortion(final Category category, final int offset, final int count) throws SyncException {
        try {
            final List<NewsMeta> metaList = newsMetaDao.getByCategory(category, offset, count);
            final List<String> ids = new ArrayList<String>();
            for (NewsMeta newsMeta : metaList) {
                if (!newsMeta.isDataLoaded()) {
                    ids.add(newsMeta.getNewsId());
                }
            }
            if (ids.size() == 0) {
                // Nothing to fetch, so every row in the window counts as loaded.
                return metaList.size();
            }
            final List<NewsDataRemote> list = remoteFacade.getData(ids);
            transactionManager.callInTransaction(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    for (NewsDataRemote remote : list) {
                        NewsData newsData = newsDataDao.insertFromRemote(remote);
                        // Links each stored body to its meta row in this category. If no row
                        // matches, the resulting exception rolls back the whole portion.
                        NewsMeta newsMeta = newsMetaDao.getByCategoryAndNewsId(category, remote.id);
                        newsMeta.setNewsData(newsData);
                        newsMetaDao.update(newsMeta);
                    }
                    return null;
                }
            });
            return list.size() < ids.size() ? metaList.size() - (ids.size() - list.size()) : metaList.size();
        } catch (Exception e) {
            throw new SyncException(e);
        }
    }
    
    public void syncFullArticle(long newsId, long categoryId) {
    }

    /**
     * Matches each new item against the old items with a linear scan, so the cost is old size
     * times new size. Unmatched new items go to toAdd, and old items left unmatched stay in
     * toRemove. Example: old {A, B} and new {B', C} give toAdd [C], toRemove {A}, and toUpdate {B:
     * B'}. B' is left out of toUpdate only when both sides are SyncEntity whose getUpdated()
     * values compare equal with ==.
     */
    private <TO, TN> MergeResult2<TO, TN> prepareMerge(Collection<TO> oldList, Collection<TN> newList, IdComparator<TO, TN> comparator) {
        List<TN> toAdd = new ArrayList<TN>();
        // Starts as every old item; matched ones are removed below, so toRemove depends on the old
        // type's equals and hashCode.
        Set<TO> toRemove = new HashSet<TO>(oldList);
        Map<TO, TN> toUpdate = new HashMap<TO, TN>();
        for (TN newItem : newList) {
            TO oldItem = null;
            for (TO item : oldList) {
                if (comparator.equalsById(item, newItem)) {
                    oldItem = item;
                    break;
                }
            }
            if (oldItem != null) {
                toRemove.remove(oldItem);
                boolean same = newItem instanceof SyncEntity 
                            && oldItem instanceof SyncEntity 
                            && ((SyncEntity) newItem).getUpdated() 
                            == ((SyncEntity) oldItem).getUpdated();
                if (!same) {
                    toUpdate.put(oldItem, newItem);
                }
            } else {
                toAdd.add(newItem);
            }
        }

        MergeResult2<TO, TN> mergeResult = new MergeResult2<TO, TN>();
        mergeResult.toAdd = toAdd;
        mergeResult.toUpdate = toUpdate;
        mergeResult.toRemove = toRemove;

        return mergeResult;
    }
    
    /**
     * Gives callers access to the same transaction manager the sync methods use.
     */
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }
}
