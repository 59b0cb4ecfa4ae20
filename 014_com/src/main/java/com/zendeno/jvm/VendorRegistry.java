package com.zendeno.jvm;

import com.zendeno.platform.Platform;
import com.zendeno.settings.ProfilerConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * A registry with vendor definition objects. The vendor definition objects allow the proper handling of
 * Java options for the various vendors.
 */
public class VendorRegistry {
    /**
     * Registry of JVM vendors and agent interfaces, loaded from vendors.xml in the config
     * directory.
     */
    private static final String VENDORS_FILE = "vendors.xml";
    private static final String INTERFACES_TAG = "interfaces";
    private static final String INTERFACE_TAG = "interface";
    private static final String VENDORS_TAG = "vendors";
    private static final String VENDOR_TAG = "vendor";
    /**
     * One registry per platform, created on first request; access goes through the synchronized
     * getInstance methods.
     */
    private static Map<Platform, VendorRegistry> instances = new HashMap<Platform, VendorRegistry>();
    private Platform owner;
    private List<InterfaceDefinition> interfaceDefinitions;
    private List<VendorDefinition> vendors;

    public VendorRegistry(Platform pOwner) {
        owner = pOwner;
        interfaceDefinitions = new LinkedList<InterfaceDefinition>();
        vendors = new LinkedList<VendorDefinition>();
    }

    /**
     * Return an instance.
     *
     * @return The VendorRegistry instance
     */
    public static synchronized VendorRegistry getInstance() {
        return getInstance(Platform.detect());
    }

    /**
     * Return an instance.
     *
     * @param pRegistry The platform for which the registry shall be built.
     * @return The VendorRegistry instance
     */
    public static synchronized VendorRegistry getInstance(Platform pRegistry) {
        VendorRegistry instance = instances.get(pRegistry);
        if (instance == null) {
            instance = new VendorRegistry(pRegistry);
            // Load runs inside the lock, so a registry is stored only after it has loaded; a
            // failing load leaves nothing cached.
            instance.load();
            instances.put(pRegistry, instance);
        }
        return instance;
    }

    /**
     *
     * @param pVersion The JVM version, can not be null.
     * @param pMode    The executable mode, can not be null.
     * @return An interface definition or null if there is no matching interface.
     */
    public InterfaceDefinition findInterface(JvmVersion pVersion, ModeDefinition pMode) {
        String versionInterface = pMode.getInterfaceName();
        // A blank interface name on the mode falls back to the version's interface name.
        if (versionInterface.trim().length() == 0) {
            versionInterface = pVersion.getInterfaceName();
        }
        return findInterface(versionInterface);
    }

    /**
     *
     * @param pInterfaceName The name of the interface definition to retrieve.
     * @return The interface or null if the name is invalid.
     */
    public InterfaceDefinition findInterface(String pInterfaceName) {
        for (InterfaceDefinition interfaceDefinition : interfaceDefinitions) {
            // Matching is by prefix and in file order, so the first key that prefixes the name
            // wins.
            if (pInterfaceName.startsWith(interfaceDefinition.getKey())) {
                return interfaceDefinition;
            }
        }
        return null;
    }

    /**
     *
     * @param pVendorName The vendor name to look up.
     * @return A vendor definition or null if there is no matching vendor.
     */
    public VendorDefinition findVendor(String pVendorName) {
        for (VendorDefinition vendor : vendors) {
            // The first vendor whose key or any old ID prefixes the name wins, in file order.
            if (pVendorName.startsWith(vendor.getKey()) || matchesAnyPrefix(pVendorName, vendor.getOldIds())) {
                return vendor;
            }
        }
        return null;
    }

    private boolean matchesAnyPrefix(String pVendorName, List<String> pPrefixes) {
        for (String prefix : pPrefixes) {
            if (pVendorName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public List<InterfaceDefinition> getInterfaceDefinitions() {
        return interfaceDefinitions;
    }

    public List<VendorDefinition> getVendors() {
        return vendors;
    }

    private void load() {
        File file = new File(ProfilerConfig.getInstance().getConfigDir(), VENDORS_FILE);
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // Only the message is kept, so the original exception type and stack trace are lost.
            throw new RuntimeException(e.getMessage());
        }
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        Document document;
        try {
            SAXBuilder builder = new SAXBuilder();
            // External entities are turned off, so the parser never resolves entity references to
            // outside files or URLs.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = builder.build(bufferedInputStream);
            // The stream is closed only when parsing succeeds; on an exception it stays open.
            inputStream.close();
        } catch (JDOMException e) {
            throw new RuntimeException(e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        Element rootElement = document.getRootElement();

        Element interfacesElement = rootElement.getChild(INTERFACES_TAG);
        if (interfacesElement == null) {
            throw new RuntimeException("no " + INTERFACES_TAG + " element found in " + file);
        }
        // Interfaces and vendors are both required; either one missing aborts the load.
        loadInterfaces(interfacesElement);
        Element vendorsElement = rootElement.getChild(VENDORS_TAG);
        if (vendorsElement == null) {
            throw new RuntimeException("no " + VENDORS_TAG + " element found in " + file);
        }
        loadVendors(vendorsElement);
    }

    private void loadInterfaces(Element pElement) {
        List<Element> elements = pElement.getChildren(INTERFACE_TAG);
        for (Element element : elements) {
            InterfaceDefinition definition = new InterfaceDefinition();
            definition.readSettings(element);
            interfaceDefinitions.add(definition);
        }
    }

    private void loadVendors(Element pElement) {
        List<Element> elements = pElement.getChildren(VENDOR_TAG);
        for (Element element : elements) {
            VendorDefinition definition = new VendorDefinition(owner);
            definition.readSettings(element);
            vendors.add(definition);
        }
    }
}
