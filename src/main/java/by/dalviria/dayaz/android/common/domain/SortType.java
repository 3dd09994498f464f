package by.dalviria.dayaz.android.common.domain;

/**
 * Describes sort type of entities by date and location.
 */
public enum SortType {

    /** Recent entities will be first. */
    BY_PUB_DATE, 
    
    /** Nearest entities from mobile location will be first. */
    BY_LOCATION
    
}
