/*
 * Treats the pages as a ring. The window around a page is not clipped to the page range, and a
 * move across the wrap point between the last and first pages counts as a short step rather than a
 * long jump back.
 */
package by.dalviria.dayaz.android.common.pager.switcher;

import by.dalviria.dayaz.android.common.pager.ScrollDirection;

import java.util.ArrayList;
import java.util.List;

public class CyclicalPageSwitcher extends PageSwitcher {

	/**
	 * On the first move fromPage is Integer.MIN_VALUE, so every branch returns RIGHT. With one
	 * page every move is RIGHT; with two pages only a drop in index is LEFT.
	 */
	@Override
	protected ScrollDirection defineDirection(int fromPage, int toPage) {
		ScrollDirection direction;
		switch (getPageCount()) {
		case 1:
			direction = ScrollDirection.RIGHT;
			break;
		case 2:
			direction = isLeftMovingForTwoPages(fromPage, toPage) ? ScrollDirection.LEFT : ScrollDirection.RIGHT;
			break;
		case 3:
			direction = isLeftMovingForThreePages(fromPage, toPage) ? ScrollDirection.LEFT : ScrollDirection.RIGHT;
			break;
		default:
			direction = isLeftMovingForMorePages(fromPage, toPage) ? ScrollDirection.LEFT : ScrollDirection.RIGHT;
			break;
		}
		return direction;
	}

	private boolean isLeftMovingForTwoPages(int fromPage, int toPage) {
		return toPage < fromPage;
	}

	/**
	 * With three pages, 0 to 2 is LEFT and 2 to 0 is RIGHT; other moves follow the index order.
	 */
	private boolean isLeftMovingForThreePages(int fromPage, int toPage) {
		return isMovingFromFirstToLastPage(fromPage, toPage) ||
				(toPage < fromPage && !isMovingFromLastToFirstPage(fromPage, toPage));
	}

	/**
	 * With five pages, 0 to 4, 0 to 3 and 1 to 4 are LEFT, while 4 to 0, 4 to 1 and 3 to 0 are
	 * RIGHT; every other move is LEFT only when the index drops.
	 */
	private boolean isLeftMovingForMorePages(int fromPage, int toPage) {
		return isMovingFromFirstToLastPage(fromPage, toPage) || isMovingFromFirstToPenultimatePage(fromPage, toPage) ||
				isMovingFromSecondToLastPage(fromPage, toPage) ||
				(toPage < fromPage && !isMovingFromLastToFirstPage(fromPage, toPage) &&
						!isMovingFromLastToSecondPage(fromPage, toPage) &&
						!isMovingFromPenulimateToFirstPage(fromPage, toPage));
	}

	private boolean isMovingFromFirstToLastPage(int fromPage, int toPage) {
		int lastPageNumber = getPageCount() - 1;
		return fromPage == 0 && toPage == lastPageNumber;
	}

	private boolean isMovingFromFirstToPenultimatePage(int fromPage, int toPage) {
		int penultimatePageNumber = getPageCount() - 2;
		return fromPage == 0 && toPage == penultimatePageNumber;
	}

	private boolean isMovingFromLastToFirstPage(int fromPage, int toPage) {
		int lastPageNumber = getPageCount() - 1;
		return fromPage == lastPageNumber && toPage == 0;
	}

	private boolean isMovingFromLastToSecondPage(int fromPage, int toPage) {
		int lastPageNumber = getPageCount() - 1;
		return fromPage == lastPageNumber && toPage == 1;
	}

	private boolean isMovingFromSecondToLastPage(int fromPage, int toPage) {
		int lastPageNumber = getPageCount() - 1;
		return fromPage == 1 && toPage == lastPageNumber;
	}

	private boolean isMovingFromPenulimateToFirstPage(int fromPage, int toPage) {
		int penultimatePageNumber = getPageCount() - 2;
		return fromPage == penultimatePageNumber && toPage == 0;
	}

	/**
	 * Returns page-1 to page+1 without clamping, so page 0 gives [-1, 0, 1]; indices outside the
	 * page range are left as they are.
	 */
	@Override
	protected List<Integer> getPagesAround(int page) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = page - 1; i <= page + 1; i++) {
			result.add(i);
		}
		return result;
	}
}
