package com.zendeno.agent.util;

import com.zendeno.agent.AgentConstants;
import com.zendeno.api.agent.mbean.RemoteController;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers the agent's remote controller MBean on an MBean server of the profiled VM, so that
 * the command-line controller finds it under AgentConstants.MBEAN_NAME.
 */
public class JmxMBeanRegistrar {

    /**
     * Does nothing when the server already has the controller, for example when the agent
     * registered it itself at startup. Failures are only printed with zendeno.showMBeanErrors,
     * like the agent's own registration.
     */
    public static void register(MBeanServer server) {
        try {
            ObjectName objectName = new ObjectName(AgentConstants.MBEAN_NAME);
            if (!server.isRegistered(objectName)) {
                server.registerMBean(new RemoteController(), objectName);
            }
        } catch (Exception e) {
            if (Boolean.getBoolean("zendeno.showMBeanErrors")) {
                e.printStackTrace();
            }
        }
    }
}
