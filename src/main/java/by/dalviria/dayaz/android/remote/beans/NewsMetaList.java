/*
 * Wraps a list of NewsMetaRemote items together with a long updated value.
 */
package by.dalviria.dayaz.android.remote.beans;

import java.util.List;

public class NewsMetaList {

    public List<NewsMetaRemote> items;
	public long updated;

}
