/*
 * Holds one comment on a news item; spannedText carries @JsonIgnore, so Jackson leaves it out and
 * local code fills it.
 */
package by.dalviria.dayaz.android.remote.beans;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Comment {

    public String text;
    @JsonIgnore
    public CharSequence spannedText;
    public Date date;
    public String author;
    public String newsId;
    public long id;

}
