/*
 * Public-field holder for a category; Jackson skips isVideo and order in JSON, so only local code
 * sets them.
 */
package by.dalviria.dayaz.android.remote.beans;

import org.codehaus.jackson.annotate.JsonIgnore;

public class CategoryRemote {

    public String categoryId;
    public int display_type;
    public String name;
    @JsonIgnore
    public boolean isVideo;

    @JsonIgnore
    public int order;

}
