/*
 * Declares one contract: an entity exposes its numeric id as a long.
 */
package by.dalviria.dayaz.android.orm.entities;

public interface BaseEntity {

    public long getId();

}
