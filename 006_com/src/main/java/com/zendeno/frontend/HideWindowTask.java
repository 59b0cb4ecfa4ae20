/*
 * Runnable that hides the progress dialog held in the ConfigApplyTask's windows[0].
 */
package com.zendeno.frontend;

class HideWindowTask implements Runnable {
  final ConfigApplyTask task;

  HideWindowTask(ConfigApplyTask configApplyTask) {
    task = configApplyTask;
  }

  @Override
  public void run() {
    task.windows[0].setVisible(false);
  }
}
