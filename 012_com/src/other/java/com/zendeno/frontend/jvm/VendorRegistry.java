/*
 * Loads the vendor configuration file once per platform and answers lookups for interfaces and
 * vendors. getInstance builds a registry on first request, parses the file into JvmInterface and
 * JvmVendor objects, and caches it in a static map keyed by platform. getDefault does the same for
 * the detected platform. Lookups match by name prefix in file order and return the first hit.
 * resolveInterface lets a mode's interface take precedence over its version's.
 */
package com.zendeno.frontend.jvm;

import com.welneria.framework.platform.Platform;
import com.zendeno.config.ConfigManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * holder of the vendors.xml file content, one instance per platform
 */
public class VendorRegistry
{

    private static String FILE_NAME = "vendors.xml";

    private static final String INTERFACES_ELEMENT = "interfaces";
    private static final String INTERFACE_ELEMENT = "interface";
    private static final String VENDORS_ELEMENT = "vendors";
    private static final String VENDOR_ELEMENT = "vendor";

    /**
     * Cache of loaded registries, read and written only inside the synchronized static accessors.
     */
    private static Map<Platform, VendorRegistry> instances = new HashMap<Platform, VendorRegistry>();

    private Platform platform;
    private List<JvmInterface> interfaces;
    private List<JvmVendor> vendors;

    public VendorRegistry(Platform platform)
    {
        this.platform = platform;
        interfaces = new LinkedList<JvmInterface>();
        vendors = new LinkedList<JvmVendor>();
    }

    public static synchronized VendorRegistry getDefault()
    {
        return getInstance(Platform.detect());
    }

    public static synchronized VendorRegistry getInstance(Platform platform)
    {
        VendorRegistry instance = (VendorRegistry)instances.get(platform);

        if (instance == null)
        {
            instance = new VendorRegistry(platform);
            // The instance is stored only after load returns, so a load that throws leaves nothing
            // cached and the next call tries again.
            instance.load();
            instances.put(platform, instance);
        }

        return instance;
    }

    /**
     * Returns the interface node which matches the interface of the virtual machine mode or, if the mode has none, of
     * the version
     * 
     * @param version
     *            the virtual machine version
     * @param mode
     *            the virtual machine mode
     * @return a jvm interface
     */
    public JvmInterface resolveInterface(JvmVersion version, JvmMode mode)
    {
        // modes can override the version's interface
        String iFaceName = mode.getInterfaceType();
        // A blank or whitespace-only mode interface falls back to the version's interface.
        if (iFaceName.trim().length() == 0)
            iFaceName = version.getInterfaceType();

        return findInterfaceByPrefix(iFaceName);
    }

    public JvmInterface findInterfaceByPrefix(String prefix)
    {
        for (JvmInterface iface : interfaces)
        {
            // The requested name must start with the interface name, so an interface named "jvmti"
            // matches a request for "jvmti_1.5". The first such entry in file order wins, and null
            // means none matched.
            if (prefix.startsWith(iface.getName()))
                return iface;
        }

        return null;
    }

    public JvmVendor findVendor(String vendorName)
    {
        for (JvmVendor vendor : vendors)
        {
            // Same prefix rule as for interfaces: a vendor named "vendorA" matches "vendorA 1.4",
            // and the earliest entry in the file wins.
            if (vendorName.startsWith(vendor.getName()))
                return vendor;
        }

        return null;
    }

    /**
     * Returns the internal list itself, so changes made by callers affect later lookups.
     */
    public List<JvmInterface> getInterfaces()
    {
        return interfaces;
    }

    public List<JvmVendor> getVendors()
    {
        return vendors;
    }

    private void load()
    {
        // The file is read from the configuration directory that ConfigManager reports.
        File xmlFile = new File(ConfigManager.getInstance().getConfigDir(), FILE_NAME);
        FileInputStream fis;
        try
        {
            fis = new FileInputStream(xmlFile);
        }
        catch (FileNotFoundException ex)
        {
            // Failures are rethrown unchecked with only their message, so getInstance callers see
            // a RuntimeException.
            throw new RuntimeException(ex.getMessage());
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        Document doc;
        try
        {
            SAXBuilder builder = new SAXBuilder();
            doc = builder.build(bis);
            fis.close();
        }
        catch (JDOMException ex)
        {
            throw new RuntimeException(ex.getMessage());
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex.getMessage());
        }

        Element rootElement = doc.getRootElement();
        Element interfacesElement = rootElement.getChild(INTERFACES_ELEMENT);
        if (interfacesElement == null)
        {
            throw new RuntimeException("no interfaces element found in " + xmlFile);
        }
        // Interfaces load before vendors. A missing interfaces or vendors element stops loading
        // with a RuntimeException.
        loadInterfaces(interfacesElement);

        Element vendorsElement = rootElement.getChild(VENDORS_ELEMENT);
        if (vendorsElement == null)
        {
            throw new RuntimeException("no vendors element found in " + xmlFile);
        }
        loadVendors(vendorsElement);
    }

    private void loadInterfaces(Element interfacesElement)
    {
        List<Element> interfaceElements = interfacesElement.getChildren(INTERFACE_ELEMENT);
        for (Element e : interfaceElements)
        {
            JvmInterface jvmiFaceType = new JvmInterface();
            jvmiFaceType.readXml(e);
            interfaces.add(jvmiFaceType);
        }
    }

    private void loadVendors(Element vendorsElement)
    {
        List<Element> vendorElements = vendorsElement.getChildren(VENDOR_ELEMENT);
        for (Element e : vendorElements)
        {
            // Each vendor gets this registry's platform, which its modes use to decide exclusion.
            JvmVendor vendor = new JvmVendor(platform);
            vendor.readXml(e);
            vendors.add(vendor);
        }
    }

}
