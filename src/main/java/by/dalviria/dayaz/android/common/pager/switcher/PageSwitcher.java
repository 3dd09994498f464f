/*
 * Tracks the current page and the window of loaded pages around it, and on each move reports how
 * that window changes. moveTo takes the new window and, if needed, the direction from the
 * subclass, compares it with the old window, then stores both. setPageCount must come before
 * moving, since subclasses read the count.
 */
package by.dalviria.dayaz.android.common.pager.switcher;

import by.dalviria.dayaz.android.common.pager.ScrollDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * the algorithm for defining the currently viewed page and next list
 * of loaded ones
 */
public abstract class PageSwitcher {
	/**
	 * Integer.MIN_VALUE marks that no page has been shown yet.
	 */
	private int currentPage = Integer.MIN_VALUE;
	private int pageCount;
	private List<Integer> loadedPages = new ArrayList<Integer>();

	public PagesAfterSwitch moveTo(int page) {
		return moveTo(page, ScrollDirection.UNKNOWN);
	}

	public PagesAfterSwitch moveTo(int page, ScrollDirection scrollDirection) {
		int pageCountToRemoveFromStart = 0;
		int pageCountToRemoveFromEnd = 0;
		List<Integer> pagesToLoadAtStart = new ArrayList<Integer>();
		List<Integer> pagesToLoadAtEnd = new ArrayList<Integer>();
		List<Integer> nextLoadedPages = getPagesAround(page);
		// A direction given by the caller is used as is; only UNKNOWN is resolved by the subclass.
		ScrollDirection direction = scrollDirection == ScrollDirection.UNKNOWN ?
				defineDirection(currentPage, page) : scrollDirection;
		int indexOfLastLoadedPageAtNextPortion;
		// define pages to remove and pages to load
		switch (direction) {
			// With loaded [3, 4, 5] and next [2, 3, 4], 5 is dropped from the end and 2 is added
			// at the start. Pages to add are listed nearest first, so an empty window with next
			// [2, 3, 4] yields [4, 3, 2].
			case LEFT:
				for (int i = loadedPages.size() - 1; i >= 0; i--) {
					Integer p = loadedPages.get(i);
					if (p.equals(nextLoadedPages.get(nextLoadedPages.size() - 1))) {
						break;
					}
					pageCountToRemoveFromEnd++;
				}
				if (loadedPages.isEmpty()) {
					indexOfLastLoadedPageAtNextPortion = nextLoadedPages.size();
				} else {
					indexOfLastLoadedPageAtNextPortion = nextLoadedPages.indexOf(loadedPages.get(0));
				}
				if (indexOfLastLoadedPageAtNextPortion == -1) {
					indexOfLastLoadedPageAtNextPortion = nextLoadedPages.size();
				}
				for (int i = indexOfLastLoadedPageAtNextPortion - 1; i >= 0; i--) {
					pagesToLoadAtStart.add(nextLoadedPages.get(i));
				}
				break;
			// With loaded [2, 3, 4] and next [3, 4, 5], one page is dropped from the start and 5
			// is added at the end; with no overlap, the whole old window is dropped and the whole
			// new one added.
			case RIGHT:
				for (Integer p : loadedPages) {
					if (p.equals(nextLoadedPages.get(0))) {
						break;
					}
					pageCountToRemoveFromStart++;
				}
				if (loadedPages.isEmpty()) {
					indexOfLastLoadedPageAtNextPortion = -1;
				} else {
					indexOfLastLoadedPageAtNextPortion =
							nextLoadedPages.lastIndexOf(loadedPages.get(loadedPages.size() - 1));
				}
				for (int i = indexOfLastLoadedPageAtNextPortion + 1; i < nextLoadedPages.size(); i++) {
					pagesToLoadAtEnd.add(nextLoadedPages.get(i));
				}
				break;
		}
		loadedPages = nextLoadedPages;
		currentPage = page;
		return new PagesAfterSwitch(pageCountToRemoveFromStart, pageCountToRemoveFromEnd, pagesToLoadAtStart,
				pagesToLoadAtEnd);
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Returns a copy, so callers cannot change the stored window.
	 */
	public List<Integer> getLoadedPages() {
		return new ArrayList<Integer>(loadedPages);
	}

	public void resetPages() {
		currentPage = Integer.MIN_VALUE;
		loadedPages.clear();
	}

	protected abstract ScrollDirection defineDirection(int fromPage, int toPage);

	protected abstract List<Integer> getPagesAround(int page);
}
