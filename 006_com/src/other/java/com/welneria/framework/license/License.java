/*
 * Persisted user license holding a name, company and key, which are read from and written to
 * attributes of a licenseKey XML element. The type and licenseId are derived from the key each
 * time it is set or read. validate can register the key, then runs validateKey. For keys starting
 * with "FLOAT:", validateKey connects to a license server through LicenseValidator; for other keys
 * it delegates to the subclass's checkKeyFormat. notifyListeners calls the listeners in the order
 * they were added, and clearKey calls it too.
 */
package com.welneria.framework.license;

import com.welneria.framework.platform.Item;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom2.Element;

public abstract class License extends Item {
   
   /**
    * Raw list of LicenseChangeListener. Duplicates are kept, and removeListener drops only the
    * first match.
    */
   private LinkedList listeners = new LinkedList();
   
   public void addListener(LicenseChangeListener listener) {
      listeners.addLast(listener);
   }
   
   public void removeListener(LicenseChangeListener listener) {
      listeners.remove(listener);
   }
   
   public static final String LICENSE_KEY_PROPERTY = "license.key";
   private static final String ELEMENT_NAME = "licenseKey";
   private static final String NAME_ATTRIBUTE = "name";
   private static final String COMPANY_ATTRIBUTE = "company";
   private static final String KEY_ATTRIBUTE = "key";

   /**
    * Empty defaults let startsWith and trim run on the key before any key is set.
    */
   private String name = "", company = "", key = "", serverMessage = "";
   private LicenseType type = LicenseType.STANDARD;
   private int seats;
   private String licenseId;
   
   public String getName() {
      return name;
   }
   
   public void setName(String name) {
      this.name = name;
   }
   
   public String getCompany() {
      return company;
   }
   
   public void setCompany(String company) {
      this.company = company;
   }
   
   public String getKey() {
      return key;
   }
   
   public String getServerMessage() {
      return serverMessage;
   }
   
   public void setKey(String key) {
      this.key = key;
      updateType();
   }
   
   public LicenseType getType() {
      return type;
   }

   public boolean isEval() {
      return type == LicenseType.EVAL;
   }
   
   public int getSeats() {
      return seats;
   }
   
   public void setSeats(int seats) {
      this.seats = seats;
   }
   
   public String getLicenseId() {
      return licenseId;
   }
   
   
   @Override
   public void writeXml(Element parent) {
      Element e = new Element(ELEMENT_NAME);
      writeValue(e, NAME_ATTRIBUTE, name);
      writeValue(e, COMPANY_ATTRIBUTE, company);
      writeValue(e, KEY_ATTRIBUTE, key);
      parent.addContent(e);
   }
   
   @Override
   public void readXml(Element parent) {
      Element e = parent.getChild(ELEMENT_NAME);
      
      if (e != null) {
         name = readValue(e, NAME_ATTRIBUTE, name);
         company = readValue(e, COMPANY_ATTRIBUTE, company);
         // The license.key system property overrides the stored key only when reading. writeXml
         // then saves whichever key the field holds.
         if (System.getProperty(LICENSE_KEY_PROPERTY) != null)
            key = System.getProperty(LICENSE_KEY_PROPERTY);
         else
            key = readValue(e, KEY_ATTRIBUTE, key);
         updateType();
      }
   }
   
   /**
    * A null key means the current key. Registration is skipped when register is false and for
    * FLOAT and S- keys.
    */
   public int validate(String key, ExtraSettings extraSettings, boolean register) {
      if (key == null)
         key = this.key;
      if (register && !key.startsWith(FLOAT_PREFIX) && !key.startsWith(S_PREFIX)) {
         LicenseRegistration.register(key, extraSettings);
      }
      return validateKey(key, name, company);
   }
   
   public int validate(String key, ExtraSettings extraSettings) {
      return validate(key, extraSettings, true);
   }
   
   public int validateKey(String key, String userName, String company) {
      if (key == null)
         key = this.key;
      
      if (key.startsWith(FLOAT_PREFIX)) {
         // "FLOAT:server:4000" gives host "server" and port 4000. Without a colon, port stays -1,
         // which connect replaces with its default. A non-numeric suffix leaves port at -1 but is
         // still stripped from the host.
         String server = key.substring(FLOAT_PREFIX.length());
         int port = -1;
         int idx = server.lastIndexOf(':');
         
         if (idx > -1) {
            try {
               port = Integer.parseInt(server.substring(idx + 1));
            }
            catch (NumberFormatException e) {}
            server = server.substring(0, idx);
         }
         
         // This license is passed only when getHeartbeatPolicy is non-null, because connect
         // unboxes it. With null, no policy flag, user or company is sent.
         int k = LicenseValidator.connect(server, port, getConnectionLimit(), userName, company, getHeartbeatHandler(), getHeartbeatPolicy() == null ? null : this);
         serverMessage = LicenseValidator.getServerMessage();
         // onValidated gets true for a positive result or RESULT_VALID; server messages are
         // refreshed even on failure.
         onValidated(k > 0 || k == LicenseValidator.RESULT_VALID);
         return k;
      }

      return checkKeyFormat(key);
   }
   
   protected Boolean getHeartbeatPolicy() {
      return null;
   }

   protected void onValidated(boolean valid) {}
   
   protected abstract int checkKeyFormat(String key);
   
   public int validateCurrentKey() {
      return validateKey(key, name, company);
   }
   
   protected abstract String getProductId();
   
   protected LicenseExpiryHandler getHeartbeatHandler() {
      return null;
   }
   
   public void notifyListeners() {
      LicenseChangeEvent e = new LicenseChangeEvent(this);
      for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
         LicenseChangeListener l = (LicenseChangeListener) iter.next();
         l.onLicenseChanged(e);
      }
   }
   
   /**
    * Floating keys are kept. Any other key is emptied and listeners are told.
    */
   public void clearKey() {
      if (!key.startsWith(FLOAT_PREFIX)) {
         key = "";
         notifyListeners();
      }
   }

   protected int getConnectionLimit() {
      return 1;
   }
   
   private void updateType() {
      // A blank key counts as an evaluation license, like a key starting with E.
      if (key.startsWith("E") || key.trim().length() == 0) {
         type = LicenseType.EVAL;
      }
      else if (key.startsWith("T")) {
         type = LicenseType.TEMPORARY;
      }
      else {
         type = LicenseType.STANDARD;
      }
      
      // licenseId is the product id plus the key's first character plus the text between the
      // second-last '#' and the next dash. For "S-A#B#C-D", ix0 is 3 and ix2 is 7, so the id gets
      // "S" plus "B#C". A key with fewer than two '#' gives "unknown".
      int ix1 = key.lastIndexOf('#');
      int ix0 = key.lastIndexOf('#', ix1 - 1);
      int ix2 = key.indexOf('-', ix0);
      licenseId = getProductId();
      if (ix0 > -1 && ix2 > -1 && ix2 > ix0 + 1) {
         licenseId += key.substring(0, 1) + key.substring(ix0 + 1, ix2);
      }
      else {
         licenseId += "unknown";
      }
   }
   
   public static final String FLOAT_PREFIX = "FLOAT:";
   private static final String S_PREFIX = "S-";
}
