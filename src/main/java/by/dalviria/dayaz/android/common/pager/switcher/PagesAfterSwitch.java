/*
 * Result of one PageSwitcher move: how many pages to drop from each end of the loaded window and
 * which pages to add at each end. The start list runs from the nearest page outward, and both
 * lists are stored and returned as given, not copied.
 */
package by.dalviria.dayaz.android.common.pager.switcher;

import java.util.List;

public class PagesAfterSwitch {
	private final int pageCountToRemoveFromStart;
	private final int pageCountToRemoveFromEnd;
	private final List<Integer> pagesToLoadAtStart;
	private final List<Integer> pagesToLoadAtEnd;

	public PagesAfterSwitch(int pageCountToRemoveFromStart, int pageCountToRemoveFromEnd,
							List<Integer> pagesToLoadAtStart, List<Integer> pagesToLoadAtEnd) {
		this.pageCountToRemoveFromStart = pageCountToRemoveFromStart;
		this.pageCountToRemoveFromEnd = pageCountToRemoveFromEnd;
		this.pagesToLoadAtStart = pagesToLoadAtStart;
		this.pagesToLoadAtEnd = pagesToLoadAtEnd;
	}

	public int getPageCountToRemoveFromStart() {
		return pageCountToRemoveFromStart;
	}

	public int getPageCountToRemoveFromEnd() {
		return pageCountToRemoveFromEnd;
	}

	public List<Integer> getPagesToLoadAtStart() {
		return pagesToLoadAtStart;
	}

	public List<Integer> getPagesToLoadAtEnd() {
		return pagesToLoadAtEnd;
	}
}
