/*
 * Metadata for one news item; Jackson ignores categoryId, so only local code sets it.
 */
package by.dalviria.dayaz.android.remote.beans;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class NewsMetaRemote {

	public String id;
	public Date pubDate;
	public int region;
    @JsonIgnore public long categoryId;

}
