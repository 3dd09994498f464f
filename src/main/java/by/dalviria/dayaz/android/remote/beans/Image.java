/*
 * Image holder whose videoUrl field maps to the JSON key "video" through Jackson.
 */
package by.dalviria.dayaz.android.remote.beans;

import org.codehaus.jackson.annotate.JsonProperty;

public class Image {

    public String title;
    public String url;
    @JsonProperty(value = "video") public String videoUrl;

}
