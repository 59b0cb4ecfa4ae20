/*
 * Supplies a single AgentConfig, created with the object, to whatever reads it through
 * SessionConfProvider.
 */
package com.zendeno.frontend.start;

import com.zendeno.config.AgentConfig;
import com.zendeno.config.SessionConfProvider;

class StartCenterSessionConfig implements SessionConfProvider {
   AgentConfig sessionConf;

   StartCenterSessionConfig() {
      this.sessionConf = new AgentConfig();
   }

   @Override
   public AgentConfig getSessionConf() {
      return this.sessionConf;
   }
}
