package by.dalviria.dayaz.android.common.domain;

/**
 * Describes entities which has date and location of its origin.
 */
public interface DateAndLocationAware extends DateAware, LocationAware {
}
