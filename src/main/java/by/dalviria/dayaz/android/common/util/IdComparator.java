/*
 * Declares a check of whether two items, possibly of different types, match.
 */
package by.dalviria.dayaz.android.common.util;

public interface IdComparator<T1, T2> {

    boolean equalsById(T1 item1, T2 item2);

}
