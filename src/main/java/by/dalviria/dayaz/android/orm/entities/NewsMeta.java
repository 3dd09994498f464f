/*
 * Maps one row of the news_meta table through ORMLite annotations: a news item's category, an
 * optional linked NewsData row, its server-side id, coordinates, publication date, display order
 * and deleted flag. It also serves DateAndLocationAware callers, which read the publication date
 * and the coordinates through getDate, getLatitude and getLongitude.
 */
package by.dalviria.dayaz.android.orm.entities;

import by.dalviria.dayaz.android.common.domain.DateAndLocationAware;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "news_meta")
public class NewsMeta  implements DateAndLocationAware {

	/**
	 * ORMLite builds rows through a no-argument constructor, so this one must stay.
	 */
	public NewsMeta() {
	}
	
	/**
	 * The database fills this in on insert, so it stays 0 until the row is created.
	 */
	@DatabaseField(generatedId = true, columnName = "_id")
	private int id;
	/**
	 * Indexed, so queries that filter news by category can use the index.
	 */
	@DatabaseField(foreign = true, columnName = "_category_id", index = true)
	private Category category;
	@DatabaseField(canBeNull = true, foreign = true,  columnName = "_news_data_id")
	private NewsData newsData;
	@DatabaseField(columnName = "news_id")
	private String newsId;
	/**
	 * Stored as a double but read and written through float accessors, so values pass through
	 * float precision both ways.
	 */
	@DatabaseField(columnName = "news_latitude")
	private double latitude;
	@DatabaseField(columnName = "news_longitude")
	private double longitude;
	/**
	 * DATE_LONG stores the date as milliseconds, so the index orders rows by time.
	 */
	@DatabaseField(columnName = "news_pub_date", dataType = DataType.DATE_LONG, index = true)
	private Date pubDate;
	@DatabaseField(columnName = "news_order")
	private int order;
	@DatabaseField(columnName = "news_deleted")
	private boolean deleted; 

	/**
	 * Widens the int column to the long that callers expect.
	 */
	public long getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public NewsData getNewsData() {
		return newsData;
	}

	public void setNewsData(NewsData newsData) {
		this.newsData = newsData;
	}

	public String getNewsId() {
		return newsId;
	}

	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}

	/**
	 * @see by.dalviria.dayaz.android.common.domain.DateAndLocationAware#getLatitude()
	 */
	@Override
	public float getLatitude() {
		return (float) latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	/**
	 * @see by.dalviria.dayaz.android.common.domain.DateAndLocationAware#getLongitude()
	 */
	@Override
	public float getLongitude() {
		return (float) longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}
	
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * True only when a NewsData is linked and its id is nonzero; a linked NewsData whose id is 0
	 * still counts as not loaded.
	 */
	public boolean isDataLoaded() {
		return newsData != null && newsData.getId() != 0;
	}

	/**
	 * @see by.dalviria.dayaz.android.common.domain.DateAndLocationAware#getDate()
	 */
	@Override
	public Date getDate() {
		return pubDate;
	}
	
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
