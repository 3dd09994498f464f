/*
 * Holds one merge outcome: items to insert, old-to-new pairs to update, and old items to delete.
 */
package by.dalviria.dayaz.android.news.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MergeResult2<TO, TN> {
    public List<TN> toAdd;
    public Map<TO, TN> toUpdate;
    public Collection<TO> toRemove;
}
