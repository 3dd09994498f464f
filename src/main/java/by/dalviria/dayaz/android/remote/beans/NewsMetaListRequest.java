/*
 * Request holder naming a category and a long updated value, both set by the constructor.
 */
package by.dalviria.dayaz.android.remote.beans;

public class NewsMetaListRequest {

    public String categoryId;
    public long updated;

    public NewsMetaListRequest(String categoryId, long updated){
        this.categoryId = categoryId;
        this.updated = updated;
    }

}
