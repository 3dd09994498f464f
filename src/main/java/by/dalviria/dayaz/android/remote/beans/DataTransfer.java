package by.dalviria.dayaz.android.remote.beans;

/**
 * Answer of the pay service. It carries no data: the server answers an empty object.
 */
public class DataTransfer {

}
