/*
 * Declares proxy interfaces over the JDK Attach API classes, which are loaded by a separate class
 * loader. AttachFactory first tries to load the native attach support and records whether that
 * worked. It then lazily builds a static proxy over com.sun.tools.attach.VirtualMachine. Through
 * the ProxyFactory return rules, attach results come back as VirtualMachineHandle proxies and each
 * list element comes back as an AttachType proxy.
 */
package com.zendeno.attach.proxy.attach;

import com.zendeno.attach.AgentAttacher;
import com.zendeno.attach.AgentJar;
import com.zendeno.attach.proxy.dynamic.CollectionElement;
import com.zendeno.attach.proxy.dynamic.DelegateClassName;
import com.zendeno.attach.proxy.dynamic.ProxyFactory;
import com.zendeno.platform.NativeLibraryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public interface VirtualMachineHandle {

    InputStream dumpHeap(Object... args) throws IOException;

    /**
     * Resolved as a declared method of the named class on the attached VM object's class
     * hierarchy, so non-public methods are reachable.
     */
    @DelegateClassName("sun.tools.attach.HotSpotVirtualMachine")
    InputStream executeCommand(String command, Object... args) throws IOException;

    @DelegateClassName("sun.tools.attach.HotSpotVirtualMachine")
    InputStream execute(String command, Object... args) throws AgentLoadException, IOException;

    void detach();

    void loadAgent(String pureOptions, String optionsString) throws AgentLoadException, AgentInitializationException, IOException;

    void loadAgentPath(String agentLibrary, String optionsString) throws AgentLoadException, AgentInitializationException, IOException;

    Properties getAgentProperties();

    static class AttachFactory {
        /**
         * Written without a lock, so concurrent first callers may each build a proxy; volatile
         * makes the stored one visible and the last write wins.
         */
        private static volatile VirtualMachineProvider instance;

        public static final boolean ATTACH_LIBRARY_LOADED;

        static {
            // Ends true only if both library loads return normally; any Throwable, including link
            // errors, leaves it false.
            boolean available = false;
            try {
                NativeLibraryLoader.loadMsvcr();
                AgentAttacher.loadAttachLibrary();
                available = true;
            } catch (Throwable ex) {
                // ignore exception
            }
            ATTACH_LIBRARY_LOADED = available;
        }

        public static VirtualMachineProvider getStatic() {
            if (instance == null) {
                try {
                    // Does not consult ATTACH_LIBRARY_LOADED; a missing VirtualMachine class
                    // surfaces as an unchecked RuntimeException.
                    Class<?> virtualMachineClass = AgentJar.getAttachProxy().loadClass("com.sun.tools.attach.VirtualMachine");
                    instance = ProxyFactory.createStatic(VirtualMachineProvider.class, virtualMachineClass);
                } catch (ClassNotFoundException ex) {
                    throw new RuntimeException(ex);
                }
            }
            return instance;
        }

    }

    static interface VirtualMachineProvider {

        VirtualMachineHandle attach(String pid) throws AttachNotSupportedException, IOException;

        @CollectionElement(AttachType.class)
        List<AttachType> list();

    }
}
