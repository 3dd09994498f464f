/*
 * Search request whose constructor stores its search argument in the text field alongside the
 * category list.
 */
package by.dalviria.dayaz.android.remote.beans;

import java.util.List;

public class SearchRequest {

    public String text;
    public List<String> categories;

    public SearchRequest(String search, List<String> categories) {
        this.text = search;
        this.categories = categories;
    }
}
