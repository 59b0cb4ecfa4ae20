/*
 * Checked exception without fields, thrown when a recording start reports id -1.
 */
package com.zendeno.attach;

public class AttachRefusedException extends Exception {
}
