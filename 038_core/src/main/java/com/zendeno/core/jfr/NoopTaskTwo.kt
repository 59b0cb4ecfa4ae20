/*
 * Runnable whose run does nothing, usable wherever a task is required.
 */
package com.zendeno.core.jfr

class NoopTaskTwo : Runnable {
  override fun run() {}
}
