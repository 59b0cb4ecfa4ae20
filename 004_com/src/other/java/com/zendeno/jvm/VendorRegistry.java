/*
 * Loads the interface and vendor definitions from vendors.xml in the application's config
 * directory, keeping one loaded registry per host platform. getInstance builds and loads a
 * registry the first time a platform is requested and caches it in a static map. The file is
 * therefore read once per platform, since the map is never cleared. After loading, lookups resolve
 * a mode's interface, falling back to its version's, and find vendors by id or former id, both by
 * prefix.
 */
package com.zendeno.jvm;

import com.zendeno.backend.App;
import com.zendeno.platform.HostPlatform;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class VendorRegistry
{
    private static final String VENDORS_FILE     = "vendors.xml";
    private static final String INTERFACES_TAG   = "interfaces";
    private static final String INTERFACE_TAG    = "interface";
    private static final String VENDORS_TAG      = "vendors";
    private static final String VENDOR_TAG       = "vendor";

    public static final String DEFAULT_VENDOR     = "OpenJDK";

    /**
     * Keyed by HostPlatform, so reuse depends on that class's equals and hashCode. Access goes
     * through the synchronized getInstance methods.
     */
    private static Map<HostPlatform, VendorRegistry> registries = new HashMap<HostPlatform, VendorRegistry>();

    private HostPlatform owner;
    private List<InterfaceInfo> interfaces;
    private List<VendorConfig> vendors;

    public VendorRegistry(HostPlatform owner)
    {
        this.owner = owner;
        interfaces = new LinkedList<InterfaceInfo>();
        vendors = new LinkedList<VendorConfig>();
    }

    public synchronized static VendorRegistry getInstance()
    {
        return getInstance(HostPlatform.detectOrDefault());
    }

    /**
     * Loading happens inside the lock, so concurrent first requests for one platform load the file
     * only once. If loading throws, nothing is cached.
     */
    public synchronized static VendorRegistry getInstance(HostPlatform platform)
    {
        VendorRegistry registry = registries.get(platform);
        if (registry == null)
        {
            registry = new VendorRegistry(platform);
            registry.load();
            registries.put(platform, registry);
        }
        return registry;
    }

    public InterfaceInfo resolveInterface(JvmVersion jvmVersion, ModeConfig modeConfig)
    {
        // A blank mode interface name falls back to the version's. The result is null if no
        // interface id matches.
        String interfaceName = modeConfig.getInterfaceName();
        if (interfaceName.trim().length() == 0)
            interfaceName = jvmVersion.getInterfaceName();
        return findInterface(interfaceName);
    }

    public InterfaceInfo findInterface(String interfaceName)
    {
        // The first match in file order wins, and matching is by prefix: with ids a and ab, the
        // name ab1 returns the a entry if it comes first.
        for (InterfaceInfo info : interfaces)
        {
            if (interfaceName.startsWith(info.getId()))
                return info;
        }
        return null;
    }

    public VendorConfig findVendor(String vendorId)
    {
        for (VendorConfig vendor : vendors)
        {
            // A vendor matches when the requested id starts with its current id or with any former
            // id, so a request X_2 matches vendor X.
            if (vendorId.startsWith(vendor.getId())
             || startsWithAny(vendorId, vendor.getOldIds()))
                return vendor;
        }
        return null;
    }

    private boolean startsWithAny(String id, List<String> prefixes)
    {
        for (String prefix : prefixes)
        {
            if (id.startsWith(prefix))
                return true;
        }
        return false;
    }

    public List<InterfaceInfo> getInterfaces()
    {
        return interfaces;
    }

    public List<VendorConfig> getVendors()
    {
        return vendors;
    }

    private void load()
    {
        File vendorsFile = new File(App.getInstance().getConfigDir(), VENDORS_FILE);
        InputStream in;
        try
        {
            in = new FileInputStream(vendorsFile);
        }
        catch (FileNotFoundException e)
        {
            // Read failures are rethrown unchecked with only the message, so the original
            // exception and its stack trace are not kept.
            throw new RuntimeException(e.getMessage());
        }
        in = new BufferedInputStream(in);
        Document doc;
        try
        {
            SAXBuilder builder = new SAXBuilder();
            // external entities are not resolved
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = builder.build(in);
            in.close();
        }
        catch (JDOMException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        Element root = doc.getRootElement();

        Element interfacesElement = root.getChild(INTERFACES_TAG);
        // Interfaces are read before vendors, and if either section is missing, loading aborts.
        if (interfacesElement == null)
            throw new RuntimeException("no interfaces element found in " + vendorsFile);
        readInterfaces(interfacesElement);

        Element vendorsElement = root.getChild(VENDORS_TAG);
        if (vendorsElement == null)
            throw new RuntimeException("no vendors element found in " + vendorsFile);
        readVendors(vendorsElement);
    }

    private void readInterfaces(Element interfacesElement)
    {
        List<Element> interfacesList = interfacesElement.getChildren(INTERFACE_TAG);
        for (Element e : interfacesList)
        {
            InterfaceInfo i = new InterfaceInfo();
            i.read(e);
            interfaces.add(i);
        }
    }

    private void readVendors(Element vendorsElement)
    {
        List<Element> vendorList = vendorsElement.getChildren(VENDOR_TAG);
        for (Element vendorElement : vendorList)
        {
            // Each vendor gets this registry's platform, which its modes use to decide exclusion.
            VendorConfig vendor = new VendorConfig(owner);
            vendor.read(vendorElement);
            vendors.add(vendor);
        }
    }
}
