/*
 * Container services that attach mode panels call back into.
 */
package com.zendeno.frontend.attach;

import com.zendeno.config.SessionConfigProvider;

public interface AttachHost {
  SessionConfigProvider getConfigProvider();

  void setOpenEnabled(boolean enabled);

  void initComponents();
}
