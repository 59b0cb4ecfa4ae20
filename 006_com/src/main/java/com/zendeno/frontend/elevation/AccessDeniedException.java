/*
 * Checked exception HelperClient throws when the service check reports ACCESS_DENIED.
 */
package com.zendeno.frontend.elevation;

public class AccessDeniedException extends Exception {

}
