/*
 * Lets a filter editor trigger a refresh, read settings and check whether it is enabled.
 */
package com.zendeno.frontend.filter.value;

import com.zendeno.core.snapshot.ClassDescProvider;

public interface FilterHost {

  void refresh();

  ClassDescProvider getSettings();

  boolean isEnabled();

}
