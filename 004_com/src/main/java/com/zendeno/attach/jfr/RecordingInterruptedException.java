/*
 * Checked exception thrown when waiting on a recording is interrupted or cancelled.
 */
package com.zendeno.attach.jfr;

public class RecordingInterruptedException extends Exception {
}
