package by.dalviria.dayaz.android.common.domain;

/**
 * Describes entity which can be persist in string to file or somewhere.
 */
public interface Persistable {

    /**
     * Returns string representation of the entity.
     * @return state of entity at string form
     */
    String writeToString();
    
    /**
     * Creator of state string.
     */
    public static interface Creator<T> {
        
        /**
         * Create and return entity state from string.
         * @param fromString the string representation of entity 
         * @return state of entity
         */
        T createFromString(String fromString);
    }
}
