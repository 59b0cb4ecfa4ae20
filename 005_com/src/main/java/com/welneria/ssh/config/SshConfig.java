/*
 * Holds the settings of an SSH tunnel and moves them to and from XML: an ordered list of hop
 * entries, a tunnel mode, the target host and port, and host-key checking options. readFrom and
 * unwrapRoot work on an ssh child element, while readSettings and writeSettings handle the element
 * passed in, saving only values that differ from their defaults plus one entry element per hop.
 * Setters report old and new values to listeners before storing them, and subclasses supply the
 * default port.
 */
package com.welneria.ssh.config;

import com.welneria.framework.listener.XmlSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jdom2.Element;

public abstract class SshConfig extends XmlSettings {
   public static final String DEFAULT_HOST = "127.0.0.1";
   private static final String SSH_ELEMENT = "ssh";
   private static final String ENTRY_ELEMENT = "entry";
   
   public static final String TUNNEL_MODE_KEY = "tunnelMode";
   public static final String HOST_NAME_KEY = "hostName";
   public static final String PORT_KEY = "port";
   private static final String VERIFY_HOSTS_KEY = "verifyHosts";
   private static final String KNOWN_HOSTS_KEY = "knownHosts";
   
   private static final TunnelMode DEFAULT_TUNNEL_MODE = TunnelMode.DIRECT;
   private static final String LOCALHOST = "127.0.0.1";

   /**
    * Ordered from the first hop outward; getDescription and getChainKey walk it in this order.
    */
   private List<SshHostEntry> hops = new ArrayList<>();
   private TunnelMode tunnelMode = DEFAULT_TUNNEL_MODE;
   private String hostName = LOCALHOST;
   private int port = getDefaultPort();
   
   /**
    * Declared after tunnelMode and before verifyHosts because defaultVerifyHosts reads both
    * fields; reordering these initializers would make it read an unset mode or a null path.
    */
   private String knownHosts = this.getKnownHostsPath();
   private boolean verifyHosts = this.defaultVerifyHosts();
   
   protected abstract int getDefaultPort();
   
   /**
    * Recomputes the default without notifying listeners: true only in DIRECT mode when the
    * known-hosts file exists.
    */
   public void refreshVerifyHosts() {
      this.verifyHosts = this.defaultVerifyHosts();
   }
   
   private File getSshFile(String filename) {
      return new File(System.getProperty("user.home"), ".ssh" + File.separator + filename);
   }
   
   /**
    * Writes the settings into a new ssh element and hands it with parent to addElementIfPresent;
    * readFrom reads that same element back.
    */
   public void unwrapRoot(Element parent) {
      Element root = new Element(SSH_ELEMENT);
      this.writeSettings(root);
      addElementIfPresent(root, parent);
   }
   
   @Override
   public void writeSettings(Element element) {
      super.writeSettings(element);
      
      writeEnumIfChanged(element, "tunnelMode", this.tunnelMode, DEFAULT_TUNNEL_MODE);
      writeAttributeIfChanged(element, "hostName", this.hostName, LOCALHOST);
      writeIntIfChanged(element, "port", this.port, this.getDefaultPort());
      // The default compared against depends on the current mode and known-hosts path, so the same
      // flag may be saved or left out depending on them.
      writeBooleanIfChanged(element, "verifyHosts", this.verifyHosts, this.defaultVerifyHosts());
      writeAttributeIfChanged(element, "knownHosts", this.knownHosts, this.getKnownHostsPath());
      
      for (SshHostEntry h : this.hops) {
         Element child = new Element(ENTRY_ELEMENT);
         h.writeSettings(child);
         element.addContent(child);
      }
   }
   
   public void readFrom(Element element) {
      Element root = element.getChild(SSH_ELEMENT);
      if (root != null) {
         this.readSettings(root);
      }
   }
   
   @Override
   public void readSettings(Element element) {
      super.readSettings(element);
      
      // Absent attributes keep the current value, except knownHosts and verifyHosts, which fall
      // back to computed defaults.
      this.tunnelMode = (TunnelMode) readEnum(element, "tunnelMode", this.tunnelMode);
      this.hostName = readString(element, "hostName", this.hostName);
      this.port = readInt(element, "port", this.port);
      this.knownHosts = readString(element, "knownHosts", this.getKnownHostsPath());
      // Read after tunnelMode and knownHosts so its default uses the freshly loaded values.
      this.verifyHosts = readBoolean(element, "verifyHosts", this.defaultVerifyHosts());
      
      // The old hops are discarded and every child element of this element is read as a new hop,
      // in document order.
      this.hops.clear();
      for (Element e : element.getChildren()) {
         SshHostEntry se = new SshHostEntry();
         se.readSettings(e);
         this.hops.add(se);
      }
   }
      
   private String getKnownHostsPath() {
      return this.getKnownHostsFile().getPath();
   }
   
   private File getKnownHostsFile() {
      return getSshFile("known_hosts");
   }
   
   private boolean defaultVerifyHosts() {
      return this.tunnelMode == TunnelMode.DIRECT && new File(this.knownHosts).exists();
   }
   
   /**
    * Returns the live list, so changes through it send no change notification.
    */
   public List<SshHostEntry> getHops() {
      return hops;
   }   

   public void setHops(List<SshHostEntry> hops) {
      this.hops = hops;
   }

   public TunnelMode getTunnelMode() {
      return this.tunnelMode;
   }

   public void setTunnelMode(TunnelMode tunnelMode) {
      this.notifyChange("tunnelMode", this.tunnelMode, tunnelMode);
      this.tunnelMode = tunnelMode;
   }
   
   public String getHostName() {
      return this.hostName;
   }

   public void setHostName(String hostName) {
      this.notifyStringChange("hostName", this.hostName, hostName);
      this.hostName = hostName;
   }
   
   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.notifyIntChange("port", this.port, port);
      this.port = port;
   }
   
   public boolean isVerifyHosts() {
      return this.verifyHosts;
   }

   public void setVerifyHosts(boolean verifyHosts) {
      this.notifyBooleanChange("verifyHosts", this.verifyHosts, verifyHosts);
      this.verifyHosts = verifyHosts;
   }

   public String getKnownHosts() {
      return this.knownHosts;
   }

   public void setKnownHosts(String knownHosts) {
      this.notifyStringChange("knownHosts", this.knownHosts, knownHosts);
      this.knownHosts = knownHosts;
   }

   public String getDescription() {
      // An empty hop list yields the formatted not-configured placeholder whatever the mode.
      if (hasNoHops()) {
         return "{[" + SshConfigMessages.getString("not.configured.label") + "]:f:(128,128,128)}";
      }
      
      StringBuilder sb = new StringBuilder();
      
      switch (this.tunnelMode) {
         case DIRECT: {
            // Uses only the first hop's host name plus this config's port; e.g. hop gate with port
            // 2200 gives gate:2200, or just gate when showPort is false.
            SshHostEntry e = this.hops.get(0);
            sb.append(this.formatDirectLabel(e, e.getHostName() + (showPort() ? ":" + this.port : "")));
            break;
         }
         
         case MULTI_HOP: {
            sb.append(getMultiHopLabel());
            sb.append( " {" );
            
            // Hops gw1:22 and gw2:2222 to target db:5432 give gw1\:22 -> gw2\:2222 -> db\:5432
            // inside the braces.
            for (SshHostEntry e : this.hops) {
               sb.append(e.getHostName()).append("\\:").append(e.getPort()).append(" -> ");
            }
            sb.append(this.hostName);
            if (showPort()) {
               sb.append("\\:");
               sb.append(this.port);
            }
            sb.append(":b}");
            break;
         }
         
         default: {
            // Any other mode, such as OPENSSH, throws a RuntimeException carrying the mode name.
            throw new RuntimeException(this.tunnelMode.name());
         }
      }
      return sb.toString();
   }
   
   protected String formatDirectLabel(SshHostEntry e, String directLabel) {
      return SshConfigMessages.getBoldArgumentsFormat("direct.ssh.to.0.label", directLabel);
   }
   
   protected String getMultiHopLabel() {
      return SshConfigMessages.getString("multi.hop.label");
   }
   
   protected boolean showPort() {
      return true;
   }
   
   public boolean hasNoHops() {
      return this.hops.isEmpty();
   }

   @Override
   public SshConfig copy() {
      return (SshConfig)super.copy();
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Requires the exact same class, so configs of different subclasses are never equal.
      if (getClass() != obj.getClass())
         return false;
      SshConfig other = (SshConfig) obj;
      return port == other.port && verifyHosts == other.verifyHosts &&
            Objects.equals(hops, other.hops) && tunnelMode == other.tunnelMode && Objects.equals(hostName, other.hostName) &&
            Objects.equals(knownHosts, other.knownHosts);
   }

   @Override
   public int hashCode() {
      return Objects.hash(hops, tunnelMode, hostName, port, verifyHosts, knownHosts);
   }

   /**
    * Joins hop host names and the target host with #, e.g. gw1, gw2 then db gives gw1#gw2#db;
    * ports and users are not part of the key.
    */
   public String getChainKey() {
      StringBuilder sb = new StringBuilder();
      for (SshHostEntry h : this.hops) {
         sb.append(h.getHostName());
         sb.append("#");
      }
      sb.append(this.hostName);
      return sb.toString();
   }
}
