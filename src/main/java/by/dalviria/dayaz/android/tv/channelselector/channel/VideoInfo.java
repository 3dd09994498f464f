/*
 * Bean with a single description field, kept as the raw HTML string through its getter and setter.
 */
package by.dalviria.dayaz.android.tv.channelselector.channel;

/**
 * Details of one video; description is HTML.
 */
public class VideoInfo {

	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
