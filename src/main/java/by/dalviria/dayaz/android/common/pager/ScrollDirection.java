/*
 * Direction of a page move; UNKNOWN lets PageSwitcher derive it.
 */
package by.dalviria.dayaz.android.common.pager;

public enum ScrollDirection {
	LEFT, RIGHT, UNKNOWN
}
