/*
 * Holds a user's license details (name, company and key) and checks the key, saving the three text
 * fields as a licenseKey XML element. Setting or reading a key recomputes the license type and
 * product id. Validation handles keys that start with FLOAT: differently: it passes them to
 * LicenseServerClient as a host with an optional port and keeps the server's message. Other keys
 * go to the subclass checkKey. Registered listeners learn of changes through notifyListeners.
 */
package com.welneria.framework.license;

import com.welneria.framework.util.ModelObject;

import java.util.LinkedList;

import org.jdom2.Element;

public abstract class License extends ModelObject {
    /**
     * When this system property is set, it replaces the key stored in the settings on read.
     */
    public static final String LICENSE_KEY_PROP = "license.key";

    private static final String LICENSE_ELEMENT = "licenseKey";
    private static final String NAME_ELEMENT = "name";
    private static final String COMPANY_ELEMENT = "company";
    private static final String KEY_ELEMENT = "key";

    /**
     * Listeners are called in the order they were added.
     */
    private LinkedList<LicenseListener> listeners = new LinkedList<>();
    private String name;
    private String company;
    private String key;
    private String serverInfo;
    private LicenseType type;
    private int seatCount;
    private String productId;

    /**
     * Keys with this prefix name a license server instead of holding a local key.
     */
    public static final String FLOAT_PREFIX = "FLOAT:";
    private static final String STANDARD_PREFIX = "S-";

    /**
     * Fields start as empty strings rather than null, which updateType and the prefix checks
     * depend on. seatCount starts at 0, and productId stays null until a key is set or read.
     */
    public License() {
        name = "";
        company = "";
        key = "";
        serverInfo = "";
        type = LicenseType.STANDARD;
    }

    public void addListener(LicenseListener l) {
        listeners.addLast(l);
    }

    public void removeListener(LicenseListener l) {
        listeners.remove(l);
    }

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

    public String getServerInfo() {
        return serverInfo;
    }

    /**
     * Recomputes type and productId, so key must not be null here.
     */
    public void setKey(String key) {
        this.key = key;
        updateType();
    }

    public LicenseType getType() {
        return type;
    }

    public boolean isEval() {
        return (type == LicenseType.EVAL);
    }

    public int getSeatCount() {
        return seatCount;
    }

    public void setSeatCount(int seatCount) {
        this.seatCount = seatCount;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public void writeSettings(Element elem) {
        Element child = new Element(LICENSE_ELEMENT);

        addTextChild(child, NAME_ELEMENT, name);
        addTextChild(child, COMPANY_ELEMENT, company);
        addTextChild(child, KEY_ELEMENT, key);

        elem.addContent(child);
    }

    @Override
    public void readSettings(Element elem) {
        Element child = elem.getChild(LICENSE_ELEMENT);

        if (child != null) {
            name = readTextChild(child, NAME_ELEMENT, name);
            company = readTextChild(child, COMPANY_ELEMENT, company);

            // A key given as the license.key system property wins over the stored one.
            if (System.getProperty(LICENSE_KEY_PROP) != null)
                key = System.getProperty(LICENSE_KEY_PROP);
            else
                key = readTextChild(child, KEY_ELEMENT, key);
            // Runs only when the licenseKey element exists; otherwise type and productId keep
            // their earlier values.
            updateType();
        }
    }

    /**
     * A null k falls back to the stored key. KeyBroadcaster.listen is called with keyFile first
     * only when allowListen is true and the key starts with neither FLOAT: nor S-. The regular
     * check then runs in every case.
     */
    public int validate(String k, PacketListener keyFile, boolean allowListen) {
        String compKey = (k == null ? key : k);

        if (!allowListen || compKey.startsWith(FLOAT_PREFIX) || compKey.startsWith(STANDARD_PREFIX))
            ;
        else
            KeyBroadcaster.listen(compKey, keyFile);

        return validate(compKey, name, company);
    }

    public int validate(String k, PacketListener keyFile) {
        return validate(k, keyFile, true);
    }

    /**
     * For FLOAT: keys, the rest is split at the last colon into host and port. A missing or
     * non-numeric port stays -1, which the client maps to its default port. For example,
     * FLOAT:server:2000 connects to server on port 2000, and FLOAT:server uses the default port.
     * Other keys go to checkKey.
     */
    public int validate(String compKey, String n, String c) {
        if (compKey == null) compKey = key;

        if (compKey.startsWith(FLOAT_PREFIX)) {
            compKey = compKey.substring(FLOAT_PREFIX.length());
            int portSep = compKey.lastIndexOf(':');
            int result;
            int port = -1;

            if (portSep > -1) {
                try {
                    port = Integer.parseInt(compKey.substring(portSep + 1));
                } catch (NumberFormatException ex) {
                }

                compKey = compKey.substring(0, portSep);
            }

            // The license itself is passed only when getFloatingEnabled is non-null, because the
            // client unboxes that value. With null, no user or device is sent.
            result = LicenseServerClient.connect(compKey, port, getSeatsRequested(), n, c, getShutdownListener(),
                    (getFloatingEnabled() == null ? null : this));
            serverInfo = LicenseServerClient.getLastMessage();
            // Positive results and STATUS_OK count as success; every other negative code counts as
            // failure.
            onFloatingResult(result > 0 || result == LicenseServerClient.STATUS_OK);

            return result;
        } else
            return checkKey(compKey);
    }

    /**
     * A null return keeps the floating flag, user and device out of the server handshake;
     * subclasses override this to send them.
     */
    protected Boolean getFloatingEnabled() {
        return null;
    }

    protected void onFloatingResult(boolean success) {
    }

    protected abstract int checkKey(String k);
    protected abstract String getProductBase();

    public int checkCurrentKey() {
        return validate(key, name, company);
    }

    /**
     * Builds one event and delivers it to each listener on the calling thread.
     */
    public void notifyListeners() {
        LicenseEvent evt = new LicenseEvent(this);

        for (LicenseListener l : listeners)
            l.onLicenseEvent(evt);
    }

    /**
     * Floating keys are kept, and listeners are notified only when a key is actually cleared.
     */
    public void clearKey() {
        if (!key.startsWith(FLOAT_PREFIX)) {
            key = "";
            notifyListeners();
        }
    }

    protected LicenseServerClient.ShutdownListener getShutdownListener() {
        return null;
    }

    protected int getSeatsRequested() {
        return 1;
    }

    /**
     * The type comes from the first letter: E or a blank key means EVAL, T means TEMPORARY, and
     * anything else means STANDARD. productId is getProductBase plus the key's first letter plus
     * the text between the second-to-last '#' and the next '-'; if that text is absent it ends in
     * "unknown". Example: key T1#AB12-XY#9 gives base + "T" + "AB12".
     */
    private void updateType() {
        int sep1;
        int sep2;
        int sep3;

        if (key.startsWith("E") || key.trim().length() == 0)
            type = LicenseType.EVAL;
        else
            if (key.startsWith("T"))
                type = LicenseType.TEMPORARY;
            else
                type = LicenseType.STANDARD;

        sep1 = key.lastIndexOf('#');
        sep2 = key.lastIndexOf('#', sep1 - 1);
        sep3 = key.indexOf('-', sep2);

        productId = getProductBase();

        if (sep2 > -1 && sep3 > -1 && sep3 > sep2 + 1)
            productId += key.substring(0, 1) + key.substring(sep2 + 1, sep3);
        else
            productId += "unknown";
    }

    /**
     * Returns defaultValue when readText yields null, so absent children keep the field's previous
     * value.
     */
    private static String readTextChild(Element elem, String key, String defaultValue) {
        String text = readText(elem, key);
        return text != null ? text : defaultValue;
    }

    /**
     * For floating keys, the server's last message is returned in place of the key; other keys are
     * returned as stored.
     */
    public String getEffectiveKey() {
        String effKey = getKey();

        if (effKey.startsWith(FLOAT_PREFIX))
            effKey = getServerInfo();

        return effKey;
    }
}
