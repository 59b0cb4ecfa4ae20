/*
 * Describes one SSH hop: host, port, user name, authentication type and private key file, saved as
 * XML attributes only when they differ from their defaults. Setters tell listeners the old and new
 * values before storing, while detectKeyFile and readSettings set fields directly without
 * notifying. getDefaultInfo checks the fields in a fixed order and names the first one that is
 * missing or out of range, so an editor can point at it.
 */
package com.welneria.ssh.config;

import com.welneria.framework.listener.Identifier;
import com.welneria.framework.listener.XmlSettings;

import java.io.File;
import java.util.Objects;

import org.jdom2.Element;

public class SshHostEntry extends XmlSettings {
   /**
    * Serves both as the starting port and as the value writeSettings leaves out.
    */
   public static final int DEFAULT_PORT = 22;
   
   public static final String USER_NAME_KEY = "userName";
   public static final String AUTHENTICATION_KEY = "authentication";
   public static final String KEY_FILE_KEY = "keyFile";
   
   private static final String EMPTY_HOST_NAME = "";
   private static final String EMPTY_USER_NAME = "";
   private static final AuthenticationType DEFAULT_AUTHENTICATION = AuthenticationType.PASSWORD;
   private static final String EMPTY_KEY_FILE = "";

   private String hostName = EMPTY_HOST_NAME;
   private int port = DEFAULT_PORT;
   private String userName = EMPTY_USER_NAME;
   private AuthenticationType authentication = DEFAULT_AUTHENTICATION;
   private String keyFile = EMPTY_KEY_FILE;

   /**
    * Looks for id_rsa, then id_dsa, in the user's .ssh folder; finding one stores its path and
    * selects PRIVATE_KEY, otherwise PASSWORD is selected and the previous key path is kept.
    */
   public void detectKeyFile() {
      File f = getSshFile("id_rsa");
      
      // Fall back to a DSA key when there is no RSA key
      if (!f.exists()) {
         f = getSshFile("id_dsa");
      }
      
      if (f.exists()) {
         this.keyFile = f.getPath();
         this.authentication = AuthenticationType.PRIVATE_KEY;
      } else {
         this.authentication = AuthenticationType.PASSWORD;
      }
   }
   
   private File getSshFile(String filename) {
      return new File(System.getProperty("user.home"), ".ssh" + File.separator + filename);
   }

   @Override
   public void writeSettings(Element element) {
      super.writeSettings(element);
      // An entry left entirely at its defaults adds no attributes of its own here.
      writeAttributeIfChanged(element, "hostName", this.hostName, EMPTY_HOST_NAME);
      writeIntIfChanged(element, "port", this.port, DEFAULT_PORT);
      writeAttributeIfChanged(element, USER_NAME_KEY, this.userName, EMPTY_USER_NAME);
      writeEnumIfChanged(element, AUTHENTICATION_KEY, this.authentication, DEFAULT_AUTHENTICATION);
      writeAttributeIfChanged(element, KEY_FILE_KEY, this.keyFile, EMPTY_KEY_FILE);
   }
   
   @Override
   public void readSettings(Element element) {
      super.readSettings(element);

      // Absent attributes keep the current values, so reading into a fresh entry leaves empty
      // strings, port 22 and PASSWORD where nothing was saved.
      this.hostName = readString(element, "hostName", this.hostName);
      this.port = readInt(element, "port", this.port);
      this.userName = readString(element, USER_NAME_KEY, this.userName);
      this.authentication = (AuthenticationType) readEnum(element, AUTHENTICATION_KEY, this.authentication);
      this.keyFile = readString(element, KEY_FILE_KEY, this.keyFile);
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

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.notifyStringChange("userName", this.userName, userName);
      this.userName = userName;
   }
   
   public AuthenticationType getAuthentication() {
      return authentication;
   }

   public void setAuthentication(AuthenticationType authentication) {
      this.notifyChange("authentication", this.authentication, authentication);
      this.authentication = authentication;
   }

   public String getKeyFile() {
      return keyFile;
   }

   public void setKeyFile(String keyFile) {
      this.notifyStringChange("keyFile", this.keyFile, keyFile);
      this.keyFile = keyFile;
   }

   @Override
   public Identifier getDefaultInfo() {
      // Checks run user name, host name, port, then key file, returning the first failure with its
      // message and field key; e.g. a filled user and host with port 0 or 70000 gets the port
      // alert.
      if (this.userName.isEmpty()) {
         return new Identifier(SshConfigMessages.getString("enter.user.name.alert"), USER_NAME_KEY);
      } else if (this.hostName.isEmpty()) {
         return new Identifier(SshConfigMessages.getString("enter.host.name.alert"), "hostName");         
      } else if (this.port <= 0 || this.port > 65535) {
         return new Identifier(SshConfigMessages.getString("enter.port.value.alert"), "port");
      } else {
         // A key file is required only for PRIVATE_KEY; PASSWORD entries go straight to the
         // superclass check.
         switch (this.authentication) {
            case PRIVATE_KEY: {
               if (this.keyFile.isEmpty()) {
                  return new Identifier(SshConfigMessages.getString("select.private.key.file.alert"), KEY_FILE_KEY);
               }
               break;
            }
            default: break;
         }
         
         return super.getDefaultInfo();
      }
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      SshHostEntry other = (SshHostEntry) obj;
      // Compares all five saved fields and requires the exact same class.
      return port == other.port && Objects.equals(hostName, other.hostName) && Objects.equals(userName, other.userName) &&
            authentication == other.authentication && Objects.equals(keyFile, other.keyFile);
   }

   @Override
   public int hashCode() {
      return Objects.hash(hostName, port, userName, authentication, keyFile);
   }
   
}
