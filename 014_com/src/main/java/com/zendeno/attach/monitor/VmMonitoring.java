/*
 * Contracts for VM monitoring whose real implementations are classes loaded by name through
 * AgentJar.getAttachProxy(), plus a holder that builds the reflective entry points. getStatic
 * adapts the static methods of the loaded MonitoredHost class to MonitoredHostFactory through
 * ReflectiveFactory. newVmIdentifier builds the identifier object that getMonitoredVm takes, which
 * is typed Object because its class is reachable only reflectively. Both cached values are filled
 * lazily on first use.
 */
package com.zendeno.attach.monitor;

import com.zendeno.attach.AgentJar;
import com.zendeno.attach.support.ClassNameRef;
import com.zendeno.attach.support.ReflectiveFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;

public interface VmMonitoring
{
    MonitoredVmRegistry getMonitoredVm(@ClassNameRef("sun.jvmstat.monitor.VmIdentifier") Object id) throws MonitorException;

    public static interface MonitoredHostFactory
    {
        VmMonitoring getMonitoredHost(String lv) throws MonitorException, URISyntaxException;
    }

    public static class MonitorReflection
    {
        /**
         * Volatile so a value written by one thread is seen by others; the null checks are not
         * locked, so two threads may each build a value and the later write stays.
         */
        private static volatile MonitoredHostFactory instance;
        private static volatile Constructor<?> vmIdentifierConstructor;

        public static MonitoredHostFactory getStatic()
        {
            if (instance == null)
            {
                try
                {
                    Class clazz = AgentJar.getAttachProxy().loadClass("sun.jvmstat.monitor.MonitoredHost");
                    instance = ReflectiveFactory.createStatic(MonitoredHostFactory.class, clazz);
                }
                catch (ClassNotFoundException e)
                {
                    // The exception is thrown before the assignment, so instance stays null and a
                    // later call tries the lookup again.
                    throw new RuntimeException(e);
                }
            }
            return instance;
        }

        public static Object newVmIdentifier(String vmid)
        {

            try
            {
                if (vmIdentifierConstructor == null)
                {
                    // Only the constructor is cached; each call still creates a new identifier
                    // from vmid.
                    vmIdentifierConstructor =
                            AgentJar.getAttachProxy().loadClass("sun.jvmstat.monitor.VmIdentifier").getConstructor(String.class);
                }
                // A failure inside the target constructor arrives as InvocationTargetException and
                // is wrapped unchecked like the other reflective failures.
                return vmIdentifierConstructor.newInstance(vmid);
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException(e);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e);
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }
            catch (InstantiationException e)
            {
                throw new RuntimeException(e);
            }
            catch (InvocationTargetException e)
            {
                throw new RuntimeException(e);
            }
        }
    }
}
