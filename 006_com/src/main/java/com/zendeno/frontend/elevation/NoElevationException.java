/*
 * Checked exception HelperClient throws when the elevated launch of the service reports failure.
 */
package com.zendeno.frontend.elevation;

public class NoElevationException extends Exception {

}
