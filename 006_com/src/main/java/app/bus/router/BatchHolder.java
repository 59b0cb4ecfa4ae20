/*
 * Empty class with no members; NodeSizeScaler's second constructor takes one and ignores it.
 */
package app.bus.router;

class BatchHolder {

}
