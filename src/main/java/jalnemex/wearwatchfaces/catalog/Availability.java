/*
 * Says how a watch face is offered: free, featured, or neither.
 */
package jalnemex.wearwatchfaces.catalog;

public enum Availability {
    FREE,
    FEATURED,
    NONE
}
