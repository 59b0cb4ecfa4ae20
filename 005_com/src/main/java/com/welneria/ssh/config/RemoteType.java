/*
 * Names three remote connection kinds, each with a short key for storage and a localized label.
 * Each constant supplies getLabel in its own body, so toString looks the label up in
 * SshConfigMessages on every call instead of keeping it in a field.
 */
package com.welneria.ssh.config;

import com.welneria.framework.listener.NamedEnum;

public enum RemoteType implements NamedEnum {
   SSH("ssh") { 
         @Override
         protected String getLabel() { return SshConfigMessages.getString("remote.type.ssh.tunnel"); }
         
         @Override
         public RemoteType[] getValues() { return super.getValues(); }
   },
   LOCAL("local") {
         @Override
         protected String getLabel() { return SshConfigMessages.getString("remote.type.local"); }
         
         @Override
         public RemoteType[] getValues() { return super.getValues(); }
   },   
   UNSECURE("direct") {
         @Override
         protected String getLabel() { return SshConfigMessages.getString("remote.type.unsecure"); }         
         
         @Override
         public RemoteType[] getValues() { return super.getValues(); }         
   }
;
   private final String value;
   
   private RemoteType(String value) {
      this.value = value;
   }

   protected abstract String getLabel();
   
   @Override
   public String getKey() {
      return this.value;
   }
   
   @Override
   public RemoteType[] getValues() {
      return values();
   }

   @Override
   public String toString() {
      return this.getLabel();
   }
}
