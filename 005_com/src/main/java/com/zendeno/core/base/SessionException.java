/*
 * A checked exception that adds nothing beyond what Exception itself provides.
 */
package com.zendeno.core.base;

public class SessionException extends Exception {
}
