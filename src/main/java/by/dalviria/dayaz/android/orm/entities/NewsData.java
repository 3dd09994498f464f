/*
 * ORMLite entity for the news_data table, holding the display fields of one article. Rows are
 * created through the no-argument constructor and filled by field access, _id is generated on
 * insert, and news_id carries an index for lookups by the server's article id. A test in this
 * document reads a row back by that id through the helper's getByNewsId.
 */
package by.dalviria.dayaz.android.orm.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Title, summary and links of one news item, stored once per news_id and shared by the metas of
 * every category that lists it. favorite is the user's flag.
 */
@DatabaseTable(tableName = "news_data")
public class NewsData implements BaseEntity {

	/**
	 * Required by ORMLite to instantiate rows read from the table.
	 */
	public NewsData() {
	}

	@DatabaseField(generatedId = true, columnName = "_id")
	private int id;
	/**
	 * Server article id kept as text; the index serves queries by it.
	 */
	@DatabaseField(columnName = "news_id", index = true)
	private String newsId;
	@DatabaseField(columnName = "news_title")
	private String title;
	@DatabaseField(columnName = "news_summary")
	private String summary;
	@DatabaseField(columnName = "comment_available")
	private boolean commentAvailable;
	@DatabaseField(columnName = "news_short_url")
	private String shortUrl;
	@DatabaseField(columnName = "news_image_url")
	private String imageUrl;
	/**
	 * A new object starts with false, as every boolean field does, until setFavorite changes it.
	 */
	@DatabaseField(columnName = "news_favorite")
	private boolean favorite;

	public long getId() {
		return id;
	}

	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public boolean isCommentAvailable() {
		return commentAvailable;
	}

	public void setCommentAvailable(boolean commentAvailable) {
		this.commentAvailable = commentAvailable;
	}

	public String getShortUrl() {
		return shortUrl;
	}

	public void setShortUrl(String shortUrl) {
		this.shortUrl = shortUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
