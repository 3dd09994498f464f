/*
 * Metadata for one search hit, with its category id kept as a string.
 */
package by.dalviria.dayaz.android.remote.beans;

import java.util.Date;

public class NewsSearchMetaRemote {

    public String categoryId;
    public String id;
    public Date pubDate;
    public int region;
}
