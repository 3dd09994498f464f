/*
 * Maps the search table with a generated key and one text column; unlike the other entities here
 * it implements no shared interface and exposes no id getter.
 */
package by.dalviria.dayaz.android.orm.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One saved search request. The request is unique, so saving the same text again fails and the
 * history keeps it once.
 */
@DatabaseTable(tableName = "search")
public class Search {

	/**
	 * Required by ORMLite to instantiate rows read from the table.
	 */
	public Search() {
	}

	@DatabaseField(generatedId = true, columnName = "_id")
	private int id;
	@DatabaseField(columnName = "search_request", unique = true)
	private String request;

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}
}
