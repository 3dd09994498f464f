package by.dalviria.dayaz.android.common.domain;

import java.util.Date;

/**
 * Describes entities which has update date.
 */
public interface SyncEntity {
    
    /**
     * Returns date of last changes in entity.
     * @return date of changes 
     */
    Date getUpdated();
}
