/*
 * Wrapper bean whose items list holds one ValidationItem per package; the list stays null if the
 * answer omits it.
 */
package by.dalviria.dayaz.android.tv.json;

import java.util.List;

/**
 * Answer of the validate call: the remaining paid time of each package asked about.
 */
public class ValidateResponse {

	private List<ValidationItem> items;

	public List<ValidationItem> getItems() {
		return items;
	}

	public void setItems(List<ValidationItem> items) {
		this.items = items;
	}
}
