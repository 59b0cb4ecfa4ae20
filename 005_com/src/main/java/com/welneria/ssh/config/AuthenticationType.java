/*
 * Lists the two ways a hop can authenticate, each pairing a localized label, returned by toString
 * and read once when the enum loads, with a short key from getKey for saved settings.
 */
package com.welneria.ssh.config;

import com.welneria.framework.listener.NamedEnum;

public enum AuthenticationType implements NamedEnum {
   PASSWORD(SshConfigMessages.getString("authentication.type.password"), "password"),
   PRIVATE_KEY(SshConfigMessages.getString("authentication.type.private.key"), "key");

   private final String label, value;
   
   private AuthenticationType(String label, String value) {
      this.label = label;
      this.value = value;
   }
   
   @Override
   public String getKey() {
      return this.value;
   }
   
   @Override
   public AuthenticationType[] getValues() {
      return values();
   }   

   @Override
   public String toString() {
      return this.label;
   }
}
