package com.welneria.ssh.config;

import com.welneria.framework.listener.NamedEnum;

/**
 * Stored keys are "direct" and "multi"; display uses the translated label.
 */
public enum TunnelMode implements NamedEnum {
   DIRECT(SshConfigMessages.getString("tunnel.mode.direct"), "direct"),
   MULTI_HOP(SshConfigMessages.getString("tunnel.mode.multi.hop"), "multi");

   private final String value;
   private final String label;
   
   private TunnelMode(String label, String value) {
      this.value = value;
      this.label = label;
   }

   @Override
   public String toString() {
      return this.label;
   }
   
   @Override
   public String getKey() {
      return this.value;
   }
   
   @Override
   public TunnelMode[] getValues() {
      return values();
   }
}
