/*
 * Serves agent-side MBean queries by encoding each answer into a byte array: the list of MBean
 * names, one MBean's info and attribute values, an operation invocation and an attribute write.
 * All four methods share one static ByteArrayOutputStream and its DataOutputStream, resetting the
 * buffer before writing and copying it out with toByteArray. Because nothing locks that buffer,
 * each returned array is valid only if no other call writes into the buffer in between. getData,
 * invokeOperation and setAttribute return null when MBeanManager reports it is not available.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanInfoCodec;
import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.protocol.AgentInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MBeanCommunication {

    private static final boolean NO_PLATFORM_MBEAN = Boolean.getBoolean("zendeno.noPlatformMBean");

    /**
     * Shared by every method; out writes straight into buffer, so buffer.reset() also discards
     * what out wrote earlier.
     */
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private static DataOutputStream out = new DataOutputStream(buffer);

    /**
     * The reply is the time spent fetching names in nanoseconds, then the complete and changed
     * flags, and only when changed the name count followed by each name.
     */
    static byte[] getList(boolean withDefaultMBeans) throws IOException {
        // Platform MBeans are registered only on request, and the system property
        // "zendeno.noPlatformMBean" suppresses them entirely.
        if (withDefaultMBeans && !NO_PLATFORM_MBEAN) {
            MBeanManager.initPlatformMBeans();
        }
        buffer.reset();
        long then = System.nanoTime();
        MBeanManager.MBeanNameList list = MBeanManager.getMBeanNames();
        long timeNano = System.nanoTime() - then;
        out.writeLong(timeNano);
        out.writeBoolean(list.isComplete());
        out.writeBoolean(list.isChanged());
        // An unchanged list is sent as just 10 bytes: the 8-byte time and two 1-byte flags.
        if (list.isChanged()) {
            Set mbeans = list.getNames();
            out.writeInt(mbeans.size());
            for (Iterator it = mbeans.iterator(); it.hasNext();) {
                MBeanInfoCodec.writeString(out, (String) it.next());
            }
        }
        return buffer.toByteArray();
    }

    /**
     * The reply holds two optional sections, each led by a boolean flag telling whether it is
     * present.
     */
    static byte[] getData(String objectName, boolean getInfo, boolean getAttributes) throws IOException {
        if (!MBeanManager.available) {
            return null;
        }
        buffer.reset();
        MBeanInfo info = null;
        AttributeList attributes = null;
        // Any failure during lookup is logged and swallowed; info and attributes keep whatever was
        // fetched before the failure, possibly null, and the reply is still written.
        try {
            ObjectName name = ObjectName.getInstance(objectName);
            MBeanServer mbeanServer = MBeanManager.findMBeanServer(name);
            if (mbeanServer != null) {
                info = mbeanServer.getMBeanInfo(name);
                if (info != null) {
                    if (getAttributes) {
                        attributes = MBeanManager.getAttributes(name, mbeanServer, info);
                    }
                }
            }
        } catch (Throwable t) {
            MBeanManager.getLogger().log(t);
        }
        // The info section is written whenever it was asked for, even when lookup left info null.
        if (getInfo) {
            out.writeBoolean(true);
            MBeanInfoCodec.writeMBeanInfo(out, info);
        } else {
            out.writeBoolean(false);
        }
        if (getAttributes) {
            out.writeBoolean(true);
            MBeanInfoCodec.writeAttributeValues(out, info, attributes);
        } else {
            out.writeBoolean(false);
        }
        return buffer.toByteArray();
    }

    /**
     * Decodes the request bytes, runs the operation and returns the two status strings followed by
     * the operation result.
     */
    static byte[] invokeOperation(byte[] requestBytes) throws IOException {
        if (!MBeanManager.available) {
            return null;
        }
        OperationRequest request = new OperationRequest();
        request.readFrom(new AgentInput(new ByteArrayInputStream(requestBytes)), 59);
        OperationInvocation invocation = new OperationInvocation();
        buffer.reset();
        invocation.execute(request, out);
        return buffer.toByteArray();
    }

    static byte[] setAttribute(byte[] requestBytes) throws IOException {
        if (!MBeanManager.available) {
            return null;
        }
        // Decoded the same way as an operation request, then AttributeSetter writes its reply into
        // the shared buffer.
        AttributeRequest request = new AttributeRequest();
        request.readFrom(new AgentInput(new ByteArrayInputStream(requestBytes)), 59);
        AttributeSetter invocation = new AttributeSetter();
        buffer.reset();
        invocation.execute(request, out);
        return buffer.toByteArray();
    }
}
