/*
 * Callbacks from the host application that UpdateManager uses for version data, URLs, launch
 * arguments, install permission and for showing the update state.
 */
package com.welneria.framework.update;

import java.util.List;

public interface UpdateContext extends ProgressCallback
{
  boolean isUpdateEnabled();

  String getCurrentVersion();

  /**
   * Url for "changelog".
   * @return a url
   */
  String getDownloadUrl();

  String getUpdateUrl();

  String getUpdaterApplicationId();

  /**
   * Change the update state.
   */
  void setState(UpdatePhase updatePhase, boolean showIt);
  
  boolean canInstall();

  void checkNow();

  String getAppName();
  String getUpdateNotes();
  List<String> getExtraArgs();
  /**
   * UpdateManager passes this number to the backend when checking and setting the mute for
   * major-upgrade notices.
   */
  int getMajorVersion();
}
