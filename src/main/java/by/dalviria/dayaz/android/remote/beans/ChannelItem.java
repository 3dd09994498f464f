/*
 * Jackson bean for a TV channel: the server's JSON fills the first seven fields by name through
 * their setters, while the four @JsonIgnore fields are skipped in both reading and writing and
 * hold state the app attaches later. tvProgram starts as an empty list, so it is not null until
 * setTvProgram is given null; the two adapter fields start null. Boolean getters follow the isX
 * pattern, which is how Jackson finds each property's name.
 */
package by.dalviria.dayaz.android.remote.beans;

import by.dalviria.dayaz.android.common.adapter.BaseEndlessAdapter;
import by.dalviria.dayaz.android.tv.channelselector.channel.TVProgramItem;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A TV channel. hasGuide: a programme guide can be loaded; adult: needs a confirmation;
 * videoFeed: the channel is a list of videos instead of a live stream. accepted, tvProgram and
 * the two video list adapters are client state that Jackson skips.
 */
public class ChannelItem {

    private int id;
    private String title;
    private String description;
    private String imageUrl;
    private boolean hasGuide;
    private boolean adult;
    private boolean videoFeed;

    /**
     * Always false on a freshly parsed channel, since Jackson never sets it.
     */
    @JsonIgnore
    private boolean accepted;
    /**
     * Starts empty so code can add guide items without a null check.
     */
    @JsonIgnore
    private List<TVProgramItem> tvProgram = new ArrayList<TVProgramItem>();
    /**
     * Null until setVodList stores an adapter.
     */
    @JsonIgnore
    private BaseEndlessAdapter vodList;
    @JsonIgnore
    private BaseEndlessAdapter vodListVV;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Named isHasGuide so Jackson maps it to the JSON key hasGuide.
     */
    public boolean isHasGuide() {
        return hasGuide;
    }

    public void setHasGuide(boolean hasGuide) {
        this.hasGuide = hasGuide;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public boolean isVideoFeed() {
        return videoFeed;
    }

    public void setVideoFeed(boolean videoFeed) {
        this.videoFeed = videoFeed;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public List<TVProgramItem> getTvProgram() {
        return tvProgram;
    }

    public void setTvProgram(List<TVProgramItem> tvProgram) {
        this.tvProgram = tvProgram;
    }

    public BaseEndlessAdapter getVodList() {
        return vodList;
    }

    public void setVodList(BaseEndlessAdapter vodList) {
        this.vodList = vodList;
    }

    public BaseEndlessAdapter getVodListVV() {
        return vodListVV;
    }

    public void setVodListVV(BaseEndlessAdapter vodListVV) {
        this.vodListVV = vodListVV;
    }

}
