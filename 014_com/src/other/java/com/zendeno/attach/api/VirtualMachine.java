/*
 * Interface view of the JDK attach API that is bound by reflection. VirtualMachineHolder loads
 * com.sun.tools.attach.VirtualMachine through AttachPaths.getAttachLoader and wraps its static
 * methods in a VirtualMachineFactory proxy. That factory's attach and list calls return further
 * proxies of VirtualMachine and VirtualMachineDescriptor. Method names and parameter lists here
 * must match the delegate's methods, since ReflectiveFactory binds them by name and types.
 */
package com.zendeno.attach.api;

import com.zendeno.attach.AttachLauncher;
import com.zendeno.attach.AttachPaths;
import com.zendeno.attach.support.ClassNameRef;
import com.zendeno.attach.support.ReflectiveFactory;
import com.zendeno.attach.support.ReturnTypeRef;
import com.zendeno.platform.NativeLibraryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public interface VirtualMachine
{
    /**
     * This resolves to a declared method of the named class and is made accessible, so the method
     * need not be public; the attached object's class must extend that class.
     */
    @ClassNameRef("sun.tools.attach.HotSpotVirtualMachine")
    public InputStream executeCommand(String command, Object... args)
            throws IOException;

    public Properties getAgentProperties();

    /**
     * Delegate exceptions with these simple names are rethrown as the api exceptions.
     */
    public void loadAgent(String agentPath, String options)
            throws AgentLoadException, AgentInitException, IOException;

    public InputStream dumpHeap(Object... args)
            throws IOException;

    public void loadAgentPath(String agentPath, String options)
            throws AgentLoadException, AgentInitException, IOException;

    public void detach();

    public static interface VirtualMachineFactory
    {
        public VirtualMachine attach(String id)
                throws AttachUnsupportedException, IOException;

        @ReturnTypeRef(VirtualMachineDescriptor.class)
        public List<VirtualMachineDescriptor> list();
    }

    public static class VirtualMachineHolder
    {
        public static final boolean ATTACH_LIBRARY_LOADED;
        private static volatile VirtualMachineFactory instance;

        /**
         * Runs once, when VirtualMachineHolder is first initialized; any Throwable leaves
         * ATTACH_LIBRARY_LOADED false instead of failing class initialization.
         */
        static
        {
            boolean ATTACH_LIBRARY_LOADED0 = false;
            try
            {
                NativeLibraryLoader.loadMsvcr();
                // test to see if all the necessary libraries are present.
                AttachLauncher.loadAttachLibrary();
                ATTACH_LIBRARY_LOADED0 = true;
            }
            catch (Throwable ignored)
            {
            }
            ATTACH_LIBRARY_LOADED = ATTACH_LIBRARY_LOADED0;
        }

        public static VirtualMachineFactory getStatic()
        {
            // Creation is lazy and unlocked, so two threads arriving together may each build a
            // proxy, and one of them stays stored.
            if (instance == null)
            {
                try
                {
                    Class<?> clazz =
                            AttachPaths.getAttachLoader().loadClass("com.sun.tools.attach.VirtualMachine");
                    instance = ReflectiveFactory.createStatic(VirtualMachineFactory.class, clazz);
                }
                catch (ClassNotFoundException e)
                {
                    // Because instance stays null, a missing attach class raises an unchecked
                    // RuntimeException on every call until loading succeeds.
                    throw new RuntimeException(e);
                }
            }
            return instance;
        }
    }
}
