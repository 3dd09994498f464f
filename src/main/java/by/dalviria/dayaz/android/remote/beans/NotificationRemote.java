/*
 * Public string fields describing one notification tied to a news id.
 */
package by.dalviria.dayaz.android.remote.beans;

public class NotificationRemote {

    public String newsId;
    public String shortDescription;
    public String title;
    public String serviceId;

}
