package com.welneria.framework.license;

import com.welneria.framework.persistence.XmlPersistent;
import com.welneria.remote.settings.ConnectionSettings;
import com.welneria.remote.settings.RemoteConfigurable;
import com.welneria.remote.settings.RemoteType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.jdom2.Element;

/**
 * User license settings persisted to XML; keys starting with FLOAT_PREFIX are checked against a
 * license server, all others by verifyKey.
 */
public abstract class License extends XmlPersistent implements RemoteConfigurable {
   public static final String LICENSE_KEY_PROPERTY = "license.key";

   private static final String NAME_ELEMENT = "name";
   private static final String COMPANY_ELEMENT = "company";
   private static final String REMOTE_TYPE_ELEMENT = "remoteType";
   private static final RemoteType DEFAULT_REMOTE_TYPE = RemoteType.DIRECT;

   private static final int DEFAULT_PORT = 11862;

   private LinkedList<LicenseListener> listeners;
   private String name;
   private String company;
   private String key;
   private String serverMessage = "";
   private RemoteType remoteType = DEFAULT_REMOTE_TYPE;
   private StoredConnectionSettings remoteConnection = new StoredConnectionSettings();
   private LicenseType state = LicenseType.STANDARD;
   private int level;
   private String summaryId;
   
   public static final String FLOAT_PREFIX = "FLOAT:";
   private static final String STANDARD_PREFIX = "S-";
   
   private String serverHost;
   private int serverPort;

   public License() {
      listeners = new LinkedList<>();
      name = "";
      company = "";
      key = "";
   }
   
   public  void addListener(LicenseListener listener) {
      listeners.addLast(listener);
   }

   public  void removeListener(LicenseListener listener) {
      listeners.remove(listener);
   }

   /**
    * Returns the user name of this license.
    * @return The user's identifying name.
    */
   public String getName() {
      return name;
   }

   /**
    * Sets a new user name.
    * @param name The user's identifying name. Default: empty String.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Returns the user company of this license.
    * @return The user's identifying company.
    */
   public String getCompany() {
      return company;
   }

   /**
    * Sets a new company.
    * @param company The user's identifying company. Default: empty String.
    */
   public void setCompany(String company) {
      this.company = company;
   }

   /**
    * Returns the key that was entered for this license.
    * @return The license key.
    */
   public String getKey() {
      return key;
   }

   /**
    * Returns the message received from the license server for a floating license.
    * @return The server message.
    */
   public String getServerMessage() {
      return serverMessage;
   }

   /**
    * Sets a new key for this license and updates the license type
    * and the summary id from it.
    * @param key The license key.
    */
   public void setKey(String key) {
      this.key = key;
      updateKeyState();
   }

   /**
    * Returns the current license type. Returns {@link LicenseType#EVAL} if
    * the key is empty or starts with "E".
    * @return The current license type.
    */
   public LicenseType getType() {
      return state;
   }

   /**
    * Returns true iff the current license type is {@link LicenseType#EVAL}.
    * @return #getType()=={@link LicenseType#EVAL}.
    */
   public boolean isEval() {
      return state == LicenseType.EVAL;
   }

   /**
    * Returns a numeric level stored as part of this license.
    * <p>
    * This is not used internally by this class.
    * @return The license's level
    */
   public int getLevel() {
      return level;
   }

   /**
    * Sets a numeric level for this license.
    * @param level The license's level. Default: 0;
    */
   public void setLevel(int level) {
      this.level = level;
   }

   /**
    * Returns an id built from the key and the host id when the key is set.
    * @return The license's key name, not its value.
    */
   public String getSummaryId() {
      return summaryId;
   }
   
   @Override
   public RemoteType getRemoteType() {
      return remoteType;
   }

   @Override
   public void setRemoteType(RemoteType remoteType) {
      this.remoteType = remoteType;
   }
   
   @Override
   public String getServerHost() {
      // Host and port come from the key, not from serverHost and serverPort, so setServerAddress
      // doesn't affect these getters.
      return parseServerAddress(key).getHost();
   }
   
   @Override
   public void setServerAddress(String serverAddress) {
      // "host:port" sets both fields; if the port isn't numeric, the whole string becomes the host
      // and the port is left unchanged.
      int colon = serverAddress.indexOf(":");
      if (colon > -1) {
         try {
            serverHost = serverAddress.substring(0, colon);
            serverPort = Integer.parseInt(serverAddress.substring(colon+1));
            return;
         } catch (NumberFormatException nfe) {
            // do nothing
         }
      }
      serverHost = serverAddress;
   }
   
   @Override
   public int getServerPort() {
      return parseServerAddress(key).getPort();
   }

   @Override
   public void setServerPort(int serverPort) {
      this.serverPort = serverPort;
   }

   public String getServerAddress() {
      return new ServerAddress(serverHost, serverPort).toString();
   }

   @Override
   public ConnectionSettings getRemoteConnection() {
      return remoteConnection;
   }

   @Override
   public void setRemoteConnection(ConnectionSettings remoteConnection) {
      // The cast fails unless the settings are a StoredConnectionSettings.
      this.remoteConnection = (StoredConnectionSettings)remoteConnection;
      this.serverHost = remoteConnection.getHost();
      this.serverPort = remoteConnection.getPort();
   }

   @Override
   public void writeXml(Element element) {
      Element child = new Element("licenseKey");
      writeString(child, NAME_ELEMENT, name);
      writeString(child, COMPANY_ELEMENT, company);
      writeString(child, "key", key);
      writeEnum(child, REMOTE_TYPE_ELEMENT, remoteType, DEFAULT_REMOTE_TYPE);
      
      remoteConnection.save(child);
      
      element.addContent(child);
   }

   @Override
   public void readXml(Element element) {
      Element child = element.getChild("licenseKey");
      if (child!=null) {
         name = readString(child, NAME_ELEMENT, name);
         company = readString(child, COMPANY_ELEMENT, company);
         // The license.key system property overrides the key stored in the XML.
         if (System.getProperty(LICENSE_KEY_PROPERTY) != null) {
            key = System.getProperty(LICENSE_KEY_PROPERTY);
         } else {
            key = readString(child, "key", key);
         }
         remoteType = (RemoteType)readEnum(child, REMOTE_TYPE_ELEMENT, remoteType);
         
         remoteConnection.load(child);
         
         // Recomputes type and summary id, since the key was set without setKey.
         updateKeyState();
      }
   }

   /**
    * Checks the given key, or the stored key if it is null.
    * If the flag is set and the key neither is a floating key nor starts with "S-",
    * the key is first passed to {@link KeyValidator}.
    * <p>
    * The actual check is performed by {@link #checkKey(String, String, String)}.
    * @param originalKey The key to check. This key is not stored;
    * to store this key, use {@link #setKey(String)}.
    * @return The result of the check. 
    */
   public int check(String originalKey, KeyValidator.Callback callback, boolean checksumMatches) {
      String key = originalKey != null ? originalKey : this.key;
      if (checksumMatches) {
         // Floating and "S-" keys bypass KeyValidator; the checksumMatches flag only enables
         // validation for the remaining keys.
         if (!key.startsWith(FLOAT_PREFIX) && !key.startsWith(STANDARD_PREFIX)) {
            KeyValidator.validate(key, callback);
         }
      }
      return checkKey(key, name, company);
   }
   
   public int check(String originalKey, KeyValidator.Callback callback) {
      return check(originalKey, callback, true);
   }
   
   public int checkKey(String originalKey, String name, String company) {
      String key = originalKey != null ? originalKey : this.key;
      if (key.startsWith(FLOAT_PREFIX)) {
         // The license object is passed as the eval source only when a subclass overrides
         // resolveCachedResult to return non-null; otherwise the name, company and eval flag are
         // left out of the handshake.
         int result = LicenseServerClient.activate(parseServerAddress(key),
               getCheckMultiplier(), name, company, getCheckCallback(), resolveCachedResult()!=null ? this : null, this);
         serverMessage = LicenseServerClient.getServerMessage();
         onCheckResult(result > 0 || result==LicenseServerClient.RESULT_OK);
         return result;
      }
      return verifyKey(key);
   }

   private ServerAddress parseServerAddress(String key) {
      if (key.startsWith(FLOAT_PREFIX)) {
         String serverInfo = key.substring(FLOAT_PREFIX.length());
         // Uses the last colon so hosts containing colons keep them; "FLOAT:host:x" falls back to
         // port 11862.
         int colon = serverInfo.lastIndexOf(':');
         if (colon > -1) {
            String portInfo = serverInfo.substring(colon + 1);
            return new ServerAddress(serverInfo.substring(0, colon), parsePortOrDefault(portInfo));
         }
         return new ServerAddress(serverInfo, DEFAULT_PORT);
      }
      return new ServerAddress("", DEFAULT_PORT);
   }

   private int parsePortOrDefault(String portInfo) {
      try {
         return Integer.parseInt(portInfo);
      }
      catch (NumberFormatException ignore) {
         return DEFAULT_PORT;
      }
   }

   protected Boolean resolveCachedResult() {
      return null;
   }

   protected void onCheckResult(boolean result) {
   }

   public int checkStoredKey() {
      return checkKey(key, name, company);
   }

   /**
    * Sends a new LicenseEvent to all registered listeners.
    */
   public  void notifyListeners() {
      LicenseEvent event = new LicenseEvent(this);
      for (LicenseListener  l : listeners) {
         l.licenseChanged(event);
      }
   }

   /**
    * Removes the stored key unless it is a floating key and then calls #notifyListeners.
    */
   public void clearStoredKey() {
      if (!key.startsWith(FLOAT_PREFIX)) {
         key = "";
         notifyListeners();
      }
   }

   protected abstract int verifyKey(String key);
   
   public abstract String getHostId();

   protected LicenseServerClient.ShutdownListener getCheckCallback() {
      return null;
   }

   protected int getCheckMultiplier() {
      return 1;
   }

   private void updateKeyState() {
      // An empty or blank key counts as EVAL.
      if (key.startsWith("E") || key.trim().length() == 0) {
         state = LicenseType.EVAL;
      } else if (key.startsWith("T")) {
         state = LicenseType.TEMPORARY;
      } else {
         state = LicenseType.STANDARD;
      }
      // the title is the first key character plus the text between the second-last '#' and the next '-'
      int lastHash = key.lastIndexOf('#');
      // With a single '#' this searches from lastHash-1 and finds none, so the title stays
      // "unknown". For example, "A#x#ab-cd" gives "Aab".
      int previousHash = key.lastIndexOf('#', lastHash-1);
      int dash = key.indexOf('-', previousHash);
      String keyTitle = "unknown";
      // Requires at least one character between the hash and the dash.
      if (previousHash > -1 && dash > -1 && dash > previousHash + 1) {
         keyTitle = key.substring(0, 1) + key.substring(previousHash + 1, dash);
      }
      summaryId = keyTitle + "-" + getHostId();
   }

   public String getDisplayKey() {
      String keyString = getKey();
      // Floating keys show the server message instead of the raw server address.
      if (keyString.startsWith(License.FLOAT_PREFIX)) {
         keyString = getServerMessage();
      }
      return keyString;
   }


   public String buildEvalRequestUrl() {
      try {
         return URLEncoder.encode("Request for new evaluation key regarding license #" + getSummaryId(),
           StandardCharsets.ISO_8859_1.name());
      } catch (UnsupportedEncodingException ex) {
         throw new RuntimeException(ex);
      }
   }
}
