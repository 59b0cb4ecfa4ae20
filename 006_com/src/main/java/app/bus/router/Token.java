/*
 * Empty type that SegmentComparator's package constructor takes as an ignored parameter.
 */
package app.bus.router;

class Token {

}
