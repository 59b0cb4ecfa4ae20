package com.zendeno.agent.mbean;

import com.zendeno.agent.util.logging.LogCategory;
import com.zendeno.agent.util.logging.MessageUtil;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Keeps the MBean servers of the profiled VM that the agent has seen (handed over by the MBean
 * server probes, or the platform server on request) and answers the MBean browser's and the
 * MBean telemetries' requests on them.
 */
public class MBeanManager {

    /**
     * False when the VM has no JMX classes; the communication then answers with null.
     */
    public static final boolean available = isJmxPresent();
    /**
     * MBean telemetries are sampled only while this is set.
     */
    public static volatile boolean enabled = available;

    private static final CopyOnWriteArrayList<MBeanServer> servers = new CopyOnWriteArrayList<MBeanServer>();
    private static final Logger logger = new Logger();
    /**
     * Names sent with the last list; null until a list was sent or after a reset, so the next
     * list counts as changed.
     */
    private static Set<String> lastNames;

    private static boolean isJmxPresent() {
        try {
            Class.forName("javax.management.MBeanServer");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A server created by an MBeanServerBuilder or returned as the platform server. Each server
     * is kept once.
     */
    public static void handleServer(MBeanServer server) {
        if (server != null) {
            servers.addIfAbsent(server);
        }
    }

    public static void registerMBeans(MBeanServer server) {
        handleServer(server);
    }

    public static void initPlatformMBeans() {
        handleServer(ManagementFactory.getPlatformMBeanServer());
    }

    public static boolean hasServers() {
        return !servers.isEmpty();
    }

    /**
     * The first known server on which the MBean is registered, or null.
     */
    public static MBeanServer findServer(ObjectName name) {
        for (MBeanServer server : servers) {
            try {
                if (server.isRegistered(name)) {
                    return server;
                }
            } catch (Throwable t) {
                logger.log(t);
            }
        }
        return null;
    }

    public static MBeanServer findMBeanServer(ObjectName name) {
        return findServer(name);
    }

    /**
     * The names of the MBeans of all known servers. A server that fails to answer makes the list
     * incomplete; the list is changed when it differs from the one returned before.
     */
    public static synchronized MBeanNameList getMBeanNames() {
        Set<String> names = new TreeSet<String>();
        boolean complete = true;
        for (MBeanServer server : servers) {
            try {
                for (ObjectName name : server.queryNames(null, null)) {
                    names.add(name.getCanonicalName());
                }
            } catch (Throwable t) {
                complete = false;
                logger.log(t);
            }
        }
        boolean changed = !names.equals(lastNames);
        lastNames = names;
        return new MBeanNameList(names, complete, changed);
    }

    /**
     * The values of all readable attributes of the MBean.
     */
    public static AttributeList getAttributes(ObjectName name, MBeanServer server, MBeanInfo info) throws Exception {
        MBeanAttributeInfo[] attributeInfos = info.getAttributes();
        int count = 0;
        String[] attributeNames = new String[attributeInfos.length];
        for (MBeanAttributeInfo attributeInfo : attributeInfos) {
            if (attributeInfo.isReadable()) {
                attributeNames[count++] = attributeInfo.getName();
            }
        }
        String[] readable = new String[count];
        System.arraycopy(attributeNames, 0, readable, 0, count);
        return server.getAttributes(name, readable);
    }

    public static void setAttribute(ObjectName name, MBeanServer server, MBeanAttributeInfo attributeInfo, Object value) throws Exception {
        server.setAttribute(name, new Attribute(attributeInfo.getName(), value));
    }

    public static Object invokeOperation(ObjectName name, MBeanServer server, MBeanOperationInfo operationInfo, Object[] params) throws Exception {
        MBeanParameterInfo[] parameterInfos = operationInfo.getSignature();
        String[] signature = new String[parameterInfos.length];
        for (int i = 0; i < parameterInfos.length; i++) {
            signature[i] = parameterInfos[i].getType();
        }
        return server.invoke(name, operationInfo.getName(), params, signature);
    }

    /**
     * Forgets the names sent so far, so the next list is sent in full.
     */
    public static synchronized void reset() {
        lastNames = null;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * MBean failures go to the agent's MBean log category.
     */
    public static class Logger {
        public void log(Throwable t) {
            MessageUtil.debugOut(LogCategory.MBEAN, 1, t);
        }
    }

    public static class MBeanNameList {
        private final Set<String> names;
        private final boolean complete;
        private final boolean changed;

        MBeanNameList(Set<String> names, boolean complete, boolean changed) {
            this.names = names;
            this.complete = complete;
            this.changed = changed;
        }

        public Set<String> getNames() {
            return names;
        }

        public boolean isComplete() {
            return complete;
        }

        public boolean isChanged() {
            return changed;
        }
    }
}
