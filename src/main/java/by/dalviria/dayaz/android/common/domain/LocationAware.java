package by.dalviria.dayaz.android.common.domain;

/**
 * Describes entities which has location of its origin.
 */
public interface LocationAware {
    
    /**
     * Returns latitude of entity origin.
     */
    float getLatitude();
    
    /**
     * Returns longitude of entity origin.
     */
    float getLongitude();
    
}
