/*
 * Wraps a throwable as a response that reports itself as neither live nor summary, unlike
 * SettingsResponse, which reports both.
 */
package com.zendeno.core.comm.reply;

public class ErrorDetailResponse extends Response {
   private Throwable exception;

   public ErrorDetailResponse(Throwable exception) {
      this.exception = exception;
   }

   public Throwable getException() {
      return exception;
   }

   public boolean isLive() {
      return false;
   }

   public boolean isSummary() {
      return false;
   }

}
