/*
 * Treats the pages as a bounded row with no wrap-around.
 */
package by.dalviria.dayaz.android.common.pager.switcher;

import by.dalviria.dayaz.android.common.pager.ScrollDirection;

import java.util.ArrayList;
import java.util.List;

public class LinearPageSwitcher extends PageSwitcher {

	/**
	 * A higher index is RIGHT and anything else is LEFT; the first move, from Integer.MIN_VALUE,
	 * is RIGHT.
	 */
	@Override
	protected ScrollDirection defineDirection(int fromPage, int toPage) {
		return toPage > fromPage ? ScrollDirection.RIGHT : ScrollDirection.LEFT;
	}

	/**
	 * Clipped to the page range: with five pages, page 0 gives [0, 1] and page 4 gives [3, 4].
	 */
	@Override
	protected List<Integer> getPagesAround(int page) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = page - 1; i <= page + 1; i++) {
			if (i >= 0 && i < getPageCount()) {
				result.add(i);
			}
		}
		return result;
	}
}
