/*
 * Lists the tunnel modes, each with a localized label for toString, a key for storage and an
 * optional HTML description. Labels and descriptions are resolved once when the enum class loads,
 * each description passing a message key and an English text to SshConfigMessages.getHtml.
 */
package com.welneria.ssh.config;

import com.welneria.framework.listener.NamedEnum;
import com.welneria.framework.util.DescribedEnum;
import com.welneria.framework.util.KeyedEnum;
import com.install4j.api.Util;

public enum TunnelMode implements NamedEnum, KeyedEnum, DescribedEnum {
   DIRECT(SshConfigMessages.getString("tunnel.mode.direct"), "direct"),
   MULTI_HOP(SshConfigMessages.getString("tunnel.mode.multi.hop"), "multi", SshConfigMessages.getHtml("openssh.mode.info.multi.hop", "Choose this option to configure an SSH tunnel with one or more hops.<p>This is more general that a direct connection, where you can only define one hop.</p>")),
   /**
    * Util.isWindows picks the OPENSSH description once at class load; the Windows variant adds
    * that only the built-in client is supported.
    */
   OPENSSH(SshConfigMessages.getString("tunnel.mode.openssh"), "openssh", Util.isWindows() ? SshConfigMessages.getHtml("openssh.mode.info.windows", "If selected, your local OpenSSH client will be used and no further setup is required.<p>On Windows, only the built-in OpenSSH client by Microsoft is supported.</p>") : SshConfigMessages.getHtml("openssh.mode.info", "If selected, your local OpenSSH client will be used and no further setup is required."));

   private final String value;
   private final String label;
   private final String description;
   
   /**
    * Leaves the description null, as for DIRECT.
    */
   private TunnelMode(String label, String value) {
      this(label, value, null);
   }

   private TunnelMode(String label, String value, String description) {
      this.value = value;
      this.label = label;
      this.description = description;
   }

   @Override
   public String getDescription() {
      return description;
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

   @Override
   public Enum[] getEnumValues() {
      return values();
   }
}
