/*
 * ORMLite maps this class to the categories table: each annotated field becomes a column, and rows
 * are rebuilt through the no-argument constructor with field access. The generated _id is the
 * local key, while categoryId is the server's key and carries an index so queries by it avoid a
 * full table scan. The sort type is stored as its enum constant's name and both dates as epoch
 * milliseconds. The class also serves the shared sorting and sync contracts through its overridden
 * getters and setters.
 */
package by.dalviria.dayaz.android.orm.entities;

import by.dalviria.dayaz.android.common.domain.SortType;
import by.dalviria.dayaz.android.common.domain.SortedEntity;
import by.dalviria.dayaz.android.common.domain.SyncEntity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A news or video news category. updated is the server timestamp of the last meta sync (null
 * until the first one), updatedLocal the time of the last local refresh.
 */
@DatabaseTable(tableName = "categories")
public class Category implements BaseEntity, SortedEntity, SyncEntity {

	/**
	 * ORMLite needs this no-argument constructor to create instances for rows read from the table.
	 */
	public Category() {
	}

	/**
	 * Assigned by the database on insert; it stays 0 on a new object until the row is created.
	 */
	@DatabaseField(generatedId = true, columnName = "_id")
	private int id;
	@DatabaseField(columnName = "category_id", index = true)
	private String categoryId;
	@DatabaseField(columnName = "category_name")
	private String name;
	@DatabaseField(columnName = "category_order")
	private int order;
	@DatabaseField(columnName = "category_video")
	private boolean video;
	@DatabaseField(columnName = "category_hidden")
	private boolean hidden;
	/**
	 * DATE_LONG keeps the date as a long of epoch milliseconds, so the column sorts and compares
	 * as a number.
	 */
	@DatabaseField(columnName = "category_updated", dataType = DataType.DATE_LONG)
	private Date updated;
	@DatabaseField(columnName = "category_updated_local", dataType = DataType.DATE_LONG)
	private Date updatedLocal;
	@DatabaseField(columnName = "display_type")
	private int displayType;
	/**
	 * Stored as the constant's name, so renaming a SortType constant means rows saved under the
	 * old name no longer match it.
	 */
	@DatabaseField(columnName = "sort_type", dataType = DataType.ENUM_STRING)
	private SortType sortType;
	@DatabaseField(columnName = "sort_params")
	private String sortParams;

	/**
	 * Returns the int key widened to long.
	 */
	public long getId() {
		return id;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * @see by.dalviria.dayaz.android.common.domain.SyncEntity#getUpdated()
	 */
	@Override
	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public Date getUpdatedLocal() {
		return updatedLocal;
	}

	public void setUpdatedLocal(Date updatedLocal) {
		this.updatedLocal = updatedLocal;
	}

	public int getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	/**
	 * @see by.dalviria.dayaz.android.common.domain.SortedEntity#getSortType()
	 */
	@Override
	public SortType getSortType() {
		return sortType;
	}

	/**
	 * @see by.dalviria.dayaz.android.common.domain.SortedEntity#setSortType(SortType)
	 */
	@Override
	public void setSortType(SortType sortType) {
		this.sortType = sortType;
	}

	/**
	 * @see by.dalviria.dayaz.android.common.domain.SortedEntity#getSortParams()
	 */
	@Override
	public String getSortParams() {
		return sortParams;
	}

	/**
	 * @see by.dalviria.dayaz.android.common.domain.SortedEntity#setSortParams(String)
	 */
	@Override
	public void setSortParams(String sortParams) {
		this.sortParams = sortParams;
	}
}
