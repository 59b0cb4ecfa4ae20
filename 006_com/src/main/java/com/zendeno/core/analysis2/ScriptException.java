/*
 * Checked exception whose message buildCustomGroup returns as the result.
 */
package com.zendeno.core.analysis2;

class ScriptException extends Exception {
  ScriptException(String message) {
    super(message);
  }
}
