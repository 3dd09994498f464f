/*
 * Holds one imageUrl value, written through its setter.
 */
package by.dalviria.dayaz.android.tv.channelselector.json;

/**
 * Preview image of a live stream.
 */
public class StreamPreviewResult {

	private String imageUrl;

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
