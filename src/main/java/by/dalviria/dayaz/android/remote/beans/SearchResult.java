/*
 * Wraps a list of NewsSearchMetaRemote entries, one per search hit.
 */
package by.dalviria.dayaz.android.remote.beans;

import java.util.List;

public class SearchResult {

    public List<NewsSearchMetaRemote> items;

}
