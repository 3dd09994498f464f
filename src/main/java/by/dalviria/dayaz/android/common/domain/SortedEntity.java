package by.dalviria.dayaz.android.common.domain;

/**
 * Describes entities which can persist sort params.
 */
public interface SortedEntity {
    
    /**
     * Returns the sort type by which the entity was sorted.
     * @return sort type or <code>null</code> if type not set
     */
    SortType getSortType();
    
    /**
     * Returns string representation of sort params, such as nearest user location.
     * @return sort params or <code>null</code> if params not set
     */
    String getSortParams();
    
    /**
     * Sets the sort type.
     */
    void setSortType(SortType sortType);
    
    /**
     * Sets the sort params.
     * @param params string form of sort params
     */
    void setSortParams(String params);
}
