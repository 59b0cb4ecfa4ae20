/*
 * Callback receiving whole-percent progress forwarded from the updater's download action.
 */
package com.welneria.framework.update;

public interface ProgressCallback {

  public void onProgress(int pctCompleted);

}
