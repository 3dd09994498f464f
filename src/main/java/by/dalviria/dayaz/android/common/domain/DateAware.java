/*
 * Exposes the date an entity originated, through getDate.
 */
package by.dalviria.dayaz.android.common.domain;

import java.util.Date;

/**
 * Describes entities which has date of its origin.
 */
public interface DateAware {
    
    Date getDate();
}
