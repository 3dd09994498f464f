/*
 * Plain bean for one channel video; each of its six fields pairs with a getter and a setter and
 * holds the value exactly as set.
 */
package by.dalviria.dayaz.android.tv.channelselector.channel;

import java.util.Date;

/**
 * One video of a channel: url is played as is, preview is the image url, length is in ms.
 */
public class VideoFile {

	private int id;
	private String url;
	private String preview;
	private String shortDescription;
	/**
	 * The setter keeps the passed Date by reference, so changing that object later also changes
	 * this video's date.
	 */
	private Date date;
	/**
	 * Milliseconds: 90000 means a video of ninety seconds.
	 */
	private long length;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}
}
