/*
 * Reasons a saved heap dump analysis cannot be reused; toString returns the readable sentence
 * instead of the constant name, so printing shows the message.
 */
package com.zendeno.core.comm;

public enum AnalysisError {
  WRONG_SNAPSHOT("The saved heap dump analysis belonged to a different snapshot."),
  INCOMPLETE("The saved heap dump analysis was incomplete."), 
  OLD_ZENDENO_VERSION("The saved heap dump analysis was from an older ZendeNo version.");

  AnalysisError(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return message;
  }

  private String message;
}
